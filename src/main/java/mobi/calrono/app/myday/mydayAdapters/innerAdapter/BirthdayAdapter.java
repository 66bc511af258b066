/*
 * Shows birthday cards in a RecyclerView and lets the user send a wish, call, message on WhatsApp
 * or open the person's profile. setData supplies the list and a source type, and together with
 * each item's wished flag the source type decides which controls a card shows. A watcher in the
 * holder stores typed wish text in each BirthdayModel, so the text survives view recycling and is
 * restored on bind. Sending a wish switches the card to its sent state at once, marks the model as
 * wished, and passes the message with a JSON copy of the model to MessageSender, whose callback
 * shows a toast.
 */
package mobi.calrono.app.myday.mydayAdapters.innerAdapter;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.myday.data.pojo.BirthdayModel;
import mobi.calrono.app.myday.utils.AvatarUtils;
import mobi.calrono.app.myday.utils.DateLabels;
import mobi.calrono.app.myday.utils.MessageSender;
import mobi.calrono.appsv2.ActivityLauncher;
import mobi.calrono.appsv2.UserProfileActivity;

import org.json.JSONObject;

public class BirthdayAdapter extends RecyclerView.Adapter<BirthdayAdapter.BirthdayViewHolder> {

    /**
     * Starts empty and setData replaces it wholesale; it may be null, which getItemCount treats as
     * zero rows.
     */
    List<BirthdayModel> birthdays;
    /**
     * Celebration dates must match this day-month-year plus hour-minute-second pattern;
     * LocalDate.parse then keeps only the date part, and a string in any other shape throws during
     * bind.
     */
    DateTimeFormatter dateFormatter;
    Context context;
    JSONObject accountDetails;
    /**
     * Null until setData runs, and onBindViewHolder calls equals on it, so setData must come
     * before the first bind.
     */
    String sourceType;

    public BirthdayAdapter(Context context, JSONObject accountDetails) {
        this.birthdays = new ArrayList<>();
        this.dateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
        this.context = context;
        this.accountDetails = accountDetails;
    }

    /**
     * Both arguments are ignored; only the toast is shown.
     */
    private void onWishSent(JSONObject object, String reponse ){
        Toast.makeText(context, R.string.wish_sent, Toast.LENGTH_SHORT).show();
    }

    /**
     * Passes the person's id as "_id" and, when account details exist, passes them as a JSON
     * string under "accountDetailsDto".
     */
    private void openProfile(BirthdayModel birthday, View view){
        Intent intent = new Intent(this.context, UserProfileActivity.class);
        String userId = birthday.getId();
        intent.putExtra("_id", userId);
        if (this.accountDetails != null) {
            intent.putExtra("accountDetailsDto", this.accountDetails.toString());
        }
        this.context.startActivity(intent);
    }

    /**
     * An empty input falls back to the hint, which onBindViewHolder sets to the item's suggested
     * message, so tapping send without typing sends that message; a null hint sends an empty
     * string.
     */
    private void sendWish(BirthdayViewHolder holder, BirthdayModel birthday, View view) {
        String message = "";
        if (holder.wishInput.getText().length() == 0) {
            message = holder.wishInput.getHint() == null ? "" : holder.wishInput.getHint().toString();
        }else{
            message = holder.wishInput.getText().toString();
        }

        // The card switches to the sent state before the message goes out, so it shows as sent
        // whether or not the callback runs.
        holder.wishSentText.setVisibility(View.VISIBLE);
        holder.wishInput.setVisibility(View.INVISIBLE);
        holder.sendButton.setVisibility(View.INVISIBLE);
        // Set before serialising, so the tag sent with the message records wished as true and a
        // later rebind shows the sent state.
        birthday.setWished(true);
        Gson gson = new Gson();
        String tag = gson.toJson(birthday);
        MessageSender.sendMessage("birthday", message, this.accountDetails, tag, (object, reponse) -> onWishSent(object, reponse), this.context );
    }

    @Override
    public int getItemCount() {
        return this.birthdays == null ? 0 : birthdays.size();
    }

