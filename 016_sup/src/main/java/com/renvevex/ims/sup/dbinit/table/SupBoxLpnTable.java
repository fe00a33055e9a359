/*
 * Declares table sup_box_lpn, which pairs a box_code with an lpn, both added with the false
 * argument, alongside an org_code and an optional remark.
 */
package com.renvevex.ims.sup.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.sup.util.SupColumnDescDef;

/**
 * 供应商箱号的LPN绑定表
 */
@DbMetaData
public class SupBoxLpnTable extends Table {

	public SupBoxLpnTable() {
		super("sup_box_lpn", "供应商箱号LPN绑定表");
		setSystemCode("sup");
		this.addColumn(new Column("org_code", SupColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("box_code", SupColumnDescDef.BOX_CODE, false));
		this.addColumn(new Column("lpn", SupColumnDescDef.LPN, false));
		this.addColumn(new Column("remark", SupColumnDescDef.REMARK));
		
		
		// The key is box_code plus lpn without org_code. Each pair can therefore occur once
		// regardless of org_code, and one box_code can hold many lpn values.
		this.addIndex(new Index("pk_sup_box_lpn", IndexType.PRIMARY_KEY, "box_code", "lpn"));
	}
	
}
