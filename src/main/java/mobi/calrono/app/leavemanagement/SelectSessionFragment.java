/*
 * Lets the user pick full day, first half or second half for a leave date and reports the choice
 * to a target fragment. onViewCreated reads the arguments, shows the date and calls
 * setupInitialSelection, which decides which options get click listeners and dims the rest. It
 * then highlights the current session through updateSessionSelection. A tapped option restyles all
 * three so only it looks selected. Half a second later it calls the target's onActivityResult with
 * a sessionType extra and then ApplyLeaveActivity.finishSelection. Options left without a listener
 * do nothing when tapped.
 */
package mobi.calrono.app.leavemanagement;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.R;

public class SelectSessionFragment extends Fragment {
    TextView fullDayText;
    TextView firstHalfText;
    TextView secondHalfText;
    TextView selectedDateText;
    ImageView firstHalfImage;
    ImageView secondHalfImage;
    ImageView firstHalfBackground;
    ImageView secondHalfBackground;


    private String selectedDate;
    Fragment targetFragment;
    /**
     * Passed back unchanged in onActivityResult, so the target can tell which request this result
     * answers.
     */
    int requestCode;
    /**
     * True when picking the from session and false for the to session. It decides the toolbar
     * title, which of the activity's sessions is highlighted and which options get listeners.
     */
    boolean fromButton;
    boolean isSameDate;
    /**
     * When "first" or "second", only the opposite half is offered for selection.
     */
    private String halfLeaveSession;
    ApplyLeaveActivity applyLeaveActivity;

    public SelectSessionFragment() {
        // Required empty public constructor
    }


