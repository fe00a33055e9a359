/*
 * Declares the header table sup_asn_hd, with one row per asn_code and org_code pair tied to a
 * sup_code and dates. The constructor adds its columns in a fixed order and chains defaults onto
 * the type and flag columns. It marks four columns with setStore(false), then finishes with the
 * primary key and a sup_code index.
 */
package com.renvevex.ims.sup.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.sup.util.SupColumnDescDef;

/**
 * 供应商发货主表
 */
@DbMetaData
public class SupAsnHdTable extends Table {

	public SupAsnHdTable() {
		super("sup_asn_hd", "供应商发货单主表");
		setSystemCode("sup");
		this.addColumn(new Column("org_code", SupColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("asn_code", SupColumnDescDef.ASN_CODE, false));
		this.addColumn(new Column("sup_code", SupColumnDescDef.SUP_CODE, false));
		this.addColumn(new Column("asn_date", SupColumnDescDef.ASN_DATE, false));
		// addColumn returns an object whose setDefValue is chained here, which gives asn_src_type
		// the integer default 0. The flag columns below get their defaults through the same
		// chaining.
		this.addColumn(new Column("asn_src_type", SupColumnDescDef.ASN_SRC_TYPE, false)).setDefValue(0);
		this.addColumn(new Column("sup_send_date", SupColumnDescDef.SUP_SEND_DATE, false));
		this.addColumn(new Column("dn_loc_code", SupColumnDescDef.DN_LOC_CODE));
		this.addColumn(new Column("send_people", SupColumnDescDef.SEND_PEOPLE));
		this.addColumn(new Column("send_phone", SupColumnDescDef.SEND_PHONE));
		this.addColumn(new Column("tc_code", SupColumnDescDef.TC_CODE));
		this.addColumn(new Column("track_docnum", SupColumnDescDef.TRACK_DOCNUM));
		this.addColumn(new Column("car_num", SupColumnDescDef.CAR_NUM));
		// is_audit and is_rec_cfm default to the string n, as does is_res. The user and date
		// columns that follow the two flags are added without the false argument and get no
		// default in this constructor.
		this.addColumn(new Column("is_audit", SupColumnDescDef.IS_AUDIT, false)).setDefValue("n");
		this.addColumn(new Column("audit_user", SupColumnDescDef.AUDIT_USER));
		this.addColumn(new Column("audit_date", SupColumnDescDef.AUDIT_DATE));
		this.addColumn(new Column("is_res", SupColumnDescDef.IS_RES, false)).setDefValue("n");
		this.addColumn(new Column("is_rec_cfm", SupColumnDescDef.IS_REC_CFM, false)).setDefValue("n");
		this.addColumn(new Column("rec_cfm_user", SupColumnDescDef.REC_CFM_USER));
		this.addColumn(new Column("ro_code", SupColumnDescDef.RO_CODE));
		this.addColumn(new Column("rec_cfm_date", SupColumnDescDef.REC_CFM_DATE));
		// audit_name and rec_cfm_name sit beside the stored user code columns but are flagged
		// setStore(false), as are sup_user and sup_created_asn_date further down.
		this.addColumn(new Column("audit_name", SupColumnDescDef.AUDIT_NAME)).setStore(false);
		this.addColumn(new Column("rec_cfm_name", SupColumnDescDef.REC_CFM_NAME)).setStore(false);
		
		this.addColumn(new Column("remark", SupColumnDescDef.REMARK));
		
		this.addColumn(new Column("sup_user", SupColumnDescDef.SUP_USER)).setStore(false);
		this.addColumn(new Column("sup_created_asn_date", SupColumnDescDef.SUP_CREATED_ASN_DATE, false)).setStore(false);
		
		// The key order puts asn_code before org_code. The box, LPN and material detail tables use
		// the same leading columns in their keys and add seq.
		this.addIndex(new Index("pk_sup_asn_hd", IndexType.PRIMARY_KEY, "asn_code", "org_code"));
		this.addIndex(new Index("ix_sup_asn_hd_1", IndexType.NON_UNIQUE, "sup_code"));
	}
	
	
}
