package com.taldania.wastelibrary.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * <p>Overrides the typeface of a specified default font.</p>
 *
 */
public class TypeFaceUtil {

    /**
     * Loaded typefaces, keyed by asset path and shared by all callers, so each asset is read only
     * once.
     */
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    /**
     * <p>Specifies the font path of a typeface to use.</p>
     *
     * @param context           the current application context.
     * @param staticTypefaceFieldName       the name of the static Typeface field to override.
     * @param fontAssetName     the typeface folder path/font name. (Note: must be located in the assets directory)
     */
    public static void setDefaultFont(Context context,
                                      String staticTypefaceFieldName, String fontAssetName) {
        // Nothing is replaced when the asset cannot be loaded.
        final Typeface regular = get(context, fontAssetName);
        if (regular != null) {
            replaceFont(staticTypefaceFieldName, regular);
        }
    }

    /**
     * <p>Returns the typeface for the requested font name.</p>
     *
     * @param context       the current application context.
     * @param assetPath     the typeface folder path/font name. (Note: must be located in the assets directory)
     * @return the typeface requested from the assets directory.
     */
    public static Typeface get(Context context, String assetPath) {
        // Both the lookup and the insert happen under one lock, so an asset is not loaded twice at
        // the same time. Failed loads are not stored, so they are retried on each call.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), assetPath);
                    cache.put(assetPath, t);
                } catch (Exception e) {
                    Log.e("TypeFaceUtil", "Could not get typeface '" + assetPath + "' because " + e.getMessage());
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }

    /**
     * <p>Replaces a specified default font with a specified typeface.</p>
     *
     * @param staticTypefaceFieldName       the name of the static Typeface field to override.
     * @param newTypeface      the typeface that you'd like in place of the default font.
     */
    protected static void replaceFont(String staticTypefaceFieldName, final Typeface newTypeface) {
        try {
            // The name must match a field declared on Typeface itself, because getDeclaredField
            // does not search superclasses. An unknown name is only printed, and nothing changes.
            final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, newTypeface);
            Field[] fields;
            // Logs every declared field name, which shows which names can be passed.
            fields = Typeface.class.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Log.d(TypeFaceUtil.class.getSimpleName(), "Field:" + fields[i].toString());
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * <p>Determines if the current Android device allows default font overriding,
     * i.e. no system font file name starts with "samsung".</p>
     *
     * @return whether or not the default font can be overriden.
     */
    public static boolean canOverrideFonts() {
        final File dir = new File("/system/fonts/");
        final File[] files = dir.listFiles();
        for (File f : files) {
            final String name = f.getName();
            if (name.endsWith(".ttf")) {
                // The ".ttf" extension is cut off and the name lowercased, so any capitalization
                // of the prefix matches.
                final String details = name.subSequence(0, name.lastIndexOf(".ttf")).toString().toLowerCase();
                if (details.startsWith("samsung")) {
                    return false;
                }
            }
        }
        return true;
    }

}
