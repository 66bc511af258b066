/*
 * Shows a bottom sheet of project actions and reports the tapped one to the host activity as a
 * string key through OptionSelectedListener. newInstance stores the project status in the
 * arguments. onViewCreated uses that status to show either the close button or the reopen button,
 * never both. onClick maps the tapped button to its key, calls the listener and then dismisses the
 * sheet.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import mobi.calrono.app.R

/**
 * A simple [Fragment] subclass.
 * Use the [ProjectOptionsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ProjectOptionsFragment : BottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Set in onAttach from the host context and cleared in onDetach, after which clicks send
     * nothing.
     */
    private var listener: OptionSelectedListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement OptionSelectedListener throws, so a tapped
        // option always has a receiver while attached.
        if (context is OptionSelectedListener) {
            this.listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement ItemClickListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.project_bottom_sheet_options, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val status: String? = arguments?.getString(ARG_PARAM_STATUS)
        val closeProjectButton = view.findViewById<Button>(R.id.close_project)
        closeProjectButton.setOnClickListener(this)

        val reopenProjectButton =view.findViewById<Button>(R.id.reopen_project)
        reopenProjectButton.setOnClickListener(this)

        // The check is a case-sensitive substring match: "closed" or "project_closed" show reopen,
        // while "Closed" or a missing status show close.
        if(status?.contains("closed") == true){
            reopenProjectButton.visibility = View.VISIBLE
            closeProjectButton.visibility = View.GONE
        }
        else{
            reopenProjectButton.visibility = View.GONE
            closeProjectButton.visibility = View.VISIBLE
        }

        view.findViewById<Button>(R.id.delete_project).setOnClickListener(this)
        view.findViewById<Button>(R.id.clone_project).setOnClickListener(this)


    }

    /**
     * The keys "delete", "duplicate", "close_project" and "reopen_project" are the only data the
     * listener gets, so the host must compare against these exact strings.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.delete_project -> {
                listener?.onOptionSelected("delete")
            }
            R.id.clone_project -> {
                listener?.onOptionSelected("duplicate")
            }
            R.id.close_project ->{
                listener?.onOptionSelected("close_project")
            }
            R.id.reopen_project ->{
                listener?.onOptionSelected("reopen_project")
            }
        }
        // Dismissal runs after the callback for every click, including an id that matches no
        // branch, which only closes the sheet.
        dismiss()
    }

    interface OptionSelectedListener {
        fun onOptionSelected(option:String)
    }

    companion object {
        /**
         * This argument key is written by newInstance and read back in onViewCreated.
         */
        private const val ARG_PARAM_STATUS = "project_status"

        @JvmStatic
        fun newInstance(status: String): ProjectOptionsFragment {
            val args = Bundle()
            args.putString(ARG_PARAM_STATUS, status)
            val fragment = ProjectOptionsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
