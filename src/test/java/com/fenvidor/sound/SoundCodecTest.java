package com.fenvidor.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Run in Robolectric's sandbox, like the app, since a JVM loads the native library for one class loader. */
@RunWith(RobolectricTestRunner.class)
public class SoundCodecTest {

    private static short[] tone(int samples) {
        short[] tone = new short[samples];
        for (int i = 0; i < samples; ++i) {
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
        }
        return tone;
    }

    @Test
    public void toneEncodedFrameByFrameDecodesCloseToTheInput() throws Exception {
        Codec encoder = new SoundEncoder();
        Codec decoder = new SoundDecoder();
        short[] input = tone(320 * 10);
        double error = 0;
        for (int frame = 0; frame < 10; ++frame) {
            byte[] encoded = encoder.encodeAndGetEncoded(input, frame * 320, 320);
            assertEquals(160, encoded.length);
            short[] decoded = decoder.decodeAndGetDecoded(encoded, encoded.length);
            assertEquals(320, decoded.length);
            for (int i = 0; i < 320; ++i) {
                double diff = decoded[i] - input[frame * 320 + i];
                error += (frame > 0) ? diff * diff : 0;
            }
        }
        // After the first frame the predictor has caught up: RMS error under 3% of the amplitude.
        double rms = Math.sqrt(error / (320 * 9));
        assertTrue("rms " + rms, rms < 240);
    }

    @Test
    public void processorSendsWholeFramesAndDrains() {
        SoundProcessor processor = new SoundProcessor(8000);
        byte[] out = new byte[160];
        short[] samples = tone(320);

        assertFalse(processor.addRawSound(samples, 319));
        assertEquals(0, processor.getProcessedSound(out, out.length));
        assertTrue(processor.addRawSound(new short[] {samples[319]}, 1));
        assertEquals(160, processor.getProcessedSound(out, out.length));
        assertEquals(0, processor.getProcessedSound(out, out.length));
    }

    private static byte[] controlPacket(int flag) {
        byte[] packet = new byte[16];
        java.util.Arrays.fill(packet, 0, 10, (byte) 0xAA);
        packet[10] = (byte) flag;
        packet[13] = 22;
        packet[14] = 40;
        return packet;
    }

    @Test
    public void playerBufferFindsPacketsAfterGarbageWrapsFramesAndRejectsWhatDoesNotFit() {
        PlayerBuffer buffer = new PlayerBuffer(400);
        byte[] garbage = {1, 2, (byte) 0xAA, 3, 4};
        buffer.insertData(garbage, garbage.length);
        buffer.insertData(controlPacket(0x20), 16);
        assertArrayEquals(controlPacket(0x20), buffer.getControlPacket(false));
        assertNull(buffer.getControlPacket(false));

        // The next frame starts at 341 of 400: it runs past the end of the ring.
        buffer.insertData(new byte[320], 320);
        buffer.getFrame(false);
        buffer.getFrame(false);
        byte[] frame = new byte[160];
        for (int i = 0; i < frame.length; ++i) {
            frame[i] = (byte) i;
        }
        buffer.insertData(frame, frame.length);
        assertArrayEquals(frame, buffer.getFrame(false));

        // A chunk that does not fit is refused whole: only the first chunk's frame is there.
        assertFalse(buffer.insertData(new byte[160], 160));
        assertTrue(buffer.insertData(new byte[300], 300));
        buffer.getFrame(false);
        assertNull(buffer.getFrame(false));
    }
}
