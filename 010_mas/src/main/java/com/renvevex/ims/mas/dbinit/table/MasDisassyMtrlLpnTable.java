/*
 * Describes the material LPN rows produced by a disassembly. Each row has its own
 * disassy_mtrl_lpn_id and links a disassembly code, a source LPN id and a material code with a
 * quantity. The send-QC, print and reprint-count columns carry defaults, and a unique index limits
 * each LPN id to one row per organisation.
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
 * 产品拆卸物料LPN明细表
 *
 */
@DbMetaData
public class MasDisassyMtrlLpnTable extends Table {

	public MasDisassyMtrlLpnTable() {
		super("mas_disassy_mtrl_lpn", "产品拆卸物料LPN明细表");
		this.setSystemCode("mas");

		this.addColumn(new Column("disassy_mtrl_lpn_id", MasColumnDescDef.DISASSY_MTRL_LPN_ID, false));
		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("disassy_code", MasColumnDescDef.DISASSY_CODE, false));//拆卸码
		this.addColumn(new Column("lpn_id", MasColumnDescDef.LPN_ID, false));//LPNId(来源于库存单元)
		this.addColumn(new Column("lpn", MasColumnDescDef.LPN));//LPN( 冗余:前端展示方便)
		this.addColumn(new Column("mtrl_code", MasColumnDescDef.MTRL_CODE, false));//物料编码
		this.addColumn(new Column("qty", MasColumnDescDef.QTY, false));//拆卸数量
		// send_qc_stat and print_stat both default to the integer 1, while print_cn below defaults
		// to BigDecimal.ZERO, so the defaults are given as different Java types.
		this.addColumn(new Column("send_qc_stat", MasColumnDescDef.SEND_QC_STAT, false)).setDefValue(1);//送检状态
		this.addColumn(new Column("print_stat", MasColumnDescDef.PRINT_STAT, false)).setDefValue(1);//打印状态
		// is_sure has no default set here, unlike the status columns around it.
		this.addColumn(new Column("is_sure", MasColumnDescDef.IS_SURE, false));//是否确定过账
		this.addColumn(new Column("print_by", MasColumnDescDef.PRINT_BY));//打印人员
		this.addColumn(new Column("print_date", MasColumnDescDef.PRINT_DATE));//打印日期
		this.addColumn(new Column("print_cn", MasColumnDescDef.PRINT_CN, false)).setDefValue(BigDecimal.ZERO);//补打次数
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

		this.addIndex(new Index("pk_mas_disassy_mtrl_lpn", IndexType.PRIMARY_KEY, new String[] { "disassy_mtrl_lpn_id" }));
		this.addIndex(new Index("ix_mas_disassy_mtrl_lpn_1", IndexType.NON_UNIQUE, new String[] { "mtrl_code" }));
		this.addIndex(new Index("ix_mas_disassy_mtrl_lpn_2", IndexType.NON_UNIQUE, new String[] { "disassy_code" }));
		this.addIndex(new Index("ix_mas_disassy_mtrl_lpn_3", IndexType.NON_UNIQUE, new String[] { "lpn_id" }));
		// The unique pair (lpn_id, org_code) lets an LPN id appear once per organisation. The same
		// id under orgs A and B gives two rows, but a second row for A is rejected.
		// ix_mas_disassy_mtrl_lpn_3 indexes lpn_id on its own.
		this.addIndex(new Index("uk_mas_disassy_mtrl_lpn_1", IndexType.UNIQUE, new String[] { "lpn_id", "org_code" }));
	}

}
