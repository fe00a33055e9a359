/*
 * Defines the mas_mo_job table in its constructor. It sets the name, description and "mas" system
 * code, then adds eleven columns and two indexes. The primary key is mo_job_code with org_code.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 派工单主表
 * @table_define
 */
@DbMetaData
@SuppressWarnings({ "unused" })
public class MasMoJobTable extends Table
{
	public MasMoJobTable()
	{
		super("mas_mo_job","派工单主表" );
		setSystemCode("mas");

		addColumn(new Column("org_code",MasColumnDescDef.ORG_CODE, false));

		addColumn(new Column("mo_job_code",MasColumnDescDef.MO_JOB_CODE, false));

		addColumn(new Column("mo_code",MasColumnDescDef.MO_CODE, false));

		// The type column and both status columns start at 1 when no value is given.
		addColumn(new Column("mo_job_type",MasColumnDescDef.MO_JOB_TYPE, false)).setDefValue(1);

		addColumn(new Column("mo_job_stat",MasColumnDescDef.MO_JOB_STAT, false)).setDefValue(1);

		addColumn(new Column("job_audit_stat",MasColumnDescDef.JOB_AUDIT_STAT, false)).setDefValue(1);

		addColumn(new Column("real_stime",MasColumnDescDef.REAL_STIME));

		addColumn(new Column("real_etime",MasColumnDescDef.REAL_ETIME));

		// audit_by and audit_date use the two-argument constructor and have no defaults.
		addColumn(new Column("audit_by",MasColumnDescDef.AUDIT_BY));

		addColumn(new Column("audit_date",MasColumnDescDef.AUDIT_DATE));

		addColumn(new Column("remark",MasColumnDescDef.REMARK));

		addIndex(new Index("pk_mas_mo_job", IndexType.PRIMARY_KEY, "mo_job_code", "org_code" ));
		// mo_code is not in the primary key, so it gets its own non-unique index.
		addIndex(new Index("ix_mas_mo_job_1", IndexType.NON_UNIQUE, "mo_code" ));

	}
}
