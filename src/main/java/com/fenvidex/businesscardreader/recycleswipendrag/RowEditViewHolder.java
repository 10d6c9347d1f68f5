/*
 * Finds the four views of an editable value row once, at creation, so binding never searches the
 * view tree again. It attaches the given text watcher to the edit field for the holder's whole
 * life. The watcher is added only here, so rebinding a recycled holder never stacks a second
 * watcher on the field.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.businesscardreader.R;

/**
 * Holder of one editable value row (cust_field_row_edit_item); the watcher records the typed text.
 */
public class RowEditViewHolder extends RecyclerView.ViewHolder {
    public EditText itemEdit;
    public Button itemNameBtn;
    public TextView itemNameTitle;
    public TextView itemTV;
    public RowEditListAdapter.MyCustomEditTextListener myCustomEditTextListener;

    public RowEditViewHolder(View itemView, RowEditListAdapter.MyCustomEditTextListener myCustomEditTextListener) {
        super(itemView);
        // The casts assume these ids exist in the inflated row; a missing itemEdit makes the
        // addTextChangedListener call below throw NullPointerException.
        itemEdit = (EditText) itemView.findViewById(R.id.itemEdit);
        itemNameBtn = (Button) itemView.findViewById(R.id.itemNameBtn);
        itemNameTitle = (TextView) itemView.findViewById(R.id.itemNameTitle);
        itemTV = (TextView) itemView.findViewById(R.id.itemTV);

        this.myCustomEditTextListener = myCustomEditTextListener;
        itemEdit.addTextChangedListener(myCustomEditTextListener);
    }
}
