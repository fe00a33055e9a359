/*
 * Records which product LPNs a disassembly consumes. Each row has its own disassy_prod_lpn_id and
 * ties a disassembly code to an LPN id, its display LPN and a quantity. is_created_mtrl starts at
 * "n", and the unique index allows each LPN id once per organisation.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 产品拆卸产品LPN明细表
 *
 */
@DbMetaData
public class MasDisassyProdLpnTable extends Table {

	public MasDisassyProdLpnTable() {
		super("mas_disassy_prod_lpn", "产品拆卸产品LPN明细表");
		this.setSystemCode("mas");

		this.addColumn(new Column("disassy_prod_lpn_id", MasColumnDescDef.DISASSY_PROD_LPN_ID, false));
		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("disassy_code", MasColumnDescDef.DISASSY_CODE, false));//拆卸码
		this.addColumn(new Column("lpn_id", MasColumnDescDef.LPN_ID, false));//LPNId( 冗余:前端拆卸后不被选中)
		this.addColumn(new Column("lpn", MasColumnDescDef.LPN));//LPN( 冗余:前端展示方便)
		this.addColumn(new Column("qty", MasColumnDescDef.QTY, false));//拆卸数量
		// The "n" default follows the same lowercase style as need_qc in the material table.
		this.addColumn(new Column("is_created_mtrl", MasColumnDescDef.IS_CREATED_MTRL, false)).setDefValue("n");//是否创建物料
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

		this.addIndex(new Index("pk_mas_disassy_prod_lpn", IndexType.PRIMARY_KEY, new String[] { "disassy_prod_lpn_id" }));
		this.addIndex(new Index("ix_mas_disassy_prod_lpn_1", IndexType.NON_UNIQUE, new String[] { "lpn_id" }));
		this.addIndex(new Index("ix_mas_disassy_prod_lpn_2", IndexType.NON_UNIQUE, new String[] { "disassy_code" }));
		// Since the primary key is the surrogate id, this unique pair is what stops one LPN from
		// being listed twice in the same org. ix_mas_disassy_prod_lpn_1 covers lpn_id alone.
		this.addIndex(new Index("uk_mas_disassy_prod_lpn_1", IndexType.UNIQUE, new String[] { "lpn_id", "org_code" }));
	}

}
