/*
 * Defines the bs_pl_swh table, which links production lines to storage devices, with three
 * required columns, an optional remark and a composite primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 产线智能仓储表
 */
@DbMetaData
public class BsPlSwhTable extends Table {

    /**
     * 默认构造函数
     */
    public BsPlSwhTable() {

        super("bs_pl_swh", "产线智能仓储表");

        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE /* 组织编码 */, false /* isNull */));

        addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE /* 产线编码 */, false /* isNull */));

        // swh_dev_code is required because it is part of the key below.
        addColumn(new Column("swh_dev_code", BsColumnDescDef.SWH_DEV_CODE /* 仓储设备编码 */, false /* isNull */));

        addColumn(new Column("remark", BsColumnDescDef.REMARK /* 备注 */));

        // The key spans pl_code, swh_dev_code and org_code, so one line may link to several
        // storage devices, but each pairing appears only once per organization.
        addIndex(new Index("pk_bs_pl_swh", IndexType.PRIMARY_KEY,
                new String[] { "pl_code", "swh_dev_code", "org_code" }));

    }

}
