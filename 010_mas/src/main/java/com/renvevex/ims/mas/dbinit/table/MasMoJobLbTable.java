/*
 * Defines the mas_mo_job_lb table in its constructor. It gives the name, description and "mas"
 * system code, and adds the label columns with their description constants and defaults. It ends
 * with a three-column primary key plus one secondary index. mo_job_dt_code shares its name with
 * the key column of mas_mo_job_dt.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 派工标签表
 * @table_define
 */
@DbMetaData
@SuppressWarnings({ "unused" })
public class MasMoJobLbTable extends Table
{
	public MasMoJobLbTable()
	{
		super("mas_mo_job_lb","派工标签表" );
		setSystemCode("mas");

		addColumn(new Column("org_code",MasColumnDescDef.ORG_CODE, false));

		addColumn(new Column("mo_job_dt_code",MasColumnDescDef.MO_JOB_DT_CODE, false));

		addColumn(new Column("lb_code",MasColumnDescDef.LB_CODE, false));

		// lb_job_stat defaults to 1, and every quantity column except lb_job_qty defaults to 0.
		addColumn(new Column("lb_job_stat",MasColumnDescDef.LB_JOB_STAT, false)).setDefValue(1);

		addColumn(new Column("lb_job_qty",MasColumnDescDef.LB_JOB_QTY, false));

		addColumn(new Column("now_lb_job_qty",MasColumnDescDef.NOW_LB_JOB_QTY)).setDefValue(0);

		addColumn(new Column("lb_cmp_qty",MasColumnDescDef.LB_CMP_QTY)).setDefValue(0);

		addColumn(new Column("lb_uncmp_qty",MasColumnDescDef.LB_UNCMP_QTY)).setDefValue(0);

		addColumn(new Column("iw_qty",MasColumnDescDef.IW_QTY)).setDefValue(0);

		addColumn(new Column("pw_qty",MasColumnDescDef.PW_QTY)).setDefValue(0);

		addColumn(new Column("qc_qty",MasColumnDescDef.QC_QTY)).setDefValue(0);

		addColumn(new Column("pass_qty",MasColumnDescDef.PASS_QTY)).setDefValue(0);

		addColumn(new Column("ng_qty",MasColumnDescDef.NG_QTY)).setDefValue(0);

		addColumn(new Column("real_stime",MasColumnDescDef.REAL_STIME));

		addColumn(new Column("real_etime",MasColumnDescDef.REAL_ETIME));

		// mas_wp_rs is the only column in this table marked setStore(false).
		addColumn(new Column("mas_wp_rs",MasColumnDescDef.MAS_WP_RS)).setStore(false);

		addColumn(new Column("remark",MasColumnDescDef.REMARK));

		// lb_code sits second in this key, after mo_job_dt_code, and the index below gives it a
		// single-column index of its own.
		addIndex(new Index("pk_mas_mo_job_lb", IndexType.PRIMARY_KEY, "mo_job_dt_code", "lb_code", "org_code" ));
		addIndex(new Index("ix_mas_mo_job_lb_1", IndexType.NON_UNIQUE, "lb_code" ));

	}
}
