/*
 * Holds one field's data: a JSON object, labels, type, default value, several flags, an int
 * selection and two lists of names and labels. A new instance starts visible and enabled with
 * selected -1, an empty JSONObject and null lists; every other string is empty and every other
 * flag false. The copy constructor copies field by field but shares the JSONObject and both lists
 * with its source, so a change made to them through either item shows in both.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import java.util.ArrayList;

import org.json.JSONObject;

public class RowItem {
    private org.json.JSONObject item;

    private String field;
    private boolean localizeLabel;
    private String ocrLabel;
    private boolean fixed;
    private boolean visible;
    private String crmField;
    private String crmLabel;
    private String type;
    private String defaultValue;
    private boolean ignore;
    private int selected;
    private boolean hide;

    /**
     * These four are public as well as having accessors, so callers can write them directly
     * without the setters.
     */
    public boolean enable;
    public ArrayList<String> crmNameList;
    public ArrayList<String> crmLabelList;
    public boolean mandatory;

    /**
     * Copied by the copy constructor and reset to false by clear; nothing in this class sets it
     * when other fields change.
     */
    private boolean wasEdited;

    @Override
    public String toString() {
        return "RowItem{" +
                "\nitem=," +
                "\n crmNameList=" + crmNameList +
                ",\n crmLabelList=" + crmLabelList +
                '}';
    }

    public RowItem() {
        clear();
    }

    /**
     * Shallow copy: the JSONObject and the lists are the same objects as in item, and a null item
     * throws NullPointerException.
     */
    public RowItem(RowItem item) {

        this.crmNameList = item.crmNameList;
        this.crmLabelList = item.crmLabelList;
        this.item = item.item;
        this.field = item.field;
        this.localizeLabel = item.localizeLabel;
        this.ocrLabel = item.ocrLabel;
        this.fixed = item.fixed;
        this.visible = item.visible;
        this.crmField = item.crmField;
        this.crmLabel = item.crmLabel;
        this.type = item.type;
        this.defaultValue = item.defaultValue;
        this.ignore = item.ignore;
        this.selected = item.selected;
        this.hide = item.hide;
        this.enable = item.enable;
        this.crmNameList = item.crmNameList;
        this.crmLabelList = item.crmLabelList;
        this.mandatory = item.mandatory;
        this.wasEdited = item.wasEdited;
    }

    /**
     * Order must match set's positional list: the first true is visible, the second is enable, and
     * -1 is the selection.
     */
    private void clear() {
        set(new JSONObject(), "", false, "", false, true, "", "", "", "", false, false, true, -1, null, null, "", false, false);
    }

    /**
     * Nineteen positional arguments, with adjacent strings and booleans of the same type; a call
     * with the order changed still compiles and silently swaps values, so clear must stay in step
     * with this signature.
     */
    private void set(org.json.JSONObject item, String field, boolean localize, String ocrLebel,
                     boolean fixed, boolean visible, String crmField,
                     String crmLabel, String type, String defaultValue, boolean ignore, boolean hide, boolean enable,
                     int sel, ArrayList<String> nameList, ArrayList<String> labelList, String crmFieldOption, boolean mandatory, boolean edited) {
        this.item = item;
        this.crmNameList = nameList;
        this.crmLabelList = labelList;
        this.wasEdited = edited;

        this.field = field;
        this.localizeLabel = localize;
        this.ocrLabel = ocrLebel;
        this.fixed = fixed;
        this.visible = visible;
        this.crmField = crmField;
        this.crmLabel = crmLabel;
        this.type = type;
        this.defaultValue = defaultValue;
        this.ignore = ignore;
        this.selected = sel;
        this.hide = hide;
        this.enable = enable;

        this.crmNameList = nameList;
        this.crmLabelList = labelList;
        this.mandatory = mandatory;
        this.wasEdited = edited;
    }

    public String getCrmLabel() {
        return crmLabel;
    }

    /**
     * Returns the list itself, which is null on a new item until one is set.
     */
    public ArrayList<String> getCrmLabelList() {
        return crmLabelList;
    }

    public ArrayList<String> getCrmNameList() {
        return crmNameList;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getField() {
        return field;
    }

    /**
     * Returns the held JSONObject itself, so edits to it change this item and any copy sharing it.
     */
    public org.json.JSONObject getItem() {
        return item;
    }

    public String getOcrLabel() {
        return ocrLabel;
    }

    public int getSelected() {
        return selected;
    }

    public String getType() {
        return type;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isFixed() {
        return fixed;
    }

    public boolean isHide() {
        return hide;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isWasEdited() {
        return wasEdited;
    }

    public void setCrmField(String crmField) {
        this.crmField = crmField;
    }

    public void setCrmLabel(String crmLabel) {
        this.crmLabel = crmLabel;
    }

    public void setCrmLabelList(ArrayList<String> crmLabelList) {
        this.crmLabelList = crmLabelList;
    }

    public void setCrmNameList(ArrayList<String> crmNameList) {
        this.crmNameList = crmNameList;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    public void setItem(org.json.JSONObject item) {
        this.item = item;
    }

    public void setLocalizeLabel(boolean localizeLabel) {
        this.localizeLabel = localizeLabel;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setOcrLabel(String ocrLabel) {
        this.ocrLabel = ocrLabel;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setWasEdited(boolean wasEdited) {
        this.wasEdited = wasEdited;
    }

}
