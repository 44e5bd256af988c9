package com.fenvidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.sydetia.ibaby.eulabolla.MainActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

public class BluetoothSerialTest extends DeviceTestBase {
    static final String OTHER_MAC = "00:11:22:33:44:66";

    @Test
    public void isEnabledAnswersByTheAdapterState() throws Exception {
        isEnabled();
        shadowOf(mAdapter).setEnabled(false);
        isEnabled();
        assertEquals("ok", mCalls.get(0)[0]);
        assertEquals("Bluetooth is disabled.", calls("err").get(0)[0]);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void enableBluetoothAsksTheUserAndAnswersByTheResult() throws Exception {
        isEnabled();
        mCalls.clear();
        ShadowActivity activity = shadowOf(mController.get());
        mModule.enableBluetooth(record("err"), record("ok"));
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        activity.receiveResult(request.intent, Activity.RESULT_OK, null);

        mModule.enableBluetooth(record("err"), record("ok"));
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, mCalls.size());
        assertEquals(1, calls("ok").size());
        assertEquals("User did not enable Bluetooth", calls("err").get(0)[0]);
    }

    @Test
    public void listBondedDevicesGivesNameAddressAndId() throws Exception {
        BluetoothDevice bolla = mAdapter.getRemoteDevice(MAC);
        shadowOf(bolla).setName("bolla");
        shadowOf(mAdapter).setBondedDevices(new HashSet<>(Arrays.asList(bolla, mAdapter.getRemoteDevice(OTHER_MAC))));
        mModule.listBondedDevices(record("err"), record("ok"));

        List<?> devices = (List<?>) calls("ok").get(0)[0];
        assertEquals(2, devices.size());
        for (Object device : devices) {
            Map<?, ?> map = (Map<?, ?>) device;
            assertEquals(map.get("address"), map.get("id"));
            if (MAC.equals(map.get("address"))) {
                assertEquals("bolla", map.get("name"));
            }
        }
    }

