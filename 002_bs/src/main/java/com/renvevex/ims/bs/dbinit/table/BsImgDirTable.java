/*
 * Declares the bs_img_dir table for system code bs, keyed by dir_code. Through parent_dir_code, a
 * directory row can name another directory code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 图片目录表
 */
@DbMetaData
public class BsImgDirTable extends Table {

	public BsImgDirTable() {
		super("bs_img_dir", "图片目录表");
		super.setSystemCode("bs");
		
		addColumn(new Column("dir_code", BsColumnDescDef.DIR_CODE, false));
		addColumn(new Column("dir_name", BsColumnDescDef.DIR_NAME, false));
		addColumn(new Column("parent_dir_code", BsColumnDescDef.PARENT_DIR_CODE));
		// Only parent_dir_name is flagged with setStore(false); parent_dir_code above is not.
		addColumn(new Column("parent_dir_name", BsColumnDescDef.PARENT_DIR_NAME)).setStore(false);
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		
		addIndex(new Index("pk_bs_img_dir", IndexType.PRIMARY_KEY, new String[]{"dir_code"}));

	}
}
