package com.obdeza.Utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the app's fonts from assets/fonts, where each font is stored under its enum name.
 */
public class FontManager {

    public enum Fonts {DroidArabicKufiBold}

    public static Typeface getTypeface(Context context, Fonts font) {
        // Renaming a Fonts constant requires renaming its asset too, e.g.
        // fonts/DroidArabicKufiBold.otf.
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + font.name() + ".otf");
    }
}
