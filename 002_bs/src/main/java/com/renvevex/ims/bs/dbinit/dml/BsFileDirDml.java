/*
 * Registers two file directories through BaseBsFileDirDml.add: print templates as 001 and import
 * templates as 002, the directory code that BsFileDml uses for its BOM template.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsFileDirDml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class BsFileDirDml extends BaseBsFileDirDml {
	
	public static final String PRINT_TEMPLATE_CODE ="001";	
	public static final String IMPORT_TEMPLATE_CODE ="002";	

	public BsFileDirDml() {
		add(PRINT_TEMPLATE_CODE, "打印模板", "");
		add(IMPORT_TEMPLATE_CODE, "导入模板", "");
	}
}
