/*
 * Defines the mas_lpn_reg table in its constructor. The name and description go to the superclass
 * and the system code is set to "mas". Columns are then added with their description constants and
 * defaults, and the indexes come last, over columns added earlier. Most descriptions come from
 * BsColumnDescDef; only mas_model_code, mk_sn and mas_model_src use MasColumnDescDef.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

import java.math.BigDecimal;

/**
 * 机加标签注册表
 * @table_define
 */
@DbMetaData
@SuppressWarnings({ "unused" })
public class MasLpnRegTable extends Table
{
	public MasLpnRegTable()
	{
		super("mas_lpn_reg","机加标签注册表" );
		setSystemCode("mas");

		addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE, false));

		addColumn(new Column("lpn",BsColumnDescDef.LPN, false));

		addColumn(new Column("mas_model_code",MasColumnDescDef.MAS_MODEL_CODE, false));

		addColumn(new Column("po_code",BsColumnDescDef.PO_CODE));

		addColumn(new Column("sup_code",BsColumnDescDef.SUP_CODE));

		addColumn(new Column("mf_code",BsColumnDescDef.MF_CODE));

		addColumn(new Column("country_code",BsColumnDescDef.COUNTRY_CODE));

		addColumn(new Column("mf_date",BsColumnDescDef.MF_DATE));

		addColumn(new Column("lotno",BsColumnDescDef.LOTNO));

		// Counters such as lpn_qty and print_cn default to BigDecimal.ZERO, and flags such as
		// is_print and is_lpn_used default to "n".
		addColumn(new Column("lpn_qty",BsColumnDescDef.LPN_QTY, false)).setDefValue(BigDecimal.ZERO);

		addColumn(new Column("mk_sn",MasColumnDescDef.MK_SN));

		addColumn(new Column("is_print",BsColumnDescDef.IS_PRINT, false)).setDefValue("n");

		addColumn(new Column("print_by",BsColumnDescDef.PRINT_BY));

		addColumn(new Column("print_date",BsColumnDescDef.PRINT_DATE));

		addColumn(new Column("print_cn",BsColumnDescDef.PRINT_CN, false)).setDefValue(BigDecimal.ZERO);

		addColumn(new Column("is_lpn_used",BsColumnDescDef.IS_LPN_USED, false)).setDefValue("n");

		addColumn(new Column("used_by",BsColumnDescDef.USED_BY));

		addColumn(new Column("used_date",BsColumnDescDef.USED_DATE));

		addColumn(new Column("mas_model_src",MasColumnDescDef.MAS_MODEL_SRC, false));

		addColumn(new Column("remark",BsColumnDescDef.REMARK));

		// cont_code and cont_md_code are the only columns in this table flagged with
		// setStore(false).
		addColumn(new Column("cont_code",BsColumnDescDef.CONT_CODE, false)).setStore(false);

		addColumn(new Column("cont_md_code",BsColumnDescDef.CONT_MD_CODE, false)).setStore(false);

		// The primary key lists lpn before org_code, the reverse of their column order, so lpn is
		// the leading key column.
		addIndex(new Index("pk_mas_lpn_reg", IndexType.PRIMARY_KEY, "lpn", "org_code" ));
		addIndex(new Index("ix_mas_lpn_reg_1", IndexType.NON_UNIQUE, "sup_code" ));
		addIndex(new Index("ix_mas_lpn_reg_2", IndexType.NON_UNIQUE, "po_code" ));
		addIndex(new Index("ix_mas_lpn_reg_3", IndexType.NON_UNIQUE, "mas_model_code" ));

	}
}
