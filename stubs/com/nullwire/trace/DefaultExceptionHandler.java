/*
 * Replacement for the remote-stacktrace library's DefaultExceptionHandler (com.nullwire.trace, not
 * served). The method name is the one the app calls: it records a message with its stack trace
 * until ExceptionHandler.c writes it out.
 */
package com.nullwire.trace;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DefaultExceptionHandler {
    public static void a(String message, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        Log.e("trace", message, e);
        synchronized (ExceptionHandler.class) {
            ExceptionHandler.pending.add(message + "\n" + trace);
        }
    }
}
