/*
 * Fills an ImageView with a remote image when a URL is given, or otherwise with a generated text
 * drawable showing up to two uppercase initials on a colored rectangle. Both extensions use the
 * same logic for initials and color. They differ in the size of the drawable built on success. Any
 * exception while building the drawable falls back to a blank rectangle in a fixed color.
 */
@file:JvmName("AvatarUtils")

package mobi.calrono.app.myday.utils

import android.graphics.Color
import android.widget.ImageView
import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import kotlin.math.min
import mobi.calrono.app.util.ImageLoader

/**
 * Shared palette, used only when no color string is supplied, so such avatars can get a different
 * color on each call.
 */
private val colorProvider: ColorGenerator = ColorGenerator.MATERIAL!!

fun ImageView.setAvatar(url: String?, name: String?, color: String?) {
    if (!url.isNullOrEmpty()) {
        ImageLoader.loadMedium(url, this)
    } else {
        // A null name makes the !! below throw, and an unparseable color string makes
        // Color.parseColor throw; both land in the catch and produce the blank fallback rectangle.
        try {
            val nameSplit =
                name?.split(" ".toRegex())!!.dropLastWhile { it.isEmpty() }.toTypedArray()
            // Only the first two pieces count: "ada mary lovelace" gives "AM", while " bob" splits
            // into "" and "bob", so the empty piece is skipped and the result is "B". An empty
            // name leaves no pieces and draws no text.
            val initialSize = min(2, nameSplit.size)
            var nameInitials = ""
            for (i in 0 until initialSize) {
                if (nameSplit[i].trim().isNotEmpty()) {
                    nameInitials += (nameSplit[i][0])
                        .uppercaseChar()
                }
            }

            val colorCode = if (!color.isNullOrEmpty()) Color.parseColor(color) else colorProvider.getRandomColor()
            val drawer = TextDrawable.builder().beginConfig()
            drawer.fontSize(40)
            drawer.width(100)
            drawer.height(100)

            setImageDrawable(
                drawer.endConfig().buildRect(nameInitials, colorCode)
            )
        } catch (tex: Exception) {
            tex.printStackTrace()
            val drawer = TextDrawable.builder().beginConfig()
            drawer.fontSize(40)
            drawer.width(100)
            drawer.height(100)

            setImageDrawable(
                drawer.endConfig().buildRect("", Color.parseColor("#42a5f5"))
            )
        }
    }
}

// for rect avatar

fun ImageView.setAvatarRect(url: String?, name: String?, color: String?) {
    // Follows the same flow as setAvatar, except that the rect built on success has a different
    // size and the catch branch prints no stack trace.
    if (!url.isNullOrEmpty()) {
        ImageLoader.loadMedium(url, this)
    } else {
        try {
            val nameSplit =
                name?.split(" ".toRegex())!!.dropLastWhile { it.isEmpty() }.toTypedArray()
            val initialSize = min(2, nameSplit.size)
            var nameInitials = ""
            for (i in 0 until initialSize) {
                if (nameSplit[i].trim().isNotEmpty()) {
                    nameInitials += (nameSplit[i][0])
                        .uppercaseChar()
                }
            }

            val colorCode = if (!color.isNullOrEmpty()) Color.parseColor(color) else colorProvider.getRandomColor()
            val drawer = TextDrawable.builder().beginConfig()
            drawer.fontSize(40)
            // Unlike setAvatar, width and height get 350 and 200 here; the catch branch below still
            // uses 100 and 100.
            drawer.width(350)
            drawer.height(200)
            setImageDrawable(
                drawer.endConfig().buildRect(nameInitials, colorCode)
            )
        } catch (tex: Exception) {
            val drawer = TextDrawable.builder().beginConfig()
            drawer.fontSize(40)
            drawer.width(100)
            drawer.height(100)
            setImageDrawable(
                drawer.endConfig().buildRect("", Color.parseColor("#42a5f5"))
                     )
        }
    }
}
