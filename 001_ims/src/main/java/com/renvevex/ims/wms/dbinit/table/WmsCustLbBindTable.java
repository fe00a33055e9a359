/*
 * Declares wms_cust_lb_bind, which links a customer label code to an LPN, with an optional mo_code
 * and bind and unbind by/date columns. Rows are identified by a single custlbbind_id. The table is
 * partitioned on created_date by month. Four single-column non-unique indexes support lookups by
 * the other identifiers.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * <p>客户标签绑定表</p>
 * 
 */
@DbMetaData
public class WmsCustLbBindTable extends Table {
	
	public WmsCustLbBindTable() {
		super("wms_cust_lb_bind", "客户标签绑定表");
		setSystemCode("wms");
		addColumn(new Column("custlbbind_id", WmsColumnDescDef.CUSTLBBIND_ID, false));
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID, false));
		addColumn(new Column("lpn", WmsColumnDescDef.LPN, false));
		addColumn(new Column("cust_lb_code", WmsColumnDescDef.CUST_LB_CODE, false));
		addColumn(new Column("mo_code", WmsColumnDescDef.MO_CODE));
		// is_bind gets no default here, unlike the "n"-defaulted flag columns in the other tables.
		addColumn(new Column("is_bind", WmsColumnDescDef.IS_BIND, false));
		addColumn(new Column("bind_by", WmsColumnDescDef.BIND_BY));
		addColumn(new Column("bind_date", WmsColumnDescDef.BIND_DATE));
		addColumn(new Column("unbind_by", WmsColumnDescDef.UNBIND_BY));
		addColumn(new Column("unbind_date", WmsColumnDescDef.UNBIND_DATE));
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		
		// These three calls set the partition: created_date is the partition column, MONTH is the
		// cycle type, and 6 is passed as the cycle value.
		setPartitionColumnCode("created_date");
		setPartitionCycleType(PartitionCycleType.MONTH);
		setCycleValue(6);
		
		// The key is custlbbind_id alone, so the same lpn_id, lpn or cust_lb_code may appear in
		// many rows.
		addIndex(new Index("pk_wms_cust_lb_bind", IndexType.PRIMARY_KEY, new String[]{"custlbbind_id"}));
		
		// This index and the next three each cover one column, so lookups by LPN id, LPN text,
		// label code or mo_code each have their own index.
		addIndex(new Index("ix_wms_cust_lb_bind_1", IndexType.NON_UNIQUE, new String[]{"lpn_id"}));
		addIndex(new Index("ix_wms_cust_lb_bind_2", IndexType.NON_UNIQUE, new String[]{"lpn"}));
		addIndex(new Index("ix_wms_cust_lb_bind_3", IndexType.NON_UNIQUE, new String[]{"cust_lb_code"}));
		addIndex(new Index("ix_wms_cust_lb_bind_4", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
		
	}
}
