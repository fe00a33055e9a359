/*
 * Adds eighteen query screens under parent menu mes2500 to the IMS_UI_META rows of the base class.
 * The constructor fills one INSERT_OR_UPDATE ScriptParams per screen and passes each to the
 * inherited add in block order. Every row sets the same seven fields: code, name, data loader,
 * menu_sort, system_code, parent_menu_code and support_org. Only the code, name, resource path and
 * menu_sort differ between rows, so a new screen means copying a block and changing those four
 * values.
 */
package com.renvevex.ims.mes.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsUiMetaDml;

/**
 * IMS_UI_META表的脚本生成程序.<br>
 */
@DbMetaData
public class ImsUiMetaDml extends BaseImsUiMetaDml {
	/**
	 * All rows are built here, so each new instance adds the full set. The order of the blocks is
	 * the order of the add calls.
	 */
	public ImsUiMetaDml() {
		// Runs the base constructor first, so whatever the base class sets up is in place before
		// any mes row is added.
		super();
		// One variable is reused for every row. Each block assigns a new ScriptParams before
		// calling setters, so no field of an earlier row carries into the next, and a row already
		// passed to add is not changed afterwards.
		ScriptParams dataRow = null;
		/** INSERT_OR_UPDATE: 表示如记录不存在则创建之,反之则更新之. */
		/** === 此处开始添加Insert语句 === Begin === *//*=== mes工程 === Begin ===*/
		// 维修记录查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		// The code's suffix, here 004, also names the .qry resource two lines down. Keep the code
		// and the file name in step when adding or renaming a screen.
		dataRow.setString("ui_meta_code", "mes2500.004");
		dataRow.setString("ui_meta_name", "维修记录查询");
		// This stores a loader object built from the resource path, not the query text itself. The
		// path must point to a resource under com/renvevex/ims/mes/dbinit/resource/query with the
		// same code as its file name.
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.004.qry"));
		// Sort numbers rise with the block order. Through mes2500.034 they follow 10 + 3 × (suffix
		// − 4): 004 gives 10, 021 gives 10 + 51 = 61, and 034 gives 100. Values for absent
		// suffixes, such as 70 for 024, stay unused.
		dataRow.setInt("menu_sort", 10);
		// system_code, parent_menu_code and support_org hold the same three values in all eighteen
		// rows: mes, mes2500 and y.
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		// Each add call receives its own ScriptParams. The next block starts by replacing the
		// reference, not by clearing this object.
		add(dataRow);

		// 设备事件记录查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "mes2500.005");
		dataRow.setString("ui_meta_name", "设备事件记录查询");
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.005.qry"));
		dataRow.setInt("menu_sort", 13);
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		add(dataRow);

		// 手动低位预警查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "mes2500.006");
		dataRow.setString("ui_meta_name", "手动低位预警查询");
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.006.qry"));
		dataRow.setInt("menu_sort", 16);
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		add(dataRow);

		// 工单工艺工序变更记录查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "mes2500.021");
		dataRow.setString("ui_meta_name", "工单工艺工序变更记录查询");
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.021.qry"));
		// Suffix 021 follows 006 in block order. Its 61 = 10 + 3 × 17 keeps the same spacing as
		// the first three rows.
		dataRow.setInt("menu_sort", 61);
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		add(dataRow);

		// 标签抽测记录查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "mes2500.022");
		dataRow.setString("ui_meta_name", "标签抽测记录查询");
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.022.qry"));
		dataRow.setInt("menu_sort", 64);
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		add(dataRow);

		// SN红牌放行查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "mes2500.023");
		dataRow.setString("ui_meta_name", "SN红牌放行查询");
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.023.qry"));
		dataRow.setInt("menu_sort", 67);
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		add(dataRow);

		// 工单转产物料查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "mes2500.025");
		dataRow.setString("ui_meta_name", "工单转产物料查询");
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.025.qry"));
		// Suffix 025 skips 024, so 73 = 10 + 3 × 21 leaves 70 unused.
		dataRow.setInt("menu_sort", 73);
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		add(dataRow);

		// 追溯异常数据查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "mes2500.027");
		dataRow.setString("ui_meta_name", "追溯异常数据查询");
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.027.qry"));
		dataRow.setInt("menu_sort", 79);
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		add(dataRow);

		// 标签与工装治具追溯查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "mes2500.028");
		dataRow.setString("ui_meta_name", "标签与工装治具追溯查询");
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.028.qry"));
		dataRow.setInt("menu_sort", 82);
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		add(dataRow);

		// 箱号栈板标签绑定解绑查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "mes2500.031");
		dataRow.setString("ui_meta_name", "箱号栈板标签绑定解绑查询");
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.031.qry"));
		dataRow.setInt("menu_sort", 91);
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		add(dataRow);

		// 送修交接确认查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "mes2500.032");
		dataRow.setString("ui_meta_name", "送修交接确认查询");
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.032.qry"));
		dataRow.setInt("menu_sort", 94);
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		add(dataRow);

		// 维修归还产线确认查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "mes2500.033");
		dataRow.setString("ui_meta_name", "维修归还产线确认查询");
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.033.qry"));
		dataRow.setInt("menu_sort", 97);
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		add(dataRow);

		// 工单上料查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "mes2500.034");
		dataRow.setString("ui_meta_name", "工单上料查询");
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.034.qry"));
		dataRow.setInt("menu_sort", 100);
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		add(dataRow);

		// 工装日志查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "mes2500.038");
		dataRow.setString("ui_meta_name", "工装日志查询");
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.038.qry"));
		// From mes2500.038 on, the formula no longer gives these values and only the ascending
		// order remains. It would give 112 here, but this row uses 113. The rows after it use 117,
		// 128, 136 and 140 where the formula gives 115, 124, 130 and 133.
		dataRow.setInt("menu_sort", 113);
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		add(dataRow);

		// 工单样件验证查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "mes2500.039");
		dataRow.setString("ui_meta_name", "工单样件验证查询");
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.039.qry"));
		dataRow.setInt("menu_sort", 117);
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		add(dataRow);

		// 在线仓储设备物料查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "mes2500.042");
		dataRow.setString("ui_meta_name", "在线仓储设备物料查询");
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.042.qry"));
		dataRow.setInt("menu_sort", 128);
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		add(dataRow);

		// 标签报废查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "mes2500.044");
		dataRow.setString("ui_meta_name", "标签报废查询");
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.044.qry"));
		dataRow.setInt("menu_sort", 136);
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		add(dataRow);

		// 无标签工序报工查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "mes2500.045");
		dataRow.setString("ui_meta_name", "无标签工序报工查询");
		dataRow.setObject("ui_meta_data",
				new TextResourceDelayLoaderImpl("com/renvevex/ims/mes/dbinit/resource/query/mes2500.045.qry"));
		// This last row has the highest sort value, 140. A screen added after it needs a larger
		// number to keep the order ascending.
		dataRow.setInt("menu_sort", 140);
		dataRow.setString("system_code", "mes");
		dataRow.setString("parent_menu_code", "mes2500");
		dataRow.setString("support_org", "y");
		// This is the last add call, and the constructor ends with all eighteen mes2500 rows
		// added.
		add(dataRow);

		/*=== mes工程 === End ===*//** === 此次添加结束 === End === */
	}
}
