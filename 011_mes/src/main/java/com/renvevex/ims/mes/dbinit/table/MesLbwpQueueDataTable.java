/*
 * Describes mes_lbwp_queue_data, a two-column table holding one lbwp_queue_data value for each
 * lbwp_queue_id key. Unlike the other tables here, it calls none of the partition setters, and its
 * only index is the primary key.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

@DbMetaData
public class MesLbwpQueueDataTable extends Table {

	public MesLbwpQueueDataTable() {
		super("mes_lbwp_queue_data", "标签流转队列数据表");
		this.setSystemCode("mes");
		this.addColumn(new Column("lbwp_queue_id", MesColumnDescDef.LBWP_QUEUE_ID, false));
		this.addColumn(new Column("lbwp_queue_data", MesColumnDescDef.LBWP_QUEUE_DATA));
		
		this.addIndex(new Index("pk_mes_lbwp_queue_data", IndexType.PRIMARY_KEY, new String[] { "lbwp_queue_id" }));
	}

}
