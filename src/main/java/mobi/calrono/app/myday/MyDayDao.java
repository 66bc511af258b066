/*
 * Stores and reads the day table's JSON text for each account.
 */
package mobi.calrono.app.myday;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface MyDayDao {
    void insert(MyDayItem myDayItem);

    LiveData<List<String>> observeValues(String accountId);

    List<String> getValues(String accountId);
}
