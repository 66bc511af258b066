/*
 * Declares the reads and writes of the Dashboards table: bulk insert, deletes, per-dashboard
 * settings, and LiveData queries that deliver changed rows to observers.
 */
package mobi.calrono.app.misdashboard;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * The Dashboards table's DAO, as CalronoDBTools.getMisDashboardDao hands it out; DashboardDaoImpl
 * implements it.
 */
public interface DashboardStore {
    void insertAll(DashboardTable... dashboardTables);

    void delete(DashboardTable dashboardTable);

    void deleteAll();

    void deleteById(String accountId);

    LiveData<List<DashboardNameTuple>> observeByAppId(String accountId);

    void updateSettings(String accountId, String dashboardId, String settings);

    void insertSetting(String accountId, String dashboardId, String name);

    /**
     * Deletes the given dashboards within one account.
     */
    void deleteByIds(String[] dashboardIds, String accountId);

    LiveData<String> observeSetting(String dashboardId, String accountId);
}
