/*
 * Lets one child, set with setDraggableConstraintLayout, follow a finger whose touch begins inside
 * that child, and tells a DragAndDropListener when the drag ends or is cancelled. Until a child is
 * set, every touch goes to the normal ConstraintLayout handling. A touch down records whether it
 * hit the child and the finger-to-corner offset, and each move then places the child at finger
 * plus offset.
 */
package com.cg.android.countdownlibrary

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

// A ConstraintLayout whose draggable child follows the finger from a touch that starts on it
class DragAndDropConstraintLayout(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    interface DragAndDropListener {
        fun onUpEvent()
        fun onCancelEvent()
    }

    /**
     * Compared and moved in this layout's coordinates, so the touch must land on the child's
     * current x and y.
     */
    private var draggableView: View? = null
    private var dragAndDropListener: DragAndDropListener? = null
    /**
     * Set on each ACTION_DOWN and kept until the next one, so MOVE, UP and CANCEL act only for a
     * gesture that began on the child.
     */
    private var isDragging = false
    private var offsetX = 0f
    private var offsetY = 0f

    fun setDraggableConstraintLayout(constraintLayout: ConstraintLayout) {
        draggableView = constraintLayout
    }

    fun setDragAndDropListener(listener: DragAndDropListener) {
        dragAndDropListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val view = draggableView ?: return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // view.x and view.y include any translation, so a child that was already dragged
                // is hit-tested where it is drawn.
                isDragging = event.x >= view.x && event.x < view.x + view.width &&
                        event.y >= view.y && event.y < view.y + view.height
                // Example: child at x 100 and finger down at 130 gives offsetX -30, and a move to
                // 200 puts the child at 170, so the grab point stays under the finger.
                offsetX = view.x - event.x
                offsetY = view.y - event.y
            }
            MotionEvent.ACTION_MOVE -> if (isDragging) {
                view.x = event.x + offsetX
                view.y = event.y + offsetY
            }
            MotionEvent.ACTION_UP -> if (isDragging) dragAndDropListener?.onUpEvent()
            MotionEvent.ACTION_CANCEL -> if (isDragging) dragAndDropListener?.onCancelEvent()
        }
        // Returning true on the down of a drag is what makes the rest of that gesture's events
        // arrive here.
        return isDragging || super.onTouchEvent(event)
    }
}
