/*
 * Callback pair for a user's choice: one method to accept, one to cancel.
 */
package com.brarilia.applockplus;

public interface ActionCallbacks {
    public void onAccept();
    public void onCancel();
}
