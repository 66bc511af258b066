/*
 * Turns a Firestore query of activity documents into a list of display models, each pairing a
 * styled sentence with a formatted creation time. parseActivities reads each document's
 * "component" field, maps the document onto the matching activity class and hands it to one
 * builder for that component. Every builder starts from buildUserPrefix, which puts the actor in
 * bold, then adds the verb and details through TaskDisplayUtils.appendStyledText. The context, the
 * viewer's id and one timestamp formatter are set at construction and shared by all builders. A
 * document is left out of the result when its component is "owner" or is not listed, or when
 * mapping or building it throws; each failure is logged with the document's data.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.UserItem;
import mobi.calrono.app.feeds.tagview.TagSpan;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.AssigneesActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.AttachmentActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.CheckListActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.CloneActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.CommentedActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.NameActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.PriorityActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ProjectActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ProjectDateActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ProjectDescriptionActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.StartEndDayActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.StatusActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.TagsActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.TaskActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.TaskDescriptionActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.User;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.UserRoleActivities;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.UsersActivities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the viewer-specific state the builders need: a context for string resources and styling,
 * and the id that decides between the self wording and the actor's name.
 */
public class ActivityFeedParser {

    /**
     * Compared against each activity's user id in buildUserPrefix.
     */
    String currentUserId;

    /**
     * Source of localized strings, and passed to every styling call and to each TagSpan.
     */
    Context context;

    /**
     * Passes through only the twelve listed verbs unchanged. Any other value, including one that
     * differs only in case, yields an empty string, so the sentence shows no verb. Only the start
     * date, due date, name, priority and both description builders use it; the other builders
     * style the raw action. A null action throws NullPointerException from the string switch, and
     * parseActivities then drops the document.
     */
    private String normalizeAction(String action) {
        switch (action) {
            case "opened":
                return "opened";
            case "reopened":
                return "reopened";
            case "paused":
                return "paused";
            case "resumed":
                return "resumed";
            case "closed":
                return "closed";
            case "added":
                return "added";
            case "removed":
                return "removed";
            case "updated":
                return "updated";
            case "created":
                return "created";
            case "completed":
                return "completed";
            case "deleted":
                return "deleted";
            case "archived":
                return "archived";
        }
        // Reached for every unlisted verb.
        return "";

    }

    /**
     * Sets the shared formatter here, so it is non-null before any parse call.
     */
    public ActivityFeedParser(Context context, String currentUserId) {
        this.context = context;
        this.currentUserId = currentUserId;
        // The pattern gives a 12-hour time with AM/PM, e.g. "Tue, 05 Mar 24 03:07 PM" in an
        // English default locale; day and marker names follow the default locale because none is
        // given.
        this.dateFormat = new SimpleDateFormat("EEE, dd MMM yy hh:mm a");
    }

    /**
     * Formats the createdDate of every model; only format(Object) is used, so the broader Format
     * type is enough.
     */
    Format dateFormat;

