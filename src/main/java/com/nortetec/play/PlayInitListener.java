package com.nortetec.play;

/**
 * 初始化结果回调: code 为 0 表示成功
 */
public interface PlayInitListener {
    void initCallBack(int code, String msg);
}
