/*
 * Defines long bit flags, each a single power of two, grouped in nested classes that extend
 * ParamCheckType. A set of check outcomes can be OR-ed into one long and tested with a bitwise
 * AND.
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.fa.core.util.ParamCheckType;

public class QcCheckType {

    /**
     * Each group restarts at 0x200, so QCTP_SPCL_IS_OUT and QC_MTRL_IS_PROD are both 0x200. A mask
     * must be read with the group it was built from.
     */
    public static class QcQctpType extends ParamCheckType{
        public static final long QCTP_SPCL_IS_OUT = 0x200L;         //下线检测项目不可：已删除
        public static final long QCTP_SPCL_IS_OTHER_OR_MG = 0x400L; //下线检测项目不可：非"抽检/其他/多工序"-暂停
    }
    public static class QcMtrlType extends ParamCheckType{
        public static final long QC_MTRL_IS_PROD = 0x200L;      //质检类型下的物料非产品类型
        public static final long QC_MTRL_IS_VALID = 0x400L;     //质检类型下的物料有效性校验
    }
    /**
     * These flags take bits 9 to 19 (0x200 to 0x80000), one bit each. For example,
     * TSPL_CTRL_IS_ENABLE | TSPL_STAT_NOT_TSPLED is 0x600, and (mask & TSPL_STD_QTY_CHECK) != 0
     * tests bit 14.
     */
    public static class QcCl extends ParamCheckType{
        public static final long TSPL_CTRL_IS_ENABLE = 0x200L;      //上线抽检比例未启用
        public static final long TSPL_STAT_NOT_TSPLED = 0x400L;     //抽检状态：未抽检
        public static final long CL_STAT_IS_TSPLING_AND_INSEPECTING = 0x800L;   //抽检状态：抽检中、送检中
        public static final long IS_STS_QC_FALSE = 0x1000L;     //是否STDQC：否
        public static final long TSPL_TYPE_CODE_VALUE_IS_NULL = 0x2000L;    //抽检项目值未录入
        public static final long TSPL_STD_QTY_CHECK = 0x4000L;    //送检量不能大于完成数
        public static final long IS_AUDIT_IS_FALSE = 0x8000L;    //审核
        public static final long CL_STAT_NOT_PREPARE = 0x10000L;    //抽检状态：非备料
        public static final long MG_TYPE_IS_LPN = 0x20000L;    //多工序类型：多工序
        public static final long LAU_TYPE_NOT_FQC_AND_OQC = 0x40000L;    //结批类型 非FQC / OQC (结批类型集合：LAUT_FQC / LAUT_OQC)
        public static final long NOT_EXISTS_MRB = 0x80000L;    //存在MRB
    }
}
