/*
 * Stand-in for react-native-system-notification's package, which needs
 * Google Play services' GCM and cannot be built here: see README, stubs/.
 * Like MainReactPackage, it creates no modules.
 */
package io.neson.react.notification;

import android.app.Activity;

import com.facebook.react.shell.MainReactPackage;

public class NotificationPackage extends MainReactPackage {

    /**
     * The activity is dropped here; the library's package keeps it for its module.
     */
    public NotificationPackage(Activity activity) {
    }
}
