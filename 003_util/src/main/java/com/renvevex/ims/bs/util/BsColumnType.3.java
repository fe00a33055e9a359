package com.renvevex.ims.bs.util;

/**
 * 业务列代码常量
 */
public final class BsColumnType
{

   /**
    * 当前工序参数代码类型
    */
   public static class PhasePrmCode
    {

        /**
         * MESP0100
         */
        public static final class Mesp0100
        {

            /**
             * 0 无接口、1 EMES IINTERFACE
             */
            public static final int M0 = 0;
            /**
             * Code 1 selects the EMES interface and 0 means no interface. No other value is
             * defined.
             */
            public static final int M1 = 1;
        }

        /**
         * MESP0101
         */
        public static final class Mesp0101
        {

            /**
             * 1/无条件传送、2/满托传送
             */
            public static final int CONTROL_ONE = 1;
            /**
             * Code 2 transfers only when the pallet is full, while 1 transfers unconditionally.
             */
            public static final int CONTROL_TWO = 2;
        }

        /**
         * MESPP0001
         */
        public static final class Mespp0001
        {

            /**
             * 0 多做 1可制前 2 可回贩 3 试生产
             */
            public static final int MORE_PRODUCE = 0;
            /**
             * Codes 0 to 3 follow the order listed in the comment above. IN_BACK takes the second
             * meaning and RETURN_BACK the third, so each name and its value must stay in step with
             * that list.
             */
            public static final int IN_BACK = 1;
            /**
             * RETURN_BACK matches the third listed meaning, code 2.
             */
            public static final int RETURN_BACK = 2;
            /**
             * Trial production is code 3, the last code in this set.
             */
            public static final int TRIAL_PRODUCE = 3;
        }

        /**
         * MESPP0007
         */
        public static final class Mespp0007
        {

            /**
             * 是否可投入 0 不可以,1 仅可以投入一片 2 可以合并
             */
            public static final int NOT_ALLOW = 0;

            /**
             * Value 1 allows only one piece to be fed in.
             */
            public static final int SAVE_ONE = 1;

            /**
             * Code 2 allows merging. Code 0 forbids input entirely.
             */
            public static final int MERGE = 2;
        }

        /**
         * MESPP0008
         */
        public static final class Mespp0008
        {

            /**
             * 物料是否一致 0、必须一致 1、不一致
             */
            public static final int MTRL_CONSISTENT = 0;
            /**
             * Code 1 allows the material to differ. Code 0 requires the same material.
             */
            public static final int NOT = 1;
        }

        /**
         * MESPP0009
         */
        public static final class Mespp0009
        {

            /**
             * 控制是否把不符合生产的记录下来 0 包含 1 不包含
             */
            public static final int INCLOUD = 0;
            /**
             * Code 0 includes the non-conforming records and 1 leaves them out.
             */
            public static final int NOT = 1;
        }

        /**
         * MESPP0010
         */
        public static final class Mespp0010
        {

            /**
             * 控制关联客户 0 均允许投入 1 排产需求不允许投入
             */
            public static final int NOT = 0;
            /**
             * In this set NOT is 0 and means every input is allowed. Code 1 blocks input for
             * schedule demand.
             */
            public static final int PALN_NOT_ALLOW = 1;
        }

        /**
         * MESPP0012
         */
        public static final class Mespp0012
        {

            /**
             * 自动合批 0、否 1、是
             */
            public static final int NOT = 0;
            /**
             * Code 0 is no, and 1 turns automatic batch merging on.
             */
            public static final int AUTO_MERGE = 1;
        }

        /**
         * MESPP0016
         */
        public static final class Mespp0016
        {

            /**
             * Fib板子是否全流程按制令保持一致 0 不处理 1 处理
             */
            public static final int NOT_DEAL = 0;
            /**
             * Code 1 keeps the board on the same order across the whole flow. Code 0 leaves it
             * alone.
             */
            public static final int DEAL = 1;
        }

        /**
         * MESPP0017
         */
        public static final class Mespp0017
        {

            /**
             * 工序投料是否控制验证料号版本
             */
            public static final int NOT_CONTROL = 0;
            /**
             * Code 1 checks the material number version when a process is fed. Code 0 skips that
             * check.
             */
            public static final int CONTROL = 1;
        }

        /**
         * MESPP0018
         */
        public static final class Mespp0018
        {

            /**
             * 投料顺序是先客户优先再制令优先还是先制令优先再客户优先
             */
            public static final int FIRST_CUST_THEN_PROD = 0;
            /**
             * Code 0 ranks by customer first and then by order. Code 1 ranks by order first and
             * then by customer.
             */
            public static final int FIRST_PROD_THEN_CUST = 1;
        }

        /**
         * MESPP0019
         */
        public static final class Mespp0019
        {

            /**
             * 是否根据机型来控制排产板子按机型进板 0 是 1 否
             */
            public static final int YES = 0;
            /**
             * Here 0 is yes and 1 is no, the reverse of the Masp yes/no sets. Compare against
             * these names instead of reading a nonzero value as enabled.
             */
            public static final int NO = 1;
        }

        /**
         * MESPP0020
         */
        public static final class Mespp0020
        {

            /**
             * SMT常规WP管控方式 0-排产订单WP，1-优先排产订单WP，2-优先指定WP
             */
            public static final int PROD_WP = 0;
            /**
             * Code 1 gives priority to the scheduled order WP, while 0 uses only that WP.
             */
            public static final int PRIORITY_PROD_WP = 1;
            /**
             * Code 2 gives priority to a specified WP instead.
             */
            public static final int PRIORITY_APPOINT_WP = 2;
        }

        /**
         * MESP0094
         */
        public static final class Mesp0094
        {

            /**
             * 管理器显示的下限控制方式
             */
            public static final int NOT_CONTROL = 0;
            /**
             * The lower-limit codes 0 to 4 line up one for one with the upper-limit codes in
             * Mesp0097.
             */
            public static final int EQUAL = 1;
            /**
             * LOW is a plain lower bound, as distinct from the exact match of EQUAL.
             */
            public static final int LOW = 2;
            /**
             * LOW_TO_PERCENT sets the lower bound against a percentage.
             */
            public static final int LOW_TO_PERCENT = 3;
            public static final int LOW_TO_WPLAN_OR_PERCENT = 4;
        }

