/*
 * Finds every view of a custom field row once, at creation, and binds the two given text watchers
 * to the OCR label and default value edits. Later rebinding then only changes state inside the
 * existing watchers. Because each watcher is attached a single time, a recycled holder keeps
 * exactly one watcher per edit field. Replacing a watcher object would mean calling
 * removeTextChangedListener on the old one first, or both would fire.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.businesscardreader.R;

/**
 * Holder of one custom field row (cust_field_row_item). The two watchers are attached once here;
 * RowListAdapter only moves them to the bound position.
 */
public class RowViewHolder extends RecyclerView.ViewHolder {
    public TextView crmField;
    public EditText defaultValue;
    public TextView enumerateDefault;
    public TextView expandLayout;
    public LinearLayout fieldSettingsLayout;
    public CheckBox ignore;
    public CheckBox mandatory;
    public CheckBox visible;
    public EditText ocrLabel;
    /**
     * Kept as a plain View without a cast, so the layout may use any widget type for it.
     */
    public View reorderView;
    public RowListAdapter.MyCustomEditTextListener myCustomEditTextListener;
    public RowListAdapter.MyCustomEditTextListener myCustomEditTextListenerforDefault;

    public RowViewHolder(View itemView, RowListAdapter.MyCustomEditTextListener myCustomEditTextListener,
                         RowListAdapter.MyCustomEditTextListener myCustomEditTextListenerforDefault) {
        super(itemView);
        crmField = (TextView) itemView.findViewById(R.id.crmField);
        defaultValue = (EditText) itemView.findViewById(R.id.defaultValue);
        enumerateDefault = (TextView) itemView.findViewById(R.id.enumerateDefault);
        expandLayout = (TextView) itemView.findViewById(R.id.expand_layout);
        // Each cast fixes the widget type in the XML: changing fieldSettingsLayout to another
        // layout class makes this line throw ClassCastException when the holder is built.
        fieldSettingsLayout = (LinearLayout) itemView.findViewById(R.id.fieldSettingsLayout);
        ignore = (CheckBox) itemView.findViewById(R.id.ignore);
        mandatory = (CheckBox) itemView.findViewById(R.id.mandatory);
        visible = (CheckBox) itemView.findViewById(R.id.visible);
        ocrLabel = (EditText) itemView.findViewById(R.id.ocrLabel);
        reorderView = itemView.findViewById(R.id.reorderView);

        // first watcher: OCR label, second: default value
        this.myCustomEditTextListener = myCustomEditTextListener;
        this.myCustomEditTextListenerforDefault = myCustomEditTextListenerforDefault;
        ocrLabel.addTextChangedListener(myCustomEditTextListener);
        // The two fields get different watcher parameters, so typing in one edit reaches only the
        // watcher passed for it.
        defaultValue.addTextChangedListener(myCustomEditTextListenerforDefault);
    }
}
