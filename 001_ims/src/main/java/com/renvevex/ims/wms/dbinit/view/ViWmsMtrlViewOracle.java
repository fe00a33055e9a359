/*
 * Defines the vi_wms_mtrl view for Oracle with the same join and columns as the PostgreSQL/DM
 * variant; only the typing of the fallback flags differs.
 */
package com.renvevex.ims.wms.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;

/**
 * 物料信息视图(oracle)
 *
 */
@DbMetaData(DatabaseType.ORACLE)
public class ViWmsMtrlViewOracle extends View {

	public ViWmsMtrlViewOracle(){
		super("vi_wms_mtrl", "物料信息视图");
		// Unmatched materials get 'n' for enable_oqc and is_bonded, cast explicitly to
		// nvarchar2(1) so the CASE branch has a declared national-character type instead of a bare
		// literal.
		this.setBody("select a.*,b.fl_day, \n"
    		       + "case when b.org_code is null then cast('n' as nvarchar2(1)) else b.enable_oqc end enable_oqc,\n"
    		       + "case when b.org_code is null then cast('n' as nvarchar2(1)) else b.is_bonded end is_bonded \n"
    		       + "from bs_mtrl a \n"
    		       + "left join wms_bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code");
	}
}
