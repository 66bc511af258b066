/*
 * A dialog that shows a date picker and a time picker, seeded from the Calendar given to the
 * constructor when the dialog is first created. Callers read the chosen day back as a Date or as a
 * string in a format they supply. Both paths build the same day-month-year string and parse it
 * with dateFormat. Views are looked up in onCreate, so the view fields stay null until the dialog
 * has been shown once.
 */
package mobi.calrono.app.converters;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.util.TransitionUtil;

public class DateTimePickerDialog extends Dialog {

	/**
	 * Source of the initial date and time, read only in onCreate, so changing it after the first
	 * show does not move the pickers.
	 */
	private Calendar calendar = null;
	// -1 means no minimum date is set
	long minDate = -1L;
	public DatePicker datePicker;
	TimePicker timePicker;
	public TextView titleView, timeTitleView, cancelView;
	private final Activity activity;
	/**
	 * When true, the Back key also finishes the host activity; see onKeyDown.
	 */
	private final boolean dismissable;
	/**
	 * Parses the string built from the picker, where day and month are not zero-padded; this
	 * pattern still accepts them.
	 */
	public SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
	public DateTimePickerDialog(Activity activity, Calendar calendar, boolean dismissable) {
		super(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
		this.activity = activity;
		this.calendar = calendar;
		this.dismissable = dismissable;
		
	}

	/**
	 * Builds "day-month-year" from the picker, adding 1 because DatePicker months start at 0: day
	 * 5, month index 2 and year Y give "5-3-Y". Returns null if parsing fails. clearFocus comes
	 * first so text still being edited in the picker is committed before it is read.
	 */
	public Date getSelectedDate() {
		String dateStr;
		datePicker.clearFocus();
        dateStr = datePicker.getDayOfMonth() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getYear();
		Date date = null;
		try {
			date = dateFormat.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
		
	}

	/**
	 * Uses the same day-month-year string as getSelectedDate, parses it with dateFormat and
	 * renders it with the caller's format. Returns null on a parse error, and unlike
	 * getSelectedDate it does not clear focus first.
	 */
	public String formatSelectedDate(SimpleDateFormat format) {
		String dateStr;
		dateStr = datePicker.getDayOfMonth() + "-" + (datePicker.getMonth() + 1) + "-" + datePicker.getYear() ;
		String date = null;
	
		try {
			date = format.format(dateFormat.parse(dateStr));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	public void setTitleClickListener(View.OnClickListener listener) {
		titleView.setOnClickListener(listener);
	}

	public void showDateOnly() {
		// show() must come first: on the first showing it runs onCreate, which assigns timePicker
		// and timeTitleView, so hiding them earlier would dereference null fields.
		show();
		timePicker.setVisibility(View.GONE);
		timeTitleView.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set after the title feature is requested, because window features must be requested
		// before content is added; setLayout then makes the dialog span the screen width with its
		// height wrapping the content.
		setContentView(R.layout.date_time_picker);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		datePicker = (DatePicker) findViewById(R.id.datePicker1);
	    timePicker = (TimePicker) findViewById(R.id.timePicker1);
	    titleView = (TextView) findViewById(R.id.title);
		TextView dateTitleView = (TextView) findViewById(R.id.dateTitle);
		timeTitleView = (TextView) findViewById(R.id.timeTitle);
		cancelView = (TextView) findViewById(R.id.cancel);
		RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.header);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

		// Seeds both pickers from calendar; Calendar.MONTH is already zero-based, as DatePicker
		// expects.
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
	    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	    try {
	    	// minDate is applied only here in onCreate, so a value set after the first show is not
	    	// used. Any exception from setMinDate is logged and the dialog still opens.
	    	if(minDate != -1L) {
		    	datePicker.setMinDate(minDate);
		    }
        } catch (Exception e) {
            e.printStackTrace();
        }
	    // Cancel only dismisses the dialog; no selection is passed back.
	    cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialog.this.dismiss();
            }
        });

	}


	@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With dismissable set, Back finishes the host activity and applies
		// TransitionUtil.fadeInSlideRight. The event still goes to the superclass, so the dialog's
		// own Back handling runs as well.
		if(dismissable) {
			switch(keyCode){
				case(KeyEvent.KEYCODE_BACK):
					activity.finish();
					TransitionUtil.fadeInSlideRight(activity);
					break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


}
