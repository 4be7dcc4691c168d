/*
 * Holds a raw list of buckets together with an index and a sort order for a group.
 */
package com.soltario.envelopes.manage;

import java.util.LinkedList;

public class BucketGroup {
	public final LinkedList buckets;
	public int index;
	public int sortOrder;
	
	public BucketGroup() {
		buckets = new LinkedList();
	}
}
