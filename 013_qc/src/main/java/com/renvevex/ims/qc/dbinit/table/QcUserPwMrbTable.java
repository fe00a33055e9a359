/*
 * Declares the schema of qc_user_pw_mrb, which records pairs of user_code and qctp_code within
 * each org_code. The constructor adds four columns and then a primary key over all three codes,
 * with no secondary index.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * 工序过程检验MRB权限表
 */
@DbMetaData
public class QcUserPwMrbTable extends Table{
	public QcUserPwMrbTable() {
		super("qc_user_pw_mrb","工序过程检验MRB权限表");
		this.setSystemCode("qc");
		// 列信息
		this.addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		// Because user_code, qctp_code and org_code together form the key, each pair can appear
		// only once per org_code. Inserting the same user and qctp_code again in that org_code is
		// a duplicate key.
		this.addColumn(new Column("user_code", QcColumnDescDef.USER_CODE, false));
		this.addColumn(new Column("qctp_code", QcColumnDescDef.QCTP_CODE, false));
		this.addColumn(new Column("remark", QcColumnDescDef.REMARK));
		// 索引
		this.addIndex(new Index("pk_qc_user_pw_mrb", IndexType.PRIMARY_KEY, new String[]{"user_code","qctp_code","org_code"}));
	}
}
