/*
 * Defines the mas_mo_job_dt table in one constructor. After the name, description and "mas" system
 * code, it registers the columns with MasColumnDescDef descriptions and their defaults. It then
 * declares a composite primary key and three secondary indexes, all on columns added above. The
 * quantity columns default to 0 as int literals. The trailing columns marked setStore(false) are
 * declared alongside the others but flagged differently. mo_job_code shares its name with the key
 * column of mas_mo_job.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 派工明细表
 * @table_define
 */
@DbMetaData
@SuppressWarnings({ "unused" })
public class MasMoJobDtTable extends Table
{
	public MasMoJobDtTable()
	{
		super("mas_mo_job_dt","派工明细表" );
		setSystemCode("mas");

		addColumn(new Column("org_code",MasColumnDescDef.ORG_CODE, false));

		addColumn(new Column("mo_job_dt_code",MasColumnDescDef.MO_JOB_DT_CODE, false));

		addColumn(new Column("mo_job_code",MasColumnDescDef.MO_JOB_CODE, false));

		addColumn(new Column("wp_code",MasColumnDescDef.WP_CODE, false));

		addColumn(new Column("mo_tpwp_id",MasColumnDescDef.MO_TPWP_ID));

		addColumn(new Column("wc_code",MasColumnDescDef.WC_CODE));

		addColumn(new Column("team_code",MasColumnDescDef.TEAM_CODE));

		addColumn(new Column("wu_code",MasColumnDescDef.WU_CODE));

		addColumn(new Column("dev_code",MasColumnDescDef.DEV_CODE));

		addColumn(new Column("em_code",MasColumnDescDef.EM_CODE));

		// job_qty passes false as the third argument but, unlike the quantity columns below it,
		// gets no default value.
		addColumn(new Column("job_qty",MasColumnDescDef.JOB_QTY, false));

		addColumn(new Column("cmp_qty",MasColumnDescDef.CMP_QTY, false)).setDefValue(0);

		addColumn(new Column("uncmp_qty",MasColumnDescDef.UNCMP_QTY, false)).setDefValue(0);

		addColumn(new Column("iw_qty",MasColumnDescDef.IW_QTY)).setDefValue(0);

		addColumn(new Column("pw_qty",MasColumnDescDef.PW_QTY)).setDefValue(0);

		addColumn(new Column("qc_qty",MasColumnDescDef.QC_QTY)).setDefValue(0);

		addColumn(new Column("pass_qty",MasColumnDescDef.PASS_QTY, false)).setDefValue(0);

		addColumn(new Column("ng_qty",MasColumnDescDef.NG_QTY, false)).setDefValue(0);

		// The status-like columns job_dt_stat and wp_work_type start at 1 rather than 0.
		addColumn(new Column("job_dt_stat",MasColumnDescDef.JOB_DT_STAT, false)).setDefValue(1);

		// Here wp_work_type passes false as the third argument, while mas_lb_tpwp declares the
		// same column with the two-argument constructor. Both default to 1.
		addColumn(new Column("wp_work_type",MasColumnDescDef.WP_WORK_TYPE, false)).setDefValue(1);

		addColumn(new Column("out_sup_code",MasColumnDescDef.OUT_SUP_CODE));

		addColumn(new Column("out_ship_qty",MasColumnDescDef.OUT_SHIP_QTY, false)).setDefValue(0);

		addColumn(new Column("out_return_qty",MasColumnDescDef.OUT_RETURN_QTY, false)).setDefValue(0);

		addColumn(new Column("now_job_qty",MasColumnDescDef.NOW_JOB_QTY)).setDefValue(0);

		addColumn(new Column("dept_code",MasColumnDescDef.DEPT_CODE));

		addColumn(new Column("is_job_cfm",MasColumnDescDef.IS_JOB_CFM, false)).setDefValue("n");

		addColumn(new Column("job_cfm_by",MasColumnDescDef.JOB_CFM_BY));

		addColumn(new Column("job_cfm_date",MasColumnDescDef.JOB_CFM_DATE));

		// job_sdate is the only date or time column given false as the third argument; the other
		// dates and times use the two-argument form.
		addColumn(new Column("job_sdate",MasColumnDescDef.JOB_SDATE, false));

		addColumn(new Column("job_edate",MasColumnDescDef.JOB_EDATE));

		addColumn(new Column("real_stime",MasColumnDescDef.REAL_STIME));

		addColumn(new Column("real_etime",MasColumnDescDef.REAL_ETIME));

		addColumn(new Column("close_by",MasColumnDescDef.CLOSE_BY));

		addColumn(new Column("close_date",MasColumnDescDef.CLOSE_DATE));

		addColumn(new Column("close_reason",MasColumnDescDef.CLOSE_REASON));

		addColumn(new Column("wp_out_type",MasColumnDescDef.WP_OUT_TYPE)).setDefValue(1);

		addColumn(new Column("remark",MasColumnDescDef.REMARK));

		// The six columns from here to the end all use setStore(false), and none has a default.
		addColumn(new Column("job_cfm_name",MasColumnDescDef.JOB_CFM_NAME)).setStore(false);

		addColumn(new Column("out_sup_name",MasColumnDescDef.OUT_SUP_NAME)).setStore(false);

		addColumn(new Column("job_cmp_qty",MasColumnDescDef.JOB_CMP_QTY)).setStore(false);

		addColumn(new Column("can_job_qty",MasColumnDescDef.CAN_JOB_QTY)).setStore(false);

		addColumn(new Column("cur_p_qty",MasColumnDescDef.CUR_P_QTY)).setStore(false);

		addColumn(new Column("job_is_cmp_qty",MasColumnDescDef.JOB_IS_CMP_QTY)).setStore(false);

		// The primary key leads with mo_job_dt_code and then org_code. The three secondary indexes
		// each cover a single column that is not in the key.
		addIndex(new Index("pk_mas_mo_job_dt", IndexType.PRIMARY_KEY, "mo_job_dt_code", "org_code" ));
		addIndex(new Index("ix_mas_mo_job_dt_1", IndexType.NON_UNIQUE, "mo_tpwp_id" ));
		addIndex(new Index("ix_mas_mo_job_dt_2", IndexType.NON_UNIQUE, "wp_code" ));
		addIndex(new Index("ix_mas_mo_job_dt_3", IndexType.NON_UNIQUE, "mo_job_code" ));

	}
}
