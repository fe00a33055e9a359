/*
 * Lists work orders from bs_mo, together with their active transfer links, for transfer
 * processing, and exposes POST endpoints that hand the work to the transfer services. Reads pass
 * through beforeSelect, which adds the user's org list and a date 180 days back and rewrites any
 * is_tf_code filter into raw SQL on tf_code. Each write-style endpoint first calls setUpMoTfData,
 * which merges the first row of current_data into params. The services then read from and write to
 * that same params object, and the endpoint returns it or a value taken from it.
 */
package com.renvevex.ims.mes.model;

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
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mes/mesSmartTran")
public class MesSmartTranModel extends MasterDataModel implements ConfirmOperation{

	@Autowired
	private MesPreTranService mesPreTranService;
	@Autowired
	private MesSmartTranService mesSmartTranService;
	@Autowired
	private MesSmartTranCommonService mesSmartTranCommonService;
	@Autowired
    private SmtMoChangeLineService smtMoChangeLineService;
	@Autowired
	private MesPreTranCommonService mesPreTranCommonService;
	@Autowired
	private SmtIntelligenceTranService smtIntelligenceTranService;

	public MesSmartTranModel() {
		setModelCode("mes_smart_tran");
		// The model code differs from the table name: reads and writes go against bs_mo.
		setTableName("bs_mo");
		// 以bs_mo为主表查询工单及其转线信息
		 String sql = " with temp_mo as (\n" +
		 " select a.*  from bs_mo a\n" +
			       " inner join bs_phase j on a.org_code=j.org_code and a.phase_code=j.phase_code \n"+
	             " left join bs_mo_tf b on a.mo_code=b.mo_code and b.tf_stat=1 and a.org_code=b.org_code\n" +
	             " where 1=1 \n" +
				 // 已工艺确认且未取消
				 " and a.is_prochk='y' and a.cal_res_type=1 and a.is_cancel='n'\n"+
				 " and j.phase_type = 1\n),\n" +
	             "temp_tqty as (select a.org_code,a.mo_code,sum(a.t_qty) t_qty from bs_mo_prog a where 1=1 \n" +
			     "and exists (select 1 from temp_mo x where a.org_code=x.org_code and a.mo_code=x.mo_code)\n" +
			       "    group by org_code,mo_code)\n" +
	             " select 0 this_tqty, 0 this_scrapqty ,a.*,g.pl_code,f.pl_name,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n" +
	             "e.cust_name,case when k.t_qty is null then 0 else k.t_qty end t_qty,d.munit,b.tf_mo_stat,\n" +
	             "b.mtrl_tf_type,b.tf_stat,b.tf_code,b.mo_code_t,g.pbdate, g.pedate,\n" +
	             "j.phase_name,h.pt_name,c.mo_code parent_mo_code,io.org_name,vi_updated_name.updated_name,\n" +
	             "b.mtool_tf_type,b.post_tf_type," +
	             "mmt.prod_code as prod_code_t, mmt.prod_name as prod_name_t,\n" +
	             "mmt.prod_desc as prod_desc_t," +
	             "mt.phase_code as phase_code_t,\n" +
	             "vi_created_name.created_name,tp.tp_name ,b.pl_code_t,mt.pt_code pt_code_t \n" +
	             "from temp_mo a\n" +
	             "inner join bs_mo_sched g on a.mo_code=g.mo_code and a.org_code=g.org_code\n" +
				 "inner join bs_phase j on a.phase_code=j.phase_code and j.org_code  = a.org_code \n"+
	             "left join bs_mo_tf b on a.mo_code=b.mo_code and b.tf_stat=1 and a.org_code=b.org_code\n" +
	             "left join bs_mo_tf c on a.mo_code=c.mo_code_t and c.tf_stat=1 and a.org_code=c.org_code\n" +
	             "left join bs_mtrl d on a.prod_code=d.mtrl_code and a.org_code=d.org_code\n" +
	             "left join bs_cust e on a.cust_code=e.cust_code \n"+
	             "left join bs_tp tp on tp.org_code = a.org_code and tp.tp_code = a.tp_code \n"+
	             "left join bs_pl f on g.org_code=f.org_code and g.pl_code=f.pl_code \n"+
	             "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
	             "left join vi_created_name on a.created_by=vi_created_name.user_code\n"+
				 "left join ims_org io on io.org_code = a.org_code  \n"+
	             "left join bs_pt h on a.org_code=h.org_code and a.pt_code=h.pt_code\n"+
				 "left join temp_tqty k on a.org_code=k.org_code and a.mo_code=k.mo_code  \n"+
				 "left join bs_mo mt on mt.org_code = b.org_code and mt.mo_code = b.mo_code_t  \n"+
				 "left join vi_bs_prod mmt on mmt.org_code = mt.org_code and mmt.prod_code = mt.prod_code \n"+
	             "where 1=1  ";
		 setBaseSelectSql(sql);
	}