    /**
     * Keeps query order, minus any skipped documents; an empty query gives an empty list. Each
     * document is handled on its own, so one bad document never stops the rest.
     */
    public List<HuddlesActivityModel> parseActivities(QuerySnapshot query) {
        List<HuddlesActivityModel> activitiesModels = new ArrayList<>();
        for (DocumentSnapshot document : query) {
            // Skips null entries before any field is read.
            if (document == null) {
                continue;
            }
            HuddlesActivityModel activity = null;
            try {
                // A document with no "component" field throws NullPointerException here, which the
                // catch below turns into a skipped entry.
                String component = document.getData().get("component").toString();
                // Each case maps the whole document onto its own activity class; "startDate" and
                // "endDate" share StartEndDayActivities and differ only in the builder's wording.
                switch (component) {
                    case "project":
                        activity = buildProjectModel(document.toObject(ProjectActivities.class));
                        break;
                    case "task":
                        activity = buildTaskModel(document.toObject(TaskActivities.class));
                        break;
                    case "startDate":
                        activity = buildStartDateModel(document.toObject(StartEndDayActivities.class));
                        break;
                    case "endDate":
                        activity = buildEndDateModel(document.toObject(StartEndDayActivities.class));
                        break;
                    case "projectDate":
                        activity = buildProjectDateModel(document.toObject(ProjectDateActivities.class));
                        break;
                    case "projectDescription":
                        activity = buildProjectDescriptionModel(document.toObject(ProjectDescriptionActivities.class));
                        break;
                    case "priority":
                        activity = buildPriorityModel(document.toObject(PriorityActivities.class));
                        break;
                    case "assignees":
                        activity = buildAssigneesModel(document.toObject(AssigneesActivities.class));
                        break;
                    case "checkList":
                        activity = buildCheckListModel(document.toObject(CheckListActivities.class));
                        break;
                    case "attachment":
                        activity = buildAttachmentModel(document.toObject(AttachmentActivities.class));
                        break;
                    case "commented":
                        activity = buildCommentedModel(document.toObject(CommentedActivities.class));
                        break;
                    case "tags":
                        activity = buildTagsModel(document.toObject(TagsActivities.class));
                        break;
                    case "taskDescription":
                        activity = buildTaskDescriptionModel(document.toObject(TaskDescriptionActivities.class));
                        break;
                    case "users":
                        activity = buildUsersModel(document.toObject(UsersActivities.class));
                        break;
                    case "usersRole":
                        activity = buildUserRoleModel(document.toObject(UserRoleActivities.class));
                        break;
                    case "name":
                        activity = buildNameModel(document.toObject(NameActivities.class));
                        break;
                    case "clone":
                        activity = buildCloneModel(document.toObject(CloneActivities.class));
                        break;
                    case "status":
                        activity = buildStatusModel(document.toObject(StatusActivities.class));
                        break;
                    // "owner" produces no entry, the same as any component not listed, because
                    // activity stays null.
                    case "owner":
                        break;
                }
                // Null means no builder ran, so nothing is added.
                if (activity == null) continue;
                activitiesModels.add(activity);
            } catch (Exception e) {
                Log.d("HUDDLESPARSING", e.getMessage() + " " + document.getData().toString());
                continue;
            }
        }
        return activitiesModels;
    }

    /**
     * Builds "<prefix><verb> start date of the <module> to <date>." with the date shown without a
     * time, e.g. "Ann has updated start date of the task to Mon, 04 Mar 24."
     */
    private HuddlesActivityModel buildStartDateModel(StartEndDayActivities startDateActivities) {
        // A new formatter per call, with no time part, unlike the shared dateFormat used for the
        // timestamp.
        DateFormat df = new SimpleDateFormat("EEE, dd MMM yy");
        SpannableStringBuilder activity = buildUserPrefix(startDateActivities.getUser());
        TaskDisplayUtils.appendStyledText(context, activity, normalizeAction(startDateActivities.getAction()), false);
        activity.append(" start date of the ");
        activity.append(startDateActivities.getModule() + " to ");
        // A null new value means the date was cleared, so the plain text "NA" is shown instead of
        // a styled date.
        if (startDateActivities.getData().getNewValue() == null)
            activity.append("NA");
        else
            TaskDisplayUtils.appendStyledText(context, activity, df.format(startDateActivities.getData().getNewValue().toDate()), false);
        activity.append(".");
        return new HuddlesActivityModel(activity, dateFormat.format(startDateActivities.getCreatedDate().toDate()));
    }

    /**
     * Same shape as buildStartDateModel, but the text says "due date".
     */
    private HuddlesActivityModel buildEndDateModel(StartEndDayActivities endDateActivities) {
        DateFormat df = new SimpleDateFormat("EEE, dd MMM yy");
        SpannableStringBuilder activity = buildUserPrefix(endDateActivities.getUser());
        TaskDisplayUtils.appendStyledText(context, activity, normalizeAction(endDateActivities.getAction()), false);
        activity.append(" due date of the ");
        activity.append(endDateActivities.getModule() + " to ");
        if (endDateActivities.getData().getNewValue() == null)
            activity.append("NA");
        else
            TaskDisplayUtils.appendStyledText(context, activity, df.format(endDateActivities.getData().getNewValue().toDate()), false);
        activity.append(".");
        return new HuddlesActivityModel(activity, dateFormat.format(endDateActivities.getCreatedDate().toDate()));
    }

