/*
 * Declares the bs_cmb_mnpool table, which summarises outbound combined material. It is keyed by a
 * generated ID and has three single-column lookup indexes.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 组合物料出库汇总表
 */
@DbMetaData
public class BsCmbMnpoolTable extends Table {

	/**
	 * The three quantity columns, bl_qtys, bl_oqty and vm_qty, each get 0 through setDefValue, so
	 * a new row reads zero until quantities are written. main_code, erp_lotno and sku_code are
	 * built without the false argument.
	 */
	public BsCmbMnpoolTable() {
		// 1.表名,2.功能描述
		super("bs_cmb_mnpool", "组合物料出库汇总表");
		// 3.子系统编码
		this.setSystemCode("bs");
		// 4.定义字段
		// 自动编号	
		this.addColumn(new Column("cmb_mnpool_id",BsColumnDescDef.CMB_MNPOOL_ID,false));
		// 组织	
		this.addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
		// 参考号	
		this.addColumn(new Column("ref_code",BsColumnDescDef.REF_CODE,false));
		// 物料代码	
		this.addColumn(new Column("mtrl_code",BsColumnDescDef.MTRL_CODE,false));
		// 主机	
		this.addColumn(new Column("main_code",BsColumnDescDef.MAIN_CODE));
		// ERP批号(原物料批号)	
		this.addColumn(new Column("erp_lotno",BsColumnDescDef.ERP_LOTNO));
		// SKU	
		this.addColumn(new Column("sku_code",BsColumnDescDef.SKU_CODE));
		// 配单数	
		this.addColumn(new Column("bl_qtys",BsColumnDescDef.BL_QTYS,false)).setDefValue(0);
		// 仓库出库量	
		this.addColumn(new Column("bl_oqty",BsColumnDescDef.BL_OQTY,false)).setDefValue(0);
		// 上站转入数量	
		this.addColumn(new Column("vm_qty",BsColumnDescDef.VM_QTY,false)).setDefValue(0);
		// 物料类型	
		this.addColumn(new Column("mnpool_type",BsColumnDescDef.MNPOOL_TYPE,false));
		// 备注	
		this.addColumn(new Column("remark",BsColumnDescDef.REMARK));
		// 5.定义索引
		this.addIndex(new Index("pk_bs_cmb_blpool",IndexType.PRIMARY_KEY,new String[]{"cmb_mnpool_id"}));
		// These index names use the blpool prefix rather than the table's mnpool name, so anything
		// that refers to them by name must use pk_bs_cmb_blpool and ix_bs_cmb_blpool_1 to _3.
		this.addIndex(new Index("ix_bs_cmb_blpool_1",IndexType.NON_UNIQUE,new String[]{"mtrl_code"}));
		this.addIndex(new Index("ix_bs_cmb_blpool_2",IndexType.NON_UNIQUE,new String[]{"main_code"}));
		// This index lets all rows that share one ref_code be fetched without going through the
		// cmb_mnpool_id key.
		this.addIndex(new Index("ix_bs_cmb_blpool_3",IndexType.NON_UNIQUE,new String[]{"ref_code"}));
	}

}
