/*
 * Builds a fixed list of operation API entries for seeding data by calling the inherited add
 * method from the constructor, once per entry. Each entry pairs a code and a Chinese display label
 * with a fully qualified service class name and a method name on that class. The two service class
 * names are held in constants and shared by the entries that target them. This class keeps no
 * state of its own: every entry goes straight to the base class, in the order the calls appear, as
 * soon as an instance is created.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsWpclApiDml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 工序操作API初始化数据<br>
 */
@DbMetaData
public class BsWpclApiDml extends BaseBsWpclApiDml {

	/**
	 * Service class named by the two bs_api entries only (checkUser and checkMo). It is a plain
	 * string, so the compiler does not check it against any class. If the class is renamed or
	 * moved, this value and every method name paired with it have to be updated by hand.
	 */
	private static final String BS_API_CLASS = "com.renvevex.ims.bs.service.wpclmanage.BsWpclApiService";
	/**
	 * Service class named by all 58 mes_api entries. Their codes run from mes_api_0001 to
	 * mes_api_0058 with no gaps and no repeats, so the next free code is mes_api_0059. As with the
	 * other constant, nothing here ties the string or the method names to real code at compile
	 * time.
	 */
	private static final String MES_API_CLASS = "com.renvevex.ims.common.service.mes.wpclmanage.MesWpclApiService";
	
