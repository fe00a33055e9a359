/*
 * Declares eam_spare_mt_hd for system code "eam", with one row per smd_code and uk_cyc_type within
 * an org_code. Each row holds an is_valid flag and a remark. The same three key columns lead the
 * key of eam_spare_mt_pj.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 备件保养配置主表
 */
@DbMetaData
public class EamSpareMtHdTable extends Table {

    public EamSpareMtHdTable() {
        super("eam_spare_mt_hd", "备件保养配置主表");
        setSystemCode("eam");
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("smd_code", BsColumnDescDef.SMD_CODE, false));
        addColumn(new Column("uk_cyc_type", EamColumnDescDef.UK_CYC_TYPE, false))
            .setDefValue(7);
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false))
            .setDefValue("y");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        addIndex(new Index("pk_eam_spare_mt_hd", IndexType.PRIMARY_KEY, new String[]{"smd_code", "uk_cyc_type", "org_code"}));
    }

}