    /**
     * The first-half tap target is its background image, not its text. The result and
     * finishSelection run 500 ms after the restyle, so the highlight shows first; with no target
     * fragment, a tap only restyles.
     */
    private void bindFirstHalfListener() {

        firstHalfBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                styleSession(false, secondHalfText, secondHalfImage);
                styleSession(false, fullDayText, null);
                styleSession(true, firstHalfText, firstHalfImage);

                if (targetFragment != null) {
                    //return result to fragment
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra("sessionType", "FIRSTHALF");
                            targetFragment.onActivityResult(requestCode, Activity.RESULT_OK, intent);
                            applyLeaveActivity.finishSelection();
                        }
                    }, 500);


                }
            }
        });
    }

    /**
     * Unlike the half options, the full-day tap target is the text itself; it returns "FULLDAY".
     */
    private void bindFullDayListener() {


        fullDayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                styleSession(false, secondHalfText, secondHalfImage);
                styleSession(true, fullDayText, null);
                styleSession(false, firstHalfText, firstHalfImage);

                if (targetFragment != null) {
                    //return result to fragment
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra("sessionType", "FULLDAY");
                            targetFragment.onActivityResult(requestCode, Activity.RESULT_OK, intent);
                            applyLeaveActivity.finishSelection();
                        }
                    }, 500);

                }
            }
        });

    }


    /**
     * Same flow as the first half, returning "SECONDHALF" through the second-half background
     * image.
     */
    private void bindSecondHalfListener() {


        secondHalfBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                styleSession(true, secondHalfText, secondHalfImage);
                styleSession(false, fullDayText, null);
                styleSession(false, firstHalfText, firstHalfImage);

                if (targetFragment != null) {
                    //return result to fragment
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra("sessionType", "SECONDHALF");
                            targetFragment.onActivityResult(requestCode, Activity.RESULT_OK, intent);
                            applyLeaveActivity.finishSelection();

                        }
                    }, 500);

                }
            }
        });
    }


    private void setSelectedDate(String date) {

        selectedDateText.setText(date);

    }


    /**
     * After 50 ms, sets the drawable's alpha to 100 out of 255; a null drawable is skipped.
     * getView() must be non-null when this is called.
     */
    private void dimBackground(final Drawable drawable) {
        //delay animation
        if (drawable != null) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawable.setAlpha(100);
                }
            }, 50);

        }
    }

    /**
     * After 50 ms, sets the image's alpha to 150 out of 255; a null image is skipped.
     */
    private void dimImage(final ImageView image) {
        //delay animation
        if (image != null) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    image.setAlpha(150);
                }
            }, 50);

        }
    }


    /**
     * "full", "first" or "second" highlights exactly that option and clears the other two, ""
     * clears all three, and any other value changes nothing. A null argument throws on equals.
     */
    private void updateSessionSelection(String sessionToSelect) {

        if (sessionToSelect.equals("full")) {
            styleSession(true, fullDayText, null);
            styleSession(false, firstHalfText, firstHalfImage);
            styleSession(false, secondHalfText, secondHalfImage);
        }

        if (sessionToSelect.equals("first")) {
            styleSession(false, fullDayText, null);
            styleSession(true, firstHalfText, firstHalfImage);
            styleSession(false, secondHalfText, secondHalfImage);
        }

        if (sessionToSelect.equals("second")) {
            styleSession(false, fullDayText, null);
            styleSession(false, firstHalfText, firstHalfImage);
            styleSession(true, secondHalfText, secondHalfImage);
        }

        if (sessionToSelect.equals("")) {
            styleSession(false, fullDayText, null);
            styleSession(false, firstHalfText, firstHalfImage);
            styleSession(false, secondHalfText, secondHalfImage);

        }
    }

    /**
     * A null image marks the full-day option, which is styled by swapping its text background
     * drawable. The half options keep their background and tint their image with SRC_IN, so the
     * image shape takes the colour. Selected text uses R.color.whit; unselected text uses
     * R.color.session_text.
     */
    private void styleSession(boolean isSelected, TextView textView, ImageView imageView) {
        if (imageView == null) {
            if (isSelected) {
                textView.setBackgroundResource(R.drawable.calender_selected_session_border_view);
                textView.setTextColor(getResources().getColor(R.color.whit));

            } else {
                textView.setBackgroundResource(R.drawable.calender_half_session_border_view);
                textView.setTextColor(getResources().getColor(R.color.session_text));

            }
        } else {
            if (isSelected && imageView != null && textView != null) {
                imageView.setColorFilter(getResources().getColor(R.color.calendar_blue), PorterDuff.Mode.SRC_IN);
                textView.setTextColor(getResources().getColor(R.color.whit));
            } else if (!isSelected && imageView != null && textView != null) {
                imageView.setColorFilter(getResources().getColor(R.color.leave_session), PorterDuff.Mode.SRC_IN);
                textView.setTextColor(getResources().getColor(R.color.session_text));

            }
        }

    }


    /**
     * Each option that gets no listener stays inert, and most inert options are dimmed so they
     * look disabled.
     */
    private void setupInitialSelection(String initialSelection) {

        if (initialSelection != null) {
            // An existing "first" half leaves only the second half clickable and dims the first;
            // "second" does the reverse. The full-day option is dimmed and never bound in this
            // branch, and the return skips the rules below. Any other non-null value binds
            // nothing.
            if (initialSelection.equals("first")) {
                bindSecondHalfListener();
                dimImage(firstHalfImage);
                dimBackground(firstHalfBackground.getBackground());
            } else if (initialSelection.equals("second")) {
                bindFirstHalfListener();
                dimImage(secondHalfImage);
                dimBackground(secondHalfBackground.getBackground());
            }

            fullDayText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fullDayText.getBackground().setAlpha(100);
                }
            }, 50);
            return;
        }


        // Picking the from session offers all three options and dims none.
        if (fromButton) {
            bindFullDayListener();
            bindFirstHalfListener();
            bindSecondHalfListener();

        } else if (!fromButton && isSameDate) {
            // Same date, to session: a "full" from session leaves only full day; "second" dims
            // first half and full day and leaves only the second half. Any other from session
            // binds nothing.
            if ("full".equals(applyLeaveActivity.getFromSession())) {

                dimImage(firstHalfImage);
                dimBackground(firstHalfBackground.getBackground());
                dimImage(secondHalfImage);
                dimBackground(secondHalfBackground.getBackground());
                bindFullDayListener();
            } else if ("second".equals(applyLeaveActivity.getFromSession())) {
                dimImage(firstHalfImage);
                dimBackground(firstHalfBackground.getBackground());
                fullDayText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fullDayText.getBackground().setAlpha(100);
                    }
                }, 50);

                bindSecondHalfListener();


            }
        } else if (!fromButton && !isSameDate) {

            // Different date, to session: first half and full day are offered, and the second half
            // is dimmed.
            bindFirstHalfListener();
            bindFullDayListener();
            dimBackground(secondHalfBackground.getBackground());
            dimImage(secondHalfImage);

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_select_session, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        fullDayText = (TextView) view.findViewById(R.id.txt_fullDay);
        firstHalfText = (TextView) view.findViewById(R.id.tvFirstHalf);
        secondHalfText = (TextView) view.findViewById(R.id.tvSecondHalf);
        selectedDateText = (TextView) view.findViewById(R.id.txt_selectedDate);
        firstHalfImage = (ImageView) view.findViewById(R.id.img_FirstHalf);
        secondHalfImage = (ImageView) view.findViewById(R.id.img_SecondHalf);
        firstHalfBackground = (ImageView) view.findViewById(R.id.img_firstHalf_bg);
        secondHalfBackground = (ImageView) view.findViewById(R.id.img_secondHalf_bg);

        targetFragment = getTargetFragment();
        applyLeaveActivity = (ApplyLeaveActivity) getActivity();
        // getArguments() must be non-null. A missing int reads as 0, a missing boolean as false
        // and a missing string as null.
        requestCode = getArguments().getInt("RequestCode");
        fromButton = getArguments().getBoolean("from_btn");
        isSameDate = getArguments().getBoolean("is_same_date");
        halfLeaveSession = getArguments().getString("halfLeaveSession");
        selectedDate = getArguments().getString("selected_date");
        setSelectedDate(selectedDate);
        // Relies on fromButton, isSameDate and applyLeaveActivity set above, so it must run after
        // the arguments are read.
        setupInitialSelection(halfLeaveSession);

        if (fromButton) {
            applyLeaveActivity.setToolbarTitle(getString(R.string.select_from_session));
            // With no half session, the activity's current from session is highlighted. Otherwise
            // the opposite half is highlighted, matching the only half bound in
            // setupInitialSelection.
            if (halfLeaveSession == null) {
                updateSessionSelection(applyLeaveActivity.getFromSession());
            } else {
                if (halfLeaveSession.equals("first")) {
                    updateSessionSelection("second");
                } else if (halfLeaveSession.equals("second")) {
                    updateSessionSelection("first");
                }
            }
        } else {
            applyLeaveActivity.setToolbarTitle(getString(R.string.select_to_session));
            if (halfLeaveSession == null) {
                // Same as the from side, but a half session other than "first" or "second" is
                // passed straight through, so "full" highlights full day.
                updateSessionSelection(applyLeaveActivity.getToSession());
            } else {
                if (halfLeaveSession.equals("first")) {
                    updateSessionSelection("second");
                } else if (halfLeaveSession.equals("second")) {
                    updateSessionSelection("first");
                } else {
                    updateSessionSelection(halfLeaveSession);
                }
            }
        }
    }

}
