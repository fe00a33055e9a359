/*
 * Defines the bs_org_prm table of parameters keyed by org_prm_code within org_code. Each row
 * stores an org_prm_value, a prm_control_type and a prm_rule, plus a name key and a description
 * key. Both keys are described by BsColumnDescDef.MESSAGE_KEY rather than by descriptions of their
 * own.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/** 
 * 组织策略表
 */
@DbMetaData
public class BsOrgPrmTable extends Table {

	public BsOrgPrmTable() {
		super("bs_org_prm", "组织策略表");
		setSystemCode("bs");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("org_prm_code", BsColumnDescDef.ORG_PRM_CODE, false));
		addColumn(new Column("org_prm_name_key", BsColumnDescDef.MESSAGE_KEY, false));
		addColumn(new Column("org_prm_desc_key", BsColumnDescDef.MESSAGE_KEY));
		// org_product_class defaults to 1 and prm_class to 0, so a row inserted with neither value
		// falls into those classes.
		addColumn(new Column("org_product_class", BsColumnDescDef.ORG_PRODUCT_CLASS, false)).setDefValue(1);
		addColumn(new Column("prm_class", BsColumnDescDef.PRM_CLASS, false)).setDefValue(0);
		addColumn(new Column("org_prm_value", BsColumnDescDef.ORG_PRM_VALUE));
		addColumn(new Column("prm_control_type", BsColumnDescDef.PRM_CONTROL_TYPE, false));
		addColumn(new Column("prm_rule", BsColumnDescDef.PRM_RULE));
		// As in bs_phase_prm, is_valid here is built without the false argument that other tables
		// pass for it, but it still defaults to "y".
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID)).setDefValue("y");
		addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// 主键
		addIndex(new Index("pk_bs_org_prm", IndexType.PRIMARY_KEY, new String[]{"org_prm_code", "org_code"}));
	}

}
