/*
 * Declares the metadata of table bs_cad in subsystem bs. It holds top, bottom and overall point
 * counts for each product within an organisation.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * CAD表
 */
@DbMetaData
public class BsCadTable extends Table {

	/**
	 * The primary key lists prod_code before org_code, so each product has at most one row of
	 * point counts per organisation, and both key columns are passed false unlike the count
	 * columns.
	 */
	public BsCadTable() {
		// 1.表名,2.功能描述
		super("bs_cad", "CAD表");
		// 3.子系统编码
		this.setSystemCode("bs");
		// 4.定义字段
		// 组织
		this.addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
		// 产品代码
		this.addColumn(new Column("prod_code",BsColumnDescDef.PROD_CODE,false));
		// 正面点位数量
		this.addColumn(new Column("top_pcnt",BsColumnDescDef.TOP_PCNT));
		// 反面点位数量
		this.addColumn(new Column("bot_pcnt",BsColumnDescDef.BOT_PCNT));
		// 整体点位数量
		this.addColumn(new Column("all_pcnt",BsColumnDescDef.ALL_PCNT));
		// 5.定义索引
		this.addIndex(new Index("pk_bs_cad",IndexType.PRIMARY_KEY,new String[]{"prod_code","org_code"}));
	}

}
