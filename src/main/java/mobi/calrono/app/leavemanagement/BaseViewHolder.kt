/*
 * Base class for the landing list's row holders; each subclass fills its row from a BaseData list.
 */
package mobi.calrono.app.leavemanagement

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.leavemanagement.model.BaseData

abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val containerView: View = itemView
    abstract fun bindData(data: ArrayList<BaseData>)
}
