/*
 * An entry that getView draws as a subheader showing its title, with no focus.
 */
package com.soltario.envelopes.manage;

public class HeaderBean extends EditBucketsBean {
    public HeaderBean(String title) {
        super(title);
    }
}
