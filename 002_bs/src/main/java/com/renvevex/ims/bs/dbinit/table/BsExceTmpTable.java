/*
 * Declares the bs_exce_tmp table for system code "bs", keyed by the single column excetmp_inc.
 * Most of its columns pass false and are then given a default, either the string "." or the number
 * 0. doc_code and exce_code each get their own non-unique index so rows can be looked up by either
 * one.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsExceTmpTable extends Table {

	public BsExceTmpTable() {

		super("bs_exce_tmp", "异常中间表");

		setSystemCode("bs");

        addColumn(new Column("excetmp_inc", BsColumnDescDef.EXCETMP_INC, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("exce_code", BsColumnDescDef.EXCE_CODE, false));
        addColumn(new Column("doc_code", BsColumnDescDef.DOC_CODE, false));
        // pl_code, dev_code, sub_code, pos_code, mtrl_code and wp_code all pass false and all
        // default to the string ".".
        addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE, false)).setDefValue(".");
        addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false)).setDefValue(".");
        addColumn(new Column("sub_code", BsColumnDescDef.SUB_CODE, false)).setDefValue(".");
        addColumn(new Column("pos_code", BsColumnDescDef.POS_CODE, false)).setDefValue(".");
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false)).setDefValue(".");
        addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false)).setDefValue(".");
        // tmp_value, tmp_qty1, tmp_qty2 and exce_src below all default to the number 0.
        addColumn(new Column("tmp_value", BsColumnDescDef.TMP_VALUE, false)).setDefValue(0);
        addColumn(new Column("tmp_qty1", BsColumnDescDef.TMP_QTY1, false)).setDefValue(0);
        addColumn(new Column("tmp_qty2", BsColumnDescDef.TMP_QTY2, false)).setDefValue(0);
        // The two date columns use the two-argument form and have no default.
        addColumn(new Column("tmp_date1", BsColumnDescDef.TMP_DATE1));
        addColumn(new Column("tmp_date2", BsColumnDescDef.TMP_DATE2));
        addColumn(new Column("exce_src", BsColumnDescDef.EXCE_SRC, false)).setDefValue(0);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));


        // Neither org_code nor exce_code is part of this key, so duplicates of those values across
        // rows are not blocked by it.
        addIndex(new Index("pk_bs_exce_tmp", IndexType.PRIMARY_KEY, new String[]{"excetmp_inc"}));
        addIndex(new Index("ix_bs_exce_tmp_1", IndexType.NON_UNIQUE, new String[]{"doc_code"}));
        addIndex(new Index("ix_bs_exce_tmp_2", IndexType.NON_UNIQUE, new String[]{"exce_code"}));
	}

}
