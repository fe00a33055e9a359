/*
 * Defines bs_wc, the work centre table, with a name, an erp_wc_code, and pt_code and dept_code
 * columns. It is keyed per organisation and indexed by pt_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 工作中心表。
 */
@DbMetaData
public class BsWcTable extends Table {
    public BsWcTable() {
        super("bs_wc", "工作中心表");
        setSystemCode("bs");
        //ids:组织代码
        addColumn(
            new Column("org_code", BsColumnDescDef.ORG_CODE, false)
        );
        //ids:工作中心代码
        addColumn(
            new Column("wc_code", BsColumnDescDef.WC_CODE, false)
        );
        //ids:工作中心名称。
        addColumn(
            new Column("wc_name", BsColumnDescDef.WC_NAME, false)
        );
        //ids:ERP工作中心编码。
        addColumn(
            new Column("erp_wc_code", BsColumnDescDef.ERP_WC_CODE)
        );
        //ids:所属生产线。
        addColumn(
            new Column("pt_code", BsColumnDescDef.PT_CODE)
        );
        //ids:部门代码
        addColumn(
            new Column("dept_code", BsColumnDescDef.DEPT_CODE)
        );
        //ids:是否有效
        addColumn(
            new Column("is_valid", BsColumnDescDef.IS_VALID, false)
        ).setDefValue("y");
        //ids:备注
        addColumn(
            new Column("remark", BsColumnDescDef.REMARK)
        );


        // Keyed by wc_code with org_code, which are the same two columns that appear alongside
        // em_code in the bs_wc_emp key.
        addIndex(
            new Index("pk_bs_wc" , IndexType.PRIMARY_KEY , new String[]{"wc_code" , "org_code"})
        );

        // pt_code is indexed as non-unique and without org_code, so many work centres can share
        // one production line code.
        addIndex(
            new Index("ix_bs_wc_1" , IndexType.NON_UNIQUE , new String[]{"pt_code"})
        );


    }
}
