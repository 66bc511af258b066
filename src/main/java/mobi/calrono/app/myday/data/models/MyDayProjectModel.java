/*
 * Project card; Gson fills projects, so the JSON key must be "projects".
 */
package mobi.calrono.app.myday.data.models;

import java.util.ArrayList;

import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;

public class MyDayProjectModel extends MyDayBaseModel {
    public ArrayList<Projects> projects;
}
