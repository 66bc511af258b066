/*
 * One row of the task detail list: a type string that TaskDetailAdapter maps to a view type, and a
 * value each holder casts to what it expects.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import java.util.ArrayList;

public class ItemModel<T> {
    private String type;
    private T value;

    public ItemModel() {
        new ArrayList<>();
    }

    public String getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
