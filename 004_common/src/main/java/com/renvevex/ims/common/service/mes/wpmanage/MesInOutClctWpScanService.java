/*
 * Checks, submits and queries scanned lb records for work packages. All methods read and annotate
 * one mutable DataRow context. scanLb runs disHtml, whose pre-checks can throw BusinessException;
 * the scan flag and submit_bat_execs then decide whether checkLb or submitLb runs. submitLb calls
 * checkLb for transfer types 1 and 2. It then either submits at once (type 1) or saves a queue row
 * (any other type). asynSubmitLb later replays a queued context through the immediate path and
 * records the outcome on the queue row.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.CustomInterfaceException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 描述:mes扫码服务类
 */
@Service
public class MesInOutClctWpScanService extends BaseService {
	/**
	 * Used only in submitLb, to log failures of the SMT quantity step that are not
	 * CustomInterfaceException.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	@Autowired
	private MesLbScanCheckService mesLbScanCheckService;
	@Autowired
	private MesLbScanSubmitService mesLbScanSubmitService;
	@Autowired
    private MesLbScanCommonService mesLbScanCommonService;
	@Autowired
	private FormatHelper formatHelper;
	
	/**
	 * 扫码检查
	 * @param mesWpContext
	 * @return
	 */
	public DataRow checkLb(DataRow mesWpContext) {
		//行为-开工检查
		mesWpContext = mesLbScanCheckService.check(mesWpContext);
		// If production_confirm is "y" after the check, the context is returned without changing
		// cur_lbs, so final_rs is left as the check produced it.
		if (mesWpContext.existsAndNotEmpty("production_confirm") && "y".equals(mesWpContext.getString("production_confirm"))) {
			// 开工确认,直接返回数据
			return mesWpContext;
		}
		// When is_start_lbwp is "y", every row in cur_lbs and every entry of its grp_other_lbs
		// list gets final_rs 99. This case requires cur_lbs to be present.
		if(mesWpContext.existsAndNotEmpty("is_start_lbwp") && "y".equals(mesWpContext.getString("is_start_lbwp"))) {
			//扫码开工,默认工作包完成
			DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
			DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
	        for (DataRow curLb : curLbs.getRows()) {
	            curLb.setInt("final_rs", 99);
	            if(curLb.existsAndNotEmpty("grp_other_lbs")) {
	            	// The raw List is iterated as DataRow, so each grp_other_lbs entry must be a
	            	// DataRow or the loop throws ClassCastException.
	            	List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs",List.class);
	            	for(DataRow lbGrp : lbsGrpList) {
	            		lbGrp.setInt("final_rs", 99);
	            	}
               }
			}
		}
		return mesWpContext;
	}
	
	/**
	 * 芯片图BOS页面扫码时前端所需的数据格式,对应移库作业
	 * @param params
	 * @return
	 */
	public DataRow scanLb(DataRow params) {
		this.disHtml(params);
		return params;
	}
	
