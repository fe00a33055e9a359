/*
 * Declares the bs_file_dir table for system code "bs", keyed by dir_code alone.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsFileDirTable extends Table {

	public BsFileDirTable() {

		super("bs_file_dir", "文件目录表");

		setSystemCode("bs");

		// Unlike most tables here there is no org_code column, so dir_code is unique across the
		// whole table.
		addColumn(new Column("dir_code", BsColumnDescDef.DIR_CODE, false));
        addColumn(new Column("dir_name", BsColumnDescDef.DIR_NAME, false));
        // parent_dir_code uses the two-argument form and has no default.
        addColumn(new Column("parent_dir_code", BsColumnDescDef.PARENT_DIR_CODE));
        addColumn(new Column("is_preset", BsColumnDescDef.IS_PRESET, false)).setDefValue("n");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));


		// The key holds only dir_code.
		addIndex(new Index("pk_bs_file_dir", IndexType.PRIMARY_KEY, new String[]{"dir_code"}));
	}

}
