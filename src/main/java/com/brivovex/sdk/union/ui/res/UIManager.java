/*
 * Looks up resource ids by name and type at run time in the context's own package, so names must
 * match the resource files exactly.
 */
package com.brivovex.sdk.union.ui.res;

import android.content.Context;

/**
 * 按名字取资源id
 */
public class UIManager {

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getID(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getStyle(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource has that name, so a misspelt name shows up only
        // later, as a failed inflate or lookup.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
