/*
 * Exposes a bucket's stored balance, name, label, category and enabled flag through final getters
 * that subclasses cannot override; the constructor passes every value to BucketBean.
 */
package com.soltario.envelopes.manage;

public class AccountBean extends BucketBean {
	@Override
	public final double getBalance() { return balance; }
	@Override
	public final String getName() { return name; }
	/**
	 * The label getter returns the inherited title field.
	 */
	@Override
	public final String getLabel() { return title; }
	@Override
	public final String getCategory() { return category; }
	@Override
	public final boolean isEnabled() { return enabled; }

	public AccountBean(int budgetId, String name, String label, double balance, boolean enabled, String category) {
		super(budgetId, name, label, balance, enabled, category);	
	}
}
