/*
 * Declares the bs_label_rule_hd table for system code bs. Each row, keyed only by label_rule_code,
 * carries a name, a type, an optional prefix, an sn code and size, rule data and sort, and preset
 * and validity flags.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 标签规则主表
 */
@DbMetaData
public class BsLabelRuleHdTable extends Table {

	public BsLabelRuleHdTable() {
		super("bs_label_rule_hd", "标签规则主表");
		super.setSystemCode("bs");
		
		addColumn(new Column("label_rule_code", BsColumnDescDef.LABEL_RULE_CODE, false));
		addColumn(new Column("label_rule_name", BsColumnDescDef.LABEL_RULE_NAME, false));
		// label_type and sn_code both default to the integer 1, whereas sn_size is required and
		// has no default.
		addColumn(new Column("label_type", BsColumnDescDef.LABEL_TYPE, false)).setDefValue(1);
		addColumn(new Column("prefix", BsColumnDescDef.PREFIX));
		addColumn(new Column("sn_code", BsColumnDescDef.SN_CODE, false)).setDefValue(1);
		addColumn(new Column("sn_size", BsColumnDescDef.SN_SIZE, false));
		addColumn(new Column("rule_data", BsColumnDescDef.RULE_DATA));
		addColumn(new Column("rule_sort", BsColumnDescDef.RULE_SORT));
		addColumn(new Column("is_preset", BsColumnDescDef.IS_PRESET)).setDefValue("n");
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		
		// label_rule_code is the only key column, and it is the first column of the
		// bs_label_rule_dt key.
		addIndex(new Index("pk_label_rule_hd", IndexType.PRIMARY_KEY, new String[]{"label_rule_code"}));
	}
}
