/*
 * Describes qc_eam_hd, the header of an EAM inspection order. It shares its cl_code and org_code
 * columns with the qc_eam_dt and qc_eam_cl_item rows. The constructor sets the name, label and
 * system code, then registers the columns with their defaults, then adds three indexes.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class QcEamHdTable extends Table {
	
	public QcEamHdTable() {
		super("qc_eam_hd", "EAM检验单主表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));// 公司;
		addColumn(new Column("cl_code", QcColumnDescDef.CL_CODE, false));// 检验单号;
		addColumn(new Column("eam_model_code", QcColumnDescDef.EAM_MODEL_CODE, false));// 制程机型;
		addColumn(new Column("eam_model_name", QcColumnDescDef.EAM_MODEL_NAME));// 机型名称;
		addColumn(new Column("eam_model_type", QcColumnDescDef.EAM_MODEL_TYPE, false));// 机型类别;
		addColumn(new Column("mdt_lau_type", QcColumnDescDef.MDT_LAU_TYPE, false));// 运输方式;
		// md_qty defaults to BigDecimal.ZERO, cl_stat to the integer 0, and is_audit to "n".
		addColumn(new Column("md_qty", QcColumnDescDef.MD_QTY, false)).setDefValue(BigDecimal.ZERO);// 组装台数;
		addColumn(new Column("cl_stat", QcColumnDescDef.CL_STAT, false)).setDefValue(0);// 检验单状态;
		addColumn(new Column("cl_user", QcColumnDescDef.CL_USER));// 报检人;
		addColumn(new Column("cl_date", QcColumnDescDef.CL_DATE));// 报检日期;
		// Unlike in qc_cl, is_audit here is built with the false flag.
		addColumn(new Column("is_audit", QcColumnDescDef.IS_AUDIT, false)).setDefValue("n");// 是否审核;
		addColumn(new Column("audit_user", QcColumnDescDef.AUDIT_USER));// 审核人;
		addColumn(new Column("audit_date", QcColumnDescDef.AUDIT_DATE));// 审核日期;
		addColumn(new Column("sd_trx_code", QcColumnDescDef.SD_TRX_CODE));// 源单号;
		addColumn(new Column("remark", QcColumnDescDef.REMARK));// 备注;
			
		addIndex(new Index("pk_qc_eam_hd", IndexType.PRIMARY_KEY, "cl_code", "org_code"));
		addIndex(new Index("ix_qc_eam_hd_1", IndexType.NON_UNIQUE, "eam_model_code"));
        // ix_qc_eam_hd_fixed indexes updated_date on its own, for lookups by that column.
        addIndex(new Index("ix_qc_eam_hd_fixed", IndexType.NON_UNIQUE, "updated_date"));
	}
	
}
