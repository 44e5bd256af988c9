/* Stand-in for React Native 0.20.1, which cannot run on the JVM: see README, stubs/. */
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

/**
 * React Native's class is a native module itself; this stub only holds the emitter interface.
 */
public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
