/*
 * Groups source-only IntDef annotations that let lint check int parameters against PlaySdkManager
 * constants: sensor ids, on/off state, sensor data types, audio frame types and camera frame
 * types. None of them exist at run time.
 */
package com.yd.elvetia.gameboxlib;

import android.support.annotation.IntDef;

import com.nortetec.play.PlaySdkManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * CloudPhoneSensorId also allows the audio, front video and back video ids, which SensorType does
 * not. So a valid sensor id is not necessarily a valid SensorType. CameraVideoType is built from
 * the AUDIO_ENCODEC_H264_ constants as named.
 */
public class SensorConstants {

    /**
     * 云手机传感器
     */
    @IntDef({PlaySdkManager.SENSOR_TYPE_LOCATION, PlaySdkManager.SENSOR_TYPE_ACCELEROMETER,
            PlaySdkManager.SENSOR_TYPE_ALTIMETER, PlaySdkManager.SENSOR_TYPE_GYRO,
            PlaySdkManager.SENSOR_TYPE_MAGNETOMETER, PlaySdkManager.SENSOR_TYPE_AUDIO,
            PlaySdkManager.SENSOR_TYPE_FRONT_VIDEO, PlaySdkManager.SENSOR_TYPE_BACK_VIDEO,
            PlaySdkManager.SENSOR_TYPE_GRAVITY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CloudPhoneSensorId {
    }

    /**
     * 传感器状态: 0 关闭, 1 开启
     */
    @IntDef({0, 1})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SensorState {
    }

    /**
     * 传感器数据类型
     */
    @IntDef({PlaySdkManager.SENSOR_TYPE_LOCATION, PlaySdkManager.SENSOR_TYPE_ACCELEROMETER,
            PlaySdkManager.SENSOR_TYPE_ALTIMETER, PlaySdkManager.SENSOR_TYPE_GYRO,
            PlaySdkManager.SENSOR_TYPE_MAGNETOMETER, PlaySdkManager.SENSOR_TYPE_GRAVITY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SensorType {
    }

    /**
     * 音频帧类型
     */
    @IntDef({PlaySdkManager.AUDIO_ENCODEC_AAC_SPECIAL_FRAME, PlaySdkManager.AUDIO_ENCODEC_AAC_ORDINARY_FRAME})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AudioType {
    }

    /**
     * 视频帧类型
     */
    @IntDef({PlaySdkManager.AUDIO_ENCODEC_H264_SPS_FRAME, PlaySdkManager.AUDIO_ENCODEC_H264_PPS_FRAME,
            PlaySdkManager.AUDIO_ENCODEC_H264_I_FRAME, PlaySdkManager.AUDIO_ENCODEC_H264_P_FRAME})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraVideoType {
    }
}
