package com.galsaren.DragNDrop;

import android.view.View;
import android.widget.ListView;

/**
 * Notified with the dragged item's view when a drag starts and when it stops, and of each
 * move in between.
 */
public interface DragListener {
        void onStartDrag(View itemView);
        void onStopDrag(View itemView);
        default void onDrag(int x, int y, ListView listView) {
        }
}
