/*
 * Declares bit-flag check codes as long constants, grouped by check area in nested classes. Within
 * each group, every constant is a distinct single power of two starting at 0x200, so flags can be
 * joined with bitwise OR into one mask and tested with AND. For example, in MasMoLb,
 * LB_GRP_IS_NOT_NULL | CHECK_LB_QTY is 0x200 | 0x10000 = 0x10200, and (mask & CHECK_LB_QTY) != 0
 * then reports that flag as set. The same numbers repeat across groups, so a mask only has meaning
 * together with the group it was built from. Every group except PdaPrint extends ParamCheckType
 * and inherits whatever that type declares.
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.fa.core.util.ParamCheckType;

/**
 * The outer class only groups the nested holders and declares no members of its own. PdaPrint is
 * the one holder that does not extend ParamCheckType, yet its flags still start at 0x200 like the
 * others.
 */
public class MasCheckType {

    /**
     * pda出库打印检核
     */
    public static class PdaPrint {
        //生产退料
        public static final long MP_OUT = 0x200;
        //备料借料
        public static final long PART_LPN_BORROW = 0x400;
        //换料打印
        public static final long MTRL_CHANGE = 0x800;
    }

    /**
     * 实点数耗用校验类型
     */
    public static class MasWpOut extends ParamCheckType {
        //获取所有信息
        public static final long GET_All_INFO = 0x200;
        //不连续状态
        public static final long IS_NOT_CONT = 0x400;
        //存在领用标签
        public static final long IS_EXISTS_RECEIVE_LB = 0x800;
        //领用支援数量比较结果
        public static final long SUP_COMPARE_IS_SAME = 0x1000;
    }

    /**
     * 移转位置校验类型
     */
    public static class MasTraPos extends ParamCheckType {
        //源位置类型相同
        public static final long SRC_POS_TYPE_IS_SAME = 0x200;
        //目标位置类型相同
        public static final long TO_POS_TYPE_IS_SAME = 0x400;
        //移转位置类型等同待上架
        public static final long TRA_POS_TYPE_IS_WAIT_LOC = 0x800;
        //移转位置类型是支援
        public static final long TRA_POS_TYPE_IS_SUP = 0x1000;
    }

    /**
     * 移转任务校验类型
     */
    public static class MasTraTask extends ParamCheckType {
        //是否当前人
        public static final long IS_AUTID = 0x200;
        //不是待移转或执行中
        public static final long IS_NOT_TRA_OR_TRA_ING = 0x400;
        //执行中
        public static final long IS_TRA_ING = 0x800;
        //存在条码未生成任务
        public static final long EXIST_LB_NOT_TRA = 0x1000;
    }

    /**
     * 移转路径校验类型
     */
    public static class MasTraPath extends ParamCheckType {
        //比较组织机构
        public static final long COMPARE_ORG_CODE = 0x200;
        //比较源头位置类型
        public static final long COMPARE_SRC_POS_TYPE = 0x400;
    }

    /**
     * 领用确认校验类型
     */
    public static class MasWpOutCfmHd extends ParamCheckType {
        //领用确认单状态是已审核
        public static final long OUT_CFM_CONFIRM = 0x200;
        //省模式必选QC,并且库存记录为LPN类型
        public static final long NOT_SOURCE_QC = 0x400;
        //领用确认单状态不是已确认
        public static final long OUT_CFM_NOT_CONFIRM = 0x800;
    }

    /**
     * 委外发料校验类型
     */
    public static class MasOutRcv extends ParamCheckType {
        //是否以送货
        public static final long IS_SEND = 0x200;
        //是否未送货
        public static final long IS_NOT_SEND = 0x400;
    }

    /**
     * 拆解单审核检核类型
     */
    public static class MasDisassy extends ParamCheckType {
        //校验
        public static final long COMPARE_ORG_CODE = 0x200;
        //审核状态待审核
        public static final long AUDIT_STAT_IS_CHECKED = 0x400;
        //拆解状态未全部完成
        public static final long DISASSY_STAT_IS_NOT_COMP = 0x800;
        //管理类型是LPN
        public static final long DISASSY_MTRL_MG_TYPE_IS_LPN = 0x1000;
        //管理类型是料品
        public static final long DISASSY_MTRL_MG_TYPE_IS_NOT_LPN = 0x2000;
        //拆解未完成数量大于0
        public static final long DISASSY_UNCMP_QTY_GREATER_ZERO = 0x4000;
        //库房强相同
        public static final long COMPARE_STORE_CODE = 0x8000;
    }

    /**
     * 换料单审核检核类型
     */
    public static class MasMtrlChange extends ParamCheckType {
        //比较组织机构
        public static final long COMPARE_ORG_CODE = 0x200;
        //审核状态待审核
        public static final long MAS_AUDIT_STAT_IS_CHECKED = 0x400;
        //换料状态未全部完成
        public static final long MTRL_CHANGE_STAT_NOT_COMP = 0x800;
        //比较库房
        public static final long STORE_CODE_IS_EQ = 0x1000;
        //比较货主
        public static final long CUST_CODE_IS_EQ = 0x2000;
        //库存数据管理类型是否LPN
        public static final long EXISTS_MTRL_BE_BY_MG_TYPE_IS_LPN = 0x4000;
        //库存数据管理类型是否料品
        public static final long EXISTS_MTRL_BE_BY_MG_TYPE_IS_MTRL = 0x8000;
    }