	/**
	 * 移库作业提交
	 * @param mesWpContext
	 */
	public DataRow submitLb(DataRow mesWpContext) {
		// The queue row is filled before checkLb or submit change mesWpContext. Keys added later
		// by those calls therefore do not appear in it; it holds the top-level entries as the
		// request sent them.
		DataRow mesWpContextQueue = DataRowImpl.create();
		mesWpContextQueue.addAll(mesWpContext);
		
		// Defaults to 1 (real-time) when absent. Example: data_trans_type 3 skips checkLb here and
		// still falls to the queue branch below, because only 1 takes the immediate path.
		int dataTransType = 1;
		if(mesWpContext.existsAndNotEmpty("data_trans_type")) {
			dataTransType = mesWpContext.getInt("data_trans_type");//数据转接类型，1实时，2异步
		}
		
		if(dataTransType == 1 || dataTransType == 2) {
			this.checkLb(mesWpContext);
			if(mesWpContext.existsAndNotEmpty("cur_lbs")) {
				DataTable curLbs = mesWpContext.getObject("cur_lbs",DataTable.class);
				curLbs.forEach(b->{
					// Keeps the lbwp_pbdate seen before submission under old_lbwp_pbdate, since
					// the submit step runs on these same rows afterwards.
					if(b.existsAndNotEmpty("lbwp_pbdate")) {
						b.setObject("old_lbwp_pbdate", b.getObject("lbwp_pbdate"));
					}
				});
			}
		}
		
		if(dataTransType == 1) {//实时
			mesLbScanSubmitService.submit(mesWpContext);
			// The main submit has already run and its exceptions propagate. From the SMT step, a
			// CustomInterfaceException is rethrown as a new one with the same message and cause.
			// Any other exception is only logged, so the submit result stands.
			try {
				//处理【smt发料-数量级变更类型】
				mesLbScanSubmitService.lbwpForSmtSubQtyType(mesWpContext);
			} catch (Exception e) {
				if(e instanceof CustomInterfaceException) {
					throw new CustomInterfaceException(e.getMessage(),e.getCause());
				}else {
					logger.error(e.getMessage());
					e.printStackTrace();
				}
			}
		}else {//异步
			//保存队列表
			mesLbScanSubmitService.saveQueue(mesWpContextQueue);
			// The caller gets the saved queue snapshot back under mes_lbwp_queue.
			mesWpContext.setObject("mes_lbwp_queue", mesWpContextQueue);
		}
		return mesWpContext;
	}

	/**
	 * Replays a queued context. Requires lbwp_queue_id, org_code and cur_lbs, and reads lb_code
	 * from the first cur_lbs row for the status messages.
	 */
	public DataRow asynSubmitLb(DataRow mesWpContextQueue) {
		//对应保存到mes_lbwp_queue队列
		checkHelper.checkParams(mesWpContextQueue,new String[] {"lbwp_queue_id","org_code","cur_lbs"}, 3L);
		
		DataTable curLbs = mesWpContextQueue.getObject("cur_lbs",DataTable.class);
		String lbCode = curLbs.get(0).getString("lb_code");
		// Read before removal so it can be restored before the queue row is saved.
		int dataTransType = mesWpContextQueue.getInt("data_trans_type");//数据转接类型，1实时，2异步
		//执行后续业务提交数据
		int lbwpQueueStat = 0;
		String lbwpQueueMsg = null;
		// With data_trans_type removed, submitLb defaults to 1 and submits directly instead of
		// queueing the context a second time.
		mesWpContextQueue.remove("data_trans_type");
		//当前行为是平台调用提交,队列表会新增一条异步的数据-提交数据或者更新队列表
		try {
			//再将mesWpContext数据进行处理
	        submitLb(mesWpContextQueue);
	        // Status 1 means success with message mes.msg.1161; status 2 means failure with
	        // mes.msg.1162 plus the error text. Both messages carry the server time, wp_code, lb
	        // code and mo_code. Every exception from submitLb is caught here, so the queue row is
	        // always updated.
	        lbwpQueueStat = 1;
	        lbwpQueueMsg = messageHelper.getAsFormat("mes.msg.1161", new Object[] {
	        		formatHelper.formatDateTime(masterDaoHelper.getServerDateTime()),
	        		mesWpContextQueue.getString("wp_code"),
	        		lbCode,
	        		mesWpContextQueue.getString("mo_code")});
		} catch (Exception e) {
			lbwpQueueStat = 2;
			lbwpQueueMsg = messageHelper.getAsFormat("mes.msg.1162", new Object[] {
			        formatHelper.formatDateTime(masterDaoHelper.getServerDateTime()),
			        mesWpContextQueue.getString("wp_code"),
			        lbCode,
			        mesWpContextQueue.getString("mo_code"),
			        e.getMessage()});
		}
		mesWpContextQueue.setInt("data_trans_type", dataTransType);//还原数据
		//更新队列
		mesLbScanSubmitService.saveQueue(mesWpContextQueue,lbwpQueueStat,lbwpQueueMsg);
		
		// Only the queue status and message are returned, not the processed context.
		DataRow dataRow = DataRowImpl.create();
		dataRow.setInt("queue_stat", lbwpQueueStat);
		dataRow.setString("queue_msg", lbwpQueueMsg);
		
		return dataRow;
	}
	
