/*
 * Describes qc_eam_item_dt, the child lines of an EAM check item, with one row per seq under each
 * eam_item_code. The steps run in the same order as the other tables: name, system code, columns,
 * index.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

@DbMetaData
public class QcEamItemDtTable extends Table {
	
	public QcEamItemDtTable() {
		super("qc_eam_item_dt", "EAM检验项目明细表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));// 公司;
		addColumn(new Column("eam_item_code", QcColumnDescDef.EAM_ITEM_CODE, false));// 检验项目;
		addColumn(new Column("seq", QcColumnDescDef.SEQ, false));// 子项次;
        // mdt_check_type defaults to 5 and val_src_type to 1. Both integers are stored as given.
        addColumn(new Column("mdt_check_type", QcColumnDescDef.MDT_CHECK_TYPE, false)).setDefValue(5);// 检验类别;
        addColumn(new Column("mdt_content", QcColumnDescDef.MDT_CONTENT, false));// 检试内容;
        addColumn(new Column("val_src_type", QcColumnDescDef.VAL_SRC_TYPE, false)).setDefValue(1);// 取值来源;
        addColumn(new Column("spl_std", QcColumnDescDef.SPL_STD));// 管制标准;
        addColumn(new Column("remark", QcColumnDescDef.REMARK));// 备注;
		
        // The primary key eam_item_code, seq, org_code makes each line unique within one item and
        // org. No secondary index is declared.
        addIndex(new Index("pk_qc_eam_item_dt_pk", IndexType.PRIMARY_KEY, "eam_item_code", "seq", "org_code"));
	}
	
}
