package com.galsaren.DragNDrop;

import android.view.View;

/**
 * Notified with the dragged item's view when a drag starts and when it stops.
 */
public interface DragListener {
        void onStartDrag(View itemView);
        void onStopDrag(View itemView);
}
