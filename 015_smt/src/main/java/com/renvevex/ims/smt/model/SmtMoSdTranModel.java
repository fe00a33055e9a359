/*
 * Backs an SMT work-order transfer screen that lists active work orders with their transfer,
 * schedule and product data, plus the material LPNs held by the selected order. The POST endpoint
 * queryDatas dispatches by a numeric type to private helpers, and each helper delegates to an
 * injected service. Most helpers return the same params row, which the services fill in. Submit,
 * quantity check and pre-transfer check all first run setUpMoTfData, which flattens the selected
 * row into params and seeds quantity fields by t_qty_type. Submit runs a check, check, lock, save
 * sequence with an unlock in finally. The batch endpoint converts issued LPNs into material lists
 * and reports aggregated counts.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdByMtrlCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.producemanage.SmtIntelligenceTranService;
import com.renvevex.ims.common.service.smt.producemanage.SmtMoChangeLineService;
import com.renvevex.ims.common.service.smt.producemanage.SmtMoMtrlTranService;
import com.renvevex.ims.common.service.smt.producemanage.SmtMoSdTranService;
import com.renvevex.ims.common.service.smt.producemanage.SmtPreTranCommonService;
import com.renvevex.ims.common.service.smt.producemanage.SmtPreTranService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ColumnCondition;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("smt/smtMoSdTran")
public class SmtMoSdTranModel extends MasterDataModel {
	@Autowired
	private SmtPreTranService                 smtPreTranService;
	@Autowired
	private SmtMoSdTranService                smtMoSdTranService;
	@Autowired
	private SmtPreTranCommonService           smtPreTranCommonService;
	@Autowired
	private SmtIntelligenceTranService		  smtIntelligenceTranService;
	@Autowired
	private SmtMoChangeLineService			  smtMoChangeLineService;
	@Autowired
	private SmtMoMtrlTranService			  smtMoMtrlTranService;
	@Autowired
	private MesSmartTranService			      mesSmartTranService;
	@Autowired
	private MesTranMtrlQdCommonService        mesTranMtrlQdCommonService;
	@Autowired
	private MesTranMtrlQdByMtrlCommonService  mesTranMtrlQdByMtrlCommonService;
	@Autowired
	private MesSmartTranCommonService         mesSmartTranCommonService;
	
	public SmtMoSdTranModel() {
		// The model code names this model to the framework, and bs_mo is the master table that the
		// base query starts from.
		setModelCode("smt_mo_sd_tran");
		setTableName("bs_mo");
		
		// Only orders with is_prochk='y', phase type 2, not cancelled, not over and mo_stat 5 are
		// listed. Because bs_mo_smt and bs_mo_sched are inner joins, an order missing either row
		// drops out. bs_mo_tf is left-joined on tf_stat=1 only, so transfer columns are null when
		// no active transfer exists. The target product columns (prod_code_t etc.) come through
		// b.mo_code_t.
		String sql="select a.*,g.pl_code,smt.bom_side,d.prod_name,d.prod_desc,\n" + 
				"  e.cust_name,g.pbdate,g.pedate,f.pt_name,b.tf_code,b.tf_mo_stat,\n" + 
				"  b.mtrl_tf_type,b.mo_code_t,b.tf_user,b.tf_date,pl.pl_name,\n" + 
				"  vi_updated_name.updated_name,vi_created_name.created_name,\n" + 
				"  org.org_name,prod.prod_code as prod_code_t,prod.prod_name prod_name_t,\n" + 
				"  prod.prod_desc prod_desc_t,b.is_rx_bind_k,b.is_rx_bind_c,smt.t_qty_type,\n" + 
				"  b.mtool_tf_type,b.post_tf_type,b.pl_code_t \n" + 
				"from bs_mo a \n" + 
				"inner join bs_mo_smt smt on a.org_code=smt.org_code and a.mo_code=smt.mo_code  \n" + 
				"  inner join bs_mo_sched g on a.mo_code=g.mo_code and a.org_code=g.org_code\n" + 
				"left join bs_mo_tf b on a.mo_code=b.mo_code and b.tf_stat=1 and a.org_code=b.org_code\n" + 
				"left join vi_bs_prod d on a.prod_code=d.prod_code and a.org_code=d.org_code\n" + 
				"left join bs_cust e on a.cust_code=e.cust_code\n" + 
				"left join bs_pt f on a.org_code=f.org_code and a.pt_code=f.pt_code\n" + 
				"left join bs_phase j on a.org_code=j.org_code and a.phase_code=j.phase_code\n" + 
				"left join bs_pl pl on pl.org_code = g.org_code and g.pl_code = pl.pl_code \n" + 
				"left join bs_mo mo on mo.org_code = b.org_code and mo.mo_code = b.mo_code_t\n" + 
				"left join vi_bs_prod prod on prod.org_code = mo.org_code and prod.prod_code = mo.prod_code \n" + 
				"left join ims_org org on org.org_code = a.org_code \n" + 
				"left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" + 
				"left join vi_created_name on a.created_by=vi_created_name.user_code\n" + 
				"where  a.is_prochk='y' and j.phase_type=2 and a.is_cancel='n' \n" + 
				"and a.is_over='n' and a.mo_stat =5";
		setBaseSelectSql(sql);
		
		// The sub-model lists LPNs whose mn_code equals the order's mo_code and whose lpn_mp_stat
		// is 1, using the named parameters :org_code and :mo_code.
		SubDataModel bsLpnStockModel=new SubDataModel("bs_mo_lpn");
		String subSql="select b.global_id,b.lpn_id,b.lpn,b.mtrl_code,c.mtrl_name,c.mtrl_desc,b.lpn_mp_stat,b.remain_qty,\n" + 
				"b.is_main,b.main_code,b.tf_m_stat,b.pl_code,b.wp_code,b.wu_code,b.dev_code,b.pos_code,\n" + 
				"b.pos_type,b.mtrl_spcl,b.mn_out_way,a.mo_code,a.prod_code,b.remark,b.created_by,b.created_date,\n" + 
				"vi_created_name.created_name,vi_updated_name.updated_name,b.updated_date,b.updated_by\n" + 
				"from bs_mo a \n" + 
				"inner join bs_mn_lpn b on a.org_code=b.org_code and a.mo_code=b.mn_code \n" + 
				"inner join bs_mtrl c on b.org_code=c.org_code and b.mtrl_code=c.mtrl_code \n" + 
				"left join vi_created_name on b.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on b.updated_by=vi_updated_name.user_code\n" + 
				"where a.org_code=:org_code and a.mo_code=:mo_code and b.lpn_mp_stat=1";
		bsLpnStockModel.setBaseSelectSql(subSql);
		bsLpnStockModel.setTableName("bs_mo");
		add(bsLpnStockModel);
	}
	
	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
		Date date1=DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180);
		fixedParams.setObject("date_180", date1);
	}
	
	/**
	 * Only acts when the request carries no mn_out_date condition. It then appends two custom
	 * conditions, joined by "and", to the collection returned by getConditionDto, bounding
	 * mn_out_date to the last 90 days. For example, a server time of 10:00 gives from 10:00 ninety
	 * days earlier up to 10:00 now.
	 */
	private void checkSelectMnOutDate(SelectParams selectParams) {
		Collection<ConditionDto> aList = selectParams.getConditionDto("mn_out_date");
		if(aList.isEmpty()) {
			Date time=masterDaoHelper.getServerDateTime();//当前服务器时间
			Date date1=DateTimeUtils.addDays(time, -90);//当前时间减去90天的当前时间
			// Pass 0 builds the lower bound (ge, now minus 90 days) and pass 1 the upper bound
			// (le, now). Each pass uses a fresh condition and an empty group.
			for(int i=0;i<2;i++) {
				ColumnCondition condition=new ColumnCondition();
				ConditionGroup group=new ConditionGroup();
				condition.setCustom("y");
				condition.setColumnCode("mn_out_date");
				if(i==0) {
					condition.setOperator("ge");//生成的条件如：mn_out_date >= date;
					condition.setValue(date1);
				}else {
					condition.setOperator("le");//生成的条件如：mn_out_date <= date;
					condition.setValue(time);	
				}
				condition.setLinkOperator("and");
				ConditionDto c=new ConditionDto(condition, group);
				aList.add(c);
			}
		}
	}
	
	@ResponseBody
	@RequestMapping(value = "/queryDatas", method = RequestMethod.POST)
	public DataRow queryDatas(@RequestBody final Params params) {
		// The type selects the operation: 1 quantity check, 2 check, 3 statements, 4 quantities, 5
		// LPNs, 6 pre-transfer check. Any other value returns params unchanged.
		int type=params.getInt("type");
		switch(type) {
		case 1: return checkQty(params);
		case 2: return checkBreMo(params);
		case 3: return queryStatements(params);
		case 4: return queryMoDsTqtys(params);
		case 5: return queryMnLpn(params);
		case 6: return checkPreTranMoTf(params);//检查智能包机
		default:return params;
		}
	}

	private DataRow queryStatements(DataRow params) {
		// The flag is set before delegating, and the method returns whatever the service stored
		// under "result" in params.
		params.setString("fns_mo_flg", "y");
		smtPreTranService.queryStatements(params);
		return params.getObject("result",DataRow.class);
	}

	//提交
	@ResponseBody
	@RequestMapping(value = "/upMoTf", method = RequestMethod.POST)
	public DataRow upMoTf(@RequestBody final Params params) {
		// Must run before checkUrl, because org_code may only arrive inside the first current_data
		// row, which this step copies into params.
		setUpMoTfData(params);//设置必要参数和必要数据
		authorityHelper.checkUrl("submit", params.getString("org_code"));
		// The lock is taken only after both checks pass. The finally block still calls
		// recoverBsMoTfLock whether save succeeds or any step throws, including the checks that
		// run before the lock.
		try {
			//1)提交前检查
			smtIntelligenceTranService.checkBeforeSave(params);
			//2)检查智能包机
	        mesSmartTranService.ckMoTfCf(params);
	        // 3)锁
	        smtIntelligenceTranService.updateBsMoTfLock(params);
	        // 4)保存
	        smtIntelligenceTranService.save(params);
		} catch(Exception e) {
			// Rethrows the original exception unchanged, so the caller sees it after the finally
			// block has released the lock.
			throw e;
		} finally {
			// 5)解锁 业务完成或业务异常时均执行
        	smtIntelligenceTranService.recoverBsMoTfLock(params);
        }
		
		return params;
	}
	
	//批量转制令单的备料
	@ResponseBody
	@RequestMapping(value = "/batchQd", method = RequestMethod.POST)
	public DataRow batchQd(@RequestBody final Params params) {
		// org_code and mo_code are both required before anything else runs.
		checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5);
		DataRow returnRow = DataRowImpl.create();
		long total = 0;
		long success = 0;
		long failure = 0;
		String msg = null;
		List<String> failureMsgList = new ArrayList<>();
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		
		//智能转线 - 料单
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        // Looks up an smt_mo_rel row in mode 0. When one exists, the whole batch is skipped, so
        // all counts stay 0 and result_message is null.
        DataRow smtMoRelRow = checkHelper.checkData("smt_mo_rel",p,0);
        //不存在 关联关系
        if(null == smtMoRelRow) {
        	
        	//获取批量备料数据：180天内出库、未核对数量且有转入工单的物料
            String sql = "select b.mg_type,a.org_code,a.lpn_id,a.lpn,a.remain_qty, a.is_wrqueue,a.feeder_code, \n" + 
            		" a.mn_inc,a.mn_code ,a.dev_code ,a.sub_code ,a.pos_code ,a.mtrl_code ,a.main_code ,\n" + 
            		" a.mn_code_t ,a.dev_code_t ,a.sub_code_t ,a.pos_code_t ,a.wp_code_t ,a.pl_code_t ,a.wu_code_t \n" + 
            		" from bs_mn_lpn a\n" +
            		" left join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code\n" +
            		" where a.org_code =:org_code \n" + 
            		" and a.mn_code =:mo_code \n" + 
            		" and a.lpn_mp_stat =6 \n" + 
            		" and a.is_check_qty ='n' \n" + 
            		" and a.mn_out_date between :date1 and :date2 and a.mn_code_t is not null ";
            // The same row p is cleared and reused for the SQL parameters, now adding the date
            // window.
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            // The window runs from CoreUtils.beforeOfDay 180 days to afterOfDay 1 day around
            // server time, so the bounds surround today.
            p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
            DataTable tmpTable = masterDaoHelper.select(sql, p);
            DataTable lpns = new DataTable();
            DataTable notLpns = new DataTable();
            // Each row gets the key names the downstream lock and list services read: mo_code from
            // mn_code, mo_code_t from mn_code_t, a fixed phase_type 2, and qty from remain_qty.
            // Rows with mg_type 1 go to the barcode batch and every other row to the material
            // batch.
            tmpTable.forEach(x->{
            	x.setObject("mo_code", x.getObject("mn_code"));    // 调用锁表  兼容
            	x.setObject("mo_code_t", x.getObject("mn_code_t"));// 调用锁表  兼容
            	x.setObject("phase_type", 2);                                   
            	x.setObject("qty", x.getObject("remain_qty"));// 调用料单 - 兼容
            	if(1 == x.getInt("mg_type")) {
            		lpns.add(x);
            	} else {
            		notLpns.add(x);
            	}
            });
            
            //按条码备料
            if(lpns.isNotEmpty()) {
            	// The barcode rows go to disSnList first, then to tranMtrlQdBatch. That service's
            	// counts are added, and its failure list replaces the initial empty list.
            	mesSmartTranCommonService.disSnList(params, lpns);
                DataRow tmpResultRow = mesTranMtrlQdCommonService.tranMtrlQdBatch(lpns);
                total += tmpResultRow.getLong("total");
                success += tmpResultRow.getLong("success");
                failure += tmpResultRow.getLong("failure");
                failureMsgList = (List<String>) tmpResultRow.getObject("failure_msg_list",List.class);
            }
            //按物料备料
            if(notLpns.isNotEmpty()) {
            	// The by-material service needs the order's phase_code, taken from the bs_mo row
            	// looked up in mode 1. It also needs one mo_code_t, which is taken from the first
            	// material row only.
            	DataRow temp = new DataRowImpl();
            	temp.setObject("org_code", params.getObject("org_code"));
            	// 工单
            	temp.setObject("mo_code", params.getObject("mo_code"));
            	DataRow mo = checkHelper.checkData("bs_mo", temp, 1);
            	
            	temp.setObject("mo_code_t", notLpns.get(0).getObject("mo_code_t"));
            	temp.setObject("phase_code", mo.getObject("phase_code"));
            	temp.setObject("bs_mn_lpn_table", notLpns);//物料信息
            	DataRow tmpResultRow = mesTranMtrlQdByMtrlCommonService.tranMtrlQdBatch(temp);
            	total += tmpResultRow.getLong("total");
            	success += tmpResultRow.getLong("success");
            	failure += tmpResultRow.getLong("failure");
            
            	// When failureMsgList is null, this service's list is used as it is; otherwise its
            	// messages are appended after the barcode failures.
            	if(null == failureMsgList) {
            		failureMsgList = (List<String>) tmpResultRow.getObject("failure_msg_list",List.class);
            	} else {
            		List<String> failureMsgList2 = (List<String>) tmpResultRow.getObject("failure_msg_list",List.class);
            		if(!failureMsgList2.isEmpty() && !failureMsgList2.isEmpty()) {
            			for(String s : failureMsgList2) {
            				failureMsgList.add(s);
            			}
            		}
            	}
            }
            // With failures, the message is a formatted header (total, success, failure) followed
            // by at most three failure lines, because the loop breaks after index 2. For example,
            // five failures give the header plus messages 0, 1 and 2.
            StringBuilder sb = new StringBuilder();
            if (!failureMsgList.isEmpty()) {
    			sb.append(messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[] {total, success, failure}));
    			for (int i = 0; i < failureMsgList.size(); i++) {
    				if (sb.length()>0) {
						sb.append(System.lineSeparator());
					}
    				sb.append(failureMsgList.get(i));
    				if (i==2) break;
    			}
    		} else {
    			sb.append(messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[] {total, success, failure}));
    		}
            msg = sb.toString();
        }
		
		// total_error_count is the number of collected failure messages, not the summed failure
		// counter.
		returnRow.setString("result_message", msg);
		returnRow.setLong("total_count", total);
		returnRow.setLong("total_success_count", success);
		returnRow.setLong("total_error_count", failureMsgList.size());
        
		return returnRow;
	}

	/**
	 * The service fills the LPN data into params, and params is returned as it is.
	 */
	private DataRow queryMnLpn(DataRow params) {
		smtMoSdTranService.queryMnLpn(params);
		return params;
	}

	/**
	 * Runs the service's order check on params and returns params.
	 */
	private DataRow checkBreMo(DataRow params) {
		smtMoSdTranService.checkBreMo(params);
		return params;
	}

	/**
	 * The service writes the order's quantities into params, which is returned.
	 */
	private DataRow queryMoDsTqtys(DataRow params) {
		smtMoSdTranService.queryMoDsTqtys(params);
		return params;
	}

	private DataRow checkPreTranMoTf(DataRow params) {
		// Prepares params the same way as submit, then sets skip to "y" before the pre-transfer
		// check.
		setUpMoTfData(params);//设置必要参数和必要数据
		params.setString("skip", "y");
		smtPreTranCommonService.checkUpMoTf(params);
		return params;
	}

	@ResponseBody
	@RequestMapping(value = "/upLocalPrm", method = RequestMethod.POST)
	public DataRow upLocalPrm(@RequestBody final Params params) {
		// Delegates the update to the pre-transfer service and returns the same params.
		smtPreTranService.upLocalPrm(params);
		return params;
	}
	
	@ResponseBody
	@RequestMapping(value="/refreshPl", method = RequestMethod.POST)
	public void clRefreshPl(@RequestBody final Params params) {
		// Recalculates plan dates for the production line in params and returns no body.
		smtMoChangeLineService.refreshPlanDateForPl(params);
	}
	
	//智能包机-检查工单用户
	@ResponseBody
	@RequestMapping(value="/checkUser", method = RequestMethod.POST)
	public void checkUser(@RequestBody final Params params) {
		// Checks the order user for the smart-transfer step, returning no body.
		mesSmartTranService.checkUser(params);
	}

	private DataRow checkQty(DataRow params) {
		// The same preparation as submit runs before validation, so validate sees the flattened
		// row and the seeded quantities.
		setUpMoTfData(params);
		DataRow resultRow = smtIntelligenceTranService.validate(params);
		// Rows in the validation result that lack an id are numbered before return.
		lackMtrlRowListSetId(resultRow);
		return resultRow;
	}

	/**
	 * 为 lack_mtrl_row_list 中缺少 global_id 的行设置 global_id (取行序号)
	 */
	private void lackMtrlRowListSetId(DataRow resultRow) {
		// Only rows whose global_id is missing or empty receive their list index; for example, the
		// third row without an id gets 2. Rows that already have an id keep it, and a null or
		// empty list is left alone.
		List<DataRowImpl> lackMtrlRowList = (List<DataRowImpl>)resultRow.getObject("lack_mtrl_row_list", List.class);
		
		if(null != lackMtrlRowList && !lackMtrlRowList.isEmpty()) {
			if (!lackMtrlRowList.isEmpty()) {
				for (int i=0; i<lackMtrlRowList.size(); i++) {
					if (lackMtrlRowList.get(i).notExistsOrIsEmpty("global_id")) {
						lackMtrlRowList.get(i).setObject("global_id", i);
					}
				}
			}
		}
	}

	private void setUpMoTfData(DataRow params) {
		// With no current_data, params is left untouched and no defaults are set.
		if (params.notExistsOrIsEmpty("current_data")) {
			return;
		}
		DataTable currentData = params.getObject("current_data", DataTable.class);
		// Copies every field of the first current_data row into params, replacing keys of the same
		// name.
		params.addAll(currentData.get(0));
		// 补充部分参数
		params.setDate("s_time", new Date());
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo_smt");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1);
		// Reads the order's bs_mo_smt row in check_type 1 to get t_qty_type.
		DataRow smtRow = checkHelper.checkData(in);
		
		int tQtyType = smtRow.getInt("t_qty_type");
		// Types 2 and 3 zero the top and bottom quantities, and type 3 also marks
		// trace_one_is_top. For example, t_qty_type 3 gives this_top_t_qty 0, this_bot_t_qty 0 and
		// trace_one_is_top "y".
		if (2 == tQtyType || 3 == tQtyType) { // 2面码	3双面码
			params.setInt("this_top_t_qty", 0);
			params.setInt("this_bot_t_qty", 0);
			if(3 == tQtyType) {
				params.setString("trace_one_is_top", "y");
			}
		} else {// 0无码	1单面码
			// Types 0 and 1 zero the transfer and scrap quantities. Any other value outside 0 to 3
			// zeroes this_oneqty and this_twoqty instead.
			if(0 == tQtyType || 1 == tQtyType) {
				params.setInt("this_t_qty", 0);
				params.setInt("this_scrap_qty", 0);
			} else {
				params.setInt("this_oneqty", 0);
				params.setInt("this_twoqty", 0);
			}
		}
		// cause defaults to an empty string. A supplied check_cause is moved into cause and then
		// removed, so it is not passed on under its own key.
		params.setString("cause", "");
		if (params.exists("check_cause")) {
			params.setString("cause", params.getString("check_cause"));
			params.remove("check_cause");
		}
		// 设定最终生产线
		params.setObject("new_pl_code", params.getObject("pl_code"));
	}
}
