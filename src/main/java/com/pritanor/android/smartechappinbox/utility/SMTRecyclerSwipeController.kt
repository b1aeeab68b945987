/*
 * Lets inbox list rows be swiped left to trigger an action. ItemTouchHelper reads
 * getMovementFlags, which allows leftward swipes and no dragging. It calls onChildDraw on each
 * frame of the gesture to move the row and paint the icon. When a swipe completes, it calls
 * onSwiped, which passes the row's adapter position to the supplied SMTSwipeControllerActions.
 */
package com.pritanor.android.smartechappinbox.utility

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import androidx.core.view.ViewCompat
import androidx.recyclerview.R
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.pritanor.android.logger.SMTLogger

internal class SMTRecyclerSwipeController(private val swipeActions: SMTSwipeControllerActions, private val icon: Drawable) : ItemTouchHelper.Callback() {

    private val background = ColorDrawable(Color.RED)
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Because this returns false and there are no drag flags, rows are never reordered.
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The position is passed on as is, including RecyclerView.NO_POSITION (-1) when the holder
        // has lost its adapter position.
        val position = viewHolder.adapterPosition
        swipeActions.onRightSwiped(position)
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return makeMovementFlags(0, ItemTouchHelper.LEFT)
    }

    override fun onChildDraw(
            c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
            dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        val itemView = viewHolder.itemView
        if (isCurrentlyActive) {
            // The tag acts as a one-time marker: it is set on the first active frame, so later
            // frames skip the scan. The library's default clearView reads the same tag id to
            // restore the saved value.
            val tag = itemView.getTag(R.id.item_touch_helper_previous_elevation)
            if (tag == null) {
                // Lift the swiped item above its siblings, remembering its own elevation
                val originalElevation: Float = ViewCompat.getElevation(itemView)
                var maxElevation: Float = 0F
                // The scan starts from 0, so a row with no siblings gets 1. If the siblings read 2
                // and 4, the swiped row gets 5.
                for (i in 0..recyclerView.childCount - 1) {
                    val child = recyclerView.getChildAt(i)
                    if (child === itemView) {
                        continue
                    }
                    val elevation = ViewCompat.getElevation(child)
                    if (elevation > maxElevation) {
                        maxElevation = elevation
                    }
                }
                ViewCompat.setElevation(itemView, maxElevation + 1)
                itemView.setTag(R.id.item_touch_helper_previous_elevation, originalElevation)
            }
        }
        // The row follows the finger, and dX is negative while it moves left.
        itemView.translationX = dX;
        itemView.translationY = dY;

        try {
            val iconMargin = 30
            // The icon is centered vertically, 30 px in from the row's right edge. For example,
            // with top 100, height 200, right 1080 and a 48×48 icon, the bounds are left 1002, top
            // 176, right 1050 and bottom 224.
            val iconTop = itemView.top + (itemView.height - icon.intrinsicHeight) / 2
            val iconBottom = iconTop + icon.intrinsicHeight
            val iconLeft = itemView.right - iconMargin - icon.intrinsicWidth
            val iconRight = itemView.right - iconMargin
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom)
            if (dX > 0 || dX < 0) {
                icon.setBounds(iconLeft, iconTop, iconRight, iconBottom)
            } else {
                background.setBounds(0, 0, 0, 0)
            }
            // The icon is drawn on every frame, including frames where dX is 0.
            icon.draw(c)
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

}
