/*
 * Declares the two-column bs_fixtp_layer_pcb table for system code "bs", keyed by both of its
 * columns.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsFixtpLayerPcbTable extends Table {

	public BsFixtpLayerPcbTable() {

		super("bs_fixtp_layer_pcb", "产品指定工艺路线层别明细表");

		setSystemCode("bs");

		addColumn(new Column("prod_fixtp_code", BsColumnDescDef.PROD_FIXTP_CODE, false));
        addColumn(new Column("prod_layer", BsColumnDescDef.PROD_LAYER, false));


		// Both columns form the key, so a prod_fixtp_code may list many prod_layer values but each
		// pair only once.
		addIndex(new Index("pk_bs_fixtp_layer_pcb", IndexType.PRIMARY_KEY, new String[]{"prod_fixtp_code", "prod_layer"}));
	}

}
