package com.fenvidor.sound;

public class PlayerBuffer {
    private byte[] mBuffer;
    private int mFirst = 0, mLength = 0;
    private boolean mAudio = false;
    private int mCacheFirst = 0;

    public PlayerBuffer(int maxBufLen) {
        mBuffer = new byte[maxBufLen];
    }

    public byte[] getFrame(boolean enableCache) {
        byte[] tRet = null;
        int tFrameLen = 160;

        // check for an audio frame
        if (mLength >= tFrameLen) {
            // create the audio frame
            tRet = new byte[tFrameLen];
            if (mFirst + tFrameLen <= mBuffer.length) {
                System.arraycopy(mBuffer, mFirst, tRet, 0, tRet.length);
            } else {
                // The frame wraps past the end of the ring. With capacity 400 and mFirst 320, 80
                // bytes come from the end and 80 from the start.
                System.arraycopy(mBuffer, mFirst, tRet, 0, mBuffer.length - mFirst);
                System.arraycopy(mBuffer, 0, tRet, mBuffer.length - mFirst, tFrameLen - (mBuffer.length - mFirst));
            }
            mFirst = (mFirst + tFrameLen) % mBuffer.length;
            mLength -= tFrameLen;
            mAudio = true;

        }

        return tRet;
    }

    public byte[] getControlPacket(boolean enableCache) {
        byte[] tRet = null;
        int tMsgLen = 16;
        int tPktLen = 10;
        int tAA = 0;
        int tBB = 0;

        // check for a control message
        search:
        while (mLength >= tMsgLen) {
            tAA = 0;
            tBB = 0;
            for (int i = 0; i < tPktLen; ++i) {
                byte tB = mBuffer[(mFirst + i) % mBuffer.length];
                if (tB == (byte) 0xaa) tAA += 1;
                if (tB == (byte) 0xbb) tBB += 1;
            }

            // the data does not start with a sequence of 0xaa or 0xbb: look for one
            if (tAA != tPktLen && tBB != tPktLen) {
                int i = 0;
                tAA = 0;
                tBB = 0;
                for (; i < mLength; ++i) {
                    byte tB = mBuffer[(mFirst + i) % mBuffer.length];

                    if (tB == (byte) 0xaa) tAA += 1;
                    if (tB == (byte) 0xbb) tBB += 1;

                    if (tB != (byte) 0xaa && tB != (byte) 0xbb) {
                        if (tAA >= tPktLen || tBB >= tPktLen) {
                            // remove erroneous data previous to the sequence of 0xaa or 0xbb
                            mFirst = (mFirst + i - tPktLen) % mBuffer.length;
                            mLength -= i - tPktLen;
                            // look again from the new head, whatever is left
                            continue search;
                        }
                        tAA = tBB = 0;
                    }
                }

                // not enough data for a control message
                if (i >= mLength) {
                    break;
                }
                continue;
            }

            // a control message has been found
            tRet = new byte[tMsgLen];
            if (mFirst + tRet.length <= mBuffer.length) {
                System.arraycopy(mBuffer, mFirst, tRet, 0, tRet.length);
            } else {
                System.arraycopy(mBuffer, mFirst, tRet, 0, mBuffer.length - mFirst);
                System.arraycopy(mBuffer, 0, tRet, mBuffer.length - mFirst, tRet.length - (mBuffer.length - mFirst));
            }
            mCacheFirst = mFirst;
            mFirst = (mFirst + tMsgLen) % mBuffer.length;
            mLength -= tMsgLen;
            break;
        }

        return tRet;
    }

    public boolean insertData(byte[] data, int noBytes) {
        // true when the data does not fit or the buffer is over 50% capacity
        boolean tRet = true;

        // A chunk that does not fit is rejected whole, and nothing is written.
        if((mLength + noBytes) <= mBuffer.length) {
            for (int i = 0; i < noBytes; ++i) {
                // Appends after the last stored byte, wrapping at the end of the array.
                mBuffer[(mFirst + i + mLength) % mBuffer.length] = data[i];
            }
            mLength += noBytes;

            // check if we are at most at 50% capacity
            if(mLength <= (mBuffer.length/2)) {
                tRet = false;
            }
        }

        return tRet;
    }

    public void reset() {
        mLength = mFirst = 0;
        mAudio = false;
    }
}
