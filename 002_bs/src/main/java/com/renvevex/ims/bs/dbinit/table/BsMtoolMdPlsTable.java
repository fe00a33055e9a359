/*
 * Declares bs_mtool_md_pls, which holds injection-mould attributes per mmd_code and org_code,
 * including tonnage limits and weight. The constructor follows the same pattern as the other Table
 * subclasses: name and description, system code bs, columns, then the key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

  @DbMetaData
   public class BsMtoolMdPlsTable extends Table {
	  
	  public BsMtoolMdPlsTable(){
		   // The description is written as Java Unicode escapes. The compiler turns these into
		   // characters before anything else, so the result is an ordinary String, like the
		   // literal descriptions in the other tables.
		   super("bs_mtool_md_pls","\u5de5\u88c5\u578b\u53f7\u6ce8\u5851\u6907\u5177\u5c5e\u6027\u8868");
		   setSystemCode("bs");
		   
		   
		   addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
		   addColumn(new Column("mmd_code", BsColumnDescDef.MMD_CODE,false));
		   // The default here is the int 0, not BigDecimal.ZERO, so a change to how defaults are
		   // typed must handle both forms.
		   addColumn(new Column("pls_mt_type", BsColumnDescDef.PLS_MT_TYPE,false)).setDefValue(0);
		   addColumn(new Column("tonnage_up", BsColumnDescDef.TONNAGE_UP,false)); //吨数上限
		   addColumn(new Column("tonnage_low", BsColumnDescDef.TONNAGE_LOW,false));//吨数下限	   
		   addColumn(new Column("mt_weight", BsColumnDescDef.MT_WEIGHT,false));//模仁重量
		   // This table has no remark column; only the key columns and the four attribute columns
		   // are registered.
		   addIndex(new Index("pk_bs_mtool_md_pls",IndexType.PRIMARY_KEY,new String[]{"mmd_code","org_code"}));
	    }


}
