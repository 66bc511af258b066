/*
 * Forwards DatePicker date changes to a ProjectTaskForm, passing along the two TextViews, the date
 * format and the timestamp fixed when the listener was built.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.widget.TextView;

/**
 * Passes each DatePicker change to handler.onStartDateChanged, along with the views, format and
 * timestamp captured here. month is zero-based.
 */
public final class DueDateChangeListener implements android.widget.DatePicker.OnDateChangedListener {
   public final ProjectTaskForm handler;
   public final TextView dateText;
   public final java.text.SimpleDateFormat dateFormat;
   public final Long timestamp;
   public final TextView dueText;

   /**
    * Every value is final, so a picker that needs other views or a different timestamp needs a new
    * listener.
    */
   public DueDateChangeListener(final ProjectTaskForm handler, final TextView dateText, final java.text.SimpleDateFormat dateFormat,final Long timestamp,final TextView dueText) {
      this.handler = handler;
      this.dateText = dateText;
      this.dateFormat = dateFormat;
      this.timestamp = timestamp;
      this.dueText = dueText;
   }


   @Override
   public final void onDateChanged(final android.widget.DatePicker datePicker, final int year, final int month, final int dayOfMonth) {
      (this.handler).onStartDateChanged(this.dateText, this.dateFormat, this.timestamp, this.dueText, datePicker, year, month, dayOfMonth);
   }
}
