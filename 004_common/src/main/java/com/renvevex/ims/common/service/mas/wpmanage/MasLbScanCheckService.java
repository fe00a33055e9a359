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
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.NumberUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Comparator;
import java.util.HashMap;
import org.springframework.util.CollectionUtils;
import java.util.Collection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

@Service
public class MasLbScanCheckService extends BaseService {

	@Autowired // 重工扫描类
	private MasLbScanRpCheckService masLbScanRpCheckService;
	@Autowired
	private BsService bsService;
	@Autowired
	private BsRcService bsRcService;
	// 生产批次管理服务
	@Autowired
	private MesMoLbService mesMoLbService;

    /** 阶段参数 */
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
		DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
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
		DataRow moInfo=mesWpContext.getObject("mo_info",DataRow.class);
		DataRow wpInfo=mesWpContext.getObject("wp_info",DataRow.class);
		DataRow wuInfo=null;
		if (mesWpContext.existsAndNotNull("wu_info")) {	
			wuInfo = mesWpContext.getObject("wu_info", DataRow.class);
		}
		if(moInfo.getInt("mo_stat")==5 && wpInfo.existsAndNotEmpty("is_first_wp") && "y".equals(wpInfo.getString("is_first_wp"))) {
			return ;
		}
		DataRow params=new DataRowImpl();
		params.setObject("mo_info", moInfo);
		params.setObject("wp_info", wpInfo);
		params.setObject("wu_info", wuInfo);
		params.setObject("lb_work_type", 1);
		DataRow bsMoProgWp=wpInfo.getObject("bs_mo_prog_wp",DataRow.class);
		params.setObject("wp_prog_info", bsMoProgWp);
		masReportWorkPublicFunService.wpProduction(params);
	}
	/**
	 * 产线排线确认功能
	 */
	public void checkWpProduction(DataRow mesWpContext) {
		DataRow moInfo=mesWpContext.getObject("mo_info",DataRow.class);
		DataRow wpInfo=mesWpContext.getObject("wp_info",DataRow.class);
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
				DataRow bsMoProgWpDataRow=wpInfo.getObject("bs_mo_prog_wp",DataRow.class);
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


    /**
     * 检查工单首件要求
     */
    public void checkMoFirstPiece(DataRow mesWpContext) {
        // 工单信息
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        // Without order or process info there is nothing to check.
        if (null == moInfo) {
            return;
        }
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        if (null == wpInfo) {
            return;
        }
        List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
        // 工单首件类型，0时不检查
        int psplFstType = moInfo.getInt("pspl_fst_type");
        // First-piece type 0 turns the whole check off.
        if (0 == psplFstType) {
            return;
        }
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        DataRow bsMoProgWp = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
        // wu_code is copied only when present, because its presence changes the filter in
        // getBsMoProgWpTotal.
        if (bsMoProgWp.existsAndNotEmpty("wu_code")) {
            dataRow.setString("wu_code", bsMoProgWp.getString("wu_code"));
        }
        // 获取工单批次进展
        if (1 == psplFstType) {
            // Type 1 reads the result from the process progress row. Other types read it from the
            // order progress row at max_seq, which moInfo must carry. Only that path records the
            // shift, which type 3 compares against.
            dataRow.setInt("pspl_fst_rs", bsMoProgWp.getInt("pspl_fst_rs"));
        } else {
            String sql = "select pspl_fst_rs, pspl_shift_code, pspl_shift_time from bs_mo_prog where org_code =:org_code" +
                    " and mo_code =:mo_code and seq =:max_seq";
            // 按工单获取当前进展
            DataRow bsMoProgDataRow = masterDaoHelper.selectOne(sql, moInfo);
            dataRow.setInt("pspl_fst_rs", bsMoProgDataRow.getInt("pspl_fst_rs"));
            dataRow.setString("shift_code", bsMoProgDataRow.getString("pspl_shift_code"));
            dataRow.setString("shift_time", bsMoProgDataRow.getString("pspl_shift_time"));
        }

        DataRow bsMoProgWpDataRow = getBsMoProgWpTotal(dataRow);
        // 一般情况下取合箱过站工单工序的最后一个工序
        DataRow lastWp = null;
        // Only the first process that is last, collecting and of round type 1 is used. It applies
        // when phase_type is 2.
        List<DataRowImpl> lastWpList = moTpwpList.stream()
                .filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_last_wp")) &&
                        "y".equals(bsMoTpwp.getString("is_clct_wp")) &&
                        1 == bsMoTpwp.getInt("is_rnd_wp_type"))
                .collect(Collectors.toList());
        if (lastWpList.size() > 0) {
            lastWp = lastWpList.get(0);
        }
        // 首件判断类型等于1(工序)时，取bs_mo_fst表的首件数据
        BigDecimal psplFstPqty = moInfo.getNumeric("pspl_fst_pqty");
        BigDecimal psplFstRate = moInfo.getNumeric("pspl_fst_rate");
        BigDecimal psplFstTimes = moInfo.getNumeric("pspl_fst_times");
        // Type 1 only checks processes flagged is_pspl_fst. A bs_mo_fst row for the process
        // overrides the order's thresholds. An unflagged process clears all three thresholds, so
        // no first-piece check runs.
        if (psplFstType == 1) {
            if ("y".equals(wpInfo.getString("is_pspl_fst"))) {
                String sql = "select pspl_fst_pqty, pspl_fst_rate, pspl_fst_times from bs_mo_fst where org_code =:org_code" +
                        " and mo_code =:mo_code and ref_code =:mo_tpwp_id";
                DataRow bsMoFstDataRow = masterDaoHelper.selectOne(sql, wpInfo);
                if (null != bsMoFstDataRow) {
                    psplFstPqty = bsMoFstDataRow.getNumeric("pspl_fst_pqty");
                    psplFstRate = bsMoFstDataRow.getNumeric("pspl_fst_rate");
                    psplFstTimes = bsMoFstDataRow.getNumeric("pspl_fst_times");
                }
            } else {
                psplFstPqty = null;
                psplFstRate = null;
                psplFstTimes = null;
            }
        }

        // 数量范围检测
        if (null != psplFstPqty && NumberUtils.greater(psplFstPqty, BigDecimal.ZERO) && 3 != psplFstType) {
            // 工单结存数:默认取工单的结存数量
            BigDecimal targetValue = null;
            // 首件工序判断时,用首件工序的结存数:工单批次表的总良品数量
            if (psplFstType == 1 && null != bsMoProgWpDataRow) {
                targetValue = bsMoProgWpDataRow.getNumeric("wp_tqty");
            } else if (moInfo.getInt("phase_type") == 2) {
                // 合箱过站工单取最后工序结存数
                dataRow.setString("mo_tpwp_id", lastWp.getString("mo_tpwp_id"));
                DataRow lastWpProgDataRow = getBsMoProgWpTotal(dataRow);
                if (null != lastWpProgDataRow) {
                    targetValue = lastWpProgDataRow.getNumeric("wp_tqty");
                }
            } else {
                targetValue = moInfo.getNumeric("total_tqty");
            }
            // A first piece is demanded once the balance reaches the quantity threshold. Below it
            // the process passes unchecked.
            if (null != targetValue &&
                    NumberUtils.greaterEqual(targetValue, psplFstPqty)) {
                // 判断是否是本班首件
                checkIsFst(dataRow, psplFstType, null);
            }
        }
        // 比率范围检测
        if (null != psplFstRate && NumberUtils.greater(psplFstRate, BigDecimal.ZERO) && 3 != psplFstType) {
            BigDecimal targetValue = null;
            // 首件工序判断时,用首件工序的结存数:工单批次表的总良品数量
            if (psplFstType == 1 && null != bsMoProgWpDataRow) {
                targetValue = bsMoProgWpDataRow.getNumeric("wp_tqty");
            } else if (moInfo.getInt("phase_type") == 2) {
                // 合箱过站工单取最后工序结存数
                dataRow.setString("mo_tpwp_id", lastWp.getString("mo_tpwp_id"));
                DataRow lastWpProgDataRow = getBsMoProgWpTotal(dataRow);
                if (null != lastWpProgDataRow) {
                    targetValue = lastWpProgDataRow.getNumeric("wp_tqty");
                }
            } else {
                targetValue = moInfo.getNumeric("total_tqty");
            }
            // 工单工序或者首件工序良品总数/工单产量*100即为实际值
            if (null != targetValue) {
                // The rate is a percentage, and the ratio is rounded up to two decimals before the
                // multiplication by 100. For example, 7 good pieces of a 30 piece order gives
                // 0.2333, which rounds to 0.24, so the rate is 24 and a 24 threshold is already
                // met.
                BigDecimal currentRate = NumberUtils.multiply(
                        NumberUtils.divide(targetValue, moInfo.getNumeric("p_qty"), 2, RoundingMode.CEILING),
                        new BigDecimal(100));
                if (NumberUtils.greaterEqual(currentRate, psplFstRate)) {
                    // 判断是否是本班首件
                    checkIsFst(dataRow, psplFstType, null);
                }
            }
        }
        // 时间范围检测
        if (null != psplFstTimes && NumberUtils.greater(psplFstTimes, BigDecimal.ZERO)) {
            // 减去起始时间
            Date targetDate = null;
            DataRow shiftDataRow = null;
            if (psplFstType == 1 && null != bsMoProgWpDataRow) {
                // 最早工单批次的开始时间
                targetDate = bsMoProgWpDataRow.getDate("min_wp_tbdate");
            } else if (psplFstType == 2 && null != bsMoProgWpDataRow) {
                // 工单开工时间
                targetDate = moInfo.getDate("fw_bdate");
            } else {
                // 取当前班次
                shiftDataRow = qcCommonService.getNowShift(dataRow);
                // This is reached for type 3, or for type 1 or 2 when no batch total row was
                // found.
                if (null == shiftDataRow) {
                    // 班次不存在时直接做首件检查
                    checkIsFst(wpInfo, psplFstType, shiftDataRow);
                    return;
                }
                if (null != moInfo.getDate("fw_bdate")) {
                    // 工单开工时间， 班次开始时间
                    String shiftTime = shiftDataRow.getString("shift_time");
                    // shift_time is expected as "start~end", with the start in yyyy-MM-dd HH:mm
                    // form. The start of the window is whichever is later, the shift start or the
                    // order start fw_bdate.
                    String shiftB = shiftTime.split("~")[0];
                    try {
                        targetDate = DateTimeUtils.parseDate(shiftB, new String[]{"yyyy-MM-dd HH:mm"});
                        if (moInfo.getDate("fw_bdate").after(targetDate)) {
                            targetDate = moInfo.getDate("fw_bdate");
                        }
                    } catch (ParseException e) {
                        throw new BusinessException(e.getMessage());
                    }
                }
            }
            if (null != targetDate) {
                // 当前时间
                long second = DateTimeUtils.betweenSecond(targetDate, masterDaoHelper.getServerDateTime());
                // 秒转分钟向下取
                BigDecimal min = NumberUtils.divide(new BigDecimal(second), new BigDecimal(60))
                        .setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                if (NumberUtils.greaterEqual(min, psplFstTimes)) {
                    // 判断是否是本班首件
                    checkIsFst(dataRow, psplFstType, shiftDataRow);
                }
            }
        }
    }

    /**
     * 按首件类型检查首件结果，不满足时抛出异常
     */
    private void checkIsFst(DataRow dataRow, Integer psplFstType, DataRow shiftDataRow) {
        // pspl_fst_rs 0 means not yet judged and 2 means failed. Any other value passes.
        if (1 == psplFstType.intValue()) {
            // 未首件判断时未首件
            if (0 == dataRow.getInt("pspl_fst_rs")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0837",
                        new Object[]{dataRow.getString("mo_code"), dataRow.getString("wp_code")}));
            }
            // 首件判断时首件不通过
            if (2 == dataRow.getInt("pspl_fst_rs")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1064",
                        new Object[]{dataRow.getString("mo_code"), dataRow.getString("wp_code")}));
            }
        } else if (2 == psplFstType.intValue()) {
            // 未首件判断时未首件
            if (0 == dataRow.getInt("pspl_fst_rs")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0838",
                        new Object[]{dataRow.getString("mo_code")}));
            }
            // 首件判断时首件不通过
            if (2 == dataRow.getInt("pspl_fst_rs")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1065",
                        new Object[]{dataRow.getString("mo_code")}));
            }
        } else if (3 == psplFstType.intValue()) {
            // 换班检测
            if (null == shiftDataRow) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1174",
                        new Object[]{dataRow.getString("mo_code")}));
            }
            // The current shift code and time must both equal those recorded in the order
            // progress, otherwise a new first piece is required.
            if (!shiftDataRow.getString("shift_code").equals(dataRow.getString("shift_code")) ||
                    !shiftDataRow.getString("shift_time").equals(dataRow.getString("shift_time"))) {
                // 需要按班次，如果没有当前班次需要首件
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1174",
                        new Object[]{dataRow.getString("mo_code")}));
            }
            // 首件判断时首件不通过
            if (2 == dataRow.getInt("pspl_fst_rs")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1065",
                        new Object[]{dataRow.getString("mo_code")}));
            }
        }
    }

    /**
     * 获取工单批次总数
     */
    public DataRow getBsMoProgWpTotal(DataRow dataRow) {
        // This aggregate has no GROUP BY, so it returns one row even when nothing matches. In that
        // case wp_tqty and min_wp_tbdate are null, and the checks that use them are skipped.
        String sql = "select min(a.wp_tbdate) min_wp_tbdate, sum(a.wp_tqty) wp_tqty," +
                " sum(a.wp_ngqty) wp_ngqty, sum(a.wp_scqty) wp_scqty from\n" +
                " (select wp_tbdate, wp_tqty, wp_ngqty, wp_scqty from bs_mo_prog_wp bmpw\n" +
                " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code" +
                " and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.is_cancel = 'n'";
        if (dataRow.existsAndNotEmpty("wu_code")) {
            sql = sql + " and bmpw.wu_code =:wu_code";
        } else {
            // With no wu_code given, only rows stored with wu_code '-' are summed, not all work
            // units together.
            sql = sql + " and bmpw.wu_code = '-'";
        }
        sql = sql + ") a";
        return masterDaoHelper.selectOne(sql, dataRow);
    }

    /**
     * 检测批次否已经上报了不合格，未处理的。如果未处理则不能继续过站
     */
    public void checkRphoStat(DataRow mesWpContext) {
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        if (wpInfo == null) {
            return;
        }
        List<String> lbCodeList = new ArrayList<>();
        // 当前批次,合并批时分解批进行判断
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            if (curLbDataTable.isNotEmpty()) {
                for (DataRow lbDataRow : curLbDataTable.getRows()) {
                    lbCodeList.add(lbDataRow.getString("lb_code"));
                    if (lbDataRow.existsAndNotEmpty("grp_other_lbs")) {
                        List<DataRow> lbsGrpList = (List<DataRow>) lbDataRow.getObject("grp_other_lbs", List.class);
                        lbCodeList.addAll(lbsGrpList.stream().map(grp -> {
                            return grp.getString("lb_code");
                        }).collect(Collectors.toList()));
                    }
                }
            }
        }
        // 新增批，重工批判断
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
            if (newLbDataTable.isNotEmpty()) {
                lbCodeList.addAll(newLbDataTable.stream().map(newLb -> newLb.getString("lb_code")).collect(Collectors.toList()));
            }
        }
        // With no current, grouped or new lots there is nothing to look up.
        if (lbCodeList.size() == 0) {
            return;
        }
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        String sql = "select lb_code from mes_mo_rpho\n" +
                " where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code)" +
                " and rpho_stat = 1 and created_date between :before_date and :after_date";
        // Lot codes are queried 500 at a time to keep the IN list bounded.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
        // 取工单创建日期到次日之间的上报，上报有可能跨天
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        // The window runs from the order's creation to one day past the server time, so reports
        // dated up to tomorrow are still caught.
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        for (List<String> list : grpList) {
            dataRow.setObject("lb_code", list);
            // Outside an NG-handling process, any open report (rpho_stat 1) on any lot blocks the
            // pass, and the first one found is named.
            if ("n".equals(wpInfo.getString("is_ngdeal_wp"))) {
                // 非不良处理工序，存在未处理上报则不允许过站
                DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                if (dataTable.isNotEmpty()) {
                    String lbCode = dataTable.get(0).getString("lb_code");
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0833", new Object[]{lbCode}));
                }
            } else {
                // 参数mesp0072控制是否可以重复处理未处理上报的相同批次
                int mesp0072 = bsPhasePrmService.getInt(mesWpContext.getString("org_code"),
                        mesWpContext.getString("phase_code"), "mesp0072", false);
                // With mesp0072 set to 1, every lot in the chunk must have an open report to pass
                // an NG-handling process. An auto-report process raises mes.msg.1105; otherwise
                // mes.msg.0163 names the lot.
                if (mesp0072 == 1) {
                    DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
                    List<DataRow> moTpwpList = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
                    List<DataRow> bsMoTpwpList = moTpwpList.stream().filter(bsMoTpwp -> {
                        return bsMoTpwp.getString("mo_tpwp_id").equals(lbInfo.getString("mo_tpwp_id"));
                    }).collect(Collectors.toList());
                    DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                    if (dataTable.isEmpty()) {
                        if ("y".equals(bsMoTpwpList.get(0).getString("is_auto_rp"))) {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1105",
                                    new Object[]{bsMoTpwpList.get(0).getString("wp_code"),
                                    mesWpContext.getString("phase_code")}));
                        }
                        // When no lot in the chunk has a report, the first lot of the chunk is
                        // named.
                        String lbCode = list.get(0);
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0163",
                                new Object[]{mesWpContext.getString("phase_code"), lbCode}));
                    }
                    // 判断批次ID是否包含未处理的上报
                    List<String> existsLbCodeList = dataTable.stream().map(rpho ->
                            rpho.getString("lb_code")).collect(Collectors.toList());
                    List<String> curList = new ArrayList<>(list.size());
                    // 当前需要处理的批次
                    curList.addAll(list);
                    // 剔除存在上报的批次后，剩下没有上报的批次
                    curList.removeAll(existsLbCodeList);
                    if (curList.size() > 0) {
                        String lbCode = curList.get(0);
                        if ("y".equals(bsMoTpwpList.get(0).getString("is_auto_rp"))) {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1105",
                                    new Object[]{bsMoTpwpList.get(0).getString("wp_code"),
                                    mesWpContext.getString("phase_code")}));
                        }
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0163",
                                new Object[]{mesWpContext.getString("phase_code"), lbCode}));
                    }
                }
            }
        }
    }

    /**
     * 解析批To指定零件号生效的方案判断
     */
    private void checkLbRc(DataRow params) {
        DataRow dataRow = bsRcService.bsGetLpnRcCodeForMes(params);
        // Any returned rc_code blocks the pass, and the error shows the alpn list and that code.
        if (dataRow.existsAndNotEmpty("rc_code")) {
            String rcCode = dataRow.getString("rc_code");
            String lpns = params.getString("alpn");
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0834", new Object[]{lpns, rcCode}));
        }
    }

    /**
     * 判断批次是否存在放行且生效的控制计划
     */
    public void checkLbCodeRc(DataRow mesWpContext) {
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("aorg_code", mesWpContext.getString("org_code"));
        dataRow.setString("amtrl_code", moInfo.getString("prod_code"));
        dataRow.setString("aprod_code", moInfo.getString("prod_code"));
        dataRow.setString("acust_code", moInfo.getString("cust_code"));
        dataRow.setString("amo_code", moInfo.getString("mo_code"));
        dataRow.setString("awp_code", wpInfo.getString("wp_code"));
        List<String> lpnList = new ArrayList<>(16);
        // Codes from current, grouped, new and sorted lots are added to this same list after it is
        // set on dataRow.
        dataRow.setObject("alpns", lpnList);
        // 当前批次,合并批时分解批进行判断
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            lpnList.addAll(curLbDataTable.stream().map(curLb -> {
                return curLb.getString("lb_code");
            }).collect(Collectors.toList()));
            for (DataRowImpl curLb : curLbDataTable.getRows()) {
                if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                    List<DataRowImpl> lbsGrpList = (List<DataRowImpl>) curLb.getObject("grp_other_lbs", List.class);
                    lpnList.addAll(lbsGrpList.stream().map(grp -> {
                        return grp.getString("lb_code");
                    }).collect(Collectors.toList()));
                }
            }
        }
        // 新增批，重工批判断
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
            lpnList.addAll(newLbDataTable.stream().map(newLb -> newLb.getString("lb_code")).collect(Collectors.toList()));
        }

        // 分选批判断
        if (mesWpContext.existsAndNotEmpty("acc_lbs")) {
            DataTable accDataTable = mesWpContext.getObject("acc_lbs", DataTable.class);
            // Sorted lots without an acclb_code are left out.
            List<DataRowImpl> accLbs = accDataTable.stream().filter(accLb -> {
                return accLb.existsAndNotEmpty("acclb_code");
            }).collect(Collectors.toList());
            lpnList.addAll(accLbs.stream().map(accLb -> accLb.getString("acclb_code")).collect(Collectors.toList()));
        }
        bsRcService.bsGetMoreLpnsRcCodeForMes(dataRow);
    }

    /**
     * 当前批次及其分组批中存在未检查且is_sdcl为y的批时不能继续
     */
    public void checkSdclLb(DataRow mesWpContext) {
        // 当前批次,合并批时分解批进行判断
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        if (curLbDataTable.isNotEmpty()) {
            List<DataRow> mesMoLbList = new ArrayList<>();
            for (DataRow curLb : curLbDataTable.getRows()) {
                mesMoLbList.add(curLb);
                if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                    List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                    mesMoLbList.addAll(lbsGrpList);
                }
            }
            // A lot whose is_check is missing or empty counts as unchecked, the same as "n".
            mesMoLbList = mesMoLbList.stream().filter(m -> (m.notExistsOrIsEmpty("is_check") || m.getString("is_check").equals("n"))
                    && "y".equals(m.getString("is_sdcl")))
                    .collect(Collectors.toList());
            if (mesMoLbList.size() > 0) {
                // Only the first unchecked is_sdcl lot is named, though all of them block the
                // pass.
                String lbCode = mesMoLbList.get(0).getString("lb_code");
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0835", new Object[]{lbCode}));
            }
        }
    }

    /**
     * 实验室时间控管
     */
    public void wpTimeControll(DataRow mesWpContext, boolean submit) {
        // 补测不做实验室时间控制
        if (mesWpContext.existsAndNotEmpty("is_retest_wp") && "y".equals(mesWpContext.getString("is_retest_wp"))) {
            // Retest passes skip the check entirely, with no query and no update.
            return;
        }
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        // 获取所有批次和其组合
        List<DataRow> mesMoLbList = new ArrayList<>();
        // Grouped lots in grp_other_lbs are checked along with the scanned lots.
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        for (DataRow curLb : curLbDataTable.getRows()) {
            mesMoLbList.add(curLb);
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                mesMoLbList.addAll(lbsGrpList);
            }
        }
        //从工序过站上下处理上下文获取上一站的实验室时间，如果存在直接使用，不重新查询
        List<DataRowImpl> mesMoLbtimeList = null;
        // A list left in the context by an earlier call in the same pass is reused as is, with its
        // limits already filled, and no query runs.
        if (mesWpContext.existsAndNotEmpty("mes_mo_lbtimes")) {
            mesMoLbtimeList = (List<DataRowImpl>) mesWpContext.getObject("mes_mo_lbtimes", List.class);
        }
        if (null == mesMoLbtimeList) {
            List<String> lbCodeList = mesMoLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
            // Lot codes go in chunks of 500 to bound the IN list. For example, 1200 codes give
            // queries of 500, 500 and 200.
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
            mesMoLbtimeList = new ArrayList<>();
            for (List<String> lbCodes : grpList) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesWpContext.getString("org_code"));
                dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                dataRow.setString("ctrl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                dataRow.setObject("lb_code", lbCodes);
                //查询范围：生产凭证创建时间到当前日期后一天
                dataRow.setDate("before_date", moInfo.getDate("created_date"));
                dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                String sql = "select m.lbtime_id, m.org_code, m.mo_code, m.lb_code, m.pre_mo_tpwp_id, m.pre_lbwp_id, " +
                        "m.pre_wp_pbdate, m.pre_wp_pedate, m.ctrl_mo_tpwp_id, m.ctrl_mo_code, m.ctrl_wp_code, m.ctrl_wp_pbdate, " +
                        "m.ctrl_wp_pedate, m.ctrl_wp_rs, m.ctrl_lbwp_id\n" +
                        "from mes_mo_lbtime m " +
                        "where m.org_code =:org_code and m.mo_code =:mo_code and m.ctrl_mo_tpwp_id =:ctrl_mo_tpwp_id " +
                        "and m.lb_code in (:lb_code) and ctrl_wp_rs = 0 and m.created_date between :before_date and :after_date";
                DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                mesMoLbtimeList.addAll(dataTable.getRows());
            }
            if (mesMoLbtimeList.size() > 0) {
                List<DataRowImpl> wpList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpwps", List.class);
                //上站工序数据
                Set<String> preBsMoTpwpIdSet = mesMoLbtimeList.stream().map(mesMoLbtime -> mesMoLbtime.getString("pre_mo_tpwp_id")).collect(Collectors.toSet());
                List<DataRowImpl> preBsMoTpwpList = wpList.stream().filter(bsMoTpwp -> preBsMoTpwpIdSet.contains(bsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", moInfo.getString("org_code"));
                dataRow.setString("mo_code", moInfo.getString("mo_code"));
                dataRow.setString("prod_code", moInfo.getString("prod_code"));
                dataRow.setString("after_wp_code", wpInfo.getString("wp_code"));
                dataRow.setString("tp_code", wpInfo.getString("tp_code"));
                DataTable bsWpParamDataTable = new DataTable();
                for (DataRow preBsMoTpwp : preBsMoTpwpList) {
                    dataRow.setString("wp_code", preBsMoTpwp.getString("wp_code"));
                    // Where the limits come from depends on lbwp_dpart_dtsrc. With 0, process
                    // parameters are used: an exact tp_code match first, then rows with tp_code
                    // null. With 2, the order-process lbtime table is used. Any other value adds
                    // no row, so the limits default to zero.
                    if (preBsMoTpwp.getInt("lbwp_dpart_dtsrc") == 0) {
                        //时间来源于工序参数
                        String sql = "select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                "  from bs_wpparm bw left join bs_wpparm_lbtime bwl on  bw.prod_wpparm_code = bwl.prod_wpparm_code " +
                                "where bw.org_code =:org_code and bw.prod_code =:prod_code and wp_code =:wp_code and bwl.after_wp_code =:after_wp_code and tp_code =:tp_code";
                        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                        if (dataTable.isNotEmpty()) {
                            bsWpParamDataTable.addRows(dataTable.getRows());
                        }
                        if (bsWpParamDataTable.isEmpty()) {
                            sql = "select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                    "  from bs_wpparm bw left join bs_wpparm_lbtime bwl on  bw.prod_wpparm_code = bwl.prod_wpparm_code " +
                                    "where bw.org_code =:org_code and bw.prod_code =:prod_code and wp_code =:wp_code and bwl.after_wp_code =:after_wp_code and tp_code is null";
                            dataTable = masterDaoHelper.select(sql, dataRow);
                            if (dataTable.isNotEmpty()) {
                                bsWpParamDataTable.addRows(dataTable.getRows());
                            }
                        }
                    } else if (preBsMoTpwp.getInt("lbwp_dpart_dtsrc") == 2) {
                        String sql = "" +
                                "  select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                "  from bs_mo_tpwp bw \n" +
                                "  left join bs_mo_tpwp_lbtime bwl on bw.org_code = bwl.org_code and bw.mo_tpwp_id = bwl.mo_tpwp_id\n" +
                                "  where bw.org_code =:org_code and bw.mo_code =:mo_code and bw.wp_code =:wp_code and bwl.after_wp_code =:after_wp_code";
                        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                        if (dataTable.isNotEmpty()) {
                            bsWpParamDataTable.addRows(dataTable.getRows());
                        }
                    }
                }
                // Parameter rows carry no mo_tpwp_id. It is taken from the first previous-station
                // process with the same wp_code.
                for (DataRow bsWpParam : bsWpParamDataTable.getRows()) {
                    for (DataRow preBsMoTpwp : preBsMoTpwpList) {
                        if (bsWpParam.getString("wp_code").equals(preBsMoTpwp.getString("wp_code"))) {
                            bsWpParam.setString("mo_tpwp_id", preBsMoTpwp.getString("mo_tpwp_id"));
                            break;
                        }
                    }
                }
                // Every parameter row was fetched by a wp_code from preBsMoTpwpList, so each has a
                // mo_tpwp_id. groupingBy would throw on a null key.
                Map<String, List<DataRowImpl>> wpParamGrp = (Map) bsWpParamDataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_tpwp_id")));
                for (DataRow mesMoLbtime : mesMoLbtimeList) {
                    // Only the first parameter row per previous process is used. Any extra rows
                    // are ignored.
                    List<DataRowImpl> wpParamList = wpParamGrp.get(mesMoLbtime.getString("pre_mo_tpwp_id"));
                    if (null != wpParamList && wpParamList.size() > 0) {
                        mesMoLbtime.setNumeric("lb_max_dpart", wpParamList.get(0).getNumeric("lb_max_dpart"));
                        mesMoLbtime.setNumeric("lb_min_dpart", wpParamList.get(0).getNumeric("lb_min_dpart"));
                    } else {
                        mesMoLbtime.setNumeric("lb_max_dpart", BigDecimal.ZERO);
                        mesMoLbtime.setNumeric("lb_min_dpart", BigDecimal.ZERO);
                    }
                }
            }
            // Store the enriched list so later calls in this pass skip the queries.
            mesWpContext.setObject("mes_mo_lbtimes", mesMoLbtimeList);
        }
        //实验室时间记录为空则按控管工序查询
        if (mesMoLbtimeList.size() == 0) {
            List<String> lbCodeList = mesMoLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
            mesMoLbtimeList = new ArrayList<>();
            for (List<String> lbCodes : grpList) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesWpContext.getString("org_code"));
                dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                dataRow.setString("ctrl_wp_code", wpInfo.getString("wp_code"));
                dataRow.setObject("lb_code", lbCodes);
                dataRow.setDate("before_date", moInfo.getDate("created_date"));
                dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                String sql = "select m.lbtime_id, m.org_code, m.mo_code, m.lb_code, m.pre_mo_tpwp_id, m.pre_lbwp_id, " +
                        "m.pre_wp_pbdate, m.pre_wp_pedate, m.ctrl_mo_tpwp_id, m.ctrl_mo_code, m.ctrl_wp_code, m.ctrl_wp_pbdate, " +
                        "m.ctrl_wp_pedate, m.ctrl_wp_rs, m.ctrl_lbwp_id, bmt.tp_code, bmt.wp_code\n" +
                        "from mes_mo_lbtime m\n" +
                        "left join bs_mo_tpwp bmt on m.org_code = bmt.org_code and m.mo_code = bmt.mo_code and m.pre_mo_tpwp_id = bmt.mo_tpwp_id\n" +
                        "where m.org_code =:org_code and m.ctrl_wp_code =:ctrl_wp_code and m.ctrl_mo_tpwp_id = '-' and ctrl_wp_rs = 0 and m.lb_code in (:lb_code)";
                DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                mesMoLbtimeList.addAll(dataTable.getRows());
                if (mesMoLbtimeList.size() > 0) {
                    // Rows may span several orders, so each order's own bs_mo row and process list
                    // are loaded to find its previous-station processes.
                    Map<String, List<DataRowImpl>> mesMoLbtimeListByMo = mesMoLbtimeList.stream().collect(Collectors.groupingBy(mesMoLbtime -> mesMoLbtime.getString("mo_code")));
                    for (Map.Entry<String, List<DataRowImpl>> entry : mesMoLbtimeListByMo.entrySet()) {
                        String moCode = entry.getKey();
                        List<DataRowImpl> moLbtimeList = entry.getValue();
                        DataRow temp = DataRowImpl.create();
                        temp.setString("org_code", mesWpContext.getString("org_code"));
                        temp.setString("mo_code", moCode);
                        // Loads the bs_mo row of each order found in the fallback records.
                        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", temp, 1L);
                        List<DataRowImpl> wpList = getWpList(bsMoDataRow);
                        //上站工序数据
                        Set<String> preBsMoTpwpIdSet = moLbtimeList.stream().map(mesMoLbtime -> mesMoLbtime.getString("pre_mo_tpwp_id")).collect(Collectors.toSet());
                        List<DataRowImpl> preBsMoTpwpList = wpList.stream().filter(bsMoTpwp -> preBsMoTpwpIdSet.contains(bsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());

                        DataTable bsWpParamDataTable = new DataTable();
                        for (DataRow preBsMoTpwp : preBsMoTpwpList) {
                            dataRow = DataRowImpl.create();
                            dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
                            dataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
                            dataRow.setString("prod_code", bsMoDataRow.getString("prod_code"));
                            dataRow.setString("wp_code", preBsMoTpwp.getString("wp_code"));
                            dataRow.setString("after_wp_code", wpInfo.getString("wp_code"));
                            dataRow.setString("tp_code", preBsMoTpwp.getString("tp_code"));
                            // This path tries the order's own lbtime settings first. It then tries
                            // process parameters with a matching tp_code, then with tp_code null.
                            // It does not look at lbwp_dpart_dtsrc.
                            sql = "" +
                                    "  select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                    "  from bs_mo_tpwp bw \n" +
                                    "  left join bs_mo_tpwp_lbtime bwl on bw.org_code = bwl.org_code and bw.mo_tpwp_id = bwl.mo_tpwp_id\n" +
                                    "  where bw.org_code =:org_code and bw.mo_code =:mo_code and bw.wp_code =:wp_code and bwl.after_wp_code =:after_wp_code";
                            dataTable = masterDaoHelper.select(sql, dataRow);
                            if (dataTable.isNotEmpty()) {
                                bsWpParamDataTable.addRows(dataTable.getRows());
                            }
                            if (bsWpParamDataTable.isEmpty()) {
                                sql = "select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                        "  from bs_wpparm bw left join bs_wpparm_lbtime bwl on  bw.prod_wpparm_code = bwl.prod_wpparm_code " +
                                        "where bw.org_code =:org_code and bw.prod_code =:prod_code and wp_code =:wp_code and bwl.after_wp_code =:after_wp_code and tp_code =:tp_code";
                                dataTable = masterDaoHelper.select(sql, dataRow);
                                if (dataTable.isNotEmpty()) {
                                    bsWpParamDataTable.addRows(dataTable.getRows());
                                }
                                if (bsWpParamDataTable.isEmpty()) {
                                    sql = "select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                            "  from bs_wpparm bw left join bs_wpparm_lbtime bwl on  bw.prod_wpparm_code = bwl.prod_wpparm_code " +
                                            "where bw.org_code =:org_code and bw.prod_code =:prod_code and wp_code =:wp_code and bwl.after_wp_code =:after_wp_code and tp_code is null";
                                    dataTable = masterDaoHelper.select(sql, dataRow);
                                    if (dataTable.isNotEmpty()) {
                                        bsWpParamDataTable.addRows(dataTable.getRows());
                                    }
                                }
                            }
                        }
                        for (DataRow bsWpParam : bsWpParamDataTable.getRows()) {
                            for (DataRow preBsMoTpwp : preBsMoTpwpList) {
                                if (bsWpParam.getString("wp_code").equals(preBsMoTpwp.getString("wp_code"))) {
                                    bsWpParam.setString("mo_tpwp_id", preBsMoTpwp.getString("mo_tpwp_id"));
                                    break;
                                }
                            }
                        }
                        Map<String, List<DataRowImpl>> wpParamGrp = (Map) bsWpParamDataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_tpwp_id")));
                        for (DataRow mesMoLbtime : moLbtimeList) {
                            List<DataRowImpl> wpParamList = wpParamGrp.get(mesMoLbtime.getString("pre_mo_tpwp_id"));
                            if (null != wpParamList && wpParamList.size() > 0) {
                                mesMoLbtime.setNumeric("lb_max_dpart", wpParamList.get(0).getNumeric("lb_max_dpart"));
                                mesMoLbtime.setNumeric("lb_min_dpart", wpParamList.get(0).getNumeric("lb_min_dpart"));
                            } else {
                                mesMoLbtime.setNumeric("lb_max_dpart", BigDecimal.ZERO);
                                mesMoLbtime.setNumeric("lb_min_dpart", BigDecimal.ZERO);
                            }
                        }
                    }
                }
            }
        }
        //实验室时间记录为空，则无需判断后面执行逻辑
        if (mesMoLbtimeList.size() == 0) {
            return;
        }
        List<DataRow> updateParams = new ArrayList<>();
        for (DataRow mesMoLbDataRow : mesMoLbList) {
            // Lots with final_rs 2 are not time-checked and get no update.
            if (mesMoLbDataRow.getInt("final_rs") == 2) {
                continue;
            }
            // A lot can match several lbtime records, and each one is checked separately.
            List<DataRowImpl> temp = mesMoLbtimeList.stream().filter(m -> m.getString("lb_code").equals(mesMoLbDataRow.getString("lb_code"))).collect(Collectors.toList());
            if (temp.size() > 0) {
                DataRow mesMoLbtimeDto = DataRowImpl.create();
                // The control begin and end dates are both set to the server time of this check.
                mesMoLbtimeDto.setDate("ctrl_wp_pbdate", masterDaoHelper.getServerDateTime());
                mesMoLbtimeDto.setDate("ctrl_wp_pedate", masterDaoHelper.getServerDateTime());
                mesMoLbtimeDto.setString("ctrl_lbwp_id", mesMoLbDataRow.getString("lbwp_id"));
                mesMoLbtimeDto.setString("ctrl_mo_code", mesMoLbDataRow.getString("mo_code"));
                for (DataRow mesMoLbtimeDataRow : temp) {
                    // The same dto is reused for every record of this lot. Only lbtime_id and
                    // ctrl_wp_rs change per record.
                    mesMoLbtimeDto.setString("lbtime_id", mesMoLbtimeDataRow.getString("lbtime_id"));
                    // 计算待干 = 当前时间 - 上站过站时间
                    long second = DateTimeUtils.betweenSecond(mesMoLbtimeDataRow.getDate("pre_wp_pedate"), masterDaoHelper.getServerDateTime());
                    //计算时间差，使用秒 1小时 60分钟 60秒，相除得出分钟
                    BigDecimal timeGap = NumberUtils.divide(new BigDecimal(second), new BigDecimal(60)).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                    boolean flag = true;
                    String timeRange = "";
                    // A limit of zero or less means no lower bound. Lots with no parameter row get
                    // zero for both limits, so they always pass.
                    if (NumberUtils.greater(mesMoLbtimeDataRow.getNumeric("lb_min_dpart"), BigDecimal.ZERO)) {
                        flag = NumberUtils.greaterEqual(timeGap, mesMoLbtimeDataRow.getNumeric("lb_min_dpart"));
                        // timeRange only feeds the error message. For example, min 30 gives
                        // ">=30.0", max 120 alone gives "<=120.0", and both give "30.0~120.0".
                        timeRange = ">=" + mesMoLbtimeDataRow.getNumeric("lb_min_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
                    }
                    if (NumberUtils.greater(mesMoLbtimeDataRow.getNumeric("lb_max_dpart"), BigDecimal.ZERO)) {
                        if (StringUtils.isEmpty(timeRange)) {
                            timeRange = "<=" + mesMoLbtimeDataRow.getNumeric("lb_max_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
                        } else {
                            timeRange = mesMoLbtimeDataRow.getNumeric("lb_min_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue()
                                    + "~" + mesMoLbtimeDataRow.getNumeric("lb_max_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
                        }
                        // The upper bound is checked only if the lower bound passed, so flag
                        // reports the first bound that fails.
                        if (flag) {
                            flag = NumberUtils.lessEqual(timeGap, mesMoLbtimeDataRow.getNumeric("lb_max_dpart"));
                        }
                    }
                    if (flag) {
                        if (submit) {
                            mesMoLbtimeDto.setInt("ctrl_wp_rs", 1);

                            DataRow dataRow = DataRowImpl.create();
                            // Current values go under old_ keys and new values under plain keys,
                            // the same layout updateMesMoLbtime builds.
                            dataRow.setObject("old_lbtime_id", mesMoLbtimeDataRow.getObject("lbtime_id"));
                            dataRow.setObject("old_ctrl_lbwp_id", mesMoLbtimeDataRow.getObject("ctrl_lbwp_id"));
                            dataRow.setObject("old_ctrl_wp_rs", mesMoLbtimeDataRow.getObject("ctrl_wp_rs"));
                            dataRow.setObject("old_ctrl_mo_code", mesMoLbtimeDataRow.getObject("ctrl_mo_code"));
                            dataRow.setDate("ctrl_wp_pbdate", mesMoLbtimeDto.getDate("ctrl_wp_pbdate"));
                            dataRow.setDate("ctrl_wp_pedate", mesMoLbtimeDto.getDate("ctrl_wp_pedate"));
                            dataRow.setString("ctrl_lbwp_id", mesMoLbtimeDto.getString("ctrl_lbwp_id"));
                            dataRow.setInt("ctrl_wp_rs", mesMoLbtimeDto.getInt("ctrl_wp_rs"));
                            dataRow.setString("ctrl_mo_code", mesMoLbtimeDto.getString("ctrl_mo_code"));
                            updateParams.add(dataRow);
                        }
                    } else {
                        // A failed window is written at once, one record at a time. Passed records
                        // are only collected and written together after the loop.
                        if (submit) {
                            mesMoLbtimeDto.setInt("ctrl_wp_rs", 2);
                            updateMesMoLbtime(mesMoLbtimeDto, mesMoLbtimeDataRow);
                        }
                        // Failing records are written with ctrl_wp_rs 2 before this check, so the
                        // mark stays even when wp_rs is 1 and the throw follows. Throwing also
                        // skips the batch update at the end, so records already collected as
                        // passed are not written by this call.
                        if (mesWpContext.getInt("wp_rs") == 1) {
                            // 超出时间范围，抛出异常
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0839", new Object[]{timeGap, timeRange}));
                        }
                    }
                }
            }
        }
        // The batch write runs only when submit is true and at least one record passed.
        if (updateParams.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lbtime", updateParams);
        }
    }

    @MasterTransactional
    public void updateMesMoLbtime(DataRow newMesMoLbtime, DataRow oldMesMoLbtime) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("old_lbtime_id", oldMesMoLbtime.getObject("lbtime_id"));
        dataRow.setObject("old_ctrl_lbwp_id", oldMesMoLbtime.getObject("ctrl_lbwp_id"));
        dataRow.setObject("old_ctrl_wp_rs", oldMesMoLbtime.getObject("ctrl_wp_rs"));
        dataRow.setObject("old_ctrl_mo_code", oldMesMoLbtime.getObject("ctrl_mo_code"));
        dataRow.setDate("ctrl_wp_pbdate", newMesMoLbtime.getDate("ctrl_wp_pbdate"));
        dataRow.setDate("ctrl_wp_pedate", newMesMoLbtime.getDate("ctrl_wp_pedate"));
        dataRow.setString("ctrl_lbwp_id", newMesMoLbtime.getString("ctrl_lbwp_id"));
        dataRow.setInt("ctrl_wp_rs", newMesMoLbtime.getInt("ctrl_wp_rs"));
        dataRow.setString("ctrl_mo_code", newMesMoLbtime.getString("ctrl_mo_code"));
        masterDaoHelper.updateTable("mes_mo_lbtime", dataRow);
    }

    /**
     * Builds the bs_mo_tpwp_mes check request for the MO and work position. The check type is
     * chosen from wp_type, and the row returned by checkHelper is passed back.
     */
    public DataRow getWpInfo(final DataRow params) {
        DataRow bsMoTpwpDataRow = new DataRowImpl();
        bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
        bsMoTpwpDataRow.setString("org_code", params.getString("org_code"));
        bsMoTpwpDataRow.setString("mo_code", params.getString("mo_code"));
        bsMoTpwpDataRow.setString("wp_code", params.getString("wp_code"));

        // getInt is only called when wp_type is present. A missing or unlisted wp_type falls back
        // to check type 1.
        if (params.existsAndNotEmpty("wp_type")) {
            if (params.getInt("wp_type") == 1) {
                bsMoTpwpDataRow.setLong("check_type", 237057L);
            } else if (params.getInt("wp_type") == 2) {
                bsMoTpwpDataRow.setLong("check_type", 40449L);
            } else if (params.getInt("wp_type") == 5) {
                bsMoTpwpDataRow.setLong("check_type", 302593L);
            } else if (params.getInt("wp_type") == 7) {
                bsMoTpwpDataRow.setLong("check_type", 757249L);
            } else if (params.getInt("wp_type") == 3) {
                // wp_type 3 and 4 map to the same check type.
                bsMoTpwpDataRow.setLong("check_type", 251393L);
            } else if (params.getInt("wp_type") == 8) {
                bsMoTpwpDataRow.setLong("check_type", 1284609L);
            } else if (params.getInt("wp_type") == 6) {
                bsMoTpwpDataRow.setLong("check_type", 2301441L);
            } else if (params.getInt("wp_type") == 4) {
                bsMoTpwpDataRow.setLong("check_type", 251393L);
            } else {
                bsMoTpwpDataRow.setLong("check_type", 1L);
            }
        } else {
            bsMoTpwpDataRow.setLong("check_type", 1L);
        }

        // The request row is replaced by the row checkHelper returns.
        bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);
        return bsMoTpwpDataRow;
    }

    /**
     * 检查客户退货
     *
     * @param moInfo  工单信息
     * @param lbCode  标签编码
     * @param mtrlCode 物料编码
     * @return 标签信息
     */
    public DataRowImpl checkCustomerReturnLb(DataRow moInfo, String lbCode, String mtrlCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        // These tables are keyed by mn_code, and here it takes the MO code.
        dataRow.setString("mn_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mtrl_code", mtrlCode);
        // mn_src_type is used only by the bs_mn_sn_tree/bs_mn_lpn joins. The bs_mn_mtrl queries
        // ignore it.
        dataRow.setInt("mn_src_type", 2);
        dataRow.setString("lpn", lbCode);
        String sql = "select 1 from bs_mn_mtrl\n" +
                " where org_code =:org_code and mn_code =:mn_code and mtrl_code =:mtrl_code";
        boolean existsMnMtrl = masterDaoHelper.hasData(sql, dataRow);
        String rmaCode = null;
        // This starts as an empty string, and line 128 may set it to null. All later tests use
        // isBlank/isNotBlank, which treat both the same way.
        String extLpn = "";
        BigDecimal lbQty = null;
        DataRow bsLpnStockDataRow = null;
        if (existsMnMtrl) {
            sql = "select a.mn_inc, b.lpn, a.ext_lpn, b.is_rcv\n" +
                    " from bs_mn_sn_tree a\n" +
                    " left join bs_mn_lpn b on a.mn_inc = b.mn_inc\n" +
                    " where b.org_code =:org_code and b.mn_code =:mn_code and a.lpn =:lpn and b.mn_src_type =:mn_src_type ";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                DataRow bsMnSnTreeDataRow = dataTable.get(0);
                // Receive types 1 and 2 reject a label whose receipt flag is 'n'. The same rule is
                // applied again at line 229 on the final bs_mn_lpn row.
                if ((moInfo.getInt("rcv_type") == 1 || moInfo.getInt("rcv_type") == 2)
                        && "n".equals(bsMnSnTreeDataRow.getString("is_rcv"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0441", new Object[]{bsMnSnTreeDataRow.getString("lpn")}));
                }
                if (bsMnSnTreeDataRow.existsAndNotEmpty("ext_lpn")) {
                    extLpn = bsMnSnTreeDataRow.getString("ext_lpn");
                    // A label that has an outer label counts as a single unit. Because extLpn is
                    // now set, the bs_mn_lpn quantity lookup below is skipped.
                    lbQty = new BigDecimal(1);
                }
            }
            if (StringUtils.isBlank(extLpn)) {
                sql = "select lpn_init_qty, bk_qty from bs_mn_lpn\n" +
                        " where org_code =:org_code and mn_code =:mn_code and lpn =:lpn order by mn_inc desc";
                DataRow bsMnLpnDataRow = masterDaoHelper.selectOne(sql, dataRow);
                if (null != bsMnLpnDataRow) {
                    // The label quantity is the initial quantity less bk_qty, e.g. 100 - 30 = 70.
                    // The ordering puts the highest mn_inc row first.
                    lbQty = NumberUtils.subtract(bsMnLpnDataRow.getNumeric("lpn_init_qty"), bsMnLpnDataRow.getNumeric("bk_qty"));
                }
            }
            if (StringUtils.isNotBlank(extLpn)) {
                // This swaps the lpn in dataRow for the outer label, and dataRow stays mutated.
                // The stock check and the lpn_id, RMA and bs_mn_lpn lookups below all run against
                // the outer label, not the scanned code.
                dataRow.setString("lpn", extLpn);
            }
            bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", dataRow, 1L);
        } else {
            sql = "select ext_lpn from bs_sn_tree where org_code =:org_code and lpn =:lpn";
            DataRow bsSnTreeDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if (null != bsSnTreeDataRow) {
                extLpn = bsSnTreeDataRow.getString("ext_lpn");
                lbQty = new BigDecimal(1);
                if (bsSnTreeDataRow.existsAndNotEmpty("ext_lpn")) {
                    dataRow.setString("lpn", bsSnTreeDataRow.getString("ext_lpn"));
                }
                bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", dataRow, 1L);
                // With check type 1L the result is dereferenced here without a null test. With 0L
                // at line 136 it is tested for null.
                mtrlCode = bsLpnStockDataRow.getString("mtrl_code");
            } else {
                bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", dataRow, 0L);
                if (null != bsLpnStockDataRow) {
                    lbQty = bsLpnStockDataRow.getNumeric("lpn_qty");
                    mtrlCode = bsLpnStockDataRow.getString("mtrl_code");
                } else {
                    // When neither the serial tree nor the stock lookup finds the label, this flag
                    // is forced true. That skips the material check below and error 1075, and the
                    // stock check at line 179 then decides.
                    existsMnMtrl = true;
                }
            }

            if (!existsMnMtrl) {
                dataRow.setString("mtrl_code", mtrlCode);
                sql = "select 1 from bs_mn_mtrl\n" +
                        " where org_code =:org_code and mn_code =:mn_code and mtrl_code =:mtrl_code";
                existsMnMtrl = masterDaoHelper.hasData(sql, dataRow);
            }
            if (!existsMnMtrl) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1075",
                        new Object[]{dataRow.getString("mtrl_code"), dataRow.getString("mo_code")}));
            }

            sql = "select a.mn_inc, a.lpn, a.ext_lpn\n" +
                    " from bs_mn_sn_tree a\n" +
                    " left join bs_mn_lpn b on a.mn_inc = b.mn_inc\n" +
                    " where b.org_code =:org_code and b.mn_code =:mn_code and a.lpn =:lpn and b.mn_src_type =:mn_src_type ";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                DataRow bsMnSnTreeDataRow = dataTable.get(0);
                if (bsMnSnTreeDataRow.existsAndNotEmpty("ext_lpn")) {
                    extLpn = bsMnSnTreeDataRow.getString("ext_lpn");
                    lbQty = new BigDecimal(1);
                }
            }
            if (StringUtils.isBlank(extLpn)) {
                sql = "select lpn_init_qty, bk_qty from bs_mn_lpn\n" +
                        " where org_code =:org_code and mn_code =:mn_code and lpn =:lpn order by mn_inc desc";
                DataRow bsMnLpnDataRow = masterDaoHelper.selectOne(sql, dataRow);
                if (null != bsMnLpnDataRow) {
                    lbQty = NumberUtils.subtract(bsMnLpnDataRow.getNumeric("lpn_init_qty"), bsMnLpnDataRow.getNumeric("bk_qty"));
                }
            }
            if (StringUtils.isNotBlank(extLpn)) {
                dataRow.setString("lpn", extLpn);
            }
            bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", dataRow, 1L);
            mtrlCode = bsLpnStockDataRow.getString("mtrl_code");
        }

        if (null != bsLpnStockDataRow) {
            // The stock row's material must equal the MO product.
            if (!bsLpnStockDataRow.getString("mtrl_code").equals(moInfo.getString("prod_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0804", new Object[]{lbCode}));
            }
            // Only loc_stat 2 is accepted. The message shows the lpn and the display name of its
            // current state.
            if (bsLpnStockDataRow.getInt("loc_stat") != 2) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt",
                        new Object[]{messageHelper.getColumn("lpn"), bsLpnStockDataRow.getString("lpn"),
                                messageHelper.getColumn("loc_stat"),
                                columnMapHelper.getColumnValueName("loc_stat", bsLpnStockDataRow.getInt("loc_stat"))}));
            }
            dataRow.setString("lpn_id", bsLpnStockDataRow.getString("lpn_id"));
            dataRow.setInt("lpnattr_type", 1);
            sql = "select lpnattr_value from bs_lpn_attr where lpn_id =:lpn_id and lpnattr_type =:lpnattr_type";
            DataRow bsLpnAttrDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if (null != bsLpnAttrDataRow) {
                rmaCode = bsLpnAttrDataRow.getString("lpnattr_value");
            }
            // The RMA code comes from the label attribute of type 1. A missing or empty value is
            // rejected.
            if (StringUtils.isEmpty(rmaCode)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0802", new Object[]{lbCode}));
            }
            // mo_code was set at line 84 and was never overwritten, so this still targets the MO.
            sql = "select rma_code from bs_mo_rma where org_code =:org_code and mo_code =:mo_code";
            DataTable bsMoRmaDataTable = masterDaoHelper.select(sql, dataRow);
            // When the MO has no RMA rows, any non-empty RMA code is accepted. Otherwise it must
            // be one of them.
            if (bsMoRmaDataTable.isNotEmpty()) {
                String tempRmaCode = rmaCode;
                List<DataRow> bsMoRmaDtos = bsMoRmaDataTable.stream().filter((b) -> b.getString("rma_code").equals(tempRmaCode)).collect(Collectors.toList());
                if (bsMoRmaDtos.size() == 0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0803", new Object[]{lbCode}));
                }
            }
        } else {
            // A missing stock row is rejected when the label's material is the product itself.
            if (moInfo.getString("prod_code").equals(mtrlCode)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0886",
                        new Object[]{lbCode, columnMapHelper.getColumnValueName("mo_type", 1)}));
            }
        }

        // mtrlCode may have been replaced by the stock row's material. This final lookup therefore
        // matches on that material, and the label must still be open (lpn_out_stat = 1).
        dataRow.setString("mtrl_code", mtrlCode);
        sql = "select lpn, is_rcv from bs_mn_lpn\n" +
                " where org_code =:org_code and mn_code =:mn_code and mtrl_code =:mtrl_code and lpn =:lpn and lpn_out_stat = 1";
        if (StringUtils.isNotBlank(extLpn)) {
            dataRow.setString("lpn", extLpn);
        }
        DataRow bsMnLpn = masterDaoHelper.selectOne(sql, dataRow);
        if (null == bsMnLpn) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0805", new Object[]{lbCode, moInfo.getString("mo_code")}));
        }
        if ((moInfo.getInt("rcv_type") == 1 || moInfo.getInt("rcv_type") == 2)
                && "n".equals(bsMnLpn.getString("is_rcv"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0441", new Object[]{bsMnLpn.getString("lpn")}));
        }

        DataRow params = DataRowImpl.create();
        params.setString("org_code", moInfo.getString("org_code"));
        params.setString("mo_code", moInfo.getString("mo_code"));
        params.setNumeric("lb_num", BigDecimal.ONE);
        params.setNumeric("lb_qty", lbQty);
        // The label quantity is checked against the MO quantities before any label row is built.
        mesMoLbService.checkLbQtyExceMoPqtys(params);

        // The three label builders set the same defaults: no work position or group, zero
        // per-position quantities and all flags 'n'.
        DataRowImpl lbInfo = new DataRowImpl();
        lbInfo.setString("org_code", moInfo.getString("org_code"));
        lbInfo.setString("mo_code", moInfo.getString("mo_code"));
        lbInfo.setString("lb_code", lbCode);
        lbInfo.setString("lbtype_code", moInfo.getString("init_lbtype_code"));
        lbInfo.setNumeric("init_lb_qty", lbQty);
        lbInfo.setNumeric("lb_qty", lbQty);
        lbInfo.setString("rma_code", rmaCode);
        lbInfo.setDate("lbwp_pbdate", null);
        lbInfo.setDate("lbwp_pedate", null);
        lbInfo.setString("mo_tpwp_id", null);
        lbInfo.setString("next_mo_tpwp_id", null);
        lbInfo.setString("lb_grp", null);
        lbInfo.setInt("wp_rs", 99);
        lbInfo.setInt("ng_judge_type", 0);
        lbInfo.setNumeric("wp_rp_qty", BigDecimal.ZERO);
        lbInfo.setNumeric("wp_mj_qty", BigDecimal.ZERO);
        lbInfo.setNumeric("wp_sp_qty", BigDecimal.ZERO);
        lbInfo.setNumeric("wp_rw_qty", BigDecimal.ZERO);
        lbInfo.setNumeric("wp_pt_qty", BigDecimal.ZERO);
        lbInfo.setInt("et_side", 0);
        lbInfo.setInt("track_num", 0);
        lbInfo.setString("is_tf_lb", "n");
        lbInfo.setString("is_sdcl", "n");
        lbInfo.setString("is_chg_lb", "n");
        lbInfo.setString("is_split_lb", "n");
        lbInfo.setString("is_wp_cmp", "n");
        lbInfo.setString("is_cpx_pack", "n");
        lbInfo.setString("is_print", "n");
        lbInfo.setString("is_exist", "n");
        return lbInfo;
    }

    /**
     * 检查内部退货
     *
     * @param moInfo  工单信息
     * @param lbInfo  标签信息
     * @param acrossLbSource 源标签信息
     * @return 标签信息
     */
    public DataRowImpl checkInsideReturnLb(DataRow moInfo, DataRow lbInfo, List<DataRow> acrossLbSource) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mn_code", moInfo.getString("mo_code"));
        dataRow.setString("mtrl_code", moInfo.getString("prod_code"));
        String sql = "select 1 from bs_mn_mtrl\n" +
                " where org_code =:org_code and mn_code =:mn_code and mtrl_code =:mtrl_code";
        boolean existsMnMtrl = masterDaoHelper.hasData(sql, dataRow);
        // When the MO product is not a material of this MO, nothing is checked or recorded and
        // null is returned.
        if (existsMnMtrl) {
            DataRow params = DataRowImpl.create();
            params.setString("org_code", moInfo.getString("org_code"));
            params.setString("mo_code", moInfo.getString("mo_code"));
            params.setNumeric("lb_num", BigDecimal.ONE);
            params.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
            mesMoLbService.checkLbQtyExceMoPqtys(params);

            // The old_ keys carry the label's current key and change values. The other keys carry
            // the new values, marking the label as changed into this MO by the current user.
            DataRow updateDataRow = DataRowImpl.create();
            updateDataRow.setObject("old_org_code", lbInfo.getObject("org_code"));
            updateDataRow.setObject("old_mo_code", lbInfo.getObject("mo_code"));
            updateDataRow.setObject("old_lb_code", lbInfo.getObject("lb_code"));
            updateDataRow.setObject("old_is_chg_lb", lbInfo.getObject("is_chg_lb"));
            updateDataRow.setObject("old_chg_mo_code", lbInfo.getObject("chg_mo_code"));
            updateDataRow.setObject("old_chglb_user", lbInfo.getObject("chglb_user"));

            updateDataRow.setString("is_chg_lb", "y");
            updateDataRow.setString("chglb_user", requestHelper.getUser().getUserCode());
            updateDataRow.setString("chg_mo_code", moInfo.getString("mo_code"));
            // The change time is taken from the database server clock.
            updateDataRow.setDate("chglb_date", masterDaoHelper.getServerDateTime());
            // This appends to the caller's list, so the list must be mutable. The entry is added
            // before the new label row is built.
            acrossLbSource.add(updateDataRow);

            DataRowImpl newLbInfo = new DataRowImpl();
            newLbInfo.setString("org_code", moInfo.getString("org_code"));
            newLbInfo.setString("mo_code", moInfo.getString("mo_code"));
            newLbInfo.setString("lb_code", lbInfo.getString("lb_code"));
            newLbInfo.setString("lbtype_code", moInfo.getString("init_lbtype_code"));
            // Both the current and the initial quantity are carried over from the source label.
            newLbInfo.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
            newLbInfo.setNumeric("init_lb_qty", lbInfo.getNumeric("init_lb_qty"));
            newLbInfo.setDate("lbwp_pbdate", null);
            newLbInfo.setDate("lbwp_pedate", null);
            newLbInfo.setString("mo_tpwp_id", null);
            newLbInfo.setString("next_mo_tpwp_id", null);
            newLbInfo.setString("lb_grp", null);
            newLbInfo.setInt("ng_judge_type", 0);
            newLbInfo.setNumeric("wp_rp_qty", BigDecimal.ZERO);
            newLbInfo.setNumeric("wp_mj_qty", BigDecimal.ZERO);
            newLbInfo.setNumeric("wp_sp_qty", BigDecimal.ZERO);
            newLbInfo.setNumeric("wp_rw_qty", BigDecimal.ZERO);
            newLbInfo.setNumeric("wp_pt_qty", BigDecimal.ZERO);
            newLbInfo.setInt("et_side", 0);
            newLbInfo.setInt("track_num", 0);
            newLbInfo.setInt("wp_rs", 99);
            newLbInfo.setString("is_tf_lb", "n");
            newLbInfo.setString("is_sdcl", "n");
            newLbInfo.setString("is_chg_lb", "n");
            newLbInfo.setString("is_split_lb", "n");
            newLbInfo.setString("is_wp_cmp", "n");
            newLbInfo.setString("is_cpx_pack", "n");
            newLbInfo.setString("is_print", "n");
            newLbInfo.setString("is_exist", "n");
            return newLbInfo;
        } else {
            return null;
        }
    }

    /**
     * 检查外部标签
     *
     * @param moInfo 工单信息
     * @param lbCode 标签编码
     * @return 标签信息
     */
    public DataRowImpl checkExternalLb(DataRow moInfo, String lbCode) {
        // Null is returned when the MO has no initial label type, or when that type's lb_crt_type
        // is not 3.
        if (moInfo.existsAndNotEmpty("init_lbtype_code")) {
            String initLbTypeCode = moInfo.getString("init_lbtype_code");
            DataRow bsLbtypeDataRow = new DataRowImpl();
            bsLbtypeDataRow.setString("model_code", "bs_lbtype");
            bsLbtypeDataRow.setString("org_code", moInfo.getString("org_code"));
            bsLbtypeDataRow.setString("lbtype_code", initLbTypeCode);
            bsLbtypeDataRow.setLong("check_type", 1L);
            bsLbtypeDataRow = checkHelper.checkData(bsLbtypeDataRow);
            if (bsLbtypeDataRow.getInt("lb_crt_type") == 3) {
                DataRow params = DataRowImpl.create();
                params.setString("org_code", moInfo.getString("org_code"));
                params.setString("mo_code", moInfo.getString("mo_code"));
                params.setNumeric("lb_num", BigDecimal.ONE);
                // The external label gets the MO standard label quantity. That quantity is checked
                // against the MO quantities before the label is accepted.
                params.setNumeric("lb_qty", moInfo.getNumeric("lb_stdqty"));
                mesMoLbService.checkLbQtyExceMoPqtys(params);

                // The label code is checked against the outer label rule only when the MO has one.
                if (moInfo.existsAndNotEmpty("olbrule_code")) {
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("aorg_code", moInfo.getString("org_code"));
                    dataRow.setString("aolbrule_code", moInfo.getString("olbrule_code"));
                    dataRow.setString("alabel_id", lbCode);
                    bsService.bsCheckOllabel(dataRow);
                }

                DataRowImpl lbDataRow = new DataRowImpl();
                lbDataRow.setString("lb_code", lbCode);
                DataTable dataTable = new DataTable();
                dataTable.add(lbDataRow);
                // params is reused, so the import check receives the org, MO, lb_num and lb_qty
                // values along with the one-label list.
                params.setObject("lb_list", dataTable);
                mesMoLbService.mesMoLbImpCheckPhase(params);
                DataRowImpl lbInfo = new DataRowImpl();
                lbInfo.setString("org_code", moInfo.getString("org_code"));
                lbInfo.setString("mo_code", moInfo.getString("mo_code"));
                lbInfo.setString("lb_code", lbCode);
                lbInfo.setString("lbtype_code", moInfo.getString("init_lbtype_code"));
                lbInfo.setNumeric("init_lb_qty", moInfo.getNumeric("lb_stdqty"));
                lbInfo.setNumeric("lb_qty", moInfo.getNumeric("lb_stdqty"));
                lbInfo.setInt("wp_rs", 99);
                lbInfo.setString("lb_grp", null);
                lbInfo.setString("mo_tpwp_id", null);
                lbInfo.setString("next_mo_tpwp_id", null);
                lbInfo.setInt("ng_judge_type", 0);
                lbInfo.setNumeric("wp_rp_qty", BigDecimal.ZERO);
                lbInfo.setNumeric("wp_mj_qty", BigDecimal.ZERO);
                lbInfo.setNumeric("wp_sp_qty", BigDecimal.ZERO);
                lbInfo.setNumeric("wp_rw_qty", BigDecimal.ZERO);
                lbInfo.setNumeric("wp_pt_qty", BigDecimal.ZERO);
                lbInfo.setInt("et_side", 0);
                lbInfo.setInt("track_num", 0);
                lbInfo.setString("is_tf_lb", "n");
                lbInfo.setString("is_sdcl", "n");
                lbInfo.setString("is_chg_lb", "n");
                lbInfo.setString("is_split_lb", "n");
                lbInfo.setString("is_wp_cmp", "n");
                lbInfo.setString("is_cpx_pack", "n");
                lbInfo.setString("is_print", "n");
                lbInfo.setString("is_exist", "n");
                return lbInfo;
            }
        }
        return null;
    }

    /**
     * 检查连批对应的基本信息
     * @param mesWpContext 提交的相关参数
     */
    @SuppressWarnings("unchecked")
	public void mesLbCodeInfo(final DataRow mesWpContext) {
        String isLbwpByGrp = "n";  // 连批 是否连批作业
        // 根据工单号加载工单信息
        if (mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.notExistsOrIsEmpty("mo_info")) {
            final DataRow moInfo = getMoInfo(mesWpContext.getString("org_code"), mesWpContext.getString("mo_code"));
            if (null != moInfo) {
                mesWpContext.setObject("mo_info", moInfo);
                mesWpContext.setInt("mo_type", moInfo.getInt("mo_type"));
                mesWpContext.setString("prod_code", moInfo.getString("prod_code"));
                mesWpContext.setString("prod_name", moInfo.getString("prod_name"));
                mesWpContext.setString("phase_code", moInfo.getString("phase_code"));
                mesWpContext.setString("pl_code", moInfo.getString("pl_code"));
            }
        }
        if(mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.existsAndNotEmpty("wp_code")
                && mesWpContext.notExistsOrIsEmpty("wp_info")){
            final DataRow wpInfo = this.getWpInfo(mesWpContext);
            mesWpContext.setObject("wp_info", wpInfo);
            // The work process turns on group mode only when the caller left is_lbwp_by_grp empty.
            // A caller's explicit value wins.
            if (mesWpContext.notExistsOrIsEmpty("is_lbwp_by_grp") && "y".equals(wpInfo.getString("is_bat_exec"))) {
                isLbwpByGrp = "y";
            }
        }

        if (mesWpContext.existsAndNotEmpty("is_lbwp_by_grp") && "y".equals(mesWpContext.getString("is_lbwp_by_grp"))) {
            isLbwpByGrp = "y";
        }
        // Normalised to "y" or "n", because later checks compare against both literals.
        mesWpContext.setString("is_lbwp_by_grp", isLbwpByGrp);
        final List<DataRowImpl> curLbs = new ArrayList<>();

        DataTable curLbsDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        // 未传入批次时按临时批次组加载批次
        if (curLbsDataTable.isEmpty() && mesWpContext.existsAndNotEmpty("tmp_lb_grp")) {
            // Loading by temporary group needs mo_code, because lots are matched by order and the
            // window starts at the order's creation date.
            checkHelper.checkParams(mesWpContext, new String[] {"mo_code"}, 3L);
            final DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
            mesWpContext.setDate("before_date", moInfo.getDate("created_date"));
            // The upper bound is one day past server time, so lots created today are included.
            mesWpContext.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            String lbSql = "select lb_code from mes_mo_lb\nwhere org_code =:org_code and mo_code =:mo_code and tmp_lb_grp =:tmp_lb_grp and created_date between :before_date and :after_date";
            DataTable dataTable =  masterDaoHelper.select(lbSql, mesWpContext);
            // An unknown or empty temporary group is an error rather than an empty scan.
            if (dataTable.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0800", new Object[] {mesWpContext.getString("tmp_lb_grp")}));
            } else {
                curLbsDataTable = dataTable;
                mesWpContext.setObject("cur_lbs", curLbsDataTable);
            }
        }

        if(curLbsDataTable.isNotEmpty()){
            //判断重复添加相同的批次
            final HashSet<String> repeat = new HashSet<>(); //记录下已经存在hashset中的对象数据
            for (DataRow mesMoLbDataRow : curLbsDataTable.getRows()) {
                // HashSet.add returns false on a repeat, so the first duplicated lot code is
                // reported.
                if (!repeat.add(mesMoLbDataRow.getString("lb_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0801", new Object[] {mesMoLbDataRow.getString("lb_code")}));
                }
            }
            final List<DataRowImpl> allLbs = this.getLbsAndGrpLbs(mesWpContext);
            final DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
            // Every loaded lot gets the product code of its own order. The current order's code
            // comes from mo_info; other orders are read from bs_mo.
            Map<String, List<DataRowImpl>> mesMoLbByMoCode = allLbs.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));
            if (mesMoLbByMoCode.size() > 0){
                for (Map.Entry<String, List<DataRowImpl>> entry : mesMoLbByMoCode.entrySet()){
                    String moCode = entry.getKey();
                    List<DataRowImpl> mesMoLbList = entry.getValue();
                    String prodCode = null;
                    if (moCode.equals(moInfo.getString("mo_code"))){
                        prodCode = moInfo.getString("prod_code");
                    }else{
                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", moInfo.getString("org_code"));
                        dataRow.setString("mo_code", moCode);
                        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", dataRow,1L);
                        prodCode = bsMoDataRow.getString("prod_code");
                    }
                    for (DataRow mesMoLb : mesMoLbList){
                        mesMoLb.setString("prod_code", prodCode);
                    }
                }
            }
            Map<String, List<DataRowImpl>> mesMoLbByLbCode = allLbs.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
            // Only a present but empty init_lbtype_code is rejected; a missing key passes.
            if (moInfo.existsAndIsEmpty("init_lbtype_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1173", new Object[] {moInfo.getString("mo_code")}));
            }
            // Rejects an order whose routing has a transfer step switching back to the order's
            // initial lot type. Only the first such step is reported.
            String sql = "select a.mo_code, a.wp_code, a.new_lbtype_code\n" +
                    " from bs_mo_tpwp a\n" +
                    " where a.org_code =:org_code and a.mo_code =:mo_code and a.is_tf_lb = 'y' and a.new_lbtype_code is not null" +
                    " and exists (select 1 from bs_mo x where x.org_code = a.org_code and x.mo_code = a.mo_code and x.init_lbtype_code = a.new_lbtype_code)";
            DataTable bsMoTpwpDataTable = this.masterDaoHelper.select(sql, moInfo);
            if (bsMoTpwpDataTable.isNotEmpty()){
                DataRow dataRow = bsMoTpwpDataTable.get(0);
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1199", new Object[] {dataRow.getString("mo_code"), dataRow.getString("new_lbtype_code"), dataRow.getString("wp_code")}));
            }

            // Re-read because line 74 may have replaced cur_lbs.
            DataTable newCurLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (final Iterator iterator = newCurLbDataTable.getRows().iterator(); iterator.hasNext();) {
                final DataRow curLb = (DataRow) iterator.next();
                String lbCode = curLb.getString("lb_code");
                // Set on the context so the undefined message at 189 can name org_code, mo_code
                // and lb_code.
                mesWpContext.setString("lb_code", lbCode);

                DataRowImpl lbInfo = null;
                if (mesMoLbByLbCode.containsKey(lbCode)) {
                    lbInfo = mesMoLbByLbCode.get(lbCode).get(0);
                }
                // For mo_type 2, a lot not found or owned by another order is traced back by
                // checkCustomerReturnLb. The found lot's product code is passed on when there is
                // one.
                if(moInfo.getInt("mo_type") == 2 && (null == lbInfo || !lbInfo.getString("mo_code").equals(moInfo.getString("mo_code")))) {
                    // 客户退回批次追溯对应工单
                    lbInfo = this.checkCustomerReturnLb(moInfo, lbCode, null != lbInfo ? lbInfo.getString("prod_code") : null);
                }
                // 批次属于其他工单时处理跨单返回
                if (null != lbInfo && lbInfo.getInt("wp_rs") == 0 && lbInfo.getInt("ng_judge_type") == 4
                        && moInfo.getInt("mo_type") == 1 && !lbInfo.getString("mo_code").equals(moInfo.getString("mo_code"))) {
                    if (!lbInfo.getString("prod_code").equals(moInfo.getString("prod_code"))) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0886", new Object[] {lbCode,
                                columnMapHelper.getColumnValueName("mo_type", 1)}));
                    }
                    //过滤掉原始批次相同批次组, 添加用于连批作业
                    List<DataRow> acrossLbSource = new ArrayList<>(); //跨单返回值
                    List<DataRow> otherGrpLbs = new ArrayList<>();
                    //处理连批
                    if ("y".equals(isLbwpByGrp) && lbInfo.existsAndNotEmpty("lb_grp")) {
                        final Map<String, List<DataRow>> map = (Map<String, List<DataRow>>)mesWpContext.getObject("lbs_by_grp", Map.class);
                        if(null != map && map.size() > 0) {
                            if (null == map.get(lbInfo.getString("lb_grp"))) {
                                // The lot is skipped and never reaches cur_lbs when its group
                                // entry is missing or already set to null at line 209 or 227. Once
                                // a group has been handled through one scanned lot, the other
                                // scanned lots of that group are dropped here.
                                continue;
                            }
                            final List<DataRow> grpLbs = map.get(lbInfo.getString("lb_grp"));
                            otherGrpLbs = grpLbs.stream().filter(lb -> !lbCode.equals(lb.getString("lb_code"))).collect(Collectors.toList()); // 排除当前批次,筛选出相同批次组的其余批次
                            // 校验当前批次与相同批次组的其余批次
                            if(otherGrpLbs.size()>0) {
                                checkLbAndGrpLbAsSample(lbInfo, otherGrpLbs);
                            }
                        }
                    }
                    //处理跨单返回
                    lbInfo = this.checkInsideReturnLb(moInfo, lbInfo, acrossLbSource);
                    //被影响到的其余相同批次组批次，添加标记
                    if (acrossLbSource.size() > 0 && otherGrpLbs.size() > 0) {
                        for (DataRow lbGrp : otherGrpLbs) {
                            DataRow updateDataRow = DataRowImpl.create();
                            updateDataRow.setObject("old_org_code", lbGrp.getObject("org_code"));
                            updateDataRow.setObject("old_mo_code", lbGrp.getObject("mo_code"));
                            updateDataRow.setObject("old_lb_code", lbGrp.getObject("lb_code"));
                            updateDataRow.setObject("old_is_chg_lb", lbGrp.getObject("is_chg_lb"));
                            updateDataRow.setObject("old_chg_mo_code", lbGrp.getObject("chg_mo_code"));
                            updateDataRow.setObject("old_chglb_user", lbGrp.getObject("chglb_user"));
                            updateDataRow.setString("is_chg_lb", "y");
                            updateDataRow.setString("chglb_user", requestHelper.getUser().getUserCode());
                            updateDataRow.setString("chg_mo_code", moInfo.getString("mo_code"));
                            updateDataRow.setDate("chglb_date", masterDaoHelper.getServerDateTime());
                            acrossLbSource.add(updateDataRow);
                        }
                    }
                    if (acrossLbSource.size() > 0) {
                        // Written only when non-empty, so an empty list never replaces a value
                        // already in the context.
                        mesWpContext.setObject("across_lb_source", acrossLbSource);
                    }
                }
                // 工单中未找到批次，查找外部批次
                if (null == lbInfo) {
                    lbInfo = this.checkExternalLb(moInfo, lbCode);
                }
                if (null == lbInfo) {
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(mesWpContext, new String[] {"org_code", "mo_code", "lb_code"}));
                }
                this.addLbMasInfo(lbInfo);
                final DataRowImpl curLbDb = lbInfo;
                // Sums only the other lots of the group, never the current one. With other lots of
                // quantity 10 and 5, lb_grp_capacity becomes 15. It stays 0 when group mode is off
                // or the group has no other lots.
                BigDecimal totalCapacity = BigDecimal.valueOf(0L);
                // 普通连批
                if ("y".equals(isLbwpByGrp) && curLbDb.existsAndNotEmpty("lb_grp") && "n".equals(mesWpContext.getString("is_tmp_grp"))) {
                    final Map<String, List<DataRow>> map = (Map<String, List<DataRow>>)mesWpContext.getObject("lbs_by_grp", Map.class);
                    if(null != map && map.size() > 0) {
                        if (null == map.get(curLbDb.getString("lb_grp"))) {
                            // Same consumption check for the ordinary-group branch; a lot whose
                            // group was consumed by an earlier lot is left out of cur_lbs.
                            continue;
                        }
                        final List<DataRow> grpLbs = map.get(curLbDb.getString("lb_grp"));
                        final List<DataRow> otherGrpLbs = grpLbs.stream().filter(lb -> !curLbDb.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList()); // 排除当前批次,筛选出相同批次组的其余批次
                        // Stored on the lot so the loop at 267 can copy this scan's inputs to
                        // every other lot of the group.
                        curLbDb.setObject("grp_other_lbs", otherGrpLbs);
                        if (otherGrpLbs != null && otherGrpLbs.size()>0){
                            for(DataRow grpLbDataRow : otherGrpLbs){
                                totalCapacity = NumberUtils.add(totalCapacity, grpLbDataRow.getNumeric("lb_qty"));
                            }
                        }
                        // Marks the group as consumed in the shared lbs_by_grp map, so later
                        // scanned lots of the same group take the continue at 151, 199 or 217.
                        // Their quantities are already counted in this lot's lb_grp_capacity.
                        map.put(curLbDb.getString("lb_grp"), null);
                    }
                }
                // 临时批次组连批
                if ("y".equals(isLbwpByGrp) && curLbDb.existsAndNotEmpty("tmp_lb_grp") && "y".equals(mesWpContext.getString("is_tmp_grp"))) {
                    final Map<String, List<DataRow>> map = (Map<String, List<DataRow>>)mesWpContext.getObject("lbs_by_grp", Map.class);
                    if(null != map && map.size() > 0) {
                        if (null == map.get(curLbDb.getString("tmp_lb_grp"))) {
                            // Temporary-group counterpart of line 199; the map is keyed by
                            // tmp_lb_grp here instead of lb_grp.
                            continue;
                        }
                        final List<DataRow> grpLbs = map.get(curLbDb.getString("tmp_lb_grp"));
                        final List<DataRow> otherGrpLbs = grpLbs.stream().filter(lb -> !curLbDb.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList()); // 排除当前批次,筛选出相同批次组的其余批次
                        curLbDb.setObject("grp_other_lbs", otherGrpLbs);
                        if (otherGrpLbs != null && otherGrpLbs.size()>0){
                            for(DataRow grpLbDataRow : otherGrpLbs){
                                totalCapacity = NumberUtils.add(totalCapacity, grpLbDataRow.getNumeric("lb_qty"));
                            }
                        }
                        map.put(curLbDb.getString("tmp_lb_grp"), null);
                    }
                }
                // 批次组其余批次的数量合计
                lbInfo.setNumeric("lb_grp_capacity", totalCapacity);

                // 备注
                if (curLb.existsAndNotEmpty("lbwp_remark")) {
                    curLbDb.setString("lbwp_remark", curLb.getString("lbwp_remark"));
                }

                if (curLb.existsAndNotEmpty("mo_job_dt_code")) {
                    curLbDb.setString("mo_job_dt_code", curLb.getString("mo_job_dt_code"));
                }

                if (curLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                    curLbDb.setInt("lbwp_ng_judge_type", curLb.getInt("lbwp_ng_judge_type"));
                }
                if (curLb.existsAndNotEmpty("lbwp_ng_judge_qty")) {
                    curLbDb.setNumeric("lbwp_ng_judge_qty", curLb.getNumeric("lbwp_ng_judge_qty"));
                }
                // Values sent with the scan take precedence over the lot's own and the context
                // defaults below.
                if (curLb.existsAndNotEmpty("cur_rs")) {
                    curLbDb.setInt("cur_rs", curLb.getInt("cur_rs"));
                }
                if (curLb.existsAndNotEmpty("final_rs")) {
                    curLbDb.setInt("final_rs", curLb.getInt("final_rs"));
                }
                // 批次解绑标志
                if ("y".equals(curLbDb.getString("is_tf_lb"))) {
                    if (curLbDb.existsAndNotEmpty("new_lb_code") && curLb.existsAndNotEmpty("is_unbind_lbwp")) {
                        curLbDb.setString("is_unbind_lbwp", curLb.getString("is_unbind_lbwp"));
                    }
                }
                // 结果参数处理 未设置时取作业上下文的值
                if (curLbDb.notExistsOrIsEmpty("cur_rs")) {
                    curLbDb.setInt("cur_rs", mesWpContext.getInt("wp_rs"));
                }
                if (curLbDb.notExistsOrIsEmpty("final_rs")) {
                    curLbDb.setInt("final_rs", mesWpContext.getInt("final_rs"));
                }
                // Scan inputs are copied to the other group lots, but their cur_rs and final_rs
                // are only defaulted, never taken from the caller.
                if(curLbDb.existsAndNotEmpty("grp_other_lbs")) {
                    final List<DataRow> grpOtherLbs = (List<DataRow>) curLbDb.getObject("grp_other_lbs", List.class);
                    for (final DataRow lbGrp : grpOtherLbs) {
                        if (curLb.existsAndNotEmpty("lbwp_remark")) {
                            lbGrp.setString("lbwp_remark", curLb.getString("lbwp_remark"));
                        }

                        if (curLb.existsAndNotEmpty("mo_job_dt_code")) {
                            lbGrp.setString("mo_job_dt_code", curLb.getString("mo_job_dt_code"));
                        }

                        if (curLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                            lbGrp.setInt("lbwp_ng_judge_type", curLb.getInt("lbwp_ng_judge_type"));
                        }
                        if (curLb.existsAndNotEmpty("lbwp_ng_judge_qty")) {
                            lbGrp.setNumeric("lbwp_ng_judge_qty", curLb.getNumeric("lbwp_ng_judge_qty"));
                        }

                        if (lbGrp.notExistsOrIsEmpty("cur_rs")) {
                            lbGrp.setInt("cur_rs", mesWpContext.getInt("wp_rs"));
                        }
                        if (lbGrp.notExistsOrIsEmpty("final_rs")) {
                            lbGrp.setInt("final_rs", mesWpContext.getInt("final_rs"));
                        }

                        // 批次组批次解绑标志
                        if (lbGrp.existsAndNotEmpty("is_tf_lb") && lbGrp.getString("is_tf_lb").contentEquals("y")) {
                            if (lbGrp.existsAndNotEmpty("new_lb_code") && curLb.existsAndNotEmpty("is_unbind_lbwp")) {
                                lbGrp.setString("is_unbind_lbwp", curLb.getString("is_unbind_lbwp"));
                            }
                        }
                    }
                }
                // A lot transferred to a different code is rejected unless is_unbind_lbwp is set
                // to something other than "n". The flag can only come from the caller, at line
                // 257.
                if (curLbDb.existsAndNotEmpty("new_lb_code") && !curLbDb.getString("new_lb_code").equals(curLbDb.getString("lb_code"))) {
                    if (curLbDb.notExistsOrIsEmpty("is_unbind_lbwp") || curLbDb.getString("is_unbind_lbwp").equals("n")) {
                        String newLbCode = curLbDb.getString("new_lb_code");
                        // "-" means the lot was split into codes held in mes_mo_tflb, so the real
                        // codes are looked up for the message.
                        if ("-".equals(newLbCode)) {
                            sql = "select new_lb_code from mes_mo_tflb\n" +
                                    " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
                            DataTable mesMoTflbDataTable = masterDaoHelper.select(sql, curLbDb.asMap());
                            if (mesMoTflbDataTable.isNotEmpty()) {
                                List<String> newLbCodeList = mesMoTflbDataTable.stream().map(mesMoTflb -> mesMoTflb.getString("new_lb_code"))
                                        .collect(Collectors.toList());
                                // At most three successor codes go into the message. Five rows
                                // give the first three joined with "、". With no rows the message
                                // shows "-" itself.
                                if (newLbCodeList.size() > 3) {
                                    newLbCodeList = newLbCodeList.subList(0, 3);
                                }
                                newLbCode = String.join("、", newLbCodeList);
                            }
                        }
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0806", new Object[] {curLbDb.getString("lb_code"), newLbCode}));
                    }
                }
                // A lot already moved to another order cannot be scanned; chg_mo_code names that
                // order in the message.
                if ("y".equals(curLbDb.getString("is_chg_lb"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0807", new Object[] {curLbDb.getString("lb_code"), curLbDb.getString("chg_mo_code")}));
                }
                curLbs.add(curLbDb);
            }
        }
        // cur_lbs is replaced with the enriched lot rows; the first of them becomes lb_info.
        DataTable dataTable = new DataTable();
        dataTable.addRows(curLbs);
        mesWpContext.setObject("cur_lbs", dataTable);
        final DataRow firstLbInfo = curLbs.get(0);
        mesWpContext.setObject("lb_info", curLbs.get(0));
        // Without cl_code, a first lot that already completed this work process and was
        // transferred is rejected. The lookup excludes tf_src_type 2 and 3 and joins with ","
        // instead of "、".
        if (mesWpContext.notExistsOrIsEmpty("cl_code") && "y".equals(curLbs.get(0).getString("is_wp_cmp"))
                && "y".equals(firstLbInfo.getString("is_tf_lb")) && firstLbInfo.existsAndNotEmpty("new_lb_code")) {
            String newLbCode = firstLbInfo.getString("new_lb_code");
            if ("-".equals(newLbCode)) {
                final String sql = "select new_lb_code from mes_mo_tflb\n" +
                        " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and tf_src_type not in (2, 3)";
                DataTable mesMoTflbDataTable = masterDaoHelper.select(sql, curLbs.get(0).asMap());
                if (mesMoTflbDataTable.isNotEmpty()) {
                    List<String> newLbCodeList = mesMoTflbDataTable.stream().map(mesMoTflb -> mesMoTflb.getString("new_lb_code"))
                            .collect(Collectors.toList());
                    if (newLbCodeList.size() > 3) {
                        newLbCodeList = newLbCodeList.subList(0, 3);
                    }
                    newLbCode = String.join(",", newLbCodeList);
                }
            }
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0806", new Object[] {curLbs.get(0).getString("lb_code"), newLbCode}));
        }
        // The front and back board check is skipped when cl_code is given or wp_type is 9 or 7. A
        // returned order replaces the context's order fields, so everything from line 361 on uses
        // that order.
        if (mesWpContext.notExistsOrIsEmpty("cl_code") && (mesWpContext.notExistsOrIsEmpty("wp_type")
                || (mesWpContext.getInt("wp_type") != 9 && mesWpContext.getInt("wp_type") != 7))) {//wp_type 为 9 或 7 时不判断
            final DataRow otherSmtMoDataRow = this.checkLbIdIsSmtMoFrontAndBack(mesWpContext.getObject("mo_info", DataRow.class), curLbs.get(0));
            if (null != otherSmtMoDataRow) {
                mesWpContext.setObject("mo_info", otherSmtMoDataRow);
                mesWpContext.setString("mo_code", otherSmtMoDataRow.getString("mo_code"));
                mesWpContext.setInt("mo_type", otherSmtMoDataRow.getInt("mo_type"));
                mesWpContext.setString("prod_code", otherSmtMoDataRow.getString("prod_code"));
                mesWpContext.setString("prod_name", otherSmtMoDataRow.getString("prod_name"));
                mesWpContext.setString("phase_code", otherSmtMoDataRow.getString("phase_code"));
                mesWpContext.setString("pl_code", otherSmtMoDataRow.getString("pl_code"));
            }
        }
        // Re-read because line 352 may have switched the order.
        final DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        if (moInfo.existsAndIsEmpty("init_lbtype_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1173", new Object[] {moInfo.getString("mo_code")}));
        }
        final List<DataRowImpl> wpList = this.getWpList(moInfo);
        mesWpContext.setObject("mo_tpwps", wpList);
        // Uses the context mo_code, which may differ from the scanned one after line 353.
        final List<DataRowImpl> tpstruList = this.getTpstruList(mesWpContext.getString("org_code"), mesWpContext.getString("mo_code"), wpList);
        mesWpContext.setObject("mo_tpstrus", tpstruList);
        //wp_type 为空或者不等于9 都要进行校验
        if (mesWpContext.notExistsOrIsEmpty("wp_type") || mesWpContext.getInt("wp_type") != 9) {
            this.lbAcrossMoWp(mesWpContext);
        }
        checkLbMasInfo(mesWpContext);

        //判断批次是否返工
        DataRow dataRow = DataRowImpl.create();
        // A copy of the first lot, so the query binds its org_code, mo_code and lb_code.
        dataRow.addAll(curLbs.get(0));
        String sql = "select global_id from mes_mo_lb_rp\n" +
                " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
        // is_rework is only ever set to "y" here, never cleared.
        if (masterDaoHelper.hasData(sql, dataRow)) {
            mesWpContext.setString("is_rework", "y");
        }
        // Checked last, so a rejected lot has already changed cur_lbs, lb_info and possibly
        // is_rework in the context.
        if (curLbs.get(0).existsAndNotEmpty("lb_is_out") && "y".equals(curLbs.get(0).getString("lb_is_out"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2729", new Object[] {curLbs.get(0).getString("lb_code")}));
        }
    }

	/**
	 * Checks every grouped label against curLb and edits lbsGrpList in place. The removal of
	 * ng_judge_type 3 zero-quantity rows must come before the general zero-quantity error, or
	 * those rows would throw instead of being dropped. Every other mismatch throws on the first
	 * offending row.
	 */
	public void checkLbAndGrpLbAsSample(DataRow curLb, List<DataRow> lbsGrpList) {
		int mainLbWpRs = curLb.getInt("wp_rs");
		String curMoTpwpId = curLb.getString("mo_tpwp_id");
		String nextMoTpwpId = curLb.getString("next_mo_tpwp_id");

		for (Iterator<DataRow> iterator = lbsGrpList.iterator(); iterator.hasNext();) {
			DataRow lbGrp = iterator.next();
			// 若ng_judge_type=3且lb_qty为0,则删除
			if (lbGrp.getInt("ng_judge_type") == 3 && NumberUtils.equal(lbGrp.getNumeric("lb_qty"), BigDecimal.ZERO)) {
				iterator.remove();
				continue;
			}

			// 其余数量为0的条码，报错
			if (NumberUtils.equal(lbGrp.getNumeric("lb_qty"), BigDecimal.ZERO)) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0817", new Object[] { lbGrp.getString("lb_code") }));
			}

			String curGrpMoTpwpId = lbGrp.getString("mo_tpwp_id");
			String nextGrpMoTpwpId = lbGrp.getString("next_mo_tpwp_id");

			// 若当前条码和分组条码的mo_tpwp_id和next_mo_tpwp_id不一致，则报错
			if (!curMoTpwpId.equals(curGrpMoTpwpId) || !nextMoTpwpId.equals(nextGrpMoTpwpId)) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0818", new Object[] { lbGrp.getString("lb_grp") }));
			}

			// 若条码的wp_rs不同，报错
			int grpLbWpRs = lbGrp.getInt("wp_rs");
			if (mainLbWpRs != grpLbWpRs) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.1101", new Object[] { lbGrp.getString("lb_grp") }));
			}

			// 分组条码，不能为不良品中间状态
			if (lbGrp.existsAndNotEmpty("rework_tp_code")) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.1118", new Object[] { lbGrp.getString("lb_code") }));
			}
		}
	}

	/**
	 * @param mesWpContext cur_lbs
	 * @return List<DataRowImpl>
	 */
	private List<DataRowImpl> getLbsAndGrpLbs(DataRow mesWpContext) {
		DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);

		// 筛选出 lb_code 所有的值（列表）
		List<String> lbCodeList = curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());

		// ① 查询客户条码信息 - 特定工站且传进来MO号时，按MO创建时间到次日查询
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", mesWpContext.getString("org_code"));

		// 此为需要处理的核心List，返回的结构体
		List<DataRowImpl> allLbs = new ArrayList<>();

		String lbSql = "select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty,m.lbtype_code, m.lb_grp, m.tmp_lb_grp,"
				+ " m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type, m.next_mo_tpwp_id, m.is_tf_lb,"
				+ " m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code, m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty,"
				+ " m.wp_sp_qty, m.wp_rw_qty, m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
				+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times, m.is_sdcl, m.sd_cl_user,"
				+ " m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.created_date, m.next_wp_code"
				+ "\n from mes_mo_lb m"
				+ "\n where m.org_code =:org_code and m.lb_code in (:lb_code)";
		// 仅当满足以下条件时，使用更复杂的 SQL 查询，带后24小时
		if (mesWpContext.existsAndNotEmpty("wp_type") && //
				(mesWpContext.getInt("wp_type") == 8 || mesWpContext.getInt("wp_type") == 7 || mesWpContext.getInt("wp_type") == 9) //
				&& mesWpContext.existsAndNotEmpty("mo_code")) {
			// Only for wp_type 7, 8 or 9 with a mo_code, the query is narrowed to that MO and to
			// labels created from the MO's creation time up to one day after server time. mo_info
			// must already be in the context at this point.
			dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
			DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
			dataRow.setDate("before_date", moInfo.getDate("created_date"));
			dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			lbSql = "select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty, m.lbtype_code, m.lb_grp, m.tmp_lb_grp,"
					+ " m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type, m.next_mo_tpwp_id, m.is_tf_lb,"
					+ " m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code, m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty,"
					+ " m.wp_sp_qty, m.wp_rw_qty, m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
					+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times, m.is_sdcl, m.sd_cl_user,"
					+ " m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.created_date, m.next_wp_code"
					+ "\n from mes_mo_lb m"
					+ "\n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code)"
					+ " and m.created_date between :before_date and :after_date";
		}

		// lb_code values are bound into the IN list 500 at a time, and the rows from all chunks
		// are merged before sorting. Example: 1200 codes give three queries of 500, 500 and 200.
		List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
		DataTable dataTable = new DataTable();
		for (List<String> lbCodes : grpList) {
			dataRow.setObject("lb_code", lbCodes);

			DataTable temp = masterDaoHelper.select(lbSql, dataRow);
			dataTable.addRows(temp.getRows());
		}

		// lbCodeList 得到的所有值 经遍历后都查询到的范围
		List<DataRowImpl> queryMesMoLbList = dataTable.getRows();

		// 按照 created_date global_id DESC排序
		if (queryMesMoLbList.size() > 0) {
			// Sorts newest first by created_date, then by global_id descending. Line 154 relies on
			// this order: when a label code exists under several MOs and none is chosen by
			// mo_code, temp.get(0) is the most recently created row.
			queryMesMoLbList = queryMesMoLbList.stream()//
					.sorted(
							Comparator.comparing((DataRow row) -> row.getDate("created_date"), Comparator.reverseOrder())//
									.thenComparing((row) -> row.getString("global_id"), Comparator.reverseOrder())//
					)
					.collect(Collectors.toList());
		}

		// ② 处理前端map数据[{qty:, lb_code: }]
		for (DataRow lbInfo : curLbDataTable.getRows()) {

			// 一般 过滤后 List只有一条数据 ,前端页面展示mo_code条码数量>1 筛选不为空
			List<DataRowImpl> lbByMoInfos = null;

			// 只留下 1:1 的条码数据
			List<DataRowImpl> temp = queryMesMoLbList.stream()//
					.filter(mesMoLb -> mesMoLb.getString("lb_code").equals(lbInfo.getString("lb_code")))//
					.collect(Collectors.toList());

			// With a context mo_code, every row of that MO is kept for the label. If none match,
			// or there is no mo_code, only the newest row is kept. Example: label A under MO1
			// (older) and MO2 (newer) with mo_code MO1 keeps the MO1 row; without mo_code it keeps
			// the MO2 row.
			if (mesWpContext.existsAndNotEmpty("mo_code")) {
				// 筛选mo_code相同的数据
				lbByMoInfos = temp.stream()//
						.filter(obj -> obj.getString("mo_code").equals(mesWpContext.getString("mo_code")))//
						.collect(Collectors.toList());
			}

			// A scanned code with no matching row is skipped here, so allLbs can be shorter than
			// cur_lbs.
			if (CollectionUtils.isEmpty(lbByMoInfos)) {
				if (temp.size() > 0) {
					allLbs.add(temp.get(0));// 结果为1:1数据
				}
			} else {
				allLbs.addAll(lbByMoInfos);
			}
		}

		// ③ 从查询出来的条码信息中获取组织和MO
		String orgCode = null;
		String moCode = null;
		Date moCreateDate = null;
		// Without a mo_code, the MO comes from the first collected row, which is the newest
		// matching row of the first scanned label that was found. Its fields are then copied into
		// the context for later steps.
		if (mesWpContext.notExistsOrIsEmpty("mo_code")) {
			if (allLbs.size() <= 0) {
				// An empty result always throws, citing org_code and the first scanned label code.
				// For wp_type 9, that code is written into the context before the message is
				// built.
				if (mesWpContext.existsAndNotEmpty("wp_type") && mesWpContext.getInt("wp_type") == 9) {
					DataTable curLbsDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
					mesWpContext.setString("lb_code", curLbsDataTable.get(0).getString("lb_code"));
					throw new BusinessException(checkHelper.getColumnUndefinedMsg(mesWpContext, new String[] { "org_code", "lb_code" }));
				}
				DataRow temp = DataRowImpl.create();
				temp.setString("org_code", mesWpContext.getString("org_code"));
				temp.setString("lb_code", lbCodeList.get(0));
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(temp, new String[] { "org_code", "lb_code" }));
			}

			orgCode = allLbs.get(0).getString("org_code");
			moCode = allLbs.get(0).getString("mo_code");

			// 获取MO和组织
			DataRow moInfo = this.getMoInfo(orgCode, moCode);

			if (null != moInfo) {
				// 保存工单信息
				mesWpContext.setObject("mo_info", moInfo);

				// 保存工单基本信息 - 为了方便从context里取值
				mesWpContext.setString("mo_code", moInfo.getString("mo_code"));
				mesWpContext.setInt("mo_type", moInfo.getInt("mo_type"));
				mesWpContext.setString("prod_code", moInfo.getString("prod_code"));
				mesWpContext.setString("prod_name", moInfo.getString("prod_name"));
				mesWpContext.setString("phase_code", moInfo.getString("phase_code"));
				mesWpContext.setString("pl_code", moInfo.getString("pl_code"));

				moCreateDate = moInfo.getDate("created_date");
			}

			// production_confirm "y" returns at once, skipping all group lookup and the
			// getLbMasData enrichment at the end.
			if (moInfo.existsAndNotEmpty("production_confirm") && "y".equals(moInfo.getString("production_confirm"))) {
				mesWpContext.setString("production_confirm", "y");
				return allLbs;
			}

		} else {
			// 从context信息获取mo信息
			DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
			orgCode = moInfo.getString("org_code");
			moCode = moInfo.getString("mo_code");
			moCreateDate = moInfo.getDate("created_date");
		}

		// ④ 根据分组获取所有分组条码信息
		// 是否启用分组条码
		String isLbwpByGrp = mesWpContext.getString("is_lbwp_by_grp");
		if ("y".equals(isLbwpByGrp) && allLbs.size() > 0) {
			// 默认不是临时组
			mesWpContext.setString("is_tmp_grp", "n");

			// In the no-mo_code path, moCode was taken from this same row, so the flag is only
			// false when the context already held a different MO.
			boolean lbCodeInCurMo = false;// 扫描的条码属于相同MO
			DataRowImpl lbInfo = allLbs.get(0);
			if (lbInfo.getString("mo_code").equals(moCode)) {
				lbCodeInCurMo = true;
			}

			dataRow.setString("mo_code", moCode);
			dataRow.setDate("before_date", moCreateDate);
			dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

			if (lbCodeInCurMo) {
				// lbCodeInCurMo为true,则分组条码就在临时组条码带出的数据中
				// 获取临时组条码信息
				Set<String> tmpLbGrps = allLbs.stream()//
						.filter(lb -> lb.existsAndNotEmpty("tmp_lb_grp"))//
						.map(grpLb -> grpLb.getString("tmp_lb_grp"))//
						.collect(Collectors.toSet());

				// 若有临时组条码，则通过临时组条码得到分组条码集合列表
				if (tmpLbGrps.size() > 0) {
					// Temporary groups take precedence. When any scanned row has tmp_lb_grp,
					// lb_grp is never consulted, and both exits below return before getLbMasData
					// runs.
					lbSql = "select m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty," + " m.lbtype_code, m.lb_grp,"
							+ " m.tmp_lb_grp, m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type,"
							+ " m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code,"
							+ " m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty,"
							+ " m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
							+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times,"
							+ " m.is_sdcl, m.sd_cl_user, m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.next_wp_code"
							+ "\n from mes_mo_lb m"
							+ "\n where m.org_code =:org_code and m.mo_code =:mo_code and m.tmp_lb_grp =:tmp_lb_grp"
							+ " and m.created_date between :before_date and :after_date";

					List<DataRowImpl> allMoLbGrpList = new ArrayList<>();
					// 根据tmpLbGrp分组分离List<DataRowImpl>
					Map<String, List<DataRowImpl>> lbsByLbGrp = new HashMap<>(16);
					for (String tmpLbGrp : tmpLbGrps) {
						// Each temporary group is queried on its own, and lbs_by_grp maps the
						// group to its rows. An empty group still gets an entry with an empty
						// list.
						dataRow.setString("tmp_lb_grp", tmpLbGrp);
						dataTable = masterDaoHelper.select(lbSql, dataRow);
						allMoLbGrpList.addAll(dataTable.getRows());

						lbsByLbGrp.put(tmpLbGrp, dataTable.getRows());
					}

					// tmpLbGrps没查到 返回现有值
					if (allMoLbGrpList.size() == 0) {
						// If no temporary group yields rows, the context keeps is_tmp_grp "n" and
						// gets no lbs_grp.
						return allLbs;
					}

					mesWpContext.setObject("lbs_grp", tmpLbGrps);
					mesWpContext.setObject("lbs_by_grp", lbsByLbGrp);
					mesWpContext.setString("is_tmp_grp", "y");

					return allLbs;
				}
			}

			boolean reset = false;
			Set<String> lbGrps = allLbs.stream()//
					.filter(lb -> lb.existsAndNotEmpty("lb_grp"))//
					.map(grpLb -> grpLb.getString("lb_grp"))//
					.collect(Collectors.toSet());
			// When no row has lb_grp, each label code is used as its own group. reset then makes
			// the group results replace allLbs and cur_lbs.
			if (lbGrps.size() == 0) {
				// 若条码都没有lb_grp,则以条码作为lb_grp
				Set<String> lbIds = allLbs.stream().map(lb -> lb.getString("lb_code")).collect(Collectors.toSet());
				lbGrps.addAll(lbIds);
				reset = true;
			}

			// 条码不属于当前MO时，按条码所属MO查询
			if (!lbCodeInCurMo) {
				DataRow otherBsMoDataRow = DataRowImpl.create();
				otherBsMoDataRow.setString("org_code", orgCode);
				otherBsMoDataRow.setString("mo_code", lbInfo.getString("mo_code"));

				otherBsMoDataRow = checkHelper.checkData("bs_mo", otherBsMoDataRow, 1L);

				dataRow.setString("mo_code", otherBsMoDataRow.getString("mo_code"));

				dataRow.setDate("before_date", otherBsMoDataRow.getDate("created_date"));
				dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			}

			lbSql = "select m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty," + " m.lbtype_code, m.lb_grp, m.tmp_lb_grp, m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type,"
					+ " m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code,"
					+ " m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty,"
					+ " m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
					+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times,"
					+ " m.is_sdcl, m.sd_cl_user, m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.next_wp_code"
					+ "\n from mes_mo_lb m"
					+ "\n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_grp =:lb_grp"
					+ " and m.created_date between :before_date and :after_date";

			List<DataRowImpl> allMoLbGrpList = new ArrayList<>();
			Map<String, List<DataRowImpl>> lbsByLbGrp = new HashMap<>(16);
			for (String lbGrp : lbGrps) {
				dataRow.setString("lb_grp", lbGrp);
				dataTable = masterDaoHelper.select(lbSql, dataRow);
				allMoLbGrpList.addAll(dataTable.getRows());

				lbsByLbGrp.put(lbGrp, dataTable.getRows());
			}

			// An empty group result leaves allLbs, cur_lbs and lbs_grp as they were, and skips
			// enrichment.
			if (allMoLbGrpList.size() == 0) {
				return allLbs;
			}

			// 若从分组条码列表中查询到mes_mo_lb的数据
			if (reset) {
				// allLbs now refers to the same list object as the group results.
				allLbs = allMoLbGrpList; // 以分组查询结果作为当前条码
				dataTable = new DataTable();
				dataTable.addRows(allMoLbGrpList);
				mesWpContext.setObject("cur_lbs", dataTable);

				mesWpContext.setObject("lbs_grp", lbGrps);
				mesWpContext.setObject("lbs_by_grp", lbsByLbGrp);
			} else {
				mesWpContext.setObject("lbs_grp", lbGrps);
				mesWpContext.setObject("lbs_by_grp", lbsByLbGrp);
			}

		} else if ("y".equals(isLbwpByGrp) && CollectionUtils.isEmpty(allLbs)) {
			// 默认不是临时组
			mesWpContext.setString("is_tmp_grp", "n");
			// This branch runs only when grouping is on and no scanned code matched a label, so
			// the scanned codes are treated as group codes. mo_code must be present in the
			// context.
			checkHelper.checkParams(mesWpContext, new String[] { "mo_code" }, 3L);

			lbSql = "select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty,"
					+ " m.lbtype_code, m.lb_grp, m.tmp_lb_grp, m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type,"
					+ " m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code,"
					+ " m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty,"
					+ " m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
					+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times,"
					+ " m.is_sdcl, m.sd_cl_user, m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.created_date, m.next_wp_code"
					+ "\n from mes_mo_lb m"
					+ "\n where m.org_code =:org_code and m.lb_grp =:lb_grp";

			// For wp_type 7, 8 or 9, the MO and creation-date window are added. mo_code was
			// already bound into dataRow when the first query was built.
			if (mesWpContext.existsAndNotEmpty("wp_type") && //
					(mesWpContext.getInt("wp_type") == 8 || mesWpContext.getInt("wp_type") == 7 || mesWpContext.getInt("wp_type") == 9)) {

				lbSql = "select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.init_lb_qty,"
						+ " m.lbtype_code, m.lb_grp, m.tmp_lb_grp, m.mo_tpwp_id, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, m.wp_rs, m.ng_judge_type,"
						+ " m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, m.src_mo_code,"
						+ " m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty,"
						+ " m.wp_pt_qty, m.cur_wvalue, m.et_side, m.track_num, m.lbwp_id, m.bat_lbwp_id, m.rma_code,"
						+ " m.is_wp_cmp, m.is_chg_lb, m.chg_mo_code, m.chglb_user, m.is_print, m.print_user, m.print_times,"
						+ " m.is_sdcl, m.sd_cl_user, m.is_cpx_pack, m.pallet_code, m.rework_tp_code, m.org_lb_code, m.created_date, m.next_wp_code"
						+ "\n from mes_mo_lb m"
						+ "\n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_grp =:lb_grp"
						+ " and m.created_date between :before_date and :after_date";

				DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
				dataRow.setDate("before_date", moInfo.getDate("created_date"));
				dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			}

			Map<String, List<DataRowImpl>> lbsByLbGrp = new HashMap<>(16);
			List<String> lbGrps = curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());
			dataTable = new DataTable();
			// For each scanned group code, rows are sorted newest first and narrowed to the
			// context MO when any row matches. The group is keyed by the scanned code, and the
			// first row's lb_code is recorded as a current label.
			for (DataRow lbGrp : curLbDataTable.getRows()) {
				dataRow.setString("lb_grp", lbGrp.getString("lb_code"));
				DataTable grpDataTable = masterDaoHelper.select(lbSql, dataRow);
				if (grpDataTable.isEmpty()) {
					continue;
				}

				List<DataRowImpl> queryAll = grpDataTable.getRows();
				// comparing reversed 时间倒序
				if (queryAll.size() > 1) {
					queryAll = queryAll.stream()//
							.sorted(
									Comparator.comparing((DataRow row) -> row.getDate("created_date"), Comparator.reverseOrder())//
											.thenComparing((row) -> row.getString("global_id"), Comparator.reverseOrder())//
							)
							.collect(Collectors.toList());
				}

				// 优先取当前MO的条码
				List<DataRowImpl> lbGrpByMoList = queryAll.stream()//
						.filter(obj -> mesWpContext.getString("mo_code").equals(obj.getString("mo_code")))//
						.collect(Collectors.toList());
				if (lbGrpByMoList.size() > 0) {
					queryAll = lbGrpByMoList;
				}

				allLbs.addAll(queryAll);
				lbsByLbGrp.put(lbGrp.getString("lb_code"), queryAll);

				DataRowImpl curLb = new DataRowImpl();
				curLb.setString("lb_code", queryAll.get(0).getString("lb_code"));
				dataTable.add(curLb);
			}

			// The context is only updated when at least one group code matched.
			if (allLbs.size() > 0) {
				mesWpContext.setObject("cur_lbs", dataTable);
				mesWpContext.setObject("lbs_by_grp", lbsByLbGrp);
				mesWpContext.setObject("lbs_grp", lbGrps);
			}

		}

		// 获取条码的所有信息
		for (DataRowImpl row : dataTable.getRows()) {
			this.getLbMasData(row);
		}

		for (DataRowImpl allLb : allLbs) {
			this.getLbMasData(allLb);
		}

		return allLbs;

	}

    /**
     * 获取批次主档数据，精简字段
     */
    private void getLbMasData(DataRow lbInfo) {
        // If any of org_code, mo_code or lb_code is missing or empty, lbInfo is left untouched. A
        // missing master row leaves it untouched as well.
        if (!lbInfo.existsAndNotEmpty("org_code") || !lbInfo.existsAndNotEmpty("mo_code")
                || !lbInfo.existsAndNotEmpty("lb_code")) {
            return;
        }
        String sql = "select heat_code,heat_lotno,wp_flow_qty,wp_pass_qty,lb_is_out,"
                + "scrap_type,isrp_tpwp,wp_flow_stat,lb_stat"
                + " from mes_mo_lb_mas where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code ";
        DataRow row = masterDaoHelper.selectOne(sql, lbInfo);
        if (row != null) {
            lbInfo.addAll(row);
        }
    }

    /**
     * Returns the MO info of another board side in the same work plan. This needs is_wp_cmp "y",
     * is_tf_lb "n", a step that is not a retest, and phase_type 2. Returns null otherwise,
     * including when the lot already exists under every other-side MO.
     */
    private DataRow checkLbIdIsSmtMoFrontAndBack(DataRow moInfo, DataRow curLbDb) {
        if (("y".equals(curLbDb.getString("is_wp_cmp"))) && ("n".equals(curLbDb.getString("is_tf_lb")))) {
            String sql = "select is_retest from bs_mo_tpwp where org_code =:org_code" +
                    " and mo_code =:mo_code" +
                    " and mo_tpwp_id =:mo_tpwp_id";
            DataRow bsMoTpwpDataRow = masterDaoHelper.selectOne(sql, curLbDb);
            if (bsMoTpwpDataRow != null && "y".equals(bsMoTpwpDataRow.getString("is_retest"))) {
                return null;
            }
            if (moInfo.getInt("phase_type") == 2) {
                //查找同一工作计划下另一面的mo
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", moInfo.getString("org_code"));
                dataRow.setString("wplan_code", moInfo.getString("wplan_code"));
                dataRow.setString("mo_code", moInfo.getString("mo_code"));
                dataRow.setInt("bom_side", moInfo.getInt("bom_side"));
                sql = "select a.org_code, a.wplan_code, a.mo_code, a.mo_type, b.bom_side from bs_mo a" +
                        "\n left join bs_mo_smt b on a.org_code = b.org_code and a.mo_code = b.mo_code" +
                        "\n where a.org_code =:org_code and a.wplan_code =:wplan_code and a.mo_code <> :mo_code and b.bom_side not in (0,:bom_side)";
                DataTable bsMoDataTable = masterDaoHelper.select(sql, dataRow);
                if (bsMoDataTable.isNotEmpty()) {
                    for (DataRow otherBsMoDataRow : bsMoDataTable.getRows()) {
                        dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", moInfo.getString("org_code"));
                        dataRow.setString("mo_code", otherBsMoDataRow.getString("mo_code"));
                        dataRow.setString("lb_code", curLbDb.getString("lb_code"));
                        sql = "select global_id from mes_mo_lb" +
                                "\n where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
                        DataTable mesMoLbDataTable = masterDaoHelper.select(sql, dataRow);
                        if (mesMoLbDataTable.isEmpty()) { //未产生另外一个面的mo投产 为正面
                            moInfo = this.getMoInfo(otherBsMoDataRow.getString("org_code"), otherBsMoDataRow.getString("mo_code"));
                            return moInfo; //另外一面mo不为已投产的反面
                        }

                    }
                }

            }
        }
        return null;
    }

    /**
     * Loads the MO's structure rows and links each one to its step and predecessor step. It then
     * flags first, last and next-is-defect-handling on the steps. Throws mes.msg.0808 or
     * mes.msg.0892 when no first or last collection step is found.
     */
    public List<DataRowImpl> getTpstruList(String orgCode, String moCode, List<DataRowImpl> bsMoTpwps) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        String sql = " select b.* from bs_mo_tpstru b"
                + "\n where b.org_code =:org_code and b.mo_code =:mo_code";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        if (dataTable.isNotEmpty()) {
            for (DataRow bsMoTpstruDataRow : dataTable.getRows()) {
                // A step matches on both wp_code and tp_seq; when several match, the first one
                // wins.
                List<DataRow> curBsMoTpwpForms = bsMoTpwps.stream().
                        filter(b -> b.getString("wp_code").equals(bsMoTpstruDataRow.getString("wp_code"))
                                && b.getLong("tp_seq") == bsMoTpstruDataRow.getLong("tp_seq")).collect(Collectors.toList());
                if (curBsMoTpwpForms.size() > 0) {
                    bsMoTpstruDataRow.setObject("bs_mo_tpwp", curBsMoTpwpForms.get(0));
                }
                if (bsMoTpstruDataRow.existsAndNotEmpty("pre_wp_code")) {
                    List<DataRow> prevBsMoTpwpForms = bsMoTpwps.stream().
                            filter(b -> b.getString("wp_code").equals(bsMoTpstruDataRow.getString("pre_wp_code"))
                                    && b.getLong("tp_seq") == bsMoTpstruDataRow.getLong("pre_tp_seq")).collect(Collectors.toList());
                    if (prevBsMoTpwpForms.size() > 0) {
                        bsMoTpstruDataRow.setObject("prev_bs_mo_tpwp", prevBsMoTpwpForms.get(0));
                    }
                }
            }
        }
        // The first and last searches read bs_mo_tpwp and prev_bs_mo_tpwp, so the linking above
        // must come before them.
        List<DataRowImpl> moTpstrus = dataTable.getRows();
        //首采点
        List<DataRowImpl> firstWps = this.getFirstClctWp(moCode, moTpstrus, bsMoTpwps);
        if (firstWps == null || firstWps.size() < 1) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0808", new Object[]{moCode}));
        }
        List<String> firstWpList = new ArrayList<>(firstWps.size());
        for (DataRow firstWpDataRow : firstWps) {
            firstWpList.add(firstWpDataRow.getString("mo_tpwp_id"));
        }
        for (int i = 0; i < bsMoTpwps.size(); i++) {
            DataRow bsMoTpwpDataRow = bsMoTpwps.get(i);
            // Every step gets an explicit "y" or "n", so flags left by an earlier call are
            // overwritten.
            if (firstWpList.contains(bsMoTpwpDataRow.getString("mo_tpwp_id"))) {
                bsMoTpwpDataRow.setString("is_first_wp", "y");
            } else {
                bsMoTpwpDataRow.setString("is_first_wp", "n");
            }
        }
        //末采点
        List<DataRow> lastWps = this.getLastClctWp(moTpstrus, bsMoTpwps);
        if (lastWps == null || lastWps.size() < 1) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0892", new Object[]{moCode}));
        }
        List<String> lastWpList = new ArrayList<>(lastWps.size());
        for (DataRow lastWpDataRow : lastWps) {
            lastWpList.add(lastWpDataRow.getString("mo_tpwp_id"));
        }
        for (int i = 0; i < bsMoTpwps.size(); i++) {
            DataRow bsMoTpwpDataRow = bsMoTpwps.get(i);
            if (lastWpList.contains(bsMoTpwpDataRow.getString("mo_tpwp_id"))) {
                bsMoTpwpDataRow.setString("is_last_wp", "y");
            } else {
                bsMoTpwpDataRow.setString("is_last_wp", "n");
            }
        }
        //填充下道工序是否为不良处理工序
        for (DataRow bsMoTpwp : bsMoTpwps) {
            if ("y".equals(bsMoTpwp.getString("is_ngdeal_wp"))) continue;
            // A step is flagged when some row has it as predecessor on a fail edge (is_pre_pass
            // "n"), and the tp_seq of the first such row is kept. Defect-handling steps get no
            // flag set here.
            List<DataRow> bsMoTpstruForms = moTpstrus.stream().
                    filter(b -> b.existsAndNotEmpty("prev_bs_mo_tpwp") && b.getObject("prev_bs_mo_tpwp", DataRow.class).getString("mo_tpwp_id").equals(bsMoTpwp.getString("mo_tpwp_id"))
                            && "n".equals(b.getString("is_pre_pass"))).collect(Collectors.toList());
            bsMoTpwp.setString("nextwp_is_ngdeal_wp", "n");
            if (bsMoTpstruForms.size() > 0) {
                bsMoTpwp.setString("nextwp_is_ngdeal_wp", "y");
                bsMoTpwp.setLong("nextwp_is_ngdeal_wp_tpseq", bsMoTpstruForms.get(0).getLong("tp_seq"));
            }
        }
        return moTpstrus;
    }

    /**
     * 获取前面最近的有效采集工序（采集点、非随机、非不良处理工序）
     */
    public List<DataRowImpl> getPrevClctNotRndWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        // The counter i is passed by value, so it measures depth along the current path, not total
        // calls. Past depth 2 it fails with mes.msg.0842 once it exceeds the square of the
        // structure row count, which stops recursion when the structure links loop back. With 4
        // rows, the call that raises i to 17 throws.
        if (++i > 2) {
            if (i > tpstruList.size() * tpstruList.size()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
            }
        }
        List<DataRowImpl> prevWpList = this.getPrevWps(wpCode, isPass, tpstruList);
        List<DataRowImpl> prevClctNotRndWps = new ArrayList<>();
        if (prevWpList != null && prevWpList.size() > 0) {
            for (DataRowImpl prevWpDataRow : prevWpList) {
                if (prevWpDataRow.getString("is_clct_wp").equals("y")
                        && prevWpDataRow.getInt("is_rnd_wp_type") == 1
                        && "n".equals(prevWpDataRow.getString("is_ngdeal_wp"))) {
                    prevClctNotRndWps.add(prevWpDataRow);
                    // Returns at the first direct predecessor that qualifies. The list may already
                    // hold hits found by recursing through earlier predecessors, and callers read
                    // only element 0.
                    return prevClctNotRndWps;
                } else {
                    // A predecessor that does not qualify is searched further back, always along
                    // pass edges ("y"), whatever isPass was at the top level.
                    List<DataRowImpl> curPrevClctNotRndWps = this.getPrevClctNotRndWps(i, moCode, prevWpDataRow.getString("wp_code"), "y", tpstruList);
                    if (curPrevClctNotRndWps != null && curPrevClctNotRndWps.size() > 0) {
                        prevClctNotRndWps.addAll(curPrevClctNotRndWps);
                    }
                }
            }
        }
        return prevClctNotRndWps;
    }

    private List<DataRowImpl> getNextClctNotRndWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        // Same depth guard as getPrevClctNotRndWps: past depth 2, mes.msg.0842 is thrown once i
        // exceeds the row count squared.
        if (++i > 2) {
            if (i > tpstruList.size() * tpstruList.size()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
            }
        }
        List<DataRowImpl> nextWpList = this.getNextWps(wpCode, isPass, tpstruList);
        // Defect-handling steps are dropped before the loop, so the forward search never walks
        // through them. The backward search recurses through them and only refuses to return one.
        nextWpList = nextWpList.stream().filter(nextWp -> "n".equals(nextWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
        List<DataRowImpl> nextClctNotRndWps = new ArrayList<>();
        if (nextWpList != null && nextWpList.size() > 0) {
            for (DataRowImpl nextWp : nextWpList) {
                if (nextWp.getString("is_clct_wp").equals("y")
                        && nextWp.getInt("is_rnd_wp_type") == 1
                ) {
                    nextClctNotRndWps.add(nextWp);
                    return nextClctNotRndWps;
                } else {
                    List<DataRowImpl> curNextClctNotRndWps = this.getNextClctNotRndWps(i, moCode, nextWp.getString("wp_code"), "y", tpstruList);
                    if (curNextClctNotRndWps != null && curNextClctNotRndWps.size() > 0) {
                        nextClctNotRndWps.addAll(curNextClctNotRndWps);
                    }
                }
            }
        }
        return nextClctNotRndWps;
    }

    public void fillLbTrackWp(DataRow mesWpContext) {
        // mo_info, mo_tpwps and mo_tpstrus must be present.
        checkHelper.checkParams(mesWpContext, new String[]{"mo_info", "mo_tpwps", "mo_tpstrus"}, 3L);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRowImpl> tpstruList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus", List.class);
        List<DataRow> wpList = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
        String mesp0010 = bsPhasePrmService.getString(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0010", false);
        // Phase parameter mesp0010 names the tracking step by wp_code. When it is empty, or no
        // step has that code, no lb_track_wp_info is set.
        if (StringUtils.isNotEmpty(mesp0010)) {
            List<DataRow> bsMoTpwpForms = wpList.stream().filter(w -> w.getString("wp_code").equals(mesp0010)).collect(Collectors.toList());
            if (bsMoTpwpForms.size() > 0) {
                mesWpContext.setObject("lb_track_wp_info", bsMoTpwpForms.get(0));
            } else {
                return;
            }
            // The nearest non-random collection steps after and before the tracking step are
            // found; only the first of each is stored.
            List<DataRowImpl> nextClctNotRndWps = this.getNextClctNotRndWps(1, moInfo.getString("mo_code"), bsMoTpwpForms.get(0).getString("wp_code"), "y", tpstruList);
            if (nextClctNotRndWps != null && nextClctNotRndWps.size() > 0) {
                mesWpContext.setObject("next_lb_track_wp_info", nextClctNotRndWps.get(0));
            }
            List<DataRowImpl> prevClctNotRndWps = this.getPrevClctNotRndWps(1, moInfo.getString("mo_code"), bsMoTpwpForms.get(0).getString("wp_code"), "y", tpstruList);
            if (prevClctNotRndWps != null && prevClctNotRndWps.size() > 0) {
                mesWpContext.setObject("prev_lb_track_wp_info", prevClctNotRndWps.get(0));
            }
        }
    }

    public void fillSpareLbTrackWp(DataRow mesWpContext) {
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRowImpl> tpstruList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus", List.class);
        List<DataRow> wpList = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
        String mesp0010 = bsPhasePrmService.getString(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0010", false);

        // The spare tracking step named by mesp0079 is looked up only when mesp0010 is also set.
        // Here a whitespace-only value counts as unset.
        if (StringUtils.isNotBlank(mesp0010)) {
            String mesp0079 = bsPhasePrmService.getString(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0079", false);
            if (StringUtils.isNotBlank(mesp0079)) {
                List<DataRow> bsMoTpwpForms = wpList.stream().filter(w -> w.getString("wp_code").equals(mesp0079)).collect(Collectors.toList());
                if (bsMoTpwpForms.size() > 0) {
                    mesWpContext.setObject("spare_lbtrack_lb_info", bsMoTpwpForms.get(0));
                    List<DataRowImpl> prevClctNotRndWps = this.getPrevClctNotRndWps(1, moInfo.getString("mo_code"), bsMoTpwpForms.get(0).getString("wp_code"), "y", tpstruList);
                    if (prevClctNotRndWps != null && prevClctNotRndWps.size() > 0) {
                        mesWpContext.setObject("prev_spare_lbtrack_lb_info", prevClctNotRndWps.get(0));
                    }
                    List<DataRowImpl> nextClctNotRndWps = this.getNextClctNotRndWps(1, moInfo.getString("mo_code"), bsMoTpwpForms.get(0).getString("wp_code"), "y", tpstruList);
                    if (nextClctNotRndWps != null && nextClctNotRndWps.size() > 0) {
                        mesWpContext.setObject("next_spare_lbtrack_lb_info", nextClctNotRndWps.get(0));
                    }
                }
            }
        }
    }

    /**
     * 获取下道工序；未指定工序时获取首道工序
     */
    public List<DataRowImpl> getNextWps(String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        List<DataRowImpl> nextWpList = new ArrayList<>();
        // With a wpCode, each row whose pre_wp_code equals it contributes its own linked step. An
        // empty isPass matches both pass and fail edges.
        if (StringUtils.isNotEmpty(wpCode)) {
            List<DataRow> bsMoTpstrus = null;
            if (StringUtils.isEmpty(isPass)) {
                bsMoTpstrus = tpstruList.stream().filter(t -> wpCode.equals(t.getString("pre_wp_code"))).collect(Collectors.toList());
            } else {
                bsMoTpstrus = tpstruList.stream().filter(t -> wpCode.equals(t.getString("pre_wp_code")) && t.getString("is_pre_pass").equals(isPass)).collect(Collectors.toList());
            }
            if (bsMoTpstrus != null && bsMoTpstrus.size() > 0) {
                for (DataRow bsMoTpstruForm : bsMoTpstrus) {
                    nextWpList.add(bsMoTpstruForm.getObject("bs_mo_tpwp", DataRowImpl.class));
                }
            }
        } else {
            //如果节点数为1，则获取首道工步
            if (tpstruList.size() == 1) {
                // With a single row, its linked predecessor is the first step; without one, the
                // row's own step is.
                if (tpstruList.get(0).existsAndNotEmpty("prev_bs_mo_tpwp")) {
                    nextWpList.add(tpstruList.get(0).getObject("prev_bs_mo_tpwp", DataRowImpl.class));
                } else {
                    nextWpList.add(tpstruList.get(0).getObject("bs_mo_tpwp", DataRowImpl.class));
                }
            } else {
                List<DataRow> prevTpstrus = new ArrayList<>();
                if (StringUtils.isEmpty(isPass)) {
                    // Only rows whose linked predecessor is not a defect-handling step are
                    // candidates for the first step.
                    prevTpstrus = tpstruList.stream().filter(t -> t.existsAndNotEmpty("prev_bs_mo_tpwp")
                            && t.getObject("prev_bs_mo_tpwp", DataRow.class).getString("is_ngdeal_wp").equals("n")).collect(Collectors.toList());
                } else {
                    prevTpstrus = tpstruList.stream().filter(t -> t.existsAndNotEmpty("prev_bs_mo_tpwp")
                            && t.getObject("prev_bs_mo_tpwp", DataRow.class).getString("is_ngdeal_wp").equals("n")
                            && t.getString("is_pre_pass").equals(isPass)).collect(Collectors.toList());
                }
                // A candidate predecessor is the start when no candidate row has it as its own
                // wp_code. Example: rows B (after A) and C (after B) give predecessors A and B; no
                // row lists A as wp_code, so A is returned. Only the first start found is kept,
                // and matching ignores tp_seq.
                for (DataRow bsMoTpstruDataRow : prevTpstrus) {
                    DataRowImpl prevWp = bsMoTpstruDataRow.getObject("prev_bs_mo_tpwp", DataRowImpl.class);
                    List<DataRow> bsMoTpstrus = null;
                    if (StringUtils.isEmpty(isPass)) {
                        bsMoTpstrus = prevTpstrus.stream().filter(t -> t.getString("wp_code").equals(prevWp.getString("wp_code"))).collect(Collectors.toList());
                    } else {
                        bsMoTpstrus = prevTpstrus.stream().filter(t -> t.getString("wp_code").equals(prevWp.getString("wp_code"))
                                && t.getString("is_pre_pass").equals(isPass)).collect(Collectors.toList());
                    }
                    if (bsMoTpstrus == null || bsMoTpstrus.size() < 1) {
                        nextWpList.add(prevWp);
                        break;
                    }
                }
            }

        }
        return nextWpList;
    }

    public List<DataRowImpl> getPrevWps(String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        List<DataRowImpl> prevWpList = new ArrayList<>();
        if (StringUtils.isNotEmpty(wpCode)) {
            // Only rows with a linked predecessor and the same is_pre_pass as isPass count. An
            // empty wpCode returns an empty list rather than a first step.
            List<DataRow> bsMoTpstruList = tpstruList.stream().filter(t -> t.existsAndNotEmpty("prev_bs_mo_tpwp")
                    && t.getString("wp_code").equals(wpCode) && t.getString("is_pre_pass").equals(isPass)).collect(Collectors.toList());
            if (bsMoTpstruList.size() > 0) {
                for (DataRow bsMoTpstruDataRow : bsMoTpstruList) {
                    prevWpList.add(bsMoTpstruDataRow.getObject("prev_bs_mo_tpwp", DataRowImpl.class));
                }
            }
        }
        return prevWpList;
    }

    public List<DataRowImpl> getFirstClctWp(String moCode, List<DataRowImpl> tpstruList, List<DataRowImpl> tpwpList) {
        // An empty structure makes every step a first collection step.
        if (tpstruList.size() == 0) {
            return tpwpList;
        } else {
            //只有一道有效采集工序时直接返回
            List<DataRowImpl> passBsMoTpwpList = tpwpList.stream()
                    .filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_clct_wp")) && "n".equals(bsMoTpwp.getString("is_ngdeal_wp")))
                    .collect(Collectors.toList());
            // Exactly one collection step that is not defect handling is taken as first without
            // walking the structure.
            if (passBsMoTpwpList.size() == 1) {
                return passBsMoTpwpList;
            } else {
                List<DataRowImpl> nextWpList = this.getNextClctWp(0, moCode, null, "y", tpstruList);
                nextWpList = nextWpList.stream().filter(nextWp -> "n".equals(nextWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
                if (nextWpList != null && nextWpList.size() > 0) {
                    DataRowImpl firstWp = nextWpList.get(0);
                    // Steps sharing par_wp_grp with the first step are appended after it, so the
                    // whole group counts as first collection steps.
                    if (firstWp.existsAndNotEmpty("par_wp_grp")) {
                        String parWpGrp = firstWp.getString("par_wp_grp");
                        String moTpwpId = firstWp.getString("mo_tpwp_id");
                        List<DataRowImpl> parWpGrpList = tpwpList.stream()
                                .filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp")
                                        && parWpGrp.equals(bsMoTpwp.getString("par_wp_grp"))
                                        && !bsMoTpwp.getString("mo_tpwp_id").equals(moTpwpId))
                                .collect(Collectors.toList());
                        if (parWpGrpList.size() > 0) {
                            nextWpList.addAll(parWpGrpList);
                        }
                    }
                    //如果是随机件，则取后面最近的非随机采集点
                    if (firstWp.getInt("is_rnd_wp_type") == 2) {
                        // The counter starts at 0 here, so the depth check begins one level later
                        // than when called from fillLbTrackWp.
                        List<DataRowImpl> prevClctNotRndWps = this.getNextClctNotRndWps(0, firstWp.getString("mo_code"), firstWp.getString("wp_code"), "y", tpstruList);
                        // If no non-random step follows, the method returns null, which
                        // getTpstruList turns into mes.msg.0808.
                        if (prevClctNotRndWps != null && prevClctNotRndWps.size() > 0) {
                            firstWp = prevClctNotRndWps.get(0);
                            nextWpList.add(firstWp);
                            if (firstWp.existsAndNotEmpty("par_wp_grp")) {
                                String parWpGrp = firstWp.getString("par_wp_grp");
                                String moTpwpId = firstWp.getString("mo_tpwp_id");
                                List<DataRowImpl> parWpGrpList = tpwpList.stream()
                                        .filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp")
                                                && parWpGrp.equals(bsMoTpwp.getString("par_wp_grp"))
                                                && !bsMoTpwp.getString("mo_tpwp_id").equals(moTpwpId))
                                        .collect(Collectors.toList());
                                if (parWpGrpList.size() > 0) {
                                    nextWpList.addAll(parWpGrpList);
                                }
                            }
                        } else {
                            //找不到非随机采集点则返回空
                            return null;
                        }

                    }
                }
                return nextWpList;
            }
        }
    }

    /**
     * 获取最后扫码工序
     * @param tpstruList
     * @param tpwpList
     * @return
     */
    public List<DataRow> getLastClctWp(List<DataRowImpl> tpstruList, List<DataRowImpl> tpwpList) {
        List<DataRow> nextWpList = new ArrayList<>();
        // 没有工艺路线
        if (tpstruList.size() == 0) {
            // Without a route structure the first work point is used, so tpwpList must then hold
            // at least one row.
            nextWpList.add(tpwpList.get(0));
        } else if (tpstruList.size() == 1) {
            DataRow tpstruDataRow = tpstruList.get(0);
            DataRow bsMoTpwpDataRow = tpstruDataRow.getObject("bs_mo_tpwp", DataRow.class);
            DataRow prevBsMoTpwpDataRow = tpstruDataRow.getObject("prev_bs_mo_tpwp", DataRow.class);

            // A single structure row yields its own work point if it is collected. Otherwise it
            // yields its previous work point if that one is collected, and otherwise the list
            // stays empty.
            if (bsMoTpwpDataRow.getString("is_clct_wp").equals("y")) {
                nextWpList.add(bsMoTpwpDataRow);
            } else {
                if (prevBsMoTpwpDataRow.getString("is_clct_wp").equals("y")) {
                    nextWpList.add(prevBsMoTpwpDataRow);
                }
            }
        } else {
            // With several structure rows, NG-deal work points are dropped first. The end of the
            // route is the first kept row whose wp_code no other kept row names as pre_wp_code.
            // Rows without pre_wp_code never count as successors.
            List<DataRow> curTpstrus = tpstruList.stream().filter(t->(t.getObject("bs_mo_tpwp",DataRow.class)).getString("is_ngdeal_wp").equals("n")).collect(Collectors.toList());
            for (DataRow bsMoTpstruDataRow : curTpstrus) {
                List<DataRow> bsMoTpstruForms = curTpstrus.stream()
                        .filter(t -> t.existsAndNotEmpty("pre_wp_code") && t.getString("pre_wp_code").equals(bsMoTpstruDataRow.getString("wp_code")))
                        .collect(Collectors.toList());
                if (bsMoTpstruForms == null || bsMoTpstruForms.size() < 1) {
                    nextWpList.add(bsMoTpstruDataRow.getObject("bs_mo_tpwp", DataRow.class));
                    break;
                }
            }
        }

        /** 分板工序组的处理 */
        if (nextWpList != null && nextWpList.size() > 0) {
            // Only the first entry drives the group handling and the backward walk below.
            DataRow lastWp = nextWpList.get(0);
            if (lastWp.existsAndNotEmpty("par_wp_grp")) {
                String parWpGrp = lastWp.getString("par_wp_grp");
                String wpCode = lastWp.getString("wp_code");
                // Other members of the same par_wp_grp, except rows with the candidate's own
                // wp_code, are appended after it.
                List<DataRowImpl> parWpGrpList = tpwpList.stream()
                        .filter(bsMoTpwp -> (bsMoTpwp.existsAndNotEmpty("par_wp_grp")
                                && parWpGrp.equals(bsMoTpwp.getString("par_wp_grp")))
                                && !bsMoTpwp.getString("wp_code").equals(wpCode))
                        .collect(Collectors.toList());
                if (parWpGrpList.size() > 0) {
                    nextWpList.addAll(parWpGrpList);
                }
            }

            /** 不扫码工序的处理 反推获取最后扫码工序 **/
            if (lastWp.getString("is_clct_wp").equals("n") || lastWp.getInt("is_rnd_wp_type") == 2) {
                /** 支持跳站站过账的工序也不扫码 已反推到其上一站需要扫码的工序 **/
                List<DataRowImpl> prevClctNotRndWps = getPrevClctNotRndWps(0,
                        lastWp.getString("mo_code"),
                        lastWp.getString("wp_code"),
                        "y",
                        tpstruList);
                // When no earlier collected work point exists, null is returned rather than an
                // empty list, so callers must check for null as well as empty.
                if (prevClctNotRndWps == null || prevClctNotRndWps.size() <= 0) {
                    return null;
                }

                // The first row found replaces lastWp, but the rows already in nextWpList stay
                // where they are. Index 0 therefore still holds the work point that needs no scan,
                // and the scanned one is appended after its group siblings.
                lastWp = prevClctNotRndWps.get(0);
                /** 分板工序组的处理 */
                if (lastWp.existsAndNotEmpty("par_wp_grp")) {
                    String parWpGrp = lastWp.getString("par_wp_grp");
                    String moTpwpId = lastWp.getString("mo_tpwp_id");
                    // Siblings here are excluded by mo_tpwp_id rather than wp_code, so a sibling
                    // that shares the wp_code but has another id is still added.
                    List<DataRowImpl> parWpGrpList = tpwpList.stream()
                            .filter(bsMoTpwp -> (bsMoTpwp.existsAndNotEmpty("par_wp_grp")
                                    && parWpGrp.equals(bsMoTpwp.getString("par_wp_grp")))
                                    && !bsMoTpwp.getString("mo_tpwp_id").equals(moTpwpId))
                            .collect(Collectors.toList());
                    if (parWpGrpList.size() > 0) {
                        nextWpList.addAll(parWpGrpList);
                    }
                }
                nextWpList.add(lastWp);
            }
        }

        return nextWpList;
    }

    /**
     * 获取下一需要扫码的工序
     * @param i
     * @param moCode
     * @param wpCode
     * @param isPass
     * @param tpstruList
     * @return
     */
    public List<DataRowImpl> getNextClctWp(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        // i counts nesting depth, not total calls, and is a local copy, so sibling branches at one
        // level share the same depth. From the third level on, a depth above the square of the
        // structure row count is taken as a cyclic route and throws mes.msg.0842. With 3 rows the
        // limit is 9, so the tenth level throws.
        i++;
        // 递归层数过多时视为工艺路线成环
        if (i > 2) {
            if (i > tpstruList.size() * tpstruList.size()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[] { moCode }));
            }
        }

        List<DataRowImpl> nextWps = getNextWps(wpCode, isPass, tpstruList);
        List<DataRowImpl> nextClctWps = new ArrayList<>();
        if (nextWps != null && nextWps.size() > 0) {
            for (DataRowImpl nextWp : nextWps) {
                if (nextWp.getString("is_clct_wp").equals("y")) { // 遇到是扫码工序 直接跳出递归 返回扫码工序
                    nextClctWps.add(nextWp);
                } else { // 如果工序不需要扫码 继续递归查找 下一工序
                    // The recursion always passes "y" as isPass, whatever the caller passed.
                    // Branches that meet at the same collected work point add it once per branch,
                    // and duplicates are not removed.
                    List<DataRowImpl> curNextClctWps = getNextClctWp(i, moCode, nextWp.getString("wp_code"), "y", tpstruList);
                    if (curNextClctWps != null && curNextClctWps.size() > 0) {
                        nextClctWps.addAll(curNextClctWps);
                    }
                }
            }
        }
        return nextClctWps;
    }

    /**
     * 获取上一不需要扫码的工序
     * @param i
     * @param moCode
     * @param wpCode
     * @param isPass
     * @param tpstruList
     * @return
     */
    public List<DataRowImpl> getPrevNotClctWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        i++;
        if (i > 2) {
            if (i > tpstruList.size() * tpstruList.size()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[] { moCode }));
            }
        }
        List<DataRowImpl> prevWpList = getPrevWps(wpCode, isPass, tpstruList);
        List<DataRowImpl> prevNotClctWps = new ArrayList<>();
        if (prevWpList != null && prevWpList.size() > 0) {
            for (DataRowImpl prevWp : prevWpList) {
                if (prevWp.getString("is_clct_wp").equals("n")) {
                    prevNotClctWps.add(prevWp);
                    // Only work points that need no scan are added and walked further. A collected
                    // predecessor ends that branch and is not included. Each row comes before its
                    // own predecessors in the result.
                    List<DataRowImpl> curPrevNotClctWps = getPrevNotClctWps(i, moCode, prevWp.getString("wp_code"), "y", tpstruList);
                    if (curPrevNotClctWps != null && curPrevNotClctWps.size() > 0) {
                        prevNotClctWps.addAll(curPrevNotClctWps);
                    }
                }
            }
        }
        return prevNotClctWps;
    }

    /**
     * 获取上一需要扫码的工序
     * @param i
     * @param moCode
     * @param wpCode
     * @param isPass
     * @param tpstruList
     * @return
     */
    public List<DataRowImpl> getPrevClctWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        i++;
        if (i > 2) {
            if (i > tpstruList.size() * tpstruList.size()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[] { moCode }));
            }
        }
        List<DataRowImpl> prevWpList = getPrevWps(wpCode, isPass, tpstruList);
        List<DataRowImpl> prevClctWps = new ArrayList<>();
        if (prevWpList != null && prevWpList.size() > 0) {
            for (DataRowImpl prevWp : prevWpList) {
                if (prevWp.getString("is_clct_wp").equals("y") && prevWp.getString("is_ngdeal_wp").equals("n")) {
                    prevClctWps.add(prevWp);
                    // A collected predecessor is followed by the uncollected work points before
                    // it, found through getPrevNotClctWps. Collected work points further back are
                    // not reached, so each collected row is followed only by its own uncollected
                    // predecessors.
                    List<DataRowImpl> curPrevClctWps = getPrevNotClctWps(i, moCode, prevWp.getString("wp_code"), "y", tpstruList);
                    if (curPrevClctWps != null && curPrevClctWps.size() > 0) {
                        prevClctWps.addAll(curPrevClctWps);
                    }
                }
            }
        }
        return prevClctWps;
    }

    /**
     * 获取下一不需要扫码的工序
     * @param i
     * @param moCode
     * @param wpCode
     * @param isPass
     * @param tpstruList
     * @return
     */
    public List<DataRowImpl> getNextNotClctWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        i++;
        if (i > 2) {
            if (i > tpstruList.size() * tpstruList.size()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[] { moCode }));
            }
        }

        List<DataRowImpl> nextWps = getNextWps(wpCode, isPass, tpstruList);
        // NG-deal successors are removed first, and rows whose is_ngdeal_wp is null are removed
        // too. getNextWps must return a non-null list here, because the stream runs before the
        // null check below.
        nextWps = nextWps.stream().filter(nextWp -> "n".equals(nextWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
        List<DataRowImpl> nextNotClctWps = new ArrayList<>();
        if (nextWps != null && nextWps.size() > 0) {
            for (DataRowImpl nextWp : nextWps) {
                if (nextWp.getString("is_clct_wp").equals("n")) {
                    nextNotClctWps.add(nextWp);
                    // 继续递归查找下一站 到找到需要扫码的站 退出递归
                    List<DataRowImpl> curNextNotClctWps = getNextNotClctWps(i, moCode, nextWp.getString("wp_code"), "y", tpstruList);
                    if (curNextNotClctWps != null && curNextNotClctWps.size() > 0) {
                        nextNotClctWps.addAll(curNextNotClctWps);
                    }
                }
            }
        }
        return nextNotClctWps;
    }

    /**
     * 根据工单号 获取当前工单对应的工序
     * @param orgCode
     * @param moCode
     * @return
     */
    public List<DataRowImpl> getWpList(String orgCode, String moCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        String sql = "select b.global_id,b.mo_tpwp_id,b.org_code,b.mo_code,b.tp_code,b.tp_seq,\n" +
                " b.wp_code,b.seq,b.is_clct_wp,b.is_ngdeal_wp,b.is_bat_exec,b.is_rex_bat,\n" +
                " b.is_tf_lb,b.is_bat_qc,b.cl_lev_type,b.lbwp_dpart_type,b.is_retest,\n" +
                " b.is_rnd_wp_type,b.rnd_wp_type,b.rnd_wp_nu,b.rnd_wp_de,b.rnd_ctl_type,\n" +
                " b.is_auto_rp,b.bat_qc_rnd_type,b.wrule_code,b.rework_tp_code,b.par_wp_grp,\n" +
                " b.par_wp_grp_type,b.lbcre_type,b.new_lbtype_code,b.lb_stdqty,b.lbrule_code,\n" +
                " b.olbrule_code,b.label_temp_code,b.is_pspl_fst,b.remark,b.created_by,\n" +
                " b.created_date,b.updated_by,b.updated_date,b.wp_work_type,b.is_auto_scrap,\n" +
                " b.rp_scrap_times,b.data_trans_type,b.smt_subqty_type,b.lbwp_dpart_dtsrc\n" +
                " , w.wp_name, bwl.after_wp_code, bwl.lb_min_dpart,\n" +
                " bwl.lb_max_dpart, bw.lbwp_max_dpart, bw.lbwp_min_dpart, fst.pspl_fst_pqty,\n" +
                " fst.pspl_fst_rate, fst.pspl_fst_times \n" +
                " from bs_mo_tpwp b\n" +
                "  left join bs_wp w on w.org_code = b.org_code and w.wp_code = b.wp_code\n" +
                "  left join bs_mo m on m.org_code = b.org_code and m.mo_code = b.mo_code\n" +
                "  left join bs_mo_fst fst on fst.org_code = b.org_code and fst.mo_code = b.mo_code and fst.ref_code = b.mo_tpwp_id\n" +
                "  left join bs_wpparm bw on m.org_code = bw.org_code and m.prod_code = bw.prod_code and bw.tp_code = b.tp_code and bw.wp_code = b.wp_code\n" +
                "  left join bs_wpparm_lbtime bwl on bw.prod_wpparm_code = bwl.prod_wpparm_code\n" +
                " where b.org_code =:org_code and b.mo_code =:mo_code order by b.seq asc, w.wp_code asc";
        // If several bs_wpparm_lbtime rows match one work point, the left joins return that work
        // point once per match. Rows come back ordered by seq, then wp_code.
        DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
        return dataTable.getRows();
    }

    /**
     * 根据工单信息 获取当前工单对应的工序
     * @param moInfo
     * @return
     */
    public List<DataRowImpl> getWpList(DataRow moInfo) {
        // moInfo must carry org_code and mo_code for this query, and tp_code, prod_code and
        // created_date for the steps below.
        String sql = "select b.global_id, b.mo_tpwp_id, b.org_code, b.mo_code, b.tp_code, b.tp_seq, b.wp_code, b.seq, b.is_clct_wp, b.is_ngdeal_wp, b.is_bat_exec, b.is_rex_bat, b.is_tf_lb, b.is_bat_qc, b.cl_lev_type, b.lbwp_dpart_type, b.is_retest, b.is_rnd_wp_type, b.rnd_wp_type, b.rnd_wp_nu, b.rnd_wp_de, b.rnd_ctl_type, b.is_auto_rp, b.bat_qc_rnd_type, b.wrule_code, b.rework_tp_code, b.par_wp_grp, b.par_wp_grp_type, b.lbcre_type, b.new_lbtype_code, b.lb_stdqty, b.lbrule_code, b.olbrule_code, b.label_temp_code, b.is_pspl_fst, b.remark, b.wp_work_type, b.is_auto_scrap, b.rp_scrap_times, b.data_trans_type, b.smt_subqty_type, b.lbwp_dpart_dtsrc, b.lbwp_max_dpart, b.lbwp_min_dpart\n" +
                " from bs_mo_tpwp b\n" +
                " where b.org_code =:org_code and b.mo_code =:mo_code order by b.seq asc, b.wp_code asc";
        DataTable dataTable = masterDaoHelper.select(sql, moInfo);
        if (dataTable.isNotEmpty()) {
            List<String> wpCodeList = dataTable.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", moInfo.getString("org_code"));
            dataRow.setObject("wp_code", wpCodeList);

            sql = "select org_code, wp_code, wp_name, ctn_ng_qty from bs_wp where org_code =:org_code and wp_code in (:wp_code)";
            DataTable bsWpDataTable = masterDaoHelper.select(sql, dataRow);
            if (bsWpDataTable.isNotEmpty()) {
                for (DataRow bsMoTpwp : dataTable.getRows()) {
                    for (DataRow bsWp : bsWpDataTable.getRows()) {
                        // The name and ctn_ng_qty are copied by matching wp_code. A work point
                        // missing from bs_wp gets neither field.
                        if (bsMoTpwp.getString("wp_code").equals(bsWp.getString("wp_code"))) {
                            bsMoTpwp.setString("wp_name", bsWp.getString("wp_name"));
                            bsMoTpwp.setNumeric("ctn_ng_qty", bsWp.getNumeric("ctn_ng_qty"));
                            break;
                        }
                    }
                }
            }

            // Only rows with lbwp_dpart_type 1 take part. dataRow is reused, so its wp_code
            // parameter is narrowed to these rows.
            List<DataRowImpl> temp = dataTable.stream().filter(bsMoTpwp -> bsMoTpwp.getInt("lbwp_dpart_type") == 1).collect(Collectors.toList());
            if (temp.size() > 0) {
                wpCodeList = temp.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
                dataRow.setString("tp_code", moInfo.getString("tp_code"));
                dataRow.setString("prod_code", moInfo.getString("prod_code"));
                dataRow.setObject("wp_code", wpCodeList);
                sql = "select org_code, wp_code, lbwp_max_dpart, lbwp_min_dpart from bs_wpparm where org_code =:org_code and prod_code =:prod_code and tp_code =:tp_code and wp_code in (:wp_code)";
                DataTable bsWpparamDataTable = masterDaoHelper.select(sql,dataRow);
                if (bsWpparamDataTable.isNotEmpty()) {
                    for (DataRow bsMoTpwp : temp) {
                        // Rows with an lbwp_dpart_dtsrc other than 0 keep their own bs_mo_tpwp
                        // limits. Rows with 0 take the product's bs_wpparm limits, or null when no
                        // parameter row matches.
                        if (bsMoTpwp.getInt("lbwp_dpart_dtsrc") != 0) continue;
                        boolean find = false;
                        for (DataRow bsWpparam : bsWpparamDataTable.getRows()) {
                            if (bsMoTpwp.getString("wp_code").equals(bsWpparam.getString("wp_code"))) {
                                bsMoTpwp.setNumeric("lbwp_max_dpart", bsWpparam.getNumeric("lbwp_max_dpart"));
                                bsMoTpwp.setNumeric("lbwp_min_dpart", bsWpparam.getNumeric("lbwp_min_dpart"));
                                find = true;
                                break;
                            }
                        }
                        if (!find) {
                            bsMoTpwp.setNumeric("lbwp_max_dpart", null);
                            bsMoTpwp.setNumeric("lbwp_min_dpart", null);
                        }
                    }
                } else {
                    for (DataRow bsMoTpwp : temp) {
                        if (bsMoTpwp.getInt("lbwp_dpart_dtsrc") == 0) {
                            bsMoTpwp.setNumeric("lbwp_max_dpart", null);
                            bsMoTpwp.setNumeric("lbwp_min_dpart", null);
                        }
                    }
                }
            }
        }
        // This runs even when no work point is found. before_date is the order's created_date, and
        // after_date is server time plus one day, so a call at 10:00 gives 10:00 the next day.
        for (DataRow wpInfo : dataTable.getRows()) {
            wpInfo.setDate("before_date", moInfo.getDate("created_date"));
            wpInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        }
        return dataTable.getRows();
    }

    /**
     * 总成生产进度查询
     * @param moInfo
     * @param wpInfo
     * @param wuCode
     * @return
     */
    public DataRow getWpProg(DataRow moInfo, DataRow wpInfo, String wuCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        DataRow bsMoProgWpDataRow = null;

        if (moInfo.getInt("cal_res_type") == 2) {
            // A blank work unit is queried as "-".
            dataRow.setString("wu_code", StringUtils.isBlank(wuCode) ? "-" : wuCode);
            // 按机台取当前工序 seq 最大的进度记录
            String sql = "select bmpw.org_code, bmpw.mo_code, bmpw.seq, bmpw.mo_tpwp_id, bmpw.wu_code, bmpw.wp_ld_stat, bmpw.wp_mtld_stat, bmpw.wp_pstld_stat, bmpw.wp_stat, bmpw.is_cancel, bmpw.std_cy, bmpw.wp_tbdate, bmpw.wp_tedate, bmpw.wp_tqty, bmpw.wp_psqty, bmpw.wp_fpsqty, bmpw.wp_ngqty, bmpw.wp_ngqty_seq, bmpw.wp_scqty, bmpw.wp_rwqty, bmpw.wp_mjqty, bmpw.wp_flqty, bmpw.wp_clqty, bmpw.tb_date, bmpw.tb_user, bmpw.tf_date, bmpw.tf_user, bmpw.tf_code, bmpw.pspl_fst_rs, bmsw.p_qty\n" +
                    " from bs_mo_prog_wp bmpw\n" +
                    " left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id and bmpw.wu_code = bmsw.wu_code\n" +
                    " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.wu_code =:wu_code and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1\n" +
                    " where bmpw1.org_code =:org_code and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.wu_code =:wu_code)";
            // NG-deal work points skip the schedule join, and their p_qty is taken from moInfo
            // below. Other work points get p_qty from the schedule row of the same unit, or null
            // when there is none.
            if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                sql = "select bmpw.org_code, bmpw.mo_code, bmpw.seq, bmpw.mo_tpwp_id, bmpw.wu_code, bmpw.wp_ld_stat, bmpw.wp_mtld_stat, bmpw.wp_pstld_stat, bmpw.wp_stat, bmpw.is_cancel, bmpw.std_cy, bmpw.wp_tbdate, bmpw.wp_tedate, bmpw.wp_tqty, bmpw.wp_psqty, bmpw.wp_fpsqty, bmpw.wp_ngqty, bmpw.wp_ngqty_seq, bmpw.wp_scqty, bmpw.wp_rwqty, bmpw.wp_mjqty, bmpw.wp_flqty, bmpw.wp_clqty, bmpw.tb_date, bmpw.tb_user, bmpw.tf_date, bmpw.tf_user, bmpw.tf_code, bmpw.pspl_fst_rs\n" +
                        " from bs_mo_prog_wp bmpw\n" +
                        " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.wu_code =:wu_code and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1\n" +
                        " where bmpw1.org_code =:org_code and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.wu_code =:wu_code)";
            }

            bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if ("y".equals(wpInfo.getString("is_ngdeal_wp")) && null != bsMoProgWpDataRow) {
                bsMoProgWpDataRow.setNumeric("p_qty", moInfo.getNumeric("p_qty"));
            }

        } else if (moInfo.getInt("cal_res_type") == 1) {
            // Both the given unit and "-" are searched, and "-" is never added twice. A capacity
            // of 2 covers the most entries this list can hold.
            List<String> wuList = new ArrayList<>(2);
            if (StringUtils.isBlank(wuCode)) {
                wuList.add("-");
            } else {
                wuList.add(wuCode);
                if (!"-".equals(wuCode)) {
                    wuList.add("-");
                }
            }
            dataRow.setObject("wu_code", wuList);
            // 当前机台和"-"机台中取当前工序 seq 最大的进度记录
            String sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat, wp_mtld_stat, wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate, wp_tedate, wp_tqty, wp_psqty, wp_fpsqty, wp_ngqty, wp_ngqty_seq, wp_scqty, wp_rwqty, wp_mjqty, wp_flqty, wp_clqty, tb_date, tb_user, tf_date, tf_user, tf_code, pspl_fst_rs\n" +
                    " from \n" +
                    "bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and seq = (select max(bmpw.seq) from bs_mo_prog_wp bmpw where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and wu_code in (:wu_code))";
            // The highest seq is taken across the listed units, and the outer select then matches
            // that seq without a unit filter. p_qty is overwritten from moInfo.
            bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if (null != bsMoProgWpDataRow) {
                bsMoProgWpDataRow.setNumeric("p_qty", moInfo.getNumeric("p_qty"));
            }
        }

        // This is set even when no record was found or cal_res_type is neither 1 nor 2. In that
        // case any earlier bs_mo_prog_wp value on wpInfo is replaced with null.
        wpInfo.setObject("bs_mo_prog_wp", bsMoProgWpDataRow);

        return bsMoProgWpDataRow;
    }

	public void lbAcrossMoWp(DataRow mesWpContext) {
		DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
		DataRow scanLbInfo = mesWpContext.getObject("lb_info", DataRow.class);
		List<DataRowImpl> moTpwps = (List<DataRowImpl>) mesWpContext.getObject("mo_tpwps", List.class);
		Integer mesP0109 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0109", false);
		// The side check applies only when phase_type is 2, parameter mesp0109 is 1, the MO has a
		// wplan_code, and the scanned label's type equals the MO's init_lbtype_code.
		if(moInfo.getInt("phase_type") == 2 && mesP0109 == 1 && moInfo.existsAndNotEmpty("wplan_code") && scanLbInfo.getString("lbtype_code").equals(moInfo.getString("init_lbtype_code"))){//判断掺入面别
			DataRow bsWplanDataRow = DataRowImpl.create();
			bsWplanDataRow.setString("model_code", "bs_wplan");
			bsWplanDataRow.setString("org_code", moInfo.getString("org_code"));
			bsWplanDataRow.setString("wplan_code", moInfo.getString("wplan_code"));
			bsWplanDataRow.setLong("check_type", 1L);
			bsWplanDataRow = checkHelper.checkData(bsWplanDataRow);
			Integer firstBomSide = bsWplanDataRow.getInt("first_bom_side");
			if(0 != firstBomSide) {
				Integer bomSide = moInfo.getInt("bom_side");
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", moInfo.getString("org_code"));
				dataRow.setString("wplan_code", moInfo.getString("wplan_code"));
				dataRow.setString("mo_code", moInfo.getString("mo_code"));
				dataRow.setInt("bom_side", bomSide);
				// An MO with no bs_mo_smt row never matches, since a null bom_side fails the NOT
				// IN test; side 0 and the current side are both excluded.
				String otherMoSql = "select a.org_code, a.mo_code, a.created_date\n" +
						" from bs_mo a\n" +
						" left join bs_mo_smt b on a.org_code = b.org_code and a.mo_code = b.mo_code\n" +
						" where a.org_code =:org_code and a.wplan_code =:wplan_code and a.mo_code <>:mo_code and b.bom_side not in (0,:bom_side)";
				Boolean returnError = false;
				// 首面是T且次面是B或者首面是B且次面是T
				boolean pass = (1 == firstBomSide && bomSide == 2) || (2 == firstBomSide && bomSide == 1);
				if(pass) {
					DataRow otherMo = masterDaoHelper.selectOne(otherMoSql, dataRow);
					if(null != otherMo) {
						DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
						String lbSql = "select m.is_wp_cmp from mes_mo_lb m\n" +
								" where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code =:lb_code and created_date between :before_date and :after_date";
						dataRow.setString("lb_code", lbInfo.getString("lb_code"));
						dataRow.setString("mo_code", otherMo.getString("mo_code"));
						dataRow.setDate("before_date", otherMo.getDate("created_date"));
						dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
						DataRow mesMoLbDataRow = masterDaoHelper.selectOne(lbSql, dataRow);
						if(null == mesMoLbDataRow || "n".equals(mesMoLbDataRow.getString("is_wp_cmp"))) {
							returnError = true;
						}
					} else {
						// With no MO on another side under the same work plan, the scan is refused
						// with mes.msg.0809.
						returnError = true;
					}
				}
				if(returnError) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0809",
							new Object[]{moInfo.getString("wplan_code")}));
				}
			}
		}
		DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
		List<DataRow> acrossLbSource = new ArrayList<>();
		for(DataRow lbInfo : curLbDataTable.getRows()) {
			// A label already moved to chg_mo_code must not be unfinished there; if no row is
			// found there, the scan passes.
			if(moInfo.getInt("phase_type") == 2 && "y".equals(lbInfo.getString("is_chg_lb"))) {
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", lbInfo.getString("org_code"));
				dataRow.setString("mo_code", lbInfo.getString("chg_mo_code"));
				dataRow.setString("lb_code", lbInfo.getString("lb_code"));
				String sql = "select is_wp_cmp from mes_mo_lb\n" +
						" where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
				DataRow otherLbDataRow = masterDaoHelper.selectOne(sql, dataRow);
				if(null != otherLbDataRow && "n".equals(otherLbDataRow.getString("is_wp_cmp"))) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0810",
							new Object[]{lbInfo.getString("lb_code"), lbInfo.getString("chg_mo_code")}));
				}
			}
			// Labels already on this MO skip all crossing checks and are not rebased.
			if(lbInfo.getString("mo_code").equals(moInfo.getString("mo_code"))) {
				continue;
			}
			// Crossing requires a target label type, since fillLbAcrossInfo copies
			// init_lbtype_code onto the label.
			if(moInfo.existsAndIsEmpty("init_lbtype_code")) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.1173", new Object[]{moInfo.getString("mo_code")}));
			}
			// An unfinished label may cross only when ng_judge_type is 3.
			if ("n".equals(lbInfo.getString("is_wp_cmp")) && lbInfo.getInt("ng_judge_type") != 3) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0811",
						new Object[]{lbInfo.getString("lb_code"), lbInfo.getString("mo_code")}));
			}
			boolean lbAcross = false;
			if(moInfo.getInt("phase_type") == 2) {
				if(mesP0109 == 1) {
					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("org_code", lbInfo.getString("org_code"));
					dataRow.setString("mo_code", lbInfo.getString("mo_code"));
					DataRow oldMoInfoDataRow = checkHelper.checkData("bs_mo", dataRow, 1L);
					if (oldMoInfoDataRow.existsAndNotEmpty("wplan_code")) {
						if(moInfo.getString("wplan_code").equals(oldMoInfoDataRow.getString("wplan_code")) && oldMoInfoDataRow.getString("prod_code").equals(moInfo.getString("prod_code"))) {
							// Crossing is allowed only with the same work plan and product and
							// opposite sides, 1 to 2 or 2 to 1.
							if(oldMoInfoDataRow.getInt("bom_side") == 1 && moInfo.getInt("bom_side") == 2) {
								//首面是T面的跨到次面是B面才能跨批次
								lbAcross = true;
							} else if (oldMoInfoDataRow.getInt("bom_side") == 2 && moInfo.getInt("bom_side") == 1) {
								//首面是B面的跨到次面是T面才能跨批次
								lbAcross = true;
							}
						}
					}
				}
			}
			// Fallback when the side rule does not apply: the label's prod_code must be one of the
			// mtrl_code rows recorded for this MO, e.g. prod_code P1 passes only if bs_mn_mtrl
			// lists P1. An empty list raises mes.msg.0812.
			if(!lbAcross) {
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", moInfo.getString("org_code"));
				dataRow.setString("mn_code", moInfo.getString("mo_code"));
				dataRow.setDate("before_date", moInfo.getDate("created_date"));
				dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
				String mnMtrSql = "select mtrl_code, main_code from bs_mn_mtrl m\n" +
						" where m.org_code =:org_code and m.mn_code =:mn_code and m.created_date between :before_date and :after_date";
				DataTable dataTable = masterDaoHelper.select(mnMtrSql, dataRow);
				if(dataTable.isEmpty()) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0812",
							new Object[]{moInfo.getString("mo_code")}));
				}
				List<DataRowImpl> mnMtrlDtos = dataTable.getRows();
				boolean hasMnMtrl = false;
				for(DataRowImpl bsMnMtrlDataRow : mnMtrlDtos) {
					if(bsMnMtrlDataRow.getString("mtrl_code").equals(lbInfo.getString("prod_code"))) {
						hasMnMtrl = true;
						break;
					}
				}
				if(!hasMnMtrl) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0813",
							new Object[]{moInfo.getString("mo_code"), lbInfo.getString("mo_code"), lbInfo.getString("prod_code")}));
				}
				DataRow params = DataRowImpl.create();
				params.setString("org_code", mesWpContext.getString("org_code"));
				params.setString("mo_code", mesWpContext.getString("mo_code"));
				lbAcross = true;
			}
			if(!lbAcross) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0814",
						new Object[]{lbInfo.getString("lb_code"), lbInfo.getString("mo_code")}));
			}
			DataRow params = DataRowImpl.create();
			params.setString("org_code", mesWpContext.getString("org_code"));
			params.setString("mo_code", moInfo.getString("mo_code"));
			params.setNumeric("lb_num", BigDecimal.ONE);
			params.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
			// This counts one more label with its lb_qty against this MO's quantities.
			mesMoLbService.checkLbQtyExceMoPqtys(params);
			DataRow bsLbtypeDataRow = new DataRowImpl();
			bsLbtypeDataRow.setString("model_code", "bs_lbtype");
			bsLbtypeDataRow.setString("org_code", moInfo.getString("org_code"));
			bsLbtypeDataRow.setString("lbtype_code", moInfo.getString("init_lbtype_code"));
			bsLbtypeDataRow.setLong("check_type", 1L);
			bsLbtypeDataRow = checkHelper.checkData(bsLbtypeDataRow);
			// The OL label rule is checked only when the init label type has lb_crt_type 3 and the
			// MO has an olbrule_code.
			if(null != bsLbtypeDataRow && bsLbtypeDataRow.getInt("lb_crt_type") == 3 && moInfo.existsAndNotEmpty("olbrule_code")) {
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("aorg_code", moInfo.getString("org_code"));
				dataRow.setString("aolbrule_code", moInfo.getString("olbrule_code"));
				dataRow.setString("alabel_id", lbInfo.getString("lb_code"));
				bsService.bsCheckOllabel(dataRow);
				if(moInfo.getInt("phase_type") == 2) {
					checkSmtMoLb(moInfo, lbInfo.getString("lb_code"));
				}
			}
			List<String> firstWpList = moTpwps.stream().filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_first_wp"))).map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
			// When a wp_code is given, crossing labels may only be scanned at a work process
			// flagged is_first_wp; an empty wp_code skips this.
			if(mesWpContext.existsAndNotEmpty("wp_code") && !firstWpList.contains(mesWpContext.getString("wp_code"))) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0815",
						new Object[]{lbInfo.getString("lb_code"), mesWpContext.getString("mo_code"),
								moTpwps.stream().filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_first_wp"))).map(bsMoTpwp -> bsMoTpwp.getString("wp_code") + "：" + bsMoTpwp.getString("wp_name")).collect(Collectors.toList())}));
			}
			// The old_ keys locate the label's current row; the other keys mark it as moved to
			// this MO by the current user.
			DataRow updateDataRow = DataRowImpl.create();
			updateDataRow.setObject("old_org_code", lbInfo.getObject("org_code"));
			updateDataRow.setObject("old_mo_code", lbInfo.getObject("mo_code"));
			updateDataRow.setObject("old_lb_code", lbInfo.getObject("lb_code"));
			updateDataRow.setObject("old_is_chg_lb", lbInfo.getObject("is_chg_lb"));
			updateDataRow.setObject("old_chg_mo_code", lbInfo.getObject("chg_mo_code"));
			updateDataRow.setObject("old_chglb_user", lbInfo.getObject("chglb_user"));
			updateDataRow.setString("is_chg_lb", "y");
			updateDataRow.setString("chglb_user", this.requestHelper.getUser().getUserCode());
			updateDataRow.setString("chg_mo_code", moInfo.getString("mo_code"));
			updateDataRow.setDate("chglb_date", this.masterDaoHelper.getServerDateTime());
			acrossLbSource.add(updateDataRow);
			// This must run after the old_ values are copied above, because it overwrites mo_code
			// and the flags on lbInfo in place; the update row would otherwise find the label
			// under the target MO.
			this.fillLbAcrossInfo(lbInfo, moInfo);
			if (lbInfo.existsAndNotEmpty("grp_other_lbs")) {
				List<DataRow> lbsGrpList = (List<DataRow>) lbInfo.getObject("grp_other_lbs", List.class);
				Iterator<DataRow> lbGrpIterator = lbsGrpList.iterator();

				while (lbGrpIterator.hasNext()) {
					DataRow lbGrp = lbGrpIterator.next();
					// Grouped labels follow the same rule as the main label: unfinished ones are
					// refused unless ng_judge_type is 3.
					if (!lbGrp.getString("is_wp_cmp").equals("y") && lbGrp.getInt("ng_judge_type") != 3) {
						throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0816", new Object[]{lbGrp.getString("lb_code"), moInfo.getString("mo_code")}));
					}

					DataRow updateGrpDataRow = DataRowImpl.create();
					updateGrpDataRow.setObject("old_org_code", lbGrp.getObject("org_code"));
					updateGrpDataRow.setObject("old_mo_code", lbGrp.getObject("mo_code"));
					updateGrpDataRow.setObject("old_lb_code", lbGrp.getObject("lb_code"));
					updateGrpDataRow.setObject("old_is_chg_lb", lbGrp.getObject("is_chg_lb"));
					updateGrpDataRow.setObject("old_chg_mo_code", lbGrp.getObject("chg_mo_code"));
					updateGrpDataRow.setObject("old_chglb_user", lbGrp.getObject("chglb_user"));
					updateGrpDataRow.setString("is_chg_lb", "y");
					updateGrpDataRow.setString("chg_mo_code", moInfo.getString("mo_code"));
					updateGrpDataRow.setString("chglb_user", this.requestHelper.getUser().getUserCode());
					updateGrpDataRow.setDate("chglb_date", this.masterDaoHelper.getServerDateTime());
					acrossLbSource.add(updateGrpDataRow);
					this.fillLbAcrossInfo(lbGrp, moInfo);
				}

				this.checkLbAndGrpLbAsSample(lbInfo, lbsGrpList);
			}

			mesWpContext.setObject("across_lb_source", acrossLbSource);
		}

	}

	/**
	 * Rejects the label if it sits unfinished, and not cpx-packed, on an SMT-phase MO of the same
	 * phase (mo_type not 1 or 2) outside this MO's work plan.
	 */
	private void checkSmtMoLb(DataRow moInfo, String lbCode) {
		String otherMoSql = "select a.mo_code\n" +
				" from bs_mo a left join bs_mo_smt b on a.org_code = b.org_code and a.mo_code = b.mo_code\n" +
				" where a.org_code =:org_code and a.wplan_code =:wplan_code";
		// moInfo itself supplies :org_code and :wplan_code.
		DataTable dataTable = masterDaoHelper.select(otherMoSql, moInfo);
		List<String> moCodes = new ArrayList(dataTable.size());
		if(dataTable.isNotEmpty()) {
			moCodes.addAll((Collection)dataTable.stream().map(bsMo -> bsMo.getString("mo_code")).collect(Collectors.toList()));
		}
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", moInfo.getString("org_code"));
		dataRow.setString("phase_code", moInfo.getString("phase_code"));
		dataRow.setString("lb_code", lbCode);
		String sql = "select a.mo_code from mes_mo_lb a\n" +
				"\tleft join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
				"\tleft join bs_phase c on b.org_code = c.org_code and b.phase_code = c.phase_code \n" +
				"\twhere a.org_code =:org_code and c.phase_type = 2 \n" +
				" and b.mo_type not in (1,2) and c.phase_code =:phase_code and a.lb_code =:lb_code \n" +
				" and a.is_wp_cmp != 'y' and a.is_cpx_pack = 'n'";
		DataTable mesMoLbDataTable = masterDaoHelper.select(sql, dataRow);
		if(mesMoLbDataTable.isNotEmpty()) {
			List<DataRowImpl> mesMoLbs = mesMoLbDataTable.stream().filter(lb-> !moCodes.contains(lb.getString("mo_code"))).collect(Collectors.toList());
			if(mesMoLbs.size() > 0) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0830",
						new Object[]{dataRow.getString("lb_code"), dataRow.getString("phase_code")}));
			}
		}
	}

	/**
	 * Rebases the label onto the target MO, keeping its origin in the src_ fields and clearing
	 * print, group, process and track state.
	 */
	private void fillLbAcrossInfo(DataRow lbInfo, DataRow moInfo) {
		// The source values are copied before mo_code is overwritten two lines down; lb_code
		// itself is left unchanged, so src_lb_code equals lb_code.
		lbInfo.setString("src_mo_code", lbInfo.getString("mo_code"));
		lbInfo.setString("src_lb_code", lbInfo.getString("lb_code"));
		lbInfo.setString("mo_code", moInfo.getString("mo_code"));
		lbInfo.setString("lbtype_code", moInfo.getString("init_lbtype_code"));
		lbInfo.setString("is_wp_cmp", "n");
		lbInfo.setString("is_tf_lb", "n");
		lbInfo.setString("is_chg_lb", "n");
		lbInfo.setString("is_split_lb", "n");
		lbInfo.setString("is_sdcl", "n");
		lbInfo.setString("is_cpx_pack", "n");
		lbInfo.setString("is_print", "y");
		lbInfo.setString("print_user", null);
		lbInfo.setDate("print_date", null);
		lbInfo.setLong("print_times", 0L);
		lbInfo.setString("tmp_lb_grp", null);
		// A zero wp_rs stays 0; any other value becomes 99.
		if(lbInfo.getInt("wp_rs") != 0) {
			lbInfo.setInt("wp_rs", 99);
		}

		lbInfo.setString("mo_tpwp_id", null);
		lbInfo.setString("cur_wvalue", null);
		lbInfo.setInt("et_side", 0);
		lbInfo.setInt("track_num", 0);
		lbInfo.setString("is_exist", "n");
	}

    /**
     * Returns the processes the label may be scanned at next, also putting retest_wps into the
     * context when the label already has a current process.
     */
    private List<DataRowImpl> getLbWps(DataRow mesWpContext, DataRow lbInfo, List<DataRowImpl> mesMoLbwpUnos) {
        List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);

        List<DataRowImpl> nextWpList = new ArrayList<>();

        DataRowImpl lbwpInfo = lbInfo.getObject("lbwp_info", DataRowImpl.class);

        if (lbInfo.existsAndIsEmpty("mo_tpwp_id")) {
            if (lbInfo.existsAndNotEmpty("next_mo_tpwp_id")) {//返工区拆出来的条码，需要收集返工具体工序
                // Only the first process with the matching id is used; no match leaves the list
                // empty.
                List<DataRowImpl> findByMoTpwpId = moTpwpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("next_mo_tpwp_id"))).collect(Collectors.toList());
                if (null != findByMoTpwpId && findByMoTpwpId.size() > 0) {
                    nextWpList.add(findByMoTpwpId.get(0));
                }
            } else {
                // Every process flagged as first is offered, so there can be several.
                List<DataRowImpl> firstWps = moTpwpList.stream().filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_first_wp"))).collect(Collectors.toList());
                nextWpList.addAll(firstWps);
            }
        } else {

            List<DataRowImpl> retestWpList = null; //需要复测的工序
            // A wp_rs of 0 skips the retest lookup, and null is then written into the context,
            // replacing any earlier value.
            if (lbInfo.getInt("wp_rs") != 0) { //非入站扫描
                retestWpList = getPrevRetestWps(lbInfo.getString("org_code"), lbInfo.getString("mo_code"), lbInfo.getString("lb_code"), moTpwpList);
            }

            mesWpContext.setObject("retest_wps", retestWpList);

            //如果是暂停工序，则不需要扫描出站条码
            boolean pass = (lbInfo.getInt("wp_rs") != 99 && 1 == lbInfo.getInt("wp_flow_stat")) || (null != lbwpInfo && lbwpInfo.getString("is_clct_wp").equals("n"));
            if (pass) {
                // Only a wp_rs of 1 counts as a pass; every other result is passed on as "n".
                String isPass = lbInfo.getInt("wp_rs") == 1 ? "y" : "n";
                DataRow curWpInfo = lbwpInfo;

                //如果是随机命中的工序，且不是第一道命中的工序，则以第一道命中工序为当前工序
                if (null != curWpInfo && curWpInfo.existsAndNotEmpty("par_wp_grp") && curWpInfo.getInt("par_wp_grp_type") == 2) {
                    List<DataRow> randomWpGrpList = moTpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(lbwpInfo.getString("par_wp_grp"))).collect(Collectors.toList());
                    DataRow firstRandomWp = randomWpGrpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
                    if (!firstRandomWp.getString("mo_tpwp_id").equals(curWpInfo.getString("mo_tpwp_id"))) {
                        curWpInfo = firstRandomWp;
                    }
                }

                //并行工序也需要要先完成(手动命中)，再如果随机命中
                String parWpGrp = null;
                if (null != lbwpInfo  && lbwpInfo.existsAndNotEmpty("par_wp_grp") && lbwpInfo.getInt("par_wp_grp_type") == 1) {
                    parWpGrp = lbwpInfo.getString("par_wp_grp");
                }

                //如果是并行组中的某道工序，并且其他工序没有完成到，则继续扫该并行组的其他工序，或者该组全部工序扫完，则扫随机命中
                List<DataRowImpl> nextParWps = new ArrayList<>();
                // Remaining parallel members are offered only on a pass; once every member has a
                // rework record, the next step is looked up from the group's lowest-seq member.
                if (!StringUtils.isEmpty(parWpGrp) && lbInfo.getInt("wp_rs") == 1) {
                    String finalParWpGrp = parWpGrp;

                    List<DataRow> parWpGrps = moTpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(finalParWpGrp)).collect(Collectors.toList());

                    nextParWps = getParWpGrpWps(parWpGrp, moTpwpList, mesMoLbwpUnos);
                    if (nextParWps == null || nextParWps.size() < 1) {
                        DataRow firstParWp = parWpGrps.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
                        curWpInfo = firstParWp;
                    }
                }


                String wpCode = null;
                if (null != curWpInfo) {
                    wpCode = curWpInfo.getString("wp_code");
                }
                List<DataRowImpl> bsMoTpwps  = new ArrayList<>();
                if (nextParWps != null && nextParWps.size() > 0) {
                    bsMoTpwps = nextParWps;
                } else {
                    bsMoTpwps = getNextLbwps(0, wpCode, isPass, mesWpContext);
                }


                if (bsMoTpwps == null) {
                    bsMoTpwps = new ArrayList<>();
                }

                if (retestWpList != null && retestWpList.size() > 0) {
                    bsMoTpwps.addAll(retestWpList);
                }

                // A set next_mo_tpwp_id overrides every candidate found above, including retest
                // processes; the list is cleared and holds at most that one process.
                if (lbInfo.existsAndNotEmpty("next_mo_tpwp_id")) {
                    bsMoTpwps.clear();
                    List<DataRowImpl> findByBsMoTpwpId = moTpwpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("next_mo_tpwp_id"))).collect(Collectors.toList());
                    if (null != findByBsMoTpwpId && findByBsMoTpwpId.size() > 0) {
                        bsMoTpwps.add(findByBsMoTpwpId.get(0));
                    }
                }

                // With no candidates the scan is rejected; a label marked is_wp_cmp gets its own
                // message key.
                if (bsMoTpwps == null || bsMoTpwps.size() < 1) {
                    if ("y".equals(lbInfo.getString("is_wp_cmp"))) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0860", new Object[]{lbInfo.getString("lb_code")}));
                    }
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0820", new Object[]{lbInfo.getString("lb_code")}));
                }

                DataRowImpl curNextWp = null;
                for (DataRowImpl bsMoTpwp : bsMoTpwps) {
                    nextWpList.add(bsMoTpwp);
                    if (bsMoTpwp.getString("mo_tpwp_id").equals(lbInfo.getString("next_mo_tpwp_id"))) {
                        curNextWp = bsMoTpwp;
                    }
                }

                if (lbInfo.existsAndNotEmpty("next_mo_tpwp_id")) {
                    if (curNextWp == null) {
                        List<String> nextWpCodeList = nextWpList.stream().map(b -> b.getString("wp_code") + "：" + b.getString("wp_name")).collect(Collectors.toList());
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0843", new Object[]{lbInfo.getString("lb_code"), nextWpCodeList}));
                    }
                    // The result is narrowed to the one designated process.
                    nextWpList = new ArrayList<>();
                    nextWpList.add(curNextWp);
                }
            } else {
                // When the label does not move on, its current process row is returned, which may
                // be null.
                nextWpList.add(lbwpInfo);
            }
        }

        return nextWpList;
    }

    //根据条码编号，获得指定工单里面的条码已返工的工序，便于排除
    public List<DataRowImpl> getMesMoLbwpUnos(DataRow moInfo, DataTable curLbDataTable) {
        List<String> lbCodeList = curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());
        List<DataRowImpl> mesMoLbwpUnoList = new ArrayList<>(lbCodeList.size() * 2);
        // Codes are split into batches of 500 for the IN list; 1200 labels give three queries of
        // 500, 500 and 200, all sharing one parameter row.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);

        DataRow dataRow = DataRowImpl.create();
        //命令参数
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        // The window runs from the order's creation date to one day past the current server time.
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        for (List<String> grp : grpList) {
            dataRow.setObject("lb_code", grp);

            String sql = "select m.lb_code, m.mo_tpwp_id\n from mes_mo_lbwp_uno m\n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code) and m.created_date between :before_date and :after_date";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            mesMoLbwpUnoList.addAll(dataTable.getRows());
        }
        return mesMoLbwpUnoList;
    }

    /**
     * 查询条码所有需要的工序（包含就工序，从条码进度表来取数据）
     *
     * @param orgCode 组织编号
     * @param moCode  工单编号
     * @param lbCodes 条码编号列表
     * @return list
     */
    public List<DataRowImpl> getLbwpsByLbs(String orgCode, String moCode, List<String> lbCodes) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setObject("lb_code", lbCodes);
        checkHelper.checkDataRow(dataRow, new String[]{"org_code", "mo_code", "lb_code"}, 5L);
        DataTable dataTable = new DataTable();

        // Label codes are queried in batches of 200 and the results appended, so the ORDER BY
        // holds within each batch only, not across the combined table.
        List<List<String>> grpList = BsUtils.splitList(lbCodes, 200);
        for (List<String> grp : grpList) {
            dataRow.setObject("lb_code", grp);

            String sql = "select m.*,n'y' self_lbwp,b.lb_work_type lb_stat from mes_mo_lbwp m\n left join bs_mo_tpwp a on m.mo_tpwp_id = a.mo_tpwp_id \n left join mes_mo_lbwp_mas b on m.lbwp_id = b.lbwp_id \n left join mes_mo_lb_mas lb on m.org_code = lb.org_code and m.mo_code=lb.mo_code \n and m.lb_code = lb.lb_code \n left join mes_mo_lb molb on m.org_code = molb.org_code and m.mo_code=molb.mo_code \n and m.lb_code = molb.lb_code \n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code) \n and not exists (select 1 from mes_mo_lbcl_dt \n where lbwp_id = m.lbwp_id) and m.rework_tp_code is null and \n (b.lb_work_type = 2 or a.is_bat_qc = 'y' or a.is_tf_lb = 'y' \n or (b.lb_work_type = 1\n and lb.lb_stat = 1 and (lb.wp_flow_qty = 0 or lb.wp_flow_qty is null ) and molb.lbwp_id =\n m.lbwp_id) \n ) and b.rp_code is null \n order by  case when m.lbwp_pedate is not null then m.lbwp_pedate else m.lbwp_pbdate \n end desc, m.wp_rs desc, a.tp_seq desc";

            DataTable grpDataTable = masterDaoHelper.select(sql, dataRow);
            dataTable.addRows(grpDataTable.getRows());
        }

        if (dataTable.isNotEmpty()) {
            // Rows with retest_stat 1 are dropped unless wp_rs is 0, so inbound rows always stay;
            // an empty result is returned as is.
            return dataTable.stream().filter(m -> m.getInt("retest_stat") != 1 || m.getInt("wp_rs") == 0).collect(Collectors.toList());
        }
        return dataTable.getRows();
    }

    /**
     * 查询条码所有需要的工序（包含当前工序，从条码进度表来取数据）
     *
     * @param orgCode   组织编号
     * @param moCode    工单编号
     * @param lbCodes   条码编号列表
     * @param moTpwpId  当前工序
     * @return list
     */
    public List<DataRowImpl> getLbwpsByLbsRp(String orgCode, String moCode, List<String> lbCodes, String moTpwpId) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setObject("lb_code", lbCodes);
        // This id is only used by the lb_work_type 3 branch and is not part of the required-field
        // check.
        dataRow.setObject("mo_tpwp_id", moTpwpId);

        checkHelper.checkDataRow(dataRow, new String[]{"org_code", "mo_code", "lb_code"}, 5L);
        DataTable dataTable = new DataTable();

        List<List<String>> grpList = BsUtils.splitList(lbCodes, 200);
        for (List<String> grp : grpList) {
            dataRow.setObject("lb_code", grp);

            String sql = "select m.*,N'y' self_lbwp,b.rp_code,lb.lb_stat from mes_mo_lbwp m\n left join bs_mo_tpwp a on m.mo_tpwp_id = a.mo_tpwp_id \n left join mes_mo_lbwp_mas b on m.lbwp_id = b.lbwp_id \n left join mes_mo_lb_mas lb on m.org_code = lb.org_code and m.mo_code=lb.mo_code and m.lb_code = lb.lb_code \n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code) and not exists (select 1 from mes_mo_lbcl_dt \n where lbwp_id = m.lbwp_id) and m.rework_tp_code is null and \n (((b.lb_work_type = 2  or a.is_bat_qc = 'y' or a.is_tf_lb = 'y') and b.rp_code is null ) or (b.lb_work_type = 3 and m.wp_rs = 1 and m.mo_tpwp_id=:mo_tpwp_id )) \n order by  case when lbwp_pedate is not null then lbwp_pedate else lbwp_pbdate END desc, wp_rs desc, a.tp_seq desc";

            DataTable grpDataTable = masterDaoHelper.select(sql, dataRow);
            dataTable.addRows(grpDataTable.getRows());
        }

        if (dataTable.isNotEmpty()) {
            return dataTable.stream().filter(m -> m.getInt("retest_stat") != 1 || m.getInt("wp_rs") == 0).collect(Collectors.toList());
        }
        return dataTable.getRows();
    }

    /**
     * 查询条码所有需要的工序（包含就工序）
     *
     * @param orgCode  组织编号
     * @param moCode   工单编号
     * @param lbCode   条码编号
     * @param endDate  未使用
     * @return list
     */
    public List<DataRowImpl> getLbwpsByLb(String orgCode, String moCode, String lbCode, Date endDate) {
        // endDate is ignored; this is the single-label form of getLbwpsByLbs.
        List<String> lbCodes = Arrays.asList(lbCode);
        return getLbwpsByLbs(orgCode, moCode, lbCodes);
    }

    //找出条码已完成但还需要复测的工序
    private List<DataRowImpl> getPrevRetestWps(String orgCode, String moCode, String lbCode, List<DataRowImpl> moTpwpList) {
        List<DataRowImpl> prevRetestWps = new ArrayList<>();

        List<DataRow> findRetestWps = moTpwpList.stream().filter(b -> b.existsAndNotEmpty("is_retest") && b.getString("is_retest").equals("y")).collect(Collectors.toList());

        if (findRetestWps != null && findRetestWps.size() > 0) {
            List<DataRowImpl> lbwpForms = getLbwpsByLb(orgCode, moCode, lbCode, null);

            if (lbwpForms != null && lbwpForms.size() > 0) {
                lbwpForms = lbwpForms.stream().filter(l -> l.getInt("retest_stat") == 0 && l.getInt("wp_flow_stat") == 1).collect(Collectors.toList());

                for (DataRow lbwpForm : lbwpForms) {
                    List<DataRowImpl> findLbWps = moTpwpList.stream().filter(b -> b.getString("mo_tpwp_id").equals(lbwpForm.getString("mo_tpwp_id"))).collect(Collectors.toList());
                    if (findLbWps != null && findLbWps.size() > 0) {
                        DataRowImpl lbwpInfo = findLbWps.get(0);
                        // Rows arrive latest first, so returning here keeps only retest processes
                        // finished after the most recent type change and ignores everything older.
                        if ("y".equals(lbwpInfo.getString("is_tf_lb"))) {//已换型，不需要复测
                            return prevRetestWps;
                        }

                        List<DataRow> isRetestWps = findRetestWps.stream().filter(b -> b.getString("mo_tpwp_id").equals(lbwpInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
                        if (isRetestWps != null && isRetestWps.size() > 0) {
                            // Each process is added once even if the label has several finished
                            // rows for it.
                            List<DataRow> hasExists = prevRetestWps.stream().filter(b -> b.getString("mo_tpwp_id").equals(lbwpInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
                            if (hasExists != null && hasExists.size() >= 1) {
                                continue;
                            }
                            prevRetestWps.add(lbwpInfo);
                        }
                    }
                }
                return prevRetestWps;
            }
        }
        return prevRetestWps;
    }

    //填充下一组并行组的工序
    public List<DataRowImpl> fillNextParWpGrpWps(DataRow lbInfo, List<DataRowImpl> nextWpList, List<DataRowImpl> wpList, List<DataRowImpl> mesMoLbwpUnoDtos) {
        if (nextWpList == null || nextWpList.size() < 1) {
            return nextWpList;
        }

        //如果是非成功条码则不需要扫并行工序
        if (lbInfo.existsAndNotEmpty("mo_tpwp_id") && lbInfo.getInt("wp_rs") != 1) {
            return nextWpList;
        }

        List<DataRowImpl> parWpGrps = new ArrayList<>();


        for (DataRow nextWp : nextWpList) {
            if (nextWp.existsAndNotEmpty("par_wp_grp")) {
                List<DataRowImpl> findByParWpGrp = getParWpGrpWps(nextWp.getString("par_wp_grp"), wpList, mesMoLbwpUnoDtos);

                if (findByParWpGrp != null && findByParWpGrp.size() > 0) {
                    for (DataRowImpl grpWp : findByParWpGrp) {
                        List<DataRow> findByBsMoTpwpId = parWpGrps.stream().filter(b -> b.getString("mo_tpwp_id").equals(grpWp.getString("mo_tpwp_id"))).collect(Collectors.toList());
                        if (findByBsMoTpwpId != null && findByBsMoTpwpId.size() >= 1) {
                            continue;
                        }
                        parWpGrps.add(grpWp);
                    }
                }
            }
        }

        for (DataRowImpl grpWp : parWpGrps) {
            List<DataRow> findByBsMoTpwpId = nextWpList.stream().filter(b -> b.getString("mo_tpwp_id").equals(grpWp.getString("mo_tpwp_id"))).collect(Collectors.toList());
            if (findByBsMoTpwpId != null && findByBsMoTpwpId.size() >= 1) {
                continue;
            }
            nextWpList.add(grpWp);
        }

        return nextWpList;
    }

    //取并行组中尚未返工扫描过的工序
    public List<DataRowImpl> getParWpGrpWps(String parWpGrp, List<DataRowImpl> wpList, List<DataRowImpl> mesMoLbwpUnoDtos) {
        List<DataRowImpl> parWpGrps = new ArrayList<>();

        if (StringUtils.isNotBlank(parWpGrp)) {
            parWpGrps = wpList.stream().filter(b -> b.existsAndNotEmpty("par_wp_grp") && b.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());

            if (parWpGrps.size() > 0 && mesMoLbwpUnoDtos.size() > 0) {
                Iterator<DataRowImpl> iterator = parWpGrps.iterator();
                while (iterator.hasNext()) {
                    DataRowImpl grpWp = iterator.next();
                    // Matching is by mo_tpwp_id alone, so a rework record from any label in the
                    // list removes the process for every label.
                    List<DataRow> findByBsMoTpwpId = mesMoLbwpUnoDtos.stream().filter(b -> b.getString("mo_tpwp_id").equals(grpWp.getString("mo_tpwp_id"))).collect(Collectors.toList());
                    if (findByBsMoTpwpId != null && findByBsMoTpwpId.size() > 0) {
                        iterator.remove();
                    }
                }
            }
        }

        return parWpGrps;
    }

    //是否换型
    public boolean isTfLb(List<DataRowImpl> moTpwpList, DataRow lbInfo) {
        //当跨条码检索条码属性时，跳过换型检查
        if (lbInfo.existsAndNotEmpty("is_lb_across") && "y".equals(lbInfo.getString("is_lb_across"))) {
            // Labels read across codes are never treated as type-changed.
            return false;
        }

        List<DataRow> findTfLbtypes = moTpwpList.stream().filter(w -> w.existsAndNotEmpty("new_lbtype_code") && w.getString("is_tf_lb").equals("y") && w.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))).collect(Collectors.toList());
        return findTfLbtypes.size() > 0;
    }

    private void checkRevokeMoWp(DataRow mesWpContext){
        DataTable curLbDataTable=mesWpContext.getObject("cur_lbs", DataTable.class);
        // Returning here leaves lbwp_info, wu_info and dev_info unset in the context.
        if(curLbDataTable.isEmpty()) return;//没有批次时，不用处理后续逻辑
        DataRow lbInfo=mesWpContext.getObject("lb_info", DataRow.class);
        DataRow moInfo=mesWpContext.getObject("mo_info", DataRow.class);
        DataRow lbwpInfo=null;
        List<DataRowImpl> moTpwpList=(List<DataRowImpl>)mesWpContext.getObject("mo_tpwps", List.class);
        List<DataRow> findByMoTpwpId=moTpwpList.stream().filter(w->w.getString("mo_tpwp_id").equals(lbInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
        // Only the first matching step is used; further rows with the same mo_tpwp_id are ignored.
        if(findByMoTpwpId.size()>0){ lbwpInfo=findByMoTpwpId.get(0);}
        //检查条前工序
        if(isTfLb(moTpwpList, lbInfo) && lbInfo.existsAndIsEmpty("src_lb_code")) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0832", lbInfo.getString("lb_code")));
        //检查工序工位
        if(lbwpInfo==null) {
            if (!lbInfo.existsAndNotEmpty("mo_tpwp_id")) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0819", lbInfo.getString("lb_code")));
            String masLb = "select * from mas_lb_tpwp where lb_tpwp_id =:mo_tpwp_id \n";//从当前工艺工序表中重新取一条记录
            lbwpInfo = masterDaoHelper.selectOne(masLb, lbInfo);//当前工艺工序
            if(lbwpInfo==null) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0819", lbInfo.getString("lb_code")));
            // The fallback row is keyed by lb_tpwp_id, so mo_tpwp_id is copied in to keep
            // lbwp_info shaped like rows from mo_tpwps.
            lbwpInfo.setString("mo_tpwp_id", lbInfo.getString("mo_tpwp_id"));
        }
        mesWpContext.setObject("lbwp_info", lbwpInfo);
        //检查锁定状态
        for (DataRow curLb:curLbDataTable.getRows()){
            // wp_rs of 0 rejects the batch, and so does a quantity of zero or less.
            if(curLb.getInt("wp_rs") == 0) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0483", curLb.getString("lb_code")));
            if(NumberUtils.lessEqual(curLb.getNumeric("lb_qty"), BigDecimal.ZERO)) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0845", curLb.getString("lb_code")));
            //同组批次检查
            if(curLb.existsAndNotEmpty("grp_other_lbs")){/*同组批次*/
                int mainLbWpRs=curLb.getInt("wp_rs");
                // A batch with a next step recorded is compared by next_mo_tpwp_id, otherwise by
                // mo_tpwp_id; line 58 derives each group member's step the same way, so both rules
                // must stay identical or matching groups would be rejected.
                String mainMoTpwpId=curLb.existsAndIsEmpty("next_mo_tpwp_id")?curLb.getString("mo_tpwp_id"):curLb.getString("next_mo_tpwp_id");
                List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                Iterator<DataRow> iterator = lbsGrpList.iterator();
                while (iterator.hasNext()) {
                	DataRow lbGrp = iterator.next();
                	if(lbGrp.getInt("wp_rs") == 0) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0483", lbGrp.getString("lb_code")));
                	if(NumberUtils.lessEqual(lbGrp.getNumeric("lb_qty"), BigDecimal.ZERO)) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0817", lbGrp.getString("lb_code")));
                	String grpMoTpwpId=lbGrp.existsAndIsEmpty("next_mo_tpwp_id")?lbGrp.getString("mo_tpwp_id"):lbGrp.getString("next_mo_tpwp_id");
                	// Every batch in the group must resolve to the main batch's step; the first
                	// mismatch aborts the whole scan.
                	if(!mainMoTpwpId.equals(grpMoTpwpId)) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0818", lbGrp.getString("lb_grp")));//同组批次在不同当前工艺工序
                	int grpLbWpRs=lbGrp.getInt("wp_rs");
                	// Group members must carry exactly the main batch's wp_rs, not merely a
                	// non-zero value.
                	if(mainLbWpRs!=grpLbWpRs) throw new BusinessException(messageHelper.getAsFormat("mes.msg.1101", lbGrp.getString("lb_grp")));//同组批次锁定状态不一致
                	if(isTfLb(moTpwpList, lbGrp) && curLb.existsAndIsEmpty("src_Lb_code")) throw new BusinessException(messageHelper.getAsFormat("mes.msg.0821", lbGrp.getString("lb_code")));
            	}
            }
        }

        moInfo.setString("is_check_wu", mesWpContext.getString("is_check_wu"));
        lbwpInfo.setString("is_check_wu", mesWpContext.getString("is_check_wu"));
        String wuCode=lbInfo.getString("wu_code");
        DataRow wuInfo=getWuByWp(moInfo, lbwpInfo,wuCode);

        // When no work unit is found, wu_info and wu_code keep whatever the context already held.
        if(null !=wuInfo) {
            wuCode=wuInfo.getString("wu_code");
            mesWpContext.setObject("wu_info",wuInfo);
            mesWpContext.setString("wu_code",wuInfo.getString("wu_code"));
        }

        DataRow devInfo = getDevByWu(wuInfo);
        if(null !=devInfo){
            mesWpContext.setObject("dev_info",devInfo);
            mesWpContext.setString("dev_code",devInfo.getString("dev_code"));
            mesWpContext.setString("dev_name",devInfo.getString("dev_name"));
        }else{
            // Only dev_name is cleared; dev_info and dev_code keep earlier values.
            mesWpContext.setString("dev_name",null);
        }

        String masLb ="select org_code,wp_flow_qty,lb_code,isrp_tpwp,rp_code,lb_stat,wp_flow_stat from mes_mo_lb_mas where mo_code =:mo_code and lb_code =:lb_code and org_code =:org_code\n";

        DataRow lbRow=masterDaoHelper.selectOne(masLb, lbInfo);

        if(null !=lbRow){
            // Any quantity already in flow at a step blocks the scan.
            if(NumberUtils.greater(lbRow.getNumeric("wp_flow_qty"),BigDecimal.ZERO)) throw new BusinessException(messageHelper.getAsFormat("mas.msg.0311",lbInfo.getString("lb_code"),lbwpInfo.getString("wp_code")));
            // A paired batch outside the pairing process passes only when is_rp_merge is present
            // and not "n".
            if(lbRow.existsAndNotEmpty("rp_code") && "n".equals(lbRow.getString("isrp_tpwp")) && (mesWpContext.notExistsOrIsEmpty("is_rp_merge") || mesWpContext.getString("is_rp_merge").equals("n"))){
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0623",lbInfo.getString("lb_code")));
            }
            //当前工位为配对工艺的首个采集工位时不做此检查
            Boolean check=true;
            DataRow tpFirstWp=getRpTpFirstWp(lbRow);
            // getRpTpFirstWp returns an empty row rather than null when there is no rp_code, so
            // the wp_code test decides whether the skip applies.
            if (tpFirstWp !=null && lbwpInfo!=null && tpFirstWp.existsAndNotEmpty("wp_code")){
                 if(lbwpInfo.getString("wp_code").equals(tpFirstWp.getString("wp_code")))
                     check=false;
            }

            // Rejects only when all hold: paired, inside the pairing process, lb_stat 0,
            // wp_flow_stat 0 and the scanned batch's wp_rs is 99.
            if(check && lbRow.existsAndNotEmpty("rp_code") && "y".equals(lbRow.getString("isrp_tpwp")) && 0==lbRow.getInt("lb_stat") && 0==lbRow.getInt("wp_flow_stat") && 99==lbInfo.getInt("wp_rs")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0313",lbInfo.getString("lb_code")));
            }
        }

        if(lbInfo.existsAndNotEmpty("mo_tpwp_id")){
            String subListSql="select m.* from mes_mo_lbwp_sub m \n"+
                    "where m.lb_code =:lb_code \n"+
                    "and m.mo_tpwp_id =:mo_tpwp_id\n"+
                    "and m.check_stat =2\n";
            DataRow lbwpSubRow=masterDaoHelper.selectOne(subListSql, lbInfo);
            if(lbwpSubRow !=null && lbwpSubRow.existsAndNotEmpty("cl_code")){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0726",lbInfo.getString("lb_code"),lbwpSubRow.getString("cl_code")));
            }
        }

        // Only batches already racked (lb_uprack_stat = 1) are blocked.
        String heatLb="select lb_code,lb_uprack_stat from mas_heat_lb where lb_code =:lb_code and org_code =:org_code and lb_uprack_stat =1\n";
        DataRow heatRow=masterDaoHelper.selectOne(heatLb, lbInfo);
        if(null  !=heatRow) throw new BusinessException(checkHelper.getColumnStatNotOptMsg(heatRow, "lb_code", "lb_uprack_stat"));//lb_uprack_stat=批次上架状态为已上架不能操作
    }

    /**
     * Returns an empty row when rp_code is missing or no process matches.
     */
    private DataRow getRpTpFirstWp(DataRow params) {
        DataRow res = new DataRowImpl();
        if (params.notExistsOrIsEmpty("rp_code")) {
            return res;
        }
        String tpSql = " select lb_tp_id from mas_lb_tp where rp_code =:rp_code and org_code=:org_code\n";
        DataRow rowTp = masterDaoHelper.selectOne(tpSql, params);
        if(null !=rowTp) {
            // Ordered by seq so that row 0 is the first collecting step.
            String sql = "select * from mas_lb_tpwp where lb_tp_id  = :lb_tp_id and is_clct_wp = 'y' order by seq";
            DataTable table = masterDaoHelper.select(sql, rowTp);
            res = table.get(0);
        }
        return res;
    }

    public void checkWpDraw(DataRow moInfo,DataRow wpInfo){
        // masp0012 is read per organisation and phase; 0 turns the drawing check off.
        int orgPrmValue = bsPhasePrmService.getInt(moInfo.getString("org_code"),moInfo.getString("phase_code"), "masp0012",true);
        if(0 == orgPrmValue) return;//参数关闭时不校验
        //校验当前订单 工序 是否需要图纸
        String wpDrawSql="select d.* from mas_wp_draw_hd m\n"+
                "join mas_wp_draw_dt d on d.org_code=m.org_code and d.prod_code=m.prod_code and d.tp_code=m.tp_code\n"+
                "join bs_mo b on b.prod_code =m.prod_code and m.tp_code=b.tp_code and b.org_code=m.org_code\n"+
                "where b.mo_code =:mo_code \n"+
                "and m.org_code =:org_code\n"+
                "and (d.wp_code is null or d.wp_code=:wp_code) \n"+
                "and m.is_valid='y'\n";
        DataRow wpDrawParams=new DataRowImpl();
        wpDrawParams.setString("org_code", moInfo.getString("org_code"));
        wpDrawParams.setString("mo_code", moInfo.getString("mo_code"));
        wpDrawParams.setString("wp_code", wpInfo.getString("wp_code"));
        // This first query ignores bom_ver and only asks whether any valid drawing applies to the
        // step; a null wp_code in the detail applies to every step.
        if(!masterDaoHelper.hasData(wpDrawSql, wpDrawParams)) return;//当前工序不卡图纸
        //校验当前订单，图纸是否已校验
        String sql="select d.* from mas_wp_draw_hd m\n"+
                "join mas_wp_draw_dt d on d.org_code=m.org_code and d.prod_code=m.prod_code and d.tp_code=m.tp_code\n"+
                "join bs_mo b on b.prod_code =m.prod_code and m.tp_code=b.tp_code and b.org_code=m.org_code\n"+
                "where b.mo_code =:mo_code\n"+
                "and m.org_code =:org_code\n"+
                "and (d.bom_ver is null or b.bom_ver = d.bom_ver)\n"+
                "and (d.wp_code is null or d.wp_code=:wp_code) \n"+
                "and m.is_valid='y'\n"+
                "and not exists (select * from mas_draw_check c where d.draw_code =c.draw_code and c.mo_code=b.mo_code)\n";

        DataRow drawParams=new DataRowImpl();
        drawParams.setString("org_code", moInfo.getString("org_code"));
        drawParams.setString("mo_code", moInfo.getString("mo_code"));
        drawParams.setString("wp_code", wpInfo.getString("wp_code"));
        // Fails when any applicable drawing for the order's BOM version has no mas_draw_check row
        // for this order.
        if(masterDaoHelper.hasData(sql, drawParams)) throw new BusinessException(messageHelper.getAsFormat("mas.msg.0590", moInfo.getString("org_code"), wpInfo.getString("wp_code")));//还未执行图纸校验，不允许过账
    }

    /**
     * Check whether the production order process route data is correct.
     *
     * @param mesWpContext The report page shares data related entities with the back end.
     */
    public void checkMoWp(DataRow mesWpContext) {

        if (mesWpContext.existsAndNotEmpty("wp_code") && mesWpContext.notExistsOrIsEmpty("wp_info")) {
            // 根据工序获取工序信息
            DataRow wpInfo = getWpInfo(mesWpContext);
            mesWpContext.setObject("wp_info", wpInfo);
        }

        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
        List<DataRowImpl> moTpstruList = mesWpContext.getObject("mo_tpstrus", List.class);
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);

        if (null == lbInfo) {
            return;
        }

        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        DataRow lbwpInfo = null;
        DataRow wpInfo = null;
        List<DataRowImpl> mesMoLbwpUnoList = getMesMoLbwpUnos(moInfo, curLbDataTable);
        // 需要报废批次
        List<DataRow> scrapLbAcross=new ArrayList<>();

        List<DataRowImpl> nextWpList = new ArrayList<>();
        for (DataRow lbForm : curLbDataTable.getRows()) {
            if (lbForm.existsAndNotEmpty("isrp_tpwp") && "y".equals(lbForm.getString("isrp_tpwp"))) {
                lbForm.setString("is_pack", "y");

                DataRow wpRow = null;
				if(mesWpContext.existsAndNotEmpty("wp_code")) {
					wpRow = masReportWorkPublicFunService.getLbNextWp(lbForm, mesWpContext.getString("wp_code"));
				}
				else {
					wpRow = masReportWorkPublicFunService.getLbNextWp(lbForm, null);
				}
                wpRow.setString("org_code", lbForm.getString("org_code"));
                wpRow.setString("mo_code", lbForm.getString("mo_code"));
                DataRow wp = checkHelper.checkData("bs_mo_tpwp_mas", wpRow, 1L);
                wpRow.addAll(wp);
                
                // A packing row only seeds nextWpList while the list is still empty. Later packing
                // rows neither replace it nor narrow it, and later ordinary batches intersect with
                // it.
                if (nextWpList.isEmpty())
                {
                	List<DataRowImpl> newList = new ArrayList<>();
                	newList.add((DataRowImpl) wpRow);
                	nextWpList = newList;
                }
                // Packing rows skip every check below, including the zero-quantity checks and the
                // lbwp_info assignment.
                continue;
            }

            // Checks apply only at wp_rs 0. ng_judge_type 3 is the scrap plan, per the comment
            // further down.
            if (lbForm.getInt("wp_rs") == 0) {
                if (NumberUtils.equal(lbForm.getNumeric("lb_qty"), BigDecimal.ZERO) && lbForm.getInt("ng_judge_type") == 3) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1059", new Object[]{lbForm.getString("lb_code")}));
                }
                if (lbForm.getInt("ng_judge_type") == 4) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("mes.msg.1112", new Object[]{lbForm.getString("lb_code")}));
                }
            }
            // A zero-quantity batch always fails here. The message is 0821 if some route step
            // creates this batch type, else 0817. Order and org come from the context, not the
            // batch.
            if (NumberUtils.equal(lbForm.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesWpContext.getString("org_code"));
                dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                dataRow.setString("new_lbtype_code", lbForm.getString("lbtype_code"));
                String sql = "select global_id from bs_mo_tpwp\n"
                        + " where org_code =:org_code and mo_code =:mo_code and new_lbtype_code =:new_lbtype_code";
                DataRow bsMoTpwpDataRow = masterDaoHelper.selectOne(sql, dataRow);
                if(null != bsMoTpwpDataRow)
                {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0821",  new Object[]{lbForm.getString("lb_code")}));
                }
                else
                {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0817",  new Object[]{lbForm.getString("lb_code")}));
                }
            }

            // 转换生成的批次必须有原批次
            if(isTfLb(moTpwpList, lbForm))
            {
                // Only a present-but-empty src_lb_code fails; a missing key passes.
                if(lbForm.existsAndIsEmpty("src_lb_code"))
                {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0832", new Object[]{lbForm.getString("lb_code")}));
                }

            }
            List<DataRowImpl> lbNextWpList = new ArrayList<>();

            // When unbinding into new_lb_code, the new batch's mo_tpwp_id and wp_rs replace the
            // scanned batch's values. The step lookup below then follows the new batch.
            if (lbForm.existsAndNotEmpty("is_unbind_lbwp") && "y".equals(lbForm.getString("is_unbind_lbwp"))) {
				if (lbForm.existsAndNotEmpty("new_lb_code")) {
					if (!mesWpContext.existsAndNotEmpty("wp_code")) {
						// 字段%s1是不能为空.
						throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
								new Object[] { messageHelper.getColumn("wp_code") }));
					}
					
		            DataRow dataRow = DataRowImpl.create();
		            dataRow.setString("org_code", mesWpContext.getString("org_code"));
		            dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
		            dataRow.setString("lb_code", lbForm.getString("new_lb_code"));
		            dataRow.setDate("before_date", moInfo.getDate("created_date"));
		            // created_date is bounded from the order's creation to one day past server
		            // time. The same window is used for every batch-level table below.
		            dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                    String sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, org_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code,  is_print, print_user, print_times, is_sdcl, sd_cl_user, is_cpx_pack, pallet_code, rework_tp_code, remark from mes_mo_lb\n"
									+ " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and created_date between :before_date and :after_date";
					DataRow newLbDataRow = masterDaoHelper.selectOne(sql, dataRow);
					if (null == newLbDataRow) {
						throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow,
								new String[] { "org_code", "mo_code", "lb_code" }));
					}
					lbForm.setObject("outer_lb_info", newLbDataRow);
					lbForm.setString("mo_tpwp_id", newLbDataRow.getString("mo_tpwp_id"));
					lbForm.setInt("wp_rs", newLbDataRow.getInt("wp_rs"));
				}

            }
            // lbwpInfo is declared outside the loop and never reset. A batch whose mo_tpwp_id is
            // not in moTpwpList therefore keeps the previous batch's step. The bs_mo_tpwp_alter
            // fallback and its 0819 error only run while no earlier batch has resolved a step.
            if (lbForm.existsAndNotEmpty("mo_tpwp_id")) {
            	
            	List<DataRow> findByMoTpwpId=moTpwpList.stream().filter(w->w.getString("mo_tpwp_id").equals(lbForm.getString("mo_tpwp_id"))).collect(Collectors.toList());

            	if (findByMoTpwpId!=null&&findByMoTpwpId.size()>0) {            		
            		lbwpInfo =  findByMoTpwpId.get(0);
            	}

            	if (null == lbwpInfo) {

      			   DataRow dataRow = DataRowImpl.create();
                   dataRow.setString("org_code", mesWpContext.getString("org_code"));
                 
                   dataRow.setString("mo_tpwp_id", lbForm.getString("mo_tpwp_id")); 
                   String sql = "select mo_tpwp_alter_id, alter_type, tp_code, tp_seq, mo_tpwp_id, org_code, mo_code, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark from bs_mo_tpwp_alter where org_code =:org_code and mo_tpwp_id =:mo_tpwp_id";
                   DataTable dataTable = masterDaoHelper.select( sql, dataRow);
                   if(dataTable.isNotEmpty())
                   {
                	   lbwpInfo = dataTable.get(0);
                   }

                   if (null == lbwpInfo) {
                       throw new BusinessException(messageHelper.getAsFormat("mes.msg.0819", new Object[]{lbForm.getString("lb_code")}));
                   }
                }
            }
            // The context keeps the first batch's step; later batches only set their own
            // lbwp_info.
            if (mesWpContext.notExistsOrIsEmpty("lbwp_info")) {
                mesWpContext.setObject("lbwp_info", lbwpInfo);
            }

            lbForm.setObject("lbwp_info", lbwpInfo);
            
            List<DataRowImpl> mesMoLbwpUnos = mesMoLbwpUnoList.stream()
                    .filter(mesMoLbwpUno -> mesMoLbwpUno.getString("lb_code").equals(lbForm.getString("lb_code")))
                    .collect(Collectors.toList());
            lbNextWpList = getLbWps(mesWpContext, lbForm, mesMoLbwpUnos);

            lbNextWpList = fillNextParWpGrpWps(lbForm, lbNextWpList, moTpwpList, mesMoLbwpUnos);
            if (lbNextWpList == null || lbNextWpList.size()< 1) {
                // 批次没有获取到下工序
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0820", new Object[]{lbForm.getString("lb_code")}));
            }
            // With wp_code given, each batch on its own must offer that step, before any
            // intersection.
            if (mesWpContext.existsAndNotEmpty("wp_code") && lbNextWpList.size() > 0) {
                final List<DataRow> findByWpCode=lbNextWpList.stream().filter(b->b.getString("wp_code").equals(mesWpContext.getString("wp_code"))).collect(Collectors.toList());
                if(findByWpCode == null ||findByWpCode.size() < 1) {
                    List<String> nextWpCodeList = lbNextWpList.stream()
                            .map(obj -> obj.getString("wp_code") + "：" + obj.getString("wp_name")).collect(Collectors.toList());

                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822", new Object[]{
                                    lbForm.getString("lb_code"), nextWpCodeList
                    }));
                }
            }

            // 多个批次时取各批次下工序的交集
            if (nextWpList.size() < 1) nextWpList = lbNextWpList;
            else{
                // Next steps of several batches are intersected by mo_tpwp_id. For example, ids
                // {A,B} and then {B,C} leave {B}. The surviving rows are taken again from
                // moTpwpList, so fields carried only by the per-batch rows are not kept.
                List<String> beforeMoTpwpIdList = nextWpList.stream().map(nextWp -> nextWp.getString("mo_tpwp_id")).collect(Collectors.toList());
                List<String> afterMoTpwpIdList = lbNextWpList.stream().map(nextWp -> nextWp.getString("mo_tpwp_id")).collect(Collectors.toList());
                beforeMoTpwpIdList.retainAll(afterMoTpwpIdList);
                if(beforeMoTpwpIdList.size() > 0){
                    nextWpList = moTpwpList.stream().filter(bsMoTpwp -> beforeMoTpwpIdList.contains(bsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());
                }
                else {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822", new Object[]{
                            lbForm.getString("lb_code"), "[]"
                    }));
                }
            }
        }

        List<String> nextWpCodeList = nextWpList.stream()
                .map(obj -> obj.getString("wp_code") + "：" + obj.getString("wp_name")).collect(Collectors.toList());

        if (mesWpContext.existsAndNotEmpty("wp_code") ) {
            final List<DataRow> findByWpCode=nextWpList.stream().filter(b->b.getString("wp_code").equals(mesWpContext.getString("wp_code"))).collect(Collectors.toList());
            if(findByWpCode == null ||findByWpCode.size() < 1) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822", new Object[]{
                                lbInfo.getString("lb_code"), nextWpCodeList
                }));
            }
            wpInfo=findByWpCode.get(0);
        }
        else {
            // Without wp_code the lowest seq wins. An empty cur_lbs leaves nextWpList empty, and
            // get(0) then throws.
            if(nextWpList.size() > 1) {
                //报工扫描批次没有传入工序时,获取工序排序最小的工序
                wpInfo = nextWpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
            } else {
                wpInfo = nextWpList.get(0);
            }
        }

        if (wpInfo == null) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0820", new Object[]{lbInfo.getString("lb_code")}));
        }
        // wp_kind comes from the order route master first, else from the step master.
        if(wpInfo.notExistsOrIsEmpty("wp_kind"))
        {
            DataRow row = checkHelper.checkData("bs_mo_tpwp_mas", wpInfo, 0L);
            if(null != row)
            {
                wpInfo.setInt("wp_kind", row.getInt("wp_kind"));
            }
            else
            {
                DataRow wp = checkHelper.checkData("bs_wp_mas", wpInfo, 0L);
                wpInfo.setInt("wp_kind", wp.getInt("wp_kind"));
            }
        }
        // On the first step of an order with mo_stat 5 outside a related order, mesp0075 = 1 sets
        // production_confirm and returns early. That skips every check below. Any other value
        // throws 0823.
        if ("y".equals(wpInfo.getString("is_first_wp"))&&moInfo.getInt("mo_stat")==5&&!checkMoInRelMo(moInfo)) {
            Integer mesP0075 = bsPhasePrmService.getInt(moInfo.getString("org_code"),moInfo.getString("phase_code"),
                        "mesp0075", false);
            if(mesP0075.intValue() == 1) {
            	mesWpContext.setString("production_confirm", "y");
            	return;
            }else {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0823", new Object[]{moInfo.getString("mo_code")}));
            }
        }

        List<DataRow> bsMoLbStdaccList=selectByMoAndWpBySplit(moInfo.getString("org_code"),moInfo.getString("mo_code"),wpInfo.getString("mo_tpwp_id")); 
        wpInfo.setObject("acc_lbs",bsMoLbStdaccList);

        // For wp_type 1 a transfer step always throws. The message is 1152 when the step's std
        // quantity exceeds the order's, where a missing order value counts as 0, else 1151.
        if(mesWpContext.existsAndNotEmpty("wp_type") && 1 == mesWpContext.getInt("wp_type")){
            if("y".equals(wpInfo.getString("is_tf_lb"))){
                BigDecimal initLbQty = BigDecimal.ZERO;
                if (moInfo.existsAndNotEmpty("lb_stdqty")) {
                    initLbQty = moInfo.getNumeric("lb_stdqty");
                }
                BigDecimal tfLbQty = wpInfo.getNumeric("lb_stdqty");
                if(NumberUtils.greater(tfLbQty,initLbQty)){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1152", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
                }else{
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1151", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
                }
            }
            if(wpInfo.existsAndNotEmpty("acc_lbs")){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1153", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
            }
            if ("y".equals(wpInfo.getString("is_bat_qc"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1154", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
            }else if(1 == wpInfo.getInt("lbwp_dpart_type")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1155", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
            }else if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                 throw new BusinessException(messageHelper.getAsFormat("mes.msg.1156", new Object[]{lbInfo.getString("lb_code"),wpInfo.getString("wp_code")}));
            }
           
        }
        //批量起始[lbwp_dpart_type=1]
        if (wpInfo.getInt("lbwp_dpart_type") == 1) {
            // On a start scan, each batch and each batch in its group goes through
            // checkHasFristScan.
            if(mesWpContext.existsAndNotEmpty("is_start_lbwp") && "y".equals(mesWpContext.getString("is_start_lbwp"))) {
	             DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
	             for(DataRow curLb: curLbs.getRows()) {
	                 checkHasFristScan(curLb, wpInfo);
	                 
	                 if(curLb.existsAndNotEmpty("grp_other_lbs")) {
		                 List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
		                 for(DataRow lbGrp:lbsGrpList) {
		                     checkHasFristScan(lbGrp, wpInfo);
		                 }
	                 }
	             }
            }
            //起始批量和结束批量都为空时,先取参数,再按物料和工序取工序参数
            if(wpInfo.existsAndIsEmpty("lbwp_min_dpart") && wpInfo.existsAndIsEmpty("lbwp_max_dpart") && wpInfo.getInt("lbwp_dpart_dtsrc") == 0) {
            	BigDecimal lbwpMinDpart = bsPhasePrmService.getNumeric(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0086", false);
            	BigDecimal lbwpMaxDpart = bsPhasePrmService.getNumeric(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0087", false);
            	String sqlBsWpparm = "select b.lbwp_max_dpart, b.lbwp_min_dpart from bs_wpparm b\n"
            			+ " where b.org_code =:org_code and b.prod_code =:prod_code and b.wp_code =:wp_code and b.tp_code is null";
            	DataRow dataRow = DataRowImpl.create();
            	dataRow.setString("org_code", mesWpContext.getString("org_code"));
            	dataRow.setString("prod_code", moInfo.getString("prod_code"));
            	dataRow.setString("wp_code", wpInfo.getString("wp_code"));
            	DataRow bsWpparmDataRow = masterDaoHelper.selectOne(sqlBsWpparm, dataRow);
            	if(null != bsWpparmDataRow && (bsWpparmDataRow.existsAndNotEmpty("lbwp_min_dpart") || bsWpparmDataRow.existsAndNotEmpty("lbwp_max_dpart"))) {
            		lbwpMinDpart = bsWpparmDataRow.getNumeric("lbwp_min_dpart");
            		lbwpMaxDpart = bsWpparmDataRow.getNumeric("lbwp_max_dpart");
            	}
            	wpInfo.setNumeric("lbwp_min_dpart", lbwpMinDpart);
            	wpInfo.setNumeric("lbwp_max_dpart", lbwpMaxDpart);
            }
            // Both bounds equal to zero after the fallback is rejected, so a batch window step
            // needs at least one limit.
            if (NumberUtils.equal(wpInfo.getNumeric("lbwp_min_dpart"), BigDecimal.ZERO) && NumberUtils.equal(wpInfo.getNumeric("lbwp_max_dpart"), BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1196",
                        new Object[]{wpInfo.getString("wp_code")}));
            }
        }
        String moTpwpId = wpInfo.getString("mo_tpwp_id");
        // is_retest_wp is reset to "n" on every call, then set to "y" only if the step is in
        // retest_wps.
        mesWpContext.setString("is_retest_wp", "n");
        if (mesWpContext.existsAndNotEmpty("retest_wps")) {
            List<DataRow> retestWpList = mesWpContext.getObject("retest_wps", List.class);
            List<DataRow> findByBsMoTpwpId=retestWpList.stream().filter(b->b.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
            if (findByBsMoTpwpId.size()>0) {
                mesWpContext.setString("is_retest_wp", "y");
            }
        }

        //下一工序不良处理工序,选择不良处理下一工序
        if("y".equals(wpInfo.getString("is_ngdeal_wp")))
        {
            // These two writes must stay ahead of the select at 381, because that SQL binds
            // :pre_tp_seq from wpInfo itself. lbwpInfo here is whatever the batch loop left last:
            // the current step of the last batch that resolved one.
            wpInfo.setLong("pre_tp_seq", lbwpInfo.getLong("tp_seq"));
            mesWpContext.setLong("pre_tp_seq", lbwpInfo.getLong("tp_seq"));
            String sql = "select a.wp_code, b.wp_name, a.tp_seq, 0 rw from bs_mo_tpstru a\n"
                            	 			+ " left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n"
											+ " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq <=:pre_tp_seq and a.is_pre_pass = 'y'\n"
											+ "union all \n"
											+ "select wp_code, wp_name, tp_seq, rw from (\n"
											+ "select a.wp_code, b.wp_name, a.tp_seq, row_number() over (order by pre_tp_seq) rw from bs_mo_tpstru a\n"
											+ "  left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n"
											+ " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq >:pre_tp_seq and a.tp_seq = (select bmt1.tp_seq from bs_mo_tpstru bmt1\n"
											+ " left join bs_mo_tpwp bmt2 on bmt1.org_code = bmt2.org_code and bmt1.mo_code = bmt2.mo_code and bmt1.tp_code = bmt2.tp_code and bmt1.wp_code = bmt2.wp_code\n"
											+ " where bmt1.org_code =:org_code and bmt1.mo_code =:mo_code and bmt1.pre_tp_clct_seq =:pre_tp_seq and bmt1.is_pre_pass = 'y' and bmt2.is_clct_wp = 'y')\n"
											+ ") x where rw = 1";
			// With context wp_rs 0 only the is_pre_pass 'n' successors are candidates. Otherwise
			// the candidates are the passing successors up to pre_tp_seq plus the first collect
			// step after it (rw = 1).
			if(mesWpContext.getInt("wp_rs") == 0) {
				sql = "select a.wp_code, b.wp_name, a.tp_seq, 0 rw from bs_mo_tpstru a\n"
						 			+ " left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n"
									+ " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.is_pre_pass = 'n'";
			}
			DataTable dataTable = masterDaoHelper.select(sql, wpInfo);
			// next_wp_code and next_wp_name are only filled when exactly one candidate exists.
			// With several candidates the caller must pass next_tpwp_code.
			if(dataTable.size()==1)
	        	{
	        	    mesWpContext.setString("next_wp_code", dataTable.get(0).getString("wp_code"));
	        	    mesWpContext.setString("next_wp_name", dataTable.get(0).getString("wp_name"));
	        	}
			if(mesWpContext.existsAndNotEmpty("next_tpwp_code"))
            {
                if(dataTable.isEmpty())
                {
                    throw new BusinessException(messageHelper.getAsFormat("common.undefined",new Object[] {messageHelper.getColumn("mes_next_tpwp_code"), mesWpContext.getString("wp_code")}));
                }
                List<DataRow> temp=dataTable.stream().filter(pointWp -> pointWp.getString("wp_code").equals(mesWpContext.getString("next_tpwp_code"))).collect(Collectors.toList());
                if(temp.size()==0)
                {
                    throw new BusinessException(messageHelper.getAsFormat("common.undefined",new Object[] {messageHelper.getColumn("mes_next_tpwp_code"), mesWpContext.getString("wp_code")}));
                }
                DataRow nextWp = temp.get(0);
                DataRow finalNextWp = nextWp;
                // The chosen next step must match a route row on both wp_code and tp_seq,
                // otherwise 0859.
                temp=moTpwpList.stream().filter(bsMoTpwp -> finalNextWp.getString("wp_code").equals(bsMoTpwp.getString("wp_code")) && finalNextWp.getLong("tp_seq") == bsMoTpwp.getLong("tp_seq")).collect(Collectors.toList());
                if(temp.size() == 0){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0859", new Object[]{mesWpContext.getString("next_tpwp_code")}));
                }
                nextWp=temp.get(0);
                mesWpContext.setObject("next_wp_info", nextWp);
            }
        }

        //返回工序
        mesWpContext.setObject("wp_info", wpInfo);
        mesWpContext.setString("wp_code", wpInfo.getString("wp_code"));
        mesWpContext.setString("wp_name", wpInfo.getString("wp_name"));

        //工序[is_clct_wp='n']时,不能采集工序!
        if ("n".equals(wpInfo.getString("is_clct_wp"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0826", new Object[]{wpInfo.getString("wp_code")}));
        }
        
        //判断是否是最后一道分层抽检判定工序
        boolean isLastRndWp = false;
        // Only the lowest-seq is_last_wp step is used. isLastRndWp later lets completed batches
        // pass at 605.
        if((wpInfo.getInt("is_rnd_wp_type") == 2) && "n".equals(mesWpContext.getString("is_retest_wp"))) {
            List<DataRow> lastWps = moTpwpList.stream().filter(w -> "y".equals(w.getString("is_last_wp"))).collect(Collectors.toList());
            if(lastWps != null && lastWps.size() > 0) {
            	DataRow lastWp = null;
            	if(lastWps.size() > 1) {
            		lastWp = lastWps.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
            	} else {
            		lastWp = lastWps.get(0);
            	}

                List<DataRowImpl> nextRndWps = getNextRndWps(0, mesWpContext.getString("mo_code"), lastWp.getString("wp_code"), "y", moTpstruList);
                if(nextRndWps != null && nextRndWps.size() > 0) {
                	List<DataRow> findById = nextRndWps.stream().filter(n-> n.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
                	isLastRndWp =  findById != null && findById.size() > 0;
                }
            }
        }

        List<String> lbCodeList = curLbDataTable.stream().map(obj -> obj.getString("lb_code")).collect(Collectors.toList());
        // Codes are queried in chunks of 500 to keep each IN list bounded. For example, 1200 codes
        // make three queries.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
        DataTable clDtDataTable = new DataTable();
        for (List<String> grp : grpList) {
            DataRow in = DataRowImpl.create();
            in.setObject("lb_code", grp);
            in.setString("cl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            in.setDate("before_date", moInfo.getDate("created_date"));
            in.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            String clDtSql = "select mmld.lb_code from mes_mo_lbcl_dt mmld\n"
										+ " where mmld.lb_code in (:lb_code) and mmld.cl_mo_tpwp_id =:cl_mo_tpwp_id and mmld.created_date between :before_date and :after_date";
					DataTable dataTable = masterDaoHelper.select(clDtSql, in);

            clDtDataTable.addRows(dataTable.getRows());
        }

        for (DataRow curLb : curLbDataTable.getRows()) {

            // Batches flagged is_check skip every per-batch check in this loop, including
            // is_lb_cl.
            if(curLb.existsAndNotEmpty("is_check") && "y".equals(curLb.getString("is_check"))) {
                continue;
            }

            final List<DataRow> temp =clDtDataTable.stream().filter(m-> m.getString("lb_code").equals(curLb.getString("lb_code"))).collect(Collectors.toList());
            curLb.setString("is_lb_cl", temp.size()>0 ? "y" : "n");

            // Batch groups are not allowed when the step already has acc_lbs or when new batches
            // exist.
            if(wpInfo.existsAndNotEmpty("acc_lbs") && curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> accLbs=wpInfo.getObject("acc_lbs",List.class);
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                if(accLbs.size()>0 && lbsGrpList.size()>0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0827", new Object[]{wpInfo.getString("wp_code")}));
                }
            }

            if(mesWpContext.existsAndNotEmpty("new_lbs") && curLb.existsAndNotEmpty("grp_other_lbs")) {
                DataTable newLbDataTable=mesWpContext.getObject("new_lbs",DataTable.class);
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                if (newLbDataTable.isNotEmpty() && lbsGrpList.size() > 0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0828", new Object[]{wpInfo.getString("wp_code")}));
                }
            }

            // A batch with wp_rs 0 may only be reported at a bad-product handling step.
            if (curLb.getInt("wp_rs") == 0 && "n".equals(wpInfo.getString("is_ngdeal_wp"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0829", new Object[]{curLb.getString("lb_code")}));
            }

            if("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                Integer mesp0108 = bsPhasePrmService.getInt(moInfo.getString("org_code"),moInfo.getString("phase_code"),
							"mesp0108", false);
                if(null != mesp0108 && mesp0108 != 0) {

							DataRow dataRow = DataRowImpl.create();
							dataRow.setString("org_code", wpInfo.getString("org_code"));
							dataRow.setString("mo_code", wpInfo.getString("mo_code"));
							dataRow.setString("lb_code", curLb.getString("lb_code"));
							dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
							dataRow.setDate("before_date", moInfo.getDate("created_date"));
							dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
							String sql = "select lbwp_id from mes_mo_lbwp\n"
											+ " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id and created_date between :before_date and :after_date";
							DataTable dataTable = masterDaoHelper.select(sql, dataRow);

							// mesp0108 caps the records per batch at this step. For example, with
							// 2, a batch that already has two records is rejected. A null or 0
							// value disables the cap.
							if (dataTable.size() >= mesp0108) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0893", new Object[]{curLb.getString("lb_code"), mesp0108}));
                    }

                }

            }

            // A final_rs 0 batch at a normal step needs a failing-branch successor.
            if (curLb.getInt("final_rs") == 0 && wpInfo.getString("is_ngdeal_wp").equals("n") && curLb.notExistsOrIsEmpty("lbwp_ng_judge_type"))
            {
                 List<DataRowImpl> bsMoTpwpDataRows = getNextLbwps(0, wpInfo.getString("wp_code"), "n", mesWpContext);
                 if(bsMoTpwpDataRows == null || bsMoTpwpDataRows.size() < 1)
                 {
                     throw new BusinessException(messageHelper.getAsFormat("mes.msg.0862", new Object[]{curLb.getString("lb_code")}));
                 }
            }


            // Group members are checked against the scanned batch. Removal edits the grp_other_lbs
            // list held in the context.
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                int mainLbWpRs = curLb.getInt("wp_rs");
                String curMoTpwpId = curLb.getString("mo_tpwp_id");
                String nextMoTpwpId = curLb.getString("next_mo_tpwp_id");
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                Iterator<DataRow> iterator = lbsGrpList.iterator();
                while (iterator.hasNext()) {
                    DataRow lbGrp = iterator.next();
                    
                    // Scrapped members are dropped at normal steps. Cross-layer ones are also
                    // collected for scrap_lb_across.
                    if(lbGrp.getInt("ng_judge_type")==3 && "n".contentEquals(wpInfo.getString("is_ngdeal_wp")))//批次不良处理方案==报废,不能报工
                    {
                    	//如果批次是跨层包的批次,则批次报废
                        if(lbGrp.existsAndNotEmpty("is_lb_across") && "y".equals(lbGrp.getString("is_lb_across"))) {
                            scrapLbAcross.add(lbGrp); 
                        }
                    	iterator.remove();
                        continue;
                    }
                    
                    if (NumberUtils.equal(lbGrp.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                    	throw new BusinessException(messageHelper.getAsFormat("mes.msg.0817",  new Object[]{lbGrp.getString("lb_code")}));
                    }

                    String curGrpMoTpwpId = lbGrp.getString("mo_tpwp_id");
                    String nextGrpMoTpwpId = lbGrp.getString("next_mo_tpwp_id");
                    // A different current or next step, or a different wp_rs, throws at normal
                    // steps. At bad-product handling steps the member is only dropped.
                    if (!curMoTpwpId.equals(curGrpMoTpwpId) || !nextMoTpwpId.equals(nextGrpMoTpwpId)) {
                        if (!"y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                            //批量组的当前工序和下一工序和主批次不一致
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0818", new Object[]{lbGrp.getString("lb_grp")}));
                        }
                        iterator.remove();
                        continue;
                    }

                    int grpLbWpRs = lbGrp.getInt("wp_rs");
                    if (mainLbWpRs != grpLbWpRs) {
                        if (!"y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                            //批次组的当前工序产品状态和扫描的主批次不一致
                        	throw new BusinessException(messageHelper.getAsFormat("mes.msg.1101", new Object[]{lbGrp.getString("lb_grp")}));
                        }
                        iterator.remove();
                        continue;
                    }
                    
                    if(isTfLb(moTpwpList, lbGrp))
                    {
                        if(lbGrp.existsAndIsEmpty("src_Lb_code"))
                        {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0821", new Object[]{lbGrp.getString("lb_code")}));
                        }

                    }
                }
            }
            // Non-start scans need lbwp_pbdate. wp_rs must be 99 unless the step is a retest.
            if(wpInfo.getInt("lbwp_dpart_type") == 1 && (mesWpContext.notExists("is_start_lbwp") || "n".equals(mesWpContext.getString("is_start_lbwp")))){
            	//非起始扫描时,批量开始时间不能为空
	            checkHelper.checkDataRow(curLb, new String[]{"lbwp_pbdate"}, 3L);
               if (curLb.getInt("wp_rs") != 99 && "n".equals(mesWpContext.getString("is_retest_wp"))) {
            	   throw new BusinessException(messageHelper.getAsFormat("mes.msg.1063", new Object[]{curLb.getString("lb_code")}));
               }
               //校验批量起始到现在的时间差(分钟)
               BigDecimal lbwpMinDpart = wpInfo.getNumeric("lbwp_min_dpart");
               BigDecimal lbwpMaxDpart = wpInfo.getNumeric("lbwp_max_dpart");
               
               long second = DateTimeUtils.betweenSecond(curLb.getDate("lbwp_pbdate"), masterDaoHelper.getServerDateTime());
               // Minutes elapsed are seconds / 60, cut down to QTY precision. For example, 930
               // seconds gives 15.5. With min 10 and max 15 the range text reads "10~15" and flag
               // ends false.
               BigDecimal timeGap = NumberUtils.divide(new BigDecimal(second), new BigDecimal(60)).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
               boolean flag=true;
               String timeRange = "";
               // A bound of zero or null is ignored. With only a max set, the text is "<=max".
               // With only a min set, the text is ">=min".
               if(lbwpMinDpart != null && NumberUtils.greater(lbwpMinDpart, BigDecimal.ZERO)) {
            	   flag = NumberUtils.greaterEqual(timeGap, lbwpMinDpart);
            	   timeRange = ">=" + lbwpMinDpart.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
               }
               if(lbwpMaxDpart != null && NumberUtils.greater(lbwpMaxDpart, BigDecimal.ZERO)) {
            	   if(StringUtils.isEmpty(timeRange)) {
            		   timeRange = "<=" + lbwpMaxDpart.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            	   } else {
            		   timeRange = lbwpMinDpart.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "~"  + lbwpMaxDpart.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            	   }
            	   if(flag)
            	   flag =  NumberUtils.lessEqual(timeGap, lbwpMaxDpart);
               }
               // An out-of-window time only throws for final_rs 1. Otherwise flag is stored on
               // wpInfo, and each batch overwrites it, so the last batch's value remains.
               if(!flag && curLb.getInt("final_rs") == 1) {
            	   throw new BusinessException(messageHelper.getAsFormat("mes.msg.0870", new Object[]{timeGap, timeRange}));
               }
               wpInfo.setObject("flag", flag);
            }
            boolean isUnBindLbwp = curLb.existsAndNotEmpty("is_unbind_lbwp") && curLb.getString("is_unbind_lbwp").contentEquals("y");
            // A completed batch is rejected unless this is a retest, the last sampling judge step,
            // or an unbind.
            if ("n".equals(mesWpContext.getString("is_retest_wp")) && "y".equals(curLb.getString("is_wp_cmp")) && !isLastRndWp && !isUnBindLbwp) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0860", new Object[]{curLb.getString("lb_code")}));
	        }

        }

        // Cross-order packed batches at a batch-QC step require every other order containing them
        // to use the same cl_lev_type at this step.
        if("y".equals(wpInfo.getString("is_bat_qc"))) {
            List<DataRowImpl> cpxPackLbList = curLbDataTable.stream().filter(curLb -> "y".equals(curLb.getString("is_cpx_pack"))).collect(Collectors.toList());
            if(cpxPackLbList.size() > 0) {
                lbCodeList = cpxPackLbList.stream().map(cpxPackLb -> cpxPackLb.getString("lb_code")).collect(Collectors.toList());
                DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", moInfo.getString("org_code"));
				dataRow.setString("mo_code", moInfo.getString("mo_code"));
				dataRow.setObject("lb_code", lbCodeList);
				String sql = "select distinct mo_code from mes_mo_lb\n"
						+ " where org_code =:org_code and mo_code <>:mo_code and lb_code in (:lb_code)";
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);

                if(dataTable.isNotEmpty()) {
                    List<String> moCodeList = dataTable.stream().map(mo -> mo.getString("mo_code")).collect(Collectors.toList());
                    dataRow = DataRowImpl.create();
					dataRow.setString("org_code", moInfo.getString("org_code"));
					dataRow.setString("wp_code", wpInfo.getString("wp_code"));
					dataRow.setObject("mo_code", moCodeList);
					dataRow.setInt("cl_lev_type", wpInfo.getInt("cl_lev_type"));
					sql = "select distinct mo_code from bs_mo_tpwp\n"
							+ " where org_code =:org_code and mo_code in (:mo_code) and wp_code =:wp_code and cl_lev_type <>:cl_lev_type";
					dataTable = masterDaoHelper.select(sql, dataRow);
                    if(dataTable.isNotEmpty()) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1109", new Object[]{dataTable.get(0).getString("mo_code"), wpInfo.getString("wp_code")}));
                    }
                }
            }
        }

        checkTransLbs(mesWpContext);
        mesWpContext.setObject("scrap_lb_across", scrapLbAcross);
        // 工作单元
        String wuCode = mesWpContext.getString("wu_code");
        // wuCode is replaced by the resolved work unit and used for all progress lookups below.
        DataRow wuInfo = getWuByWp(moInfo, wpInfo, wuCode);
        if (null != wuInfo) {
            wuCode = wuInfo.getString("wu_code");
            mesWpContext.setObject("wu_info", wuInfo);
            mesWpContext.setString("wu_code", wuInfo.getString("wu_code"));
            mesWpContext.setString("wu_name", wuInfo.getString("wu_name"));
        }
        else {
            // wu_name is cleared so an earlier value does not remain when no work unit resolves.
            mesWpContext.setString("wu_name", null);
        }

        // 设备
        DataRow devInfo = getDevByWu(wuInfo);
        if (null != devInfo) {
            mesWpContext.setObject("dev_info", devInfo);
            mesWpContext.setString("dev_code", devInfo.getString("dev_code"));
        }

        // 作业组
        if (mesWpContext.existsAndNotEmpty("wc_code")) {
            DataRow wcInfo = checkHelper.checkData("bs_wc", mesWpContext, 9L);
            mesWpContext.setObject("wc_info", wcInfo);
        }

        if(mesWpContext.existsAndNotEmpty("team_code")) {
            DataRow teamInfo = checkHelper.checkData("bs_team", mesWpContext, 9L);
            mesWpContext.setObject("team_info", teamInfo);
        }

        // Job checks run only when is_check_wu is "y" and the order uses jobs.
        if("y".equals(mesWpContext.getString("is_check_wu"))) {
        if("y".equals(moInfo.getString("use_job"))&&mesWpContext.existsAndNotEmpty("convert_lb")&&"y".equals(mesWpContext.getString("convert_lb"))) {
            mesWpContext.setString("batch", "n");
            mesWpContext.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            masJobWorkService.checkJob(mesWpContext);
        }
        if("y".equals(moInfo.getString("use_job"))&&mesWpContext.existsAndNotEmpty("box_lb")&&"y".equals(mesWpContext.getString("box_lb"))) {
            mesWpContext.setString("batch", "n");
            mesWpContext.setString("rp_is_normal", "y");
            masJobWorkService.jobBoxLbCheck(mesWpContext);
        }
        if ("y".equals(moInfo.getString("use_job")) && mesWpContext.existsAndNotEmpty("report_work_type") && 8 == mesWpContext.getInt("report_work_type")) {
            mesWpContext.setString("batch", "n");
            mesWpContext.setString("scan_lb_code", "y");
            masJobWorkService.checkJob(mesWpContext);
        }
        }
        masTpwpQcCheck(mesWpContext);

        // FIFO is checked for non-transfer, non-batch-QC steps. Transfer steps are checked only
        // under job conversion with the work-unit check on.
        if ("n".equals(wpInfo.getString("is_tf_lb"))) {
            if ("n".equals(wpInfo.getString("is_bat_qc"))) {
                masReportWorkPublicFunService.checkLbFifo(moInfo, lbInfo, wpInfo, "n", null);
            }
        } else if ("y".equals(moInfo.getString("use_job")) && mesWpContext.existsAndNotEmpty("convert_lb")
                && "y".equals(mesWpContext.getString("convert_lb")) && "y".equals(mesWpContext.getString("is_check_wu"))) {
            masReportWorkPublicFunService.checkLbFifo(moInfo, lbInfo, wpInfo, "n", null);
        }

        // 检查订单工序生产
        List<DataRow> relationWpList = new ArrayList<>();
		DataRow bsMoProgWpDataRow = getWpProg(moInfo, wpInfo, wuCode);
        // A missing progress row throws for cal_res_type 2 without a work unit and for every
        // cal_res_type 1 case. The message depends on whether a wu_code was entered.
        if (null == bsMoProgWpDataRow) {
        	if(moInfo.getInt("cal_res_type")==2&&null==wuInfo) {
        		throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("wu_code")}));
        	}
        	else if(moInfo.getInt("cal_res_type")==1) {
        		if(null==wuInfo) {
	        		if(StringUtils.isBlank(wuCode)) {
	            		throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("wu_code")}));
	            	}
	        		else {
            			throw new BusinessException(messageHelper.getAsFormat("mes.msg.1172", new Object[]{mesWpContext.getString("mo_code"),mesWpContext.getString("wp_code"),mesWpContext.getString("wu_code")}));
	        		}
	        	}else {
        			throw new BusinessException(messageHelper.getAsFormat("mes.msg.1172", new Object[]{mesWpContext.getString("mo_code"),mesWpContext.getString("wp_code"),mesWpContext.getString("wu_code")}));
	        	}
        	}
        }
        // The first step is rejected when its progress wp_stat is 4.
        if("y".equals(wpInfo.getString("is_first_wp"))&&bsMoProgWpDataRow.getInt("wp_stat")==4) {
		            	String wpMsg =  messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + wpInfo.getString("wp_code");
		            	String wpStatMsg =  columnMapHelper.getColumnValueName("wp_stat", bsMoProgWpDataRow.getInt("wp_stat"));
		            	throw new BusinessException(messageHelper.getAsFormat("mes.msg.0967", 
		    					new Object[] {messageHelper.getColumn("mo_code"), moInfo.getString("mo_code"), wpMsg, wpStatMsg}));
        }
        
        notFirstWpProduction(mesWpContext);
        // The progress row is read again after notFirstWpProduction; everything below uses this
        // second read.
        bsMoProgWpDataRow = getWpProg(moInfo, wpInfo, wuCode);
        checkWpProduction(mesWpContext);
        // production_confirm stops here, before checkMp and the post and related-step checks.
        if(mesWpContext.existsAndNotEmpty("production_confirm")&&"y".equals(mesWpContext.getString("production_confirm"))) {
        	return;
        }
        // 检查投产范围
        checkMp(mesWpContext);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
 		       // "-" is the work-unit key for progress without a work unit. The same value is
 		       // tested at 802.
 		       dataRow.setString("wu_code", null == wuCode ?"-" :wuCode);
        DataRow temp = getBsMoProgWpTotal(dataRow);
        bsMoProgWpDataRow.setNumeric("wp_tqty", temp.getNumeric("wp_tqty"));
        bsMoProgWpDataRow.setNumeric("wp_ngqty", temp.getNumeric("wp_ngqty"));
        // wp_stat 1 is rejected for cal_res_type 1 outside phase_type 2, unless the order is in a
        // related order.
        if (moInfo.getInt("phase_type") != 2 && moInfo.getInt("cal_res_type") == 1 && null != bsMoProgWpDataRow
                && bsMoProgWpDataRow.getInt("wp_stat") == 1) {
        	if(!checkMoInRelMo(moInfo)) {
           dataRow = new DataRowImpl();
           dataRow.setObject("wp_code", wpInfo.getObject("wp_code"));
           dataRow.setObject("wp_stat", bsMoProgWpDataRow.getObject("wp_stat"));
           String msg = checkHelper.getColumnStatNotOptMsg(dataRow, "wp_code","wp_stat");
           throw new BusinessException(msg);
        }
        }

        // Bad-product handling steps check only themselves. Other steps also check their related
        // steps.
        if ("n".equals(wpInfo.getString("is_ngdeal_wp"))) {
            relationWpList = getRelationWps(mesWpContext);
        }else{
            relationWpList.add(wpInfo);
        }
        mesWpContext.setObject("relation_wps", relationWpList);
        

		Integer mesP0123 = bsPhasePrmService.getInt(moInfo.getString("org_code"),moInfo.getString("phase_code"),
				"mesp0123", false);
		// 同岗位多人报工时,检查当前用户是否为该岗位的上岗人员
		if (2 == mesP0123 && mesWpContext.notExistsOrIsEmpty("lbwp_src_type")) {
			can: {
				String sql = "select 1 from bs_mo_mn_post bm\n"
						+ " where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code";
				if (!masterDaoHelper.hasData(sql, wpInfo))
					break can;
				String userCode = requestHelper.getUser().getUserCode();
				dataRow = DataRowImpl.create();
				dataRow.setString("org_code", mesWpContext.getString("org_code"));
				dataRow.setString("login_user_code", userCode);
				sql = "select em_code from bs_emp where org_code =:org_code and login_user_code =:login_user_code";
				DataTable dataTable = masterDaoHelper.select(sql, dataRow);

				boolean isError = false;
				if (dataTable.isEmpty())
					isError = true;
				if (!isError) {
					String emCode = dataTable.get(0).getString("em_code");
					sql = "select ml.pstld_user, ml.wu_code from mes_mo_post_ld ml\n"
							+ " where ml.org_code =:org_code and ml.mo_code =:mo_code and ml.wp_code =:wp_code and ml.pstld_stat = 1 and ml.created_date between :before_date and :after_date";
					DataTable mesMoPostLdDataTable = masterDaoHelper.select( sql, wpInfo);
					DataRow finalBsMoProgWpDataRow = bsMoProgWpDataRow;
					List<DataRowImpl> curMesPostLdList = mesMoPostLdDataTable.stream()
							.filter(mesMoPostLd -> finalBsMoProgWpDataRow.getString("wu_code")
									.equals(mesMoPostLd.getString("wu_code")))
							.collect(Collectors.toList());
					if (curMesPostLdList.size() > 0) {
						List<DataRowImpl> otherMesPostLdList = curMesPostLdList.stream()
								.filter(mesMoPostLd -> !emCode.equals(mesMoPostLd.getString("pstld_user")))
								.collect(Collectors.toList());
						// Any open post on the same work unit held by another employee, or a user
						// with no employee record, raises 1203 or 1204.
						if (otherMesPostLdList.size() > 0)
							isError = true;
					}
				}
				if (isError) {
					if ("-".equals(bsMoProgWpDataRow.getString("wu_code")))
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1204", new Object[]{userCode,
								wpInfo.getString("wp_code")}));
					else
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1203", new Object[]{userCode,
								wpInfo.getString("wp_code"), bsMoProgWpDataRow.getString("wu_code")}));
				}
			}
		}
        
        
        for(DataRow bsMoTpwpDataRow: relationWpList) {
            if (bsMoTpwpDataRow.getString("wp_code").equals(wpInfo.getString("wp_code"))) {
	            if (moInfo.getInt("phase_type") != 2 && moInfo.getInt("cal_res_type") == 1 && bsMoProgWpDataRow.getInt("wp_stat") == 1) {
	            	if(!checkMoInRelMo(moInfo)) {
		            	String wpMsg =  messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + bsMoTpwpDataRow.getString("wp_code");
		            	String wpStatMsg =  columnMapHelper.getColumnValueName("wp_stat", bsMoProgWpDataRow.getInt("wp_stat"));
		            	throw new BusinessException(messageHelper.getAsFormat("mes.msg.0967", 
		    					new Object[] {messageHelper.getColumn("mo_code"), moInfo.getString("mo_code"), wpMsg, wpStatMsg}));
	            	}
	            }
	            
	            //检查工序产出批量
	            if(moInfo.getInt("mo_type")!= 3) {
	            	// Output batch checks are skipped for mo_type 3.
	            	checkProgWp(moInfo, wpInfo, curLbDataTable.getRows());
	            }
	        }else {
                // A related step's progress is found with its own work unit, but its totals are
                // read with the scanned step's wuCode.
                String wuCodeTemp=getWuByMoWp(bsMoTpwpDataRow);
            DataRow otherBsMoProgWpDataRow = getWpProg(moInfo, bsMoTpwpDataRow, wuCodeTemp);
            if (null == otherBsMoProgWpDataRow) {
            	throw new BusinessException(messageHelper.getAsFormat("mes.msg.1706", new Object[]{moInfo.getString("mo_code"),bsMoTpwpDataRow.getString("wp_code")}));
            }
            dataRow = DataRowImpl.create();
            dataRow.setString("org_code", moInfo.getString("org_code"));
            dataRow.setString("mo_code", moInfo.getString("mo_code"));
            dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
            dataRow.setString("wu_code", null == wuCode ?"-" :wuCode);
            temp = getBsMoProgWpTotal(dataRow);
            otherBsMoProgWpDataRow.setNumeric("wp_tqty", temp.getNumeric("wp_tqty"));
            otherBsMoProgWpDataRow.setNumeric("wp_ngqty", temp.getNumeric("wp_ngqty"));

            if (moInfo.getInt("phase_type") != 2 && moInfo.getInt("cal_res_type") == 1 && otherBsMoProgWpDataRow.getInt("wp_stat") == 1) {
	            	if(!checkMoInRelMo(moInfo)) {
		            	String wpMsg =  messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + bsMoTpwpDataRow.getString("wp_code");
		            	String wpStatMsg =  columnMapHelper.getColumnValueName("wp_stat", bsMoProgWpDataRow.getInt("wp_stat"));
		            	throw new BusinessException(messageHelper.getAsFormat("mes.msg.0967", 
		    					new Object[] {messageHelper.getColumn("mo_code"), moInfo.getString("mo_code"), wpMsg, wpStatMsg}));
	            	}
	            }

            //检查工序产出批量
            if(moInfo.getInt("mo_type")!= 3) {
            	checkProgWp(moInfo, bsMoTpwpDataRow, curLbDataTable.getRows());
            }
            }
        }
        // The draw check runs last, after all step and post checks have passed.
        checkWpDraw(moInfo, wpInfo);
    }

    public String getWuByMoWp(DataRow bsMoTpwpDataRow) {
        String sql = " select bmpw.wu_code \n" +
                " from bs_mo_prog_wp bmpw\n" +
                " left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id and bmpw.wu_code = bmsw.wu_code\n" +
                " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code \n" +
                " and bmpw.mo_tpwp_id =:mo_tpwp_id ";

        DataRow t = new DataRowImpl();
        t.setObject("org_code", bsMoTpwpDataRow.getObject("org_code"));
        t.setObject("mo_code", bsMoTpwpDataRow.getObject("mo_code"));
        t.setObject("mo_tpwp_id", bsMoTpwpDataRow.getObject("mo_tpwp_id"));

        DataRow dataRow = this.masterDaoHelper.selectOne(sql, t);

       // Returns null both when no progress row matches and when its wu_code is empty.
       return null == dataRow?null:dataRow.existsAndNotEmpty("wu_code")?dataRow.getString("wu_code"):null;
    }

    /**
     * 扫码报工/提交时的首件检查：标签已在当前工序报工则抛出异常
     * @param curLb
     * @param wpInfo
     */
    public void checkHasFristScan(DataRow curLb, DataRow wpInfo) {
        // A missing or empty wp_rs counts as 99, so a label without a wp_rs is treated like one
        // with wp_rs 99.
        int wpRs = 99;
        if (curLb.existsAndNotEmpty("wp_rs")) {wpRs = curLb.getInt("wp_rs");}

        // The check throws only when all three hold: the label belongs to this same process step,
        // it already has a report time, and its wp_rs is 99 or absent. If any one fails, the
        // method returns without error.
        if (!(curLb.existsAndNotEmpty("mo_tpwp_id") && curLb.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id")) //工序ID
                && curLb.existsAndNotEmpty("lbwp_pbdate") //有报工时间
                 && wpRs == 99)){
                return;
        };

        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1175", new Object[]{curLb.getString("lb_code")}));
    }

    /**
     * 工序点检发送检验逻辑
     *
     * @param mesWpContext
     */
    private void masTpwpQcCheck(DataRow mesWpContext) {

        // With QC turned off, no inspection check is made and qctp_check is never set.
        boolean enableQc = grantHelper.enableQc();
        if (!enableQc) {
            return;
        }

        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);

        if ("y".equals(wpInfo.getString("is_tf_lb"))) {
            return;
        }

        String mpTpwpId = wpInfo.getString("mo_tpwp_id");
        DataRow qcPam = new DataRowImpl();
        qcPam.setString("mo_tpwp_id", mpTpwpId);
        qcPam.setString("org_code", mesWpContext.getString("org_code"));

        // The rows are ordered by qcorder, and only the row that selectOne returns drives the
        // check.
        String sql = "select a.*,b.qctp_name,b.qcorder,b.scrap_num,b.qctp_spcl from bs_mo_tpwp_qctp a\n" +
                "left join qc_qctp_type b on a.org_code = b.org_code and a.qctp_code  = b.qctp_code \n" +
                "where a.mo_tpwp_id =:mo_tpwp_id and a.org_code=:org_code order by b.qcorder";
        DataRow qcRow = this.masterDaoHelper.selectOne(sql, qcPam);
        // A process step with no inspection type configured passes without any check.
        if (null != qcRow) {
            DataRow qcCheck = new DataRowImpl();
            qcCheck.setString("org_code", mesWpContext.getString("org_code"));
            qcCheck.setString("mo_code", mesWpContext.getString("mo_code"));
            qcCheck.setString("mtrl_code", moInfo.getString("prod_code"));
            qcCheck.setString("qctp_code", qcRow.getString("qctp_code"));//检验类型
            qcCheck.setString("sd_wp_code", wpInfo.getString("wp_code"));//工序
            qcCheck.setString("cust_code", moInfo.getString("cust_code"));
            qcCheck.setString("lotno", moInfo.getString("prod_lotno"));
            qcCheck.setString("sku_code", moInfo.getString("prod_sku_code"));
            qcCheck.setString("sd_trx_code", moInfo.getString("mo_code"));


            //获取lb表
            DataTable lpnList = new DataTable();
            DataTable lbTable = null;
            if ("y".equals(wpInfo.getString("is_tf_lb"))) { //是否生成新标签
                lbTable = mesWpContext.getObject("new_lbs", DataTable.class);
            } else {
                lbTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            }

            DataRow lbCheck = new DataRowImpl();
            lbCheck.setString("mo_code", moInfo.getString("mo_code"));
            lbCheck.setString("org_code", moInfo.getString("org_code"));
            // The QC label type is looked up from the first label only. The label table must hold
            // at least one row, or this line fails.
            lbCheck.setString("lb_code", lbTable.get(0).getString("lb_code"));
            DataRow typeRow = masReportWorkPublicFunService.getQcLbType(lbCheck);

            if ("y".equals(wpInfo.getString("is_tf_lb"))) {
                qcCheck.setInt("cl_lb_type", 2); //转移
            } else if (mesWpContext.existsAndNotEmpty("report_work_type") && 8 == mesWpContext.getInt("report_work_type")) {
                qcCheck.setInt("cl_lb_type", 3);
            } else {
                qcCheck.setInt("cl_lb_type", typeRow.getInt("cl_lb_type"));
            }

            // Each label becomes one lpn entry with a fresh ext_seq, taking its quantity from
            // lb_qty.
            for (int i = 0; i < lbTable.size(); i++) {
                DataRow lbRow = lbTable.get(i);
                DataRow lbInfo = new DataRowImpl();
                lbInfo.setString("ext_seq", uuidHelper.next());
                lbInfo.setNumeric("lpn_qty", lbRow.getNumeric("lb_qty"));
                lbInfo.setString("lpn", lbRow.getString("lb_code"));
                lpnList.add((DataRowImpl) lbInfo);
            }
            qcCheck.setObject("lpns", lpnList);
            //呼叫接口檢測，失敗拋異常
            qcClMasCommonService.checkInspectByWpQc(qcCheck);
            // The context gets the check row only after checkInspectByWpQc returns. A failed check
            // leaves qctp_check unset.
            mesWpContext.setObject("qctp_check", qcCheck);
        }
    }

    /**
     * 根据工单id和工序扫码分割后的工序的工单id 查询汇总标签 返回多个 每个只有一个标签数量
     *
     * @param orgCode
     * @param moCode
     * @param moTpwpId
     * @return
     */
    public List<DataRow> selectByMoAndWpBySplit(String orgCode, String moCode, String moTpwpId) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("mo_tpwp_id", moTpwpId);
        String sql = "select null acclb_code, blt.label_temp_name, blt.prt_tool_type, wp.wp_code chk_wp_code, wp.wp_name chk_wp_name, " +
                "o.olbrule_name, l.lbtype_name sub_lbtype_name, l.lb_crt_type, r.lbrule_name sub_lbrule_name, c.mtrl_name, " +
                "b.*\n" +
                " from bs_mo_lb_stdacc b\n" +
                " left join bs_lbtype l on b.org_code = l.org_code and l.lbtype_code = b.sub_lbtype_code\n" +
                " left join bs_lbrule r on b.org_code = r.org_code and r.lbrule_code = b.sub_lbrule_code\n" +
                " left join bs_mtrl c on b.org_code = c.org_code and c.mtrl_code = b.mtrl_code\n" +
                " left join bs_olbrule o on b.org_code = o.org_code and o.olbrule_code = b.olbrule_code\n" +
                " left join bs_label_temp blt on blt.label_temp_code = b.label_temp_code\n" +
                " left join bs_mo_tpwp a on b.org_code = a.org_code and b.mo_code = a.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                " left join bs_wp wp on b.org_code = wp.org_code and a.wp_code = wp.wp_code \n" +
                " where b.org_code =:org_code and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id";

        DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
        if (dataTable.size() > 0) {
            List<DataRow> all = new ArrayList<>();
            for (DataRow bsMoLbStdaccDataRow : dataTable.getRows()) {
                // Each standard row is expanded into lb_cnt copies. For example, lb_cnt 3 gives
                // three rows, each with lb_cnt 1 and its own global_id. An lb_cnt of 0 or less
                // adds no rows.
                long lbCnt = bsMoLbStdaccDataRow.getLong("lb_cnt");
                for (int i = 0; i < lbCnt; i++) {
                    DataRow newDataRow = DataRowImpl.create();
                    // The copied columns come first so that lb_cnt and global_id, set next,
                    // replace the copied values.
                    newDataRow.addAll(bsMoLbStdaccDataRow);
                    newDataRow.setLong("lb_cnt", 1L);
                    newDataRow.setString("global_id", this.uuidHelper.next());
                    all.add(newDataRow);
                }
            }
            return all;
        } else {
            // The shared empty list cannot be changed, so callers must not add rows to the result.
            return Collections.EMPTY_LIST;
        }
    }

	// 检查转换批次
	public void checkTransLbs(DataRow mesWpContext) {
		// 工单数据
		DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
		// 工序数据
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		// 是否是转换批（来自：工序表）
		if(wpInfo.getString("is_tf_lb").equals("y") && mesWpContext.getInt("wp_rs") == 1){
			// 新批次类型为空的时候报错
			if(wpInfo.existsAndIsEmpty("new_lbtype_code")){
				throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0888", new Object[]{wpInfo.getString("wp_code")}));
			}
			// 工序类型为3时，当前批次量不得小于标准批量
			if(mesWpContext.existsAndNotEmpty("wp_type") && mesWpContext.getInt("wp_type") == 3){
				// 当前批次
				DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
				// 循环当前批次
				for(DataRow curLb : curLbDataTable.getRows()){
					// Process type 3 rejects any current batch whose lb_qty is below lb_stdqty. A
					// quantity equal to the standard passes.
					if(NumberUtils.greater(wpInfo.getNumeric("lb_stdqty"), curLb.getNumeric("lb_qty"))){
						throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1102", new Object[]{wpInfo.getString("wp_code"),
								curLb.getNumeric("lb_qty")}));
					}
				}
			}
			// 需要检查的新批次
			if(mesWpContext.existsAndNotEmpty("new_lbs")){
				// 新批次数据表
				DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
				// 新批次代码数据集合
				List<String> lbCodeList = newLbDataTable.stream().map(lb -> lb.getString("lb_code")).collect(Collectors.toList());

				// 查询批次类型数据
				DataRow bsLbtypeDataRow = new DataRowImpl();
				bsLbtypeDataRow.setString("model_code", "bs_lbtype");
				bsLbtypeDataRow.setString("org_code", moInfo.getString("org_code"));
				bsLbtypeDataRow.setString("lbtype_code", wpInfo.getString("new_lbtype_code"));
				bsLbtypeDataRow.setLong("check_type", 1L);
				// The looked-up type row replaces the request row. Its lb_crt_type picks the
				// branch taken for codes that have no stored batch.
				bsLbtypeDataRow = this.checkHelper.checkData(bsLbtypeDataRow);
				// 分割批次列表
				List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
				// 工单批次数据
				DataTable dataTable = new DataTable();
				for(List<String> grp : grpList){
					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("org_code", moInfo.getString("org_code"));
					dataRow.setString("mo_code", moInfo.getString("mo_code"));
					dataRow.setObject("lb_code", grp);
					dataRow.setDate("before_date", moInfo.getDate("created_date"));
					// The date window runs from the work order's creation to one day past server
					// time. Batches created before the work order are not matched.
					dataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
					
					String sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, " +
							"lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, next_wp_code, is_tf_lb, new_lbtype_code, new_lb_code, " +
							"src_lb_code, org_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, " +
							"cur_wvalue, et_side, track_num, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, is_print, print_user, " +
							"print_times, is_sdcl, sd_cl_user, is_cpx_pack, pallet_code, rework_tp_code, remark\n" + 
							" from mes_mo_lb m\n" + 
							" where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code) and m.created_date between :before_date and :after_date";
					DataTable grpDataTable = this.masterDaoHelper.select(sql, dataRow);
					dataTable.addRows(grpDataTable.getRows());
				}

				// 遍历新批次列表检查数据
				List<DataRowImpl> newLbs = newLbDataTable.getRows();
				// An index loop is used because each entry is replaced in place at the end of the
				// pass.
				for(int i = 0; i < newLbs.size(); i++){
					// 新批次号
					String lbCode = newLbs.get(i).getString("lb_code");
					// 新批次号生产批次数据
					List<DataRowImpl> temp = dataTable.stream().filter(m -> m.getString("lb_code").equals(lbCode)).collect(Collectors.toList());
					DataRowImpl newLbDb = null;
					// 存在，则取第一个对象
					if(temp.size() > 0){
						// If the window holds several rows with the same lb_code, the first one is
						// used.
						newLbDb = temp.get(0);
					}
					// 不存在时
					if(newLbDb == null){
						// 批次创建类型为3时
						if(bsLbtypeDataRow.getInt("lb_crt_type") == 3){
							// 校验外部批次号
							if(wpInfo.existsAndNotEmpty("olbrule_code")){
								// 外部批次
								DataRow dataRow = DataRowImpl.create();
								dataRow.setString("aorg_code", moInfo.getString("org_code"));
								dataRow.setString("aolbrule_code", wpInfo.getString("olbrule_code"));
								dataRow.setString("alabel_id", lbCode);
								this.bsService.bsCheckOllabel(dataRow);
							}
							// 单机作业时校验新批次的入库完工情况
							DataRow dataRow = DataRowImpl.create();
							dataRow.setString("org_code", moInfo.getString("org_code"));
							dataRow.setString("mo_code", moInfo.getString("mo_code"));
							// 是否单机作业
							if(mesWpContext.existsAndNotEmpty("is_single_use") && "y".equals(mesWpContext.getString("is_single_use"))){
								DataRowImpl lbDataRow = new DataRowImpl();
								lbDataRow.setString("lb_code", lbCode);
								DataTable lbDataTable = new DataTable();
								lbDataTable.add(lbDataRow);
								// 设置参数
								dataRow.setObject("lb_list",lbDataTable);
								this.mesMoLbService.mesMoLbImpCheckPhase(dataRow);
							}
							// This placeholder stands in for a batch not yet stored. It has zero
							// quantity, lb_stdqty as the initial quantity, wp_rs 99 and is_exist
							// "n", so the checks below treat it like a stored row.
							newLbDb = new DataRowImpl();
							String sql = "select 1 from bs_lb_unichk where lb_code =:lb_code";
							dataRow = DataRowImpl.create();
							dataRow.setString("lb_code", lbCode);
							// The uniqueness record is attached only when the code is not yet
							// registered. It reuses the row already holding lb_code and adds the
							// work order and "mes" as the requester.
							if(!this.masterDaoHelper.hasData(sql, dataRow)){
								dataRow.setString("req_doc_code", moInfo.getString("mo_code"));
								dataRow.setString("req_sys_code", "mes");
								newLbDb.setObject("bs_lb_unichk", dataRow);
							}
							newLbDb.setString("org_code", mesWpContext.getString("org_code"));
							newLbDb.setString("mo_code", mesWpContext.getString("mo_code"));
							newLbDb.setString("lb_code", lbCode);
							newLbDb.setNumeric("init_lb_qty", wpInfo.getNumeric("lb_stdqty"));
							newLbDb.setNumeric("lb_qty", BigDecimal.ZERO);
							// The type is taken from the looked-up type row, not from the process.
							newLbDb.setString("lbtype_code", bsLbtypeDataRow.getString("lbtype_code"));
							newLbDb.setInt("wp_rs", 99);
							newLbDb.setString("lb_grp", null);
							newLbDb.setString("mo_tpwp_id", null);
							newLbDb.setString("next_mo_tpwp_id", null);
							newLbDb.setInt("ng_judge_type", 0);
							newLbDb.setNumeric("wp_rp_qty", BigDecimal.ZERO);
							newLbDb.setNumeric("wp_mj_qty", BigDecimal.ZERO);
							newLbDb.setNumeric("wp_sp_qty", BigDecimal.ZERO);
							newLbDb.setNumeric("wp_rw_qty", BigDecimal.ZERO);
							newLbDb.setNumeric("wp_pt_qty", BigDecimal.ZERO);
							newLbDb.setInt("et_side", 0);
							newLbDb.setInt("track_num", 0);
							newLbDb.setString("is_tf_lb", "n");
							newLbDb.setString("is_print", "n");
							newLbDb.setString("is_sdcl", "n");
							newLbDb.setString("is_chg_lb", "n");
							newLbDb.setString("is_split_lb", "n");
							newLbDb.setString("is_wp_cmp", "n");
							// 是否整包批次取自上下文
							if(mesWpContext.existsAndNotEmpty("is_cpx_pack") && "y".equals(mesWpContext.getString("is_cpx_pack"))){
								newLbDb.setString("is_cpx_pack", "y");
							}else{
								newLbDb.setString("is_cpx_pack", "n");
							}
							newLbDb.setString("is_exist", "n");
						}else{
							// 是否整包批次
							if(mesWpContext.notExists("is_cpx_pack") 
									|| "n".equals(mesWpContext.getString("is_cpx_pack"))){
								// lb_code is written into the caller's context so the error
								// message can name the batch.
								mesWpContext.setString("lb_code", lbCode);
								throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(mesWpContext, 
										new String[]{"org_code", "mo_code", "lb_code"}));
							}
							newLbDb = new DataRowImpl();
							newLbDb.setString("org_code", mesWpContext.getString("org_code"));
							newLbDb.setString("mo_code", mesWpContext.getString("mo_code"));
							newLbDb.setString("lb_code", lbCode);
							newLbDb.setNumeric("init_lb_qty", wpInfo.getNumeric("lb_stdqty"));
							newLbDb.setNumeric("lb_qty", BigDecimal.ZERO);
							newLbDb.setString("lbtype_code", bsLbtypeDataRow.getString("lbtype_code"));
							newLbDb.setInt("wp_rs", 99);
							newLbDb.setString("lb_grp", null);
							newLbDb.setString("mo_tpwp_id", null);
							newLbDb.setString("next_mo_tpwp_id", null);
							newLbDb.setInt("ng_judge_type", 0);
							newLbDb.setNumeric("wp_rp_qty", BigDecimal.ZERO);
							newLbDb.setNumeric("wp_mj_qty", BigDecimal.ZERO);
							newLbDb.setNumeric("wp_sp_qty", BigDecimal.ZERO);
							newLbDb.setNumeric("wp_rw_qty", BigDecimal.ZERO);
							newLbDb.setNumeric("wp_pt_qty", BigDecimal.ZERO);
							newLbDb.setInt("et_side", 0);
							newLbDb.setInt("track_num", 0);
							newLbDb.setString("is_tf_lb", "n");
							newLbDb.setString("is_print", "n");
							newLbDb.setString("is_sdcl", "n");
							newLbDb.setString("is_chg_lb", "n");
							newLbDb.setString("is_split_lb", "n");
							newLbDb.setString("is_wp_cmp", "n");
							// 是否整包批次取自上下文
							if(mesWpContext.existsAndNotEmpty("is_cpx_pack") && "y".equals(mesWpContext.getString("is_cpx_pack"))){
								newLbDb.setString("is_cpx_pack", "y");
							}else{
								newLbDb.setString("is_cpx_pack", "n");
							}
							newLbDb.setString("is_exist", "n");
						}
					}
					
					// 如果新批次号不为空，且不等于批次号，则报错
					if (newLbDb.existsAndNotEmpty("new_lb_code")
							&& (!newLbDb.getString("new_lb_code").equals(newLbDb.getString("lb_code")))) {
						
						String newLbCode = newLbDb.getString("new_lb_code");
						// "-" means the real new codes are in mes_mo_tflb, excluding source types
						// 2 and 3. If no row is found, "-" itself appears in the message.
						if("-".equals(newLbCode)) {
							String sql = "select new_lb_code from mes_mo_tflb\n" + 
							" where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and tf_src_type not in (2, 3)";
							DataTable mesMoTflbDataTable = this.masterDaoHelper.select(sql, newLbDb.asMap());
							if(mesMoTflbDataTable.isNotEmpty()) {
								List<String> newLbCodeList = mesMoTflbDataTable.stream().map(mesMoTflb -> mesMoTflb.getString("new_lb_code")).collect(Collectors.toList());
								// The message names at most three codes. For example, five rows
								// give "A,B,C".
								if(newLbCodeList.size() > 3) newLbCodeList = newLbCodeList.subList(0, 3);
								newLbCode = String.join(",", newLbCodeList);
							}
						}
						
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0806",
								new Object[] {newLbDb.getString("lb_code"), newLbCode }));
					}
					// 批次类型不为给定的新批次类型
					if (!(newLbDb.getString("lbtype_code").equals(wpInfo.getString("new_lbtype_code")))) {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0846",
								new Object[] { newLbDb.getString("lb_code") }));
					}
					// 存在生产工序，且与当前工序不一致
					if(newLbDb.existsAndNotEmpty("mo_tpwp_id") && !(newLbDb.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id")))){
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0847", new Object[]{newLbDb.getString("lb_code")}));
					}
					// 工序类型为4时，校验新批次的在制值与工序标准批量
					if(mesWpContext.existsAndNotEmpty("wp_type") && mesWpContext.getInt("wp_type") == 4){
						BigDecimal newLbQty = newLbDb.getNumeric("lb_qty");
						BigDecimal otherCpxPackQty = BigDecimal.ZERO;
						if("y".equals(newLbDb.getString("is_cpx_pack"))){
							// 新批次在其他工单的整包批次量
							String sql = "select mo_code, lb_qty from mes_mo_lb\n" + 
									" where org_code =:org_code and mo_code <>:mo_code and lb_code =:lb_code and lbtype_code =:lbtype_code and is_tf_lb = 'n'";
							DataTable cpxLbDataTable = this.masterDaoHelper.select(sql, newLbDb.asMap());
							if(cpxLbDataTable.isNotEmpty()){
								for(DataRow cpxLb : cpxLbDataTable.getRows()){
									otherCpxPackQty = NumberUtils.add(cpxLb.getNumeric("lb_qty"), otherCpxPackQty);
								}
							}
						}
						// 汇总在制值大于等于标准批量
						if(NumberUtils.greaterEqual(NumberUtils.add(newLbQty, otherCpxPackQty), wpInfo.getNumeric("lb_stdqty"))){
							throw new BusinessException(messageHelper.getAsFormat("mes.msg.0848", new Object[]{newLbDb.getString("lb_code")}));
						}
						// 加上当前批次后，汇总在制值大于标准批量
						if(mesWpContext.existsAndNotEmpty("cur_lbs")){
							// 当前批次的在制值总额
							BigDecimal curLbQty = BigDecimal.ZERO;
							// 当前批次数据
							DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
							for(DataRow curLb : curLbDataTable.getRows()){
								curLbQty = NumberUtils.add(curLb.getNumeric("lb_qty"), curLbQty);
							}
							// Adding the current batches may reach the standard but not exceed it.
							// With a standard of 100, new 60 plus current 40 passes, while new 60
							// plus current 41 fails.
							if(NumberUtils.greater(NumberUtils.add(newLbQty, otherCpxPackQty, curLbQty), wpInfo.getNumeric("lb_stdqty"))){
								throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1185", new Object[]{newLbDb.getString("lb_code"), wpInfo.getNumeric("lb_stdqty")}));
							}
						}
					}
					// 新批次重新赋值
					newLbs.set(i, newLbDb);
				}
				// 检查新批次
				this.checkNewLb(moInfo, newLbs);
			}

		}
	}

	// 检查新批次
	private void checkNewLb(DataRow moInfo, List<DataRowImpl> newLbs){
		// 没有新批次时不检查
		if(newLbs.size() == 0){
			return;
		}
		// 重复合批
		String sql1 = "select lb_code from mes_mo_sin_lb\n" + 
				" where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and created_date between :before_date and :after_date";
		String sql2 = "select lb_code from mes_mo_sin_lb\n" + 
				" where org_code =:org_code and mo_code =:mo_code and ext_lb_code in (:lb_code) and created_date between :before_date and :after_date";
		List<String> lbCodeList = newLbs.stream().map(newLb -> newLb.getString("lb_code")).collect(Collectors.toList());
		// 分割批次列表
		List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);

		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", moInfo.getString("org_code"));
		dataRow.setString("mo_code", moInfo.getString("mo_code"));
		dataRow.setDate("before_date", moInfo.getDate("created_date"));
		dataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
		// 按批次号检查
		for(List<String> grp : grpList){
			// One parameter row is reused for every group, and only lb_code changes between
			// groups.
			dataRow.setObject("lb_code", grp);
			DataTable dataTable = this.masterDaoHelper.select(sql1, dataRow);
			if(dataTable.isNotEmpty()){
				throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0836", new Object[]{dataTable.get(0).getString("lb_code")}));
			}
			// 按外部批次号检查
			dataTable = this.masterDaoHelper.select(sql2, dataRow);
			if(dataTable.isNotEmpty()){
				// For an ext_lb_code match, the message shows the row's lb_code, not the external
				// code.
				throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0836", new Object[]{dataTable.get(0).getString("lb_code")}));
			}
		}

	}

	// 获取工单工序所在工作单元
	public DataRow getWuByWp(DataRow moInfo, DataRow wpInfo, String wuCode){
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", moInfo.getString("org_code"));
		dataRow.setString("mo_code", moInfo.getString("mo_code"));
		dataRow.setString("pl_code", moInfo.getString("pl_code"));
		dataRow.setString("wp_code", wpInfo.getString("wp_code"));
		dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
		
		String sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code, b.is_valid, b.remark\n" + 
				" from bs_wu b\n" + 
				" where b.org_code =:org_code and b.wu_code in (select wu_code from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and wu_code <>'-')";
		if("y".equals(wpInfo.getString("is_ngdeal_wp"))){
			sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code, b.is_valid, b.remark\n" + 
				" from bs_wu b\n" + 
				" where b.org_code =:org_code and b.wu_code in (select wu_code from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and wu_code <>'-')";
		}
		DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
		// With a single candidate, an empty wuCode accepts it. A non-empty wuCode must match it
		// exactly.
		if(dataTable.isNotEmpty() && dataTable.size() == 1){
			if(StringUtils.isNotEmpty(wuCode) 
					&& !dataTable.getRows().get(0).getString("wu_code").equals(wuCode)){
				DataRow temp = DataRowImpl.create();
				temp.setString("mo_code", moInfo.getString("mo_code"));
				temp.setString("wp_code", wpInfo.getString("wp_code"));
				temp.setString("wu_code", wuCode);
				throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(temp, new String[]{"mo_code", "wp_code", "wu_code"}));
			}
			return dataTable.getRows().get(0);
		}else if(dataTable.getRows().size() > 1){
			// 没有工作单元信息
			if(StringUtils.isEmpty(wuCode)){
				// With several candidates and no wuCode, an error is raised only when is_bat_qc is
				// "n". Otherwise the first row is returned.
				if("n".equals(wpInfo.getString("is_bat_qc"))){
					throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.is.null", 
							new Object[]{this.messageHelper.getColumn("wu_code")}));
				}
				return dataTable.getRows().get(0);
			}
			// With several candidates, a given wuCode must match exactly one of them.
			List<DataRow> bsWuList = dataTable.stream().filter(bsWu -> bsWu.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
			if(bsWuList.size() == 0){
				// The error message depends on whether is_wp_need is filled.
				if(wpInfo.existsAndNotEmpty("is_wp_need")){
					throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1157", new Object[]{wuCode, wpInfo.getString("wp_code")}));
				}else{
					DataRow temp = DataRowImpl.create();
					temp.setString("mo_code", moInfo.getString("mo_code"));
					temp.setString("wp_code", wpInfo.getString("wp_code"));
					temp.setString("wu_code", wuCode);
					throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(temp, new String[]{"mo_code", "wp_code", "wu_code"}));
				}
			}else if(bsWuList.size() == 1){
				return bsWuList.get(0);
			}
		}
		// null is returned when there are no candidates, or when wuCode matches more than one.
		return null;
	}

	// 获取设备
	public DataRow getDevByWu(DataRow wuInfo){
		if(null != wuInfo){
			String sql = "select org_code, dmd_code, dev_code, dev_name, pt_code, pl_code, wu_code, dev_stat, iot_dev_code from bs_dev where org_code =:org_code and wu_code =:wu_code and is_valid = 'y'";
			DataTable dataTable = this.masterDaoHelper.select(sql, wuInfo);
			if(dataTable.isNotEmpty() && dataTable.size() == 1){
				return dataTable.get(0);
			}
		}
		return null;
	}

    /**
     * 获取订单所有线材
     */
    public List<DataRowImpl> getMoMtrlLdsByMo(DataRow moInfo,DataRow wpInfo,String wuCode){
        // Writes the time window into wpInfo, so the caller's row keeps before_date and after_date
        // afterwards. It runs from the order's created_date to one day past server time, limiting
        // rows to this order's lifetime.
        wpInfo.setDate("before_date", moInfo.getDate("created_date"));
        wpInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        String sql ="select ld_inc, org_code, mn_inc, mo_code, prod_code, wp_code, pl_code, dev_code, wu_code, sub_code,"+
                " pos_code, pos_type, mtrl_code, mtrl_spcl, dosage, is_main, main_code,"+
                " lpn_id, lpn, ld_stat, feeder_code, ld_qty, ld_by, ld_date,"+
                " used_qty, loss_qty, remain_qty, suck_qty, ud_by, ud_date, tf_code, tf_m_stat, tf_mod_qty,"+
                " mod_used_qty, is_ld_qc, ld_qc_code, ld_qc_qlty, sku_code, chkqty_stat, mtrlld_src"+
                " from mes_mo_mtrl_ld\n"+
                " where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code"+
                " and created_date between :before_date and :after_date";
        DataTable mesMoMtrlLdDataTable = masterDaoHelper.select(sql, wpInfo);
        if(mesMoMtrlLdDataTable.isNotEmpty()){
            List<DataRowImpl> mesMoMtrlLdList = mesMoMtrlLdDataTable.stream().filter(m -> {
                // Keeps rows with ld_stat 1, and rows with ld_stat 2 only when mtrlld_src is 1;
                // all other states are dropped.
                return m.getInt("ld_stat") == 1 || (m.getInt("ld_stat") == 2 && m.getInt("mtrlld_src") == 1);
            }).collect(Collectors.toList());

            // A null, empty or "-" wuCode means no work-unit filter. checkProgWp passes null to
            // get loads from every unit.
            if(StringUtils.isNotEmpty(wuCode) && !"-".equals(wuCode)){
                mesMoMtrlLdList = mesMoMtrlLdList.stream().filter(m ->{
                    return wuCode.equals(m.getString("wu_code"));
                }).collect(Collectors.toList());
            }

            return mesMoMtrlLdList;
        }
        // Only reached when the table is empty, so an empty row list is returned instead of null.
        return mesMoMtrlLdDataTable.getRows();
    }

    /**
     * 获取需求位置线材
     */
    public List<DataRowImpl> getMoMtrlLdsByLoc(DataRow bsMoMtrllocForm,List<DataRowImpl> mesMoMtrlLdForms){
        // Null or empty input is handed back as is, so callers can get null.
        if(mesMoMtrlLdForms==null || mesMoMtrlLdForms.size()<1){
            return mesMoMtrlLdForms;
        }

        // Matches are ordered by the ld_date string in natural order. This is earliest first only
        // where that string format sorts by time.
        return mesMoMtrlLdForms.stream().filter(m -> {
            return this.equals(bsMoMtrllocForm, m);
        }).sorted(Comparator.comparing(
                j -> j.getString("ld_date"),
                Comparator.naturalOrder()
        )).collect(Collectors.toList());
    }

    /**
     * A load matches a location when main_code and wp_code are equal, the pl_code test passes, and
     * dev, sub and pos codes are equal. Either row null gives false. The load's main_code and
     * wp_code must not be null.
     */
    private boolean equals(DataRow loc,DataRow mtrlLd){
        if(null==loc || null==mtrlLd){
            return false;
        }
        if(!mtrlLd.getString("main_code").equals(loc.getString("main_code")) ||
                !mtrlLd.getString("wp_code").equals(loc.getString("wp_code")) ||
                !(loc.notExistsOrIsEmpty("pl_code") || loc.getString("pl_code").equals(mtrlLd.getString("pl_code"))) ||
                !this.compareEquals(mtrlLd.getString("dev_code"),loc.getString("dev_code")) ||
                !this.compareEquals(mtrlLd.getString("sub_code"),loc.getString("sub_code")) ||
                !this.compareEquals(mtrlLd.getString("pos_code"),loc.getString("pos_code"))){
            return false;
        }
        return true;
    }

    /**
     * Null and empty both become "", so a missing code matches an empty one; (null, "") gives
     * true.
     */
    private boolean compareEquals(String source,String target){
        if(StringUtils.isEmpty(source))source="";
        if(StringUtils.isEmpty(target))target="";
        return source.equals(target);
    }

    /**
     * 校验可编程工位
     * 	1.需求治具是否上机
     * 	2.需求岗位是否上岗
     * 	3.需求位置是否全部上料
     */
    public void checkProgWp(DataRow moInfo,DataRow wpInfo,List<DataRowImpl> curLbs){

        // Orders with cal_res_type 2 skip every check at a work position flagged as the
        // NG-handling position.
        if(moInfo.getInt("cal_res_type")==2&& "y".equals(wpInfo.getString("is_ngdeal_wp"))){
            return;
        }
        if(moInfo.getInt("mo_stat")==4){
            //订单完工
            return;
        }
        DataRow bsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
        if(null!=bsMoProgWpDataRow){
            if(bsMoProgWpDataRow.getInt("wp_stat")==4){
                //工位完工
                return;
            }
        }

        String orgCode = moInfo.getString("org_code");
        String moCode = moInfo.getString("mo_code");
        String wpCode = wpInfo.getString("wp_code");

        String wuCode = bsMoProgWpDataRow.getString("wu_code");

        // The queries below bind :before_date, :after_date and :wu_code from wpInfo, so these must
        // be set first.
        wpInfo.setDate("before_date", moInfo.getDate("created_date"));
        wpInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        wpInfo.setString("wu_code", wuCode);

        String sql = "";

        //判断治具是否上机
        if(bsMoProgWpDataRow.getInt("wp_mtld_stat") != 1 && bsMoProgWpDataRow.getInt("wp_mtld_stat") != 10){
            // The tool check runs only when wp_mtld_stat is neither 1 nor 10.
            sql= "select bm.mmd_code, bm.main_mmd_code from bs_mo_mn_mtool bm\n"+
                    " where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code";

            DataTable bsMoMnMtoolDataTable = this.masterDaoHelper.select(sql, wpInfo);

            sql= "select ml.eam_main_code mmd_code from mes_mo_eam ml\n"+
                    " where ml.org_code =:org_code and ml.mo_code =:mo_code and ml.wp_code =:wp_code and ml.wu_code =:wu_code and ml.is_rel_mo = 'y' and ml.eam_src = 2"+
                    " and ml.created_date between :before_date and :after_date";
            DataTable mesMoMtoolLdDataTable = this.masterDaoHelper.select(sql, wpInfo);

            List<String> mmdCodes = new ArrayList<>();
            if(bsMoMnMtoolDataTable.isNotEmpty() && bsMoMnMtoolDataTable.size()>0){
                List<DataRowImpl> bsMoMnMtoolList = bsMoMnMtoolDataTable.getRows();
                for(DataRow bsMoMnMtoolDataRow :bsMoMnMtoolList){

                    List<DataRow> findByMnMtool = null;
                    if(mesMoMtoolLdDataTable.isNotEmpty() && mesMoMtoolLdDataTable.size()>0){
                        findByMnMtool = mesMoMtoolLdDataTable.stream().filter(m ->{
                            // A required tool counts as loaded when a mes_mo_eam row for this work
                            // unit has the same code.
                            return m.getString("mmd_code").contentEquals(bsMoMnMtoolDataRow.getString("mmd_code"));
                        }).collect(Collectors.toList());

                    }

                    // Null means no tools are loaded at all, so every required tool is recorded as
                    // missing.
                    if(null==findByMnMtool || findByMnMtool.size()<1){
                        mmdCodes.add(bsMoMnMtoolDataRow.getString("mmd_code"));
                    }
                }

                if(mmdCodes!=null && mmdCodes.size()>0){
                    // "-" means no work unit, so the message without a unit code is used. Only the
                    // first missing code is reported.
                    if("-".equals(wuCode)){
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0776", orgCode,moCode,wpCode,mmdCodes.get(0)));
                    }else {
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0896", orgCode,moCode,wpCode,wuCode,mmdCodes.get(0)));
                    }
                }

                if("-".equals(wuCode)){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0850", orgCode,moCode,wpCode));
                }else {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1177", orgCode,moCode,wpCode,wuCode));
                }


            }
        }

        //判断岗位
        boolean checkPostBool = bsMoProgWpDataRow.getInt("wp_pstld_stat")!=1 && bsMoProgWpDataRow.getInt("wp_pstld_stat")!=10;
        // The post check runs only when wp_pstld_stat is neither 1 nor 10.
        if(checkPostBool){

            //岗位表
            sql = "select bm.ps_code, bm.std_pnum from bs_mo_mn_post bm\n"+
                    " where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code";
            DataTable bsMoMnPostDataTable = this.masterDaoHelper.select(sql, wpInfo);

            sql = "select ml.wu_code, ml.ps_code from mes_mo_post_ld ml\n"+
                    " where ml.org_code =:org_code and ml.mo_code =:mo_code and ml.wp_code =:wp_code and ml.pstld_stat = 1"+
                    " and ml.created_date between :before_date and :after_date";
            DataTable mesMoPostLdDataTable = this.masterDaoHelper.select(sql, wpInfo);

            List<String> psCodes = new ArrayList<>();
            if(bsMoMnPostDataTable.isNotEmpty() && bsMoMnPostDataTable.size()>0){
                List<DataRowImpl> bsMoMnPostList = bsMoMnPostDataTable.getRows();
                // When phase parameter mesp0116 is 1, a post must also be staffed to std_pnum. For
                // example, std_pnum 3 with two matching rows records the post.
                Integer mesP0116 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0116", false);
                for (DataRow bsMoMnPostDataRow:bsMoMnPostList){
                    long stdPnum = bsMoMnPostDataRow.getLong("std_pnum");
                    List<DataRow> findByMnPost =null;
                    if(mesMoPostLdDataTable.isNotEmpty() && mesMoPostLdDataTable.size()>0){
                        findByMnPost = mesMoPostLdDataTable.stream().filter(m ->{
                            // The query does not filter on wu_code, so rows are limited here to
                            // the programmable position's unit.
                            return m.getString("ps_code").equals(bsMoMnPostDataRow.getString("ps_code")) && bsMoProgWpDataRow.getString("wu_code").equals(m.getString("wu_code"));
                        }).collect(Collectors.toList());
                    }

                    if(null==findByMnPost || findByMnPost.size()==0){
                        //岗位没找到
                        psCodes.add(bsMoMnPostDataRow.getString("ps_code"));
                    }else{

                        if(mesP0116.intValue()==1){
                            //报工岗位既要满足上岗，也要满足数量
                            if(findByMnPost.size()<stdPnum){
                                //岗位数量不满足
                                psCodes.add(bsMoMnPostDataRow.getString("ps_code"));
                            }
                        }
                    }
                }
                if(psCodes!=null && psCodes.size()>0){
                    if("-".equals(wuCode)){
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0851", orgCode,moCode,wpCode,psCodes.get(0)));
                    }else {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1146", orgCode,moCode,wpCode,bsMoProgWpDataRow.getString("wu_code"),psCodes.get(0)));
                    }

                }

            }
        }


        //判断需求位置是否全部上料
        if(moInfo.getInt("phase_type") == 2 || bsMoProgWpDataRow.getInt("wp_ld_stat")==10|| moInfo.getInt("mo_stat")==4){
            // The material check is skipped for phase_type 2, wp_ld_stat 10 or a completed order.
            return;
        }

        boolean validateMtrl = false;
        // The check runs only if some label has is_lb_cl exactly "n". An empty label list or
        // labels without the field skip it.
        for(DataRow lbForm:curLbs){
            if(lbForm.existsAndNotEmpty("is_lb_cl") && "n".equals(lbForm.getString("is_lb_cl"))){
                //非中断备

                validateMtrl = true;
                break;
            }
        }

        if(!validateMtrl){
            //中断备，不进行投料校验
            return;
        }

        // Rows are ranked by the main material's mtrl_spcl in the order 1, 4, 5, 2, 3. Only the
        // first failing code is reported, so this order decides which one the user sees.
        sql="select bmm.mtrlloc_id, bmm.org_code, bmm.mo_code, bmm.wp_code, bmm.pl_code, bmm.dev_code,"+
                " bmm.sub_code, bmm.pos_code, bmm.mtrl_code, bmm.is_main, bmm.main_code,"+
                " bmm.dosage, bmm.point_str, bmm.sku_code, bmm.pos_type, bmm.fed_desc,"+
                " bmm.top_dosage, bmm.bot_dosage, bmm.fbl_cmp, bmm.nctl_ld, bmm.verb_code,"+
                " bmm.pole_value, bmm.track_num, bmm.is_mixed, bmm.locgrp_flag, bmm.prod_dosage\n"+
                " from bs_mo_mtrlloc bmm\n"+
                " left join bs_mtrl bm on bmm.org_code = bm.org_code and bmm.main_code = bm.mtrl_code\n"+
                " where bmm.org_code =:org_code and bmm.mo_code =:mo_code and bmm.wp_code =:wp_code"+
                " and bmm.created_date between :before_date and :after_date"+
                " order by "+
                " case "+
                " bm.mtrl_spcl"+
                " when 1 then 1 when 4 then 2 when 5 then 3 when 2 then 4 when 3 then 5"+
                " end";

        DataTable bsMoMtrllocDataTable = masterDaoHelper.select(sql, wpInfo);

        // Null wuCode includes loads from all work units.
        List<DataRowImpl> mesMoMtrlLdList = getMoMtrlLdsByMo(moInfo, wpInfo, null);

        List<String> mtrlCodes = new ArrayList<>();
        List<String> notLdmtrlCodes = new ArrayList<>();

        if(bsMoMtrllocDataTable.isNotEmpty() && bsMoMtrllocDataTable.size()>0){
            List<DataRowImpl> bsMoMtrllocList = bsMoMtrllocDataTable.getRows();
            for(DataRow bsMoMtrllocDataRow :bsMoMtrllocList){
                String nctlLd = bsMoMtrllocDataRow.getString("nctl_ld");
                // nctl_ld must not be null. Main rows with nctl_ld "y" are skipped. A substitute
                // is skipped too when its main row is also main with nctl_ld "y".
                if(nctlLd.equals("y")){
                    if(!"n".equals(bsMoMtrllocDataRow.getString("is_main"))){
                        continue;
                    }

                    String mainCode = bsMoMtrllocDataRow.getString("main_code");

                    List<DataRowImpl> temp = bsMoMtrllocList.stream().filter(bsMoMtrlLoc->{
                        return bsMoMtrlLoc.getString("mtrl_code").equals(mainCode) && "y".equals(bsMoMtrlLoc.getString("is_main")) &&  "y".equals(bsMoMtrlLoc.getString("nctl_ld"));
                    }).collect(Collectors.toList());
                    if(temp.size()>0){
                        continue;
                    }
                }

                List<DataRowImpl> findByLoc = getMoMtrlLdsByLoc(bsMoMtrllocDataRow, mesMoMtrlLdList);

                if(null!=findByLoc && findByLoc.size()>=1 ){

                    // Drops loads that require load QC and have ld_qc_qlty 0. If none remain, the
                    // location counts as loaded but not inspected.
                    Iterator<DataRowImpl> iterator = findByLoc.iterator();
                    while (iterator.hasNext()){
                        DataRowImpl mesMoMtrlLdDataRow = iterator.next();

                        String isLdQc = mesMoMtrlLdDataRow.getString("is_ld_qc");
                        Integer ldQcQlty = mesMoMtrlLdDataRow.getInt("ld_qc_qlty");
                        if(isLdQc.equals("y") && ldQcQlty.intValue()==0){
                            iterator.remove();
                        }
                    }

                    if(null!=findByLoc && findByLoc.size()>=1){
                        //已经找到线材，不进行处理
                        continue;
                    }else{
                        //线材未检验，记录线材编码
                        notLdmtrlCodes.add(bsMoMtrllocDataRow.getString("mtrl_code"));
                    }
                }else{
                    // No load at all records main_code, while uninspected loads record mtrl_code.
                    mtrlCodes.add(bsMoMtrllocDataRow.getString("main_code"));
                }
            }

            // Uninspected loads are reported before missing ones.
            if(notLdmtrlCodes!=null && notLdmtrlCodes.size()>0){
                if("-".equals(wuCode)){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0853", orgCode,moCode,wpCode,notLdmtrlCodes.get(0)));
                }else{
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1178", orgCode,moCode,wpCode,wuCode,notLdmtrlCodes.get(0)));
                }
            }

            if(mtrlCodes!=null && mtrlCodes.size()>0){
                if("-".equals(wuCode)){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0854", orgCode,moCode,wpCode,mtrlCodes.get(0)));
                }else{
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1179", orgCode,moCode,wpCode,wuCode,mtrlCodes.get(0)));
                }
            }
        }
    }

    /**
     * 获取下次工位
     */
    public List<DataRowImpl> getNextLbwps(int i,String wpCode,String isPass,DataRow mesWpContext){
        // The counter is raised before the depth test. With 3 tpstru rows, null is returned once i
        // exceeds 9; the caller at the recursive step accepts null.
        i++;

        List<DataRowImpl> tpstruList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus", List.class);

        //限制递归深度
        if(i > 2 && i > tpstruList.size()*tpstruList.size()){
            return null;
        }
        List<DataRowImpl> nextWpList = new ArrayList<>();

        List<DataRowImpl> bsMoTpwpForms = this.getNextClctWp(0, mesWpContext.getString("mo_code"), wpCode, isPass, tpstruList);

        // If the context's own position is among the next ones, the direct list is returned
        // without expanding sampling positions.
        if(mesWpContext.existsAndNotEmpty("wp_code")){
            if(bsMoTpwpForms!=null && bsMoTpwpForms.size()>0){
                List<DataRow> findByWpCode = bsMoTpwpForms.stream().filter(b -> {
                    return b.getString("wp_code").equals(mesWpContext.getString("wp_code"));
                }).collect(Collectors.toList());
                if(null!=findByWpCode && findByWpCode.size()>0){
                    //存在循环
                    return bsMoTpwpForms;
                }
            }
        }

        for(DataRowImpl bsMoTpwpDataRow : bsMoTpwpForms){
            // Every next position is added, NG ones included, but NG positions are never expanded.
            nextWpList.add(bsMoTpwpDataRow);
            if("y".equals(bsMoTpwpDataRow.getString("is_ngdeal_wp"))){
                continue;
            }
            // Sampling positions are expanded. rnd_wp_type 0 or any other value always expands; 1
            // and 2 expand only when jumpEnable returns true.
            if(bsMoTpwpDataRow.getInt("is_rnd_wp_type")==2){
                //抽检工位

                //判断是否满足条件
                if(bsMoTpwpDataRow.getInt("rnd_wp_type")==0){
                    //不进行判断
                }else if(bsMoTpwpDataRow.getInt("rnd_wp_type")==1){
                    boolean hasJump = this.jumpEnable(bsMoTpwpDataRow, mesWpContext);
                    if(!hasJump){
                        continue;
                    }
                }else if(bsMoTpwpDataRow.getInt("rnd_wp_type")==2){
                    boolean hasJump = this.jumpEnable(bsMoTpwpDataRow, mesWpContext);
                    if(!hasJump){
                        continue;
                    }
                }

                // Recurses through the overload with excludeNg "y", so NG positions found past a
                // sampling position are left out.
                List<DataRowImpl> rndNextWpList =  getNextLbwps(bsMoTpwpDataRow.getString("wp_code"), "y", mesWpContext,"y");
                if(null!=rndNextWpList && rndNextWpList.size()>0){
                    nextWpList.addAll(rndNextWpList);
                }
            }
        }
        return nextWpList;
    }

    /**
     * 获取下次工位：excludeNg=y时过滤NG工位
     */
    public List<DataRowImpl> getNextLbwps(String wpCode,String isPass,DataRow mesWpContext,String excludeNg) {
        List<DataRowImpl> nextWpList =  this.getNextLbwps(0, wpCode, "y", mesWpContext);
        if("y".equals(excludeNg)){
            //过滤NG工位
            nextWpList = nextWpList.stream().filter(nextWp ->{
                // Only is_ngdeal_wp exactly "n" is kept, so rows with the field null or missing
                // are dropped too.
                return "n".equals(nextWp.getString("is_ngdeal_wp"));
            }).collect(Collectors.toList());
        }
        return nextWpList;
    }

    /**
     * Decides whether the current lots may pass this sampling process without scanning. An empty
     * sampling history means they may.
     */
    public boolean jumpEnable(DataRow bsMoTpwpForm, DataRow mesWpContext) {

        boolean flag = true;
        int isRndWpType = bsMoTpwpForm.getInt("is_rnd_wp_type");
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        int wpRndType = bsMoTpwpForm.getInt("rnd_wp_type");
        BigDecimal rndWpNu = bsMoTpwpForm.getNumeric("rnd_wp_nu");
        BigDecimal rndWpDe = bsMoTpwpForm.getNumeric("rnd_wp_de");

        // 主批次是否可以跳转
        List<DataRowImpl> lbRndList = new ArrayList();
        DataTable mesMoRndlbDataTable = new DataTable();
        List<String> lbCodeList =
                curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());
        // Lot codes are queried in chunks of 200 to keep each IN list bounded. Results from all
        // chunks are appended into one table.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 200);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", bsMoTpwpForm.getString("mo_tpwp_id"));
        for (List<String> grp : grpList) {

            dataRow.setObject("lb_code", grp);
            String sql = "select m.* from mes_mo_rndlb m\n"
                    + " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.lb_code in (:lb_code) order by m.created_date desc";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            mesMoRndlbDataTable.addRows(dataTable.getRows());
        }

        if (mesMoRndlbDataTable.isNotEmpty()) {
            lbRndList = mesMoRndlbDataTable.getRows();
        }

        if (lbRndList.size() < 1) { // 该工序没有抽检过，那么当前批次可以跳转
            return true;
        }

        // 将当前批次中的本工序的抽检组进行分组
        Map<String, List<DataRow>> lbRndsByGrp = lbRndList.stream()
                .collect(Collectors.groupingBy(rndLb -> rndLb.getString("rnd_grp")));

        // The first group that cannot skip stops the loop. The method returns true only when every
        // group passes.
        for (Map.Entry<String, List<DataRow>> entry : lbRndsByGrp.entrySet()) {

            BigDecimal batchQty = BigDecimal.ZERO; // 批次数量
            BigDecimal jumpQty = BigDecimal.ZERO; // 跳转数量
            BigDecimal curLbRndQty = BigDecimal.ZERO; // 已抽检数量
            // The same parameter row is reused. This query binds only org_code, mo_code and
            // rnd_grp, so it sums the whole group across processes rather than just the current
            // lots.
            dataRow.setString("rnd_grp", entry.getKey());
            String sql = "select m.* from mes_mo_rndlb m\n"
                    + " where m.org_code =:org_code and m.mo_code =:mo_code and m.rnd_grp =:rnd_grp";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            // 汇总抽检组内批次的数量
            for (DataRow rndlbDataRow : dataTable.getRows()) {
                batchQty = NumberUtils.add(batchQty, rndlbDataRow.getNumeric("lb_qty"));
                if ("y".equals(rndlbDataRow.getString("is_skip_rnd"))) {
                    jumpQty = NumberUtils.add(jumpQty, rndlbDataRow.getNumeric("lb_qty"));
                }
                if ("y".equals(rndlbDataRow.getString("is_rnd_cmp"))) {
                    curLbRndQty = NumberUtils.add(curLbRndQty, rndlbDataRow.getNumeric("lb_qty"));
                }
            }
            if (isRndWpType == 2 && wpRndType == 2) { // 按订单抽检时，以订单数量作为批次数量
                batchQty = moInfo.getNumeric("p_qty");
            }

            // A batch no larger than the denominator is raised to it, so a small batch still
            // yields at least the ratio's numerator. Example: nu 1, de 10, batch 3 becomes 10 and
            // should-sample becomes 1.
            if (NumberUtils.lessEqual(batchQty, rndWpDe)) {
                batchQty = rndWpDe;
            }
            // 应抽检的数量
            BigDecimal shouldRndQty = NumberUtils.multiply(batchQty,
                    NumberUtils.divide(rndWpNu, rndWpDe, 4, RoundingMode.HALF_UP), 0, RoundingMode.HALF_UP);
            // Type 2 blocks skipping while fewer than the required quantity has been sampled.
            // Groups whose required sample is zero or less bypass this rule and go on to the
            // surplus check.
            if (bsMoTpwpForm.getInt("bat_qc_rnd_type") == 2 && // 抽检不给跳转
                    NumberUtils.greater(shouldRndQty, BigDecimal.ZERO)
                    && NumberUtils.less(curLbRndQty, shouldRndQty)) { // 应抽检数不大于0时，不进行规则判断
                // 该组不能跳转，那么该组的工序需要扫描
                flag = false;
                // Scanning at a different process than this one is rejected outright. Scanning at
                // this process only returns false.
                if (mesWpContext.existsAndNotEmpty("wp_code")
                        && !mesWpContext.getString("wp_code").equals(bsMoTpwpForm.getString("wp_code"))) {
                    DataRow mesMoRndlbForm = entry.getValue().get((entry.getValue().size() - 1));
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822",
                            new Object[]{mesMoRndlbForm.getString("lb_code"),
                                    "[" + bsMoTpwpForm.getString("wp_code") + "："
                                            + bsMoTpwpForm.getString("wp_name") + "]"}));
                }
                break;
            }
            BigDecimal curSkipQty = BigDecimal.ZERO; // 本批次已过站多少数量
            // 本抽检组中批次的总数量
            for (DataRow rndlbForm : entry.getValue()) {
                // get(0) always finds a row, because every sampling row was selected with lb_code
                // in the current lot codes. With duplicate lot codes in cur_lbs, only the first is
                // used.
                DataRow mesMoLbForm = curLbDataTable.stream().filter(o -> o.getString("lb_code").equals(rndlbForm.getString("lb_code"))).collect(Collectors.toList()).get(0);
                curSkipQty = NumberUtils.add(curSkipQty, mesMoLbForm.getNumeric("lb_qty"));
                // 加组批抽检容量
                if(mesMoLbForm.existsAndNotEmpty("lb_grp_capacity")){
                    curSkipQty = NumberUtils.add(curSkipQty, mesMoLbForm.getNumeric("lb_grp_capacity"));
                }
            }
            // Whatever remains of the group after skipped, current and already sampled quantities
            // must still be able to cover the outstanding sample. Example: batch 100, should 10,
            // skipped 20, current lots 30, sampled 5 gives surplus 45 against an outstanding 5, so
            // the group may skip.
            BigDecimal surplusQty = NumberUtils.subtract(batchQty, jumpQty).subtract(curSkipQty).subtract(curLbRndQty);
            if (NumberUtils.greaterEqual(surplusQty, NumberUtils.subtract(shouldRndQty, curLbRndQty))) {
                // 剩余数量大于等于还需抽检的数量则可以跳转，继续判断下一组
                continue;
            }

            // 该组不能跳转，那么该组的工序需要扫描
            flag = false;
            if (mesWpContext.existsAndNotEmpty("wp_code")
                    && !mesWpContext.getString("wp_code").equals(bsMoTpwpForm.getString("wp_code"))) {
                DataRow mesMoRndlbForm = entry.getValue().get((entry.getValue().size() - 1));
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822",
                        new Object[]{mesMoRndlbForm.getString("lb_code"),
                                "[" + bsMoTpwpForm.getString("wp_code") + "："
                                        + bsMoTpwpForm.getString("wp_name") + "]"}));
            }
            break;
        }

        return flag;
    }

    /**
     * Builds the processes affected by the current lots: the previous non-collection ones
     * (reversed), then the current one, then the following ones when it is the last process and a
     * lot passed.
     */
    public List<DataRow> getRelationWps(DataRow mesWpContext) {
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        List<DataRowImpl> tpstruList = mesWpContext.getObject("mo_tpstrus", List.class);
        List<DataRowImpl> tpwpList = mesWpContext.getObject("mo_tpwps", List.class);
        List<DataRow> relationWps = new ArrayList<DataRow>();

        // 判断当前批次中是否有通过或不通过的结果，都没有则不计算关联方
        boolean hasPass = false;
        boolean hasNg = false;
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class); // 提交中关联方批次
        if (curLbDataTable.isNotEmpty()) {
            for (DataRow curLb : curLbDataTable.getRows()) {
                // Breaks at the first pass, so hasNg can stay false. Only whether either flag is
                // set matters below. Other final_rs values count as neither.
                if (curLb.getInt("final_rs") == 1) { // 有一个通过那么就需要计算关联方
                    hasPass = true;
                    break;
                }
                if (curLb.getInt("final_rs") == 0) { // 有一个不通过
                    hasNg = true;
                }
            }
        }

        if (!hasPass && !hasNg) { // 既没有通过也没有不通过的批次
            return relationWps;
        }

        // Track processes are filled into the context before the relation list is built and
        // filtered.
        if (moInfo.getInt("phase_type") == 2) { // 半成品还需要计算跟踪工序

            this.fillLbTrackWp(mesWpContext);
            this.fillSpareLbTrackWp(mesWpContext);

        }

        List<DataRowImpl> prevNotClctWps = null;
        try {
            if (wpInfo.existsAndNotEmpty("par_wp_grp")) {
                String parWpGrp = wpInfo.getString("par_wp_grp");
                List<DataRow> parWpGrps = tpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(parWpGrp))
                        .collect(Collectors.toList());
                DataRow firstParWp = parWpGrps.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
                // In sort mode the search starts from the parallel group's lowest-seq process
                // rather than the current one.
                if (wpInfo.getInt("par_wp_grp_type") == 2) { // 排序模式
                    prevNotClctWps =
                            getPrevNotClctWps(0, moInfo.getString("mo_code"), firstParWp.getString("wp_code"), "y",
                                    tpstruList);
                } else {
                    prevNotClctWps =
                            getPrevNotClctWps(0, moInfo.getString("mo_code"), wpInfo.getString("wp_code"), "y",
                                    tpstruList);
                }
            } else {
                prevNotClctWps =
                        getPrevNotClctWps(0, moInfo.getString("mo_code"), wpInfo.getString("wp_code"), "y", tpstruList);
            }
        } catch (BusinessException e) {
            e.printStackTrace();
        }

        if (prevNotClctWps != null && prevNotClctWps.size() > 0) {
            for (int i = prevNotClctWps.size() - 1; i >= 0; i--) {
                relationWps.add(prevNotClctWps.get(i));
            }
        }

        // 将当前工序加入
        relationWps.add(wpInfo);
        if (wpInfo.existsAndNotEmpty("is_last_wp") && wpInfo.existsAndNotEmpty("is_last_wp")
                && "y".equals(wpInfo.getString("is_last_wp"))) {
            // 有通过的批次时需要计算后续未采集工序
            if (hasPass) {
                List<DataRowImpl> nextWps = getNextNotClctWps(0, moInfo.getString("mo_code"),
                        wpInfo.getString("wp_code"), "y", tpstruList);
                if (nextWps != null && nextWps.size() > 0) {
                    for (DataRow nextWp : nextWps) {
                        relationWps.add(nextWp);
                    }
                }
            }
        }
        // 若采集点是主批跟踪生产工序点则移除自己
        if (mesWpContext.existsAndNotEmpty("lb_track_wp_info")) {
            DataRow lbTrackWpDataRow = mesWpContext.getObject("lb_track_wp_info", DataRow.class);
            Iterator<DataRow> iterator = relationWps.iterator();
            while (iterator.hasNext()) {
                DataRow bsMoTpwpDataRow = iterator.next();
                if (bsMoTpwpDataRow.getString("mo_tpwp_id").equals(lbTrackWpDataRow.getString("mo_tpwp_id"))) {
                    iterator.remove();
                    break;
                }
            }
            if (mesWpContext.existsAndNotEmpty("spare_lbtrack_lb_info")) {
                DataRow spareLbTrackWpDataRow = mesWpContext.getObject("spare_lbtrack_lb_info", DataRow.class);
                Iterator<DataRow> iterator1 = relationWps.iterator();
                while (iterator1.hasNext()) {
                    DataRow bsMoTpwpDataRow = iterator1.next();
                    if (bsMoTpwpDataRow.getString("mo_tpwp_id").equals(spareLbTrackWpDataRow.getString("mo_tpwp_id"))) {
                        iterator1.remove();
                        break;
                    }
                }
            }
        }
        return relationWps;
    }

    // 获取后续连续需要抽检的采集工序
    public List<DataRowImpl> getNextRndWps(int i, String moCode, String wpCode, String isPass,
            List<DataRowImpl> tpstruList) {
        // Depth guard. After the first two levels, recursion deeper than the square of the
        // structure count is treated as a loop in the flow. Example: 5 structure rows allow depth
        // 25.
        if (++i > 2) { // 防止流程结构错误时无限递归
            if (i > tpstruList.size() * tpstruList.size()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
            }
        }
        List<DataRowImpl> nextWps = getNextClctWp(0, moCode, wpCode, isPass, tpstruList);
        // 过滤掉不良处理工序
        nextWps = nextWps.stream().filter(nextWp -> "n".equals(nextWp.getString("is_ngdeal_wp")))
                .collect(Collectors.toList());
        List<DataRowImpl> relationWps = new ArrayList<DataRowImpl>();
        if (nextWps != null && nextWps.size() > 0) {
            for (DataRowImpl nextWp : nextWps) {
                // The chain continues only through collection processes with sampling type 2. The
                // first process that fails this ends that branch.
                if (nextWp.getString("is_clct_wp").equals("y") && nextWp.getInt("is_rnd_wp_type") == 2) { // 当前工序需要抽检
                                                                                                           // 就继续判断
                    relationWps.add(nextWp);
                    // Results are depth-first, with each process followed by its own downstream
                    // chain.
                    List<DataRowImpl> curNextRndWps =
                            getNextRndWps(i, moCode, nextWp.getString("wp_code"), "y", tpstruList);
                    if (curNextRndWps != null && curNextRndWps.size() > 0) {
                        relationWps.addAll(curNextRndWps);
                    }
                }
            }
        }
        return relationWps;
    }

    // 获取前面连续需要抽检的采集工序，到批次所在工序为止
    public List<DataRow> getPrevRndWps(DataRow lbwpInfo, DataRow wpInfo, String isPass,
            List<DataRowImpl> tpstruList) {
        List<DataRow> prevRndWps = new ArrayList<DataRow>();

        if (lbwpInfo == null) {
            return prevRndWps;
        }
        List<DataRowImpl> prevWps = getPrevWps(wpInfo.getString("wp_code"), isPass, tpstruList);
        if (prevWps == null || prevWps.size() <= 0) {
            return prevRndWps;
        }
        for (DataRow prevWp : prevWps) {

            // Reaching the lot's process returns what has been collected so far and ignores any
            // remaining branches.
            if (prevWp.getString("mo_tpwp_id").equals(lbwpInfo.getString("mo_tpwp_id"))) { // 到达批次所在工序则结束
                return prevRndWps;
            }
            if (prevWp.getString("is_clct_wp").equals("y") && prevWp.getInt("is_rnd_wp_type") == 2) { // 当前工序需要抽检
                                                                                                      // 就继续判断
                prevRndWps.add(0, prevWp);
                List<DataRow> curPrevRndWps = getPrevRndWps(lbwpInfo, prevWp, isPass, tpstruList);
                if (curPrevRndWps != null && curPrevRndWps.size() > 0) {
                    prevRndWps.addAll(0, curPrevRndWps);
                }
            }
        }

        return prevRndWps;
    }

     /**
      * 半成品订单是否存在生效的转移记录，且来源订单状态为2。
      * @param moInfo moInfo
      * @return boolean
      */
    public Boolean checkMoInRelMo(DataRow moInfo){
        if (!Objects.equals(2,moInfo.getInt("phase_type"))){
            return false;
        }
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code",moInfo.getString("org_code"));
        dataRow.setString("mo_code_t",moInfo.getString("mo_code"));
        dataRow.setInt("tf_stat",1);
        String sql ="select * from bs_mo_tf where org_code =:org_code and tf_stat =:tf_stat and mo_code_t =:mo_code_t";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        if (dataTable.isEmpty()){
            return false;
        }
        List<DataRowImpl> moTfDtos = dataTable.getRows();
        String sourceMoCode = moTfDtos.get(0).getString("mo_code");
        // The parameter row still carries mo_code_t and tf_stat when passed to checkData.
        dataRow.setString("mo_code",sourceMoCode);
        DataRow sourceBsMoDataRow = this.checkHelper.checkData("bs_mo", dataRow, 1L);
        if (sourceBsMoDataRow.getInt("mo_stat")!=2){
            return false;
        }
        return true;
    }

    /**
     * 新增批次扫码时验证批次是否重复
     *
     * @param newLb 新批次
     */
    private void checkNewLb(DataRow newLb) {
        if (newLb == null) {
            return;
        }
        String sql = "select global_id from mes_mo_sin_lb\n"
                + " where org_code =:org_code and (lb_code =:lb_code or ext_lb_code =:lb_code)";
        if (masterDaoHelper.hasData(sql, newLb)) {
            throw new BusinessException(
                    this.messageHelper.getAsFormat("mes.msg.0836", new Object[] {newLb.getString("lb_code")}));
        }
    }

    // 补充批次信息并检查批次工序是否存在声明
    private void addLbMasInfo(final DataRow params) {

        // org_code, mo_code and lb_code are required before the lot master lookup.
        this.checkHelper.checkDataRow(params, new String[] {"org_code", "mo_code", "lb_code"}, 5L);

        // 获取全量的批次信息
        String preTpwpSql = "select * \nfrom mes_mo_lb_mas \nwhere org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
        DataRow lbRow = this.masterDaoHelper.selectOne(preTpwpSql, params);
        if (null != lbRow) {
            // Merging the master row first may supply mo_tpwp_id, which decides whether the
            // declaration check below runs.
            params.addAll(lbRow);
        }
        // 检查声明，该工序、批次是否存在声明
        if (params.existsAndNotEmpty("mo_tpwp_id")) {
            String subListSql =
                    "select m.* from mes_mo_lbwp_sub m \n" + "where m.lb_code =:lb_code \n" + "and m.mo_tpwp_id =:mo_tpwp_id\n"
                            + "and m.check_stat =2\n";
            DataRow lbwpSubRow = this.masterDaoHelper.selectOne(subListSql, params);

            // An approved declaration (check_stat 2) with a cl_code for this lot and process
            // blocks the scan.
            if (lbwpSubRow != null && lbwpSubRow.existsAndNotEmpty("cl_code")) {
                throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0726",
                        new Object[] {params.getString("lb_code"), lbwpSubRow.getString("cl_code")}));
            }
        }

    }

    /**
     * Without wp_info nothing is checked. Each lot row must carry lb_code, mo_code and org_code
     * for the transfer query.
     */
    private void checkLbMasInfo(final DataRow params) {
        if (params.notExistsOrIsNull("wp_info")) {
            return;
        }
        DataRow wpInfo = params.getObject("wp_info", DataRow.class);
        DataTable lbTable = params.getObject("cur_lbs", DataTable.class);
        for (int i = 0; i < lbTable.size(); i++) {
            DataRow row = lbTable.get(i);
            if (!row.existsAndIsEmpty("mo_tpwp_id")) {
                if ("y".equals(row.getString("lb_is_out"))) {
                    throw new BusinessException(
                            this.messageHelper.getAsFormat("mas.msg.0038", new Object[] {params.getString("lb_code")}));
                }
                // For report types 10, 6 and 7, lots in status 1 are rejected.
                if (params.existsAndNotEmpty("report_work_type") && (10 == params.getInt("report_work_type")
                        || 6 == params.getInt("report_work_type") || 7 == params.getInt("report_work_type"))) {
                    if (1 == row.getInt("lb_stat")) {
                        throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(row, "lb_code", "lb_stat"));
                    }
                }
                // 检查批次是否在流转任务中
                String traSql =
                        "select mtt.tra_task_code,mtt.tra_task_status from mes_mo_lb lb \n" + "join bs_mo_tpwp tp on tp.mo_tpwp_id =lb.mo_tpwp_id \n"
                                + "join mas_tra_lb tlb on tlb.lb_code =lb.lb_code and tlb.org_code =lb.org_code \n"
                                + "join mas_tra_task mtt on mtt.mo_code =tp.mo_code and mtt.wp_code =tp.wp_code and mtt.org_code =tp.org_code and tlb.tra_task_code =mtt.tra_task_code \n"
                                + "where lb.lb_code =:lb_code \n" + "and lb.mo_code =:mo_code \n" + "and lb.org_code =:org_code \n"
                                + "and tlb.tra_lb_status in (1,2)\n" + "and mtt.tra_task_status in (1,2)\n" + "and mtt.mas_audit_stat in (1,2)";
                DataRow traData = this.masterDaoHelper.selectOne(traSql, row);
                if (traData != null) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0754",
                            new Object[] {row.getString("lb_code"), traData.getString("tra_task_code"), this.columnMapHelper
                                    .getColumnValueName("tra_task_status", traData.getString("tra_task_status"))}));
                }
                masReportWorkPublicFunService.checkLbQc(row);
            }
        }
    }

    // 检查工序物料上料
    private void checkMp(DataRow params) {
        DataRow wpInfo = params.getObject("wp_info", DataRow.class);
        DataRow wpProgInfo = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
        params.setObject("wp_prog_info", wpProgInfo);
        // The program row gets this scan's lb_code and wp_code before the material load check. It
        // is also exposed to later steps as wp_prog_info.
        wpProgInfo.setString("lb_code", params.getString("lb_code"));
        wpProgInfo.setString("wp_code", wpInfo.getString("wp_code"));
        masReportAutoLdService.checkMtrlLd(wpProgInfo, params);
    }

    // 末道工序时进行入库检查
    private void inStoreCheck(DataRow params) {
        DataRow wpInfo = params.getObject("wp_info", DataRow.class);
        // The inbound-store check runs only at the process flagged as last.
        if (wpInfo.existsAndNotEmpty("is_last_wp") && "y".equals(wpInfo.getString("is_last_wp"))) {
            masReportWorkPublicFunService.moInStoreCheck(params);
        }
    }

    private void checkWpDraw(DataRow params) {
        masReportWorkPublicFunService.checkWpDraw(params);
    }

    private void rpLbMerge(DataRow params) {
        rpMergeService.rpLbMerge(params);
    }
}
