/*
 * Declares one drop callback that receives integer from and to values.
 */
package com.galsaren.DragNDrop;

public interface DropListener {
        void onDrop(int from, int to);
}
