/*
 * Defines the bs_olbrule table, where each rule is keyed by olbrule_code within org_code. Each row
 * stores a name and validity flag, the chk_* and cut_* settings and a regex, all as plain columns.
 * The table has only its primary key, so a lookup by anything other than rule code and
 * organisation scans the table.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/** 
 * 实物标签校验规则表
 */
@DbMetaData
public class BsOlbruleTable extends Table {

	public BsOlbruleTable() {
		super("bs_olbrule", "实物标签校验规则表");
		setSystemCode("bs");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("olbrule_code", BsColumnDescDef.OLBRULE_CODE, false));
		addColumn(new Column("olbrule_name", BsColumnDescDef.OLBRULE_NAME, false));
		addColumn(new Column("chk_pref_char", BsColumnDescDef.CHK_PREF_CHAR));
		addColumn(new Column("chk_suff_char", BsColumnDescDef.CHK_SUFF_CHAR));
		addColumn(new Column("chk_char_len", BsColumnDescDef.CHK_CHAR_LEN));
		// cut_ord is the only cut_* column with a default (0); cut_bpos, cut_rag and cut_std_value
		// have none.
		addColumn(new Column("cut_ord", BsColumnDescDef.CUT_ORD)).setDefValue(0);
		addColumn(new Column("cut_bpos", BsColumnDescDef.CUT_BPOS));
		addColumn(new Column("cut_rag", BsColumnDescDef.CUT_RAG));
		addColumn(new Column("cut_std_value", BsColumnDescDef.CUT_STD_VALUE));
		addColumn(new Column("regex", BsColumnDescDef.REGEX));
		// is_valid defaults to "y", as it does in most of the tables defined here.
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// 主键
		addIndex(new Index("pk_bs_olbrule", IndexType.PRIMARY_KEY, new String[]{"olbrule_code", "org_code"}));
	}

}
