/*
 * Declares bs_rc_pass with nine columns and a composite key of rc_code, seq and org_code. Each
 * rc_code in an org therefore holds numbered rows: (R1, 1, ORG) and (R1, 2, ORG) may coexist, but
 * a second (R1, 1, ORG) collides.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
* 类型名称	: 红牌放行表
* 表 名	: bs_rc_pass
*/
@DbMetaData
public class BsRcPassTable extends Table{
	
	public BsRcPassTable() {
		super("bs_rc_pass","红牌放行表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("rc_code", BsColumnDescDef.RC_CODE,false));
		this.addColumn(new Column("seq", BsColumnDescDef.SEQ,false));
		// Unlike bs_rc_lpn, mn_inc here is built with true and has no default; lpn_id, lpn, lotno
		// and wp_code also pass true.
		this.addColumn(new Column("lpn_id", BsColumnDescDef.LPN_ID,true));
		this.addColumn(new Column("lpn", BsColumnDescDef.LPN,true));
		this.addColumn(new Column("mn_inc", BsColumnDescDef.MN_INC,true));
		this.addColumn(new Column("lotno", BsColumnDescDef.LOTNO,true));
		this.addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE,true));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// The key columns run rc_code, seq, org_code in that order; each NON_UNIQUE index that
		// follows covers one column, and lotno and remark get no index.
		this.addIndex(new Index("pk_bs_rc_pass",IndexType.PRIMARY_KEY,new String[]{"rc_code","seq","org_code"}));
		this.addIndex(new Index("ix_bs_rc_pass_1",IndexType.NON_UNIQUE,new String[]{"rc_code"}));
		this.addIndex(new Index("ix_bs_rc_pass_2",IndexType.NON_UNIQUE,new String[]{"lpn"}));
		this.addIndex(new Index("ix_bs_rc_pass_3",IndexType.NON_UNIQUE,new String[]{"mn_inc"}));
		this.addIndex(new Index("ix_bs_rc_pass_4",IndexType.NON_UNIQUE,new String[]{"wp_code"}));
		this.addIndex(new Index("ix_bs_rc_pass_5",IndexType.NON_UNIQUE,new String[]{"lpn_id"}));
	}
}
