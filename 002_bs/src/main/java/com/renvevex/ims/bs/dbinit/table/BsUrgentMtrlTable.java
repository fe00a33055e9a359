/*
 * Defines bs_urgent_mtrl, where each row lists a material under an urgent_code, together with a
 * po_code and an org_code. The table has a single-column primary key plus a unique business key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 加急物料表。
 */
@DbMetaData
public class BsUrgentMtrlTable extends Table {
    public BsUrgentMtrlTable() {
        super("bs_urgent_mtrl", "加急物料表");
        setSystemCode("bs");
        //ids:加急编码。
        addColumn(
            new Column("urgent_code", BsColumnDescDef.URGENT_CODE, false)
        );
        //ids:所属组织。
        addColumn(
            new Column("org_code", BsColumnDescDef.ORG_CODE, false)
        );
        //ids:物料编码。
        addColumn(
            new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false)
        );
        //ids:合同编码。
        addColumn(
            new Column("po_code", BsColumnDescDef.PO_CODE)
        );
        //ids:备注。
        addColumn(
            new Column("remark", BsColumnDescDef.REMARK)
        );




        addIndex(
            new Index("pk_bs_urgent_mtrl" , IndexType.PRIMARY_KEY , new String[]{"urgent_code"})
        );

        // The unique key covers mtrl_code, po_code and org_code, so a material can be listed once
        // per contract and organisation: (M1, P1, ORG1) and (M1, P2, ORG1) are allowed, but not
        // two (M1, P1, ORG1) rows under different urgent codes.
        addIndex(
            new Index("uk_bs_urgent_mtrl" , IndexType.UNIQUE ,
                new String[]{"mtrl_code" , "po_code" , "org_code"})
        );


    }
}
