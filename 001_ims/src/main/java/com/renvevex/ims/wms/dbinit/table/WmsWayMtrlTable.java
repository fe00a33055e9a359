/*
 * Declares wms_way_mtrl with thirteen columns keyed by a single way_id, plus one index on
 * mtrl_code. The constructor sets system code wms before adding them.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

/**
 * 在途物料
 *
 */
@DbMetaData
public class WmsWayMtrlTable extends Table{

	public WmsWayMtrlTable() {//WAY_ID ORG_CODE MTRL_CODE M_QTY IS_RO_RCV PDH_DATE SUP_CODE CUST_CODE ASN ASN_SEQ PO_CODE PO_SEQ REMARK 
		super("wms_way_mtrl","在途物料表");
		this.setSystemCode("wms");
		
		this.addColumn(new Column("way_id",WmsColumnDescDef.WAY_ID,false));
		this.addColumn(new Column("org_code",WmsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("mtrl_code",WmsColumnDescDef.MTRL_CODE,false));
		// m_qty defaults to BigDecimal.ZERO and is_ro_rcv to the string n, following the n and y
		// flag values used in wms_ts_sch.
		this.addColumn(new Column("m_qty",WmsColumnDescDef.M_QTY,false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("is_ro_rcv",WmsColumnDescDef.IS_RO_RCV,false)).setDefValue("n");
		this.addColumn(new Column("pdh_date",WmsColumnDescDef.PDH_DATA,false));
		// sup_code, cust_code and the asn and po code and seq pairs are added with the
		// two-argument constructor, like remark.
		this.addColumn(new Column("sup_code",WmsColumnDescDef.SUP_CODE));
		this.addColumn(new Column("cust_code",WmsColumnDescDef.CUST_CODE));
		this.addColumn(new Column("asn",WmsColumnDescDef.ASN));
		this.addColumn(new Column("asn_seq",WmsColumnDescDef.ASN_SEQ));
		this.addColumn(new Column("po_code",WmsColumnDescDef.PO_CODE));
		this.addColumn(new Column("po_seq",WmsColumnDescDef.PO_SEQ));
		this.addColumn(new Column("remark",WmsColumnDescDef.REMARK));
		
		// org_code and mtrl_code are outside the key, so one mtrl_code can have many rows, told
		// apart only by way_id, and the index below serves lookups by mtrl_code.
		this.addIndex(new Index("pk_wms_way_mtrl",IndexType.PRIMARY_KEY,new String[] {"way_id"}));
		this.addIndex(new Index("ix_wms_way_mtrl_1",IndexType.NON_UNIQUE,new String[] {"mtrl_code"}));
		
	}

}
