/*
 * Declares eam_rp_att, the repair attachment table, keyed on rp_code, att_type and org_code. With
 * att_type in the key, a repair code holds at most one row per attachment type in an organisation.
 * remark is the only column built without the false argument.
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
public class EamRpAttTable extends Table {
	public EamRpAttTable(){
		super("eam_rp_att", "维修附件表");
		this.setSystemCode("eam");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("rp_code", EamColumnDescDef.RP_CODE, false));
		addColumn(new Column("att_type", EamColumnDescDef.ATT_TYPE, false));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		addIndex(new Index("pk_eam_rp_att", IndexType.PRIMARY_KEY, new String[]{"rp_code", "att_type", "org_code"}));
	}
}
