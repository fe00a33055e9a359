/*
 * Declares the warehouse module's column descriptors as constants on an interface that extends
 * BsColumnDescDef, so the inherited constants are also reachable through this type. Each constant
 * is a ColumnDesc built from a Chinese display label and a base descriptor from ColumnDescDef,
 * such as CODE, NAME, QTY, DATE, INT, BOOL or STAT. Enumerated columns also pass a callback that
 * calls addMapValue on its argument, pairing each stored integer code with a label. Interface
 * fields are implicitly public, static and final, and Java initializes them in textual order when
 * the interface is first initialized. No method or call order is involved; callers only read the
 * shared constants.
 */
package com.renvevex.ims.wms.util;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;

/** <pre>
 * 表字段说明
 * WmsColumnDescDef
 * </pre>
 *
 */
public interface WmsColumnDescDef extends BsColumnDescDef {

	/**
	 * Finance time control starts here; code and name take their column settings from the shared
	 * CODE and NAME bases rather than from anything set in this file.
	 */
	public static final ColumnDesc FINACE_CTR_CODE 		= new ColumnDesc("财务时间控制编码", ColumnDescDef.CODE);
	public static final ColumnDesc FINACE_CTR_NAME 		= new ColumnDesc("财务时间控制名称", ColumnDescDef.NAME);
	/**
	 * Control type is a STAT integer: code 1 means trading happens on the assigned date, code 2
	 * means trading stops on it, so a stored 2 reads as a stop rule. No label is registered here
	 * for any other integer.
	 */
	public static final ColumnDesc FINACE_TYPE 			= new ColumnDesc("控制类型", ColumnDescDef.STAT, column -> {
			column.addMapValue(1, "指定日期进行交易");
			column.addMapValue(2, "指定日期停止交易");
	});
	/**
	 * The validity window uses two DATE columns; nothing in these descriptors checks that the
	 * valid date comes before the invalid date.
	 */
	public static final ColumnDesc VALID_DATE 			= new ColumnDesc("生效日期", ColumnDescDef.DATE);
	public static final ColumnDesc INVALID_DATE			= new ColumnDesc("失效日期", ColumnDescDef.DATE);
	/**
	 * This is the single date that the control type refers to: with type 1 trading is allowed on
	 * it, with type 2 trading is stopped on it.
	 */
	public static final ColumnDesc FINACE_ASSIGN_DATE 	= new ColumnDesc("指定日期", ColumnDescDef.DATE);

	/**
	 * The stock-take year and the stock-take month are two separate INT columns rather than one
	 * DATE, so a period is held as two integers.
	 */
	public static final ColumnDesc COLLECT_YY 			= new ColumnDesc("盘点年", ColumnDescDef.INT);
	public static final ColumnDesc COLLECT_MM 			= new ColumnDesc("盘点月", ColumnDescDef.INT);

    /**
     * Receiving-policy columns: name and description are built on MESSAGE_KEY rather than NAME,
     * while the policy value uses REMARK for free text.
     */
    public static final ColumnDesc RO_PRM_CODE      	= new ColumnDesc("收料策略编码", ColumnDescDef.CODE);
    public static final ColumnDesc RO_PRM_NAME_KEY      = new ColumnDesc("策略名称", ColumnDescDef.MESSAGE_KEY);
    public static final ColumnDesc RO_PRM_DESC_KEY      = new ColumnDesc("策略描述", ColumnDescDef.MESSAGE_KEY);
    public static final ColumnDesc RO_PRM_VALUE         = new ColumnDesc("策略值", ColumnDescDef.REMARK);
    /**
     * The ERP document type has its own code/name pair on the same CODE and NAME bases as the
     * other master data here.
     */
    public static final ColumnDesc ERP_DOC_TYPE_CODE    = new ColumnDesc("ERP单据类型编码", ColumnDescDef.CODE);
    public static final ColumnDesc ERP_DOC_TYPE_NAME    = new ColumnDesc("ERP单据类型名称", ColumnDescDef.NAME);

    /**
     * THIRD_CLS_CODE is labelled as the third-party document class but reuses the CODE base, so it
     * has the same column type as the local class code above it.
     */
    public static final ColumnDesc TRAN_CLS_CODE        = new ColumnDesc("交易类别编码", ColumnDescDef.CODE);
    public static final ColumnDesc TRAN_CLS_NAME        = new ColumnDesc("交易类别名称", ColumnDescDef.NAME);
    public static final ColumnDesc THIRD_CLS_CODE       = new ColumnDesc("第三方单别", ColumnDescDef.CODE);
    /**
     * Outbound release attribute, codes 1 to 7: quality status, red-tagged, scrapped, material
     * expired, moisture-sensitive part opened too long, check customer code, check supplier code.
     * It pairs with CLS_OPTS_VALUE, which is a CODE, so the value is held as a code string
     * whichever attribute is chosen; for example type 6 with a customer code as its value.
     */
    public static final ColumnDesc CLS_OPTS_TYPE        = new ColumnDesc("出库放行属性", ColumnDescDef.STAT, column -> {
            column.addMapValue(1, "质量状态");
            column.addMapValue(2, "已红牌");
            column.addMapValue(3, "已报废");
            column.addMapValue(4, "物料已超期");
            column.addMapValue(5, "湿敏元器件开封已超时");
            column.addMapValue(6, "检验客户编码");
            column.addMapValue(7, "校验供应商编码");
    });
    public static final ColumnDesc CLS_OPTS_VALUE       = new ColumnDesc("出库放行值", ColumnDescDef.CODE);

