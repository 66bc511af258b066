/*
 * A bottom sheet that either adds sub-task checklist items or edits or deletes one existing item,
 * depending on the flag passed to newInstance. onCreate reads the mode and the existing text from
 * the arguments, and onCreateView fills the text field to match. Both the keyboard Done action and
 * a tap on postImage call requestSave. requestSave reports to the host captured in onAttach. Add
 * mode stays open after each item, while edit mode always dismisses.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mobi.calrono.app.R
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ChecklistData

class ChecklistDialogFragment : BottomSheetDialogFragment() {
    private var checklistId: String? = null
    private lateinit var title: EditText
    private var listener: ChecklistEditListener? = null
    private lateinit var oldCheckList: String
    private lateinit var postImage: ImageView
    private var subTask: Boolean = false

    /**
     * Returns true for every action, so the event is consumed even when it is not Done.
     */
    private val editorActionListener = TextView.OnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            requestSave()
        }
        true
    }

    /**
     * Works on trimmed text, so in edit mode an old "Buy milk" against a typed "Buy milk  " counts
     * as unchanged: no callback is made and the sheet just dismisses.
     */
    private fun requestSave() {
        val checklistText = title.text.toString().trim()
        // In sub-task mode, blank input is ignored and the sheet stays open with no message.
        if (subTask) {
            if (checklistText.isNotEmpty()) {
                listener?.addChecklist(checklistText)
                // Emptying the field lets the user type the next item without reopening the sheet.
                title.setText("")
                val makeText = Toast.makeText(context, "Checklist created", Toast.LENGTH_SHORT)
                makeText.setGravity(Gravity.TOP, 0, 0)
                makeText.show()
            }
        } else {
            // oldCheckList and checklistId are only set in onCreate for edit mode, which is the
            // only branch that reads them.
            if (checklistText != oldCheckList) {
                if (checklistText.isEmpty()) {
                    // Clearing the text of an existing item deletes it
                    val checklistData = ChecklistData()
                    checklistData.oldValue = oldCheckList
                    checklistData.id = checklistId
                    // Reports a deletion with dataType "deleted" and data true, carrying the old
                    // text so the host knows what was removed.
                    listener?.updateChecklist(checklistId!!, "deleted", checklistData, "deleted", true)
                } else {
                    val checklistData = ChecklistData()
                    checklistData.oldValue = oldCheckList
                    checklistData.newValue = checklistText
                    checklistData.id = checklistId
                    // Reports a rename as field "name" with the new text, and keeps the old and
                    // new values in checklistData.
                    listener?.updateChecklist(checklistId!!, "updated", checklistData, "name", checklistText)
                }
            }
            // Dismisses after any outcome in edit mode, including no change.
            dismiss()
        }
    }

    /**
     * The host activity must implement this, because onAttach rejects any context that does not.
     */
    interface ChecklistEditListener {
        fun updateChecklist(checklistId: String, actionType: String, checklistData: Any, dataType: String, data: Any)

        fun addChecklist(name: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a context without the listener fails immediately with a RuntimeException.
        if (context !is ChecklistEditListener) {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        this.listener = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // param2 chooses the mode, and param1 and param3 are read only when editing.
        arguments?.let {
            this.subTask = it.getBoolean("param2")
            if (!this.subTask) {
                this.oldCheckList = it.getString("param3", "")
                this.checklistId = it.getString("param1", "")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_checklist_edit, container, false)
        this.title = view.findViewById(R.id.checklistEditText)
        this.postImage = view.findViewById(R.id.postImage)
        title.imeOptions = 6
        title.setRawInputType(1)
        title.setOnEditorActionListener(this.editorActionListener)
        title.gravity = 48
        if (this.subTask) {
            title.hint = "Add a sub task"
        } else {
            // The pre-filled text is what requestSave compares against to detect a change.
            title.setText(oldCheckList)
        }
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // Once detached, the safe calls on listener turn saves into no-ops.
        this.listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setSoftInputMode(16)
        // Focuses the field so the user can type straight away after the sheet opens.
        title.isFocusableInTouchMode = true
        title.requestFocus()
        postImage.setOnClickListener { requestSave() }
    }

    companion object {
        @JvmStatic
        fun newInstance(oldChecklist: String?, checkListId: String?, isSubtask: Boolean): ChecklistDialogFragment {
            val checklistDialogFragment = ChecklistDialogFragment()
            val bundle = Bundle()
            bundle.putString("param1", checkListId)
            bundle.putBoolean("param2", isSubtask)
            bundle.putString("param3", oldChecklist)
            checklistDialogFragment.arguments = bundle
            return checklistDialogFragment
        }
    }
}
