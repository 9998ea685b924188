/*
 * Writes messages to android.util.Log under one tag, prefixing the first chunk with a location
 * built from a fresh stack trace. error, info and debug each set the static level to their own
 * value before comparing against it. Each then sanitizes only the first argument and emits it in
 * chunks of at most maxChunkLength characters, with later chunks carrying no prefix.
 */
package com.norvevio.smarttouch.log;

import android.util.Log;

public class Logger {

    // output settings
    private static String tag = "ANTT";
    private static String prefix = "";
    /**
     * 2048 characters per Log call; for example, a 5000-character message is written as 2048, 2048
     * and 904.
     */
    private static int maxChunkLength = 2*1024;
    private static int level = 6;

    private static Boolean enabled = true;
    private static Boolean showMethodName = true;

    // Log format
    private static String formatLocation(StackTraceElement elem) {
        // Includes the method name only when showMethodName is set, followed by the line number,
        // all inside brackets.
        return prefix + "[" + null + ":" +
                (showMethodName ? elem.getMethodName() + ":" : "") +
                elem.getLineNumber() + "]";

    }

    /**
     * Null or empty input returns null, so the callers' loops print nothing. Example: "a\nb"
     * becomes "a_b (Modified)".
     */
    private static String sanitizeMessage(String message) {
        if (message == null || message.length() == 0) {
            return null;
        }

        String sanitized = message.replace('\n', '_').replace('\r', '_');
        if (!message.equals(sanitized)) {
            return sanitized += " (Modified)";
        } else {
            return sanitized;
        }
    }

    public static void setLevel(int level) {
        Logger.level = level;
    }

    public static void error(Object ... messages) {
        Logger.setLevel(2);
        try {
            if (!enabled) {
                return;
            }
            if (level > 2) {
                return;
            }
            StackTraceElement[] stacks = new Exception().getStackTrace();
            // Index 0 is this method itself, so index 1 is the code that called error.
            StackTraceElement elem = stacks[1];

            // Only the first argument is used. A null first argument throws NullPointerException
            // here, which the catch below absorbs.
            String msg = messages.length == 0 ? "" : messages[0].toString();
            // split the message if it is too long
            msg = sanitizeMessage(msg);
            boolean firstLine = true;
            while (msg != null && msg.length() > 0) {
                String toPrint;
                if (msg.length() > maxChunkLength) {
                    toPrint = msg.substring(0, maxChunkLength);
                } else {
                    toPrint = msg;
                }

                if (firstLine) {
                    toPrint = formatLocation(elem) + toPrint;
                    Log.e(tag, toPrint);
                } else {
                    Log.e(tag, toPrint);
                }

                // Advances past the chunk just printed; when the rest fits, setting msg to null
                // ends the loop.
                if (msg.length() > maxChunkLength) {
                    msg = msg.substring(maxChunkLength, msg.length());
                    firstLine = false;
                } else {
                    msg = null;
                }
            }

        } catch (Exception e) {
            // Any exception from building or printing the message is printed rather than passed to
            // the caller.
            e.printStackTrace();
        }
    }

    public static void info(Object ... messages) {
        Logger.setLevel(4);
        if (!enabled) {
            return;
        }
        if (level > 4) {
            return;
        }

        StackTraceElement[] stacks = new Exception().getStackTrace();
        // As in error, index 1 is the caller. Unlike error, there is no catch here, so a null
        // first argument propagates.
        StackTraceElement elem = stacks[1];

        String msg = messages.length == 0 ? "" : messages[0].toString();
        msg = sanitizeMessage(msg);
        // split the message if it is too long
        boolean firstLine = true;
        while (msg != null && msg.length() > 0) {
            String toPrint;
            if (msg.length() > maxChunkLength) {
                toPrint = msg.substring(0, maxChunkLength);
            } else {
                toPrint = msg;
            }

            if (firstLine) {
                toPrint = formatLocation(elem) + toPrint;
                Log.i(tag, toPrint);
            } else {
                Log.i(tag, toPrint);
            }

            if (msg.length() > maxChunkLength) {
                msg = msg.substring(maxChunkLength, msg.length());
                firstLine = false;
            } else {
                msg = null;
            }
        }
    }

    public static void debug(Object... messages) {
        Logger.setLevel(5);
        if (!enabled) {
            return;
        }

        if (level > 5) {
            return;
        }
        StackTraceElement[] stacks = new Exception().getStackTrace();
        // Index 1 is the caller; exceptions propagate to the caller here, as in info.
        StackTraceElement elem = stacks[1];

        String msg = messages.length == 0 ? "" : messages[0].toString();
        msg = sanitizeMessage(msg);
        // split the message if it is too long
        boolean firstLine = true;
        while (msg != null && msg.length() > 0) {
            String toPrint;
            if (msg.length() > maxChunkLength) {
                toPrint = msg.substring(0, maxChunkLength);
            } else {
                toPrint = msg;
            }

            if (firstLine) {
                toPrint = formatLocation(elem) + toPrint;
                Log.d(tag, toPrint);
            } else {
                Log.d(tag, toPrint);
            }

            if (msg.length() > maxChunkLength) {
                msg = msg.substring(maxChunkLength, msg.length());
                firstLine = false;
            } else {
                msg = null;
            }
        }
    }
}
