package com.taldania.wastelibrary.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.taldania.wastelibrary.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Map marker bitmaps, sized in dp like the container markers, and photo bytes for upload.
 */
public class ImageHelper {

    /** Marker height in dp. */
    private static final int MARKER_HEIGHT = 30;
    /** Highest lift of the placement pin in dp; the map screens animate altitude from 0 to 25. */
    private static final int MAX_ALTITUDE = 25;
    /** Fill colour of a public-space report marker, indexed by PublicSpaceReport.PSR_* status. */
    private static final int[] REPORT_STATUS_COLORS = {
            0xFF1E88E5, // incoming: blue
            0xFF8E24AA, // new: purple
            0xFF00ACC1, // read: cyan
            0xFFFB8C00, // sent: orange
            0xFF757575, // deleted: grey
            0xFFE53935, // unpaid: red
            0xFFFDD835, // paid: yellow
            0xFF43A047  // solved: green
    };

    /**
     * The "my current location" marker.
     */
    public static Bitmap getCurrentMarkerBitmap(Context context) {
        return getLiftedMarkerBitmap(context, R.mipmap.man_icon, 0, 0);
    }

    /**
     * The placement pin, lifted by altitude dp above its shadow. The bitmap keeps one size at
     * every altitude, with the resting tip at the bottom, so the .5/.95 anchor stays on the point.
     */
    public static Bitmap getCurrentMarkerBitmap(Context context, int altitude) {
        return getLiftedMarkerBitmap(context, R.mipmap.target_icon, altitude, MAX_ALTITUDE);
    }

    public static Bitmap getPSRMarkerBitmap(Context context, int altitude) {
        return getCurrentMarkerBitmap(context, altitude);
    }

    /**
     * A round marker in the colour of the report's status, grey for an unknown status.
     */
    public static Bitmap getReportMarkerBitmap(Context context, int status) {
        float dp = DimensionHelper.getDP();
        int size = (int) (20 * dp);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(status >= 0 && status < REPORT_STATUS_COLORS.length ? REPORT_STATUS_COLORS[status] : 0xFF757575);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 2 * dp, paint);
        return bitmap;
    }

    /**
     * JPEG bytes of a photo, for upload as Base64.
     */
    public static byte[] getBitmapBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Draws the drawable MARKER_HEIGHT dp high, keeping its aspect ratio, over room for maxAltitude
     * dp of lift. A lifted pin leaves a shadow where its tip rests.
     */
    private static Bitmap getLiftedMarkerBitmap(Context context, int drawableRes, int altitude, int maxAltitude) {
        float dp = DimensionHelper.getDP();
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        int height = (int) (MARKER_HEIGHT * dp);
        int width = height;
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            width = height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
        }
        int room = (int) (maxAltitude * dp);
        Bitmap bitmap = Bitmap.createBitmap(width, height + room, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (altitude > 0) {
            Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadow.setColor(0x55000000);
            canvas.drawOval(new RectF(width / 3f, height + room - 4 * dp, width * 2 / 3f, height + room), shadow);
        }
        int top = room - (int) (altitude * dp);
        drawable.setBounds(0, top, width, top + height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Closes a photo's input stream, if one was opened; a failure to close is only logged.
     */
    public static void closeQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
