/*
 * Describes mes_lb_tp, the header row of a label's process route, keyed by lb_tp_id. The structure
 * table and the step-parameter table refer back to it through their own lb_tp_id columns. Indexes
 * on lb_code and on mo_code allow routes to be fetched by label or by work order.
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
public class MesLbTpTable extends Table {

	public MesLbTpTable() {
		super("mes_lb_tp", "标签工艺路线主表");
		this.setSystemCode("mes");
		this.addColumn(new Column("lb_tp_id", MesColumnDescDef.LB_TP_ID, false));
		this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));
		this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));
		this.addColumn(new Column("tp_code", MesColumnDescDef.TP_CODE));
		this.addColumn(new Column("lbwp_id", MesColumnDescDef.LBWP_ID, false));
		this.addColumn(new Column("tpstru_info", MesColumnDescDef.TPSTRU_INFO));
		// is_valid defaults to "y", following the y/n string flag style used across these tables.
		this.addColumn(new Column("is_valid", MesColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", MesColumnDescDef.REMARK));
		
		this.setPartitionColumnCode("created_date");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(6);
		
		this.addIndex(new Index("pk_mes_lb_tp", IndexType.PRIMARY_KEY, new String[] { "lb_tp_id" }));
		this.addIndex(new Index("ix_mes_lb_tp_1", IndexType.NON_UNIQUE, new String[] { "lb_code" }));
		this.addIndex(new Index("ix_mes_lb_tp_2", IndexType.NON_UNIQUE, new String[] { "mo_code" }));
	}

}
