/*
 * Declares bs_rc_range with five columns under system code "bs". It is keyed by rc_code,
 * rc_range_item and org_code, with one lookup index on rc_range_value.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
* 类型名称	: 红牌使用范围表
* 表 名	: bs_rc_range
*/
@DbMetaData
public class BsRcRangeTable extends Table{
	
	public BsRcRangeTable() {
		super("bs_rc_range","红牌使用范围表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("rc_code", BsColumnDescDef.RC_CODE,false));
		this.addColumn(new Column("rc_range_item", BsColumnDescDef.RC_RANGE_ITEM,false));
		this.addColumn(new Column("rc_range_value", BsColumnDescDef.RC_RANGE_VALUE,false));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// rc_range_value is not in the key, so each rc_code holds at most one value per item in an
		// org: a second row (R1, A, ORG) with another value collides with the first.
		this.addIndex(new Index("pk_bs_rc_range",IndexType.PRIMARY_KEY,new String[]{"rc_code","rc_range_item","org_code"}));
		this.addIndex(new Index("ix_bs_rc_range_1",IndexType.NON_UNIQUE,new String[]{"rc_range_value"}));
	}
}
