/*
 * Declares eam_mtool_us, the tool usage record table. Each row carries its own mtool_us_id and
 * records a tool, an optional station and device, and a usage status built with the false
 * argument.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class EamMtoolUsTable extends Table {
	public EamMtoolUsTable() {
		super("eam_mtool_us", "工装使用记录表");
		this.setSystemCode("eam");
		addColumn(new Column("mtool_us_id", EamColumnDescDef.MTOOL_US_ID, false));
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("mtool_code", BsColumnDescDef.MTOOL_CODE, false));
		addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE));
		addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE));
		addColumn(new Column("mtool_us_stat", EamColumnDescDef.MTOOL_US_STAT, false));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// Unlike every other table in this package listing, the key is the single column
		// mtool_us_id with no org_code, so one tool can have many usage rows. mtool_code is
		// indexed to fetch those rows per tool.
		addIndex(new Index("pk_eam_mtool_us", IndexType.PRIMARY_KEY, new String[]{"mtool_us_id"}));
		addIndex(new Index("ix_eam_mtool_us_1", IndexType.NON_UNIQUE, new String[]{"mtool_code"}));
		// This index is on updated_date, a column not added in this constructor, and serves
		// ordering or filtering of usage rows by that value.
		addIndex(new Index("ix_eam_mtool_us_fixed", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
	}
}
