/*
 * Stand-in for the reason the launcher records when its edit state or menu changes.
 */
package com.miui.home.state.api;

public class EditStateChangeReason {
    public final String reason;

    public EditStateChangeReason(String reason) {
        this.reason = reason;
    }
}
