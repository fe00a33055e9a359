package com.renvevex.ims.fa.core.util;

/*****************************************************
 * 授权状态。
*****************************************************/
public class GrantStatus {
    /** 正常状态。 */
    public static final int NORMAL = 0;

    /** 没有授权数据。 */
    public static final int NO_AUTH_DATA = 1;

    /** 授权数据不正确。 */
    public static final int INVALID_AUTH_DATA = 2;
}
