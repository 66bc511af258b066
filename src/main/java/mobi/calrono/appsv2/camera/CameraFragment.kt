/*
 * Shows a CameraX preview in the view, takes a still photo on button press and hands the processed
 * result to a preview screen. Startup is asynchronous: onViewCreated asks for the process camera
 * provider, and its listener picks a lens, configures the switch button and binds the preview and
 * capture use cases to the view lifecycle. The fields imageCapture, cameraProvider and lensFacing
 * are shared state written by that binding and switching path and read by the capture path. After
 * a photo is saved, the camera is unbound, the file is post-processed and a CameraPreviewFragment
 * replaces this one.
 */
package mobi.calrono.appsv2.camera

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File
import mobi.calrono.app.R
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.helpers.PhotoProcessor

class CameraFragment : Fragment() {

    private lateinit var cameraCaptureButton: ImageButton
    private lateinit var viewFinder: PreviewView
    private lateinit var switchCamerasButton: ImageButton
    private lateinit var progressBar: ProgressBar
    /**
     * Stays null until bindCameraUseCases runs; while null, capturePhoto does nothing.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Set only inside the provider future's listener; before that every use is skipped through the
     * safe calls and both camera checks report false.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Chosen at startup, toggled by the switch button, and read at save time to decide whether the
     * photo is mirrored.
     */
    private var lensFacing: Int = CameraSelector.LENS_FACING_BACK

    companion object {
        fun newInstance() = CameraFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_camera_layout, container, false).apply {
            cameraCaptureButton = findViewById(R.id.camera_capture_button)
            viewFinder = findViewById(R.id.viewFinder)
            switchCamerasButton = findViewById(R.id.camera_switch_button)
            progressBar = findViewById(R.id.progress_bar)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener is attached before the provider is ready, so early taps are ignored until
        // imageCapture exists.
        cameraCaptureButton.setOnClickListener { capturePhoto() }
        initCameraProvider()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Rebuilds the preview and capture use cases for the current lensFacing and binds them to the
     * view's lifecycle owner, so the camera stops when the view is destroyed.
     */
    private fun bindCameraUseCases() {

        viewFinder.implementationMode = PreviewView.ImplementationMode.COMPATIBLE

        // A fresh ImageCapture is made on every bind, so after a lens switch captures come from
        // the newly selected camera.
        imageCapture = ImageCapture.Builder()
                .build()

        // Build preview use case
        val preview = Preview.Builder()
            .build()
            .apply { setSurfaceProvider(viewFinder.surfaceProvider) }

        // Select camera
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()

        // Any previously bound use cases are removed first so only the pair for the current lens
        // stays bound; a binding failure is only logged, which leaves no camera bound.
        try {
            // Unbind use cases before rebinding
            cameraProvider?.unbindAll()

            // Bind use cases to lifecycle
            cameraProvider?.bindToLifecycle(
                viewLifecycleOwner, cameraSelector, preview, imageCapture
            )
        } catch(exc: Exception) {
            Log.e("CAMERA_LOG", "Use case binding failed", exc)
        }
    }

    /**
     * Both checks return false while the provider is still null.
     */
    private fun hasBackCamera(): Boolean = cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false
    private fun hasFrontCamera(): Boolean = cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false

    /**
     * The back-stack entry lets the back button return to this camera screen; if the fragment has
     * no activity, nothing happens.
     */
    private fun showPreviewFragment(uri: Uri) {
        val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
        fragmentTransaction?.setCustomAnimations(
                R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)

        fragmentTransaction?.replace(R.id.main_layout, CameraPreviewFragment.newInstance(uri.toString()))

        fragmentTransaction?.addToBackStack(null)
        fragmentTransaction?.commit()
    }

    private fun initCameraProvider() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        cameraProviderFuture.addListener(Runnable {
            cameraProvider = cameraProviderFuture.get()

            // The back lens wins when present; a device with only a front camera gets
            // LENS_FACING_FRONT, and one with neither throws here on the main thread.
            lensFacing = when {
                hasBackCamera() -> CameraSelector.LENS_FACING_BACK
                hasFrontCamera() -> CameraSelector.LENS_FACING_FRONT
                else -> throw IllegalStateException("Back and front camera are unavailable")
            }

            // Enable or disable switching between cameras
            setupSwitchButton()

            // Build and bind the camera use cases
            bindCameraUseCases()
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Shows the spinner and disables the shutter until a callback runs, which stops a second
     * capture from starting while one is in flight; both callbacks run on the main executor, so
     * they may touch views directly.
     */
    private fun capturePhoto() {
        imageCapture?.let { imageCapture ->
            progressBar.visibility = View.VISIBLE
            cameraCaptureButton.isEnabled = false

            // Create output file to hold the image
            val photoFile = FeedViewUtils.createPhotoFile(context)

            val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

            // Setup image capture listener which is triggered after photo has been taken
            imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(context), object : ImageCapture.OnImageSavedCallback {
                // Re-enables the shutter and hides the spinner so the user can retry.
                override fun onError(exc: ImageCaptureException) {
                    Log.e("CAMERA_LOG", "Photo capture failed: ${exc.message}", exc)

                    Toast.makeText(context, "Error capturing image", Toast.LENGTH_LONG)
                        .show()
                    cameraCaptureButton.isEnabled = true
                    progressBar.visibility = View.GONE
                }

                // Unbinds the camera, turns the saved file into a content URI through this
                // package's ".fileprovider" authority, and runs PhotoProcessor on it; the URI of
                // the processed file, not the raw one, goes to the preview screen.
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    cameraProvider?.unbindAll()

                    val photoURI = FileProvider.getUriForFile(requireContext().applicationContext,
                        requireContext().packageName + ".fileprovider", photoFile)

                    // Front-lens photos are processed with mirrored = true, and back-lens photos
                    // with false.
                    val mirrored = (lensFacing == CameraSelector.LENS_FACING_FRONT)
                    val processedPhotoFile: File = PhotoProcessor(mirrored).saveToFile(requireContext(), photoURI)

                    val processedPhotoURI = FileProvider.getUriForFile(requireContext().applicationContext,
                        requireContext().packageName + ".fileprovider", processedPhotoFile)
                    val savedUri = processedPhotoURI

                    Log.d("CAMERA_LOG", "Photo capture succeeded: $savedUri}")
                    cameraCaptureButton.isEnabled = true
                    showPreviewFragment(savedUri)
                }
            })
        }
    }

    /**
     * Each tap flips between front and back and rebinds right away, so the preview switches at
     * once.
     */
    private fun setupSwitchButton() {
        switchCamerasButton.apply {
            setOnClickListener {
                lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                    CameraSelector.LENS_FACING_BACK
                } else {
                    // Switch from BACK to FRONT lens
                    CameraSelector.LENS_FACING_FRONT
                }
                bindCameraUseCases()
            }

            // hasCamera can throw CameraInfoUnavailableException; the button is then disabled, as
            // it also is when either lens is missing.
            try {
                isEnabled = hasBackCamera() && hasFrontCamera()
            } catch (exception: CameraInfoUnavailableException) {
                isEnabled = false
            }
        }
    }
}
