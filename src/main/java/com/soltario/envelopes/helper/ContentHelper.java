package com.soltario.envelopes.helper;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltario.envelopes.R;

/**
 * Helper for parsing simple content resources
 */
public class ContentHelper {
	public final Activity activity;

	/**
	 * Creates a new helper
	 * 
	 * @param activity
	 *            The current context
	 */
	public ContentHelper(final Activity activity) {
		this.activity = activity;
	}

	/**
	 * Adds content to a layout
	 * 
	 * @param container
	 *            The container in which to add the content
	 * @param resId
	 *            The resource identifier from which to load the content
	 */
	public final void addContent(final LinearLayout container, final int resId) {
		final Activity act = this.activity;
		final CharSequence[] bodyLines = act.getResources().getTextArray(resId);

		for (CharSequence line : bodyLines) {
			String checkLine = line.toString();

			if (checkLine.startsWith("!!!")) {
				// Both markers are three characters long, so the same offset strips either one. A
				// marker of a different length needs its own offset.
				line = line.subSequence(3, line.length());

				TextView view = (TextView) act.getLayoutInflater().inflate(R.layout.content_header, null);
				view.setText(line);
				container.addView(view);
			} else if (checkLine.startsWith("[*]")) {
				line = line.subSequence(3, line.length());

				TextView view = (TextView) act.getLayoutInflater().inflate(R.layout.content_bullet, null);
				view.setText(line);
				container.addView(view);
			} else {
				TextView view = (TextView) act.getLayoutInflater().inflate(R.layout.content_paragraph, null);
				view.setText(line);
				// Only paragraphs get link handling, so links in headers or bullets are not
				// clickable.
				view.setMovementMethod(LinkMovementMethod.getInstance());
				container.addView(view);
			}
		}
	}
}