	/**
	 * 查询必须进出站采集数据
	 * @param params
	 * @return
	 */
	public DataTable queryInOutClctDatas(DataRow params) {
		// Selects the mo's mes_mo_lb rows that have an open mes_mo_lbwp record for wp_code,
		// matched on lb_code and lbwp_id. An open record is started (pbdate not null) but not
		// ended (pedate null). A wu_code of '-' comes back as an empty string.
		checkHelper.checkParams(params,new String[] {"org_code","mo_code","wp_code"}, 3L);
		String sql ="\n"+
				"select a.global_id,a.org_code,a.mo_code,a.lb_code,a.lb_qty,a.init_lb_qty,a.sku_code,\n"+ 
				"a.lbtype_code,a.lb_grp,a.tmp_lb_grp,a.mo_tpwp_id,a.dev_code,a.lbwp_pbdate,\n"+
				"a.lbwp_pedate,a.wp_rs,a.ng_judge_type,a.next_mo_tpwp_id,a.next_wp_code,a.is_tf_lb,\n"+
				"a.new_lbtype_code,a.new_lb_code,a.src_lb_code,a.org_lb_code,a.src_mo_code,\n"+
				"a.src_lb_type,a.is_split_lb,a.wp_rp_qty,a.wp_mj_qty,a.wp_sp_qty,a.wp_rw_qty,\n"+
				"a.wp_pt_qty,a.cur_wvalue,a.et_side,a.track_num,a.lpn_id,a.lpn,a.lb_grp_user,\n"+
				"a.lb_grp_date,a.lbwp_id,a.bat_lbwp_id,a.rma_code,a.is_wp_cmp,a.is_chg_lb,a.chg_mo_code,\n"+ 
				"a.chglb_user,a.chglb_date,a.is_print,a.print_user,a.print_date,a.print_times,a.is_sdcl,\n"+
				"a.sd_cl_user,a.sd_cl_date,a.is_cpx_pack,a.pallet_code,a.rework_tp_code,a.remark,\n"+
				"a.is_third_print,a.updated_by,v.updated_name,\n"+
				"c.dev_name,d.wu_name,\n"+ 
				" case when a.wu_code = '-' then '' else cast(a.wu_code as varchar(256))"+
				"end wu_code \n"+
				" from mes_mo_lb a \n"+
				"left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n"+
				"left join vi_updated_name v on a.updated_by = v.user_code\n"+
				"left join bs_dev c on c.org_code = a.org_code and a.dev_code = c.dev_code \n"+
				"left join bs_wu d on d.org_code = a.org_code and d.wu_code = a.wu_code \n"+
				"where a.org_code =:org_code and a.mo_code =:mo_code and exists (select 1 from mes_mo_lbwp x where x.org_code =:org_code and x.mo_code =:mo_code and x.wp_code =:wp_code and a.lb_code = x.lb_code and a.lbwp_id = x.lbwp_id and x.lbwp_pbdate is not null and x.lbwp_pedate is null) \n"+
				"";
		return masterDaoHelper.select(sql, params);
	}
	
	/**
	 * 查询进出站信息
	 * @param params
	 * @return
	 */
	public DataRow queryInOutDatas(DataRow params) {
		this.checkInOutDatas(params);
		// Type 1 adds point_strs, type 2 adds result_log_2, and any other type returns params
		// unchanged.
		switch (params.getInt("type")) {
		case 1://查点位
			queryPointStr(params);
			break;

		case 2:
			DataTable results = this.mesLbScanCommonService.getMesInOutMoLbwpData(params);
			params.setObject("result_log_2", results);
			break;

		default:
			break;
		}
		return params;
	}
	
