/*
 * Declares bs_local_prm, a per-user parameter table. It is keyed on user_code and local_prm_code
 * rather than org_code, so each user holds at most one row per parameter code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsLocalPrmTable  extends Table {

    public BsLocalPrmTable() {
        super("bs_local_prm", "本机参数表");
        this.setSystemCode("bs");

        addColumn(new Column("user_code",BsColumnDescDef.USER_CODE, false));
        addColumn(new Column("local_prm_code",BsColumnDescDef.LOCAL_PRM_CODE, false));
        addColumn(new Column("local_prm_name",BsColumnDescDef.LOCAL_PRM_NAME, false));
        // Apart from remark, local_prm_value is the only column added with the two-argument Column
        // constructor.
        addColumn(new Column("local_prm_value",BsColumnDescDef.LOCAL_PRM_VALUE));
        // Unlike is_valid in bs_lbrule, bs_lbtype and bs_lbtype_spcl, this is_valid gets no
        // default value.
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false));
        addColumn(new Column("remark",BsColumnDescDef.REMARK));

        addIndex(new Index("pk_bs_local_prm", IndexType.PRIMARY_KEY, "user_code", "local_prm_code"));
    }
}
