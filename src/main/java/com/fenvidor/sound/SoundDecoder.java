package com.fenvidor.sound;

import java.util.Arrays;

public class SoundDecoder extends Codec {

    private int mId;

    public SoundDecoder() throws Exception {
        System.loadLibrary("app");
        mId = createDecoder();
        if(mId == 0) {
            throw new Exception("Could not create a new decoder");
        }
    }

    /// Decode a frame into 16-bit samples, two a byte. Returns null if nothing was decoded.
    @Override
    public short[] decodeAndGetDecoded(byte[] data, int dataLen) {
        short[] procData = null;
        short[] samples = new short[dataLen * 2];

        // The native library serializes calls on its codec table itself.
        int length = decode(mId, data, samples, dataLen);
        if(length > 0) {
            procData = Arrays.copyOf(samples, length);
        }

        return procData;
    }

    /// Frees the native decoder once this one is discarded.
    @Override
    protected void finalize() throws Throwable {
        destroyDecoder(mId);
        super.finalize();
    }

    private native int createDecoder();
    private native int decode(int codecId, byte[] encoded, short[] audioSamples, int n);
    private native void destroyDecoder(int codecId);
}
