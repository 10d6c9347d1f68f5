/*
 * Turns a JSON object of field groups into a flat list for a list view: each group becomes a
 * GroupItem header followed by its rows. Group keys are ordered by each group's 'order' property
 * through sortKeyInOrder. getItemsList builds a RowItem for every row and, for rows not yet
 * edited, fills in its CRM name and label choices from the field catalog in allFieldsJA, filtered
 * by customFieldSetItem. getItemsEditList instead adds each visible row as JSON text. Both methods
 * append to the same list field, which is never cleared, so a second call on one instance also
 * returns the earlier entries.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.text.TextUtils;
import android.util.Log;

import com.fenvidex.businesscardreader.CrmData;
import com.fenvidex.businesscardreader.CustomFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RowData {
    private ArrayList<String> ocrLabelList;
    String TAG = "RowData";

    /**
     * Shared output of both item builders; it holds GroupItem, RowItem or String entries.
     */
    private List<Object> list = new ArrayList<>();

    private String PR_CRM_FIELD = "crm_field";
    private String PR_CRM_LABEL = "crm_label";

    /**
     * Catalog of CRM field entries, searched by getInfoObject and passed to CustomFields.
     */
    private JSONArray allFieldsJA = null;
    /**
     * Index of the active custom field set; catalog entries that carry only_arrs_item apply only
     * when that value matches this index.
     */
    private int customFieldSetItem = 0;
    /**
     * Group JSON used by getItemsList when it is given empty text.
     */
    private JSONObject customFieldSetJS = null;

    public RowData(JSONObject customFieldSetJS, JSONArray allFieldsJA, int customFieldSetItem) throws Exception  {
        this.allFieldsJA = allFieldsJA;
        this.customFieldSetItem = customFieldSetItem;
        this.customFieldSetJS = customFieldSetJS;
    }

    /**
     * Places each group key at the index given by its order value. Keys [b,a] with b.order=1 and
     * a.order=0 give [a,b]. If any group has no order (-1), the keys come back in their original
     * order. Order values must be distinct and lie in 0..count-1. An out-of-range value throws,
     * and the outer catch then returns the unsorted keys.
     */
    private JSONArray sortKeyInOrder(JSONObject jo, JSONArray keys) {
        JSONArray currentKey = keys;
        try {
            // sort groups using 'order' property
            String[] orderArr = new String[currentKey.length()];
            for (int x = 0; x < currentKey.length(); x++) {
                try {
                    String s = currentKey.getString(x);
                    JSONObject groupJson = jo.getJSONObject(s);
                    final int groupOrder = RecycleUtils.getIntFromJSON(groupJson, "order");
                    Log.d(TAG, "sortKeyInOrder   groupOrder = " + groupOrder);
                    if (groupOrder == -1) {
                        return currentKey;
                    }
                    orderArr[groupOrder] = s;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            currentKey = new JSONArray(Arrays.asList(orderArr));
            Log.d(TAG, "sortKeyInOrder   currentKey = " + currentKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentKey;
    }

    /**
     * Searches allFieldsJA for the first entry whose crm_field equals pName (ignoring case) and
     * whose only_arrs_item is absent or equals customFieldSetItem. It returns that entry as JSON
     * text. It returns null when nothing matches, and also when an entry before the match has no
     * crm_field, since that throws and ends the search.
     */
    public String getInfoObject(String pName) {
//pName - crm_field name;
        JSONArray listAccessFields = null;
        String result = null;

        try {
            //already in Object in constructor
            listAccessFields = allFieldsJA;

            for (int i = 0; i < listAccessFields.length(); i++) {
                JSONObject res = listAccessFields.getJSONObject(i);

                int onlyArrItem = res.optInt("only_arrs_item", -1);

                String fieldName = res.getString(PR_CRM_FIELD);
                if (fieldName.equalsIgnoreCase(pName) && ((onlyArrItem == -1 || customFieldSetItem == onlyArrItem)))  {
                    return res.toString();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "getInfoObject; E: " + e.getMessage());
        }

        return result;
    }

    /**
     * Rows with hide set to true are skipped, and the rest are added as JSON text. A group without
     * group_name or data throws and is skipped as a whole.
     */
    public List<Object> getItemsEditList(String dataList) {
        try {
            final JSONObject jo = new JSONObject(dataList);
            JSONArray currentKey = jo.names();
            Log.d(TAG, "getItemsList   currentKey = " + currentKey);
            currentKey = sortKeyInOrder(jo, currentKey);

            for(int i = 0; i < currentKey.length(); i++) {
                try {
                    String key = currentKey.getString(i);
                    JSONObject jObject = jo.getJSONObject(key);
                    Log.d(TAG, "getItemsList   jObject = " + jObject.toString());
                    String group_name = jObject.getString("group_name");

                    final JSONArray data = jObject.getJSONArray("data");

// hide group title if no visible items in group
                    if (list.size() > 0) {
                        int pos = list.size() - 1;
                        if (list.get(pos) instanceof GroupItem) {
                            list.remove(pos);
                        }
                    }
// add group title
                    list.add(new GroupItem(key, group_name, i));

// add group items
                    for(int j = 0; j < data.length(); j++) {
                        final JSONObject rowJson = data.optJSONObject(j);
                        if (rowJson.has("hide") && rowJson.getBoolean("hide")){
                            continue;
                        } else {
                            list.add(rowJson.toString());
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getItemsList   list = " + list.toString());
        return list;
    }

    /**
     * Empty text falls back to customFieldSetJS. Every row, hidden or not, becomes a RowItem that
     * carries its source JSON object, and the hide flag is only recorded on it.
     */
    public List<Object> getItemsList(String dataList) {
        ocrLabelList = new ArrayList<>();
        if (TextUtils.isEmpty(dataList)) {
            dataList = customFieldSetJS.toString();
        }

        try {
            final JSONObject jo = new JSONObject(dataList);
            JSONArray currentKey = jo.names();
            HashMap<String,String> order = new HashMap<>();
            Log.d(TAG, "getItemsList   currentKey = " + currentKey);
            currentKey = sortKeyInOrder(jo, currentKey);

            for(int i = 0; i < currentKey.length(); i++) {
                try {
                    String key = currentKey.getString(i);
                    JSONObject jObject = jo.getJSONObject(key);
                    Log.d(TAG, "getItemsList   jObject = " + jObject.toString());
                    // group_name is optional here and gives an empty string when missing. In
                    // getItemsEditList, a missing group_name skips the whole group.
                    final String group_name = RecycleUtils.getStringFromJSON(jObject, "group_name");
                    final JSONArray data = jObject.getJSONArray("data");
                    list.add(new GroupItem(key, group_name, i));
                    for(int x = 0; x < data.length(); x++) {
                        JSONObject jsonObject = data.optJSONObject(x);

                        final RowItem rowItem = new RowItem();

                        final String PR_FIELD_NAME = "field";
                        final String PR_OCR_LABEL = "ocrLabel";
                        final String PR_LOCALIZE_LABEL = "localizeLabel";
                        final String PR_FIXED = "fixed";
                        final String PR_IGNORE = "ignore";
                        final String PR_VISIBLE = "visible";
                        final String PR_HIDE = "hide";
                        final String PR_CRM_NAME = "crm_field";
                        final String PR_CRM_LABEL = "crm_label";
                        final String PR_TYPE = "type";
                        final String PR_MANDATORY = "mandatory";
                        final String PR_DEFAULT_VALUE = "defaultValue";
                        final String PR_CRM_TYPE = "crm_type";
                        final String PR_WAS_EDITED = "was_edited";

                        final String field = RecycleUtils.getStringFromJSON(jsonObject, PR_FIELD_NAME);
                        rowItem.setField(field);
                        final String ocrLabel = RecycleUtils.getStringFromJSON(jsonObject, PR_OCR_LABEL);
                        rowItem.setOcrLabel(ocrLabel);
                        rowItem.setLocalizeLabel(RecycleUtils.getBoolFromJSON(jsonObject, PR_LOCALIZE_LABEL, false));
                        rowItem.setFixed(RecycleUtils.getBoolFromJSON(jsonObject, PR_FIXED, false));
                        rowItem.setIgnore(RecycleUtils.getBoolFromJSON(jsonObject, PR_IGNORE, false));
                        // visible defaults to true; the other boolean flags default to false.
                        rowItem.setVisible(RecycleUtils.getBoolFromJSON(jsonObject, PR_VISIBLE, true));
                        rowItem.setHide(RecycleUtils.getBoolFromJSON(jsonObject, PR_HIDE, false));
                        final String crmNAme = RecycleUtils.getStringFromJSON(jsonObject, PR_CRM_NAME);
                        rowItem.setCrmField(crmNAme);
                        final String crmLabel = RecycleUtils.getStringFromJSON(jsonObject, PR_CRM_LABEL);
                        rowItem.setCrmLabel(crmLabel);
                        rowItem.setType(RecycleUtils.getStringFromJSON(jsonObject, PR_TYPE));
                        final String crm_type = RecycleUtils.getStringFromJSON(jsonObject, PR_CRM_TYPE);

                        rowItem.setMandatory(RecycleUtils.getBoolFromJSON(jsonObject, PR_MANDATORY, false));
                        rowItem.setEnable(RecycleUtils.getBoolFromJSON(jsonObject, PR_HIDE, false));
                        rowItem.setDefaultValue(RecycleUtils.getStringFromJSON(jsonObject, PR_DEFAULT_VALUE));

// crm field lists are only filled in for fields that were not edited
                        boolean was_edited = RecycleUtils.getBoolFromJSON(jsonObject, PR_WAS_EDITED, false);
                        rowItem.setWasEdited(was_edited);

                        // An empty field name also skips the lookup, so the RowItem gets no CRM
                        // name or label lists.
                        if (!was_edited && !TextUtils.isEmpty(field))
                            getListFields(field, crm_type, crmLabel, rowItem);
                        rowItem.setItem(jsonObject);
                        list.add(rowItem);
                    }
                    Log.d(TAG, "getItemsList   key = " + key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Delegates to CustomFields with the current CRM type. It logs the error and returns null if
     * that call throws.
     */
    public JSONArray getList(JSONObject currentItem) {
        //currentItem - item in customFieldsSet
        JSONArray listAccessFields = null;
        try {
            listAccessFields = CustomFields.getListAccessFields(CrmData.get_crm_type(), currentItem, allFieldsJA, customFieldSetItem);
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsHubspot; E: " + e.getMessage());
        }
        return listAccessFields;
    }

    /**
     * Asks CustomFields for the catalog entries that match the row's field and crm_type. It copies
     * their crm_field and crm_label values into two parallel lists on the row, using "" for a
     * missing value. Any exception is logged, and the lists are then not set on the row.
     */
    public void getListFields(String ocrFieldToCheck, String ocrFieldFieldType, String ocrLabel, RowItem rowItem) {

        JSONArray listAccessFields = CustomFields.getListAccessFieldsForOcr(CrmData.get_crm_type(), ocrFieldToCheck, ocrFieldFieldType, allFieldsJA, customFieldSetItem);
        try {
            final ArrayList<String> crmNameList = new ArrayList<>();
            final ArrayList<String> crmLabelList = new ArrayList<>();
            final JSONArray saveArr = new JSONArray();

            for (int i = 0; i < listAccessFields.length(); i++) {
                JSONObject jsonObject = listAccessFields.getJSONObject(i);
                final String crmField = jsonObject.optString(PR_CRM_FIELD, "");
                crmNameList.add(crmField);
                final String crmLabel = jsonObject.optString(PR_CRM_LABEL, "");
                crmLabelList.add(crmLabel);
            }
            rowItem.setCrmNameList(crmNameList);
            rowItem.setCrmLabelList(crmLabelList);

        } catch (Exception e) {
            Log.e(TAG, "getListFields; E: " + e.getMessage());
        }
    }

    public ArrayList<String> getOcrLabelList() {
        return ocrLabelList;
    }
}
