/*
 * Serves manufacturing orders from bs_mo that have is_prochk 'y', phase type 5 and mo_stat 5, and
 * are neither cancelled nor over, together with a sub-model listing each order's LPN rows whose
 * lpn_mp_stat is 1. Its POST endpoints move an order's transfer request through service checks and
 * then the transfer itself. setUpMoTfData flattens the first row of current_data into params, so
 * the checks that follow read that row's fields directly. queryDatas picks a private helper by the
 * numeric type; each helper fills and returns a row. upMoTf runs its checks in a fixed order
 * before moTf, and it writes the transfer log in a finally block.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.common.service.mas.prodmanage.MasMoSdTranService;
import com.renvevex.ims.common.service.mas.prodmanage.MasPreTranCommonService;
import com.renvevex.ims.common.service.mas.prodmanage.MasPreTranService;
import com.renvevex.ims.common.service.mas.prodmanage.MasSmartTranCommonService;
import com.renvevex.ims.common.service.mas.prodmanage.MasSmartTranService;
import com.renvevex.ims.common.service.smt.producemanage.SmtIntelligenceTranService;
import com.renvevex.ims.common.service.smt.producemanage.SmtMoChangeLineService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ColumnCondition;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.Collection;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mas/masMoSdTran")
public class MasMoSdTranModel extends MasterDataModel {

	@Autowired
	private MasPreTranService masPreTranService;
	
	@Autowired
	private MasMoSdTranService masMoSdTranService;

	@Autowired
	private SmtMoChangeLineService smtMoChangeLineService;

	@Autowired
	private MasSmartTranCommonService masSmartTranCommonService; 
	
	@Autowired
	private MasPreTranCommonService masPreTranCommonService;
	
	@Autowired
	private MasSmartTranService masSmartTranService;
	
	@Autowired
	private SmtIntelligenceTranService smtIntelligenceTranService;

	public MasMoSdTranModel() {
		this.setModelCode("mes_mo_sd_tran");
		this.setTableName("bs_mo");
		// The inner join on bs_mo_sched keeps only orders that have a schedule row. bs_mo_tf is
		// joined only where tf_stat = 1, and its mo_code_t links back to bs_mo (alias mo) and
		// vi_bs_prod to fill the *_t target columns. The where test on j.phase_type drops orders
		// with no matching phase, so that left join filters like an inner join.
		String sql = "select a.*,g.pl_code,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n"
				+ "e.cust_name,g.pbdate, g.pedate,f.pt_name,b.tf_code,b.tf_mo_stat,b.mtrl_tf_type,\n"
				+ "b.mo_code_t,b.tf_user,b.tf_date,k.pl_name,io.org_name,v.updated_name,vc.created_name,\n"
				+ "mo.prod_code prod_code_t,mtrl.prod_name prod_name_t,mtrl.prod_desc prod_desc_t,\n"
				+ "b.mtool_tf_type,b.post_tf_type,mo.pt_code pt_code_t,b.pl_code_t\n" + "from bs_mo a \n"
				+ "inner join bs_mo_sched g on a.mo_code=g.mo_code and a.org_code=g.org_code\n"
				+ "left join bs_mo_tf b on a.mo_code=b.mo_code and b.tf_stat=1 and a.org_code=b.org_code\n"
				+ "left join bs_mo mo on mo.org_code = a.org_code and mo.mo_code = b.mo_code_t\n"
				+ "left join vi_bs_prod mtrl on mtrl.org_code = mo.org_code and mtrl.prod_code = mo.prod_code \n"
				+ "left join bs_mtrl d on a.prod_code=d.mtrl_code and a.org_code=d.org_code\n"
				+ "left join bs_cust e on a.cust_code=e.cust_code\n"
				+ "left join bs_pt f on a.org_code=f.org_code and a.pt_code=f.pt_code\n"
				+ "left join bs_phase j on a.org_code=j.org_code and a.phase_code=j.phase_code\n"
				+ "left join bs_pl k on k.org_code = g.org_code and k.pl_code = g.pl_code\n"
				+ "left join ims_org io on io.org_code = a.org_code \n"
				+ "left join vi_updated_name v on a.updated_by = v.user_code\n"
				+ "left join vi_created_name vc on a.created_by = vc.user_code\n"
				+ "where a.is_prochk='y' and j.phase_type=5 and a.is_cancel='n'and a.is_over='n'\n" + " and a.mo_stat =5 ";
		this.setBaseSelectSql(sql);

		SubDataModel bsLpnStockModel = new SubDataModel("bs_mo_lpn");
		// Reads the named parameters org_code and mo_code from the selected master row. It matches
		// LPNs by bs_mn_lpn.mn_code equal to the order's mo_code.
		String sql_lpn_mn = "select b.global_id,b.lpn_id,b.lpn,b.mtrl_code,c.mtrl_name,c.mtrl_desc,b.lpn_mp_stat,b.remain_qty,\n"
				+ "b.is_main,b.main_code,b.tf_m_stat,b.pl_code,b.wp_code,b.wu_code,b.dev_code,b.pos_code,\n"
				+ "b.pos_type,b.mtrl_spcl,b.mn_out_way,a.mo_code,a.prod_code,b.remark,b.created_by,b.created_date,\n"
				+ "vi_created_name.created_name ,vi_updated_name.updated_name,b.updated_date,b.updated_by\n"
				+ "from bs_mo a \n"
				+ "inner join bs_mn_lpn b on a.org_code=b.org_code and a.mo_code=b.mn_code \n"
				+ "inner join bs_mtrl c on b.org_code=c.org_code and b.mtrl_code=c.mtrl_code \n"
				+ "left join vi_created_name on b.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on b.updated_by=vi_updated_name.user_code\n"
				+ "where a.org_code=:org_code and a.mo_code=:mo_code \n" + "and b.lpn_mp_stat=1";
		bsLpnStockModel.setBaseSelectSql(sql_lpn_mn);
		bsLpnStockModel.setTableName("bs_mo");
		this.add(bsLpnStockModel);
	}

	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		// Both fixed parameters come from the database server clock, not the JVM clock. For
		// example, a server time of day 200 gives date_180 of day 20.
		fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
		Date mo_from_date = masterDaoHelper.getServerDateTime();
		mo_from_date = DateTimeUtils.addDays(mo_from_date, -180);
		fixedParams.setObject("date_180", mo_from_date);
	}

	/**
	 * Adds a default 90-day window only when the request has no mn_out_date condition. The window
	 * runs from the server time minus 90 days up to the server time, and existing conditions are
	 * left as they are.
	 */
	private void checkSelectMnOutDate(SelectParams selectParams) {
		Collection<ConditionDto> conditionDtos = selectParams.getConditionDto("mn_out_date");
		if (conditionDtos.isEmpty()) {
			Date time = masterDaoHelper.getServerDateTime();
			Date startDate = DateTimeUtils.addDays(time, -90);
			// Pass 0 adds the lower bound (ge startDate) and pass 1 adds the upper bound (le
			// time). The two are linked with "and".
			for (int i = 0; i < 2; i++) {
				ColumnCondition condition = new ColumnCondition();
				ConditionGroup group = new ConditionGroup();
				condition.setCustom("y");
				condition.setColumnCode("mn_out_date");
				if (i == 0) {
					condition.setOperator("ge");
					condition.setValue(startDate);
				} else {
					condition.setOperator("le");
					condition.setValue(time);
				}
				condition.setLinkOperator("and");
				ConditionDto conditionDto = new ConditionDto(condition, group);
				conditionDtos.add(conditionDto);
			}
		}
	}
	 @ResponseBody
	 @RequestMapping(value = "/queryDatas",method=RequestMethod.POST)
	 public DataRow queryDatas(final @RequestBody Params params)
	 {
	  // Types 1 to 6 each go to one helper. Any other value returns the request params unchanged.
	  int type = params.getInt("type");
	  switch (type) {
	  case 1:
	   return checkMoTf(params);
	  case 2:
	   return checkBreMo(params);
	  case 3:
	   return queryStatements(params);
	  case 4:
	   return analystReMoData(params);
	  case 5:
	   return queryLocalPrm(params);
	  case 6: 
		  return queryMnLpn(params); 
	  }
	  return params;
	 }
	 /**
	  * Returns the "result" row the service stores in params, not params itself. fns_mo_flg must
	  * be set before the call so the service sees it.
	  */
	 private DataRow queryStatements(DataRow params) {
		 params.setString("fns_mo_flg","y");
	  masPreTranService.queryStatements(params);
	  return  params.getObject("result", DataRow.class);
	 }
	 private DataRow analystReMoData(DataRow params) {
	  // Marks an absent or empty pl_list explicitly so the service can tell that no production
	  // lines were chosen.
	  if (params.notExistsOrIsEmpty("pl_list")) {
		  params.setString("is_pl_list_null", "y");
	  }
	  masPreTranService.analystReMoData(params);
	  return params;
	 }
	 private DataRow queryLocalPrm(DataRow params) {
	  masPreTranService.queryLocalPrm(params);
	  return params;
	 }
	 
	 @ResponseBody
	 @RequestMapping(value = "/upLocalPrm",method=RequestMethod.POST)
	 public DataRow upLocalPrm(final @RequestBody Params params)
	 {
	  masPreTranService.upLocalPrm(params);
	  return params;
	 } 
	  
	@ResponseBody
	@RequestMapping(value = "/upMoTf", method = RequestMethod.POST)
	public DataRow upMoTf(final @RequestBody Params params) {
		// The order matters: setUpMoTfData must run first because org_code and new_pl_code are
		// read from the flattened row. Then come the confirmation check, the "submit" authority
		// check, the save check, the status check, the common check and the work-unit check, and
		// only then moTf.
		setUpMoTfData(params);
		masSmartTranService.ckMoTfCf(params);
		authorityHelper.checkUrl("submit", params.getString("org_code"));
		smtIntelligenceTranService.checkBeforeSave(params);
		masMoSdTranService.checkMoTfStat(params);
		masPreTranCommonService.checkUpMoTf(params);
		masMoSdTranService.checkMoTfWus(params);
		// The log call runs after moTf whether it succeeds or throws. A failure in any earlier
		// check leaves this try block unreached, so no log is written for it.
		try {
			masMoSdTranService.moTf(params);
		} catch (Exception e) {
			throw e;
		} finally {
			masSmartTranService.lastTranTfMoLog(params);
		}

		return params;
	}
	
	@ResponseBody
	@RequestMapping(value = "/qdBatch", method = RequestMethod.POST)
	public DataRow qdBatch(final @RequestBody Params params) {
		setUpMoTfData(params);
		masSmartTranCommonService.disTranMtrlQdBatch(params);
		return params;
	}
	
	@ResponseBody
	@RequestMapping(value = "/refreshPl", method = RequestMethod.POST)
	public void clRefreshPl(final @RequestBody Params params) {
		smtMoChangeLineService.refreshPlanDateForPl(params);
	}
	
	private DataRow queryMnLpn(DataRow params) {  
		masMoSdTranService.queryMnLpn(params);
		return params;
	}
	
	private DataRow checkBreMo(DataRow params) {
		// The service works on a separate row filled with params' entries, so keys it adds to that
		// row are not returned. The caller gets back the original params.
		DataRow temp = new DataRowImpl();
		temp.addAll(params);
		masMoSdTranService.checkBreMo(temp);
		return params;
	}

	/**
	 * Runs the same checks as upMoTf, except the authority check uses "confirm" and
	 * checkBeforeSave and checkMoTfWus are left out. moTf is never called.
	 */
	private DataRow checkMoTf(DataRow params) {	
		setUpMoTfData(params);
		masSmartTranService.ckMoTfCf(params);
		authorityHelper.checkUrl("confirm", params.getString("org_code"));
		masMoSdTranService.checkMoTfStat(params);
		masPreTranCommonService.checkUpMoTf(params);
 		return params;
	}
	
	@ResponseBody
	@RequestMapping(value = "/checkMoTfWu", method = RequestMethod.POST)
	public DataRow checkMoTfWu(final @RequestBody Params params) {
		setUpMoTfData(params);
		masMoSdTranService.checkMoTfWus(params);
		return params;
	}

	/**
	 * Only row 0 of current_data is merged. s_time comes from the JVM clock, unlike the server
	 * time used in beforeSelect.
	 */
	private void setUpMoTfData(DataRow params) {
		DataTable currentData = params.getObject("current_data", DataTable.class);
		params.addAll(currentData.get(0));
		params.setDate("s_time", new Date());
		// When no new line is given, the current pl_code is copied in, so later steps always have
		// a target line.
		if (params.notExistsOrIsEmpty("new_pl_code")) {
			params.setObject("new_pl_code", params.getObject("pl_code"));
		}
	}

}
