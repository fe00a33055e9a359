/*
 * Defines bs_post_rgop, which pairs each post with a grade and the up_qty required for it. The
 * constructor adds five columns without setStore, five more chained with setStore(false), and a
 * three-column key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 岗位职等表
 */
@DbMetaData
public class BsPostRgopTable extends Table {

    /**
     * 默认构造函数
     */
    public BsPostRgopTable() {

        super("bs_post_rgop", "岗位职等表");

        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE /* 组织编码 */, false /* isNull */));

        addColumn(new Column("ps_code", BsColumnDescDef.PS_CODE /* 岗位编码 */, false /* isNull */));

        addColumn(new Column("gop_code", BsColumnDescDef.GOP_CODE /* 职等编码 */, false /* isNull */));

        // up_qty is required and has no default, so every insert must supply it.
        addColumn(new Column("up_qty", BsColumnDescDef.UP_QTY /* 达产数 */, false /* isNull */));

        addColumn(new Column("remark", BsColumnDescDef.REMARK /* 备注 */));

        // The low and high bounds and the three up_gop_* fields all use setStore(false), carry no
        // defaults and stay out of the key.
        addColumn(new Column("low_up_qty", BsColumnDescDef.LOW_UP_QTY /* 下限达产数 */)).setStore(false);

        addColumn(new Column("high_up_qty", BsColumnDescDef.HIGH_UP_QTY /* 上限达产数 */)).setStore(false);

        addColumn(new Column("up_gop_level", BsColumnDescDef.UP_GOP_LEVEL /* 上阶职等 */)).setStore(false);

        addColumn(new Column("up_gop_code", BsColumnDescDef.UP_GOP_CODE /* 上阶编码 */)).setStore(false);

        addColumn(new Column("up_gop_name", BsColumnDescDef.UP_GOP_NAME /* 上阶名称 */)).setStore(false);

        // The key allows one row per post, grade and organization, so a post can list many grades
        // but never the same grade twice.
        addIndex(new Index("pk_bs_post_rgop", IndexType.PRIMARY_KEY,
                new String[] { "ps_code", "gop_code", "org_code" }));

    }

}
