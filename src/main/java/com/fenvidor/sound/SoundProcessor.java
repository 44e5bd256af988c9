package com.fenvidor.sound;

import java.util.ArrayDeque;

/**
 * Collects microphone samples and encodes them into 160-byte frames, 320 samples a frame,
 * holding at most maxEncodedBytes of encoded audio; past that the oldest frame is dropped.
 */
public class SoundProcessor {
    private static final int FRAME_SAMPLES = 320;

    private final SoundEncoder mEncoder;
    private final ArrayDeque<byte[]> mFrames = new ArrayDeque<byte[]>();
    private final short[] mSamples = new short[FRAME_SAMPLES];
    private final int mMaxFrames;
    private int mSampleCount = 0;

    public SoundProcessor(int maxEncodedBytes) {
        try {
            mEncoder = new SoundEncoder();
        } catch (Exception e) {
            throw new IllegalStateException("Could not create the sound encoder", e);
        }
        mMaxFrames = maxEncodedBytes / (FRAME_SAMPLES / 2);
    }

    /// Takes count samples; returns true once encoded frames are ready to send.
    public boolean addRawSound(short[] samples, int count) {
        for (int i = 0; i < count; ++i) {
            mSamples[mSampleCount++] = samples[i];
            if (mSampleCount == FRAME_SAMPLES) {
                byte[] frame = mEncoder.encodeAndGetEncoded(mSamples, 0, FRAME_SAMPLES);
                if (frame != null) {
                    if (mFrames.size() == mMaxFrames) {
                        mFrames.poll();
                    }
                    mFrames.add(frame);
                }
                mSampleCount = 0;
            }
        }
        return !mFrames.isEmpty();
    }

    /// Copies the next encoded frame into out; returns its length, or 0 when none is left.
    public int getProcessedSound(byte[] out, int len) {
        byte[] frame = mFrames.poll();
        if (frame == null) {
            return 0;
        }
        int length = Math.min(len, frame.length);
        System.arraycopy(frame, 0, out, 0, length);
        return length;
    }
}
