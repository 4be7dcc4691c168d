/*
 * Groups an intent, its extras and a request code in public fields.
 */
package com.soltario.envelopes.helper;

import android.content.Intent;
import android.os.Bundle;

public class TransactionItemAction {
	public Intent intent;
	public Bundle extras;
	public int requestCode;
}
