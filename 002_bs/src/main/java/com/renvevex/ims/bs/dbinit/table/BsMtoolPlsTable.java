/*
 * Declares bs_mtool_pls, which holds per-tool injection data such as cycle time and cavity count.
 * Unlike the model tables, it is keyed on mtool_code and org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtoolPlsTable extends Table {
	
	public BsMtoolPlsTable(){
		super("bs_mtool_pls", "工装注塑属性表");
		
		setSystemCode("bs");
		
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("mtool_code", BsColumnDescDef.MTOOL_CODE, false));
		addColumn(new Column("cycle_time", BsColumnDescDef.CYCLE_TIME, false));
		addColumn(new Column("cavity_qty", BsColumnDescDef.CAVITY_QTY, false));
		// modle_number is the only optional column here. It uses the two-argument form, the name
		// is spelled as given, and there is no remark column.
		addColumn(new Column("modle_number", BsColumnDescDef.MODLE_NUMBER));
		
		// Keying on mtool_code gives each individual tool at most one row per org_code.
		addIndex(new Index("pk_bs_mtool_pls",IndexType.PRIMARY_KEY,new String[]{"mtool_code","org_code"}));
	}
}
