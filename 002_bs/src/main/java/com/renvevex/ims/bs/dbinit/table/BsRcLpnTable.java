/*
 * Declares bs_rc_lpn with eight columns and six indexes under system code "bs". Rows are keyed by
 * rc_lpn_id alone and also carry rc_code, so one rc_code can own many rows.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
* 类型名称	: 红牌锁定表
* 表 名	: bs_rc_lpn
*/
@DbMetaData
public class BsRcLpnTable extends Table{
	
	public BsRcLpnTable() {
		super("bs_rc_lpn","红牌锁定表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("rc_code", BsColumnDescDef.RC_CODE,false));
		this.addColumn(new Column("rc_lpn_id", BsColumnDescDef.RC_LPN_ID,false));
		// lpn_id, lpn and wp_code pass true explicitly as the third Column argument, the opposite
		// of the key columns above, while remark uses the two-argument form.
		this.addColumn(new Column("lpn_id", BsColumnDescDef.LPN_ID,true));
		this.addColumn(new Column("lpn", BsColumnDescDef.LPN,true));
		// mn_inc is built with false and defaults to BigDecimal.ZERO, so a row inserted without a
		// value gets 0, and ix_bs_rc_lpn_4 then holds all such rows under that one key.
		this.addColumn(new Column("mn_inc", BsColumnDescDef.MN_INC,false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE,true));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// The key is the single column rc_lpn_id rather than rc_code plus org_code as in bs_rc;
		// the NON_UNIQUE index ix_bs_rc_lpn_1 is what lets rows be found by rc_code.
		this.addIndex(new Index("pk_bs_rc_lpn",IndexType.PRIMARY_KEY,new String[]{"rc_lpn_id"}));
		this.addIndex(new Index("ix_bs_rc_lpn_1",IndexType.NON_UNIQUE,new String[]{"rc_code"}));
		this.addIndex(new Index("ix_bs_rc_lpn_2",IndexType.NON_UNIQUE,new String[]{"lpn_id"}));
		this.addIndex(new Index("ix_bs_rc_lpn_3",IndexType.NON_UNIQUE,new String[]{"lpn"}));
		this.addIndex(new Index("ix_bs_rc_lpn_4",IndexType.NON_UNIQUE,new String[]{"mn_inc"}));
		this.addIndex(new Index("ix_bs_rc_lpn_5",IndexType.NON_UNIQUE,new String[]{"wp_code"}));
	}
}
