/*
 * Wraps a single leave request as a ResponseModel item. getType is fixed to "leave" and getCount
 * to 1. LeaveModel mirrors the JSON shape of a leave request. Its start and end are objects each
 * holding a date and a half, and its type is an object holding a type string.
 * makeArrayListFromJsonArray converts a JSON array into LeaveModels without touching the wrapper,
 * and each result can then be wrapped through the LeaveModel constructor, with setLast and
 * setActionTaken marking the item.
 */
package mobi.calrono.app.myday.data.pojo;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LeaveWrapper extends ResponseModel {

    /**
     * Starts false and changes only through setActionTaken.
     */
    private boolean isActionTaken = false;
    private boolean isLast;
    private LeaveModel leaveModel;


    /**
     * Unlike ClaimModel, this is a non-static inner class, and so are its FromToModel and Type.
     */
    public class LeaveModel {

        /**
         * Filled from "applied_on" and kept as the raw string.
         */
        @SerializedName("applied_on")
        private String appliedDate;


        /**
         * applied_from and applied_to are nested objects, each with a "date" string and a "half"
         * string.
         */
        @SerializedName("applied_from")
        private FromToModel appliedFrom;

        @SerializedName("applied_to")
        private FromToModel appliedTo;

        private String duration;

        /**
         * Filled from "_id" and read through getID, spelled in capitals.
         */
        @SerializedName("_id")
        private String ID;

        /**
         * This field has no annotation, so its name must match the JSON key exactly.
         */
        private String profile_pic_thumbnail;
        private String status;
        /**
         * Maps a nested object rather than a plain string, so the leave type text is reached
         * through getType().getType().
         */
        private Type type;
        private UserModel user;
        /**
         * Reads 0 when the JSON omits it.
         */
        private int version;

        public class FromToModel {
            private String date;
            private String half;

            public String getDate() {
                return this.date;
            }

            public String getHalf() {
                return this.half;
            }
        }

        public class Type {
            private String type;

            public String getType() {
                return this.type;
            }
        }

        public String getAppliedDate() {
            return this.appliedDate;
        }

        public FromToModel getAppliedFrom() {
            return this.appliedFrom;
        }

        public FromToModel getAppliedTo() {
            return this.appliedTo;
        }

        public String getDuration() {
            return this.duration;
        }

        public String getID() {
            return this.ID;
        }

        public String getProfile_pic_thumbnail() {
            return this.profile_pic_thumbnail;
        }

        public String getStatus() {
            return this.status;
        }

        public Type getType() {
            return this.type;
        }

        public UserModel getUser() {
            return this.user;
        }

        public int getVersion() {
            return this.version;
        }
    }


    public LeaveWrapper() {
    }

    public LeaveWrapper(LeaveModel leaveModel) {
        this.leaveModel = leaveModel;
    }

    public LeaveModel getLeaveModel() {
        return this.leaveModel;
    }

    public boolean isActionTaken() {
        return this.isActionTaken;
    }

    public boolean isLast() {
        return this.isLast;
    }

    /**
     * Builds a fresh Gson and converts each element into a LeaveModel, in array order. An empty
     * array gives an empty list, and a null array throws at size().
     */
    public List<LeaveModel> makeArrayListFromJsonArray(JsonArray jsonArray) {
        ArrayList arrayList = new ArrayList();
        Gson gson = new Gson();
        for (int i = 0; i < jsonArray.size(); i++) {
            arrayList.add(gson.fromJson(jsonArray.get(i), LeaveModel.class));
        }
        return arrayList;
    }

    public void setActionTaken(boolean isActionTaken) {
        this.isActionTaken = isActionTaken;
    }

    public void setLast(boolean isLast) {
        this.isLast = isLast;
    }

    public void setLeaveModel(LeaveModel leaveModel) {
        this.leaveModel = leaveModel;
    }

    /**
     * Overrides the base getter, so ResponseModel's type field is ignored for this class.
     */
    public String getType() {
        return "leave";
    }

    public int getCount() {
        return 1;
    }
}
