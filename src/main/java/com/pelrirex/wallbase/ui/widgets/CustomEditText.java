package com.pelrirex.wallbase.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that reports touches released on one of its compound drawables, such as the clear
 * icon of the search field.
 */
public class CustomEditText extends EditText {

    private static final String TAG = "CustomEditText";

    private DrawableClickListener drawableClickListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param listener The listener called when a compound drawable is clicked.
     */
    public void setDrawableClickListener(DrawableClickListener listener) {
        this.drawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && drawableClickListener != null) {
            // Left, top, right and bottom drawables, in that order.
            Drawable[] drawables = getCompoundDrawables();
            float x = event.getX();
            float y = event.getY();
            DrawableClickListener.DrawablePosition target = null;
            if (drawables[2] != null && x >= getWidth() - getCompoundPaddingRight()) {
                target = DrawableClickListener.DrawablePosition.RIGHT;
            } else if (drawables[0] != null && x <= getCompoundPaddingLeft()) {
                target = DrawableClickListener.DrawablePosition.LEFT;
            } else if (drawables[1] != null && y <= getCompoundPaddingTop()) {
                target = DrawableClickListener.DrawablePosition.TOP;
            } else if (drawables[3] != null && y >= getHeight() - getCompoundPaddingBottom()) {
                target = DrawableClickListener.DrawablePosition.BOTTOM;
            }
            if (target != null) {
                drawableClickListener.onClick(target);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Listener of clicks on the compound drawables.
     */
    public interface DrawableClickListener {

        enum DrawablePosition {TOP, BOTTOM, LEFT, RIGHT}

        /**
         * @param target The side of the clicked drawable.
         */
        void onClick(DrawablePosition target);
    }
}