    /**
     * Returns a new builder each call: the bold localized "you" string plus " have " when the
     * actor is the viewer, otherwise the bold actor name plus " has ". The trailing space lets a
     * verb follow directly. buildCommentedModel calls this a second time just to measure the
     * prefix length, so the wording must not depend on anything else. A null user or user id
     * throws, and parseActivities drops the document.
     */
    private SpannableStringBuilder buildUserPrefix(User user) {
        SpannableStringBuilder activity = new SpannableStringBuilder();
        if (user.getId().equals(currentUserId)) {
            CalronoHelper.appendBold(activity, context.getString(R.string.you_camelcase));
            activity.append(" have ");
        } else {
            CalronoHelper.appendBold(activity, user.getName());
            activity.append(" has ");
        }
        return activity;
    }

    /**
     * Builds "<verb> name of the <module> to", then a line break, then the new value, " from " and
     * the old value, e.g. "You have updated name of the project to" / "Launch from Draft."
     */
    private HuddlesActivityModel buildNameModel(NameActivities nameActivities) {
        SpannableStringBuilder activity = buildUserPrefix(nameActivities.getUser());
        TaskDisplayUtils.appendStyledText(context, activity, normalizeAction(nameActivities.getAction()), false);
        activity.append(" name of the ");
        activity.append(nameActivities.getModule());
        activity.append(" to");
        activity.append("\n");
        activity.append(nameActivities.getData().getNewValue());
        activity.append(" from ");
        activity.append(nameActivities.getData().getOldValue() + ".");
        return new HuddlesActivityModel(activity, dateFormat.format(nameActivities.getCreatedDate().toDate()));
    }

    /**
     * Decides which side of the clone this feed belongs to by comparing the activity's project id
     * with the origin id held in the old value. When they match, this is the source and the new
     * project's name is shown; otherwise the origin's name is shown. The verb "cloned" is plain
     * text, not styled.
     */
    private HuddlesActivityModel buildCloneModel(CloneActivities cloneActivities) {
        String cloneProjectId = cloneActivities.getData().getNewValue().getId();
        String cloneProjectName = cloneActivities.getData().getNewValue().getName();
        String originProjectId = cloneActivities.getData().getOldValue().getId();
        String originProjectName = cloneActivities.getData().getOldValue().getName();
        String currentProjectId = cloneActivities.getProject().getId();
        SpannableStringBuilder activity = buildUserPrefix(cloneActivities.getUser());
        // The activity's project id is the receiver, so a null project id throws and the document
        // is dropped.
        if (currentProjectId.equals(originProjectId)) {
            activity.append("cloned " + cloneProjectName + " from this project.");
        } else {
            activity.append("cloned this project from " + originProjectName);
        }
        return new HuddlesActivityModel(activity, dateFormat.format(cloneActivities.getCreatedDate().toDate()));
    }

    /**
     * Maps the old and new values through TaskDisplayUtils.priorityName, giving "<verb> priority
     * from <old> to <new>.".
     */
    private HuddlesActivityModel buildPriorityModel(PriorityActivities priorityActivities) {

        SpannableStringBuilder activity = buildUserPrefix(priorityActivities.getUser());
        TaskDisplayUtils.appendStyledText(context, activity, normalizeAction(priorityActivities.getAction()), false);
        activity.append(" priority from ");
        activity.append(TaskDisplayUtils.priorityName(priorityActivities.getData().getOldValue()) +
                " to " +
                TaskDisplayUtils.priorityName(priorityActivities.getData().getNewValue()) + ".");
        return new HuddlesActivityModel(activity, dateFormat.format(priorityActivities.getCreatedDate().toDate()));
    }

