/*
 * Shows a titled horizontal list of new members. The constructor wires a NewMemberAdapter built
 * from the account details. Each bind replaces the adapter's members and message type from the
 * model and redraws the whole list.
 */
package mobi.calrono.app.myday.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayNewUserModel;
import mobi.calrono.app.myday.mydayAdapters.innerAdapter.NewMemberAdapter;

import org.json.JSONObject;

public class NewUserViewHolder extends BaseViewHolder {

    TextView headerView;
    RecyclerView recyclerView;
    NewMemberAdapter adapter;

    public NewUserViewHolder(View itemView, JSONObject accountDetails) {
        super(itemView);

        headerView =  itemView.findViewById(R.id.recyclerview_header_textView);

        recyclerView = itemView.findViewById(R.id.generic_recyclerview);

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.HORIZONTAL, false));

        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so
        // item changes do not force it to re-measure itself.
        recyclerView.setHasFixedSize(true);

        adapter = new NewMemberAdapter(itemView.getContext(), accountDetails);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayNewUserModel newUserModel = (MyDayNewUserModel) model;

        headerView.setText(newUserModel.name);

        adapter.setMembers(newUserModel.results, newUserModel.message_type);
        // A full refresh, because the entire member list has just been replaced.
        adapter.notifyDataSetChanged();
    }
}
