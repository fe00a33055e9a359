/*
 * Declares the bs_clt_dt table, the detail lines of a collection scheme, each keyed by the scheme
 * code clt_code plus seq.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 采集方案明细表
 */
@DbMetaData
public class BsCltDtTable extends Table {

	/**
	 * clt_ord is separate from seq and appears in no index, so the key does not stop two lines of
	 * one scheme from sharing an order value. bs_clt_hd has a column named last_clt_ord.
	 * setDefValue gives is_required "y" and is_continue "n".
	 */
	public BsCltDtTable() {
		// 1.表名,2.功能描述
		super("bs_clt_dt", "采集方案明细表");
		// 3.子系统编码
		this.setSystemCode("bs");
		// 4.定义字段
		// 采集方案代码	
		this.addColumn(new Column("clt_code",BsColumnDescDef.CLT_CODE,false));
		// 序号	
		this.addColumn(new Column("seq",BsColumnDescDef.SEQ,false));
		// 采集顺序	
		this.addColumn(new Column("clt_ord",BsColumnDescDef.CLT_ORD,false));
		// 采集字段代码	
		this.addColumn(new Column("clt_column_code",BsColumnDescDef.CLT_COLUMN_CODE,false));
		// 采集方式	
		this.addColumn(new Column("clt_method",BsColumnDescDef.CLT_METHOD,false));
		// 是否必填	
		this.addColumn(new Column("is_required",BsColumnDescDef.IS_REQUIRED,false)).setDefValue("y");
		// 数据集代码	
		this.addColumn(new Column("selector_code",BsColumnDescDef.SELECTOR_CODE));
		// 是否连续采集	
		this.addColumn(new Column("is_continue",BsColumnDescDef.IS_CONTINUE,false)).setDefValue("n");
		// 备注	
		this.addColumn(new Column("remark",BsColumnDescDef.REMARK));
		// 5.定义索引
		this.addIndex(new Index("pk_bs_clt_dt",IndexType.PRIMARY_KEY,new String[]{"clt_code","seq"}));
	}

}
