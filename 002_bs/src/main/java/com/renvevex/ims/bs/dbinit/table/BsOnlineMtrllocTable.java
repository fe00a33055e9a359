/*
 * Defines the bs_online_mtrlloc table of locations keyed by onlineloc_code within org_code.
 * Besides a name, onlineloc_type and onlineloc_stat, each row holds the swh_* columns, a
 * specs_code and a remark. Two non-unique indexes serve lookups the primary key cannot: one by
 * swh_dev_code and one by updated_date.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/** 
 * 在线位置表
 */
@DbMetaData
public class BsOnlineMtrllocTable extends Table {

	public BsOnlineMtrllocTable() {
		super("bs_online_mtrlloc", "在线位置表");
		setSystemCode("bs");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("onlineloc_code", BsColumnDescDef.ONLINELOC_CODE, false));
		addColumn(new Column("onlineloc_name", BsColumnDescDef.ONLINELOC_NAME, false));
		// onlineloc_type defaults to 1, while onlineloc_stat below defaults to 0, so a new row
		// inserted without either column starts with type 1 and stat 0.
		addColumn(new Column("onlineloc_type", BsColumnDescDef.ONLINELOC_TYPE, false)).setDefValue(1);
		addColumn(new Column("swh_dev_code", BsColumnDescDef.SWH_DEV_CODE));
		addColumn(new Column("swh_area", BsColumnDescDef.SWH_AREA));
		addColumn(new Column("swh_devlayer_no", BsColumnDescDef.SWH_DEVLAYER_NO));
		addColumn(new Column("swh_loc_no", BsColumnDescDef.SWH_LOC_NO));
		addColumn(new Column("swh_loc_layer", BsColumnDescDef.SWH_LOC_LAYER));
		addColumn(new Column("swh_dev_side", BsColumnDescDef.SWH_DEV_SIDE));
		addColumn(new Column("onlineloc_stat", BsColumnDescDef.ONLINELOC_STAT, false)).setDefValue(0);
		addColumn(new Column("specs_code", BsColumnDescDef.SPECS_CODE));
		addColumn(new Column("swh_errmsg", BsColumnDescDef.SWH_ERRMSG));
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// 主键
		addIndex(new Index("pk_bs_online_mtrlloc", IndexType.PRIMARY_KEY, new String[]{"onlineloc_code", "org_code"}));

		// 普通索引
		addIndex(new Index("ix_bs_online_mtrlloc_1", IndexType.NON_UNIQUE, new String[]{"swh_dev_code"}));
		// An index on updated_date alone lets queries that filter or sort on that column avoid a
		// full table scan.
		addIndex(new Index("ix_bs_online_mtrlloc_2", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
	}

}
