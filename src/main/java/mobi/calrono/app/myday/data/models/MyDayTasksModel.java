/*
 * Task card; Gson fills tasks from the JSON "tasks" key.
 */
package mobi.calrono.app.myday.data.models;

import java.util.ArrayList;

import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;

public class MyDayTasksModel extends MyDayBaseModel {
    public ArrayList<Tasks> tasks;
}
