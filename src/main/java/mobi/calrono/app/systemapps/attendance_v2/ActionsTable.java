package mobi.calrono.app.systemapps.attendance_v2;

/**
 * Each constant holds the string given to its constructor, and getColumnName returns it unchanged.
 */
public enum ActionsTable
{
    SNO("sno"),
    ACTION("action"),
    ACTION_COUNTER("actionCounter"),
    ACTION_DAY("actionDay"),
    ACTION_MONTH("actionMonth"),
    ACTION_YEAR("actionYear");
    
    public String getColumnName()
    {
        return table;
    }
    
    private ActionsTable(String table)
    {
        this.table = table;
    }
    
    String table;
}
