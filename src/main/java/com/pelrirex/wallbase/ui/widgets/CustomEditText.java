package com.pelrirex.wallbase.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that reports touches released on its right compound drawable, such as the clear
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
     * @param listener The listener called when the right compound drawable is clicked.
     */
    public void setDrawableClickListener(DrawableClickListener listener) {
        this.drawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && drawableClickListener != null) {
            // The right drawable is the third of the compound drawables.
            Drawable right = getCompoundDrawables()[2];
            if (right != null && event.getX() >= getWidth() - getCompoundPaddingRight()) {
                drawableClickListener.onClick(DrawableClickListener.DrawablePosition.RIGHT);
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
