/*
 * A bottom sheet that shows task statuses as a column of buttons and reports the one tapped to the
 * host activity. newInstance packs the list and two flags into arguments, which onViewCreated
 * unpacks before building the buttons. A status tap calls onStatusSelected and dismisses the
 * sheet. When both fromProject and admin are set, an extra button calls onEditStatusClicked
 * without dismissing. The listener is taken from the context in onAttach and cleared in onDetach.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mobi.calrono.app.R
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils
import mobi.calrono.app.systemapps.projectsandtasks.models.TaskStatus

class StatusSelectSheet : BottomSheetDialogFragment() {
    private lateinit var statusLayout: LinearLayout
    /**
     * This is the host activity, which onAttach requires to implement StatusSelectListener, so
     * callbacks go nowhere after detach.
     */
    private var listener: StatusSelectListener? = null
    private lateinit var statusList: List<TaskStatus>
    private var fromProject: Boolean = false
    private var admin: Boolean = false

    interface StatusSelectListener {
        fun onStatusSelected(taskStatus: TaskStatus)

        fun onEditStatusClicked()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any context that does not implement the listener makes attaching fail with a
        // RuntimeException.
        if (context !is StatusSelectListener) {
            throw RuntimeException("$context must implement ItemClickListener")
        }
        this.listener = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.status_select_bottom_sheet, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        this.listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            // A missing list becomes empty, so the sheet then shows no status buttons.
            this.statusList = it.getParcelableArrayList<TaskStatus>("list_status") ?: emptyList()
            this.fromProject = it.getBoolean("fromProject")
            this.admin = it.getBoolean("admin")
        }
        // Only project admins may add or edit statuses
        if (this.fromProject && this.admin) {
            val findViewById = view.findViewById<View>(R.id.status_divider)
            findViewById.visibility = 0
            val button = view.findViewById<Button>(R.id.add_edit_status_button)
            button.visibility = 0
            // Unlike the status buttons, this leaves the sheet open and leaves closing to the
            // host.
            button.setOnClickListener {
                listener?.onEditStatusClicked()
            }
        }
        this.statusLayout = view.findViewById(R.id.statuslayout)
        // Adds one borderless button per status, in list order, to statuslayout.
        for (taskStatus in this.statusList) {
            val button2 = Button(context, null, android.R.attr.borderlessButtonStyle)
            val layoutParams = LinearLayout.LayoutParams(-2, -2)
            layoutParams.gravity = 8388611
            // Newer versions only set the text alignment, and the layout params are applied only
            // on the older path.
            if (Build.VERSION.SDK_INT >= 17) {
                button2.textAlignment = 2
            } else {
                button2.layoutParams = layoutParams
            }
            button2.isAllCaps = false
            button2.setTextSize(0, resources.getDimension(R.dimen.default_text_size))
            button2.text = TaskDisplayUtils.statusDisplayText(context, taskStatus)
            // Each listener captures its own loop's taskStatus, so every button reports the status
            // it displays.
            button2.setOnClickListener {
                listener?.onStatusSelected(taskStatus)
                dismiss()
            }
            statusLayout.addView(button2)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(status: List<TaskStatus>, fromProject: Boolean, admin: Boolean): StatusSelectSheet {
            val bundle = Bundle()
            // Callers must pass an ArrayList, because any other List implementation fails this
            // cast.
            bundle.putParcelableArrayList("list_status", status as ArrayList<TaskStatus>)
            bundle.putBoolean("fromProject", fromProject)
            bundle.putBoolean("admin", admin)
            val statusSelectSheet = StatusSelectSheet()
            statusSelectSheet.arguments = bundle
            return statusSelectSheet
        }
    }
}
