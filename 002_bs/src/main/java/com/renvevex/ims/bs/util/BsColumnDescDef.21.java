package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Column descriptors for business fields such as extended attributes, process steps,
 * devices, styles, quality control and third-party integration settings.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {
	
	public final static ColumnDesc EXTEND_ATTR                  = new ColumnDesc("扩展属性", ColumnDescDef.MEMO);
	
	/* 工艺路线 */
	
	public final static ColumnDesc PRE_BEHAVIOR_SEQ             = new ColumnDesc("前行为节点序号", ColumnDescDef.INT);
	public final static ColumnDesc PRE_STEP_CODE                = new ColumnDesc("前步骤编码", ColumnDescDef.CODE);
	public final static ColumnDesc PRE_STEP_NAME                = new ColumnDesc("前步骤名称", ColumnDescDef.NAME);
	public final static ColumnDesc IS_PRE_STEP_LOOP             = new ColumnDesc("前步骤内循环", ColumnDescDef.BOOL);
	/**
	 * This is the link type between route steps, with stored codes 1 to 4. Renumbering the map
	 * would change what codes already saved in rows mean.
	 */
	public final static ColumnDesc LINE_TYPE                    = new ColumnDesc("连线类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "普通跳转");
		column.addMapValue(2, "规则跳转");
		column.addMapValue(3, "LAST循环");
		column.addMapValue(4, "回撤跳转");
	});
	public final static ColumnDesc JUMP_RULE                    = new ColumnDesc("跳转规则", ColumnDescDef.CODE);
	/* 数据集 */
	public final static ColumnDesc DEV_DATA_NAME                = new ColumnDesc("设备数据名称", ColumnDescDef.NAME);
	public final static ColumnDesc DEV_DATA_KEY                 = new ColumnDesc("设备数据KEY", ColumnDescDef.STR_MAX);
	
	/* 设备 */
	public final static ColumnDesc ANALYZE_API_CODE             = new ColumnDesc("解析API编码", ColumnDescDef.CODE);
	public final static ColumnDesc COLLECT_CODE                 = new ColumnDesc("采集端编码", ColumnDescDef.CODE);
	public final static ColumnDesc COLLECT_CODE_SEQ             = new ColumnDesc("采集端序号", ColumnDescDef.INT);
	
	/* 样式 */
	public final static ColumnDesc CUSTOM_CSS_CODE              = new ColumnDesc("自定义样式编码", ColumnDescDef.CODE);
	public final static ColumnDesc CUSTOM_CSS_NAME              = new ColumnDesc("自定义样式名称", ColumnDescDef.NAME);
	/**
	 * The five style columns from here to CUSTOM_MSG_CSS each declare the same scale: 1 small, 2
	 * medium, 3 large. Each map is separate, so changing one scale leaves the other four as they
	 * are.
	 */
	public final static ColumnDesc STEP_CSS                     = new ColumnDesc("当前步骤信息样式", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"小");
		column.addMapValue(2,"中");
		column.addMapValue(3,"大");
	});
	public final static ColumnDesc INPUT_CSS                    = new ColumnDesc("输入框信息样式", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"小");
		column.addMapValue(2,"中");
		column.addMapValue(3,"大");
	});
	public final static ColumnDesc RETURN_MSG_CSS               = new ColumnDesc("返回信息样式", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"小");
		column.addMapValue(2,"中");
		column.addMapValue(3,"大");
	});
	public final static ColumnDesc HANDLE_MSG_CSS               = new ColumnDesc("操作信息样式", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"小");
		column.addMapValue(2,"中");
		column.addMapValue(3,"大");
	});
	public final static ColumnDesc CUSTOM_MSG_CSS               = new ColumnDesc("自定义信息样式", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"小");
		column.addMapValue(2,"中");
		column.addMapValue(3,"大");
	});

	/* 版本 */
	public final static ColumnDesc VERSION_CODE                 = new ColumnDesc("版本编码", ColumnDescDef.CODE);
	public final static ColumnDesc VERSION_NAME                 = new ColumnDesc("版本名称", ColumnDescDef.NAME);
	
	/* JAR包 */
	public final static ColumnDesc JAR_LOAD_STAT                = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
		// The third argument is a hex colour shown with the label: grey for not loaded and green
		// for loaded.
		column.addMapValue(1,"未加载","#bebebe");
		column.addMapValue(2,"已加载","#5CB85C");
	});
	public final static ColumnDesc LOADED_DATE                  = new ColumnDesc("加载时间", ColumnDescDef.DATE);
	
	/* 第三方调用参数 */
	public final static ColumnDesc WPCLLOG_INC                  = new ColumnDesc("序号", ColumnDescDef.CODE);
	public final static ColumnDesc INPUT_VALUE                  = new ColumnDesc("输入值", ColumnDescDef.REMARK);
	/**
	 * This is an INT column but still has a value map. 0 means success and 1 means failure, so a
	 * zero result code is the success case.
	 */
	public final static ColumnDesc RESULT_CODE                  = new ColumnDesc("结果编码", ColumnDescDef.INT, column -> {
		column.addMapValue(0,"成功","#5CB85C");
		column.addMapValue(1,"失败","#FF6837");
	});
	public final static ColumnDesc WPCLLOG_DATA                 = new ColumnDesc("数据", ColumnDescDef.MEMO);
	
	/* 定位器 */
	public final static ColumnDesc LOCDEC_OBJ_TYPE              = new ColumnDesc("对象类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"产品");
		column.addMapValue(2,"工单");
	});
	public final static ColumnDesc LOCDEC_OBJ_CODE              = new ColumnDesc("对象编码", ColumnDescDef.CODE);
	
	/* 作业指导书 */
	public final static ColumnDesc SOP_CODE                     = new ColumnDesc("作业指导书编码", ColumnDescDef.CODE);
	public final static ColumnDesc SOP_NAME                     = new ColumnDesc("作业指导书名称", ColumnDescDef.NAME);
	
	/* 员工考核 */
	public final static ColumnDesc EMP_EXAM_CODE                = new ColumnDesc("考核编码", ColumnDescDef.CODE);
	public final static ColumnDesc BOF_GOP_CODE                 = new ColumnDesc("考核前职等编码", ColumnDescDef.CODE);
	public final static ColumnDesc BOF_GOP_NAME                 = new ColumnDesc("考核前职等名称", ColumnDescDef.NAME);
	public final static ColumnDesc BOF_OP_QTY                   = new ColumnDesc("考核前实绩数量", ColumnDescDef.QTY);
	public final static ColumnDesc EMP_EXAM_INFO                = new ColumnDesc("考核意见", ColumnDescDef.STR_MAX);
	/**
	 * Codes start at 0 here, and 0 is a mapped value meaning unknown rather than an empty result.
	 */
	public final static ColumnDesc EMP_EXAM_RT                  = new ColumnDesc("考核结果", ColumnDescDef.STAT, column -> {
		column.addMapValue(0,"未知");
		column.addMapValue(1,"合格");
		column.addMapValue(2,"不合格");
	});
	public final static ColumnDesc EOF_GOP_CODE                 = new ColumnDesc("考核后职等编码", ColumnDescDef.CODE);
	public final static ColumnDesc EOF_GOP_NAME                 = new ColumnDesc("考核后职等名称", ColumnDescDef.NAME);

	public final static ColumnDesc EMP_EXAM_DATE                = new ColumnDesc("考核时间", ColumnDescDef.DATE);
	/**
	 * These codes also start at 0: 0 is in drafting, 1 is submitted and 2 is reviewed. The numbers
	 * rise as the document moves forward.
	 */
	public final static ColumnDesc EMP_EXAM_STAT                = new ColumnDesc("单据状态", ColumnDescDef.STAT, column -> {
		column.addMapValue(0,"制单中");
		column.addMapValue(1,"已提交");
		column.addMapValue(2,"已审核");
	});
	public final static ColumnDesc EXAM_SRC_TYPE                = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"手动");
		column.addMapValue(2,"第三方");
	});
	
	/* 微信公众号 */
	public final static ColumnDesc APP_ID                       = new ColumnDesc("开发者ID", ColumnDescDef.CODE);
	public final static ColumnDesc WECHAT_NAME                  = new ColumnDesc("微信公众号名称", ColumnDescDef.NAME);
	public final static ColumnDesc APP_SECRET                   = new ColumnDesc("开发者密码", ColumnDescDef.CODE);
	public final static ColumnDesc WECHAT_TEMPLATE_ID           = new ColumnDesc("微信模板ID", ColumnDescDef.CODE);
	
	/* 微信授权信息 */
	public final static ColumnDesc ACCESS_TOKEN                 = new ColumnDesc("TOKEN凭据", ColumnDescDef.STR_MAX);
	public final static ColumnDesc EXPIRE_DATE                  = new ColumnDesc("过期时间", ColumnDescDef.DATE);
	public final static ColumnDesc OPEN_ID                      = new ColumnDesc("微信OPEN ID", ColumnDescDef.CODE);
	
	/* 钉钉微应用 */
	public final static ColumnDesc APP_KEY                      = new ColumnDesc("开发者KEY", ColumnDescDef.CODE);
	public final static ColumnDesc DING_NAME                    = new ColumnDesc("钉钉应用名称", ColumnDescDef.NAME);
	public final static ColumnDesc AGENT_ID                     = new ColumnDesc("AGENT_ID", ColumnDescDef.INT64);
	
	/* 钉钉微应用用户信息 */
	public final static ColumnDesc DING_USER_ID                 = new ColumnDesc("钉钉用户ID", ColumnDescDef.CODE);
	
	/* 盛具 */
	public final static ColumnDesc CONT_CODE                    = new ColumnDesc("盛具编码", ColumnDescDef.CODE);
	public final static ColumnDesc CONT_MD_CODE                 = new ColumnDesc("盛具型号编码", ColumnDescDef.CODE);
	public final static ColumnDesc IS_THIRD_PRINT               = new ColumnDesc("第三方打印", ColumnDescDef.BOOL);

	/* 企业微信 */
	public final static ColumnDesc WECOM_NAME                   = new ColumnDesc("企业微信名称", ColumnDescDef.NAME);
	public final static ColumnDesc APP_TOKEN                    = new ColumnDesc("消息服务TOKEN", ColumnDescDef.CODE);
	public final static ColumnDesc AES_KEY                      = new ColumnDesc("AES_KEY", ColumnDescDef.REMARK);
	
	/* 企业微应用用户信息 */
	public final static ColumnDesc WECOM_USER_ID                = new ColumnDesc("企业微信用户ID", ColumnDescDef.CODE);
	
	/* 统计过程控制 */
	public final static ColumnDesc SPC_RULE_CODE                = new ColumnDesc("判异规则编码", ColumnDescDef.CODE);
	public final static ColumnDesc SPC_RULE_NAME                = new ColumnDesc("判异规则名称", ColumnDescDef.NAME);
	
	/**
	 * Code 1 is variables (measured) data, which the Xbar and XMR charts use. Code 2 is attribute
	 * (counted) data, which the defect and defective charts use.
	 */
	public final static ColumnDesc SPC_DATA_TYPE                = new ColumnDesc("控制图数据类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"计量型");
		column.addMapValue(2,"计数型");
	});
	public final static ColumnDesc PARAM_N                      = new ColumnDesc("参数n", ColumnDescDef.QTY);
	public final static ColumnDesc PARAM_M                      = new ColumnDesc("参数m", ColumnDescDef.QTY);
	public final static ColumnDesc PARAM_K                      = new ColumnDesc("参数k", ColumnDescDef.QTY);
	
	public final static ColumnDesc RTEMP_CODE                   = new ColumnDesc("规则模板编码", ColumnDescDef.CODE);
	/**
	 * This shares its label with RTEMP_DESC_VALUE. This column holds a message key and the next
	 * holds the readable text, so only the field names tell them apart.
	 */
	public final static ColumnDesc RTEMP_DESC_KEY               = new ColumnDesc("规则模板内容", ColumnDescDef.MESSAGE_KEY);
	public final static ColumnDesc RTEMP_DESC_VALUE             = new ColumnDesc("规则模板内容", ColumnDescDef.NAME);
	
	/**
	 * This is the subgroup size. SPC chart coefficients such as A2, d2, D3 and D4 vary with
	 * subgroup size, so the coefficient columns below go with a given value of this column.
	 */
	public final static ColumnDesc SUB_CAP                      = new ColumnDesc("子组容量", ColumnDescDef.INT);
	
	// Xbar-R系数
	public final static ColumnDesc XR_A2                        = new ColumnDesc("系数A2", ColumnDescDef.QTY);
	public final static ColumnDesc XR_D2                        = new ColumnDesc("系数d2", ColumnDescDef.QTY);
	public final static ColumnDesc XR_D3                        = new ColumnDesc("系数D3", ColumnDescDef.QTY);
	public final static ColumnDesc XR_D4                        = new ColumnDesc("系数D4", ColumnDescDef.QTY);
	
	// Xbar-S系数
	public final static ColumnDesc XS_A3                        = new ColumnDesc("系数A3", ColumnDescDef.QTY);
	public final static ColumnDesc XS_C4                        = new ColumnDesc("系数c4", ColumnDescDef.QTY);
	public final static ColumnDesc XS_B3                        = new ColumnDesc("系数B3", ColumnDescDef.QTY);
	public final static ColumnDesc XS_B4                        = new ColumnDesc("系数B4", ColumnDescDef.QTY);
	
	// XBar-Med系数
	public final static ColumnDesc XMED_A2                      = new ColumnDesc("系数A2", ColumnDescDef.QTY);
	/**
	 * This label reads capital D2, while XR_D2 and XMR_D2 read lowercase d2. In SPC d2 and D2 are
	 * different constants, so the case in each label carries meaning.
	 */
	public final static ColumnDesc XMED_D2                      = new ColumnDesc("系数D2", ColumnDescDef.QTY);
	public final static ColumnDesc XMED_D3                      = new ColumnDesc("系数D3", ColumnDescDef.QTY);
	public final static ColumnDesc XMED_D4                      = new ColumnDesc("系数D4", ColumnDescDef.QTY);
	
	// XMR系数
	public final static ColumnDesc XMR_E2                       = new ColumnDesc("系数E2", ColumnDescDef.QTY);
	/**
	 * The XMR group uses E2 in the place that A2 takes in the Xbar-R and median groups.
	 */
	public final static ColumnDesc XMR_D2                       = new ColumnDesc("系数d2", ColumnDescDef.QTY);
	public final static ColumnDesc XMR_D3                       = new ColumnDesc("系数D3", ColumnDescDef.QTY);
	public final static ColumnDesc XMR_D4                       = new ColumnDesc("系数D4", ColumnDescDef.QTY);
	
	/**
	 * Code 1 is a two-sided spec using both STD_USL and STD_LSL. Code 2 names an upper limit only
	 * and code 3 a lower limit only.
	 */
	public final static ColumnDesc SPEC_TYPE                    = new ColumnDesc("规格类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"双边规格");
		column.addMapValue(2,"单边上限规格");
		column.addMapValue(3,"单边下限规格");
	});
	public final static ColumnDesc STD_USL                      = new ColumnDesc("标准上限USL", ColumnDescDef.QTY);
	/**
	 * SL is the centre line between the upper limit USL and the lower limit LSL.
	 */
	public final static ColumnDesc STD_SL                       = new ColumnDesc("标准中心线SL", ColumnDescDef.QTY);
	public final static ColumnDesc STD_LSL                      = new ColumnDesc("标准下限LSL", ColumnDescDef.QTY);

	/**
	 * The six STD_X_ and STD_R_ limits below pair with this switch. Their labels mark the X set as
	 * mean-chart limits and the R set as difference-chart limits.
	 */
	public final static ColumnDesc IS_STD_CTL                   = new ColumnDesc("启用标准控制限", ColumnDescDef.BOOL);
	public final static ColumnDesc STD_X_UCL                    = new ColumnDesc("控制上限UCL（均值）", ColumnDescDef.QTY);
	public final static ColumnDesc STD_X_CL                     = new ColumnDesc("控制中心线CL（均值）", ColumnDescDef.QTY);
	public final static ColumnDesc STD_X_LCL                    = new ColumnDesc("控制下限LCL（均值）", ColumnDescDef.QTY);
	public final static ColumnDesc STD_R_UCL                    = new ColumnDesc("控制上限UCL（差值）", ColumnDescDef.QTY);
	public final static ColumnDesc STD_R_CL                     = new ColumnDesc("控制中心线CL（差值）", ColumnDescDef.QTY);
	public final static ColumnDesc STD_R_LCL                    = new ColumnDesc("控制下限LCL（差值）", ColumnDescDef.QTY);

	public final static ColumnDesc SPL_TOOL_CODE                = new ColumnDesc("检验工具编码", ColumnDescDef.CODE);
	public final static ColumnDesc SMTA_CODE                    = new ColumnDesc("计量样本编码", ColumnDescDef.CODE);
	public final static ColumnDesc SPC_SUB_COUNT                = new ColumnDesc("总组数", ColumnDescDef.INT);
	public final static ColumnDesc SAMP_METHOD                  = new ColumnDesc("抽样方法", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"连续");
		column.addMapValue(2,"随机");
	});

	/**
	 * Codes 1 to 4 name the Xbar-R, Xbar-S, median-range and individuals-moving-range charts,
	 * whose coefficients sit in the XR_, XS_, XMED_ and XMR_ groups below. Codes 5 to 8 are
	 * attribute charts and have no coefficient columns here.
	 */
	public final static ColumnDesc CRT_CC_TYPE                  = new ColumnDesc("生成控制图类型", ColumnDescDef.NAME, column -> {
		column.addMapValue(1,"均值极差图");
		column.addMapValue(2,"均值标准差图");
		column.addMapValue(3,"中位数极差图");
		column.addMapValue(4,"单值移动极差图");
		column.addMapValue(5,"不良率图");
		column.addMapValue(6,"不良数图");
		column.addMapValue(7,"缺点数图");
		column.addMapValue(8,"单位缺点数图");
	});
	public final static ColumnDesc SAMP_COUNT                   = new ColumnDesc("样本总数", ColumnDescDef.QTY);
	public final static ColumnDesc SAMP_SUM                     = new ColumnDesc("样本汇总", ColumnDescDef.QTY);
	public final static ColumnDesc SAMP_AVG                     = new ColumnDesc("样本平均", ColumnDescDef.QTY);
	public final static ColumnDesc SAMP_SD                      = new ColumnDesc("样本标准差", ColumnDescDef.QTY);

	// Xbar-R、Xbar-Med
	public final static ColumnDesc SUB_R_AVG                   = new ColumnDesc("子组极差平均", ColumnDescDef.QTY);
	/**
	 * This stores both the sum and the average of subgroup ranges. Over SPC_SUB_COUNT groups the
	 * average is the sum divided by the count. For example, ranges 2, 3 and 4 give a sum of 9 and
	 * an average of 3.
	 */
	public final static ColumnDesc SUB_R_SUM                   = new ColumnDesc("子组极差汇总", ColumnDescDef.QTY);

	// Xbar-S
	public final static ColumnDesc SUB_SD_AVG                   = new ColumnDesc("子组标准差平均", ColumnDescDef.QTY);
	/**
	 * This is the same sum-and-average pairing, applied to subgroup standard deviations.
	 */
	public final static ColumnDesc SUB_SD_SUM                   = new ColumnDesc("子组标准差汇总", ColumnDescDef.QTY);

	// Xbar-Med
	public final static ColumnDesc SUB_MED_AVG                   = new ColumnDesc("子组中位数平均", ColumnDescDef.QTY);
	/**
	 * This is the same pairing, applied to subgroup medians. For example, medians 5, 6 and 7 give
	 * a sum of 18 and an average of 6.
	 */
	public final static ColumnDesc SUB_MED_SUM                   = new ColumnDesc("子组中位数汇总", ColumnDescDef.QTY);

	// MR
	public final static ColumnDesc SUB_MR_AVG                   = new ColumnDesc("子组移动差平均", ColumnDescDef.QTY);

}
