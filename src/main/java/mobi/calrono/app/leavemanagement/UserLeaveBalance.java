/*
 * Lists leave types with their balances for the apply form and returns the one tapped. The list
 * comes from the "balance" extra, or from the cached balances when the extra yields no array or an
 * empty one. A row tap returns that row's item as text and closes the screen.
 */
package mobi.calrono.app.leavemanagement;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.leavemanagement.Adapter.LeaveBalanceAdapter;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.GreenTheme;

import org.json.JSONArray;

/**
 * The leave types with the user's balance, for the apply form to pick one: the "balance" extra
 * when the caller has the list, else the balances that the landing page cached. A tap returns the
 * type as "selected_leave_type" with result code 1.
 */
public class UserLeaveBalance extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_leave_balance);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        contentHelper = new ToolbarStyler(toolbar, new GreenTheme(getApplicationContext()));
        contentHelper.setStyledTitle(getString(R.string.select_leave_type));
        contentHelper.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_back_new));
        contentHelper.setNavigationClickListener(v -> finish());

        JSONArray balances = CalronoHelper.parseJsonArray(getIntent().getStringExtra("balance"));
        // A null result and an empty array both fall back to the cache, so a caller that passes
        // zero balances still sees the cached list.
        if (balances == null || balances.length() == 0) {
            balances = AppDatabase.getInstance(getApplicationContext()).getLeaveBalance();
        }
        LeaveBalanceAdapter adapter = new LeaveBalanceAdapter(this, "balance", balances);
        ListView list = findViewById(R.id.rv_applied_leave);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            // The caller receives the tapped item's toString text and must parse it back.
            result.putExtra("selected_leave_type", adapter.getItem(position).toString());
            setResult(1, result);
            finish();
        });
    }

    @Override
    public String getScreenName() {
        return AppConstants.LeaveConstants.leaveModule;
    }
}
