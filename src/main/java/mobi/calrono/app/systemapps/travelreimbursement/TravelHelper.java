/*
 * Maps expense type names to icons and status-bar colours, holds the reimbursement endpoint URLs,
 * and walks a report card's "pages" JSON to find linked pages. Icons are cached in static fields
 * on first request, so each known type shares one Drawable object among all callers for the life
 * of the process. When no page id is given, findPage relies on linkedTrips, which follows
 * "linked_page" ids three levels down from the report.
 */
package mobi.calrono.app.systemapps.travelreimbursement;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class TravelHelper {

	/**
	 * Filled lazily by typeIcon from whatever Context first asks for each type.
	 */
	static private Drawable autoIcon;
	static private Drawable twoWheelerIcon;
	static private Drawable cabIcon;
	static private Drawable trainIcon;
	static private Drawable hotelIcon;
	static private Drawable restaurantIcon;
	static private Drawable busIcon;
	static private Drawable phoneIcon;
	static private Drawable miscellaneousIcon;
	static private Drawable flightIcon;
	static private Drawable tripIcon;
	static private Drawable fallbackIcon;

	/**
	 * Each URL is AppConstants.baseUrl plus a fixed path, built once when the class is
	 * initialised.
	 */
	public static final String manageReportUrl =
			AppConstants.baseUrl + "reimbursement/user/reports/";
	public static final String detailReportUrl =
			AppConstants.baseUrl + "reimbursement/user/manage-report/";
	private static final String listReconUrl =
			AppConstants.baseUrl + "reimbursement/manager/reports/";
	private static final String manageReconUrl =
			AppConstants.baseUrl + "reimbursement/report/";
	private static final String reconActionUrl =
			AppConstants.baseUrl + "reimbursement/manager/action/";
	public static final String userActionUrl =
			AppConstants.baseUrl + "reimbursement/user/action/";

	/**
	 * Resolved once, when the class is first used, so CalronoApplication must already have an
	 * instance by then.
	 */
	public static final String appTitle = CalronoApplication.getInstance().getString(R.string.app_name) + " Reimbursement";

	/**
	 * Switching on a null type throws NullPointerException. Unknown types load the miscellaneous
	 * drawable, and that branch loads it again on each call and overwrites fallbackIcon.
	 */
	public static Drawable typeIcon(final String type, final Context ctx) {
		switch (type) {
			case "auto":
				if (autoIcon == null) {
					autoIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_autorickshaw_long);
				}
				return autoIcon;
			case "two_wheeler":
				if (twoWheelerIcon == null) {
					twoWheelerIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_bike);
				}
				return twoWheelerIcon;
			case "cab":
				if (cabIcon == null) {
					cabIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_car);
				}
				return cabIcon;
			case "flight":
				if (flightIcon == null) {
					flightIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_airplane);
				}
				return flightIcon;
			case "train":
				if (trainIcon == null) {
					trainIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_train);
				}
				return trainIcon;
			case "hotel":
				if (hotelIcon == null) {
					hotelIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_hotel);
				}
				return hotelIcon;
			case "restaurant":
				if (restaurantIcon == null) {
					restaurantIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_res);
				}
				return restaurantIcon;
			case "bus":
				if (busIcon == null) {
					busIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_car_side);
				}
				return busIcon;
			case "phone":
				if (phoneIcon == null) {
					phoneIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_phone);
				}
				return phoneIcon;
			case "miscellaneous":
				if (miscellaneousIcon == null) {
					miscellaneousIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_misc);
				}
				return miscellaneousIcon;
			case "trip":
				if (tripIcon == null) {
					tripIcon = ContextCompat.getDrawable(ctx, R.drawable.rmb_trip_vector);
				}
				return tripIcon;
			default:
				fallbackIcon = ContextCompat.getDrawable(ctx, R.drawable.ic_misc);
				return fallbackIcon;
		}
	}

	/**
	 * With an empty pageId, returns the first linked page whose "type" equals pageType; otherwise
	 * returns the page in the card's "pages" whose "_id" equals pageId. Returns null when nothing
	 * matches. The second branch expects card to have a "pages" array.
	 */
	public static JSONObject findPage(JSONObject card, String pageId, String pageType) {
		if (pageId.equals("")) {
			JSONArray childPages = TravelHelper.linkedTrips(card);
			for (int i = 0; i < childPages.length(); i++) {
				JSONObject page = childPages.optJSONObject(i);
				if (pageType.equals(page.optString("type"))) {
					return page;
				}
			}
		}
		else {
			JSONArray appPages = card.optJSONArray("pages");
			for (int i = 0; i < appPages.length(); i++) {
				if (appPages.optJSONObject(i).optString("_id").equals(pageId)) {
					return appPages.optJSONObject(i);
				}
			}
		}

		return null;
	}

	// Collects the pages linked from the fields of every travel reimbursement field on the report's linked page.
	public static JSONArray linkedTrips (JSONObject reportCard) {
		JSONArray appPages = null;
		JSONArray trips = null;
		String activeReportId = null;
		if (reportCard != null) {
			activeReportId = reportCard.optString("linked_page", null);
			appPages = reportCard.optJSONArray("pages");
		}
		if (appPages != null) {
			for (int i = 0; i < appPages.length(); i++) {
				JSONObject pageObj = appPages.optJSONObject(i);
				// The report's own page is the one whose "_id" equals the card's "linked_page",
				// and only its fields are scanned.
				if (activeReportId != null && activeReportId.equals(pageObj.optString("_id", null))) {
					trips = pageObj.optJSONArray("fields");
					break;
				}
			}
		}
		JSONArray result = new JSONArray();
		if (trips != null) {
			for (int i = 0; i < trips.length(); i++) {
				JSONObject tripObj = trips.optJSONObject(i);
				// Example: field R on the report page has type travelReimbursement and links page
				// P; P's fields link pages A and B, so A and then B are appended. Order follows
				// field order, and a page linked by two fields is appended twice.
				if ("travelReimbursement".equals(tripObj.optString("type"))) {
					JSONArray childs = new JSONArray();
					String linked_page = tripObj.optString("linked_page", null);
					if (appPages != null) {
						for (int j = 0; j < appPages.length(); j++) {
							JSONObject childObj = appPages.optJSONObject(j);
							if (linked_page != null && linked_page.equals(childObj.optString("_id", null))) {
								childs = childObj.optJSONArray("fields");
								break;
							}
						}
					}
					if (childs != null) {
						for (int k = 0; k < childs.length(); k++) {
							JSONObject child = childs.optJSONObject(k);
							// optString gives "" for a missing link, which never equals the null
							// returned for a page without "_id".
							String childLinked_page = child.optString("linked_page");
							if (appPages != null) {
								for (int l = 0; l < appPages.length(); l++) {
									JSONObject pageObject = appPages.optJSONObject(l);
									if (childLinked_page.equals(pageObject.optString("_id", null))) {
										result.put(pageObject);
										break;
									}

								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Each type's colour comes from a string resource parsed by Color.parseColor, which throws
	 * IllegalArgumentException on a malformed colour. "trip" and any unlisted type, null included,
	 * use the miscellaneous colour.
	 */
	public static int statusColor(String type, Context context)
	{
		String color = null;
		if("auto".equals(type)){
			color = context.getString(R.string.rmb_status_bar_auto);
		}else if("two_wheeler".equals(type)){
			color = context.getString(R.string.mb_status_bar_two_wheeler);
		}else if("cab".equals(type)){
			color = context.getString(R.string.mb_status_bar_cab);
		}else if("train".equals(type)){
			color = context.getString(R.string.mb_status_bar_train);
		}else if("hotel".equals(type)){
			color = context.getString(R.string.mb_status_bar_hotel);
		}else if("restaurant".equals(type)){
			color = context.getString(R.string.mb_status_bar_restaurant);
		}else if("bus".equals(type)){
			color = context.getString(R.string.mb_status_bar_bus);
		}else if("phone".equals(type)){
			color = context.getString(R.string.mb_status_bar_phone);
		}else if("miscellaneous".equals(type)){
			color = context.getString(R.string.mb_status_bar_miscellaneous);
		}else if("trip".equals(type)){
			color = context.getString(R.string.mb_status_bar_miscellaneous);
		}
		else{
			color = context.getString(R.string.mb_status_bar_miscellaneous);
		}

		return color != null ? Color.parseColor(color) : 0;
	}

	/**
	 * ReimbursementTripsAdapter only tells READ_EXPENSE apart from the other two.
	 */
	public enum Expense {
		ADD_EXPENSE,
		UPDATE_EXPENSE,
		READ_EXPENSE;
	}
}
