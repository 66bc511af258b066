/*
 * Shows a My Day row with a header and a horizontal list of birthdays. The inner BirthdayAdapter
 * is built once with the account details and refilled on every bind.
 */
package mobi.calrono.app.myday.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayBirthdayModel;
import mobi.calrono.app.myday.mydayAdapters.innerAdapter.BirthdayAdapter;

import org.json.JSONObject;

public class BirthdayViewHolder extends BaseViewHolder {

    TextView headerText;
    RecyclerView recyclerView;

    BirthdayAdapter adapter;


    public BirthdayViewHolder(View itemView, JSONObject accountDetailsJsonObject) {
        super(itemView);
        headerText = itemView.findViewById(R.id.recyclerview_header_textView);
        recyclerView = itemView.findViewById(R.id.generic_recyclerview);

        // Horizontal, non-reversed layout. setHasFixedSize tells the RecyclerView that changes to
        // the adapter's content do not change its own size.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);

        adapter = new BirthdayAdapter(itemView.getContext(), accountDetailsJsonObject);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void bind(MyDayBaseModel baseModel) {
        MyDayBirthdayModel model = (MyDayBirthdayModel) baseModel;
        headerText.setText(model.name);
        // The same adapter gets the results and message type on each bind. notifyDataSetChanged
        // redraws all of its items, since no finer change is reported.
        adapter.setData(model.results, model.message_type);
        adapter.notifyDataSetChanged();
    }
}
