/*
 * Activity that shows the expandable-list test layout, parses a built-in sample JSON describing an
 * app definition, then reads its pages array.
 */
package mobi.calrono.app.feeds;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestExpandableList extends Activity {

	/**
	 * The sample describes one app. Its monitors array holds three entries, each with a label and
	 * a formula list of field, operator and number tokens; for example, Formula 1 is Price, *,
	 * Price, +, 10, /, 5. Its pages array holds one page whose fields list gives a type, label and
	 * id for each field, alongside summary fields and other app settings.
	 */
	String sampleJson = "{\"appname\":\"dont edit app\",\"is_hierarchy\":false,\"monitors\":[{\"formula\":[{\"type\":\"field\",\"value\":\"5673d215872ef8442a5614a0\",\"lbl\":\"Price\"},{\"type\":\"operator multiply\",\"value\":\"*\",\"lbl\":\"\"},{\"type\":\"field\",\"value\":\"5673d215872ef8442a5614a0\",\"lbl\":\"Price\"},{\"type\":\"operator plus\",\"value\":\"+\",\"lbl\":\"\"},{\"type\":\"number\",\"value\":\"10\",\"lbl\":\"10\"},{\"type\":\"operator divided\",\"value\":\"\\/\",\"lbl\":\"\"},{\"type\":\"number\",\"value\":\"5\",\"lbl\":\"5\"}],\"label\":\"Formula 1\"},{\"formula\":[{\"type\":\"field\",\"value\":\"5673d215872ef8442a5614a0\",\"lbl\":\"Price\"},{\"type\":\"operator plus\",\"value\":\"+\",\"lbl\":\"\"},{\"type\":\"number\",\"value\":\"100\",\"lbl\":\"100\"}],\"label\":\"Formula 2\"},{\"formula\":[{\"type\":\"field\",\"value\":\"5673d215872ef8442a5614a0\",\"lbl\":\"Price\"},{\"type\":\"operator multiply\",\"value\":\"*\",\"lbl\":\"\"},{\"type\":\"number\",\"value\":\"10\",\"lbl\":\"10\"}],\"label\":\"Formula 3\"}],\"desc\":\"\",\"demised\":false,\"editability\":\"creator\",\"app_icon\":\"as-delivery\",\"_id\":\"5673d140872ef8442e561528\",\"type\":\"user\",\"created_by\":\"54ad0607e72f450e1c1477ac\",\"access\":\"write\",\"size\":\"2\",\"linked_page\":\"5673d215872ef8442a56149c\",\"version\":108,\"is_task\":false,\"hideMonitors\":false,\"location_enabled\":true,\"pages\":[{\"fields\":[{\"type\":\"text\",\"lbl\":\"Price\",\"number\":true,\"_id\":\"5673d215872ef8442a5614a0\",\"required\":true},{\"type\":\"text\",\"_id\":\"567950ba872ef8716a8897f2\",\"lbl\":\"Expense\",\"required\":true},{\"_id\":\"56e948a7d517f01e93940825\",\"display_field_id\":\"56ab3be5872ef817d979616a\",\"source\":\"app\",\"type\":\"dd\",\"source_id\":\"56ab3b89872ef817da79613d\",\"lbl\":\"app_icon\"},{\"type\":\"dd\",\"lbl\":\"Paid By\",\"source\":\"list\",\"_id\":\"567a72e5872ef8058d9bce9c\",\"source_id\":\"567a722d872ef8058f9bcd4f\"},{\"type\":\"text\",\"_id\":\"5673d215872ef8442a5614a4\",\"lbl\":\"Comment\"},{\"type\":\"date\",\"_id\":\"567a72e5872ef8058d9bce98\",\"lbl\":\"Date\"},{\"type\":\"text\",\"_id\":\"567a72e5872ef8058d9bce9a\",\"lbl\":\"Bill Number\"},{\"type\":\"media\",\"_id\":\"569f5a81872ef85f7757c2cc\",\"lbl\":\"images\"}],\"_id\":\"5673d215872ef8442a56149c\",\"name\":\"My Page\",\"summary_fields\":{},\"type\":\"page\",\"appid\":\"5673d140872ef8442e561528\"}],\"published\":true,\"visibility\":\"team\",\"summary_fields\":{\"leftTopLbl\":\"567950ba872ef8716a8897f2\",\"leftBottom2Lbl\":\"567a72e5872ef8058d9bce9a\",\"leftBottom1Lbl\":\"5673d215872ef8442a5614a4\",\"label3Text\":\"Bill Number\",\"label2Text\":\"Comment\"},\"status\":\"new\",\"background_color\":null,\"last_modified_by\":\"54ad0607e72f450e1c1477ac\"}";
	JSONObject parsedData;
	JSONArray namesList = new JSONArray();
	JSONArray monitorNamesList = new JSONArray();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the layout has no view with id holder, findViewById returns null and the local stays
		// null.
		setContentView(R.layout.activity_test_expandable_list);
		LinearLayout layout = (LinearLayout) findViewById(R.id.holder);
		// Parsed anew from the constant string on each creation and kept in a field.
		parsedData = CalronoHelper.parseJson(sampleJson);

		// optJSONArray returns null rather than throwing when the key is missing or not an array;
		// in the sample, pages has one entry with eight fields.
		JSONArray oldPages = parsedData.optJSONArray("pages");
	}
}
