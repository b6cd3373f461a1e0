package com.minevel.aiqua.sdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.UUID;

import app.log.HandlerRegistry;
import app.log.Logger;

/**
 * Keeps the app session (one id from the app coming to the foreground until it goes to the
 * background) and the app facts crash and ads reports carry: app version and target SDK version.
 */
public final class SessionTracker {
    public static final SessionTracker instance = new SessionTracker();

    private Context context;
    private String appVersion;
    private int targetSdkVersion;
    private String sessionId;
    private long sessionStartTime;

    private SessionTracker() {
    }

    /** Reads the app facts; called when the SDK engine is initialised. */
    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
        targetSdkVersion = this.context.getApplicationInfo().targetSdkVersion;
        try {
            PackageInfo info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (Throwable e) {
            Logger.writer.debugError(e, "get app version failed");
        }
    }

    /** The SDK is configured: a session starts now when the app is already in the foreground. */
    public synchronized void onConfigured(Application application) {
        init(application);
        if (HandlerRegistry.getInstance().getState() == HandlerRegistry.AppState.FOREGROUND) {
            onForeground(application);
        }
    }

    /** The app came to the foreground: a new session starts unless one is running. */
    public synchronized void onForeground(Context context) {
        if (this.context == null) {
            init(context);
        }
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
            sessionStartTime = System.currentTimeMillis();
            Logger.writer.log("session started: %s", sessionId);
        }
    }

    /** The app went to the background: the running session ends. */
    public synchronized void onBackground() {
        if (sessionId != null) {
            Logger.writer.log("session ended: %s, %d ms", sessionId, System.currentTimeMillis() - sessionStartTime);
            sessionId = null;
        }
    }

    /** The SDK lets go of its sub-SDKs: the running session ends. */
    public synchronized void release(Context context) {
        onBackground();
    }

    /** A crash from the SDK ends the running session. */
    public synchronized void reportFatalError(Context context, Throwable error) {
        Logger.writer.log("fatal error in session %s: %s", sessionId, error);
        onBackground();
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized String getAppVersion() {
        return appVersion;
    }

    public synchronized int getTargetSdkVersion() {
        return targetSdkVersion;
    }
}
