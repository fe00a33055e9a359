/*
 * Describes the mas_lb_tpwp table to the dbinit framework, all inside the constructor. The table
 * name and description go to the Table superclass, the system code is set to "mas", and each
 * column is registered with its description constant and an optional default. A primary key and
 * two secondary indexes are declared last. Indexes name their columns with the same string
 * literals used in addColumn, so renaming a column means renaming it in its index as well.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

/**
 * 维修标签工艺工序参数表
 * @table_define
 */
@DbMetaData
@SuppressWarnings({ "unused" })
public class MasLbTpwpTable extends Table
{
	public MasLbTpwpTable()
	{
		super("mas_lb_tpwp","维修标签工艺工序参数表" );
		setSystemCode("mas");

		// The two id columns take their descriptions from MesColumnDescDef. Every other column
		// here uses MasColumnDescDef.
		addColumn(new Column("lb_tpwp_id",MesColumnDescDef.LB_TPWP_ID, false));

		addColumn(new Column("lb_tp_id",MesColumnDescDef.LB_TP_ID, false));

		addColumn(new Column("tp_seq",MasColumnDescDef.TP_SEQ, false));

		addColumn(new Column("wp_code",MasColumnDescDef.WP_CODE, false));

		addColumn(new Column("seq",MasColumnDescDef.SEQ, false));

		// Flag defaults are the strings "y" or "n". They are set by chaining setDefValue on the
		// value that addColumn returns.
		addColumn(new Column("is_clct_wp",MasColumnDescDef.IS_CLCT_WP, false)).setDefValue("y");

		addColumn(new Column("is_ngdeal_wp",MasColumnDescDef.IS_NGDEAL_WP, false)).setDefValue("y");

		addColumn(new Column("is_bat_exec",MasColumnDescDef.IS_BAT_EXEC, false)).setDefValue("n");

		addColumn(new Column("is_rex_bat",MasColumnDescDef.IS_REX_BAT, false)).setDefValue("n");

		addColumn(new Column("is_tf_lb",MasColumnDescDef.IS_TF_LB, false)).setDefValue("n");

		// is_bat_qc uses the two-argument Column constructor, unlike the flag columns around it,
		// which pass false as a third argument.
		addColumn(new Column("is_bat_qc",MasColumnDescDef.IS_BAT_QC)).setDefValue("n");

		addColumn(new Column("cl_lev_type",MasColumnDescDef.CL_LEV_TYPE, false)).setDefValue(0);

		addColumn(new Column("lbwp_dpart_type",MasColumnDescDef.LBWP_DPART_TYPE, false)).setDefValue(0);

		addColumn(new Column("is_retest",MasColumnDescDef.IS_RETEST, false)).setDefValue("n");

		addColumn(new Column("is_rnd_wp_type",MasColumnDescDef.IS_RND_WP_TYPE, false)).setDefValue(1);

		// Numeric defaults here are int literals, such as 100. The two columns that follow use
		// BigDecimal.ZERO instead.
		addColumn(new Column("rnd_wp_type",MasColumnDescDef.RND_WP_TYPE, false)).setDefValue(100);

		addColumn(new Column("rnd_wp_nu",MasColumnDescDef.RND_WP_NU, false)).setDefValue(BigDecimal.ZERO);

		addColumn(new Column("rnd_wp_de",MasColumnDescDef.RND_WP_DE, false)).setDefValue(BigDecimal.ZERO);

		addColumn(new Column("rnd_ctl_type",MasColumnDescDef.RND_CTL_TYPE, false)).setDefValue(0);

		addColumn(new Column("is_auto_rp",MasColumnDescDef.IS_AUTO_RP, false)).setDefValue("n");

		addColumn(new Column("bat_qc_rnd_type",MasColumnDescDef.BAT_QC_RND_TYPE, false)).setDefValue(1);

		addColumn(new Column("wrule_code",MasColumnDescDef.WRULE_CODE));

		addColumn(new Column("rework_tp_code",MasColumnDescDef.REWORK_TP_CODE));

		addColumn(new Column("par_wp_grp",MasColumnDescDef.PAR_WP_GRP));

		addColumn(new Column("par_wp_grp_type",MasColumnDescDef.PAR_WP_GRP_TYPE, false)).setDefValue(0);

		addColumn(new Column("wp_work_type",MasColumnDescDef.WP_WORK_TYPE)).setDefValue(1);

		addIndex(new Index("pk_mas_lb_tpwp", IndexType.PRIMARY_KEY, "lb_tpwp_id" ));
		addIndex(new Index("ix_mas_lb_tpwp_1", IndexType.NON_UNIQUE, "lb_tp_id" ));
		addIndex(new Index("ix_mas_lb_tpwp_2", IndexType.NON_UNIQUE, "wp_code" ));

	}
}
