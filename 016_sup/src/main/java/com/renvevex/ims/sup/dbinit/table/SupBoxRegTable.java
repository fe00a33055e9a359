/*
 * Declares table sup_box_reg, a registry with one row per box_code. The constructor adds optional
 * descriptive codes, then weight and quantity columns defaulting to BigDecimal.ZERO. A block of
 * automation and boxing columns is flagged setStore(false), and print tracking columns follow. It
 * then adds the key and lookup indexes on material, supplier material, supplier and updated_date.
 */
package com.renvevex.ims.sup.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.sup.util.SupColumnDescDef;

import java.math.BigDecimal;

/**
 * 供应商箱号
 */
@DbMetaData
public class SupBoxRegTable extends Table {

	public SupBoxRegTable() {
		super("sup_box_reg", "供应商箱号注册表");
		setSystemCode("sup");
		this.addColumn(new Column("org_code", SupColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("box_code", SupColumnDescDef.BOX_CODE, false));
		this.addColumn(new Column("mtrl_code", SupColumnDescDef.MTRL_CODE));
		this.addColumn(new Column("sup_code", SupColumnDescDef.SUP_CODE));
		this.addColumn(new Column("sup_mtrl_code", SupColumnDescDef.SUP_MTRL_CODE));
		this.addColumn(new Column("po_code", SupColumnDescDef.PO_CODE));
		// gross_weight, net_weight and m_qty each take BigDecimal.ZERO as their default, as do
		// lpn_count and print_cn below. The BigDecimal import serves these defaults.
		this.addColumn(new Column("gross_weight", SupColumnDescDef.GROSS_WEIGHT, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("net_weight", SupColumnDescDef.NET_WEIGHT, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("m_qty", SupColumnDescDef.M_QTY, false)).setDefValue(BigDecimal.ZERO);
		// The eight columns from box_qty through boxed_lpn_qty all carry setStore(false) and are
		// grouped between m_qty and lpn_count.
		this.addColumn(new Column("box_qty", SupColumnDescDef.BOX_QTY)).setStore(false);
		this.addColumn(new Column("mtrl_qtys", SupColumnDescDef.MTRL_QTYS)).setStore(false);
		this.addColumn(new Column("auto_box_code", SupColumnDescDef.AUTO_BOX_CODE)).setStore(false);
		this.addColumn(new Column("auto_print_box_label", SupColumnDescDef.AUTO_PRINT_BOX_LABEL)).setStore(false);
		this.addColumn(new Column("auto_off_box_mtrl_qtys", SupColumnDescDef.AUTO_OFF_BOX_MTRL_QTYS)).setStore(false);
		this.addColumn(new Column("auto_off_lpn_qty", SupColumnDescDef.AUTO_OFF_LPN_QTY)).setStore(false);
		this.addColumn(new Column("boxed_mtrl_qtys", SupColumnDescDef.BOXED_MTRL_QTYS)).setStore(false);
		this.addColumn(new Column("boxed_lpn_qty", SupColumnDescDef.BOXED_LPN_QTY)).setStore(false);
		this.addColumn(new Column("lpn_count", SupColumnDescDef.LPN_COUNT, false)).setDefValue(BigDecimal.ZERO);
		// is_print starts as n and print_cn starts at zero, while print_by and print_date get no
		// default in this constructor.
		this.addColumn(new Column("is_print", SupColumnDescDef.IS_PRINT, false)).setDefValue("n");
		this.addColumn(new Column("print_by", SupColumnDescDef.PRINT_BY));
		this.addColumn(new Column("print_date", SupColumnDescDef.PRINT_DATE));
		this.addColumn(new Column("print_cn", SupColumnDescDef.PRINT_CN, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("remark", SupColumnDescDef.REMARK));
		
		
		// box_code is the sole key column, so org_code takes no part in uniqueness and a box_code
		// can appear only once across all org_code values.
		this.addIndex(new Index("pk_sup_box_reg", IndexType.PRIMARY_KEY, "box_code"));
		this.addIndex(new Index("ix_sup_box_reg_1", IndexType.NON_UNIQUE, "mtrl_code"));
		this.addIndex(new Index("ix_sup_box_reg_2", IndexType.NON_UNIQUE, "sup_mtrl_code"));
		this.addIndex(new Index("ix_sup_box_reg_3", IndexType.NON_UNIQUE, "sup_code"));
		this.addIndex(new Index("ix_sup_box_reg_fixed", IndexType.NON_UNIQUE, "updated_date"));
	}
	
}
