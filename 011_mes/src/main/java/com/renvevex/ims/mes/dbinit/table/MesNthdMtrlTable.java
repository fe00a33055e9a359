/*
 * Declares the schema for table mes_nthd_mtrl under system code "mes". It holds one nthd_type per
 * mtrl_code within an org_code, plus a remark. nthd_type carries a value map for codes 1 to 3, and
 * no partitioning is configured.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

@DbMetaData
public class MesNthdMtrlTable extends  Table {
    public MesNthdMtrlTable() {
        super("mes_nthd_mtrl", "程序/待退物料表");
        this.setSystemCode("mes");

        //org_code,mtrl_code,nthd_type,remark
        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mtrl_code", MesColumnDescDef.MTRL_CODE, false));
        // The Column is kept in a local variable so its three map values, for codes 1, 2 and 3,
        // can be attached before addColumn registers it.
        Column nthdTypeColumn = new Column("nthd_type", MesColumnDescDef.NTHD_TYPE, false);
        nthdTypeColumn.addMapValue(1, "无需求");
        nthdTypeColumn.addMapValue(2, "手贴");
        nthdTypeColumn.addMapValue(3, "转产待退");
        this.addColumn(nthdTypeColumn);
        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // add index
        this.addIndex(new Index("pk_mex_nthd_mtrl", IndexType.PRIMARY_KEY, new String[]{"mtrl_code", "org_code"}));
    }
}
