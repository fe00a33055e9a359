/*
 * Declares the bs_clt_data table of collected data. It is keyed by its own ID, linked to other
 * records through att_ref_id and partitioned by created_date.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

/**
 * 采集数据表
 */
@DbMetaData
public class BsCltDataTable extends Table {

	public BsCltDataTable() {
		// 1.表名,2.功能描述
		super("bs_clt_data", "采集数据表");
		// 3.子系统编码
		this.setSystemCode("bs");
		// 4.定义字段
		// 采集数据ID	
		this.addColumn(new Column("clt_data_id",BsColumnDescDef.CLT_DATA_ID,false));
		// 关联ID	
		this.addColumn(new Column("att_ref_id",BsColumnDescDef.ATT_REF_ID,false));
		// 采集数据	
		this.addColumn(new Column("clt_data",BsColumnDescDef.CLT_DATA,false));
		// 备注	
		this.addColumn(new Column("remark",BsColumnDescDef.REMARK));
		// 5.定义索引
		this.addIndex(new Index("pk_bs_clt_data",IndexType.PRIMARY_KEY,new String[]{"clt_data_id"}));
		// Non-unique, since many collected rows may carry the same att_ref_id.
		this.addIndex(new Index("ix_bs_clt_data_1",IndexType.NON_UNIQUE,new String[]{"att_ref_id"}));
		// 6.定义表分区配置
		this.setPartitionColumnCode("created_date");
		// This is a MONTH cycle with value 6, unlike the YEAR cycle with value 1 on the scheduling
		// header; both settings together decide how rows are split by created_date.
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(6);
	}

}
