/*
 * Shows event attendees in a RecyclerView, each row with name, designation, a circular avatar with
 * initials and up to three status checkboxes. The users list changes only through addUsers,
 * addUserAtTop and clearUsers, and each of them sends the matching change notice. View holders
 * build their checkboxes from statuses when they are created, so setStatusList must run before
 * rows are first inflated. A checkbox click stores the chosen status on the user, reports it
 * through callback and rebinds the row, and with no network the click is undone.
 */
package mobi.calrono.app.eventAttendace

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import mobi.calrono.app.R
import mobi.calrono.app.eventAttendace.models.AttendanceUser
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.feedsV2.models.AttendanceStatuses
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.app.util.ImageLoader

class EventAttendanceAdapter(val callback: AttendeeSelectListener) : RecyclerView.Adapter<EventAttendanceAdapter.AttendeeViewHolder>() {
    /**
     * Read by position in onBindViewHolder and in the checkbox click handler, so change it only
     * through the methods below to keep notifications in step.
     */
    val users: java.util.ArrayList<AttendanceUser> = java.util.ArrayList()
    var statuses: List<AttendanceStatuses>? = null
        private set

    fun addUsers(newUsers: ArrayList<AttendanceUser>) {
        val start = users.size
        users.addAll(newUsers)
        // Example: with 10 users and 5 new ones, positions 10 to 14 are reported as inserted.
        notifyItemRangeInserted(start, newUsers.size)
    }

    fun addUserAtTop(newUser: AttendanceUser) {
        users.add(0, newUser)
        notifyItemInserted(0)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    fun clearUsers() {
        users.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: AttendeeViewHolder, position: Int) {
        holder.bind(users[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttendeeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.user_event_attendance_item, null, false)
        return AttendeeViewHolder(view)
    }

    /**
     * Resets the avatar to a tinted circle with initials on every bind, because a recycled holder
     * may still show another user's photo. A non-empty thumbnail is then loaded over it, and
     * ProfileImageCallback clears the tint and initials once it arrives. Any exception, such as a
     * pic_color that Color.parseColor cannot read, is caught and printed, which leaves the header
     * partly set.
     */
    fun bindUserHeader(owner: AttendanceUser, picView: ImageView?, nameView: TextView?) {

        try {
            picView?.setImageResource(R.drawable.circle_vector)

            if (owner.pic_color != null && picView != null) {
                picView.setColorFilter(Color.parseColor(owner.pic_color))
            }

            nameView?.text = FeedViewUtils.getInitials(owner.name)

            if (owner.profile_pic_thumbnail != null && owner.profile_pic_thumbnail != "") {
                picView?.tag = owner.profile_pic_original

                ImageLoader.loadCappedThumbnailWithCallback(owner.profile_pic_thumbnail, picView, ProfileImageCallback(picView, nameView))
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setStatusList(statusList: List<AttendanceStatuses>) {
        statuses = statusList
    }

    /**
     * When a photo loads, this removes the tint and blanks the initials so only the picture shows;
     * on an error the initials avatar stays and the error is only logged.
     */
    internal class ProfileImageCallback(private val picView: ImageView?, private val nameView: TextView?) : Callback {

        override fun onSuccess() {
            picView?.setColorFilter(0)
            nameView?.text = ""
        }

        override fun onError(e: Exception) {
            Log.v("", "" + e.message)
        }
    }

    inner class AttendeeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var nameView: TextView? = null
        private var designationView: TextView? = null
        private var profilePicView: ImageView? = null
        private var statusLayout: LinearLayout? = null
        private var defaultTextView: TextView? = null

        init {
            this.nameView = itemView.findViewById(R.id.name)
            this.designationView = itemView.findViewById(R.id.desig)
            this.profilePicView = itemView.findViewById(R.id.profilePic)
            this.defaultTextView = itemView.findViewById(R.id.defText)
            this.statusLayout = itemView.findViewById(R.id.status)

            // Checkboxes are added once per holder here rather than in bind, so a holder created
            // while statuses is null never gets any.
            addStatusCheckBoxes(itemView.context)
        }


        private fun updateStatusVisibility(user: AttendanceUser) {
            // Rows of type "participants", such as guests made by the repository, hide the status
            // controls.
            if ("participants" == user.type) {
                statusLayout?.visibility = View.GONE
            } else {
                statusLayout?.visibility = View.VISIBLE
            }
        }

        /**
         * A box is checked when its tag id appears anywhere in the user's status string (a
         * substring test), and a null status unchecks all of them. Each child of statusLayout must
         * be a CheckBox with a String tag, as addStatusCheckBoxes creates them.
         */
        private fun updateStatusChecks(user: AttendanceUser) {
            if (statusLayout?.childCount == null) {
                return
            }

            for (index in 0 until (statusLayout?.childCount ?: 0)) {
                val checkBox = statusLayout?.getChildAt(index) as CheckBox
                val value = checkBox.tag as String
                checkBox.isChecked = user.status?.contains(value) == true
            }
        }


        private fun addStatusCheckBoxes(context: Context) {
            if (statuses != null) {
                // Only the first three statuses are shown, one for each drawable in
                // createStatusCheckBox; five statuses give three boxes.
                for (index in 0 until Math.min(statuses?.size ?: 0, 3)) {
                    val checkBox = createStatusCheckBox(context, statuses?.get(index) as AttendanceStatuses, index)
                    statusLayout?.addView(checkBox)
                }
            }
        }

        private fun createStatusCheckBox(context: Context, statuses: AttendanceStatuses, index: Int): CheckBox {
            val checkBox = LayoutInflater.from(context).inflate(R.layout.checkbox, statusLayout, false) as CheckBox
            // Index 0, 1 and 2 each get their own icon, and any other index keeps the layout's
            // default.
            if (index == 0)
                checkBox.setButtonDrawable(context.resources.getDrawable(R.drawable.event_attendance_attended))
            else if (index == 1)
                checkBox.setButtonDrawable(context.resources.getDrawable(R.drawable.event_attendance_partially_attended))
            else if (index == 2)
                checkBox.setButtonDrawable(context.resources.getDrawable(R.drawable.event_attendance_attended_permission))
            checkBox.tag = statuses.id
            checkBox.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    if (NetworkUtils.isNetworkAvailable(view.context)) {

                        // The box has already toggled when onClick runs, so checked selects this
                        // status and unchecked clears it to "".
                        val output = if (checkBox.isChecked) checkBox.tag as String else ""
                        val user = users[adapterPosition]
                        user.status = output

                        callback.onAttendeeSelected(user, output)
                    } else {
                        // Offline: flip the box back so it keeps matching the stored status, and
                        // tell the user.
                        checkBox.isChecked = !checkBox.isChecked
                        Toast.makeText(view.context, view.context.getString(R.string.no_network_available),
                            Toast.LENGTH_SHORT).show()
                    }

                    // Rebinding runs updateStatusChecks again, so after one status is picked the
                    // other boxes uncheck unless their id is contained in the new status string.
                    notifyItemChanged(adapterPosition)
                }
            })
            return checkBox
        }

        fun bind(attendanceUser: AttendanceUser) {
            nameView?.text = attendanceUser.name
            designationView?.text = attendanceUser.designations

            bindUserHeader(attendanceUser, profilePicView, defaultTextView)

            updateStatusVisibility(attendanceUser)
            updateStatusChecks(attendanceUser)
        }
    }
}
