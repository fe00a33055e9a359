/*
 * Defines bs_storeloc_tran, a log of transactions against storage locations. The constructor
 * registers the table with system code bs. It then adds columns for the sequence number,
 * organisation, date, operator, quantity, direction, LPN, material, store, location and reference
 * document. After the columns it sets partitioning on trx_date by month with cycle value 6.
 * Finally it registers a single-column primary key and four lookup indexes.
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
 * <p>储位交易表 </p>
 *
 */
@DbMetaData
public class BsStorelocTranTable extends Table {

    public BsStorelocTranTable(){
        super("bs_storeloc_tran","储位交易表");
        super.setSystemCode("bs");
        //交易流水
        Column column_loctran_inc = new Column("loctran_inc", BsColumnDescDef.LOCTRAN_INC,false);
        // loctran_inc alone forms the primary key, so a row is identified by this value and not by
        // its material, location or date.
        super.addColumn(column_loctran_inc);
        //组织编号
        Column column_org_code = new Column("org_code",BsColumnDescDef.ORG_CODE,false);
        super.addColumn(column_org_code);
        //交易日期
        Column column_trx_date = new Column("trx_date",BsColumnDescDef.TRX_DATE,false);
        // trx_date carries the false flag and is the column named as the partition column further
        // down.
        super.addColumn(column_trx_date);
        //交易人
        Column column_trx_by = new Column("trx_by",BsColumnDescDef.TRX_BY,false);
        super.addColumn(column_trx_by);
        //交易名称
        Column column_trx_name = new Column("trx_name",BsColumnDescDef.TRX_NAME);
        column_trx_name.setStore(false);
        // trx_name is the only column in these tables passed to setStore(false).
        super.addColumn(column_trx_name);
        //操作源类型
        Column column_opt_src_type = new Column("opt_src_type",BsColumnDescDef.OPT_SRC_TYPE,false);
        super.addColumn(column_opt_src_type);
        //交易数量
        Column column_trx_qty = new Column("trx_qty",BsColumnDescDef.TRX_QTY,false);
        super.addColumn(column_trx_qty);
        //交易方向
        Column column_io_type = new Column("io_type",BsColumnDescDef.IO_TYPE,false);
        // trx_qty and io_type both carry the false flag, so the quantity and its direction are
        // held in two separate columns.
        super.addColumn(column_io_type);
        //LPN_ID
        Column column_lpn_id = new Column("lpn_id",BsColumnDescDef.LPN_ID);
        super.addColumn(column_lpn_id);
        //LPN
        Column column_lpn = new Column("lpn",BsColumnDescDef.LPN);
        // lpn_id and lpn use the two-argument constructor. Only lpn gets an index below.
        super.addColumn(column_lpn);
        //物料编号
        Column column_mtrl_code = new Column("mtrl_code",BsColumnDescDef.MTRL_CODE,false);
        super.addColumn(column_mtrl_code);
        //仓库编号
        Column column_store_code = new Column("store_code",BsColumnDescDef.STORE_CODE,false);
        super.addColumn(column_store_code);
        //储位编号
        Column column_storeloc_code = new Column("storeloc_code",BsColumnDescDef.STORELOC_CODE,false);
        super.addColumn(column_storeloc_code);

        //参考单据编号
        Column column_ref_trx_code = new Column("ref_trx_code",BsColumnDescDef.REF_TRX_CODE);
        super.addColumn(column_ref_trx_code);
        //参考交易号
        Column column_ref_trx_seq = new Column("ref_trx_seq",BsColumnDescDef.REF_TRX_SEQ);
        column_ref_trx_seq.setDefValue(BigDecimal.ZERO);
        // ref_trx_seq uses the two-argument constructor and gets the default BigDecimal.ZERO.
        super.addColumn(column_ref_trx_seq);
        //备注
        Column column_remark = new Column("remark",BsColumnDescDef.REMARK);
        super.addColumn(column_remark);

        //定义分区字段 通过交易日期
        super.setPartitionColumnCode("trx_date");
        //定义分区 周期为月
        super.setPartitionCycleType(PartitionCycleType.MONTH);
        //分区周期数
        super.setCycleValue(6);


        //索引
        Index index_bs_storeloc_tran = new Index(
                "pk_bs_storeloc_tran",
                IndexType.PRIMARY_KEY,
                new String[]{
                        "loctran_inc"
                });
        // The key is loctran_inc only. The partition column trx_date set above is not one of its
        // columns.
        super.addIndex(index_bs_storeloc_tran);

        Index index_bs_storeloc_tran_2 = new Index(
                "ix_bs_storeloc_tran_2",
                IndexType.NON_UNIQUE,
                new String[]{
                        "mtrl_code"
                });
        // Lets rows be found by material without going through the sequence-number key.
        super.addIndex(index_bs_storeloc_tran_2);

        Index index_bs_storeloc_tran_3 = new Index(
                "ix_bs_storeloc_tran_3",
                IndexType.NON_UNIQUE,
                new String[]{
                        "store_code"
                });
        // Lets rows be found by store alone.
        super.addIndex(index_bs_storeloc_tran_3);

        Index index_bs_storeloc_tran_4 = new Index(
                "ix_bs_storeloc_tran_4",
                IndexType.NON_UNIQUE,
                new String[]{
                        "storeloc_code"
                });
        // Lets rows be found by storeloc_code alone, whatever the store.
        super.addIndex(index_bs_storeloc_tran_4);

        Index index_bs_storeloc_tran_5 = new Index(
                "ix_bs_storeloc_tran_5",
                IndexType.NON_UNIQUE,
                new String[]{
                        "lpn"
                });
        // Lets rows be found by lpn. lpn_id has no index of its own.
        super.addIndex(index_bs_storeloc_tran_5);

    }
}
