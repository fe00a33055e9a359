package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * SPC-计量型控制图
 *
 *
 */
@DbMetaData
public class BsSpcCmtaTable extends Table {

	public BsSpcCmtaTable() {
		super("bs_spc_cmta", "计量型控制图表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("cmta_code", BsColumnDescDef.CMTA_CODE, false));
		this.addColumn(new Column("smta_code", BsColumnDescDef.SMTA_CODE, false));
		this.addColumn(new Column("cc_type", BsColumnDescDef.CC_TYPE, false)).setDefValue(0);
		// These three columns and the six std_x_/std_r_ columns below use the two-argument Column
		// form and get no default, unlike the columns built with a false third argument around
		// them.
		this.addColumn(new Column("std_usl", BsColumnDescDef.STD_USL));
		this.addColumn(new Column("std_sl", BsColumnDescDef.STD_SL));
		this.addColumn(new Column("std_lsl", BsColumnDescDef.STD_LSL));
		// is_std_ctl takes the string default "n", the same "y"/"n" string style used by is_mj and
		// is_valid in the other tables.
		this.addColumn(new Column("is_std_ctl", BsColumnDescDef.IS_STD_CTL, false)).setDefValue("n");
		this.addColumn(new Column("std_x_ucl", BsColumnDescDef.STD_X_UCL));
		this.addColumn(new Column("std_x_cl", BsColumnDescDef.STD_X_CL));
		this.addColumn(new Column("std_x_lcl", BsColumnDescDef.STD_X_LCL));
		this.addColumn(new Column("std_r_ucl", BsColumnDescDef.STD_R_UCL));
		this.addColumn(new Column("std_r_cl", BsColumnDescDef.STD_R_CL));
		this.addColumn(new Column("std_r_lcl", BsColumnDescDef.STD_R_LCL));
		// The seven spc_* figures default to BigDecimal.ZERO rather than the integer 0 used for
		// spc_grade and spc_result; keep each default's type if it is changed.
		this.addColumn(new Column("spc_sigma", BsColumnDescDef.SPC_SIGMA, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("spc_ppm", BsColumnDescDef.SPC_PPM, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("spc_ppk", BsColumnDescDef.SPC_PPK, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("spc_pp", BsColumnDescDef.SPC_PP, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("spc_ca", BsColumnDescDef.SPC_CA, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("spc_cp", BsColumnDescDef.SPC_CP, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("spc_cpk", BsColumnDescDef.SPC_CPK, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("spc_grade", BsColumnDescDef.SPC_GRADE, false)).setDefValue(0);
		this.addColumn(new Column("spc_result", BsColumnDescDef.SPC_RESULT, false)).setDefValue(0);
		this.addColumn(new Column("cmta_stat", BsColumnDescDef.CMTA_STAT, false)).setDefValue(0);
		this.addColumn(new Column("audit_by", BsColumnDescDef.AUDIT_BY));
		this.addColumn(new Column("audit_date", BsColumnDescDef.AUDIT_DATE));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// cmta_code must be unique within each org_code, the same key shape as bs_spc_ccnt.
		this.addIndex(new Index("pk_bs_spc_cmta", IndexType.PRIMARY_KEY, new String[] { "cmta_code", "org_code" }));
		// Non-unique so several rows may share an smta_code.
		this.addIndex(new Index("ix_bs_spc_cmta_1", IndexType.NON_UNIQUE, new String[] { "smta_code" }));
	}

}
