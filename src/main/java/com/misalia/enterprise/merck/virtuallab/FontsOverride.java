package com.misalia.enterprise.merck.virtuallab;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public final class FontsOverride {
    private final static String TAG = "FontsOverride";

    /**
     * Replaces one of Typeface's static typefaces with a font from the assets.
     * @param staticTypefaceFieldName Name of the static field, such as "DEFAULT" or "SANS_SERIF".
     * @param fontAssetName Path of the font inside the assets.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, typeface);
        } catch (NoSuchFieldException e) {
            Log.w(TAG, "setDefaultFont() skipped; no field " + staticTypefaceFieldName);
        } catch (IllegalAccessException | RuntimeException e) {
            Log.w(TAG, "setDefaultFont() skipped; field " + staticTypefaceFieldName + " can't be set");
            Log.w(TAG, "message = " + e.getMessage());
        }
    }
}
