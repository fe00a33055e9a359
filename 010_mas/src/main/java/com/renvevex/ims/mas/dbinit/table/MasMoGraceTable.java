/*
 * Defines the mas_mo_grace table in its constructor. It sets the name, description and "mas"
 * system code, then adds seven columns, none of which has a default value.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 宽限期表
 * @table_define
 */
@DbMetaData
@SuppressWarnings({ "unused" })
public class MasMoGraceTable extends Table
{
	public MasMoGraceTable()
	{
		super("mas_mo_grace","宽限期表" );
		setSystemCode("mas");

		addColumn(new Column("org_code",MasColumnDescDef.ORG_CODE, false));

		addColumn(new Column("mo_code",MasColumnDescDef.MO_CODE, false));

		addColumn(new Column("grace_sdate",MasColumnDescDef.GRACE_SDATE, false));

		addColumn(new Column("grace_days",MasColumnDescDef.GRACE_DAYS, false));

		addColumn(new Column("grace_edate",MasColumnDescDef.GRACE_EDATE, false));

		addColumn(new Column("grace_reson",MasColumnDescDef.GRACE_RESON));

		addColumn(new Column("remark",MasColumnDescDef.REMARK));

		// The primary key on mo_code and org_code is this table's only index. It allows at most
		// one row per pair, and mo_code is the leading column.
		addIndex(new Index("pk_mas_mo_grace", IndexType.PRIMARY_KEY, "mo_code", "org_code" ));

	}
}
