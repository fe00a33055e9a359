/*
 * Declares bs_lpn_reg_mtrl, which links an lpn to material codes within an org_code. The primary
 * key (lpn, mtrl_code, org_code) lets one lpn list several materials, but each one only once.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsLpnRegMtrlTable extends Table{

    public BsLpnRegMtrlTable() {
        super("bs_lpn_reg_mtrl", "容器物料表");
        this.setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("lpn",BsColumnDescDef.LPN, false));
        addColumn(new Column("mtrl_code",BsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("remark",BsColumnDescDef.REMARK));

        addIndex(new Index("pk_bs_lpn_reg_mtrl", IndexType.PRIMARY_KEY, "lpn", "mtrl_code", "org_code"));
        // mtrl_code is only the second column of the primary key, so this separate index is what
        // serves lookups by material alone.
        addIndex(new Index("ix_bs_lpn_reg_mtrl_1", IndexType.NON_UNIQUE, "mtrl_code"));
    }
}
