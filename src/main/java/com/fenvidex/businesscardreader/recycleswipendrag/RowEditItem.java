/*
 * Holds one field row's settings as plain strings and flags, read and written through getters and
 * setters. A new item starts with every string except tag set to empty and every flag false, so a
 * caller can read the type or default value without a null check. The list adapter binds each item
 * to a row, reads its type, field type, options and default value, and writes the chosen default
 * back.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

public class RowEditItem {

    private String field;
    private boolean localizeLabel;
    private String ocrLabel;
    private boolean visible;
    private String crmField;
    private boolean ignore;
    private String type;
    private String defaultValue;
    private String fieldType;
    private String options;

    /**
     * Not set by Set, so it keeps Java's default of null until setTag is called.
     */
    private String tag;

    /**
     * Delegates to Object, so it yields the class name and identity hash rather than any field
     * values.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    public RowEditItem() {
        Clear();
    }

    /**
     * Resets through Set so every string except tag starts as an empty string rather than null.
     */
    private void Clear() {
        Set("", false, "", false, "", false, "", "", "", "");
    }

    /**
     * Arguments are positional, and defaultValue comes before type, unlike the field order above;
     * swapping them compiles and silently stores each in the other's field.
     */
    private void Set(String field, boolean localize, String ocrLebel, boolean visible, String crmField, boolean ignore, String defaultValue, String type, String fieldType, String options) {
        this.field = field;
        this.localizeLabel = localize;
        this.ocrLabel = ocrLebel;
        this.visible = visible;
        this.crmField = crmField;
        this.ignore = ignore;
        this.defaultValue = defaultValue;
        this.type = type;
        this.fieldType = fieldType;
        this.options = options;
    }

    public String getCrmField() {
        return crmField;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getField() {
        return field;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getOcrLabel() {
        return ocrLabel;
    }

    public String getOptions() {
        return options;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public boolean isIgnore() {
        return ignore;
    }

    public boolean isLocalizeLabel() {
        return localizeLabel;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setCrmField(String crmField) {
        this.crmField = crmField;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    public void setLocalizeLabel(boolean localizeLabel) {
        this.localizeLabel = localizeLabel;
    }

    public void setOcrLabel(String ocrLabel) {
        this.ocrLabel = ocrLabel;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
