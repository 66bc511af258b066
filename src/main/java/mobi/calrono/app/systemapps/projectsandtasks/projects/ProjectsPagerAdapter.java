/*
 * Supplies the three pages of a project screen: the task list, the project details and the project
 * users. Each getItem call creates a new fragment from the stored ids and keeps it in the matching
 * field, so each field points at the most recently created instance of its page.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.Date;

import mobi.calrono.app.systemapps.projectsandtasks.ProjectUsersFragment;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskListFragment;

public class ProjectsPagerAdapter extends FragmentStatePagerAdapter {
    private String accountId, projectId, userId;
    private int tabMode;
    /**
     * Passed only to the task list page.
     */
    private Date startDate;
    ProjectDetailsFragment detailsFragment;
    TaskListFragment taskListFragment;
    ProjectUsersFragment activitiesFragment;

    public ProjectsPagerAdapter(Context context, FragmentManager fm, String accountId, String projectId,
                                String userId, int mode, Date date) {
        super(fm);
        this.accountId = accountId;
        this.projectId = projectId;
        this.userId = userId;
        this.tabMode = mode;
        this.startDate = date;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f;
        // Position 2 and any out-of-range position both give the users page. getCount limits
        // positions to 0 through 2.
        switch (position) {
            case 0:
                f = taskListFragment = TaskListFragment.newInstanceForProject(projectId, userId,
                        accountId, startDate);
                break;
            case 1:
                f = detailsFragment = ProjectDetailsFragment.newInstance(projectId);
                break;
            case 2:
            default:
                f = activitiesFragment = ProjectUsersFragment.newInstance(projectId, tabMode, false);
                break;
        }
        return f;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
