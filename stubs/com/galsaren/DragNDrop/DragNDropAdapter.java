/*
 * Replacement for the DragNDrop library's DragNDropAdapter (com.galsaren.DragNDrop, not served).
 * A list adapter over an ArrayList whose rows are moved by onDrop. With the 4-argument
 * constructor each row is layouts[0] with content's string in the TextView ids[0]; subclasses
 * set inflater, layout and content themselves and draw their own rows.
 */
package com.galsaren.DragNDrop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DragNDropAdapter<T> extends BaseAdapter {
    protected int layout;
    protected LayoutInflater inflater;
    protected ArrayList<T> content;
    protected int[] ids;

    public DragNDropAdapter() {
    }

    public DragNDropAdapter(Context context, int[] layouts, int[] ids, ArrayList<T> content) {
        this.inflater = LayoutInflater.from(context);
        this.layout = layouts[0];
        this.ids = ids;
        this.content = content;
    }

    /** Moves the row at from to to; the rows between shift by one. */
    public void onDrop(int from, int to) {
        T item = content.remove(from);
        content.add(to, item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return content.size();
    }

    @Override
    public Object getItem(int position) {
        return content.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        ((TextView) row.findViewById(ids[0])).setText(String.valueOf(content.get(position)));
        return row;
    }
}
