/*
 * Builds the bs_tp table definition under system code "bs", with seven columns that include
 * phase_code and tpstru_info, a composite primary key and one secondary index. All of this happens
 * in the constructor, so each new instance carries the full definition.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 工艺路线主表。
 */
@DbMetaData
public class BsTpTable extends Table {
    public BsTpTable() {
        super("bs_tp", "工艺路线主表");
        setSystemCode("bs");

        //ids:组织编码
        addColumn(
            new Column("org_code", BsColumnDescDef.ORG_CODE, false)
        );
        //ids:工艺路线编码。
        addColumn(
            new Column("tp_code", BsColumnDescDef.TP_CODE, false)
        );
        //ids:工艺路线名称。
        addColumn(
            new Column("tp_name", BsColumnDescDef.TP_NAME, false)
        );
        //ids:工艺阶段编码。
        addColumn(
            new Column("phase_code", BsColumnDescDef.PHASE_CODE, false)
        );
        //ids:工艺路线结构信息。
        addColumn(
            new Column("tpstru_info", BsColumnDescDef.TPSTRU_INFO)
        );
        //ids:是否有效。
        addColumn(
            new Column("is_valid", BsColumnDescDef.IS_VALID, false)
        ).setDefValue("y");
        //ids:备注。
        addColumn(
            new Column("remark", BsColumnDescDef.REMARK)
        );


        // Keyed by tp_code with org_code, so the same route code can be reused in another
        // organisation.
        addIndex(
            new Index("pk_bs_tp" , IndexType.PRIMARY_KEY ,
                new String[]{"tp_code" , "org_code"})
        );
        // This index is NON_UNIQUE and covers phase_code alone without org_code, so many routes
        // may share one phase_code value.
        addIndex(
            new Index("ix_bs_tp_1" , IndexType.NON_UNIQUE , new String[]{"phase_code"})
        );


    }
}
