/*
 * Declares table bs_lbrule_sno, described as the label rule generation record table, under system
 * code bs. Each row holds the current serial value, sno_curvalue, for one rule and group in one
 * organisation.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsLbruleSnoTable extends Table {
	public BsLbruleSnoTable() {
        super("bs_lbrule_sno", "标签规则生成记录表");
        setSystemCode("bs");
     
        this.addColumn((new Column("org_code", BsColumnDescDef.ORG_CODE, false)));
        this.addColumn((new Column("lbrule_code", BsColumnDescDef.LBRULE_CODE, false)));
        // sno_grp_md5 is a key column, so one rule can carry a separate serial value for each
        // distinct group value.
        this.addColumn((new Column("sno_grp_md5", BsColumnDescDef.SNO_GRP_MD5, false)));
        this.addColumn((new Column("sno_curvalue", BsColumnDescDef.SNO_CURVALUE)));
        this.addColumn((new Column("remark", BsColumnDescDef.REMARK)));
        // The key (lbrule_code, sno_grp_md5, org_code) allows rule L with groups G1 and G2 in org
        // X as two rows, each with its own sno_curvalue.
        this.addIndex((new Index("pk_bs_lbrule_sno", IndexType.PRIMARY_KEY, new String[] { "lbrule_code", "sno_grp_md5", "org_code" })));
    }
}
