/*
 * Lists individual spare parts from bs_spare through a read-only query model. Each row is joined
 * to its organization, spare model, store, supplier and creator/updater names, and only spares
 * whose model has management type 2 are kept. Each row also gets eam_indays, the whole days from
 * in_date (or created_date when in_date is null) to a current date. beforeSelect binds that
 * current date and adds a default sort before every select.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value="eam/eamSpareIdDetailQuery")
public class EamSpareIdDetailQueryModel extends QueryDataModel {

   @Autowired
   private MasterDaoHelper masterDaoHelper ;

	public EamSpareIdDetailQueryModel(){
		this.setModelCode("eam_spare_id_detail");
		this.setTableName("bs_spare");

		// Both dates are cut to yyyymmdd before subtracting, so time of day is ignored: a spare
		// received late yesterday counts as 1 day. The filter on bs_spare_md.smd_mg_type also
		// drops spares with no matching model row, even though that join is a left join.
		setBaseSelectSql("select\n" +
				"  bs_spare.global_id ,\n" +
				"  bs_spare.spare_code ,\n" +
				"  bs_spare.spare_name ,\n" +
				"  bs_spare.smd_code ,\n" +
				"  bs_spare_md.smd_name ,\n" +
				"  bs_spare.sup_code ,\n" +
				"  bs_sup.sup_name ,\n" +
				"  bs_spare.loc_stat ,\n" +
				"  bs_spare.spare_stat ,\n" +
				"  bs_spare.po_code ,\n" +
				"  bs_spare.in_date ,\n" +
				"  bs_spare.store_code ,\n" +
				"  bs_store.store_name,\n" +
				"  bs_spare.storeloc_code ,\n" +
				"  bs_spare.mf_dev_sn ,\n" +
				"  bs_spare.is_valid ,\n" +
				"  bs_spare.org_code ,\n" +
				"  ims_org.org_name,\n" +
				"  bs_spare.remark ,\n" +
				"  bs_spare.created_by ,\n" +
				"  vi_created_name.created_name ,\n" +
				"  bs_spare.created_date ,\n" +
				"  bs_spare.updated_by ,\n" +
				"  vi_updated_name.updated_name ,\n" +
				"  bs_spare.updated_date,\n" +
				"  extract (day from to_timestamp(:current_date,'yyyymmdd') - to_timestamp(to_char(case when bs_spare.in_date is null then bs_spare.created_date else bs_spare.in_date end,'yyyymmdd'),'yyyymmdd')) eam_indays\n" +
				"from bs_spare \n" +
				"left join ims_org on ims_org.org_code = bs_spare.org_code\n" +
				"left join bs_spare_md on bs_spare_md.org_code = ims_org.org_code and bs_spare.smd_code = bs_spare_md.smd_code\n" +
				"left join bs_store on bs_store.org_code = ims_org.org_code and bs_store.store_code = bs_spare.store_code\n" +
				"left join bs_sup on bs_sup.sup_code = bs_spare.sup_code\n" +
				"left join vi_created_name on vi_created_name.user_code = bs_spare.created_by\n" +
				"left join vi_updated_name on vi_updated_name.user_code = bs_spare.updated_by\n" +
				"where 1 = 1 and bs_spare_md.smd_mg_type = 2");
	}

   @Override
	protected void beforeSelect(SelectParams selectParams,DataRow fixedParams){
	   // :current_date appears in the base SQL, so it must be bound on every select. It comes from
	   // the server date-time helper rather than the JVM clock, and its yyyyMMdd format matches
	   // the 'yyyymmdd' pattern the SQL parses.
	   fixedParams.setObject("current_date", DateTimeUtils.format(masterDaoHelper.getServerDateTime(),"yyyyMMdd"));
	   // A sort given by the caller is kept; the default applies only when none was given.
	   if(StringUtils.isEmpty(selectParams.getOrderBy())) {
		   selectParams.setOrderBy("org_code asc,updated_date desc");
	   }
   }

}
