/*
 * Static helpers that read and write fields of JSON field descriptions and show Android dialogs
 * for picking enumeration values. showDialogForEnumerateType reads an item's options into parallel
 * name and value arrays and, depending on fieldType, opens a multi-choice or a single-choice
 * dialog. When OK is pressed, the choice is written back into the item's defaultValue as JSON
 * text. For checkboxes that text is an array of label/value objects; for radio and select it is a
 * single object. The choice is also copied into the optional RowItem, shown in the TextView and
 * stored as the optional LinearLayout's tag. getDefaultEnumValue and getEnumValue turn that stored
 * text back into labels, for preselection and for display.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvidex.businesscardreader.R;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecycleUtils {

    private static final String LOG_TAG = "RecycleUtils";

    /**
     * Preselects every box whose label appears in the stored defaultValue. The boolean array is
     * shared with the listeners, so each toggle is kept until OK reads it. optionLabel and
     * optionValue are indexed together and must have the same length.
     */
    public static void buildCheckBoxDialog(final Context mContext, final String[] optionLabel, final String[] optionValue, final JSONObject item, final RowItem rowItem, final TextView textView, final LinearLayout linearLayout) {
        final boolean[] mCheckedItems = getCheckedItems(getStringFromJSON(item, "defaultValue"), optionLabel);

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.select_value);
        // Back presses and outside touches do not close the dialog; only one of its buttons does.
        builder.setCancelable(false);
        builder.setMultiChoiceItems(optionLabel, mCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
                mCheckedItems[which] = isChecked;
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {

                // Labels A,B with values a,b and only index 0 checked give
                // [{"label":"A","value":"a"}]. Unchecked entries add nothing, so an empty
                // selection gives "[]".
                final JSONArray res = new JSONArray();
                try {
                    Log.d(LOG_TAG, "buildCheckBoxDialog() mCheckedItems = " + Arrays.toString(mCheckedItems));
                    for (int x = 0; x < optionLabel.length; x++) {
                        JSONObject jsonObject = new JSONObject();
                        if (mCheckedItems[x]) {
                            jsonObject.put("label", optionLabel[x]);
                            jsonObject.put("value", optionValue[x]);
                            res.put(res.length(), jsonObject);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // defaultValue receives the array as text, not as a JSONArray. For "[]",
                // getEnumValue returns an empty label rather than the set_value prompt, because
                // the string is not empty and it holds no labels.
                replaceOrAddValueInJSON(item, "defaultValue", res.toString());
                String text = getEnumValue(mContext, res.toString());

                if (rowItem != null) {
                    // The RowItem keeps the whole array text here, while the radio dialog stores
                    // only the chosen label.
                    rowItem.setDefaultValue(res.toString());
                    rowItem.setItem(item);
                }
                textView.setText(text);

                if (linearLayout != null) {
                    // The layout's tag holds the whole updated item as JSON text.
                    linearLayout.setTag(item.toString());
                }

            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * it is called for Radio Button and Drop Down
     *
     * @param optionLabel labels
     * @param optionValue values
     */
    public static void buildRadioButtonDialog(final Context fContext, final String[] optionLabel, final String[] optionValue, final JSONObject item, final RowItem rowItem, final TextView textView, final LinearLayout linearLayout) {
        // One-element arrays let the anonymous listeners record the chosen label and value,
        // because captured locals must be final.
        final String[] label = new String[1];
        final String[] value = new String[1];

        // getSelectedItem returns -1 when nothing is stored or when the stored label is not an
        // option; in either case the first option is preselected.
        int i = getSelectedItem(getStringFromJSON(item, "defaultValue"), optionLabel);
        Log.d(LOG_TAG, "buildRadioButtonDialog i = " + i);
        if (i == -1) { // default item was not found in the list
            i = 0;
        }
        // k is the preselected index, used on OK when the user never tapped an option.
        final int k = i;

        final JSONObject subResult = new JSONObject();

        final AlertDialog.Builder builder = new AlertDialog.Builder(fContext);
        builder.setTitle(R.string.select_value);
        builder.setSingleChoiceItems(optionLabel, i,
                new DialogInterface.OnClickListener() {
                    // Here item is the clicked index and shadows the outer JSONObject; a tap only
                    // records the choice.
                    public void onClick(DialogInterface dialog, int item) {
                        label[0] = optionLabel[item];
                        value[0] = optionValue[item];
                    }
                });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // With no tap, OK saves the preselected option, which is either the stored one or
                // the first.
                if (label[0] == null) {
                    label[0] = optionLabel[k];
                    value[0] = optionValue[k];
                }

                try {
                    subResult.put("label", label[0]);
                    subResult.put("value", value[0]);
                } catch (final JSONException e) {
                    Log.e(LOG_TAG, "buildRadioButtonDialog() E: " + e.getMessage());
                }

                // The value is stored as the text of one object, for example
                // {"label":"Red","value":"r"}.
                replaceOrAddValueInJSON(item, "defaultValue", subResult.toString());

                if (rowItem != null) {
                    rowItem.setDefaultValue(label[0]);
                    rowItem.setItem(item);
                }

                Log.e(LOG_TAG, "buildRadioButtonDialog() label[0]= " + label[0]);
                textView.setText(label[0]);

                if (linearLayout != null) {
                    linearLayout.setTag(item.toString());
                }

            }
        });

        // Clear stores an empty defaultValue and shows the set_value prompt in place of a label.
        builder.setNeutralButton(R.string.clear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                replaceOrAddValueInJSON(item, "defaultValue", "");
                if (rowItem != null) {
                    rowItem.setDefaultValue("");
                    rowItem.setItem(item);
                }

                Log.e(LOG_TAG, "buildRadioButtonDialog() label[0]= " + label[0]);
                textView.setText(enumDefault(fContext));

                if (linearLayout != null) {
                    linearLayout.setTag(item.toString());
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Prompt text shown when an enumeration has no value.
     */
    static String enumDefault(final Context fContext) {
        return fContext.getText(R.string.set_value).toString();
    }

    /**
     * Returns null when the key is missing or its value is not an array. Exceptions are caught and
     * logged, not thrown, and this includes a null jo.
     */
    static JSONArray getArrayFromJSON(JSONObject jo, String valueName) {
        JSONArray result = null;

        try {
            if (jo.has(valueName)) {
                result = jo.getJSONArray(valueName);
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "getArrayFromJSON for value = " + valueName + " E: " + e.getMessage());
        }

        return result;
    }

    /**
     * A missing key gives defaultValue; a value that cannot be read as a boolean is logged and
     * also gives defaultValue.
     */
    public static boolean getBoolFromJSON(JSONObject jo, String valueName, boolean defaultValue) {
        boolean result = defaultValue;

        try {
            if (jo.has(valueName)) {
                result = jo.getBoolean(valueName);
            }
        } catch (final JSONException e) {
            Log.e(LOG_TAG, "getBoolFromJSON for value = " + valueName + " E: " + e.getMessage());
        }

        return result;
    }

    /**
     * Splits the stored labels on commas and marks each exact match; unknown labels are ignored.
     * Stored labels "A,C" with options A,B,C give true,false,true. A label that itself contains a
     * comma can never match.
     */
    private static boolean[] getCheckedItems(String array, String[] optionName) {

        final boolean mCheckedItems[] = new boolean[optionName.length];
        Arrays.fill(mCheckedItems, false);

        final String defaultLabel = getDefaultEnumValue(array);
        String[] values = defaultLabel.split(",");
        for (String value : values) {
            int index = Arrays.asList(optionName).indexOf(value);
            if (index > -1) {
                mCheckedItems[index] = true;
            }
        }

        return mCheckedItems;
    }

    /**
     * Turns stored defaultValue text into labels. Array text gives its labels joined by commas,
     * object text gives its label, and empty input gives "". When parsing fails, for example on
     * plain text, the input is returned unchanged. An array element without "label" also ends up
     * at that final return.
     */
    public static String getDefaultEnumValue(String defaultValue) {

        if (TextUtils.isEmpty(defaultValue)) {
            return "";
        }

        try {
            // Reads only the first JSON value, to decide between array and object parsing.
            final Object json = new JSONTokener(defaultValue).nextValue();
            if (json instanceof JSONArray) {

                try {
                    JSONArray jsonArray = new JSONArray(defaultValue);
                    String label;
                    StringBuilder sb = new StringBuilder();
                    for (int x = 0; x < jsonArray.length(); x++) {
                        label = jsonArray.getJSONObject(x).getString("label");
                        if (x == 0) {
                            sb.append(label);
                        } else {
                            sb.append(",").append(label);
                        }
                    }
                    return (sb.toString());
                } catch (final JSONException e) {
                    e.printStackTrace();
                }

            } else {
                JSONObject subResult = new JSONObject(defaultValue);
                return (subResult.getString("label"));
            }
        } catch (final JSONException e) {
            Log.e(LOG_TAG, "getDefaultEnumValue E: " + e.getMessage());
            e.printStackTrace();
        }

        return defaultValue;

    }

    /**
     * Builds short display text. Empty input gives the set_value prompt, and a single label is
     * shown as it is. Several labels show the first one followed by ", ...", so "A,B,C" becomes
     * "A, ...".
     */
    static String getEnumValue(final Context fContext, final String defaultValue) {
        if (TextUtils.isEmpty(defaultValue)) {
            return enumDefault(fContext);
        }

        String label = getDefaultEnumValue(defaultValue);

        try {
            final String[] split = label.split(",");
            label = split[0];
            if (split.length > 1) {
                label = label + ", ...";
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return label;
    }

    /**
     * -1 means the key is missing or its value is not an integer; sortKeyInOrder treats -1 as "no
     * order given".
     */
    static int getIntFromJSON(JSONObject jo, String valueName) {
        int result = -1;

        try {
            if (jo.has(valueName)) {
                result = jo.getInt(valueName);
            }
        } catch (final JSONException e) {
            Log.e(LOG_TAG, "getStringFromJSON for value = " + valueName + " E: " + e.getMessage());
        }

        return result;
    }

    /**
     * For array text, the whole comma-joined string is matched against the options, so several
     * stored labels match no option and give -1.
     */
    private static int getSelectedItem(String defaultSelectedValue, String[] optionName) {

        String label = getDefaultEnumValue(defaultSelectedValue);
        return Arrays.asList(optionName).indexOf(label);
    }

    /**
     * Joins title and subtitle with a newline. It shrinks everything from the end of the title,
     * the newline included, to 55% of normal size.
     */
    public static SpannableString getSpannableString(String title, String subtitle) {
        final String text = title + "\n" + subtitle;
        final SpannableString ss = new SpannableString(text);
        ss.setSpan(new RelativeSizeSpan(0.55f), title.length(), text.length(), 0); // set size
        ss.setSpan(new RelativeSizeSpan(0.35f), text.length(), text.length(), 0); // set size
        return ss;
    }

    /**
     * A missing key gives an empty string, so callers can call string methods on the result
     * directly.
     */
    static String getStringFromJSON(JSONObject jo, String valueName) {
        String result = "";

        try {
            if (jo.has(valueName)) {
                result = jo.getString(valueName);
            }
        } catch (final JSONException e) {
            Log.e(LOG_TAG, "getStringFromJSON for value = " + valueName + " E: " + e.getMessage());
        }

        return result;
    }

    /**
     * The three overloads differ only in the value type they write: String, JSONArray or boolean.
     */
    static void replaceOrAddValueInJSON(JSONObject jo, String valueName, String valueValue) {
        try {
            if (jo.has(valueName)) {
                jo.remove(valueName);
            }

            jo.put(valueName, valueValue);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "replaceOrAddValueInJSON for value = " + valueValue + " E: " + e.getMessage());
        }
    }

    static void replaceOrAddValueInJSON(JSONObject jo, String valueName, JSONArray valueValue) {
        try {
            if (jo.has(valueName)) {
                jo.remove(valueName);
            }

            jo.put(valueName, valueValue);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "replaceOrAddValueInJSON for value = " + valueValue + " E: " + e.getMessage());
        }
    }

    static void replaceOrAddValueInJSON(JSONObject jo, String valueName, boolean valueValue) {
        try {
            if (jo.has(valueName)) {
                jo.remove(valueName);
            }

            jo.put(valueName, valueValue);
        } catch (final JSONException e) {
            Log.e(LOG_TAG, "replaceOrAddValueInJSON for value = " + valueValue + " E: " + e.getMessage());
        }
    }

    /**
     * Same as the five-argument form, with no LinearLayout to tag.
     */
    public static String showDialogForEnumerateType(final Context context, final JSONObject item,
                                                    final TextView fTextView, final RowItem rowItem) {

        return showDialogForEnumerateType(context, item, fTextView, rowItem, null);
    }

    /**
     * Returns "" on every path; the visible effects come later from the dialog's listeners.
     * Nothing happens unless type equals "enumeration" (ignoring case) and options is an array.
     * fieldType must be exactly checkbox, select or radio, so a missing fieldType opens no dialog.
     */
    public static String showDialogForEnumerateType(final Context context, final JSONObject item, final TextView fTextView, final RowItem rowItem, final LinearLayout linearLayout) {

        try {

            String result = "";

            if (item != null) {

                if (getStringFromJSON(item, "type").equalsIgnoreCase("enumeration")) {

                    final JSONArray jOptions = getArrayFromJSON(item, "options");
                    if (jOptions == null) {
                        return "";
                    }

                    final String[] optionValue = new String[jOptions.length()];
                    final String[] optionName = new String[jOptions.length()];

                    for (int i = 0; i < jOptions.length(); i++) {
                        // Every option needs both name and value. A missing key throws, and the
                        // whole call logs the error and returns "" without showing a dialog.
                        final JSONObject jObject = jOptions.getJSONObject(i);
                        optionName[i] = jObject.getString("name");
                        optionValue[i] = jObject.getString("value");
                    }

                    switch (getStringFromJSON(item, "fieldType")) {
                        case "checkbox":
                            buildCheckBoxDialog(context, optionName, optionValue, item, rowItem, fTextView, linearLayout);
                            break;
                        case "select":
                        case "radio":
                            buildRadioButtonDialog(context, optionName, optionValue, item, rowItem, fTextView, linearLayout);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                Log.d(LOG_TAG, "enumeration do res is empty");
            }

            return result;

        } catch (final JSONException e) {
            Log.e(LOG_TAG, "showDialogForEnumerateType  E: " + e.getMessage());
        }

        return "";
    }
}
