package com.soltario.envelopes.manage;

/**
 * An envelope row of the budget editor. The balance is its start amount; period is its period
 * code.
 */
public class EnvelopeBean extends BucketBean {
	public String period;

	public EnvelopeBean(int id, String uuid, String name, double amount, boolean hidden, String category) {
		super(id, uuid, name, amount, hidden, category);
	}

	/** Irregular envelopes are grouped by their period, the others by their type. */
	@Override
	public String getGroupKey() {
		return "ENV_IRR".equals(category) ? period : category;
	}
}
