package com.nortetec.play;

/**
 * 一帧压缩数据. native 库在 popVideoFrame / popAudioFrame 时填写 data 与 timeUs;
 * timeUs 为取出该帧时的系统时间(毫秒).
 */
public class DecoderInputBuffer {
    public byte[] data;
    public long timeUs;

    public DecoderInputBuffer(byte[] data) {
        this.data = data;
    }

    public boolean haveData() {
        return data != null && data.length > 0;
    }

    public void copyFrom(DecoderInputBuffer other) {
        data = other.data;
        timeUs = other.timeUs;
    }

    public void reset() {
        data = null;
        timeUs = 0;
    }
}
