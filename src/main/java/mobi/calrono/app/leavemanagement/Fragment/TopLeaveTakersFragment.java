/*
 * Shows the top leave takers for the current account. onCreateView builds the view once and starts
 * LeaveTakersTask. The task reads the list from the local database off the main thread, then on
 * the main thread wraps it in a LeavePreviewAdapter and attaches it to the RecyclerView. The task
 * holds the fragment only through a weak reference and checks at both ends that the fragment is
 * neither removing nor detached. accountId must be set before the task starts, because the
 * background read uses it.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.Adapter.LeavePreviewAdapter;

import org.json.JSONArray;

public class TopLeaveTakersFragment extends Fragment {

    /**
     * Being static, the task holds no implicit reference to the fragment, so only the weak
     * reference ties them together.
     */
    public static class LeaveTakersTask extends AsyncTask<Void, Void, JSONArray> {
        private WeakReference<TopLeaveTakersFragment> fragmentRef;
        public LeaveTakersTask(TopLeaveTakersFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected JSONArray doInBackground(Void... args) {
           TopLeaveTakersFragment fragment = fragmentRef.get();
           // Returns null without touching the database when the fragment has gone or is leaving.
           if (fragment != null && !fragment.isRemoving() && !fragment.isDetached())
           {
               AppDatabase db = AppDatabase.getInstance(fragment.getContext());
               return db.getTopLeaveTakers(fragment.accountId);
           }
           return null;
          }

        @Override
        protected void onPostExecute(JSONArray masters) {
            // get a reference to the fragment if it is still there
            TopLeaveTakersFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.isRemoving() || fragment.isDetached())
                return;
            // The adapter and layout manager are set only once the data arrives, so the list shows
            // nothing until then.
            fragment.adapter = new LeavePreviewAdapter(masters,fragmentRef.get().activity);
            fragment.recyclerView.setAdapter(fragment.adapter);
            fragment.recyclerView.setLayoutManager(new LinearLayoutManager(fragment.getContext()));
         }
    }

    LeavePreviewAdapter adapter;
    View rootView;
    RecyclerView recyclerView;
    LeaveLandingActivity activity;
    String accountId;

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // Sets fixed title and subtitle strings and inflates no menu items.
        activity.getContentHelper().setTitle("Top Leave Takers");
        activity.getContentHelper().setSubtitle("Current Year");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_top_leave_takers_preview, container, false);
            setHasOptionsMenu(true);
            activity = (LeaveLandingActivity)getActivity();
            accountId = activity.getAccountId();
            recyclerView = (RecyclerView)rootView.findViewById(R.id.rv_leave_takers);
            new LeaveTakersTask(this).execute();
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