	/**
	 * Order matters: the required-work-station, temporary-group, duplicate-lb and NG-message
	 * checks can each throw before any check or submit runs. Without mo_code or wp_code, only
	 * checkLb runs.
	 */
	private void disHtml(DataRow params) {
		//0.1检查【是否必扫工作站】
		this.checkIsExWp(params);
		//1.存在临时批次，并且前端未传【批次工单代码，批次工单】提示创建
		this.disHtmlTmpLbGrp(params);
		//2.查询批次是否已存在
		this.disHtmlLbExists(params);
		//3.有限物料扫描时调用
		this.disHtmlLbNgData(params);
		//3.调用检查逻辑
		if(params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code")) {
			//1.只判断批次是否重复 2.查询是否关联工单和工作包
			this.checkLb(params);
		}else {
			// A batch end scan (submit_bat_execs 2) is only checked and returns before the part
			// lookup and the begin and end handling.
			if("scan_end_lb_code".equals(params.getString("scan")) && 2 == params.getInt("submit_bat_execs")) {
				//1.只判断批次是否重复 2.查询是否关联工单和工作包
				this.checkLb(params);
				return;
			}

			//查询部件
			this.getMoWpDpart(params);
			
			//标识：拼版批量扫码才会进入→进站
			if("scan_begin_lb_code".equals(params.getString("scan"))) {//再根据单据信息进行特殊的业务逻辑处理
				// A batch begin scan only checks and marks is_begin_check_lb; it stops early if
				// production confirmation is needed. A single begin scan submits right away.
				if(2 == params.getInt("submit_bat_execs")){ //批量扫码检查
					this.checkLb(params);
					if(params.existsAndNotEmpty("production_confirm") && "y".equals(params.getString("production_confirm"))) {
						//开工确认code
						return ;
					}
					params.setObject("is_begin_check_lb", "y");
				}else {
					//再根据单据信息进行特殊的业务逻辑处理
					this.submitLb(params);
					params.setObject("is_begin_submit_lb", "y");
				}
			}
			
			//标识：1.单个扫码时才会进入 2.拼版批量扫码才会进入→出站
			if("scan_end_lb_code".equals(params.getString("scan"))) {

			    // mo_code or wp_code are checked again, so a missing value leads to checkLb rather
			    // than a submit.
			    boolean flag1 = params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("wp_code");
				if(flag1) {//1.只判断批次是否重复 2.查询是否关联工单和工作包
					this.checkLb(params);
				}else {
					//再根据单据信息进行特殊的业务逻辑处理
					this.submitLb(params);
					params.setString("is_begin_submit_lb", "y");
				}
			}
		}
	}
	
