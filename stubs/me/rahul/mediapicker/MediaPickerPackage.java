/*
 * Stand-in for the media picker package, which no registry serves: see README, stubs/.
 * Like MainReactPackage, it creates no modules.
 */
package me.rahul.mediapicker;

import com.facebook.react.shell.MainReactPackage;

public class MediaPickerPackage extends MainReactPackage {
}
