/*
 * Wraps a project task as a ResponseModel item of type "task" with a count of 1. It holds its own
 * name and task, and setLast marks whether the item is last.
 */
package mobi.calrono.app.myday.data.pojo;

import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;

public class TaskWrapper extends ResponseModel {
    private boolean isLast;
    /**
     * This hides ResponseModel's private name. The constructor runs the base no-argument
     * constructor, so getName returns this copy while the base name stays null.
     */
    private String name;
    private Tasks taskModel;

    @Override
    public int getCount() {
        return 1;
    }

    public String getName() {
        return this.name;
    }

    public Tasks getTaskModel() {
        return this.taskModel;
    }
    public boolean isLast() {
        return this.isLast;
    }

    @Override
    public String getType() {
        return "task";
    }

    public void setLast(boolean isLast) {
        this.isLast = isLast;
    }

    public void setTaskModel(Tasks tasks) {
        this.taskModel = tasks;
    }

    // The third argument is accepted but not used.
    public TaskWrapper(Tasks tasks, String name, String ignored) {
        // The name is stored only in this class's own field.
        this.name = name;
        this.taskModel = tasks;
    }
}
