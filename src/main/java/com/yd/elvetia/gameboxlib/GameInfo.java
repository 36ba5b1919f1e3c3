/*
 * Game record passed between Android components as a Parcelable: it carries identity, package and
 * download details, size and play statistics, and derives the remaining time from total and used
 * time. The Parcel constructor reads fields in exactly the order writeToParcel writes them, and
 * CREATOR joins the two.
 */
package com.yd.elvetia.gameboxlib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *  游戏信息
 */
public class GameInfo implements Parcelable {

    /**
     * 游戏id
     */
    public int gid;
    /**
     * 唯一标识
     */
    public String uuid;
    /**
     * 包名
     */
    public String pkgName;
    /**
     * 游戏名
     */
    public String name;
    /**
     * 游戏logo
     */
    public String iconUrl;
    /**
     * 包下载地址
     */
    public String downloadUrl;
    /**
     * 游戏包大小
     */
    public long size;

    public String userID;
    /**
     * 已用时长
     */
    public int usedTime;
    /**
     * 已玩次数
     */
    public int playCount;
    /**
     * 总时长
     */
    public int totalTime;


    public GameInfo() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them (gid, pkgName, name, iconUrl,
     * downloadUrl, playCount, totalTime, usedTime, size, userID, uuid). A field added or moved on
     * one side must be matched on the other, or every later value shifts.
     */
    protected GameInfo(Parcel in) {
        gid = in.readInt();
        pkgName = in.readString();
        name = in.readString();
        iconUrl = in.readString();
        downloadUrl = in.readString();
        playCount = in.readInt();
        totalTime = in.readInt();
        usedTime = in.readInt();
        size = in.readLong();
        userID = in.readString();
        uuid = in.readString();
    }

    /**
     * 获得剩余时长
     */
    public int getEffectTime()
    {
        // Not clamped: totalTime 3600 with usedTime 600 gives 3000, while usedTime above totalTime
        // gives a negative value.
        return totalTime-usedTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gid);
        dest.writeString(pkgName);
        dest.writeString(name);
        dest.writeString(iconUrl);
        dest.writeString(downloadUrl);
        dest.writeInt(playCount);
        dest.writeInt(totalTime);
        dest.writeInt(usedTime);
        dest.writeLong(size);
        dest.writeString(userID);
        dest.writeString(uuid);
    }

    public static final Creator<GameInfo> CREATOR = new Creator<GameInfo>() {
        @Override
        public GameInfo createFromParcel(Parcel in) {
            return new GameInfo(in);
        }

        @Override
        public GameInfo[] newArray(int size) {
            return new GameInfo[size];
        }
    };
}
