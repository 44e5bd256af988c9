/*
 * Encodes blocks of 16-bit samples through native code: the constructor creates an encoder id,
 * each encode passes a copied slice under a shared lock, and finalization frees the id.
 */
package com.fenvidor.sound;

import java.security.InvalidParameterException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SoundEncoder extends Codec {

    /**
     * Static, so encode calls from all instances run one at a time.
     */
    private static final Lock mLock = new ReentrantLock();

    private int mId;

    public SoundEncoder() throws Exception {
        System.loadLibrary("app");
        mId = createEncoder();
        // An id of zero means the native side could not create an encoder.
        if(mId == 0) {
            throw new Exception("Could not creat a new encoder");
        }
    }

    /// Encode a block of input data. Returns null if no encoded data are available.
    @Override
    public byte[] encodeAndGetEncoded(short[] rawData, int start, int dataLen) throws InvalidParameterException {
        byte[] procData = null;
        byte[] data = new byte[160];
        short[] localRawData = new short[dataLen];

        // Gives native code an array of exactly dataLen samples, taken from start.
        System.arraycopy(rawData, start, localRawData, 0, localRawData.length);

        mLock.lock();
        int length = encode(mId, localRawData, data, dataLen);
        mLock.unlock();
        // The whole 160-byte array is returned, not trimmed to length.
        if(length > 0) {
            procData = data;
        }

        return procData;
    }

    /// Frees the native encoder once this one is discarded.
    @Override
    protected void finalize() throws Throwable {
        destroyEncoder(mId);
        super.finalize();
    }

    private native int createEncoder();
    private native int encode(int codecId, short[] audioSamples, byte[] encoded, int n);
    private native void destroyEncoder(int codecId);
}
