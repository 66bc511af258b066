/*
 * Bottom-sheet dialog that asks for a mandatory rejection reason. Confirm refuses blank input with
 * a toast; otherwise it writes the text as "comment" into the report at index 0 of the
 * WorkflowActivity's pageStack, where openEditor places it, hides the keyboard, dismisses the
 * dialog and notifies the target fragment with request code 104. Cancel only hides the keyboard
 * and dismisses.
 */
package mobi.calrono.appsv2.claims;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.WorkflowActivity;

import org.json.JSONObject;

public class RejectReasonDialog extends BottomSheetDialogFragment {

    EditText commentInput;
    Button confirmButton, cancelButton;

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);

        // Touching outside the sheet does not close it, so the user has to confirm or cancel.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.DialogStyle);
        // Forces the keyboard visible and resizes the host activity's window so the comment box
        // stays above the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.claims_comment_box, container, false);

        commentInput = view.findViewById(R.id.et_comment);
        cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                dismiss();

            }
        });
        confirmButton = view.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String commentText = commentInput.getText().toString();
                // Input that CalronoHelper.trimToNull turns into null is refused and the dialog
                // stays open.
                if(CalronoHelper.trimToNull(commentText)== null){
                    Toast.makeText(getContext(), "Kindly input the Rejection Reason. It is mandatory.", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (getActivity() != null && getActivity() instanceof WorkflowActivity) {
                    WorkflowActivity activity = (WorkflowActivity) getActivity();
                    // Changes the report object held in pageStack directly rather than passing a
                    // copy.
                    JSONObject report = (JSONObject) activity.pageStack.get(0);
                    CalronoHelper.putSafe(report,"comment",commentText);

                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                dismiss();
                // The target fragment must be set by whoever shows this dialog; the result carries
                // no Intent, so the comment travels only through the report in pageStack.
                getTargetFragment().onActivityResult(104, Activity.RESULT_OK, null);
            }
        });

        return view;
    }



}
