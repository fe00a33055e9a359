/*
 * Describes bs_mtrl_tran, the material transaction log for system code bs, with one row per
 * tran_inc. The constructor adds thirty-two columns, eleven of them built with false as the third
 * argument. It sets trx_date as the partition column with a monthly cycle, then adds a
 * single-column primary key and five non-unique lookup indexes.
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

@DbMetaData
public class BsMtrlTranTable extends Table {

    /**
     * Unlike the master tables, mtrl_code here carries no false argument and sits in no key. Only
     * ref_trx_seq and is_vmtran get defaults (BigDecimal.ZERO and "n"). The three name columns for
     * operator, target org and target store are flagged setStore(false).
     */
    public BsMtrlTranTable()
    {
        super("bs_mtrl_tran", "物料交易表");
        setSystemCode("bs");

        //交易顺序
        addColumn(new Column("tran_inc", BsColumnDescDef.TRAN_INC, false));
        //事业部
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        //交易批号
        addColumn(new Column("trx_code", BsColumnDescDef.TRX_CODE, false));
        //交易流水号
        addColumn(new Column("trx_seq", BsColumnDescDef.TRX_SEQ, false));
        //交易类型
        addColumn(new Column("trx_type", BsColumnDescDef.TRX_TYPE, false));
        //操作日期
        addColumn(new Column("trx_date", BsColumnDescDef.TRX_DATE, false));
        //操作人员
        addColumn(new Column("trx_by", BsColumnDescDef.TRX_BY, false));
        //操作人员名称
        addColumn(new Column("trx_name", BsColumnDescDef.TRX_NAME)).setStore(false);
        //交易来源类型
        addColumn(new Column("opt_src_type", BsColumnDescDef.OPT_SRC_TYPE, false));
        //交易数量
        addColumn(new Column("trx_qty", BsColumnDescDef.TRX_QTY, false));
        //出入库类型
        addColumn(new Column("io_type", BsColumnDescDef.IO_TYPE, false));
        //ERPLPN编码
        addColumn(new Column("lpn_id", BsColumnDescDef.LPN_ID));
        //LPN编码
        addColumn(new Column("lpn", BsColumnDescDef.LPN));
        //物料编码
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE));
        //库位编码
        addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE));
        //供应商编码
        addColumn(new Column("sup_code", BsColumnDescDef.SUP_CODE));
        //客户编码
        addColumn(new Column("cust_code", BsColumnDescDef.CUST_CODE));
        //采购订单
        addColumn(new Column("po_code", BsColumnDescDef.PO_CODE));
        //第三方收货单号
        addColumn(new Column("third_rwn", BsColumnDescDef.THIRD_RWN));
        //ASN单号
        addColumn(new Column("asn", BsColumnDescDef.ASN));
        //ERP批次号
        addColumn(new Column("erp_lotno", BsColumnDescDef.ERP_LOTNO));
        //SKU编码
        addColumn(new Column("sku_code", BsColumnDescDef.SKU_CODE));
        //对应源单号
        addColumn(new Column("ref_trx_code", BsColumnDescDef.REF_TRX_CODE));
        //源单流水号
        addColumn(new Column("ref_trx_seq", BsColumnDescDef.REF_TRX_SEQ)).setDefValue(BigDecimal.ZERO);
        //目标事业部
        addColumn(new Column("to_org_code", BsColumnDescDef.TO_ORG_CODE));
        //目标事业部名称
        addColumn(new Column("to_org_name", BsColumnDescDef.TO_ORG_NAME)).setStore(false);
        //目标仓库代号
        addColumn(new Column("to_store_code", BsColumnDescDef.TO_STORE_CODE));
        //目标仓库代号名称
        addColumn(new Column("to_store_name", BsColumnDescDef.TO_STORE_NAME)).setStore(false);
        //生管单号
        addColumn(new Column("pmn_code", BsColumnDescDef.PMN_CODE));
        //工单号
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE));
        //是否分录
        addColumn(new Column("is_vmtran", BsColumnDescDef.IS_VMTRAN, false)).setDefValue("n");
        //备注
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Partitioning runs on trx_date, a column added above with false as its third argument.
        setPartitionColumnCode("trx_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        // Cycle value 6 is set last, after the partition column and the MONTH cycle type it goes
        // with.
        setCycleValue(6);

        // tran_inc alone is the key, so no key or unique index here makes trx_code and trx_seq
        // unique together, and the same trx_code may repeat across rows.
        addIndex(new Index("pk_bs_mtrl_tran", IndexType.PRIMARY_KEY, new String[]{"tran_inc"}));
        // The lookups on trx_code, lpn, mtrl_code, store_code and lpn_id each cover one column and
        // are non-unique, because these values recur across transactions.
        addIndex(new Index("ix_bs_mtrl_tran_1", IndexType.NON_UNIQUE, new String[]{"trx_code"}));
        addIndex(new Index("ix_bs_mtrl_tran_3", IndexType.NON_UNIQUE, new String[]{"lpn"}));
        addIndex(new Index("ix_bs_mtrl_tran_4", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
        addIndex(new Index("ix_bs_mtrl_tran_5", IndexType.NON_UNIQUE, new String[]{"store_code"}));
        addIndex(new Index("ix_bs_mtrl_tran_6", IndexType.NON_UNIQUE, new String[]{"lpn_id"}));
    }
}
