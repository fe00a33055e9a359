/*
 * Declares bs_dev_md_silk, a single-attribute table for system bs that stores scraper_qty for each
 * dmd_code and organisation under a composite primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsDevMdSilkTable extends Table {

    public BsDevMdSilkTable() {
        super("bs_dev_md_silk", "设备型号印刷机属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dmd_code", BsColumnDescDef.DMD_CODE, false));
        // scraper_qty defaults to BigDecimal.ONE rather than zero, so a model row inserted without
        // a count reads 1.
        addColumn(new Column("scraper_qty", BsColumnDescDef.SCRAPER_QTY, false))
                .setDefValue(BigDecimal.ONE);

        // Each model has at most one row per org_code.
        addIndex(new Index(
                "pk_bs_dev_md_silk",
                IndexType.PRIMARY_KEY,
                new String[]{
                        "dmd_code",
                        "org_code"
                }
        ));
    }
}
