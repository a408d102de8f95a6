package com.pelrirex.wallbase.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView that can show a header view as a full-width first row, scrolling with the items.
 * The header row takes the cells of one grid row; item clicks report the index in the wrapped
 * adapter, and clicks on the header row are ignored.
 */
public class HeaderGridView2 extends GridView {

    private static final String TAG = "HeaderGridView2";

    private FrameLayout headerContainer;

    public HeaderGridView2(Context context) {
        super(context);
    }

    public HeaderGridView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Adds the header view; it must be called before setAdapter.
     *
     * @param view The view shown above the items.
     */
    public void addHeaderView(View view) {
        // The container measures itself at the grid's full width, over the row's other cells.
        headerContainer = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = HeaderGridView2.this.getMeasuredWidth() - HeaderGridView2.this.getPaddingLeft()
                        - HeaderGridView2.this.getPaddingRight();
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        headerContainer.addView(view);
    }

    /**
     * @return The number of cells the header row takes: one row, or none without a header.
     */
    private int getHeaderCellCount() {
        return headerContainer == null ? 0 : Math.max(1, getNumColumns());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ListAdapter adapter = getAdapter();
        // The header row grows with the number of columns, known only once measured.
        if (adapter instanceof HeaderAdapter && ((HeaderAdapter) adapter).headerCells != getHeaderCellCount()) {
            ((HeaderAdapter) adapter).notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(headerContainer == null ? adapter : new HeaderAdapter(adapter));
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = position - getHeaderCellCount();
                if (index >= 0) {
                    listener.onItemClick(parent, view, index, id);
                }
            }
        });
    }

    /**
     * Puts the header cells before the items of the wrapped adapter.
     */
    private class HeaderAdapter extends BaseAdapter {

        private final ListAdapter wrapped;
        private int headerCells;

        HeaderAdapter(ListAdapter wrapped) {
            this.wrapped = wrapped;
            wrapped.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public void notifyDataSetChanged() {
            headerCells = getHeaderCellCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            headerCells = getHeaderCellCount();
            return headerCells + wrapped.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells ? null : wrapped.getItem(position - headerCells);
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells ? -1 : wrapped.getItemId(position - headerCells);
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells && wrapped.isEnabled(position - headerCells);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return wrapped.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position < headerCells ? ITEM_VIEW_TYPE_IGNORE : wrapped.getItemViewType(position - headerCells);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return headerContainer;
            }
            if (position < headerCells) {
                // The row's other cells are empty, as tall as the header so the next row starts
                // below it.
                return new View(getContext()) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                                headerContainer.getMeasuredHeight());
                    }
                };
            }
            return wrapped.getView(position - headerCells, convertView, parent);
        }
    }
}
