/*
 * Binds a mixed list of field rows and section headers into a RecyclerView and lets the user set
 * each field's default value. getItemViewType sorts elements into row, header or empty types,
 * onCreateViewHolder inflates a layout per type, and onBindViewHolder fills it. String rows show
 * an edit box whose typed text is kept in mapEditText by position; enumeration rows show a summary
 * that opens a radio or checkbox dialog on tap. The dialogs parse the item's options JSON, store
 * the choice in the item's default value as JSON, and refresh the summary through getEnumValue.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.businesscardreader.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows RowEditItem rows and section headers in one list. Any other element is bound as a GroupItem
 * header; a null element is left as an empty row.
 */
public class RowEditListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String LOG_TAG = "RowEditListAdapter";

    /**
     * View type codes returned by getItemViewType; null elements get -1, which matches neither.
     */
    private static final int HEADER_TYPE = 2;
    private static final int ROW_TYPE = 1;

    /**
     * Held by reference from setItemList; elements are RowEditItem rows, header objects, or null.
     */
    private ArrayList<Object> itemList;
    private RowData rowDataEdit;

    /**
     * Loaded in setContext and applied to every row's button; it stays null until then.
     */
    private Typeface fontAwesomeFont;
    private ItemTouchHelper touchHelper;
    private Context mContext;

    // Text typed into string rows, keyed by position * 10 + 1
    Map<Integer, String> mapEditText = new HashMap<>();

    /**
     * Boxes start checked for each label found in the current default. Taps only flip entries of
     * mCheckedItems; nothing is written to the item until the positive button rebuilds the default
     * from the final array.
     */
    private void buildCheckBoxDialog(final String[] optionLabel, final String[] optionValue, final RowEditItem rowItem, final TextView itemTV) {
        final boolean[] mCheckedItems = getCheckedItems(rowItem.getDefaultValue(), optionLabel);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Select Default");

        // Back press and outside taps cannot close it, so only one of the two buttons ends it.
        builder.setCancelable(false);
        builder.setMultiChoiceItems(optionLabel, mCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                mCheckedItems[i] = b;
            }
        });

        builder.setPositiveButton("Готово", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Collects label/value objects for the checked options in option order: with
                // options A,B,C and B,C checked the default becomes an array of the B and C
                // objects and the summary shows "B, ..."; with none checked it becomes [] and the
                // summary is empty.
                JSONArray jsonArray = new JSONArray();

                try {
                    Log.d(LOG_TAG, "mCheckedItems = " + Arrays.toString(mCheckedItems));
                    for (int isChekedIndex = 0; isChekedIndex < optionLabel.length; isChekedIndex++) {
                        JSONObject jsonObject = new JSONObject();
                        if (mCheckedItems[isChekedIndex]) {
                            jsonObject.put("label", optionLabel[isChekedIndex]);
                            jsonObject.put("value", optionValue[isChekedIndex]);
                            jsonArray.put(jsonArray.length(), jsonObject);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                rowItem.setDefaultValue(jsonArray.toString());
                itemTV.setText(getEnumValue(rowItem.getDefaultValue()));
            }
        });

        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Preselects the option whose label equals the current default's label, or the first option
     * when getSelectedItem returns -1, as it does for an empty default or one holding several
     * labels.
     */
    private void buildRadioButtonDialog(final String[] optionLabel, final String[] optionValue, final RowEditItem rowItem, final TextView itemTV) {
        // One-slot array so the anonymous listeners can record the tapped label; it stays null if
        // no option is tapped.
        final String[] selectedLabel = new String[1];
        int selected = getSelectedItem(rowItem.getDefaultValue(), optionLabel);
        final int preselected = selected == -1 ? 0 : selected;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Select Default");

        // Each tap stores that option at once as a single JSON object with label and value and
        // shows its label, so the choice stays even if the dialog is then cancelled.
        builder.setSingleChoiceItems(optionLabel, preselected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    selectedLabel[0] = optionLabel[which];
                    jsonObject.put("label", selectedLabel[0]);
                    jsonObject.put("value", optionValue[which]);

                    rowItem.setDefaultValue(jsonObject.toString());
                    itemTV.setText(selectedLabel[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing clicked: keep the preselected option
                if (selectedLabel[0] == null) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        // Uses preselected, which is 0 when the old default matched no label, so
                        // confirming an unmatched default replaces it with the first option.
                        jsonObject.put("label", optionLabel[preselected]);
                        jsonObject.put("value", optionValue[preselected]);

                        rowItem.setDefaultValue(jsonObject.toString());
                        itemTV.setText(optionLabel[preselected]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Returns one flag per option, true where the option's label appears among the comma-separated
     * labels of the default. A default holding labels A and C against options A,B,C gives
     * true,false,true; an empty default matches nothing unless some option label is itself empty.
     */
    private boolean[] getCheckedItems(String defaultValue, String[] optionDialog) {
        boolean[] mCheckedItems = new boolean[optionDialog.length];
        Arrays.fill(mCheckedItems, false);
        String items = getDefaultEnumValue(defaultValue);
        for (String selectItem : items.split(",")) {
            int position = Arrays.asList(optionDialog).indexOf(selectItem);
            if (position > -1) {
                mCheckedItems[position] = true;
            }
        }

        return mCheckedItems;
    }

    // Labels of a JSON array default value joined by ",", or the label of a single JSON object
    private String getDefaultEnumValue(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return "";
        }
        // Tries an array first, then a single object on parse failure: an array of objects
        // labelled A and B gives "A,B", and an object labelled A gives "A". Text that is neither,
        // or an array element without a label, falls through and is returned unchanged.
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String v = jsonObject.getString("label");
                if (i == 0) {
                    stringBuilder.append(v);
                } else {
                    stringBuilder.append(",").append(v);
                }
            }

            return stringBuilder.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                return jsonObject.getString("label");
            } catch (JSONException e1) {
                Log.e(LOG_TAG, "getDefaultEnumValue E: " + e1.getMessage());
                e1.printStackTrace();
            }
        }

        return jsonString;
    }

    /**
     * Exact label match only, so a default holding labels A and B yields -1.
     */
    private int getSelectedItem(String defaultValue, String[] optionDialog) {
        String selected = getDefaultEnumValue(defaultValue);

        return Arrays.asList(optionDialog).indexOf(selected);
    }

    /**
     * Expects result to be a JSON object with type, an options array of label/value objects, and
     * fieldType. Only type enumeration with fieldType radio or checkbox opens a dialog; anything
     * else does nothing, and a missing key or malformed JSON is caught and logged. The dialog kind
     * comes from this JSON's fieldType, not from the item's own field type.
     */
    private void showDialogForEnumerateType(String result, RowEditItem rowItem, TextView itemTV) {
        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject jsonObject = new JSONObject(result);

                String type = jsonObject.getString("type");
                if (type.equalsIgnoreCase("enumeration")) {
                    JSONArray optionsArray = jsonObject.getJSONArray("options");
                    // Parallel arrays, so dialog index i maps back to the same option's value.
                    String[] labelStringArray = new String[optionsArray.length()];
                    String[] valueStringArray = new String[optionsArray.length()];

                    for (int i = 0; i < optionsArray.length(); i++) {
                        JSONObject optionsObject = optionsArray.getJSONObject(i);
                        labelStringArray[i] = optionsObject.getString("label");
                        valueStringArray[i] = optionsObject.getString("value");
                    }

                    String fieldType = jsonObject.getString("fieldType");
                    switch (fieldType) {
                        case "radio":
                            buildRadioButtonDialog(labelStringArray, valueStringArray, rowItem, itemTV);
                            break;
                        case "checkbox":
                            buildCheckBoxDialog(labelStringArray, valueStringArray, rowItem, itemTV);
                            break;
                    }

                }

            } else {
                Log.d(LOG_TAG, "enumeration do res is empty");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Short summary for the row: the first selected label, with ", ..." appended when more follow.
     * "A,B,C" becomes "A, ...", a lone "A" stays "A", and an empty or null default gives an empty
     * string.
     */
    String getEnumValue(String jsonString) {
        String value = "";

        if (TextUtils.isEmpty(jsonString)) {
            return "";
        }

        value = getDefaultEnumValue(jsonString);

        try {
            String[] array = value.split(",");
            value = array[0];
            if (array.length > 1) {
                value += ", ...";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return value;
    }

    @Override
    public int getItemCount() {
        // A list that has not been set counts as empty, so nothing is shown.
        return (itemList == null) ? 0 : itemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (itemList.get(position) == null) {
            return -1;
        } else if (itemList.get(position) instanceof RowEditItem) {
            return ROW_TYPE;
        } else {
            return HEADER_TYPE;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Row binding needs a non-null type and field type; a new RowEditItem starts with empty
        // strings for both.
        if (getItemViewType(position) == ROW_TYPE) {

            final RowEditViewHolder rowViewHolder = (RowEditViewHolder) holder;
            final RowEditItem rowItem = (RowEditItem) itemList.get(position);

            // Per-position key into mapEditText, so position 3 gives 31. The holder's listener is
            // re-pointed on every bind, so a recycled holder records text under its new position.
            int editKey = position * 10 + 1;
            ((RowEditViewHolder) holder).myCustomEditTextListener.updatePosition(editKey);

            rowViewHolder.itemNameTitle.setText(rowItem.getOcrLabel());
            String rowType = rowItem.getType();
            String fieldType = rowItem.getFieldType();

            if (rowType.equalsIgnoreCase("string")) {
                String defaultText = rowItem.getDefaultValue();
                // Text recorded for this position wins over the item's default, so a rebound row
                // shows what was typed rather than the default.
                String editText = mapEditText.get(editKey);
                if (mapEditText != null && editText != null) {
                    rowViewHolder.itemEdit.setText(editText);
                } else if (!TextUtils.isEmpty(defaultText)) {
                    rowViewHolder.itemEdit.setText(defaultText);
                } else {
                    rowViewHolder.itemEdit.setText(null);
                }
            }

            if (rowType.equalsIgnoreCase("string")) {
                rowViewHolder.itemTV.setVisibility(View.GONE);
                rowViewHolder.itemEdit.setVisibility(View.VISIBLE);
                // Text areas get three visible lines, growing to at most five, scrolling
                // vertically and aligned top-left; other string fields are single-line.
                if (fieldType.equalsIgnoreCase("textarea")) {
                    rowViewHolder.itemEdit.setSingleLine(false);
                    rowViewHolder.itemEdit.setLines(3);
                    rowViewHolder.itemEdit.setMaxLines(5);
                    rowViewHolder.itemEdit.setVerticalScrollBarEnabled(true);
                    rowViewHolder.itemEdit.setGravity(Gravity.TOP | Gravity.LEFT);
                } else {
                    rowViewHolder.itemEdit.setSingleLine(true);
                }

                String defaultText = rowItem.getDefaultValue();
                String editText = mapEditText.get(editKey);
                if (mapEditText != null && editText != null) {
                    rowViewHolder.itemEdit.setText(editText);
                } else if (!TextUtils.isEmpty(defaultText)) {
                    rowViewHolder.itemEdit.setText(defaultText);
                } else {
                    rowViewHolder.itemEdit.setText(null);
                }

            } else if (rowType.equalsIgnoreCase("enumeration")) {
                rowViewHolder.itemTV.setVisibility(View.VISIBLE);
                rowViewHolder.itemEdit.setVisibility(View.GONE);
                rowViewHolder.itemTV.setText(getEnumValue(rowItem.getDefaultValue()));

                rowViewHolder.itemTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Options are read at click time, so later changes to the item's options
                        // are used. An empty string shows the set-value prompt instead of a
                        // dialog.
                        final String result = rowItem.getOptions();
                        Log.d(LOG_TAG, "Radio button option " + result);

                        if (!TextUtils.isEmpty(result)) {
                            showDialogForEnumerateType(result, rowItem, rowViewHolder.itemTV);
                        } else {
                            rowViewHolder.itemTV.setText(mContext.getText(R.string.set_value));
                        }

                    }
                });
            }

            rowViewHolder.itemNameBtn.setTypeface(fontAwesomeFont);

            rowItem.getType().equalsIgnoreCase("enumeration");
        } else if (getItemViewType(position) == HEADER_TYPE) {

            // Any non-null element that is not a RowEditItem reaches here and is cast to
            // GroupItem.
            SectionHeaderViewHolder holderView = (SectionHeaderViewHolder) holder;
            GroupItem header = (GroupItem) itemList.get(position);
            holderView.sectionTitle.setText(header.getGroupName());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh;
        View view;
        switch (viewType) {
            case ROW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cust_field_row_edit_item, parent, false);
                vh = new RowEditViewHolder(view, new MyCustomEditTextListener());
                break;
            case HEADER_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cust_field_item_ilstview_header, parent, false);
                vh = new SectionHeaderViewHolder(view);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cust_field_row_edit_item, parent, false);
                vh = new RowEditViewHolder(view, new MyCustomEditTextListener());
                break;
        }
        return vh;
    }

    public void setContext(Context context) {
        // Also supplies the context that the dialogs and the set-value prompt use, so it must be
        // called before an enumeration row is tapped.
        fontAwesomeFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        mContext = context;
    }

    public void setItemList(ArrayList<Object> itemList) {
        // Keeps the caller's list itself and redraws every row; later changes to that list need
        // another notify call to appear.
        this.itemList = itemList;
        notifyDataSetChanged();
    }

    public void setRowData(RowData data) {
        rowDataEdit = data;
    }

    /**
     * One instance per row holder; it writes into the adapter's mapEditText under whatever key
     * updatePosition last set.
     */
    public class MyCustomEditTextListener implements TextWatcher {
        private int position;
        private RowEditItem rowItem;
        private int type;

        public void updatePosition(int position) {
            this.position = position;
        }

        public void setRowItem(RowEditItem rowItem) {
            this.rowItem = rowItem;
        }

        public void updateType(int type) {
            this.type = type;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String inputedText = s.toString();

            Log.d(LOG_TAG, "inputed not - empty = " + inputedText + " position " + position);

            mapEditText.put(position, inputedText);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // no op
        }

        @Override
        public void afterTextChanged(Editable s) {
            // no op
        }
    }

}
