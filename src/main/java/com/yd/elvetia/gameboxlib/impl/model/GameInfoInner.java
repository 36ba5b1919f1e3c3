/*
 * Mutable game record filled through setters, with the play-time accounting behind
 * getRemainingTime and a conversion to the public GameInfo. setTotalTime also marks that the
 * server gave times, which switches getRemainingTime from unlimited to the computed remainder.
 * setUsedTime alone does not make that switch.
 */
package com.yd.elvetia.gameboxlib.impl.model;

import com.yd.elvetia.gameboxlib.GameInfo;

import java.util.List;

/**
 * 游戏信息(内部)
 */
public class GameInfoInner {
    private int gid;
    private String pkgName;
    private String name;
    private long size;
    private String iconUrl;
    private String bannerUrl;
    private String description;
    private String downloadUrl;
    private int playCount;
    /**
     * 总时长(秒)
     */
    private int totalTime;
    /**
     * 已用时长(秒)
     */
    private int usedTime;
    private String demoPkgName;
    /**
     * The list reference is kept as given, not copied, so later changes by the caller show through
     * here.
     */
    private List<String> snapshotUrl;
    private String userID;
    private String uuid;
    /**
     * Set once the server's times are given; the empty game info of a cloud phone has none.
     */
    private boolean timesGiven;

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
        // Times are marked as given even when the total is 0. A total of 0 is then treated as used
        // up, not unlimited.
        timesGiven = true;
    }

    public int getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(int usedTime) {
        // timesGiven is not set here, so a used time without a total still reads as unlimited.
        this.usedTime = usedTime;
    }

    public String getDemoPkgName() {
        return demoPkgName;
    }

    public void setDemoPkgName(String demoPkgName) {
        this.demoPkgName = demoPkgName;
    }

    public void setSnapshotUrl(List<String> snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * 剩余可玩时长(秒): 总时长减已用时长, 用完(包括 0/0)时为 0. 服务器未给出时长(如云手机)时不限时,
     * 返回 Integer.MAX_VALUE.
     */
    public long getRemainingTime() {
        if (!timesGiven) {
            // Integer.MAX_VALUE, widened to long, is the unlimited marker. A caller testing for
            // unlimited must compare with that value, not Long.MAX_VALUE.
            return Integer.MAX_VALUE;
        }
        // With a total of 3600 and 1000 used, the result is 2600. With 4000 used, it is max(0,
        // -400) = 0. The subtraction is done in int before widening.
        return Math.max(0, totalTime - usedTime);
    }

    /**
     * Only the listed fields go into a new GameInfo. Banner, description, demo package, snapshots,
     * the times-given flag and the remaining time are not carried over.
     */
    public GameInfo createSimpleObject() {
        GameInfo info = new GameInfo();
        info.gid = gid;
        info.uuid = uuid;
        info.pkgName = pkgName;
        info.name = name;
        info.iconUrl = iconUrl;
        info.downloadUrl = downloadUrl;
        info.size = size;
        info.userID = userID;
        info.usedTime = usedTime;
        info.playCount = playCount;
        info.totalTime = totalTime;
        return info;
    }
}
