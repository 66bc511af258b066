/*
 * Times searches against a temporary contacts table. On start, a background task counts the rows
 * and shows "Total reports : n". A long press on the sync button reads the asset names1.txt line
 * by line on the UI thread and then creates the temp contacts table. Each edit of the search box
 * runs searchTempContacts on a thread pool and shows the elapsed time and the result count.
 */
package mobi.calrono.appsv2;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;

public class CustomerBulkUploadAndSearch extends AppCompatActivity implements ActionMarker {
    Button syncButton;
    EditText searchField;

    TextView infoView;
    TextView totalView;
    Handler handler = new Handler();

    /**
     * Any exception is reported as a count of 0. The isFinishing check skips touching views once
     * the activity is closing.
     */
    private void loadTotalCount() {
        new AsyncTask<Void, String, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    return AppDatabase.getInstance(getApplicationContext()).countTempContacts();
                } catch (Exception e) {
                    return 0;
                }

            }

            @Override
            protected void onPostExecute(final Integer result) {
                super.onPostExecute(result);
                if (!isFinishing()) {
                    totalView.setText("Total reports : " + result);
                }

            }

        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_bulk_upload_and_search);
        totalView = findViewById(R.id.total);
        infoView = findViewById(R.id.info);
        syncButton = findViewById(R.id.sync);
        searchField = findViewById(R.id.search);
        TextView progressView = findViewById(R.id.progress);
        loadTotalCount();
        // Returning true consumes the long press, so no ordinary click follows. An IOException is
        // printed and swallowed, and the table is then not created.
        syncButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    // readLine drops line terminators, so lines "a" and "b" end up as "ab".
                    BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("names1.txt")));
                    StringBuilder buffer = new StringBuilder();
                    String line = reader.readLine();
                    while (line != null) {
                        buffer.append(line);
                        line = reader.readLine();
                    }
                    reader.close();
                    AppDatabase.getInstance(getApplicationContext()).createTempContactsTable();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                return true;
            }
        });
        // A new task starts for every edit. THREAD_POOL_EXECUTOR lets several searches run at once
        // instead of queueing on AsyncTask's serial default.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                new AsyncTask<Void, String, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... voids) {

                        Calendar calendar = Calendar.getInstance();
                        Long t1 = calendar.getTimeInMillis();
                        // The text is read when the task runs, which can be later than the edit
                        // that started it.
                        int result = AppDatabase.getInstance(getApplicationContext()).searchTempContacts(searchField.getText().toString(), CustomerBulkUploadAndSearch.this);
                        calendar = Calendar.getInstance();
                        Long t2 = calendar.getTimeInMillis();
                        // Example: 125,000 ms gives 125 seconds, so 2 minutes and 5 seconds. The
                        // leftover milliseconds are dropped from the min/sec split.
                        Long timeInMilli = t2 - t1;
                        Long seconds = timeInMilli / 1000;
                        Long minutes = seconds / 60;
                        seconds = seconds % 60;

                        Log.v("insertion_complete_time", minutes + " min " + seconds + " sec");
                        // Progress is the only route for this text to reach the UI thread, because
                        // onPostExecute adds nothing.
                        publishProgress("" + "Milliseconds : " + timeInMilli + "\nMin : " + minutes + "\nSeconds : " + seconds + "\nResult : " + result);
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        super.onPostExecute(result);
                    }

                    @Override
                    protected void onProgressUpdate(String... values) {
                        super.onProgressUpdate(values);
                        // Exactly one string is published, so values[0] holds the whole report.
                        infoView.setText(values[0]);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

    }
}
