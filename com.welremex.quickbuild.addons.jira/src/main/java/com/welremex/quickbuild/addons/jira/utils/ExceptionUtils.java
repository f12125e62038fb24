/*
 * Converts throwables to unchecked form, searches a cause chain for a given exception type, and
 * renders a stack trace as text.
 */
package com.welremex.quickbuild.addons.jira.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

public class ExceptionUtils {

    /**
     * Runtime exceptions pass through unchanged; checked ones are wrapped with the original as the
     * cause.
     */
    public static RuntimeException wrapAsUnchecked(Throwable throwable) {
        if (throwable instanceof RuntimeException)
            return (RuntimeException) throwable;
        return new RuntimeException(throwable);
    }

    /**
     * Returns the throwable itself, or its first cause whose class is exceptionClass or a subtype
     * of it, or null when neither matches.
     */
    public static Throwable extractException(Throwable throwable,
            Class<?> exceptionClass) {
        if (exceptionClass.isAssignableFrom(throwable.getClass())) {
            return throwable;
        }

        Set<Throwable> examinedCauses = new HashSet<Throwable>();
        examinedCauses.add(throwable);

        // traverse the causes to see if it matches specified exception
        Throwable cause = throwable.getCause();
        while (cause != null) {
            if (exceptionClass.isAssignableFrom(cause.getClass())) {
                return cause;
            }
            examinedCauses.add(cause);

            // exit the loop if recursive causes occur
            if (examinedCauses.contains(cause.getCause())) {
                break;
            }
            cause = cause.getCause();
        }

        return null;
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }
}
