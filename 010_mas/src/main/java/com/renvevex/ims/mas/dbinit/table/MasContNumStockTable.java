/*
 * Defines mas_cont_num_stock, which holds quantities per cont_md_code, store_code, storeloc_code
 * and cont_stat and has no cont_code column. Each row is identified by the surrogate num_stock_id,
 * with non-unique indexes on cont_md_code and store_code. Besides its eight stored columns, the
 * constructor registers three quantity columns through the same addColumn call but flags each with
 * setStore(false).
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

import java.math.BigDecimal;

/**
 * 非ID盛具库存表
 */
@DbMetaData
public class MasContNumStockTable extends Table {

	public MasContNumStockTable() {
		super("mas_cont_num_stock", "非ID盛具库存表");

		this.setSystemCode("mas");
		
		this.addColumn(new Column("num_stock_id", MasColumnDescDef.NUM_STOCK_ID,
				false));
		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE,
				false));
		this.addColumn(new Column("cont_md_code", BsColumnDescDef.CONT_MD_CODE,
				false));
		// store_code and storeloc_code use the two-argument constructor here, while MasContTable
		// passes false for store_code.
		this.addColumn(new Column("store_code", MasColumnDescDef.STORE_CODE));
		this.addColumn(new Column("storeloc_code", MasColumnDescDef.STORELOC_CODE));
		// cont_stat defaults to 0 and cont_qty to BigDecimal.ZERO, both chained on the result of
		// addColumn.
		this.addColumn(new Column("cont_stat", MasColumnDescDef.CONT_STAT,
				false)).setDefValue(0);
		this.addColumn(new Column("cont_qty", MasColumnDescDef.CONT_QTY,
				false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
		
		//盛具型号总数量（非成员列）
		this.addColumn(new Column("cont_md_total_qty", MasColumnDescDef.CONT_MD_TOTAL_QTY))
			.setStore(false);
		
		//PT盛具数量（非成员列）
		this.addColumn(new Column("cmd_pt_qty", MasColumnDescDef.CONT_PT_QTY))
			.setStore(false);
		
		//BT盛具数量（非成员列）
		this.addColumn(new Column("cmd_bt_qty", MasColumnDescDef.CONT_BT_QTY))
			.setStore(false);
		
		// The key covers num_stock_id only, so the combination of cont_md_code, store_code,
		// storeloc_code and cont_stat is not made unique by it.
		Index primary_key_index = new Index("pk_mas_cont_num_stock",
				IndexType.PRIMARY_KEY, new String[] { "num_stock_id" });
		this.addIndex(primary_key_index);

		this.addIndex(new Index("ix_mas_cont_num_stock_1",
				IndexType.NON_UNIQUE, new String[] { "cont_md_code" }));
		this.addIndex(new Index("ix_mas_cont_num_stock_2",
				IndexType.NON_UNIQUE, new String[] { "store_code" }));
	}

}