    /**
     * Linear scan that returns the first matching detail's name. An id with no detail gives "",
     * which leaves only the separator spaces in the sentence.
     */
    private String findAssigneeName(String assigneeId, List<AssigneesActivities.Data.UsersDetail> usersDetails) {
        for (AssigneesActivities.Data.UsersDetail usersDetail : usersDetails) {
            if (usersDetail.getId().equals(assigneeId)) {
                return usersDetail.getName();
            }
        }
        return "";
    }

    /**
     * Sums up the added and removed id lists by naming only the first id and counting the rest.
     * Example: added [a, b, c], where a is named Ann, gives "Ann and 2 others ", then "added Ann
     * and 2 others to the task". When both lists are empty, only "." follows the prefix. Null
     * lists throw and the document is dropped.
     */
    private HuddlesActivityModel buildAssigneesModel(AssigneesActivities assigneesActivities) {
        SpannableStringBuilder activity = buildUserPrefix(assigneesActivities.getUser());

        List<String> addedUsers = assigneesActivities.getData().getAdded();
        List<String> removedUsers = assigneesActivities.getData().getRemoved();
        String addedStr = null;
        String removedStr = null;
        // The trailing space on the single form lets "to the task" or "from the task" follow
        // directly.
        if (addedUsers.size() == 1) {
            addedStr = findAssigneeName(addedUsers.get(0), assigneesActivities.getData().getUsersDetails()) + " ";
        } else if (addedUsers.size() > 1) {
            addedStr = findAssigneeName(addedUsers.get(0), assigneesActivities.getData().getUsersDetails()) + " and " + (addedUsers.size() - 1);
            // Two ids leave one other, so it reads "other"; three or more read "others".
            if (addedUsers.size() == 2) {
                addedStr += " other ";
            } else {
                addedStr += " others ";
            }
        }
        if (removedUsers.size() == 1) {
            removedStr = findAssigneeName(removedUsers.get(0), assigneesActivities.getData().getUsersDetails()) + " ";
        } else if (removedUsers.size() > 1) {
            removedStr = findAssigneeName(removedUsers.get(0), assigneesActivities.getData().getUsersDetails()) + " and " + (removedUsers.size() - 1);
            if (removedUsers.size() == 2) {
                removedStr += " other ";
            } else {
                removedStr += " others ";
            }
        }
        // The added clause always comes first; when both exist they are joined by " and ".
        if (addedStr != null) {
            TaskDisplayUtils.appendStyledText(context, activity, "added", false);
            activity.append(" " + addedStr + "to the task");
        }
        if (removedStr != null) {
            if (addedStr != null) {
                activity.append(" and ");
            }
            TaskDisplayUtils.appendStyledText(context, activity, "removed", false);
            activity.append(" " + removedStr + "from the task");
        }
        activity.append(".");
        return new HuddlesActivityModel(activity, dateFormat.format(assigneesActivities.getCreatedDate().toDate()));
    }

    /**
     * Same summary as assignees, but the noun is part of the string and there is no "to the task"
     * tail. Example: three added tags, the first named urgent, gives "added urgent and 2 other
     * tags"; a single tag gives "added urgent tag".
     */
    private HuddlesActivityModel buildTagsModel(TagsActivities tagsActivities) {
        SpannableStringBuilder activity = buildUserPrefix(tagsActivities.getUser());

        List<String> addedTags = tagsActivities.getData().getAdded();
        List<String> removedTags = tagsActivities.getData().getRemoved();
        String addedStr = null;
        String removedStr = null;
        if (addedTags.size() == 1) {
            addedStr = findTagName(addedTags.get(0), tagsActivities.getData().getTagsDetails()) + " tag";
        } else if (addedTags.size() > 1) {
            // "other" is fixed here and only the noun changes: two tags give "tag", more give
            // "tags".
            addedStr = findTagName(addedTags.get(0), tagsActivities.getData().getTagsDetails()) + " and " + (addedTags.size() - 1) + " other ";
            if (addedTags.size() == 2) {
                addedStr += "tag";
            } else {
                addedStr += "tags";
            }
        }
        if (removedTags.size() == 1) {
            removedStr = findTagName(removedTags.get(0), tagsActivities.getData().getTagsDetails()) + " tag";
        } else if (removedTags.size() > 1) {
            removedStr = findTagName(removedTags.get(0), tagsActivities.getData().getTagsDetails()) + " and " + (removedTags.size() - 1) + " other ";
            if (removedTags.size() == 2) {
                removedStr += "tag";
            } else {
                removedStr += "tags";
            }
        }
        if (addedStr != null) {
            TaskDisplayUtils.appendStyledText(context, activity, "added", false);
            activity.append(" " + addedStr);
        }
        if (removedStr != null) {
            if (addedStr != null) {
                activity.append(" and ");
            }
            TaskDisplayUtils.appendStyledText(context, activity, "removed", false);
            activity.append(" " + removedStr);
        }
        activity.append(".");
        return new HuddlesActivityModel(activity, dateFormat.format(tagsActivities.getCreatedDate().toDate()));
    }

