/*
 * Declares the bs_fixtp_mas table for system code "bs", keyed by prod_fixtp_code alone even though
 * it also holds org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsFixtpMasTable extends Table {

	public BsFixtpMasTable() {

		super("bs_fixtp_mas", "产品指定工艺路线机加属性表");

		setSystemCode("bs");

		addColumn(new Column("prod_fixtp_code", BsColumnDescDef.PROD_FIXTP_CODE, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("prod_fixtp_ver", BsColumnDescDef.PROD_FIXTP_VER, false));
        // auto_in passes false and defaults to "n"; autoin_store_code after it uses the
        // two-argument form with no default.
        addColumn(new Column("auto_in", BsColumnDescDef.AUTO_IN, false)).setDefValue("n");
        addColumn(new Column("autoin_store_code", BsColumnDescDef.AUTOIN_STORE_CODE));
        // std_time defaults to BigDecimal.ZERO rather than an int 0.
        addColumn(new Column("std_time", BsColumnDescDef.STD_TIME, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("wc_code", BsColumnDescDef.WC_CODE));
        addColumn(new Column("team_code", BsColumnDescDef.TEAM_CODE));


	    // org_code and prod_fixtp_ver are not in the key, so one prod_fixtp_code has at most one
	    // row.
	    addIndex(new Index("pk_bs_fixtp_mas", IndexType.PRIMARY_KEY, new String[]{"prod_fixtp_code"}));
	}

}
