package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Shared column descriptors for this module, extending the core set so both come from one place.
 * Interface fields are implicitly public static final, so each descriptor is built once and every
 * table that uses it shares the same instance.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {

    ColumnDesc IS_BIND = new ColumnDesc("绑定", ColumnDescDef.BOOL);
    ColumnDesc FEEDER_CODE = new ColumnDesc("供料器编码", ColumnDescDef.CODE);
    ColumnDesc BS_FEEDER_SMD_CODE = new ColumnDesc("供料器型号编码", ColumnDescDef.CODE);
    ColumnDesc BIND_BY = new ColumnDesc("绑定人", ColumnDescDef.CODE);
    ColumnDesc BIND_DATE = new ColumnDesc("绑定时间", ColumnDescDef.DATE);
    ColumnDesc UNBIND_BY = new ColumnDesc("解绑人", ColumnDescDef.CODE);
    ColumnDesc UNBIND_DATE = new ColumnDesc("解绑时间", ColumnDescDef.DATE);
    ColumnDesc LD_BY = new ColumnDesc("上料人", ColumnDescDef.CODE);
    ColumnDesc LD_DATE = new ColumnDesc("上料时间", ColumnDescDef.DATE);
    ColumnDesc LLD_QTY = new ColumnDesc("上料时数量", ColumnDescDef.QTY);
    ColumnDesc UD_BY = new ColumnDesc("下料人", ColumnDescDef.CODE);
    ColumnDesc UD_DATE = new ColumnDesc("下料时间", ColumnDescDef.DATE);
    ColumnDesc LUD_QTY = new ColumnDesc("下料时数量", ColumnDescDef.QTY);
    ColumnDesc MN_CODE_T = new ColumnDesc("目的需求编码", ColumnDescDef.CODE);
    ColumnDesc WP_CODE_T = new ColumnDesc("目的工序编码", ColumnDescDef.CODE);
    ColumnDesc PL_CODE_T = new ColumnDesc("目的产线编码", ColumnDescDef.CODE);
    ColumnDesc DEV_CODE_T = new ColumnDesc("目的设备编码", ColumnDescDef.CODE);
    ColumnDesc WU_CODE_T = new ColumnDesc("目的工位编码", ColumnDescDef.CODE);
    ColumnDesc SUB_CODE_T = new ColumnDesc("目的分区", ColumnDescDef.CODE);
    ColumnDesc POS_CODE_T = new ColumnDesc("目的位置", ColumnDescDef.CODE);
    /**
     * Only codes 0 (unknown) and 2 (loaded) have labels here. Any other stored value has no entry
     * in this map.
     */
    ColumnDesc MP_STAT_T = new ColumnDesc("目的生产状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(2, "上料");
    });
    ColumnDesc IS_AUTO_BIND = new ColumnDesc("共用料自动绑定", ColumnDescDef.BOOL);
    ColumnDesc IS_CHECK_QTY = new ColumnDesc("需要清点", ColumnDescDef.BOOL);
    ColumnDesc CHECK_CAUSE = new ColumnDesc("清点原因", ColumnDescDef.REMARK);
    ColumnDesc IS_ONLINE_CHECK = new ColumnDesc("已在线清点", ColumnDescDef.BOOL);
    ColumnDesc ONLINE_CHECK_BY = new ColumnDesc("在线清点人", ColumnDescDef.CODE);
    ColumnDesc ONLINE_CHECK_DATE = new ColumnDesc("在线清点时间", ColumnDescDef.DATE);

    ColumnDesc TF_CODE = new ColumnDesc("转产编码", ColumnDescDef.CODE);
    /**
     * Codes run from 0 to 5 with no gaps, and 0 means unknown. Each addMapValue pairs a code with
     * its label, so renumbering a code changes how values already saved are displayed.
     */
    ColumnDesc TF_M_STAT = new ColumnDesc("物料转产状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "待退");
        column.addMapValue(2, "暂存");
        column.addMapValue(3, "共用");
        column.addMapValue(4, "待备");
        column.addMapValue(5, "用毕");
    });

    ColumnDesc MO_RULE = new ColumnDesc("工单范围（小时）", ColumnDescDef.QTY);
    ColumnDesc WMS_USEUP_QTY = new ColumnDesc("用毕数量", ColumnDescDef.QTY);
    /**
     * Code 10 (other element) sits apart from the fixed-text, serial and current-time kinds (1 to
     * 3), which leaves codes 4 to 9 free.
     */
    ColumnDesc LBELE_TYPE = new ColumnDesc("元素大类", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "固定字符");
        column.addMapValue(2, "流水号");
        column.addMapValue(3, "当前时间");
        column.addMapValue(10, "其它元素");
    });
    ColumnDesc FIXELE_VALUE = new ColumnDesc("固定字符", ColumnDescDef.CODE);
    /**
     * The serial settings below (length, radix, excluded characters, fill character, start value
     * and interval) are plain INT or CODE columns, so this class places no range limit on them.
     */
    ColumnDesc SNO_LEN = new ColumnDesc("流水号最大位数", ColumnDescDef.INT);
    ColumnDesc SNO_STM = new ColumnDesc("流水号进制", ColumnDescDef.INT);
    ColumnDesc SNO_STM_DELCHAR = new ColumnDesc("进制排除字符", ColumnDescDef.CODE);
    ColumnDesc SNO_FILL_CHAR = new ColumnDesc("凑位填充符", ColumnDescDef.CODE);
    ColumnDesc SNO_SVALUE = new ColumnDesc("起始流水号", ColumnDescDef.CODE);
    ColumnDesc SNO_INTERVAL = new ColumnDesc("流水号间距", ColumnDescDef.INT);
    ColumnDesc DATE_FORMT = new ColumnDesc("时间格式", ColumnDescDef.CODE);
    /**
     * Each date part (year, month, day, week) pairs a radix with a set of excluded characters, the
     * same way the serial number does.
     */
    ColumnDesc DATE_YSTM = new ColumnDesc("年进制", ColumnDescDef.INT);
    ColumnDesc DATE_YSTM_DELCHAR = new ColumnDesc("年进制排除字符", ColumnDescDef.CODE);
    ColumnDesc DATE_MSTM = new ColumnDesc("月进制", ColumnDescDef.INT);
    ColumnDesc DATE_MSTM_DELCHAR = new ColumnDesc("月进制排除字符", ColumnDescDef.CODE);
    ColumnDesc DATE_DSTM = new ColumnDesc("日进制", ColumnDescDef.INT);
    ColumnDesc DATE_DSTM_DELCHAR = new ColumnDesc("日进制排除字符", ColumnDescDef.CODE);
    ColumnDesc DATE_WSTM = new ColumnDesc("周进制", ColumnDescDef.INT);
    ColumnDesc DATE_WSTM_DELCHAR = new ColumnDesc("周进制排除字符", ColumnDescDef.CODE);
    ColumnDesc PREVIEW_VAL = new ColumnDesc("预览值", ColumnDescDef.REMARK);
    ColumnDesc IS_SNO_SEP = new ColumnDesc("独立流水号", ColumnDescDef.BOOL);
    ColumnDesc PRE_SPLIT = new ColumnDesc("前分隔符", ColumnDescDef.CODE);
    ColumnDesc NEXT_SPLIT = new ColumnDesc("后分隔符", ColumnDescDef.CODE);
    /**
     * This scheme is shared with WP_MTLD_STAT and WP_PSTLD_STAT: 0 none, 1 done, 2 partial, 10 not
     * required. Keep the three in step if one changes.
     */
    ColumnDesc WP_LD_STAT = new ColumnDesc("工序上料状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未上料");
        column.addMapValue(1, "已上料");
        column.addMapValue(2, "部分上料");
        column.addMapValue(10, "无需上料");
    });
    ColumnDesc WP_MTLD_STAT = new ColumnDesc("工序上模治具状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未上模");
        column.addMapValue(1, "已上模");
        column.addMapValue(2, "部分上模");
        column.addMapValue(10, "无需上模");
    });
    ColumnDesc WP_PSTLD_STAT = new ColumnDesc("工序上岗状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未上岗");
        column.addMapValue(1, "已上岗");
        column.addMapValue(2, "部分上岗");
        column.addMapValue(10, "无需上岗");
    });
    /**
     * Codes start at 1, and no label is defined for 0.
     */
    ColumnDesc WP_STAT = new ColumnDesc("工序生产状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "队列");
        column.addMapValue(2, "在产");
        column.addMapValue(3, "清尾");
        column.addMapValue(4, "完工");
        column.addMapValue(5, "停工");
    });
    ColumnDesc WP_TBDATE = new ColumnDesc("工序开始时间", ColumnDescDef.DATE);
    ColumnDesc WP_TEDATE = new ColumnDesc("工序结束时间", ColumnDescDef.DATE);
    ColumnDesc WP_TQTY = new ColumnDesc("生产总数量", ColumnDescDef.QTY);
    ColumnDesc WP_PSQTY = new ColumnDesc("合格数量", ColumnDescDef.QTY);
    ColumnDesc WP_FPSQTY = new ColumnDesc("一次合格数量", ColumnDescDef.QTY);
    ColumnDesc WP_NGQTY = new ColumnDesc("不合格数量", ColumnDescDef.QTY);
    ColumnDesc WP_NGQTY_SEQ = new ColumnDesc("连续不合格数量", ColumnDescDef.QTY);
    ColumnDesc WP_SCQTY = new ColumnDesc("报废数量", ColumnDescDef.QTY);
    ColumnDesc WP_RWQTY = new ColumnDesc("返工数量", ColumnDescDef.QTY);
    ColumnDesc WP_MJQTY = new ColumnDesc("误判数量", ColumnDescDef.QTY);
    ColumnDesc WP_FLQTY = new ColumnDesc("流转数量", ColumnDescDef.QTY);
    ColumnDesc WP_CLQTY = new ColumnDesc("回撤数量", ColumnDescDef.QTY);
    ColumnDesc TB_DATE = new ColumnDesc("投产时间", ColumnDescDef.DATE);
    ColumnDesc TB_USER = new ColumnDesc("投产人", ColumnDescDef.CODE);
    ColumnDesc TF_DATE = new ColumnDesc("转产时间", ColumnDescDef.DATE);
    ColumnDesc TF_USER = new ColumnDesc("转产人", ColumnDescDef.CODE);
    /**
     * 0 means no result yet, 1 passed and 2 failed.
     */
    ColumnDesc PSPL_FST_RS = new ColumnDesc("首检结果", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "合格");
        column.addMapValue(2, "不合格");
    });
    ColumnDesc PSPL_SHIFT_CODE = new ColumnDesc("首件班次编码", ColumnDescDef.CODE);
    ColumnDesc PSPL_SHIFT_TIME = new ColumnDesc("首件班次时间", ColumnDescDef.CODE);
    ColumnDesc PBDATE = new ColumnDesc("计划开始时间", ColumnDescDef.DATE);
    ColumnDesc PEDATE = new ColumnDesc("计划结束时间", ColumnDescDef.DATE);
    ColumnDesc PERSON_NUM = new ColumnDesc("配置人数", ColumnDescDef.QTY);
    ColumnDesc IS_SLOCK = new ColumnDesc("排产预占", ColumnDescDef.BOOL);
    ColumnDesc SLOCK_USER = new ColumnDesc("预占人", ColumnDescDef.CODE);
    ColumnDesc SLOCK_DATE = new ColumnDesc("预占时间", ColumnDescDef.DATE);
    ColumnDesc IS_RND_WP = new ColumnDesc("标签标准容量", ColumnDescDef.QTY);
    ColumnDesc BS_MO_LB_STDACC_ID = new ColumnDesc("工单附属标签规则代码", ColumnDescDef.CODE);
    ColumnDesc SNO_GRP_MD5 = new ColumnDesc("流水号分组", ColumnDescDef.CODE);
    /**
     * This is INT64, while the serial-setting columns are INT, so the running serial can go past
     * the 32-bit int range.
     */
    ColumnDesc SNO_CURVALUE = new ColumnDesc("当前流水号", ColumnDescDef.INT64);
    ColumnDesc REQ_DOC_CODE = new ColumnDesc("申请单编码", ColumnDescDef.CODE);
    ColumnDesc REQ_SYS_CODE = new ColumnDesc("申请系统编码", ColumnDescDef.CODE);
    /**
     * Code 3 is the combination of codes 1 and 2, paired mirror boards together with nested
     * moulds.
     */
    ColumnDesc JOINED_TYPE = new ColumnDesc("拼板类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "常规");
        column.addMapValue(1, "阴阳板");
        column.addMapValue(2, "套模");
        column.addMapValue(3, "阴阳板+套模");
    });
    ColumnDesc JOINED_MULT = new ColumnDesc("套模倍数", ColumnDescDef.INT);
    /**
     * Codes 0, 3 and 4 take the count from the device, and 1 and 2 calculate it. Codes 3 and 4 are
     * the dual-track variants.
     */
    ColumnDesc T_QTY_TYPE = new ColumnDesc("计生产数方式",ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "设备生产数");
        column.addMapValue(1, "计算生产数");
        column.addMapValue(2, "计算生产数-正反面");
        column.addMapValue(3, "双轨设备生产数-正反面");
        column.addMapValue(4, "双轨设备生产数-单面");
    });
    /**
     * Tracing can be by both sides (0), one side (1) or the whole board (2).
     */
    ColumnDesc TWOWAY_WHOLE_TYPE = new ColumnDesc("追溯方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "正反面");
        column.addMapValue(1, "单面");
        column.addMapValue(2, "整体");
    });
    /**
     * Codes start at 1: 1 passes labels by large panel and 2 by small board.
     */
    ColumnDesc LBSTAT_TYPE = new ColumnDesc("标签过板方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "按大板过站");
        column.addMapValue(2, "按小板过站");
    });
    ColumnDesc BS_MO_TPSTRU_ID = new ColumnDesc("工单工艺结构代码", ColumnDescDef.CODE);
    ColumnDesc INSPECT_LOC_CODE = new ColumnDesc("待检位置编码", ColumnDescDef.CODE);
    ColumnDesc INSPECT_LOC_NAME = new ColumnDesc("待检位置名称", ColumnDescDef.NAME);
    /**
     * Codes 2 and 5 both refresh schedule times, 2 for flow-line work orders and 5 for discrete
     * ones.
     */
    ColumnDesc ANAY_INFO_TYPE = new ColumnDesc("分析类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "计划排程");
        column.addMapValue(2, "流水线工单刷新排程时间");
        column.addMapValue(3, "齐套分析");
        column.addMapValue(4, "需求分配");
        column.addMapValue(5, "离散工单刷新排程时间");
    });
    /**
     * There are only two states, 1 in progress and 2 completed, and there is no code for failed or
     * unknown.
     */
    ColumnDesc ANAY_INFO_STAT = new ColumnDesc("分析状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "进行中");
        column.addMapValue(2, "已完成");
    });
    ColumnDesc ANAY_BY = new ColumnDesc("分析人", ColumnDescDef.CODE);
    ColumnDesc ANAY_BOF_DATE = new ColumnDesc("分析开始时间", ColumnDescDef.DATE);
    ColumnDesc ANAY_EOF_DATE = new ColumnDesc("分析结束时间", ColumnDescDef.DATE);
    ColumnDesc TREE_NODE = new ColumnDesc("节点", ColumnDescDef.CODE);
    ColumnDesc PARENT_TREE_NODE = new ColumnDesc("父节点", ColumnDescDef.CODE);
    ColumnDesc NODE_PATH = new ColumnDesc("节点路径", ColumnDescDef.NAME);
    /**
     * NODE_PATH and NODE_LEVEL sit beside the node and parent-node codes. That lets each row
     * record its own path and depth.
     */
    ColumnDesc NODE_LEVEL = new ColumnDesc("节点深度", ColumnDescDef.INT);
    ColumnDesc SUP_SEQ = new ColumnDesc("子序号", ColumnDescDef.INT);
    ColumnDesc AUDIT_UNCMP_QTY = new ColumnDesc("未完成数量", ColumnDescDef.QTY);
    ColumnDesc AUDIT_CMP_QTY = new ColumnDesc("已完成数量", ColumnDescDef.QTY);

}
