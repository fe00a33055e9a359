/*
 * Defines bs_wc_emp, an assignment table linking an em_code to a wc_code within an org_code, with
 * an is_valid flag whose def value is "y" and a remark column.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 工作中心人员表。
 */
@DbMetaData
public class BsWcEmpTable extends Table {
    public BsWcEmpTable() {
        super("bs_wc_emp", "工作中心人员表");
        setSystemCode("bs");

        //ids:组织代码
        addColumn(
            new Column("org_code", BsColumnDescDef.ORG_CODE, false)
        );
        //ids:工作中心代码
        addColumn(
            new Column("wc_code", BsColumnDescDef.WC_CODE, false)
        );
        //ids:员工编码
        addColumn(
            new Column("em_code", BsColumnDescDef.EM_CODE, false)
        );
        //ids:是否有效
        addColumn(
            new Column("is_valid", BsColumnDescDef.IS_VALID, false)
        ).setDefValue("y");
        //ids:备注
        addColumn(
            new Column("remark", BsColumnDescDef.REMARK)
        );




        // The other composite keys shown here put org_code last, but this one puts it first. The
        // three-part key lets one employee belong to several work centres, such as (ORG1, WC1, E1)
        // and (ORG1, WC2, E1), but not twice to the same one.
        addIndex(
            new Index("pk_bs_wc_emp" , IndexType.PRIMARY_KEY ,
                new String[]{"org_code" , "wc_code" , "em_code"})
        );


    }
}