        /**
         * MESP0097
         */
        public static final class Mesp0097
        {

            /**
             * 管理器显示的上限控制方式
             */
            public static final int NOT_CONTROL = 0;
            /**
             * The values match Mesp0094 position for position, with HIGH in place of LOW.
             */
            public static final int EQUAL = 1;
            public static final int HIGH = 2;
            public static final int HIGH_TO_PERCENT = 3;
            public static final int HIGH_TO_WPLAN_OR_PERCENT = 4;
        }

        /**
         * MESP0111
         */
        public static final class Mesp0111
        {

            /**
             * 合批控制 0、无控制 1、>制令投产数量 2、>PO投产数量
             */
            public static final int NONE = 0;
            /**
             * Code 1 ties the merge check to the order production quantity and code 2 to the PO
             * production quantity. Code 0 applies no check.
             */
            public static final int GT_MN_QTY = 1;
            public static final int GT_TN_QTY = 2;
        }

        /**
         * MESP0112
         */
        public static final class Mesp0112
        {

            /**
             * 顺序控制 1、控制顺序 2、不控制顺序
             */
            public static final int CONTROL_SEQUENCE = 1;
            /**
             * This set starts at 1, so 0 is not a valid value. Code 2 turns sequence control off.
             */
            public static final int NOT_CONTROL_SEQUENCE = 2;
        }

        /**
         * MESP0114
         */
        public static final class Mesp0114
        {

            /**
             * 数量卡片工序判断投料不足是否不计算此次投料数（1：计算2：不计算）
             */
            public static final int COUNT_QTY = 1;
            /**
             * Code 1 still counts this feed quantity when feeding falls short. Code 2 leaves it
             * out.
             */
            public static final int NOT_COUNT_QTY = 2;
        }

        /**
         * MESP0115
         */
        public static final class Mesp0115
        {

            /**
             * 是否判断固定投入点元件与元件清单投料一致,如有,不一致则报错
             */
            public static final int YES = 1;
            /**
             * Code 2 means no check. This set does not use 0.
             */
            public static final int NOT = 2;
        }

        /**
         * MESP0116
         */
        public static final class Mesp0116
        {

            /**
             * 是否当前PCB是否上点位,并显示机种与投入条码
             */
            public static final int ALL = 1;
            /**
             * Like the sets around it, this one starts at 1, so a stored 0 matches neither
             * constant.
             */
            public static final int PART = 2;
        }

        /**
         * MESP0117
         */
        public static final class Mesp0117
        {

            /**
             * 单制令/多制令投料控制
             */
            public static final int SINGLE_MO = 1;
            /**
             * Code 2 allows feeding across several orders. Code 1 limits feeding to a single
             * order.
             */
            public static final int MULTI_MO = 2;
        }

        /**
         * MESP0118
         */
        public static final class Mesp0118
        {

            /**
             * 投料类型,1 初次上料,2 补料,3 PCB 进板,4 异质上料,5手工投入,6投料自动确认
             */
            public static final int FIRST_FEEDING = 1;
            /**
             * Codes 1 to 5 are the current feeding types. Code 6 remains only under a deprecated
             * name.
             */
            public static final int FILLUP_FEEDING = 2;
            public static final int PCB_FEEDING = 3;
            public static final int TRAY_FEEDING = 4;
            /**
             * Code 5 is manual input.
             */
            public static final int HAND_PUT_FEEDING = 5;
            /**
             * This constant is deprecated, but keeping it means code 6 still names automatic feed
             * confirmation.
             */
            @Deprecated
            public static final int MA_FEEDING = 6;
        }

        /**
         * MESP0120
         */
        public static final class Mesp0120
        {

            /**
             * 是否进行工序LOCATION与包装LOCATION一致的判断 1 无控制 2 LOCATION 是否一致判断
             */
            public static final int NO_CONTROL = 1;
            /**
             * Code 2 turns on the check that the process location matches the packaging location.
             * Code 1 applies no control.
             */
            public static final int LB_NO_PASS = 2;
        }

        /**
         * MESP0121
         */
        public static final class Mesp0121
        {

            /**
             * 点检表是否只判断失效日期 1:开启 2:不开启就不判断
             */
            public static final int CONTROL = 1;
            /**
             * Code 1 checks only the expiry date of the checklist. Code 2 skips that check.
             */
            public static final int NO_CONTROL = 2;
        }

        /**
         * MESP0123
         */
        public static final class Mesp0123
        {

            /**
             * 是否进行SKU校验 1:无控制 2:SKU 是否一致判断
             */
            public static final int NO_CONTROL = 1;
            /**
             * Code 2 turns on the SKU match check. Code 1 applies no control.
             */
            public static final int OP_CONTROL = 2;
        }

        /**
         * MESP0124
         */
        public static final class Mesp0124
        {

            /**
             * IPQC抽检之Lot ID是否允许跳号 1:均全部NG 2:跳号Lot 直接PASS 3:全部Pass
             */
            public static final int ALL_NG = 1;
            /**
             * Code 2 passes skipped Lot IDs directly. It sits between failing all (1) and passing
             * all (3).
             */
            public static final int LB_PASS = 2;
            public static final int ALL_PASS = 3;
        }

        /**
         * MESP0125
         */
        public static final class Mesp0125
        {

            /**
             * 未检显示百分比
             */
            public static final int OK = 1;
            /**
             * Codes 1 and 2 are the only values for showing the unchecked percentage.
             */
            public static final int NG = 2;
        }

        /**
         * MESP0126
         */
        public static final class Mesp0126
        {

            /**
             * 系统自动抽检数计算规则。1：当前Lot ID抽检数，2：累计Lot ID抽检数
             */
            public static final int CUR = 1;
            /**
             * Code 1 counts samples for the current Lot ID only. Code 2 accumulates the count
             * across Lot IDs.
             */
            public static final int ALL = 2;
        }

        /**
         * MESP0127
         */
        public static final class Mesp0127
        {

            /**
             * 标签是否不启用SKU规则。1：不启用，2：启用
             */
            public static final int NOT_ENABLED = 1;
            /**
             * Code 1 means the SKU rule is off, so in this set the lower code is the disabled
             * state.
             */
            public static final int ENABLED = 2;
        }

