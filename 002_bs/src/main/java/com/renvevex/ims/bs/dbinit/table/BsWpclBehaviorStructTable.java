/*
 * Declares the bs_wpcl_behavior_struct table for the "bs" system: twelve columns, one of them
 * marked setStore(false), and a five-column primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 行为结构表
 * 
 */
@DbMetaData
public class BsWpclBehaviorStructTable extends Table {

	public BsWpclBehaviorStructTable() {
		super("bs_wpcl_behavior_struct","行为结构表");
		setSystemCode("bs");
		
		//表字段
		addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
		addColumn(new Column("behavior_code",BsColumnDescDef.BEHAVIOR_CODE,false));
		addColumn(new Column("behavior_seq",BsColumnDescDef.BEHAVIOR_SEQ,false));
		// pre_behavior_seq and line_type are both in the primary key, so one behavior_seq can link
		// to several predecessors. The same predecessor pair can repeat only with a different
		// line_type, e.g. (B1, 3, 2, line_type 1) and (B1, 3, 2, line_type 2).
		addColumn(new Column("pre_behavior_seq",BsColumnDescDef.PRE_BEHAVIOR_SEQ,false));
		addColumn(new Column("line_type",BsColumnDescDef.LINE_TYPE,false)).setDefValue(1);
		addColumn(new Column("step_code",BsColumnDescDef.STEP_CODE,false));
		addColumn(new Column("is_step_loop",BsColumnDescDef.IS_STEP_LOOP,false)).setDefValue("n");
		addColumn(new Column("pre_step_code",BsColumnDescDef.PRE_STEP_CODE,false));
		// pre_step_name is the only column here marked setStore(false), and it is not part of the
		// index.
		addColumn(new Column("pre_step_name",BsColumnDescDef.PRE_STEP_NAME)).setStore(false);
		addColumn(new Column("is_pre_step_loop",BsColumnDescDef.IS_PRE_STEP_LOOP,false)).setDefValue("n");
		addColumn(new Column("jump_rule",BsColumnDescDef.JUMP_RULE));
		addColumn(new Column("remark",BsColumnDescDef.REMARK));
		
		//表索引
		addIndex(new Index("pk_bs_wpcl_behavior_struct",IndexType.PRIMARY_KEY,new String[]{"behavior_code", "behavior_seq", "pre_behavior_seq", "line_type", "org_code"}));
	}
}
