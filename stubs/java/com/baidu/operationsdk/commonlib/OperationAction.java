package com.baidu.operationsdk.commonlib;

/**
 * Stand-in for the outside operation SDK's action enum: only the constants this SDK names.
 * The action's name travels in the messages exchanged with the device's service.
 */
public enum OperationAction {
    CUSTOM_DATA,
    CLOUD_LOGIN,
    CLIENT_AUTH
}
