/*
 * Keeps a static cache of four typefaces read from app assets, keyed by FontType, and sets them on
 * text views. loadFonts() must run before applyFont(); until then the cache has no entry, and
 * get() hands setTypeface a null.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;

public final class FontManager {
    public enum FontType {
        ROBOTO_LIGHT,
        ROBOTO_BOLD,
        ROBOTO_BOLD_CONDENSED,
        PRECIOUS,
    }

    private static HashMap<FontType, Typeface> fontCache = new HashMap<FontType, Typeface>();

    /**
     * Each call reads all four asset files again and replaces the cached entries.
     */
    public static void loadFonts(Context appContext) {
        AssetManager manager = appContext.getAssets();

        fontCache.put(FontType.ROBOTO_LIGHT, Typeface.createFromAsset(manager, "fonts/roboto_light.ttf"));
        fontCache.put(FontType.ROBOTO_BOLD, Typeface.createFromAsset(manager, "fonts/roboto_bold.ttf"));
        fontCache.put(FontType.ROBOTO_BOLD_CONDENSED, Typeface.createFromAsset(manager, "fonts/roboto_bold_condensed.ttf"));
        fontCache.put(FontType.PRECIOUS, Typeface.createFromAsset(manager, "fonts/original_precious.otf"));
    }

    /**
     * Looks up the cached typeface only; it never loads a font on demand.
     */
    public static void applyFont(TextView textView, FontType fontType) { textView.setTypeface(fontCache.get(fontType));
    }
}
