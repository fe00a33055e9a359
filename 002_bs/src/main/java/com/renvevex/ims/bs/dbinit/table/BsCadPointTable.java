/*
 * Declares the bs_cad_point table of CAD coordinates for each product placement point. It is keyed
 * by product, point location and organisation and has no secondary index.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * CAD明细表
 */
@DbMetaData
public class BsCadPointTable extends Table {

	/**
	 * x_point, y_point and r_point each get 0 through setDefValue, so a row inserted without
	 * coordinates gets X 0, Y 0 and angle 0. point_loc uses the same column description as in
	 * bs_bom_point.
	 */
	public BsCadPointTable() {
		// 1.表名,2.功能描述
		super("bs_cad_point", "CAD明细表");
		// 3.子系统编码
		this.setSystemCode("bs");
		// 4.定义字段
		// 组织	
		this.addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
		// 产品代码	
		this.addColumn(new Column("prod_code",BsColumnDescDef.PROD_CODE,false));
		// 站位代码	
		this.addColumn(new Column("point_loc",BsColumnDescDef.POINT_LOC,false));
		// 面别	
		this.addColumn(new Column("side_flag",BsColumnDescDef.SIDE_FLAG,false));
		// X	
		this.addColumn(new Column("x_point",BsColumnDescDef.X_POINT,false)).setDefValue(0);
		// Y	
		this.addColumn(new Column("y_point",BsColumnDescDef.Y_POINT,false)).setDefValue(0);
		// 角度	
		this.addColumn(new Column("r_point",BsColumnDescDef.R_POINT,false)).setDefValue(0);
		// 备注
		this.addColumn(new Column("remark",BsColumnDescDef.REMARK));
		// 5.定义索引
		this.addIndex(new Index("pk_bs_cad_point",IndexType.PRIMARY_KEY,new String[]{"prod_code","point_loc","org_code"}));
	}

}
