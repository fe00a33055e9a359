/*
 * Declares the bs_exce_queue table for system code "bs" entirely inside its constructor. The super
 * call fixes the table name and its description text, then columns are appended in order and
 * indexes come last, naming columns by the same strings. The order matters only in that each index
 * refers to columns already declared above it.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsExceQueueTable extends Table {

	public BsExceQueueTable() {

		super("bs_exce_queue", "异常队列表");

		setSystemCode("bs");

		// exce_queue_inc is the row's own key column; org_code here is an ordinary column and is
		// not part of the primary key.
		addColumn(new Column("exce_queue_inc", BsColumnDescDef.EXCE_QUEUE_INC, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("exce_doc_code", BsColumnDescDef.EXCE_DOC_CODE, false));
        addColumn(new Column("src_hand_inc", BsColumnDescDef.SRC_HAND_INC, false));
        addColumn(new Column("user_code", BsColumnDescDef.USER_CODE, false));
        addColumn(new Column("exce_dist_type", BsColumnDescDef.EXCE_DIST_TYPE, false));
        addColumn(new Column("exce_dist_stat", BsColumnDescDef.EXCE_DIST_STAT, false));
        // From here the two-argument Column form omits the false flag that the columns above pass.
        addColumn(new Column("exce_dist_ref", BsColumnDescDef.EXCE_DIST_REF));
        addColumn(new Column("template_code", BsColumnDescDef.TEMPLATE_CODE));
        addColumn(new Column("template_theme", BsColumnDescDef.TEMPLATE_THEME));
        addColumn(new Column("exce_msg_context", BsColumnDescDef.EXCE_MSG_CONTEXT));
        // setDefValue is chained on what addColumn returns, so the "n" default is attached to
        // is_send_cmp alone; is_del below uses the same chain.
        addColumn(new Column("is_send_cmp", BsColumnDescDef.IS_SEND_CMP, false)).setDefValue("n");
        addColumn(new Column("exce_send_user", BsColumnDescDef.EXCE_SEND_USER));
        addColumn(new Column("exce_send_date", BsColumnDescDef.EXCE_SEND_DATE));
        addColumn(new Column("send_err_msg", BsColumnDescDef.SEND_ERR_MSG));
        // send_try_times passes false like is_send_cmp but gets no default value from this
        // declaration.
        addColumn(new Column("send_try_times", BsColumnDescDef.SEND_TRY_TIMES, false));
        addColumn(new Column("is_del", BsColumnDescDef.IS_DEL, false)).setDefValue("n");
        addColumn(new Column("del_reason", BsColumnDescDef.DEL_REASON));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // A single-column key means one exce_queue_inc value identifies a row whatever its
        // org_code or user_code.
        addIndex(new Index("pk_bs_exce_queue", IndexType.PRIMARY_KEY, new String[]{"exce_queue_inc"}));
        // exce_doc_code and user_code get separate non-unique indexes, so many queue rows may
        // share either value.
        addIndex(new Index("ix_bs_exce_queue_1", IndexType.NON_UNIQUE, new String[]{"exce_doc_code"}));
		addIndex(new Index("ix_bs_exce_queue_2", IndexType.NON_UNIQUE, new String[]{"user_code"}));
	}

}
