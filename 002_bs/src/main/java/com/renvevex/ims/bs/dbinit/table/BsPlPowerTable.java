/*
 * Defines bs_pl_power, which grants production lines to a referenced object identified by its code
 * and type. The constructor adds required columns, two of them with defaults, then an optional
 * remark, one setStore(false) flag, a four-column primary key and a secondary index.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 产线权限表
 */
@DbMetaData
public class BsPlPowerTable extends Table {

    /**
     * 默认构造函数
     */
    public BsPlPowerTable() {

        super("bs_pl_power", "产线权限表");

        setSystemCode("bs");

        addColumn(new Column("ref_obj_code", BsColumnDescDef.REF_OBJ_CODE /* 关联对象编码 */, false /* isNull */));

        // ref_obj_type defaults to 1 and belongs to the key, so the same ref_obj_code under two
        // different types yields two separate rows.
        addColumn(
                new Column("ref_obj_type", BsColumnDescDef.REF_OBJ_TYPE /* 关联对象类型 */, false /* isNull */))
                        .setDefValue(1);

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE /* 组织编码 */, false /* isNull */));

        addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE /* 产线编码 */, false /* isNull */));

        // is_valid takes the string default "y", while ref_obj_type above takes the integer 1, so
        // defaults must match each column's value kind.
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID /* 是否有效 */, false /* isNull */)).setDefValue("y");

        addColumn(new Column("remark", BsColumnDescDef.REMARK /* 备注 */));

        // pl_power_flag is the only column here chained with setStore(false), and it is absent
        // from both indexes.
        addColumn(new Column("pl_power_flag", BsColumnDescDef.PL_POWER_FLAG /* 产线权限标识 */)).setStore(false);

        addIndex(new Index("pk_bs_pl_power", IndexType.PRIMARY_KEY,
                new String[] { "ref_obj_code", "ref_obj_type", "pl_code", "org_code" }));

        // The primary key leads with ref_obj_code, so it cannot serve lookups by pl_code alone;
        // this non-unique index covers that path.
        addIndex(new Index("ix_bs_pl_power_1", IndexType.NON_UNIQUE, new String[] { "pl_code" }));

    }

}