    /**
     * 实点数过帐单校验类型
     */
    public static class MasMoJobDt extends ParamCheckType {
        //自动拣料过帐
        public static final long IS_JOB_CFM = 0x0200;
        //领用人和审核人不是同一个人,如果领用人和审核人是同一个人,审核自动通过
        public static final long COMPARE_EM_CODE_IS_SAME = 0X0400;
        //领用工单相同,不同工单领用不同批次物料
        public static final long COMPARE_MO_CODE_IS_SAME = 0X0800;
        //领用工序相同,不同工序领用不同批次物料
        public static final long COMPARE_WP_CODE_IS_SAME = 0X1000;
        //未完成数量大于领用中数据总数量
        public static final long UNCMP_QTY_GT_NOW_JOB_QTY = 0X2000;
        //获取上机信息
        public static final long GET_START_WORK_INFO = 0X4000;
    }

    /**
     * PDA收货检核类型
     */
    public static class MasRcv extends ParamCheckType {

        /**
         * This is the first bit of MasRcv. MasRcvBase writes the same value 0x200 as 512L, and its
         * PDA check CUSTOM_CHECK_FOR_MAS_RCV_PDA is 1024L, which equals the next line's 0x400.
         * Because the numbers collide, a mask must be read with the holder it came from.
         */
        public static final long CUSTOM_MAS_RCV_PDA = 0x200;
        /**
         * This is the next single bit. Combined with the line above, CUSTOM_MAS_RCV_PDA |
         * CUSTOM_MAS_RCV_PDA_MTRL = 0x600, and mask & ~CUSTOM_MAS_RCV_PDA_MTRL clears this bit and
         * leaves 0x200. Flags in this holder run up to 0x20000, nine bits in all.
         */
        public static final long CUSTOM_MAS_RCV_PDA_MTRL = 0x400;
        //PMN审核状态已审核
        public static final long PMN_AUDIT_STAT_IS_CHECKED = 0x800;
        //收货状态等于执行中
        public static final long RCV_STAT_IS_DOING = 0x1000;
        //当天收货状态等于强成功
        public static final long RCV_STAT_IS_SUCCESS = 0x2000;
        //当天收货状态不等于无
        public static final long RCV_STAT_NOT_NONE = 0x4000;
        //阶段相同
        public static final long PHASE_CODE_IS_EQ = 0x8000;
        //采购类型相同
        public static final long PT_CODE_IS_EQ = 0x10000;
        //存在收货料品相同
        public static final long RCV_BY_EXISTS_MAS_RCV_MTRL = 0x20000;
    }

    /**
     * 上架检核类型
     */
    public static class MasHeatUprack extends ParamCheckType {
        //上架校验
        public static final long UPRACK_CHECK = 0x200;
    }

    /**
     * 上架检核类型
     */
    public static class MasHeatRack extends ParamCheckType {
        //上架状态不为异常或禁用
        public static final long NOT_USED = 0x200;
        //未上架带上架状态为禁用
        public static final long NOT_UPRACK = 0x400;
    }

    /**
     * 收货校验
     */
    public static class MasRcvBase extends ParamCheckType {
        //是否存在IMS人员
        public static final long EXIST_IMS_USER_AND_VALID = 512L;
        //PDA收货校验
        public static final long CUSTOM_CHECK_FOR_MAS_RCV_PDA = 1024L;

    }

    /**
     * 工单标签值
     */
    public static class MasMoLb extends ParamCheckType {
        //条码组不为空
        public static final long LB_GRP_IS_NOT_NULL        = 0x200;
        //条码工单未完工
        public static final long NOT_IS_WP_CMP        = 0x400;
        //条码工单未切割
        public static final long NOT_IS_CHG_LB        = 0x800;
        //校验机构
        public static final long CHECK_LB_ORG_CODE        = 0x1000;
        //校验工单
        public static final long CHECK_LB_MO_CODE        = 0x2000;
        //校验工序
        public static final long CHECK_LB_WP_CODE        = 0x4000;
        //校验产线
        public static final long CHECK_LB_WP_RS        = 0x8000;
        //校验数量
        public static final long CHECK_LB_QTY        = 0x10000;
        //校验是否已经被拣料
        public static final long CHECK_LB_PASSED        = 0x20000;
        //获取工单标签需要的基础数据
        public static final long GET_LB_MAS_DATA        = 0x40000;
        //校验不良品条码是否已经被改、报废或重打
        public static final long LB_IS_BAD       = 0x80000;
    }

    /**
     * 状态货架异动单审核检核类型
     */

