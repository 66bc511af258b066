package mobi.calrono.app.leavemanagement.model

/**
 * One page of the landing page's graph pager: its type ("leave_balance" or "top_leave_takers")
 * and the items it shows.
 */
data class ViewPagerItem(var type: String, var data: MutableList<BaseData>) : BaseData()
