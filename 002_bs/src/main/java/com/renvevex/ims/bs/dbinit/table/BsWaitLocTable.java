/*
 * Defines bs_wait_loc, which holds named wait_loc_code entries per organisation, each with a
 * pt_code column and an is_valid flag whose def value is "y".
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 待料区表。
 */
@DbMetaData
public class BsWaitLocTable extends Table {
    public BsWaitLocTable() {
        super("bs_wait_loc", "待料区表");
        setSystemCode("bs");

        //ids:组织编码。
        addColumn(
            new Column("org_code", BsColumnDescDef.ORG_CODE, false)
        );
        //ids:待料区编码。
        addColumn(
            new Column("wait_loc_code", BsColumnDescDef.WAIT_LOC_CODE, false)
        );
        //ids:待料区名称。
        addColumn(
            new Column("wait_loc_name", BsColumnDescDef.WAIT_LOC_NAME, false)
        );
        //ids:所属生产线。
        addColumn(
            new Column("pt_code", BsColumnDescDef.PT_CODE)
        );
        //ids:是否有效。
        addColumn(
            new Column("is_valid", BsColumnDescDef.IS_VALID, false)
        ).setDefValue("y");
        //ids:备注。
        addColumn(
            new Column("remark", BsColumnDescDef.REMARK)
        );


        // Keyed by wait_loc_code with org_code, so two organisations can each use WL01 but one
        // organisation cannot hold it twice. Unlike bs_wc, this table puts no index on pt_code.
        addIndex(
            new Index("pk_bs_wait_loc" , IndexType.PRIMARY_KEY ,
                new String[]{"wait_loc_code" , "org_code"})
        );


    }
}
