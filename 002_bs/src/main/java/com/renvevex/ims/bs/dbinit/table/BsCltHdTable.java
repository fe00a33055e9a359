/*
 * Declares the bs_clt_hd table, one row per collection scheme code; its detail lines are in
 * bs_clt_dt under the same clt_code.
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
 * 采集方案表
 */
@DbMetaData
public class BsCltHdTable extends Table {

	/**
	 * last_clt_ord defaults to BigDecimal.ZERO, the only default in these tables given as a
	 * BigDecimal rather than an int or a string. is_valid gets no default here, unlike the other
	 * tables, and is_preset is built without the false argument.
	 */
	public BsCltHdTable() {
		// 1.表名,2.功能描述
		super("bs_clt_hd", "采集方案表");
		// 3.子系统编码
		this.setSystemCode("bs");
		// 4.定义字段
		// 采集方案代码	
		this.addColumn(new Column("clt_code",BsColumnDescDef.CLT_CODE,false));
		// 采集方案名称	
		this.addColumn(new Column("clt_name",BsColumnDescDef.CLT_NAME,false));
		// 采集方案类型	
		this.addColumn(new Column("clt_type",BsColumnDescDef.CLT_TYPE,false));
		// 是否内置	
		this.addColumn(new Column("is_preset",BsColumnDescDef.IS_PRESET));
		// 最大顺序号	
		this.addColumn(new Column("last_clt_ord",BsColumnDescDef.LAST_CLT_ORD,false)).setDefValue(BigDecimal.ZERO);
		// 是否可用	
		this.addColumn(new Column("is_valid",BsColumnDescDef.IS_VALID,false));
		// 备注	
		this.addColumn(new Column("remark",BsColumnDescDef.REMARK));
		// 5.定义索引
		this.addIndex(new Index("pk_bs_clt_hd",IndexType.PRIMARY_KEY,new String[]{"clt_code"}));
	}

}
