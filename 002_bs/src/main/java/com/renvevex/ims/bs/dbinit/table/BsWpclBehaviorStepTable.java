/*
 * Declares the bs_wpcl_behavior_step table for the "bs" system through the inherited Table
 * builder: eleven columns are added in order, then a three-column primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 行为步骤明细表
 * 
 */
@DbMetaData
public class BsWpclBehaviorStepTable extends Table {

	public BsWpclBehaviorStepTable() {
		super("bs_wpcl_behavior_step","行为步骤明细表");
		setSystemCode("bs");
		
		//表字段
		addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
		addColumn(new Column("behavior_code",BsColumnDescDef.BEHAVIOR_CODE,false));
		// Together with behavior_code and org_code this forms the primary key, so one behavior
		// holds at most one step row per behavior_seq within an org_code; e.g. (B1, 3, org A) and
		// (B1, 3, org B) can both exist.
		addColumn(new Column("behavior_seq",BsColumnDescDef.BEHAVIOR_SEQ,false));
		addColumn(new Column("step_code",BsColumnDescDef.STEP_CODE,false));
		// node_type defaults to numeric 1, while the loop flag below defaults to the string "n".
		addColumn(new Column("node_type",BsColumnDescDef.NODE_TYPE,false)).setDefValue(1);
		addColumn(new Column("is_step_loop",BsColumnDescDef.IS_STEP_LOOP,false)).setDefValue("n");
		addColumn(new Column("dev_data_code",BsColumnDescDef.DEV_DATA_CODE));
		addColumn(new Column("input_length",BsColumnDescDef.INPUT_LENGTH,false));
		addColumn(new Column("before_msg",BsColumnDescDef.BEFORE_MSG));
		addColumn(new Column("extend_attr",BsColumnDescDef.EXTEND_ATTR));
		addColumn(new Column("remark",BsColumnDescDef.REMARK));
		
		//表索引
		addIndex(new Index("pk_bs_wpcl_behavior_step",IndexType.PRIMARY_KEY,new String[]{"behavior_code", "behavior_seq", "org_code"}));
	}
}
