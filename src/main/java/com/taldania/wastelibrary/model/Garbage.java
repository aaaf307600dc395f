/*
 * Holds one pickup entry (title, icon resource id, date) and static lookups that resolve a waste
 * code through the AbstractConfigurator singleton's garbage definitions. Each lookup returns a
 * fixed fallback when the code is unknown: "-" for titles, 0 for resource ids, "" for explanations
 * and R.color.white for the color resource. Two overloads instead sample one pixel of a bitmap to
 * get a color value.
 */
package com.taldania.wastelibrary.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.AbstractConfigurator.GarbageDefinition;
import com.taldania.wastelibrary.R;

import java.util.Date;

public class Garbage {
    private String title;
    private int icon;
    private Date date;

    public Garbage(String title, int icon, Date date) {
        this.title = title;
        this.icon = icon;
        this.date = date;
    }

    public String getgarbagetitle(){
        return title;
    }

    public int getgarbageicon(){
        return icon;
    }

    public Date getgarbagedate(){
        return date;
    }

    public static String getGarbageDescription(String code){
        GarbageDefinition found = AbstractConfigurator.getInstance().garbages.byCode(code);
        return found == null ? "-" : found.title;
    }

    public static String getGarbageDescriptionShort(String code){
        GarbageDefinition found = AbstractConfigurator.getInstance().garbages.byCode(code);
        return found == null ? "-" : found.titleShort;
    }

    public static int getGarbageDrawableRes(String code){
        GarbageDefinition found = AbstractConfigurator.getInstance().garbages.byCode(code);
        return found == null ? 0 : found.drawableRes;
    }

    public static int getGarbageDrawableForCalendarCellResSmall(String code){
        GarbageDefinition found = AbstractConfigurator.getInstance().garbages.byCode(code);
        return found == null ? 0 : found.calendarDrawableRes;
    }

    public static int getGarbageDrawableResSmallSameMarker(String code){
        GarbageDefinition found = AbstractConfigurator.getInstance().garbages.byCode(code);
        return found == null ? 0 : found.markerDrawableRes;
    }

    public static int getGarbageDrawableForMapPicker(String code){
        GarbageDefinition found = AbstractConfigurator.getInstance().garbages.byCode(code);
        return found == null ? 0 : found.locationsDrawableRes;
    }

    public static int getGarbageColor(String code){
        GarbageDefinition found = AbstractConfigurator.getInstance().garbages.byCode(code);
        // Returns a color resource id, not a color value; a definition whose colorRes is 0 also
        // falls back to white.
        return found == null || found.colorRes == 0 ? R.color.white :  found.colorRes;
    }

    public static int getGarbageColor(Context context, final String garbageCode) {
        int drawableRes = getGarbageDrawableRes(garbageCode);
        // When decoding gives no bitmap, Color.WHITE is returned; otherwise the pixel two columns
        // in from the right edge and a quarter of the way down is used, so a 100x80 bitmap gives
        // (98, 20).
        Bitmap b=BitmapFactory.decodeResource(context.getResources(), drawableRes);
        if(b != null) {
            return b.getPixel(b.getWidth() - 2, b.getHeight() / 4);
        }
        else {
            return Color.WHITE;
        }
    }

    public static String getGarbageExplanation(String code){
        GarbageDefinition found = AbstractConfigurator.getInstance().garbages.byCode(code);
        return found == null ? "" : found.explanation;
    }

    public static int getGarbageColor(Drawable drawable){
        // The drawable must be a BitmapDrawable or the cast throws; this overload samples half way
        // down, so a 100x80 bitmap gives pixel (98, 40).
        BitmapDrawable b= (BitmapDrawable)drawable;
        Bitmap bitmap = b.getBitmap();
        return bitmap.getPixel(bitmap.getWidth()-2, bitmap.getHeight()/2);
    }

    /**
     * Gives the same result as getGarbageDescriptionShort.
     */
    public static String dutchContainerCode(String originalContainerCode) {
        GarbageDefinition found = AbstractConfigurator.getInstance().garbages.byCode(originalContainerCode);
        return found == null ? "-" : found.titleShort;
    }

    public static String originalContainerCode(String dutchContainerCode) {
        // Reverse lookup by linear scan: the first definition whose titleShort equals the argument
        // wins, and a null argument or no match gives "-".
        for(GarbageDefinition garbage : AbstractConfigurator.getInstance().garbages) {
            if(garbage.titleShort != null && garbage.titleShort.equals(dutchContainerCode)) {
                return garbage.code;
            }
        }
        return "-";
    }
}
