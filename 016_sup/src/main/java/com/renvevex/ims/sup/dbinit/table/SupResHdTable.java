/*
 * Declares the sup_res_hd table for the framework's schema setup, using the same constructor
 * pattern as the other Table subclasses. It adds the columns one by one, defaults the audit flag
 * and keys the table on reservation code plus organisation.
 */
package com.renvevex.ims.sup.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.sup.util.SupColumnDescDef;

@DbMetaData
public class SupResHdTable extends Table{
	public SupResHdTable(){
		// The physical name is sup_res_hd, and the Chinese text is its display description.
		super("sup_res_hd","供应商发货预约表");
		setSystemCode("sup");
		addColumn(new Column("org_code", SupColumnDescDef.ORG_CODE, false));
		addColumn(new Column("res_code", SupColumnDescDef.RES_CODE, false));
		addColumn(new Column("sup_code", SupColumnDescDef.SUP_CODE, false));
		addColumn(new Column("asn_code", SupColumnDescDef.ASN_CODE, false));
		addColumn(new Column("dn_loc_code", SupColumnDescDef.DN_LOC_CODE, false));
		// res_btime, res_etime and res_times are all built with false. audit_user and audit_date
		// are not, so they can be left empty until an audit happens.
		addColumn(new Column("res_btime", SupColumnDescDef.RES_BTIME, false));
		addColumn(new Column("res_etime", SupColumnDescDef.RES_ETIME, false));
		addColumn(new Column("res_times", SupColumnDescDef.RES_TIMES, false));
		// Audit starts at "n" for new rows, matching the "n" default used for is_outs in the
		// purchase order detail table.
		addColumn(new Column("is_audit", SupColumnDescDef.IS_AUDIT, false)).setDefValue("n");
		addColumn(new Column("audit_user", SupColumnDescDef.AUDIT_USER));
		addColumn(new Column("audit_date", SupColumnDescDef.AUDIT_DATE));
		addColumn(new Column("remark", SupColumnDescDef.REMARK));
		// res_code is unique only within an organisation, because org_code is part of the key.
		addIndex(new Index("pk_sup_res_hd", IndexType.PRIMARY_KEY, new String[]{"res_code", "org_code"}));
	}
}
