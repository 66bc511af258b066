/*
 * Holds one poll read from JSON by Gson: its id, question, a time-left string and whether the user
 * has voted. Only the voted flag can be changed.
 */
package mobi.calrono.app.myday.data.pojo;

import com.google.gson.annotations.SerializedName;

public final class PollModel {

    @SerializedName("_id")
    private String id;
    private String question;
    /**
     * Kept as the raw string from the JSON; nothing here computes a time from it.
     */
    private String time_left;
    /**
     * A boxed Boolean that starts false when the JSON omits "voted".
     */
    private Boolean voted = false;

    public final String getId() {
        return this.id;
    }

    public final String getQuestion() {
        return this.question;
    }

    public final String getTime_left() {
        return this.time_left;
    }

    public final Boolean getVoted() {
        return this.voted;
    }

    public final void setVoted(Boolean voted) {
        this.voted = voted;
    }
}
