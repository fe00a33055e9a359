/*
 * Builds the bs_wp_qctp schema, pairing a process with an inspection type code per organization.
 * The three-part primary key admits each pairing only once.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * Description: 工序检验类型表
 *
 * @Table:         bs_wp_qctp
 * @Table_Name:    工序检验类型表
 */
@DbMetaData
public class BsWpQctpTable extends Table {

    public BsWpQctpTable() {
        super("bs_wp_qctp", "工序检验类型表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code",  BsColumnDescDef.ORG_CODE, false));//组织编码
        this.addColumn(new Column("wp_code",   BsColumnDescDef.WP_CODE, false));//工序编码
        this.addColumn(new Column("qctp_code", BsColumnDescDef.QCTP_CODE, false));//检验类型编码
        this.addColumn(new Column("remark",    BsColumnDescDef.REMARK));//备注
        this.addIndex(new Index("pk_bs_wp_qctp", IndexType.PRIMARY_KEY, new String[]{"wp_code", "qctp_code", "org_code"}));
        // The primary key leads with wp_code, so this index on qctp_code covers the reverse lookup
        // from an inspection type to its processes.
        this.addIndex(new Index("ix_bs_wp_qctp_1", IndexType.NON_UNIQUE, new String[]{"qctp_code"}));
    }
}
