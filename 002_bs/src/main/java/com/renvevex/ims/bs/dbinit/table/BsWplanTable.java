/*
 * Declares bs_wplan, the main plan table of the "bs" system, keyed on wplan_code and org_code,
 * with indexes on erp_mo, prod_code and vm_wplan_code. bs_wplan_analy, bs_wplan_mas, bs_wplan_pcb
 * and bs_wplan_mn_mtrl use the same wplan_code and org_code columns. Defaults are chained onto
 * what addColumn returns and mix integers, BigDecimal.ZERO and the strings "y" and "n".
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
 * DESC: 主计划主表<br/>
 */
@DbMetaData
public class BsWplanTable extends Table {
	public BsWplanTable() {
		super("bs_wplan", "主计划主表");
		setSystemCode("bs");

		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("wplan_code", BsColumnDescDef.WPLAN_CODE, false));
		this.addColumn(new Column("erp_mo", BsColumnDescDef.ERP_MO));
		// mo_type, wplan_stat and first_bom_side default to the integer 0, and wplan_src_type
		// defaults to 2.
		this.addColumn(new Column("mo_type", BsColumnDescDef.MO_TYPE, false)).setDefValue(0);
		this.addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false));
		this.addColumn(new Column("cust_code", BsColumnDescDef.CUST_CODE));
		// p_qty defaults to BigDecimal.ZERO, matching the decimal quantity defaults in
		// bs_wplan_mn_mtrl.
		this.addColumn(new Column("p_qty", BsColumnDescDef.P_QTY, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("pbdate", BsColumnDescDef.PBDATE, false));
		this.addColumn(new Column("pedate", BsColumnDescDef.PEDATE, false));
		this.addColumn(new Column("bom_ver", BsColumnDescDef.BOM_VER));
		this.addColumn(new Column("phase_code", BsColumnDescDef.PHASE_CODE, false));
		this.addColumn(new Column("wplan_stat", BsColumnDescDef.WPLAN_STAT, false)).setDefValue(0);
		this.addColumn(new Column("pt_code", BsColumnDescDef.PT_CODE));
		// is_outs, is_bonded and is_vm_wplan all default to "n", while the optional sup_code has
		// no default.
		this.addColumn(new Column("is_outs", BsColumnDescDef.IS_OUTS, false)).setDefValue("n");
		this.addColumn(new Column("sup_code", BsColumnDescDef.SUP_CODE));
		this.addColumn(new Column("delivery_date", BsColumnDescDef.DELIVERY_DATE));
		this.addColumn(new Column("is_bonded", BsColumnDescDef.IS_BONDED, false)).setDefValue("n");
		this.addColumn(new Column("first_bom_side", BsColumnDescDef.FIRST_BOM_SIDE, false)).setDefValue(0);
		this.addColumn(new Column("prod_sku_code", BsColumnDescDef.PROD_SKU_CODE));
		this.addColumn(new Column("prod_lotno", BsColumnDescDef.PROD_LOTNO));
		this.addColumn(new Column("so_code", BsColumnDescDef.SO_CODE));
		this.addColumn(new Column("mtrl_lotno", BsColumnDescDef.MTRL_LOTNO));
		this.addColumn(new Column("is_vm_wplan", BsColumnDescDef.IS_VM_WPLAN, false)).setDefValue("n");
		// vm_wplan_code has its own index, ix_bs_wplan_3, but wplan_code_par, wplan_code_src and
		// wplan_code_org are not indexed.
		this.addColumn(new Column("vm_wplan_code", BsColumnDescDef.VM_WPLAN_CODE));
		this.addColumn(new Column("wplan_code_par", BsColumnDescDef.WPLAN_CODE_PAR));
		this.addColumn(new Column("wplan_code_src", BsColumnDescDef.WPLAN_CODE_SRC));
		this.addColumn(new Column("wplan_code_org", BsColumnDescDef.WPLAN_CODE_ORG));
		this.addColumn(new Column("wplan_src_type", BsColumnDescDef.WPLAN_SRC_TYPE, false)).setDefValue(2);
		this.addColumn(new Column("sts_trx_data", BsColumnDescDef.STS_TRX_DATA));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// have_bom and have_wpmtrl get setStore(false), like step_name in bs_wpcl_step, and are
		// declared after every other column.
		this.addColumn(new Column("have_bom", BsColumnDescDef.HAVE_BOM)).setStore(false);
		this.addColumn(new Column("have_wpmtrl", BsColumnDescDef.HAVE_WPMTRL)).setStore(false);

		// wplan_code comes first in the key, so lookups by plan code alone can use it; org_code
		// then tells apart plans that share a code.
		this.addIndex(new Index("pk_bs_wplan", IndexType.PRIMARY_KEY, new String[]{"wplan_code", "org_code"}));
		this.addIndex(new Index("ix_bs_wplan_1", IndexType.NON_UNIQUE, new String[]{"erp_mo"}));
		this.addIndex(new Index("ix_bs_wplan_2", IndexType.NON_UNIQUE, new String[]{"prod_code"}));
		this.addIndex(new Index("ix_bs_wplan_3", IndexType.NON_UNIQUE, new String[]{"vm_wplan_code"}));

	}
}