	@Override
	protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
		fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
		// With a server time of the 200th day of a year, temp_created_date becomes its 20th day;
		// it is passed along with the org list as a fixed parameter.
		Date tempCreatedDate = DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180);
		fixedParams.setObject("temp_created_date", tempCreatedDate);
		// 所查询到条件进行一个特殊处理
		checkSelectCodeTf(selectParams, fixedParams);
	}
	
	/** 检查是否有条件查询tf_code 
	 */
	@SuppressWarnings("unchecked")
	private void checkSelectCodeTf(final SelectParams selectParams, final DataRow fixedParams) {
		// is_tf_code is not a selected column, so its condition is turned into a custom SQL
		// fragment on xx.tf_code.
		Collection<ConditionDto> conditionDtos = selectParams.getConditionDto("is_tf_code");
		if(conditionDtos.isEmpty()) {
			return;
		}
		ConditionDto conditionDto = CoreUtils.getAnyOne(conditionDtos);
		conditionDto.getCondition().setCustom("n");
		conditionDto.getCondition().setOperator("sql");
		// A null value or more than one selected value yields a fragment that is always true,
		// which leaves the filter without effect.
		if(null == conditionDto.getCondition().getValue()) {
			conditionDto.getCondition().setValue(" (xx.tf_code is null or xx.tf_code is not null) ");
			return;
		}
		List<String> values = (ArrayList<String>) conditionDto.getCondition().getValue();
		if(values.size() >1){
			conditionDto.getCondition().setValue(" (xx.tf_code is null or xx.tf_code is not null) ");
			return;
		}
		// A single "n" selects rows without a transfer code, and any other single value, such as
		// "y", selects rows that have one.
		if("n".equals(values.get(0))) {
			conditionDto.getCondition().setValue("xx.tf_code is null");
		}else{
			conditionDto.getCondition().setValue("xx.tf_code is not null");
		}
	}

	@IgnoreAuthorityCheck
	@ResponseBody
	@RequestMapping(value = "/queryDatas", method = RequestMethod.POST)
	public DataRow queryDatas(@RequestBody final Params params){
		// type 1 runs the statements query, 2 runs cfQty and 3 runs checkMoTf; any other value
		// returns the request params unchanged.
		int type = params.getInt("type");
		switch (type) {
			case 1:
				return queryStatements(params);
			case 2:
				return cfQty(params);
			case 3:
				return checkMoTf(params);
			default:
				break;
		}
		return params;
	}

	private DataRow queryStatements(final DataRow params){
		mesPreTranService.queryStatements(params);
		// The service leaves its answer under "result" in params, and only that part goes back to
		// the caller.
		return params.getObject("result", DataRow.class);
	}

	private DataRow checkMoTf(final DataRow params){
		setUpMoTfData(params);
		mesPreTranCommonService.checkUpMoTfSmart(params);
		return params;
	}

	@ResponseBody
    @RequestMapping(value = "/upMoTf", method = RequestMethod.POST)
    public DataRow upMoTf(@RequestBody final Params params) {
		// setUpMoTfData must come first, so that the authority check and the services see the
		// merged current_data fields and s_time.
		setUpMoTfData(params);
		authorityHelper.checkUrl("submit", params.getString("org_code"));
		mesSmartTranService.ckMoTfCf(params);
		// The pre-transfer checks run when end_tips is absent or "n". If end_tips exists after
		// them, only end_tips and material_data are returned and no transfer happens. A request
		// that already sends "n" therefore always returns here, while any other end_tips value
		// skips straight to the transfer.
		boolean flag = params.notExists("end_tips") ||"n".equals(params.getString("end_tips"));
		// 保存前校验
		smtIntelligenceTranService.checkBeforeSave(params);
		if (flag){
			mesSmartTranService.checkSmartTranTfMo(params);
			mesSmartTranService.checkSmartTranTf(params);
			if (params.exists("end_tips")){
				DataRow windTemp = new DataRowImpl();
				windTemp.addAll(params, new String[]{"end_tips", "material_data"});
				return windTemp;
			}
		}
		// The log call sits in finally, so it runs whether or not the transfer throws, and any
		// exception still reaches the caller.
		try {
			mesSmartTranCommonService.disSmartTranTf(params);
		} catch (Exception e) {
			throw e;
		}finally{
			mesSmartTranService.lastTranTfMoLog(params);
		}
        return params;
	}

    @ResponseBody
   	@RequestMapping(value = "/qdBatch", method = RequestMethod.POST)
       public DataRow qdBatch(@RequestBody final Params params) {
		// 获取前端参数
		setUpMoTfData(params);
        // The services read their input from the same merged params that setUpMoTfData prepared.
        mesSmartTranCommonService.disTranMtrlQdBatch(params);
        return params;
	}

	private DataRow cfQty(final DataRow params){
		mesSmartTranService.cfQty(params);
		return params;
    }

	@ResponseBody
	@RequestMapping(value = "/refreshPl", method = RequestMethod.POST)
	public void clRefreshPl(@RequestBody final Params params) {
		try{
			// Any failure is only logged here, so the caller sees a normal empty response even
			// when the refresh fails.
			smtMoChangeLineService.refreshPlanDateForPl(params);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	private void setUpMoTfData(final DataRow params){
		// current_data must hold a DataTable with at least one row. Its first row's columns are
		// copied over same-named keys in params, s_time is stamped with the current time, and an
		// absent or empty "row" entry is replaced with an empty row.
		DataTable currentData = params.getObject("current_data", DataTable.class);
		params.addAll(currentData.get(0));
		params.setDate("s_time", new Date());
		if(params.notExistsOrIsEmpty("row")) {
			DataRow row = new DataRowImpl();
			params.setObject("row", row);
		}
	}

	public DataRow confirm(final Params params) {
		return null;
	}
}