    @Test
    public void discoveryReportsFoundDevicesAndFinishesOnce() throws Exception {
        isEnabled();
        mCalls.clear();
        mModule.discoverUnpairedDevices(record("err"), record("ok"));
        assertTrue(mAdapter.isDiscovering());
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mAdapter.getRemoteDevice(OTHER_MAC)));
        assertEquals(OTHER_MAC, ((Map<?, ?>) events("NewUnpairDevice").get(0)).get("address"));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(1, mCalls.size());
        assertEquals("ok", calls("ok").get(0)[0]);

        mModule.discoverUnpairedDevices(record("err"), record("ok"));
        mModule.cancelDiscoverUnpairDevices();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertFalse(mAdapter.isDiscovering());
        assertEquals(1, mCalls.size());
    }

    @Test
    public void connectWatchdogDropsTheLinkWithoutA2dp() throws Exception {
        assertArrayEquals(frame(0x70, 0, 0x37), connect(MAC));
        assertEquals(1, mCalls.size());
        assertEquals(1, calls("ok").size());
        assertTrue(mSocket.isConnected());
        waitFor(() -> !mSocket.isConnected());
    }

    @Test
    public void connectKeepsTheLinkWithA2dpOnTheSameDevice() throws Exception {
        link();
        Thread.sleep(6000);
        assertTrue(mSocket.isConnected());
    }

    @Test
    public void connectFailureAnswersTheErrorCallback() throws Exception {
        isEnabled();
        mCalls.clear();
        // The device does not answer, and with Bluetooth turned off the fallback socket fails too.
        mAdapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(SPP).close();
        shadowOf(mAdapter).setEnabled(false);
        mModule.connect(MAC, true, record("err"), record("ok"));
        waitFor(() -> events("DeviceLost").size() == 1);
        assertEquals(1, mCalls.size());
        assertEquals("Unable to connect to device", calls("err").get(0)[0]);
    }

    @Test
    public void connectingAgainKeepsTheNewLinkAndTheVoxNotYetChosen() throws Exception {
        link();
        Thread.sleep(1100);
        // The device reports vox from a thread that then ends, so the old link's read fails later.
        BluetoothSocket old = mSocket;
        Thread device = new Thread(() -> {
            try {
                shadowOf(old).getInputStreamFeeder().write(packet(0, 0, 0x73, 22, 45));
                shadowOf(old).getInputStreamFeeder().flush();
                Thread.sleep(600);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        device.start();
        // Vox turns listening on with the worker's vox 0; the new link still starts with no vox
        // chosen (sent as 7), and the old link is back in its read when the new connect stops it.
        assertArrayEquals(frame(0x38, 0, 0x33), readFrame(14));
        Thread.sleep(300);
        assertArrayEquals(frame(0x70, 0, 0x37), connect(MAC));
        device.join();
        Thread.sleep(3500);
        assertTrue(events("DeviceLost").isEmpty());
        assertTrue(mSocket.isConnected());
    }

    @Test
    public void lostLinkReportsDeviceLost() throws Exception {
        connect(MAC);
        // The device writes once and is gone.
        Thread device = new Thread(() -> {
            try {
                shadowOf(mSocket).getInputStreamFeeder().write(packet(0, 0, 0x33, 20, 40));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        device.start();
        device.join();
        waitFor(() -> events("DeviceLost").size() == 1);
        assertFalse(mSocket.isConnected());
    }

    @Test
    public void disconnectStopsTheLinkAndLaterDataIsNotRead() throws Exception {
        connect(MAC);
        mModule.disconnect(record("err"), record("ok"));
        assertEquals(2, calls("ok").size());
        assertFalse(mSocket.isConnected());
        feed(packet(0, 0, 0x33, 20, 40));
        assertTrue(events("StatusUpdate").isEmpty());
    }

    @Test
    public void a2dpLossOfTheSameDeviceDisconnects() throws Exception {
        link();
        broadcast(a2dpState(OTHER_MAC, BluetoothProfile.STATE_DISCONNECTED));
        assertTrue(mSocket.isConnected());
        broadcast(a2dpState(MAC, BluetoothProfile.STATE_DISCONNECTED));
        assertFalse(mSocket.isConnected());
    }

    @Test
    public void statusPacketsBecomeUpdatesAndAreHeldWhilePaused() throws Exception {
        connect(MAC);
        feed(packet(0x0B, 0x4E, 0x53, 22, 45));
        Map<?, ?> update = (Map<?, ?>) events("StatusUpdate").get(0);
        assertEquals(true, update.get("bolla"));
        assertEquals(true, update.get("light_night"));
        assertEquals(true, update.get("light_show"));
        assertEquals(2, update.get("music_play"));
        assertEquals(2, update.get("midi_count"));
        assertEquals(5, update.get("sound_level"));
        assertEquals(3, update.get("vox_setting"));
        assertEquals(22, update.get("temperature_value"));
        assertEquals(45, update.get("humdity_value"));
        assertEquals(false, update.get("a2dp"));
        assertNotNull(update.get("talk_time"));
        assertNotNull(update.get("vox_detect"));

        feed(packet(0x80, 0, 0x53, 30, 45), packet(0x0B, 0x4E, 0x53, 120, 45));
        assertEquals(1, events("StatusUpdate").size());

        mController.pause();
        feed(packet(0x0B, 0x4E, 0x53, 23, 45), packet(0x0B, 0x4E, 0x53, 24, 45));
        assertEquals(1, events("StatusUpdate").size());
        mController.resume();
        assertEquals(2, events("StatusUpdate").size());
        assertEquals(24, ((Map<?, ?>) events("StatusUpdate").get(1)).get("temperature_value"));
    }

    @Test
    public void deviceControlWritesTheCommandFrameAndFiltersRepeats() throws Exception {
        connect(MAC);
        WritableMap control = Arguments.createMap();
        control.putBoolean(BluetoothSerial.LIGHT_NIGHT, true);
        control.putBoolean(BluetoothSerial.LIGHT_SHOW, false);
        control.putInt(BluetoothSerial.MUSIC_PLAY, 1);
        control.putInt(BluetoothSerial.VOX_SETTING, 5);
        control.putInt(BluetoothSerial.WEATHER_VALUE, 2);
        control.putInt(BluetoothSerial.FORECAST_VALUE, 1);
        control.putInt(BluetoothSerial.AUDIO_VALUE, -1);
        mModule.deviceControl(control);
        // night | weather 2 << 4 | start bit; diff 3 | play 1 << 5; forecast 1 << 4 | vox 5
        assertArrayEquals(frame(0x61, 0x23, 0x15), readFrame(14));

        mModule.deviceControl(control);
        Thread.sleep(200);
        assertEquals(0, shadowOf(mSocket).getOutputStreamSink().available());
    }

    @Test
    public void hostDestroyStopsTheLinkClosesTheProxyAndUnregisters() throws Exception {
        connect(MAC);
        assertTrue(shadowOf(mAdapter).hasActiveProfileProxy(BluetoothProfile.A2DP));
        mController.pause().stop().destroy();
        assertFalse(mSocket.isConnected());
        assertFalse(shadowOf(mAdapter).hasActiveProfileProxy(BluetoothProfile.A2DP));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void aModuleThatOutlivesItsHostTakesUpTheNextOne() throws Exception {
        // connect comes before isEnabled has captured an activity.
        mModule.connect(MAC, true, record("err"), record("ok"));
        isEnabled();
        mController.pause().stop().destroy();
        // The system's A2DP service stays; the JS side asks before the next host is up.
        shadowOf(mAdapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        isEnabled();
        mContext.onResume(Robolectric.buildActivity(MainActivity.class).get());
        isEnabled();
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mAdapter.getRemoteDevice(OTHER_MAC)));
        assertEquals(1, events("NewUnpairDevice").size());
        // The module took a new proxy, so the next host's end closes it.
        mContext.onDestroy();
        assertFalse(shadowOf(mAdapter).hasActiveProfileProxy(BluetoothProfile.A2DP));
    }
}
