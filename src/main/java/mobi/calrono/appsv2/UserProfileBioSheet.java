/*
 * Bottom-sheet dialog for editing a user's profile bio. The user id and starting bio travel in the
 * arguments bundle and are read in onCreate. The text box shows the bio with a live character
 * count. Save works only when the network is available: it posts the trimmed bio to the profile
 * endpoint on a background task and closes the sheet at once. When the server answers HTTP 200
 * with success true, the callback writes the user id and bio into the local database through
 * FeedDao. Cancel hides the keyboard and closes without saving.
 */
package mobi.calrono.appsv2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.net.HttpURLConnection;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.room.dao.FeedDao;

import org.json.JSONObject;

public class UserProfileBioSheet extends BottomSheetDialogFragment {

    /**
     * Shows the current length of the bio text and is updated by countWatcher.
     */
    TextView countView;
    String userId;
    String bio;
    InputMethodManager inputMethodManager;
    Button saveButton ;
    Button cancelButton;
    EditText bioEditText;

    /**
     * Needed so the system can recreate the fragment; the values then come back from the saved
     * arguments.
     */
    public UserProfileBioSheet() {
    }

    /**
     * Stores the values in arguments rather than fields so they survive recreation through the
     * no-argument constructor.
     */
    UserProfileBioSheet(String userId, String bio) {
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putString("bio", bio);
        setArguments(args);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        Dialog dialog = getDialog();
        // Runs after the sheet is shown, when its height is known.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) bottomSheet.getParent();
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                // A peek height equal to the sheet's full height makes it open showing the whole
                // sheet.
                behavior.setPeekHeight(bottomSheet.getHeight());
                // Requests a new layout so the new peek height takes effect.
                coordinatorLayout.getParent().requestLayout();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments set by the two-argument constructor.
        userId = getArguments().getString("userId");
        bio = getArguments().getString("bio");
        // 0 is DialogFragment.STYLE_NORMAL, so only the theme changes.
        setStyle(0, R.style.RoundedCornerBottomSheetDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.user_profile_bio_bottomsheet, container, false);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Resize mode shrinks the window above the keyboard so the sheet stays visible while
        // typing.
        if(getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        bioEditText = v.findViewById(R.id.et_bio);
        countView = v.findViewById(R.id.tv_count);
        // Added before setText so the starting bio's length shows at once.
        bioEditText.addTextChangedListener(countWatcher);

        bioEditText.setText(bio);
        // Places the cursor after the existing text.
        bioEditText.setSelection(bioEditText.getText().length());

        inputMethodManager.showSoftInput(bioEditText, InputMethodManager.SHOW_IMPLICIT);
        bioEditText.requestFocus();

        saveButton = v.findViewById(R.id.btn_save);
        cancelButton = v.findViewById(R.id.btn_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
                dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An offline tap only shows a toast and keeps the sheet open with the text intact.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    saveBio(v);
                } else {
                    //offline toast
                    Toast.makeText(getActivity(), R.string.no_connectivity, Toast.LENGTH_SHORT).show();
                }
            }
        });


        return v;
    }

    /**
     * Sends the request and dismisses without waiting for the reply; the callback acts only on a
     * successful answer and does nothing otherwise.
     */
    private void saveBio(View view) {

        // Overwrites the field, so the callback later stores the same trimmed text that was sent.
        bio = bioEditText.getText().toString().trim();

        String url = AppConstants.BASE_URL + "feeds/my-profile/";
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();

        CalronoHelper.putSafe(data,"bio",bio);

        CalronoHelper.putSafe(request, "url", url);
        // The request object carries both the url and the data payload for HttpRequestTask.
        CalronoHelper.putSafe(request, "data", data);

        PostCallback pc =  new PostCallback() {
            @Override
            public void onResult(String result, int responseCode) {

                // Any other status, a null body or a success value that is not true leaves the
                // local database unchanged.
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    if (result != null) {

                        JSONObject response = CalronoHelper.parseJson(result);

                        if(response.optBoolean("success")) {
                            FeedDao feedDao = CalronoDBTools.getInstance(getContext()).getEventDao();
                            feedDao.markChannelsRead(userId, bio);
                        }
                    }
                }
            }
        };

        HttpRequestTask httpRequestTask = new HttpRequestTask(getContext(),
                pc, 2);

        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them.
        httpRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

        // Hides the keyboard before dismissing, using the save button's window token.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);

        dismiss();
    }

    /**
     * Created with the fragment, so it exists before onCreateView attaches it.
     */
    private final TextWatcher countWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            // Counts every character of the current text, including spaces.
            countView.setText(String.valueOf(s.length()));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
