/* Stand-in for React Native 0.20.1, which cannot run on the JVM: see README, stubs/. */
package com.facebook.react.bridge;

/**
 * This stub declares only pushMap; React Native's has push methods for every value type.
 */
public interface WritableArray {
    void pushMap(WritableMap map);
}
