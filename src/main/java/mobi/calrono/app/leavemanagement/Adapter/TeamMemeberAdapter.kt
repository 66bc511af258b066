/*
 * Shows a paged list of UserProfile team members for LeaveLandingActivity, each row with name,
 * designation and profile picture. Pages come from the PagedList the activity submits, and getItem
 * may return null for rows that are not loaded yet. A row tap opens LeaveFragmentPreviewActivity
 * for that member when the network is up, and otherwise shows a toast. DIFF_CALLBACK reports every
 * pair of items as different, so each list update treats all rows as changed.
 */
package mobi.calrono.app.leavemanagement.Adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import mobi.calrono.app.R
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.helpers.CalronoHelper
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.app.leavemanagement.Activity.LeaveFragmentPreviewActivity
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.model.UserProfile

class TeamMemeberAdapter(val activity: LeaveLandingActivity) : PagedListAdapter<UserProfile, TeamMemeberAdapter.TeamMemberViewHolder>(DIFF_CALLBACK) {
    /**
     * One Gson per adapter, created on first bind and used to turn each profile into JSON for the
     * picture binder.
     */
    val gson: Gson by lazy { Gson() }

    init {
        object : TypeToken<List<UserProfile>>() {}.type
    }


    override fun onBindViewHolder(viewHolder: TeamMemberViewHolder, pos: Int) {
        // Placeholder positions yield null and are left unbound until their page arrives.
        getItem(pos)?.let { viewHolder.bind(it) }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, pos1: Int): TeamMemberViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.team_memeber_row_item, viewGroup, false)
        return TeamMemberViewHolder(view)
    }

    inner class TeamMemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameText: TextView = itemView.findViewById(R.id.txt_name)!!
        private val designationText: TextView = itemView.findViewById(R.id.txt_designation)!!
        private val profileSection: View = itemView.findViewById(R.id.profileSection)!!


        fun bind(teamMember: UserProfile) {
            nameText.text = teamMember.name
            designationText.text = teamMember.designations
                // The profile is serialized to a string and parsed back so FeedViewUtils can read
                // it in the same JSON form the inbox rows pass.
                FeedViewUtils.bindProfilePicOnly(profileSection, CalronoHelper.parseJson(gson.toJson(teamMember)))

            itemView.setOnClickListener(View.OnClickListener {
                // Connectivity is checked at tap time, not at bind time.
                if (NetworkUtils.isNetworkAvailable(activity.applicationContext)) {
                    val intent = Intent(activity.applicationContext, LeaveFragmentPreviewActivity::class.java)
                    // The profile travels as an extra, so UserProfile must be Serializable or
                    // Parcelable for this overload to compile.
                    intent.putExtra("user_profile_data", teamMember)
                    intent.putExtra("screen", "individual_details")
                    activity.startActivity(intent)
                } else {
                    Toast.makeText(itemView.context, R.string.check_internet_conn, Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    companion object {
        /**
         * Both checks return false, so DiffUtil never matches old and new items and rebinds every
         * row on each update.
         */
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<UserProfile> = object : DiffUtil.ItemCallback<UserProfile>() {
            override fun areItemsTheSame(oldConcert: UserProfile,
                                         newConcert: UserProfile): Boolean {
                return false
            }

            @SuppressLint("DiffUtilEquals")
            override fun areContentsTheSame(oldConcert: UserProfile,
                                            newConcert: UserProfile): Boolean {
                return false
            }
        }
    }

}
