/*
 * Defines the bs_pl_emp table, which links employees to production lines, by naming it, tagging it
 * with system code "bs", adding six columns and a composite primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 产线责任员工表
 */
@DbMetaData
public class BsPlEmpTable extends Table {

    /**
     * 默认构造函数
     */
    public BsPlEmpTable() {

        super("bs_pl_emp", "产线责任员工表");

        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE /* 组织编码 */, false /* isNull */));

        addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE /* 产线编码 */, false /* isNull */));

        addColumn(new Column("em_code", BsColumnDescDef.EM_CODE /* 员工编码 */, false /* isNull */));

        // rpb_type is both non-null and given default 1 through setDefValue, which is chained onto
        // the Column that addColumn returns.
        addColumn(new Column("rpb_type", BsColumnDescDef.RPB_TYPE /* 责任周期 */, false /* isNull */))
                .setDefValue(1);

        addColumn(new Column("shift_code", BsColumnDescDef.SHIFT_CODE /* 班制编码 */));

        addColumn(new Column("remark", BsColumnDescDef.REMARK /* 备注 */));

        // em_code is in the key but rpb_type and shift_code are not, so one employee holds at most
        // one row per line and organization, whatever the period or shift.
        addIndex(new Index("pk_bs_pl_emp", IndexType.PRIMARY_KEY, new String[] { "pl_code", "em_code", "org_code" }));

    }

}
