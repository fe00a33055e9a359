/*
 * Defines bs_prod_tpwp_qctp under system code "bs". It links each prod_fixtp_code and tp_seq to
 * qctp_code values and records a wp_code alongside. Its key follows the shape of
 * bs_prod_tpwp_attr, with qctp_code in the third position.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsProdTpwpQctpTable extends Table {
    public BsProdTpwpQctpTable(){
        super("bs_prod_tpwp_qctp","产品工序检验类型表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("prod_fixtp_code", BsColumnDescDef.PROD_FIXTP_CODE,false));
        this.addColumn(new Column("tp_seq", BsColumnDescDef.TP_SEQ,false));
        this.addColumn(new Column("qctp_code", BsColumnDescDef.QCTP_CODE,false));
        // wp_code is added with the false flag, like the key columns, though it is not part of the
        // primary key.
        this.addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE,false));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // A single tp_seq may list several qctp_code values per org_code, but each one only once.
        this.addIndex(new Index("pk_bs_prod_tpwp_qctp",IndexType.PRIMARY_KEY,"prod_fixtp_code","tp_seq","qctp_code","org_code"));
        // qctp_code, tp_seq and wp_code are not leading key columns, so queries filtering on any
        // one of them alone rely on these indexes.
        this.addIndex(new Index("ix_bs_prod_tpwp_qctp_1",IndexType.NON_UNIQUE,"qctp_code"));
        this.addIndex(new Index("ix_bs_prod_tpwp_qctp_2",IndexType.NON_UNIQUE,"tp_seq"));
        this.addIndex(new Index("ix_bs_prod_tpwp_qctp_3",IndexType.NON_UNIQUE,"wp_code"));
    }
}
