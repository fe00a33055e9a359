/*
 * Declares eam_mtool_mt_pj, the items of a tooling maintenance configuration. Each row sits under
 * an eam_mtool_mt_hd header through mmd_code, uk_cyc_type and org_code. It adds one item,
 * identified by pj_code, with its name, type, method, optional standard and a BigDecimal sts.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class EamMtoolMtPjTable extends Table {
	public EamMtoolMtPjTable(){
		super("eam_mtool_mt_pj", "工装保养配置明细表");
		this.setSystemCode("eam");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("mmd_code", BsColumnDescDef.MMD_CODE, false));
		// uk_cyc_type gets no setDefValue here, unlike the header, where it defaults to 1.
		addColumn(new Column("uk_cyc_type", EamColumnDescDef.UK_CYC_TYPE, false));
	 	addColumn(new Column("pj_code", EamColumnDescDef.PJ_CODE, false));
	 	addColumn(new Column("pj_name", EamColumnDescDef.PJ_NAME, false));
	 	// mtool_pj_type starts at 0, uk_mtd at 1 and sts at BigDecimal.ZERO; uk_std has neither a
	 	// default nor the false argument.
	 	addColumn(new Column("mtool_pj_type", EamColumnDescDef.MTOOL_PJ_TYPE, false)).setDefValue(0);
	 	addColumn(new Column("uk_mtd", EamColumnDescDef.UK_MTD, false)).setDefValue(1);
	 	addColumn(new Column("uk_std", EamColumnDescDef.UK_STD));
	 	addColumn(new Column("sts", EamColumnDescDef.STS, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// The key adds pj_code to the header key, so an item code appears once per configuration;
		// the separate pj_code index covers lookups across configurations.
		addIndex(new Index("pk_eam_mtool_mt_pj", IndexType.PRIMARY_KEY, new String[]{"mmd_code", "uk_cyc_type", "pj_code", "org_code"}));
	 	addIndex(new Index("ix_eam_mtool_mt_pj_1", IndexType.NON_UNIQUE, new String[]{"pj_code"}));	}
}
