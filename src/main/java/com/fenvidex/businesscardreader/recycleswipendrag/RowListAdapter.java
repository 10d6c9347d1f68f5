/*
 * Displays a mixed list of group headers and field rows in a RecyclerView. Each row binds a
 * RowItem whose JSONObject is updated alongside its setters as the user toggles checkboxes, edits
 * text or picks a CRM field. The picker dialog calls listOption, which reads field type data from
 * rowData and switches which default-value editor is shown. SwipeAndDragHelper callbacks remove or
 * move entries in itemList and notify the adapter, and text watchers locate their row by an
 * index-derived key that rebinding refreshes. setContext must run before the first bind, because
 * binding reads mContext and the icon font; setTouchHelper and setRowData must run before a drag
 * or a CRM choice.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.businesscardreader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * disableSwipe, onViewMoved and onViewSwiped are the callbacks SwipeAndDragHelper drives; every
 * list access they make is by adapter position into itemList.
 */
public class RowListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SwipeAndDragHelper.ActionCompletionContract {
    private static final String LOG_TAG = "RowListAdapter";
    /**
     * Returned for RowItem entries; HEADER_TYPE is returned for any other non-null entry.
     */
    private static final int ROW_TYPE = 1;
    private static final int HEADER_TYPE = 2;
    private Context mContext;
    /**
     * Adapter positions index straight into this list, so every removal or insertion here must be
     * paired with a notify call.
     */
    private ArrayList<Object> itemList;
    /**
     * Holds entered text keyed by 10 * row index + 1 for the OCR label or + 2 for the default
     * value, written by MyCustomEditTextListener.
     */
    Map<Integer, String> mapEditText = new HashMap<Integer, String>();
    /**
     * These three maps are only read or cleared in removeAllValues in this class, which uses the
     * same 10 * index keys, except that mapEnable is keyed by the plain index.
     */
    Map<Integer, Boolean> mapFixed = new HashMap<Integer, Boolean>();
    Map<Integer, Boolean> mapBoolean = new HashMap<Integer, Boolean>();
    Map<Integer, Boolean> mapEnable = new HashMap<Integer, Boolean>();
    /**
     * Tracks the single expanded settings panel and its toggle icon across all rows, so opening
     * one panel can collapse the other.
     */
    private LinearLayout previousChecked = null;
    private TextView previousTextView = null;
    /**
     * Supplies the field description that listOption parses after a CRM field is chosen; it must
     * be set before that dialog's OK is pressed.
     */
    RowData rowData;
    /**
     * Reset to a new empty list each time setItemList is called.
     */
    private ArrayList<RowItem> itemsPendingRemoval;
    private ItemTouchHelper touchHelper;
    /**
     * Icon font used to draw the expand toggle glyphs; it is loaded in setContext.
     */
    private Typeface fontAwesomeFont;

