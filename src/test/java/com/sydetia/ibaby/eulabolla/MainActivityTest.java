/*
 * Robolectric tests of how MainActivity and its BluetoothSerial module drive the application's
 * AudioManager. setUp puts that manager into a known mode and speaker state, and both tests read
 * the results back through the same manager. The first test checks what the started activity sets,
 * then checks that destroying it restores the state found at start even though the mode was
 * changed in between. The second test plays the JS side: it calls isEnabled first, then sends each
 * routing message and checks the mode and speaker after every one.
 */
package com.sydetia.ibaby.eulabolla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.WindowManager;

import com.fenvidor.BluetoothSerial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The asserts rely on the activity's and module's audio changes showing up on this
     * application-level manager.
     */
    private AudioManager mAudioManager;

    @Before
    public void setUp() {
        // In-communication mode with the speaker off is the starting state, so a speaker turned on
        // after start can only come from the activity, and the first test can tell what it found
        // from what it set.
        mAudioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setSpeakerphoneOn(false);
    }

    @Test
    public void startKeepsTheFoundModeAndDestroyPutsTheAudioBack() {
        // setup() runs create, start, postCreate, resume and visible, so onResume has already
        // reached the React context before any assert.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertNotNull(activity.getCurrentReactContext().getNativeModule(BluetoothSerial.class));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        // The mode is expected to stay as setUp left it, while the speaker is expected to have
        // been switched on.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudioManager.getMode());
        assertTrue(mAudioManager.isSpeakerphoneOn());

        // The mode is moved to in-call after start, so the later in-communication assert shows
        // that destroy restores the mode seen at start rather than keeping the current one.
        mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        // The steps run in lifecycle order, so destroy reaches the React context's onDestroy and
        // through it every lifecycle listener's onHostDestroy.
        controller.pause().stop().destroy();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudioManager.getMode());
        // The speaker is expected back off, as setUp left it.
        assertFalse(mAudioManager.isSpeakerphoneOn());
    }

    @Test
    public void audioRoutingFromTheServiceSetsModeAndSpeaker() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BluetoothSerial module = activity.getCurrentReactContext().getNativeModule(BluetoothSerial.class);
        // isEnabled is the JS side's first call: it captures the activity that routing acts on.
        module.isEnabled(args -> { }, args -> { });

        module.changeAudioRouting(BluetoothSerial.MESSAGE_SET_EARPIECE);
        assertEquals(AudioManager.MODE_IN_CALL, mAudioManager.getMode());
        assertFalse(mAudioManager.isSpeakerphoneOn());
        // setUp does not mute the microphone, so this only checks that earpiece routing leaves it
        // unmuted.
        assertFalse(mAudioManager.isMicrophoneMute());

        module.changeAudioRouting(BluetoothSerial.MESSAGE_SET_SPEAKER);
        assertEquals(AudioManager.MODE_NORMAL, mAudioManager.getMode());
        assertTrue(mAudioManager.isSpeakerphoneOn());

        // All messages act on one manager in sequence, so each check also shows that the message
        // overrides the one before it; here A2DP must turn off the speaker that the speaker
        // message turned on.
        module.changeAudioRouting(BluetoothSerial.MESSAGE_SET_A2DP);
        assertEquals(AudioManager.MODE_NORMAL, mAudioManager.getMode());
        assertFalse(mAudioManager.isSpeakerphoneOn());

        // Mute follows A2DP's normal mode with the speaker off, so both the in-communication mode
        // and the speaker being on must come from the mute message itself.
        module.changeAudioRouting(BluetoothSerial.MESSAGE_SET_MUTE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudioManager.getMode());
        assertTrue(mAudioManager.isSpeakerphoneOn());
    }
}
