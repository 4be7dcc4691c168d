package com.soltario.envelopes.db;

@SuppressWarnings("serial")
public class EnvelopeNotFoundException extends Exception {
	public EnvelopeNotFoundException(String uuid) {
		super("Could not find envelope with uuid: " + uuid);
	}

	//Uses the given text as the message as it is
	public EnvelopeNotFoundException(String message, int unused) {
		super(message);
	}
}
