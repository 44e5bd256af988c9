/* Stand-in for React Native 0.20.1, which cannot run on the JVM: see README, stubs/. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The modules' context. The only JS module is the device event emitter, which keeps every event
 * emitted, in order, as {name, payload} for the JS side's stand-in to read.
 */
public class ReactContext extends ContextWrapper {

    private final Map<Class<?>, NativeModule> mNativeModules = new ConcurrentHashMap<>();
    private final CopyOnWriteArraySet<LifecycleEventListener> mLifecycleEventListeners =
            new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<ActivityEventListener> mActivityEventListeners =
            new CopyOnWriteArraySet<>();
    private final List<Object[]> mEmittedEvents = new CopyOnWriteArrayList<>();
    private final RCTDeviceEventEmitter mEventEmitter =
            (eventName, data) -> mEmittedEvents.add(new Object[] {eventName, data});
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void registerNativeModule(NativeModule module) {
        // Keyed by concrete class, so a second module of the same class silently replaces the
        // first; React Native throws on a clashing module name unless overriding is allowed.
        mNativeModules.put(module.getClass(), module);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        return nativeModuleInterface.cast(mNativeModules.get(nativeModuleInterface));
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Every interface gets the recording emitter, so requesting any other JS module throws
        // ClassCastException, unlike React Native, which returns a proxy per registered module.
        return jsInterface.cast(mEventEmitter);
    }

    public List<Object[]> getEmittedEvents() {
        return mEmittedEvents;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public void onResume(Activity activity) {
        mCurrentActivity = activity;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onPause() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onDestroy() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostDestroy();
        }
        mCurrentActivity = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    Activity getCurrentActivity() {
        return mCurrentActivity;
    }
}
