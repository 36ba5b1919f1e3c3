/*
 * Describes one video quality preset: resolution level, resolution code, bit rate, GOP value,
 * codec type, frame-rate bounds, sound and output size. Width and height are filled lazily from
 * the resolution code when they are unset, and game2SWPlayer turns the preset into the player's
 * VideoLevel. Presets can be parcelled and sort by level, highest first.
 */
package com.yd.elvetia.gameboxlib.impl.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.nortetec.play.SWPlayInfo;

import org.json.JSONObject;

/**
 * 游戏设置信息实体类
 */
public class GameQualityInfo implements Parcelable,Comparable {
    /**
     * Kept only in memory: toString shows it, but the Parcel methods do not carry it.
     */
    JSONObject raw;

    int resolutionLevel; //等级
    int resolution;//分辨率等级
    /**
     * These defaults (gop 50, type 2, 30 and 15 fps, sound on) hold until a setter or the Parcel
     * constructor replaces them.
     */
    int gop = 50; //间隔帧数对应的选项值
    int bitRate; //设置的码率
    int compressionType =2;//编码类型，取1或2
    int maxDescentFrame; //最大减帧值
    int maxFrameRate = 30; //最大帧率
    int minDescentFrame; //最小减帧值
    int minFrameRate = 15;//最小帧率
    boolean sound = true;//是否开启声音
    int width;//宽度
    int height;

    public GameQualityInfo() {
    }

    public GameQualityInfo(int bitRate, int width, int height) {
        this.bitRate = bitRate;
        this.width = width;
        this.height = height;
    }

    /**
     * Reads in the same order writeToParcel writes, ending with level, so both sides must change
     * together.
     */
    protected GameQualityInfo(Parcel in) {
        resolutionLevel = in.readInt();
        resolution = in.readInt();
        gop = in.readInt();
        bitRate = in.readInt();
        compressionType = in.readInt();
        maxDescentFrame = in.readInt();
        maxFrameRate = in.readInt();
        minDescentFrame = in.readInt();
        minFrameRate = in.readInt();
        sound = in.readByte() != 0;
        width = in.readInt();
        height = in.readInt();
        level = in.readInt();
    }

    public void setRaw(JSONObject raw) {
        this.raw = raw;
    }

    public JSONObject getRaw() {
        return raw;
    }

    public int getGOP() {
        return gop;
    }

    public void setGOP(int GOP) {
        this.gop = GOP;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getCompressionType() {
        // Normalises on read and stores the result: 1 stays 1, and any other value, e.g. 0 or 5,
        // becomes 2.
        if (compressionType == 1) {
            compressionType = 1;
        } else {
            compressionType = 2;
        }
        return compressionType;
    }

    public void setCompressionType(int compressionType) {
        this.compressionType = compressionType;
    }

    public int getMaxDescentFrame() {
        return maxDescentFrame;
    }

    public void setMaxDescentFrame(int maxDescentFrame) {
        this.maxDescentFrame = maxDescentFrame;
    }

    public int getMinDescentFrame() {
        return minDescentFrame;
    }

    public void setMinDescentFrame(int minDescentFrame) {
        this.minDescentFrame = minDescentFrame;
    }

    public int getMaxFrameRate() {
        return maxFrameRate;
    }

    public void setMaxFrameRate(int maxFrameRate) {
        this.maxFrameRate = maxFrameRate;
    }

    public int getMinFrameRate() {
        return minFrameRate;
    }

    public void setMinFrameRate(int minFrameRate) {
        this.minFrameRate = minFrameRate;
    }

    /**
     * 清晰度等级
     */
    int level;

    /**
     * level is separate from resolutionLevel; only level drives compareTo.
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getWidth() {

        // A zero width triggers the default table, which sets width and height together, so an
        // explicitly set height is replaced as well.
        if (width == 0) {
            getDefaultWidthHight();
        }
        return width;
    }

    public void getDefaultWidthHight() {
        // Maps the resolution code to a size: 1 gives 432x768, 2 gives 576x1024, 3 gives 720x1280
        // and 4 gives 1080x1920. Anything else, including the unset 0, gives 720x1280.
        switch (this.getResolution()) {
            case 1:
                this.width = 432;
                this.height = 768;
                break;
            case 2:
                this.width = 576;
                this.height = 1024;
                break;
            case 3:
                this.width = 720;
                this.height = 1280;
                break;
            case 4:
                this.width = 1080;
                this.height = 1920;
                break;
            default:
                this.width = 720;
                this.height = 1280;
                break;
        }
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        // Same lazy default as getWidth, which here may also replace a width that was set.
        if (height == 0) {
            getDefaultWidthHight();
        }
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }


    public SWPlayInfo.VideoLevel game2SWPlayer() {
        // Goes through the getters, so the compression type is normalised and the size defaulted
        // before the player sees them. The last four arguments are always zero.
        return new SWPlayInfo.VideoLevel(getCompressionType(), getWidth(), getHeight(), getMaxFrameRate(), getMinFrameRate(), getBitRate(), getGOP(), 0, 0, 0, 0);
    }

    public int getResolutionLevel() {
        return resolutionLevel;
    }

    public void setResolutionLevel(int resolutionLevel) {
        this.resolutionLevel = resolutionLevel;
    }

    public boolean getSound() {
        return sound;
    }

    public void setSound(int sound) {
        // Any non-zero value turns sound on.
        if (sound == 0) {
            this.sound = false;
        } else {
            this.sound = true;
        }
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    /**
     * Reads and writes the same field as getGOP and setGOP.
     */
    public int getGop() {
        return gop;
    }

    public void setGop(int gop) {
        this.gop = gop;
    }

    @Override
    public String toString() {
        return "GameQualityInfo{" +
                "raw=" + raw +
                ", resolutionLevel=" + resolutionLevel +
                ", resolution=" + resolution +
                ", gop=" + gop +
                ", bitRate=" + bitRate +
                ", compressionType=" + compressionType +
                ", maxDescentFrame=" + maxDescentFrame +
                ", maxFrameRate=" + maxFrameRate +
                ", minDescentFrame=" + minDescentFrame +
                ", minFrameRate=" + minFrameRate +
                ", sound=" + sound +
                ", width=" + width +
                ", height=" + height +
                ", level=" + level +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resolutionLevel);
        dest.writeInt(resolution);
        dest.writeInt(gop);
        dest.writeInt(bitRate);
        dest.writeInt(compressionType);
        dest.writeInt(maxDescentFrame);
        dest.writeInt(maxFrameRate);
        dest.writeInt(minDescentFrame);
        dest.writeInt(minFrameRate);
        // Sound travels as one byte, 1 for on and 0 for off.
        dest.writeByte((byte) (sound ? 1 : 0));
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(level);
    }

    @Override
    public int compareTo(Object o) {
        GameQualityInfo info=(GameQualityInfo)o;
        return  (info.level - this.level);
    }

    public static final Creator<GameQualityInfo> CREATOR = new Creator<GameQualityInfo>() {
        @Override
        public GameQualityInfo createFromParcel(Parcel in) {
            return new GameQualityInfo(in);
        }

        @Override
        public GameQualityInfo[] newArray(int size) {
            return new GameQualityInfo[size];
        }
    };
}
