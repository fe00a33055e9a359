/*
 * Defines bs_spc_smta_sub_dt, which holds one row per single measured value inside a subgroup of a
 * measurement-type sample. The constructor sets the name, label and system code "bs", then adds
 * seven columns and a four-part primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 功能说明：计量型样本数据子组测量数据子表
 */
@DbMetaData
public class BsSpcSmtaSubDtTable extends Table {

    public BsSpcSmtaSubDtTable() {
        super("bs_spc_smta_sub_dt", "计量型样本子组测量明细表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("smta_code", BsColumnDescDef.SMTA_CODE, false));
        this.addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        this.addColumn(new Column("sub_seq", BsColumnDescDef.SUB_SEQ, false));
        this.addColumn(new Column("samp_value", BsColumnDescDef.SAMP_VALUE, false));
        // is_out_std defaults to the string "n", a text flag rather than a boolean.
        this.addColumn(new Column("is_out_std", BsColumnDescDef.IS_OUT_STD, false)).setDefValue("n");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // smta_code, seq and sub_seq together point to one value in one subgroup of one sample;
        // rows sharing smta_code and seq with sub_seq 1, 2 and 3 are three values of the same
        // subgroup.
        this.addIndex(new Index("pk_bs_spc_smta_sub_dt", IndexType.PRIMARY_KEY, new String[]{"smta_code", "seq", "sub_seq", "org_code"}));
    }

}