    /**
     * Same as buildAssigneesModel, but names come from findUserName and the sentence ends with "to
     * the project" or "from the project".
     */
    private HuddlesActivityModel buildUsersModel(UsersActivities usersActivities) {
        SpannableStringBuilder activity = buildUserPrefix(usersActivities.getUser());
        List<String> addedUsers = usersActivities.getData().getAdded();
        List<String> removedUsers = usersActivities.getData().getRemoved();
        String addedStr = null;
        String removedStr = null;
        if (addedUsers.size() == 1) {
            addedStr = findUserName(addedUsers.get(0), usersActivities.getData().getUsersDetails()) + " ";
        } else if (addedUsers.size() > 1) {
            addedStr = findUserName(addedUsers.get(0), usersActivities.getData().getUsersDetails()) + " and " + (addedUsers.size() - 1);
            if (addedUsers.size() == 2) {
                addedStr += " other ";
            } else {
                addedStr += " others ";
            }
        }
        if (removedUsers.size() == 1) {
            removedStr = findUserName(removedUsers.get(0), usersActivities.getData().getUsersDetails()) + " ";
        } else if (removedUsers.size() > 1) {
            removedStr = findUserName(removedUsers.get(0), usersActivities.getData().getUsersDetails()) + " and " + (removedUsers.size() - 1);
            if (removedUsers.size() == 2) {
                removedStr += " other ";
            } else {
                removedStr += " others ";
            }
        }
        if (addedStr != null) {
            TaskDisplayUtils.appendStyledText(context, activity, "added", false);
            activity.append(" " + addedStr + "to the project");
        }
        if (removedStr != null) {
            if (addedStr != null) {
                activity.append(" and ");
            }
            TaskDisplayUtils.appendStyledText(context, activity, "removed", false);
            activity.append(" " + removedStr + "from the project");
        }
        activity.append(".");
        return new HuddlesActivityModel(activity, dateFormat.format(usersActivities.getCreatedDate().toDate()));
    }

