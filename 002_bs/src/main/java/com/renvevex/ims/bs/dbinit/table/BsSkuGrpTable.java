/*
 * Declares bs_sku_grp, which maps an SKU group to its SKU codes per org under system code "bs".
 * The key is sku_grp_code, sku_code and org_code, with extra lookups by mtrl_code and sup_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
* 类型名称	: 物料SKU组表
* 表 名	: bs_sku_grp
*/
@DbMetaData
public class BsSkuGrpTable extends Table{
	
	public BsSkuGrpTable() {
		super("bs_sku_grp","物料SKU组表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("sku_grp_code", BsColumnDescDef.SKU_GRP_CODE,false));
		this.addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE,false));
		this.addColumn(new Column("sku_code", BsColumnDescDef.SKU_CODE,false));
		this.addColumn(new Column("sup_code", BsColumnDescDef.SUP_CODE));
		// sku_code1 through sku_code4 and seq are flagged with setStore(false); none of these five
		// columns appears in the key or any index.
		this.addColumn(new Column("sku_code1", BsColumnDescDef.SKU_CODE1)).setStore(false);
		this.addColumn(new Column("sku_code2", BsColumnDescDef.SKU_CODE2)).setStore(false);
		this.addColumn(new Column("sku_code3", BsColumnDescDef.SKU_CODE3)).setStore(false);
		this.addColumn(new Column("sku_code4", BsColumnDescDef.SKU_CODE4)).setStore(false);
		this.addColumn(new Column("seq", BsColumnDescDef.SEQ)).setStore(false);
		// sku_grp_type is built with false and defaults to the integer 1.
		this.addColumn(new Column("sku_grp_type", BsColumnDescDef.SKU_GRP_TYPE,false)).setDefValue(1);
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// Within one org, a sku_code can appear at most once per group but may belong to several
		// groups; ix_bs_sku_grp_2 indexes sup_code, which is declared with the two-argument form.
		this.addIndex(new Index("pk_bs_sku_grp",IndexType.PRIMARY_KEY,new String[]{"sku_grp_code","sku_code","org_code"}));
		this.addIndex(new Index("ix_bs_sku_grp_1",IndexType.NON_UNIQUE,new String[]{"mtrl_code"}));
		this.addIndex(new Index("ix_bs_sku_grp_2",IndexType.NON_UNIQUE,new String[]{"sup_code"}));
	}
}
