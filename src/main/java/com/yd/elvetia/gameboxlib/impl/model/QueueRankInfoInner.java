/*
 * Internal queue position record: ranking, wait time, queue count, whether play queueing is
 * supported, and the game. toString lists every field except the game info.
 */
package com.yd.elvetia.gameboxlib.impl.model;

/**
 * 排队名次信息(内部)
 */
public class QueueRankInfoInner {
    public long queueRanking;
    public long queueWaitTime;
    public int playQueueCount;
    public boolean supportPlayQueue;
    public GameInfoInner gameInfo;

    public QueueRankInfoInner() {
    }

    /**
     * Leaves playQueueCount at 0, supportPlayQueue false and gameInfo null.
     */
    public QueueRankInfoInner(long queueRanking, long queueWaitTime) {
        this.queueRanking = queueRanking;
        this.queueWaitTime = queueWaitTime;
    }

    @Override
    public String toString() {
        return "QueueRankInfoInner{" +
                "queueRanking=" + queueRanking +
                ", queueWaitTime=" + queueWaitTime +
                ", playQueueCount=" + playQueueCount +
                ", supportPlayQueue=" + supportPlayQueue +
                '}';
    }
}
