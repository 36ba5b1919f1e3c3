/*
 * Describes one stream for the renderers: the audio factory fills MIME type, channels and sample
 * rate, and the video factory fills MIME type and size. Both also keep optional initialisation
 * data. The profile and frameRate arguments are accepted but not stored, and any field a factory
 * leaves out stays 0 or null.
 */
package com.nortetec.play;

import java.util.List;

/**
 * 音视频流格式
 */
public class Format {
    public String sampleMimeType;
    public int width;
    public int height;
    public int channelCount;
    public int sampleRate;
    /**
     * Not copied: both factories store the caller's list itself.
     */
    public List<byte[]> initializationData;

    public static Format createAudioSampleFormat(String sampleMimeType, int channelCount, int sampleRate, int profile,
                                                 List<byte[]> initializationData) {
        Format format = new Format();
        format.sampleMimeType = sampleMimeType;
        format.channelCount = channelCount;
        format.sampleRate = sampleRate;
        format.initializationData = initializationData;
        return format;
    }

    public static Format createVideoSampleFormat(String sampleMimeType, int width, int height, float frameRate,
                                                 List<byte[]> initializationData) {
        Format format = new Format();
        format.sampleMimeType = sampleMimeType;
        format.width = width;
        format.height = height;
        format.initializationData = initializationData;
        return format;
    }
}
