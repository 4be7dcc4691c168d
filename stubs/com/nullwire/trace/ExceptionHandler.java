/*
 * Replacement for the remote-stacktrace library's ExceptionHandler (com.nullwire.trace, not served).
 * Method names are those the app calls. Traces are kept in the app's files folder
 * (traces.log), since there is no trace server to send them to.
 */
package com.nullwire.trace;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExceptionHandler {
    static final List<String> pending = new ArrayList<>();
    static String reportHeader = "";

    /** Registers: uncaught exceptions are recorded with the given report header, then handled as before. */
    public static void a(Activity activity, String header) {
        reportHeader = header;
        final Context context = activity.getApplicationContext();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof Recorder) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new Recorder() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                DefaultExceptionHandler.a("Uncaught exception", e);
                c(context);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    /** Writes the traces recorded so far to the files folder and forgets them. */
    public static synchronized void c(Context context) {
        if (pending.isEmpty()) {
            return;
        }
        try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "traces.log"), true)) {
            for (String trace : pending) {
                out.write(reportHeader + "\n" + trace + "\n");
            }
            pending.clear();
        } catch (IOException e) {
            // kept for the next call
        }
    }

    private abstract static class Recorder implements Thread.UncaughtExceptionHandler {
    }
}
