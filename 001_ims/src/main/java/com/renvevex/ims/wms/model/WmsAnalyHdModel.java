/*
 * Serves material-kitting analysis documents: the base query reads headers from wms_analy_hd with
 * org, analyst and creator/updater names, and six sub-models load the plan, MO, pmn,
 * owed-material, removed-material and held-material lines of one analysis through the :org_code
 * and :analy_code parameters. POST endpoints sit beside the model. checkStoreData and
 * saveMtrlFullAnalyse hand the request params to WmsMtrlFullAnalyseService. queryWplanList lists
 * plans that may be analysed, while queryWmsAnalyLog and queryOweMtrlDt read the log and
 * per-material detail tables of a saved analysis. saveMtrlFullAnalyse runs the analysis and then
 * the save on the same params object and returns only the _error_message_ value left in it.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.common.service.wms.analysemanage.WmsMtrlFullAnalyseService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("wms/wmsAnalyHd")
public class WmsAnalyHdModel extends MasterDataModel {
	
	/**
	 * Used only by saveMtrlFullAnalyse to check that the wms_ft001 feature is enabled before any
	 * analysis runs.
	 */
	@Autowired
	private GrantHelper grantHelper;
	
	/**
	 * Receives the raw request params for the store check, the analysis and the save.
	 */
	@Autowired
	private  WmsMtrlFullAnalyseService wmsMtrlFullAnalyseService;
	
	/**
	 * Left joins keep a header row even when its org, analyst user or creator/updater name cannot
	 * be found; analy_name is the analyst's user_name from ims_user.
	 */
	public WmsAnalyHdModel() {
		setModelCode("wms_analy_hd");
		setBaseSelectSql("select wms_analy_hd.*,\n" + 
				"ims_org.org_name,ims_user.user_name as analy_name, \n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from wms_analy_hd \n" + 
				"left join ims_user on wms_analy_hd.analy_user = ims_user.user_code \n" + 
				"left join ims_org on wms_analy_hd.org_code = ims_org.org_code\n" + 
				"left join vi_created_name on wms_analy_hd.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on wms_analy_hd.updated_by=vi_updated_name.user_code\n");
		// Adds a verification rule tying org_code to ims_org, with flags built by
		// CoreUtils.bitOr(9L).
		addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org",CoreUtils.bitOr(9L)));
		
		SubDataModel wmsAnalyWplanModel = new SubDataModel("wms_analy_wplan");
		// The inner joins drop plan lines whose plan or product has no row in the same org; the
		// customer name is looked up through the plan's cust_code without an org condition.
		wmsAnalyWplanModel.setBaseSelectSql("select a.*,b.cust_code,e.cust_name,c.prod_name,c.prod_desc,d.phase_name, b.so_code \n" + 
				"from wms_analy_wplan a \n" + 
				"inner join bs_wplan b on b.wplan_code = a.wplan_code and b.org_code = a.org_code  \n" + 
				"inner join vi_bs_prod c on c.prod_code = a.prod_code and c.org_code = a.org_code \n" + 
				"left join bs_phase d on d.phase_code = a.phase_code and d.org_code = a.org_code  \n" + 
				"left join bs_cust e on e.cust_code = b.cust_code \n" + 
				"where a.org_code = :org_code and a.analy_code = :analy_code");
		add(wmsAnalyWplanModel);
		
		SubDataModel wmsAnalyMoModel = new SubDataModel("wms_analy_mo");
		// Product, phase and customer come from the bs_mo row, while the production line name
		// comes from the analysis row's own pl_code.
		wmsAnalyMoModel.setBaseSelectSql("select a.*,b.wplan_code,b.prod_code,c.prod_name,c.prod_desc,b.phase_code,d.phase_name,d1.pl_name,b.cust_code,e.cust_name \n" + 
				"from wms_analy_mo a\n" + 
				"inner join bs_mo b on b.mo_code = a.mo_code and b.org_code = a.org_code \n" + 
				"inner join vi_bs_prod c on c.prod_code = b.prod_code and c.org_code = a.org_code \n" + 
				"left join bs_phase d on d.phase_code = b.phase_code and d.org_code = b.org_code\n" + 
				"left join bs_pl d1 on d1.pl_code = a.pl_code and d1.org_code = a.org_code \n" + 
				"left join bs_cust e on e.cust_code = b.cust_code \n" + 
				"where a.org_code = :org_code and a.analy_code = :analy_code ");
		
		add(wmsAnalyMoModel);
		
		// No joins, so every pmn line of the analysis is returned as stored.
		SubDataModel wmsAnalyPmnModel = new SubDataModel("wms_analy_pmn");
		wmsAnalyPmnModel.setBaseSelectSql("select a.* \n" + 
				"from wms_analy_pmn a \n" + 
				"where a.org_code = :org_code and a.analy_code = :analy_code ");
		add(wmsAnalyPmnModel);
		
		SubDataModel wmsAnalyMtrlOweModel = new SubDataModel("wms_analy_mtrl_owe");
		// tmp_rc sums, per material, the stock of LPNs marked is_rc='y' that have a bs_rc_lpn row
		// with mn_inc=0 and no bs_rc_pass row with mn_inc=0. For loc_stat=2 it takes remain_qty
		// from the LPN's highest-mn_inc bs_mn_lpn row instead of lpn_qty, so one LPN at loc_stat 2
		// with remain_qty 5 and another with lpn_qty 10 give rc_qty 15. Owed lines are listed only
		// when mtrlfull_less_qty > 0 and the material has at least one wms_analy_log row in the
		// same analysis; rc_qty is null when tmp_rc has no row for the material.
		wmsAnalyMtrlOweModel.setBaseSelectSql("with tmp_rc as ( \n" + 
				" select mtrl_code,\n" + 
				"  sum(case when a.loc_stat=2 \n" + 
				"  then (select c.remain_qty from bs_mn_lpn c where b.mn_inc=c.mn_inc) else a.lpn_qty end) rc_qty \n" + 
				" from bs_lpn_stock a \n" + 
				" left join (select max(mn_inc) mn_inc,lpn_id from bs_mn_lpn where 1=1 group by lpn_id) b on a.lpn_id =b.lpn_id \n" + 
				" where a.org_code=:org_code and a.is_rc='y' \n" + 
				" and exists (select 1 from bs_rc_lpn x where x.lpn_id=a.lpn_id and x.mn_inc=0) \n" + 
				" and not exists (select 1 from bs_rc_pass y where y.lpn_id=a.lpn_id and y.mn_inc=0) \n" + 
				" group by mtrl_code) \n" + 
				"select a.*,a1.mtrl_name,a1.mtrl_desc,b.rc_qty from wms_analy_mtrl_owe a \n" + 
				" inner join bs_mtrl a1 on a1.mtrl_code = a.mtrl_code and a1.org_code = a.org_code \n" + 
				"   left join tmp_rc b on a.mtrl_code=b.mtrl_code \n" + 
				"where a.org_code=:org_code and a.analy_code=:analy_code \n" + 
				" and a.mtrlfull_less_qty > 0 \n" + 
				" and exists (select 1 from wms_analy_log x where a.analy_code = x.analy_code and a.org_code = x.org_code and a.mtrl_code = x.mtrl_code)");
		add(wmsAnalyMtrlOweModel);
		
		// The inner join on bs_mtrl drops lines whose material is not defined in the same org.
		SubDataModel wmsAnalyRemoveMtrlModel = new SubDataModel("wms_analy_remove_mtrl");
		wmsAnalyRemoveMtrlModel.setBaseSelectSql("select a.*, b.mtrl_name, b.mtrl_desc \n" + 
				"from wms_analy_remove_mtrl a \n" + 
				"inner join bs_mtrl b on b.mtrl_code = a.mtrl_code and b.org_code = a.org_code \n" + 
				"where a.org_code = :org_code and a.analy_code = :analy_code");
		add(wmsAnalyRemoveMtrlModel);
		
		// Same shape as the removed-material query, with the inner join on bs_mtrl dropping
		// unknown materials.
		SubDataModel wmsAnalyHoldMtrlModel = new SubDataModel("wms_analy_hold_mtrl");
		wmsAnalyHoldMtrlModel.setBaseSelectSql("select a.*, b.mtrl_name, b.mtrl_desc \n" + 
				"from wms_analy_hold_mtrl a \n" + 
				"inner join bs_mtrl b on b.mtrl_code = a.mtrl_code and b.org_code = a.org_code \n" + 
				"where a.org_code = :org_code and a.analy_code = :analy_code");
		add(wmsAnalyHoldMtrlModel);
	}


	/**
	 * 检查wms模块中用于分析的数据
	 */
	@ResponseBody
	@RequestMapping(value = "/checkStoreData", method = RequestMethod.POST)
	public DataRow checkStoreData(@RequestBody Params params) {
		// The same params object is returned, so whatever the service writes into it goes back to
		// the client.
		wmsMtrlFullAnalyseService.checkStoreData(params);
		return params;
	}
	
	/**
	 * 查询可分析的计划列表
	 */
	@ResponseBody
	@RequestMapping(value = "/queryWplanList", method = RequestMethod.POST)
	public DataRow queryWplanList(@RequestBody Params params) {
		// org_code is required, checked with flag 3L.
		checkHelper.checkParams(params, new String[] { "org_code" }, 3L);
		
		//只查询最近180天创建的计划
		params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		
		// Eligible plans have wplan_stat 0, are not stock-locked (no bs_wplan_analy row or
		// is_lockstock 'n'), fall inside the date window and have at least one bs_wplan_mn_mtrl
		// row; newest plan codes come first. The product name and description come from bs_mtrl,
		// not vi_bs_prod.
		DataRow result = new DataRowImpl();
		String sql = "select a.wplan_code,a.prod_code,c.mtrl_name as prod_name,c.mtrl_desc as prod_desc,\n" + 
				" a.p_qty,a.phase_code,a.cust_code,a.pbdate,a.pedate,a.mo_type,a.pt_code, a.so_code, \n" + 
				" d.phase_name,e.pt_name,f.cust_name \n" + 
				"from bs_wplan a \n" + 
				"left join bs_wplan_analy b on a.wplan_code=b.wplan_code and a.org_code=b.org_code \n" + 
				"left join bs_mtrl c on a.prod_code=c.mtrl_code and a.org_code=c.org_code \n" + 
				"left join bs_phase d on d.phase_code=a.phase_code and d.org_code=a.org_code \n" + 
				"left join bs_pt e on e.pt_code=a.pt_code and e.org_code=a.org_code \n" + 
				"left join bs_cust f on f.cust_code=a.cust_code \n" + 
				"where a.wplan_stat=0 and (b.is_lockstock is null or b.is_lockstock='n') \n" + 
				"and a.org_code=:org_code \n" + 
				"and a.created_date>=:before_date \n" + 
				//有领料明细才能进行分析
				"and exists (select 1 from bs_wplan_mn_mtrl x where x.org_code=a.org_code and x.wplan_code=a.wplan_code) \n" + 
				"order by a.wplan_code desc ";
		// before_date is taken from the server's clock, so the window does not depend on the
		// client.
		DataTable bsWplanTable = masterDaoHelper.select(sql, params);
		result.setObject("bs_wplan_table", bsWplanTable);
		return result;
	}
	
	/**
	 * 物料齐套分析---保存齐套分析
	 */
	@ResponseBody
	@RequestMapping(value = "/saveMtrlFullAnalyse", method = RequestMethod.POST)
	public DataRow saveMtrlFullAnalyse(@RequestBody Params params) {
		// The feature check comes first, so a disabled feature throws SystemException before the
		// analysis or save can touch data.
		boolean isGrant = grantHelper.enableFeature("wms","wms_ft001");
		if(!isGrant) {
			throw new SystemException(messageHelper.getAsFormat("common.system.not.auth", messageHelper.get("wms.msg.0651")));
		}
		
		// The response carries only _error_message_, not the analysis results.
		DataRow result = new DataRowImpl();

		//先进行分析
		wmsMtrlFullAnalyseService.mtrlFullAnalyse(params);
		
		//再进行保存
		wmsMtrlFullAnalyseService.saveMtrlFullAnaly(params);
		
		// Reads whatever _error_message_ the two service calls left in params, which is null if
		// none was set.
		result.setString("_error_message_", params.getString("_error_message_"));
		return result;
	}
	
	/**
	 * Needs all four keys and returns the log lines of one analysed reference in seq order; the
	 * inner join drops lines whose material is missing from bs_mtrl.
	 */
	@ResponseBody
	@RequestMapping(value = "/queryWmsAnalyLog", method = RequestMethod.POST)
	public DataRow queryWmsAnalyLog(@RequestBody Params params) {
		checkHelper.checkParams(params, new String[] { "org_code","analy_code","analy_ref_code","analy_ref_type" }, 3L);
		
		String sql = "select a.*, b.mtrl_name, b.mtrl_desc \n" + 
				"from wms_analy_log a \n" + 
				"inner join bs_mtrl b on b.mtrl_code = a.mtrl_code and b.org_code = a.org_code \n" + 
				"where a.org_code = :org_code and a.analy_ref_code = :analy_ref_code \n" + 
				"and a.analy_code = :analy_code and a.analy_ref_type = :analy_ref_type \n" + 
				"order by a.seq \n";
		
		DataTable analyLogDataTable = masterDaoHelper.select(sql, params);
		DataRow result = new DataRowImpl();
		result.setObject("wms_analy_log", analyLogDataTable);
		return result;
	}
	
	@ResponseBody
	@RequestMapping(value = "/queryOweMtrlDt", method = RequestMethod.POST)
	public DataRow queryOweMtrlDt(@RequestBody Params params) {
		// All three keys are needed because every detail query below is filtered by org, analysis
		// and material.
		checkHelper.checkParams(params, new String[] { "org_code","analy_code","mtrl_code" }, 3L);
		
		// The inner join on bs_store drops stock lines whose store is not defined in the same org.
		String queryStockDt = "select a.*, b.store_name \n" + 
				"from wms_analy_mtrl_stock_dt a \n" + 
				"inner join bs_store b on b.store_code = a.store_code and b.org_code = a.org_code \n" + 
				"where a.org_code = :org_code and a.analy_code = :analy_code and a.mtrl_code = :mtrl_code \n" + 
				"order by a.store_code ";
		
		// analy_ref_type picks the document each online line points to: 0 is a bs_mo row (the only
		// branch with a production line name), 1 is a wms_mn row matched by pmn_code and 2 is a
		// bs_wplan row. Lines with another type, or whose document is gone, fall out of every
		// branch. The null pl_name keeps the column lists equal, as union all needs.
		String queryOnlineDt = "select * from (\n" + 
				" select a.*, c.pl_name, d.phase_name \n" + 
				" from wms_analy_mtrl_online_dt a \n" + 
				" inner join bs_mo b on b.mo_code = a.analy_ref_code and b.org_code = a.org_code and a.analy_ref_type = 0\n" + 
				" left join bs_pl c on c.pl_code = a.pl_code and c.org_code = a.org_code \n" + 
				" left join bs_phase d on d.phase_code = a.phase_code and d.org_code = a.org_code \n" + 
				" where a.org_code = :org_code and a.analy_code = :analy_code and a.mtrl_code = :mtrl_code \n" + 
				" union all \n" + 
				" select a.*, null pl_name, d.phase_name \n" + 
				" from wms_analy_mtrl_online_dt a \n" + 
				" inner join wms_mn w on w.pmn_code = a.analy_ref_code and w.org_code = a.org_code and a.analy_ref_type = 1\n" + 
				" left join bs_phase d on d.phase_code = a.phase_code and d.org_code = a.org_code \n" + 
				" where a.org_code = :org_code and a.analy_code = :analy_code and a.mtrl_code = :mtrl_code \n" + 
				" union all \n" + 
				" select a.*, null pl_name, d.phase_name \n" + 
				" from wms_analy_mtrl_online_dt a \n" + 
				" inner join bs_wplan wp on wp.wplan_code = a.analy_ref_code and wp.org_code = a.org_code and a.analy_ref_type = 2\n" + 
				" left join bs_phase d on d.phase_code = a.phase_code and d.org_code = a.org_code \n" + 
				" where a.org_code = :org_code and a.analy_code = :analy_code and a.mtrl_code = :mtrl_code\n" + 
				") analy_mtrl_online_dt \n" + 
				"order by analy_mtrl_online_dt.analy_ref_code ";
		
		// The left join keeps pre-inbound lines that have no store confirmation header, with
		// ro_code and cl_code null.
		String queryPreinDt = "select a.*, b.ro_code, b.cl_code \n" + 
				"from wms_analy_mtrl_prein_dt a \n" + 
				"left join wms_store_cfm_hd b on b.scfm_code = a.scfm_code and b.org_code = a.org_code \n" + 
				"where a.org_code = :org_code and a.analy_code = :analy_code and a.mtrl_code = :mtrl_code \n" + 
				"order by a.scfm_code ";
		
		String queryWayDt = "select a.*\n" + 
				"from wms_analy_mtrl_way_dt a \n" + 
				"where a.org_code = :org_code and a.analy_code = :analy_code and a.mtrl_code = :mtrl_code \n" + 
				"order by a.way_id ";
		
		// The four queries are independent and share one params row; each table is returned under
		// the name of its source table.
		DataTable mtrlStockDtTable = masterDaoHelper.select(queryStockDt, params);
		DataTable mtrlOnlineDtTable = masterDaoHelper.select(queryOnlineDt, params);
		DataTable mtrlPreinDtTable = masterDaoHelper.select(queryPreinDt, params);
		DataTable mtrlWayDtTable = masterDaoHelper.select(queryWayDt, params);
		DataRow result = new DataRowImpl();
		result.setObject("wms_analy_mtrl_stock_dt", mtrlStockDtTable);
		result.setObject("wms_analy_mtrl_online_dt", mtrlOnlineDtTable);
		result.setObject("wms_analy_mtrl_prein_dt", mtrlPreinDtTable);
		result.setObject("wms_analy_mtrl_way_dt", mtrlWayDtTable);
		return result;
	}
}
