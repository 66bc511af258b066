/*
 * Serves as the base type for feed items, whether they are parsed from JSON or built locally
 * through its constructors. A parsed item carries its raw results as a JsonArray, which the
 * wrapper subclasses can turn into typed lists. A locally built item carries a type, sub-type and
 * name. Subclasses override getType and getCount, so the stored type field is returned only by
 * this base implementation.
 */
package mobi.calrono.app.myday.data.pojo;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResponseModel {
    @SerializedName("_id")
    private String id;

    /**
     * This is public and is not read or written anywhere in this class.
     */
    public int index;

    private String message_type;
    private String name;
    private int order;
    /**
     * Gson maps this by matching the JSON string to a ResultTypeEnum constant name.
     */
    private ResultTypeEnum result_type;
    /**
     * Left as an unparsed JsonArray. The wrappers' makeArrayListFromJsonArray converts it into
     * typed models.
     */
    private JsonArray results;
    private String type;
    private String subType;


    /**
     * Set only by the three-argument constructor with a list. This class has no getter for it.
     */
    private List<Object> dataList;


    public ResponseModel() {
    }

    public String getId() {
        return this.id;
    }

    public String getMessage_type() {
        return this.message_type;
    }

    public String getName() {
        return this.name;
    }

    public int getOrder() {
        return this.order;
    }

    public ResultTypeEnum getResult_type() {
        return this.result_type;
    }

    public JsonArray getResults() {
        return this.results;
    }

    public String getSubType() {
        return this.subType;
    }

    public String getType() {
        return this.type;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    /**
     * Copies type into subType as well, so getSubType and getType agree until setSubType changes
     * it.
     */
    public ResponseModel(String type, String name) {
        this.type = type;
        this.subType = type;
        this.name = name;
    }

    public ResponseModel(String type, String subType, String name) {
        this.type = type;
        this.subType = subType;
        this.name = name;
    }

    /**
     * This constructor does not set subType, so it stays null.
     */
    public ResponseModel(String type, String name, List<Object> dataList) {
        this.type = type;
        this.name = name;
        this.dataList = dataList;
    }

    /**
     * The default is one item. Subclasses in this package also return 1.
     */
    public int getCount() {
        return 1;
    }
}
