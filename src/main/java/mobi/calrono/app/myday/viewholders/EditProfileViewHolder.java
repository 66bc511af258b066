/*
 * Shows a profile-completion card in My Day for the first profile in the model, with avatar,
 * percent text and progress bar. bind keeps that profile in a field and wires the buttons. The
 * complete button forwards to the row's own click, which opens the profile editor. The close
 * button records today's date for the account and asks the adapter callback to drop the row.
 */
package mobi.calrono.app.myday.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.models.UserProfileModel;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayEditProfileModel;
import mobi.calrono.app.myday.utils.AvatarUtils;
import mobi.calrono.appsv2.UpdateUserProfileActivity;

import org.json.JSONObject;

public class EditProfileViewHolder extends BaseViewHolder {

    UserProfileModel userProfile;
    MyDayEditProfileModel editProfileModel;
    JSONObject userData;
    CalronoMyDayFragment fragment;
    MyDayAdapter callback;

    Button completeButton;
    ImageView closeButton, profileImage;
    ProgressBar progressBar;

    TextView percentText;

    public EditProfileViewHolder(View itemView, JSONObject userData, CalronoMyDayFragment fragment, MyDayAdapter callback) {
        super(itemView);
        this.userData = userData;
        this.fragment = fragment;
        this.callback = callback;

        completeButton = itemView.findViewById(R.id.complete);
        closeButton = itemView.findViewById(R.id.close);
        CardView card = itemView.findViewById(R.id.card);
        progressBar = itemView.findViewById(R.id.progress);
        profileImage = itemView.findViewById(R.id.image);
        percentText = itemView.findViewById(R.id.percent);


    }

    /**
     * Today's date as day-month-year in the US locale; onCloseClicked stores it in this form.
     */
    private String getDateStamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        return sdf.format(new Date());
    }

    /**
     * The cache key joins a fixed prefix with the account id, so account "a1" gives
     * "myday_profile_updated_date_a1". A null id makes the key end in "null". The model is then
     * removed through the adapter callback.
     */
    private void onCloseClicked(MyDayBaseModel myDayModel, View v) {
        CacheStore.put(fragment.getActivity(), "myday_profile_updated_date_" + getAccountId(), getDateStamp());
        callback.removeModel(myDayModel);
    }

    public String getAccountId() {
        String accountId = null;
        if (userData != null) {
            accountId = userData.optString("accountId");
        }

        return accountId;
    }

    @Override
    public void bind(MyDayBaseModel myDayBaseModel) {
        editProfileModel = (MyDayEditProfileModel) myDayBaseModel;
        // Needs at least one result; an empty list throws IndexOutOfBoundsException here.
        userProfile = editProfileModel.results.get(0);
        int percentage = userProfile.getCompletion_percentage();

        AvatarUtils.setAvatar(profileImage, userProfile.getProfile_pic_thumbnail(), editProfileModel.results.get(0).getName(), userProfile.getPic_color());

        // A completion of 75 shows "75%" and sets the bar's progress to 75.
        percentText.setText(percentage + "%");
        progressBar.setProgress(percentage);

        closeButton.setOnClickListener(view -> onCloseClicked(myDayBaseModel, view));

        // Passes the tap to the row's click listener set below, so both taps open the same editor.
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemView.performClick();

            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the userProfile field at tap time, so it uses the profile from the latest
                // bind.
                Intent intent = new Intent(v.getContext(), UpdateUserProfileActivity.class);
                intent.putExtra("userId", userProfile.getId());
                intent.putExtra("is_from_myday", true);
                v.getContext().startActivity(intent);
            }
        });
    }
}
