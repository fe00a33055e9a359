/*
 * Declares the container transaction ledger. Each row is one line of a transaction, keyed by
 * transaction code, sequence and org, and holds an io_type, store, model and quantity, plus
 * optional links to a source transaction. The table is set up for partitioning on trx_date. The
 * model and container columns take their descriptions from BsColumnDescDef instead of
 * MasColumnDescDef.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 盛具交易表
 *
 */
@DbMetaData
public class MasContTransTable extends Table {

	public MasContTransTable() {
		super("mas_cont_trans", "盛具交易表");
		this.setSystemCode("mas");

		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("trx_code", MasColumnDescDef.TRX_CODE, false));//交易code
		this.addColumn(new Column("trx_seq", MasColumnDescDef.TRX_SEQ, false));//交易序号
		this.addColumn(new Column("trx_type", MasColumnDescDef.TRX_TYPE, false));//交易类型
		this.addColumn(new Column("trx_date", MasColumnDescDef.TRX_DATE, false));//交易日期
		this.addColumn(new Column("cont_md_code", BsColumnDescDef.CONT_MD_CODE, false));//盛具型号编码
		this.addColumn(new Column("cont_code", BsColumnDescDef.CONT_CODE));//盛具编码
		this.addColumn(new Column("io_type", MasColumnDescDef.IO_TYPE, false));//收/发类型
		this.addColumn(new Column("store_code", MasColumnDescDef.STORE_CODE, false));//仓库编码
		this.addColumn(new Column("qty", MasColumnDescDef.QTY, false));//交易数量
		this.addColumn(new Column("src_trx_code", MasColumnDescDef.SRC_TRX_CODE));//来源交易单号
		this.addColumn(new Column("src_trx_seq", MasColumnDescDef.SRC_TRX_SEQ));//来源交易序号
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

		// Partitioning uses trx_date, which is added above with the false argument. The cycle type
		// MONTH and the cycle value 12 are passed as given to the Table base.
		this.setPartitionColumnCode("trx_date");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(12);

		// trx_seq in the key lets one transaction code hold many lines. For example, code T with
		// seq 1 and seq 2 under one org gives two distinct rows. src_trx_code and src_trx_seq are
		// not indexed here.
		this.addIndex(new Index("pk_mas_cont_trans", IndexType.PRIMARY_KEY, new String[] { "trx_code", "trx_seq", "org_code" }));
		this.addIndex(new Index("ix_mas_cont_trans_1", IndexType.NON_UNIQUE, new String[] { "cont_md_code" }));
		this.addIndex(new Index("ix_mas_cont_trans_2", IndexType.NON_UNIQUE, new String[] { "cont_code" }));
	}

}
