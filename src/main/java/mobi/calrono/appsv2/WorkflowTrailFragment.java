/*
 * Shows a workflow's trail as a list inside its host WorkflowActivity. On the first onCreateView
 * it inflates the layout and sets up the RecyclerView. It then parses the "nodes" argument on a
 * background thread and, back on the main thread, attaches a WorkflowTrailUsersAdapter built from
 * the host and those nodes. Later calls return the same cached view without loading again.
 */
package mobi.calrono.appsv2;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;

public class WorkflowTrailFragment extends Fragment {
    WorkflowActivity host;
    JSONArray nodes;
    View rootView;
    RecyclerView trailList;

    private void setupRecycler() {
        this.trailList.setLayoutManager(new LinearLayoutManager(this.host.getApplicationContext()));
        this.trailList.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The view is built once per fragment instance. Inflating without a parent means the
        // root's layout parameters from the XML are not applied.
        if (this.rootView == null) {
            View inflate = layoutInflater.inflate(R.layout.workflow_trail_detail_fragment, null, false);
            this.rootView = inflate;
            this.trailList = (RecyclerView) inflate.findViewById(R.id.recyclerView);
            // The host must be a WorkflowActivity; the cast fails otherwise.
            this.host = (WorkflowActivity) getActivity();
            setupRecycler();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voidArr) {
                    WorkflowTrailFragment workflowTrailFragment = WorkflowTrailFragment.this;
                    // Requires arguments with a "nodes" string. The list has no adapter until
                    // parsing finishes.
                    workflowTrailFragment.nodes = CalronoHelper.parseJsonArray(workflowTrailFragment.getArguments().getString("nodes"));
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    WorkflowTrailFragment workflowTrailFragment = WorkflowTrailFragment.this;
                    // onPostExecute runs on the main thread, so the adapter can be set here.
                    workflowTrailFragment.trailList.setAdapter(new WorkflowTrailUsersAdapter(workflowTrailFragment.host, WorkflowTrailFragment.this.nodes));
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
        return this.rootView;
    }
}
