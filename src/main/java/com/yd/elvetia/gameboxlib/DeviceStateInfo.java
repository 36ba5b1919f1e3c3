/*
 * Plain public holder for a cloud device's status, id, code and address, with no validation.
 */
package com.yd.elvetia.gameboxlib;

/**
 * 云机状态信息
 */
public class DeviceStateInfo {
    public int padStatus;
    public int id;
    public String padCode;
    public String idcAddress;
}
