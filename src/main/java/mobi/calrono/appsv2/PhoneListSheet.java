/*
 * A bottom sheet that lists phone numbers from its "phone" argument as plain rows and reports the
 * tapped one to an optional listener before closing.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;

/**
 * Bottom sheet listing a contact's phone numbers (the "phone" argument, a JSON array). The chosen
 * number goes to the listener and the sheet closes.
 */
public class PhoneListSheet extends BottomSheetDialogFragment {

    /**
     * Optional; without it a tap only closes the sheet.
     */
    private PhoneSelectionListener listener;

    public void setListener(PhoneSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs arguments to be set; a null array leaves the list empty through the loop's guard.
        JSONArray phones = CalronoHelper.parseJsonArray(getArguments().getString("phone"));
        List<String> numbers = new ArrayList<>();
        for (int i = 0; phones != null && i < phones.length(); i++) {
            // Entries are kept in text form, e.g. a numeric 5551234 becomes "5551234".
            numbers.add(phones.optString(i));
        }
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, numbers));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                // position indexes numbers directly because the adapter shows that same list in
                // order.
                listener.onPhoneSelected(numbers.get(position));
            }
            dismiss();
        });
        return list;
    }
}
