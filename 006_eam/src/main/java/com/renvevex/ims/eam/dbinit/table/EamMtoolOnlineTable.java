/*
 * Declares eam_mtool_online, the tool online table (工装上线表). Each row records one tool per
 * organisation, with an optional station wp_code and device dev_code.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class EamMtoolOnlineTable extends Table {
	public EamMtoolOnlineTable(){
		super("eam_mtool_online", "工装上线表");
		this.setSystemCode("eam");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("mtool_code", BsColumnDescDef.MTOOL_CODE, false));
		addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE));
		addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// With mtool_code and org_code as the key, a tool has at most one row per organisation;
		// wp_code is indexed for lookups by station.
		addIndex(new Index("pk_eam_mtool_online", IndexType.PRIMARY_KEY, new String[]{"mtool_code", "org_code"}));
		addIndex(new Index("ix_eam_mtool_online_1", IndexType.NON_UNIQUE, new String[]{"wp_code"}));	
	}
}
