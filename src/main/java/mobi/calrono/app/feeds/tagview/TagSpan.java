/*
 * Clickable span marking a tagged user inside text. In a mention-capable editor a click toggles
 * the span's selected state and reports it through the editor's TagFilterListener; in any other
 * TextView it opens the user's profile. Drawing colours follow the selected flag and are cached in
 * fields. Colours, the flag and the user go into a Parcel, while the Context does not, so a
 * rebuilt span takes it from the view on its first click.
 */
package mobi.calrono.app.feeds.tagview;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.UserItem;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.projectsandtasks.MentionEditText;
import mobi.calrono.app.systemapps.projectsandtasks.TagFilterListener;
import mobi.calrono.appsv2.ActivityLauncher;

import org.json.JSONObject;

public class TagSpan extends ClickableSpan implements Parcelable {
	
	private Context context;
	private int foregroundColor;
	private int backgroundColor;
	private boolean selected = false;
	private UserItem tag;
	
	public TagSpan(Context context) {
		this.context = context;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; the flag comes back from
	 * the text "true" or "false".
	 */
	protected TagSpan(Parcel in) {
		foregroundColor = in.readInt();
		backgroundColor = in.readInt();
		selected = Boolean.valueOf(in.readString());
		tag = in.readParcelable(UserItem.class.getClassLoader());
	}
	
	/**
	 * Minimal user JSON for the profile screen, with the id under both "_id" and "uid".
	 */
	private JSONObject buildTagJson() {
		JSONObject itemJson = new JSONObject();
		CalronoHelper.putSafe(itemJson, "_id", tag.getId());
		CalronoHelper.putSafe(itemJson, "uid", tag.getId());
		CalronoHelper.putSafe(itemJson, "name", tag.getName());
		return itemJson;
	}
	
	public static final Creator<TagSpan> CREATOR = new Creator<TagSpan>() {
		@Override
		public TagSpan createFromParcel(Parcel in) {
			return new TagSpan(in);
		}
		
		@Override
		public TagSpan[] newArray(int size) {
			return new TagSpan[size];
		}
	};
	
	public UserItem getTag() {
		return tag;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void setTag(UserItem tag) {
		this.tag = tag;
	}
	
	@Override
	public void onClick(View view) {
		// Spans built from a Parcel have no Context until their first click.
		if (context == null)
			context = view.getContext();
		// The casts below assume both editor classes are AppCompatEditText and TagFilterListener.
		// This check must come before the TextView one, since editors are TextViews too.
		if (view instanceof TaggableEditText || view instanceof MentionEditText) {
			Editable text = ((AppCompatEditText) view).getText();
			if (text == null)
				return;
			((AppCompatEditText) view).setSelection(text.getSpanEnd(this));
			
			// onCleared runs only when going from unselected to selected; for example, an
			// unselected span gets onCleared, becomes selected, then onTagSelected, while a
			// selected span just turns unselected and gets onTagSelected.
			if (!isSelected())
				((TagFilterListener) view).onCleared();
			
			setSelected(!isSelected());
			((TagFilterListener) view).onTagSelected(this);
		} else if (view instanceof TextView) {
			ActivityLauncher.openUserProfileFromContext(view.getContext(),
					tag.getId(), buildTagJson());
		}
	}
	
	@Override
	public void updateDrawState(TextPaint ds) {
		// Without a Context the colours last computed, or read from a Parcel, are reused.
		ds.setUnderlineText(false);
		if (context == null) {
			ds.bgColor = backgroundColor;
			ds.setColor(foregroundColor);
			return;
		}
		// Selected draws white text on the title colour; unselected draws title-coloured text on a
		// transparent background. Both are stored for parceling.
		if (isSelected()) {
			backgroundColor = context.getResources()
					.getColor(R.color.calrono_title);
			foregroundColor = Color.WHITE;
		} else {
			backgroundColor = Color.TRANSPARENT;
			foregroundColor = ContextCompat.getColor(context, R.color.calrono_title);
		}
		ds.bgColor = backgroundColor;
		ds.setColor(foregroundColor);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The flag is written as text, and the order must match the Parcel constructor.
		dest.writeInt(foregroundColor);
		dest.writeInt(backgroundColor);
		dest.writeString(String.valueOf(selected));
		dest.writeParcelable(tag, flags);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
}
