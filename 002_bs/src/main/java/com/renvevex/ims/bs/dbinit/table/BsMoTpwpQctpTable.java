/*
 * Declares the bs_mo_tpwp_qctp table: its columns, then a composite primary key and three
 * non-unique lookup indexes. Keying on mo_tpwp_id together with qctp_code lets one mo_tpwp_id own
 * several rows, one per qctp_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMoTpwpQctpTable extends Table {

	public BsMoTpwpQctpTable() {
		super("bs_mo_tpwp_qctp", "工单工序检验类型表");
		this.setSystemCode("bs");
		this.addColumn(new Column("mo_tpwp_id", BsColumnDescDef.MO_TPWP_ID, false));
		this.addColumn(new Column("qctp_code", BsColumnDescDef.QCTP_CODE, false));
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
		this.addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE, false));
		this.addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// A repeated (mo_tpwp_id, qctp_code) pair violates this key, while the same qctp_code may
		// appear under different mo_tpwp_id values.
		this.addIndex(new Index("pk_bs_mo_tpwp_qctp", IndexType.PRIMARY_KEY, new String[]{"mo_tpwp_id", "qctp_code"}));
		// These three indexes each cover one code column (wp_code, mo_code, tp_code) and allow
		// repeated values.
		this.addIndex(new Index("ix_bs_mo_tpwp_qctp_1", IndexType.NON_UNIQUE, new String[]{"wp_code"}));
		this.addIndex(new Index("ix_bs_mo_tpwp_qctp_2", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
		this.addIndex(new Index("ix_bs_mo_tpwp_qctp_3", IndexType.NON_UNIQUE, new String[]{"tp_code"}));
	}
}