    /**
     * Splits the new role entries into promotions and demotions, then uses the same
     * first-name-plus-count summary. Example: two admins, the first named Ann, and one member
     * named Bo give "promoted Ann and 1 other to admin and demoted Bo to user.".
     */
    private HuddlesActivityModel buildUserRoleModel(UserRoleActivities userRoleActivities) {
        SpannableStringBuilder activity = buildUserPrefix(userRoleActivities.getUser());
        List<String> addedAdminUsers = new ArrayList<>();
        List<String> addedMemberUsers = new ArrayList<>();
        for (UserRoleActivities.Data.NewValue newValue : userRoleActivities.getData().getNewValue()) {
            // The match is exact and case-sensitive: every role other than "admin" counts as a
            // demotion, and a null role throws.
            if (newValue.getRole().equals("admin")) {
                addedAdminUsers.add(newValue.getUserId());
            } else {
                addedMemberUsers.add(newValue.getUserId());
            }
        }
        String promotedStr = null;
        String demotedStr = null;
        if (addedAdminUsers.size() == 1) {
            promotedStr = findRoleUserName(addedAdminUsers.get(0), userRoleActivities.getData().getUsersDetails()) + " ";
        } else if (addedAdminUsers.size() > 1) {
            promotedStr = findRoleUserName(addedAdminUsers.get(0), userRoleActivities.getData().getUsersDetails()) + " and " + (addedAdminUsers.size() - 1);
            if (addedAdminUsers.size() == 2) {
                promotedStr += " other ";
            } else {
                promotedStr += " others ";
            }
        }
        if (addedMemberUsers.size() == 1) {
            demotedStr = findRoleUserName(addedMemberUsers.get(0), userRoleActivities.getData().getUsersDetails()) + " ";
        } else if (addedMemberUsers.size() > 1) {
            demotedStr = findRoleUserName(addedMemberUsers.get(0), userRoleActivities.getData().getUsersDetails()) + " and " + (addedMemberUsers.size() - 1);
            if (addedMemberUsers.size() == 2) {
                demotedStr += " other ";
            } else {
                demotedStr += " others ";
            }
        }
        if (promotedStr != null) {
            TaskDisplayUtils.appendStyledText(context, activity, "promoted", false);
            activity.append(" " + promotedStr + "to admin");
        }
        if (demotedStr != null) {
            if (promotedStr != null) {
                activity.append(" and ");
            }
            TaskDisplayUtils.appendStyledText(context, activity, "demoted", false);
            activity.append(" " + demotedStr + "to user");
        }
        activity.append(".");
        return new HuddlesActivityModel(activity, dateFormat.format(userRoleActivities.getCreatedDate().toDate()));
    }

    /**
     * Same lookup as findAssigneeName over UsersActivities details; each detail type is its own
     * nested class, so each needs its own method. Returns "" when no id matches.
     */
    private String findUserName(String userId, List<UsersActivities.Data.UsersDetail> usersData) {
        for (UsersActivities.Data.UsersDetail userData : usersData) {
            if (userData.getId().equals(userId)) {
                return userData.getName();
            }
        }
        return "";
    }

    /**
     * Same lookup over UserRoleActivities details; returns "" when no id matches.
     */
    private String findRoleUserName(String userId, List<UserRoleActivities.Data.UsersDetail> usersData) {
        for (UserRoleActivities.Data.UsersDetail userData : usersData) {
            if (userData.getId().equals(userId)) {
                return userData.getName();
            }
        }
        return "";
    }

    /**
     * Same lookup over tag details, returning the tag's display name, or "" when no id matches.
     */
    private String findTagName(String tagId, List<TagsActivities.Data.TagsDetail> tags) {
        for (TagsActivities.Data.TagsDetail tagsDetail : tags) {
            if (tagsDetail.getId().equals(tagId)) {
                return tagsDetail.getName();
            }
        }
        return "";
    }

    /**
     * Styles the raw action rather than a normalized one. An "updated" action shows old and new
     * text, e.g. "updated checklist item, Buy milk to Buy bread."; any other action shows only the
     * new value.
     */
    private HuddlesActivityModel buildCheckListModel(CheckListActivities checkListActivities) {
        SpannableStringBuilder activity = buildUserPrefix(checkListActivities.getUser());
        TaskDisplayUtils.appendStyledText(context, activity, checkListActivities.getAction(), false);
        activity.append(" ");
        // This is an exact comparison on the raw action, so "Updated" takes the new-value-only
        // branch.
        if (checkListActivities.getAction().equals("updated")) {
            activity.append("checklist item, " + checkListActivities.getData().getOldValue() + " to " + checkListActivities.getData().getNewValue());
        } else {
            activity.append("checklist item, " + checkListActivities.getData().getNewValue());
        }

        activity.append(".");
        return new HuddlesActivityModel(activity, dateFormat.format(checkListActivities.getCreatedDate().toDate()));
    }