	/**
	 * 
	 * @MethodName:checkIsExWp
	 * @Description:检查【是否必扫工作站】
	 * @param params
	 */
	private void checkIsExWp(DataRow params) {
		// Throws only when is_wp_need is "y" and wp_code is missing or empty.
		if(params.existsAndNotEmpty("is_wp_need") && "y".equals(params.getString("is_wp_need"))) {
			if(params.notExistsOrIsEmpty("wp_code")) {
				throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[] {messageHelper.getColumn("wp_code")}));
			}
		}
	}
	
	/**
	 * Without org_code, mo_code and wp_code, no part lookup happens and params is left unchanged.
	 */
	private void getMoWpDpart(DataRow params) {
		if(params.notExistsOrIsEmpty("org_code")
				|| params.notExistsOrIsEmpty("mo_code")
				|| params.notExistsOrIsEmpty("wp_code")) {
			return;
		}
		DataRow mo = new DataRowImpl();
        mo.setObject("org_code", params.getObject("org_code"));
        mo.setObject("mo_code",  params.getObject("mo_code"));
        mo.setObject("wp_code",  params.getObject("wp_code"));
        // The check type ORs flag 1 with GET_MO_WP_DTSRC_DPART into one BigInteger bit set for
        // checkData on bs_mo.
        BigInteger checkType = CoreUtils.bitOr(new Object[] {
                1L, BsCheckType.BsMo.GET_MO_WP_DTSRC_DPART});
        DataRow moData = this.checkHelper.checkData("bs_mo",mo,checkType);
        // lbwp_max_dpart and lbwp_min_dpart are copied only when the max value is present.
        if(moData.existsAndNotEmpty("lbwp_max_dpart")) {
        	params.addAll(moData, new String[] {"lbwp_max_dpart","lbwp_min_dpart"});
        }
	}
	
	private void disHtmlLbNgData(DataRow params) {
		// Any non-empty is_wp_rs_ng_msg aborts the scan, and its text becomes the error message.
		if(params.existsAndNotEmpty("is_wp_rs_ng_msg")){
			throw new BusinessException(params.getString("is_wp_rs_ng_msg"));
		}
	}
	
	/**
	 * 
	 * @MethodName:disHtmlLbExists
	 * @Description:查询批次是否已存在提示
	 * @param params
	 */
	private void disHtmlLbExists(DataRow params) {
		if(params.notExistsOrIsEmpty("is_exists")) {
			return;
		}
		// When is_exists is "y", the error names current_lb_code under the lb_code column.
		if("y".equals(params.getString("is_exists"))){
			DataRow temp = new DataRowImpl();
			temp.setObject("lb_code", params.getObject("current_lb_code"));
			String msg = messageHelper.getAsFormat("common.record.multi.column.exists", new Object[] {
					this.checkHelper.getColumnNameAndValue(temp, new String[] {"lb_code"})});
			throw new BusinessException(msg);
		}
	}
	
	/**
	 * 
	 * @MethodName:disHtmlTmpLbGrp
	 * @Description:故障作业扫码时存在临时批次，并且前端未传【批次工单代码，批次工单】提示创建
	 * @param params
	 */
	private void disHtmlTmpLbGrp(DataRow params) {
		// Throws only when all of these hold: submit_bat_execs is present and not 1,
		// is_cre_bat_exec_code is present and not "y", and bat_exec_code is missing.
		if(params.notExistsOrIsEmpty("submit_bat_execs")){
			return;
		}
		if(1 == params.getInt("submit_bat_execs")) {
			return;
		}
		if(params.notExistsOrIsEmpty("is_cre_bat_exec_code")) {
			return;
		}
		if("y".equals(params.getString("is_cre_bat_exec_code"))) {
			return;
		}
		if(params.notExistsOrIsEmpty("bat_exec_code")) {
			String msg = messageHelper.getAsFormat("common.detail.not.empty",
					new Object[]{messageHelper.get("bs.msg.2523")});
			throw new BusinessException(msg);
		}
	}
	
	private void queryPointStr(DataRow params) {
		String sql = "select a.*,b.mtrl_name  from bs_mn_mtrl a\n"+
				"left join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code \n"+
				"where a.org_code =:org_code and a.mn_code =:mn_code and a.point_str is not null  "+
				"";
		DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        // The mn_code parameter is bound from params' mo_code.
        temp.setObject("mn_code", params.getObject("mo_code"));
        DataTable dts = this.masterDaoHelper.select(sql, temp);
        // With no matching rows, point_strs is never set on params.
        if(dts.isEmpty()) {
        	return ;
        }
        List<String> pointStrList = new ArrayList<>();
        DataTable points = new DataTable();
        params.setObject("point_strs", points);
        // Comma lists are split, and values are deduplicated across all rows. Example: rows "A,B"
        // and "B" give two points, A and B, each with a fresh global_id.
        dts.forEach(b->{
        	String srcPoint = b.getString("point_str");
        	if(srcPoint.contains(",")) {
        		String [] split = srcPoint.split(",");
        		for(int i=0;i<split.length;i++) {
        			if(!(pointStrList.contains(split[i]))) {
        				pointStrList.add(split[i]);
        				DataRowImpl t = new DataRowImpl();
        				t.setObject("global_id", this.uuidHelper.next());
        	        	t.setObject("point_str", split[i]);
        	        	points.add(t);
        			}
        		}
        	}else {
        		if( !(pointStrList.contains(b.getString("point_str"))) ) {
        			pointStrList.add(b.getString("point_str"));
        			DataRowImpl t = new DataRowImpl();
        			// Single values copy point_str from the source row. Split values set it from
        			// the split piece.
        			t.addAll(b, new String[] {"point_str"});
        			t.setObject("global_id", this.uuidHelper.next());
        			points.add(t);
        		}
        		
        	}
        });
	}
	
	private void checkInOutDatas(DataRow params) {
		// org_code, mo_code and type are required before the switch reads type.
		checkHelper.checkParams(params,new String[] {"org_code","mo_code","type"}, 3L);
	}
	
}
