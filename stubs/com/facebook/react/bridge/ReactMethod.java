/* Stand-in for React Native 0.20.1, which cannot run on the JVM: see README, stubs/. */
package com.facebook.react.bridge;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a module method that the JS side may call. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReactMethod {
}