    /**
     * Builds "<verb> an attachment" and, only when the data has a name, adds ":" and a line break
     * followed by the name, styled with the true flag.
     */
    private HuddlesActivityModel buildAttachmentModel(AttachmentActivities attachmentActivities) {
        SpannableStringBuilder activity = buildUserPrefix(attachmentActivities.getUser());
        TaskDisplayUtils.appendStyledText(context, activity, attachmentActivities.getAction(), false);
        activity.append(" an ");
        activity.append("attachment");
        if (attachmentActivities.getData().getName() != null) {
            activity.append(":\n");
            TaskDisplayUtils.appendStyledText(context, activity, attachmentActivities.getData().getName(), true);
        }
        return new HuddlesActivityModel(activity, dateFormat.format(attachmentActivities.getCreatedDate().toDate()));
    }

    /**
     * Builds the prefix, the localized "commented" string and a line break, followed by the
     * comment text. Each mention is then overlaid on that text as a TagSpan.
     */
    private HuddlesActivityModel buildCommentedModel(CommentedActivities commentedActivities) {
        SpannableStringBuilder activity = buildUserPrefix(commentedActivities.getUser());
        activity.append(context.getString(R.string.commented));
        activity.append("\n");
        TaskDisplayUtils.appendStyledText(context, activity, commentedActivities.getData().getNewValue(), true);
        // Without mentions the comment stays plain styled text.
        if (commentedActivities.getData().getMentions() != null) {
            // mention positions are relative to the comment text, which follows the prefix and the newline
            int offset = buildUserPrefix(commentedActivities.getUser()).length()
                    + context.getString(R.string.commented).length() + 1;
            // Worked case: a prefix "Ann has " (8 chars) and a 9-char commented string give an
            // offset of 8 + 9 + 1 = 18, so a mention at 0..4 in the comment is spanned at 18..22
            // in the full builder.
            for (CommentedActivities.Data.Mention mention : commentedActivities.getData().getMentions()) {
                try {
                    // Each span carries a UserItem built from a JSON object with "_id" and "name";
                    // a JSONException skips only that one mention.
                    TagSpan tag = new TagSpan(context);
                    JSONObject json = new JSONObject();
                    json.put("_id", mention.getId());
                    json.put("name", mention.getName());
                    tag.setTag(new UserItem(json));
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
                    // Positions beyond the builder's length make setSpan throw
                    // IndexOutOfBoundsException, which this catch does not handle, so
                    // parseActivities drops the whole activity.
                    activity.setSpan(tag,
                            mention.getStart() + offset ,
                            mention.getEnd() + offset ,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return new HuddlesActivityModel(activity, dateFormat.format(commentedActivities.getCreatedDate().toDate()));
    }

    /**
     * Builds "<raw verb> " plus the localized "the task" string and a period.
     */
    private HuddlesActivityModel buildTaskModel(TaskActivities taskActivities) {
        SpannableStringBuilder activity = buildUserPrefix(taskActivities.getUser());
        TaskDisplayUtils.appendStyledText(context, activity, taskActivities.getAction(), false);
        activity.append(" ");
        activity.append(context.getString(R.string.the_task));
        activity.append(".");
        return new HuddlesActivityModel(activity, dateFormat.format(taskActivities.getCreatedDate().toDate()));
    }

    /**
     * Builds "<normalized verb> <module> description.", e.g. "Ann has updated task description.".
     */
    private HuddlesActivityModel buildTaskDescriptionModel(TaskDescriptionActivities taskDescriptionActivities) {
        SpannableStringBuilder activity = buildUserPrefix(taskDescriptionActivities.getUser());
        TaskDisplayUtils.appendStyledText(context, activity, normalizeAction(taskDescriptionActivities.getAction()), false);
        activity.append(" ");
        activity.append(taskDescriptionActivities.getModule() + " ");
        activity.append("description.");
        return new HuddlesActivityModel(activity, dateFormat.format(taskDescriptionActivities.getCreatedDate().toDate()));
    }

    /**
     * Same shape as buildTaskDescriptionModel, for the project description component.
     */
    private HuddlesActivityModel buildProjectDescriptionModel(ProjectDescriptionActivities projectDescriptionActivities) {
        SpannableStringBuilder activity = buildUserPrefix(projectDescriptionActivities.getUser());
        TaskDisplayUtils.appendStyledText(context, activity, normalizeAction(projectDescriptionActivities.getAction()), false);
        activity.append(" ");
        activity.append(projectDescriptionActivities.getModule() + " ");
        activity.append("description.");
        return new HuddlesActivityModel(activity, dateFormat.format(projectDescriptionActivities.getCreatedDate().toDate()));
    }

    /**
     * Chooses the verb from the old value rather than trusting the stored action. With no data or
     * an empty or null old value, the stored action is used. An old value of "closed" shows
     * "REOPENED", and any other non-empty old value shows "closed"; for example, old value "open"
     * gives "closed the project".
     */
    private HuddlesActivityModel buildProjectModel(ProjectActivities project) {
        SpannableStringBuilder activity = buildUserPrefix(project.getUser());
        String action = "closed";
        if (project.getData() == null || project.getData().getOldValue() == null || project.getData().getOldValue().equals("")) {
            action = project.getAction();
        } else if (project.getData().getOldValue().equals("closed")) {
            action = "REOPENED";
        }
        TaskDisplayUtils.appendStyledText(context, activity, action, false);
        activity.append(" ").append(context.getString(R.string.the_project));
        return new HuddlesActivityModel(activity, dateFormat.format(project.getCreatedDate().toDate()));
    }

    /**
     * Shows both new bounds, each as a date or "NA", e.g. "updated project date with starting from
     * Mon, 04 Mar 24 to NA.". The verb is the raw action.
     */
    private HuddlesActivityModel buildProjectDateModel(ProjectDateActivities projectDateActivities) {
        DateFormat df = new SimpleDateFormat("EEE, dd MMM yy");
        SpannableStringBuilder activity = buildUserPrefix(projectDateActivities.getUser());
        TaskDisplayUtils.appendStyledText(context, activity, projectDateActivities.getAction(), false);
        activity.append(" project date with starting from ");
        // The new value itself must be present, and only its start and end dates may be null; a
        // missing new value throws and the document is dropped.
        if (projectDateActivities.getData().getNewValue().getStartDate() == null)
            activity.append("NA");
        else
            TaskDisplayUtils.appendStyledText(context, activity, df.format(projectDateActivities.getData().getNewValue().getStartDate().toDate()), false);
        activity.append(" to ");
        if (projectDateActivities.getData().getNewValue().getEndDate() == null)
            activity.append("NA");
        else
            TaskDisplayUtils.appendStyledText(context, activity, df.format(projectDateActivities.getData().getNewValue().getEndDate().toDate()), false);
        activity.append(".");
        return new HuddlesActivityModel(activity, dateFormat.format(projectDateActivities.getCreatedDate().toDate()));
    }

    /**
     * For the "task" module, the old and new values are mapped through statusDisplayText, giving
     * "<verb> status from <old> to <new>.". For any other module, only the new value's raw
     * getValue() text is shown, e.g. "updated status active.".
     */
    private HuddlesActivityModel buildStatusModel(StatusActivities statusActivities) {
        SpannableStringBuilder activity = buildUserPrefix(statusActivities.getUser());
        // The module is the receiver here, so a null module throws and the document is dropped.
        if (statusActivities.getModule().equals("task")) {
            TaskDisplayUtils.appendStyledText(context, activity, statusActivities.getAction(), false);
            activity.append(" ").append("status from ");
            TaskDisplayUtils.appendStyledText(context, activity, TaskDisplayUtils.statusDisplayText(context, statusActivities.getData().getOldValue()), false);
            activity.append(" to ");
            TaskDisplayUtils.appendStyledText(context, activity, TaskDisplayUtils.statusDisplayText(context, statusActivities.getData().getNewValue()), false);
            activity.append(".");
        } else {
            TaskDisplayUtils.appendStyledText(context, activity, statusActivities.getAction(), false);
            activity.append(" ");
            activity.append("status ");
            TaskDisplayUtils.appendStyledText(context, activity, statusActivities.getData().getNewValue().getValue(), false);
            activity.append(".");
        }

        return new HuddlesActivityModel(activity, dateFormat.format(statusActivities.getCreatedDate().toDate()));
    }
}
