package mobi.calrono.app.myday.utils

import android.graphics.Color
import android.widget.ImageView
import kotlin.math.min
import mobi.calrono.app.util.ImageLoader

private val colorProvider: f.a.a.b.a = f.a.a.b.a.c!!

/**
 * A non-empty url is loaded as an image; otherwise an avatar of up to two initials is drawn.
 */
fun ImageView.setAvatar(url: String?, name: String?, color: String?) {
    if (!url.isNullOrEmpty()) {
        ImageLoader.loadMedium(url, this)
    } else {
        try {
            // A null name throws at the `!!`, so the catch branch draws a blank avatar. Splitting
            // on single spaces leaves empty pieces between doubled spaces; only trailing ones are
            // dropped.
            val nameSplit =
                name?.split(" ".toRegex())!!.dropLastWhile { it.isEmpty() }.toTypedArray()
            val initialSize = min(2, nameSplit.size)
            var nameInitials = ""
            for (i in 0 until initialSize) {
                // Empty pieces add no letter, so "ada  lovelace" gives just "A": its first two
                // pieces are "ada" and "".
                if (nameSplit[i].trim().isNotEmpty()) {
                    nameInitials += (nameSplit[i][0])
                        .uppercaseChar()
                }
            }

            // Color.parseColor throws IllegalArgumentException on an unparseable value, which also
            // ends in the fallback.
            val colorCode = if (!color.isNullOrEmpty()) Color.parseColor(color) else colorProvider.b()
            val drawer = f.a.a.a.a().e()
            drawer.d(40)
            drawer.c(100)
            drawer.f(100)

            setImageDrawable(
                drawer.b().a(nameInitials, colorCode)
            )
        } catch (tex: Exception) {
            tex.printStackTrace()
            val drawer = f.a.a.a.a().e()
            drawer.d(40)
            drawer.c(100)
            drawer.f(100)

            setImageDrawable(
                drawer.b().a("", Color.parseColor("#42a5f5"))
            )
        }
    }
}

// for rect avatar

fun ImageView.setAvatarRect(url: String?, name: String?, color: String?) {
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

            val colorCode = if (!color.isNullOrEmpty()) Color.parseColor(color) else colorProvider.b()
            val drawer = f.a.a.a.a().e()
            drawer.d(40)
            // Unlike setAvatar, c and f get 350 and 200 here; the catch branch below still uses
            // 100 and 100.
            drawer.c(350)
            drawer.f(200)
            setImageDrawable(
                drawer.b().a(nameInitials, colorCode)
            )
        } catch (tex: Exception) {
            val drawer = f.a.a.a.a().e()
            drawer.d(40)
            drawer.c(100)
            drawer.f(100)
            setImageDrawable(
                drawer.b().a("", Color.parseColor("#42a5f5"))
                     )
        }
    }
}
