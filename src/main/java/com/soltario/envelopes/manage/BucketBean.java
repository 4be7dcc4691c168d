package com.soltario.envelopes.manage;

/**
 * A bucket row of the edit-buckets list: an envelope or an account. The title is the label the
 * row shows; name is the bucket's uuid; category is the section the row sits in (the type name
 * the screen gives it, e.g. ENV_REG or ASSET). A hidden bucket is listed dimmed.
 */
public class BucketBean extends EditBucketsBean {
	public final int id;
	public final String name;
	public final double balance;
	public final boolean enabled;
	public final String category;

	public BucketBean(int id, String name, String label, double balance, boolean dimmed, String category) {
		super(label);
		this.id = id;
		this.name = name;
		this.balance = balance;
		this.enabled = !dimmed;
		this.category = category;
	}

	public double getBalance() { return balance; }

	public String getName() { return name; }

	public String getLabel() { return title; }

	public String getCategory() { return category; }

	public boolean isEnabled() { return enabled; }

	/** The key of the drag group the row belongs to: rows move only within their group. */
	public String getGroupKey() { return category; }
}
