package com.nortetec.play;

/**
 * 一帧送入解码器的时间
 */
public class DecodeTimestamp {
    public long presentationTimeUs;
    public long decodeStartMs;
}
