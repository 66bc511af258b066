/*
 * Shows one horizontal row of emails for an account in the My Day list, filled from a database
 * query rather than from the bound model. The constructor builds the inner EmailAdapter from the
 * account details, then observes the emails stored for that accountId. Each change replaces the
 * adapter's list and tells the outer fragment adapter whether this row is empty. bind only sets
 * the header title.
 */
package mobi.calrono.app.myday.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.email.models.MydayEmail;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayEmailModel;
import mobi.calrono.app.myday.mydayAdapters.innerAdapter.EmailAdapter;
import mobi.calrono.app.room.CalronoDBTools;

import org.json.JSONObject;

public class EmailViewHolder extends BaseViewHolder {

    TextView headerView;
    RecyclerView recyclerView;
    EmailAdapter adapter;

    public EmailViewHolder(View itemView, CalronoMyDayFragment fragment, JSONObject accountDetails) {
        super(itemView);

        headerView =  itemView.findViewById(R.id.recyclerview_header_textView);

        recyclerView = itemView.findViewById(R.id.generic_recyclerview);

        // Horizontal and not reversed, so the emails scroll sideways in first-to-last order.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.HORIZONTAL, false));

        adapter = new EmailAdapter(accountDetails);

        recyclerView.setAdapter(adapter);

        String accountId = accountDetails.optString("accountId");

        // The query is observed once, in the constructor, for the fragment view's lifecycle. Its
        // accountId is fixed at construction, and bind only updates the header.
        CalronoDBTools.getInstance(itemView.getContext()).mydayEmailDao()
                .getEmailsByAccount(accountId)
                .observe(fragment.getViewLifecycleOwner(), new Observer<List<MydayEmail>>() {
                    @Override
                    public void onChanged(List<MydayEmail> emails) {
                        // A null list and an empty list both count as empty, but the adapter still
                        // receives the list as given, null included.
                        boolean isNull = emails == null || emails.size() ==0;

                        // getAdapterPosition is read when the data arrives. The flag is therefore
                        // set for whatever row this holder occupies at that moment, not the row it
                        // had when it was created.
                        fragment.adapter.setItemEmpty(isNull, getAdapterPosition());

                        adapter.setEmails(emails);
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayEmailModel emailModel = (MyDayEmailModel) model;

        headerView.setText(model.name);
    }
}
