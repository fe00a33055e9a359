/*
 * Holds the material lines of a disassembly order. For each disassembly code and material code
 * within an org, it records the store, optional lot and SKU, unit dosage, quantity, pack quantity
 * and a QC flag. Store and material each get a non-unique index for lookups outside the key.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 产品拆卸物料明细表
 *
 */
@DbMetaData
public class MasDisassyMtrlTable extends Table {

	public MasDisassyMtrlTable() {
		super("mas_disassy_mtrl", "产品拆卸物料明细表");
		this.setSystemCode("mas");

		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("disassy_code", MasColumnDescDef.DISASSY_CODE, false));//拆卸码
		this.addColumn(new Column("mtrl_code", MasColumnDescDef.MTRL_CODE, false));//物料编码
		this.addColumn(new Column("store_code", MasColumnDescDef.STORE_CODE, false));//仓库编码
		this.addColumn(new Column("lotno", MasColumnDescDef.LOTNO));//物料批号
		this.addColumn(new Column("sku_code", MasColumnDescDef.SKU_CODE));//规格代码
		this.addColumn(new Column("dosage", MasColumnDescDef.DOSAGE, false));//单位用量
		this.addColumn(new Column("qty", MasColumnDescDef.QTY, false));//拆卸数量
		this.addColumn(new Column("pack_qty", MasColumnDescDef.PACK_QTY, false));//单位包装数量
		// need_qc defaults to "n" and is added without the false argument, unlike the quantity
		// columns.
		this.addColumn(new Column("need_qc", MasColumnDescDef.NEED_QC)).setDefValue("n");//需要质检
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

		// A material can appear at most once per disassembly and org, so different lots or SKUs of
		// one material cannot be split into separate rows of this table.
		this.addIndex(new Index("pk_mas_disassy_mtrl", IndexType.PRIMARY_KEY, new String[] { "disassy_code", "mtrl_code", "org_code" }));
		this.addIndex(new Index("ix_mas_disassy_mtrl_1", IndexType.NON_UNIQUE, new String[] { "store_code" }));
		this.addIndex(new Index("ix_mas_disassy_mtrl_2", IndexType.NON_UNIQUE, new String[] { "mtrl_code" }));
	}

}
