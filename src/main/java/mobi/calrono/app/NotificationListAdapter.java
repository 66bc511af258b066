/*
 * Feeds a JSON array of notifications into a list with two row kinds: day headers for entries
 * flagged sub_section, and notification rows for the rest. getView inflates the matching layout
 * once and stores a holder in the view's tag; later recycles only rebind that holder to the new
 * position. Row holders turn each entry into message text, a title, a parsed date, a read or
 * unread background and a profile picture. Refreshing the data also toggles the owning activity's
 * empty-list view.
 */
package mobi.calrono.app;

import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.gcm.notification.NotificationContent;
import mobi.calrono.app.gcm.notification.NotificationFactory;
import mobi.calrono.app.gcm.notification.PushNotification;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationListAdapter extends BaseAdapter {
	JSONArray items;
	NotificationListActivity activity;
	/**
	 * Target format for the timestamp after DateStringConverter has rewritten it. The US locale
	 * keeps parsing the same whatever the device language is.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

	private int unreadBackground = R.drawable.unread_report_click;
	private int readBackground = R.drawable.report_click_effect;

	NotificationListAdapter(NotificationListActivity activity, JSONArray items) {
		super();
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount() {
		return this.items.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is a header and 1 a normal row. These must stay within the two types reported by
		// getViewTypeCount, or recycled views would be handed to the wrong layout.
		JSONObject item = items.optJSONObject(position);

		if(item.optBoolean("sub_section")) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View rootView, ViewGroup parent) {
		ViewHolder holder;
		int type = getItemViewType(position);

		if (rootView == null) {
			switch(type) {
				case 0: {
					rootView = activity.getLayoutInflater().inflate(R.layout.notifications_section_header, parent,false);
					holder = (ViewHolder) new SectionHeaderHolder();
					holder.bindViews(rootView);

					rootView.setTag(holder);
					break;
				}
				case 1: {
					rootView = activity.getLayoutInflater().inflate(R.layout.list_notification, parent, false);
					holder = (ViewHolder) new NotificationHolder();
					holder.bindViews(rootView);

					rootView.setTag(holder);
					break;
				}
				default:
					rootView = new View(activity);
					rootView.setVisibility(View.GONE);
					return rootView;
			}


		} else {
			// The list recycles views per view type, so a recycled view already matches this
			// position's type and its stored holder can be reused.
			holder = (ViewHolder) rootView.getTag();
		}

		if(holder != null) {
			Log.e("data-->", items.optJSONObject(position).toString() +"-" +items.length());
			holder.bind(position);
		}

		return rootView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		// Runs after the array changes: any entry, header or row, hides the empty placeholder.
		if(items.length() > 0) {
			activity.emptyList.setVisibility(View.GONE);
		} else {
			activity.emptyList.setVisibility(View.VISIBLE);
		}
	}

	class SectionHeaderHolder extends ViewHolder {
		private TextView dayView;

		@Override
		public void bindViews(View rootView) {
			this.dayView = (TextView) rootView.findViewById(R.id.day);
		}

		@Override
		public void bind(int position) {

			JSONObject item = items.optJSONObject(position);
			dayView.setText(item.optString("day"));
		}
	}

	class NotificationHolder extends ViewHolder {
		private TextView textView;
		private TextView dateView;
		private TextView tagView;

		private ImageView profileImage;
		private View rootView;
		private View profileSection;

		@Override
		public void bindViews(View rootView) {

			textView = (TextView) rootView.findViewById(R.id.text);
			dateView = (TextView) rootView.findViewById(R.id.date);

			profileImage = (ImageView) rootView.findViewById(R.id.profilePic);

			this.rootView = rootView;
			this.tagView = (TextView) rootView.findViewById(R.id.tag);
			profileSection = rootView.findViewById(R.id.profileSection);
		}

		@Override
		public void bind(int position) {

			JSONObject item = items.optJSONObject(position);
			String type = item.optString("type");
			// Message text and title are filled only for types listed in moduleNames; other types clear them.
			if(AppConstants.moduleNames.contains(type)) {

				NotificationContent content = NotificationFactory.create(activity, item.optJSONObject("message"), type);

				SpannableStringBuilder message = content.getMessage();

				textView.setText(message);
				textView.setTextSize(14);
				tagView.setText(content.getTitle());
			} else {
				textView.setText("");
				tagView.setText("");
			}

			try {
				// The message's at value goes through DateStringConverter and must then match
				// dd-MM-yyyy HH:mm:ss. If it does not, the date is blanked so a recycled row does
				// not keep an old one.
				Date date = dateFormat.parse(
					DateStringConverter.convert(
						item.optJSONObject("message").optString("at")));
				dateView.setText(DateFormatter.formatOrEmpty(date));

			} catch (ParseException e) {
				dateView.setText("");
				e.printStackTrace();
			}

			// Only the string false marks a row unread, and a JSON boolean false also reads as
			// "false" through optString. A missing read field gives an empty string and so the
			// read background.
			if (item.optString("read").equals("false")) {
				rootView.setBackgroundResource(unreadBackground);
			} else {
				rootView.setBackgroundResource(readBackground);
			}

			// App updates and silent actions get the muted placeholder and skip the sender lookup
			// below.
			if(type.equals("app_update") || PushNotification.silentActions.contains(CalronoHelper.getObjectOrEmpty(item, "message").optString("action"))) {
				profileImage.clearColorFilter();
				profileImage.setImageResource(R.drawable.ic_person_muted);
				FeedViewUtils.clearDefaultText(profileSection);
				return;
			}
			// For mail with no sender object, or with an empty sender name, a user object is built
			// from the message's from field and passed to bindProfilePicOnly instead.
			if (item.optJSONObject("message").optString("action").equals("mail_received") && ((item.optJSONObject("message").optJSONObject("by") == null) ||
				item.optJSONObject("message").optJSONObject("by").optString("name").equals(""))) {

				JSONObject user = new JSONObject();
				CalronoHelper.putSafe(user, "name", item.optJSONObject("message").optString("from"));
				FeedViewUtils.bindProfilePicOnly(profileSection, user);
			} else if (item.optJSONObject("message").optJSONObject("by") != null
				&& item.optJSONObject("message").optJSONObject("by").length() > 0) {
				FeedViewUtils.bindProfilePicOnly(profileSection, item.optJSONObject("message").optJSONObject("by"));
			} else {
				// Every branch sets or resets the picture, because rows are recycled and would
				// otherwise keep the previous sender's image.
				profileImage.clearColorFilter();
				profileImage.setImageResource(R.drawable.ic_person_muted);
				FeedViewUtils.clearDefaultText(profileSection);
			}
		}
	}

	/**
	 * Base holder with no-op methods. getView calls bindViews once per inflated view and bind
	 * every time a row is shown.
	 */
	class ViewHolder {
		public void bindViews(View rootView) {

		}
		public void bind(int pos) {

		}
	}
}
