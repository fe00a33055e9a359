/*
 * Declares the header table eam_mn_hd for the outbound approval form (出库审批单主表) in the eam system.
 * The constructor names the table and gives its description. It then adds each column in order
 * through addColumn, with setDefValue or setStore chained where needed. Last come a primary key
 * and one lookup index. The detail tables eam_mn_md_dt and eam_mn_id_dt use the same eam_mn_code
 * and org_code pair in their keys.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class EamMnHdTable extends Table {
	public EamMnHdTable(){
		super("eam_mn_hd", "出库审批单主表");
		this.setSystemCode("eam");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("eam_mn_code", EamColumnDescDef.EAM_MN_CODE, false));
		addColumn(new Column("sup_code", BsColumnDescDef.SUP_CODE));
		addColumn(new Column("dept_code", BsColumnDescDef.DEPT_CODE));
		addColumn(new Column("eam_mn_type", EamColumnDescDef.EAM_MN_TYPE, false));
		// Status, model source and source type start at 0, 2 and 1 through setDefValue.
		addColumn(new Column("eam_mn_stat", EamColumnDescDef.EAM_MN_STAT, false)).setDefValue(0);
		addColumn(new Column("eam_model_src", EamColumnDescDef.EAM_MODEL_SRC, false)).setDefValue(2);
		addColumn(new Column("eam_mn_src_type", EamColumnDescDef.EAM_MN_SRC_TYPE, false)).setDefValue(1);
		addColumn(new Column("post_by", BsColumnDescDef.POST_BY));
		addColumn(new Column("post_date", BsColumnDescDef.POST_DATE));
		addColumn(new Column("audit_by", BsColumnDescDef.AUDIT_BY));
		addColumn(new Column("audit_date", BsColumnDescDef.AUDIT_DATE));
		addColumn(new Column("close_user", EamColumnDescDef.CLOSE_USER));
		// close_user_name and cmprp_user_name are the only columns here marked setStore(false).
		addColumn(new Column("close_user_name", EamColumnDescDef.CLOSE_USER_NAME)).setStore(false);
		addColumn(new Column("close_date", EamColumnDescDef.CLOSE_DATE));
		// The completion flags is_cmprp and is_cmpadj default to the string "n", unlike the
		// numeric defaults above.
		addColumn(new Column("is_cmprp", EamColumnDescDef.IS_CMPRP)).setDefValue("n");
		addColumn(new Column("cmprp_date", EamColumnDescDef.CMPRP_DATE));
		addColumn(new Column("cmprp_user", EamColumnDescDef.CMPRP_USER));
		addColumn(new Column("cmprp_user_name", EamColumnDescDef.CMPRP_USER_NAME)).setStore(false);
		addColumn(new Column("is_cmpadj", EamColumnDescDef.IS_CMPADJ)).setDefValue("n");
		addColumn(new Column("cmpadj_date", EamColumnDescDef.CMPADJ_DATE));
		addColumn(new Column("cmpadj_user", EamColumnDescDef.CMPADJ_USER));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// The key is eam_mn_code then org_code, so the same form code may appear once in each
		// organisation; eam_mn_type gets a separate non-unique index.
		addIndex(new Index("pk_eam_mn_hd", IndexType.PRIMARY_KEY, new String[]{"eam_mn_code", "org_code"}));
		addIndex(new Index("ix_eam_mn_hd_1", IndexType.NON_UNIQUE, new String[]{"eam_mn_type"}));
	}
}
