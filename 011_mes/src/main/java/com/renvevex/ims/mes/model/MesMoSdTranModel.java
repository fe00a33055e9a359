/*
 * Backs the distribution transfer (配送移转) for bs_mo records. The master query lists records with
 * is_prochk 'y', phase_type 1, not cancelled, not over and mo_stat 5, with any bs_mo_tf row in
 * tf_stat 1 and its mo_code_t target; a sub model lists each record's bs_mn_lpn rows. Web
 * endpoints and the type-switched queryDatas pass the request Params to the injected services and
 * mostly return that same object. Transfer-related calls first run setUpMoTfData to merge the
 * selected row from current_data into the params, then run the checks in a fixed order before the
 * transfer itself.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.common.service.mes.prodmanage.MesMoSdTranService;
import com.renvevex.ims.common.service.mes.prodmanage.MesPreTranCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesPreTranService;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranService;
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

/**
 * 配送移转
 */
@DataModel("mes/mesMoSdTran")
public class MesMoSdTranModel  extends MasterDataModel {
	/**
	 * The injected services do the checks, queries and transfer; this class only prepares params
	 * and calls them in order.
	 */
	@Autowired
	private MesPreTranService mesPreTranService;

	@Autowired
	private MesMoSdTranService mesMoSdTranService;
	@Autowired
	private SmtMoChangeLineService smtMoChangeLineService;
	@Autowired
	private MesSmartTranCommonService mesSmartTranCommonService;
	@Autowired
	private MesPreTranCommonService mesPreTranCommonService;
	@Autowired
	private MesSmartTranService mesSmartTranService;
	@Autowired
	private SmtIntelligenceTranService smtIntelligenceTranService;
	
