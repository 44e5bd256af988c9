/* Stand-in for React Native 0.20.1, which cannot run on the JVM: see README, stubs/. */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context);
    }
}
