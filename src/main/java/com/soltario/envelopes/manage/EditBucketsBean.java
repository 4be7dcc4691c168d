/*
 * Base for list entries in the bucket editor, with a title fixed when the entry is built.
 */
package com.soltario.envelopes.manage;

public abstract class EditBucketsBean {
    public final String title;

    public EditBucketsBean(String title) {
        this.title = title;
    }
}
