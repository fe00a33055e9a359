/*
 * Declares the bs_mn_lpn_qc table, keyed by mn_inc like bs_mn_lpn_loc, with three column groups:
 * out_qc_, online_chk_ and in_qc_. In each group, the stat, flag and quantity columns are passed
 * false and given a default, while the code, by and date columns use the two-argument form.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
  * 出库LPN检验表
 */
@DbMetaData
public class BsMnLpnQcTable extends Table {

    public BsMnLpnQcTable() {
        super("bs_mn_lpn_qc", "出库LPN检验表");
        //子系统代码
        setSystemCode("bs");

        addColumn(new Column("mn_inc", BsColumnDescDef.MN_INC, false));
        addColumn(new Column("out_qc_code", BsColumnDescDef.OUT_QC_CODE));
        // The defaults here are different Java types: the integer 0 for both qc_stat columns and
        // online_chk_qlty, the string "n" for is_online_chk, and BigDecimal.ZERO for
        // online_chk_qty. A changed default should keep its column's type.
        Column outQcStatColumn = addColumn(new Column("out_qc_stat", BsColumnDescDef.OUT_QC_STAT, false));
        outQcStatColumn.setDefValue(0);
        addColumn(new Column("out_qc_by", BsColumnDescDef.OUT_QC_BY));
        addColumn(new Column("out_qc_date", BsColumnDescDef.OUT_QC_DATE));
        Column isOnlineChkColumn = addColumn(new Column("is_online_chk", BsColumnDescDef.IS_ONLINE_CHK, false));
        isOnlineChkColumn.setDefValue("n");
        // Apart from review_times in bs_lpn_stock, this is the only BigDecimal default in these
        // tables.
        Column onlineChkQtyColumn = addColumn(new Column("online_chk_qty", BsColumnDescDef.ONLINE_CHK_QTY, false));
        onlineChkQtyColumn.setDefValue(BigDecimal.ZERO);
        Column onlineChkQltyColumn = addColumn(new Column("online_chk_qlty", BsColumnDescDef.ONLINE_CHK_QLTY, false));
        onlineChkQltyColumn.setDefValue(0);
        addColumn(new Column("online_bad_reason", BsColumnDescDef.ONLINE_BAD_REASON));
        addColumn(new Column("online_chk_by", BsColumnDescDef.ONLINE_CHK_BY));
        addColumn(new Column("online_chk_date", BsColumnDescDef.ONLINE_CHK_DATE));
        addColumn(new Column("in_qc_code", BsColumnDescDef.IN_QC_CODE));
        Column inQcStatColumn = addColumn(new Column("in_qc_stat", BsColumnDescDef.IN_QC_STAT, false));
        inQcStatColumn.setDefValue(0);
        addColumn(new Column("in_qc_by", BsColumnDescDef.IN_QC_BY));
        addColumn(new Column("in_qc_date", BsColumnDescDef.IN_QC_DATE));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // mn_inc is the whole primary key, so each mn_inc has at most one row, which carries all
        // three column groups together.
        addIndex(new Index("pk_bs_mn_lpn_qc", IndexType.PRIMARY_KEY, new String[] { "mn_inc" }));
    }
}
