/* Stand-in for React Native 0.20.1, which cannot run on the JVM: see README, stubs/. */
package com.facebook.react.bridge;

/**
 * This stub declares only two getters; React Native's also has hasKey, getString and getDouble.
 */
public interface ReadableMap {
    boolean getBoolean(String name);

    int getInt(String name);
}
