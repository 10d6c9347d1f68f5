/*
 * Holds the single title view of a group header row, found once at creation so binding only sets
 * its text.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.businesscardreader.R;

/**
 * Holder of a group header (cust_field_item_ilstview_header). SwipeAndDragHelper neither drags nor
 * swipes it.
 */
public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
    public TextView sectionTitle;

    public SectionHeaderViewHolder(View itemView) {
        super(itemView);
        // The view id is titleGroup, not the field's name.
        sectionTitle = (TextView) itemView.findViewById(R.id.titleGroup);
    }
}
