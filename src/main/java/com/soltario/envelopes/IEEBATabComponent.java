package com.soltario.envelopes;

/**
 * Used by components of a tab group to implement standard operations
 * for managing the content of tabs.
 */
public interface IEEBATabComponent {

	/**
	 * Force the display to refresh cursors and manually set values.
	 */
	void refreshCursors();
	
	/**
	 * Clears what the tab currently shows, as opposed to reloading it through refreshCursors.
	 */
	void clearDisplay();
	
}
