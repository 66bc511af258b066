/*
 * Holds app-wide constants: server URLs, request paths, module keys, JSON field names and labels.
 * The base and sandbox URLs can be overridden through the calrono.baseUrl and calrono.sandboxUrl
 * system properties. These are read once when the class loads, and the URLs derived from them are
 * fixed at that moment. Many fields are non-final and can be reassigned at run time. Others are
 * aliases that copy another constant's value.
 */
package mobi.calrono.app.helpers;

import java.util.Arrays;
import java.util.List;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.R;

/**
 * Loading this class calls CalronoApplication.getInstance(), so it must not be touched before that
 * instance is available.
 */
public class AppConstants {

    /**
     * Two minutes in milliseconds: 2 × 60 × 1000 = 120000.
     */
    public static int idleTimeoutMillis = 2 * 60 * 1000;
    public static final Object platformName = "ios";
    public static final Object todayLabel = "Today";
    public static final CharSequence selectFileLabel = "Select File";
    public static final CharSequence copiedMessagesLabel = "copied messages";
    public static final Object repeatingTextKey = "repeatingText";
    public static final String feedNotificationText = CalronoApplication.getInstance().getString(R.string.app_name) + " feed notification!";
    public static final Object ddUnderlineKey = "ddUnderline";
    public static final Object deleteAction = "DELETE";
    public static String contactType = "contact";

    public static int pageSize = 100;

    /**
     * Read once at class load. The default ends with a slash, which baseUrlNoSlash depends on.
     */
    public static String baseUrl = System.getProperty("calrono.baseUrl", "https://www.vendor.example/");

     public static String websiteUrl =  "https://www.vendor.example/";
     public static String sandboxUrl =  System.getProperty("calrono.sandboxUrl", "https://sandconsole.vendorapp.example/");



    public static String registerGcmTokenPath = "/register-gcm-token/";

    public static String verifyOtpPath = "/verify-otp-and-sync/";

    /**
     * Drops the last character whatever it is, so a base ending in "/" loses only the slash. An
     * empty override would throw during class loading.
     */
    public static final String baseUrlNoSlash = baseUrl.substring(0, baseUrl.length() - 1);
    /**
     * Copies the value at class load; later reassignments of baseUrl do not change this field.
     */
    public static final String BASE_URL = baseUrl;

    public static class ModuleKeys {
        public static String workflowModule = "workflow";
        public static String leaveModule = "leave";
        public static String attendanceModule = "attendance";
        public static String tripMeterModule = "tripMeter";
        public static String calronoModule = "calrono";
        public static String feedsModule = "feeds";
        public static String messagesModule = "messages";

    }

    public static class LeaveConstants {
        /**
         * Takes ModuleKeys.leaveModule's value when this nested class is initialised.
         */
        public static String leaveModule = ModuleKeys.leaveModule;
    }

    public static class Screens {
        public static String followList = "Follow List";
    }

    public static String urlMetadataKey = "url_metadata";
    public static String purchaseType = "purchase";
    public static String sellType = "sell";
    public static String inventoryPoType = "inventoryPO";
    public static String inventoryOfType = "inventoryOF";
    public static String editAction = "edit";
    public static String viewAction = "view";

    /**
     * Fixed at class load from the value baseUrl had then.
     */
    public static final String updateCacheUrl = baseUrl + "vendor/update-cache/";
    public static final List<String> moduleNames = Arrays.asList("feed", "leave", "reimbursement", "report", "task", "app_update", "contacts", "customers", "huddles", "email", "workflow", "dashboard");
    public static String userIdKey = "user_id";
    public static String ioExceptionName = "IOException";
    public static String serverResponsePrefix = "server response is:";
    public static String isManagerKey = "is_manager";
    public static String isManagerCamelKey = "isManager";
    public static String idKey = "id";
    public static String sourceIdKey = "sourceId";
    /**
     * These aliases copy the string value, not the field, so reassigning sourceIdKey later does
     * not change sourceAppKey or SOURCE_APP_ID.
     */
    public static String sourceAppKey = sourceIdKey;
    public static String SOURCE_APP_ID = sourceIdKey;
    public static String ID_KEY = "_id";
    public static String dueDateKey = "dueDate";
    public static String DUE_DATE = dueDateKey;
    /**
     * Holds the same text as dueDateKey.
     */
    public static String dueDateAlternateKey = "dueDate";
    public static String actualDueDateKey = "actualDueDate";
    public static String dueDateTypeKey = "dueDateType";
    public static String appIdKey = "appid";
    public static String appId = appIdKey;
    /**
     * The "type" of a calrono/manage-app-data/ request that saves a report's data.
     */
    public static String appDataType = "appData";
    public static String MANAGE_APP_DATA_TYPE = appDataType;
    public static String actionButtonsSummaryKey = "actionButtonsSummary";
    public static String aggregateFunctionKey = "aggfunc";
    public static String tempKey = "temp";
    public static final String loginTitle = CalronoApplication.getInstance().getString(R.string.app_name) + " login";

    static {
        // Runs during class initialisation, after the field initialisers above, and also needs
        // CalronoApplication.getInstance().
        String logoutTitle = CalronoApplication.getInstance().getString(R.string.app_name) + " logout";
    }
}