    /**
     * Shows a single-choice dialog of CRM field labels. crmLabelList and crmNameList are parallel,
     * so one index picks both a label and its field name. OK writes the choice into the JSON item,
     * the RowItem and the views, then calls listOption with the field name to load type data.
     */
    private void buildRadioButtonCrmFieldDialog(final RowItem rowItem,
                                                final RowViewHolder rowViewHolder, final int pos) {
        
        final List crmLabelList = rowItem.getCrmLabelList();
        final List crmNameList = rowItem.getCrmNameList();
        final JSONObject item = rowItem.getItem();
        // One-element arrays let the anonymous listeners assign the chosen label and name, since
        // captured locals must be effectively final.
        final String[] label = new String[1];
        final String[] value = new String[1];
        final String crmFieldLabel = rowItem.getCrmLabel();
        // Built before the empty check; an empty list yields an empty array, and the method
        // returns before it is used.
        final String[] optionLabel = (String[]) crmLabelList.toArray(new String[crmLabelList.size()]);

        // With no fields to choose, only a toast is shown and no dialog opens.
        if (crmLabelList.size() == 0) {
            Toast.makeText(mContext, R.string.list_enable_field_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Preselects the row's current label; a label not found in the list falls back to index 0,
        // so that option is both checked and used if OK is pressed untouched.
        int selected = crmLabelList.indexOf(crmFieldLabel);
        if (selected == -1) selected = 0;
        final int i = selected;
        Log.d(LOG_TAG, "buildRadioButtonCrmFieldDialog() crmLabel position i = " +i);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.select_field);
        builder.setSingleChoiceItems(optionLabel, i,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        label[0] = optionLabel[which];
                        // Relies on crmNameList having the same order and length as crmLabelList.
                        value[0] = (String) crmNameList.get(which);
                    }
                });
        builder.setPositiveButton(mContext.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If OK is pressed without tapping a choice, the preselected option is used.
                        if (label[0] == null) {
                            label[0] = optionLabel[i];
                            value[0] = (String) crmNameList.get(i);
                        }
                        Log.d(LOG_TAG, "buildRadioButtonCrmFieldDialog() crmLabel= " + label[0] + " crmField = " + value[0]);
                        RecycleUtils.replaceOrAddValueInJSON(item, "crm_label", label[0]);
                        RecycleUtils.replaceOrAddValueInJSON(item, "crm_field", value[0]);

                        rowViewHolder.crmField.setText(label[0]);
                        rowItem.setCrmLabel(label[0]);
                        // Compares case-insensitively against the label the dialog opened with. A
                        // different field invalidates the old default, so the default is cleared
                        // in the JSON, the RowItem and both editors.
                        if (!label[0].equalsIgnoreCase(crmFieldLabel)) {
                            RecycleUtils.replaceOrAddValueInJSON(item, "defaultValue", "");
                            rowItem.setDefaultValue("");
                            rowViewHolder.enumerateDefault.setText(RecycleUtils.enumDefault(mContext));
                            rowViewHolder.defaultValue.setText("");
                        }

                        // Copies the CRM label into the OCR label only when the user left it
                        // blank, so typed text is never overwritten.
                        if (TextUtils.isEmpty(rowViewHolder.ocrLabel.getText())) {
                            rowViewHolder.ocrLabel.setText(label[0]);
                            RecycleUtils.replaceOrAddValueInJSON(item, "ocrLabel", label[0]);
                            rowItem.setOcrLabel(label[0]);
                        }
                        // Rows with an empty field are marked edited, and setWasEdited greys out
                        // and disables crmField, so this row's chooser cannot be opened again.
                        if(TextUtils.isEmpty(rowItem.getField())){
                            rowItem.setWasEdited(true);
                            RecycleUtils.replaceOrAddValueInJSON(item, "was_edited", true);
                            setWasEdited(rowViewHolder);
                        }
                        listOption(value[0], rowViewHolder, rowItem, pos);
                        Log.d(LOG_TAG, "buildRadioButtonCrmFieldDialog() crmLabel= " + label[0] + "\n position= " + pos
                                + "\n setWasEdited= true\n  OcrLabel " + crmFieldLabel);
                    }
                });
        builder.setNegativeButton(mContext.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Attaches the expand-toggle click handler, which works as an accordion: opening a panel
     * collapses the previously open one.
     */
    private void expandRestLayout(final RowViewHolder rowViewHolder) {
        rowViewHolder.expandLayout.setTypeface(fontAwesomeFont);
        rowViewHolder.expandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rowViewHolder.fieldSettingsLayout.isShown()) {
                    rowViewHolder.fieldSettingsLayout.setVisibility(View.GONE);
                    // The shared tracking is cleared only when the panel being closed is the
                    // tracked one, so closing some other row leaves it intact.
                    if (previousChecked == rowViewHolder.fieldSettingsLayout) {
                        previousChecked = null;
                        previousTextView = null;
                    }
                    ((TextView) view.findViewById(R.id.expand_layout)).setText(R.string.icon_ellipsis_h);
                } else {
                    // Collapses whichever panel was open before, keeping at most one expanded.
                    if (previousChecked != null) {
                        previousChecked.setVisibility(View.GONE);
                        previousTextView.setText(R.string.icon_ellipsis_h);
                    }
                    rowViewHolder.fieldSettingsLayout.setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.expand_layout)).setText(R.string.icon_angle_up);
                    previousChecked = rowViewHolder.fieldSettingsLayout;
                    previousTextView = (TextView) view;

                }
            }
        });
    }

    /**
     * A row counts as fixed when its flag is set or it has a non-empty field; index must point to
     * a RowItem, or the cast fails.
     */
    private boolean isFixed(int index) {
        final RowItem rowItem = (RowItem) itemList.get(index);
        JSONObject item = rowItem.getItem();
        return (rowItem.isFixed() || !TextUtils.isEmpty(rowItem.getField()));
    }

    /**
     * The new position indexes into the list after the removal. The final index is kept in
     * lastMovedPosition.
     */
    private void moveItem(int oldPosition, int newPosition, RowItem rowItem) {
        // Removal happens before insertion. Example: old 2, new 5 on [a,b,X,c,d,e,f] gives
        // [a,b,c,d,e,X,f], and the range rebind then covers positions 2 through 5, four rows.
        itemList.remove(oldPosition);
        itemList.add(newPosition, rowItem);
        notifyItemMoved(oldPosition, newPosition);
        // The rows between the two positions have new indexes: rebind them in place (a payload
        // keeps their holders, so a drag goes on) so their text watchers take the new keys.
        notifyItemRangeChanged(Math.min(oldPosition, newPosition), Math.abs(newPosition - oldPosition) + 1, rowItem);
        lastMovedPosition = newPosition;
    }

    /**
     * Deletes the header left behind after a group's only row has moved. If oldPosition was the
     * last index, the entry there is removed; otherwise the entry at oldPosition - 1 is removed.
     * Only oldPosition is read.
     */
    private void removeEmptyGroup(int oldPosition, int newPosition, RowItem rowItem) {

        int size = itemList.size();
        if (size == oldPosition + 1) {
            itemList.remove(oldPosition);
            notifyItemRemoved(oldPosition);
        } else {
            itemList.remove(oldPosition - 1);
            notifyItemRemoved(oldPosition - 1);
        }
    }

    /**
     * Looks at the entries on either side of oldPosition to tell whether the dragged row is the
     * only row in its group. If no neighbour is a RowItem, it moves the row and then asks whether
     * to delete the emptied group. oldPosition must be at least 1, because oldPosition - 1 is
     * read.
     */
    private void scrollWithRemowing(int oldPosition, int newPosition, RowItem rowItem) {
        int size = itemList.size();
        // When an entry follows oldPosition, both neighbours are checked; at the list's end, only
        // the one above is.
        if(oldPosition+1 < size){
            if ((itemList.get(oldPosition - 1) instanceof RowItem)||(itemList.get(oldPosition + 1) instanceof RowItem)) {
                Log.d(LOG_TAG, "onViewMoved 1");
                moveItem(oldPosition, newPosition, rowItem);//без нового хедера
            }
            // Both neighbours being non-rows means the row sat alone between two headers.
            if ((!(itemList.get(oldPosition - 1) instanceof RowItem))&&(!(itemList.get(oldPosition + 1) instanceof RowItem))) {
                Log.d(LOG_TAG, "onViewMoved 2");
                moveItem(oldPosition, newPosition, rowItem);//без нового хедера
                alertDlg(mContext,"alert_delete",oldPosition,newPosition,rowItem);
            }
        } else {
            // At the end of the list, only the entry above decides whether the group is left
            // empty.
            if ((itemList.get(oldPosition - 1) instanceof RowItem)) {
                Log.d(LOG_TAG, "onViewMoved 3");
                moveItem(oldPosition, newPosition, rowItem);//без нового хедера
            }
            if ((!(itemList.get(oldPosition - 1) instanceof RowItem))) {
                Log.d(LOG_TAG, "onViewMoved 4");
                moveItem(oldPosition, newPosition, rowItem);//без нового хедера
                alertDlg(mContext,"alert_delete",oldPosition,newPosition,rowItem);
            }
        }
    }

    /**
     * Keeps the position for the dialog's YES callback; each alertDlg call overwrites it, so the
     * latest call wins.
     */
    int old=0;
    /**
     * Shows a confirmation dialog that cannot be dismissed by tapping outside. For func
     * "alert_delete", YES calls removeEmptyGroup with the saved old position; Cancel does nothing,
     * so the move stays and the header remains.
     */
    public void alertDlg(Context context, final String func, final int oldPosition,
                         final int newPosition, final RowItem rowItem) {
        old = oldPosition;
        Log.d(LOG_TAG, "alertDlg old = "+ old);
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Alert")
                    .setMessage("You really want to delete")
                    .setCancelable(false)
                    .setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    switch (func) {
                                        case "alert_delete":
                                            removeEmptyGroup(old, newPosition, rowItem);
                                            break;
                                    }
                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    switch (func) {
                                        case "alert_delete":
                                            break;
                                    }
                                }
                            });
            builder.create().show();
        } catch (Exception e) {
            // Any exception while building or showing the dialog is only logged, and the list
            // stays as it is.
            Log.e(LOG_TAG, "zohoTwoFactorDlg; E: " + e.getMessage());
        }
    }

    @Override
    public boolean disableSwipe(int position) {
        // Fixed rows, or rows with a field, cannot be swiped away.
        return isFixed(position);
    }

    public int getCount() {
        return itemList.size();
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items, so the adapter can be attached before setItemList is
        // called.
        return (itemList == null) ? 0 : itemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries get type -1; onCreateViewHolder gives them a row holder, and
        // onBindViewHolder binds nothing for them.
        if (itemList.get(position) == null)
            return -1;
        else if (itemList.get(position) instanceof RowItem) {
            return ROW_TYPE;
        } else {
            return HEADER_TYPE ;
        }

    }

    public void setItemList(ArrayList<Object> itemList) {
        // The caller's list object is kept, not copied, so moves, swipes and edits change it
        // directly.
        this.itemList = itemList;
        itemsPendingRemoval = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Rebinds one row, passing rowItem as the payload; any exception from the notify call is
     * printed and swallowed.
     */
    void setNotifyItemChanged(int index, RowItem rowItem) {
        try {
            notifyItemChanged(index, rowItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set to the final index by every moveItem call.
     */
    int lastMovedPosition = 0;

    @Override
    public void onViewMoved(int oldPosition, int newPosition) {
        // The dragged entry must be a RowItem, or this cast throws.
        final RowItem movedItem = (RowItem) itemList.get(oldPosition);
        Log.d(LOG_TAG, "targetUser oldPosition = " + oldPosition);
        Log.d(LOG_TAG, "targetUser newPosition = " + newPosition);
        // The entry reinserted is a new RowItem built from the dragged one, not the original
        // object.
        RowItem rowItem = new RowItem(movedItem);
        // A drop at position 0 is ignored, so nothing can be placed above the first entry.
        if (newPosition == 0) {
            return;
        }
        moveItem(oldPosition, newPosition, rowItem);
    }

    /**
     * Removes the swiped entry. The full refresh after notifyItemRemoved rebinds every row, so the
     * index-based watcher keys match the shifted positions.
     */
    @Override
    public void onViewSwiped(int position) {
        RowItem removedItem = ((RowItem) itemList.get(position));
        final JSONObject item = removedItem.getItem();
        itemList.remove(position);
        notifyItemRemoved(position);
        // Without this rebind, watchers below the removed row would keep keys for their old
        // indexes and write into the wrong rows.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,//переключение между хедером и строкой
                                         int viewType) {
        // Each row holder gets its own two watchers; onBindViewHolder later gives them their keys
        // and starting text.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case ROW_TYPE:
                viewHolder = new RowViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cust_field_row_item, parent, false), new MyCustomEditTextListener(), new MyCustomEditTextListener());
                break;

            case HEADER_TYPE:
                viewHolder = new SectionHeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cust_field_item_ilstview_header, parent, false));
                break;
            default:
                // Unknown view types, including -1 for null entries, fall back to the row layout.
                viewHolder = new RowViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cust_field_row_item, parent, false), new MyCustomEditTextListener(), new MyCustomEditTextListener());
               }
        return viewHolder;
    }

    /**
     * This looks up crmFieldName in rowData. An empty result leaves the row and views unchanged.
     */
    void listOption(String crmFieldName, final RowViewHolder rowViewHolder,//return type for crm
                    RowItem rowItem, int index) {
        JSONObject item = rowItem.getItem();
        
        String doRes = null;
        try {
            // The returned string is a JSON description of the field; its type, fieldType and
            // crm_type are copied into the row's item.
            doRes = rowData.getInfoObject(crmFieldName);
            
            Log.d(LOG_TAG, "listOption() " + doRes);
            if (!TextUtils.isEmpty(doRes)) {
                JSONObject optionItem = new JSONObject(doRes);
                String type = RecycleUtils.getStringFromJSON(optionItem, "type");
                String fieldType = RecycleUtils.getStringFromJSON(optionItem, "fieldType");
                rowItem.setType(type);
                RecycleUtils.replaceOrAddValueInJSON(item, "type", type);
                RecycleUtils.replaceOrAddValueInJSON(item, "fieldType", fieldType);
                RecycleUtils.replaceOrAddValueInJSON(item, "crm_type",
                        RecycleUtils.getStringFromJSON(optionItem, "crm_type"));
                // Enumeration fields show the enum picker and copy the options array. getJSONArray
                // throws when options is missing, and the values written before that point stay in
                // place.
                if (type.equalsIgnoreCase("enumeration")) {
                    rowViewHolder.defaultValue.setVisibility(View.GONE);
                    rowViewHolder.enumerateDefault.setVisibility(View.VISIBLE);
                    RecycleUtils.replaceOrAddValueInJSON(item, "options",
                            optionItem.getJSONArray("options"));
                } else {
                    rowViewHolder.defaultValue.setVisibility(View.VISIBLE);
                    rowViewHolder.enumerateDefault.setVisibility(View.GONE);
                }
                Log.d(LOG_TAG, "listOption() get item from option \n name= "
                                + crmFieldName + "\n type= " + type + "\n fieldType= " + fieldType
                                + "\n options= " + doRes);
            } else {
                Log.d(LOG_TAG, "enumeration do res is empty");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int index) {//привязывает данные, and изменяет
        // Marks the holder as not recyclable, so RecyclerView does not hand it to other positions
        // while the flag is false.
        holder.setIsRecyclable(false);
        int viewType = getItemViewType(index);
        if (viewType == ROW_TYPE) {
            final RowItem rowItem = (RowItem) itemList.get(index);
            final RowViewHolder rowViewHolder = (RowViewHolder) holder;
            final JSONObject item = rowItem.getItem();
            String ocrLabel = rowItem.getOcrLabel();
            // Row index times ten is the base of the watcher keys; for example, index 3 gives 31
            // for the OCR label and 32 for the default value.
            int position = 10 * index;
            // Listeners are cleared before the stored states are restored, so setChecked here
            // cannot fire a listener bound to an earlier item.
            rowViewHolder.visible.setOnCheckedChangeListener(null);
            rowViewHolder.mandatory.setOnCheckedChangeListener(null);
            rowViewHolder.ignore.setOnCheckedChangeListener(null);
            rowViewHolder.visible.setChecked(rowItem.isVisible());
            rowViewHolder.ignore.setChecked(rowItem.isIgnore());
            rowViewHolder.mandatory.setChecked(rowItem.isMandatory());
            String defValue = rowItem.getDefaultValue();
            rowViewHolder.myCustomEditTextListener.updatePosition(position + 1);
            // prevString is set to the stored value, so text equal to it (ignoring case) is not
            // recorded as an edit when it is set during binding.
            rowViewHolder.myCustomEditTextListener.updatePrevString(ocrLabel);
            rowViewHolder.myCustomEditTextListenerforDefault.updatePosition(position + 2);
            rowViewHolder.myCustomEditTextListenerforDefault.updatePrevString(defValue);
            // One listener serves all three checkboxes and dispatches on the view id. It writes
            // into the rowItem and item captured by this bind; setChecked with an unchanged state
            // fires no further callback.
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switch (buttonView.getId()) {
                        case R.id.ignore:
                            Log.d(LOG_TAG, "onCheckedChanged new ignore = " + isChecked + ""
                                    + " index " + index);
                            rowItem.setIgnore(isChecked);
                            RecycleUtils.replaceOrAddValueInJSON(item, "ignore", isChecked);
                            rowViewHolder.ignore.setChecked(isChecked);
                            break;
                        case R.id.mandatory:
                            Log.d(LOG_TAG, "onCheckedChanged new mandatory = " + isChecked + ""
                                    + " index " + index);
                            rowItem.setMandatory(isChecked);
                            RecycleUtils.replaceOrAddValueInJSON(item, "mandatory", isChecked);
                            rowViewHolder.mandatory.setChecked(isChecked);
                            break;
                        case R.id.visible:
                            Log.d(LOG_TAG, "onCheckedChanged new visible = " + isChecked + ""
                                    + " index " + index);
                            rowItem.setVisible(isChecked);
                            RecycleUtils.replaceOrAddValueInJSON(item, "visible", isChecked);
                            rowViewHolder.visible.setChecked(isChecked);
                            break;
                        default:
                            break;
                    }
                }
            };
            rowViewHolder.visible.setOnCheckedChangeListener(onCheckedChangeListener);
            rowViewHolder.mandatory.setOnCheckedChangeListener(onCheckedChangeListener);
            rowViewHolder.ignore.setOnCheckedChangeListener(onCheckedChangeListener);
            if (!TextUtils.isEmpty(ocrLabel)) {
                rowViewHolder.ocrLabel.setText(ocrLabel);
            } else {
                // A blank label clears the field instead of leaving earlier text there.
                rowViewHolder.ocrLabel.setText(null);
            }
            String crmField = rowItem.getCrmLabel();
            String crm_field_empty = mContext.getString(R.string.none_selected);
            // A row with no CRM label shows the "none selected" string in place of the label.
            if (TextUtils.isEmpty(crmField)) {
                crmField = crm_field_empty;
            }
            rowViewHolder.crmField.setText(crmField);

            // Fixed or already-edited rows get a greyed, disabled chooser; other rows get black
            // text and a click handler that opens the CRM field dialog.
            if ((rowItem.isFixed())||(rowItem.isWasEdited())){
                Log.d(LOG_TAG, "elem    isFixed  TRUE");
                setWasEdited(rowViewHolder);
            } else {
                rowViewHolder.crmField.setTextColor(Color.BLACK);
                rowViewHolder.crmField.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        buildRadioButtonCrmFieldDialog(rowItem,rowViewHolder,index);
                    }
                });
            }

            // getType() must not return null here, or the comparison throws.
            boolean isEnumerationType = rowItem.getType().equalsIgnoreCase("enumeration");
            if (isEnumerationType) {
                // Enumeration rows show display text derived from the stored default by
                // RecycleUtils.getEnumValue.
                rowViewHolder.enumerateDefault.setText(RecycleUtils.getEnumValue(mContext, defValue));
            } else {
                if (!TextUtils.isEmpty(defValue)) {
                    rowViewHolder.defaultValue.setText(defValue);
                } else {
                    // An empty default shows a hint instead of text.
                    rowViewHolder.defaultValue.setHint(mContext.getText(R.string.provide_value));
                }
            }
            // Campaign-typed rows later hide both default editors, overriding the visibility set
            // just below.
            boolean isCampaignType = RecycleUtils.getStringFromJSON(rowItem.getItem(), "crm_type")
                    .equalsIgnoreCase("tp_campaign");
            rowViewHolder.enumerateDefault.setVisibility(isEnumerationType ? View.VISIBLE : View.GONE);
            rowViewHolder.defaultValue.setVisibility(isEnumerationType ? View.GONE : View.VISIBLE);
            rowViewHolder.enumerateDefault.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {//function for enumeration type
                    RecycleUtils.showDialogForEnumerateType(
                            mContext,
                            item,
                            rowViewHolder.enumerateDefault,
                            rowItem);
                }
            });
            // setEnable is only called with true, so rows that are not enabled keep the views'
            // current enabled state.
            if (rowItem.isEnable()){
                setEnable(rowViewHolder,rowItem.isEnable());
            }
            expandRestLayout(rowViewHolder);
            rowViewHolder.reorderView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A drag starts as soon as the handle is pressed; returning false lets the
                    // event reach the view's other handlers.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        touchHelper.startDrag(holder);
                    }
                    return false;
                }
            });
            if (isCampaignType) {
                rowViewHolder.enumerateDefault.setVisibility(View.GONE);
                rowViewHolder.defaultValue.setVisibility(View.GONE);
            }
        } else if (viewType == HEADER_TYPE) {
            // Every non-row entry is cast to GroupItem, so headers in itemList must be of that
            // type.
            final GroupItem groupItem = (GroupItem) itemList.get(index);
            SectionHeaderViewHolder groupViewHolder = (SectionHeaderViewHolder) holder;
            groupViewHolder.sectionTitle.setText(groupItem.getName());
        }
    }

    /**
     * Clears row i's map entries: mapBoolean keys 10i+1 to 10i+4, mapEditText keys 10i+1 and
     * 10i+2, mapFixed key 10i+1, and mapEnable key i. For example, i = 2 touches keys 21 to 24 and
     * mapEnable key 2.
     */
    private void removeAllValues(int i) {
        int position = 10 * i;
        mapFixed.remove(position + 1);
        mapEditText.remove(position + 1);
        mapEditText.remove(position + 2);
        mapBoolean.remove(position + 2);
        mapBoolean.remove(position + 1);
        mapBoolean.remove(position + 3);
        mapBoolean.remove(position + 4);
        mapEnable.remove(i);
        Log.d(LOG_TAG,"remove");
    }

    /**
     * Decodes a watcher key's last digit into a kind: 31 gives 1, 32 gives 2, and any other value,
     * such as 33 or 0, gives 3.
     */
    private int returnType(int index) {
        int i = (index - 1)%10;
        if(i == 0){
            return 1;
        }
        if(((index - 2)%10) == 0) {
            return 2;
        } else {
            return 3;
        }
    }

    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    public void setContext(Context context) {
        // Typeface.createFromAsset throws a RuntimeException if the font asset cannot be loaded.
        fontAwesomeFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        this.mContext = context;
    }

    /**
     * Only the mandatory checkbox and the CRM field chooser are affected.
     */
    public void setEnable(RowViewHolder rowViewHolder, boolean value) {
        rowViewHolder.mandatory.setEnabled(value);
        rowViewHolder.crmField.setEnabled(value);
    }

    public void setRowData(RowData rowData) {
        this.rowData = rowData;
    }

    private void setItem(RowViewHolder rowViewHolder) {
    }

    /**
     * A disabled crmField does not deliver clicks, so the chooser stays closed for this row.
     */
    private void setWasEdited(RowViewHolder rowViewHolder){
        rowViewHolder.crmField.setTextColor(Color.GRAY);
        rowViewHolder.crmField.setEnabled(false);
    }
   
    interface OnItemCheckListener {
        void onItemCheck(ClipData.Item item);

        void onItemUncheck(ClipData.Item item);
    }

    /*
     * Text watcher for the edit texts of a row. The position encodes the row
     * index times 10 plus 1 for the OCR label or plus 2 for the default value;
     * afterTextChanged stores the entered text keyed by that position.
     */
    public class MyCustomEditTextListener implements TextWatcher {
        private int position;
        /**
         * type and rowItem are stored by their setters, but afterTextChanged finds its row from
         * position and itemList alone.
         */
        private int type;
        private RowItem rowItem;

        public void setRowItem(RowItem rowItem) {
            this.rowItem = rowItem;
        }

        /**
         * The text the field held at bind time; a change back to it, ignoring case, is not stored.
         */
        private String prevString = "";

        public void updateType(int type) {
            this.type = type;
        }

        void updatePosition(int position) {
            this.position = position;
        }

        void updatePrevString(String strem) {
            this.prevString = strem;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int p = 0;
            String text = s.toString();
            // A null starting value becomes empty, so the comparison below cannot throw.
            if (TextUtils.isEmpty(prevString))
                prevString = "";
            if (!prevString.equalsIgnoreCase(text)) {
                // The text is recorded in the map even when the target index no longer holds a
                // row.
                mapEditText.put(position, text);
                // Keys ending in 1 are OCR labels. For example, position 31 gives p = 30 and row
                // 3; position 32 takes the else branch, with p = 30 and row 3 as well.
                if (((position - 1) % 10) == 0) {
                    p = position - 1;
                    int newIndex = (p) / 10;
                    Log.d(LOG_TAG, "inputed not - empty setOcrLabel index = " + newIndex + " empty = " + text + " position " + position);
                    // If a header now occupies that index, nothing is written; the derived index
                    // must still be inside the list, or get throws.
                    if (itemList.get(newIndex) instanceof RowItem) {
                        final RowItem hitRowItem = ((RowItem) itemList.get(newIndex));
                        RecycleUtils.replaceOrAddValueInJSON(hitRowItem.getItem(), "ocrLabel", text);
                        hitRowItem.setOcrLabel(text);
                    }
                } else {
                    // Any key not ending in 1 is treated as a default value, so the row index is
                    // derived from position - 2.
                    p = position - 2;
                    int newIndex = (p) / 10;
                    Log.d(LOG_TAG, "inputed not - empty setDefaultValue index = " + newIndex + " empty = " + text + " position " + position);
                    if (itemList.get(newIndex) instanceof RowItem) {
                        final RowItem hitRowItem = ((RowItem) itemList.get(newIndex));
                        RecycleUtils.replaceOrAddValueInJSON(hitRowItem.getItem(), "defaultValue", text);
                        hitRowItem.setDefaultValue(text);
                    }
                }
            }
        }
    }
}
