/*
 * Shows a captured image from a content URI and lets the user keep it or throw it away. Cancel
 * tries to delete the content at that URI and then goes back. Done returns the URI to the host
 * activity as an OK result and finishes it. The URI must come from newInstance, which stores it in
 * the arguments.
 */
package mobi.calrono.appsv2.camera

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import mobi.calrono.app.R

private const val ARG_PARAM1 = "param1"

class CameraPreviewFragment : Fragment() {
  private lateinit var imageView: ImageView
  private lateinit var cancelButton: ImageButton
  private lateinit var doneButton: ImageButton
  /**
   * Assigned only when arguments exist; if arguments are missing, onViewCreated throws on first
   * access.
   */
  private lateinit var cameraUri: String

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    arguments?.let {
      cameraUri = it.getString(ARG_PARAM1, "")
    }
  }

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.fragment_camera_preview, container, false)
    imageView = view.findViewById(R.id.image_view)
    cancelButton = view.findViewById(R.id.cancel_button)
    doneButton = view.findViewById(R.id.doneButton)

    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

      // A target width of 0 with a height of 1024 keeps the aspect ratio. onlyScaleDown leaves
      // images up to 1024 px tall unchanged and shrinks taller ones to that height.
      Picasso.get()
        .load(cameraUri)
        // A maximum size from the given height
        .resize(0, 1024)
        .onlyScaleDown()
        .into(imageView)

    cancelButton.setOnClickListener {
      try {
        // A failed delete is only logged, and the screen still goes back.
        context?.contentResolver?.delete(Uri.parse(cameraUri), null, null)
      } catch (e: Exception) {
        Log.d("CAMERA_LOG", "DELETE FAILED")
      }

      activity?.onBackPressed()
    }

    doneButton.setOnClickListener {
      val returnIntent = Intent()
      // If the URI cannot be parsed, the result becomes RESULT_CANCELED; the activity finishes in
      // either case.
      try {
        returnIntent.data = Uri.parse(cameraUri) // set the image path
        activity?.setResult(Activity.RESULT_OK, returnIntent)
      } catch (e: Exception) {
        activity?.setResult(Activity.RESULT_CANCELED)
      }
      activity?.finish()
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  companion object {
    /**
     * Use this instead of the constructor so that onCreate can read the URI from the arguments.
     */
    fun newInstance(cameraUri: String) =
        CameraPreviewFragment().apply {
          arguments = Bundle().apply {
            putString(ARG_PARAM1, cameraUri)
          }
        }
  }
}
