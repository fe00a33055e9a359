/*
 * Declares bs_mtool_md, the main tool-model table keyed on mmd_code and org_code. Its constructor
 * registers the descriptive columns, a long run of warning thresholds, flags, purchase and stock
 * fields with fixed defaults, then four setStore(false) columns, a primary key and a non-unique
 * index on updated_date. Other tables here reuse the same mmd_code plus org_code key.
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
   public class BsMtoolMdTable extends Table {
	  
	  public BsMtoolMdTable(){
		   super("bs_mtool_md","工装型号表");
		   setSystemCode("bs");
		   
		   addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
		   addColumn(new Column("mmd_code",BsColumnDescDef.MMD_CODE,false));
		   addColumn(new Column("mmd_name",BsColumnDescDef.MMD_NAME,false));
		   addColumn(new Column("mttype_code",BsColumnDescDef.MTTYPE_CODE));
		   // mmd_type defaults to the int 0, while the numeric thresholds below default to
		   // BigDecimal.ZERO.
		   addColumn(new Column("mmd_type",BsColumnDescDef.MMD_TYPE,false)).setDefValue(0);
		   addColumn(new Column("munit",BsColumnDescDef.MUNIT));
		   addColumn(new Column("def_store_code",BsColumnDescDef.DEF_STORE_CODE));
		   addColumn(new Column("def_storeloc_code",BsColumnDescDef.DEF_STORELOC_CODE));
		   // The eight counters from uk_warn_times to scrap_warn_days all pass false and start at
		   // BigDecimal.ZERO. Because of this, a new model with no thresholds entered holds 0 in
		   // each field, not null.
		   addColumn(new Column("uk_warn_times",BsColumnDescDef.UK_WARN_TIMES,false)).setDefValue(BigDecimal.ZERO);
		   addColumn(new Column("fw_uk_warn_times",BsColumnDescDef.FW_UK_WARN_TIMES,false)).setDefValue(BigDecimal.ZERO);
		   addColumn(new Column("uk_warn_days",BsColumnDescDef.UK_WARN_DAYS,false)).setDefValue(BigDecimal.ZERO);
		   addColumn(new Column("fw_uk_warn_days",BsColumnDescDef.FW_UK_WARN_DAYS,false)).setDefValue(BigDecimal.ZERO);
		   addColumn(new Column("fw_scrap_warn_times",BsColumnDescDef.FW_SCRAP_WARN_TIMES,false)).setDefValue(BigDecimal.ZERO);
		   addColumn(new Column("fw_scrap_warn_days",BsColumnDescDef.FW_SCRAP_WARN_DAYS,false)).setDefValue(BigDecimal.ZERO);
		   addColumn(new Column("scrap_warn_times",BsColumnDescDef.SCRAP_WARN_TIMES,false)).setDefValue(BigDecimal.ZERO);
		   addColumn(new Column("scrap_warn_days",BsColumnDescDef.SCRAP_WARN_DAYS,false)).setDefValue(BigDecimal.ZERO);
		   // The yes/no flags are stored as the strings "n" or "y". These two and need_adjust
		   // start as "n".
		   addColumn(new Column("is_mtool_rcvtn",BsColumnDescDef.IS_MTOOL_RCVTN,false)).setDefValue("n");
		   addColumn(new Column("is_mtool_chk",BsColumnDescDef.IS_MTOOL_CHK,false)).setDefValue("n");		   
		   addColumn(new Column("need_adjust",BsColumnDescDef.NEED_ADJUST,false)).setDefValue("n");//需要校调  
		   // The four calibration day limits follow the same pattern as the warning counters: they
		   // pass false and default to BigDecimal.ZERO.
		   addColumn(new Column("iadj_warn_day",BsColumnDescDef.IADJ_WARN_DAY,false)).setDefValue(BigDecimal.ZERO);//内部校调预警日期
		   addColumn(new Column("iadj_exp_day",BsColumnDescDef.IADJ_EXP_DAY,false)).setDefValue(BigDecimal.ZERO);//内部校调过期日期
		   addColumn(new Column("oadj_warn_day",BsColumnDescDef.OADJ_WARN_DAY,false)).setDefValue(BigDecimal.ZERO);//外部校调预警日期
		   addColumn(new Column("oadj_exp_day",BsColumnDescDef.OADJ_EXP_DAY,false)).setDefValue(BigDecimal.ZERO);//外部校调过期日期
		   // The EAM number, purchase URL and currency are built with the two-argument form and
		   // get no default.
		   addColumn(new Column("eam_item_code",BsColumnDescDef.EAM_ITEM_CODE));//EAM编号
		   addColumn(new Column("purchase_url", BsColumnDescDef.PURCHASE_URL));// URL路径
		   addColumn(new Column("currency_code", BsColumnDescDef.CURRENCY_CODE));
		   // price, min_sk_qty and max_sk_qty all default to zero. A new model therefore starts
		   // with both stock bounds equal to 0.
		   addColumn(new Column("price", BsColumnDescDef.PRICE,false)).setDefValue(BigDecimal.ZERO);
		   addColumn(new Column("min_sk_qty", BsColumnDescDef.MIN_SK_QTY,false)).setDefValue(BigDecimal.ZERO); //库存下限
		   addColumn(new Column("max_sk_qty",BsColumnDescDef.MAX_SK_QTY,false)).setDefValue(BigDecimal.ZERO); //库存上限
		   // is_valid starts as "y", the opposite of the flags above, so new models begin as
		   // valid.
		   addColumn(new Column("is_valid",BsColumnDescDef.IS_VALID,false)).setDefValue("y");
		   addColumn(new Column("remark",BsColumnDescDef.REMARK));
		   // The EAM type names and the main model code and name are added with setStore(false),
		   // chained the same way as in the PCB and tool tables.
		   addColumn(new Column("eam_md_type",BsColumnDescDef.EAM_MD_TYPE)).setStore(false);//EAM型号名称
		   addColumn(new Column("eam_md_type_two",BsColumnDescDef.EAM_MD_TYPE_TWO)).setStore(false);//EAM型号名称
	       addColumn(new Column("mmd_code_m",BsColumnDescDef.MMD_CODE_M)).setStore(false);//主型号代码
	       addColumn(new Column("mmd_name_m",BsColumnDescDef.MMD_NAME_M)).setStore(false);//主型号名称
	       // The key puts mmd_code first, and org_code completes it.
	       addIndex(new Index("pk_bs_mtool_md",IndexType.PRIMARY_KEY,new String[]{"mmd_code","org_code" }));
	       // This index covers only updated_date and is NON_UNIQUE, so many models may share one
	       // timestamp value.
	       addIndex(new Index("ix_bs_mtool_md_fixed",IndexType.NON_UNIQUE,new String[]{"updated_date" }));
	    }
}
