package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasJobWorkService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportAutoLdService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.common.service.mas.reportworkmanage.RpMergeService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.mes.wpmanage.MesWpInvestService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClMasCommonService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcCommonService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanCheckService extends BaseService {

	@Autowired // 重工扫描类
	private MasLbScanRpCheckService masLbScanRpCheckService;
	@Autowired
	private BsService bsService;
	@Autowired
	private BsRcService bsRcService;
	@Autowired
	private MesMoLbService mesMoLbService;

	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private MasServiceIntercept masServiceIntercept;
	@Autowired
	private MasWpInvestService masWpInvestService;
	@Autowired
	private MasJobWorkService masJobWorkService;
	@Autowired
	private QcClMasCommonService qcClMasCommonService;
	@Autowired
	private MesWpInvestService mesWpInvestService;
	@Autowired
	private MasReportWorkPublicFunService masReportWorkPublicFunService;
	@Autowired
	private RpMergeService rpMergeService;
	@Autowired
	private MasReportAutoLdService masReportAutoLdService;
	@Autowired
	private QcCommonService qcCommonService;

	/**
	 * MAS生产扫描
	 * 
	 * @param mesWpContext
	 *            必填: <br>
	 *            org_code, cur_lbs(lb_code) <br>
	 * @return mesWpContext
	 */
	public DataRow check(final DataRow mesWpContext) {
		long time1=System.currentTimeMillis();

		// org_code and cur_lbs are required. Both checks run before any defaults are filled in.
		checkHelper.checkParams(mesWpContext, new String[] { "org_code", "cur_lbs" }, 0x3l);
		checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masCheckBeforeForApi(mesWpContext));
		
		/* 验证参数1：传入的参数是为了容错下列几个默认值 */
		if (mesWpContext.notExistsOrIsEmpty("wp_rs"))
			mesWpContext.setInt("wp_rs", 1);
		// final_rs falls back to wp_rs, so this has to come after the wp_rs default of 1.
		if (mesWpContext.notExistsOrIsEmpty("final_rs"))
			mesWpContext.setInt("final_rs", mesWpContext.getInt("wp_rs"));
		if (mesWpContext.notExists("dev_code"))
			mesWpContext.setString("dev_code", null); // 设备
		if (mesWpContext.notExists("wu_code"))
			mesWpContext.setString("wu_code", null); // 制造流程
		if (mesWpContext.notExists("et_side"))
			mesWpContext.setInt("et_side", 0); // 板面
		if (mesWpContext.notExists("track_num"))
			mesWpContext.setInt("track_num", 0); // 轨道
														
		// Work-unit checking is turned on only when the caller gives both mo_code and wp_code.
		if( (!mesWpContext.notExistsOrIsEmpty("mo_code")) && (!mesWpContext.notExistsOrIsEmpty("wp_code"))) {
		    mesWpContext.setString("is_check_wu", "y");
		}else {
		    mesWpContext.setString("is_check_wu", "n");
		}
		
		/* 验证2：是否重工标签 */
		DataTable curLbs = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
		DataRow dataRow=DataRowImpl.create();
		dataRow.setString("org_code", mesWpContext.getString("org_code"));
		// Only the first row of cur_lbs feeds the rework lookup. Any other labels in the table are
		// not checked here.
		dataRow.addAll(curLbs.get(0));
		String sql = "select global_id, org_code, mo_code, lb_code, lb_tpwp_id, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_lb_tpwp_id, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, lbwp_id, bat_lbwp_id, is_wp_cmp, is_sdcl, sd_cl_user, remark\n"
			+ " from mes_mo_lb_rp\n" + " where org_code =:org_code and lb_code =:lb_code";
		
		// When mo_code is given and mo_info is not already loaded, the rework search is narrowed
		// to that MO. It only looks at rows created from the MO's creation date up to one day
		// after the current server time.
		if (mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.notExistsOrIsEmpty("mo_info")) {
			
			dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
			/* 验证3：MO状态 */
			DataRow moInfo = getMoInfo(mesWpContext.getString("org_code"), mesWpContext.getString("mo_code"));
			if (null != moInfo) {
				mesWpContext.setObject("mo_info", moInfo);
				mesWpContext.setInt("mo_type", moInfo.getInt("mo_type"));
				mesWpContext.setString("prod_code", moInfo.getString("prod_code"));
				mesWpContext.setString("prod_name", moInfo.getString("prod_name"));
				mesWpContext.setString("phase_code", moInfo.getString("phase_code"));
				mesWpContext.setString("pl_code", moInfo.getString("pl_code"));
				mesWpContext.setDate("before_date", moInfo.getDate("created_date"));
				mesWpContext.setDate("after_date",
					DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			}
			dataRow.setDate("before_date", moInfo.getDate("created_date"));
			dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			
			sql = "select global_id, org_code, mo_code, lb_code, lb_tpwp_id, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_lb_tpwp_id, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, lbwp_id, bat_lbwp_id, is_wp_cmp, is_sdcl, sd_cl_user, remark\n"
				+ " from mes_mo_lb_rp\n"
				+ " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and created_date between :before_date and :after_date";
		}
		// If more than one rework row matches, the first one is used.
		DataTable childDataTable=masterDaoHelper.select(sql, dataRow);
		if(childDataTable.isNotEmpty()) {
			
			DataRow mesMoLbRp=childDataTable.get(0);
			
			// A label scanned without an MO takes its mo_code from the rework row.
			if (mesWpContext.notExistsOrIsEmpty("mo_code"))
				mesWpContext.setString("mo_code", mesMoLbRp.getString("mo_code"));
			mesWpContext.setObject("lb_info", mesMoLbRp);
		    mesWpContext.setString("is_rework", "y");  // 重工
		}else {
			 mesWpContext.setString("is_rework", "n");  // 非重工
		}
		// Rework labels are handed over entirely to the rework check service. None of the checks
		// below run for them.
		if(mesWpContext.existsAndNotEmpty("is_rework") && "y".equals(mesWpContext.getString("is_rework"))){
			return masLbScanRpCheckService.check(mesWpContext);
		}
		
		/* 验证4：标签是否存在 */
		this.mesLbCodeInfo(mesWpContext);
		// For wp_type 9, only the revoke check runs, and then the method returns.
		if (mesWpContext.existsAndNotEmpty("wp_type") && mesWpContext.getInt("wp_type")==9) {
			this.checkRevokeMoWp(mesWpContext);
			return mesWpContext;
		}
		/* 验证5：MO和ETP是否存在 */
		this.checkMoWp(mesWpContext);
		// checkWpProduction sets this flag to "y" when the line-side investment check returns a
		// tips_msg. The caller must confirm that message before scanning goes on.
		if (mesWpContext.existsAndNotEmpty("production_confirm") && "y".equals(mesWpContext.getString("production_confirm"))) {
			// 该标志位为y时，需要提前结束掉代码，不要往下执行校验。
			return mesWpContext;
		}
		/* 验证6：MO状态 */
		masReportWorkPublicFunService.checkMasInfo(mesWpContext);

		/* 验证8：标签的RC状态 */
		this.checkLbCodeRc(mesWpContext);

		/* 验证10：可报工时段 */
		this.wpTimeControll(mesWpContext, false);
													
		/* 检核10.5: 移动报工可用状态 */
		this.checkRphoStat(mesWpContext);

		/* 验证11：标签是否实现上工 */
		if ((mesWpContext.notExists("cl_code") && (mesWpContext.notExists("wp_type")
				|| mesWpContext.getInt("wp_type") != 9))) {
			this.checkSdclLb(mesWpContext);
		}
		/* 验证12：首件是否已过 */
		if (mesWpContext.notExists("close_first_piece")
				|| "n".equals(mesWpContext.getString("close_first_piece"))) {
			// The first-piece check is skipped only when close_first_piece is set to something
			// other than "n".
			this.checkMoFirstPiece(mesWpContext);
		}

		/* 验证20-- 若标签是重工合批标签，不能重复发料、叫料 */
		rpLbMerge(mesWpContext);

		checkWpDraw(mesWpContext);

		/* 验证中转库存：wp_pt_ho */
		inStoreCheck(mesWpContext);

		checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masCheckAfterForApi(mesWpContext));
		long time2=System.currentTimeMillis();

		// Prints the total check time in milliseconds to standard output.
		System.out.println("\u6807\u7b7e\u6821\u9a8c\u603b\u7528\u65f6\uff1a"+(time2-time1)+"ms");
		return mesWpContext;
	}

	/**
	 * Auto-starts the work process for the label through wpProduction with lb_work_type 1. It is
	 * skipped when the MO has mo_stat 5 and this is the first work process. wu_info is passed as
	 * null when the context has none.
	 */
	private void notFirstWpProduction(DataRow mesWpContext) {
		//非第一道工序生产,确认标签状态,标签自动开工
		DataRow moInfo=(DataRow)mesWpContext.getObject("mo_info",DataRow.class);
		DataRow wpInfo=(DataRow)mesWpContext.getObject("wp_info",DataRow.class);
		DataRow wuInfo=null;
		if (mesWpContext.existsAndNotNull("wu_info")) {	
			wuInfo = (DataRow) mesWpContext.getObject("wu_info", DataRow.class);
		}
		if(moInfo.getInt("mo_stat")==5 && wpInfo.existsAndNotEmpty("is_first_wp") && "y".equals(wpInfo.getString("is_first_wp"))) {
			return ;
		}
		DataRow params=new DataRowImpl();
		params.setObject("mo_info", moInfo);
		params.setObject("wp_info", wpInfo);
		params.setObject("wu_info", wuInfo);
		params.setObject("lb_work_type", 1);
		DataRow bsMoProgWp=(DataRow)wpInfo.getObject("bs_mo_prog_wp",DataRow.class);
		params.setObject("wp_prog_info", bsMoProgWp);
		masReportWorkPublicFunService.wpProduction(params);
	}
	/**
	 * 产线排线确认功能
	 */
	public void checkWpProduction(DataRow mesWpContext) {
		DataRow moInfo=(DataRow)mesWpContext.getObject("mo_info",DataRow.class);
		DataRow wpInfo=(DataRow)mesWpContext.getObject("wp_info",DataRow.class);
		// NG-handling processes, and batch-QC processes, return here without setting
		// production_confirm.
		if("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
			return ;
		}else if("n".equals(wpInfo.getString("is_ngdeal_wp")) && "y".equals(wpInfo.getString("is_bat_qc"))) {
			return ;
		}
		boolean confirmWpStat=false;
		if(moInfo.getInt("phase_type")!=2) {
			if(moInfo.getInt("cal_res_type")==2) {
				//产品单，若工序作业状态为「待生产」和「重生产」，需要再LINE的确认
				DataRow bsMoProgWpDataRow=(DataRow)wpInfo.getObject("bs_mo_prog_wp",DataRow.class);
				// The line confirmation applies only when phase_type is not 2, cal_res_type is 2
				// and the process wp_stat is 1 or 5.
				if(bsMoProgWpDataRow.getInt("wp_stat")==1 || bsMoProgWpDataRow.getInt("wp_stat")==5) {
					Integer mesP0075=bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0075", false);
					// When mesp0075 is 1, the line-side investment check decides the outcome. A
					// returned tips_msg stops the method with production_confirm "y". Any other
					// mesp0075 value rejects the scan with mes.msg.1792.
					if(mesP0075==1) {
						//此时需要进行线边点验
						boolean wpProduction=false;
						DataRow param=DataRowImpl.create();
						param.setString("aorg_code", wpInfo.getString("org_code"));
						param.setString("amo_code", wpInfo.getString("mo_code"));
						param.setString("amo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
						param.setString("awp_code", wpInfo.getString("wp_code"));
						param.setString("awu_code", bsMoProgWpDataRow.getString("wu_code"));
						mesWpInvestService.mesCheckBtWpInvest(param);
						
						
						if(param.exists("tips_msg")) {
							mesWpContext.setString("production_confirm", "y");
							mesWpContext.setString("tips_msg", param.getString("tips_msg"));
							return ;
						}else {
							wpProduction=true;
						}
						if(wpProduction) {
							confirmWpStat=true;
						}
					}else {
						if((bsMoProgWpDataRow.getInt("wp_stat")==1 || bsMoProgWpDataRow.getInt("wp_stat")==5)) {
							throw new BusinessException(messageHelper.getAsFormat("mes.msg.1792", 
									new Object[] {wpInfo.getString("mo_code"),wpInfo.getObject("wp_code")
											,bsMoProgWpDataRow.getString("wu_code"),columnMapHelper.getColumnValueName("wp_stat",bsMoProgWpDataRow.getInt("wp_stat"))}));
						}
					}
				}
			}
		}
		// This overwrites any production_confirm value already in the context with "n". "y" is set
		// only when it was absent, the process was confirmed, and both is_ngdeal_wp and is_bat_qc
		// are "n".
		if(mesWpContext.notExists("production_confirm") && confirmWpStat && "n".equals(wpInfo.getString("is_ngdeal_wp"))&& "n".equals(wpInfo.getString("is_bat_qc"))) {
			mesWpContext.setString("production_confirm", "y");
		}else {
			mesWpContext.setString("production_confirm", "n");
		}
	}

	/**
	 * Loads and validates the MO, then adds aggregate schedule fields to it. It throws
	 * BusinessException when the MO may not be scanned.
	 */
	public DataRow getMoInfo(String orgCode, String moCode) {
		DataRow dataRow=DataRowImpl.create();
		dataRow.setString("org_code", orgCode);
		dataRow.setString("mo_code", moCode);
		DataRow moInfo=checkHelper.checkData("bs_mo", dataRow, 0x801l);
		checkHelper.checkStat(moInfo, "mo_code", "phase_type", 5);
		//根据单据实际状态重新判断下
		if(moInfo.getInt("cal_res_type")==1) {			
			DataRow params=new DataRowImpl();
			params.setObject("mo_info", moInfo);
			params.setObject("lb_work_type", 1);
			masReportWorkPublicFunService.wpProduction(params);
			moInfo=checkHelper.checkData("bs_mo", dataRow, 0x801l);
		}
		// A cal_res_type 1 MO that is still at mo_stat 1 is accepted only when checkMoInRelMo
		// allows it.
		if(moInfo.getInt("cal_res_type")==1 && moInfo.getInt("mo_stat")==1) {
			if(!checkMoInRelMo(moInfo)) {
				// 待投产工单只允许MAS上线
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0409",
					new Object[] { moInfo.getString("mo_code"), columnMapHelper.getColumnValueName("mo_stat", moInfo.getInt("mo_stat")) }));
			}
		}
		//检查工单是否有未处理的异常
		int mesp0085 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0085", false);
		// When mesp0085 is 1, the MO is rejected if it has an unhandled exception (exce_hand_stat
		// 0) whose type's exce_stats contains 6.
		if(1==mesp0085) {
			dataRow.setInt("exce_hand_stat", 0);
		String sql="select b.exce_code, b.exce_name from bs_exce_handle a\n"
				+ "  left join bs_exce b on a.org_code = b.org_code and a.exce_code = b.exce_code\n"
				+ " left join bs_exce_type c on b.org_code = c.org_code and b.exce_type_code = c.exce_type_code\n"
				+ " where a.doc_code =:mo_code and a.org_code =:org_code and a.exce_hand_stat =:exce_hand_stat and ( c.exce_stats like '%6%' or c.exce_stats like '6%' or c.exce_stats like '%6')";
		DataTable dataTable= masterDaoHelper.select(sql, dataRow);
		if(dataTable.isNotEmpty()) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0840", 
						new Object[] {moInfo.getString("mo_code"),dataTable.get(0).getString("exce_name")}));
		  }
		}  
		//获取制程工单维度时间
		String sqlMoProg="select sum(t_qty) t_qty, min(tb_date) tb_date, min(fw_bdate) fw_bdate, max(seq) seq\n"
				+ " from bs_mo_prog\n"
				+ "   where org_code =:org_code and mo_code =:mo_code";
		// The aggregates cover every bs_mo_prog row of the MO, for example total planned quantity,
		// earliest dates and highest seq. With no matching rows, the aggregate values come back
		// null.
		DataRow bsMoProgDataRow=masterDaoHelper.selectOne(sqlMoProg, dataRow);
		if(null!=bsMoProgDataRow) {
			moInfo.setNumeric("total_tqty", bsMoProgDataRow.getNumeric("t_qty"));
			moInfo.setDate("tb_date", bsMoProgDataRow.getDate("tb_date"));
			moInfo.setDate("fw_bdate", bsMoProgDataRow.getDate("fw_bdate"));
			moInfo.setLong("max_seq", bsMoProgDataRow.getLong("seq"));
		}
		return moInfo;
	}

}
