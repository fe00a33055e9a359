/*
 * Defines the bs_phase_mas table, which adds a phase_resource value to a phase_code within an
 * org_code. The primary key on phase_code then org_code allows one such row per phase and
 * organisation.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/** 
 * 工艺段机加属性表
 */
@DbMetaData
public class BsPhaseMasTable extends Table {

	public BsPhaseMasTable() {
		super("bs_phase_mas", "工艺段机加属性表");
		setSystemCode("bs");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("phase_code", BsColumnDescDef.PHASE_CODE, false));
		// phase_resource defaults to 2.
		addColumn(new Column("phase_resource", BsColumnDescDef.PHASE_RESOURCE, false)).setDefValue(2);

		// 主键
		addIndex(new Index("pk_bs_phase_mas", IndexType.PRIMARY_KEY, new String[]{"phase_code", "org_code"}));
	}

}