    public static class MasContAu extends ParamCheckType {
        //审核单明细存在
        public static final long MAS_EXISTS_AU_DT_ONE        = 0x200;
        //审核状态待审核
        public static final long IS_AUDIT_STAT_TWO        = 0x400;
        //状态盒货架异动单类型是正常
        public static final long IS_CONT_AUDIT_TYPE_ONE        = 0x800;
        //审核单明细存在
        public static final long MAS_EXISTS_AU_DT_TWO        = 0x1000;
        //库房按照状态盒货架异动单检核是否可以改动状态
        public static final long CHECK_STORE_POWER        = 0x2000;
        //状态盒货架异动单类型不是正常
        public static final long IS_CONT_AUDIT_TYPE_TWO        = 0x4000;
        //选择报废正常,不报废不异常
        public static final long SELECT_SCRAP_DATAS_IS_OK        = 0x8000;
    }

    /**
     * 状态货架异动单明细管理模式检核类型
     */

    public static class MasContAuDtMd extends ParamCheckType {
        //审核单明细存在
        public static final long MAS_EXISTS_ONE  = 0x200;
        //实际数量不大于原始数量
        public static final long IS_QTY_GREATER_CMP_QTY  = 0x400;
        //状态盒货架异动单明细类型模式是logo
        public static final long IS_CONT_MG_TYPE_ONE  = 0x800;
        //库房按照状态盒货架异动单盒类型检核是否可以改动状态
        public static final long CHECK_STORE_POWER = 0x1000;
        //状态盒货架异动单类型模式不是logo
        public static final long IS_CONT_MG_TYPE_TWO  = 0x2000;
    }

    /**
     * 状态盒货架异动维护异动模式检核类型
     */

    public static class MasContMd extends ParamCheckType {
        //状态盒货架异动单类型模式是logo
        public static final long CONT_MG_TYPE_IS_ID  = 0x200;
        //状态盒货架异动单类型模式不是logo
        public static final long CONT_MG_TYPE_IS_QTY = 0x400;
        //获取盒库存数量
        public static final long GET_CONT_MD_STOCK_QTY = 0x800;

    }

    /**
     * 状态盒维护校验
     */

    public static class MasCont extends ParamCheckType {
        //货架库位状态存在
        public static final long LOC_STAT_IS_IN = 0x200;
        //盒状态是正常
        public static final long CONT_STAT_IS_NORMAL = 0x400;
        //货架状态是否是淡出
        public static final long COMPARE_STORE = 0x800;
    }

    /**
     * This holder has nine flags from 0x200 to 0x20000, one bit each, so setting all of them gives
     * 0x3FE00 (261632). COMPARE_SRC_STORE_CODE and COMPARE_TO_STORE_CODE are separate bits, so a
     * mask can request one side, the other, or both. The same holds for the two store-power flags
     * at 0x10000 and 0x20000. COMPARE_SRC_STORE_CODE uses 0x800, the same number MasContChange
     * gives COMPARE_STORE_CODE.
     */
    public static class MasContTra extends ParamCheckType {
        //校验
        public static final long  COMPARE_ORG_CODE = 0x200;
        //审核状态待审核
        public static final long  AUDIT_STAT_IS_CHECKED = 0x400;
        //校验库房
        public static final long  COMPARE_SRC_STORE_CODE = 0x800;
        //校验库房
        public static final long  COMPARE_TO_STORE_CODE = 0x1000;
        //状态盒移转状态未全部完成
        public static final long  CONT_TRA_STAT_IS_NOT_COMP = 0x2000;
        //状态盒记录模式ID类型未转完数量大于0
        public static final long UNCMP_ID_TYPE_QTY_GREATER_ZERO = 0x4000;
        //状态盒移转单记录盒模式数量类型未转完数量大于0
        public static final long UNCMP_QTY_TYPE_QTY_GREATER_ZERO = 0x8000;
        //校验仓库删除盘点资料权限
        public static final long CHECK_SRC_STORE_POWER = 0x10000;
        //校验对方仓库删除盘点资料权限
        public static final long CHECK_TO_STORE_POWER = 0x20000;
    }

    /**
     * 盒码异动单校验
     */
    public static class MasContChange extends ParamCheckType {
        //盒异动单机构不同
        public static final long  COMPARE_ORG_CODE = 0x200;
        //盒异动单审核不是待审核
        public static final long  AUDIT_STAT_IS_CHECKED = 0x400;
        //校验库房删除盘点资料权限
        public static final long COMPARE_STORE_CODE = 0x800;
        //盒异动单状态不是未完成
        public static final long CONT_CHANGE_STAT_IS_NOT_COMP = 0x1000;
        //盒异动单记录存在LPN管理类型
        public static final long EXISTS_CONT_LPN = 0x2000;
        //盒异动单记录存在料品管理类型
        public static final long EXISTS_CONT_MTRL = 0x4000;
    }

    /**
     * This holder has a single flag, 0x200, which is the number every other holder gives its first
     * flag. A lone 0x200 mask therefore cannot say which check it names without knowing its
     * holder.
     */
    public static class MasContFlow extends ParamCheckType {
        //PDA撤版流程盒状态校验
        public static final long CONT_FLOW_BACK_OUT_PDA_CUSTOM_CHECK = 0x200;
    }

}
