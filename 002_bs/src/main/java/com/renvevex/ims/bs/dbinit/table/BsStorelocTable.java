/*
 * Defines bs_storeloc, the storage-location table. Its locations sit under a store and may point
 * to a zone (storesub_code) and a rack (storerack_code). The constructor registers the name and
 * system code bs, then the core location columns, a group of optional swh_* columns for
 * automated-warehouse positions, the validity and remark columns, and finally the primary key and
 * four non-unique indexes.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * <p>储位表 </p>
 *
 */
@DbMetaData
public class BsStorelocTable extends Table {

    public BsStorelocTable(){
        super("bs_storeloc","储位表");
        super.setSystemCode("bs");
        /**
         * 组织编码
         */
        Column column_org_code = new Column("org_code", BsColumnDescDef.ORG_CODE,false);
        super.addColumn(column_org_code);
        /**
         * 仓库编码
         */
        Column column_store_code = new Column("store_code", BsColumnDescDef.STORE_CODE,false);
        super.addColumn(column_store_code);
        /**
         * 储位编码
         */
        Column column_storeloc_code = new Column("storeloc_code", BsColumnDescDef.STORELOC_CODE,false);
        // storeloc_code is unique only within a store and organisation, because the key is
        // (store_code, storeloc_code, org_code). The same code L01 may appear in stores S01 and
        // S02.
        super.addColumn(column_storeloc_code);
        /**
         * 储位类型
         */
        Column column_storeloc_type = new Column("storeloc_type",BsColumnDescDef.STORELOC_TYPE,false);
        column_storeloc_type.setDefValue(1);
        // storeloc_type gets the integer default 1, the same default pattern as store_type in
        // bs_store.
        super.addColumn(column_storeloc_type);
        /**
         * 库区编码
         */
        Column column_storesub_code = new Column("storesub_code", BsColumnDescDef.STORESUB_CODE);
        // storesub_code and storerack_code use the two-argument constructor, without the false
        // flag. Each gets its own secondary index below, so locations can be found by zone or by
        // rack.
        super.addColumn(column_storesub_code);
        /**
         * 货架编码
         */
        Column column_storerack_code = new Column("storerack_code", BsColumnDescDef.STORERACK_CODE);
        super.addColumn(column_storerack_code);
        /**
         * 是否立体仓储位
         */
        Column column_is_swh_loc = new Column("is_swh_loc", BsColumnDescDef.IS_SWH_LOC);
        column_is_swh_loc.setDefValue("n");
        // is_swh_loc defaults to "n". Of the swh_* columns that follow, only swh_loc_stat has a
        // default.
        super.addColumn(column_is_swh_loc);
        /**
         * 立体设备编码
         */
        Column column_swh_dev_code = new Column("swh_dev_code", BsColumnDescDef.SWH_DEV_CODE);
        super.addColumn(column_swh_dev_code);
        /**
         * 立体设备层号
         */
        Column column_swh_devlayer_no = new Column("swh_devlayer_no", BsColumnDescDef.SWH_DEVLAYER_NO);
        super.addColumn(column_swh_devlayer_no);
        /**
         * 立体库存储位置号
         */
        Column column_swh_loc_no = new Column("swh_loc_no", BsColumnDescDef.SWH_LOC_NO);
        super.addColumn(column_swh_loc_no);
        /**
         * 立体库储位状态
         */
        Column column_swh_loc_stat = new Column("swh_loc_stat", BsColumnDescDef.SWH_LOC_STAT,false);
        column_swh_loc_stat.setDefValue(0);
        // swh_loc_stat is the only swh_* column built with the false flag, and it gets the integer
        // default 0.
        super.addColumn(column_swh_loc_stat);
        /**
         * 立体库设备侧
         */
        Column column_swh_dev_side = new Column("swh_dev_side", BsColumnDescDef.SWH_DEV_SIDE);
        super.addColumn(column_swh_dev_side);
        /**
         * 立体库错误消息
         */
        Column column_swh_errmsg = new Column("swh_errmsg", BsColumnDescDef.SWH_ERRMSG);
        super.addColumn(column_swh_errmsg);
        /**
         * 立体库储位区域
         */
        Column column_swh_area = new Column("swh_area", BsColumnDescDef.SWH_AREA);
        super.addColumn(column_swh_area);
        /**
         * 立体库储位所在层级
         */
        Column column_swh_loc_layer = new Column("swh_loc_layer", BsColumnDescDef.SWH_LOC_LAYER);
        super.addColumn(column_swh_loc_layer);
        /**
         * 规格编码(货柜)
         */
        Column column_specs_code = new Column("specs_code", BsColumnDescDef.SPECS_CODE);
        // specs_code uses the two-argument constructor and has no default.
        super.addColumn(column_specs_code);
        /**
         * 有效标志
         */
        Column column_is_valid = new Column("is_valid", BsColumnDescDef.IS_VALID,false);
        column_is_valid.setDefValue("y");
        super.addColumn(column_is_valid);
        /**
         * 备注
         */
        Column column_remark = new Column("remark", BsColumnDescDef.REMARK);
        super.addColumn(column_remark);

        /**
         * 索引
         */
        Index index_bs_storeloc = new Index("pk_bs_storeloc", IndexType.PRIMARY_KEY, new String[]{
                "store_code","storeloc_code","org_code"});
        // The key order is store_code, storeloc_code, org_code. Queries that filter on a zone,
        // rack or device therefore need the separate indexes below.
        super.addIndex(index_bs_storeloc);

        Index index_bs_storeloc_1 = new Index("ix_bs_storeloc_1", IndexType.NON_UNIQUE, new String[]{"storesub_code"});
        super.addIndex(index_bs_storeloc_1);

        Index index_bs_storeloc_2 = new Index("ix_bs_storeloc_2", IndexType.NON_UNIQUE, new String[]{"storerack_code"});
        super.addIndex(index_bs_storeloc_2);

        // Indexes swh_dev_code so that locations can be looked up by device.
        Index index_bs_storeloc_3 = new Index("ix_bs_storeloc_3", IndexType.NON_UNIQUE, new String[]{"swh_dev_code"});
        super.addIndex(index_bs_storeloc_3);

        // Indexes updated_date. Unlike every other indexed column here, updated_date is not added
        // by this constructor's addColumn calls.
        Index index_bs_storeloc_fixed = new Index("ix_bs_storeloc_fixed", IndexType.NON_UNIQUE,
                new String[]{"updated_date"});
        super.addIndex(index_bs_storeloc_fixed);

    }
}
