/*
 * Describes qc_eam_cl_item, the per-item check rows of an EAM inspection order, placed under each
 * order by seq and sub_seq. It follows the same sequence as qc_cl: table name and label, system
 * code qc, the stored columns, then three columns marked not stored, and finally the indexes.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

@DbMetaData
public class QcEamClItemTable extends Table {
	
	public QcEamClItemTable() {
		super("qc_eam_cl_item", "EAM检验单检验项目明细表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));// 公司;
		addColumn(new Column("cl_code", QcColumnDescDef.CL_CODE, false));// 检验单号;
		// Together, seq and sub_seq place each row two levels below a single cl_code.
		addColumn(new Column("seq", QcColumnDescDef.SEQ, false));// 项次;
		addColumn(new Column("sub_seq", QcColumnDescDef.SUB_SEQ, false));// 子项次;
        addColumn(new Column("eam_item_code", QcColumnDescDef.EAM_ITEM_CODE));// 项目代码;
        addColumn(new Column("eam_item_seq", QcColumnDescDef.EAM_ITEM_SEQ));// 子项次;
		addColumn(new Column("mdt_content", QcColumnDescDef.MDT_CONTENT, false));// 检测内容;
		// val_src_type defaults to the integer 1 and item_rs to the integer 0.
		addColumn(new Column("val_src_type", QcColumnDescDef.VAL_SRC_TYPE, false)).setDefValue(1);// 取值来源;
        addColumn(new Column("spl_std", QcColumnDescDef.SPL_STD));// 管制标准;
        addColumn(new Column("item_rs", QcColumnDescDef.ITEM_RS, false)).setDefValue(0);// 项目结果;
        addColumn(new Column("qc_value", QcColumnDescDef.QC_VALUE));// 检验结果;
        addColumn(new Column("remark", QcColumnDescDef.REMARK));// 备注;
        
        //非表字段
        addColumn(new Column("dev_code", QcColumnDescDef.DEV_CODE, false)).setStore(false);// 设备标准;
        addColumn(new Column("mtool_code", QcColumnDescDef.MTOOL_CODE, false)).setStore(false);// 测量工具;
        addColumn(new Column("spare_code", QcColumnDescDef.SPARE_CODE, false)).setStore(false);// 备用规范;
		
		// The primary key has four columns: cl_code, seq, sub_seq and org_code. A second index
		// covers lookups by eam_item_code.
		addIndex(new Index("pk_qc_eam_cl_item", IndexType.PRIMARY_KEY, "cl_code", "seq", "sub_seq", "org_code"));
		addIndex(new Index("ix_qc_eam_cl_item_1", IndexType.NON_UNIQUE, "eam_item_code"));
        
	}
	
}
