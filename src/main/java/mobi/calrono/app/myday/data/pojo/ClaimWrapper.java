/*
 * Wraps a single reimbursement claim as a ResponseModel item. getType is fixed to "reimbursement"
 * and getCount to 1, so the base fields for type and count are never read through these getters.
 * makeArrayListFromJsonArray turns a JSON array into claims on its own and leaves the wrapper's
 * fields untouched. Its output can then be wrapped one by one through the ClaimModel constructor,
 * with setLast and setActionTaken marking each item.
 */
package mobi.calrono.app.myday.data.pojo;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ClaimWrapper extends ResponseModel {

    /**
     * Starts false and changes only through setActionTaken.
     */
    private boolean isActionTaken = false;
    private boolean isLast;
    private ClaimModel claimModel;


    /**
     * A static nested class, so Gson can build it without an enclosing ClaimWrapper.
     */
    public static class ClaimModel {

        private int cards;

        @SerializedName("_id")
        private String id;

        /**
         * Filled from "total_amount". As a float it reads 0 when absent.
         */
        @SerializedName("total_amount")
        private float totalAmount;

        private UserModel user;

        public int getCards() {
            return this.cards;
        }

        public String getId() {
            return this.id;
        }

        public float getTotalAmount() {
            return this.totalAmount;
        }

        public UserModel getUser() {
            return this.user;
        }


    }

    public ClaimWrapper() {
    }

    public ClaimWrapper(ClaimModel claimModel) {
        this.claimModel = claimModel;
    }


    public ClaimModel getClaimModel() {
        return this.claimModel;
    }

    public boolean isActionTaken() {
        return this.isActionTaken;
    }

    public boolean isLast() {
        return this.isLast;
    }

    /**
     * Builds a fresh Gson and converts each array element into a ClaimModel, in array order. An
     * empty array gives an empty list, and a null array throws at size(). The wrapper's own fields
     * are not changed.
     */
    public List<ClaimModel> makeArrayListFromJsonArray(JsonArray jsonArray) {
        List arrayList = new ArrayList();
        Gson gson = new Gson();
        for (int i = 0; i < jsonArray.size(); i++) {
            arrayList.add(gson.fromJson(jsonArray.get(i), ClaimModel.class));
        }
        return arrayList;
    }

    public void setActionTaken(boolean isActionTaken) {
        this.isActionTaken = isActionTaken;
    }

    public void setClaimModel(ClaimModel claimModel) {
        this.claimModel = claimModel;
    }

    public void setLast(boolean isLast) {
        this.isLast = isLast;
    }

    /**
     * Overrides the base getter, so the type field in ResponseModel is ignored for this class.
     */
    public String getType() {
        return "reimbursement";
    }

    public int getCount() {
        return 1;
    }
}
