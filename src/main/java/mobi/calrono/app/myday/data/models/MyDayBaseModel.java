/*
 * Fields Gson fills for every My Day card; type picks the subclass when parsing and saving.
 */
package mobi.calrono.app.myday.data.models;

public class MyDayBaseModel {
    public String result_type;
    public Integer order;
    public String name;
    public String type;
    public boolean deleted;
    public String _id;
    public boolean disabled;
}
