package mobi.calrono.app.systemapps.projectsandtasks

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import kotlin.math.abs
import kotlin.math.sqrt

class SliderLayoutManager(context: Context) : LinearLayoutManager(context) {

    private var onItemSelectedListener: OnItemSelectedListener? = null

    private lateinit var recyclerView: RecyclerView

    private var snapHelper: LinearSnapHelper? = null

    init {
        setOrientation(0)
    }

    /**
     * Horizontal midpoint of the RecyclerView in its own coordinates, e.g. left 0 and right
     * 1080 give 540.
     */
    private val centerX: Int
        get() = recyclerView.run { (right - left) / 2 }

    /**
     * Enlarge the center item and shrink others
     */
    private fun updateItemScales() {
        val parentCenter = width / 2f

        for (i in 0 until childCount) {

            // A null child ends the pass, leaving any later children at their previous scale.
            val itemView = getChildAt(i) ?: return

            val startOffset = getDecoratedLeft(itemView)
            val endOffset = getDecoratedRight(itemView)
            val childCenter = (startOffset + endOffset) / 2f
            val distanceToCenter = abs(parentCenter - childCenter)

            // Scale is 1 - 0.66 * sqrt(distance / width). A centred child gets 1. At a distance of
            // half of the width it gets about 0.53, and at a distance equal to the width it gets 0.34.
            val scale = (1f - (sqrt((distanceToCenter / width).toDouble())).toFloat() * .66f)

            itemView.scaleX = scale
            itemView.scaleY = scale
        }
    }

    override fun scrollHorizontallyBy(
        dx: Int,
        recycler: RecyclerView.Recycler?,
        state: RecyclerView.State?
    ): Int {

        // Scrolling is accepted only while the orientation is horizontal; otherwise 0 pixels are
        // consumed. Scales are refreshed after each accepted scroll.
        if (orientation == HORIZONTAL) {
            val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
            updateItemScales()
            return scrolled
        }

        return 0
    }


    override fun onAttachedToWindow(view: RecyclerView?) {
        super.onAttachedToWindow(view)

        // recyclerView is lateinit and set only here; centerX and the idle-state selection throw
        // if used before this call.
        recyclerView = view!!
        snapHelper = LinearSnapHelper()
        snapHelper?.attachToRecyclerView(recyclerView)
    }


    override fun onDetachedFromWindow(view: RecyclerView?, recycler: RecyclerView.Recycler?) {
        super.onDetachedFromWindow(view, recycler)
        snapHelper?.attachToRecyclerView(null)
    }


    fun setOnItemSelectedListener(listener: OnItemSelectedListener?) {
        this.onItemSelectedListener = listener
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)
        // Rescaling after each layout sizes the items correctly before any scroll happens.
        updateItemScales()
    }


    // Once scrolling stops, reports the position of the child closest to the center
    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)

        if (state == RecyclerView.SCROLL_STATE_IDLE) {

            val viewCenterX = centerX
            // Starting at the full width means a child counts only if its centre is less than one
            // width away. With no such child, -1 is reported.
            var newSelected = -1
            var scrollDistance = recyclerView.width

            for (i in 0 until recyclerView.childCount) {
                val child = recyclerView.getChildAt(i)
                val childCenterX = getDecoratedLeft(child) + (getDecoratedRight(child) - getDecoratedLeft(child)) / 2
                val newDistance = abs((childCenterX - viewCenterX))

                if (newDistance < scrollDistance) {
                    newSelected = recyclerView.getChildLayoutPosition(child)
                    scrollDistance = newDistance
                }
            }

            onItemSelectedListener?.onItemSelected(newSelected)

        }
    }

    interface OnItemSelectedListener {
        fun onItemSelected(layoutPosition: Int)
    }
}
