package com.yd.elvetia.gameboxlib;

/**
 * 接口回调: result 为结果对象, code 为结果码
 */
public interface APICallback<T> {
    void onAPICallback(T result, int code);
}
