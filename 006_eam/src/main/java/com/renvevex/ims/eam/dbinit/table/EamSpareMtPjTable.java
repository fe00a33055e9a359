/*
 * Declares eam_spare_mt_pj for system code "eam". It holds pj_code and pj_name rows under each
 * smd_code and uk_cyc_type of an org_code, with sp_pj_type, uk_mtd, an optional uk_std and a
 * decimal sts.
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

/**
 * 备件保养项目表
 */
@DbMetaData
public class EamSpareMtPjTable extends Table {

    public EamSpareMtPjTable() {
        super("eam_spare_mt_pj", "备件保养项目表");
        setSystemCode("eam");
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("smd_code", BsColumnDescDef.SMD_CODE, false));
        // Here uk_cyc_type has no default, whereas eam_spare_mt_hd defaults it to 7, so each
        // insert must set its value.
        addColumn(new Column("uk_cyc_type", EamColumnDescDef.UK_CYC_TYPE, false));
        addColumn(new Column("pj_code", EamColumnDescDef.PJ_CODE, false));
        addColumn(new Column("pj_name", EamColumnDescDef.PJ_NAME, false));
        // sp_pj_type defaults to 0, uk_mtd to 1 and sts to BigDecimal.ZERO. uk_std has no default.
        addColumn(new Column("sp_pj_type", EamColumnDescDef.SP_PJ_TYPE, false))
            .setDefValue(0);
        addColumn(new Column("uk_mtd", EamColumnDescDef.UK_MTD, false))
            .setDefValue(1);
        addColumn(new Column("uk_std", EamColumnDescDef.UK_STD));
        addColumn(new Column("sts", EamColumnDescDef.STS, false))
            .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // The key is the eam_spare_mt_hd key plus pj_code. So a given pj_code appears at most once
        // per smd_code, uk_cyc_type and org_code.
        addIndex(new Index("pk_eam_spare_mt_pj", IndexType.PRIMARY_KEY, new String[]{"smd_code", "uk_cyc_type", "pj_code", "org_code"}));
    }

}