        /**
         * MESP0128
         */
        public static final class Mesp0128
        {

            /**
             * 一站多机模式 下，控制 WP/WU自动作业关联的任务成功生产
             */
            public static final int WP_WU_SUCCESS_WORK = 1;
            /**
             * Code 2 covers WP together with other automatic jobs, rather than WP/WU jobs.
             */
            public static final int WP_OTHER_AUTO_SUCCESS_WORK = 2;
        }

        /**
         * MESP0129
         */
        public static final class Mesp0129
        {

            /**
             * 对位确认方式
             */
            public static final int ALL_CONFIRM = 1;
            /**
             * Code 1 confirms everything. Code 2 is the WP_BEFORE_EQ mode.
             */
            public static final int WP_BEFORE_EQ = 2;
        }

        /**
         * MESP0134
         */
        public static final class Mesp0134
        {

            /**
             * 是否忽略RC,MSD超时后不管控生产 1-忽略RC，2-忽略MSD
             */
            public static final int IGNORE_RC = 1;
            /**
             * The code picks which timeout is ignored: 1 ignores RC and 2 ignores MSD.
             */
            public static final int IGNORE_MSD = 2;
        }

    /**
     * 质检参数代码类型
     */
    public static final class Qcsp0001
    {

        /**
         * 1/PSPLFST、2/IPQC
         */
        public static final int PSPLFST = 1;

        /**
         * Code 2 selects IPQC and code 1 selects PSPLFST.
         */
        public static final int IPQC = 2;
    }

    /**
     * 质检参数代码类型
     */
    public static final class Qcsp0002
    {

        /**
         * 1/MO、2/WP
         */
        public static final int MO = 1;

        /**
         * Code 2 works by WP and code 1 by MO.
         */
        public static final int WP = 2;
    }

    /**
     * 制令发放参数代码类型
     */
    public static final class Masp0001
    {

        /**
         * 0/No、1/Yes
         */
        public static final int NO = 0;

        /**
         * The Masp yes/no sets use 0 for no and 1 for yes, unlike Mespp0019.
         */
        public static final int YES = 1;
    }

    /**
     * Like the Qcsp classes and the other Masp classes, this class sits inside PhasePrmCode, so
     * callers reach it as PhasePrmCode.Masp0002.
     */
    public static final class Masp0002
    {

        /**
         * 1/NONE、2/NO ALLOWED PASS、3/GO BAD
         */
        public static final int NONE = 1;

        /**
         * This set starts at 1, so 0 matches none of its codes.
         */
        public static final int NO_ALLOWED_PASS = 2;

        public static final int GO_BAD = 3;
    }

    /**
     * Code 0 applies no grouping. Code 1 groups by team and code 2 by WC.
     */
    public static final class Masp0003
    {

        /**
         * 0/NONE、1/BY TEAM、2/BY WC
         */
        public static final int NONE = 0;

        public static final int BY_TEAM = 1;

        public static final int BY_WC = 2;
    }

    /**
     * Code 0 works in advance and code 1 in real time. An unset int field reads as 0, which
     * selects IN_ADVANCE.
     */
    public static final class Masp0004
    {

        /**
         * 0/IN ADVANCE、1/REAL TIME
         */
        public static final int IN_ADVANCE = 0;

        public static final int REAL_TIME = 1;
    }

    /**
     * Masp0005 to Masp0008 all use the same 0/1 coding. Any value other than 0 or 1 matches
     * neither constant.
     */
    public static final class Masp0005
    {

        /**
         * 0/No、1/YES
         */
        public static final int NO = 0;

        public static final int YES = 1;
    }

    public static final class Masp0006
    {

        /**
         * 0/No、1/YES
         */
        public static final int NO = 0;

        public static final int YES = 1;
    }

    public static final class Masp0007
    {

        /**
         * 0/No、1/YES
         */
        public static final int NO = 0;

        public static final int YES = 1;
    }

    public static final class Masp0008
    {

        /**
         * 0/No、1/YES
         */
        public static final int NO = 0;

        public static final int YES = 1;
    }

    /**
     * The job types run from 1 to 5, and 0 is not one of them.
     */
    public static final class Masp0009
    {

        /**
         * 1/WC JOB、2/TEAM JOB、3/DEV JOB、4/WU JOB、5/EM JOB
         */
        public static final int WC_JOB = 1;

        public static final int TEAM_JOB = 2;

        public static final int DEV_JOB = 3;

        public static final int WU_JOB = 4;

        /**
         * Code 5 is the last job type.
         */
        public static final int EM_JOB = 5;
    }

    /**
     * Code 0 confirms automatically, so an unset int field reads as AUTO_CFM.
     */
    public static final class Masp0010
    {

        /**
         * 0/AUTO CFM 、1/MAN CFM
         */
        public static final int AUTO_CFM = 0;
        public static final int MAN_CFM = 1;
    }

    /**
     * Code 0 skips the check and code 1 performs it.
     */
    public static final class Masp0011
    {

        /**
         * 0:不检查，1：检查
         */
        public static final int NOT = 0;
        public static final int YES = 1;
    }

    /**
     * Code 1 requires the feed confirmation to be OK before the point-input job can end.
     */
    public static final class Masp0012
    {

        /**
         * 投点作业结束是否必须投料确认OK 0：不检查，1：检查
         */
        public static final int NOT = 0;
        public static final int YES = 1;
    }

    /**
     * Code 1 lets batch assignment of staff span several orders. Code 0 keeps it to a single
     * order.
     */
    public static final class Masp0013
    {

        /**
         * 1-人员 批量分配支持多制令 0-不支持多制令
         */
        public static final int NOT = 0;
        public static final int YES = 1;
    }

    /**
     * Code 0 is manual label printing and code 1 is automatic.
     */
    public static final class Masp0014
    {

        /**
         * SMT标签打印自动/手动切换 0-手动 1-自动
         */
        public static final int NOT = 0;
        public static final int YES = 1;
    }

    /**
     * Code 1 feeds Reflow material as it is drawn, instead of feeding it all at once after
     * drawing.
     */
    public static final class Masp0015
    {

