/*
 * Declares the schema of bs_spc_scnt, the master table of count-type samples. The constructor
 * passes the table name and label to Table and tags the table with system code "bs". It then
 * registers twenty columns in order, each described by a BsColumnDescDef constant, and finally
 * adds a composite primary key. The class declares no fields, so everything is set up in that one
 * constructor call.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 功能说明：记数型样本主数据
 */
@DbMetaData
public class BsSpcScntTable extends Table {


    public BsSpcScntTable() {
        super("bs_spc_scnt", "计数型样本主表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("scnt_code", BsColumnDescDef.SCNT_CODE, false));
        this.addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
        this.addColumn(new Column("ng_item_codes", BsColumnDescDef.NG_ITEM_CODES, false));
        this.addColumn(new Column("spc_sub_count", BsColumnDescDef.SPC_SUB_COUNT, false));
        // samp_method is the only column here given a default value, the integer 1.
        this.addColumn(new Column("samp_method", BsColumnDescDef.SAMP_METHOD, false)).setDefValue(1);
        // crt_cc_type and the block from dept_code to remark use the two-argument Column
        // constructor, unlike every other column in this table.
        this.addColumn(new Column("crt_cc_type", BsColumnDescDef.CRT_CC_TYPE));
        this.addColumn(new Column("samp_count", BsColumnDescDef.SAMP_COUNT, false));
        this.addColumn(new Column("samp_ng_count", BsColumnDescDef.SAMP_NG_COUNT, false));
        this.addColumn(new Column("samp_ng_rate", BsColumnDescDef.SAMP_NG_RATE, false));
        this.addColumn(new Column("samp_cap_avg", BsColumnDescDef.SAMP_CAP_AVG, false));
        this.addColumn(new Column("samp_cap_up", BsColumnDescDef.SAMP_CAP_UP, false));
        this.addColumn(new Column("samp_cap_low", BsColumnDescDef.SAMP_CAP_LOW, false));
        this.addColumn(new Column("dept_code", BsColumnDescDef.DEPT_CODE));
        this.addColumn(new Column("pt_code", BsColumnDescDef.PT_CODE));
        this.addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE));
        this.addColumn(new Column("mf_dev_code", BsColumnDescDef.MF_DEV_CODE));
        this.addColumn(new Column("ck_dev_code", BsColumnDescDef.CK_DEV_CODE));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The key order is scnt_code then org_code, so a scnt_code may repeat across organizations
        // but only once within each org_code; for example (S01, A) and (S01, B) can coexist, while
        // a second (S01, A) cannot.
        this.addIndex(new Index("pk_bs_spc_scnt", IndexType.PRIMARY_KEY, new String[]{"scnt_code", "org_code"}));
    }

}
