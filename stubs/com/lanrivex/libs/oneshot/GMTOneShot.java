/*
 * Stand-in for the GMT one-shot library's GMTOneShot (a vendor binary that no registry serves):
 * it only keeps the library's instance for the application context.
 */
package com.lanrivex.libs.oneshot;

import android.content.Context;

public class GMTOneShot {
    private static GMTOneShot instance;

    private final Context context;

    private GMTOneShot(Context context) {
        this.context = context;
    }

    public static GMTOneShot createInstance(Context context) {
        if (instance == null) {
            instance = new GMTOneShot(context);
        }
        return instance;
    }
}