        /**
         * 开启后，Reflow领料自动投料，不用领完再一次性投料 0 关 1开
         */
        public static final int NOT = 0;
        public static final int YES = 1;
    }

    /**
     * Code 1 lets printing take production from several printers.
     */
    public static final class Masp0016
    {

        /**
         * 1：开启后，印刷支持多印刷机撷取生产
         */
        public static final int NOT = 0;
        public static final int YES = 1;
    }

    /**
     * Code 1 allows a batch number and receipt date to be set on stencils that have no interface.
     */
    public static final class Masp0017
    {

        /**
         * 钢板无接口是否可设置批次号和收货日期
         */
        public static final int NOT = 0;
        public static final int YES = 1;
    }

    /**
     * Code 1 lets a process job be continued.
     */
    public static final class Masp0018
    {

        /**
         * 工序作业是否支持续作业
         */
        public static final int NOT = 0;
        public static final int YES = 1;
    }

    /**
     * This class holds no code set, only a default warning value of 5. No unit is given here.
     */
    public static final class Masp0019
    {

        /**
         * 默认预警值
         */
        public static final int DEFAULT = 5;
    }

    /**
     * Code 1 orders by order creation date and code 2 by delivery date.
     */
    public static final class Masp0020
    {

        /**
         * 排产需求制令排序规则设置 1:制令创建日期 2:交期
         */
        public static final int BY_MO_CREATE_DATE = 1;

        public static final int BY_MO_DELIVERY_DATE = 2;
    }

    /**
     * MANUAL is 1 and AUTO is 2, so 0 belongs to neither.
     */
    public static final class Masp0021
    {

        /**
         * 排产需求制令是否默认勾选排产
         */
        public static final int MANUAL = 1;

        public static final int AUTO = 2;
    }
    }
    
/**
 * 设备模板类型的代码值
 */  
public static class DmdType
{
    
    /**
     * 通用类别： 1
     */
    public static final int GENERAL_CLASSIFY = 1;
    
    /**
     * SMT
     */ 
    public static final int DEVMD_SMT = 2;
    
    /**
     * SILK
     */
    public static final int DEVMD_SILK = 3;
    
    /**
     * 后插
     */
    public static final int DEVMD_PLUGIN = 4;
    /**
     * 烤箱
     */
    public static final int DEVMD_BAKE_BOX = 5;
    
    /**
     * 回焊焊机
     */
    public static final int DEVMD_HWHS_BOX = 6;
    
    /**
     * AGV
     */
    public static final int DEVMD_AGV =7;
    
    /**
     * 堆垛机
     */
    public static final int DEVMD_STACKER =8;
    
    /**
     * 电梯
     */
    public static final int DEVMD_LIFT =9;
    
    /**
     * 热处理炉
     */
    public static final int HEAT_TREATMENT_FURNACE=10;
    
    /**
     * PLS系统
     */
    public static final int PLS=11;
}

/**
 * 代码-项目id
 */
public static class ProAnaId
{
    
    /**
     * 松下CM
     */
    public static final String PANASONIC_CM="SPRO001";
    /**
     * 松下NPM
     */
    public static final String PANASONIC_NPM="SPRO002";
    /**
     * 松下BM
     */
    public static final String PANASONIC_BM="SPRO013";
    /**
     * JUKI
     */
    public static final String JUKI="SPRO003";
    /**
     * 西门子
     */
    public static final String XIEMENS="SPRO004";
    /**
     * SAMSUNG
     */
    public static final String SAMSUNG="SPRO005";
    /**
     * FUJIFILM
     */
    public static final String FUJIFILM="SPRO006";
    /**
     * UNIVERSAL
     */
    public static final String UNIVERSAL="SPRO007";
    /**
     * YAMAHA
     */
    public static final String YAMAHA="SPRO008";
    /**
     * PHILIPS
     */
    public static final String PHILIPS="SPRO009";
    /*
     * ZHX
     */
    public static final String ZHX = "SPRO011";
    /*
     * HANHUA
     */
    public static final String HANHUA = "SPRO012";
    /*
     * WL
     */
    public static final String WL = "SPRO014";
    /**
     * 联益
     */	
    public static final String LY = "SPRO016";    

    
}
/**
 * 设备状态 1/使用中,2/备用,3/保养,4/修理,5/异常,6/报废,
 * 7/盘点,8/Bad,9/Correct,10/Return Bill,11/Lost,12/Lock
 */
public static class DevStat
{

    /**
     * 使用中
     */
    public static final int IN_USE = 1;

    /**
     * 备用
     */
    public static final int LAY_IDLE = 2;

    /**
     * 保养
     */
    public static final int MAINTAIN = 3;

    /**
     * 修理
     */
    public static final int REPAIR = 4;

    /**
     * 异常
     */
    public static final int ABNORMAL = 5;

    /**
     * 报废
     */
    public static final int SCRAP = 6;

    /**
     * 盘点
     */
    public static final int CHECKOUT = 7;

    /**
     * Bad 
     */
    public static final int BAD = 8;

    /**
     * Correct
     */
    public static final int CORRECT = 9;

    /**
     * Return Bill
     */
    public static final int RETURN_BILL = 10;

    /**
     * Lost
     */
    public static final int LOST = 11;

    /**
     * Lock
     */
    public static final int LOCK = 12;
}
/**
 * 颜色类别 0/普通,1/灯灭,2/绑Store Loc
 */
public static class SwhColourCls
{
	
    /**
     * 普通
     */
    public static final int COMMON= 0;
    
    /**
     * 灯灭
     */
    public static final int LIGHT_OFF= 1;
    
    /**
     * 绑Store Loc   
     */
    public static final int BIND_STORELOC= 2;
}
/**
 * 供应商物料管理方式
 */
public static class SupmtrlManage
{

    /**
     * Same Supplier Manager
     */
    public static final int SAME_SUP_MGR = 0;

    /**
     * PO+LPN Barcode+ASN
     */
    public static final int PO_LPN_BOX_ASN = 1;

    /**
     * PO+ASN
     */
    public static final int PO_ASN = 2;

    /**
     * PO
     */
    public static final int PO = 3;

    /**
     * PO+LPN+ASN
     */
    public static final int PO_LPN_ASN = 4;
}
/**
 * 设备创建来源
 */
public static class DevSrcType
{

