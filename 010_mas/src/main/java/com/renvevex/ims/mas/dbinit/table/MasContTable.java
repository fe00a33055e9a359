/*
 * Defines mas_cont, one row per container code within an org, keyed on cont_code then org_code and
 * linked to a model through cont_md_code. The constructor adds nineteen columns covering sup_code,
 * mf_code and asset_code, loc_stat and cont_stat, store and storage location, several dates,
 * po_code, a source type and an is_valid flag. It then registers the primary key and two
 * non-unique indexes.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 盛具表
 */
@DbMetaData
public class MasContTable extends Table{
	
	public MasContTable() {
		super("mas_cont", "盛具表");
		this.setSystemCode("mas");
		
		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
		// cont_code and cont_md_code take their descriptions from BsColumnDescDef; the other
		// columns use MasColumnDescDef.
		this.addColumn(new Column("cont_code", BsColumnDescDef.CONT_CODE, false));
		this.addColumn(new Column("cont_md_code", BsColumnDescDef.CONT_MD_CODE, false));
		this.addColumn(new Column("cont_name", MasColumnDescDef.CONT_NAME, false));
		this.addColumn(new Column("sup_code", MasColumnDescDef.SUP_CODE));
		this.addColumn(new Column("mf_code", MasColumnDescDef.MF_CODE));
		this.addColumn(new Column("asset_code", MasColumnDescDef.ASSET_CODE));
		// loc_stat defaults to 1 and cont_stat to 0. cont_stat has the same name and default here
		// as in mas_cont_num_stock.
		this.addColumn(new Column("loc_stat", MasColumnDescDef.LOC_STAT, false)).setDefValue(1);
		this.addColumn(new Column("cont_stat", MasColumnDescDef.CONT_STAT, false)).setDefValue(0);
		this.addColumn(new Column("store_code", MasColumnDescDef.STORE_CODE, false));
		this.addColumn(new Column("storeloc_code", MasColumnDescDef.STORELOC_CODE));
		this.addColumn(new Column("scrap_time", MasColumnDescDef.SCRAP_TIME));
		this.addColumn(new Column("mf_date", MasColumnDescDef.MF_DATE));
		this.addColumn(new Column("pur_date", MasColumnDescDef.PUR_DATE));
		this.addColumn(new Column("po_code", MasColumnDescDef.PO_CODE));
		this.addColumn(new Column("in_date", MasColumnDescDef.IN_DATE));
		// cont_src_type defaults to 0 and is_valid to "y", each chained on the result of
		// addColumn.
		this.addColumn(new Column("cont_src_type", MasColumnDescDef.CONT_SRC_TYPE, false)).setDefValue(0);
		this.addColumn(new Column("is_valid", MasColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
		
		// Container codes are unique only within an org: code C1 in org O1 and code C1 in org O2
		// give two distinct keys.
		Index primary_key_index = new Index("pk_mas_cont", IndexType.PRIMARY_KEY,
				new String[] { "cont_code", "org_code" });
		this.addIndex(primary_key_index);
		
		// The index on cont_md_code serves listing the containers of one model.
		this.addIndex(new Index("ix_mas_cont_1",
				IndexType.NON_UNIQUE, new String[] { "cont_md_code" }));
		//按更新时间查询用的普通索引（非唯一）
		this.addIndex(new Index("ix_mas_cont_fixed",
				IndexType.NON_UNIQUE, new String[] { "updated_date" }));
	}

}
