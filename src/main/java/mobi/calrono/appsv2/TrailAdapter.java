/*
 * Binds a workflow trail: a RecyclerView list of JSON nodes where each entry is either a plain
 * start marker or a card showing assignees, stage label, status icon, due date, combo action
 * buttons and the node's stage actions (document, invoice, SMS, email and comment rows).
 * onBindViewHolder hands each position to a TrailItemHolder, whose bind reads the node from items
 * and the activity's current report. Taps on a card or on its action buttons go through
 * onActionClick, which opens either a grouped trail detail or the page linked to the node's stage.
 * Due-date edits go from DueDateClickListener through a DateTimePicker into updateDueDate, which
 * writes the node, mirrors the change into the cached report and posts it to the server, replacing
 * the activity's report on success. Reassign taps rebuild the activity's page stack from a copy of
 * the node and pass the stage's button to WorkflowActionHandler, while generated documents are
 * downloaded on demand and then shared or opened from local storage.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.R;
import mobi.calrono.app.TaskExecutor;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.permissions.PermissionHelper;
import mobi.calrono.app.util.DateSelectionCallback;
import mobi.calrono.app.util.DateTimePicker;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.views.AutoHideTextView;
import mobi.calrono.app.views.SemiBoldAutoHideTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrailAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        {
    /**
     * Trail nodes in display order, kept as the list passed in rather than a copy; getItemCount
     * treats null as empty, and bindStatus uses its size to find the last card.
     */
    ArrayList<JSONObject> items;
    AppFormActivity activity;
    /**
     * Resolves stage labels, linked buttons and stage pages by stageId for the cards and for
     * onActionClick.
     */
    PageConfig pageConfig;
    /**
     * Cache from stageId to stage label, filled lazily by bindStageName for the life of the
     * adapter; stages with no page are stored as an empty label so the lookup happens only once.
     */
    Map<String, String> stageLabels;
    /**
     * When true, cards hide status, stage and due-date sections and show the action label in place
     * of the due date.
     */
    boolean hideDetails;
    /**
     * Stays null until a due-date section is tapped; DueDateClickListener assigns it before the
     * picker opens, and updateDueDate relies on that order when it sets the chosen date.
     */
    Calendar calendar;
    /**
     * Parses each node's converted modified_on value in TrailCardHolder.bind.
     */
    SimpleDateFormat parseFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    /**
     * Formats the chosen due date for the card in updateDueDate, for example 05-03-2025 02:30 PM.
     */
    SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
    /**
     * Produces the 24-hour string that updateDueDate writes into the node and the cached report,
     * for example 05-03-2025 14:30:00.
     */
    SimpleDateFormat storeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    DateTimePicker datePicker;
    /**
     * Its itemList is the node list that canActOn searches for a node's parent.
     */
    RecordDetailFragment recordFragment;
    /**
     * Runs button rules when a reassign is confirmed; it is built once from the same fragment,
     * activity and page config.
     */
    WorkflowActionHandler actionHandler;

    /**
     * Builds the adapter over the given list without copying it; stage labels start empty and are
     * filled as cards bind.
     */
    TrailAdapter(AppFormActivity activity, ArrayList<JSONObject> list, PageConfig pageConfig, boolean hideDetails, RecordDetailFragment fragment) {
        this.activity = activity;
        this.items = list;
        this.pageConfig = pageConfig;
        this.stageLabels = new HashMap<>();
        activity.getLeafNodeIds();
        this.hideDetails = hideDetails;
        this.recordFragment = fragment;
        this.actionHandler = new WorkflowActionHandler(fragment, activity, pageConfig);
    }

    /**
     * Appends value and styles only the appended range as bold dark text, returning the same
     * builder so calls can chain; SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended afterwards, such as
     * " more users", unstyled.
     */
    public static SpannableStringBuilder appendBold(SpannableStringBuilder builder, String value) {
        int start = builder.length();

        builder.append(value);

        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#323232")), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    /**
     * Adds a generated-document row to container from the action's data object; when data is
     * missing the row is still added but left blank.
     */
    private static void addDocumentItem(JSONObject action, final AppFormActivity activity, LinearLayout container) {
        View view = activity.getLayoutInflater().inflate(R.layout.trail_doc_generated, null, false);
        TextView nameText = view.findViewById(R.id.text);
        TextView dateText = view.findViewById(R.id.date);
        TextView sizeText = view.findViewById(R.id.size);
        ImageView iconView = view.findViewById(R.id.icon);
        final ImageView rightIcon = view.findViewById(R.id.iconRight);
        final ProgressBar progress = view.findViewById(R.id.progress);

        container.addView(view);

        final JSONObject data = action.optJSONObject("data");
        if (data != null) {
            // The name and the file icon are set outside the try, so a bad date or size still
            // leaves them shown.
            nameText.setText(data.optString("file_name"));

            // Date and size share one try block, so if the "at" value fails to parse, the size is
            // not shown either.
            try {
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                SimpleDateFormat display = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US);

                // The raw "at" value is passed through DateStringConverter first so the fixed
                // dd-MM-yyyy HH:mm:ss pattern can parse it, and it is shown as, for example, 05
                // Mar 2025 02:30 PM.
                Date parsedDate = format.parse(DateStringConverter.convert(action.optString("at")));
                dateText.setText(display.format(parsedDate));

                sizeText.setText(DocumentHelper.formatFileSize(Double.valueOf(data.optDouble("filesize")).floatValue()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            iconView.setImageResource(DocumentHelper.getFileIconResource(data.optString("type")));

            // Only rows with a non-blank filepath get the right-hand icon and click handling; the
            // rest stay display-only.
            if (!data.optString("filepath").trim().equals("")) {
                // The local copy is named from the id taken from the file URL plus the data type
                // as extension, and lives in the app's docs folder.
                final String fileName = CalronoHelper.urlToId(data.optString("filepath"));
                final File file = new File(DocumentHelper.getDocsFilePath(activity.getApplicationContext(), fileName + "." + data.optString("type")));

                rightIcon.setVisibility(View.VISIBLE);
                // The icon is made non-clickable here, but the setOnClickListener below makes it
                // clickable again, so taps still reach the listener.
                rightIcon.setClickable(false);

                // The icon shows share for a file already on disk and download otherwise;
                // downloadDocument switches it after a download finishes.
                if (file.exists()) {
                    rightIcon.setImageResource(R.drawable.trail_share);
                } else {
                    rightIcon.setImageResource(R.drawable.trail_doc_download);
                }

                rightIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Existence is checked again on each tap rather than captured at bind
                        // time, so once a download completes the same listener shares the file
                        // instead of downloading again.
                        if (!file.exists()) {
                            TrailAdapter.downloadDocument(data, fileName, activity, progress, rightIcon);
                        } else {
                            // The file is exposed through the app's FileProvider authority,
                            // package name plus ".fileprovider", which must match the provider
                            // declared for the app.
                            Uri uri = FileProvider.getUriForFile(activity,
                                    activity.getApplication().getPackageName() + ".fileprovider",
                                    file);
                            Intent shareIntent = new Intent();
                            shareIntent.setAction("android.intent.action.SEND");
                            shareIntent.addFlags(1);
                            shareIntent.addFlags(335544320);
                            shareIntent.setType("*/*");
                            shareIntent.putExtra("android.intent.extra.STREAM", uri);
                            activity.startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                        }
                    }
                });

                // Tapping the row downloads a missing file or opens the local one, while the right
                // icon shares it.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        if (!file.exists()) {
                            TrailAdapter.downloadDocument(data, fileName, activity, progress, rightIcon);
                        } else {
                            AppFormActivity.openFile(activity, fileName + "." + data.optString("type"));
                        }
                    }
                });
            }
        }
    }

    /**
     * Adds a fixed "email sent" row with the email icon; the action itself carries no data for it.
     */
    private static void addEmailSent(AppFormActivity activity, LinearLayout container) {
        View view = activity.getLayoutInflater().inflate(R.layout.trail_invoice_sent, null, false);
        TextView text = view.findViewById(R.id.text);
        ImageView image = view.findViewById(R.id.icon);

        image.setImageResource(R.drawable.email_vector);
        text.setText(activity.getString(R.string.email_sent));
        container.addView(view);
    }

    /**
     * Adds a row saying an invoice or a quote was sent, chosen by the invoice's performa flag; the
     * action must carry an invoice object.
     */
    private static void addInvoiceSent(JSONObject action, final AppFormActivity activity, LinearLayout container) {
        final JSONObject invoice = action.optJSONObject("invoice");
        final JSONArray images = invoice.optJSONArray("images");
        View view = activity.getLayoutInflater().inflate(R.layout.trail_invoice_sent, null, false);
        TextView text = view.findViewById(R.id.text);

        text.setText(activity.getString(action.optJSONObject("invoice").optBoolean("performa") ? R.string.quote_sent : R.string.invoice_sent));
        container.addView(view);

        // The row opens a full-screen preview only when the invoice has at least one image, and
        // passes the image array as a JSON string.
        if (images != null && images.length() > 0) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    Intent intent = new Intent(activity, FullScreenImageDisply.class);
                    intent.putExtra("images", images.toString());
                    intent.putExtra("invoice", true);
                    intent.putExtra("invoicePreview", true);
                    activity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Reuses the invoice-sent layout with the SMS text and icon.
     */
    private static void addSmsSent(AppFormActivity activity, LinearLayout container) {
        View action = activity.getLayoutInflater().inflate(R.layout.trail_invoice_sent, null, false);
        TextView text = action.findViewById(R.id.text);
        ImageView image = action.findViewById(R.id.icon);

        text.setText(activity.getString(R.string.sms_sent));
        image.setImageResource(R.drawable.icon_email);
        container.addView(action);
    }

    /**
     * Downloads a document in the background while a progress bar stands in for the icon; nothing
     * starts without a network, which only shows a toast.
     */
    private static void downloadDocument(JSONObject data, String fileName, final Activity activity, final ProgressBar progress, final ImageView icon) {
        if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            PermissionHelper permissions = new PermissionHelper(activity);

            // When requestPermission returns false the code asks for the storage permission
            // through ActivityCompat and starts no download, so the user has to tap again once it
            // is granted.
            if (permissions.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", 321)) {
                progress.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);
                FileDownloader downloader = new FileDownloader(
                        activity.getApplicationContext(),
                        new DownloadListener() {

                            @Override
                            public void onProgress(int current) {

                            }

                            @Override
                            public void onFinished(boolean success) {
                                // The callback can arrive after the activity is closing, so views
                                // are only touched while it is still alive; on failure the
                                // download icon comes back so the user can retry.
                                if (!activity.isFinishing()) {
                                    progress.setVisibility(View.GONE);
                                    icon.setVisibility(View.VISIBLE);
                                    if (success) {
                                        icon.setImageResource(R.drawable.trail_share);
                                    } else {
                                        icon.setImageResource(R.drawable.trail_doc_download);
                                    }
                                }
                            }
                        });
                // The downloader is registered with AppFormActivity under the same id-based file
                // name used to build the local path.
                AppFormActivity.putCached(fileName, downloader);
                // Runs on the shared thread pool so several documents can download in parallel,
                // passing the remote filepath and the type as the task arguments.
                downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.optString("filepath"), data.optString("type"));
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1111);
            }
        } else {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.no_network_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prefers the stageActions of the node's copy inside the activity's report, matched by _id,
     * over the list on the node itself; it falls back to the node's own list only when the report,
     * its nodes map or that node is missing, so a report node without stageActions yields null.
     */
    private JSONArray getStageActions(JSONObject node) {
        if (activity.getReport() != null && activity.getReport().optJSONObject("nodes") != null) {
            JSONObject nodeData = activity.getReport().optJSONObject("nodes").optJSONObject(node.optString("_id"));
            if (nodeData != null) {
                return nodeData.optJSONArray("stageActions");
            }
        }
        return node.optJSONArray("stageActions");
    }

    /**
     * Applies a picked due date only if it lies after the current time; an earlier or equal date
     * just shows the duedate_error toast and changes nothing.
     */
    final void updateDueDate(Date date, TextView dueDateText, JSONObject node) {
        if (date.after(Calendar.getInstance().getTime())) {
            this.calendar.setTime(date);
            String formatted = this.storeFormat.format(date);
            dueDateText.setText(this.displayFormat.format(date));
            // Both due-date keys get the same 24-hour string, so the picker reopens on the new
            // value and bindDueDate shows it on the next bind.
            CalronoHelper.putSafe(node, AppConstants.actualDueDateKey, formatted);
            CalronoHelper.putSafe(node, AppConstants.dueDateAlternateKey, formatted);

            JSONObject body = new JSONObject();
            JSONObject input = new JSONObject();

            // The server receives the date in DateUtils2's default format, which may differ from
            // the string stored locally in the node.
            String backendDate = DateUtils2.formatDefault(date);
            CalronoHelper.putSafe(body, AppConstants.dueDateAlternateKey, backendDate);
            CalronoHelper.putSafe(body, "accountId", this.activity.accountId);
            CalronoHelper.putSafe(body, "userId", this.activity.userId);
            CalronoHelper.putSafe(body, "appId", this.activity.getAppId());
            CalronoHelper.putSafe(body, "reportId", this.activity.getReport().optString("_id"));
            CalronoHelper.putSafe(body, "nodeId", node.optString("_id"));

            // The update is tied to the node's last stage action; when the node has no
            // stageActions array, stageActionId is sent as null.
            JSONArray newActions = node.optJSONArray("stageActions");
            String actionId = null;
            if (newActions != null) {
                String actionId1 = newActions.optJSONObject(newActions.length() - 1).optString("_id");
                actionId = actionId1;
            }

            CalronoHelper.putSafe(body, "stageActionId", actionId);
            CalronoHelper.putSafe(input, "url", AppConstants.baseUrl + "calrono/update-due-date/");
            CalronoHelper.putSafe(input, "data", body);

            // Mirror the new due date into the cached report's copy of this node
            if (this.activity.getReport() != null && this.activity.getReport().optJSONObject("nodes") != null) {
                JSONObject backendNode = this.activity.getReport().optJSONObject("nodes").optJSONObject(node.optString("_id"));
                if (backendNode != null) {
                    JSONArray backendActions = backendNode.optJSONArray("stageActions");
                    if (backendActions != null) {
                        // Only the first report action whose _id matches the node's last action is
                        // updated; with no match the report copy is left as is.
                        for (int i = 0; i < backendActions.length(); i++) {
                            if (backendActions.optJSONObject(i).optString("_id").equals(actionId)) {
                                CalronoHelper.putSafe(backendActions.optJSONObject(i), AppConstants.dueDateAlternateKey, formatted);
                                break;
                            }
                        }
                    }
                }
            }

           // The request runs in the background, and on a 200 response with success true the
           // returned report replaces the activity's report and is saved to the local database;
           // any other response only logs the body, leaving the local edits in place.
           TaskExecutor.executeJson(new HttpRequestTask(
                    this.activity,
                    new PostCallback() {
                        @Override
                        public void onResult(String response, int code) {
                            Log.v("log", response);
                            if (code == 200) {
                                JSONObject parsed = CalronoHelper.parseJson(response);
                                if (parsed.optBoolean("success")) {
                                    JSONObject report = parsed.optJSONObject("report");
                                    TrailAdapter.this.activity.setReport(report);
                                    AppDatabase.getInstance(CalronoApplication.getInstance().getApplicationContext())
                                            .saveReportAsync(report, TrailAdapter.this.activity.getAppId(),
                                                    TrailAdapter.this.activity.accountId, true);
                                }
                            }
                        }
                    }, 2), input, true);
        } else {
            Toast.makeText(this.activity, this.activity.getString(R.string.duedate_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Horizontal list of combo action buttons for one card; bindComboActions sets actions and
     * owner, then refreshes it.
     */
    public class ActionButtonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        JSONArray actions;
        JSONObject owner;

        /**
         * Takes the array as given; getItemCount reads its length, so notifyDataSetChanged must
         * follow a change.
         */
        public void setActions(JSONArray actions) {
            this.actions = actions;
        }

        public void setOwner(JSONObject owner) {
            this.owner = owner;
        }

        @Override
        public int getItemCount() {
            // A card whose actions were never set shows no buttons instead of failing.
            return this.actions != null ? this.actions.length() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Passes whether this is the last button so its trailing divider can be hidden.
            JSONObject action = this.actions.optJSONObject(position);
            ((TrailAdapter.ActionButtonHolder) holder).bind(action, position == this.actions.length() - 1, this.owner);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.action_button_list, parent, false);
            return new TrailAdapter.ActionButtonHolder(view);
        }
    }

    /**
     * One combo action button showing its count and label, with a divider after every button but
     * the last.
     */
    public class ActionButtonHolder extends RecyclerView.ViewHolder {
        View root;
        TextView countText;
        TextView labelText;
        View divider;

        public ActionButtonHolder(View view) {
            super(view);
            this.root = view;
            this.countText = view.findViewById(R.id.actionCount);
            this.labelText = this.root.findViewById(R.id.action);
            this.divider = this.root.findViewById(R.id.divider);
        }

        public void bind(JSONObject action, boolean isLast, JSONObject owner) {
            this.countText.setText(action.optString("count"));
            this.labelText.setText(action.optString("lbl"));

            // INVISIBLE keeps the divider's space, so the last button lines up with the others.
            if (isLast) {
                this.divider.setVisibility(View.INVISIBLE);
            } else {
                this.divider.setVisibility(View.VISIBLE);
            }

            // Every button opens the owning node, not the individual action, because onActionClick
            // reads only the tag set here.
            this.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // onActionClick reads the node from the clicked view's tag, so the tag must be
                    // set before the call.
                    view.setTag(owner);
                    TrailAdapter.this.onActionClick(view);
                }
            });
        }
    }

    /**
     * Common base for both row types, letting onBindViewHolder call bind(position) without knowing
     * which layout was inflated.
     */
    public abstract class TrailItemHolder extends RecyclerView.ViewHolder {
        public TrailItemHolder(View view) {
            super(view);
        }

        public abstract void bind(int i);
    }

    /**
     * Full trail card for one node; bind fills every section from the node at that position.
     */
    public class TrailCardHolder
            extends TrailItemHolder
            {
        View root;
        LinearLayout trailComment;
        RecyclerView actionsList;
        TextView nameText;
        SemiBoldAutoHideTextView dueDateText;
        SemiBoldAutoHideTextView actionNameText;
        ImageView reassignIcon;
        View profilePictureSection;
        UserAvatarGroup avatarGroup;
        TextView actionText;
        TextView desigText;
        LinearLayout duedateSection;
        TextView stageNameText;
        LinearLayout pendingSection;
        SemiBoldAutoHideTextView pendingCountText;
        RelativeLayout statusSection;
        ImageView statusIcon;
        View line;
        View line1;
        ImageView dueDateIcon;
        TextView timeText;
        ActionButtonAdapter actionAdapter;
        RelativeLayout stageDetails;

        public TrailCardHolder(View view) {
            super(view);

            this.root = view;
            view.findViewById(R.id.profilePicSection);
            LinearLayout commentSection = (LinearLayout) view.findViewById(R.id.commentSection);
            this.statusSection = (RelativeLayout)view.findViewById(R.id.statusSection);
            this.profilePictureSection = view.findViewById(R.id.profilePictureSection);
            LinearLayout firstAction = (LinearLayout) view.findViewById(R.id.firstAction);
            this.duedateSection = view.findViewById(R.id.duedateSection);
            this.stageDetails = view.findViewById(R.id.stageDetails);
            this.pendingSection = view.findViewById(R.id.pendingSection);
            this.trailComment = view.findViewById(R.id.trailComment);
            this.actionsList = view.findViewById(R.id.recyclerView);
            this.line = view.findViewById(R.id.line);
            this.line1 = view.findViewById(R.id.line1);
            this.nameText = view.findViewById(R.id.name);
            this.dueDateText = view.findViewById(R.id.dueDate);
            this.actionNameText = view.findViewById(R.id.actionName);
            this.pendingCountText = view.findViewById(R.id.pendingCount);
            this.actionText = view.findViewById(R.id.action);
            this.desigText = view.findViewById(R.id.desig);
            this.stageNameText = view.findViewById(R.id.stageName);
            this.timeText = view.findViewById(R.id.time);
            TextView commentName = view.findViewById(R.id.commentName);
            TextView commentText = view.findViewById(R.id.actionInfo1);
            TextView commentTime = view.findViewById(R.id.actionTime1);
            this.statusIcon = view.findViewById(R.id.statusIcon);
            this.dueDateIcon = view.findViewById(R.id.dueDateIcon);
            this.reassignIcon = view.findViewById(R.id.reassign);
            // Ties each text to its section view, the due date to its row and the pending count to
            // the pending row.
            this.dueDateText.setAutoHideView(this.duedateSection);
            this.pendingCountText.setAutoHideView(this.pendingSection);
            this.avatarGroup = new UserAvatarGroup(this.profilePictureSection);

            // Lays the combo action buttons out horizontally inside the card, not reversed.
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.actionsList.getContext(), 0, false);
            this.actionsList.setLayoutManager(layoutManager);
            this.actionsList.setHasFixedSize(false);
            // One ActionButtonAdapter per holder is reused across binds; bindComboActions swaps
            // its data each time.
            this.actionAdapter = new ActionButtonAdapter();
            this.actionsList.setAdapter(this.actionAdapter);
        }

        /**
         * Decides whether the current user may change this node's due date. The node must be open,
         * judged by nodeStatus for grouped nodes and by status otherwise, and the activity's
         * report must not be closed. The user must then either own the node's parent, or the node
         * must have no parent in the fragment's list. For example, an open node whose parent
         * belongs to another user returns false.
         */
        private boolean canActOn(JSONObject node) {
            boolean allowed;

            if (node.optBoolean("groupedNode")) {
                allowed = node.optString("nodeStatus").equals("open");
            } else {
                allowed = node.optString("status").equals("open");
            }

            if (!TrailAdapter.this.activity.getReport().optString("status").equals("closed") && allowed) {
                JSONObject parent = TrailAdapter.this.activity.findParentNode(node, TrailAdapter.this.recordFragment.itemList);

                return parent == null || TrailAdapter.this.activity.getUserId().equals(parent.optJSONObject("user").optString("_id"));
            }

            return false;
        }

        private void bindAction(JSONObject node) {
            if (!node.optBoolean("groupedNode")) {
                this.actionText.setText(node.optString("displayAction"));
            } else {
                this.actionText.setText("");
            }
        }

        private void bindActionName(JSONObject node) {
            this.actionNameText.setText(node.optString("actionLbl"));
        }

        /**
         * Shows the node's due date and makes it editable only where canActOn allows; the text is
         * cleared first so an unparseable date leaves it empty instead of showing a recycled
         * card's value.
         */
        private void bindDueDate(final JSONObject node) {
            this.dueDateText.setText("");

            // Input and output patterns are the same here, so the string keeps its layout before
            // being shown as, for example, 05 Mar, 2025 02:30 PM.
            String converted = DateUtils2.convertDateFormat(node.optString(AppConstants.dueDateAlternateKey), "dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy HH:mm:ss");
            try {
                SimpleDateFormat parser = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                Date parsed = parser.parse(converted);
                SimpleDateFormat display = new SimpleDateFormat("dd MMM, yyyy hh:mm a", Locale.US);
                this.dueDateText.setText(display.format(parsed));
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.dueDateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens on the node's actual due date, or on the current time when
                    // that value is missing or does not parse.
                    Calendar cal = Calendar.getInstance();
                    Date date = cal.getTime();
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                        Date parsed = format.parse(node.optString(AppConstants.actualDueDateKey));
                        date = parsed;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    cal.setTime(date);
                    DatePickerHelper.showDatePicker(TrailAdapter.this.activity, cal);
                }
            });

            // The listener is set or cleared in both branches because holders are recycled;
            // without the null, a card could keep the previous node's due-date handler.
            if (this.canActOn(node) && !node.optBoolean("defaultValueDisabled")) {
                this.dueDateText.setTextColor(TrailAdapter.this.activity.getApplicationContext().getResources().getColor(R.color.calrono_title));
                this.duedateSection.setOnClickListener(new TrailCardHolder.DueDateClickListener(node));
            } else {
                this.dueDateText.setTextColor(Color.BLACK);
                this.duedateSection.setOnClickListener(null);
            }
        }

        /**
         * Chooses who the card shows from assignedUsers. With two or more users it shows the first
         * name and "and N more user(s)", where N is bold: three users give "and 2 more users" and
         * two give "and 1 more user". With exactly one it shows that user's name and designations,
         * and otherwise it falls back to the node's user object, changing nothing when that is
         * absent too.
         */
        private void bindAssignees(JSONObject report) {
            if (report.optJSONArray("assignedUsers") != null && report.optJSONArray("assignedUsers").length() > 1) {
                this.avatarGroup.bindUsers(report.optJSONArray("assignedUsers"));
                JSONObject firstUser = report.optJSONArray("assignedUsers").optJSONObject(0);
                this.nameText.setText(firstUser.optString("name"));
                int extraUsers = report.optJSONArray("assignedUsers").length() - 1;
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append("and ");
                appendBold(builder, "" + extraUsers);
                builder.append((extraUsers == 1) ? " more user" : " more users");
                this.desigText.setText(builder);
            } else if (report.optJSONArray("assignedUsers") != null && report.optJSONArray("assignedUsers").length() == 1) {
                JSONObject firstUser = report.optJSONArray("assignedUsers").optJSONObject(0);

                if (firstUser != null) {
                    this.avatarGroup.bindUser(firstUser);
                    this.nameText.setText(firstUser.optString("name"));
                    this.desigText.setText(firstUser.optString("designations"));
                }
            } else {
                JSONObject firstUser = report.optJSONObject("user");

                if (firstUser != null) {
                    this.avatarGroup.bindUser(firstUser);
                    this.nameText.setText(firstUser.optString("name"));
                    this.desigText.setText(firstUser.optString("designations"));
                }
            }
        }

        /**
         * The reassign icon appears only for nodes that carry reassignButtonDetail while the
         * activity's report is not closed.
         */
        private void bindReassign(final JSONObject node) {
            if (node.has("reassignButtonDetail") && !TrailAdapter.this.activity.getReport().optString("status").equals("closed")) {
                this.reassignIcon.setVisibility(View.VISIBLE);
                this.reassignIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button's label is wrapped in single quotes for the message; when the
                        // node has no detail object the label is empty.
                        String actionLabel = node != null && node.optJSONObject("reassignButtonDetail") == null ? "" : "'" + node.optJSONObject("reassignButtonDetail").optString("lbl") + "'";
                        String message = TrailAdapter.this.activity.getString(R.string.reassign_action, new Object[]{actionLabel});

                        FeedViewUtils.showDialogSafely(
                                TrailAdapter.this.activity,
                                message,
                                R.drawable.icon_delete_header,
                                TrailAdapter.this.activity.getResources().getColor(R.color.logout_header),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        FeedViewUtils.currentDialog.dismiss();
                                        // Confirming resets the activity's navigation state before
                                        // the reassign flow starts, clearing nodesById and then
                                        // replacing pageStack below.
                                        TrailAdapter.this.activity.nodesById = new LinkedHashMap<>();
                                        // Works on a deep copy made through a JSON round trip, so
                                        // the reassign flag and later edits never reach the node
                                        // shown in the list.
                                        JSONObject nodeCopy = CalronoHelper.parseJson(node.toString());

                                        CalronoHelper.putSafe(nodeCopy, "reassign", Boolean.TRUE);
                                        // Stage actions come from the report's copy of the node
                                        // when there is one; with no actions, or a null last
                                        // entry, the confirm does nothing beyond the reset above.
                                        JSONArray actions = TrailAdapter.this.getStageActions(nodeCopy);
                                        JSONObject lastAction = actions != null ? actions.optJSONObject(actions.length() - 1) : null;

                                        if (actions != null && lastAction != null) {
                                            TrailAdapter.this.activity.pageStack = new ArrayList<>();
                                            TrailAdapter.this.activity.pageStack.add(nodeCopy);
                                            // Nodes with an empty _id are keyed by the value of
                                            // their temporary_node_id field instead.
                                            String id = nodeCopy.optString(nodeCopy.optString("_id").equals("") ? "temporary_node_id" : "_id");
                                            List<JSONObject> list = new ArrayList<>();
                                            // The page list holds an empty object followed by the
                                            // node copy, in that order.
                                            list.add(new JSONObject());
                                            list.add(nodeCopy);
                                            TrailAdapter.this.activity.putPageList(id, list);
                                            TrailAdapter adapter = TrailAdapter.this;
                                            // The button to run is the one in the node's stage
                                            // whose id matches the last stage action's buttonId.
                                            adapter.actionHandler.handleButtonRules(adapter.pageConfig.findButton(nodeCopy.optString("stageId"), lastAction.optString("buttonId")));
                                        }
                                    }
                                },
                                TrailAdapter.this.activity.getString(R.string.cancel),
                                TrailAdapter.this.activity.getString(R.string.report_resend)
                        );
                    }
                });
            } else {
                this.reassignIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Reads the stage label from stageLabels, looking it up in pageConfig and caching it on
         * first use; a stage with no page shows, and caches, an empty label.
         */
        private void bindStageName(JSONObject node) {
            String cached = TrailAdapter.this.stageLabels.get(node.optString("stageId"));
            if (cached == null) {
                JSONObject page = TrailAdapter.this.pageConfig.findStage(node.optString("stageId"));
                String label;
                if (page != null) {
                    label = page.optString("lbl");
                } else {
                    label = "";
                }
                TrailAdapter.this.stageLabels.put(node.optString("stageId"), label);
                this.stageNameText.setText(label);
            } else {
                this.stageNameText.setText(cached);
            }
        }

        /**
         * Draws the timeline connector: the line above is hidden on the first item and the line
         * below on the last, so a one-item list shows neither. The icon is closed or done for
         * those statuses and pending for every other status. The reportId argument is not read.
         */
        private void bindStatus(JSONObject report, int pos, String reportId) {
            if (pos == 0) {
                this.line.setVisibility(View.GONE);
            } else {
                this.line.setVisibility(View.VISIBLE);
            }

            if (pos == TrailAdapter.this.items.size() - 1) {
                this.line1.setVisibility(View.GONE);
            } else {
                this.line1.setVisibility(View.VISIBLE);
            }

            if (report.optString("status").equals("closed")) {
                this.statusIcon.setImageResource(R.drawable.vector_trail_close);
            } else if (report.optString("status").equals("done")) {
                this.statusIcon.setImageResource(R.drawable.vector_trail_done);
            } else {
                this.statusIcon.setImageResource(R.drawable.vector_trail_pending);
            }
        }

        /**
         * Only hides sections and never shows them again; that is enough because hideDetails is
         * fixed for the adapter's lifetime.
         */
        private void hideDetailSections() {
            if (TrailAdapter.this.hideDetails) {
                this.statusSection.setVisibility(View.GONE);
                this.stageDetails.setVisibility(View.GONE);
                this.duedateSection.setVisibility(View.GONE);
            }

        }

        public View.OnClickListener createRowClickListener() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TrailAdapter.this.onActionClick(view);
                }
            };
        }

        /**
         * Splits comboActions into the pending count and the remaining buttons. Each entry flagged
         * pending writes its count to the pending text, so with several pending entries the last
         * one wins; the others become buttons in their original order.
         */
        public void bindComboActions(JSONObject report) {
            JSONArray comboActions = report.optJSONArray("comboActions");
            JSONArray filteredActions = new JSONArray();

            this.pendingCountText.setText("");
            if (comboActions != null) {
                for (int i = 0; i < comboActions.length(); ++i) {
                    JSONObject action = comboActions.optJSONObject(i);
                    if (action.optBoolean("pending")) {
                        this.pendingCountText.setText(comboActions.optJSONObject(i).optString("count"));
                    } else {
                        filteredActions.put(comboActions.optJSONObject(i));
                    }
                }
            }

            // The pending section and the button list are shown whenever comboActions exists, even
            // if every entry was pending and no buttons remain; they are hidden only when the
            // array is absent.
            if (report.optJSONArray("comboActions") != null) {
                this.pendingSection.setVisibility(View.VISIBLE);
                this.actionsList.setVisibility(View.VISIBLE);
                this.actionAdapter.setActions(filteredActions);
                this.actionAdapter.setOwner(report);
                this.actionAdapter.notifyDataSetChanged();
            } else {
                this.actionsList.setVisibility(View.GONE);
                this.pendingSection.setVisibility(View.GONE);
            }
        }

        /**
         * Binds the node at this position. hideDetailSections runs after the other sections are
         * filled, and the due date is bound only when details are visible, so hidden cards show
         * the action label instead.
         */
        @Override
        public void bind(int position) {
            JSONObject report = (JSONObject)TrailAdapter.this.items.get(position);
            this.bindAssignees(report);
            this.bindStageName(report);
            this.bindAction(report);
            TrailAdapter.bindStageActions(TrailAdapter.this.activity, report, this.trailComment, this.root);
            this.bindStatus(report, position, report.optString("_id"));
            this.bindComboActions(report);
            this.hideDetailSections();
            this.bindReassign(report);
            if (TrailAdapter.this.hideDetails) {
                this.bindActionName(report);
            } else {
                this.bindDueDate(report);
            }

            try {
                // modified_on goes through DateStringConverter before the shared parse format
                // reads it; if parsing fails, the time text is not updated.
                Date date = TrailAdapter.this.parseFormat.parse(DateStringConverter.convert(report.optString("modified_on")));
                this.timeText.setText(DateFormatter.formatOrEmpty(date));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both tags carry the node so onActionClick can read it back from whichever view was
            // tapped.
            this.actionsList.setTag(report);
            this.root.setTag(report);
            this.root.setOnClickListener(this.createRowClickListener());
        }

        /**
         * Opens a date-time picker for one node's due date and keeps the node so the picked date
         * can be written back to it.
         */
        class DueDateClickListener implements View.OnClickListener {
            private final JSONObject node;

            DueDateClickListener(JSONObject node) {
                this.node = node;
            }

            @Override
            public void onClick(View view) {
                Date date = Calendar.getInstance().getTime();

                try {
                    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
                    // Falls back to the current time when the actual due date is missing or does
                    // not parse.
                    date = format.parse(this.node.optString(AppConstants.actualDueDateKey));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // A new Calendar and picker are made on each tap and stored on the adapter, where
                // updateDueDate later reads the calendar.
                TrailAdapter.this.calendar = Calendar.getInstance();
                TrailAdapter.this.calendar.setTime(date);
                TrailAdapter.this.datePicker = new DateTimePicker();
                // Past days cannot be picked, though updateDueDate still rejects a time earlier
                // than when the date is applied.
                TrailAdapter.this.datePicker.setMinDateMillis(Calendar.getInstance().getTimeInMillis());
                TrailAdapter.this.datePicker.showDateTimePicker(
                        TrailAdapter.this.activity,
                        TrailAdapter.this.calendar,
                        new DueDatePickerCallback(this)
                );
            }

            /**
             * Forwards the picked date to updateDueDate together with this holder's due-date text
             * and the listener's node.
             */
            class DueDatePickerCallback implements DateSelectionCallback {
                private final TrailAdapter.TrailCardHolder.DueDateClickListener parentRef;

                DueDatePickerCallback(TrailAdapter.TrailCardHolder.DueDateClickListener parentRef) {
                    this.parentRef = parentRef;
                }

                @Override
                public void onDateSelected(Date date) {
                    DueDateClickListener listener = this.parentRef;
                    TrailCardHolder holder = TrailCardHolder.this;
                    TrailAdapter.this.updateDueDate(date, holder.dueDateText, listener.node);
                }
            }
        }
    }

    /**
     * Row for entries marked as the trail's start; it has nothing to bind.
     */
    public class TrailStartHolder extends TrailItemHolder {
        public TrailStartHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(int position) {

        }
    }

    /**
     * Fills the card's comment container with one row per visible stage action, newest first, and
     * reuses the card's assignedBySection for actions that name who performed them. Works on any
     * view that holds these ids, which is why it is static.
     */
    public static void bindStageActions(AppFormActivity activity, JSONObject report, LinearLayout container, View rootView) {
        // Holders are recycled, so old rows must go and the assigned-by section is hidden first;
        // otherwise a new node would show the previous node's comments.
        container.removeAllViews();
        View assignedBySection = rootView.findViewById(R.id.assignedBySection);
        if (assignedBySection != null) assignedBySection.setVisibility(View.GONE);
        if (report.optJSONArray("stageActions") != null && report.optJSONArray("stageActions").length() > 0) {
            JSONArray stageActions = report.optJSONArray("stageActions");

            if (stageActions != null && stageActions.length() > 0) {
                // Runs from the last action to the first, so the newest action's rows come first.
                for(int i = stageActions.length() - 1; i >= 0; --i) {
                    // In the filter below, && binds tighter than ||, so an assign action is also
                    // shown when it has a button summary, the node is not a root node and the to
                    // array is missing or empty, all three together.
                    JSONObject action = stageActions.optJSONObject(i);

                    // Assign actions are shown only when enabled, grouped, or without recipients on a non-root node
                    if (!action.optString("actionType").equals("assign") || action.optBoolean("enableAction")
                            || report.optBoolean("groupedNode")
                            || action.optJSONObject(AppConstants.actionButtonsSummaryKey) != null
                            && !report.optBoolean("rootNode")
                            && (action.optJSONArray("to") == null || action.optJSONArray("to").length() <= 0)) {
                        // Each visible action adds its type-specific row first, if any, followed
                        // by its comment row, so a document appears above its comment.
                        if (action.optString("actionType").equals("linkApp")) {
                            TrailAdapter.addInvoiceSent(action, activity, container);
                        } else if (action.optString("actionType").equals("sendSms")) {
                            TrailAdapter.addSmsSent(activity, container);
                        } else if (action.optString("actionType").equals("sendEmail")) {
                            TrailAdapter.addEmailSent(activity, container);
                        } else if (action.optString("actionType").equals("generateDocument")) {
                            TrailAdapter.addDocumentItem(action, activity, container);
                        }

                        View comment;

                        // Every action with userBy writes into the single assignedBySection, so
                        // when several have one, the earliest action, bound last in this loop, is
                        // the one left showing.
                        if (action.optJSONObject("userBy") != null) {
                            comment = rootView.findViewById(R.id.assignedBySection);
                        } else {
                            comment = activity.getLayoutInflater().inflate(R.layout.trail_action_comment, null, false);
                            container.addView(comment);
                        }

                        // The divider starts hidden and is shown only when the comment is
                        // non-blank or tags are present.
                        View line = comment.findViewById(R.id.line);
                        line.setVisibility(View.GONE);

                        comment.setVisibility(View.VISIBLE);

                        AutoHideTextView note = comment.findViewById(R.id.comment);
                        note.setText(action.optString("comment"));

                        if (!action.optString("comment").trim().equals("")) line.setVisibility(View.VISIBLE);

                        View tagSection = comment.findViewById(R.id.tagSection);

                        if (action.optJSONArray("tags") != null && action.optJSONArray("tags").length() > 0) {
                            tagSection.setVisibility(View.VISIBLE);
                            line.setVisibility(View.VISIBLE);
                            // Only the first tag's option is shown, even when the action has
                            // several tags.
                            JSONObject tag = action.optJSONArray("tags").optJSONObject(0);

                            if (tag != null) {
                                AutoHideTextView tagView = comment.findViewById(R.id.tag);
                                tagView.setText(tag.optString("option"));
                            }
                        } else {
                            tagSection.setVisibility(View.GONE);
                        }

                        if (action.optJSONObject("userBy") != null) {
                            comment.findViewById(R.id.profileSec).setVisibility(View.VISIBLE);
                            SemiBoldAutoHideTextView username = comment.findViewById(R.id.commentName);
                            username.setText(action.optJSONObject("userBy").optString("name"));
                        } else {
                            comment.findViewById(R.id.profileSec).setVisibility(View.GONE);
                        }

                        // The container becomes visible once any action passes the filter; when
                        // stageActions is missing or empty it is hidden instead.
                        container.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            container.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return this.items == null ? 0: this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Entries with displyType "start" use the start layout, type 1; all others use the card
        // layout, type 2.
        return !this.items.get(position).optString("displyType").equals("start") && !this.items.get(position).optString("displyType").equals(1) ? 2 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TrailItemHolder)holder).bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 2 inflates the trail card; any other type gets the start row.
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.workflow_trail_card, parent, false);
            return new TrailCardHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trail_start_item, parent, false);
            return new TrailStartHolder(view);
        }
    }

    /**
     * Opens the node kept in the tapped view's tag. The tag's string is parsed into a new
     * JSONObject, so what opens is a copy and not the list's node. Nodes with status "grouped"
     * open the trail detail, passing the node and its stage label; all others open the page linked
     * to their stageId.
     */
    public void onActionClick(View view) {
        JSONObject report = CalronoHelper.parseJson(view.getTag().toString());

        if (report.optString("status").equals("grouped")) {
            Bundle bundle = new Bundle();
            bundle.putString("node", report.toString());
            bundle.putString("title", this.pageConfig.getLabelById(report.optString("stageId")));
            this.activity.openTrailDetail(bundle);
        } else {
            String fieldId = this.activity.getLinkedPage(report.optString("stageId"));
            this.activity.openAppFieldDisplay(fieldId, report, true);
        }
    }
}