    /**
     * MANUAL 手工
     */
    public static final int MANUAL = 0;

    /**
     * INCOMING 进货
     */
    public static final int INCOMING = 1;

    /**
     * OTHER 其他
     */
    public static final int OTHER = 2;
}
/**
 * Feeder绑定类型
 */
public static class FedBindType
{
	
	/**
	 * 不确定
	 */
	public static final int UNKNOWN = 0;
	
	/**
	 * 1/单Feeder
	 */
	public static final int SINGLE_FEEDER = 1;
	
	/**
	 * 2/多Feeder
	 */
	public static final int MULTIPLE_FEEDER = 2;
}
/**
 * 防呆方式
 */
public static class ErrProofType
{
	
	/**
	 * 不管控	UNCONTROL
	 */
	public static final int UNCONTROL = 0;
	
	/**
	 *扫描Feeder位置	SCAN_FEEDER_POS
	 */
	public static final int SCAN_FEEDER_POS = 1;
	
	/**
	 *扫描Feeder条码	SCAN_FEEDER_CODE
	 */
	public static final int SCAN_FEEDER_CODE = 2;
	
	/**
	 *扫描Feeder位置+条码	SCAN_FEEDER_POS_CODE
	 */
	public static final int SCAN_FEEDER_POS_CODE = 3;
}
/**
 * 连板类型
 */
public static final class JoinlType
{

    /**
     * 未知
     */
    public static final int UNKNOWN = 0;

    /**
     * 扫描LPN
     */
    public static final int SCAN_FEEDER_LPN = 1;

    /**
     * 扫描条码
     */
    public static final int SCAN_FEEDER_CODE = 2;

}
/**
 * 自动上料类型 0/不支持 1/Full Automatic 2/Semi-Automatic
 */
public static final class AutoLdType
{

    /**
     * 不支持
     */
    public static final int UNSUPPER = 0;

    /**
     * Full Automatic
     */
    public static final int FULL_AUTOMATIC = 1;

    /**
     * Semi-Automatic 
     */
    public static final int SEMI_AUTOMATIC = 2;

}
/**
 * 库存类别
 */
public static final class StoreType
{

    /**
     * Good
     */
    public static final int GOOD = 1;

    /**
     * Bad
     */
    public static final int BAD = 2;

    /**
     * Scrap
     */
    public static final int SCRAP = 3;

    /**
     * DJ
     */
    public static final int DJ = 4;
}
/**
 * 属性类型
 */
public static final class PptType
{

    /**
     * 品号/治具号码
     */
    public static final int MTRL = 1;

    /**
     * 其它
     */
    public static final int OTHER = 2;
}
/**
 * 治具类别
 */
public static final class MmdType
{

    /**
     * 普通治具
     */
    public static final int GENERAL = 0;

    /**
     * MTooling
     */
    public static final int MTOOL = 1;

    /**
     * Stencil
     */
    public static final int STENCIL = 2;

    /**
     * Scraper
     */
    public static final int SCRAPER = 3;

    /**
     * Cutter
     */
    public static final int CUTTER = 4;

    /**
     * 钻孔刀挂板
     */
    public static final int DRILL = 5;

    /**
     * 锣刀挂板
     */
    public static final int GONG_KNIVES = 6;

    /**
     * 假板与测试板
     */
    public static final int DUMMY_PLATE = 7;

    /**
     * 活化板
     */
    public static final int ACTIVATION_PLATE = 8;

    /**
     * 注塑模具
     */
    public static final int INJECTION_MOLD = 9;
}
/**
 * 设备管理模板类型
 */
public static final class EamMdType
{
    
    /**
     * 通用类别：
     */
    public static final int GENERAL = 1;
    
    /**
     * SMT设备类别
    */
    public static final int DEVMD_SMT = 2;
    /**
     * 丝印设备类别
     */
    public static final int DEVMD_SILK = 3;
    /**
     *后插设备类别
     */
    public static final int DEVMD_PLUGIN = 4;
    /**
     * 制令用料类 
     */
    public static final int DEVMD_MO_GENERAL=20;
    /**
     * Mtool设备类别
     */
    public static final int MTOOL_MD= 21;
    /**
     *  SCRAPER设备类别
     */
    public static final int SCRAPER= 22;
    /**
     *  STENCIL设备类别
     */
    public static final int STENCIL=23;
    /**
     *  CUTTER设备类别
     */
    public static final int CUTTER=24;
    /**
     * 备用SCRAPER设备类别
     */
    public static final int SPARE_SCRAPER=41;
    /**
     * FEEDER设备类别
     */
    public static final int FEEDER=42;
}

/**
 * 设备管理模板类型（治具类）
 */
public static final class EamMdTypeTwo
{
    
    /**
     * 通用类别：
     */
    public static final int GENERAL = 20;
    /**
     * Mtool设备类别
     */
    public static final int MTOOL_MD= 21;
    /**
     *  SCRAPER设备类别
     */
    public static final int SCRAPER= 22;
    /**
     *  STENCIL设备类别
     */
    public static final int STENCIL=23;
    /**
     *  CUTTER设备类别
     */
    public static final int CUTTER=24;
}

/**
 * 位置状态
 */
public static final class LocStat
{

    /**
     * 在线
     */
    public static final int IN = 1;

    /**
     * off Line
     */
    public static final int OUT = 2;
}
/**
 * QC Status
 *
 */
public static final class QltyStat
{

    /**
     * Unknown
     */
    public static final int UNKNOWN = 1;

    /**
     * Good
     */
    public static final int GOOD = 2;

    /**
     * Bad
     */
    public static final int BAD = 3;

}
/**
 * MSD状态
 */
public static class MsdStat
{

    /**
     * 旧料
     */
    public static final int OLD_PACK = 0;

    /**
     * 解包完成
     */
    public static final int UNPACKING = 1;

    /**
     * 烘烤完成
     */
    public static final int BAKE = 2;

    /**
     * 重新包装完成
     */
    public static final int PACKING = 3;

    /**
     * HWHS Box
     */
    public static final int HWHS_BOX = 4;
}
/**
 * 治具状态
 */
public static final class MtoolStat
{

    /**
     * 正常
     */
    public static final int NORMAL = 0;

