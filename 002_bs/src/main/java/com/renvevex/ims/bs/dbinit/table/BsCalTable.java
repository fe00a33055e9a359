/*
 * Declares the bs_cal calendar table, one row per organisation and sequence number, holding a work
 * date, a calendar type and optional shift and routing codes.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 日历表
 */
@DbMetaData
public class BsCalTable extends Table {

	/**
	 * The key is seq plus org_code rather than the date, so the same cal_date can appear in
	 * several rows, for example once for each shift_code or pt_code.
	 */
	public BsCalTable() {
		// 1.表名,2.功能描述
		super("bs_cal", "日历表");
		// 3.子系统编码
		this.setSystemCode("bs");
		// 4.定义字段
		// 组织代码	
		this.addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
		// 自增长编号	
		this.addColumn(new Column("seq",BsColumnDescDef.SEQ,false));
		// 工作日期	
		this.addColumn(new Column("cal_date",BsColumnDescDef.CAL_DATE,false));
		// 日历类型
		this.addColumn(new Column("cal_dtype",BsColumnDescDef.CAL_DTYPE,false));
		// 班别代码
		this.addColumn(new Column("shift_code",BsColumnDescDef.SHIFT_CODE));
		// 工艺路线	
		this.addColumn(new Column("pt_code",BsColumnDescDef.PT_CODE));
		// 备注	
		this.addColumn(new Column("remark",BsColumnDescDef.REMARK));
		// 5.定义索引
		this.addIndex(new Index("pk_bs_cal",IndexType.PRIMARY_KEY,new String[]{"seq","org_code"}));
		// Non-unique because a date may repeat; this index serves lookups by cal_date without the
		// key columns.
		this.addIndex(new Index("ix_bs_cal_1",IndexType.NON_UNIQUE,new String[]{"cal_date"}));
	}

}
