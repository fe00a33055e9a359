package com.renvevex.ims.bs.util;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 【基础】通用描述定义<br>
 */
public interface BsColumnDescDef extends CoreColumnDescDef {
    /**
     * Interface fields are implicitly public, static and final. A constant declared here hides any
     * same-named one inherited from CoreColumnDescDef. Comparison dimensions use codes 0 to 25
     * with no gaps. Each entry is identified by the integer code it is given, not by its position
     * in the list.
     */
    ColumnDesc COMPARE_FIELDS = new ColumnDesc("对比维度", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "组织编码");
        column.addMapValue(1, "LPN");
        column.addMapValue(2, "物料编码");
        column.addMapValue(3, "质量状态");
        column.addMapValue(4, "仓库编码");
        column.addMapValue(5, "采购单编码");
        column.addMapValue(6, "ASN");
        column.addMapValue(7, "储位编码");
        column.addMapValue(8, "供应商编码");
        column.addMapValue(9, "供应商物料编码");
        column.addMapValue(10, "生产批次");
        column.addMapValue(11, "ERP批次");
        column.addMapValue(12, "D/C");
        column.addMapValue(13, "生产日期");
        column.addMapValue(14, "制造商编码");
        column.addMapValue(15, "制造商物料编码");
        column.addMapValue(16, "客户编码");
        column.addMapValue(17, "客户物料编码");
        column.addMapValue(18, "已报废");
        column.addMapValue(19, "入库确认单编码");
        column.addMapValue(20, "外层LPN");
        column.addMapValue(21, "红牌");
        column.addMapValue(22, "SKU编码");
        column.addMapValue(23, "国家地区编码");
        column.addMapValue(24, "备注");
        column.addMapValue(25, "客退编码");
    });


    ColumnDesc WMS_IMS_QTY = new ColumnDesc("IMS库存数量", ColumnDescDef.QTY);
    ColumnDesc WMS_QUEUE_QTY = new ColumnDesc("队列数量", ColumnDescDef.QTY);
    ColumnDesc WMS_THIRD_QTY = new ColumnDesc("第三方库存数量", ColumnDescDef.QTY);
    ColumnDesc WMS_DIFF_QTY = new ColumnDesc("差异数量", ColumnDescDef.QTY);
    ColumnDesc REF_LOCK_CODE = new ColumnDesc("锁定关联单号", ColumnDescDef.CODE);


    ColumnDesc BS_LPN_STOCK_LPN_OK_QTY = new ColumnDesc("良品数量", ColumnDescDef.QTY);
    ColumnDesc BS_LPN_STOCK_LPN_NG_QTY = new ColumnDesc("不良品数量", ColumnDescDef.QTY);
    ColumnDesc BS_LPN_STOCK_LPN_UNDEFIND_QTY = new ColumnDesc("未知数量", ColumnDescDef.QTY);

    /**
     * 【基础】超期状态列对象定义
     */
    ColumnDesc QC_EXCEED_STAT = new ColumnDesc("超期状态", ColumnDescDef.STAT, column -> {
        // Codes start at 1, so 0 has no label in this status.
        column.addMapValue(1, "已超期");
        column.addMapValue(2, "预超期");
        column.addMapValue(3, "正常");
        column.addMapValue(4, "待报废");
    });
    ColumnDesc LAST_RT_DATE = new ColumnDesc("最近退料时间", ColumnDescDef.DATE);
    ColumnDesc WMS_LAST_INDATE = new ColumnDesc("最近入库时间", ColumnDescDef.DATE);
    ColumnDesc WMS_STORE_AGE = new ColumnDesc("库龄", ColumnDescDef.QTY);
    ColumnDesc WMS_EXP_DAYS = new ColumnDesc("超期天数", ColumnDescDef.QTY);

    /**
     * 库龄对比栏位描述
     */
    ColumnDesc WMS_STORE_COMPARISON = new ColumnDesc("库龄对比栏位", ColumnDescDef.STAT, column -> {
        // Picks the date that store age is compared against: 0 for receipt time, 1 for the FIFO
        // judging date.
        column.addMapValue(0, "收料时间");
        column.addMapValue(1, "FIFO判断日期");
    });

    ColumnDesc IS_STORE_INFO = new ColumnDesc("显示库存明细", ColumnDescDef.BOOL);


    ColumnDesc WMS_IS_EXPIRED = new ColumnDesc("已超期", ColumnDescDef.BOOL);
    ColumnDesc WMS_RT_DAYS = new ColumnDesc("呆滞天数", ColumnDescDef.INT);
    ColumnDesc A_RT_DAYS = new ColumnDesc("A材呆滞天数", ColumnDescDef.INT);
    ColumnDesc B_RT_DAYS = new ColumnDesc("B材呆滞天数", ColumnDescDef.INT);
    ColumnDesc C_RT_DAYS = new ColumnDesc("C材呆滞天数", ColumnDescDef.INT);


    ColumnDesc TC_CODE = new ColumnDesc("承运商编码", ColumnDescDef.CODE);
    ColumnDesc TC_NAME = new ColumnDesc("承运商名称", ColumnDescDef.NAME);


    ColumnDesc STORE_CODE = new ColumnDesc("仓库编码", ColumnDescDef.CODE);
    ColumnDesc STORE_NAME = new ColumnDesc("仓库名称", ColumnDescDef.NAME);
    ColumnDesc ERP_STORE_CODE = new ColumnDesc("ERP仓库编码", ColumnDescDef.CODE);


    /**
     * Codes start at 1 here, unlike the comparison dimensions, which start at 0.
     */
    ColumnDesc STORE_TYPE = new ColumnDesc("仓库类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "良品仓");
        column.addMapValue(2, "不良品仓");
        column.addMapValue(3, "报废仓");
        column.addMapValue(4, "待检仓");
    });

    /**
     * Only two categories exist: 1 for material and 2 for other assets.
     */
    ColumnDesc PPT_TYPE = new ColumnDesc("属性类别", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "物料类");
        column.addMapValue(2, "其它资产类");
    });

    ColumnDesc IS_VIRTUAL = new ColumnDesc("虚拟仓", ColumnDescDef.BOOL);

    ColumnDesc IS_BONDED = new ColumnDesc("保税", ColumnDescDef.BOOL);

    ColumnDesc IS_CONSIGN = new ColumnDesc("寄售仓", ColumnDescDef.BOOL);

    ColumnDesc STORESUB_CODE = new ColumnDesc("库区编码", ColumnDescDef.CODE);
    ColumnDesc STORESUB_NAME = new ColumnDesc("库区名称", ColumnDescDef.NAME);


    ColumnDesc STORERACK_CODE = new ColumnDesc("货架编码", ColumnDescDef.CODE);
    ColumnDesc STORERACK_NAME = new ColumnDesc("货架名称", ColumnDescDef.NAME);

    ColumnDesc STORELOC_CODE = new ColumnDesc("储位编码", ColumnDescDef.CODE);
    ColumnDesc STORELOC_TYPE = new ColumnDesc("储位类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "固定储位");
        column.addMapValue(2, "移动储位");
    });
    ColumnDesc IS_SWH_LOC = new ColumnDesc("仓储设备储位", ColumnDescDef.BOOL);
    ColumnDesc SWH_DEV_CODE = new ColumnDesc("仓储设备编码", ColumnDescDef.CODE);
    ColumnDesc SWH_DEVLAYER_NO = new ColumnDesc("层号", ColumnDescDef.INT);
    ColumnDesc SWH_LOC_NO = new ColumnDesc("位号", ColumnDescDef.INT);
    ColumnDesc SWH_LOC_STAT = new ColumnDesc("仓储储位状态", ColumnDescDef.STAT, column -> {
        // 0 is a labelled state meaning unknown, so a zero value still resolves to a label.
        column.addMapValue(0, "未知");
        column.addMapValue(1, "正常");
        column.addMapValue(2, "异常");
    });
    ColumnDesc SWH_ERRMSG = new ColumnDesc("异常信息", ColumnDescDef.STR_MAX);

    ColumnDesc SWH_DEV_SIDE = new ColumnDesc("货架面", ColumnDescDef.CODE);
    ColumnDesc SWH_AREA = new ColumnDesc("区域", ColumnDescDef.CODE);
    ColumnDesc SWH_LOC_LAYER = new ColumnDesc("位号层", ColumnDescDef.INT);
    ColumnDesc SWH_OPT_SIDE = new ColumnDesc("设备操作面", ColumnDescDef.STAT, column -> {
        // 0 is labelled as undefined, so a zero side is a valid, displayable value.
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "正面");
        column.addMapValue(2, "反面");
    });

    ColumnDesc STORELOC_CLASS = new ColumnDesc("指定类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "指定");
        column.addMapValue(2, "指定+默认");
        column.addMapValue(3, "默认");
    });


    ColumnDesc MSD_SI_CODE = new ColumnDesc("尺寸编码", ColumnDescDef.CODE);
    ColumnDesc MSD_BE_ID = new ColumnDesc("烘烤条件代码", ColumnDescDef.CODE);

    ColumnDesc DN_RULE_CODE = new ColumnDesc("规则编码", ColumnDescDef.CODE);
    ColumnDesc DN_RULE_NAME = new ColumnDesc("规则名称", ColumnDescDef.NAME);
    ColumnDesc PREFIX = new ColumnDesc("前缀", ColumnDescDef.CODE);

    ColumnDesc SN_BIT = new ColumnDesc("流水号位数", ColumnDescDef.INT);
    /**
     * The code selects the radix of the serial number: 1 for base 10, 2 for base 16, 3 for base 32
     * and 4 for base 36. With SN_BIT set to 4, for example, base 10 allows 10^4 = 10,000 distinct
     * serials, while base 36 allows 36^4 = 1,679,616.
     */
    ColumnDesc SN_BIT_TYPE = new ColumnDesc("流水号进制", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "十进制");
        column.addMapValue(2, "十六进制");
        column.addMapValue(3, "三十二进制");
        column.addMapValue(4, "三十六进制");
    });
    /**
     * This uses the same code-to-radix mapping as SN_BIT_TYPE. The two are separate objects, so
     * editing one does not change the other.
     */
    ColumnDesc DATE_BIT_TYPE = new ColumnDesc("日期进制", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "十进制");
        column.addMapValue(2, "十六进制");
        column.addMapValue(3, "三十二进制");
        column.addMapValue(4, "三十六进制");
    });
    ColumnDesc RULE_DATA = new ColumnDesc("内容", ColumnDescDef.STR_MAX);
    ColumnDesc COMB_MD5 = new ColumnDesc("组合码", ColumnDescDef.CODE);

    ColumnDesc SN_MAX_VALUE = new ColumnDesc("最大值", ColumnDescDef.INT);


    ColumnDesc CURRENCY_CODE = new ColumnDesc("币别编码", ColumnDescDef.CODE);
    ColumnDesc CURRENCY_NAME = new ColumnDesc("币别名称", ColumnDescDef.NAME);

    ColumnDesc GLOBAL_PRM_CODE = new ColumnDesc("策略编码", ColumnDescDef.CODE);
    ColumnDesc GLOBAL_PRM_VALUE = new ColumnDesc("策略值", ColumnDescDef.REMARK);
    ColumnDesc PRM_CONTROL_TYPE = new ColumnDesc("控件类型", ColumnDescDef.CODE);
    ColumnDesc PRM_RULE = new ColumnDesc("策略值规则", ColumnDescDef.STR_MAX);

    ColumnDesc MSD_SI_NAME = new ColumnDesc("尺寸名称", ColumnDescDef.NAME);
    ColumnDesc MSD_BX_TE = new ColumnDesc("烘烤温度", ColumnDescDef.QTY);
    /**
     * The label fixes the unit of this value as hours.
     */
    ColumnDesc MSD_BE_TM = new ColumnDesc("烘烤时间（小时）", ColumnDescDef.QTY);


    /**
     * This has the same label as GLOBAL_PRM_CODE but is a separate constant, so each can be
     * relabelled independently.
     */
    ColumnDesc ORG_PRM_CODE = new ColumnDesc("策略编码", ColumnDescDef.CODE);
    ColumnDesc ORG_PRODUCT_CLASS = new ColumnDesc("产品分类", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "通用");
        column.addMapValue(2, "仓库管理系统");
        column.addMapValue(3, "制造执行系统");
        column.addMapValue(4, "企业资产管理系统");
        column.addMapValue(5, "质量控制系统");
        column.addMapValue(6, "设备联网平台");
        column.addMapValue(7, "供应商标签管理系统");
        column.addMapValue(8, "机加装备行业套件");
        column.addMapValue(9, "PCB行业套件");
    });
    /**
     * Codes run from 0 to 34, then 39 and 42. Codes 35 to 38, 40 and 41 have no label in this
     * status.
     */
    ColumnDesc PRM_CLASS = new ColumnDesc("策略分类", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "其它策略");
        column.addMapValue(1, "出库策略");
        column.addMapValue(2, "备料策略");
        column.addMapValue(3, "超发策略");
        column.addMapValue(4, "队列交易策略");
        column.addMapValue(5, "低位预警策略");
        column.addMapValue(6, "领料策略");
        column.addMapValue(7, "补料策略");
        column.addMapValue(8, "维修领料策略");
        column.addMapValue(9, "品质策略");


        column.addMapValue(10, "入库策略");
        column.addMapValue(11, "接料策略");
        column.addMapValue(12, "程序策略");
        column.addMapValue(13, "程序校验策略");
        column.addMapValue(14, "投产策略");
        column.addMapValue(15, "智能转产策略");
        column.addMapValue(16, "EAM策略");

        column.addMapValue(17, "锡膏/胶水策略");
        column.addMapValue(18, "追溯策略");
        column.addMapValue(18, "追溯策略");
        column.addMapValue(19, "异常策略");
        column.addMapValue(20, "关单策略");
        column.addMapValue(21, "计划策略");
        column.addMapValue(22, "标签策略");

        column.addMapValue(23, "BOM策略");
        column.addMapValue(24, "齐套分析策略");
        column.addMapValue(25, "标签组策略");
        column.addMapValue(26, "上架策略");
        column.addMapValue(27, "盘点策略");
        column.addMapValue(28, "检验策略");
        column.addMapValue(29, "采购单策略");
        column.addMapValue(30, "标签策略");
        column.addMapValue(31, "发货单策略");

        column.addMapValue(32, "智能设备策略");
        column.addMapValue(33, "异常策略");
        column.addMapValue(34, "系统对接策略");

        column.addMapValue(39, "工序流转策略");

        column.addMapValue(42, "原材料策略");

    });
    ColumnDesc ORG_PRM_VALUE = new ColumnDesc("策略值", ColumnDescDef.REMARK);
    ColumnDesc MF_CODE = new ColumnDesc("制造商编码", ColumnDescDef.CODE);
    ColumnDesc MF_NAME = new ColumnDesc("制造商名称", ColumnDescDef.NAME);
    ColumnDesc ERP_MF_CODE = new ColumnDesc("ERP制造商编码", ColumnDescDef.CODE);
    ColumnDesc CONTACTS_USER = new ColumnDesc("联系人", ColumnDescDef.CODE);
    ColumnDesc CONTACTS_PHONE = new ColumnDesc("联系电话", ColumnDescDef.CODE);
    ColumnDesc CONTACTS_FAX = new ColumnDesc("传真", ColumnDescDef.CODE);
    ColumnDesc CONTACTS_EMAIL = new ColumnDesc("邮件地址", ColumnDescDef.CODE);
    ColumnDesc CONTACTS_ADDR = new ColumnDesc("联系地址", ColumnDescDef.NAME);

    ColumnDesc MF_MTRL_CODE = new ColumnDesc("制造商物料编码", ColumnDescDef.CODE);

    ColumnDesc BARCODE_PREFIX = new ColumnDesc("前缀标识", ColumnDescDef.CODE);

}
