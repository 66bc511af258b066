/*
 * Binds project search results into a RecyclerView list. setProjects replaces the backing list and
 * redraws it, onCreateViewHolder inflates one item layout per holder, and onBindViewHolder passes
 * each project to its holder's bind. Each holder styles its text views once when it is created. On
 * every bind it fills in the name, the share of closed tasks, a tag summary and the description,
 * and installs a click handler that opens the project detail screen with the project's document
 * id.
 */
package mobi.calrono.app.systemapps.projectsandtasks.search

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.R
import mobi.calrono.app.databinding.ProjectSearchListItemBinding
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity
import mobi.calrono.appsv2.theme.tabs.CalronoFonts

class ProjectsSearchAdapter : RecyclerView.Adapter<ProjectsSearchAdapter.ProjectViewHolder>() {
    /**
     * Backing list read by getItemCount and onBindViewHolder; setProjects replaces its contents.
     */
    val projects = mutableListOf<Projects>()

    override fun getItemCount() = projects.size

    inner class ProjectViewHolder(
        private val binding: ProjectSearchListItemBinding
    ) : RecyclerView.ViewHolder(binding.root)
    {
        private val context: Context = binding.root.context
        private val fonts = CalronoFonts.getSingletonInstance(context)

        init {
            // Styling runs once per holder at creation, not on every bind, because it doesn't
            // depend on the bound project.
            applyStyles()
        }

        // Share of closed tasks in percent.
        private fun computeProgress(projects: Projects): Int {
            val counters = projects.counters
            return if (counters != null) {
                // Divides as Double, then truncates: 3 closed of 8 tasks gives 37.5, shown as 37.
                // With no tasks and none closed, 0.0/0 is NaN, which toInt() turns into 0.
                val percentage = counters.closedTasksCount.toDouble() / counters.tasksCount * 100
                percentage.toInt()
            } else 0
        }

        private fun applyStyles() {
            binding.name.apply {
                typeface = fonts.mediumFont
                setTextColor(Color.BLACK)
            }

            binding.percentComplete.apply {
                setTextColor(Color.DKGRAY)
                typeface = fonts.mediumFont
            }

            binding.description.apply {
                typeface = fonts.lightFont
            }
        }

        fun bind(project: Projects) {
            binding.name.text = TaskDisplayUtils.fromHtmlCompat(project.name)
            val taskDoneText = itemView.context
                .getString(R.string.percentage_txt, computeProgress(project))
            binding.percentComplete.text  = taskDoneText


            // Shows the first tag's name plus a "+N" badge for the rest, so 4 tags give tag 0's
            // name and "+3". A null or empty list hides the whole tag row.
            val tagsDetails = project.tagsDetails
            if(tagsDetails != null){
                if(tagsDetails.isNotEmpty()){
                    binding.tagViews.visibility = View.VISIBLE
                    binding.tag1.tagTxt.text = tagsDetails[0].name
                    Log.i("TAGCOUNT"," dasdasd" + tagsDetails.size)
                    if(tagsDetails.size>1){
                        // The badge is set in both branches because a recycled holder may still
                        // show a badge from an earlier project.
                        binding.tag2.tagTxt.visibility = View.VISIBLE
                        binding.tag2.tagTxt.text = "+" + (tagsDetails.size -1)

                    }else{
                        binding.tag2.tagTxt.visibility = View.GONE

                    }
                }else{
                    binding.tagViews.visibility = View.GONE
                }
            }else{
                binding.tagViews.visibility = View.GONE
            }


            binding.description.text = TaskDisplayUtils.fromHtmlCompat(project.projectDescription ?: "")


            // The listener is replaced on each bind so a recycled row opens the project it
            // currently shows. The detail screen receives the project's documentId under the "pid"
            // extra.
            itemView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent (itemView.context, ProjectsDetailActivity::class.java).apply {
                        putExtra ("pid", project.documentId)
                    }
                    itemView.context.startActivity (intent)
                }
            } )


        }
    }

    override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {
        val project = projects[position]
        holder.bind(project)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ProjectViewHolder {
        val binding = ProjectSearchListItemBinding
            .inflate(LayoutInflater.from(parent.context), parent, false)
        return ProjectViewHolder(binding)
    }

    fun setProjects(listNew: List<Projects>) {
        projects.clear()
        projects.addAll(listNew)
        // Every row is redrawn, since the new list may differ in any position and in length.
        notifyDataSetChanged()
    }
}
