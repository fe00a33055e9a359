/*
 * Registers the BOM import spreadsheet as file 0002 in directory 002, the import-template
 * directory from BsFileDirDml, pointing at a resource path under dbinit/resource/other.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsFileDml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class BsFileDml extends BaseBsFileDml {

	public static final String BOM_IMPORT_TEMPLATE_CODE = "0002";
	
	public BsFileDml() {
		add(BOM_IMPORT_TEMPLATE_CODE, "BOM导入模板.xls", "002", "com/renvevex/ims/bs/dbinit/resource/other/BOM导入模板.xls");
	}
}
