/*
 * Read-only board of wms_msd_hw rows whose LPN stock has loc_stat 1 and which have been held
 * longer than the org parameter bsp008 allows. The SQL computes in_days against a :current_time
 * parameter that beforeSelect fills with the server time, keeping rows whose in_days exceeds
 * bsp008. For the mainlist query only, afterSelect recomputes the elapsed days in Java, drops rows
 * not past bsp008, adds storage and warning figures including bsp009, and resets the total size to
 * the rows left.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("wms/wmsBsmsdDpBoxBoard")
public class WmsBsmsdDpBoxBoardModel extends QueryDataModel{

	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	@Autowired
	private MasterDaoHelper masterDaoHelper;
	
	public WmsBsmsdDpBoxBoardModel() {
		setModelCode("wms_bsmsd_dp_box_board");		
		setBaseSelectSql(" with temp_hw as(\n"
				+"select a.global_id ,a.org_code,a.msd_dp_code,a.btime ,a.mtrl_code ,prm.org_prm_value,\n"
				+"extract (day from to_timestamp(:current_time,'yyyy-mm-dd hh24:mi:ss') - to_timestamp(to_char(a.btime,'yyyy-mm-dd hh24:mi:ss'),'yyyy-mm-dd hh24:mi:ss'))  in_days,\n"
				+"c.lpn,c.store_code \n"
				+"from wms_msd_hw a  \n"
				+"inner join bs_lpn_stock c on a.lpn_id=c.lpn_id and c.loc_stat=1 \n"
				+"inner join bs_org_prm prm on prm.org_code =a.org_code and prm.org_prm_code='bsp008'\n"
				+"where 1=1 and prm.org_prm_value>'0' \n"
				+")\n"
				+"select  a.*,d.dev_name msd_dp_name ,s.store_name ,\n"
				+"b.mtrl_name,b.mtrl_desc,b.mtrl_lev\n"
				+" from temp_hw a  \n"
				+" inner join bs_dev d on d.org_code=a.org_code and d.dev_code=a.msd_dp_code  \n"
				+" inner join bs_mtrl b on b.org_code =a.org_code and b.mtrl_code=a.mtrl_code \n"
				+" left join bs_store s on s.org_code =a.org_code and s.store_code=a.store_code \n"
				+" where 1=1 and a.in_days > cast(a.org_prm_value as numeric)  \n");
		
		setTableName("wms_msd_hw");
	}

	protected void beforeSelect(SelectParams selectParams,DataRow fixedParams){
		//这里传入服务器日期作为参数值
	    fixedParams.setString( "current_time", DateTimeUtils.format(this.masterDaoHelper.getServerDateTime(),"yyyy-MM-dd HH:mm:ss"));
	}
	
	@Override
	protected void afterSelect(SelectParams selectParams,DataRow fixedParams, DataTable dataTable) {
		//只处理mainlist
		if (!"mainlist".equals(selectParams.getSelectModel())) {
			return;
		}
		// Looping over a copy from the end lets rows be removed from dataTable by index without
		// shifting the indices still to visit.
		DataTable table = new DataTable();
		table.addRows(dataTable.getRows());
		Date serverDateTime = this.masterDaoHelper.getServerDateTime();
		for(int i = table.size()-1;i >= 0;i--) {
			DataRow row = table.get(i);
			int bsp008 = this.bsOrgPrmService.getInt(row.getString("org_code"),"bsp008", true);
			int bsp009 = this.bsOrgPrmService.getInt(row.getString("org_code"),"bsp009", true);
			int differenceOfHour = CoreUtils.differenceOfDaysByMillSecond(row.getDate("btime"), serverDateTime);
			// With btime ten days before now and bsp008 of 7, storage_days is 10 and over_war_days
			// is 3; a bsp008 of 0 or less drops the row.
			int overWarDays = differenceOfHour - bsp008;
				if(bsp008 > 0 && overWarDays > 0) {
					dataTable.get(i).setObject("storage_days", differenceOfHour);
					dataTable.get(i).setObject("war_storage_days",bsp008);
					dataTable.get(i).setObject("max_storage_days", bsp009);
					dataTable.get(i).setObject("over_war_days", overWarDays);
				}else {
					dataTable.remove(i);
				}
		}
		
		// The total is reset so it matches the rows left after this filtering.
		dataTable.setTotalSize(dataTable.size());
			
	}
	
}
