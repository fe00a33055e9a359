/*
 * Defines bs_spc_smta_sub, with one row per subgroup of a measurement-type sample. Each row
 * carries that subgroup's sub_sum, sub_avg, sub_r, sub_sd, sub_med and sub_mr figures. The
 * constructor adds ten columns and keys the rows by sample code, subgroup sequence and
 * organization.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 功能说明：计量型样本子组信息表
 */
@DbMetaData
public class BsSpcSmtaSubTable extends Table {

    public BsSpcSmtaSubTable() {
        super("bs_spc_smta_sub", "计量型样本子组信息表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("smta_code", BsColumnDescDef.SMTA_CODE, false));
        this.addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        // All six per-subgroup figures, from sub_sum to sub_mr, are built with false, the same
        // form used for the key columns.
        this.addColumn(new Column("sub_sum", BsColumnDescDef.SUB_SUM, false));
        this.addColumn(new Column("sub_avg", BsColumnDescDef.SUB_AVG, false));
        this.addColumn(new Column("sub_r", BsColumnDescDef.SUB_R, false));
        this.addColumn(new Column("sub_sd", BsColumnDescDef.SUB_SD, false));
        this.addColumn(new Column("sub_med", BsColumnDescDef.SUB_MED, false));
        this.addColumn(new Column("sub_mr", BsColumnDescDef.SUB_MR, false));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // This key is the first two key columns of bs_spc_smta_sub_dt plus org_code, so each
        // (smta_code, seq) here matches many detail rows there that differ only in sub_seq.
        this.addIndex(new Index("pk_bs_spc_smta_sub", IndexType.PRIMARY_KEY, new String[]{"smta_code", "seq", "org_code"}));
    }

}
