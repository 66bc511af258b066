/*
 * Shows up to five reimbursement claims in fixed slots of one row, each with avatar, name, card
 * count, total amount and a status mark. bind walks the model's reports JSON array, filling slot i
 * from report i through bindClaimItem and hiding unused slots with hideClaimItem. Tapping the
 * title opens the field display screen for the whole reimbursement app. Tapping a slot opens that
 * claim's details through the fragment, so the result comes back to the fragment. The
 * reimbursement field is set only in bind, so the title's click handler depends on bind having run
 * first.
 */
package mobi.calrono.app.myday.viewholders;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayReimbursementModel;
import mobi.calrono.app.myday.utils.AvatarUtils;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.AppFieldDisplyActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReimbursementViewHolder extends BaseViewHolder {

    private TextView titleView;
    /**
     * Five pre-inflated slots; together with the per-slot views below, indexes 0 to 4 map to the
     * fields numbered 1 to 5.
     */
    private View claimItem1;
    private View claimItem2;
    private View claimItem3;
    private View claimItem4;
    private View claimItem5;

    private ImageView avatar1;
    private ImageView avatar2;
    private ImageView avatar3;
    private ImageView avatar4;
    private ImageView avatar5;
    private TextView name1;
    private TextView name2;
    private TextView name3;
    private TextView name4;
    private TextView name5;
    private TextView card1;
    private TextView card2;
    private TextView card3;
    private TextView card4;
    private TextView card5;
    private TextView amount1;
    private TextView amount2;
    private TextView amount3;
    private TextView amount4;
    private TextView amount5;

    ImageView tick1;
    ImageView tick2;
    ImageView tick3;
    ImageView tick4;
    ImageView tick5;

    /**
     * The model bound last, read at click time by the title listener.
     */
    MyDayReimbursementModel reimbursement;
    JSONObject accountDetails;
    CalronoMyDayFragment fragment;

    ReimbursementViewHolder(View rowView, JSONObject accountDetails, CalronoMyDayFragment
            fragment) {
        super(rowView);
        this.fragment = fragment;
        this.accountDetails = accountDetails;
        titleView = rowView.findViewById(R.id.title);
        // Set up once, but it reads the reimbursement field when clicked, so it always opens the
        // app of the model bound last.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(rowView.getContext(), AppFieldDisplyActivity.class);
                intent.putExtra("accountDetailsDto", accountDetails.toString());
                intent.putExtra("appId", reimbursement.getApp_id());
                intent.putExtra("customApp", true);
                intent.putExtra("app_name", reimbursement.name);
                rowView.getContext().startActivity(intent);
            }
        });
        claimItem1 = rowView.findViewById(R.id.reimbursementItem1);
        claimItem2 = rowView.findViewById(R.id.reimbursementItem2);
        claimItem3 = rowView.findViewById(R.id.reimbursementItem3);
        claimItem4 = rowView.findViewById(R.id.reimbursementItem4);
        claimItem5 = rowView.findViewById(R.id.reimbursementItem5);

        // Every slot holds the same sub-layout, so the same ids are resolved inside each slot view
        // to reach that slot's own views.
        avatar1 = claimItem1.findViewById(R.id.claim_profile_picture);
        avatar2 = claimItem2.findViewById(R.id.claim_profile_picture);
        avatar3 = claimItem3.findViewById(R.id.claim_profile_picture);
        avatar4 = claimItem4.findViewById(R.id.claim_profile_picture);
        avatar5 = claimItem5.findViewById(R.id.claim_profile_picture);

        name1 = claimItem1.findViewById(R.id.claim_name_textView);
        name2 = claimItem2.findViewById(R.id.claim_name_textView);
        name3 = claimItem3.findViewById(R.id.claim_name_textView);
        name4 = claimItem4.findViewById(R.id.claim_name_textView);
        name5 = claimItem5.findViewById(R.id.claim_name_textView);

        card1 = claimItem1.findViewById(R.id.claim_card_textView);
        card2 = claimItem2.findViewById(R.id.claim_card_textView);
        card3 = claimItem3.findViewById(R.id.claim_card_textView);
        card4 = claimItem4.findViewById(R.id.claim_card_textView);
        card5 = claimItem5.findViewById(R.id.claim_card_textView);

        amount1 = claimItem1.findViewById(R.id.claim_amount_textView);
        amount2 = claimItem2.findViewById(R.id.claim_amount_textView);
        amount3 = claimItem3.findViewById(R.id.claim_amount_textView);
        amount4 = claimItem4.findViewById(R.id.claim_amount_textView);
        amount5 = claimItem5.findViewById(R.id.claim_amount_textView);

        tick1 = claimItem1.findViewById(R.id.claim_approval_tick_imageView);
        tick2 = claimItem2.findViewById(R.id.claim_approval_tick_imageView);
        tick3 = claimItem3.findViewById(R.id.claim_approval_tick_imageView);
        tick4 = claimItem4.findViewById(R.id.claim_approval_tick_imageView);
        tick5 = claimItem5.findViewById(R.id.claim_approval_tick_imageView);
    }

    /**
     * Maps index 0 to 4 onto a slot; any other index matches no case and does nothing.
     */
    private void hideClaimItem(int index) {
        switch (index) {
            case 0:
                claimItem1.setVisibility(View.GONE);
                break;
            case 1:
                claimItem2.setVisibility(View.GONE);
                break;
            case 2:
                claimItem3.setVisibility(View.GONE);
                break;
            case 3:
                claimItem4.setVisibility(View.GONE);
                break;
            case 4:
                claimItem5.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Adds isManager=true and the account's accountId into the claim object itself before sending
     * it as a JSON string. The slot's click listener keeps the same object, so later taps
     * overwrite the same keys. Started through the fragment with request code 85, so the result
     * reaches the fragment's onActivityResult.
     */
    private void openClaimDetails(JSONObject claim) {
        Intent intent = new Intent(itemView.getContext(), AppFieldDisplyActivity.class);
        intent.putExtra("accountDetailsDto", accountDetails.toString());
        intent.putExtra("notification", true);
        CalronoHelper.putSafe(claim, "isManager", true);
        CalronoHelper.putSafe(claim, "accountId", accountDetails.optString("accountId"));
        intent.putExtra("notification_data", claim.toString());
        fragment.startActivityForResult(intent, 85);
    }

    /**
     * The claim must hold a "user" object, or optJSONObject returns null and the call chain
     * throws. The fallback avatar is set from the user's name and color first. Then a null url
     * clears the bitmap, and any other url is loaded at medium size into the same view.
     */
    private void setClaimAvatar(String url, ImageView claimImageView, JSONObject claim) {
        AvatarUtils.setAvatar(claimImageView, url, claim.optJSONObject("user").optString("name"),
                claim.optJSONObject("user").optString("pic_color"));
        if (url == null) {
            claimImageView.setImageBitmap(null);
        } else {
            ImageLoader.loadMedium(url, claimImageView);
        }
    }

    /**
     * Matches the status exactly, case included. Any other value, including a missing one, makes
     * the mark INVISIBLE rather than GONE, so it keeps its space and the row's other views stay in
     * place.
     */
    private void setApprovalTick(ImageView imageView, JSONObject claim) {

        Log.i("tag", "setImageStatus: ");
        if (claim.optString("status").equals("Approved")) {
            imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_green_tick));
            imageView.setVisibility(View.VISIBLE);
        } else if (claim.optString("status").equals("Rejected")) {
            imageView.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.cross_vector));
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Computes the texts once, then writes them into the slot for index; indexes outside 0 to 4
     * compute them and change nothing. The card count serves both to pick the plural form and as
     * the number formatted into it. A missing total_amount is shown as 0. The fragment must be
     * attached to an AppCompatActivity, or the getActivity cast fails.
     */
    private void bindClaimItem(int index, JSONObject claim) {
        String name = claim.optJSONObject("user").optString("name");
        String totalNumberOfCards = ((AppCompatActivity) fragment.getActivity()).getResources()
                .getQuantityString(R.plurals.claims_myday,  claim.optInt("cards"),  claim.optInt
                        ("cards"));
        String claimPicURL = claim.optJSONObject("user").optString("profile_pic_thumbnail");
        String totalAmount = itemView.getContext().getString(R.string.inr, claim.optDouble("total_amount", 0));
        switch (index) {
            case 0:
                claimItem1.setVisibility(View.VISIBLE);
                name1.setText(name);
                card1.setText(totalNumberOfCards);
                amount1.setText(totalAmount);
                setClaimAvatar(claimPicURL, avatar1, claim);
                setApprovalTick(tick1, claim);
                // The listener is replaced on every bind and captures this claim, so a tap opens
                // the claim now shown in the slot.
                claimItem1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openClaimDetails(claim);
                    }
                });
                break;
            case 1:
                claimItem2.setVisibility(View.VISIBLE);
                name2.setText(name);
                card2.setText(totalNumberOfCards);
                amount2.setText(totalAmount);
                setApprovalTick(tick2, claim);
                claimItem2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openClaimDetails(claim);
                    }
                });
                // This slot sets its avatar after the listener; the two steps touch different
                // views, so the order makes no difference.
                setClaimAvatar(claimPicURL, avatar2, claim);
                break;
            case 2:
                claimItem3.setVisibility(View.VISIBLE);
                name3.setText(name);
                card3.setText(totalNumberOfCards);
                amount3.setText(totalAmount);
                setClaimAvatar(claimPicURL, avatar3, claim);
                setApprovalTick(tick3, claim);
                claimItem3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openClaimDetails(claim);
                    }
                });
                break;
            case 3:
                claimItem4.setVisibility(View.VISIBLE);
                name4.setText(name);
                card4.setText(totalNumberOfCards);
                amount4.setText(totalAmount);
                setClaimAvatar(claimPicURL, avatar4, claim);
                setApprovalTick(tick4, claim);
                claimItem4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openClaimDetails(claim);
                    }
                });
                break;
            case 4:
                claimItem5.setVisibility(View.VISIBLE);
                name5.setText(name);
                card5.setText(totalNumberOfCards);
                amount5.setText(totalAmount);
                setClaimAvatar(claimPicURL, avatar5, claim);
                setApprovalTick(tick5, claim);
                claimItem5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openClaimDetails(claim);
                    }
                });
                break;
        }
    }

    /**
     * The model must be a MyDayReimbursementModel or the cast throws.
     */
    @Override
    public void bind(MyDayBaseModel modelObject) {
        reimbursement = (MyDayReimbursementModel) modelObject;
        titleView.setText(reimbursement.name);
        JSONArray reports = reimbursement.reports;
        if (reports != null && reports.length() > 0) {
            // Example: with 3 reports, slots 0, 1 and 2 are bound and slots 3 and 4 are hidden.
            // With 7 reports, only the first five are shown. Each bind sets every slot, so
            // recycled rows keep nothing from earlier binds.
            for (int i = 0; i < 5; i++) {
                if (i < reports.length()) {
                    JSONObject report = reports.optJSONObject(i);
                    bindClaimItem(i, report);
                } else {
                    hideClaimItem(i);
                }
            }
        } else {
            // A null or empty reports array hides all five slots, leaving only the title.
            claimItem1.setVisibility(View.GONE);
            claimItem2.setVisibility(View.GONE);
            claimItem3.setVisibility(View.GONE);
            claimItem4.setVisibility(View.GONE);
            claimItem5.setVisibility(View.GONE);
        }
    }
}
