/*
 * Declares the bs_queue table for the database-initialisation framework. The constructor passes
 * the table name and caption to Table and tags the table with system code "bs". It then registers
 * each column in order, taking every description from a BsColumnDescDef constant. Last it sets
 * monthly partitioning on trx_date and adds eight indexes, all of them single-column.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

import java.math.BigDecimal;

/**
* 类型名称	: 队列表
* 表 名	: bs_queue
*/
@DbMetaData
public class BsQueueTable extends Table{
	
	public BsQueueTable() {
		super("bs_queue","队列表");
		this.setSystemCode("bs");
		// queue_inc alone forms the primary key pk_bs_queue below; like every key column in these
		// table classes it is built with false as the third Column argument.
		this.addColumn(new Column("queue_inc", BsColumnDescDef.QUEUE_INC,false));
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("trx_code", BsColumnDescDef.TRX_CODE,false));
		this.addColumn(new Column("trx_seq", BsColumnDescDef.TRX_SEQ,false));
		this.addColumn(new Column("trx_date", BsColumnDescDef.TRX_DATE,false));
		this.addColumn(new Column("trx_by", BsColumnDescDef.TRX_BY));
		// trx_post and is_del default to the string "n" and o_inf_type to the integer 1, while
		// post_num, ref_trx_seq, merge_queue_inc and merge_qty default to BigDecimal.ZERO, so each
		// default's Java type differs by column.
		this.addColumn(new Column("trx_post", BsColumnDescDef.TRX_POST,false)).setDefValue("n");
		this.addColumn(new Column("post_num", BsColumnDescDef.POST_NUM).setDefValue(BigDecimal.ZERO));
		this.addColumn(new Column("post_msg", BsColumnDescDef.POST_MSG));
		this.addColumn(new Column("post_meta", BsColumnDescDef.POST_META));
		this.addColumn(new Column("trx_post_by", BsColumnDescDef.TRX_POST_BY));
		this.addColumn(new Column("trx_post_date", BsColumnDescDef.TRX_POST_DATE));
		this.addColumn(new Column("lpn_id", BsColumnDescDef.LPN_ID));
		this.addColumn(new Column("lpn", BsColumnDescDef.LPN));
		this.addColumn(new Column("trx_type", BsColumnDescDef.TRX_TYPE));
		this.addColumn(new Column("is_del", BsColumnDescDef.IS_DEL,false)).setDefValue("n");
		this.addColumn(new Column("del_reason", BsColumnDescDef.DEL_REASON));
		this.addColumn(new Column("o_inf_type", BsColumnDescDef.O_INF_TYPE,false)).setDefValue(1);
		this.addColumn(new Column("o_trx_code", BsColumnDescDef.O_TRX_CODE));
		this.addColumn(new Column("o_trx_type", BsColumnDescDef.O_TRX_TYPE));
		this.addColumn(new Column("o_method", BsColumnDescDef.O_METHOD));
		this.addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE));
		this.addColumn(new Column("main_code", BsColumnDescDef.MAIN_CODE));
		this.addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE));
		this.addColumn(new Column("sup_code", BsColumnDescDef.SUP_CODE));
		this.addColumn(new Column("cust_code", BsColumnDescDef.CUST_CODE));
		this.addColumn(new Column("po_code", BsColumnDescDef.PO_CODE));
		this.addColumn(new Column("third_rwn", BsColumnDescDef.THIRD_RWN));
		this.addColumn(new Column("asn", BsColumnDescDef.ASN));
		// quantity is built with false, but its unit column munit uses the two-argument form with
		// no third flag.
		this.addColumn(new Column("quantity", BsColumnDescDef.QUANTITY,false));
		this.addColumn(new Column("munit", BsColumnDescDef.MUNIT));
		this.addColumn(new Column("ref_trx_code", BsColumnDescDef.REF_TRX_CODE));
		this.addColumn(new Column("ref_trx_seq", BsColumnDescDef.REF_TRX_SEQ)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("to_org_code", BsColumnDescDef.TO_ORG_CODE));
		this.addColumn(new Column("to_store_code", BsColumnDescDef.TO_STORE_CODE));
		// merge_queue_inc and merge_qty both default to zero; merge_queue_inc also has its own
		// index ix_bs_queue_7, so every row given no value shares the key 0 in that index.
		this.addColumn(new Column("merge_queue_inc", BsColumnDescDef.MERGE_QUEUE_INC)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("merge_qty", BsColumnDescDef.MERGE_QTY)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("opt_src_type", BsColumnDescDef.OPT_SRC_TYPE));
		this.addColumn(new Column("erpcrpt_code", BsColumnDescDef.ERPCRPT_CODE));
		this.addColumn(new Column("rma_code", BsColumnDescDef.RMA_CODE));
		this.addColumn(new Column("vm_mo_code", BsColumnDescDef.VM_MO_CODE));
		this.addColumn(new Column("erp_lotno", BsColumnDescDef.ERP_LOTNO));
		this.addColumn(new Column("sku_code", BsColumnDescDef.SKU_CODE));
		this.addColumn(new Column("pmn_code", BsColumnDescDef.PMN_CODE));
		this.addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE));
		this.addColumn(new Column("erp_mo", BsColumnDescDef.ERP_MO));
		this.addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE));
		this.addColumn(new Column("wu_code", BsColumnDescDef.WU_CODE));
		this.addColumn(new Column("sts_trx_data", BsColumnDescDef.STS_TRX_DATA));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// The partition column is trx_date, which is declared above with false as its third
		// argument; renaming that column requires changing this string too, since the two are
		// linked only by name. The cycle type is MONTH with a cycle value of 6.
		this.setPartitionColumnCode("trx_date");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(6);
		// Only queue_inc is unique; the seven indexes after it are NON_UNIQUE lookups on trx_code,
		// lpn, mtrl_code, store_code, merge_queue_inc, mo_code and lpn_id, each on one column.
		this.addIndex(new Index("pk_bs_queue",IndexType.PRIMARY_KEY,new String[]{"queue_inc"}));
		this.addIndex(new Index("ix_bs_queue_1",IndexType.NON_UNIQUE,new String[]{"trx_code"}));
		this.addIndex(new Index("ix_bs_queue_3",IndexType.NON_UNIQUE,new String[]{"lpn"}));
		this.addIndex(new Index("ix_bs_queue_4",IndexType.NON_UNIQUE,new String[]{"mtrl_code"}));
		this.addIndex(new Index("ix_bs_queue_5",IndexType.NON_UNIQUE,new String[]{"store_code"}));
		this.addIndex(new Index("ix_bs_queue_7",IndexType.NON_UNIQUE,new String[]{"merge_queue_inc"}));
		this.addIndex(new Index("ix_bs_queue_8",IndexType.NON_UNIQUE,new String[]{"mo_code"}));
		this.addIndex(new Index("ix_bs_queue_9",IndexType.NON_UNIQUE,new String[]{"lpn_id"}));
	}
}