    /**
     * 待保养
     */
    public static final int UPKEEP = 1;

    /**
     * 待修理
     */
    public static final int MAINTAIN = 2;

    /**
     * 待报废
     */
    public static final int SCRAP = 3;

    /**
     * 盘点
     */
    public static final int CHECKOUT = 4;

    /**
     * Correct
     */
    public static final int CORRECT = 5;

    /**
     * 不良
     */
    public static final int BAD = 6;

    /**
     * 退回
     */
    public static final int RETURN_BILL = 7;

    /**
     * 遗失
     */
    public static final int LOST = 8;
}
/**
 * TableName
 *
 */
public static final class TableName
{

    /**
     * 制令表
     */
    public static final String BS_MO = "bs_mo";

    /**
     * 制令排产
     */
    public static final String BS_MO_SCHED = "bs_mo_sched";

    /**
     *物料信息
     */
    public static final String BS_MTRL = "bs_mtrl";

    /**
     * 客户信息
     */
    public static final String BS_CUST = "bs_cust";

    /**
     * 供应商信息
     */
    public static final String BS_SUP = "bs_sup";

    /**
     * 客户与物料关联
     */
    public static final String BS_CUST_MTRLTF = "bs_cust_mtrltf";

    /**
     * 自定义参数表
     */
    public static final String CUSTOMIZE = "customize";
}
/** 
 * 治具来源类型
 */ 
public static final class MtoolSrcType
{ 
    
    /** 
     * 手工   
     */ 
    public static final int MANYALLY = 0; 
    
    /** 
     * 进货 
     */ 
    public static final int IN_WAREHOUSE = 1; 
    
    /** 
     * 其他 
     */ 
    public static final int OTHER = 2; 
} 

/** 
 * 设备治具点检状态
 */ 
public static final class MdtPasStat
{ 
    
    /** 
     * 未知
     */ 
    public static final int UNKNOWN = 0; 
    
    /** 
     * 保养后点检 
     */ 
    public static final int CHECKED_AFTER_MAINTAIN = 1; 
    
    /** 
     * 收货前点检 
     */ 
    public static final int CHECKED_BEFORE_RECEIVING = 2; 
    
    /** 
     * 归还后点检 
     */ 
    public static final int CHECKED_AFTER_RETURN = 3;
    
    /**
     * 物料入库检 
     */
    public static final int MATERIAL_WAREHOUSING_INSPECTED= 4;
} 

/** 
*位置类型  
*/ 
public static final class PosType
{ 
 
  /** 
   * 未定义   
   */ 
  public static final int UNDEFINED = 0; 
 
  /** 
   * 料带 
   */ 
  public static final int RIBBON = 1; 
   
  /** 
   * 托盘 
   */ 
  public static final int THE_TRAY = 2; 

  /** 
   * 管装 
   */ 
  public static final int TUBE_STRONG = 3; 

  /** 
   * 手贴 
   */ 
  public static final int HAND_POST = 4; 
} 

/**
 * 轨道数
 */
public static class TrackNum
{
	
	/**
	 * 不开轨
	 */
	public static final int NOT = 0;
	
	/**
	 * 1轨
	 */
	public static final int TRACE_ONE = 1;
	
	/**
	 * 2轨
	 */
	public static final int TRACE_TWO = 2;
}
/**
 * 产线类型
 */
public static final class PlType
{
    
    /**
     * 设备
     */
    public static final int DEV = 0;
    
    /**
     * 人员
     */
    public static final int HUMAN = 1;
}
/**
 * 工序种别
 */
public static final class PhaseType
{
    
    /**
     * 一般
     */
    public static final int COMMON = 1;
    /**
     * SMT
     */
    public static final int SMT = 2;
    /**
     * 不属IMS系统
     */
    public static final int NOT_IMS = 3;
    /**
     * PCB
     */
    public static final int PCB =4;
    /**
     * MAS
     */
    public static final int MAS =5;
}

/**
 * 作业资源类型
 */
public static final class CalResType
{
    
    /**
     * 设备
     */
    public static final int PL = 1;
    
    /**
     * 人员
     */
    public static final int WU = 2;
}
/**
 * 设备轨道模式
 */
public static class DevModel
{
    
    /**
     * The track-mode codes run from 0 to 3, and the two single-track modes are 2 and 3.
     */
    public static final int NOT = 0;
    
    public static final int TRACE_TWO = 1;
    
    public static final int TRACE_SINGLE_MODE_ONE = 2;
    
    public static final int TRACE_SINGLE_MODE_TWO = 3;
}

/**
 * SMT物料Location来源
 */
public static final class SmtMtrllocSrc
{
    /**
     * 设备程式
     */
    public static final int DEV_PROGRAM = 0;
    
    
    /**
     * 虚拟物料Location
     */
    public static final int VIRTUAL_MTRLLOC = 1;
}
/**
 * SMT配件类别
 */
public static final class SmdType
{
    
    /**
     * 通用类别：
     */
    public static final int GENERAL_CLASSIFY = 1;
    
    /**
     * Feeder
     */
    public static final int FEEDER = 2;
    
    /**
     * 挂篮
     */
    public static final int HANG_BASKET = 3;
    
    /**
     * 飞靶
     */
    public static final int SKEET_TARGET = 4;
    
    /**
     * 托盘
     */
    public static final int TRAY = 5;
}

/**
 * 配件管理方式
 */
public static final class SmdMgType
{
    
    /**
     * 数量管控
     */
    public static final int QUANTITATIVE_MANAGEMENT = 1;
    
    /**
     *  ID管控
     */
    public static final int ID_MANAGEMENT = 2;
    
}
/**
 * 配件维修类型
 */
public static final class SmdRpType
{
    
    /**
     * 维修
     */
    public static final int REPAIR = 1;
    
    /**
     * 不维修
     */
    public static final int UN_REPAIR = 2;
}


/**
 * 上料方式
 */
public static final class FeedType
{
    
    /**
     * 单通道上料
     */
    public static final int SINGLE_FEED = 1;
    
    
    /**
     * 二合一上料
     */
    public static final int TWO_IN_ONE = 2;
    
    
    /**
     * 三合一上料
     */
    public static final int THREE_IN_ONE = 3;
}

/**
 * 备品状态
 */
public static final class SpareStat
{

