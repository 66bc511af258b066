/*
 * Bottom sheet offering two ways to add a contact, plus a cancel button, and it reports the pick
 * to the fragment that opened it. Each button waits 400 ms before acting. The two add buttons call
 * addItem on the target fragment with true or false and then close the sheet.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import mobi.calrono.app.R;

public class NewCustomerOptionsSheet extends BottomSheetDialogFragment {

    private TextView apiButton,manualButton,cancelButton;
    /**
     * Set by the first add tap so that repeated taps during the 400 ms wait cannot call addItem
     * twice. It is never reset, since the sheet is dismissed right after.
     */
    private boolean choiceMade;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_customer_options, container, false);

        apiButton = (TextView)view.findViewById(R.id.api);
        manualButton = (TextView)view.findViewById(R.id.manual);
        cancelButton = (TextView)view.findViewById(R.id.cancel);

        apiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (choiceMade) return;
                choiceMade = true;
                apiButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ContactListFragment)getTargetFragment()).addItem(true);
                        dismiss();
                    }
                },400);
            }
        });

        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (choiceMade) return;
                choiceMade = true;
                manualButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ContactListFragment)getTargetFragment()).addItem(false);
                        dismiss();
                    }
                },400);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel only closes the sheet after the same 400 ms delay and does not notify the
                // target fragment.
                cancelButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                },400);
            }
        });

        return view;
    }

}
