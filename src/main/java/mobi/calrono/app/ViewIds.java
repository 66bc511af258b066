package mobi.calrono.app;

/**
 * The view ids that the Kotlin screens look up, under their layout names.
 */
public final class ViewIds {
    public static final int aboutSection = R.id.aboutSection;
    public static final int appsSection = R.id.appsSection;
    public static final int bottomProgress = R.id.bottomProgress;
    public static final int channelSection = R.id.channelSection;
    public static final int dashboardSection = R.id.dashboardSection;
    public static final int defText = R.id.defText;
    public static final int eventSection = R.id.eventSection;
    public static final int fab_apply_leave = R.id.fab_apply_leave;
    public static final int fab_comp_off = R.id.fab_comp_off;
    public static final int fab_parent = R.id.fab_parent;
    public static final int feedbackSection = R.id.feedbackSection;
    public static final int groupSection = R.id.groupSection;
    public static final int helpSection = R.id.helpSection;
    public static final int image = R.id.image;
    public static final int img_fullscreen = R.id.img_fullscreen;
    public static final int img_sound = R.id.img_sound;
    public static final int landing_list = R.id.landing_list;
    public static final int leave_date = R.id.leave_date;
    public static final int leave_name = R.id.leave_name;
    public static final int loadingProgress = R.id.loadingProgress;
    public static final int logoutText = R.id.logoutText;
    public static final int messagesSection = R.id.messagesSection;
    public static final int name = R.id.name;
    public static final int notifyUsers = R.id.notifyUsers;
    public static final int owner = R.id.owner;
    public static final int patch = R.id.patch;
    public static final int pollsSection = R.id.pollsSection;
    public static final int profileDesignation = R.id.profileDesignation;
    public static final int profileImage = R.id.profileImage;
    public static final int profileName = R.id.profileName;
    public static final int profile_pic = R.id.profile_pic;
    public static final int progressBar = R.id.progressBar;
    public static final int progress_bar = R.id.progress_bar;
    public static final int radioBtn = R.id.radioBtn;
    public static final int recyclerView = R.id.recyclerView;
    public static final int requestHeading = R.id.requestHeading;
    public static final int rv_main = R.id.rv_main;
    public static final int rv_memberlist = R.id.rv_memberlist;
    public static final int rv_memberstat = R.id.rv_memberstat;
    public static final int rv_new_members = R.id.rv_new_members;
    public static final int savedVideosSection = R.id.savedVideosSection;
    public static final int selectedDate = R.id.selectedDate;
    public static final int settingsSection = R.id.settingsSection;
    public static final int sheetTitle = R.id.sheetTitle;
    public static final int socialSection = R.id.socialSection;
    public static final int swipe_refresh = R.id.swipe_refresh;
    public static final int toolbar = R.id.toolbar;
    public static final int txtSearchResult = R.id.txtSearchResult;
    public static final int txt_day = R.id.txt_day;
    public static final int txt_organization = R.id.txt_organization;
    public static final int value = R.id.value;
    public static final int videoPlayer = R.id.videoPlayer;
    public static final int webSessionsSection = R.id.webSessionsSection;
}
