/*
 * Describes bs_ng_acc, a list of ng_acc codes and names per org for system code bs, with five
 * columns and one key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsNgAccTable extends Table {

    /**
     * All columns except remark are built with false as their third argument. Unlike is_valid in
     * bs_mtrl_type, this is_valid gets no default.
     */
    public BsNgAccTable()
    {
        super("bs_ng_acc", "责任归属表");
        setSystemCode("bs");
        //事业部
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        //责任归属编码
        addColumn(new Column("ng_acc_code", BsColumnDescDef.NG_ACC_CODE, false));
        //责任归属名称
        addColumn(new Column("ng_acc_name", BsColumnDescDef.NG_ACC_NAME, false));
        //是否有效
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false));
        //备注
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Each ng_acc_code is unique within its org_code.
        addIndex(new Index("pk_bs_ng_acc", IndexType.PRIMARY_KEY, new String[]{"ng_acc_code", "org_code"}));
    }
}
