/*
 * Defines the vi_wms_mtrl database view for PostgreSQL and DM, giving every bs_mtrl row plus its
 * wms_bs_mtrl settings when a match exists.
 */
package com.renvevex.ims.wms.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;

/**
 * 物料信息视图
 *
 */
@DbMetaData({DatabaseType.POSTGRESQL,DatabaseType.DM})
public class ViWmsMtrlView extends View {

	public ViWmsMtrlView(){
		super("vi_wms_mtrl", "物料信息视图");
		// The left join keeps materials with no wms_bs_mtrl row; for those, enable_oqc and
		// is_bonded fall back to 'n' and fl_day stays null.
		this.setBody("select a.*,b.fl_day, \n"
    		       + "case when b.org_code is null then 'n' else b.enable_oqc end enable_oqc,\n"
    		       + "case when b.org_code is null then 'n' else b.is_bonded end is_bonded \n"
    		       + "from bs_mtrl a \n"
    		       + "left join wms_bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code");
	}
	
}
