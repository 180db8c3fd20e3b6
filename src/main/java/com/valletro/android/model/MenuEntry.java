/*
 * Describes one menu row and is immutable once built. The two public constructors choose between a
 * fixed text and a string resource, and both pass into one private constructor. getTitle settles
 * that choice when the title is shown.
 */
package com.valletro.android.model;

import android.content.Context;

/**
 * An entry of a menu: its title (a string resource or a text), its icon, whether it is the
 * selected entry, and the screen it opens.
 */
public class MenuEntry {

    private final int titleRes;
    private final String title;
    private final int iconRes;
    private final boolean selected;
    private final Class<?> target;

    public MenuEntry(int titleRes, int iconRes, boolean selected, Class<?> target) {
        this(titleRes, null, iconRes, selected, target);
    }

    public MenuEntry(String title, int iconRes, boolean selected, Class<?> target) {
        // A text entry stores 0 as the resource; getTitle never reads it while the text is
        // non-null.
        this(0, title, iconRes, selected, target);
    }

    private MenuEntry(int titleRes, String title, int iconRes, boolean selected, Class<?> target) {
        this.titleRes = titleRes;
        this.title = title;
        this.iconRes = iconRes;
        this.selected = selected;
        this.target = target;
    }

    /**
     * Returns the title: the text given, else the string resource.
     *
     * @param context the context that resolves the resource
     * @return the title
     */
    public String getTitle(Context context) {
        // A non-null title wins, even an empty one. Only a null title falls back to getString, so
        // an entry built with the int constructor needs a real string resource id, since a missing
        // id throws.
        return title != null ? title : context.getString(titleRes);
    }

    public int getIconRes() {
        return iconRes;
    }

    public boolean isSelected() {
        return selected;
    }

    public Class<?> getTarget() {
        return target;
    }
}
