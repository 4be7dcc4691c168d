package com.galsaren.DragNDrop;

/**
 * Declares an empty listener interface with no methods to implement.
 */
public interface RemoveListener {
}
