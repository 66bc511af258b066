/*
 * Shows a dialog with no title that the user cannot cancel, offering allow and decline buttons,
 * and reports the choice to the hosting context. The host becomes the listener in onAttach. Each
 * button calls the listener with true or false and then dismisses the dialog. onDetach drops the
 * reference, so no callback reaches a detached host.
 */
package mobi.calrono.app.systemapps.attendance

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.fragment.app.DialogFragment
import mobi.calrono.app.R

class LocationPermissionDialogFragment : DialogFragment() {
    private var listener: LocationPermissionListener? = null

    private lateinit var allowButton:Button
    private lateinit var declineButton:Button
    interface LocationPermissionListener {
        fun onPermissionChosen(allowed: Boolean)
    }

    companion object {

        @JvmStatic
        fun newInstance(): LocationPermissionDialogFragment {
            return LocationPermissionDialogFragment()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement LocationPermissionListener; otherwise this cast throws
        // ClassCastException.
        listener = context as LocationPermissionListener
    }

    /*
     * Inflates the xml layout
     *
     * @see Fragment.onCreateView
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInst: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_location_permission_dialog, container, false)

        //hide title bar
        val dialog = getDialog()
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Back presses and outside taps do not close the dialog, so the user closes it through the
        // two buttons.
        isCancelable = false

        allowButton=view.findViewById(R.id.bt_allow)!!
        declineButton=view.findViewById(R.id.bt_decline)!!
        allowButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View) {
                // The listener is called before dismiss, while the fragment is still attached and
                // the listener is still set.
                listener?.onPermissionChosen(true)
                dismiss()
            }

        })
        declineButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View) {
                listener?.onPermissionChosen(false)
                dismiss()
            }

        })

        return view
    }

    /**
     * Releases the listener when the fragment is detached
     */
    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
