/*
 * Binds a section of app shortcuts shown in a horizontal list under a header. The constructor
 * creates one ShortcutsAdapter per holder, and bind hands it the model's apps and makes the header
 * open the full apps list, passing along the landing activity's account details.
 */
package mobi.calrono.app.myday.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.AppsListActivity;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.ShortcutModel;
import mobi.calrono.app.myday.mydayAdapters.innerAdapter.ShortcutsAdapter;

public class ShortcutsSectionViewHolder extends BaseViewHolder {
    TextView header;
    RecyclerView recyclerView;
    ShortcutsAdapter shortcutsAdapter;

    public ShortcutsSectionViewHolder(View itemView) {
        super(itemView);
        header = itemView.findViewById(R.id.recyclerview_header_textView);
        recyclerView = itemView.findViewById(R.id.generic_recyclerview);
        TextView add = itemView.findViewById(R.id.recyclerview_header);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(recyclerView
                .getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Created once per holder and reused; bind only swaps its shortcuts.
        shortcutsAdapter = new ShortcutsAdapter();
        recyclerView.setAdapter(shortcutsAdapter);
    }

    /**
     * The model must be a ShortcutModel or the cast throws.
     */
    @Override
    public void bind(MyDayBaseModel modelObject) {
        ShortcutModel shortcutModel = (ShortcutModel) modelObject;
        // A null name is shown as empty text, so the header never shows a missing value.
        header.setText(shortcutModel.name == null ? "" : shortcutModel.name);
        shortcutsAdapter.setShortcuts(shortcutModel.apps);
        // The inner list is fully redrawn, as the adapter gets no finer change notices.
        shortcutsAdapter.notifyDataSetChanged();
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be a CalronoLandingFragmentActivity, or the cast throws. Its
                // accountDetails are passed on as a JSON string extra.
                CalronoLandingFragmentActivity activity = (CalronoLandingFragmentActivity) itemView.getContext();
                Intent intent = new Intent(activity, AppsListActivity.class);
                intent.putExtra("accountDetailsDto", activity.accountDetails.toString());
                activity.startActivity(intent);
            }
        });
    }
}
