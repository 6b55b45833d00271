/*
 * Forwards screen on, screen off and unlock broadcasts, plus the app going to the background, to
 * one ScreenStateListener. begin registers a broadcast receiver on the given context and
 * activity-lifecycle callbacks on the Application, and unregisterListener removes both. Both paths
 * read the listener field set by the latest begin. Background is found by tracking started
 * screens, not by a system broadcast.
 */
package com.quarinex.ivyapp.sugrsmartivy.util.screen;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * Reports screen on, screen off, unlock, and the app leaving for the background. Leaving is seen
 * as the last started screen of the app stopping.
 */
public class ScreenListener {

    private Context mContext;
    private ScreenBroadcastReceiver mScreenReceiver;
    private AppVisibility mAppVisibility;
    private ScreenStateListener mScreenStateListener;

    /**
     * begin and unregisterListener cast this context's application context to Application.
     */
    public ScreenListener(Context context) {
        mContext = context;
    }

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();

        void onBackground();
    }

    /**
     * Starts reporting to listener until unregisterListener.
     */
    public void begin(ScreenStateListener listener) {
        mScreenStateListener = listener;
        // A receiver from an earlier begin is still registered, so only the listener is swapped
        // and a single receiver stays registered.
        if (mScreenReceiver != null) {
            return;
        }
        mScreenReceiver = new ScreenBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        ContextCompat.registerReceiver(mContext, mScreenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Registering on the Application reports starts and stops of every activity in the app.
        mAppVisibility = new AppVisibility();
        ((Application) mContext.getApplicationContext()).registerActivityLifecycleCallbacks(mAppVisibility);
    }

    /**
     * Does nothing when begin was not called.
     */
    public void unregisterListener() {
        if (mScreenReceiver != null) {
            // mScreenStateListener is left set here and is only replaced by the next begin.
            mContext.unregisterReceiver(mScreenReceiver);
            ((Application) mContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(mAppVisibility);
            mScreenReceiver = null;
            mAppVisibility = null;
        }
    }

    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mScreenStateListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mScreenStateListener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                mScreenStateListener.onUserPresent();
            }
        }
    }

    /**
     * Keeps the screens started since begin. Screens started earlier are not counted, so a
     * screen that was already closing (the splash) does not report leaving when it stops.
     */
    private class AppVisibility implements Application.ActivityLifecycleCallbacks {
        /**
         * Being a set, a stop for a screen started before begin, or a repeated stop, makes remove
         * return false and is ignored.
         */
        private final Set<Activity> started = new HashSet<>();

        @Override
        public void onActivityStarted(Activity activity) {
            started.add(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Reports only when this stop empties the set, and skips a screen stopping to be
            // recreated on rotation. For example, with A and B started the size is 2; B stopping
            // leaves 1 and reports nothing, then A stopping calls onBackground.
            if (started.remove(activity) && started.isEmpty() && !activity.isChangingConfigurations()) {
                mScreenStateListener.onBackground();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // A screen destroyed without a stop is dropped too, so it cannot keep the set
            // non-empty.
            started.remove(activity);
        }
    }
}
