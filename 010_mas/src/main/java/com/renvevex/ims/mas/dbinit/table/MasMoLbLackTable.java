/*
 * Defines the mas_mo_lb_lack table in its constructor. After the name, description and "mas"
 * system code, it adds the record columns with MasColumnDescDef descriptions. It then declares a
 * primary key on lb_lack_code and org_code and six non-unique single-column indexes,
 * ix_mas_mo_lb_lack_1 through _6. Every indexed column is added before its index.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 标签差缺记录表
 * @table_define
 */
@DbMetaData
@SuppressWarnings({ "unused" })
public class MasMoLbLackTable extends Table
{
	public MasMoLbLackTable()
	{
		super("mas_mo_lb_lack","标签差缺记录表" );
		setSystemCode("mas");

		addColumn(new Column("org_code",MasColumnDescDef.ORG_CODE, false));

		addColumn(new Column("lb_lack_code",MasColumnDescDef.LB_LACK_CODE, false));

		// lbwp_id and heat_flow_code use the two-argument constructor, unlike lb_code and the
		// other identifiers below, which pass false.
		addColumn(new Column("lbwp_id",MasColumnDescDef.LBWP_ID));

		addColumn(new Column("heat_flow_code",MasColumnDescDef.HEAT_FLOW_CODE));

		addColumn(new Column("lb_code",MasColumnDescDef.LB_CODE, false));

		addColumn(new Column("mo_code",MasColumnDescDef.MO_CODE, false));

		addColumn(new Column("wp_code",MasColumnDescDef.WP_CODE, false));

		addColumn(new Column("mo_tpwp_id",MasColumnDescDef.MO_TPWP_ID, false));

		addColumn(new Column("src_lb_qty",MasColumnDescDef.SRC_LB_QTY, false));

		addColumn(new Column("lack_qty",MasColumnDescDef.LACK_QTY, false));

		// lack_mo_tpwp_id and lack_wp_code pair by name with mo_tpwp_id and wp_code above. Both
		// mo_tpwp_id and lack_mo_tpwp_id are indexed.
		addColumn(new Column("lack_mo_tpwp_id",MasColumnDescDef.LACK_MO_TPWP_ID, false));

		addColumn(new Column("lack_wp_code",MasColumnDescDef.LACK_WP_CODE, false));

		addColumn(new Column("lack_user_code",MasColumnDescDef.LACK_USER_CODE, false));

		addColumn(new Column("ref_code",MasColumnDescDef.REF_CODE));

		addColumn(new Column("lack_source",MasColumnDescDef.LACK_SOURCE));

		// lack_sure_stat is the only column in this table with a default, which is 1.
		addColumn(new Column("lack_sure_stat",MasColumnDescDef.LACK_SURE_STAT, false)).setDefValue(1);

		addColumn(new Column("reject_reason",MasColumnDescDef.REJECT_REASON));

		addColumn(new Column("sure_by",MasColumnDescDef.SURE_BY));

		addColumn(new Column("sure_date",MasColumnDescDef.SURE_DATE));

		addColumn(new Column("remark",MasColumnDescDef.REMARK));

		// The three name columns at the end are the ones marked setStore(false).
		addColumn(new Column("sure_name",MasColumnDescDef.SURE_NAME)).setStore(false);

		addColumn(new Column("lack_user_name",MasColumnDescDef.LACK_USER_NAME)).setStore(false);

		addColumn(new Column("lack_wp_name",MasColumnDescDef.LACK_WP_NAME)).setStore(false);

		addIndex(new Index("pk_mas_mo_lb_lack", IndexType.PRIMARY_KEY, "lb_lack_code", "org_code" ));
		addIndex(new Index("ix_mas_mo_lb_lack_1", IndexType.NON_UNIQUE, "lb_code" ));
		addIndex(new Index("ix_mas_mo_lb_lack_2", IndexType.NON_UNIQUE, "lbwp_id" ));
		addIndex(new Index("ix_mas_mo_lb_lack_3", IndexType.NON_UNIQUE, "mo_code" ));
		addIndex(new Index("ix_mas_mo_lb_lack_4", IndexType.NON_UNIQUE, "mo_tpwp_id" ));
		addIndex(new Index("ix_mas_mo_lb_lack_5", IndexType.NON_UNIQUE, "lack_mo_tpwp_id" ));
		// lack_user_code is the last indexed column. heat_flow_code, wp_code and lack_wp_code have
		// no index.
		addIndex(new Index("ix_mas_mo_lb_lack_6", IndexType.NON_UNIQUE, "lack_user_code" ));

	}
}
