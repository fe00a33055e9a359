/*
 * Describes the mes_dev_oee table, which holds per-device time figures for each oee_date. The
 * constructor adds thirteen columns and four indexes, then sets year-based partitioning on
 * oee_date rather than on created_date, so rows are split by the date they report. Five time
 * columns default to BigDecimal.ZERO, so a row inserted without them starts each figure at zero.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class MesDevOeeTable extends Table {

	public MesDevOeeTable() {
		super("mes_dev_oee", "设备运转率表");
		this.setSystemCode("mes");
		this.addColumn(new Column("oee_id", MesColumnDescDef.OEE_ID, false));
		this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("pl_code", MesColumnDescDef.PL_CODE)).setDefValue("-");
		this.addColumn(new Column("dev_code", MesColumnDescDef.DEV_CODE, false));
		this.addColumn(new Column("oee_date", MesColumnDescDef.OEE_DATE, false));
		this.addColumn(new Column("run_time", MesColumnDescDef.RUN_TIME, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("wait_time", MesColumnDescDef.WAIT_TIME, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("stop_time", MesColumnDescDef.STOP_TIME, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("other_time", MesColumnDescDef.OTHER_TIME, false)).setDefValue(BigDecimal.ZERO);
		// total_time has its own zero default, and nothing in this definition ties it to the sum
		// of the four other time columns.
		this.addColumn(new Column("total_time", MesColumnDescDef.TOTAL_TIME, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("tf_code", MesColumnDescDef.TF_CODE));
		this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE));
		this.addColumn(new Column("remark", MesColumnDescDef.REMARK));
		
		// Besides the oee_id key, separate single-column indexes on mo_code, pl_code and dev_code
		// let each of them be filtered on its own.
		this.addIndex(new Index("pk_mes_dev_oee", IndexType.PRIMARY_KEY, new String[] { "oee_id" }));
		this.addIndex(new Index("ix_mes_dev_oee_1", IndexType.NON_UNIQUE, new String[] { "mo_code" }));
		this.addIndex(new Index("ix_mes_dev_oee_2", IndexType.NON_UNIQUE, new String[] { "pl_code" }));
		this.addIndex(new Index("ix_mes_dev_oee_3", IndexType.NON_UNIQUE, new String[] { "dev_code" }));
		
		// A YEAR cycle with value 1, unlike the MONTH cycle with value 6 used by the label tables.
		this.setPartitionColumnCode("oee_date");
		this.setPartitionCycleType(PartitionCycleType.YEAR);
		this.setCycleValue(1);
	}

}
