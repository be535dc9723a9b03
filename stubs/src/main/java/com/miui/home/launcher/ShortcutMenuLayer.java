/*
 * Stand-in for the launcher's ShortcutMenuLayer (id 0x7f0a03fd): the layer under the content view
 * that holds the desktop background, the home views and, last, the branch with the shortcut menu.
 * showMenuItems binds an item and shows its entries with the menu's centre over the anchor;
 * hideShortcutMenu hides it again.
 */
package com.miui.home.launcher;

import android.content.Context;
import android.widget.FrameLayout;

import com.miui.home.launcher.shortcuts.AllShortcutMenuItems;
import com.miui.home.launcher.shortcuts.ShortcutMenu;
import com.miui.home.model.api.ItemInfo;
import com.miui.home.state.api.EditStateChangeReason;

public class ShortcutMenuLayer extends FrameLayout {
    private ShortcutMenu mShortcutMenu;
    private ItemInfo mBindedItem;

    public ShortcutMenuLayer(Context context) {
        super(context);
        setId(0x7f0a03fd);
    }

    public void setupShortcutMenuIfNeed() {
        if (mShortcutMenu != null) return;
        mShortcutMenu = new ShortcutMenu(getContext());
        FrameLayout branch = new FrameLayout(getContext());
        branch.addView(mShortcutMenu, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        addView(branch, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ShortcutMenu getShortcutMenu() {
        return mShortcutMenu;
    }

    public ItemInfo getBindedItemInfo() {
        return mBindedItem;
    }

    public void setWithoutAnimNextHide() {
    }

    public void hideShortcutMenu(EditStateChangeReason reason) {
        if (mShortcutMenu != null) mShortcutMenu.reset();
        mBindedItem = null;
    }

    private void showMenuItems(ItemInfo item, AllShortcutMenuItems items, float[] position,
            boolean fromDesktop, int[] anchorCenter, int anchorWidth, boolean animate) {
        setupShortcutMenuIfNeed();
        mBindedItem = item;
        mShortcutMenu.bind(items);
        mShortcutMenu.setTranslationX(anchorCenter[0]);
        mShortcutMenu.setTranslationY(anchorCenter[1]);
        mShortcutMenu.setVisibility(VISIBLE);
    }
}
