package com.yd.elvetia.gameboxlib;

/**
 * 会员等级, ordinal 作为 memberLevel 上报
 */
public enum MemberLevel {
    NORMAL
}
