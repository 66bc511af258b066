/*
 * Lists projects as single-choice radio rows and reports the one the user taps. A tap checks that
 * row, stores its documentId as the selection and rebinds every row so that only this one stays
 * checked. Half a second later it passes the project to the selection listener and asks the
 * dismiss listener to close. The caller fills the list through getProjects and must then notify
 * the adapter.
 */
package mobi.calrono.app.systemapps.projectsandtasks

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.R
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects

class ProjectSelectAdapter(
    private val userId: String,
    private var selectedDocumentId: String?,
    private val selectionListener: SelectProjectsFragment.OnProjectSelectedListener?,
    private val dismissListener: DismissListener
) : RecyclerView.Adapter<ProjectSelectAdapter.ProjectViewHolder>() {

    private val projects: MutableList<Projects> = ArrayList()
    private val handler by lazy { Handler() }
    override fun getItemCount(): Int = projects.size

    /**
     * Returns the adapter's own list rather than a copy, so edits show up only after a notify
     * call.
     */
    fun getProjects(): MutableList<Projects> {
        return projects
    }

    override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {
        val project = projects[position]
        holder.nameView.text = project.name
        // Shows "Owner: You" when the creator's id matches userId. Otherwise it shows the
        // creator's name, and a null creator also takes that branch.
        holder.ownerView.text = "Owner: ${if (project.creator?.id.equals(userId)) {
                "You"
            } else {
                project.creator?.name
            }}"
        holder.radioButton.isChecked = project.documentId.equals(selectedDocumentId)

        val clickListener = View.OnClickListener {
            // The project is taken from the view's tag, which is set on every bind, so a recycled
            // row reports the project it currently shows.
            val p = it.tag as Projects
            holder.radioButton.isChecked = true
            selectedDocumentId = p.documentId

            this@ProjectSelectAdapter.notifyDataSetChanged()

            // Cancels any pending report, so quick taps on several rows deliver only the last one,
            // after its 500 ms delay.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                selectionListener?.onProjectSelected(p)
                dismissListener.onDismiss()
            }, 500)
        }

        holder.mView.run {
            tag = project
            setOnClickListener(clickListener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_select_projects, parent, false)
        return ProjectViewHolder(view)
    }

    inner class ProjectViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val nameView: TextView = itemView.findViewById(R.id.name)
        val radioButton: RadioButton = itemView.findViewById(R.id.radioBtn)
        val ownerView: TextView = itemView.findViewById(R.id.owner)
    }

    interface DismissListener {
        fun onDismiss()
    }
}
