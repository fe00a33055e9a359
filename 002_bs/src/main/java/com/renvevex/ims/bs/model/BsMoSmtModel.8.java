package com.renvevex.ims.bs.model;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * SMT工单
 *
 */
@DataModel(value = "bs/bsMoSmt", supportAtt = true)
public class BsMoSmtModel extends MasterDataModel {

	@Autowired
	private BsService bsService;

	/**
	 * Removes an order and all its dependent rows, resets its plan and any child-order plans to
	 * status 0, and writes a delete log.
	 */
	@MasterTransactional
	private void delMosData(DataRow dsDelParam, DataRow dsDelRow, String aFlg, List<String> moArr) {
		DataRow delparam = DataRowImpl.create();
		delparam.setString("org_code", dsDelParam.getString("org_code"));
		delparam.setString("mo_code", dsDelParam.getString("mo_code"));
		delparam.setInt("mo_stat", dsDelParam.getInt("mo_stat"));
		delparam.setString("is_tf_lock", dsDelParam.getString("is_tf_lock"));
		delparam.setString("is_prochk", dsDelParam.getString("is_prochk"));
		
		// The order header is removed only when mo_stat, is_tf_lock and is_prochk all match the
		// given values, but the child deletes below run regardless of whether this one removed a
		// row.
		String delMoSql = " delete from bs_mo where org_code=:org_code and mo_code=:mo_code and mo_stat = :mo_stat and is_tf_lock = :is_tf_lock and is_prochk = :is_prochk";
		masterDaoHelper.update(delMoSql, delparam);

		String delMoSmtSql = " delete from bs_mo_smt where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoSmtSql, delparam);
		
		String delMoTpSql = " delete from bs_mo_tp where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoTpSql, delparam);
		
		String delMoTpStruSql = " delete from bs_mo_tpstru where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoTpStruSql, delparam);
		
		String delMoTpWpSql = " delete from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoTpWpSql, delparam);
		
		String delMoLbStdaccSql = " delete from bs_mo_lb_stdacc where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoLbStdaccSql, delparam);
		
		String delMoFstSql = " delete from bs_mo_fst where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoFstSql, delparam);

		String delMoMtrllocSql = " delete from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoMtrllocSql, delparam);

		String delMoMnMtoolSql = " delete from bs_mo_mn_mtool where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoMnMtoolSql, delparam);

		String delMoMnPostSql = " delete from bs_mo_mn_post where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoMnPostSql, delparam);

		String delMoSchedSql = " delete from bs_mo_sched where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoSchedSql, delparam);

		String delMoSchedWpSql = " delete from bs_mo_sched_wp where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoSchedWpSql, delparam);

		String delMoProgSql = " delete from bs_mo_prog where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoProgSql, delparam);

		String delMoProgWpSql = " delete from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoProgWpSql, delparam);

		String delMoRmaSql = " delete from bs_mo_rma where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoRmaSql, delparam);
		
		// The bs_mn_* tables key on mn_code, which is matched against the order code.
		String delMoStoreSql = " delete from bs_mn_store where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMoStoreSql, delparam);

		String delMnMtrlSql = " delete from bs_mn_mtrl where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMnMtrlSql, delparam);

		String delMoOptsSql = " delete from bs_mn_opts where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMoOptsSql, delparam);
		
		String delMoAnalySql = " delete from bs_mo_analy where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoAnalySql, delparam);
		
		String delMnMtrlBakSql = " delete from bs_mn_mtrl_bak where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMnMtrlBakSql, delparam);
		
		String delMoMtrllocBakSql = " delete from bs_mo_mtrlloc_bak where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoMtrllocBakSql, delparam);
		
		String delMnOptsBakSql = " delete from bs_mn_opts_bak where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMnOptsBakSql, delparam);
		
		// A complex order owns child orders whose complex_mo_code is this code; each child that
		// has a plan loses its bs_mo, bs_mn_mtrl and bs_mn_opts rows, and its plan is set back to
		// wplan_stat 0.
		if ("y".equals(dsDelRow.getString("is_complex_mo"))) {
			DataRow cmpMoParam = DataRowImpl.create();
			cmpMoParam.setString("org_code", dsDelRow.getString("org_code"));
			cmpMoParam.setString("mo_code", dsDelRow.getString("mo_code"));
			String cmpMoSql = "select org_code,mo_code,wplan_code \n"
					+ "from bs_mo \n"
					+ "where org_code=:org_code and complex_mo_code=:mo_code and wplan_code is not null";
			DataTable dsCmpMo = masterDaoHelper.select(cmpMoSql, cmpMoParam);
			for (int i = 0; i < dsCmpMo.getRows().size(); i++) {
				DataRowImpl dsCmpMoRow = (DataRowImpl) dsCmpMo.getRows().get(i);
				delMoAndMnData(dsCmpMoRow);
				
	            DataRow wplanParams =   DataRowImpl.create();
		        wplanParams .setString("model_code","bs_wplan");
				wplanParams .setLong("check_type",1L);
				wplanParams .setString("org_code",dsCmpMoRow.getString("org_code"));
				wplanParams .setString("wplan_code",dsCmpMoRow.getString("wplan_code"));
				
				DataRow wplanRow = checkHelper.checkData(wplanParams);
				
				DataRow updateWplanParam =DataRowImpl.create();
				updateWplanParam.setInt("wplan_stat", 0);
				// The plan's current status, read just above, goes in as old_wplan_stat together
				// with the old_ key values.
				updateWplanParam.setObject("old_wplan_stat", wplanRow.getInt("wplan_stat"));
	            updateWplanParam.setObject("old_org_code", dsCmpMoRow.getString("org_code"));
	            updateWplanParam.setObject("old_wplan_code", dsCmpMoRow.getString("wplan_code"));
				masterDaoHelper.updateTable("bs_wplan", updateWplanParam );
				
			}
		}
		
		// An order without a plan skips the reset but is still logged below.
		if (dsDelRow.existsAndNotEmpty("wplan_code")) {
			String txtOrg = dsDelRow.getString("org_code");
			String txtWplan = dsDelRow.getString("wplan_code");
			StringBuilder str = new StringBuilder();
			String txt = str.append(txtOrg).append("|").append(txtWplan).toString();
			// The key is "org_code|wplan_code", so a plan shared by several orders in one batch is
			// reset and logged only once; moArr is the caller's list and keeps these keys across
			// calls.
			if (!moArr.contains(txt)) {
				// Java passes aFlg by value, so setting it here only steers the log step below;
				// the caller's own value stays unchanged.
				aFlg = "y";
				moArr.add(txt);
			
				DataRow wplanParams =     DataRowImpl.create() ;
		        wplanParams .setString("model_code","bs_wplan");
				wplanParams .setLong("check_type",1L);
				wplanParams .setString("org_code",dsDelRow.getString("org_code"));
				wplanParams .setString("wplan_code",dsDelRow.getString("wplan_code"));
				DataRow wplanRow = checkHelper.checkData(wplanParams) ;
				
				DataRow updateWplanParam = DataRowImpl.create() ;
				updateWplanParam.setInt("wplan_stat", 0);
				updateWplanParam.setObject("old_wplan_stat", wplanRow.getInt("wplan_stat"));
	            updateWplanParam.setObject("old_org_code", dsDelRow.getString("org_code"));
	            updateWplanParam.setObject("old_wplan_code", dsDelRow.getString("wplan_code"));
				masterDaoHelper.updateTable("bs_wplan", updateWplanParam );
			
			}
		}
		
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", dsDelRow.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", "EVT_BS00012");
		bsLogDto.getBody().setString("doc_code", dsDelRow.getString("mo_code"));
		bsLogDto.getBody().setInt("doc_src_type", 3);
		bsLogDto.getBody().setString("remark", dsDelRow.getString("wplan_code"));
		// The log gets a bs_wplan entry only when this call reset the plan itself, not when an
		// earlier call in the batch already did.
		if ("y".equals(aFlg)) {
			DataRow wplan = DataRowImpl.create();
	        wplan .setString("model_code","bs_wplan");
	        wplan .setLong("check_type",1L);
	        wplan .setString("org_code",dsDelRow.getString("org_code"));
	        wplan .setString("wplan_code",dsDelRow.getString("wplan_code"));
			DataRow wplanData = checkHelper.checkData(wplan );
			DataRow otherRow = bsLogDto.add("bs_wplan");
			otherRow.setObject("old_wplan_stat", wplanData.getInt("wplan_stat"));
			otherRow.setObject("wplan_stat", 0);
		}
		bsService.insertBsDocLog(bsLogDto);
	}



	/**
	 * Used only for child orders of a complex order; clears just the header and the material and
	 * option rows.
	 */
	private void delMoAndMnData(DataRow dsCmpMoRow) {
		DataRow delparam = DataRowImpl.create();
		delparam.setString("org_code", dsCmpMoRow.getString("org_code"));
		delparam.setString("mo_code", dsCmpMoRow.getString("mo_code"));
		
		String delMoSql = " delete from bs_mo where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoSql, delparam);

		String delMnMtrlSql = " delete from bs_mn_mtrl where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMnMtrlSql, delparam);

		String delMoOptsSql = " delete from bs_mn_opts where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoOptsSql, delparam);		
	}


	
	/**
	 * Production time is p_qty / std_cy * 60, rounded up to the INT column scale; for example,
	 * p_qty 90 and std_cy 60 give 1.5 * 60 = 90.
	 */
	private DataRow getPeDateForMo(Params params) {
		// std_cy is checked before it is used as the divisor below.
		checkHelper.checkNumberDataRow(params, "std_cy", 515L);
		BigDecimal pQty = params.getNumeric("p_qty");
		BigDecimal stdCy = params.getNumeric("std_cy");
		BigDecimal mid = NumberUtils.divide(pQty, stdCy);
		BigDecimal pdtTimes = NumberUtils.multiply(mid, new BigDecimal(60)).setScale(ColumnDescDef.INT.getPrecision(),
				RoundingMode.UP);
		params.setNumeric("pdt_times", pdtTimes);
		return bsService.getPeDateForMo(params);
	}
	


	/**
	 * Returns the display name of the lowest active analysis type among 1 to 4, or "n" when there
	 * is none.
	 */
	private DataRow getAnalyInfoType() {
		DataRow result = new DataRowImpl();
		String anayInfoTypeSql = "select min(anay_info_type) anay_info_type \n"
				+ "from bs_anay_info \n"
				+ "where anay_info_stat=1 and anay_info_type in (1,2,3,4)";
		DataRow anayInfoTypeRow = masterDaoHelper.selectOne(anayInfoTypeSql);
		// min() over no rows still returns one row with a null value, so an empty value also falls
		// back to "n".
		if (anayInfoTypeRow != null && anayInfoTypeRow.existsAndNotEmpty("anay_info_type")) {
			String anayInfoType = columnMapHelper.getColumnValueName("anay_info_type", anayInfoTypeRow.getInt("anay_info_type"));
			result.setObject("anay_info_type", anayInfoType);
		}else {
			result.setObject("anay_info_type", "n");
		}

		return result;
	}

}
