/*
 * Shows a like or unlike icon according to the liked flag passed to setLiked, loading each
 * drawable from resources on every call.
 */
package mobi.calrono.app.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import mobi.calrono.app.R

class LikeImageView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {
    fun setLiked(liked: Boolean) {
        setImageDrawable(if (liked) ContextCompat.getDrawable(context, R.drawable.ic_unlike_icon) else ContextCompat.getDrawable(context, R.drawable.ic_like_icon))
    }
}