    @Override
    public void onBindViewHolder(BirthdayViewHolder holder, int position) {
        BirthdayModel birthday = birthdays.get(position);

        holder.nameText.setText(birthday.getName());
        holder.roleText.setText(birthday.getDesignations());

        // A null or empty date skips this block and leaves whenText unchanged.
        if (birthday.getCelebration_date() != null && !birthday.getCelebration_date().isEmpty()) {
            LocalDate date = LocalDate.parse(birthday.getCelebration_date(), dateFormatter);
            // Only day and month are passed on, so the year in the string plays no part in the
            // label.
            String relativeDate = DateLabels.relativeLabel(date.getDayOfMonth(), date.getMonthValue());
            holder.whenText.setText(relativeDate);
        }

        AvatarUtils.setAvatar(holder.profileImage,
                birthday.getProfilePicThumbnail(),
                birthday.getName(),
                birthday.getPicColor());

        holder.wishInput.setHint(birthday.getMessage());
        // Each of the three branches sets all six controls, because a recycled holder keeps
        // whatever visibility its last item gave it. Social rows offer only call and WhatsApp,
        // wished rows show only the sent text, and all other rows show the input, the send button
        // and the card.
        if (this.sourceType.equals("social")) {
            holder.wishInput.setVisibility(View.INVISIBLE);
            holder.sendButton.setVisibility(View.INVISIBLE);
            holder.wishSentText.setVisibility(View.INVISIBLE);
            holder.callButton.setVisibility(View.VISIBLE);
            holder.whatsappButton.setVisibility(View.VISIBLE);
            holder.cardLayout.setVisibility(View.INVISIBLE);

        }else {
            if (birthday.getWished()) {
                holder.wishInput.setVisibility(View.INVISIBLE);
                holder.sendButton.setVisibility(View.INVISIBLE);
                holder.wishSentText.setVisibility(View.VISIBLE);
                holder.callButton.setVisibility(View.INVISIBLE);
                holder.whatsappButton.setVisibility(View.INVISIBLE);
                holder.cardLayout.setVisibility(View.INVISIBLE);

            } else {
                holder.wishInput.setVisibility(View.VISIBLE);
                holder.sendButton.setVisibility(View.VISIBLE);
                holder.wishSentText.setVisibility(View.INVISIBLE);
                holder.callButton.setVisibility(View.INVISIBLE);
                holder.whatsappButton.setVisibility(View.INVISIBLE);
                holder.cardLayout.setVisibility(View.VISIBLE);

            }
        }

        // Restores text typed earlier for this item; setting "" otherwise clears text left over
        // from the holder's previous item.
        if (birthday.getTextEntered() != null && birthday.getTextEntered().length() > 0) {
            holder.wishInput.setText(birthday.getTextEntered());
        } else {
            holder.wishInput.setText("");
        }


        View.OnClickListener dialNumber = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null dialing code is joined straight onto the mobile number with no
                // separator; the context must be an AppCompatActivity or the cast throws.
                if (birthday.getDialing_code() != null ){
                    ActivityLauncher.dialNumber((AppCompatActivity) context, birthday.getDialing_code() + birthday.getMobile());
                } else {
                    ActivityLauncher.dialNumber((AppCompatActivity) context, birthday.getMobile());
                }
            }
        };
        holder.callButton.setOnClickListener(dialNumber);

        View.OnClickListener openWhatsApp = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (birthday.getDialing_code() != null ){
                    ActivityLauncher.openWhatsApp(context,birthday.getDialing_code() + birthday.getMobile());
                } else {
                    ActivityLauncher.openWhatsApp(context, birthday.getMobile());
                }
            }
        };

        holder.whatsappButton.setOnClickListener(openWhatsApp);


        // Listeners are set on every bind so that they capture this item rather than the one the
        // holder showed before.
        holder.itemView.setOnClickListener( (view) -> {
            this.openProfile(birthday, view);
        });
        holder.sendButton.setOnClickListener((view) -> {
            sendWish(holder, birthday, view);
        });
    }

    @Override
    public BirthdayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.birthday_layout,
                parent, false);
        return new BirthdayViewHolder(convertView);
    }

    public void setData(List<BirthdayModel> birthdays, String sourceType) {
        this.sourceType = sourceType;
        this.birthdays = birthdays;
    }

    /**
     * Holds a card's views; its watcher writes each edit back into the list entry at the holder's
     * current position.
     */
    class BirthdayViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView roleText;
        TextView wishSentText;
        TextView whenText;
        EditText wishInput;
        ImageView whatsappButton;
        ImageView callButton;
        ImageView sendButton;
        ImageView profileImage;
        View cardLayout;


        public BirthdayViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.birthday_person_name);
            roleText = (TextView) itemView.findViewById(R.id.birthday_person_role);
            wishSentText = (TextView) itemView.findViewById(R.id.wish_sent_textView);
            whenText = (TextView) itemView.findViewById(R.id.when_textView);
            wishInput = (EditText) itemView.findViewById(R.id.wish_text_view);
            whatsappButton = (ImageView) itemView.findViewById(R.id.whatsup);
            callButton = (ImageView) itemView.findViewById(R.id.call);
            sendButton = (ImageView) itemView.findViewById(R.id.wish_send_button);
            profileImage = (ImageView) itemView.findViewById(R.id.birthday_person_image);
            cardLayout = itemView.findViewById(R.id.constraintLayout);
            wishInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) { }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The position is -1 (NO_POSITION) while the holder is not tied to an item,
                    // for example during removal, and indexing with it would throw.
                    if (getAdapterPosition() >= 0) {
                        birthdays.get(getAdapterPosition()).setTextEntered(s.toString());
                    }
                }

            });
        }
    }

}
