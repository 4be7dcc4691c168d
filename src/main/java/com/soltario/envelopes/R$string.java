/*
 * Declares an empty abstract class in the app package, with no members.
 */
package com.soltario.envelopes;

public abstract class R$string {}
