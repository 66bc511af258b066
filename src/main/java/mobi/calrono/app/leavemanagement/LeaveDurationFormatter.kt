/*
 * Small helpers: formats numbers with at most one decimal, and shows a toast from a string
 * resource.
 */
package mobi.calrono.app.leavemanagement

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import java.text.DecimalFormat

private val formatter = DecimalFormat("0.#")

/**
 * For example, 2.0 gives "2" and 1.25 gives "1.2" under the default half-even rounding.
 */
fun formatValue(value: Double): String = formatter.format(value)

fun Context.showToast(@StringRes messageRes: Int, length: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, getString(messageRes), length).show()
}
