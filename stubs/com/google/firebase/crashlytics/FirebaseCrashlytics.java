// Stand-in for Firebase Crashlytics (not served): keeps the recorded exceptions in memory; nothing
// is sent anywhere.
package com.google.firebase.crashlytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final List<Throwable> recorded = new CopyOnWriteArrayList<>();

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void recordException(Throwable throwable) { recorded.add(throwable); }

    /** What was recorded so far, oldest first. */
    public List<Throwable> getRecordedExceptions() { return recorded; }
}
