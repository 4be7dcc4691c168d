/*
 * Checked exception naming the account uuid that a lookup failed to find.
 */
package com.soltario.envelopes.db;

public class AccountNotFoundException extends Exception {
    public AccountNotFoundException(String accountUuid) {
        super("Could not find account with uuid: " + accountUuid);
    }
}
