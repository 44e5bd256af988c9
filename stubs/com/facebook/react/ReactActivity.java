/* Stand-in for React Native 0.20.1, which cannot run on the JVM: see README, stubs/. */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

/**
 * Hosts the app's native modules: onCreate creates every package's modules, and the activity's
 * lifecycle and results reach the modules' listeners. No JavaScript runs; whoever plays the JS side
 * reaches the modules through getCurrentReactContext().
 */
public abstract class ReactActivity extends Activity {

    private ReactApplicationContext mReactContext;

    protected abstract String getMainComponentName();

    protected abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    public ReactContext getCurrentReactContext() {
        return mReactContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Modules are built synchronously here, and this stub never calls getMainComponentName or
        // getUseDeveloperSupport, unlike React Native, which builds the context in the background
        // and starts the named component.
        mReactContext = new ReactApplicationContext(getApplicationContext());
        for (ReactPackage reactPackage : getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
                mReactContext.registerNativeModule(module);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mReactContext.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mReactContext.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mReactContext.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mReactContext.onActivityResult(requestCode, resultCode, data);
    }
}
