package com.fenvidex.businesscardreader.recycleswipendrag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.businesscardreader.R;

/**
 * ItemTouchHelper callback that leaves every data change to the contract. The contract owns the
 * list and must update the adapter for each move and swipe.
 */
public class SwipeAndDragHelper extends ItemTouchHelper.Callback {

  /**
   * All positions passed here are adapter positions.
   */
  public interface ActionCompletionContract {
    void onViewMoved(int oldPosition, int newPosition);
    void onViewSwiped(int position);
    boolean disableSwipe(int position);
  }

  private ActionCompletionContract contract;
  Context context;
  Drawable background;
  Drawable xMark;
  int xMarkMargin;
  boolean initiated;

  public SwipeAndDragHelper(Context context, ActionCompletionContract contract) {
    this.context = context;
    this.contract = contract;
  }

  /**
   * Called lazily on the first swipe draw, so the drawable and dimension resources are loaded only
   * once.
   */
  private void init() {
    background = new ColorDrawable(context.getResources().getColor(R.color.normalStartColor));
    xMark = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_delete);
    xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    xMarkMargin = (int) context.getResources().getDimension(R.dimen.ic_clear_margin);
    initiated = true;
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    // section headers can be neither dragged nor swiped
    if (viewHolder instanceof SectionHeaderViewHolder )
      return 0;

    int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
    // swipe to the left unless the contract disables it for this item
    int adapterPosition = viewHolder.getAdapterPosition();
    // When swipe is disabled, no swipe direction is allowed, so that item cannot be swiped away.
    int swipeFlags = contract.disableSwipe(adapterPosition) ? 0 :
        ItemTouchHelper.LEFT;

    return makeMovementFlags(dragFlags, swipeFlags);
  }

  @Override
  public boolean isItemViewSwipeEnabled() {
    return super.isItemViewSwipeEnabled();
  }

  // disable long-press drag
  @Override
  public boolean isLongPressDragEnabled() {
    // Dragging starts only when the code calls ItemTouchHelper.startDrag explicitly.
    return false;
  }

  // draw the delete background & icon while swiping
  @Override
  public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

    // NO_POSITION means the holder is no longer in the adapter, for example after it was
    // swiped away.
    // Returning before super skips the default translation as well.
    if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
      return;
    }

    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

      //fade out
      float alpha = 1.0f - Math.abs(dX) / recyclerView.getWidth();
      viewHolder.itemView.setAlpha(alpha);

      View itemView = viewHolder.itemView;

      // not sure why, but this method get's called for viewholder that are already swiped away
      if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
        return;
      }
      if (!initiated) {
        init();
      }

      // draw background
      background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
      background.draw(c);

      // draw x mark
      int itemHeight = itemView.getBottom() - itemView.getTop();
      int intrinsicWidth = xMark.getIntrinsicWidth();
      int intrinsicHeight = xMark.getIntrinsicHeight();

      // The icon is pinned to the right edge, inset by the margin, and centred vertically. For
      // example, row height 200 and icon 48 puts its top 76 below the row top.
      int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
      int xMarkRight = itemView.getRight() - xMarkMargin;
      int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
      int xMarkBottom = xMarkTop + intrinsicHeight;
      xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

      xMark.draw(c);


    }
    // super applies the actual translation of the row by dX and dY.
    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
  }

  // notify items are Moved by user
  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
    contract.onViewMoved(source.getAdapterPosition(), target.getAdapterPosition());
    // Returning true tells ItemTouchHelper the move was accepted, so the contract must move the
    // item in the adapter.
    return true;
  }

  // notify Items are swiped by user
  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    contract.onViewSwiped(viewHolder.getAdapterPosition());
  }
}
