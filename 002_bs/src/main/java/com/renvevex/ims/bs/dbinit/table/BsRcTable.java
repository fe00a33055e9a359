/*
 * Declares bs_rc, keyed by rc_code and org_code. bs_rc_lpn, bs_rc_pass, bs_rc_range and bs_rc_rule
 * also carry both of those columns, but no foreign key ties them to this table. mtrl_code is
 * required here and indexed on its own.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
* 类型名称	: 红牌管理主表
* 表 名	: bs_rc
*/
@DbMetaData
public class BsRcTable extends Table{
	
	public BsRcTable() {
		super("bs_rc","红牌管理主表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("rc_code", BsColumnDescDef.RC_CODE,false));
		this.addColumn(new Column("rc_name", BsColumnDescDef.RC_NAME,false));
		this.addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE,false));
		// rc_type and rc_stat are both required and both default to the integer 0.
		this.addColumn(new Column("rc_type", BsColumnDescDef.RC_TYPE,false)).setDefValue(0);
		this.addColumn(new Column("rc_stat", BsColumnDescDef.RC_STAT,false)).setDefValue(0);
		// Each of the disable and enable groups has a user, a name and a date column, all built
		// with true; only the two name columns also get setStore(false).
		this.addColumn(new Column("disable_user", BsColumnDescDef.DISABLE_USER,true));
		this.addColumn(new Column("disable_name", BsColumnDescDef.DISABLE_NAME,true)).setStore(false);
		this.addColumn(new Column("disable_date", BsColumnDescDef.DISABLE_DATE,true));
		this.addColumn(new Column("enable_user", BsColumnDescDef.ENABLE_USER,true));
		this.addColumn(new Column("enable_name", BsColumnDescDef.ENABLE_NAME,true)).setStore(false);
		this.addColumn(new Column("enable_date", BsColumnDescDef.ENABLE_DATE,true));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		this.addIndex(new Index("pk_bs_rc",IndexType.PRIMARY_KEY,new String[]{"rc_code","org_code"}));
		this.addIndex(new Index("ix_bs_rc_1",IndexType.NON_UNIQUE,new String[]{"mtrl_code"}));
	}
}