	/**
	 * Registers all 60 entries in one pass. Each call passes the code, the label, the class
	 * string, the method name, and then the numbers 1 and 1, which are the same for every entry.
	 * Codes starting with bs_ point at the bs service, and codes starting with mes_ point at the
	 * mes service. Several mes checks come in variants for each kind of process step, for example
	 * checkMoFor… for 0001–0005 and checkWpFor… for 0006–0009, plus later checkWpForRevokeWp,
	 * checkWpForQcWp and checkWpForAccWp. Because of this, one method family may span codes that
	 * are far apart.
	 */
	public BsWpclApiDml() {
		
		/** 检查用户编码 */
		add("bs_api_0001", "检查用户编码", BS_API_CLASS, "checkUser", 1, 1);
		/** 检查工单编码（检查关单取消） */
		add("bs_api_0002", "检查工单编码（检查关单取消）", BS_API_CLASS, "checkMo", 1, 1);

		/** 检查工单编码（通用工序） */
		add("mes_api_0001", "检查工单编码（通用工序）", MES_API_CLASS, "checkMoForCurrentWp", 1, 1);
		/** 检查工单编码（转换/包装工序） */
		add("mes_api_0002", "检查工单编码（转换/包装工序）", MES_API_CLASS, "checkMoForTfWp", 1, 1);
		/** 检查工单编码（不良品维修工序） */
		add("mes_api_0003", "检查工单编码（不良品维修工序）", MES_API_CLASS, "checkMoForRpWp", 1, 1);
		/** 检查工单编码（进出采集工序） */
		add("mes_api_0004", "检查工单编码（进出采集工序）", MES_API_CLASS, "checkMoForInOutWp", 1, 1);
		/** 检查工单编码（附属标签工序） */
		add("mes_api_0005", "检查工单编码（附属标签工序）", MES_API_CLASS, "checkMoForAccLbWp", 1, 1);
		
		/** 检查工序编码（通用工序） */
		add("mes_api_0006", "检查工序编码（通用工序）", MES_API_CLASS, "checkWpForCurrentWp", 1, 1);
		/** 检查工序编码（转换/包装工序） */
		add("mes_api_0007", "检查工序编码（转换/包装工序）", MES_API_CLASS, "checkWpForTfWp", 1, 1);
		/** 检查工序编码（不良品维修工序） */
		add("mes_api_0008", "检查工序编码（不良品维修工序）", MES_API_CLASS, "checkWpForRpWp", 1, 1);
		/** 检查工序编码（进出采集工序） */
		add("mes_api_0009", "检查工序编码（进出采集工序）", MES_API_CLASS, "checkWpForInOutWp", 1, 1);
		
		
		/** 检查标签编码 */
		add("mes_api_0010", "检查标签编码", MES_API_CLASS, "checkLb", 1, 1);
		/** 检查工单工序 */
		add("mes_api_0011", "检查工单工序", MES_API_CLASS, "checkMoWp", 1, 1);
		/** 检查标签红牌 */
		add("mes_api_0012", "检查标签红牌", MES_API_CLASS, "checkLbRc", 1, 1);
		/** 检查工序时间 */
		add("mes_api_0013", "检查工序时间", MES_API_CLASS, "checkWpTime", 1, 1);
		/** 检查维修交接 */
		add("mes_api_0014", "检查维修交接", MES_API_CLASS, "checkRpho", 1, 1);
		/** 检查样件验证 */
		add("mes_api_0015", "检查样件验证", MES_API_CLASS, "checkSampleQc", 1, 1);
		/** 检查标签送检 */
		add("mes_api_0016", "检查标签送检", MES_API_CLASS, "checkSdclLb", 1, 1);
		/** 检查首件检验 */
		add("mes_api_0017", "检查首件检验", MES_API_CLASS, "checkFirstQc", 1, 1);
		/** 工序过站提交 */
		add("mes_api_0018", "工序过站提交", MES_API_CLASS, "wpSubmit", 1, 1);
		/** 样件验证处理 */
		add("mes_api_0019", "样件验证处理", MES_API_CLASS, "sampleQc", 1, 1);
		/** 局胜制处理 */
		add("mes_api_0020", "局胜制处理", MES_API_CLASS, "wrulePassQc", 1, 1);
		
		/** 检查缺陷编码 */
		add("mes_api_0021", "检查缺陷编码", MES_API_CLASS, "checkNgItem", 1, 1);
		/** 检查转换标签 */
		add("mes_api_0022", "检查转换标签", MES_API_CLASS, "checkTfLb", 1, 1);
		/** 检查转换完成 */
		add("mes_api_0023", "检查转换完成", MES_API_CLASS, "checkTfLbCmp", 1, 1);
		/** 自动生成转换标签 */
		add("mes_api_0024", "自动生成转换标签", MES_API_CLASS, "createTfLb", 1, 1);
		/** 检查自动关箱 */
		add("mes_api_0025", "检查自动关箱", MES_API_CLASS, "checkCloseBox", 1, 1);
		/** 自动生成外层标签 */
		add("mes_api_0026", "自动生成外层标签", MES_API_CLASS, "createOutTfLb", 1, 1);
		/** 检查外层标签 */
		add("mes_api_0027", "检查外层标签", MES_API_CLASS, "checkOutTfLb", 1, 1);
		/** 检查标签混包 */
		add("mes_api_0028", "检查标签混包", MES_API_CLASS, "checkLbCpxPack", 1, 1);
		/** 检查栈板LPN */
		add("mes_api_0029", "检查栈板LPN", MES_API_CLASS, "checkPalletLpn", 1, 1);
		
		/** 检查附属标签 */
		add("mes_api_0030", "检查附属标签", MES_API_CLASS, "checkAccLb", 1, 1);
		/** 检查附属标签绑定完成 */
		add("mes_api_0031", "检查附属标签绑定完成", MES_API_CLASS, "checkAccLbCmp", 1, 1);
		/** 自动生成附属标签 */
		add("mes_api_0032", "自动生成附属标签", MES_API_CLASS, "createAccLb", 1, 1);

		/** 标签进站扫描 */
		add("mes_api_0033", "标签进站扫描", MES_API_CLASS, "startInOutScan", 1, 1);
		/** 标签进站扫描检查 */
		add("mes_api_0034", "标签进站扫描检查", MES_API_CLASS, "checkInOutScan", 1, 1);
		/** 标签出站扫描 */
		add("mes_api_0035", "标签出站扫描", MES_API_CLASS, "endInOutScan", 1, 1);
		
		/** 获取维修不良明细 */
		add("mes_api_0036", "获取维修不良明细", MES_API_CLASS, "getLbWpQcs", 1, 1);
		/** 确认维修结果-维修 */
		add("mes_api_0037", "确认维修结果-维修", MES_API_CLASS, "cfmRpWpRsForRepair", 1, 1);
		/** 确认维修结果-误判 */
		add("mes_api_0038", "确认维修结果-误判", MES_API_CLASS, "cfmRpWpRsForMisjudgment", 1, 1);
		/** 确认维修结果-报废 */
		add("mes_api_0039", "确认维修结果-报废", MES_API_CLASS, "cfmRpWpRsForScrap", 1, 1);
		/** 确认维修结果-返工 */
		add("mes_api_0040", "确认维修结果-返工", MES_API_CLASS, "cfmRpWpRsForRework", 1, 1);

		/** 检查维修下工序编码 */
		add("mes_api_0041", "检查维修下工序编码", MES_API_CLASS, "checkRpNextWp", 1, 1);
		/** 维修工序过站提交 */
		add("mes_api_0042", "维修工序过站提交", MES_API_CLASS, "rpWpSubmit", 1, 1);

		/** 检查工序编码（工序回撤） */
		add("mes_api_0043", "检查工序编码（工序回撤）", MES_API_CLASS, "checkWpForRevokeWp", 1, 1);
		/** 工序回撤标签检查 */
		add("mes_api_0044", "工序回撤标签检查", MES_API_CLASS, "checkRevokeLb", 1, 1);
		/** 工序回撤标签提交 */
		add("mes_api_0045", "工序回撤标签提交", MES_API_CLASS, "submitRevokeLb", 1, 1);
		
		/** 过程原标签打印 */
		add("mes_api_0046", "过程原标签打印", MES_API_CLASS, "printSrcLb", 1, 1);
		/** 转换标签打印 */
		add("mes_api_0047", "转换标签打印", MES_API_CLASS, "printTfLb", 1, 1);	
		/** 附属标签打印 */
		add("mes_api_0048", "附属标签打印", MES_API_CLASS, "printAccLb", 1, 1);	
		
		
		/** 获取产品位置默认行为 */
		add("mes_api_0049", "获取产品位置默认行为", MES_API_CLASS, "getLocBehaviorForProd", 1, 1);

		/** 获取工单位置默认行为 */
		add("mes_api_0050", "获取工单位置默认行为", MES_API_CLASS, "getLocBehaviorForMo", 1, 1);
		
		/** 确认工序结果 */
		add("mes_api_0051", "确认工序结果", MES_API_CLASS, "cfmWpRs", 1, 1);
		
		/** 检查工位编码 */
		add("mes_api_0052", "检查工位编码", MES_API_CLASS, "checkWuForWp", 1, 1);
		
		/** 检查维修子工艺编码  */
		add("mes_api_0053", "检查维修子工艺编码", MES_API_CLASS, "checkRpWpRsForRpTp", 1, 1);
		
		/** 检查工序结果  */
		add("mes_api_0054", "检查工序结果", MES_API_CLASS, "checkWpRs", 1, 1);
		
		/** 包装工序过站提交*/
		add("mes_api_0055", "包装工序过站提交", MES_API_CLASS, "packWpSubmit", 1, 1);

		/** 检查工序编码（通用QC工序）*/
		add("mes_api_0056", "检查工序编码（通用QC工序）", MES_API_CLASS, "checkWpForQcWp", 1, 1);

		/** 检查工序编码（附属标签工序）*/
		add("mes_api_0057", "检查工序编码（附属标签工序）", MES_API_CLASS, "checkWpForAccWp", 1, 1);
		
		/** 工单工序投产*/
		add("mes_api_0058", "工单工序投产", MES_API_CLASS, "moWpProduction", 1, 1);
				
	}
}
