/*
 * Defines the disassembly order header. For each disassembly code and org, it names the store and
 * product, with optional BOM version, lot, SKU and department. It tracks audit and order status;
 * ordered, uncompleted and completed quantities; and who audited or closed the order and when. Its
 * disassy_code is the value the material, material-LPN and product-LPN tables carry to point back
 * to an order.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

import java.math.BigDecimal;

/**
 * 产品拆卸单表
 *
 */
@DbMetaData
public class MasDisassyTable extends Table {

	public MasDisassyTable() {
		super("mas_disassy", "产品拆卸单表");
		this.setSystemCode("mas");

		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("disassy_code", MasColumnDescDef.DISASSY_CODE, false));//拆卸码
		this.addColumn(new Column("store_code", MasColumnDescDef.STORE_CODE, false));//仓库编码
		this.addColumn(new Column("prod_code", MasColumnDescDef.PROD_CODE, false));//产品编码
		this.addColumn(new Column("bom_ver", MasColumnDescDef.BOM_VER));//BOM版本
		this.addColumn(new Column("lotno", MasColumnDescDef.LOTNO));//批号:(批次管理)
		this.addColumn(new Column("sku_code", MasColumnDescDef.SKU_CODE));//规格代码
		this.addColumn(new Column("dept_code", MasColumnDescDef.DEPT_CODE));//部门编码
		// Both status columns default to the integer 1, the same value the material-LPN table uses
		// for its send-QC and print statuses.
		this.addColumn(new Column("disassy_audit_stat", MasColumnDescDef.DISASSY_AUDIT_STAT, false)).setDefValue(1);//拆卸单审核状态
		this.addColumn(new Column("disassy_stat", MasColumnDescDef.DISASSY_STAT, false)).setDefValue(1);//拆卸单状态
		this.addColumn(new Column("disassy_qty", MasColumnDescDef.DISASSY_QTY, false));//拆卸数量
		// uncmp_qty has no default here, whereas cmp_qty below starts at BigDecimal.ZERO.
		this.addColumn(new Column("uncmp_qty", MasColumnDescDef.UNCMP_QTY, false));//未完成数量
		this.addColumn(new Column("cmp_qty", MasColumnDescDef.CMP_QTY, false)).setDefValue(BigDecimal.ZERO);//已完成数量
		this.addColumn(new Column("audit_by", MasColumnDescDef.AUDIT_BY));//审核人
		this.addColumn(new Column("audit_date", MasColumnDescDef.AUDIT_DATE));//审核日期
		this.addColumn(new Column("close_by", MasColumnDescDef.CLOSE_BY));//关闭人
		this.addColumn(new Column("close_date", MasColumnDescDef.CLOSE_DATE));//关闭日期
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

		// The key is disassy_code then org_code, and store and product codes get their own
		// non-unique indexes.
		this.addIndex(new Index("pk_mas_disassy", IndexType.PRIMARY_KEY, new String[] { "disassy_code", "org_code" }));
		this.addIndex(new Index("ix_mas_disassy_1", IndexType.NON_UNIQUE, new String[] { "store_code" }));
		this.addIndex(new Index("ix_mas_disassy_2", IndexType.NON_UNIQUE, new String[] { "prod_code" }));
	}

}
