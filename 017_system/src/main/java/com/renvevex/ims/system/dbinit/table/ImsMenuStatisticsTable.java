/*
 * Declares the ims_menu_statistics table, which keeps one access_count row for each menu_code and
 * user_code pair under a composite primary key.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/** 
 * 系统菜单使用统计表定义
 */

@DbMetaData
public class ImsMenuStatisticsTable extends Table {

	public ImsMenuStatisticsTable() {
		super("ims_menu_statistics", "\u7cfb\u7edf\u83dc\u5355\u4f7f\u7528\u7edf\u8ba1\u8868");
		this.setSystemCode("system");
		this.addColumn(new Column("menu_code", CoreColumnDescDef.MENU_CODE, false));
		this.addColumn(new Column("user_code", CoreColumnDescDef.USER_CODE, false));
		// access_count passes false as its third argument but is given no default value.
		this.addColumn(new Column("access_count", CoreColumnDescDef.ACCESS_COUNT, false));
		// last_access_time carries setStore(false), the same call that is applied to job_name in
		// ims_job and to menu_name in ims_menu.
		this.addColumn(new Column("last_access_time", CoreColumnDescDef.LAST_ACCESS_TIME)).setStore(false);
		this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

		this.addIndex(new Index("pk_ims_menu_statistics", IndexType.PRIMARY_KEY, new String[] { "menu_code", "user_code" }));
	}

}
