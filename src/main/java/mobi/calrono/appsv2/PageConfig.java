/*
 * Holds a configuration's stage list and tracks one current stage for lookups. The current stage
 * is chosen by findButton, matching _id, or by setCurrentStage, matching linked_page; only
 * setCurrentStage and load rebuild the map from field ids to the _id of the dataFetch entry that
 * supplies them. The stage getters return null or an empty string when no stage is set.
 * getAllButtons flattens combo buttons, so findButton and getButtonRules reach an action button
 * through the comboButtonId stamped on it.
 */
package mobi.calrono.appsv2;

import java.util.HashMap;

import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageConfig {
    /**
     * May be null when the data has no stages key; the stage lookups below check for that.
     */
    JSONArray stages;
    public JSONObject currentStage;
    /**
     * Filled by indexFieldSources and never cleared, so entries from an earlier current stage
     * remain after a switch.
     */
    private HashMap<String, String> fieldSources = new HashMap<>();

    public PageConfig(JSONObject data) {
        stages = data.optJSONArray("stages");
    }
    /**
     * Example: dataFetch [{_id:"d1",fields:["f1","f2"]},{_id:"d2",fields:["f2"]}] maps f1 to d1
     * and f2 to d2, because later entries overwrite earlier ones.
     */
    private void indexFieldSources() {

        if (currentStage == null || currentStage.optJSONArray("dataFetch")==null || currentStage.optJSONArray("dataFetch").length()<=0) return;

        for (int i = 0; i < currentStage.optJSONArray("dataFetch").length(); i++) {

            JSONObject dataFetch = currentStage.optJSONArray("dataFetch").optJSONObject(i);

            if(dataFetch.optJSONArray("fields")!=null && dataFetch.optJSONArray("fields").length()>0) {

                for (int f = 0; f < dataFetch.optJSONArray("fields").length(); f++) {

                    fieldSources.put(dataFetch.optJSONArray("fields").optString(f), dataFetch.optString("_id"));
                }
            }
        }

    }

    /**
     * Only indexes, so it has an effect only once currentStage is set, for example by findButton.
     */
    public void load() {
        indexFieldSources();
    }

    public String getFieldSource(String fieldId) {
        if (fieldSources != null) {
            return fieldSources.get(fieldId);
        }
        return null;
    }

    /**
     * Searches the array passed in rather than the stages field, skipping non-object entries;
     * returns the first match or null.
     */
    public JSONObject findStageById(JSONArray stages, String stageId) {
        for (int i = 0; i < stages.length(); i++) {
            if(stages.optJSONObject(i)==null) continue;
            if (stages.optJSONObject(i).optString("_id").equals(stageId)) return stages.optJSONObject(i);
        }
        return null;
    }
    /**
     * A button without comboButtonId uses its own rules; an action button from getAllButtons gets
     * the rules of the entry whose _id equals that combo id, or null if none matches.
     */
    public JSONArray getButtonRules(JSONArray rules,JSONObject button){
        if(button.optString("comboButtonId").equals("")){
            return button.optJSONArray("rules");
        }
        for (int i = 0; i < rules.length(); i++) {

            if(rules.optJSONObject(i).optString("_id").equals(button.optString("comboButtonId"))){
               return rules.optJSONObject(i).optJSONArray("rules");
            }
        }
        return null;
    }

    public JSONArray getRulesById(JSONArray rules,String ruleId){
        for (int i = 0; i < rules.length(); i++) {

            if (rules.optJSONObject(i).optString("_id").equals(ruleId)) {
                return rules.optJSONObject(i).optJSONArray("rules");
            }
        }
        return null;
    }

    /**
     * Replaces currentStage as a side effect, even when the button is not found, and does not
     * re-index field sources; searching the flattened list finds action buttons inside combos.
     */
    public JSONObject findButton(String stageId,String buttonId){
        currentStage=findStage(stageId);
        if(currentStage!=null){
          JSONArray buttons=getAllButtons();
          if(buttons!=null){
              for (int i = 0; i <buttons.length() ; i++) {
                  if(buttons.optJSONObject(i).optString("_id").equals(buttonId)){
                      return buttons.optJSONObject(i);
                  }
              }
          }
        }
        return null;
    }

    /**
     * Flattens the buttons. A combo button is replaced by its action buttons, each stamped with
     * comboButtonId. This writes into the stage JSON itself. A stage without a "buttons" array
     * gives an empty array.
     */
    public JSONArray getAllButtons(){
       JSONArray allButtons=new JSONArray();
       if(currentStage!=null){
          JSONArray buttons =currentStage.optJSONArray("buttons");
          for (int i = 0; buttons != null && i <buttons.length() ; i++) {
             JSONObject button= buttons.optJSONObject(i);

              // Example: a combo {_id:"c1",actionButtons:[a,b]} contributes a and b, each stamped
              // with comboButtonId c1, and the combo itself is left out.
              if(button.optJSONArray("actionButtons")!=null){
                  JSONArray actionButtons=button.optJSONArray("actionButtons");
                  for (int j = 0; j <actionButtons.length() ; j++) {
                      JSONObject actionButton=actionButtons.optJSONObject(j);
                      CalronoHelper.putSafe(actionButton,"comboButtonId",button.optString("_id"));
                      allButtons.put(actionButton);
                  }
              }else{
                 allButtons.put(button);
              }

          }
       }
       return allButtons;
    }

    /** The apps whose records the current stage's page can import. */
    public JSONArray getImportSources(){
        return currentStage != null ? currentStage.optJSONArray("importSources") : null;
    }

    public JSONArray getFormButtons(){
       if(currentStage!=null){
           return  currentStage.optJSONArray("formButtons");
       }
      return null;
    }

    public String getStageId(){
        if(currentStage!=null){
            return currentStage.optString("_id");
        }
        return null;
    }

    /**
     * Unlike getStageId, gives an empty string rather than null when no stage is set.
     */
    public String getStageLabel(){
        if(currentStage!=null){
            return currentStage.optString("lbl");
        }
         return "";
    }

    public JSONObject findById(JSONArray jsonArray, String pageId) {

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject.optString("_id").equals(pageId)) {
                return jsonObject;
            }

        }
        return null;
    }

    public JSONObject findStage(String stageId) {
        if(stages!=null){
            for (int i = 0; i < stages.length(); i++) {
                JSONObject jsonObject = stages.optJSONObject(i);
                if (jsonObject.optString("_id").equals(stageId)) {
                    return jsonObject;
                }
            }
        }
       return null;
    }

    /**
     * Matches linked_page rather than _id; setCurrentStage picks the stage for a page through
     * this.
     */
    public JSONObject findStageByLinkedPage(String page ) {
        if(stages!=null){
            for (int i = 0; i < stages.length(); i++) {
                JSONObject jsonObject = stages.optJSONObject(i);
                if (jsonObject.optString("linked_page").equals(page)) {
                    return jsonObject;
                }
            }
        }
        return null;
    }

    /**
     * Gives the lbl of the stage with this _id, or an empty string when none matches or stages is
     * absent.
     */
    public String getLabelById(String id){
        if(stages!=null){
            for (int i = 0; i < stages.length(); i++) {
                JSONObject jsonObject = stages.optJSONObject(i);
                if(jsonObject.optString("_id").equals(id)){
                    return jsonObject.optString("lbl");
                }
            }
        }
      return "";

    }
    /**
     * The argument is matched against linked_page; if nothing matches, currentStage becomes null,
     * indexing does nothing and earlier field sources stay.
     */
    public void setCurrentStage(String stage) {
        currentStage = findStageByLinkedPage(stage);
        indexFieldSources();
    }
}
