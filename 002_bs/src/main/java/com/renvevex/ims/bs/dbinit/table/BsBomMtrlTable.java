/*
 * Declares the bs_bom_mtrl table of BOM material lines, each keyed by the owning bom_id plus a
 * line seq. Columns are added first, then the primary key and two lookup indexes that name those
 * columns by code. Unlike the scheduling header, it sets no partitioning.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * BOM物料明细表
 */
@DbMetaData
public class BsBomMtrlTable extends Table {

	/**
	 * bom_level and mtrl_seq are the only columns passed to setStore(false); every other column
	 * leaves that flag untouched.
	 */
	public BsBomMtrlTable() {
		// 1.表名,2.功能描述
		super("bs_bom_mtrl", "BOM物料明细表");
		// 3.子系统编码
		this.setSystemCode("bs");
		// 4.定义字段
		// BOMID	
		this.addColumn(new Column("bom_id",BsColumnDescDef.BOM_ID,false));
		// 明细序号	
		this.addColumn(new Column("seq",BsColumnDescDef.SEQ,false));
		// 物料代码	
		this.addColumn(new Column("mtrl_code",BsColumnDescDef.MTRL_CODE,false));
		// 是否是主机	
		this.addColumn(new Column("is_main",BsColumnDescDef.IS_MAIN,false));
		// 主机	
		this.addColumn(new Column("main_code",BsColumnDescDef.MAIN_CODE,false));
		// 用量	
		this.addColumn(new Column("dosage",BsColumnDescDef.DOSAGE,false));
		// 站位字符串	
		this.addColumn(new Column("point_str",BsColumnDescDef.POINT_STR));
		// MBOM版本	
		this.addColumn(new Column("mbom_ver",BsColumnDescDef.MBOM_VER));
		// 备注	
		this.addColumn(new Column("remark",BsColumnDescDef.REMARK));
		// 层级
		this.addColumn(new Column("bom_level",BsColumnDescDef.BOM_LEVEL)).setStore(false);
		// 组件序号
		this.addColumn(new Column("mtrl_seq",BsColumnDescDef.MTRL_SEQ)).setStore(false);
		// 5.定义索引
		this.addIndex(new Index("pk_bs_bom_mtrl",IndexType.PRIMARY_KEY,new String[]{"bom_id","seq"}));
		// The key is bom_id plus seq, so finding every line that uses a given material or main
		// code goes through these two non-unique indexes instead.
		this.addIndex(new Index("ix_bs_bom_mtrl_1",IndexType.NON_UNIQUE,new String[]{"mtrl_code"}));
		this.addIndex(new Index("ix_bs_bom_mtrl_2",IndexType.NON_UNIQUE,new String[]{"main_code"}));
	}

}
