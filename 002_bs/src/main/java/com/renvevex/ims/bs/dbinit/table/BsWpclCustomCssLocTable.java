/*
 * Declares the bs_wpcl_custom_css_loc table for the "bs" system, keyed by custom_css_code, seq and
 * org_code, with one further unique index.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 自定义样式位置行为表
 * 
 */
@DbMetaData
public class BsWpclCustomCssLocTable extends Table {

	public BsWpclCustomCssLocTable() {
		super("bs_wpcl_custom_css_loc","自定义样式位置行为表");
		setSystemCode("bs");
		
		//表字段
		addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
		addColumn(new Column("custom_css_code",BsColumnDescDef.CUSTOM_CSS_CODE,false));
		addColumn(new Column("seq",BsColumnDescDef.SEQ,false));
		addColumn(new Column("loc_code",BsColumnDescDef.LOC_CODE,false));
		addColumn(new Column("behavior_code",BsColumnDescDef.BEHAVIOR_CODE,false));
		addColumn(new Column("remark",BsColumnDescDef.REMARK));
		
		//表索引
		addIndex(new Index("pk_bs_wpcl_custom_css_loc",IndexType.PRIMARY_KEY,new String[]{"custom_css_code", "seq", "org_code"}));
		// The unique index stops a custom_css_code from listing the same loc_code and
		// behavior_code twice within one org_code under different seq values. For example, seq 1
		// and seq 2 both holding (L1, B1) for one code would clash.
		addIndex(new Index("uk_bs_wpcl_custom_css_loc",IndexType.UNIQUE,new String[]{"custom_css_code", "loc_code", "behavior_code", "org_code"}));
	}
}
