/*
 * Declares bs_wplan_mn_mtrl, the material line table under a plan in the "bs" system. It is keyed
 * on wplan_code, seq and org_code, with non-unique indexes on mtrl_code and main_code. Its five
 * quantity columns default to BigDecimal.ZERO, which is why java.math.BigDecimal is imported.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * DESC: 主计划物料需求表<br/>
 */
@DbMetaData
public class BsWplanMnMtrlTable extends Table {
	public BsWplanMnMtrlTable() {
		super("bs_wplan_mn_mtrl", "主计划物料需求表");
		setSystemCode("bs");

		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("wplan_code", BsColumnDescDef.WPLAN_CODE, false));
		this.addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
		// bom_side defaults to the integer 0, the same default as first_bom_side in bs_wplan.
		this.addColumn(new Column("bom_side", BsColumnDescDef.BOM_SIDE, false)).setDefValue(0);
		this.addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
		// dosage and the four qty columns below all default to BigDecimal.ZERO rather than an int
		// literal.
		this.addColumn(new Column("dosage", BsColumnDescDef.DOSAGE, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("nn_qty", BsColumnDescDef.NN_QTY, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("tn_qty", BsColumnDescDef.TN_QTY, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("nn_qty_s", BsColumnDescDef.NN_QTY_S, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("tn_qty_s", BsColumnDescDef.TN_QTY_S, false)).setDefValue(BigDecimal.ZERO);
		// is_main defaults to "y", but main_code has no default; ix_bs_wplan_mn_mtrl_2 lets rows
		// be found by main_code.
		this.addColumn(new Column("is_main", BsColumnDescDef.IS_MAIN, false)).setDefValue("y");
		this.addColumn(new Column("main_code", BsColumnDescDef.MAIN_CODE, false));
		this.addColumn(new Column("point_str", BsColumnDescDef.POINT_STR));
		this.addColumn(new Column("third_rwn", BsColumnDescDef.THIRD_RWN));
		this.addColumn(new Column("sts_trx_data", BsColumnDescDef.STS_TRX_DATA));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// bs_wplan_mn_mtrl_pcb reuses this exact key, and bs_wplan_mn_mtrl_opts extends it with
		// sub_seq, so changing the key here means changing theirs as well.
		this.addIndex(new Index("pk_bs_wplan_mn_mtrl", IndexType.PRIMARY_KEY, new String[]{"wplan_code", "seq", "org_code"}));
		this.addIndex(new Index("ix_bs_wplan_mn_mtrl_1", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
		this.addIndex(new Index("ix_bs_wplan_mn_mtrl_2", IndexType.NON_UNIQUE, new String[]{"main_code"}));

	}
}
