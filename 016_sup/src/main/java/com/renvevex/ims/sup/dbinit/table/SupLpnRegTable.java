/*
 * Declares table sup_lpn_reg, a registry with one row per lpn, since lpn alone forms the primary
 * key. The constructor adds the lpn with its type codes and optional codes linking it to material,
 * order, supplier, customer and manufacturer. Lot and date fields, quantity columns defaulting to
 * zero, and print and usage tracking flags come next. It then sets partitioning on created_date by
 * month with a cycle value of 6, before adding the key and four non-unique indexes.
 */
package com.renvevex.ims.sup.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.sup.util.SupColumnDescDef;

import java.math.BigDecimal;

/**
 * 供应商lpn注册表
 */
@DbMetaData
public class SupLpnRegTable extends Table{

	public SupLpnRegTable() {
		super(" sup_lpn_reg", "供应商LPN注册表");
		setSystemCode("sup");
		this.addColumn(new Column("org_code", SupColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("lpn", SupColumnDescDef.LPN, false));
		this.addColumn(new Column("lpn_type", SupColumnDescDef.LPN_TYPE, false));
		// lpn_crs_type defaults to the integer 1. lpn_type is also added with the false argument
		// but gets no default in this constructor.
		this.addColumn(new Column("lpn_crs_type", SupColumnDescDef.LPN_CRS_TYPE, false)).setDefValue(1);
		this.addColumn(new Column("mtrl_code", SupColumnDescDef.MTRL_CODE));
		this.addColumn(new Column("po_code", SupColumnDescDef.PO_CODE));
		this.addColumn(new Column("sup_code", SupColumnDescDef.SUP_CODE));
		this.addColumn(new Column("sup_mtrl_code", SupColumnDescDef.SUP_MTRL_CODE));
		this.addColumn(new Column("cust_code", SupColumnDescDef.CUST_CODE));
		this.addColumn(new Column("cust_mtrl_code", SupColumnDescDef.CUST_MTRL_CODE));
		this.addColumn(new Column("mf_code", SupColumnDescDef.MF_CODE));
		this.addColumn(new Column("mf_mtrl_code", SupColumnDescDef.MF_MTRL_CODE));
		this.addColumn(new Column("country_code", SupColumnDescDef.COUNTRY_CODE));
		this.addColumn(new Column("mf_date", SupColumnDescDef.MF_DATE));
		this.addColumn(new Column("dc", SupColumnDescDef.DC));
		this.addColumn(new Column("lotno", SupColumnDescDef.LOTNO));
		// mtrl_qtys, pack_qty and lpn_qty all default to BigDecimal.ZERO. Here mtrl_qtys is an
		// ordinary column, whereas sup_box_reg flags its mtrl_qtys with setStore(false).
		this.addColumn(new Column("mtrl_qtys", SupColumnDescDef.MTRL_QTYS, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("pack_qty", SupColumnDescDef.PACK_QTY, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("lpn_qty", SupColumnDescDef.LPN_QTY, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("sku_code", SupColumnDescDef.SKU_CODE));
		this.addColumn(new Column("is_print", SupColumnDescDef.IS_PRINT, false)).setDefValue("n");
		this.addColumn(new Column("print_by", SupColumnDescDef.PRINT_BY));
		this.addColumn(new Column("print_date", SupColumnDescDef.PRINT_DATE));
		this.addColumn(new Column("print_cn", SupColumnDescDef.PRINT_CN, false)).setDefValue(BigDecimal.ZERO);
		// is_lpn_used starts as n. It pairs with used_by and used_date, which, like print_by and
		// print_date, carry no default.
		this.addColumn(new Column("is_lpn_used", SupColumnDescDef.IS_LPN_USED, false)).setDefValue("n");
		this.addColumn(new Column("used_by", SupColumnDescDef.USED_BY));
		this.addColumn(new Column("used_date", SupColumnDescDef.USED_DATE));
		// reg_src_type defaults to 3, and lpn_unit_type below defaults to 0. The three type
		// columns lpn_crs_type, reg_src_type and lpn_unit_type therefore start at 1, 3 and 0.
		this.addColumn(new Column("reg_src_type", SupColumnDescDef.REG_SRC_TYPE, false)).setDefValue(3);
		this.addColumn(new Column("lpn_pkg_cap", SupColumnDescDef.LPN_PKG_CAP, false)).setDefValue(BigDecimal.ZERO);
		
		this.addColumn(new Column("lpn_unit_type", SupColumnDescDef.LPN_UNIT_TYPE, false)).setDefValue(0);
		this.addColumn(new Column("remark", SupColumnDescDef.REMARK));
		
		// Partitioning is configured by three calls: the column to split on, a monthly cycle type,
		// and a cycle value of 6.
		this.setPartitionColumnCode("created_date");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(6);
		this.addIndex(new Index("pk_sup_lpn_reg", IndexType.PRIMARY_KEY, "lpn"));
		this.addIndex(new Index("ix_sup_lpn_reg_1", IndexType.NON_UNIQUE, "mtrl_code"));
		this.addIndex(new Index("ix_sup_lpn_reg_2", IndexType.NON_UNIQUE, "sup_mtrl_code"));
		this.addIndex(new Index("ix_sup_lpn_reg_3", IndexType.NON_UNIQUE, "sup_code"));
		this.addIndex(new Index("ix_sup_lpn_reg_fixed", IndexType.NON_UNIQUE, "updated_date"));
	}
	
	
}
