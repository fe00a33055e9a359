/*
 * Describes the bs_tp_attr table through its constructor, which names the table, sets system code
 * "bs", adds ten columns and declares one primary key index. Each column pairs a column name with
 * a description constant from BsColumnDescDef. The columns built with false as their third
 * argument are org_code, tp_attr_code, tp_attr_name, tp_attr_type and is_valid, and is_valid alone
 * gets a def value of "y".
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 工艺自定义参数表。
 */
@DbMetaData
public class BsTpAttrTable extends Table {
    public BsTpAttrTable() {
        super("bs_tp_attr", "工艺自定义参数表");
        setSystemCode("bs");

        //ids:组织编码
        addColumn(
            new Column("org_code", BsColumnDescDef.ORG_CODE, false)
        );
        //ids:工艺自定义参数编码
        addColumn(
            new Column("tp_attr_code", BsColumnDescDef.TP_ATTR_CODE, false)
        );
        //ids:工艺自定义参数名称。
        addColumn(
            new Column("tp_attr_name", BsColumnDescDef.TP_ATTR_NAME, false)
        );
        //ids:工艺自定义参数描述。
        addColumn(
            new Column("tp_attr_desc", BsColumnDescDef.TP_ATTR_DESC)
        );
        //ids:工艺自定义参数类型。
        addColumn(
            new Column("tp_attr_type", BsColumnDescDef.TP_ATTR_TYPE, false)
        );
        //ids:工艺自定义参数标准。
        addColumn(
            new Column("tp_attr_std", BsColumnDescDef.TP_ATTR_STD)
        );
        //ids:单位。
        addColumn(
            new Column("unit", BsColumnDescDef.UNIT)
        );
        //ids:缺省值。
        addColumn(
            new Column("defaut_value", BsColumnDescDef.DEFAUT_VALUE)
        );
        //ids:是否有效。
        addColumn(
            new Column("is_valid", BsColumnDescDef.IS_VALID, false)
        ).setDefValue("y");
        //ids:备注。
        addColumn(
            new Column("remark", BsColumnDescDef.REMARK)
        );



        // The key is tp_attr_code followed by org_code, so one attribute code may exist once per
        // organisation: (A1, ORG1) and (A1, ORG2) can coexist, but a second (A1, ORG1) cannot.
        addIndex(
            new Index("pk_bs_tp_attr" , IndexType.PRIMARY_KEY ,
                new String[]{"tp_attr_code" , "org_code"})
        );


    }
}
