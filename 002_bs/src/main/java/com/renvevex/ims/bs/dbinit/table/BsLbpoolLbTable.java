/*
 * Declares table bs_lbpool_lb, described as the number pool detail table, under system code bs.
 * Each row is one label code belonging to a pool, with assignment state and the user, date,
 * organisation and mo_code recorded for it.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsLbpoolLbTable extends Table {

	public BsLbpoolLbTable() {
		super("bs_lbpool_lb", "号码池明细表");
		setSystemCode("bs");
		
        this.addColumn((new Column("lb_code", BsColumnDescDef.LB_CODE, false)));
        this.addColumn((new Column("lbpool_code", BsColumnDescDef.LBPOOL_CODE, false)));
        // is_assigned defaults to n; assigned_user and assigned_date use the two-argument form and
        // are left unset by default.
        this.addColumn((new Column("is_assigned", BsColumnDescDef.IS_ASSIGNED, false))).setDefValue("n");
        this.addColumn((new Column("assigned_user", BsColumnDescDef.ASSIGNED_USER)));
        this.addColumn((new Column("assigned_date", BsColumnDescDef.ASSIGNED_DATE)));
        this.addColumn((new Column("org_code", BsColumnDescDef.ORG_CODE)));
        this.addColumn((new Column("mo_code", BsColumnDescDef.MO_CODE)));
        this.addColumn((new Column("remark", BsColumnDescDef.REMARK)));
        // mac_start and mac_end are the two columns here marked setStore(false).
        this.addColumn((new Column("mac_start", BsColumnDescDef.MAC_START))).setStore(false);
        this.addColumn((new Column("mac_end", BsColumnDescDef.MAC_END))).setStore(false);
        // lb_code alone is the key, so a label code belongs to a single pool; the non-unique index
        // on lbpool_code serves lookups of all codes in one pool.
        this.addIndex((new Index("pk_bs_lbpool_lb", IndexType.PRIMARY_KEY, new String[] { "lb_code" })));
        this.addIndex((new Index("ix_bs_lbpool_lb_1", IndexType.NON_UNIQUE, new String[] { "lbpool_code" })));
        // The updated_date column indexed here is not added by this constructor.
        this.addIndex((new Index("ix_bs_lbpool_lb_fixed", IndexType.NON_UNIQUE, new String[] { "updated_date" })));
	}

}
