/*
 * Declares bs_wp_devmd, which links wp_code values to dmd_code values per org_code. Under the
 * composite key, one wp_code can list many dmd_code values and one dmd_code can sit under many
 * wp_code values, but each pair appears only once per org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 工序设备型号表
 */
@DbMetaData
public class BsWpDevmdTable extends Table {
	/**
	 * 构造函数
	 */
	public BsWpDevmdTable() {
		super("bs_wp_devmd", "工序设备型号表");
		setSystemCode("bs");

		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
		addColumn(new Column("dmd_code", BsColumnDescDef.DMD_CODE, false));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
				
//		INDEX pk_bs_wp_devmd			(WP_CODE, DMD_CODE, ORG_CODE)
		addIndex(new Index("pk_bs_wp_devmd", IndexType.PRIMARY_KEY, new String[] { "wp_code", "dmd_code", "org_code" }));
	}
}
