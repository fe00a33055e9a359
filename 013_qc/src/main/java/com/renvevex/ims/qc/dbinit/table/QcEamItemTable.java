/*
 * Describes qc_eam_item, the master list of EAM check items. Each item's lines live in
 * qc_eam_item_dt under the same eam_item_code.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

@DbMetaData
public class QcEamItemTable extends Table {
	
	public QcEamItemTable() {
		super("qc_eam_item", "EAM检验项目主表");
		setSystemCode("qc");
	    addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));// 公司;
	    addColumn(new Column("eam_item_code", QcColumnDescDef.EAM_ITEM_CODE, false));// 检验项目;
	    addColumn(new Column("eam_item_name", QcColumnDescDef.EAM_ITEM_NAME, false));// 项目名称;
        // is_valid defaults to "y", unlike the "n" defaults on the flag columns of the other
        // tables.
        addColumn(new Column("is_valid", QcColumnDescDef.IS_VALID, false)).setDefValue("y");// 是否有效;
        addColumn(new Column("remark", QcColumnDescDef.REMARK));// 备注;
		
		// The key is eam_item_code plus org_code only.
		addIndex(new Index("pk_qc_eam_item_pk", IndexType.PRIMARY_KEY, "eam_item_code", "org_code"));
	}
	
}
