/*
 * Adds one IMS_BI_META row to whatever the base class defines. The constructor builds a single
 * INSERT_OR_UPDATE ScriptParams with code, name and data fields and passes it to the inherited
 * add.
 */
package com.renvevex.ims.mes.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsBiMetaDml;

/**
 * IMS_BI_META表的脚本生成程序.<br>
 */
@DbMetaData
public class ImsBiMetaDml extends BaseImsBiMetaDml {
	public ImsBiMetaDml() {
		super();
		ScriptParams dataRow = null;
		/** INSERT_OR_UPDATE: 表示如记录不存在则创建之,反之则更新之. */
		/** === 此处开始添加Insert语句 === Begin === *//*=== mes工程 === Begin ===*/
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("bi_meta_code", "mes2400.005.1");
		dataRow.setString("bi_meta_name", "员工职等预警");
		// The data field holds a loader object built from a resource path, not the text itself.
		// The path's file name repeats the bi_meta_code, mes2400.005.1.
		dataRow.setObject("bi_meta_data", new TextResourceDelayLoaderImpl(
				"com/renvevex/ims/mes/dbinit/resource/bi/mes2400.005.1.bi"));
		add(dataRow);
		/*=== mes工程 === End ===*//** === 此次添加结束 === End === */
	}
}
