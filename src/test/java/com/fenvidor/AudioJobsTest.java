package com.fenvidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.fenvidor.sound.SoundDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AudioJobsTest extends DeviceTestBase {
    private MediaPlayer mPlayer;

    private void control(int play, int audio) {
        WritableMap control = Arguments.createMap();
        control.putBoolean(BluetoothSerial.LIGHT_NIGHT, false);
        control.putBoolean(BluetoothSerial.LIGHT_SHOW, false);
        control.putInt(BluetoothSerial.MUSIC_PLAY, play);
        control.putInt(BluetoothSerial.VOX_SETTING, 3);
        control.putInt(BluetoothSerial.WEATHER_VALUE, 3);
        control.putInt(BluetoothSerial.FORECAST_VALUE, 3);
        control.putInt(BluetoothSerial.AUDIO_VALUE, audio);
        mModule.deviceControl(control);
    }

    private AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    /** A control packet saying audio follows (level 7, threshold 3), and a 160-byte frame. */
    private static byte[] audioChunk() {
        byte[] chunk = Arrays.copyOf(packet(0x20, 0, 0x73, 22, 45), 176);
        Arrays.fill(chunk, 16, 176, (byte) 0x17);
        return chunk;
    }

    private void listen() throws Exception {
        link();
        control(0, 1);
        assertArrayEquals(frame(0x78, 0, 0x37), readFrame(14));
    }

    @Test
    public void listenRoutesToEarpieceThenSpeakerAndKeepsTheLinkAlive() throws Exception {
        listen();
        assertEquals(AudioManager.MODE_IN_CALL, audio().getMode());
        assertFalse(audio().isSpeakerphoneOn());

        for (int i = 0; i < 10; ++i) {
            feed(audioChunk());
        }
        assertEquals(AudioManager.MODE_IN_CALL, audio().getMode());

        // Once the buffer holds cached audio, the sound goes to the speaker, and the next frame
        // played, the 11th, is followed by a keep-alive frame.
        byte[] five = new byte[5 * 176];
        for (int i = 0; i < 5; ++i) {
            System.arraycopy(audioChunk(), 0, five, i * 176, 176);
        }
        for (int i = 0; i < 10; ++i) {
            feed(five);
        }
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
        assertTrue(audio().isSpeakerphoneOn());
        byte[] keepAlive = frame(0x78, 0, 0x37);
        Arrays.fill(keepAlive, 0, 10, (byte) 0xBB);
        assertArrayEquals(keepAlive, readFrame(14));
    }

    @Test
    public void voxTurnsListeningOnAndOffAgainFiveSecondsAfterItStops() throws Exception {
        link();
        Thread.sleep(1100);
        feed(packet(0, 0, 0x73, 22, 45));
        assertArrayEquals(frame(0x38, 0, 0x33), readFrame(14));
        feed(packet(0, 0, 0x03, 22, 45));
        Thread.sleep(5100);
        feed(packet(0, 0, 0x03, 22, 45));
        assertArrayEquals(frame(0x30, 0, 0x33), readFrame(14));
    }

    @Test
    public void talkSendsTheMicrophoneEncodedAndEndsWithTheReleaseFrame() throws Exception {
        short[] tone = new short[16000];
        for (int i = 0; i < tone.length; ++i) {
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
        }
        int[] read = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; ++i) {
                    data[offset + i] = tone[read[0]++ % tone.length];
                }
                return size;
            }
        });
        link();
        control(0, 2);
        assertArrayEquals(frame(0x74, 0, 0x33), readFrame(14));
        assertEquals(AudioManager.MODE_IN_CALL, audio().getMode());
        // The device's next status packet wakes the link's read, and recording runs.
        feed(packet(0, 0, 0x03, 22, 45));

        SoundDecoder decoder = new SoundDecoder();
        for (int frame = 0; frame < 4; ++frame) {
            short[] decoded = decoder.decodeAndGetDecoded(readFrame(160), 160);
            for (int i = 0; frame > 0 && i < 320; ++i) {
                assertEquals(tone[frame * 320 + i], decoded[i], 800);
            }
        }

        control(0, -1);
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        InputStream sink = shadowOf(mSocket).getOutputStreamSink();
        for (int quiet = 0; quiet < 30; ++quiet, Thread.sleep(50)) {
            while (sink.available() > 0) {
                rest.write(sink.read());
                quiet = 0;
            }
        }
        byte[] sent = rest.toByteArray();
        assertEquals(0, (sent.length - 14) % 160);
        assertArrayEquals(frame(0x30, 0, 0x33), Arrays.copyOfRange(sent, sent.length - 14, sent.length));
    }

    private void startMusic() throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = player);
        File music = File.createTempFile("lullaby", ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        link();
        mModule.setMusic(music.getPath() + ".missing", record("err"), record("ok"));
        mModule.setMusic(music.getPath(), record("err"), record("ok"));
        assertEquals(1, calls("err").size());
        assertEquals(2, calls("ok").size());
        control(2, -1);
        readFrame(14);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mPlayer).getState());
    }

    @Test
    public void musicPlaysLoopingToA2dpAndRaisesTheBabysLevelOnce() throws Exception {
        startMusic();
        assertTrue(mPlayer.isLooping());
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
        assertFalse(audio().isSpeakerphoneOn());

        Thread.sleep(10100);
        feed(packet(0, 0x40, 0x73, 22, 45), packet(0, 0x40, 0x73, 23, 45));
        assertEquals(Arrays.asList(2), events("AudioStatus"));
    }

    @Test
    public void phoneCallPausesMusicAndIdleResumesIt() throws Exception {
        startMusic();
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mPlayer).getState());
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mPlayer).getState());
    }

    @Test
    public void suspendAndResumePausePlaybackWhileListening() throws Exception {
        listen();
        feed(audioChunk());
        broadcast(new Intent(BluetoothSerial.ACTION_SUSPEND));
        broadcast(new Intent(BluetoothSerial.ACTION_RESUME));
        assertEquals(Arrays.asList(0, 1), events("AudioStatus"));
    }
}
