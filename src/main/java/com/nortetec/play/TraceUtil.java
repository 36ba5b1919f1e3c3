/*
 * Thin wrappers over android.os.Trace. Each beginSection must be matched by an endSection on the
 * same thread.
 */
package com.nortetec.play;

import android.os.Trace;

public class TraceUtil {
    public static void beginSection(String sectionName) {
        Trace.beginSection(sectionName);
    }

    public static void endSection() {
        Trace.endSection();
    }
}
