/*
 * Declares bs_lpn_attr, a key-value side table. Each row stores one lpnattr_type and its
 * lpnattr_value for an lpn_id, and the composite primary key allows one value per type per lpn_id.
 * All three columns use the three-argument Column form.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsLpnAttrTable extends Table {

    public BsLpnAttrTable() {
        super("bs_lpn_attr", "LPN库存附属表");
        this.setSystemCode("bs");

        addColumn(new Column("lpn_id", BsColumnDescDef.LPN_ID, false));
        addColumn(new Column("lpnattr_type",BsColumnDescDef.LPNATTR_TYPE,false));
        addColumn(new Column("lpnattr_value",BsColumnDescDef.LPNATTR_VALUE,false));

        addIndex(new Index("pk_bs_lpn_attr", IndexType.PRIMARY_KEY, "lpn_id", "lpnattr_type"));
    }
}
