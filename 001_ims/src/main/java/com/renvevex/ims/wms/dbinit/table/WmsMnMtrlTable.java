/*
 * Defines the wms_mn_mtrl table, whose rows are lines numbered by seq under an mn_code within each
 * organization, each carrying optional order references and a flag.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

@DbMetaData
public class WmsMnMtrlTable extends Table {

    public WmsMnMtrlTable() {
        super("wms_mn_mtrl", "物料仓库需求表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mn_code", WmsColumnDescDef.MN_CODE, false));
        this.addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
        this.addColumn(new Column("so_code", WmsColumnDescDef.SO_CODE));
        // enable_oqc defaults to the lowercase string "n". so_code and rma_code around it get
        // neither a third argument nor a default.
        this.addColumn(new Column("enable_oqc", WmsColumnDescDef.ENABLE_OQC, false)).setDefValue("n");
        this.addColumn(new Column("rma_code", WmsColumnDescDef.RMA_CODE));
        // The three-part key means seq only has to be unique inside one mn_code and org_code. For
        // example, seq 1 may appear once under every mn_code.
        this.addIndex(new Index("pk_wms_mn_mtrl", IndexType.PRIMARY_KEY, new String[]{"mn_code", "seq", "org_code"}));
    }

}
