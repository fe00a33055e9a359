package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Column descriptors for supplier management, authentication, staff, posts, shifts,
 * warehouse devices, SKU types, points and import plans.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {
    /**
     * Stored as an integer code. 0 is unknown, and 1 to 4 list the documents each mode combines,
     * from all four down to the purchase order alone.
     */
    public static final ColumnDesc SUP_MANAGE = new ColumnDesc("供应商管理模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "采购单+LPN+箱号+送货单");
        column.addMapValue(2, "采购单+送货单");
        column.addMapValue(3, "采购单");
        column.addMapValue(4, "采购单+LPN+送货单");
    });
    /**
     * Codes do not rise with progress: 0 is authenticated, 1 is pending review, 2 is not
     * authenticated. Compare against single codes, never by order.
     */
    public static final ColumnDesc AUTHE_STATE = new ColumnDesc("认证状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "已认证");
        column.addMapValue(1, "待审核");
        column.addMapValue(2, "未认证");
    });
    public static final ColumnDesc AUTHE_MAN = new ColumnDesc("认证人", ColumnDescDef.CODE);
    public static final ColumnDesc AUTHE_DATE = new ColumnDesc("认证时间", ColumnDescDef.DATE);
    public static final ColumnDesc LEGAL_PERSON = new ColumnDesc("法人", ColumnDescDef.NAME);
    public static final ColumnDesc TEL_NO = new ColumnDesc("电话", ColumnDescDef.NAME);
    public static final ColumnDesc WEB_ADDR = new ColumnDesc("网址", ColumnDescDef.NAME);
    public static final ColumnDesc ENT_NATURE = new ColumnDesc("企业性质", ColumnDescDef.NAME);
    public static final ColumnDesc BUS_SCOPE = new ColumnDesc("经营范围", ColumnDescDef.NAME);
    public static final ColumnDesc EST_DATE = new ColumnDesc("成立时间", ColumnDescDef.DATE);
    public static final ColumnDesc REG_CAPITAL = new ColumnDesc("注册资金", ColumnDescDef.QTY);
    public static final ColumnDesc EMP_NUMS = new ColumnDesc("员工人数", ColumnDescDef.INT);
    public static final ColumnDesc SUP_ADDR = new ColumnDesc("地址", ColumnDescDef.NAME);
    public static final ColumnDesc SUP_NAME_ALIAS = new ColumnDesc("供应商简称", ColumnDescDef.NAME);
    public static final ColumnDesc CAN_OUTSOURCE = new ColumnDesc("可委外", ColumnDescDef.BOOL);

    public static final ColumnDesc GOP_CODE = new ColumnDesc("职等编码", ColumnDescDef.CODE);
    public static final ColumnDesc GOP_NAME = new ColumnDesc("职等名称", ColumnDescDef.NAME);

    public static final ColumnDesc GOP_LEVEL = new ColumnDesc("职等等级", ColumnDescDef.INT);

    public static final ColumnDesc PS_CODE = new ColumnDesc("岗位编码", ColumnDescDef.CODE);
    public static final ColumnDesc PS_NAME = new ColumnDesc("岗位名称", ColumnDescDef.NAME);
    public static final ColumnDesc IS_PLI = new ColumnDesc("责任人岗位", ColumnDescDef.BOOL);
    public static final ColumnDesc IS_SPE = new ColumnDesc("特殊岗位", ColumnDescDef.BOOL);

    public static final ColumnDesc DEPT_CODE = new ColumnDesc("部门编码", ColumnDescDef.CODE);
    public static final ColumnDesc PARENT_PS_CODE = new ColumnDesc("上级岗位编码", ColumnDescDef.CODE);

    /**
     * Start and end of the validity window for a post record.
     */
    public static final ColumnDesc VB_TIME = new ColumnDesc("有效开始时间", ColumnDescDef.DATE);
    public static final ColumnDesc VE_TIME = new ColumnDesc("有效结束时间", ColumnDescDef.DATE);
    public static final ColumnDesc STD_PNUM = new ColumnDesc("人数", ColumnDescDef.INT);
    public static final ColumnDesc IS_PSOVER = new ColumnDesc("超编", ColumnDescDef.BOOL);
    public static final ColumnDesc CUR_PNUM = new ColumnDesc("目前在编人数", ColumnDescDef.INT);


    public static final ColumnDesc LOW_GOP_CODE = new ColumnDesc("最低上岗职等编码", ColumnDescDef.CODE);

    public static final ColumnDesc LOW_GOP_NAME = new ColumnDesc("最低上岗职等名称", ColumnDescDef.CODE);
    public static final ColumnDesc LOW_GOP_LEVEL = new ColumnDesc("最低上岗职等等级", ColumnDescDef.CODE);


    /**
     * Limit for a single spell on a post, in hours. 8 means eight hours.
     */
    public static final ColumnDesc ONE_WORK_UPTIMES = new ColumnDesc("单次在岗时长上限（小时）", ColumnDescDef.QTY);
    public static final ColumnDesc ALL_WORK_UPTIMES = new ColumnDesc("总在岗时长上限（小时）", ColumnDescDef.QTY);

    public static final ColumnDesc UP_QTY = new ColumnDesc("升级实绩数量", ColumnDescDef.QTY);
    public static final ColumnDesc LOW_UP_QTY = new ColumnDesc("升级实绩数下限", ColumnDescDef.QTY);
    public static final ColumnDesc HIGH_UP_QTY = new ColumnDesc("升级实绩数上限", ColumnDescDef.QTY);
    public static final ColumnDesc UP_GOP_LEVEL = new ColumnDesc("待升级职等等级", ColumnDescDef.INT);
    public static final ColumnDesc UP_GOP_CODE = new ColumnDesc("待升级职等编码", ColumnDescDef.CODE);
    public static final ColumnDesc UP_GOP_NAME = new ColumnDesc("待升级职等名称", ColumnDescDef.CODE);

    public static final ColumnDesc EM_CODE = new ColumnDesc("员工编码", ColumnDescDef.CODE);
    public static final ColumnDesc EM_NAME = new ColumnDesc("中文名称", ColumnDescDef.NAME);
    public static final ColumnDesc EM_ENAME = new ColumnDesc("英文名称", ColumnDescDef.NAME);
    public static final ColumnDesc BIRTHDAY = new ColumnDesc("出生日期", ColumnDescDef.DATE);
    public static final ColumnDesc AGE = new ColumnDesc("年龄", ColumnDescDef.INT);
    /**
     * No 0 entry here, unlike MAR and XL, so there is no label for an unset value.
     */
    public static final ColumnDesc XB = new ColumnDesc("性别", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "男");
        column.addMapValue(2, "女");
    });
    /**
     * 0 is unknown, so an unset value still shows a label.
     */
    public static final ColumnDesc MAR = new ColumnDesc("婚姻状况", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "未婚");
        column.addMapValue(2, "已婚");
    });
    /**
     * Inside this interface the plain name STAT now means this employee status column, so the
     * column type has to stay written as ColumnDescDef.STAT. A field here with the same name as
     * one in CoreColumnDescDef also hides that field.
     */
    public static final ColumnDesc STAT = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "在职");
        column.addMapValue(2, "离职");
    });
    public static final ColumnDesc INDATE = new ColumnDesc("入职日期", ColumnDescDef.DATE);
    public static final ColumnDesc TRDAYS = new ColumnDesc("试用期天数", ColumnDescDef.INT);
    public static final ColumnDesc CFDATE = new ColumnDesc("转正日期", ColumnDescDef.DATE);
    public static final ColumnDesc ISNEW = new ColumnDesc("新人", ColumnDescDef.BOOL);

    /**
     * Codes 1 to 7 rise with level of education. 0 is unknown and sorts below primary school, so
     * leave it out of any "at least" comparison.
     */
    public static final ColumnDesc XL = new ColumnDesc("学历", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "小学");
        column.addMapValue(2, "初中");
        column.addMapValue(3, "中专/高中");
        column.addMapValue(4, "专科");
        column.addMapValue(5, "本科");
        column.addMapValue(6, "硕士");
        column.addMapValue(7, "博士");
    });
    public static final ColumnDesc HADDRESS = new ColumnDesc("家庭地址", ColumnDescDef.NAME);
    public static final ColumnDesc HTEL_NO = new ColumnDesc("家庭电话", ColumnDescDef.REMARK);
    public static final ColumnDesc XADDRESS = new ColumnDesc("现住地址", ColumnDescDef.REMARK);
    public static final ColumnDesc MOBILE = new ColumnDesc("手机", ColumnDescDef.CODE);
    public static final ColumnDesc EMAIL = new ColumnDesc("邮件", ColumnDescDef.REMARK);
    public static final ColumnDesc WECHAT = new ColumnDesc("微信", ColumnDescDef.CODE);
    public static final ColumnDesc NATION = new ColumnDesc("民族", ColumnDescDef.CODE);
    public static final ColumnDesc CARID = new ColumnDesc("身份证", ColumnDescDef.CODE);
    public static final ColumnDesc JG = new ColumnDesc("籍贯", ColumnDescDef.CODE);
    public static final ColumnDesc LOGIN_USER_CODE = new ColumnDesc("登录用户编码", ColumnDescDef.CODE);
    public static final ColumnDesc INTER_ID = new ColumnDesc("面试人", ColumnDescDef.CODE);
    public static final ColumnDesc INTER_TIME = new ColumnDesc("面试时间", ColumnDescDef.DATE);
    public static final ColumnDesc INTER_DESC = new ColumnDesc("面试评语", ColumnDescDef.STR_MAX);
    public static final ColumnDesc JK = new ColumnDesc("健康状况", ColumnDescDef.REMARK);
    public static final ColumnDesc OUT_RQDATE = new ColumnDesc("离职申请日期", ColumnDescDef.DATE);
    public static final ColumnDesc OUT_DATE = new ColumnDesc("离职日期", ColumnDescDef.DATE);
    public static final ColumnDesc OUT_DESC = new ColumnDesc("离职原因", ColumnDescDef.STR_MAX);

    public static final ColumnDesc EM_NAME_MES = new ColumnDesc("员工名称", ColumnDescDef.CODE);

    public static final ColumnDesc OLD_EMP_CODE = new ColumnDesc("老员工编码", ColumnDescDef.CODE);

    public static final ColumnDesc OLD_EMP_NAME = new ColumnDesc("老员工名称", ColumnDescDef.NAME);

    public static final ColumnDesc RM_BDATE = new ColumnDesc("任命开始时间", ColumnDescDef.DATE);
    public static final ColumnDesc RM_EDATE = new ColumnDesc("任命结束时间", ColumnDescDef.DATE);
    public static final ColumnDesc AUP_QTY = new ColumnDesc("升级后数量", ColumnDescDef.QTY);
    public static final ColumnDesc TOTAL_QTY = new ColumnDesc("总数量", ColumnDescDef.QTY);

    /**
     * Hours, the same unit as ALL_WORK_UPTIMES, so the two can be compared directly.
     */
    public static final ColumnDesc ALL_WORK_TIMES = new ColumnDesc("总在岗时长（小时）", ColumnDescDef.QTY);
    public static final ColumnDesc LAST_PSTLD_DATE = new ColumnDesc("最近上岗时间", ColumnDescDef.DATE);

    /**
     * 班次
     */
    public static final ColumnDesc SHIFT_CODE = new ColumnDesc("班次编码", ColumnDescDef.CODE);
    public static final ColumnDesc SHIFT_NAME = new ColumnDesc("班次名称", ColumnDescDef.NAME);
    public static final ColumnDesc SHIFT_TYPE = new ColumnDesc("模式类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "日模式");
        column.addMapValue(2, "周模式");
    });
    /**
     * 1 is Monday through 7 is Sunday. This matches java.time.DayOfWeek.getValue(), but not
     * Calendar.DAY_OF_WEEK, where Sunday is 1.
     */
    public static final ColumnDesc WDAY = new ColumnDesc("周", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "周一");
        column.addMapValue(2, "周二");
        column.addMapValue(3, "周三");
        column.addMapValue(4, "周四");
        column.addMapValue(5, "周五");
        column.addMapValue(6, "周六");
        column.addMapValue(7, "周日");
    });
    /**
     * Start and end times are typed as codes, so they are held as text, unlike DATE columns such
     * as VB_TIME.
     */
    public static final ColumnDesc SHIFT_B = new ColumnDesc("开始时间", ColumnDescDef.CODE);
    public static final ColumnDesc SHIFT_E = new ColumnDesc("结束时间", ColumnDescDef.CODE);

    /**
     * 供应商物料
     */
    public static final ColumnDesc SUP_MTRL_CODE = new ColumnDesc("供应商物料编码", ColumnDescDef.CODE);

    public static final ColumnDesc SUP_MTRLVER = new ColumnDesc("供应商物料版本号", ColumnDescDef.NAME);

    /**
     * Codes 1 to 4 carry the same labels as SUP_MANAGE, so a new mode has to be added to both.
     * Code 0 differs: here it is labelled "same as the supplier's mode", while in SUP_MANAGE it
     * means unknown.
     */
    public static final ColumnDesc SUPMTRL_MANAGE = new ColumnDesc("供应商物料管理模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "同供应商管理模式");
        column.addMapValue(1, "采购单+LPN+箱号+送货单");
        column.addMapValue(2, "采购单+送货单");
        column.addMapValue(3, "采购单");
        column.addMapValue(4, "采购单+LPN+送货单");
    });

    /**
     * 仓储设备型号
     */
    public static final ColumnDesc SWH_DMD_CODE = new ColumnDesc("仓储设备型号编码", ColumnDescDef.CODE);
    public static final ColumnDesc SWH_DMD_NAME = new ColumnDesc("仓储设备型号名称", ColumnDescDef.NAME);
    /**
     * Device type code from 0 to 5. 0 is a real type here, not "unknown".
     */
    public static final ColumnDesc SWH_DMD_TYPE = new ColumnDesc("类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "智能料塔");
        column.addMapValue(1, "亮灯货架");
        column.addMapValue(2, "CTU货架");
        column.addMapValue(3, "立库货架");
        column.addMapValue(4, "感应货架");
        column.addMapValue(5, "智慧中央仓");
    });
    /**
     * 0 is the catch-all "other"; 1 to 5 each name one brand.
     */
    public static final ColumnDesc SWH_DMD_BRAND = new ColumnDesc("仓储设备品牌", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "其它");
        column.addMapValue(1, "智库");
        column.addMapValue(2, "昊方");
        column.addMapValue(3, "高德福盛");
        column.addMapValue(4, "恩欧西");
        column.addMapValue(5, "瑞微");
    });
    /**
     * Unit is seconds, so a value of 30 turns the light off 30 seconds after it comes on.
     */
    public static final ColumnDesc AUTO_OFF_TIME = new ColumnDesc("自动灭灯时间（秒）", ColumnDescDef.QTY);
    public static final ColumnDesc IS_VOICE = new ColumnDesc("启用语音播报", ColumnDescDef.BOOL);

    /**
     * SKU类型
     */
    public static final ColumnDesc SKU_TYPE_CODE = new ColumnDesc("SKU类型编码", ColumnDescDef.CODE);
    public static final ColumnDesc SKU_TYPE_NAME = new ColumnDesc("SKU类型名称", ColumnDescDef.NAME);
    /**
     * Only 1 (created automatically) and 2 (created by hand) are mapped; 0 has no label.
     */
    public static final ColumnDesc SKU_SRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "自动创建");
        column.addMapValue(2, "手动创建");
    });
    /**
     * 0 is the ordinary class; 1 to 3 are the special SKU classes.
     */
    public static final ColumnDesc SKU_TYPE_SPCL = new ColumnDesc("SKU特殊分类", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "普通类");
        column.addMapValue(1, "LED BIN类");
        column.addMapValue(2, "前加工类");
        column.addMapValue(3, "BOM版本类");
    });
    public static final ColumnDesc SKU_TYPE_VALUE = new ColumnDesc("类型值", ColumnDescDef.NAME);

    /**
     * 点位
     */
    public static final ColumnDesc PROD_CODE = new ColumnDesc("产品编码", ColumnDescDef.CODE);
    public static final ColumnDesc TOP_PCNT = new ColumnDesc("正面点位数量", ColumnDescDef.INT);
    public static final ColumnDesc BOT_PCNT = new ColumnDesc("反面点位数量", ColumnDescDef.INT);
    public static final ColumnDesc ALL_PCNT = new ColumnDesc("整体点位数量", ColumnDescDef.INT);
    public static final ColumnDesc POINT_LOC = new ColumnDesc("点位", ColumnDescDef.CODE);
    /**
     * 1 is the top face, 2 the bottom face, matching TOP_PCNT and BOT_PCNT.
     */
    public static final ColumnDesc SIDE_FLAG = new ColumnDesc("板面标识", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "正面");
        column.addMapValue(2, "反面");
    });
    public static final ColumnDesc X_POINT = new ColumnDesc("X坐标", ColumnDescDef.QTY);
    public static final ColumnDesc Y_POINT = new ColumnDesc("Y坐标", ColumnDescDef.QTY);
    public static final ColumnDesc R_POINT = new ColumnDesc("角度", ColumnDescDef.QTY);

    /**
     * bom导入方案、点位导入方案
     */
    public static final ColumnDesc IMP_CODE = new ColumnDesc("导入方案编码", ColumnDescDef.CODE);
    public static final ColumnDesc IMP_NAME = new ColumnDesc("导入方案名称", ColumnDescDef.NAME);
    /**
     * BOM import plans and point-parsing plans share these columns and are told apart only by this
     * code.
     */
    public static final ColumnDesc IMP_TYPE = new ColumnDesc("导入类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "BOM");
        column.addMapValue(2, "点位解析");
    });
}
