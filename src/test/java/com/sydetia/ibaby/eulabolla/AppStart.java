/*
 * Smoke test that builds MainActivity through Robolectric's full setup, looks up the
 * BluetoothSerial module in its React context and prints the module's name; if the lookup returns
 * null, the call to getName throws and the test errors.
 */
package com.sydetia.ibaby.eulabolla;

import com.facebook.react.bridge.NativeModule;
import com.fenvidor.BluetoothSerial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: MainActivity launched in its host, as the README says. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeModule module = activity.getCurrentReactContext().getNativeModule(BluetoothSerial.class);
        System.out.println("MainActivity started; native module " + module.getName() + " created");
    }
}
