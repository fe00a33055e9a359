/*
 * Declares eam_spare_online for system code "eam". It records a qty of an smd_code with an
 * optional spare_code, wp_code and dev_code. Rows are keyed by spare_online_id alone, not by
 * business codes.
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
 * 备件上线表
 */
@DbMetaData
public class EamSpareOnlineTable extends Table {

    public EamSpareOnlineTable() {
        super("eam_spare_online", "备件上线表");
        setSystemCode("eam");
        // spare_online_id alone is the primary key, so org_code takes no part in uniqueness. The
        // same code combination can appear on several rows.
        addColumn(new Column("spare_online_id", EamColumnDescDef.SPARE_ONLINE_ID, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("spare_code", BsColumnDescDef.SPARE_CODE));
        addColumn(new Column("smd_code", BsColumnDescDef.SMD_CODE, false));
        addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE));
        addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE));
        // qty defaults to BigDecimal.ZERO, matching the qty default used in eam_spare_us.
        addColumn(new Column("qty", BsColumnDescDef.QTY, false))
            .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        addIndex(new Index("pk_eam_spare_online", IndexType.PRIMARY_KEY, new String[]{"spare_online_id"}));
        // spare_code and smd_code each get a non-unique index, since lookups by them cannot use
        // the key.
        addIndex(new Index("ix_eam_spare_online_1", IndexType.NON_UNIQUE, new String[]{"spare_code"}));
        addIndex(new Index("ix_eam_spare_online_2", IndexType.NON_UNIQUE, new String[]{"smd_code"}));
    }

}