    /**
     * 正常
     */
    public static final int NORMAL = 0;

    /**
     * 待保养
     */
    public static final int UPKEEP = 1;

    /**
     * 待修理
     */
    public static final int MAINTAIN = 2;

    /**
     * 待报废
     */
    public static final int SCRAP = 3;

    /**
     * 盘点
     */
    public static final int CHECKOUT = 4;

    /**
     * Correct
     */
    public static final int CORRECT = 5;

    /**
     * 不良
     */
    public static final int BAD = 6;

    /**
     * 退回
     */
    public static final int RETURN_BILL = 7;

    /**
     * 遗失
     */
    public static final int LOST = 8;
}

/**
 * 备品来源类型
 */
public static final class SpareSrcType
{ 
 
	/** 
	 * MANUAL 手工 
	 */ 
	public static final int MANUAL = 0; 
 
	/** 
	 * INCOMING 进货 
	 */ 
	public static final int INCOMING = 1; 
 
	/** 
	 * OTHER 其他 
	 */ 
	public static final int OTHER = 2; 
}

/**
 * 台车与设备关联状态
 */
public static final class SwhdevLocStat
{
    
    /**
     * 在库中
     */
    public static final int IN_STOCK = 0;
    
    
    /**
     * 在线
     */
    public static final int ON_LINE = 1;
}

/**
 * 排产需求项目代码
 */
public static final class ProSchCode
{
    
    /**
     * 排产需求-订单数量
     */
    public static final String PRO0100 = "PRO0100";
    
    /**  
     * 排产需求-排产数量
     */
    public static final String PRO0101 = "PRO0101";

    /** 
     * 排产需求-延期天数
     */
    public static final String PRO0102 = "PRO0102";

    /**    
     * 排产需求-优先级
     */
    public static final String PRO0103 = "PRO0103";

    /**
     * 排产需求-加急分数
     */
    public static final String PRO0104 = "PRO0104";

    /**
     * 排产需求-交期
     */
    public static final String PRO0105 = "PRO0105";

    /**
     * 排产需求-多制令
     */
    public static final String PRO0106 = "PRO0106";
    
    /**
     * 排产需求-机种
     */
    public static final String PRO0001 = "PRO0001";
    
    /**
     * PRO0002 to PRO0008 carry no description. As with the other project codes, each value equals
     * its constant name.
     */
    public static final String PRO0002 = "PRO0002";
    
    public static final String PRO0003 = "PRO0003";
    
    public static final String PRO0004 = "PRO0004";
    
    public static final String PRO0005 = "PRO0005";
    
    public static final String PRO0006 = "PRO0006";
    
    public static final String PRO0007 = "PRO0007";
    
    public static final String PRO0008 = "PRO0008";
    
}

/**
 * 性别
 */
public static final class Xb
{
    
    /**
     * 男
     */
    public static final int MAN = 1;
    
    /**
     * 女
     */
    public static final int WOMAN = 2;
}

/**
 * 婚姻状态
 */
public static final class MarStat
{
    
    /**
     * 未输入
     */
    public static final int UNKNOWN = 0;
    
    
    /**
     * 未婚
     */
    public static final int UNMARRIED = 1;
    
    
    /**
     * 已婚
     */
    public static final int MARRIED = 2;
}

/**
 * 在职状态
 */
public static class Stat
{
    
    /**
     * 在职
     */
    public static final int INCUMBENCY = 1;
    
    
    /**
     * 离职
     */
    public static final int QUIT = 2;
}

/**
 * 学历
 */
public static class EduStat
{
    
    /**
     * 未输入
     */
    public static final int UNKNOWN = 0;
    
    
    /**
     * 小学
     */
    public static final int PRIMARY_EDUCATION = 1;
    
    
    /**
     * 初中
     */
    public static final int JUNIOR_EDUCATION = 2;
    
    /**
     * 高中
     */
    public static final int HIGH_EDUCATION = 3;
    
    /**
     * 专科
     */
    public static final int JUNIOR_COLLEGE = 4;
    
    /**
     * 本科
     */
    public static final int UNDERGRADUATE = 5;
    
    /**
     * 硕士
     */
    public static final int MASTERSHIP = 6;
    
    /**
     * 博士
     */
    public static final int DOCTOR = 7;
    
}
/**
 * 供应商管理方式
 */
public static final class SupManage
{
    
    /**
     *  未知
     */
    public static final int UNKNOWN=0;
    
    /**
     *  PO+LPN Barcode+DN
     */
    public static final int PO_LPN_BOXCODE_DN=1;
    
    /**
     *  PO+DN
     */
    public static final int PO_DN=2;
    
    /**
     * PO
     */
    public static final int PO=3;
    
    /**
     * PO+LPN+DN
     */
    public static final int PO_LPN_DN=4;
}

/**
 * 认证状态
 */
public static final class AutheState
{
    /**
     * 是
     */
    public static final int YES_AUTHE=0;
    
    /**
     * 待审核
     */
    public static final int STAY_AUDIT=1;
    
    
    /**
     * 否
     */
    public static final int NO_AUTHE=2;
}

/**
 * 智能仓设备类型
 */
public static final class SwhDmdType
{
    
    /**
     * 智能仓    0
     */
    public static final int SMART_WHSE = 0;
    
    /**
     * 轻型料架    1
     */
    public static final int LIGHT_SHELF= 1;
    
    /**
     * CTU料架     2
     */
    public static final int CTU_SHELF= 2;
    
    /**
     * 实体料架    3
     */
    public static final int SOLID_SHELF= 3;
    
    
    /**
     * 电感料架    4
     */
    public static final int INDUCT_SHELF= 4;
    
    
    /**
     * 智慧中心库    5
     */
    public static final int SMART_CENTER_STORE= 5;
}
/**
 * 智能仓设备品牌
 */
public static final class SwhDmdBrand
{
    /**
     * Other                         0
     */
    public static final int OTHER = 0;
    
    /**
     * ZKU                             1
     */
    public static final int ZKU= 1;
    
    /**
     * HOFON                                      2
     */
    public static final int HOFON= 2;
    
