package com.soltario.envelopes.helper;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Helper for resolving theme attribute values.
 */
public class ThemeResolver {
	public final Resources.Theme theme;

	/**
	 * Creates a new instance.
	 * 
	 * @param theme
	 *            The current theme.
	 */
	public ThemeResolver(final Resources.Theme theme) {
		this.theme = theme;
	}

	/**
	 * Resolve a theme resource to its data value.
	 * 
	 * @param resId
	 *            The theme resource identifier to resolve.
	 * @return The data value of the resolved theme attribute.
	 */
	public final int resolveData(final int resId) {
		TypedValue tv = new TypedValue();
		// Passing true follows references through to the final value.
		theme.resolveAttribute(resId, tv, true);
		return tv.data;
	}

	/**
	 * Resolve a theme resource to its resource identifier.
	 * 
	 * @param resId
	 *            The theme resource identifier to resolve.
	 * @return The resource identifier of the resolved theme attribute.
	 */
	public final int resolveResourceId(final int resId) {
		TypedValue tv = new TypedValue();
		theme.resolveAttribute(resId, tv, true);
		return tv.resourceId;
	}
}
