/*
 * Declares the bs_exce_type_template table for system code "bs", whose rows are keyed by
 * exce_type_code, seq and org_code together.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsExceTypeTemplateTable extends Table {

	public BsExceTypeTemplateTable() {

		super("bs_exce_type_template", "异常通知模板表");

		setSystemCode("bs");

		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("exce_type_code", BsColumnDescDef.EXCE_TYPE_CODE, false));
        // seq distinguishes several rows under the same exce_type_code and org_code.
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        addColumn(new Column("exce_dist_type", BsColumnDescDef.EXCE_DIST_TYPE, false));
        addColumn(new Column("exce_dist_stat", BsColumnDescDef.EXCE_DIST_STAT, false));
        addColumn(new Column("template_code", BsColumnDescDef.TEMPLATE_CODE, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));


		// Key order is exce_type_code, seq, org_code; only the full triple must be unique, e.g.
		// type T1 may carry seq 1 and seq 2 in one org.
		addIndex(new Index("pk_bs_exce_type_template", IndexType.PRIMARY_KEY, new String[]{"exce_type_code", "seq", "org_code"}));
	}

}
