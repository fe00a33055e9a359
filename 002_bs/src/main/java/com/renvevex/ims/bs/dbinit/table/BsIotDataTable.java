/*
 * Declares the bs_iot_data table for system code bs. Each row, keyed by iot_id, records a message
 * type, an iot_dev_code, optional dev, pl, wu, wp and mo codes, a status, a flag and error text.
 * Partitioning is configured after the columns and before the indexes, and three non-unique
 * indexes serve lookups by device and mo code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

/**
 * IOT数据表
 */
@DbMetaData
public class BsIotDataTable extends Table {

	public BsIotDataTable() {
		super("bs_iot_data", "IOT数据表");
		super.setSystemCode("bs");
		
		addColumn(new Column("iot_id", BsColumnDescDef.IOT_ID, false));
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("iot_msg_type", BsColumnDescDef.IOT_MSG_TYPE, false));
		addColumn(new Column("iot_dev_code", BsColumnDescDef.IOT_DEV_CODE, false));
		addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE));
		addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE));
		addColumn(new Column("wu_code", BsColumnDescDef.WU_CODE));
		addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE));
		addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE));
		addColumn(new Column("iot_data_src", BsColumnDescDef.IOT_DATA_SRC));
		addColumn(new Column("iotd_stat", BsColumnDescDef.IOTD_STAT, false));
		// The flag defaults to "n", while iotd_stat above is required and has no default.
		addColumn(new Column("is_bqty_flg", BsColumnDescDef.IS_BQTY_FLG, false)).setDefValue("n");
		addColumn(new Column("err_msg", BsColumnDescDef.ERR_MSG));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		
		// Rows are partitioned on created_date, which is not one of the columns added above, using
		// a MONTH cycle type with a cycle value of 3.
		setPartitionColumnCode("created_date");
		setPartitionCycleType(PartitionCycleType.MONTH);
		setCycleValue(3);
		
		addIndex(new Index("pk_bs_iot_data", IndexType.PRIMARY_KEY, new String[]{"iot_id"}));
		// Of the three indexed columns, only iot_dev_code has the false third argument; dev_code
		// and mo_code were added without it.
		addIndex(new Index("ix_bs_iot_data_1", IndexType.NON_UNIQUE, new String[]{"iot_dev_code"}));
		addIndex(new Index("ix_bs_iot_data_2", IndexType.NON_UNIQUE, new String[]{"dev_code"}));
		addIndex(new Index("ix_bs_iot_data_3", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
	}
}
