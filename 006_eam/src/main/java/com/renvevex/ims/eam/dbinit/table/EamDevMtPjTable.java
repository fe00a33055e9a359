/*
 * Describes the item table of a device maintenance configuration. Under a header key of dmd_code,
 * uk_cyc_type and org_code, each row adds a pj_code together with its name, uk_mtd, uk_std, sts
 * and a remark. The constructor registers the columns, then a four-column primary key and a
 * separate pj_code index.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class EamDevMtPjTable extends Table {

    public EamDevMtPjTable() {
        super("eam_dev_mt_pj", "设备保养配置明细表");

        setSystemCode("eam");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("dmd_code", BsColumnDescDef.DMD_CODE, false));
        this.addColumn(new Column("uk_cyc_type", EamColumnDescDef.UK_CYC_TYPE, false));
        this.addColumn(new Column("pj_code", EamColumnDescDef.PJ_CODE, false));
        this.addColumn(new Column("pj_name", EamColumnDescDef.PJ_NAME, false));
        // uk_mtd defaults to the integer 1, while sts below defaults to BigDecimal.ZERO, so that
        // column's default stays in decimal form; uk_std has no default.
        this.addColumn(new Column("uk_mtd", EamColumnDescDef.UK_MTD, false)).setDefValue(1);
        this.addColumn(new Column("uk_std", EamColumnDescDef.UK_STD));
        this.addColumn(new Column("sts", EamColumnDescDef.STS, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        this.addIndex(new Index("pk_eam_dev_mt_pj", IndexType.PRIMARY_KEY, new String[]{"dmd_code", "uk_cyc_type", "pj_code", "org_code"}));
        // pj_code is third in the primary key, so this separate index is the one that serves
        // lookups by pj_code alone.
        this.addIndex(new Index("ix_eam_dev_mt_pj_1", IndexType.NON_UNIQUE, new String[]{"pj_code"}));
    }
}
