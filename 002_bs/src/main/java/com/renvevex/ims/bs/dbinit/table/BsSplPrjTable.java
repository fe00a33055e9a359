/*
 * Defines bs_spl_prj, the inspection item table, with code, name, type, source code, validity flag
 * and remark, keyed by item code and organization. Its spl_prj_code is the column that bs_spc_std
 * and bs_spc_smta also carry.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 功能说明：检验项目表
 */
@DbMetaData
public class BsSplPrjTable extends Table {


    public BsSplPrjTable () {
        super("bs_spl_prj", "检验项目表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("spl_prj_code", BsColumnDescDef.SPL_PRJ_CODE, false));
        this.addColumn(new Column("spl_prj_name", BsColumnDescDef.SPL_PRJ_NAME, false));
        // spl_prj_type defaults to the integer 0 and is_valid to "y"; spl_prj_code_src and remark
        // are the only columns built without false.
        this.addColumn(new Column("spl_prj_type", BsColumnDescDef.SPL_PRJ_TYPE, false)).setDefValue(0);
        this.addColumn(new Column("spl_prj_code_src", BsColumnDescDef.SPL_PRJ_CODE_SRC));
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Each spl_prj_code is unique within an org_code but may repeat across organizations.
        this.addIndex(new Index("pk_bs_spl_prj", IndexType.PRIMARY_KEY, new String[]{"spl_prj_code", "org_code"}));
    }


}
