/*
 * Section header row for the settings list: inflates a header layout and shows a title text in it.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvidex.businesscardreader.R;

// custom section header view
public class
SettingTextView extends LinearLayout {
    TextView sectionTitle;
    public SettingTextView(Context context) {
        super(context);
        inflate(context, R.layout.cust_field_item_ilstview_header, this);
        // setTitle writes into this view, so the layout must be inflated before this lookup.
        sectionTitle = (TextView) findViewById(R.id.titleGroup);
    }
    public void setTitle(String sTitle)
    {
        sectionTitle.setText(sTitle);
    }

    public void setBColor(int clrBColor)
    {
    }

}
