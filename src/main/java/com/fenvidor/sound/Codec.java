package com.fenvidor.sound;

import java.security.InvalidParameterException;

/**
 * Base of the sound encoder and decoder. Each subclass overrides the direction it implements;
 * the other answers null, as when no data are available.
 */
public abstract class Codec {

    /// Encode a block of input data. Returns null if no encoded data are available.
    public byte[] encodeAndGetEncoded(short[] rawData, int start, int dataLen) throws InvalidParameterException {
        return null;
    }

    /// Decode a block of encoded data. Returns null if no decoded data are available.
    public short[] decodeAndGetDecoded(byte[] data, int dataLen) {
        return null;
    }
}
