/*
 * Declares table mas_cont_change_lpn for system mas. Each row ties one LPN and its quantity to a
 * container within a container change document. Columns and the primary key are added in the
 * constructor.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 盛具调整LPN明细表
 *
 */
@DbMetaData
public class MasContChangeLpnTable extends Table {

	public MasContChangeLpnTable() {
		super("mas_cont_change_lpn", "盛具调整LPN明细表");
		this.setSystemCode("mas");

		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("cont_change_code", MasColumnDescDef.CONT_CHANGE_CODE, false));//盛具调整编码
		this.addColumn(new Column("seq", MasColumnDescDef.SEQ, false));//序号
		// lpn_id is given the false flag, while the LPN text itself uses the two-argument form.
		this.addColumn(new Column("lpn_id", MasColumnDescDef.LPN_ID, false));//LPN代码
		this.addColumn(new Column("lpn", MasColumnDescDef.LPN));//LPN
		this.addColumn(new Column("cont_code", MasColumnDescDef.CONT_CODE, false));//盛具编码
		this.addColumn(new Column("lpn_qty", MasColumnDescDef.LPN_QTY, false));//LPN数量

		// Only the primary key is declared. Unlike the detail table there is no unique index, so
		// the same lpn_id or cont_code may appear on several seq lines of one change.
		this.addIndex(new Index("pk_mas_cont_change_lpn", IndexType.PRIMARY_KEY, new String[] { "cont_change_code", "seq", "org_code" }));
	}

}
