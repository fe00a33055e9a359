/*
 * Declares bs_mtool, the table of individual tools, each tied to a model through mmd_code. The
 * constructor registers identity, supplier, location, status, date, usage-count and assignment
 * columns, a few with defaults, then four setStore(false) columns. It ends with a primary key on
 * mtool_code plus org_code and three non-unique indexes.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsMtoolTable extends Table{
	
	public BsMtoolTable(){
		super("bs_mtool","工装表");
		setSystemCode("bs");
		addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
		// mmd_code passes false, and ix_bs_mtool_1 below indexes it, so every tool carries a model
		// code that can be searched.
		addColumn(new Column("mmd_code",BsColumnDescDef.MMD_CODE,false));
		addColumn(new Column("mtool_code",BsColumnDescDef.MTOOL_CODE,false));
		addColumn(new Column("mtool_name",BsColumnDescDef.MTOOL_NAME,false));
		addColumn(new Column("mf_dev_sn",BsColumnDescDef.MF_DEV_SN));
		addColumn(new Column("sup_code",BsColumnDescDef.SUP_CODE));
		addColumn(new Column("mf_code",BsColumnDescDef.MF_CODE));
		addColumn(new Column("asset_code",BsColumnDescDef.ASSET_CODE));
		// loc_stat defaults to the int 1, while mtool_stat, mdt_pas_stat and mtool_src_type
		// default to the int 0.
		addColumn(new Column("loc_stat",BsColumnDescDef.LOC_STAT,false)).setDefValue(1);
		addColumn(new Column("mtool_stat",BsColumnDescDef.MTOOL_STAT,false)).setDefValue(0);
		addColumn(new Column("store_code",BsColumnDescDef.STORE_CODE));
		addColumn(new Column("storeloc_code",BsColumnDescDef.STORELOC_CODE));
		addColumn(new Column("scrap_time",BsColumnDescDef.SCRAP_TIME));
		addColumn(new Column("mf_date",BsColumnDescDef.MF_DATE));
		addColumn(new Column("pur_date",BsColumnDescDef.PUR_DATE));
		addColumn(new Column("last_uk_date",BsColumnDescDef.LAST_UK_DATE));
		// The two usage counters start at BigDecimal.ZERO, so a new tool has 0 recorded uses, not
		// null.
		addColumn(new Column("uk_used_times",BsColumnDescDef.UK_USED_TIMES,false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("tot_used_times",BsColumnDescDef.TOT_USED_TIMES,false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("wp_code",BsColumnDescDef.WP_CODE));
		addColumn(new Column("pl_code",BsColumnDescDef.PL_CODE));
		addColumn(new Column("dev_code",BsColumnDescDef.DEV_CODE));
		addColumn(new Column("po_code",BsColumnDescDef.PO_CODE));
		addColumn(new Column("in_date",BsColumnDescDef.IN_DATE));
		// is_sick uses the two-argument form but still defaults to "n". mdt_pas_stat likewise has
		// a default without passing false.
		addColumn(new Column("is_sick",BsColumnDescDef.IS_SICK)).setDefValue("n");
		addColumn(new Column("iadj_date",BsColumnDescDef.IADJ_DATE));
		addColumn(new Column("oadj_date",BsColumnDescDef.OADJ_DATE));
		addColumn(new Column("mdt_pas_stat", BsColumnDescDef.MDT_PAS_STAT)).setDefValue(0);
		addColumn(new Column("mtool_src_type",BsColumnDescDef.MTOOL_SRC_TYPE,false)).setDefValue(0);
		// is_valid passes false and defaults to "y", as it does on bs_mtool_md.
		addColumn(new Column("is_valid",BsColumnDescDef.IS_VALID,false)).setDefValue("y");
		addColumn(new Column("remark",BsColumnDescDef.REMARK));
		// The main and detail tool codes and names are added with setStore(false), chained the
		// same way as the columns in the model table.
		addColumn(new Column("mtool_code_m",BsColumnDescDef.MTOOL_CODE_M)).setStore(false);
		addColumn(new Column("mtool_name_m",BsColumnDescDef.MTOOL_NAME_M)).setStore(false);
		addColumn(new Column("mtool_code_d",BsColumnDescDef.MTOOL_CODE_D)).setStore(false);
		addColumn(new Column("mtool_name_d",BsColumnDescDef.MTOOL_NAME_D)).setStore(false);
	
		// The key is mtool_code then org_code, matching the keys of the other per-tool tables.
		addIndex(new Index("pk_bs_mtool",IndexType.PRIMARY_KEY,new String[]{"mtool_code","org_code"}));
		// The three NON_UNIQUE indexes cover mmd_code, mf_dev_sn and updated_date one column each,
		// and duplicate values are allowed in all of them.
		addIndex(new Index("ix_bs_mtool_1",IndexType.NON_UNIQUE,new String[]{"mmd_code"}));
		addIndex(new Index("ix_bs_mtool_2",IndexType.NON_UNIQUE,new String[]{"mf_dev_sn"}));
		addIndex(new Index("ix_bs_mtool_fixed", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
	}
	

}