    /**
     * The receiving-order header fields start here; the ASN column shares the CODE base with the
     * order code.
     */
    public static final ColumnDesc RO_CODE              = new ColumnDesc("收料单编码", ColumnDescDef.CODE);
    public static final ColumnDesc ASN                  = new ColumnDesc("ASN", ColumnDescDef.CODE);
    /**
     * The urgent flag is a BOOL, unlike the status columns, which store integer codes.
     */
    public static final ColumnDesc IS_URGENT            = new ColumnDesc("加急", ColumnDescDef.BOOL);
    /**
     * Order status has two codes, 1 unfinished and 2 finished; MTRL_RO_STAT uses the same two
     * pairs, so the same integers mean the same states at header and line level.
     */
    public static final ColumnDesc RO_STAT              = new ColumnDesc("收料单状态", ColumnDescDef.STAT, column -> {
            column.addMapValue(1, "未完成");
            column.addMapValue(2, "已完成");
    });
    /**
     * Receiving source, codes 1 to 5: manual, supplier label system, third-party system,
     * production stock-in request, warehouse initialization. BOX_SRC_TYPE shares this label and
     * codes 1 to 3 but registers no 4 or 5.
     */
    public static final ColumnDesc ROSRC_TYPE           = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
            column.addMapValue(1, "手动创建");
            column.addMapValue(2, "供应商标签管理系统");
            column.addMapValue(3, "第三方系统");
            column.addMapValue(4, "生产入库申请");
            column.addMapValue(5, "仓库初始化");
    });
    /**
     * Document status starts at 0 (draft), then 1 submitted, 2 audited, 3 closed. WMS_AUDIT_STAT
     * and DISASSY_AUDIT_STAT number similar states differently, so stored values cannot be
     * compared across those descriptors.
     */
    public static final ColumnDesc RO_AUDIT_STAT        = new ColumnDesc("单据状态", ColumnDescDef.STAT, column -> {
            column.addMapValue(0, "制单中");
            column.addMapValue(1, "已提交");
            column.addMapValue(2, "已审核");
            column.addMapValue(3, "已关闭");
    });
    /**
     * Purchase order and ASN line numbers use INT64, a wider base than the INT used for SUB_SEQ.
     */
    public static final ColumnDesc PO_CODE              = new ColumnDesc("采购单编码", ColumnDescDef.CODE);
    public static final ColumnDesc PO_SEQ               = new ColumnDesc("采购单序号", ColumnDescDef.INT64);
    public static final ColumnDesc ASN_SEQ              = new ColumnDesc("ASN序号", ColumnDescDef.INT64);
    /**
     * Material, spare, received and total received quantities all share the QTY base, so their
     * numeric type comes from ColumnDescDef.QTY.
     */
    public static final ColumnDesc M_QTY                = new ColumnDesc("物料数量", ColumnDescDef.QTY);
    public static final ColumnDesc G_QTY                = new ColumnDesc("备品数量", ColumnDescDef.QTY);
    public static final ColumnDesc AC_QTY               = new ColumnDesc("已收数量", ColumnDescDef.QTY);
    public static final ColumnDesc AC_QTYS              = new ColumnDesc("已收总数量", ColumnDescDef.QTY);
    /**
     * Line-level receiving status has the same 1/2 codes as RO_STAT.
     */
    public static final ColumnDesc MTRL_RO_STAT         = new ColumnDesc("收料状态", ColumnDescDef.STAT, column -> {
            column.addMapValue(1, "未完成");
            column.addMapValue(2, "已完成");
    });
    /**
     * The send-for-inspection quantity and the already-sent total are both QTY columns.
     */
    public static final ColumnDesc SMQC_QTY             = new ColumnDesc("送检数量", ColumnDescDef.QTY);
    public static final ColumnDesc SMQCED_QTYS          = new ColumnDesc("已送检数量", ColumnDescDef.QTY);
    /**
     * Inspection-send status: partly sent is code 3, numbered after finished (2), so sorting by
     * code does not follow the order unfinished, partly sent, finished.
     */
    public static final ColumnDesc SMQC_STAT            = new ColumnDesc("送检状态", ColumnDescDef.STAT, column -> {
            column.addMapValue(1, "未完成");
            column.addMapValue(2, "已完成");
            column.addMapValue(3, "部分送检");
    });
    /**
     * Stock-in confirmation quantities for regular and spare items, then pass and fail quantities
     * from inspection, all on the QTY base.
     */
    public static final ColumnDesc SCFM_QTY             = new ColumnDesc("入库确认数量", ColumnDescDef.QTY);
    public static final ColumnDesc G_SCFM_QTY           = new ColumnDesc("备品入库确认数量", ColumnDescDef.QTY);
    public static final ColumnDesc SMQC_OK_QTY          = new ColumnDesc("检验合格数量", ColumnDescDef.QTY);
    public static final ColumnDesc SMQC_NG_QTY          = new ColumnDesc("检验不合格数量", ColumnDescDef.QTY);
    /**
     * The inspection-sheet code and the sender are both CODE columns, so a person is stored by
     * code, not by name.
     */
    public static final ColumnDesc CL_CODE              = new ColumnDesc("检验单编码", ColumnDescDef.CODE);
    public static final ColumnDesc SRQC_BY              = new ColumnDesc("送检人", ColumnDescDef.CODE);
    public static final ColumnDesc SRQC_DATE            = new ColumnDesc("送检时间", ColumnDescDef.DATE);
    /**
     * REF_MN_CODE and REF_PMN_CODE carry the same label, third-party document code, as two
     * separate descriptors.
     */
    public static final ColumnDesc REF_MN_CODE          = new ColumnDesc("第三方单据编码", ColumnDescDef.CODE);
    /**
     * The bonded-material attribute is a BOOL.
     */
    public static final ColumnDesc WMS_BS_MTRL_IS_BONDED= new ColumnDesc("物料保税属性", ColumnDescDef.BOOL);
    /**
     * This is the only descriptor in the file that registers a value map on a base other than
     * STAT: it uses STR_MAX, with 0 for receiving and 1 for stock-taking.
     */
    public static final ColumnDesc LOTNO_TRAN_CLS       = new ColumnDesc("交易须指定批次类型", ColumnDescDef.STR_MAX, column -> {
            column.addMapValue(0, "收料");
            column.addMapValue(1, "盘点");
    });

    /**
     * LPN group: the LPN code, its total quantity, and the LPN count, which uses INT rather than
     * QTY.
     */
    public static final ColumnDesc LPN                  = new ColumnDesc("LPN", ColumnDescDef.CODE);
    public static final ColumnDesc LPN_QTYS             = new ColumnDesc("总数量", ColumnDescDef.QTY);
    public static final ColumnDesc LPN_CN               = new ColumnDesc("LPN个数", ColumnDescDef.INT);
    /**
     * Gross and net weight are QTY columns, and their labels name no unit.
     */
    public static final ColumnDesc GROSS_WEIGHT         = new ColumnDesc("毛重", ColumnDescDef.QTY);
    public static final ColumnDesc NET_WEIGHT           = new ColumnDesc("净重", ColumnDescDef.QTY);
    /**
     * Box source uses the same codes as ROSRC_TYPE for 1 manual, 2 supplier label system and 3
     * third-party system, so shared values agree between the two.
     */
    public static final ColumnDesc BOX_SRC_TYPE         = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
            column.addMapValue(1, "手动创建");
            column.addMapValue(2, "供应商标签管理系统");
            column.addMapValue(3, "第三方系统");
    });
    /**
     * The sub-sequence is an INT, while PO_SEQ and ASN_SEQ above are INT64.
     */
    public static final ColumnDesc SUB_SEQ              = new ColumnDesc("子序号", ColumnDescDef.INT);
    public static final ColumnDesc LPN_QTY              = new ColumnDesc("数量", ColumnDescDef.QTY);
    /**
     * Production date uses the DATE base like every other date column here.
     */
    public static final ColumnDesc MF_DATE              = new ColumnDesc("生产日期", ColumnDescDef.DATE);
    /**
     * LPN receiving status runs 0 unknown, 1 received, 2 awaiting inspection, 3 awaiting stock-in
     * confirmation, 4 stock-in confirmed; the codes rise with each step.
     */
    public static final ColumnDesc RO_LPN_STAT          = new ColumnDesc("LPN收料状态", ColumnDescDef.STAT, column -> {
            column.addMapValue(0, "未知");
            column.addMapValue(1, "已收料");
            column.addMapValue(2, "待检验");
            column.addMapValue(3, "待入库确认");
            column.addMapValue(4, "已入库确认");
    });
    /**
     * The receiver is stored as a CODE, as are the other person fields in this file.
     */
    public static final ColumnDesc RO_USER              = new ColumnDesc("收料人", ColumnDescDef.CODE);
    /**
     * Receiving mode puts unknown at code 1, whereas RO_LPN_STAT puts unknown at 0; a stored 1
     * here is unknown, then 2 serial LPN, 3 container LPN, 4 material code, 5 ASN.
     */
    public static final ColumnDesc SCAN_MODE            = new ColumnDesc("收料方式", ColumnDescDef.STAT, column -> {
            column.addMapValue(1, "未知");
            column.addMapValue(2, "序列号LPN");
            column.addMapValue(3, "容器LPN");
            column.addMapValue(4, "物料编码");
            column.addMapValue(5, "ASN");
    });
    /**
     * The print template code is a plain CODE column.
     */
    public static final ColumnDesc PRT_MD_CODE          = new ColumnDesc("打印模板编码", ColumnDescDef.CODE);

    /**
     * The receiving type has a code/name pair; STS_TRX_TYPE below gives its transaction category.
     */
    public static final ColumnDesc RO_TYPE_CODE         = new ColumnDesc("收料类型编码", ColumnDescDef.CODE);
    public static final ColumnDesc RO_TYPE_NAME         = new ColumnDesc("收料类型名称", ColumnDescDef.NAME);
    /**
     * Heterogeneous transaction category: 0 undefined, then 1 PO receiving, 2 non-PO receiving, 3
     * ASN receiving, 4 customer-supplied receiving, 5 other receiving, 6 customer-return
     * receiving.
     */
    public static final ColumnDesc STS_TRX_TYPE         = new ColumnDesc("异构交易类别", ColumnDescDef.STAT, column -> {
            column.addMapValue(0, "未定义");
            column.addMapValue(1, "采购订单收料");
            column.addMapValue(2, "无采购订单收料");
            column.addMapValue(3, "ASN收料");
            column.addMapValue(4, "客供收料");
            column.addMapValue(5, "其它收料");
            column.addMapValue(6, "客退收料");
    });
    /**
     * The storage instruction sequence is INT64, and the lot number is a CODE.
     */
    public static final ColumnDesc SWH_QUEUE_INC        = new ColumnDesc("仓储指令序号", ColumnDescDef.INT64);
    public static final ColumnDesc SWH_LOTNO            = new ColumnDesc("批次", ColumnDescDef.CODE);
    /**
     * Storage operation type, codes 1 to 10 (store, take, clear all, clear one, query all, query
     * one, test, self-check, online store, online take). MSD_OPT_TYPE shares the label but maps
     * the same integers to different operations.
     */
    public static final ColumnDesc SWH_OP_TYPE          = new ColumnDesc("操作类型", ColumnDescDef.STAT, column -> {
            column.addMapValue(1, "存料");
            column.addMapValue(2, "取料");
            column.addMapValue(3, "清空全部储位");
            column.addMapValue(4, "清空指定储位");
            column.addMapValue(5, "获取全部储位信息");
            column.addMapValue(6, "获取指定储位信息");
            column.addMapValue(7,"测试");
            column.addMapValue(8,"自检");
            column.addMapValue(9,"在线存料");
            column.addMapValue(10,"在线取料");
    });
    /**
     * The request payload uses STR_MAX, while the storage response below uses MEMO, so the two
     * payload columns are built on different bases.
     */
    public static final ColumnDesc SEND_DATA            = new ColumnDesc("请求数据", ColumnDescDef.STR_MAX);
    public static final ColumnDesc SEND_RE_DATA         = new ColumnDesc("仓储响应数据", ColumnDescDef.MEMO);
    /**
     * Response time is a QTY with seconds stated in its label, so it can hold a fraction such as
     * 1.5 seconds if QTY allows decimals.
     */
    public static final ColumnDesc SEND_RE_TIME         = new ColumnDesc("仓储响应耗时（秒）", ColumnDescDef.QTY);
    /**
     * Execution status starts at 0 pending; codes 3 to 5 are cancel requested, cancel failed and
     * cancel succeeded, and 6 and 7 are store-found-occupied and take-found-empty.
     */
    public static final ColumnDesc EXEC_STATUS          = new ColumnDesc("仓储执行状态", ColumnDescDef.STAT, column -> {
            column.addMapValue(0, "待处理");
            column.addMapValue(1, "正常完成");
            column.addMapValue(2, "设备报警");
            column.addMapValue(3, "取消操作");
            column.addMapValue(4, "取消失败");
            column.addMapValue(5, "取消成功");
            column.addMapValue(6, "存料有料");
            column.addMapValue(7, "取料无料");
    });
    /**
     * The IMS response to storage and the storage request data are both MEMO columns.
     */
    public static final ColumnDesc EXEC_RE_DATA         = new ColumnDesc("IMS响应仓储数据", ColumnDescDef.MEMO);
    public static final ColumnDesc SWH_DATA             = new ColumnDesc("仓储请求数据", ColumnDescDef.MEMO);

    /**
     * Outbound order type uses codes 1 to 6 and then 11, with nothing at 7 to 10. WAVE_REF_TYPE
     * keeps the same integer for each shared label and fills in 7, 9 and 10.
     */
    public static final ColumnDesc PMN_TYPE             = new ColumnDesc("出库单类型", ColumnDescDef.STAT, column -> {
            column.addMapValue(1, "生产出库单");
            column.addMapValue(2, "其它出库单");
            column.addMapValue(3, "不良品出库单");
            column.addMapValue(4, "供应商退货单");
            column.addMapValue(5, "报废申请单");
            column.addMapValue(6, "自定义出库单");
            column.addMapValue(11, "产品出货单");
    });
    /**
     * The third-party code and document date for outbound orders use the same labels as
     * REF_MN_CODE and REF_MN_DATE.
     */
    public static final ColumnDesc REF_PMN_CODE         = new ColumnDesc("第三方单据编码", ColumnDescDef.CODE);
    public static final ColumnDesc REF_PMN_DATE         = new ColumnDesc("单据日期", ColumnDescDef.DATE);
    /**
     * Planned and actual document quantities are separate QTY columns, so any difference between
     * them is held implicitly rather than stored.
     */
    public static final ColumnDesc PMN_PLAN_QTY         = new ColumnDesc("单据计划数量", ColumnDescDef.QTY);
    public static final ColumnDesc PMN_TB_QTY           = new ColumnDesc("单据实际数量", ColumnDescDef.QTY);
    /**
     * Outbound status runs 0 not started, 1 in progress, 2 done; BRW_OUT_STAT uses the same 0 and
     * 2 but labels 1 as partly issued.
     */
    public static final ColumnDesc PMN_MP_STAT          = new ColumnDesc("出库状态", ColumnDescDef.STAT, column -> {
            column.addMapValue(0, "未出库");
            column.addMapValue(1, "出库中");
            column.addMapValue(2, "出库完成");
    });
    /**
     * The outbound start and completion times are the DATE pair for PMN_MP_STAT moving from 0 to
     * 2.
     */
    public static final ColumnDesc PMN_MP_BDATE         = new ColumnDesc("出库开始时间", ColumnDescDef.DATE);
    public static final ColumnDesc PMN_MP_EDATE         = new ColumnDesc("出库完成时间", ColumnDescDef.DATE);
    /**
     * Specified material attribute: 0 none, 1 lot, 3 SKU, and 2 combines both (lot + SKU).
     */
    public static final ColumnDesc PTM_OPPT             = new ColumnDesc("指定物料属性", ColumnDescDef.STAT, column -> {
            column.addMapValue(0, "不指定");
            column.addMapValue(1, "批次");
            column.addMapValue(2, "批次+SKU");
            column.addMapValue(3, "SKU");
    });

    /**
     * Issue/receive direction: 1 issue, 2 receive.
     */
    public static final ColumnDesc PMN_IO_TYPE          = new ColumnDesc("收发类型", ColumnDescDef.STAT,
            column -> {
        column.addMapValue(1, "发");
        column.addMapValue(2, "收");
    });
    /**
     * The receiving warehouse code, application reason and shipping place use CODE and REMARK, and
     * the shipping time uses DATE.
     */
    public static final ColumnDesc INC_STORE_CODE       = new ColumnDesc("收入仓库编码", ColumnDescDef.CODE);
    public static final ColumnDesc PMN_REASON           = new ColumnDesc("申请原因", ColumnDescDef.REMARK);
    public static final ColumnDesc SHIP_DATE            = new ColumnDesc("出货时间", ColumnDescDef.DATE);
    public static final ColumnDesc SHIP_ADDR            = new ColumnDesc("出货地点", ColumnDescDef.REMARK);

    /**
     * The finance owner uses the NAME base, so it holds a name rather than a person code.
     */
    public static final ColumnDesc FINACE_NAME          = new ColumnDesc("账务负责人", ColumnDescDef.NAME);
    /**
     * Data source has two codes: 1 manual, 2 third-party.
     */
    public static final ColumnDesc PMN_SRC_TYPE         = new ColumnDesc("数据来源", ColumnDescDef.STAT, column -> {
            column.addMapValue(1, "手动");
            column.addMapValue(2, "第三方");
    });

    /**
     * Merge control item: codes 1 to 10 each block or allow merging when one attribute differs
     * (supplier, lot, D/C, production date, FIFO date, customer, customer part, manufacturer,
     * manufacturer part, ERP lot); 11 covers expired material and 12 defective material.
     */
    public static final ColumnDesc MERGE_RULE_TYPE      = new ColumnDesc("管控项", ColumnDescDef.STAT, column -> {
            column.addMapValue(1, "不同的供应商");
            column.addMapValue(2, "不同的LOTNO");
            column.addMapValue(3, "不同的D/C");
            column.addMapValue(4, "不同的生产日期");
            column.addMapValue(5, "不同的FIFO日期");
            column.addMapValue(6, "不同的客户");
            column.addMapValue(7, "不同的客户物料编码");
            column.addMapValue(8, "不同的制造商");
            column.addMapValue(9, "不同的制造商物料编码");
            column.addMapValue(10, "不同的ERP批次");
            column.addMapValue(11, "已超期物料");
            column.addMapValue(12, "不良品");
    });
    /**
     * The control value is read against MERGE_RULE_TYPE: for example item 2 with value 0 means
     * LPNs with different lot numbers may not be merged, and value 1 allows it.
     */
    public static final ColumnDesc MERGE_RULE_VALUE     = new ColumnDesc("管控值", ColumnDescDef.STAT, column -> {
            column.addMapValue(0, "禁止合并");
            column.addMapValue(1, "允许合并");
    });
    /**
     * Confirmation type: 1 incoming material, 2 finished product, 3 returned material.
     */
    public static final ColumnDesc SCFM_TYPE            = new ColumnDesc("确认类型", ColumnDescDef.STAT, column -> {
            column.addMapValue(1, "来料入库确认");
            column.addMapValue(2, "产品入库确认");
            column.addMapValue(3, "退料入库确认");
    });
    /**
     * Confirmation sheet class: 1 all, 2 defective-item sheet only.
     */
    public static final ColumnDesc SCFM_CLASS          = new ColumnDesc("确认单类别", ColumnDescDef.STAT, column -> {
	        column.addMapValue(1, "全部");
	        column.addMapValue(2, "不良品确认单");
	});
    /**
     * Good and bad quantities and the stock-in-confirmed flag follow; the flag is a BOOL, separate
     * from any quantity.
     */
    public static final ColumnDesc GOOD_QTY             = new ColumnDesc("合格数量", ColumnDescDef.QTY);
    public static final ColumnDesc BAD_QTY              = new ColumnDesc("不合格数量", ColumnDescDef.QTY);
    public static final ColumnDesc IS_SCFM              = new ColumnDesc("已入库确认", ColumnDescDef.BOOL);

    /**
     * The confirmer is stored as a CODE alongside a DATE for when confirmation happened.
     */
    public static final ColumnDesc SCFM_BY              = new ColumnDesc("入库确认人", ColumnDescDef.CODE);
    public static final ColumnDesc SCFM_DATE            = new ColumnDesc("入库确认时间", ColumnDescDef.DATE);
    /**
     * The source document code and the good-goods and bad-goods warehouse codes are all CODE
     * columns.
     */
    public static final ColumnDesc SRC_SCFM_CODE        = new ColumnDesc("来源单据编码", ColumnDescDef.CODE);
    public static final ColumnDesc OK_STORE_CODE        = new ColumnDesc("良品仓库编码", ColumnDescDef.CODE);
    public static final ColumnDesc NG_STORE_CODE        = new ColumnDesc("不良品仓库编码", ColumnDescDef.CODE);

    /**
     * The split quantity is a QTY column.
     */
    public static final ColumnDesc WP_PT_QTY            = new ColumnDesc("分拆数量", ColumnDescDef.QTY);
    /**
     * Selection mode: 1 picks by entered LPN, 2 picks in batch.
     */
    public static final ColumnDesc CFMMFS               = new ColumnDesc("挑选方式", ColumnDescDef.STAT, column -> {
            column.addMapValue(1, "输入LPN挑选");
            column.addMapValue(2, "批量挑选");
    });
    /**
     * Quality confirmation status: 0 unknown, 1 stock-in, 2 rejected, 3 scrapped, 4 sample.
     */
    public static final ColumnDesc QC_SCFM_STAT         = new ColumnDesc("品质确认状态", ColumnDescDef.STAT, column -> {
            column.addMapValue(0, "未知");
            column.addMapValue(1, "入库");
            column.addMapValue(2, "拒收");
            column.addMapValue(3, "报废");
            column.addMapValue(4, "标本");
    });
    /**
     * The quantity scrapped during inspection and the source LPN code are stored alongside the
     * confirmation data.
     */
    public static final ColumnDesc QCDEAL_QTY           = new ColumnDesc("检验过程报废数量", ColumnDescDef.QTY);
    public static final ColumnDesc SCSRC_LPN            = new ColumnDesc("来源LPN", ColumnDescDef.CODE);

    /**
     * The stock-in confirmation id and the stock-take factory calendar code/name are separate CODE
     * and NAME columns.
     */
    public static final ColumnDesc SCFM_ID              = new ColumnDesc("入库确认代码", ColumnDescDef.CODE);
    public static final ColumnDesc SCHCAL_CODE          = new ColumnDesc("盘点工厂日历编码", ColumnDescDef.CODE);
    public static final ColumnDesc SCHCAL_NAME          = new ColumnDesc("盘点工厂日历名称", ColumnDescDef.NAME);
    /**
     * The calendar entry's begin and end are DATE columns; nothing here requires the start to be
     * on or before the end.
     */
    public static final ColumnDesc BOF_CDATE            = new ColumnDesc("开始日期", ColumnDescDef.DATE);
    public static final ColumnDesc EOF_CDATE            = new ColumnDesc("结束日期", ColumnDescDef.DATE);
    /**
     * Calendar type: 1 holiday, 2 other.
     */
    public static final ColumnDesc SCHCAL_TYPE          = new ColumnDesc("日历类型", ColumnDescDef.STAT, column -> {
	        column.addMapValue(1, "节假日");
	        column.addMapValue(2, "其它");
	});

    /**
     * Remaining-task model: 1 keeps the cycle unchanged, 2 shifts the cycle later.
     */
    public static final ColumnDesc TS_REJOB_MODEL       = new ColumnDesc("剩余任务分配模式", ColumnDescDef.STAT, column -> {
            column.addMapValue(1, "周期不变");
            column.addMapValue(2, "周期顺延");
    });

    /**
     * Plan type codes match TS_TYPE exactly (1 cyclic, 2 custom, 3 loose material), so a plan's
     * type can be copied to its stock-take order without translation.
     */
    public static final ColumnDesc TSS_TYPE             = new ColumnDesc("方案类型", ColumnDescDef.STAT, column -> {
	        column.addMapValue(1, "循环盘点");
	        column.addMapValue(2, "自定义盘点");
	        column.addMapValue(3, "散料盘点");
	});

    /**
     * The cycle length is an INT counted in days, as its label states.
     */
    public static final ColumnDesc TSS_CY_VALUE         = new ColumnDesc("循环周期（天）", ColumnDescDef.INT);

    /**
     * Stock-take material attribute: 1 ABC class, 2 category code, 3 customer code; the selected
     * value itself goes in TSS_LP_VALUE, a REMARK column.
     */
    public static final ColumnDesc TSS_LP_OPT           = new ColumnDesc("盘点物料属性", ColumnDescDef.STAT, column -> {
            column.addMapValue(1, "ABC分类");
            column.addMapValue(2, "分类编码");
            column.addMapValue(3, "客户编码");
    });

    /**
     * Task-list creation rule: 1 puts all warehouses on one stock-take order, 2 gives each
     * warehouse its own.
     */
    public static final ColumnDesc DIV_STORE            = new ColumnDesc("盘点任务清单创建规则", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "全部仓库同盘点单");
        column.addMapValue(2, "仓库单独盘点单");
    });
    /**
     * The sort rule is kept as a CODE rather than as a STAT value map.
     */
    public static final ColumnDesc OB_RUTE              = new ColumnDesc("排序规则", ColumnDescDef.CODE);

    /**
     * Stock-take mode: 1 default, 2 rough count.
     */
    public static final ColumnDesc LP_TYPE              = new ColumnDesc("盘点模式", ColumnDescDef.STAT, column -> {
            column.addMapValue(1, "默认");
            column.addMapValue(2, "粗盘");
    });

    /**
     * The latest outbound time is a DATE column.
     */
    public static final ColumnDesc MAX_TRX_DATE         = new ColumnDesc("最近出库时间", ColumnDescDef.DATE);

    /**
     * This holds the value for the attribute chosen in TSS_LP_OPT, for example a class letter when
     * the option is 1.
     */
    public static final ColumnDesc TSS_LP_VALUE         = new ColumnDesc("盘点物料属性值", ColumnDescDef.REMARK);

    /**
     * TS_TYPE has the same three codes as TSS_TYPE.
     */
    public static final ColumnDesc TS_TYPE              = new ColumnDesc("盘点单类型", ColumnDescDef.STAT, column -> {
	        column.addMapValue(1, "循环盘点");
	        column.addMapValue(2, "自定义盘点");
	        column.addMapValue(3, "散料盘点");
	});

    /**
     * Handling of uncounted material: 1 unknown, 2 record as loss, 3 record as no difference.
     */
    public static final ColumnDesc UN_TS_TYPE           = new ColumnDesc("未盘物料处理方式", ColumnDescDef.STAT, column -> {
	        column.addMapValue(1, "未知");
	        column.addMapValue(2, "盘亏");
	        column.addMapValue(3, "无差异");
	});

    /**
     * The start and end count numbers are QTY columns.
     */
    public static final ColumnDesc BOF_NUM              = new ColumnDesc("起点盘数", ColumnDescDef.QTY);
    public static final ColumnDesc EOF_NUM              = new ColumnDesc("终点盘数", ColumnDescDef.QTY);

    /**
     * Item counts (due, done, not done) are built on QTY rather than INT.
     */
    public static final ColumnDesc TS_ALL_ITEM          = new ColumnDesc("应盘总项", ColumnDescDef.QTY);
    public static final ColumnDesc TS_BE_ITEM           = new ColumnDesc("已盘总项", ColumnDescDef.QTY);
    public static final ColumnDesc TS_UN_ITEM           = new ColumnDesc("未盘总项", ColumnDescDef.QTY);

    /**
     * The due total, counted total and difference total are all QTY columns.
     */
    public static final ColumnDesc TS_ALL_SUM           = new ColumnDesc("应盘总数量", ColumnDescDef.QTY);
    public static final ColumnDesc TS_BE_SUM            = new ColumnDesc("已盘总数量", ColumnDescDef.QTY);
    public static final ColumnDesc DIFF_QTY_SUM         = new ColumnDesc("差异总数量", ColumnDescDef.QTY);

    /**
     * First-count fields: FACT_BY_NAME is labelled as a name but is built on the CODE base, the
     * same base as FACT_BY.
     */
    public static final ColumnDesc FACT_QTY             = new ColumnDesc("初盘数量", ColumnDescDef.QTY);
    public static final ColumnDesc FACT_BY              = new ColumnDesc("初盘人", ColumnDescDef.CODE);
    public static final ColumnDesc FACT_BY_NAME          = new ColumnDesc("初盘人名称", ColumnDescDef.CODE);
    public static final ColumnDesc FACT_DATE            = new ColumnDesc("初盘时间", ColumnDescDef.DATE);

    /**
     * The second count mirrors the first-count fields, including a name column on the CODE base.
     */
    public static final ColumnDesc SND_FACT_QTY         = new ColumnDesc("复盘数量", ColumnDescDef.QTY);
    public static final ColumnDesc SND_FACT_BY          = new ColumnDesc("复盘人", ColumnDescDef.CODE);
    public static final ColumnDesc SND_FACT_BY_NAME      = new ColumnDesc("复盘人名称", ColumnDescDef.CODE);
    public static final ColumnDesc SND_FACT_DATE        = new ColumnDesc("复盘时间", ColumnDescDef.DATE);

    /**
     * LPN count status: 0 uncounted, 1 counted.
     */
    public static final ColumnDesc TS_LPN_STAT          = new ColumnDesc("盘点状态", ColumnDescDef.STAT, column -> {
	        column.addMapValue(0, "未盘");
	        column.addMapValue(1, "已盘");
	});

    /**
     * Gain/loss type puts loss at 0 and gain at 1.
     */
    public static final ColumnDesc WMS_DIFF_TYPE        = new ColumnDesc("盈亏类型", ColumnDescDef.STAT, column -> {
	        column.addMapValue(0, "盘亏");
	        column.addMapValue(1, "盘盈");
	});

    /**
     * The three level descriptors share the label 物料级别, and each registers one code: A as 1, B as
     * 2, C as 3. A column built from WMS_LEV_A therefore has only code 1 mapped.
     */
    public static final ColumnDesc WMS_LEV_A            = new ColumnDesc("物料级别", ColumnDescDef.STAT,
            column -> column.addMapValue(1, "A"));
    public static final ColumnDesc WMS_LEV_B            = new ColumnDesc("物料级别", ColumnDescDef.STAT,
            column -> column.addMapValue(2, "B"));
    public static final ColumnDesc WMS_LEV_C            = new ColumnDesc("物料级别", ColumnDescDef.STAT,
            column -> column.addMapValue(3, "C"));

    /**
     * Counting method: 0 unknown, 1 default, 2 counting by number.
     */
    public static final ColumnDesc TS_LPN_MODEL         = new ColumnDesc("盘点方式", ColumnDescDef.STAT, column -> {
	        column.addMapValue(0, "未知");
	        column.addMapValue(1, "默认");
            column.addMapValue(2, "点盘数");
	});

    /**
     * The stock-take lock id is a CODE column.
     */
    public static final ColumnDesc TS_LOCK_ID           = new ColumnDesc("盘点锁定代码", ColumnDescDef.CODE);

    /**
     * Transfer group: the transfer order code and the source warehouse code.
     */
    public static final ColumnDesc ALLOT_CODE           = new ColumnDesc("调拨单编码", ColumnDescDef.CODE);
    public static final ColumnDesc SRC_STORE_CODE       = new ColumnDesc("源仓库编码", ColumnDescDef.CODE);
    /**
     * Transfer type: 1 good goods, 2 defective goods.
     */
    public static final ColumnDesc ALLOT_TYPE           = new ColumnDesc("调拨类型", ColumnDescDef.STAT, column -> {
	        column.addMapValue(1, "良品");
	        column.addMapValue(2, "不良品");
	});
    /**
     * Transfer status runs 1 not started, 2 in progress, 3 done, starting at 1 rather than 0.
     */
    public static final ColumnDesc ALLOT_STAT           = new ColumnDesc("调拨状态", ColumnDescDef.STAT, column -> {
	        column.addMapValue(1, "未开始");
	        column.addMapValue(2, "调拨中");
	        column.addMapValue(3, "已完成");
	});
    /**
     * The flag turns over-transfer on, and ALLOT_OF_KEY and ALLOT_OF_VALUE define how far it may
     * go.
     */
    public static final ColumnDesc IS_OF_ALLOT          = new ColumnDesc("允许超调拨", ColumnDescDef.BOOL);

    /**
     * The over-transfer key says how ALLOT_OF_VALUE is read: 1 as an LPN count, 2 as a quantity, 3
     * as a percentage, so key 3 with value 10 allows ten percent over.
     */
    public static final ColumnDesc ALLOT_OF_KEY         = new ColumnDesc("允许超调拨计数类型", ColumnDescDef.STAT, column -> {
	        column.addMapValue(0, "未知");
	        column.addMapValue(1, "LPN个数");
	        column.addMapValue(2, "数量");
	        column.addMapValue(3, "百分比");
	});

    /**
     * Because it is a QTY, this one column can hold an LPN count, a quantity or a percent,
     * depending on ALLOT_OF_KEY.
     */
    public static final ColumnDesc ALLOT_OF_VALUE       = new ColumnDesc("允许超调拨计数值", ColumnDescDef.QTY);

    /**
     * Posting method for non-LPN material: 1 on physical confirmation, 2 on audit.
     */
    public static final ColumnDesc UNLPN_MTRL_TRAN      = new ColumnDesc("非LPN物料过账方式", ColumnDescDef.STAT, column -> {
	        column.addMapValue(1, "实物确认");
	        column.addMapValue(2, "审核");
	});

    /**
     * The transfer start and end times are DATE columns.
     */
    public static final ColumnDesc ALLOT_SDATE          = new ColumnDesc("调拨开始时间", ColumnDescDef.DATE);
    public static final ColumnDesc ALLOT_EDATE          = new ColumnDesc("调拨结束时间", ColumnDescDef.DATE);

    /**
     * Transfer document status has only 1 created, 2 audited, 3 closed, with no submitted state,
     * unlike RO_AUDIT_STAT.
     */
    public static final ColumnDesc ALLOT_AUDIT_STAT     = new ColumnDesc("单据状态", ColumnDescDef.STAT, column -> {
	        column.addMapValue(1, "建单");
	        column.addMapValue(2, "审核");
	        column.addMapValue(3, "关闭");
	});

    /**
     * The person and time of an order's return are held as CODE and DATE columns.
     */
    public static final ColumnDesc UNAUDIT_BY           = new ColumnDesc("退单人", ColumnDescDef.CODE);
    public static final ColumnDesc UNAUDIT_DATE         = new ColumnDesc("退单时间", ColumnDescDef.DATE);

    /**
     * Generation type: 1 manual, 2 automatic.
     */
    public static final ColumnDesc ALLOT_SRC_TYPE       = new ColumnDesc("生成类型", ColumnDescDef.STAT, column -> {
	        column.addMapValue(1, "手动");
	        column.addMapValue(2, "自动");
	});

    /**
     * Transfer, completed and uncompleted quantities are separate QTY columns; none is derived
     * from the others here.
     */
    public static final ColumnDesc ALLOT_QTY            = new ColumnDesc("调拨数量", ColumnDescDef.QTY);
    public static final ColumnDesc CMP_QTY              = new ColumnDesc("已完成数量", ColumnDescDef.QTY);
    public static final ColumnDesc UNCMP_QTY            = new ColumnDesc("未完成数量", ColumnDescDef.QTY);

    /**
     * Exposure, constant-temperature and baking times are QTY columns measured in minutes, as
     * their labels state.
     */
    public static final ColumnDesc BTM                  = new ColumnDesc("暴露时间（分钟）", ColumnDescDef.QTY);
    public static final ColumnDesc HTM                  = new ColumnDesc("恒温时间（分钟）", ColumnDescDef.QTY);
    public static final ColumnDesc KTM                  = new ColumnDesc("烘烤时间（分钟）", ColumnDescDef.QTY);

    /**
     * The moisture-sensitive event time, handler and confirmed flag are DATE, CODE and BOOL
     * columns.
     */
    public static final ColumnDesc BTIME                = new ColumnDesc("时间", ColumnDescDef.DATE);
    public static final ColumnDesc MSD_OPT_BY           = new ColumnDesc("经手人", ColumnDescDef.CODE);
    public static final ColumnDesc IS_QC_CFM            = new ColumnDesc("已确认", ColumnDescDef.BOOL);

    /**
     * The quality confirmer and confirmation time are a CODE/DATE pair.
     */
    public static final ColumnDesc QC_CFM_BY            = new ColumnDesc("确认人", ColumnDescDef.CODE);
    public static final ColumnDesc QC_CFM_DATE          = new ColumnDesc("确认时间", ColumnDescDef.DATE);

    /**
     * The baking start time, baked duration, remaining duration and progress percent are all built
     * on the CODE base, so they share a column type with the code fields rather than DATE or QTY.
     */
    public static final ColumnDesc WMS_MSD_HK_BEGIN_HK_DATE = new ColumnDesc("开始烘烤时间", ColumnDescDef.CODE);
    public static final ColumnDesc WMS_MSD_HK_HK_TIMES      = new ColumnDesc("已烘烤时长", ColumnDescDef.CODE);
    public static final ColumnDesc WMS_MSD_HK_RE_TIMES      = new ColumnDesc("剩余烘烤时长", ColumnDescDef.CODE);
    public static final ColumnDesc WMS_MSD_HK_HK_RATE       = new ColumnDesc("烘烤进度（%）", ColumnDescDef.CODE);

    /**
     * The handler name and confirmer name columns are also built on CODE.
     */
    public static final ColumnDesc MSD_OPT_BY_NAME          = new ColumnDesc("经手人名称", ColumnDescDef.CODE);
    public static final ColumnDesc QC_CFM_BY_NAME           = new ColumnDesc("确认人名称", ColumnDescDef.CODE);

    /**
     * The process id keys each moisture-sensitive operation record.
     */
    public static final ColumnDesc MSD_PD_ID            = new ColumnDesc("过程代码", ColumnDescDef.CODE);
    /**
     * Moisture-sensitive operation: 1 unseal, 2 seal, 3 start baking, 4 baking done, 5 into
     * humidity cabinet, 6 out of cabinet, 7 reset exposure, 8 quality confirm, 9 cancel baking.
     */
    public static final ColumnDesc MSD_OPT_TYPE         = new ColumnDesc("操作类型", ColumnDescDef.STAT, column -> {
	        column.addMapValue(1, "拆封");
	        column.addMapValue(2, "封包");
	        column.addMapValue(3, "开始烘烤");
	        column.addMapValue(4, "烘烤完成");
	        column.addMapValue(5, "放入恒温恒湿箱");
	        column.addMapValue(6, "拿出恒温恒湿箱");
	        column.addMapValue(7, "暴露时间清零");
	        column.addMapValue(8, "品质确认");
	        column.addMapValue(9, "取消烘烤");
	});

    /**
     * Elapsed time in minutes and the oven code complete the baking record.
     */
    public static final ColumnDesc UTIME        = new ColumnDesc("用时（分钟）", ColumnDescDef.QTY);
    public static final ColumnDesc MSD_BX_CODE  = new ColumnDesc("烘烤箱编码", ColumnDescDef.CODE);

    /**
     * The use id, LPN id and event time open the usage-tracking group.
     */
    public static final ColumnDesc SRUSE_ID     = new ColumnDesc("使用代码", ColumnDescDef.CODE);
    public static final ColumnDesc LPN_ID       = new ColumnDesc("LPN代码", ColumnDescDef.CODE);
    public static final ColumnDesc SR_DATE      = new ColumnDesc("时间", ColumnDescDef.DATE);

    /**
     * Usage status, 0 to 11: original pack, warming start, warming end, stirring start, stirring
     * end, opened, viscosity test, issued, frozen, check, used up, returned.
     */
    public static final ColumnDesc SR_STAT      = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "原包装");
        column.addMapValue(1, "开始回温");
        column.addMapValue(2, "回温结束");
        column.addMapValue(3, "开始搅拌");
        column.addMapValue(4, "搅拌结束");
        column.addMapValue(5, "开封");
        column.addMapValue(6, "粘力测试");
        column.addMapValue(7, "领用");
        column.addMapValue(8, "冷冻");
        column.addMapValue(9, "校验");
        column.addMapValue(10, "用毕");
        column.addMapValue(11, "归还");
    });

    /**
     * SR_DPART has the same label, elapsed time in minutes, as UTIME, as a separate descriptor.
     */
    public static final ColumnDesc SR_SDATE = new ColumnDesc("开始时间", ColumnDescDef.DATE);
    public static final ColumnDesc SR_EDATE = new ColumnDesc("结束时间", ColumnDescDef.DATE);
    public static final ColumnDesc SR_DPART = new ColumnDesc("用时（分钟）", ColumnDescDef.QTY);

    /**
     * The viscosity value is a QTY, and the warm-up count is an INT that counts completed
     * warm-ups.
     */
    public static final ColumnDesc VI_VALUE = new ColumnDesc("粘力值", ColumnDescDef.QTY);
    public static final ColumnDesc HW_NUMS  = new ColumnDesc("已回温次数", ColumnDescDef.INT);

    /**
     * The opening start is a DATE, and the total open duration in minutes is an INT, not a QTY
     * like other minute fields.
     */
    public static final ColumnDesc OPEN_SDATE   = new ColumnDesc("开封开始时间", ColumnDescDef.DATE);
    public static final ColumnDesc OPEN_DPARTS  = new ColumnDesc("总开封时长（分钟）", ColumnDescDef.INT);
    /**
     * The scheduled warm-up id is a CODE column.
     */
    public static final ColumnDesc SR_TIMER_ID  = new ColumnDesc("定时回温代码", ColumnDescDef.CODE);

    /**
     * Scheduled warm-up status: 1 waiting, 2 warmed automatically.
     */
    public static final ColumnDesc HW_STAT = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
            column.addMapValue(1, "等待回温");
            column.addMapValue(2, "已自动回温");
    });

    /**
     * The planned warm-up start is a DATE column.
     */
    public static final ColumnDesc HW_PRE_DATE  = new ColumnDesc("预定开始回温时间", ColumnDescDef.DATE);

    /**
     * Reservation, excluded-from-analysis and in-transit ids are CODE columns.
     */
    public static final ColumnDesc HOLD_ID      = new ColumnDesc("预留库存代码", ColumnDescDef.CODE);
    public static final ColumnDesc HOLD_QTY     = new ColumnDesc("预留数量", ColumnDescDef.QTY);
    public static final ColumnDesc REMOVE_ID    = new ColumnDesc("不参与分析代码", ColumnDescDef.CODE);
    public static final ColumnDesc WAY_ID       = new ColumnDesc("在途代码", ColumnDescDef.CODE);
    /**
     * The received flag is a BOOL, and PDH_DATA has the same label as PDH_DATE further down.
     */
    public static final ColumnDesc IS_RO_RCV    = new ColumnDesc("已收料", ColumnDescDef.BOOL);
    public static final ColumnDesc PDH_DATA     = new ColumnDesc("预计到货日期", ColumnDescDef.DATE);
    /**
     * The third-party stock id and its quantity are a CODE/QTY pair.
     */
    public static final ColumnDesc THREE_ID     = new ColumnDesc("第三方库存代码", ColumnDescDef.CODE);
    public static final ColumnDesc THREE_QTY    = new ColumnDesc("库存数量", ColumnDescDef.QTY);

    /**
     * Kit-completeness analysis group: the analysis code and the analyst are CODE columns.
     */
    public static final ColumnDesc ANALY_CODE  	= new ColumnDesc("齐套分析编码", ColumnDescDef.CODE);
    public static final ColumnDesc ANALY_USER  	= new ColumnDesc("分析人", ColumnDescDef.CODE);
    /**
     * Analysis status: 1 analysing, 2 done.
     */
    public static final ColumnDesc ANALY_STAT   = new ColumnDesc("分析状态", ColumnDescDef.STAT, column -> {
	        column.addMapValue(1, "分析中");
	        column.addMapValue(2, "分析完成");
	});
    /**
     * Each completeness condition code adds one more source to the one before: 1 in stock, 2 adds
     * online remainder, 3 adds pending stock-in, 4 adds in-transit.
     */
    public static final ColumnDesc MTRLFULL_COND        = new ColumnDesc("齐套条件", ColumnDescDef.STAT, column -> {
	        column.addMapValue(1, "在库");
	        column.addMapValue(2, "在库 + 在线剩余");
	        column.addMapValue(3, "在库 + 在线剩余 + 待入库");
	        column.addMapValue(4, "在库 + 在线剩余 + 待入库 + 在途");
	});

    /**
     * The pre-completeness condition uses the same four cumulative codes as MTRLFULL_COND.
     */
    public static final ColumnDesc PREFULL_COND         = new ColumnDesc("预齐套条件", ColumnDescDef.STAT, column -> {
	        column.addMapValue(1, "在库");
	        column.addMapValue(2, "在库 + 在线剩余");
	        column.addMapValue(3, "在库 + 在线剩余 + 待入库");
	        column.addMapValue(4, "在库 + 在线剩余 + 待入库 + 在途");
	});

    /**
     * Third-party stock joins the analysis only when this is 1; 0 keeps it out.
     */
    public static final ColumnDesc THREE_FLAG          = new ColumnDesc("第三方系统库存参与齐套分析", ColumnDescDef.STAT,
		    column -> {
			column.addMapValue(0, "不参与");
	        column.addMapValue(1, "参与");
	});

    public static final ColumnDesc ANALY_BDATE 			= new ColumnDesc("分析开始时间", ColumnDescDef.DATE);
    public static final ColumnDesc ANALY_EDATE 			= new ColumnDesc("分析结束时间", ColumnDescDef.DATE);
    /**
     * Warehouse codes are held in one STR_MAX column, so several codes can sit in a single value.
     */
    public static final ColumnDesc STORE_CODESTR        = new ColumnDesc("仓库编码", ColumnDescDef.STR_MAX);
    /**
     * The analysis order is built on STAT with no callback, so this descriptor registers no code
     * labels.
     */
    public static final ColumnDesc ANALY_SEQ            = new ColumnDesc("分析顺序", ColumnDescDef.STAT);
    public static final ColumnDesc ANALY_REF_CODE       = new ColumnDesc("关联编码", ColumnDescDef.CODE);
    /**
     * Reference type: 0 work order, 1 production outbound order, 2 master plan.
     */
    public static final ColumnDesc ANALY_REF_TYPE       = new ColumnDesc("类型", ColumnDescDef.STAT, column -> {
	        column.addMapValue(0, "工单");
	        column.addMapValue(1, "生产出库单");
	        column.addMapValue(2, "主计划");
	});

    /**
     * The prepared quantity and current demand are QTY columns.
     */
    public static final ColumnDesc CMP_MPQTY            = new ColumnDesc("已备料数量", ColumnDescDef.QTY);
    public static final ColumnDesc CUR_TN_QTY           = new ColumnDesc("当前需求数量", ColumnDescDef.QTY);
    /**
     * The labels of AB_STOCK_QTY, STOCK_FULL_QTY and STOCK_UNFULL_QTY begin with a space
     * character, which is part of the label text.
     */
    public static final ColumnDesc AB_STOCK_QTY         = new ColumnDesc(" 在库当前可用数量", ColumnDescDef.QTY);

    public static final ColumnDesc STOCK_FULL_QTY       = new ColumnDesc(" 在库满足数量", ColumnDescDef.QTY);
    public static final ColumnDesc STOCK_UNFULL_QTY     = new ColumnDesc(" 在库不满足数量", ColumnDescDef.QTY);
    /**
     * Online remainder columns: available, covered and uncovered quantities, matching the in-stock
     * triple above.
     */
    public static final ColumnDesc AB_ONLINE_QTY        = new ColumnDesc("在线剩余可用数量", ColumnDescDef.QTY);
    public static final ColumnDesc ONLINE_FULL_QTY      = new ColumnDesc("在线剩余满足数量", ColumnDescDef.QTY);
    public static final ColumnDesc ONLINE_UNFULL_QTY    = new ColumnDesc("在线剩余不满足数量", ColumnDescDef.QTY);

    /**
     * The pending stock-in source has the same available/covered/uncovered triple.
     */
    public static final ColumnDesc AB_PREIN_QTY         = new ColumnDesc("待入库可用数量", ColumnDescDef.QTY);
    public static final ColumnDesc PREIN_FULL_QTY       = new ColumnDesc("待入库满足数量", ColumnDescDef.QTY);
    public static final ColumnDesc PREIN_UNFULL_QTY     = new ColumnDesc("待入库不满足数量", ColumnDescDef.QTY);

    /**
     * The in-transit source completes the four sources named in MTRLFULL_COND.
     */
    public static final ColumnDesc AB_WAY_QTY           = new ColumnDesc("在途可用数量", ColumnDescDef.QTY);
    public static final ColumnDesc WAY_FULL_QTY         = new ColumnDesc("在途满足数量", ColumnDescDef.QTY);
    public static final ColumnDesc WAY_UNFULL_QTY       = new ColumnDesc("在途不满足数量", ColumnDescDef.QTY);

    /**
     * Remaining available, completeness material and completeness shortage quantities, plus the
     * pre-completeness shortage.
     */
    public static final ColumnDesc MTRLFULL_DE_QTY      = new ColumnDesc("齐套累计剩余可用数量", ColumnDescDef.QTY);
    public static final ColumnDesc MTRLFULL_MQTY        = new ColumnDesc("齐套物料数量", ColumnDescDef.QTY);
    public static final ColumnDesc MTRLFULL_LESS_QTY    = new ColumnDesc("齐套欠料数量", ColumnDescDef.QTY);
    public static final ColumnDesc PREFULL_LESS_QTY     = new ColumnDesc("预齐套欠料数量", ColumnDescDef.QTY);

    /**
     * Online available quantity before and after analysis is a QTY pair.
     */
    public static final ColumnDesc OB_M_QTY             = new ColumnDesc("分析前在线可用数量", ColumnDescDef.QTY);
    public static final ColumnDesc OE_M_QTY             = new ColumnDesc("分析后在线可用数量", ColumnDescDef.QTY);

    /**
     * Online status: 1 prepared, 2 to be returned, 3 to be transferred.
     */
    public static final ColumnDesc OL_STAT              = new ColumnDesc("在线状态", ColumnDescDef.STAT, column ->  {
		column.addMapValue(1, "备料");
	    column.addMapValue(2, "待退");
	    column.addMapValue(3, "待转");
	});

    /**
     * Stock and pending stock-in available quantities before and after analysis form two further
     * before/after pairs.
     */
    public static final ColumnDesc SB_M_QTY             = new ColumnDesc("分析前库存可用数量", ColumnDescDef.QTY);
    public static final ColumnDesc SE_M_QTY             = new ColumnDesc("分析后库存可用数量", ColumnDescDef.QTY);
    public static final ColumnDesc PB_M_QTY             = new ColumnDesc("分析前待入库可用数量", ColumnDescDef.QTY);
    public static final ColumnDesc PE_M_QTY             = new ColumnDesc("分析后待入库可用数量", ColumnDescDef.QTY);

    /**
     * Demand date, demand quantity and true demand quantity; ANALY_TN_QTY shares its label with
     * NEED_QTY.
     */
    public static final ColumnDesc TN_DATE              = new ColumnDesc("需求日期", ColumnDescDef.DATE);
    public static final ColumnDesc ANALY_TN_QTY         = new ColumnDesc("需求数量", ColumnDescDef.QTY);
    public static final ColumnDesc TRUE_TN_QTY          = new ColumnDesc("真实需求数量", ColumnDescDef.QTY);

    /**
     * FULL_QTY has the same label as MTRLFULL_MQTY; DE_QTY and PDH_DATE follow as QTY and DATE
     * columns.
     */
    public static final ColumnDesc FULL_QTY             = new ColumnDesc("齐套物料数量", ColumnDescDef.QTY);
    public static final ColumnDesc DE_QTY               = new ColumnDesc("剩余可用数量", ColumnDescDef.QTY);
    public static final ColumnDesc PDH_DATE             = new ColumnDesc("预计到货日期", ColumnDescDef.DATE);

    /**
     * Material available quantity before and after analysis.
     */
    public static final ColumnDesc WB_M_QTY             = new ColumnDesc("分析前物料可用数量", ColumnDescDef.QTY);
    public static final ColumnDesc WE_M_QTY             = new ColumnDesc("分析后物料可用数量", ColumnDescDef.QTY);

    /**
     * Allocation group: the allocator is a CODE column.
     */
    public static final ColumnDesc ALLOC_USER           = new ColumnDesc("分配人", ColumnDescDef.CODE);
    /**
     * Allocation status: 1 allocating, 2 done.
     */
    public static final ColumnDesc ALLOC_STAT           = new ColumnDesc("分配状态", ColumnDescDef.STAT, column ->  {
	        column.addMapValue(1, "分配中");
	        column.addMapValue(2, "分配完成");
	});
    /**
     * Allocation start and end are DATE columns, and the allocation order is an INT.
     */
    public static final ColumnDesc ALLOC_BDATE          = new ColumnDesc("分配开始时间", ColumnDescDef.DATE);
    public static final ColumnDesc ALLOC_EDATE          = new ColumnDesc("分配结束时间", ColumnDescDef.DATE);
    public static final ColumnDesc ALLOC_SEQ            = new ColumnDesc("分配顺序", ColumnDescDef.INT);
    /**
     * Pre-allocation demand, main/substitute demand, available stock, total and usable quantities,
     * and the remainder after allocation, all QTY.
     */
    public static final ColumnDesc TN_QTY_OLD           = new ColumnDesc("分配前实际需求数量", ColumnDescDef.QTY);
    public static final ColumnDesc TN_QTY_S_OLD         = new ColumnDesc("分配前主替料实际需求数量", ColumnDescDef.QTY);
    public static final ColumnDesc AB_M_QTY             = new ColumnDesc("分配前可用库存数量", ColumnDescDef.QTY);
    public static final ColumnDesc TT_AB_QTY            = new ColumnDesc("分配前物料总数量", ColumnDescDef.QTY);
    public static final ColumnDesc VALID_AB_QTY         = new ColumnDesc("分配前物料可用数量", ColumnDescDef.QTY);
    public static final ColumnDesc REM_AE_QTY           = new ColumnDesc("分配后物料剩余数量", ColumnDescDef.QTY);
    /**
     * The picker-assignment id and the picker are CODE columns.
     */
    public static final ColumnDesc PTASK_EMP_ID         = new ColumnDesc("拣货人员分配代码", ColumnDescDef.CODE);
    public static final ColumnDesc PTASK_BY             = new ColumnDesc("拣货人", ColumnDescDef.CODE);
    /**
     * The wave code is a CODE column.
     */
    public static final ColumnDesc WAVE_CODE            = new ColumnDesc("波次编码", ColumnDescDef.CODE);

    /**
     * Wave status: 0 no picking task yet, 1 picking task generated.
     */
    public static final ColumnDesc WAVE_STAT            = new ColumnDesc("波次状态", ColumnDescDef.STAT,
		    column -> {
        column.addMapValue(0, "未生成拣货任务");
	    column.addMapValue(1, "已生成拣货任务");
	});

    /**
     * Material similarity is a QTY holding a percent, per its label.
     */
    public static final ColumnDesc SIMILAR_RATE         = new ColumnDesc("物料相似度（%）", ColumnDescDef.QTY);

    /**
     * Picking status: 0 not started, 1 picking, 2 done.
     */
    public static final ColumnDesc PICK_STAT            = new ColumnDesc("拣货状态", ColumnDescDef.STAT, column ->  {
	        column.addMapValue(0, "未开始");
	        column.addMapValue(1, "拣货中");
	        column.addMapValue(2, "已完成");
	});

    /**
     * Who started and finished picking, and when, as CODE/DATE pairs.
     */
    public static final ColumnDesc PICK_BOF_BY          = new ColumnDesc("拣货开始人", ColumnDescDef.CODE);
    public static final ColumnDesc PICK_BOF_DATE        = new ColumnDesc("拣货开始时间", ColumnDescDef.DATE);
    public static final ColumnDesc PICK_CMP_BY          = new ColumnDesc("拣货完成人", ColumnDescDef.CODE);
    public static final ColumnDesc PICK_CMP_DATE        = new ColumnDesc("拣货完成时间", ColumnDescDef.DATE);

    /**
     * Outbound sorting status uses the same 0/1/2 shape as PICK_STAT.
     */
    public static final ColumnDesc OUT_PICK_STAT        = new ColumnDesc("出库拣选状态", ColumnDescDef.STAT, column ->  {
	        column.addMapValue(0, "未开始");
	        column.addMapValue(1, "拣选中");
	        column.addMapValue(2, "已完成");
	});

    /**
     * Start and finish of outbound sorting as two CODE/DATE pairs.
     */
    public static final ColumnDesc OUT_PICK_BOF_BY          = new ColumnDesc("出库拣选开始人", ColumnDescDef.CODE);
    public static final ColumnDesc OUT_PICK_BOF_DATE        = new ColumnDesc("出库拣选开始时间", ColumnDescDef.DATE);
    public static final ColumnDesc OUT_PICK_CMP_BY          = new ColumnDesc("出库拣选完成人", ColumnDescDef.CODE);
    public static final ColumnDesc OUT_PICK_CMP_DATE        = new ColumnDesc("出库拣选完成时间", ColumnDescDef.DATE);

    /**
     * Picking method: 1 sort while picking, 2 pick first and sort after.
     */
    public static final ColumnDesc PICK_CLASS               = new ColumnDesc("拣货方式", ColumnDescDef.STAT, column ->  {
	        column.addMapValue(1, "边拣边分");
	        column.addMapValue(2, "先拣后分");
	});

    /**
     * REF_CODE has the same label as ANALY_REF_CODE.
     */
    public static final ColumnDesc REF_CODE             = new ColumnDesc("关联编码", ColumnDescDef.CODE);

    /**
     * Wave document type: the labels shared with PMN_TYPE keep the same codes (1 to 6 and 11),
     * while 7 repair issue, 9 production top-up and 10 work order are added and 8 is left
     * unmapped.
     */
    public static final ColumnDesc WAVE_REF_TYPE        = new ColumnDesc("单据类型", ColumnDescDef.STAT, column -> {
	        column.addMapValue(1, "生产出库单");
	        column.addMapValue(2, "其它出库单");
	        column.addMapValue(3, "不良品出库单");
	        column.addMapValue(4, "供应商退货单");
	        column.addMapValue(5, "报废申请单");
	        column.addMapValue(6, "自定义出库单");
	        column.addMapValue(7, "维修领料单");
	        column.addMapValue(9, "生产补料单");
	        column.addMapValue(10, "工单");
	        column.addMapValue(11, "产品出货单");
	});

    /**
     * The wave picker id is a CODE column.
     */
    public static final ColumnDesc WMS_WAVE_EMP_ID = new ColumnDesc("波次拣货人员代码", ColumnDescDef.CODE);

    /**
     * Application group: the application code is a CODE column.
     */
    public static final ColumnDesc WMS_AUX_CODE         = new ColumnDesc("申请单编码", ColumnDescDef.CODE);
    /**
     * Application type: 1 defective return, 2 repair issue, 3 production top-up.
     */
    public static final ColumnDesc AUX_TYPE             = new ColumnDesc("申请单类型", ColumnDescDef.STAT, column ->  {
	        column.addMapValue(1, "不良品退料");
	        column.addMapValue(2, "维修领料");
	        column.addMapValue(3, "生产补料");
	});

    /**
     * Application status adds warehouse steps between audited (2) and closed (5): 3 awaiting
     * warehouse confirmation, 4 warehouse confirming.
     */
    public static final ColumnDesc AUX_STAT             = new ColumnDesc("单据状态", ColumnDescDef.STAT, column ->  {
	        column.addMapValue(0, "制单中");
	        column.addMapValue(1, "已提交");
	        column.addMapValue(2, "已审核");
	        column.addMapValue(3, "待仓库确认");
	        column.addMapValue(4, "仓库确认中");

	        column.addMapValue(5, "已关闭");
	});

    /**
     * Handover mode: 0 off, 1 production-to-warehouse handover.
     */
    public static final ColumnDesc HANDOVER_TYPE        = new ColumnDesc("交接方式", ColumnDescDef.STAT, column ->  {
	        column.addMapValue(0, "不启用交接");
	        column.addMapValue(1, "生产与仓库交接");
	});

    /**
     * The document date and the stock quantity are DATE and QTY columns.
     */
    public static final ColumnDesc REF_MN_DATE          = new ColumnDesc("单据日期", ColumnDescDef.DATE);
    public static final ColumnDesc STOCK_QTY            = new ColumnDesc("库存数量", ColumnDescDef.QTY);

    /**
     * Warehouse confirmation is stored as a person code, a time and a BOOL flag.
     */
    public static final ColumnDesc IN_STOCK_BY          = new ColumnDesc("仓库确认人", ColumnDescDef.CODE);
    public static final ColumnDesc IN_STOCK_DATE        = new ColumnDesc("仓库确认时间", ColumnDescDef.DATE);
    public static final ColumnDesc IN_STOCK_CHK         = new ColumnDesc("仓库已确认", ColumnDescDef.BOOL);

    /**
     * AUDIT_QTY shares the label 数量 with LPN_QTY and BRW_QTY.
     */
    public static final ColumnDesc AUDIT_QTY            = new ColumnDesc("数量", ColumnDescDef.QTY);

    /**
     * Low-level alarm group: the manual alarm id, alarm id and demand quantity.
     */
    public static final ColumnDesc HAND_ALARM_ID        = new ColumnDesc("手动低位预警代码", ColumnDescDef.CODE);
    public static final ColumnDesc ALARM_LOG_ID         = new ColumnDesc("预警代码", ColumnDescDef.CODE);
    public static final ColumnDesc NEED_QTY             = new ColumnDesc("需求数量", ColumnDescDef.QTY);
    /**
     * The total prepared quantity, remaining producible quantity, remaining producible time and
     * remaining quantity are all QTY columns.
     */
    public static final ColumnDesc MP_QTY_ALL           = new ColumnDesc("备料总数量", ColumnDescDef.QTY);
    public static final ColumnDesc REMAIN_BOARD         = new ColumnDesc("剩余可生产数量", ColumnDescDef.QTY);
    public static final ColumnDesc REMAIN_DPART         = new ColumnDesc("剩余可生产时间", ColumnDescDef.QTY);
    public static final ColumnDesc REMAIN_QTY_S         = new ColumnDesc("剩余数量", ColumnDescDef.QTY);

    /**
     * Alarm state: 0 raised, 1 cleared.
     */
    public static final ColumnDesc ALARM_LOG_STAT       = new ColumnDesc("预警状态", ColumnDescDef.STAT, column ->  {
	        column.addMapValue(0, "预警产生");
	        column.addMapValue(1, "预警解除");
	});

    /**
     * Raise and clear times; the simple analysis id is a CODE column.
     */
    public static final ColumnDesc ALARM_BDATE          = new ColumnDesc("预警产生时间", ColumnDescDef.DATE);
    public static final ColumnDesc ALARM_EDATE          = new ColumnDesc("预警解除时间", ColumnDescDef.DATE);
    public static final ColumnDesc SIMPLE_ANALY_ID      = new ColumnDesc("分析单据代码", ColumnDescDef.CODE);
    /**
     * Special-class skip: 0 none, 1 PCB, 2 auxiliary material, and 3 covers both.
     */
    public static final ColumnDesc SKIP_MTRL_SPCL       = new ColumnDesc("忽略特殊分类", ColumnDescDef.STAT, column ->  {
    column.addMapValue(0, "不忽略");
    column.addMapValue(1, "PCB");
    column.addMapValue(2, "辅材");
    column.addMapValue(3, "PCB+辅材");
});

    /**
     * Borrowing group: the borrow code and the reason code.
     */
    public static final ColumnDesc BRW_CODE             = new ColumnDesc("借用编码", ColumnDescDef.CODE);
    public static final ColumnDesc BRW_REASON_CODE      = new ColumnDesc("借用原因编码", ColumnDescDef.CODE);

    /**
     * Borrow document status uses the same four codes as RO_AUDIT_STAT, from 0 draft to 3 closed.
     */
    public static final ColumnDesc BRW_AUDIT_STAT       = new ColumnDesc("单据状态", ColumnDescDef.STAT, column ->  {
	        column.addMapValue(0, "制单中");
	        column.addMapValue(1, "已提交");
	        column.addMapValue(2, "已审核");
	        column.addMapValue(3, "已关闭");
	});

    /**
     * Borrow outbound status: 0 none, 1 partly issued, 2 fully issued.
     */
    public static final ColumnDesc BRW_OUT_STAT         = new ColumnDesc("出库状态", ColumnDescDef.STAT, column ->  {
	        column.addMapValue(0, "未出库");
	        column.addMapValue(1, "部分出库");
	        column.addMapValue(2, "出库完成");
	});

    /**
     * Return status: 0 unknown, 1 not returned, 2 returning, 3 fully returned.
     */
    public static final ColumnDesc BRW_IN_STAT          = new ColumnDesc("归还状态", ColumnDescDef.STAT, column ->  {
	        column.addMapValue(0, "未知");
	        column.addMapValue(1, "未归还");
	        column.addMapValue(2, "归还中");
	        column.addMapValue(3, "归还完成");
	});

    /**
     * Borrow, unborrowed, borrowed and returned quantities are separate QTY columns.
     */
    public static final ColumnDesc BRW_QTY              = new ColumnDesc("数量", ColumnDescDef.QTY);
    public static final ColumnDesc BRW_UNCMP_QTY        = new ColumnDesc("未借用数量", ColumnDescDef.QTY);
    public static final ColumnDesc BRW_CMP_QTY          = new ColumnDesc("已借用数量", ColumnDescDef.QTY);
    public static final ColumnDesc BRW_BACK_QTY         = new ColumnDesc("已归还数量", ColumnDescDef.QTY);

    /**
     * Borrowed LPN status: 0 borrowed, 1 returned.
     */
    public static final ColumnDesc BRW_LPN_STAT         = new ColumnDesc("状态", ColumnDescDef.STAT, column ->  {
	        column.addMapValue(0, "借用");
	        column.addMapValue(1, "归还");
	});

    /**
     * The outbound location, returner and return time are CODE, CODE and DATE columns.
     */
    public static final ColumnDesc OUT_STORELOC_CODE    = new ColumnDesc("出库储位编码", ColumnDescDef.CODE);
    public static final ColumnDesc BRW_BACK_BY          = new ColumnDesc("归还人", ColumnDescDef.CODE);
    public static final ColumnDesc BRW_BACK_DATE        = new ColumnDesc("归还时间", ColumnDescDef.DATE);

    /**
     * Material conversion group: the conversion order code.
     */
    public static final ColumnDesc MTRL_CHANGE_CODE     = new ColumnDesc("转换单编码", ColumnDescDef.CODE);
    /**
     * Conversion type: 1 one-to-one, 2 many-to-one.
     */
    public static final ColumnDesc CHANGE_TYPE          = new ColumnDesc("转换类型", ColumnDescDef.STAT, column -> {
	        column.addMapValue(1, "一转一");
	        column.addMapValue(2, "多转一");
	});

    /**
     * Conversion status: 1 not converted, 2 converting, 3 done.
     */
    public static final ColumnDesc MTRL_CHANGE_STAT     = new ColumnDesc("转换状态", ColumnDescDef.STAT, column -> {
	        column.addMapValue(1, "未转换");
	        column.addMapValue(2, "转换中");
	        column.addMapValue(3, "已完成");
	});

    /**
     * This status puts submitted at code 4, after closed (3), so ordering by code does not follow
     * the workflow; DISASSY_AUDIT_STAT uses the same numbering.
     */
    public static final ColumnDesc WMS_AUDIT_STAT       = new ColumnDesc("单据状态", ColumnDescDef.STAT,
		    column -> {
        column.addMapValue(1, "制单中");
	    column.addMapValue(2, "已审核");
	    column.addMapValue(3, "已关闭");
	    column.addMapValue(4, "已提交");
	});

    /**
     * Group number is an INT; the conversion side is 1 for the material before conversion and 2
     * for the material after.
     */
    public static final ColumnDesc GROUP_NO             = new ColumnDesc("分组", ColumnDescDef.INT);
    public static final ColumnDesc MTRL_CHANGE_TYPE     = new ColumnDesc("物料转换类型", ColumnDescDef.STAT,
		    column -> {
        column.addMapValue(1, "转换前物料");
	    column.addMapValue(2, "转换后物料");
	});
    /**
     * The conversion quantity is a QTY column.
     */
    public static final ColumnDesc CHANGE_QTY           = new ColumnDesc("转换数量", ColumnDescDef.QTY);

    /**
     * The casting furnace number and forging lot number are CODE columns.
     */
    public static final ColumnDesc CAST_NO              = new ColumnDesc("铸造炉号", ColumnDescDef.CODE);
    public static final ColumnDesc FRGD_LOTNO           = new ColumnDesc("锻造批号", ColumnDescDef.CODE);

    /**
     * LPN conversion status: 0 not converted, 1 converted.
     */
    public static final ColumnDesc LPN_CHANGE_STAT      = new ColumnDesc("LPN转换状态", ColumnDescDef.STAT, column -> {
	        column.addMapValue(0, "未转换");
	        column.addMapValue(1, "已转换");
	});

    /**
     * Disassembly group: the disassembly order code.
     */
    public static final ColumnDesc DISASSY_CODE         = new ColumnDesc("拆卸单编码", ColumnDescDef.CODE);

    /**
     * Same codes as WMS_AUDIT_STAT, with submitted at 4.
     */
    public static final ColumnDesc DISASSY_AUDIT_STAT   = new ColumnDesc("单据状态", ColumnDescDef.STAT,
		    column -> {
        column.addMapValue(1, "制单中");
	    column.addMapValue(2, "已审核");
	    column.addMapValue(3, "已关闭");
	    column.addMapValue(4, "已提交");
	});

    /**
     * Disassembly status runs 1 to 5: not started, in progress, done, confirmed, inspection sent.
     */
    public static final ColumnDesc DISASSY_STAT         = new ColumnDesc("拆卸状态", ColumnDescDef.STAT,
		    column -> {
        column.addMapValue(1, "未拆卸");
	    column.addMapValue(2, "拆卸中");
	    column.addMapValue(3, "拆卸完成");
	    column.addMapValue(4, "确认完成");
	    column.addMapValue(5, "送检完成");
	});
    /**
     * The disassembly quantity and the needs-inspection flag are QTY and BOOL columns.
     */
    public static final ColumnDesc DISASSY_QTY          = new ColumnDesc("拆卸数量", ColumnDescDef.QTY);
    public static final ColumnDesc NEED_QC              = new ColumnDesc("需检验", ColumnDescDef.BOOL);
    /**
     * Product and material LPN ids for disassembly, with a BOOL recording whether material has
     * been generated.
     */
    public static final ColumnDesc DISASSY_PROD_LPN_ID  = new ColumnDesc("拆卸产品LPN代码", ColumnDescDef.CODE);
    public static final ColumnDesc IS_CREATED_MTRL      = new ColumnDesc("已生成物料", ColumnDescDef.BOOL);
    public static final ColumnDesc DISASSY_MTRL_LPN_ID  = new ColumnDesc("拆卸物料LPN代码", ColumnDescDef.CODE);
    /**
     * Print status puts unknown at 1, then 2 not printed, 3 printed.
     */
    public static final ColumnDesc PRINT_STAT           = new ColumnDesc("打印状态", ColumnDescDef.STAT,
		    column -> {
        column.addMapValue(1, "未知");
	    column.addMapValue(2, "未打印");
	    column.addMapValue(3, "已打印");
	});
    /**
     * Inspection status: 1 exempt, 2 not sent, 3 sent, 4 inspected.
     */
    public static final ColumnDesc SEND_QC_STAT         = new ColumnDesc("送检状态", ColumnDescDef.STAT,
		    column -> {
        column.addMapValue(1, "免检");
	    column.addMapValue(2, "未送检");
	    column.addMapValue(3, "已送检");
	    column.addMapValue(4, "已检验");
	});
    /**
     * IS_SURE has the same label as IS_QC_CFM.
     */
    public static final ColumnDesc IS_SURE              = new ColumnDesc("已确认", ColumnDescDef.BOOL);

    /**
     * The customer label binding id and the customer label code are both CODE columns.
     */
    public static final ColumnDesc CUSTLBBIND_ID        = new ColumnDesc("客户标签绑定代码", ColumnDescDef.CODE);
    public static final ColumnDesc CUST_LB_CODE         = new ColumnDesc("客户标签编码", ColumnDescDef.CODE);

}
