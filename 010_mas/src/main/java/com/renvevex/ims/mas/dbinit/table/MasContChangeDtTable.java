/*
 * Declares table mas_cont_change_dt for system mas, with all columns and indexes added in the
 * constructor. Each row is one container line of a container change document. The row holds the
 * change, completed and uncompleted quantities and an optional storage location.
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
 * 盛具调整明细表
 *
 */
@DbMetaData
public class MasContChangeDtTable extends Table {

	public MasContChangeDtTable() {
		super("mas_cont_change_dt", "盛具调整明细表");
		this.setSystemCode("mas");

		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("cont_change_code", MasColumnDescDef.CONT_CHANGE_CODE, false));//盛具调整编码
		this.addColumn(new Column("seq", MasColumnDescDef.SEQ, false));//序号
		this.addColumn(new Column("cont_code", MasColumnDescDef.CONT_CODE, false));//盛具编码
		// storeloc_code and remark use the two-argument Column. All other columns pass false as
		// the third argument.
		this.addColumn(new Column("storeloc_code", MasColumnDescDef.STORELOC_CODE));//储位编码
		this.addColumn(new Column("cont_change_qty", MasColumnDescDef.CONT_CHANGE_QTY, false));//调整数量
		this.addColumn(new Column("uncmp_qty", MasColumnDescDef.UNCMP_QTY, false));//未完成数量
		// addColumn returns the column, so the default of zero is set on cmp_qty in the same
		// statement.
		this.addColumn(new Column("cmp_qty", MasColumnDescDef.CMP_QTY, false)).setDefValue(BigDecimal.ZERO);//已完成数量
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

		// The key is made of document, line sequence and organisation. Because seq is part of the
		// key, the unique index below is what stops one cont_code from appearing on two lines of
		// the same document.
		this.addIndex(new Index("pk_mas_cont_change_dt", IndexType.PRIMARY_KEY, new String[] { "cont_change_code", "seq", "org_code" }));
		// 同一单据的盛具编码不可重复
		this.addIndex(new Index("uk_mas_cont_change_dt_1", IndexType.UNIQUE, new String[] { "cont_change_code", "cont_code", "org_code" }));
	}

}
