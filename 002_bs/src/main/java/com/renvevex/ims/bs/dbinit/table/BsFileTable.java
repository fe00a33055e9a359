/*
 * Declares the bs_file table for system code "bs", keyed by file_code alone.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsFileTable extends Table {

	public BsFileTable() {

		super("bs_file", "文件表");

		setSystemCode("bs");

		addColumn(new Column("file_code", BsColumnDescDef.FILE_CODE, false));
        addColumn(new Column("file_name", BsColumnDescDef.FILE_NAME, false));
        // dir_code uses the two-argument form, unlike file_code and file_name.
        addColumn(new Column("dir_code", BsColumnDescDef.DIR_CODE));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));


		// With no org_code in the key, each file_code may appear only once in the table.
		addIndex(new Index("pk_bs_file", IndexType.PRIMARY_KEY, new String[]{"file_code"}));
	}

}
