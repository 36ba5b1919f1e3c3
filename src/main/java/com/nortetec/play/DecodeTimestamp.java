package com.nortetec.play;

/**
 * Element type of MediaCodecVideoRenderer's decode time list, which nothing fills.
 */
public class DecodeTimestamp {
}
