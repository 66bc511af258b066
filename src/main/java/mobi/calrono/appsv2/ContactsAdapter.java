/*
 * RecyclerView adapter for a customer's contacts, kept as an ArrayList of JSON records that the
 * host fragment assigns to the public items field. Each row shows a profile picture and two
 * labels. Tapping the call icon dials at once when the record's "phone" array holds one number, or
 * opens a PhoneListSheet to choose one when it holds more. A long press opens a report popup menu
 * whose ReportMenuListener carries this adapter and the row position, so a confirmed delete
 * removes the row from items. Both handlers read the position from getAdapterPosition when the
 * event fires, not when the row is bound.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {
    /**
     * Null until assigned from outside; getItemCount treats null as empty.
     */
    public ArrayList<JSONObject> items;
    CustomerContactsFragment host;
    public ContactsAdapter(CustomerContactsFragment fragment) {
        this.host = fragment;
    }

    /**
     * Builds the row popup and hands the listener this adapter and the row position. The
     * long-press handler ignores the returned value.
     */
    public boolean showPopup(View v, int position) {
        PopupMenu popup = new PopupMenu(host.getActivity(), v);
        popup.setOnMenuItemClickListener(new ReportMenuListener(this, position));
        popup.inflate(R.menu.report_popup);
        // Items are hidden by index, so the order of entries in report_popup decides which entries
        // disappear.
        popup.getMenu().getItem(2).setVisible(false);
        popup.getMenu().getItem(1).setVisible(false);

        popup.show();

        return false;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_contact_list_item, parent, false));
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView label1;
        TextView label2;
        View profileSection;
        ImageView callButton;
        ContactViewHolder(View v) {
            super(v);
            profileSection = v.findViewById(R.id.profilePicSection);
            label1 = v.findViewById(R.id.val1);
            label2 = v.findViewById(R.id.val2);
            TextView label3 = v.findViewById(R.id.val3);

            callButton = v.findViewById(R.id.call);
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View clicked) {
                    int position = getAdapterPosition();
                    // A tap can arrive while the row is being removed or before layout, for
                    // example right after a delete calls notifyDataSetChanged; such taps are
                    // dropped.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    JSONArray phones = items.get(position).optJSONArray("phone");
                    // A record without a phone array ignores the tap. An empty array falls into
                    // the else branch and opens the sheet with no numbers.
                    if (phones != null) {
                        if (phones.length() == 1) {
                            ActivityLauncher.dialNumberFromContext(clicked.getContext(), phones.optString(0));
                        } else {
                            PhoneListSheet sheet = new PhoneListSheet();
                            Bundle params = new Bundle();
                            // The numbers travel to the sheet as a JSON string under "phone", and
                            // the pick comes back through the listener.
                            params.putString("phone", phones.toString());
                            sheet.setArguments(params);
                            sheet.setListener(new PhoneSelectionListener() {
                                @Override
                                public void onPhoneSelected(String number) {
                                    ActivityLauncher.dialNumberFromContext(clicked.getContext(), number);
                                }
                            });
                            // Needs the host fragment to be attached, because getActivity supplies
                            // the fragment manager.
                            sheet.show(host.getActivity().getSupportFragmentManager(), "");
                        }
                    }
                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // NO_POSITION (-1) is passed on unchecked. The delete handler removes a row
                    // from items only when the position is at least 0.
                    int position = getAdapterPosition();
                    showPopup(v, position);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        /**
         * Reads the leftTopLbl and leftMiddleLbl keys straight from the record as ready-made
         * strings, with no config-driven resolution, and binds the picture from the record itself.
         */
        public void bind(JSONObject b) {
            FeedViewUtils.bindProfilePicOnly(profileSection, b);
            label1.setText(b.optString("leftTopLbl"));
            label2.setText(b.optString("leftMiddleLbl"));
        }
    }
}
