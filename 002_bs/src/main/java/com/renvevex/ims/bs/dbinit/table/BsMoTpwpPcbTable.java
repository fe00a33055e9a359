/*
 * Declares the bs_mo_tpwp_pcb table for the dbinit framework. The constructor names the table with
 * a Chinese description and tags it with system code "bs". It then registers the columns one
 * addColumn call at a time and ends with a primary key on mo_tpwp_id alone. Each column takes its
 * description from a BsColumnDescDef constant, and defaults are attached by chaining setDefValue
 * onto what addColumn returns. Because the key is only mo_tpwp_id, the table holds at most one row
 * per mo_tpwp_id, the same column bs_mo_tpwp uses as its primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import org.apache.commons.lang3.StringUtils;

@DbMetaData
public class BsMoTpwpPcbTable extends Table {

	/**
	 * This class adds nothing after construction, so the table's whole shape, meaning its columns,
	 * defaults and key, is fixed inside this constructor.
	 */
	public BsMoTpwpPcbTable() {
		super("bs_mo_tpwp_pcb", "工单工艺工序参数PCB属性表");
		this.setSystemCode("bs");
		this.addColumn(new Column("mo_tpwp_id", BsColumnDescDef.MO_TPWP_ID, false));
		this.addColumn(new Column("standard_hour", BsColumnDescDef.STANDARD_HOUR, false));
		this.addColumn(new Column("rework_qty", BsColumnDescDef.REWORK_QTY, false));
		this.addColumn(new Column("norm_yield", BsColumnDescDef.NORM_YIELD, false));
		// These four code columns use the two-argument Column constructor, unlike their
		// neighbours, which pass false as the third argument; none of the four gets a default.
		this.addColumn(new Column("ps_code", BsColumnDescDef.PS_CODE));
		this.addColumn(new Column("file_wp_code", BsColumnDescDef.FILE_WP_CODE));
		this.addColumn(new Column("gop_code", BsColumnDescDef.GOP_CODE));
		this.addColumn(new Column("pt_code", BsColumnDescDef.PT_CODE));
		// Integer defaults start here. Most are 0, but wp_property, mixture_pattern, yield_dim and
		// component_type default to 1 and wp_flow_pattern defaults to 2, so those columns start
		// non-zero.
		this.addColumn(new Column("wp_property", BsColumnDescDef.WP_PROPERTY, false)).setDefValue(1);
		this.addColumn(new Column("stack_type", BsColumnDescDef.STACK_TYPE, false)).setDefValue(0);
		this.addColumn(new Column("cycle_opport", BsColumnDescDef.CYCLE_OPPORT, false)).setDefValue(0);
		this.addColumn(new Column("mold_type", BsColumnDescDef.MOLD_TYPE, false)).setDefValue(0);
		this.addColumn(new Column("balance_unit", BsColumnDescDef.BALANCE_UNIT, false)).setDefValue(0);
		this.addColumn(new Column("drill_opport", BsColumnDescDef.DRILL_OPPORT, false)).setDefValue(0);
		this.addColumn(new Column("gk_opport", BsColumnDescDef.GK_OPPORT, false)).setDefValue(0);
		this.addColumn(new Column("flat_opport", BsColumnDescDef.FLAT_OPPORT, false)).setDefValue(0);
		this.addColumn(new Column("pp_opport", BsColumnDescDef.PP_OPPORT, false)).setDefValue(0);
		this.addColumn(new Column("plate_opport", BsColumnDescDef.PLATE_OPPORT, false)).setDefValue(0);
		this.addColumn(new Column("mf_date_opport", BsColumnDescDef.MF_DATE_OPPORT, false)).setDefValue(0);
		this.addColumn(new Column("mixture_pattern", BsColumnDescDef.MIXTURE_PATTERN, false)).setDefValue(1);
		this.addColumn(new Column("wp_flow_pattern", BsColumnDescDef.WP_FLOW_PATTERN, false)).setDefValue(2);
		this.addColumn(new Column("capacity_type", BsColumnDescDef.CAPACITY_TYPE, false)).setDefValue(0);
		this.addColumn(new Column("pnl_qty", BsColumnDescDef.PNL_QTY, false));
		this.addColumn(new Column("square_m", BsColumnDescDef.SQUARE_M, false));
		this.addColumn(new Column("notify_opport", BsColumnDescDef.NOTIFY_OPPORT, false));
		// Flag defaults in this table are the single-letter string "n", and every defaulted is_
		// column here uses "n" rather than "y".
		this.addColumn(new Column("is_sched", BsColumnDescDef.IS_SCHED, false)).setDefValue("n");
		this.addColumn(new Column("first_create_way", BsColumnDescDef.FIRST_CREATE_WAY, false)).setDefValue(0);
		this.addColumn(new Column("first_type", BsColumnDescDef.FIRST_TYPE, false)).setDefValue(0);
		this.addColumn(new Column("first_lb_count", BsColumnDescDef.FIRST_LB_COUNT, false));
		this.addColumn(new Column("is_in_wp", BsColumnDescDef.IS_IN_WP, false)).setDefValue("n");
		this.addColumn(new Column("is_out_wp", BsColumnDescDef.IS_OUT_WP, false)).setDefValue("n");
		this.addColumn(new Column("is_pcb_last", BsColumnDescDef.IS_PCB_LAST, false)).setDefValue("n");
		this.addColumn(new Column("is_pcb_fqc", BsColumnDescDef.IS_PCB_FQC, false)).setDefValue("n");
		this.addColumn(new Column("fqc_create_way", BsColumnDescDef.FQC_CREATE_WAY, false)).setDefValue(0);
		this.addColumn(new Column("is_pcb_ol", BsColumnDescDef.IS_PCB_OL, false)).setDefValue("n");
		this.addColumn(new Column("ol_hz", BsColumnDescDef.OL_HZ, false)).setDefValue(0);
		this.addColumn(new Column("week_day", BsColumnDescDef.WEEK_DAY, false)).setDefValue(0);
		// ol_time is the only column in this table whose third argument is true rather than false,
		// and it gets no default.
		this.addColumn(new Column("ol_time", BsColumnDescDef.OL_TIME, true));
		this.addColumn(new Column("yield_dim", BsColumnDescDef.YIELD_DIM, false)).setDefValue(1);
		this.addColumn(new Column("is_mtrl_up", BsColumnDescDef.IS_MTRL_UP, false)).setDefValue("n");
		this.addColumn(new Column("is_mtool_up", BsColumnDescDef.IS_MTOOL_UP, false)).setDefValue("n");
		this.addColumn(new Column("is_in_stock", BsColumnDescDef.IS_IN_STOCK, false)).setDefValue("n");
		this.addColumn(new Column("component_type", BsColumnDescDef.COMPONENT_TYPE, false)).setDefValue(1);
		// The default is built by joining "1", "2", "3" and "4" with commas into the single string
		// "1,2,3,4". To change the allowed set, edit this array; the column still receives one
		// comma-separated text value.
		this.addColumn(new Column("allow_exec_action", BsColumnDescDef.ALLOW_EXEC_ACTION, false))
				.setDefValue(StringUtils.join(new String[]{"1", "2", "3", "4"}, ","));
		this.addColumn(new Column("is_laser", BsColumnDescDef.IS_LASER, false)).setDefValue("n");
		this.addColumn(new Column("dev_buffer_hour", BsColumnDescDef.DEV_BUFFER_HOUR, false));
		this.addColumn(new Column("prod_buffer_hour", BsColumnDescDef.PROD_BUFFER_HOUR, false));
		this.addColumn(new Column("emp_log_machine", BsColumnDescDef.EMP_LOG_MACHINE, false));
		this.addColumn(new Column("is_hold", BsColumnDescDef.IS_HOLD, false)).setDefValue("n");

		// The primary key is the single column mo_tpwp_id, so a second row with the same id
		// violates the key.
		this.addIndex(new Index("pk_bs_mo_tpwp_pcb", IndexType.PRIMARY_KEY, new String[]{"mo_tpwp_id"}));
	}
}
