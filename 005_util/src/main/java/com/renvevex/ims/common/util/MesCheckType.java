/*
 * Defines long bit-flag constants, grouped by nested class, that callers combine into one mask to
 * switch single checks or print parts on or off. Three of the four groups extend ParamCheckType.
 * Their own flags start at 512 and double at each step, so each flag holds one bit and flags OR
 * together without overlap; for example, 512 | 1024 gives 1536.
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.fa.core.util.ParamCheckType;

/**
 * PdaPrint does not extend ParamCheckType, yet it reuses 512 and 1024, the same numbers as the
 * first flags of the other groups, so a mask only has meaning together with the group it was built
 * from. In MesLbTpwpMes the last flag is written 1048576L*2, which is 2097152 (2^21), the bit
 * after IS_BAT_QC_IS_Y's 1048576 (2^20). The _IS_Y and _IS_N pairs sit on separate bits, so both
 * can be set in one mask.
 */
public class MesCheckType {

  /**
   * 打印构成部件控制枚举值
   */
  public static class PdaPrint {
    
    //打印PDA条码时部件：“拆分条码”“下线进仓单”
    public static final long PART_IN_ONLINE_SPLIT = 512L;
    
    //打印PDA条码时部件：“更新条码到MES系统”
    public static final long PART_LPN_BORROW = 1024L;
    
  }
  
  /**
   * 调整投料时校验控制枚举值
   */
  public static class MesMoMtrlId extends ParamCheckType {
    //进料类型是否为投料
    public static final long LD_STAT_IS_FEEDING_STAT = 512L;
    //装载架进料是否检验
    public static final long IS_LD_QC_IS_Y = 1024L;
    //检验状态是否为未知
    public static final long LD_QC_QLTY_IS_UNKNOWN = 2048L;
    //条码缺件数据是否存在
    public static final long IS_EXISTS = 4096L;
  }
  
  
  /**
   * 投料核销、报工时校验勾选字段
   */
  public static class MesMoLb extends ParamCheckType{
    
    // -- 批量投料时条码组字段是否不为空
    public static final long LB_GRP_IS_NOT_NULL = 512L;
    //报工条码是否未完工
    public static final long NOT_IS_WP_CMP = 1024L;
    //条码的被联不在有效期或被联体状态异常或被联条码状态异常或被联后数量不足
    public static final long NOT_IS_CHG_LB = 2048L;
    //根据法规包装维护校验包装内条码所在法规包装组织是否显示
    public static final long CHECK_LB_ORG_CODE = 4096L;
    //条码所在生产订单（下达工单）是否与法规包装所属生产订单（下达工单）匹配
    public static final long CHECK_LB_MO_CODE = 8192L;
    //条码所在工序是否与法规包装所勾选的工序一致
    public static final long CHECK_LB_WP_CODE = 16384L;
    //条码状态为已报合格
    public static final long CHECK_LB_WP_RS = 32768L;
    //条码所在当前数量是否为0或负数
    public static final long CHECK_LB_QTY = 65536L;
    //条码是否允许包装倒空
    public static final long CHECK_LB_PASSED = 131072L;
    //维护条码数据
    public static final long GET_LB_MAS_DATA = 262144L;
    // -- 是否为坏条码
    public static final long LB_IS_BAD = 524288L;
    
  }
  
  
  /**
   * 校验条码是否备MES批次、MES调拨标识、MES是否缺件处理、随机送检标识
   */
  public static class MesLbTpwpMes extends ParamCheckType {
    /**  是否采集 */
    public final static long IS_CLCT_WP_IS_Y  = 512L;
    /**  是否备批次 */
    public final static long IS_BAT_QC_IS_N  = 1024L;
    /**  是否调拨 */
    public final static long IS_TF_LB_IS_N  = 2048L;
    /**  是否缺件处理 */
    public final static long IS_NGDEAL_WP_IS_N  = 4096L;
    /**  是否随机抽批 */
    public final static long IS_RND_WP_TYPE_IS_N  = 8192L;
    /**  是否调拨 */
    public final static long IS_TF_LB_IS_Y  = 16384L;
    /**  部门类型开启 */
    public final static long LBWP_DPART_TYPE_IS_OPEN  = 32768L;
    /**  工序规则开启 */
    public final static long WRULE_IS_OPEN  = 65536L;
    /**  是否可合批 */
    public final static long IS_ACC_WP_Y  = 131072L;
    /**  是否不可合批 */
    public final static long IS_ACC_WP_N  = 262144L;
    /**  是否缺件处理 */
    public final static long IS_NGDEAL_WP_IS_Y  = 524288L;
    /**  是否备批次 */
    public final static long IS_BAT_QC_IS_Y  = 1048576L;
    /**  部门类型关闭 */
    public final static long LBWP_DPART_TYPE_IS_CLOSE  = 1048576L*2;
    
  }
  


}
