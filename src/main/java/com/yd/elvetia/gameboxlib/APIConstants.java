/*
 * Holds VideoQuality, a source-only IntDef that lets lint check that an int passed as a video
 * quality is one of the PlaySdkManager level constants. It adds nothing at run time.
 */
package com.yd.elvetia.gameboxlib;

import android.support.annotation.IntDef;

import com.nortetec.play.PlaySdkManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class APIConstants {

    /**
     * 画质档位
     */
    @IntDef({PlaySdkManager.VIDEO_LEVEL_AUTO, PlaySdkManager.VIDEO_LEVEL_SD, PlaySdkManager.VIDEO_LEVEL_HD,
            PlaySdkManager.VIDEO_LEVEL_STANDARD, PlaySdkManager.VIDEO_LEVEL_FLUENCY, PlaySdkManager.VIDEO_LEVEL_MAX})
    @Retention(RetentionPolicy.SOURCE)
    public @interface VideoQuality {
    }
}
