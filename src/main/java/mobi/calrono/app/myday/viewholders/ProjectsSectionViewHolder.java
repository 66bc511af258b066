/*
 * Binds a section that lists projects in a horizontal list under a header marked with the short
 * icon text "Pr". The constructor creates one ProjectsAdapter per holder, and bind hands it the
 * section's projects and makes the header open the projects landing screen.
 */
package mobi.calrono.app.myday.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayProjectModel;
import mobi.calrono.app.myday.mydayAdapters.innerAdapter.ProjectsAdapter;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity;

import org.json.JSONObject;

public class ProjectsSectionViewHolder extends BaseViewHolder {
    TextView header;
    TextView headerIcon;
    RecyclerView recyclerView;
    ProjectsAdapter projectsAdapter;

    public ProjectsSectionViewHolder(View itemView, JSONObject accountDetails, MyDayAdapter
            myDayAdapter) {
        super(itemView);
        header = itemView.findViewById(R.id.recyclerview_header_textView);
        headerIcon = itemView.findViewById(R.id.header_icon);
        // The icon view is filled and shown once here, since every bind of this holder uses the
        // same label.
        headerIcon.setText("Pr");
        headerIcon.setVisibility(View.VISIBLE);
        recyclerView = itemView.findViewById(R.id.generic_recyclerview);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(recyclerView
                .getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        projectsAdapter = new ProjectsAdapter();
        recyclerView.setAdapter(projectsAdapter);
    }

    /**
     * The model must be a MyDayProjectModel or the cast throws. The inner list is fully redrawn on
     * each bind, and the header listener is replaced so it stays attached after recycling.
     */
    @Override
    public void bind(MyDayBaseModel modelObject) {
        MyDayProjectModel myDayProjectModel = (MyDayProjectModel) modelObject;
        header.setText(modelObject.name);
        projectsAdapter.setProjects(myDayProjectModel.projects);
        projectsAdapter.notifyDataSetChanged();
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the row's own context with no extras, so the landing screen gets no
                // data from this section.
                itemView.getContext().startActivity(new Intent(itemView.getContext(),
                        ProjectsLandingActivity.class));
            }
        });
    }
}
