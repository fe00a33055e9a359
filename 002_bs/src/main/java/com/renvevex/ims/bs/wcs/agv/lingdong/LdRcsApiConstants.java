package com.renvevex.ims.bs.wcs.agv.lingdong;

/**
 * 灵动AGV调度软件API接口配置信息
 * @Title LdRcsApiConstants
 */
public final class LdRcsApiConstants
{
    /** 创建任务接口地址 */
    public static final String CREATE_TASK_URL = "transport/v2/create";
    /** 继续任务接口地址（ 任务要求托盘继续往下个操作位执行） */
    public static final String CONTINUE_TASK_URL = "transport/confirm";
    /** 取消任务接口 */
    public static final String CANCEL_TASK_URL = "transport/cancel";
    
}
