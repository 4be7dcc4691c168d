/*
 * Checked exception that takes no arguments or cause and always carries the message "Household ID
 * missing".
 */
package com.soltario.envelopes.db;

public class HouseholdIdMissingException extends Exception {
	public HouseholdIdMissingException() {
		super("Household ID missing");
	}
}