    public MesMoSdTranModel(){
        setModelCode("mes_mo_sd_tran");
    	setTableName("bs_mo");
    	// The inner join to bs_mo_sched drops records that have no schedule row. The bs_mo_tf join
    	// takes only rows in tf_stat 1, and the _t columns describe mo_code_t; they are null when
    	// no such row exists. Because the where clause tests j.phase_type, the bs_phase left join
    	// acts as a filter, so records without a matching phase row are excluded.
    	setBaseSelectSql("select a.*,g.pl_code,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n"
    			+ "e.cust_name,g.pbdate, g.pedate,f.pt_name,b.tf_code,b.tf_mo_stat,b.mtrl_tf_type,\n"
    			+ "b.mo_code_t,b.tf_user,b.tf_date,k.pl_name,io.org_name,v.updated_name,vc.created_name,\n"
    			+ "mo.prod_code prod_code_t,mtrl.prod_name prod_name_t,mtrl.prod_desc prod_desc_t,\n"
    			+ "b.mtool_tf_type,b.post_tf_type,mo.pt_code pt_code_t,b.pl_code_t\n"
    			+ "from bs_mo a \n"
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
    			+ "where a.is_prochk='y' and j.phase_type=1 and a.is_cancel='n'and a.is_over='n'\n"
    			+ " and a.mo_stat =5 ");

    	// Lists bs_mn_lpn rows with lpn_mp_stat 1 whose mn_code equals the mo_code. The inner join
    	// to bs_mtrl drops rows with an unknown mtrl_code. The query needs :org_code and :mo_code
    	// of one record.
    	SubDataModel bsLpnStockModel = new SubDataModel("bs_mo_lpn");
    	bsLpnStockModel.setBaseSelectSql("select b.global_id,b.lpn_id,b.lpn,b.mtrl_code,c.mtrl_name,c.mtrl_desc,b.lpn_mp_stat,b.remain_qty,\n"
    			+ "b.is_main,b.main_code,b.tf_m_stat,b.pl_code,b.wp_code,b.wu_code,b.dev_code,b.pos_code,\n"
    			+ "b.pos_type,b.mtrl_spcl,b.mn_out_way,a.mo_code,a.prod_code,b.remark,b.created_by,b.created_date,\n"
    			+ "vi_created_name.created_name,vi_updated_name.updated_name,b.updated_date,b.updated_by\n"
    			+ "from bs_mo a \n"
    			+ "inner join bs_mn_lpn b on a.org_code=b.org_code and a.mo_code=b.mn_code \n"
    			+ "inner join bs_mtrl c on b.org_code=c.org_code and b.mtrl_code=c.mtrl_code \n"
    			+ "left join vi_created_name on b.created_by=vi_created_name.user_code\n"
    			+ "left join vi_updated_name on b.updated_by=vi_updated_name.user_code\n"
    			+ "where a.org_code=:org_code and a.mo_code=:mo_code \n"
    			+ "and b.lpn_mp_stat=1");
    	bsLpnStockModel.setTableName ("bs_mo");
    	add(bsLpnStockModel);
    
    }

	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		// date_180 is taken from masterDaoHelper's server time rather than from the JVM clock.
		fixedParams.setObject ("org_power_list", authorityHelper.getWhereOrgList ("select"));
		Date date180 = DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180);//180日前
    	fixedParams.setObject("date_180", date180);
		
	}


	private void checkSelectMnOutDate(SelectParams selectParams) {
		Collection<ConditionDto> aList = selectParams.getConditionDto ("mn_out_date");
		if (aList.isEmpty ()) {
			Date time = masterDaoHelper.getServerDateTime ();
			Date date90 = DateTimeUtils.addDays (time, -90);
			for (int i = 0; i < 2; i++) {
				ColumnCondition condition = new ColumnCondition ();
				ConditionGroup group = new ConditionGroup ();
				condition.setCustom ("y");
				condition.setColumnCode ("mn_out_date");
				if (i == 0) {
					condition.setOperator ("ge");
					condition.setValue (date90);
				} else {
					condition.setOperator ("le");
					condition.setValue (time);
				}
				condition.setLinkOperator ("and");
				ConditionDto c = new ConditionDto (condition, group);
				aList.add (c);
			}
		}

	}

    @ResponseBody
    @RequestMapping(value = "/queryDatas", method = RequestMethod.POST)
    public DataRow queryDatas(@RequestBody final Params params) {
        // Each known type goes to one private handler; any other value returns the request params
        // unchanged.
        int type = params.getInt ("type");
        switch (type) {
            case 1:
                return checkMoTf(params); //修改移转数量准备
            case 2:
                return checkBreMo(params);
            case 3://领料
                return queryStatements(params);
            case 4:
                return analystReMoData(params);
            case 5:
                return queryLocalPrm(params);
            case 6:
                return queryMnLpn(params);
            default:
                return params;
        }
    }

    /**
     * 预领料
     */
    private DataRow queryStatements(DataRow params) {
    	// The service is told fns_mo_flg 'y'. The answer is the DataRow it stores under result,
    	// not the params themselves.
    	params.setString ("fns_mo_flg", "y");
    	mesPreTranService.queryStatements(params);
    	return params.getObject ("result", DataRow.class);
    }

    /**
     * 分析可移转倒数据
     */
    private DataRow analystReMoData(DataRow params) {
        // Flags with is_pl_list_null 'y' that pl_list was absent or empty, so the service can tell
        // this case apart.
        if ( params.notExistsOrIsEmpty ("pl_list") ) {
            params.setString ("is_pl_list_null", "y");
        }
        mesPreTranService.analystReMoData(params);
        return params;
    }

    private DataRow queryLocalPrm(DataRow params) {
    	mesPreTranService.queryLocalPrm(params);
    	return params;
    }
    
    @ResponseBody
    @RequestMapping(value = "/upLocalPrm", method = RequestMethod.POST)
    public DataRow upLocalPrm(@RequestBody final Params params) {
    	mesPreTranService.upLocalPrm(params);
        return params;
    }
    
    @ResponseBody
    @RequestMapping(value = "/upMoTf", method = RequestMethod.POST)
    public DataRow upMoTf(@RequestBody final Params params) {
    	// Order matters: the selected row is merged first so that org_code and the other row
    	// fields exist for every later call. The right checked here is submit, while checkMoTf
    	// checks confirm.
    	this.setUpMoTfData(params);
        mesSmartTranService.ckMoTfCf(params);
		authorityHelper.checkUrl ("submit", params.getString ("org_code"));
		smtIntelligenceTranService.checkBeforeSave(params);
		mesMoSdTranService.checkMoTfStat(params);
		mesPreTranCommonService.checkUpMoTf(params);
		mesMoSdTranService.checkMoTfWus (params);
		// The finally block writes the transfer log whether moTf returns or throws; the catch
		// rethrows the same exception. A failure in any call before the try skips the log.
		try {
			mesMoSdTranService.moTf (params);
		} catch (Exception e) {
			throw e;
		}finally {
			mesSmartTranService.lastTranTfMoLog(params);	
		}
        return params;
    }

    @ResponseBody
    @RequestMapping(value = "/qdBatch", method = RequestMethod.POST)
    public DataRow qdBatch(@RequestBody final Params params) {
    	// Uses the same row merge as upMoTf before the batch call.
    	this.setUpMoTfData(params);
        mesSmartTranCommonService.disTranMtrlQdBatch(params);
        return params;
    }

    @ResponseBody
    @RequestMapping(value = "/refreshPl", method = RequestMethod.POST)
    public void clRefreshPl(@RequestBody final Params params) {
        // Passes params straight to the service without setUpMoTfData, and sends no body back.
        smtMoChangeLineService.refreshPlanDateForPl(params);
    }

    private DataRow queryMnLpn(DataRow params) {
    	mesMoSdTranService.queryMnLpn(params);
		return params;
    }

    /**
     * 检查工单是否可以使用预投/坏件移转
     */
    private DataRow checkBreMo(DataRow params) {
    	// The service works on a copy of the entries, so keys it adds to temp do not reach the
    	// response; the caller gets the request params back.
    	DataRow temp = new DataRowImpl();
		temp.addAll (params);
		mesMoSdTranService.checkBreMo(temp);
		return params;
    }
    
    /**
     * 修改移转数量准备
     */
    private DataRow checkMoTf(DataRow params) {
    	// Runs the first part of upMoTf's sequence with the confirm right instead of submit. It
    	// stops before checkBeforeSave, checkMoTfWus and the transfer.
    	this.setUpMoTfData(params);
		mesSmartTranService.ckMoTfCf(params);
		authorityHelper.checkUrl ("confirm", params.getString ("org_code"));
		mesMoSdTranService.checkMoTfStat(params);
		mesPreTranCommonService.checkUpMoTf(params);
		return params;
    }

    @ResponseBody
    @RequestMapping(value = "/checkMoTfWu", method = RequestMethod.POST)
    public DataRow checkMoTfWu(@RequestBody final Params params) {
        // Runs only the checkMoTfWus step of the transfer, after the same row merge.
        this.setUpMoTfData(params);
        mesMoSdTranService.checkMoTfWus(params);
        return params;
    }
    
    private void setUpMoTfData(DataRow params) {
    	// Requires current_data to be a DataTable with at least one row. The fields of its first
    	// row are copied into params and overwrite keys of the same name.
    	DataTable currentData = params.getObject ("current_data", DataTable.class);
		params.addAll (currentData.get (0));
		// s_time comes from the JVM clock, unlike date_180 in beforeSelect.
		params.setDate ("s_time", new Date ());
		// When new_pl_code is absent or empty, it takes pl_code, which may itself have come from
		// the merged row. This keeps the current value when no new one was sent.
		if ( params.notExistsOrIsEmpty ("new_pl_code") ) {
			params.setObject ("new_pl_code", params.getObject ("pl_code"));
		}
    }

}
