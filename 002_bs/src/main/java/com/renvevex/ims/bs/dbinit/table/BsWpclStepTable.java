/*
 * Declares bs_wpcl_step, the step table of the "bs" system, keyed on step_code alone. Several
 * columns get defaults through calls chained onto what addColumn returns. Two columns, unlike the
 * rest, are marked with setStore(false).
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * DESC: 步骤主表<br/>
 */
@DbMetaData
public class BsWpclStepTable extends Table {
	public BsWpclStepTable() {
		super("bs_wpcl_step", "步骤主表");
		setSystemCode("bs");

		this.addColumn(new Column("step_code", BsColumnDescDef.STEP_CODE, false));
		this.addColumn(new Column("step_name_key", BsColumnDescDef.STEP_NAME_KEY, false));
		// setDefValue acts on the value addColumn returns, so the default attaches to the column
		// just added; trade, clt_method and step_type take the integer defaults 1, 1 and 5.
		this.addColumn(new Column("trade", BsColumnDescDef.TRADE, false)).setDefValue(1);
		this.addColumn(new Column("before_msg_key", BsColumnDescDef.BEFORE_MSG_KEY));
		this.addColumn(new Column("clt_method", BsColumnDescDef.CLT_METHOD, false)).setDefValue(1);
		this.addColumn(new Column("step_type", BsColumnDescDef.STEP_TYPE, false)).setDefValue(5);
		this.addColumn(new Column("step_desc", BsColumnDescDef.STEP_DESC));
		// Flag columns default to the strings "n" and "y" rather than booleans, so code reading
		// them should compare against those letters.
		this.addColumn(new Column("is_preset", BsColumnDescDef.IS_PRESET, false)).setDefValue("n");
		this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// step_name and before_msg_value are the only columns here given setStore(false); each
		// sits beside a stored key column, step_name_key and before_msg_key.
		this.addColumn(new Column("step_name", BsColumnDescDef.STEP_NAME)).setStore(false);
		this.addColumn(new Column("before_msg_value", BsColumnDescDef.BEFORE_MSG_VALUE)).setStore(false);

		// 索引
		this.addIndex(new Index("pk_bs_wpcl_step", IndexType.PRIMARY_KEY, new String[]{"step_code"}));

	}
}
