/*
 * Logs through Android's Log class behind two static switches: nothing is emitted until shouldLog
 * is set, for instance from the app's debuggable flag, and each level method also requires
 * errorLevel to be at or below that level's priority. When logToFile is set, each emitted line is
 * also appended with a timestamp to a file on external storage. As an OutputStream it backs the
 * static writer, which turns stack traces into one verbose entry per line. TAG is static, so
 * setting it from any instance changes it for all.
 */
package com.taldania.wastelibrary.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("ALL")
public class Logger extends OutputStream {

    /**
     * Autoflush is on; each printed line reaches write byte by byte and is logged when its newline
     * arrives.
     */
    public static PrintWriter writer = new PrintWriter(new Logger(), true);
    public static boolean shouldLog = false;
    /**
     * Android priorities rise from VERBOSE to ERROR, so setting this to Log.WARN lets w and e
     * through and drops v, d and i.
     */
    public static int errorLevel = Log.VERBOSE;
    public static String LOG_FILENAME = "Logger.txt";
    public static String TAG = "LOGGER";
    public static boolean logToFile = false;
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();

    public static boolean checkDebuggable(Context ctx) {
        return  (0 != (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static void setShouldLogByDebuggable(Context ctx) {
        shouldLog = checkDebuggable(ctx);
    }

    public Logger() {
        super();
    }

    public Logger(Context ctx) {
        super();
        Logger.setShouldLogByDebuggable(ctx);
    }

    public Logger(Context ctx, String tag) {
        Logger.setShouldLogByDebuggable(ctx);
        setTag(tag);
    }

    public Logger(String tag) {
        setTag(tag);
    }

    @Override
    public void write(int arg0) throws IOException {
        // The newline itself is not logged, and a new buffer starts the next line.
        if (arg0 == '\n') {
            String line = bos.toString();
            Log.v(TAG, line);
            bos = new ByteArrayOutputStream();
        } else {
            bos.write(arg0);
        }
    }

    public void setTag(String tagg) {
        Logger.TAG = tagg;
    }

    public String getTag() {
        return Logger.TAG;
    }


    /* ------------------------
     * STATIC METHOD
     * ------------------------
     */


    public static void ex(Exception ex) {
        // Only shouldLog gates this: errorLevel and logToFile are ignored, and output goes through
        // writer to Log.v.
        if(Logger.shouldLog) {
            ex.printStackTrace(writer);
        }
    }

    public static void e(String T, String M) {
        if(Logger.shouldLog && Logger.errorLevel <= Log.ERROR) {
            Log.e(T, M);

            if(Logger.logToFile)
                Logger.logToFile("[E] " + T + "; " + M);
        }
    }

    public static void d(String T, String M) {
        if(Logger.shouldLog && Logger.errorLevel <= Log.DEBUG) {
            Log.d(T, M);
            if(Logger.logToFile)
            Logger.logToFile("[D] " + T + "; " + M);
        }
    }

    public static void i(String T, String M) {
        if(Logger.shouldLog && Logger.errorLevel <= Log.INFO) {
            Log.i(T, M);

            if(Logger.logToFile)
                Logger.logToFile("[i] " + T + "; " + M);
        }
    }

    public static void v(String T, String M) {
        if(Logger.shouldLog && Logger.errorLevel <= Log.VERBOSE) {
            Log.v(T, M);

            if(Logger.logToFile)
                Logger.logToFile("[V] " + T + "; " + M);
        }
    }

    public static void w(String T, String M) {
        if(Logger.shouldLog && Logger.errorLevel <= Log.WARN) {
            Log.w(T, M);

            if(Logger.logToFile)
                Logger.logToFile("[W] " + T + "; " + M);
        }
    }

    public static void e(Object M) {
        // M must be non-null: toString runs before any check, so null throws even with logging
        // off.
        Logger.e(Logger.TAG, M.toString());
    }

    public static void d(Object M) {
        Logger.d(Logger.TAG, M.toString());
    }

    public static void i(Object M) {
        Logger.i(Logger.TAG, M.toString());
    }

    public static void v(Object M) {
        Logger.v(Logger.TAG, M.toString());
    }

    public static void w(Object M) {
        Logger.w(Logger.TAG, M.toString());
    }

    private static void logToFile(String LOG)
    {
        if(!Logger.shouldLog)
            return;

        // A stored line reads "dd-MM-yyyy HH:mm:ss:SSS -- [E] tag; message" followed by a carriage
        // return and line feed.
        LOG = getTimeString() + LOG + "\r\n";

        String path = Environment.getExternalStorageDirectory().toString();
        File dir=new File(path);

        if(!dir.exists())
            dir.mkdirs();

        File file = new File(path + "/" + Logger.LOG_FILENAME );

        FileOutputStream fout = null;

        try{
            // Opened in append mode and closed after every line; an IOException is only printed,
            // never passed to the caller.
            fout = new FileOutputStream(file, true);
            fout.write(LOG.getBytes());
        }catch(IOException e)
        {
            e.printStackTrace();

        }finally
        {
            try {
                if(fout != null)
                    fout.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static String getTimeString() { return  new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS -- ").format(new Date());		}

}
