/*
 * Declares the bs_exce_user table for system code "bs", keyed by exce_type_code, seq and org_code
 * like the type template table.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsExceUserTable extends Table {

	public BsExceUserTable() {

		super("bs_exce_user", "异常通知人员表");

		setSystemCode("bs");

		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("exce_type_code", BsColumnDescDef.EXCE_TYPE_CODE, false));
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        // rcv_user passes false while pt_code, pl_code and dev_code use the two-argument form.
        addColumn(new Column("rcv_user", BsColumnDescDef.RCV_USER, false));
        addColumn(new Column("pt_code", BsColumnDescDef.PT_CODE));
        addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE));
        addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE));
        // These defaults are BigDecimal values (ONE here, ZERO for the two time columns), unlike
        // the plain int defaults used in the other tables.
        addColumn(new Column("exce_lv", BsColumnDescDef.EXCE_LV, false)).setDefValue(BigDecimal.ONE);
        addColumn(new Column("qover_time", BsColumnDescDef.QOVER_TIME, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("pover_time", BsColumnDescDef.POVER_TIME, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));


		// The same three-column key shape as bs_exce_type_template; seq numbers the rows under one
		// exce_type_code.
		addIndex(new Index("pk_bs_exce_user", IndexType.PRIMARY_KEY, new String[]{"exce_type_code", "seq", "org_code"}));
	}

}
