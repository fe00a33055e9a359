/*
 * Describes the mes_dev_event table for device events. The constructor sets the system code, adds
 * twelve columns in order, configures partitioning and then declares two indexes. All of this
 * happens in the constructor, so each new instance carries the whole definition. Rows are keyed by
 * dev_event_id and can be looked up by mo_code.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

@DbMetaData
public class MesDevEventTable extends Table {

	public MesDevEventTable() {
		super("mes_dev_event", "设备事件表");
		this.setSystemCode("mes");
		this.addColumn(new Column("dev_event_id", MesColumnDescDef.DEV_EVENT_ID, false));
		this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));
		this.addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE, false));
		// Defaults are chained onto the added column: "-" here and for dev_code, and a numeric 0
		// for track_num.
		this.addColumn(new Column("pl_code", MesColumnDescDef.PL_CODE, false)).setDefValue("-");
		this.addColumn(new Column("dev_code", MesColumnDescDef.DEV_CODE, false)).setDefValue("-");
		this.addColumn(new Column("track_num", MesColumnDescDef.TRACK_NUM, false)).setDefValue(0);
		this.addColumn(new Column("dev_event_time", MesColumnDescDef.DEV_EVENT_TIME));
		this.addColumn(new Column("dev_event_code", MesColumnDescDef.DEV_EVENT_CODE));
		this.addColumn(new Column("dev_sub_event_code", MesColumnDescDef.DEV_SUB_EVENT_CODE));
		this.addColumn(new Column("dev_event_name", MesColumnDescDef.DEV_EVENT_NAME));
		this.addColumn(new Column("remark", MesColumnDescDef.REMARK));
		
		// Partitions on created_date with cycle type MONTH and cycle value 6, the same settings
		// the label route and label log tables use.
		this.setPartitionColumnCode("created_date");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(6);
		
		this.addIndex(new Index("pk_mes_dev_event", IndexType.PRIMARY_KEY, new String[] { "dev_event_id" }));
		// This secondary index on mo_code serves lookups of one work order's events.
		this.addIndex(new Index("ix_mes_dev_event_1", IndexType.NON_UNIQUE, new String[] { "mo_code" }));
	}

}
