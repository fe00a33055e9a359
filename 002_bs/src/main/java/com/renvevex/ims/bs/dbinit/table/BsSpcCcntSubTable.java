/*
 * Declares bs_spc_ccnt_sub under system code "bs". It holds numbered subgroup rows for a
 * ccnt_code, each with required std_bs, std_ucl, std_cl and std_lcl values and no defaults.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 计数型控制图子组信息表
 */
@DbMetaData
public class BsSpcCcntSubTable extends Table {
    public BsSpcCcntSubTable() {
        super("bs_spc_ccnt_sub", "计数型控制图子组信息表");

        this.setSystemCode("bs");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("ccnt_code", BsColumnDescDef.CCNT_CODE, false));
        this.addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        this.addColumn(new Column("std_bs", BsColumnDescDef.STD_BS, false));
        this.addColumn(new Column("std_ucl", BsColumnDescDef.STD_UCL, false));
        this.addColumn(new Column("std_cl", BsColumnDescDef.STD_CL, false));
        this.addColumn(new Column("std_lcl", BsColumnDescDef.STD_LCL, false));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // seq sits between ccnt_code and org_code in the key, so each ccnt_code can have many
        // subgroups, one per seq value, for example seq 1, 2 and 3.
        this.addIndex(new Index("pk_bs_spc_ccnt_sub", IndexType.PRIMARY_KEY, new String[]{"ccnt_code", "seq", "org_code"}));
    }
}
