/*
 * Declares bs_rc_rule with five columns under system code "bs". All four key columns are required,
 * and rc_rule_value also gets its own lookup index.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
* 类型名称	: 红牌物料范围表
* 表 名	: bs_rc_rule
*/
@DbMetaData
public class BsRcRuleTable extends Table{
	
	public BsRcRuleTable() {
		super("bs_rc_rule","红牌物料范围表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("rc_code", BsColumnDescDef.RC_CODE,false));
		this.addColumn(new Column("rc_rule_item", BsColumnDescDef.RC_RULE_ITEM,false));
		this.addColumn(new Column("rc_rule_value", BsColumnDescDef.RC_RULE_VALUE,false));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// rc_rule_value is part of the key, so (R1, A, v1) and (R1, A, v2) may both exist in one
		// org and only exact repeats collide; ix_bs_rc_rule_1 indexes the value alone for searches
		// across rc_code.
		this.addIndex(new Index("pk_bs_rc_rule",IndexType.PRIMARY_KEY,new String[]{"rc_code","rc_rule_item","rc_rule_value","org_code"}));
		this.addIndex(new Index("ix_bs_rc_rule_1",IndexType.NON_UNIQUE,new String[]{"rc_rule_value"}));
	}
}
