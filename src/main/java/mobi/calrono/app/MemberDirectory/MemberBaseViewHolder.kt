/*
 * Shared base for holders so one adapter can bind any BaseMember row through a single bind call.
 */
package mobi.calrono.app.MemberDirectory

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.MemberDirectory.MemberModels.BaseMember

abstract class MemberBaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(member: BaseMember)
}
