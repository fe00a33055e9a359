/*
 * Declares the bs_label_rule_dt table for system code bs, storing an sn_value per label_rule_code
 * and rule_md5. label_rule_code has the same name and description as the key of bs_label_rule_hd.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 标签规则明细表
 */
@DbMetaData
public class BsLabelRuleDtTable extends Table {

	public BsLabelRuleDtTable() {
		super("bs_label_rule_dt", "标签规则明细表");
		super.setSystemCode("bs");
		
		addColumn(new Column("label_rule_code", BsColumnDescDef.LABEL_RULE_CODE, false));
		addColumn(new Column("rule_md5", BsColumnDescDef.RULE_MD5, false));
		addColumn(new Column("sn_value", BsColumnDescDef.SN_VALUE, false));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		
		// With (label_rule_code, rule_md5) as the key, one rule code can own many rows, one per
		// distinct rule_md5, each with its own sn_value.
		addIndex(new Index("pk_bs_label_rule_dt", IndexType.PRIMARY_KEY, new String[]{"label_rule_code", "rule_md5"}));
	}
}
