/*
 * Dashboard card carrying a list of DashboardModel results.
 */
package mobi.calrono.app.myday.data.models;

import java.util.ArrayList;

import mobi.calrono.app.myday.data.pojo.DashboardModel;

public class MyDayDashBoardModel extends MyDayBaseModel {
    public ArrayList<DashboardModel> results;
}
