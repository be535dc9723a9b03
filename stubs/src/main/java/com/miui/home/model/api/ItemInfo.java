/*
 * Stand-in for the launcher's item model: one app shortcut, with its title and component.
 */
package com.miui.home.model.api;

import android.content.ComponentName;

public class ItemInfo {
    public final CharSequence title;
    public final ComponentName component;

    public ItemInfo(CharSequence title, ComponentName component) {
        this.title = title;
        this.component = component;
    }
}
