/*
 * Describes qc_eam_dt, the line rows of an EAM inspection order, with one row per seq under each
 * cl_code. The name, label and system code are set first, then the columns, then the indexes.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

@DbMetaData
public class QcEamDtTable extends Table {
	
	public QcEamDtTable() {
		super("qc_eam_dt", "EAM检验单明细表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));// 公司;
		addColumn(new Column("cl_code", QcColumnDescDef.CL_CODE, false));// 检验单号;
		addColumn(new Column("seq", QcColumnDescDef.SEQ, false));// 项次;
        addColumn(new Column("ref_code", QcColumnDescDef.REF_CODE));// 参考代码;
        addColumn(new Column("eam_qty", QcColumnDescDef.EAM_QTY, false));// 报检数量;
        addColumn(new Column("store_code", QcColumnDescDef.STORE_CODE));// 仓别;
        // eam_rs and sd_trx_seq both take the false flag and default to the integer 0.
        addColumn(new Column("eam_rs", QcColumnDescDef.EAM_RS, false)).setDefValue(0);// 报检结果;
        addColumn(new Column("sd_trx_seq", QcColumnDescDef.SD_TRX_SEQ, false)).setDefValue(0);// 源项次;
        addColumn(new Column("remark", QcColumnDescDef.REMARK));// 备注;
		
        // The index names use the prefix qc_eam_code_dt rather than the table name qc_eam_dt. The
        // primary key is cl_code, seq, org_code.
        addIndex(new Index("pk_qc_eam_code_dt", IndexType.PRIMARY_KEY, "cl_code", "seq", "org_code"));
		addIndex(new Index("ix_qc_eam_code_dt_1", IndexType.NON_UNIQUE, "ref_code"));
	}
	
}
