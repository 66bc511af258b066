/*
 * Feeds workflow reports into list rows. getView reuses row views through a ViewHolder, sets the
 * background by read state and the status icon and text, and fills three labels from a row object
 * that buildRow makes and rowCache keeps per report id. buildRow reads the label configs in
 * summaryFields, which markLabels flags at construction, and resolves each value through either
 * the composite-id converter or the stage field resolver before formatting it for lang.
 * resolveImageUser chooses whose picture a row shows and may supply its top label. The public
 * reports array is set from outside, and getCount treats null as empty.
 */
package mobi.calrono.appsv2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.NumberFormatHelper;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportListAdapter2 extends BaseAdapter {

	/**
	 * getView and getItem read this by position, so each position below getCount must hold a
	 * JSONObject.
	 */
	public JSONArray reports;
	JSONObject summaryFields;
    String userId;
    String lang;
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    /**
     * Rows are keyed by report _id, or by temporary_report_id when _id is empty. A row is built
     * once per key, and every later bind of that key shows the row built first.
     */
    HashMap<String, JSONObject> rowCache = new HashMap<>();
    
    WorkflowFieldResolver stageResolver;
    FieldValueConverter valueResolver;

    FontProvider fontManager;

    /**
     * The three colors are resolved once from resources; the two backgrounds hold drawable
     * resource ids for setBackgroundResource, not colors.
     */
    int approvedColor, pendingColor, workflowPendingColor,
            unreadBackground, readBackground;

	/**
	 * wkflConfig must be non-null. markLabels runs on its summary_fields before the resolvers are
	 * created with the same summary_fields key name.
	 */
	public ReportListAdapter2(Context ctx, JSONObject wkflConfig, String _userId, String _lang) {
		super();
        lang = _lang;
		userId = _userId;
        summaryFields = wkflConfig.optJSONObject("summary_fields");
        JSONArray stages = wkflConfig.optJSONArray("stages");
        approvedColor = ctx.getResources().getColor(R.color.approved);
        pendingColor =  ctx.getResources().getColor(R.color.pending);
        workflowPendingColor = ctx.getResources().getColor(R.color.workflow_pending);
        readBackground=R.drawable.report_click_effect;
        unreadBackground=R.drawable.unread_report_click;

        markLabels();

		stageResolver = new WorkflowFieldResolver("summary_fields");
		valueResolver = new FieldValueConverter("summary_fields");
        fontManager = FontProvider.getInstance(ctx);
	}

    // Flags each non-empty summary label as a summary field
    private void markLabels(){
        // Only leftTopLbl, leftBottom1Lbl and leftBottom2Lbl are flagged, and only when their
        // config has at least one key; putSafe writes into the config object that summaryFields
        // holds.
        if(summaryFields!=null){
            if(summaryFields.optJSONObject("leftTopLbl") != null && summaryFields.optJSONObject("leftTopLbl").length() !=0)
                CalronoHelper.putSafe(summaryFields.optJSONObject("leftTopLbl"),"summary_fields",true);
            if(summaryFields.optJSONObject("leftBottom1Lbl") != null && summaryFields.optJSONObject("leftBottom1Lbl").length() !=0)
                CalronoHelper.putSafe(summaryFields.optJSONObject("leftBottom1Lbl"),"summary_fields",true);
            if(summaryFields.optJSONObject("leftBottom2Lbl") != null && summaryFields.optJSONObject("leftBottom2Lbl").length() !=0)
                CalronoHelper.putSafe(summaryFields.optJSONObject("leftBottom2Lbl"),"summary_fields",true);
        }
    }

	@Override
	public int getCount() {
		return reports == null ? 0 : reports.length();
	}

	/**
	 * Resolve a label made of dot-notation paths joined by '+', e.g.
	 * user.userName+user.email; each resolved part is followed by a space.
	 */
	private String resolveLabel(String template, JSONObject reportData) {
		// Each part is resolved and followed by a space, so a+b with a=x and b=y gives "x y " with
		// a trailing space.
		String[] parts = template.split("\\+");
		if (parts.length > 0) {
			String result = "";
			for (int i = 0; i < parts.length; i++) {
				result += resolvePath(parts[i], reportData) + " ";
			}
			return result;
		}
		// Reached only when splitting yields no parts, e.g. a template made only of plus signs.
		return resolvePath(template, reportData);
	}

	/**
	 * Resolve a dot-notation path from a data object. E.g.
	 * "user.userName" -> data.user.userName
	 */
	private String resolvePath(String path, JSONObject root) {
		if (root == null)
			return "";
		String[] keys = path.split("\\.");
		JSONObject current = root;
		int i, size = keys.length;
		String value = "";
		// The walk works on an object parsed from root's string form; if current is null at any
		// step, the result is "".
		current = CalronoHelper.parseJson(current.toString());
		for (i = 0; i < size; i++) {
			if (current == null)
				return "";
			// Every key but the last steps into a nested object and the last is read as a string,
			// e.g. user.userName reads root.user and then its userName, while a missing user ends
			// the walk with "".
			if (i < size - 1) {
				current = current.optJSONObject(keys[i]);
			} else {
				value = current.optString(keys[i]);
			}
		}
		return value;
	}

	@Override
	public String getItem(int position) {
		// Builds a fresh row on each call without using rowCache and returns only its top label.
		JSONObject x = reports.optJSONObject(position);
		return buildRow(x).optString("leftTopLbl");
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		JSONObject report;
		JSONObject row;

		// Fonts are set only when a new view is inflated, since a recycled view keeps the
		// typefaces set here.
		if (convertView == null) {
			// Create convertView using the layout file for items
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
				R.layout.app_list_item_activity,
				parent,
				false
			);

			// cache the views for future use
			holder = new ViewHolder();
            holder.leftTopLabel = convertView.findViewById(R.id.leftTopLbl);
            holder.leftBottom1Label = convertView.findViewById(R.id.leftBottom1LblVal);
            holder.leftBottom1Value = convertView.findViewById(R.id.leftBottom1Val);
            holder.leftBottom2Label = convertView.findViewById(R.id.leftBottom2LblVal);
            holder.leftBottom2Value = convertView.findViewById(R.id.leftBottom2Val);
            holder.rightValue = convertView.findViewById(R.id.rightVal);
			holder.reportHolder = convertView.findViewById(R.id.report_holder);
			holder.profilePicSection = convertView.findViewById(R.id.profilePicSection);
            holder.statusText = convertView.findViewById(R.id.statusText);
			holder.statusImage = convertView.findViewById(R.id.statusImg);
            holder.leftTopLabel.setTypeface(fontManager.getMediumFont());
            holder.leftBottom1Label.setTypeface(fontManager.getRegularFont());
            holder.leftBottom1Value.setTypeface(fontManager.getRegularFont());
            holder.leftBottom2Label.setTypeface(fontManager.getRegularFont());
            holder.leftBottom2Value.setTypeface(fontManager.getRegularFont());
            holder.rightValue.setTypeface(fontManager.getRegularFont());
            holder.statusText.setTypeface(fontManager.getRegularFont());
			// The tag carries the holder to later binds of this recycled view.
			convertView.setTag(holder);
		} else {
			// retrieve cached view references
			holder = (ViewHolder) convertView.getTag();
		}

		// Get JSONObject
		report = reports.optJSONObject(position);

		// Apply read/unread background to the container
		if (report.optBoolean("is_read")) {
			// The background is set on every bind, read or not, because a recycled view still
			// carries the background of the row it last showed.
			holder.reportHolder.setBackgroundResource(readBackground);
		} else {
			holder.reportHolder.setBackgroundResource(unreadBackground);
		}

		// Check cache for pre-computed row
		String cacheKey = report.optString(
			report.optString("_id").equals("") ? "temporary_report_id" : "_id"
		);

		// E.g. a report with no _id and temporary_report_id t1 is cached under t1.
		if (rowCache.containsKey(cacheKey)) {
			row = rowCache.get(cacheKey);
		} else {
			// Generate data from report and cache it
			row = buildRow(report);
			rowCache.put(cacheKey, row);
		}

		// Display the computed row
		if (row != null) {
			holder.leftTopLabel.setText(row.optString("leftTopLbl"));
            holder.leftBottom1Value.setText(row.optString("leftBottom1Lbl"));
            holder.leftBottom2Value.setText(row.optString("leftBottom2Lbl"));
		}

	// Bind profile picture
	 	FeedViewUtils.bindProfilePicOnly(holder.profilePicSection, row.optJSONObject("image"));

		// status rendering
		if(report.optString("status").equals("closed")){
            // Status checks run in order: closed wins over drafts, drafts over the pending test,
            // and only a report matching none of these is shown open in approvedColor.
            holder.statusImage.setImageResource(R.drawable.workflow_close_vector);
            holder.statusImage.setColorFilter(workflowPendingColor);
			holder.statusText.setText(R.string.report_closed);
        } else if(report.optJSONObject("savedReports")!=null && report.optJSONObject("savedReports").length()>0){
            // Any non-empty savedReports object on the report marks it as a draft.
            holder.statusImage.setImageResource(R.drawable.circle_vector);
            holder.statusImage.setColorFilter(workflowPendingColor);
			holder.statusText.setText(R.string.report_status_draft);
        } else{
            holder.statusImage.setImageResource(R.drawable.circle_vector);
            // Pending means some leaf node of this report is open and assigned to userId.
            if(isPendingForUser(report)){
                holder.statusImage.setColorFilter(pendingColor);
				holder.statusText.setText(R.string.report_status_pending);
            } else{
                holder.statusImage.setColorFilter(approvedColor);
				holder.statusText.setText(R.string.report_status_open);
            }
        }

		// MODIFIED ON
		try {
            // Cleared first so a recycled row shows no stale date when modified_on is empty or
            // fails to parse.
            holder.rightValue.setText("");
            if(!report.optString("modified_on").equals("")) {
                holder.rightValue.setText(
                        DateFormatter.formatOrEmpty(
                                dateFormat.parse(
                                        DateStringConverter.convert(
                                                report.optString("modified_on")))));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

		return convertView;
	}

	/**
	 * Looks up each id in leafNodes in the report's nodes and returns true at the first node whose
	 * user _id equals userId and whose status is open, e.g. leafNodes [a, b] with only b open for
	 * this user returns true at b. Without leafNodes or nodes it returns false.
	 */
	private boolean isPendingForUser(JSONObject report) {
		JSONArray versions = report.optJSONArray("leafNodes");
		if (versions != null && report.optJSONObject("nodes") != null)
			for (int i = 0; i < versions.length(); i++) {
				JSONObject node = report.optJSONObject("nodes").optJSONObject(
					versions.optString(i));
				if (node != null && node.optJSONObject("user") != null
						&& userId.equals(node.optJSONObject("user").optString("_id"))
						&& node.optString("status").equals("open"))
					return true;
			}
		return false;
	}

	/**
	 * Transforms the report into the row format (image, leftTopLbl,
	 * leftBottom1Lbl, leftBottom2Lbl).
	 */
	private JSONObject buildRow(JSONObject report) {
		// The image is resolved first because resolveImageUser may write a default leftTopLbl. The
		// configured leftTopLbl below then leaves it in place.
		JSONObject rowData = new JSONObject();
		CalronoHelper.putSafe(rowData, "image", resolveImageUser(rowData, report));

        // summaryFields must be non-null here. leftTopLbl is filled from its config only when that
        // config has keys and resolveImageUser has not already set the label.
        if(summaryFields.optJSONObject("leftTopLbl") != null && summaryFields.optJSONObject("leftTopLbl").length() !=0 && !rowData.has("leftTopLbl")) {
            // An empty stage_id resolves the value through valueResolver's composite id; any other
            // stage_id asks stageResolver for that stage's field value, which is turned into a
            // string before formatting.
            if (summaryFields.optJSONObject("leftTopLbl").optString("stage_id").equals(""))
                CalronoHelper.putSafe(rowData, "leftTopLbl",
                        NumberFormatHelper.formatValue(summaryFields.optJSONObject("leftTopLbl"),
                                valueResolver.resolveCompositeId(summaryFields.optJSONObject("leftTopLbl"), report),
                                lang));
            else
                putLabel(rowData,
                        "leftTopLbl",
                        NumberFormatHelper.formatValue(summaryFields.optJSONObject("leftTopLbl"),
                                stageResolver.getFieldValue(summaryFields.optJSONObject("leftTopLbl"), report).toString(),
                                lang)
                                .toString());
        }

        // The two bottom labels make the same stage_id choice but skip the length check, so
        // summaryFields must hold leftBottom1Lbl and leftBottom2Lbl objects.
        if(summaryFields.optJSONObject("leftBottom1Lbl").optString("stage_id").equals(""))
            CalronoHelper.putSafe(rowData, "leftBottom1Lbl",
                    NumberFormatHelper.formatValue(summaryFields.optJSONObject("leftBottom1Lbl"),
                            valueResolver.resolveCompositeId(summaryFields.optJSONObject("leftBottom1Lbl"), report),
                            lang));
        else
            putLabel(rowData,
                    "leftBottom1Lbl",
                    NumberFormatHelper.formatValue(summaryFields.optJSONObject("leftBottom1Lbl"),
                            stageResolver.getFieldValue(summaryFields.optJSONObject("leftBottom1Lbl"), report)
                            ,lang)
                            .toString());

        if(summaryFields.optJSONObject("leftBottom2Lbl").optString("stage_id").equals(""))
            CalronoHelper.putSafe(rowData, "leftBottom2Lbl",
                    NumberFormatHelper.formatValue(summaryFields.optJSONObject("leftBottom2Lbl"),
                                valueResolver.resolveCompositeId(summaryFields.optJSONObject("leftBottom2Lbl"), report),
                                      lang).toString());
        else
            putLabel(rowData,
                    "leftBottom2Lbl",
                    NumberFormatHelper.formatValue(summaryFields.optJSONObject("leftBottom2Lbl"),
                            stageResolver.getFieldValue(summaryFields.optJSONObject("leftBottom2Lbl"), report).toString()
                            ,lang).toString());


		return rowData;
	}

	/**
	 * Resolves the “image” user for row display and, for the current owner,
	 * may set leftTopLbl from that user's name.
	 */
	private JSONObject resolveImageUser(JSONObject rowData, JSONObject report) {
		JSONObject imageUser = null;

		// Only an image config whose _id is currentOwner looks at leaf nodes; a missing or other
		// image config shows the report's own user.
		if (summaryFields.optJSONObject("image") != null
				&& summaryFields.optJSONObject("image").optString("_id")
						.equals("currentOwner")) {
			JSONArray currentOwners = report.optJSONArray("leafNodes");

			// The first leaf id is the owner shown. E.g. three leaf ids give nodeCount 2, the
			// number of owners beyond the first, put on that user object.
			if (currentOwners != null && currentOwners.length() > 0) {
				JSONObject nodes = report.optJSONObject("nodes"),
						node = null;
				if (nodes != null && nodes.optJSONObject(currentOwners.optString(0)) != null
						&& nodes.optJSONObject(currentOwners.optString(0)).optJSONObject("user") != null) {
					node = nodes.optJSONObject(currentOwners.optString(0));
					imageUser = node.optJSONObject("user");
					if (currentOwners.length() > 1)
						CalronoHelper.putSafe(imageUser, "nodeCount", currentOwners.length() - 1);
				} else {
					// The first owner id has no node, or its node no user, so the report's user is
					// shown with the default picture. report.user must exist here.
					imageUser = CalronoHelper.parseJson(report.optJSONObject("user").toString());
					// The flag goes on the parsed copy, so the report's own user object does not
					// get it.
					CalronoHelper.putSafe(imageUser, "set_default_picture", true);
					return imageUser;
				}

				// If top-left label is default or empty, set it from image user
				if (summaryFields.optJSONObject("leftTopLbl") != null
						&& (summaryFields.optJSONObject("leftTopLbl")
								.optBoolean("default") || summaryFields
								.optJSONObject("leftTopLbl").length() == 0))
					CalronoHelper.putSafe(rowData, "leftTopLbl",
							imageUser.optString("name"));

				return imageUser;
			} else {
				// With no leaf nodes, the report's user is shown the same way, as a copy flagged
				// for the default picture, and buildRow is left to fill leftTopLbl.
				imageUser = CalronoHelper.parseJson(report.optJSONObject("user").toString());
				CalronoHelper.putSafe(imageUser, "set_default_picture", true);
				return imageUser;
			}
		} else
			return report.optJSONObject("user");
	}

    /**
     * Stage-resolved labels are written through here with the same putSafe call the other labels
     * use.
     */
    private void putLabel(JSONObject holder,String key,String value){
        CalronoHelper.putSafe(holder, key, value);
    }

	/**
	 * Holds a row's views so recycled rows skip findViewById; leftBottom1Label and
	 * leftBottom2Label only get fonts here, never text.
	 */
	static class ViewHolder {
		private TextView leftTopLabel;
		private TextView leftBottom1Label, leftBottom1Value;
        private TextView leftBottom2Label, leftBottom2Value;
        private TextView rightValue;
		private TextView statusText;
        private ImageView statusImage;
		private View profilePicSection;
		private LinearLayout reportHolder;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

}
