/*
 * Builds bs_wp_wu, a link table assigning station codes to processes per organization. The
 * three-part primary key admits each process and station pair once per organization.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * Description: 工序工位维护表
 *
 * @Table:         bs_wp_wu
 * @Table_Name:    工序工位维护表
 */
@DbMetaData
public class BsWpWuTable extends Table {

    public BsWpWuTable() {
        super("bs_wp_wu", "工序工位维护表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code",  BsColumnDescDef.ORG_CODE, false));//组织编码
        this.addColumn(new Column("wp_code",   BsColumnDescDef.WP_CODE, false));//工序编码
        this.addColumn(new Column("wu_code",   BsColumnDescDef.WU_CODE, false));//工位编码
        this.addColumn(new Column("remark",    BsColumnDescDef.REMARK));//备注
        // No secondary index is declared, so a lookup by wu_code alone cannot use this key, which
        // leads with wp_code.
        this.addIndex(new Index("pk_bs_wp_wu", IndexType.PRIMARY_KEY, new String[]{"wp_code", "wu_code", "org_code"}));
    }
}
