/*
 * Handles the scan step of outsourced work reporting for a lot and work order, and starts work on
 * that lot when the scan is complete. scanLb drives the flow: it validates the lot through checkLb
 * and the scan service, and can check job data and combine lots. It then calls saveDataStart,
 * which writes the start records, updates the lot, progress and job data, and runs any requested
 * merges. All steps share one params DataRow that each call reads from and adds to. bindAcc
 * separately returns the outsourcing bindings stored on the work-order step.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.wpmanage.MasAccWpScanService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class MasAccWpReportWorkService extends BaseService {
	@Autowired
	private MasAccWpScanService masAccWpScanService;
	@Autowired
	private MasReportWorkCommonService masReportWorkCommonService;
	@Autowired
	private MasJobWorkService masJobWorkService;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private MasReportWorkPublicFunService masReportWorkPublicFunService;
	@Autowired
	private RpMergeService rpMergeServe;
	/**
     * 托工报工 前端扫描批次+工单
     */
	@MasterTransactional
	public DataRow scanLb(DataRow params) {
        // Only the first row of cur_lbs supplies lb_code, so callers must send at least one lot.
        DataTable curLbs=params.getObject("cur_lbs", DataTable.class);
        params.setString("lb_code",curLbs.get(0).getString("lb_code"));
		// Value 1 selects scan reporting; any other value locates the lot and hands the whole
		// request to the scan service's scanLb.
		if(params.getInt("lb_work_type")==1) {//扫描报工
			// flag1 is true when either wp_code or mo_code is missing or empty; the lot is then
			// only validated and returned without starting work.
			boolean flag1=(params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code"));
			"n".equals(params.getString("is_auto_generate_lb"));
			if(flag1) {
				if(params.existsAndNotEmpty("acc_lbs")) params.remove("acc_lbs");
				masAccWpScanService.checkLb(params);
				checkLb(params);
				// Marks the result as a plain lot scan so the caller knows no start record was
				// written on this path.
				params.setString("is_currency_wp_scan","y");
				return params;
			}
			else {
				masReportWorkPublicFunService.masMoRttAdd(params); //增加寻位的功能
				//托工过站识别
				masAccWpScanService.checkLb(params);
				// checkLb reads wp_info from params itself rather than from its copy, so params
				// must already hold wp_info here; its return value carries the common-check
				// results such as lb_work_type_is_diff.
				DataRow checkLb = this.checkLb(params);
				
				// mo_info must be present in params; saveDataStart reads it again for use_job.
				DataRow moInfo=params.getObject("mo_info",DataRow.class); 
				if("y".equals(moInfo.getString("use_job"))) { //是否启用工单数据  
					params.setString("batch", "n");//不是作业报工
					masJobWorkService.checkJob(params);//校验工单数据
				}
				//批次号组合
				rpMergeServe.rpLbMerge(params); 
				// Work starts only when the check did not flag differing lb_work_type values;
				// otherwise lb_is_started is n and nothing is written.
				if(checkLb.notExists("lb_work_type_is_diff")||!"y".equals(checkLb.getString("lb_work_type_is_diff"))) {
					saveDataStart(params);
					params.setString("lb_is_started","y");
				}else { //单据的lb_work_type字段不全为1时,此处不开工
					params.setString("lb_is_started","n");
				}
				// Set to n on every path through this branch, whether or not work started.
				params.setString("is_submit_lb","n");//非烘烤工序
			}
		}
		else {//非扫描报工
			masReportWorkPublicFunService.masMoRttAdd(params); //增加寻位的功能
			masAccWpScanService.scanLb(params);
		}
		return params;
	}
	
	/**
	 * <p Description="查询工单工序委外对象中配套的外协商、单价等"></p>
	 * @param params org_code（组织代码）,并制定有唯一能定位工单的条件
	 * @return 委外对象
	 */
	public DataTable bindAcc(final DataRow params) {
        // org_code, mo_code and wp_code are required before the bs_wp lookup.
        checkHelper.checkDataRow(params,new String[] {"org_code","mo_code" ,"wp_code"},5L);
        long checkTypeLong=4503599627370505L;
		DataRow bsWpDataRow= checkHelper.checkData("bs_wp", params,checkTypeLong );
		// The step row loaded by checkData carries its outsourcing bindings as a nested table,
		// which is returned as is.
		return bsWpDataRow.getObject("acc_mo_wp_bindaccs", DataTable.class);
	}
/**
 * <p Description="保存工单开工数据"></p>
 * @param params 开工相关资讯
 * @return 写入的开工记录
 */
	public DataRow saveDataStart(DataRow params) {
		// mo_info, lb_info and wp_info are required; wu_info and dev_info are optional, and their
		// codes are written as null when absent.
		DataRow moInfo=params.getObject("mo_info", DataRow.class);
		DataRow lbInfo=params.getObject("lb_info", DataRow.class);
		DataRow wpInfo=params.getObject("wp_info", DataRow.class);
		DataRow wuInfo=params.existsAndNotNull("wu_info")?params.getObject("wu_info", DataRow.class):null;
		DataRow devInfo=params.existsAndNotNull("dev_info")?params.getObject("dev_info", DataRow.class):null;
			// One row is built and inserted unchanged into mes_mo_lbwp, its mas table and its sub
			// table, so all three share the same ids and values.
			DataRow moLbwpP=new DataRowImpl();
			moLbwpP.setObject("org_code",lbInfo.getObject("org_code"));
			moLbwpP.setObject("mo_code",lbInfo.getObject("mo_code"));
			moLbwpP.setObject("lbtype_code",lbInfo.getObject("lbtype_code"));
			moLbwpP.setObject("lb_qty",lbInfo.getNumeric("lb_qty"));
			moLbwpP.setObject("lb_code",lbInfo.getObject("lb_code"));
			moLbwpP.setObject("lbwp_pbdate",masterDaoHelper.getServerDateTime());
			moLbwpP.setObject("lbwp_pedate",null);
			moLbwpP.setObject("mo_tpwp_id",wpInfo.getObject("mo_tpwp_id"));
			moLbwpP.setObject("wp_code",wpInfo.getObject("wp_code"));
			moLbwpP.setObject("mo_job_dt_code",params.existsAndNotEmpty("mo_job_dt_code")?params.getObject("mo_job_dt_code"):null);
			moLbwpP.setObject("wu_code",wuInfo!=null?wuInfo.getObject("wu_code"):null);
			moLbwpP.setObject("dev_code",devInfo!=null?devInfo.getObject("dev_code"):null);
			moLbwpP.setObject("wc_code",params.existsAndNotEmpty("wc_code")?params.getString("wc_code"):null);
			moLbwpP.setObject("team_code",params.existsAndNotEmpty("team_code")?params.getString("team_code"):null);
			moLbwpP.setInt("wp_rs",99); //默认值
			moLbwpP.setInt("lb_work_type",1);
			moLbwpP.setInt("wp_flow_stat",0);
			//开工数量(等于lb_qty-wp_pass_qty)
			moLbwpP.setObject("start_job_qty",NumberUtils.subtract(lbInfo.getNumeric("lb_qty"),lbInfo.getNumeric("wp_pass_qty")));
			// The same id is used as lbwp_id and bat_lbwp_id and is written back to mes_mo_lb
			// below, linking the lot to this start record; lbwp_sub_id gets its own uuid.
			String lbwpId =uuidHelper.next();
			moLbwpP.setObject("lbwp_id",lbwpId);
			moLbwpP.setObject("lbwp_sub_id",uuidHelper.next());
			moLbwpP.setString("bat_lbwp_id",lbwpId);
			moLbwpP.setObject("is_wp_cmp", "n");
			moLbwpP.setObject("rp_code",lbInfo.existsAndNotEmpty("rp_code")?lbInfo.getString("rp_code"):null);
			moLbwpP.setObject("wp_code", wpInfo.getString("wp_code"));
			moLbwpP.setObject("check_stat",1);
			masterDaoHelper.insertTable("mes_mo_lbwp", moLbwpP);
			//mas
			masterDaoHelper.insertTable("mes_mo_lbwp_mas", moLbwpP);
			//sub
			masterDaoHelper.insertTable("mes_mo_lbwp_sub", moLbwpP);
			
		// 改变lb的工序信息;//mo_tpwp_id,wp_rs,wu_code,dev_code,lbwp_id 
		DataRow param= DataRowImpl.create();
		param.setObject("lbwp_id",lbwpId);
		param.setObject("mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
		param.setObject("lbwp_pbdate",masterDaoHelper.getServerDateTime());
		param.setObject("lbwp_pedate",null);
		param.setObject("wp_rs",99); //wp_rs 都填为99
		if(wuInfo!=null)param.setObject("wu_code",wuInfo.getString("wu_code"));
		if(devInfo!=null)param.setObject("dev_code",devInfo.getString("dev_code"));
		//旧字段填充
		BsUtils.setOldColumnCodeAndValueFromRow(param, lbInfo, new String[]{"org_code","mo_code","lb_code","lbwp_id","mo_tpwp_id","lbwp_pbdate","lbwp_pedate","wp_rs","wu_code","dev_code"});
		masterDaoHelper.updateTable("mes_mo_lb", param);
		DataRow masParam=DataRowImpl.create();
		// Sets the lot master to started at flow state 0, sets isrp_tpwp to n and clears rp_code.
		masParam.setObject("lb_stat",1);//lb.status更新为开始
		masParam.setObject("wp_flow_stat",0);
		masParam.setObject("isrp_tpwp","n");
		masParam.setObject("rp_code", null);
		//旧字段填充2
		BsUtils.setOldColumnCodeAndValueFromRow(masParam, lbInfo, new String[]{"org_code","mo_code","lb_code","lb_stat","wp_flow_stat","isrp_tpwp","rp_code"});
		masterDaoHelper.updateTable("mes_mo_lb_mas", masParam);
		//记录作业数据
		if("y".equals(moInfo.getString("use_job"))) { //是否启用工单数据
			masReportWorkPublicFunService.saveJobData(params);
		}
		//更新现况
		masReportWorkCommonService.updateMoWpProgWhenStartWork(lbInfo,moInfo, wpInfo, wuInfo!=null?wuInfo.getString("wu_code"):null);
		//批量组合
		rpLbMerge(params);
		return moLbwpP;
	}
	
	private void rpLbMerge(DataRow params) {
		// No merge_info means nothing to merge; otherwise each row is passed to mergeRp in table
		// order.
		if(params.notExists("merge_info")) return;
		DataTable lbTable=params.getObject("merge_info",DataTable.class);
		for(int i=0;i<lbTable.size();i++) {
			DataRow mergeCheck=lbTable.get(i);
			rpMergeServe.mergeRp(mergeCheck);
		}
	}

	/**
	 * 报工批次检测,并检查工序是否配置外协
	 * @param params lb_code:批次代码; mo_tpwp_id工序ID
	 * @return 检测后的参数
	 */
	private DataRow checkLb(DataRow params) {
		// Works on a copy so that lbCommonCheck's outputs and the changed lb_code stay out of
		// params; callers get them through the return value.
		DataRow lbParams=new DataRowImpl();
		lbParams.addAll(params);
        DataTable curLbsTable=lbParams.getObject("cur_lbs", DataTable.class);
        lbParams.setString("lb_code",curLbsTable.get(0).getString("lb_code"));
        //1:开工检测,4报工,2,完工强检，8汇报时检测转单是否齐全
		lbParams.setInt("report_work_type",4);
		masReportWorkCommonService.lbCommonCheck(lbParams);
		DataRow wpInfo=lbParams.getObject("wp_info", DataRow.class);
		//待加工检测
		if(wpInfo.getInt("wp_kind")==2)
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(wpInfo,"wp_code","wp_kind"));
		DataRow wp=params.getObject("wp_info", DataRow.class);
		//外协
		DataRow moLbStdaccParams = new DataRowImpl();
		moLbStdaccParams.setString("org_code", lbParams.getString("org_code"));
		moLbStdaccParams.setString("mo_code", lbParams.getString("mo_code"));
		moLbStdaccParams.setString("mo_tpwp_id", wp.getString("mo_tpwp_id"));
        // Looks up the outsourcing setup for this organization, work order and step; without a row
        // the step is not outsourced and the check fails with mas.msg.0670 naming the wp_code.
        String moLbStdaccSql ="select * from bs_mo_lb_stdacc\n" + 
        		"where bs_mo_lb_stdacc.org_code =:org_code \n" + 
        		"and bs_mo_lb_stdacc.mo_code =:mo_code \n" + 
        		"and bs_mo_lb_stdacc.mo_tpwp_id =:mo_tpwp_id\n";
		DataRow accInfo = masterDaoHelper.selectOne(moLbStdaccSql, moLbStdaccParams);
		if(accInfo==null)throw new BusinessException(messageHelper.getAsFormat("mas.msg.0670",new Object[]{wpInfo.getString("wp_code")}));
		return lbParams;
	}
}
