/*
 * Plain public holder of a queued game together with its ranking and expected wait.
 */
package com.yd.elvetia.gameboxlib;

/**
 * 排队信息
 */
public class QueueRankInfo {
    public GameInfo gameInfo;
    /**
     * 排队名次
     */
    public long queueRanking;
    /**
     * 预计等待时间
     */
    public long queueWaitTime;
}
