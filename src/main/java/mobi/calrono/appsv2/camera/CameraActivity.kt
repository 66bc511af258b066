package mobi.calrono.appsv2.camera

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import mobi.calrono.app.R

/**
 * The camera screen that posts, forms, tasks and messages open for a photo: CameraFragment takes
 * it, CameraPreviewFragment returns its content URI as the result's data (RESULT_OK), or Back
 * cancels.
 */
class CameraActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        if (savedInstanceState != null) return
        // Not every caller asks for the camera permission first, so it is asked for here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showCamera()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCamera()
            } else {
                finish()
            }
        }
    }

    private fun showCamera() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_layout, CameraFragment.newInstance())
            .commit()
    }

    companion object {
        private const val CAMERA_PERMISSION_REQUEST = 121
    }
}
