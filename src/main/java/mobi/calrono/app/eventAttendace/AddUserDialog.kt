/*
 * Collects one guest name in a bottom sheet and hands it to an AttendanceResultListener. The add
 * button rejects blank text and offline submits; otherwise it passes on the trimmed name and
 * clears the field, so several names can be added while the sheet stays open. The close button
 * hides the keyboard before dismissing. The callback comes from the secondary constructor or, when
 * the framework recreates the sheet, from the host activity in onCreate, so that activity must
 * implement the listener.
 */
package mobi.calrono.app.eventAttendace

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mobi.calrono.app.R
import mobi.calrono.app.helpers.NetworkUtils

/**
 * Entered names go to the callback given here (the host activity when the framework recreates
 * the sheet); this fragment does not add users itself.
 */
class AddUserDialog() : BottomSheetDialogFragment() {

    /**
     * Must be set before submitUser runs; both the constructor and onCreate can set it, and
     * onCreate keeps one that is already set.
     */
    private lateinit var callback: AttendanceResultListener

    constructor(callback: AttendanceResultListener) : this() {
        this.callback = callback
    }

    lateinit var nameInput: EditText
    private var viewCache: HashMap<Any, View>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the framework (a rotation, a restore), the sheet reports to its new host.
        if (!::callback.isInitialized) callback = activity as AttendanceResultListener
        // Style 0 is the normal dialog style; setStyle has to run here, before the dialog is
        // created, for the rounded theme to apply.
        setStyle(0, R.style.RoundedCornerBottomSheetDialogTheme)
        // The host activity's window, not the dialog's, is told to keep the keyboard shown and
        // resize, so the sheet stays above the keyboard.
        this.activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_add_new_user_to_for_attendance_dialog, null, false)
        nameInput = view.findViewById<EditText>(R.id.name)
        nameInput.requestFocus()
        view.findViewById<Button>(R.id.addUser).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                this@AddUserDialog.submitUser()
            }

        })
        view.findViewById<Button>(R.id.close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The keyboard is hidden by hand because the window mode set in onCreate keeps it
                // visible.
                val imm = this@AddUserDialog.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

                imm?.hideSoftInputFromWindow(nameInput.windowToken, 0)
                this@AddUserDialog.dismiss()
            }
        })
        return view
    }

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    private fun submitUser(){
        val name = nameInput.text.toString();
        // Whitespace-only input trims to empty and only shows a toast; nothing is sent.
        if (name.trim() == ""){
            Toast.makeText(context,context?.getString(R.string.enter_user_name),Toast.LENGTH_SHORT).show()
        }else {

            if (NetworkUtils.isNetworkAvailable(nameInput.context)) {
                // Example: " Ann " is reported as "Ann", then the field empties for the next name.
                callback.onResult(nameInput.text.toString().trim())
                nameInput.setText("")
            } else {
                Toast.makeText(context,context?.getString(R.string.no_network_available),Toast.LENGTH_SHORT).show()
            }
        }
    }


}
