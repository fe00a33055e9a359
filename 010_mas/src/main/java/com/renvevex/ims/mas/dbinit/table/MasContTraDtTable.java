/*
 * Declares the container-transfer detail table. The constructor registers six coded columns plus a
 * remark under the "mas" system code, then adds a composite primary key. Index column names are
 * plain strings, so renaming a column means editing the index array too.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 盛具转运明细表
 *
 */
@DbMetaData
public class MasContTraDtTable extends Table {

	public MasContTraDtTable() {
		super("mas_cont_tra_dt", "盛具转运明细表");
		this.setSystemCode("mas");

		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("cont_tra_code", MasColumnDescDef.CONT_TRA_CODE, false));//盛具转运单号
		this.addColumn(new Column("cont_md_code", MasColumnDescDef.CONT_MD_CODE, false));//盛具型号编码
		this.addColumn(new Column("cont_tra_qty", MasColumnDescDef.CONT_TRA_QTY, false));//转运总数量
		this.addColumn(new Column("uncmp_qty", MasColumnDescDef.UNCMP_QTY, false));//未完成转运数量
		this.addColumn(new Column("cmp_qty", MasColumnDescDef.CMP_QTY, false));//已完成转运数量
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

		// Key order is transfer code, model code, then org. One transfer order listing two
		// container models yields two rows, and repeating a model on the same order collides.
		this.addIndex(new Index("pk_mas_cont_tra_dt", IndexType.PRIMARY_KEY, new String[] { "cont_tra_code", "cont_md_code", "org_code" }));
	}

}
