/*
 * Shows a set of times as tappable items and keeps the chosen ones in selectedTimes, which starts
 * from the optional constructor list. setTimeSlots replaces the shown times but leaves
 * selectedTimes as it is, so a chosen time stays chosen if it is shown again. A tap adds or
 * removes the row's time and refreshes that row, and bindTime then picks the selected or
 * unselected style from selectedTimes.
 */
package mobi.calrono.app.resourcemanagement.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import mobi.calrono.app.R

class TimeSlotAdapter(
  list: ArrayList<LocalTime>?,
) : RecyclerView.Adapter<TimeSlotAdapter.TimeViewHolder>() {

  private val timeSlots = mutableListOf<LocalTime>()
  /**
   * This list can hold times that are not in timeSlots. LocalTime compares by value, so contains
   * matches equal times even when they are different instances.
   */
  val selectedTimes = mutableListOf<LocalTime>()

  init {
    list?.let { selectedTimes.addAll(it) }
  }

  private fun setSelectedStyle(view: TextView, context: Context) {
    view.background = ContextCompat.getDrawable(context, R.drawable.time_slot_selected_background)
    view.setTextColor(ContextCompat.getColor(context, R.color.pure_white))
  }

  private fun setUnselectedStyle(view: TextView, context: Context) {
    view.background = ContextCompat.getDrawable(context, R.drawable.tags_bg_rounded)
    view.setTextColor(ContextCompat.getColor(context, R.color.def_text_color))
  }

  override fun getItemCount(): Int {
    return timeSlots.size
  }

  override fun onBindViewHolder(holder: TimeViewHolder, position: Int) {
    holder.bindTime(timeSlots[position])

    holder.rootView.setOnClickListener {
      // The tap changes only the selection list. notifyItemChanged rebinds the row, and bindTime
      // restyles it.
      if (selectedTimes.contains(timeSlots[position])) {
        selectedTimes.remove(timeSlots[position])
      } else {
        selectedTimes.add(timeSlots[position])
      }

      // Notify change to update UI
      notifyItemChanged(position)
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeViewHolder {
    val view =
      LayoutInflater.from(parent.context).inflate(R.layout.time_select_item, parent, false)
    return TimeViewHolder(view)
  }

  fun setTimeSlots(slots: List<LocalTime>) {
    timeSlots.clear()
    timeSlots.addAll(slots)
    notifyDataSetChanged()
  }

  inner class TimeViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
    private val timeTextView: TextView = rootView.findViewById(R.id.timeTextView)!!
    private val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("hh:mm a")

    fun bindTime(time: LocalTime) {
      val formattedTime = timeFormatter.format(time)
      // The lowercasing uses the device's default locale.
      timeTextView.text = formattedTime.lowercase(Locale.getDefault())

      val context = rootView.context
      if (selectedTimes.contains(time)) {
        setSelectedStyle(timeTextView, context)
      } else {
        setUnselectedStyle(timeTextView, context)
      }
    }
  }
}
