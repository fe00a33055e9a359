/*
 * Declares the bs_img table for system code bs. Each row is keyed by img_code and has a required
 * name, an optional dir_code with the same name and description as the key of bs_img_dir, and a
 * remark.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 图片表
 */
@DbMetaData
public class BsImgTable extends Table {

	public BsImgTable() {
		super("bs_img", "图片表");
		super.setSystemCode("bs");
		
		addColumn(new Column("img_code", BsColumnDescDef.IMG_CODE, false));
		addColumn(new Column("img_name", BsColumnDescDef.IMG_NAME, false));
		// dir_code has no false third argument and no index of its own.
		addColumn(new Column("dir_code", BsColumnDescDef.DIR_CODE));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		
		addIndex(new Index("pk_bs_img", IndexType.PRIMARY_KEY, new String[]{"img_code"}));

	}
}
