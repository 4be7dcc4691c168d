/*
 * Replacement for cwac-merge's MergeAdapter (com.commonsware.cwac.merge, not served).
 * One list adapter made of pieces in order: single views (addView) and whole adapters
 * (addAdapter). Added views are not clickable list items; setActive shows or hides one.
 * Member names are those the app calls.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class MergeAdapter extends BaseAdapter {
    private final ArrayList<Object> pieces = new ArrayList<>();
    private final ArrayList<View> inactive = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addView(View view) {
        pieces.add(view);
        notifyDataSetChanged();
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    /** Shows (true) or hides (false) a view added with addView. */
    public void setActive(View view, boolean active) {
        if (active) {
            inactive.remove(view);
        } else if (!inactive.contains(view)) {
            inactive.add(view);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        for (Object piece : pieces) {
            if (piece instanceof ListAdapter) {
                ((ListAdapter) piece).unregisterDataSetObserver(observer);
            }
        }
        pieces.clear();
        inactive.clear();
        notifyDataSetChanged();
    }

    private int size(Object piece) {
        if (piece instanceof ListAdapter) {
            return ((ListAdapter) piece).getCount();
        }
        return inactive.contains(piece) ? 0 : 1;
    }

    /** The piece holding the position; offset[0] becomes the position inside it. */
    private Object pieceAt(int position, int[] offset) {
        for (Object piece : pieces) {
            int n = size(piece);
            if (position < n) {
                offset[0] = position;
                return piece;
            }
            position -= n;
        }
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Object piece : pieces) {
            count += size(piece);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] offset = new int[1];
        Object piece = pieceAt(position, offset);
        return piece instanceof ListAdapter ? ((ListAdapter) piece).getItem(offset[0]) : piece;
    }

    @Override
    public long getItemId(int position) {
        int[] offset = new int[1];
        Object piece = pieceAt(position, offset);
        return piece instanceof ListAdapter ? ((ListAdapter) piece).getItemId(offset[0]) : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] offset = new int[1];
        Object piece = pieceAt(position, offset);
        if (piece instanceof ListAdapter) {
            return ((ListAdapter) piece).getView(offset[0], convertView, parent);
        }
        return (View) piece;
    }

    @Override
    public int getViewTypeCount() {
        int count = 1;
        for (Object piece : pieces) {
            if (piece instanceof ListAdapter) {
                count += ((ListAdapter) piece).getViewTypeCount();
            }
        }
        return count;
    }

    /** Each adapter's types are shifted past those of the adapters before it; views are never recycled. */
    @Override
    public int getItemViewType(int position) {
        int base = 0;
        for (Object piece : pieces) {
            int n = size(piece);
            if (position < n) {
                if (!(piece instanceof ListAdapter)) {
                    return IGNORE_ITEM_VIEW_TYPE;
                }
                int type = ((ListAdapter) piece).getItemViewType(position);
                return type < 0 ? type : base + type;
            }
            position -= n;
            if (piece instanceof ListAdapter) {
                base += ((ListAdapter) piece).getViewTypeCount();
            }
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] offset = new int[1];
        Object piece = pieceAt(position, offset);
        return piece instanceof ListAdapter && ((ListAdapter) piece).isEnabled(offset[0]);
    }
}
