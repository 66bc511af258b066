package mobi.calrono.app.misdashboard

/** The name MoreFragment gives the Dashboards DAO that CalronoDBTools.getMisDashboardDao returns. */
typealias MisDashboardDao = DashboardStore
