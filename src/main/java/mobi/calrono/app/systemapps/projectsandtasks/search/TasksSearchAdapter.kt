/*
 * Binds task search results into a RecyclerView list. setTasks replaces the backing list and
 * redraws it, onCreateViewHolder inflates one item per holder, and onBindViewHolder hands each
 * task to its holder's bind. On each bind the holder sets the task name, the status text and a
 * tinted status icon, up to three assignee avatars, and a click handler that opens the task detail
 * screen with the task's document id. Avatars are filled by loadAssignee, which shows initials
 * over a placeholder and loads a photo with Picasso when a URL exists. If that download fails,
 * AssigneeImageCallback restores the initials.
 */
package mobi.calrono.app.systemapps.projectsandtasks.search

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import mobi.calrono.app.R
import mobi.calrono.app.databinding.TaskSearchListItemBinding
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskDetailActivity
import mobi.calrono.appsv2.theme.tabs.CalronoFonts

class TasksSearchAdapter : RecyclerView.Adapter<TasksSearchAdapter.TaskViewHolder>() {
    /**
     * Backing list read by getItemCount and onBindViewHolder; setTasks replaces its contents.
     */
    val tasks = mutableListOf<Tasks>()

    override fun getItemCount() = tasks.size

    inner class TaskViewHolder(
        private val binding: TaskSearchListItemBinding
    ) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {
        private val context: Context = binding.root.context
        private val fonts = CalronoFonts.getSingletonInstance(context)

        init {
            // Styling runs once per holder, since the medium-font black task name doesn't depend
            // on the bound task.
            applyStyles()
        }

        private fun applyStyles() {
            binding.taskName.apply {
                typeface = fonts.mediumFont
                setTextColor(Color.BLACK)
            }
        }

        override fun onClick(v: View?) {
        }

        fun bind(task: Tasks) {
            binding.taskName.text = TaskDisplayUtils.fromHtmlCompat(task.name)

            // With a status map, the icon drawable is tinted in SRC_IN mode with the colour for
            // its primaryStatus. Without one, the text is emptied and the tint removed, so a
            // recycled row shows no status from a previous task.
            if(task.statusMap != null){
                binding.statusTxt.text = TaskDisplayUtils
                    .statusDisplayText(itemView.context, task.statusMap!!)
                binding.statusIcon.drawable.setColorFilter(
                    TaskDisplayUtils.statusColor(
                    itemView.context, task.statusMap!!.primaryStatus),
                    PorterDuff.Mode.SRC_IN)
            } else {
                binding.statusTxt.text = ""
                binding.statusIcon.drawable.clearColorFilter()
            }

            // Whether avatars appear is decided by assignees, but the slots are filled from
            // assigneesDetails. If the details are null, bindAssignees hides all slots as well.
            if(!task.assignees.isNullOrEmpty()){
                bindAssignees(task)
            } else {
                hideAssignees()
            }

            // The listener is replaced on each bind so a recycled row opens the task it currently
            // shows. TaskDetailActivity receives the task's documentId under the "tid" extra.
            itemView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(itemView.context, TaskDetailActivity::class.java).apply {
                        putExtra ("tid", task.documentId)
                    }
                    itemView.context.startActivity (intent)
                }
            } )

        }

        fun loadAssignee(
            assignee: Tasks.AssigneesDetail,
            profilePic: ImageView,
            defaultProfileText: TextView
        ) {
            try {
                // The slot is first reset to the placeholder circle with the assignee's initials,
                // so it shows something before the photo arrives or when there is none.
                defaultProfileText.text = assignee.name
                profilePic.setImageResource(R.drawable.circle_vector)
                defaultProfileText.text = FeedViewUtils.getInitials(assignee.name)
                if (assignee.photoUrl != null && assignee.photoUrl != "") {
                    // With a photo, the colour filter is cleared and the initials removed so they
                    // don't cover the picture. Picasso loads it at a height of 100 pixels, where a
                    // width of 0 keeps the aspect ratio, and onlyScaleDown leaves smaller images
                    // at their own size.
                    profilePic.setColorFilter(0)
                    defaultProfileText.text = ""
                    Picasso.get().load(assignee.photoUrl)
                        .resize(0, 100)
                        .onlyScaleDown()
                        .into(profilePic, AssigneeImageCallback(profilePic, defaultProfileText, assignee))
                } else {
                    profilePic.setImageResource(R.drawable.circle_vector)
                    defaultProfileText.text = FeedViewUtils.getInitials(assignee.name)

                }
            } catch (e: Exception) {
                // Any exception while setting up the slot is printed, and the slot stays as far as
                // it got.
                e.printStackTrace()
            }
        }

        // Falls back to the initials placeholder when the photo fails to load.
        inner class AssigneeImageCallback(
            private val profilePic: ImageView,
            private val defaultProfileText: TextView,
            private val assignee: Tasks.AssigneesDetail
        ) : Callback {
            /**
             * Nothing to do here, because Picasso has already placed the photo in profilePic.
             */
            override fun onSuccess() {
            }

            override fun onError(e: Exception) {
                profilePic.setImageResource(R.drawable.circle_vector)
                defaultProfileText.text = FeedViewUtils.getInitials(assignee.name)
            }
        }


        // Shows up to three assignee avatars and hides the unused slots.
        private fun bindAssignees(tasks: Tasks) {
            val assigneesDetails = tasks.assigneesDetails
            if (assigneesDetails != null) {
                // Each size case sets all three slot visibilities so recycled rows never keep
                // stale avatars. For example, 2 assignees fill and show slots one and two and hide
                // three, while 5 assignees show only the first three, with nothing marking the
                // other two.
                when (assigneesDetails.size) {
                    0 -> {
                        binding.one.parent.visibility = View.GONE
                        binding.two.parent.visibility =
                            View.GONE
                        binding.three.parent.visibility =
                            View.GONE
                    }
                    1 -> {
                        loadAssignee(
                            assigneesDetails[0],
                            binding.one.profilePic,
                            binding.one.defText
                        )
                        binding.one.parent.visibility = View.VISIBLE
                        binding.two.parent.visibility =
                            View.GONE
                        binding.three.parent.visibility =
                            View.GONE
                    }
                    2 -> {
                        loadAssignee(
                            assigneesDetails[0],
                            binding.one.profilePic,
                            binding.one.defText
                        )
                        loadAssignee(
                            assigneesDetails[1],
                            binding.two.profilePic,
                            binding.two.defText
                        )
                        binding.one.parent.visibility = View.VISIBLE
                        binding.two.parent.visibility =
                            View.VISIBLE
                        binding.three.parent.visibility =
                            View.GONE
                    }
                    else -> {
                        loadAssignee(
                            assigneesDetails[0],
                            binding.one.profilePic,
                            binding.one.defText
                        )
                        loadAssignee(
                            assigneesDetails[1],
                            binding.two.profilePic,
                            binding.two.defText
                        )
                        loadAssignee(
                            assigneesDetails[2],
                            binding.three.profilePic,
                            binding.three.defText
                        )
                        binding.one.parent.visibility = View.VISIBLE
                        binding.two.parent.visibility =
                            View.VISIBLE
                        binding.three.parent.visibility =
                            View.VISIBLE

                    }
                }
            } else {
                hideAssignees()
            }
        }

        // Hides all three avatar slots.
        private fun hideAssignees() {
            binding.one.parent.visibility = View.GONE
            binding.two.parent.visibility = View.GONE
            binding.three.parent.visibility = View.GONE
        }


    }

    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        val task = tasks[position]
        holder.bind(task)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
        val binding = TaskSearchListItemBinding
            .inflate(LayoutInflater.from(parent.context), parent, false)
        return TaskViewHolder(binding)
    }

    fun setTasks(listNew: List<Tasks>) {
        tasks.clear()
        tasks.addAll(listNew)
        // Every row is redrawn, since the new list may differ in any position and in length.
        notifyDataSetChanged()
    }
}
