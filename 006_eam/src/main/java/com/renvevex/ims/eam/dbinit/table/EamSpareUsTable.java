/*
 * Declares eam_spare_us for system code "eam". Its layout matches eam_spare_online, with an id key
 * and the org_code, spare_code, smd_code, wp_code, dev_code and qty columns. It adds a
 * spare_us_stat column.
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
 * 备件使用记录表
 */
@DbMetaData
public class EamSpareUsTable extends Table {

    public EamSpareUsTable() {
        super("eam_spare_us", "备件使用记录表");
        setSystemCode("eam");
        addColumn(new Column("spare_us_id", EamColumnDescDef.SPARE_US_ID, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("spare_code", BsColumnDescDef.SPARE_CODE));
        addColumn(new Column("smd_code", BsColumnDescDef.SMD_CODE, false));
        addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE));
        addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE));
        // qty defaults to BigDecimal.ZERO. spare_us_stat is built with the false flag but gets no
        // default.
        addColumn(new Column("qty", BsColumnDescDef.QTY, false))
            .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("spare_us_stat", EamColumnDescDef.SPARE_US_STAT, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // spare_us_id alone forms the key, so the same spare_code and smd_code combination can
        // repeat across rows.
        addIndex(new Index("pk_eam_spare_us", IndexType.PRIMARY_KEY, new String[]{"spare_us_id"}));
        addIndex(new Index("ix_eam_spare_us_1", IndexType.NON_UNIQUE, new String[]{"spare_code"}));
        // ix_eam_spare_us_fixed indexes updated_date alone, the same column that eam_ts_hd
        // indexes.
        addIndex(new Index("ix_eam_spare_us_fixed", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
    }

}
