/*
 * Declares bs_spare_md_feeder under system code "bs", holding feeder attributes for each spare
 * model. Each row has a required feed_type, four optional numbered feed_sfx columns, a description
 * and a remark.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 备件型号供料器属性表
 */
@DbMetaData
public class BsSpareMdFeederTable extends Table {
    public BsSpareMdFeederTable() {
        super("bs_spare_md_feeder", "备件型号供料器属性表");

        this.setSystemCode("bs");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("smd_code", BsColumnDescDef.SMD_CODE, false));
        this.addColumn(new Column("feed_type", BsColumnDescDef.FEED_TYPE, false));
        this.addColumn(new Column("feed_sfx_0", BsColumnDescDef.FEED_SFX_0));
        this.addColumn(new Column("feed_sfx_1", BsColumnDescDef.FEED_SFX_1));
        this.addColumn(new Column("feed_sfx_2", BsColumnDescDef.FEED_SFX_2));
        this.addColumn(new Column("feed_sfx_3", BsColumnDescDef.FEED_SFX_3));
        this.addColumn(new Column("fed_desc", BsColumnDescDef.FED_DESC));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // With smd_code and org_code as the whole key, each model in each org has at most one row
        // here. bs_spare_md uses the same key, so there is at most one row here for each
        // bs_spare_md key.
        this.addIndex(new Index("pk_bs_spare_md_feeder", IndexType.PRIMARY_KEY, new String[]{"smd_code", "org_code"}));
    }
}
