/*
 * Shows member profiles in a RecyclerView: each row inflates member_card, fills in name,
 * designations and a formatted join date, and binds a profile picture. The newUsers list inside
 * the NewUsers holder given to setData sets the row count and the data for each row. Tapping a row
 * opens UserProfileActivity for that member.
 */
package mobi.calrono.app.MemberDirectory

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import mobi.calrono.app.R
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.MemberDirectory.MemberModels.MemberProfileObj
import mobi.calrono.app.MemberDirectory.MemberModels.NewUsers
import mobi.calrono.app.views.AutoHideTextView
import mobi.calrono.app.views.CalronoTextView
import mobi.calrono.app.views.SemiBoldTextView
import mobi.calrono.appsv2.UserProfileActivity
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.json.JSONObject

class MemberAdapter(val activity: MemberDirectory) :
    RecyclerView.Adapter<MemberAdapter.MemberViewHolder>() {

    /**
     * Only setData can replace this from outside; a null holder or null list counts as zero rows.
     */
    var users: NewUsers? = null
        private set
    override fun getItemCount() = users?.newUsers?.size ?: 0
    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        val members = users?.newUsers?.get(position)!!
        holder.bindMember(members)
        // The listener is set again on every bind, so a recycled row drops the listener from its
        // earlier position.
        holder.itemView.setOnClickListener {
            val intent = Intent(holder.itemView.context, UserProfileActivity::class.java)
            val id = users?.newUsers?.get(position)?.id
            intent.putExtra("_id", id)
            // The hosting activity's accountDetails travels as its toString() text under
            // accountDetailsDto, and is left out when null.
            activity.accountDetails?.let { intent.putExtra("accountDetailsDto", it.toString()) }
            activity.startActivity(intent)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.member_card, parent, false)
        return MemberViewHolder(itemView)
    }


    /**
     * Only swaps the reference; nothing here notifies the RecyclerView.
     */
    fun setData(memberData: NewUsers?) {
        users = memberData
    }

    class MemberViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        /**
         * Reads the date as dd-MM-yyyy and returns Today or Tomorrow when it equals the current or
         * next local day, otherwise EEE, dd MMM yyyy; text not matching the pattern makes
         * parseLocalDate throw.
         */
        fun formatDate(date: String): String {
            val dtf = DateTimeFormat.forPattern("dd-MM-yyyy")
            return when {
                LocalDate.now().compareTo(dtf.parseLocalDate(date)) == 0 -> "Today"
                LocalDate.now().plusDays(1).compareTo(dtf.parseLocalDate(date)) == 0 -> "Tomorrow"
                else -> dtf.parseLocalDate(date).toString("EEE, dd MMM yyyy")
            }
        }

        fun bindMember(newMember: MemberProfileObj) {
            rootView.findViewById<SemiBoldTextView>(R.id.name)!!.text = newMember.name
            rootView.findViewById<AutoHideTextView>(R.id.txt_organization)!!.text = newMember.designations
            rootView.findViewById<CalronoTextView>(R.id.txt_day)!!.text = formatDate(newMember.doj)
            val imgView = rootView.findViewById<View>(R.id.profile_pic);
            // Gson writes the fields under their @SerializedName keys, such as _id and
            // profile_pic_thumbnail, then the text is rebuilt as the JSONObject that
            // bindProfilePicOnly takes.
            val jsonString = Gson().toJson(newMember, MemberProfileObj::class.java)
            val json = JSONObject(jsonString)
            FeedViewUtils.bindProfilePicOnly(imgView, json)

        }

    }
}
