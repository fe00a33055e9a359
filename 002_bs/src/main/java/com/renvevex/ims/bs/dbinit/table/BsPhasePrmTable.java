/*
 * Defines the bs_phase_prm table of parameters held per phase. Each row is keyed by phase_code,
 * phase_prm_code and org_code together, and stores a value, a control type, a rule, class fields
 * and name and description keys. The extra non-unique index on phase_prm_code serves queries for
 * one parameter across all phases, which the primary key cannot serve because phase_code leads it.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/** 
 * 工艺段策略表
 */
@DbMetaData
public class BsPhasePrmTable extends Table {

	public BsPhasePrmTable() {
		super("bs_phase_prm", "工艺段策略表");
		setSystemCode("bs");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("phase_code", BsColumnDescDef.PHASE_CODE, false));
		addColumn(new Column("phase_prm_code", BsColumnDescDef.PHASE_PRM_CODE, false));
		addColumn(new Column("phase_prm_name_key", BsColumnDescDef.PHASE_PRM_NAME_KEY, false));
		addColumn(new Column("phase_prm_desc_key", BsColumnDescDef.PHASE_PRM_DESC_KEY));
		// Unlike bs_org_prm, this table gives product_class and prm_class no default value, and
		// is_valid below is its only column with one.
		addColumn(new Column("product_class", BsColumnDescDef.PRODUCT_CLASS, false));
		addColumn(new Column("prm_class", BsColumnDescDef.PRM_CLASS, false));
		addColumn(new Column("phase_prm_value", BsColumnDescDef.PHASE_PRM_VALUE));
		addColumn(new Column("prm_control_type", BsColumnDescDef.PRM_CONTROL_TYPE, false));
		addColumn(new Column("prm_rule", BsColumnDescDef.PRM_RULE));
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID)).setDefValue("y");
		addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// 主键
		addIndex(new Index("pk_bs_phase_prm", IndexType.PRIMARY_KEY, new String[]{"phase_code", "phase_prm_code", "org_code"}));

		// 普通索引
		addIndex(new Index("ix_bs_phase_prm_1", IndexType.NON_UNIQUE, new String[]{"phase_prm_code"}));
	}

}