    /**
     * GDFS                              3
     */
    public static final int GDFS= 3;
    
    
    /**
     * NOC                                  4
     */
    public static final int NOC= 4;
    
    
    /**
     * SWISSMIC                                    5
     */
    public static final int SWISSMIC= 5;
}

/**
 *  WuType
 *
 */
public static final class WuType
{
    
    /**
     * 设备
     */
    public static final int DEV = 0;
    
    /**
     * 人员
     */
    public static final int HUMAN = 1;
    
    
}

/**
 * 点检表类型
 */
public static class ClLevType
{
    
    /**
     * Undefined
     */
    public static final int UNDEFINED = 0;
    
    /**
     * Inspection Points
     */
    public static final int INSPECTION= 1;
    /**
     * Inner
     */
    public static final int INNER= 2;
}
/**
 * 上板重复控制方式
 */
public static class LbwpDpartType
{
    
    /**
     * 不控制
     */
    public static final int NOT = 0;
    
    /**
     * 不允许重复上板
     */
    public static final int STRICT = 1;
}

/**
 * 板面标识 Top & Bot
 */
public static final class SideFlag
{

    /**
     * 板面Top面
     */
    public static final int TOP = 1;

    /**
     * 板面Bot面
     */
    public static final int BOT = 2;

}
/**
 * 导入类型
 */
public static final class ImpType
{

    /**
     * BOM
     */
    public static final int BOM = 1;

    /**
     * 点位
     */
    public static final int POINT = 2;

}
/**
 * 储位类型
 */
public static class StorelocType
{

    /**
     * 1: 固定 Location
     */
    public static final int FIXED = 1;

    /**
     * 2: 可移动 Location
     */
    public static final int MOVE = 2;

    /**
     * 3: DJ Location
     */
    public static final int DJ = 3;
}
/**
 * 齐料状态
 */
public static class MtrlfullStat
{
  
  /**
   * 1:全料件    
   */
  public static final int FULL =1;
  
  /**
   * 2: Pre Full 
   */
  public static final int PRE_FULL =2;
  
  /**
   * 3:非全料件    
   */
  public static final int NOT =3;
  
}
/**
 *  Location状态
 */
public static final class SwhLocStat
{
    
    /**
     * Unknown
     */
    public static final int UN_KNOWN= 0;
    
    /**
     * OK
     */
    public static final int OK= 1;
    
    /**
     * Executing
     */
    public static final int EXEC= 2;
}


/**
 *  操作面
 */
public static final class SwhOptSide
{
    /**
     * 未定义
     */
    public static final int UNDEFINED = 0;
    
    /**
     * 正面
     */
    public static final int POSITIVE_SIDE = 1;
    
    /**
     * 背面
     */
    public static final int BACK_SIDE = 2;
}



/**
 *STORELOCCLASS
 *
 */
public static final class StorelocClass
{
    /**
     * 只用固定点位
     */
    public static final int APPOINT = 1;
    /**
     * 先使用固定点位，如果没有则用默认点位
     */
    public static final int APPOINT_AND_DEFAULT = 2;
    /**
     * 使用默认点位
     */
    public static final int DEFAULT = 3;
}

/**
 * SKU来源类型
 */
public static class SkuSrcType
{
    
    /**
     * 自动
     */
    public static final int AUTO = 1;

    /**
     * 手动
     */
    public static final int MANUAL = 2;
}

/**
 * SKU特殊类型
 */
public static class SkuTypeSpcl
{
    
    /**
     * 0 为一般型
     */
    public static final int GENERAL = 0;
    
    /**
     * Codes 1 and 2 carry no description. Code 0 is the general type and 3 the BOM version.
     */
    public static final int IMS_FIXED_LED = 1;
    
    public static final int IMS_FIXED_MPWORK = 2;
    
    /**
     * 3 BOM版本
     */
    public static final int BOM_VER = 3;
}

/**
 * 标签规则类型
 */
public static class LabelType {
	/**
	 * Sequence LPN
	 */
	public static final int SEQ_LPN = 1;
	 /** 
     * Container LPN
     */ 
	public static final int CONTAINER_LPN = 2;
	 /** 
     * Customer Back LPN
     */ 
	public static final int CUST_BACK_LPN = 3;
	 /** 
     * Material LOT 4
     */ 
	public static final int MTRL_LOT = 4;
	 /** 
     * MO LOT 5
     */ 
	public static final int MO_LB = 5;
	
	 /** 
     * Device LPN
     */ 
	public static final int DEV_LPN = 6;
	/** 
     * MTooling LPN
     */ 
	public static final int MTOOL_LPN = 7;
	/** 
     * Spare LPN
     */ 
	public static final int SPARE_LPN = 8;
	/** 
	 * SG LPN
	 */ 
	public static final int SG_LPN = 10;
}

/**
 * 流水码进制
 */
public static final class SnCode
{

    /**
     * 十进制
     */
    public static final int DECIMAL = 1;

    /**
     * 十六进制
     */
    public static final int HEX = 2;

    /**
     * 三十二进制
     */
    public static final int BASE32 = 3;

    /**
     * 三十六进制
     */
    public static final int BASE36 = 4;

}

/**
 * 标签字段类别
 */
public static final class LbFieldCls
{
    
    /**
     * BsLabelRuleHd
     */
    public static final int BS_LABEL_RULE_HD = 1;
    
    /**
     * BsIdQrcode                                    
     */
    public static final int BS_ID_QRCODE = 2;
}
/**
 * 排班类型
 */
public static class ShiftType
{

    /**
     * Shift Type 1/Day 2/Week
     */
    public static final int DAY = 1;

    /**
     * Code 2 schedules by week and code 1 by day.
     */
    public static final int WEEK = 2;
}

/**
 * 星期
 */
public static class Wday
{

    /**
     * 星期一
     */
    public static final int MONDAY = 1;

    /**
     * 星期二
     */
    public static final int TUESDAY = 2;

    /**
     * 星期三。
     */
    public static final int WEDNESDAY = 3;

    /**
     * 星期四。
     */
    public static final int THURSDAY = 4;

    /**
     * 星期五。
     */
    public static final int FRIDAY = 5;

    /**
     * 星期六。
     */
    public static final int SATURDAY = 6;

    /**
     * 星期日。
     */
    public static final int SUNDAY = 7;
}
}
