/*
 * Seeds table bs_clt_hd with one preset, valid collection header, MES_SIMPLE_LOAD_MTRL, matched on
 * clt_code; its detail lines are added by BsCltDtDml.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.DbMetaContext;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

import java.math.BigDecimal;

/**
 * 集合条码定义。
 */
@DbMetaData(priority = 1)
public class BsCltHdDml extends Dml {

	public BsCltHdDml(final DbMetaContext dbMetaContext) {
		super("bs_clt_hd", dbMetaContext);

		// 设置主键（用于比较数据是否存在/有变更）。
		setKeyColumns("clt_code");

		ScriptParams dataRow = null;
		
		// 添加记录的常规方式。
		dataRow = new ScriptParams(ScriptType.INSERT);
		dataRow.setString("clt_code", "MES_SIMPLE_LOAD_MTRL");
		dataRow.setString("clt_name", "通用类简易料号防错");
		dataRow.setInt("clt_type", 1);
		// 3 equals the highest clt_ord among the three BsCltDtDml detail rows for this code, so
		// edit the two together.
		dataRow.setNumeric("last_clt_ord", new BigDecimal(3));
		dataRow.setString("is_preset", "y");
		dataRow.setString("is_valid", "y");
		this.add(dataRow);
	}
	
}
