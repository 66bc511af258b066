package mobi.calrono.app.leaderboard;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

// Holds one leaderboard entry's profile and rank data and converts them to JSON.
public class LeaderboardEntry implements Comparator<Integer> {
    private String id;
    private String name;
    private String designations;
    private String profilePicThumbnail;
    private String picColor;
    private int value;
    private String trend;
    private int sNo;

    /**
     * The keys match what LeaderboardListAdapter reads. JSONObject.put with a null value leaves the
     * key out, so a null thumbnail makes the adapter fall back to initials.
     */
    public JSONObject toProfileJson(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("_id", id);
            obj.put("name", name);
            obj.put("designations", designations);
            obj.put("profile_pic_thumbnail", profilePicThumbnail);
            obj.put("pic_color", picColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * sNo is the rank number within the board.
     */
    public JSONObject toRankJson(){
        JSONObject obj = new JSONObject();
        try{
            obj.put("value", value);
            obj.put("trend", trend);
            obj.put("sNo", sNo);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return obj;
    }

    public void setProfile(String id,  String name, String designations, String profilePicThumbnail, String picColor){
        this.id = id;
        this.name = name;
        this.designations = designations;
        this.profilePicThumbnail = profilePicThumbnail;
        this.picColor = picColor;
    }

    public void setSNo(int sNo) {
        this.sNo = sNo;
    }

    public void setValueAndTrend(int value, String trend){
        this.value = value;
        this.trend = trend;
    }

    public int getSNo(){
        return this.sNo;
    }

    /**
     * Every pair compares equal, so a sort using this comparator keeps the input order.
     */
    @Override
    public int compare(Integer integer, Integer t1) {
        return 0;
    }
}
