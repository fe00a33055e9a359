package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.mes.prodmanage.MesInvestNoMtrlLocService;
import com.renvevex.ims.common.service.mes.prodmanage.MesInvestService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcCommonService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * <h3>批次扫描校验</h3>
 * MES生产扫描的批次、工单、工序检查，重工批次交由MesLbScanRpCheckService检查
 */
@Service
public class MesLbScanCheckService extends BaseService {

    @Autowired // 重工扫描类
    private MesLbScanRpCheckService mesLbScanRpCheckService;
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
    private MesServiceIntercept mesServiceIntercept;
    @Autowired
    private MesWpInvestService mesWpInvestService;
    @Autowired
    private MesInvestService mesInvestService;
    @Autowired
    private MesInvestNoMtrlLocService mesInvestNoMtrlLocService;
    @Autowired
    private QcCommonService qcCommonService;

    /**
     * MES生产扫描
     *
     * @param mesWpContext
     *            必填: <br>
     *            org_code, cur_lbs(lb_code) <br>
     * @return mesWpContext
     */
    public DataRow check(final DataRow mesWpContext) {
        checkHelper.checkParams(mesWpContext, new String[] { "org_code", "cur_lbs" }, 0x3l);
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.checkBefore(mesWpContext));

        /* 验证参数1：传入的参数是为了容错下列几个默认值 */
        if (mesWpContext.notExistsOrIsEmpty("wp_rs"))
            mesWpContext.setInt("wp_rs", 1);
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

        if ((!mesWpContext.notExistsOrIsEmpty("mo_code")) && (!mesWpContext.notExistsOrIsEmpty("wp_code"))) {
            mesWpContext.setString("is_check_wu", "y");
        } else {
            mesWpContext.setString("is_check_wu", "n");
        }

        /* 验证2：检验工序扫描样件时，返回样件 */
        if (mesWpContext.existsAndNotEmpty("wp_type") && mesWpContext.getInt("wp_type") == 2
                && null != this.checkSampleQC(mesWpContext)) {
            return mesWpContext;
        }

        /* 验证3：是否重工批次 */
        DataTable curLbs = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        dataRow.addAll(curLbs.get(0));
        String sql = "select global_id, org_code, mo_code, lb_code, lb_tpwp_id, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_lb_tpwp_id, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, lbwp_id, bat_lbwp_id, is_wp_cmp, is_sdcl, sd_cl_user, remark\n"
                + " from mes_mo_lb_rp\n" + " where org_code =:org_code and lb_code =:lb_code";
        if (mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.notExistsOrIsEmpty("mo_info")) {
            dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
            /* 验证4：MO状态 */
            DataRow moInfo = getMoInfo(mesWpContext.getString("org_code"), mesWpContext.getString("mo_code"));
            mesWpContext.setObject("mo_info", moInfo);
            mesWpContext.setInt("mo_type", moInfo.getInt("mo_type"));
            mesWpContext.setString("prod_code", moInfo.getString("prod_code"));
            mesWpContext.setString("prod_name", moInfo.getString("prod_name"));
            mesWpContext.setString("phase_code", moInfo.getString("phase_code"));
            mesWpContext.setString("pl_code", moInfo.getString("pl_code"));
            mesWpContext.setDate("before_date", moInfo.getDate("created_date"));
            mesWpContext.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            dataRow.setDate("before_date", moInfo.getDate("created_date"));
            dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

            sql = "select global_id, org_code, mo_code, lb_code, lb_tpwp_id, lb_qty, init_lb_qty, lbtype_code, lb_grp, tmp_lb_grp, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_lb_tpwp_id, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, lbwp_id, bat_lbwp_id, is_wp_cmp, is_sdcl, sd_cl_user, remark\n"
                    + " from mes_mo_lb_rp\n"
                    + " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and created_date between :before_date and :after_date";
        }
        DataRow curMoInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        if (null != curMoInfo && curMoInfo.existsAndNotEmpty("production_confirm") && "y".equals(curMoInfo.getString("production_confirm"))) {
            // 工单待确认生产
            mesWpContext.setString("production_confirm", "y");
            return mesWpContext;
        }
        DataTable childDataTable = masterDaoHelper.select(sql, dataRow);
        if (childDataTable.isNotEmpty()) {
            DataRow mesMoLbRp = childDataTable.get(0);
            if (mesWpContext.notExistsOrIsEmpty("mo_code"))
                mesWpContext.setString("mo_code", mesMoLbRp.getString("mo_code"));
            mesWpContext.setObject("lb_info", mesMoLbRp);
            mesWpContext.setString("is_rework", "y");  // 重工
            return mesLbScanRpCheckService.check(mesWpContext);
        }
        mesWpContext.setString("is_rework", "n");  // 非重工

        /* 验证5：批次是否存在 */
        this.mesLbCodeInfo(mesWpContext);
        if (mesWpContext.existsAndNotEmpty("production_confirm") && "y".equals(mesWpContext.getString("production_confirm"))) {
            // 工单待确认生产，需提前结束掉代码，不要往下执行校验
            return mesWpContext;
        }
        if (mesWpContext.existsAndNotEmpty("wp_type") && mesWpContext.getInt("wp_type") == 9) {
            // 撤销工序
            this.checkRevokeMoWp(mesWpContext);
            return mesWpContext;
        }
        /* 验证6：工单工序检查 */
        this.checkMoWp(mesWpContext);
        if (mesWpContext.existsAndNotEmpty("production_confirm") && "y".equals(mesWpContext.getString("production_confirm"))) {
            // 该标志位为y时，需要提前结束掉代码，不要往下执行校验。
            return mesWpContext;
        }

        /* 验证7：批次的RC状态 */
        this.checkLbCodeRc(mesWpContext);

        /* 验证8：可报工时段 */
        this.wpTimeControll(mesWpContext, false);

        /* 验证9：不合格上报未处理 */
        this.checkRphoStat(mesWpContext);

        /* 验证10：批次是否锁定 */
        if (mesWpContext.notExists("cl_code")) {
            this.checkSdclLb(mesWpContext);
        }
        /* 验证11：首件是否已过 */
        if (mesWpContext.notExists("close_first_piece") || "n".equals(mesWpContext.getString("close_first_piece"))) {
            this.checkMoFirstPiece(mesWpContext);
        }

        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.checkAfter(mesWpContext));
        return mesWpContext;
    }

    /**
     * 首件检验扫描批次：按批次带出工单及工序信息，不检查首件
     */
    public DataRow checkForQc(final DataRow mesWpContext) {
        mesWpContext.setString("close_first_piece", "y");
        return this.check(mesWpContext);
    }

    /**
     * 检验确认报废前检查批次：批次需在工单中且未完工，报废数量不能大于批次数量
     *
     * @param mesWpContext org_code, mo_code, cur_lbs(lb_code, scrap_qty)
     */
    public void checkForScrap(final DataRow mesWpContext) {
        checkHelper.checkParams(mesWpContext, new String[] { "org_code", "mo_code" }, 3L);
        DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
        if (null == curLbDataTable || curLbDataTable.isEmpty()) {
            return;
        }
        List<DataRowImpl> scrapLbs = curLbDataTable.stream()
                .filter(curLb -> NumberUtils.greater(curLb.getNumeric("scrap_qty"), BigDecimal.ZERO))
                .collect(Collectors.toList());
        if (scrapLbs.isEmpty()) {
            return;
        }
        DataRow moInfo = this.getMoInfo(mesWpContext.getString("org_code"), mesWpContext.getString("mo_code"));
        List<String> lbCodeList = scrapLbs.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        String sql = "select org_code, mo_code, lb_code, lb_qty, is_wp_cmp from mes_mo_lb\n"
                + " where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and created_date between :before_date and :after_date";
        DataTable mesMoLbDataTable = new DataTable();
        for (List<String> grp : BsUtils.splitList(lbCodeList, 500)) {
            dataRow.setObject("lb_code", grp);
            mesMoLbDataTable.addRows(masterDaoHelper.select(sql, dataRow).getRows());
        }
        for (DataRow scrapLb : scrapLbs) {
            DataRow mesMoLb = mesMoLbDataTable.stream()
                    .filter(m -> m.getString("lb_code").equals(scrapLb.getString("lb_code"))).findFirst().orElse(null);
            if (null == mesMoLb) {
                dataRow.setString("lb_code", scrapLb.getString("lb_code"));
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[] { "org_code", "mo_code", "lb_code" }));
            }
            // 批次工艺路线已完成，不允许作业
            if ("y".equals(mesMoLb.getString("is_wp_cmp"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0306", new Object[] { mesMoLb.getString("lb_code") }));
            }
            // 报废数量不能大于批次数量
            if (NumberUtils.greater(scrapLb.getNumeric("scrap_qty"), mesMoLb.getNumeric("lb_qty"))) {
                String mess = messageHelper.get("column.scrap_qty") + messageHelper.get("common.colon") + scrapLb.getNumeric("scrap_qty");
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error.3", mess, BigDecimal.ZERO, mesMoLb.getNumeric("lb_qty")));
            }
        }
    }

	/**
	 * 产线排线确认功能
	 */
	public void checkWpProduction(DataRow mesWpContext) {
		DataRow moInfo=(DataRow)mesWpContext.getObject("mo_info",DataRow.class);
		DataRow wpInfo=(DataRow)mesWpContext.getObject("wp_info",DataRow.class);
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
				if(bsMoProgWpDataRow.getInt("wp_stat")==1 || bsMoProgWpDataRow.getInt("wp_stat")==5) {
					Integer mesP0075=bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0075", false);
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
		if(mesWpContext.notExists("production_confirm") && confirmWpStat && "n".equals(wpInfo.getString("is_ngdeal_wp"))&& "n".equals(wpInfo.getString("is_bat_qc"))) {
			mesWpContext.setString("production_confirm", "y");
		}else {
			mesWpContext.setString("production_confirm", "n");
		}
	}

    /**
     * 获取工单信息并检查工单是否可扫描，附加工单进展的汇总数据
     */
    public DataRow getMoInfo(String orgCode, String moCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        DataRow moInfo = checkHelper.checkData("bs_mo", dataRow, 0x801l);
        // 待投产工单需确认生产后才能扫描
        if (moInfo.getInt("cal_res_type") == 1 && moInfo.getInt("mo_stat") == 1 && !checkMoInRelMo(moInfo)) {
            int mesp0075 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0075", false);
            if (mesp0075 == 1 || mesp0075 == 2) {
                moInfo.setString("production_confirm", "y");
            } else {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0409",
                        new Object[] { moInfo.getString("mo_code"), columnMapHelper.getColumnValueName("mo_stat", moInfo.getInt("mo_stat")) }));
            }
        }
        // mesp0085为1时，工单存在未处理的异常则不允许继续
        int mesp0085 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0085", false);
        if (1 == mesp0085) {
            dataRow.setInt("exce_hand_stat", 0);
            String sql = "select b.exce_code, b.exce_name from bs_exce_handle a\n"
                    + "  left join bs_exce b on a.org_code = b.org_code and a.exce_code = b.exce_code\n"
                    + " left join bs_exce_type c on b.org_code = c.org_code and b.exce_type_code = c.exce_type_code\n"
                    + " where a.doc_code =:mo_code and a.org_code =:org_code and a.exce_hand_stat =:exce_hand_stat and ( c.exce_stats like '%6%' or c.exce_stats like '6%' or c.exce_stats like '%6')";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0840",
                        new Object[] { moInfo.getString("mo_code"), dataTable.get(0).getString("exce_name") + ":" + dataTable.get(0).getString("exce_code") }));
            }
        }
        //获取制程工单维度时间
        String sqlMoProg = "select sum(t_qty) t_qty, min(tb_date) tb_date, min(fw_bdate) fw_bdate, max(seq) seq\n"
                + " from bs_mo_prog\n"
                + "   where org_code =:org_code and mo_code =:mo_code";
        DataRow bsMoProgDataRow = masterDaoHelper.selectOne(sqlMoProg, dataRow);
        if (null != bsMoProgDataRow) {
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
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        if (null == moInfo) {
            return;
        }
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);
        if (null == wpInfo) {
            return;
        }
        List<DataRowImpl> moTpwpList = (List) mesWpContext.getObject("mo_tpwps", List.class);
        // 工单首件类型，0时不检查
        int psplFstType = moInfo.getInt("pspl_fst_type");
        if (0 == psplFstType) {
            return;
        }
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        DataRow bsMoProgWp = (DataRow) wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
        if (bsMoProgWp.existsAndNotEmpty("wu_code")) {
            dataRow.setString("wu_code", bsMoProgWp.getString("wu_code"));
        }
        // 获取工单批次进展
        if (1 == psplFstType) {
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
                if (null == shiftDataRow) {
                    // 班次不存在时直接做首件检查
                    checkIsFst(wpInfo, psplFstType, shiftDataRow);
                    return;
                }
                if (null != moInfo.getDate("fw_bdate")) {
                    // 工单开工时间， 班次开始时间
                    String shiftTime = shiftDataRow.getString("shift_time");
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
        String sql = "select min(a.wp_tbdate) min_wp_tbdate, sum(a.wp_tqty) wp_tqty," +
                " sum(a.wp_ngqty) wp_ngqty, sum(a.wp_scqty) wp_scqty from\n" +
                " (select wp_tbdate, wp_tqty, wp_ngqty, wp_scqty from bs_mo_prog_wp bmpw\n" +
                " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code" +
                " and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.is_cancel = 'n'";
        if (dataRow.existsAndNotEmpty("wu_code")) {
            sql = sql + " and bmpw.wu_code =:wu_code";
        } else {
            sql = sql + " and bmpw.wu_code = '-'";
        }
        sql = sql + ") a";
        return masterDaoHelper.selectOne(sql, dataRow);
    }

    /**
     * <h3>样件检查</h3>
     * <p>
     * 当前批次为样件时检查样件是否可用及其适用范围，返回样件并存入上下文mes_sample；
     * 当前批次不是样件时，产品在当前工序需要验证样件的，检查工单工序的样件验证结果，返回null
     * </p>
     *
     * @param mesWpContext org_code, mo_code, wp_code, cur_lbs(lb_code)
     * @return 样件，非样件时为null
     */
    public DataRow checkSampleQC(DataRow mesWpContext) {
        if (mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
            return null;
        }
        DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
        // 工单信息
        if (mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.notExistsOrIsEmpty("mo_info")) {
            DataRow moInfo = this.getMoInfo(mesWpContext.getString("org_code"), mesWpContext.getString("mo_code"));
            mesWpContext.setObject("mo_info", moInfo);
            mesWpContext.setInt("mo_type", moInfo.getInt("mo_type"));
            mesWpContext.setString("prod_code", moInfo.getString("prod_code"));
            mesWpContext.setString("phase_code", moInfo.getString("phase_code"));
            mesWpContext.setString("pl_code", moInfo.getString("pl_code"));
        }
        // 工序信息
        if (mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.existsAndNotEmpty("wp_code")
                && mesWpContext.notExistsOrIsEmpty("wp_info")) {
            mesWpContext.setObject("wp_info", this.getWpInfo(mesWpContext));
        }
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        dataRow.setString("sample_code", curLbDataTable.get(0).getString("lb_code"));
        String sql = "select org_code, sample_code, sample_desc, sample_type, max_use_times, used_times, ng_times, used_stat, is_valid\n"
                + " from mes_sample where org_code =:org_code and sample_code =:sample_code";
        DataRow mesSample = masterDaoHelper.selectOne(sql, dataRow);
        if (null == mesSample) {
            if (null != moInfo && null != wpInfo) {
                this.checkProdSample(moInfo, wpInfo);
            }
            return null;
        }
        // 样件需有效且未报废
        if (!"y".equals(mesSample.getString("is_valid"))) {
            throw new BusinessException(checkHelper.getColumnNotEnableMsg(mesSample, "sample_code"));
        }
        if (2 == mesSample.getInt("used_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(mesSample, "sample_code", "used_stat"));
        }
        // 样件适用范围：产品、工序
        if (null != moInfo && null != wpInfo) {
            dataRow.setString("prod_code", moInfo.getString("prod_code"));
            dataRow.setString("wp_code", wpInfo.getString("wp_code"));
            sql = "select 1 from mes_sample_range\n"
                    + " where org_code =:org_code and sample_code =:sample_code and prod_code =:prod_code and wp_code =:wp_code and is_valid = 'y'";
            if (!masterDaoHelper.hasData(sql, dataRow)) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, "sample_code", "prod_code", "wp_code"));
            }
        }
        mesWpContext.setObject("mes_sample", mesSample);
        return mesSample;
    }

    /**
     * 产品在工序需验证样件时，工单工序最近一次该类型样件的验证结果需为合格
     */
    private void checkProdSample(DataRow moInfo, DataRow wpInfo) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("prod_code", moInfo.getString("prod_code"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        String sql = "select b.check_type from mes_prod_sample a\n"
                + " join mes_prod_sample_wp b on a.org_code = b.org_code and a.prod_code = b.prod_code\n"
                + " where a.org_code =:org_code and a.prod_code =:prod_code and b.wp_code =:wp_code and a.is_valid = 'y'";
        DataRow prodSampleWp = masterDaoHelper.selectOne(sql, dataRow);
        if (null == prodSampleWp) {
            return;
        }
        // 验证类型：1-OK+NG类型，2-OK类型，3-NG类型；样件类型：1-NG类型，2-OK类型
        int checkType = prodSampleWp.getInt("check_type");
        List<Integer> sampleTypes = new ArrayList<>(2);
        if (checkType == 1 || checkType == 2) {
            sampleTypes.add(2);
        }
        if (checkType == 1 || checkType == 3) {
            sampleTypes.add(1);
        }
        sql = "select sample_type, check_rs from mes_mo_sample_qc\n"
                + " where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code and is_valid = 'y' order by created_date desc";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        for (Integer sampleType : sampleTypes) {
            DataRow lastSampleQc = dataTable.stream().filter(m -> m.getInt("sample_type") == sampleType.intValue()).findFirst().orElse(null);
            if (null == lastSampleQc || lastSampleQc.getInt("check_rs") != 1) {
                dataRow.setInt("sample_type", sampleType);
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, "mo_code", "wp_code", "sample_type"));
            }
        }
    }

    /**
     * 工单产出检查：工单按BOM投料检查，或工序发料及产出检查
     *
     * @param mesWpContext mo_info, wp_info
     */
    public void moWpProductionCheck(DataRow mesWpContext) {
        checkHelper.checkParams(mesWpContext, new String[]{"mo_info"}, 3L);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        if (1 == moInfo.getInt("cal_res_type")) {
            DataRow params = DataRowImpl.create();
            params.setString("org_code", moInfo.getString("org_code"));
            params.setString("mo_code", moInfo.getString("mo_code"));
            params.setString("pl_code", moInfo.getString("pl_code"));
            params.setDate("pbdate", moInfo.getDate("init_pbdate"));
            params.setString("phase_code", moInfo.getString("phase_code"));
            if (moInfo.getInt("include_pos") == 0) {
                // 产线按BOM消耗组件且不检查齐套
                mesInvestNoMtrlLocService.checkInvestMo(params);
            } else if (moInfo.getInt("include_pos") == 1) {
                // 产线按BOM消耗组件且检查齐套
                mesInvestService.checkInvest(params);
            }
        } else if (2 == moInfo.getInt("cal_res_type")) {
            checkHelper.checkParams(mesWpContext, new String[]{"wp_info"}, 3L);
            DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
            if (wpInfo.existsAndNotEmpty("bs_mo_prog_wp")) {
                DataRow bsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
                // 工作中心
                DataRow params = DataRowImpl.create();
                params.setString("aorg_code", moInfo.getString("org_code"));
                params.setString("amo_code", moInfo.getString("mo_code"));
                params.setString("amo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                params.setString("awp_code", wpInfo.getString("wp_code"));
                params.setString("awu_code", bsMoProgWpDataRow.getString("wu_code"));
                params.setString("tips_msg", "y");
                // 发料检查
                mesWpInvestService.mesCheckBtWpInvest(params);
                // 产出检查
                mesWpInvestService.mesWpProductionCheck(params);
            }
        }
    }

    /**
     * 获取批次下一工序，没有则为空
     */
    @SuppressWarnings("unchecked")
    public List<DataRowImpl> getLbNextWp(DataRow mesWpContext) {
        checkHelper.checkDataRow(mesWpContext, new String[]{"org_code", "mo_code", "lb_code", "mo_tpwps", "mo_tpstrus", "lb_info"}, 5L);
        // 工单流程工序
        List<DataRowImpl> moTpwpList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpwps", List.class);
        // 当前批次
        DataRow lbInfo = (DataRow) mesWpContext.getObject("lb_info", DataRow.class);
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        DataRow lbwpInfo = null;

        // 获取批次已投入的工序记录
        DataTable curLbDataTable = new DataTable();
        DataRowImpl curLb = new DataRowImpl();
        curLb.setString("lb_code", lbInfo.getString("lb_code"));
        curLbDataTable.add(curLb);
        List<DataRowImpl> mesMoLbwpUnos = this.getMesMoLbwpUnos(moInfo, curLbDataTable);

        // 特定不合格判定的批次不存在下工序
        List<DataRowImpl> nextWpList = new ArrayList<>();
        if (lbInfo.getInt("wp_rs") == 0) {
            if (NumberUtils.equal(lbInfo.getNumeric("lb_qty"), BigDecimal.ZERO) && lbInfo.getInt("ng_judge_type") == 3) {
                return nextWpList;
            } else if (lbInfo.getInt("ng_judge_type") == 4) {
                return nextWpList;
            }
        }
        // 批次数量为0则不能进站
        if (NumberUtils.equal(lbInfo.getNumeric("lb_qty"), BigDecimal.ZERO)) {
            return nextWpList;
        }
        // 查找批次当前工序
        if (lbInfo.existsAndNotEmpty("mo_tpwp_id")) {
            List<DataRowImpl> findByMoTpwpId = moTpwpList.stream()
                    .filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("mo_tpwp_id")))
                    .collect(Collectors.toList());
            if (findByMoTpwpId.size() > 0) {
                lbwpInfo = findByMoTpwpId.get(0);
            }
        }
        if (mesWpContext.notExistsOrIsEmpty("lbwp_info")) {
            mesWpContext.setObject("lbwp_info", lbwpInfo);
        }
        lbInfo.setObject("lbwp_info", lbwpInfo);

        // 获取批次下一工序，填充并行工序组的工序
        List<DataRowImpl> lbNextWpList = this.getLbWps(mesWpContext, lbInfo, mesMoLbwpUnos);
        return this.fillNextParWpGrpWps(lbInfo, lbNextWpList, moTpwpList, mesMoLbwpUnos);
    }

    /**
     * wpcl调用的批次信息检查
     */
    public void mesLbCodeInfoForWpcl(DataRow mesWpContext) {
        this.wpclInvokeMesMethodBefore(mesWpContext);
        this.mesLbCodeInfo(mesWpContext);
        this.wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * wpcl调用的工单工序检查
     */
    public void checkMoWpForWpcl(DataRow mesWpContext) {
        this.wpclInvokeMesMethodBefore(mesWpContext);
        this.checkMoWp(mesWpContext);
        this.wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * wpcl调用的撤销工序检查
     */
    public void checkRevokeMoWpForWpcl(DataRow mesWpContext) {
        this.wpclInvokeMesMethodBefore(mesWpContext);
        this.checkRevokeMoWp(mesWpContext);
        this.wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * wpcl调用的批次载具检查
     */
    public void checkLbCodeRcForWpcl(DataRow mesWpContext) {
        this.wpclInvokeMesMethodBefore(mesWpContext);
        this.checkLbCodeRc(mesWpContext);
        this.wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * wpcl调用的工序时间检查
     */
    public void wpTimeControllForWpcl(DataRow mesWpContext, boolean submit) {
        this.wpclInvokeMesMethodBefore(mesWpContext);
        this.wpTimeControll(mesWpContext, submit);
        this.wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * wpcl调用的不合格上报检查
     */
    public void checkRphoStatForWpcl(DataRow mesWpContext) {
        this.wpclInvokeMesMethodBefore(mesWpContext);
        this.checkRphoStat(mesWpContext);
        this.wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * wpcl调用的批次锁定检查
     */
    public void checkSdclLbForWpcl(DataRow mesWpContext) {
        this.wpclInvokeMesMethodBefore(mesWpContext);
        this.checkSdclLb(mesWpContext);
        this.wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * wpcl调用的首件检查
     */
    public void checkMoFirstPieceForWpcl(DataRow mesWpContext) {
        this.wpclInvokeMesMethodBefore(mesWpContext);
        this.checkMoFirstPiece(mesWpContext);
        this.wpclInvokeMesMethodAfter(mesWpContext);
    }

    /**
     * 检查前将上下文中的DataTable转换为List
     */
    private void wpclInvokeMesMethodBefore(DataRow mesWpContext) {
        if (mesWpContext.existsAndNotEmpty("mo_tpwps")) {
            DataTable dataTable = (DataTable) mesWpContext.getObject("mo_tpwps", DataTable.class);
            mesWpContext.setObject("mo_tpwps", dataTable.getRows());
        }
        if (mesWpContext.existsAndNotEmpty("mo_tpstrus")) {
            DataTable dataTable = (DataTable) mesWpContext.getObject("mo_tpstrus", DataTable.class);
            for (DataRow dataRow : dataTable.getRows()) {
                DataRow tpwpRow = DataRowImpl.create();
                tpwpRow.addAll((DataRow) dataRow.getObject("bs_mo_tpwp", DataRow.class));
                dataRow.setObject("bs_mo_tpwp", tpwpRow);
                if (dataRow.existsAndNotEmpty("prev_bs_mo_tpwp")) {
                    DataRow prevTpwpRow = DataRowImpl.create();
                    prevTpwpRow.addAll((DataRow) dataRow.getObject("prev_bs_mo_tpwp", DataRow.class));
                    dataRow.setObject("prev_bs_mo_tpwp", prevTpwpRow);
                }
            }
            mesWpContext.setObject("mo_tpstrus", dataTable.getRows());
        }
        if (mesWpContext.existsAndNotEmpty("mo_info")) {
            DataRow dataRow = DataRowImpl.create();
            dataRow.addAll((DataRow) mesWpContext.getObject("mo_info", DataRow.class));
            mesWpContext.setObject("mo_info", dataRow);
        }
        if (mesWpContext.existsAndNotEmpty("mes_mo_lbtimes")) {
            DataTable dataTable = (DataTable) mesWpContext.getObject("mes_mo_lbtimes", DataTable.class);
            mesWpContext.setObject("mes_mo_lbtimes", dataTable.getRows());
        }
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbsTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
            for (DataRow curRow : curLbsTable.getRows()) {
                if (curRow.existsAndNotEmpty("grp_other_lbs")) {
                    DataTable dataTable = (DataTable) curRow.getObject("grp_other_lbs", DataTable.class);
                    curRow.setObject("grp_other_lbs", dataTable.getRows());
                }
            }
        }
    }

    /**
     * 检查后将上下文中的List转换回DataTable
     */
    @SuppressWarnings("unchecked")
    private void wpclInvokeMesMethodAfter(DataRow mesWpContext) {
        if (mesWpContext.existsAndNotEmpty("mo_info")) {
            mesWpContext.setObject("mo_info", new Params((DataRow) mesWpContext.getObject("mo_info", DataRow.class)));
        }
        if (mesWpContext.existsAndNotEmpty("wp_info")) {
            mesWpContext.setObject("wp_info", new Params((DataRow) mesWpContext.getObject("wp_info", DataRow.class)));
        }
        if (mesWpContext.existsAndNotEmpty("lb_info")) {
            mesWpContext.setObject("lb_info", new Params((DataRow) mesWpContext.getObject("lb_info", DataRow.class)));
        }
        if (mesWpContext.existsAndNotEmpty("mo_tpwps")) {
            List<DataRowImpl> moTpwps = (List<DataRowImpl>) mesWpContext.getObject("mo_tpwps", List.class);
            DataTable dataTable = new DataTable();
            dataTable.addRows(moTpwps);
            mesWpContext.setObject("mo_tpwps", dataTable);
        }
        if (mesWpContext.existsAndNotEmpty("mo_tpstrus")) {
            List<DataRowImpl> moTpstrus = (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus", List.class);
            for (DataRowImpl bsMoTpstru : moTpstrus) {
                bsMoTpstru.setObject("bs_mo_tpwp", new Params((DataRow) bsMoTpstru.getObject("bs_mo_tpwp", DataRow.class)));
                if (bsMoTpstru.existsAndNotEmpty("prev_bs_mo_tpwp")) {
                    bsMoTpstru.setObject("prev_bs_mo_tpwp", new Params((DataRow) bsMoTpstru.getObject("prev_bs_mo_tpwp", DataRow.class)));
                }
            }
            DataTable dataTable = new DataTable();
            dataTable.addRows(moTpstrus);
            mesWpContext.setObject("mo_tpstrus", dataTable);
        }
        if (mesWpContext.existsAndNotEmpty("lbwp_info")) {
            mesWpContext.setObject("lbwp_info", new Params((DataRow) mesWpContext.getObject("lbwp_info", DataRow.class)));
        }
        if (mesWpContext.existsAndNotEmpty("mes_mo_lbtimes")) {
            List<DataRowImpl> mesMoLbtimes = (List<DataRowImpl>) mesWpContext.getObject("mes_mo_lbtimes", List.class);
            DataTable dataTable = new DataTable();
            dataTable.addRows(mesMoLbtimes);
            mesWpContext.setObject("mes_mo_lbtimes", dataTable);
        }
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbsTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
            for (DataRow curRow : curLbsTable.getRows()) {
                if (curRow.existsAndNotEmpty("grp_other_lbs")) {
                    List<DataRowImpl> grpOtherLbs = (List<DataRowImpl>) curRow.getObject("grp_other_lbs", List.class);
                    DataTable dataTable = new DataTable();
                    dataTable.addRows(grpOtherLbs);
                    dataTable.setColumnAttribute(new ColumnAttribute("cur_rs", "i"));
                    dataTable.setColumnAttribute(new ColumnAttribute("final_rs", "i"));
                    curRow.setObject("grp_other_lbs", dataTable);
                }
                if (curRow.existsAndNotEmpty("lbwp_info")) {
                    curRow.setObject("lbwp_info", new Params((DataRow) curRow.getObject("lbwp_info", DataRow.class)));
                }
            }
            curLbsTable.setColumnAttribute(new ColumnAttribute("cur_rs", "i"));
            curLbsTable.setColumnAttribute(new ColumnAttribute("final_rs", "i"));
        }
    }

    /**
     * 检测批次否已经上报了不合格，未处理的。如果未处理则不能继续过站
     */
    private void checkRphoStat(DataRow mesWpContext) {
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);
        if (wpInfo == null) {
            return;
        }
        List<String> lbCodeList = new ArrayList<>();
        // 当前批次,合并批时分解批进行判断
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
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
            DataTable newLbDataTable = (DataTable) mesWpContext.getObject("new_lbs", DataTable.class);
            if (newLbDataTable.isNotEmpty()) {
                lbCodeList.addAll(newLbDataTable.stream().map(newLb -> newLb.getString("lb_code")).collect(Collectors.toList()));
            }
        }
        if (lbCodeList.size() == 0) {
            return;
        }
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        String sql = "select lb_code from mes_mo_rpho\n" +
                " where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code)" +
                " and rpho_stat = 1 and created_date between :before_date and :after_date";
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
        // 取工单创建日期到次日之间的上报，上报有可能跨天
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        for (List<String> list : grpList) {
            dataRow.setObject("lb_code", list);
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
                if (mesp0072 == 1) {
                    DataRow lbInfo = (DataRow) mesWpContext.getObject("lb_info", DataRow.class);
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
                        String lbCode = list.get(0);
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0163",
                                new Object[]{mesWpContext.getString("phase_code"), lbCode}));
                    }
                    // 判断批次ID是否包含未处理的上报
                    List<String> existsLbCodeList = (List<String>) dataTable.stream().map(rpho ->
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
     * 判断批次是否存在放行且生效的控制计划
     */
    private void checkLbCodeRc(DataRow mesWpContext) {
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("aorg_code", mesWpContext.getString("org_code"));
        dataRow.setString("amtrl_code", moInfo.getString("prod_code"));
        dataRow.setString("aprod_code", moInfo.getString("prod_code"));
        dataRow.setString("acust_code", moInfo.getString("cust_code"));
        dataRow.setString("amo_code", moInfo.getString("mo_code"));
        dataRow.setString("awp_code", wpInfo.getString("wp_code"));
        List<String> lpnList = new ArrayList<>(16);
        dataRow.setObject("alpns", lpnList);
        // 当前批次,合并批时分解批进行判断
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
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
            DataTable newLbDataTable = (DataTable) mesWpContext.getObject("new_lbs", DataTable.class);
            lpnList.addAll(newLbDataTable.stream().map(newLb -> newLb.getString("lb_code")).collect(Collectors.toList()));
        }

        // 分选批判断
        if (mesWpContext.existsAndNotEmpty("acc_lbs")) {
            DataTable accDataTable = (DataTable) mesWpContext.getObject("acc_lbs", DataTable.class);
            List<DataRowImpl> accLbs = (List<DataRowImpl>) accDataTable.stream().filter(accLb -> {
                return accLb.existsAndNotEmpty("acclb_code");
            }).collect(Collectors.toList());
            lpnList.addAll(accLbs.stream().map(accLb -> accLb.getString("acclb_code")).collect(Collectors.toList()));
        }
        bsRcService.bsGetMoreLpnsRcCodeForMes(dataRow);
    }

    /**
     * 当前批次及其分组批中存在未检查且is_sdcl为y的批时不能继续
     */
    private void checkSdclLb(DataRow mesWpContext) {
        // 当前批次,合并批时分解批进行判断
        DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
        if (curLbDataTable.isNotEmpty()) {
            List<DataRow> mesMoLbList = new ArrayList<>();
            for (DataRow curLb : curLbDataTable.getRows()) {
                mesMoLbList.add(curLb);
                if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                    List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                    mesMoLbList.addAll(lbsGrpList);
                }
            }
            mesMoLbList = mesMoLbList.stream().filter(m -> (m.notExistsOrIsEmpty("is_check") || m.getString("is_check").equals("n"))
                    && "y".equals(m.getString("is_sdcl")))
                    .collect(Collectors.toList());
            if (mesMoLbList.size() > 0) {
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
            return;
        }
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        // 获取所有批次和其组合
        List<DataRow> mesMoLbList = new ArrayList<>();
        DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
        for (DataRow curLb : curLbDataTable.getRows()) {
            mesMoLbList.add(curLb);
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                mesMoLbList.addAll(lbsGrpList);
            }
        }
        //从工序过站上下处理上下文获取上一站的实验室时间，如果存在直接使用，不重新查询
        List<DataRowImpl> mesMoLbtimeList = null;
        if (mesWpContext.existsAndNotEmpty("mes_mo_lbtimes")) {
            mesMoLbtimeList = (List<DataRowImpl>) mesWpContext.getObject("mes_mo_lbtimes", List.class);
        }
        if (null == mesMoLbtimeList) {
            List<String> lbCodeList = mesMoLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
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
                for (DataRow bsWpParam : bsWpParamDataTable.getRows()) {
                    for (DataRow preBsMoTpwp : preBsMoTpwpList) {
                        if (bsWpParam.getString("wp_code").equals(preBsMoTpwp.getString("wp_code"))) {
                            bsWpParam.setString("mo_tpwp_id", preBsMoTpwp.getString("mo_tpwp_id"));
                            break;
                        }
                    }
                }
                Map<String, List<DataRowImpl>> wpParamGrp = (Map) bsWpParamDataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_tpwp_id")));
                for (DataRow mesMoLbtime : mesMoLbtimeList) {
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
                    Map<String, List<DataRowImpl>> mesMoLbtimeListByMo = mesMoLbtimeList.stream().collect(Collectors.groupingBy(mesMoLbtime -> mesMoLbtime.getString("mo_code")));
                    for (Map.Entry<String, List<DataRowImpl>> entry : mesMoLbtimeListByMo.entrySet()) {
                        String moCode = entry.getKey();
                        List<DataRowImpl> moLbtimeList = entry.getValue();
                        DataRow temp = DataRowImpl.create();
                        temp.setString("org_code", mesWpContext.getString("org_code"));
                        temp.setString("mo_code", moCode);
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
            if (mesMoLbDataRow.getInt("final_rs") == 2) {
                continue;
            }
            List<DataRowImpl> temp = mesMoLbtimeList.stream().filter(m -> m.getString("lb_code").equals(mesMoLbDataRow.getString("lb_code"))).collect(Collectors.toList());
            if (temp.size() > 0) {
                DataRow mesMoLbtimeDto = DataRowImpl.create();
                mesMoLbtimeDto.setDate("ctrl_wp_pbdate", masterDaoHelper.getServerDateTime());
                mesMoLbtimeDto.setDate("ctrl_wp_pedate", masterDaoHelper.getServerDateTime());
                mesMoLbtimeDto.setString("ctrl_lbwp_id", mesMoLbDataRow.getString("lbwp_id"));
                mesMoLbtimeDto.setString("ctrl_mo_code", mesMoLbDataRow.getString("mo_code"));
                for (DataRow mesMoLbtimeDataRow : temp) {
                    mesMoLbtimeDto.setString("lbtime_id", mesMoLbtimeDataRow.getString("lbtime_id"));
                    // 计算待干 = 当前时间 - 上站过站时间
                    long second = DateTimeUtils.betweenSecond(mesMoLbtimeDataRow.getDate("pre_wp_pedate"), masterDaoHelper.getServerDateTime());
                    //计算时间差，使用秒 1小时 60分钟 60秒，相除得出分钟
                    BigDecimal timeGap = NumberUtils.divide(new BigDecimal(second), new BigDecimal(60)).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                    boolean flag = true;
                    String timeRange = "";
                    if (NumberUtils.greater(mesMoLbtimeDataRow.getNumeric("lb_min_dpart"), BigDecimal.ZERO)) {
                        flag = NumberUtils.greaterEqual(timeGap, mesMoLbtimeDataRow.getNumeric("lb_min_dpart"));
                        timeRange = ">=" + mesMoLbtimeDataRow.getNumeric("lb_min_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
                    }
                    if (NumberUtils.greater(mesMoLbtimeDataRow.getNumeric("lb_max_dpart"), BigDecimal.ZERO)) {
                        if (StringUtils.isEmpty(timeRange)) {
                            timeRange = "<=" + mesMoLbtimeDataRow.getNumeric("lb_max_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
                        } else {
                            timeRange = mesMoLbtimeDataRow.getNumeric("lb_min_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue()
                                    + "~" + mesMoLbtimeDataRow.getNumeric("lb_max_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
                        }
                        if (flag) {
                            flag = NumberUtils.lessEqual(timeGap, mesMoLbtimeDataRow.getNumeric("lb_max_dpart"));
                        }
                    }
                    if (flag) {
                        if (submit) {
                            mesMoLbtimeDto.setInt("ctrl_wp_rs", 1);

                            DataRow dataRow = DataRowImpl.create();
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
                        if (submit) {
                            mesMoLbtimeDto.setInt("ctrl_wp_rs", 2);
                            this.updateMesMoLbtime(mesMoLbtimeDto, mesMoLbtimeDataRow);
                        }
                        if (mesWpContext.getInt("wp_rs") == 1) {
                            // 超出时间范围，抛出异常
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0839", new Object[]{timeGap, timeRange}));
                        }
                    }
                }
            }
        }
        if (updateParams.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lbtime", updateParams);
        }
    }

    private void updateMesMoLbtime(DataRow newMesMoLbtime, DataRow oldMesMoLbtime) {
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
     * 按工单和工序代码检查并获取工单工序，检查类型按工序操作类型wp_type决定
     */
    public DataRow getWpInfo(final DataRow params) {
        DataRow bsMoTpwpDataRow = new DataRowImpl();
        bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
        bsMoTpwpDataRow.setString("org_code", params.getString("org_code"));
        bsMoTpwpDataRow.setString("mo_code", params.getString("mo_code"));
        bsMoTpwpDataRow.setString("wp_code", params.getString("wp_code"));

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
    private DataRowImpl checkCustomerReturnLb(DataRow moInfo, String lbCode, String mtrlCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mn_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mtrl_code", mtrlCode);
        dataRow.setInt("mn_src_type", 2);
        dataRow.setString("lpn", lbCode);
        String sql = "select 1 from bs_mn_mtrl\n" +
                " where org_code =:org_code and mn_code =:mn_code and mtrl_code =:mtrl_code";
        boolean existsMnMtrl = masterDaoHelper.hasData(sql, dataRow);
        String rmaCode = null;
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
                if ((moInfo.getInt("rcv_type") == 1 || moInfo.getInt("rcv_type") == 2)
                        && "n".equals(bsMnSnTreeDataRow.getString("is_rcv"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0441", new Object[]{bsMnSnTreeDataRow.getString("lpn")}));
                }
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
                mtrlCode = bsLpnStockDataRow.getString("mtrl_code");
            } else {
                bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", dataRow, 0L);
                if (null != bsLpnStockDataRow) {
                    lbQty = bsLpnStockDataRow.getNumeric("lpn_qty");
                    mtrlCode = bsLpnStockDataRow.getString("mtrl_code");
                } else {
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
            if (!bsLpnStockDataRow.getString("mtrl_code").equals(moInfo.getString("prod_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0804", new Object[]{lbCode}));
            }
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
            if (StringUtils.isEmpty(rmaCode)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0802", new Object[]{lbCode}));
            }
            sql = "select rma_code from bs_mo_rma where org_code =:org_code and mo_code =:mo_code";
            DataTable bsMoRmaDataTable = masterDaoHelper.select(sql, dataRow);
            if (bsMoRmaDataTable.isNotEmpty()) {
                String tempRmaCode = rmaCode;
                List<DataRow> bsMoRmaDtos = bsMoRmaDataTable.stream().filter((b) -> b.getString("rma_code").equals(tempRmaCode)).collect(Collectors.toList());
                if (bsMoRmaDtos.size() == 0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0803", new Object[]{lbCode}));
                }
            }
        } else {
            if (moInfo.getString("prod_code").equals(mtrlCode)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0886",
                        new Object[]{lbCode, columnMapHelper.getColumnValueName("mo_type", 1)}));
            }
        }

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
        mesMoLbService.checkLbQtyExceMoPqtys(params);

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
    private DataRowImpl checkInsideReturnLb(DataRow moInfo, DataRow lbInfo, List<DataRow> acrossLbSource) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mn_code", moInfo.getString("mo_code"));
        dataRow.setString("mtrl_code", moInfo.getString("prod_code"));
        String sql = "select 1 from bs_mn_mtrl\n" +
                " where org_code =:org_code and mn_code =:mn_code and mtrl_code =:mtrl_code";
        boolean existsMnMtrl = masterDaoHelper.hasData(sql, dataRow);
        if (existsMnMtrl) {
            DataRow params = DataRowImpl.create();
            params.setString("org_code", moInfo.getString("org_code"));
            params.setString("mo_code", moInfo.getString("mo_code"));
            params.setNumeric("lb_num", BigDecimal.ONE);
            params.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
            mesMoLbService.checkLbQtyExceMoPqtys(params);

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
            updateDataRow.setDate("chglb_date", masterDaoHelper.getServerDateTime());
            acrossLbSource.add(updateDataRow);

            DataRowImpl newLbInfo = new DataRowImpl();
            newLbInfo.setString("org_code", moInfo.getString("org_code"));
            newLbInfo.setString("mo_code", moInfo.getString("mo_code"));
            newLbInfo.setString("lb_code", lbInfo.getString("lb_code"));
            newLbInfo.setString("lbtype_code", moInfo.getString("init_lbtype_code"));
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
    private DataRowImpl checkExternalLb(DataRow moInfo, String lbCode) {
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
                params.setNumeric("lb_qty", moInfo.getNumeric("lb_stdqty"));
                mesMoLbService.checkLbQtyExceMoPqtys(params);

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
                if (moInfo.existsAndNotEmpty("production_confirm") && "y".equals(moInfo.getString("production_confirm"))) {
                    // 工单待确认生产
                    mesWpContext.setString("production_confirm", "y");
                    return;
                }
            }
        }
        if(mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.existsAndNotEmpty("wp_code")
                && mesWpContext.notExistsOrIsEmpty("wp_info")){
            final DataRow wpInfo = this.getWpInfo(mesWpContext);
            mesWpContext.setObject("wp_info", wpInfo);
            if (mesWpContext.notExistsOrIsEmpty("is_lbwp_by_grp") && "y".equals(wpInfo.getString("is_bat_exec"))) {
                isLbwpByGrp = "y";
            }
        }

        if (mesWpContext.existsAndNotEmpty("is_lbwp_by_grp") && "y".equals(mesWpContext.getString("is_lbwp_by_grp"))) {
            isLbwpByGrp = "y";
        }
        mesWpContext.setString("is_lbwp_by_grp", isLbwpByGrp);
        final List<DataRowImpl> curLbs = new ArrayList<>();

        DataTable curLbsDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        // 未传入批次时按临时批次组加载批次
        if (curLbsDataTable.isEmpty() && mesWpContext.existsAndNotEmpty("tmp_lb_grp")) {
            checkHelper.checkParams(mesWpContext, new String[] {"mo_code"}, 3L);
            final DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
            mesWpContext.setDate("before_date", moInfo.getDate("created_date"));
            mesWpContext.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            String lbSql = "select lb_code from mes_mo_lb\nwhere org_code =:org_code and mo_code =:mo_code and tmp_lb_grp =:tmp_lb_grp and created_date between :before_date and :after_date";
            DataTable dataTable =  masterDaoHelper.select(lbSql, mesWpContext);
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
                if (!repeat.add(mesMoLbDataRow.getString("lb_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0801", new Object[] {mesMoLbDataRow.getString("lb_code")}));
                }
            }
            final List<DataRowImpl> allLbs = this.getLbsAndGrpLbs(mesWpContext);
            final DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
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
            if (moInfo.existsAndIsEmpty("init_lbtype_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1173", new Object[] {moInfo.getString("mo_code")}));
            }
            String sql = "select a.mo_code, a.wp_code, a.new_lbtype_code\n" +
                    " from bs_mo_tpwp a\n" +
                    " where a.org_code =:org_code and a.mo_code =:mo_code and a.is_tf_lb = 'y' and a.new_lbtype_code is not null" +
                    " and exists (select 1 from bs_mo x where x.org_code = a.org_code and x.mo_code = a.mo_code and x.init_lbtype_code = a.new_lbtype_code)";
            DataTable bsMoTpwpDataTable = this.masterDaoHelper.select(sql, moInfo);
            if (bsMoTpwpDataTable.isNotEmpty()){
                DataRow dataRow = bsMoTpwpDataTable.get(0);
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1199", new Object[] {dataRow.getString("mo_code"), dataRow.getString("new_lbtype_code"), dataRow.getString("wp_code")}));
            }

            DataTable newCurLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (final Iterator iterator = newCurLbDataTable.getRows().iterator(); iterator.hasNext();) {
                final DataRow curLb = (DataRow) iterator.next();
                String lbCode = curLb.getString("lb_code");
                mesWpContext.setString("lb_code", lbCode);

                DataRowImpl lbInfo = null;
                if (mesMoLbByLbCode.containsKey(lbCode)) {
                    lbInfo = mesMoLbByLbCode.get(lbCode).get(0);
                }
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
                final DataRowImpl curLbDb = lbInfo;
                BigDecimal totalCapacity = BigDecimal.valueOf(0L);
                // 普通连批
                if ("y".equals(isLbwpByGrp) && curLbDb.existsAndNotEmpty("lb_grp") && "n".equals(mesWpContext.getString("is_tmp_grp"))) {
                    final Map<String, List<DataRow>> map = (Map<String, List<DataRow>>)mesWpContext.getObject("lbs_by_grp", Map.class);
                    if(null != map && map.size() > 0) {
                        if (null == map.get(curLbDb.getString("lb_grp"))) {
                            continue;
                        }
                        final List<DataRow> grpLbs = map.get(curLbDb.getString("lb_grp"));
                        final List<DataRow> otherGrpLbs = grpLbs.stream().filter(lb -> !curLbDb.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList()); // 排除当前批次,筛选出相同批次组的其余批次
                        curLbDb.setObject("grp_other_lbs", otherGrpLbs);
                        if (otherGrpLbs != null && otherGrpLbs.size()>0){
                            for(DataRow grpLbDataRow : otherGrpLbs){
                                totalCapacity = NumberUtils.add(totalCapacity, grpLbDataRow.getNumeric("lb_qty"));
                            }
                        }
                        map.put(curLbDb.getString("lb_grp"), null);
                    }
                }
                // 临时批次组连批
                if ("y".equals(isLbwpByGrp) && curLbDb.existsAndNotEmpty("tmp_lb_grp") && "y".equals(mesWpContext.getString("is_tmp_grp"))) {
                    final Map<String, List<DataRow>> map = (Map<String, List<DataRow>>)mesWpContext.getObject("lbs_by_grp", Map.class);
                    if(null != map && map.size() > 0) {
                        if (null == map.get(curLbDb.getString("tmp_lb_grp"))) {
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
                if (curLbDb.existsAndNotEmpty("new_lb_code") && !curLbDb.getString("new_lb_code").equals(curLbDb.getString("lb_code"))) {
                    if (curLbDb.notExistsOrIsEmpty("is_unbind_lbwp") || curLbDb.getString("is_unbind_lbwp").equals("n")) {
                        String newLbCode = curLbDb.getString("new_lb_code");
                        if ("-".equals(newLbCode)) {
                            sql = "select new_lb_code from mes_mo_tflb\n" +
                                    " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
                            DataTable mesMoTflbDataTable = masterDaoHelper.select(sql, curLbDb.asMap());
                            if (mesMoTflbDataTable.isNotEmpty()) {
                                List<String> newLbCodeList = (List<String>)mesMoTflbDataTable.stream().map(mesMoTflb -> mesMoTflb.getString("new_lb_code"))
                                        .collect(Collectors.toList());
                                if (newLbCodeList.size() > 3) {
                                    newLbCodeList = newLbCodeList.subList(0, 3);
                                }
                                newLbCode = String.join("、", newLbCodeList);
                            }
                        }
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0806", new Object[] {curLbDb.getString("lb_code"), newLbCode}));
                    }
                }
                if ("y".equals(curLbDb.getString("is_chg_lb"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0807", new Object[] {curLbDb.getString("lb_code"), curLbDb.getString("chg_mo_code")}));
                }
                curLbs.add(curLbDb);
            }
        }
        DataTable dataTable = new DataTable();
        dataTable.addRows(curLbs);
        mesWpContext.setObject("cur_lbs", dataTable);
        final DataRow firstLbInfo = curLbs.get(0);
        mesWpContext.setObject("lb_info", curLbs.get(0));
        if (mesWpContext.notExistsOrIsEmpty("cl_code") && "y".equals(curLbs.get(0).getString("is_wp_cmp"))
                && "y".equals(firstLbInfo.getString("is_tf_lb")) && firstLbInfo.existsAndNotEmpty("new_lb_code")) {
            String newLbCode = firstLbInfo.getString("new_lb_code");
            if ("-".equals(newLbCode)) {
                final String sql = "select new_lb_code from mes_mo_tflb\n" +
                        " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and tf_src_type not in (2, 3)";
                DataTable mesMoTflbDataTable = masterDaoHelper.select(sql, curLbs.get(0).asMap());
                if (mesMoTflbDataTable.isNotEmpty()) {
                    List<String> newLbCodeList = (List<String>)mesMoTflbDataTable.stream().map(mesMoTflb -> mesMoTflb.getString("new_lb_code"))
                            .collect(Collectors.toList());
                    if (newLbCodeList.size() > 3) {
                        newLbCodeList = newLbCodeList.subList(0, 3);
                    }
                    newLbCode = String.join(",", newLbCodeList);
                }
            }
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0806", new Object[] {curLbs.get(0).getString("lb_code"), newLbCode}));
        }
        if (mesWpContext.notExistsOrIsEmpty("cl_code") && (mesWpContext.notExistsOrIsEmpty("wp_type")
                || (mesWpContext.getInt("wp_type") != 9 && mesWpContext.getInt("wp_type") != 7))) {//wp_type 为 9 或 7 时不判断
            final DataRow otherSmtMoDataRow = this.checkLbIdIsSmtMoFrontAndBack((DataRow)mesWpContext.getObject("mo_info", DataRow.class), curLbs.get(0));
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
        final DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        if (moInfo.existsAndIsEmpty("init_lbtype_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1173", new Object[] {moInfo.getString("mo_code")}));
        }
        final List<DataRowImpl> wpList = this.getWpList(moInfo);
        mesWpContext.setObject("mo_tpwps", wpList);
        final List<DataRowImpl> tpstruList = this.getTpstruList(mesWpContext.getString("org_code"), mesWpContext.getString("mo_code"), wpList);
        mesWpContext.setObject("mo_tpstrus", tpstruList);
        //wp_type 为空或者不等于9 都要进行校验
        if (mesWpContext.notExistsOrIsEmpty("wp_type") || mesWpContext.getInt("wp_type") != 9) {
            this.lbAcrossMoWp(mesWpContext);
        }

        //判断批次是否返工
        DataRow dataRow = DataRowImpl.create();
        dataRow.addAll(curLbs.get(0));
        String sql = "select global_id from mes_mo_lb_rp\n" +
                " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
        if (masterDaoHelper.hasData(sql, dataRow)) {
            mesWpContext.setString("is_rework", "y");
        }
    }

	/**
	 * Checks every grouped label against curLb and edits lbsGrpList in place. The removal of
	 * ng_judge_type 3 zero-quantity rows must come before the general zero-quantity error, or
	 * those rows would throw instead of being dropped. Every other mismatch throws on the first
	 * offending row.
	 */
	private void checkLbAndGrpLbAsSample(DataRow curLb, List<DataRow> lbsGrpList) {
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
		DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);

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
			dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
			DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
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

			if (mesWpContext.existsAndNotEmpty("mo_code")) {
				// 筛选mo_code相同的数据
				lbByMoInfos = temp.stream()//
						.filter(obj -> obj.getString("mo_code").equals(mesWpContext.getString("mo_code")))//
						.collect(Collectors.toList());
			}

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
		if (mesWpContext.notExistsOrIsEmpty("mo_code")) {
			if (allLbs.size() <= 0) {
				if (mesWpContext.existsAndNotEmpty("wp_type") && mesWpContext.getInt("wp_type") == 9) {
					DataTable curLbsDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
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

			if (moInfo.existsAndNotEmpty("production_confirm") && "y".equals(moInfo.getString("production_confirm"))) {
				mesWpContext.setString("production_confirm", "y");
				return allLbs;
			}

		} else {
			// 从context信息获取mo信息
			DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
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
						dataRow.setString("tmp_lb_grp", tmpLbGrp);
						dataTable = masterDaoHelper.select(lbSql, dataRow);
						allMoLbGrpList.addAll(dataTable.getRows());

						lbsByLbGrp.put(tmpLbGrp, dataTable.getRows());
					}

					// tmpLbGrps没查到 返回现有值
					if (allMoLbGrpList.size() == 0) {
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

			if (allMoLbGrpList.size() == 0) {
				return allLbs;
			}

			// 若从分组条码列表中查询到mes_mo_lb的数据
			if (reset) {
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

				DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
				dataRow.setDate("before_date", moInfo.getDate("created_date"));
				dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
			}

			Map<String, List<DataRowImpl>> lbsByLbGrp = new HashMap<>(16);
			List<String> lbGrps = curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());
			dataTable = new DataTable();
			for (DataRow lbGrp : curLbDataTable.getRows()) {
				dataRow.setString("lb_grp", lbGrp.getString("lb_code"));
				dataTable = masterDaoHelper.select(lbSql, dataRow);
				if (dataTable.isEmpty()) {
					continue;
				}

				List<DataRowImpl> queryAll = dataTable.getRows();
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

			if (allLbs.size() > 0) {
				mesWpContext.setObject("cur_lbs", dataTable);
				mesWpContext.setObject("lbs_by_grp", lbsByLbGrp);
				mesWpContext.setObject("lbs_grp", lbGrps);
			}

		}

		return allLbs;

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
                            DataRow bsMoDataRow = bsMoDataTable.get(0);
                            moInfo = this.getMoInfo(bsMoDataRow.getString("org_code"), bsMoDataRow.getString("mo_code"));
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
            List<DataRow> bsMoTpstruForms = moTpstrus.stream().
                    filter(b -> b.existsAndNotEmpty("prev_bs_mo_tpwp") && ((DataRow) b.getObject("prev_bs_mo_tpwp", DataRow.class)).getString("mo_tpwp_id").equals(bsMoTpwp.getString("mo_tpwp_id"))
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
                    return prevClctNotRndWps;
                } else {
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
        if (++i > 2) {
            if (i > tpstruList.size() * tpstruList.size()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
            }
        }
        List<DataRowImpl> nextWpList = this.getNextWps(wpCode, isPass, tpstruList);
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
        checkHelper.checkParams(mesWpContext, new String[]{"mo_info", "mo_tpwps", "mo_tpstrus"}, 3L);
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRowImpl> tpstruList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus", List.class);
        List<DataRow> wpList = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
        String mesp0010 = bsPhasePrmService.getString(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0010", false);
        if (StringUtils.isNotEmpty(mesp0010)) {
            List<DataRow> bsMoTpwpForms = wpList.stream().filter(w -> w.getString("wp_code").equals(mesp0010)).collect(Collectors.toList());
            if (bsMoTpwpForms.size() > 0) {
                mesWpContext.setObject("lb_track_wp_info", bsMoTpwpForms.get(0));
            } else {
                return;
            }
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
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRowImpl> tpstruList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus", List.class);
        List<DataRow> wpList = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
        String mesp0010 = bsPhasePrmService.getString(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0010", false);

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
        if (StringUtils.isNotEmpty(wpCode)) {
            List<DataRow> bsMoTpstrus = null;
            if (StringUtils.isEmpty(isPass)) {
                bsMoTpstrus = tpstruList.stream().filter(t -> wpCode.equals(t.getString("pre_wp_code"))).collect(Collectors.toList());
            } else {
                bsMoTpstrus = tpstruList.stream().filter(t -> wpCode.equals(t.getString("pre_wp_code")) && t.getString("is_pre_pass").equals(isPass)).collect(Collectors.toList());
            }
            if (bsMoTpstrus != null && bsMoTpstrus.size() > 0) {
                for (DataRow bsMoTpstruForm : bsMoTpstrus) {
                    nextWpList.add((DataRowImpl) bsMoTpstruForm.getObject("bs_mo_tpwp", DataRowImpl.class));
                }
            }
        } else {
            //如果节点数为1，则获取首道工步
            if (tpstruList.size() == 1) {
                if (tpstruList.get(0).existsAndNotEmpty("prev_bs_mo_tpwp")) {
                    nextWpList.add((DataRowImpl) tpstruList.get(0).getObject("prev_bs_mo_tpwp", DataRowImpl.class));
                } else {
                    nextWpList.add((DataRowImpl) tpstruList.get(0).getObject("bs_mo_tpwp", DataRowImpl.class));
                }
            } else {
                List<DataRow> prevTpstrus = new ArrayList<>();
                if (StringUtils.isEmpty(isPass)) {
                    prevTpstrus = tpstruList.stream().filter(t -> t.existsAndNotEmpty("prev_bs_mo_tpwp")
                            && ((DataRow) t.getObject("prev_bs_mo_tpwp", DataRow.class)).getString("is_ngdeal_wp").equals("n")).collect(Collectors.toList());
                } else {
                    prevTpstrus = tpstruList.stream().filter(t -> t.existsAndNotEmpty("prev_bs_mo_tpwp")
                            && ((DataRow) t.getObject("prev_bs_mo_tpwp", DataRow.class)).getString("is_ngdeal_wp").equals("n")
                            && t.getString("is_pre_pass").equals(isPass)).collect(Collectors.toList());
                }
                for (DataRow bsMoTpstruDataRow : prevTpstrus) {
                    DataRowImpl prevWp = (DataRowImpl) bsMoTpstruDataRow.getObject("prev_bs_mo_tpwp", DataRowImpl.class);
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
            List<DataRow> bsMoTpstruList = tpstruList.stream().filter(t -> t.existsAndNotEmpty("prev_bs_mo_tpwp")
                    && t.getString("wp_code").equals(wpCode) && t.getString("is_pre_pass").equals(isPass)).collect(Collectors.toList());
            if (bsMoTpstruList.size() > 0) {
                for (DataRow bsMoTpstruDataRow : bsMoTpstruList) {
                    prevWpList.add((DataRowImpl) bsMoTpstruDataRow.getObject("prev_bs_mo_tpwp", DataRowImpl.class));
                }
            }
        }
        return prevWpList;
    }

    public List<DataRowImpl> getFirstClctWp(String moCode, List<DataRowImpl> tpstruList, List<DataRowImpl> tpwpList) {
        if (tpstruList.size() == 0) {
            return tpwpList;
        } else {
            //只有一道有效采集工序时直接返回
            List<DataRowImpl> passBsMoTpwpList = tpwpList.stream()
                    .filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_clct_wp")) && "n".equals(bsMoTpwp.getString("is_ngdeal_wp")))
                    .collect(Collectors.toList());
            if (passBsMoTpwpList.size() == 1) {
                return passBsMoTpwpList;
            } else {
                List<DataRowImpl> nextWpList = this.getNextClctWp(0, moCode, null, "y", tpstruList);
                nextWpList = nextWpList.stream().filter(nextWp -> "n".equals(nextWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
                if (nextWpList != null && nextWpList.size() > 0) {
                    DataRowImpl firstWp = nextWpList.get(0);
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
                        List<DataRowImpl> prevClctNotRndWps = this.getNextClctNotRndWps(0, firstWp.getString("mo_code"), firstWp.getString("wp_code"), "y", tpstruList);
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
            nextWpList.add(tpwpList.get(0));
        } else if (tpstruList.size() == 1) {
            DataRow tpstruDataRow = tpstruList.get(0);
            DataRow bsMoTpwpDataRow = tpstruDataRow.getObject("bs_mo_tpwp", DataRow.class);
            DataRow prevBsMoTpwpDataRow = tpstruDataRow.getObject("prev_bs_mo_tpwp", DataRow.class);

            if (bsMoTpwpDataRow.getString("is_clct_wp").equals("y")) {
                nextWpList.add(bsMoTpwpDataRow);
            } else {
                if (prevBsMoTpwpDataRow.getString("is_clct_wp").equals("y")) {
                    nextWpList.add(prevBsMoTpwpDataRow);
                }
            }
        } else {
            List<DataRow> curTpstrus = tpstruList.stream().filter(t->((DataRow)t.getObject("bs_mo_tpwp",DataRow.class)).getString("is_ngdeal_wp").equals("n")).collect(Collectors.toList());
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
            DataRow lastWp = nextWpList.get(0);
            if (lastWp.existsAndNotEmpty("par_wp_grp")) {
                String parWpGrp = lastWp.getString("par_wp_grp");
                String wpCode = lastWp.getString("wp_code");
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
                if (prevClctNotRndWps == null || prevClctNotRndWps.size() <= 0) {
                    return null;
                }

                lastWp = prevClctNotRndWps.get(0);
                /** 分板工序组的处理 */
                if (lastWp.existsAndNotEmpty("par_wp_grp")) {
                    String parWpGrp = lastWp.getString("par_wp_grp");
                    String moTpwpId = lastWp.getString("mo_tpwp_id");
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
        DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
        return dataTable.getRows();
    }

    /**
     * 根据工单信息 获取当前工单对应的工序
     * @param moInfo
     * @return
     */
    private List<DataRowImpl> getWpList(DataRow moInfo) {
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
                        if (bsMoTpwp.getString("wp_code").equals(bsWp.getString("wp_code"))) {
                            bsMoTpwp.setString("wp_name", bsWp.getString("wp_name"));
                            bsMoTpwp.setNumeric("ctn_ng_qty", bsWp.getNumeric("ctn_ng_qty"));
                            break;
                        }
                    }
                }
            }

            List<DataRowImpl> temp = (List) dataTable.stream().filter(bsMoTpwp -> bsMoTpwp.getInt("lbwp_dpart_type") == 1).collect(Collectors.toList());
            if (temp.size() > 0) {
                wpCodeList = temp.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
                dataRow.setString("tp_code", moInfo.getString("tp_code"));
                dataRow.setString("prod_code", moInfo.getString("prod_code"));
                dataRow.setObject("wp_code", wpCodeList);
                sql = "select org_code, wp_code, lbwp_max_dpart, lbwp_min_dpart from bs_wpparm where org_code =:org_code and prod_code =:prod_code and tp_code =:tp_code and wp_code in (:wp_code)";
                DataTable bsWpparamDataTable = masterDaoHelper.select(sql,dataRow);
                if (bsWpparamDataTable.isNotEmpty()) {
                    for (DataRow bsMoTpwp : temp) {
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
            dataRow.setString("wu_code", StringUtils.isBlank(wuCode) ? "-" : wuCode);
            // 按机台取当前工序 seq 最大的进度记录
            String sql = "select bmpw.org_code, bmpw.mo_code, bmpw.seq, bmpw.mo_tpwp_id, bmpw.wu_code, bmpw.wp_ld_stat, bmpw.wp_mtld_stat, bmpw.wp_pstld_stat, bmpw.wp_stat, bmpw.is_cancel, bmpw.std_cy, bmpw.wp_tbdate, bmpw.wp_tedate, bmpw.wp_tqty, bmpw.wp_psqty, bmpw.wp_fpsqty, bmpw.wp_ngqty, bmpw.wp_ngqty_seq, bmpw.wp_scqty, bmpw.wp_rwqty, bmpw.wp_mjqty, bmpw.wp_flqty, bmpw.wp_clqty, bmpw.tb_date, bmpw.tb_user, bmpw.tf_date, bmpw.tf_user, bmpw.tf_code, bmpw.pspl_fst_rs, bmsw.p_qty\n" +
                    " from bs_mo_prog_wp bmpw\n" +
                    " left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id and bmpw.wu_code = bmsw.wu_code\n" +
                    " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.wu_code =:wu_code and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1\n" +
                    " where bmpw1.org_code =:org_code and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.wu_code =:wu_code)";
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
            bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if (null != bsMoProgWpDataRow) {
                bsMoProgWpDataRow.setNumeric("p_qty", moInfo.getNumeric("p_qty"));
            }
        }

        wpInfo.setObject("bs_mo_prog_wp", bsMoProgWpDataRow);

        return bsMoProgWpDataRow;
    }

	private void lbAcrossMoWp(DataRow mesWpContext) {
		DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
		DataRow scanLbInfo = (DataRow) mesWpContext.getObject("lb_info", DataRow.class);
		List<DataRowImpl> moTpwps = (List<DataRowImpl>) mesWpContext.getObject("mo_tpwps", List.class);
		Integer mesP0109 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0109", false);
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
						DataRow lbInfo = (DataRow) mesWpContext.getObject("lb_info", DataRow.class);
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
						returnError = true;
					}
				}
				if(returnError) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0809",
							new Object[]{moInfo.getString("wplan_code")}));
				}
			}
		}
		DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
		List<DataRow> acrossLbSource;
		for(DataRow lbInfo : curLbDataTable.getRows()) {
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
			if(lbInfo.getString("mo_code").equals(moInfo.getString("mo_code"))) {
				continue;
			}
			if(moInfo.existsAndIsEmpty("init_lbtype_code")) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.1173", new Object[]{moInfo.getString("mo_code")}));
			}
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
			mesMoLbService.checkLbQtyExceMoPqtys(params);
			DataRow bsLbtypeDataRow = new DataRowImpl();
			bsLbtypeDataRow.setString("model_code", "bs_lbtype");
			bsLbtypeDataRow.setString("org_code", moInfo.getString("org_code"));
			bsLbtypeDataRow.setString("lbtype_code", moInfo.getString("init_lbtype_code"));
			bsLbtypeDataRow.setLong("check_type", 1L);
			bsLbtypeDataRow = checkHelper.checkData(bsLbtypeDataRow);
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
			if(mesWpContext.existsAndNotEmpty("wp_code") && !firstWpList.contains(mesWpContext.getString("wp_code"))) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0815",
						new Object[]{lbInfo.getString("lb_code"), mesWpContext.getString("mo_code"),
								moTpwps.stream().filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_first_wp"))).map(bsMoTpwp -> bsMoTpwp.getString("wp_code") + "：" + bsMoTpwp.getString("wp_name")).collect(Collectors.toList())}));
			}
			acrossLbSource = new ArrayList<>();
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
			this.fillLbAcrossInfo(lbInfo, moInfo);
			if (lbInfo.existsAndNotEmpty("grp_other_lbs")) {
				List<DataRow> lbsGrpList = (List<DataRow>) lbInfo.getObject("grp_other_lbs", List.class);
				Iterator<DataRow> lbGrpIterator = lbsGrpList.iterator();

				while (lbGrpIterator.hasNext()) {
					DataRow lbGrp = (DataRow) lbGrpIterator.next();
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
			List<DataRowImpl> mesMoLbs = (List)mesMoLbDataTable.stream().filter(lb-> !moCodes.contains(lb.getString("mo_code"))).collect(Collectors.toList());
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
                List<DataRowImpl> findByMoTpwpId = moTpwpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("next_mo_tpwp_id"))).collect(Collectors.toList());
                if (null != findByMoTpwpId && findByMoTpwpId.size() > 0) {
                    nextWpList.add(findByMoTpwpId.get(0));
                }
            } else {
                List<DataRowImpl> firstWps = moTpwpList.stream().filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_first_wp"))).collect(Collectors.toList());
                nextWpList.addAll(firstWps);
            }
        } else {

            List<DataRowImpl> retestWpList = null; //需要复测的工序
            if (lbInfo.getInt("wp_rs") != 0) { //非入站扫描
                retestWpList = getPrevRetestWps(mesWpContext.getObject("mo_info", DataRow.class), lbInfo.getString("lb_code"), moTpwpList);
            }

            mesWpContext.setObject("retest_wps", retestWpList);

            //如果是暂停工序，则不需要扫描出站条码
            boolean pass = lbInfo.getInt("wp_rs") != 99 || (null != lbwpInfo && lbwpInfo.getString("is_clct_wp").equals("n"));
            if (pass) {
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

                if (lbInfo.existsAndNotEmpty("next_mo_tpwp_id")) {
                    bsMoTpwps.clear();
                    List<DataRowImpl> findByBsMoTpwpId = moTpwpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("next_mo_tpwp_id"))).collect(Collectors.toList());
                    if (null != findByBsMoTpwpId && findByBsMoTpwpId.size() > 0) {
                        bsMoTpwps.add(findByBsMoTpwpId.get(0));
                    }
                }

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
                    nextWpList = new ArrayList<>();
                    nextWpList.add(curNextWp);
                }
            } else {
                nextWpList.add(lbwpInfo);
            }
        }

        return nextWpList;
    }

    //根据条码编号，获得指定工单里面的条码已返工的工序，便于排除
    private List<DataRowImpl> getMesMoLbwpUnos(DataRow moInfo, DataTable curLbDataTable) {
        List<String> lbCodeList = curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());
        List<DataRowImpl> mesMoLbwpUnoList = new ArrayList<>(lbCodeList.size() * 2);
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);

        DataRow dataRow = DataRowImpl.create();
        //命令参数
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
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
     * 获取批次投入数据（非返工流程）
     *
     * @param moInfo  工单信息
     * @param lbCodes 批次代码
     * @return 未复判且已完成，或未完成且未结束的投入数据，按投入ID倒序
     */
    public List<DataRowImpl> getLbwpsByLbs(DataRow moInfo, List<String> lbCodes) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setObject("lb_code", lbCodes);
        checkHelper.checkDataRow(dataRow, new String[]{"org_code", "mo_code", "lb_code"}, 5L);
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        String sql = "select m.lbwp_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lb_sku_code, m.lbtype_code, " +
                "m.lb_grp, m.tmp_lb_grp, m.mo_tpwp_id, m.wp_code, m.pl_code, m.dev_code, m.wu_code, m.lbwp_pbdate, m.lbwp_pedate, " +
                "m.wp_rs, m.ng_judge_type, m.next_mo_tpwp_id, m.is_tf_lb, m.new_lbtype_code, m.new_lb_code, m.src_lb_code, " +
                "m.src_mo_code, m.src_lb_type, m.is_split_lb, m.wp_rp_qty, m.wp_mj_qty, m.wp_sp_qty, m.wp_rw_qty, m.cur_wvalue, " +
                "m.wp_flow_stat, m.retest_stat, m.is_wp_cmp, m.bat_lbwp_id, m.et_side, m.track_num, m.sd_cl_user, m.sd_cl_date, " +
                "m.pallet_code, m.rework_tp_code, m.is_lbwp_copy, m.pre_mo_tpwp_id, m.pre_wp_code, m.remark, m.created_by, m.created_date, " +
                "m.updated_by, m.updated_date\n" +
                " from mes_mo_lbwp m left join mes_mo_lbcl_dt mmld on mmld.lbwp_id = m.lbwp_id\n" +
                " where m.org_code =:org_code and m.mo_code =:mo_code and m.rework_tp_code is null and m.lb_code in (:lb_code)" +
                " and m.ng_judge_type != 5 and mmld.lbcl_id is null and m.created_date between :before_date and :after_date";
        DataTable dataTable = new DataTable();
        for (List<String> grp : BsUtils.splitList(lbCodes, 500)) {
            dataRow.setObject("lb_code", grp);
            dataTable.addRows(masterDaoHelper.select(sql, dataRow).getRows());
        }
        // 筛选未复判且已完成，或未完成且未结束的投入数据，按投入ID倒序
        return dataTable.stream().filter(m -> (m.getInt("retest_stat") == 0) &&
                (m.getInt("wp_flow_stat") == 1 ||
                        (m.getInt("wp_flow_stat") == 0 && m.getInt("wp_rs") != 99 && m.existsAndIsEmpty("lbwp_pedate"))))
                .sorted(Comparator.comparing(j -> j.getString("lbwp_id"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
    }

    //找出条码已完成但还需要复测的工序
    private List<DataRowImpl> getPrevRetestWps(DataRow moInfo, String lbCode, List<DataRowImpl> moTpwpList) {
        List<DataRowImpl> prevRetestWps = new ArrayList<>();

        List<DataRow> findRetestWps = moTpwpList.stream().filter(b -> b.existsAndNotEmpty("is_retest") && b.getString("is_retest").equals("y")).collect(Collectors.toList());
        if (findRetestWps.isEmpty()) {
            return prevRetestWps;
        }
        List<String> lbCodes = new ArrayList<>(1);
        lbCodes.add(lbCode);
        List<DataRowImpl> lbwpForms = getLbwpsByLbs(moInfo, lbCodes).stream().filter(l -> l.getInt("wp_flow_stat") == 1).collect(Collectors.toList());
        for (DataRow lbwpForm : lbwpForms) {
            List<DataRowImpl> findLbWps = moTpwpList.stream().filter(b -> b.getString("mo_tpwp_id").equals(lbwpForm.getString("mo_tpwp_id"))).collect(Collectors.toList());
            if (findLbWps.isEmpty()) {
                continue;
            }
            // 当前批次已经执行完的工序
            DataRowImpl lbwpInfo = findLbWps.get(0);
            if ("y".equals(lbwpInfo.getString("is_tf_lb"))) {//已换型，不需要复测
                return prevRetestWps;
            }
            List<DataRow> isRetestWps = findRetestWps.stream().filter(b -> b.getString("mo_tpwp_id").equals(lbwpInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
            if (isRetestWps.isEmpty()) {
                continue;
            }
            // 去除重复的工序
            boolean hasExists = prevRetestWps.stream().anyMatch(b -> b.getString("mo_tpwp_id").equals(lbwpInfo.getString("mo_tpwp_id")));
            if (!hasExists) {
                prevRetestWps.add(lbwpInfo);
            }
        }
        return prevRetestWps;
    }

    //填充下一组并行组的工序
    private List<DataRowImpl> fillNextParWpGrpWps(DataRow lbInfo, List<DataRowImpl> nextWpList, List<DataRowImpl> wpList, List<DataRowImpl> mesMoLbwpUnoDtos) {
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
    private List<DataRowImpl> getParWpGrpWps(String parWpGrp, List<DataRowImpl> wpList, List<DataRowImpl> mesMoLbwpUnoDtos) {
        List<DataRowImpl> parWpGrps = new ArrayList<>();

        if (StringUtils.isNotBlank(parWpGrp)) {
            parWpGrps = wpList.stream().filter(b -> b.existsAndNotEmpty("par_wp_grp") && b.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());

            if (parWpGrps.size() > 0 && mesMoLbwpUnoDtos.size() > 0) {
                Iterator<DataRowImpl> iterator = parWpGrps.iterator();
                while (iterator.hasNext()) {
                    DataRowImpl grpWp = iterator.next();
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
    private boolean isTfLb(List<DataRowImpl> moTpwpList, DataRow lbInfo) {
        //当跨条码检索条码属性时，跳过换型检查
        if (lbInfo.existsAndNotEmpty("is_lb_across") && "y".equals(lbInfo.getString("is_lb_across"))) {
            return false;
        }

        List<DataRow> findTfLbtypes = moTpwpList.stream().filter(w -> w.existsAndNotEmpty("new_lbtype_code") && w.getString("is_tf_lb").equals("y") && w.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))).collect(Collectors.toList());
        return findTfLbtypes.size() > 0;
    }

    /**
     * 撤销工序时检查批次状态
     *
     * @param mesWpContext
     */
    @SuppressWarnings("unchecked")
    private void checkRevokeMoWp(DataRow mesWpContext) {
        DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
        if (curLbDataTable.isEmpty()) {
            return;//没有批次时，不用处理后续逻辑
        }
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRowImpl> moTpwpList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpwps", List.class);
        DataRow lbwpInfo = null;
        List<DataRowImpl> findByMoTpwpId = moTpwpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
        if (findByMoTpwpId.size() > 0) {
            lbwpInfo = findByMoTpwpId.get(0);
        }
        //检查条前工序
        if (isTfLb(moTpwpList, lbInfo) && lbInfo.existsAndIsEmpty("src_lb_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0832", new Object[]{lbInfo.getString("lb_code")}));
        }
        if (null == lbwpInfo) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0819", new Object[]{lbInfo.getString("lb_code")}));
        }
        if ("y".equals(lbwpInfo.getString("is_ngdeal_wp")) && lbInfo.existsAndNotEmpty("next_mo_tpwp_id")) {
            //如果撤销的是ng处理工序，则取投入记录的前工序
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", lbInfo.getString("org_code"));
            dataRow.setString("mo_code", lbInfo.getString("mo_code"));
            dataRow.setString("lbwp_id", lbInfo.getString("lbwp_id"));
            dataRow.setDate("before_date", moInfo.getDate("created_date"));
            dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            String sql = "select pre_mo_tpwp_id, pre_wp_code\n from mes_mo_lbwp where org_code =:org_code and mo_code =:mo_code and lbwp_id =:lbwp_id"
                    + " and created_date between :before_date and :after_date";
            DataRow mesMoLbwpDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if (null != mesMoLbwpDataRow && mesMoLbwpDataRow.existsAndNotEmpty("pre_mo_tpwp_id")) {
                findByMoTpwpId = moTpwpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(mesMoLbwpDataRow.getString("pre_mo_tpwp_id"))).collect(Collectors.toList());
                if (findByMoTpwpId.size() > 0) {
                    lbwpInfo = findByMoTpwpId.get(0);
                }
            }
        }
        mesWpContext.setObject("lbwp_info", lbwpInfo);
        //检查锁定状态
        for (DataRow curLb : curLbDataTable.getRows()) {
            if (curLb.getInt("wp_rs") == 0) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0483", new Object[]{curLb.getString("lb_code")}));
            }
            // 批次数量需大于0
            if (NumberUtils.lessEqual(curLb.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0845", new Object[]{curLb.getString("lb_code")}));
            }
            //同组批次检查
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                int mainLbWpRs = curLb.getInt("wp_rs");
                String mainMoTpwpId = curLb.existsAndIsEmpty("next_mo_tpwp_id") ? curLb.getString("mo_tpwp_id") : curLb.getString("next_mo_tpwp_id");
                List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                for (DataRow lbGrp : lbsGrpList) {
                    if (lbGrp.getInt("wp_rs") == 0) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0483", new Object[]{lbGrp.getString("lb_code")}));
                    }
                    if (NumberUtils.lessEqual(lbGrp.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0817", new Object[]{lbGrp.getString("lb_code")}));
                    }
                    String grpMoTpwpId = lbGrp.existsAndIsEmpty("next_mo_tpwp_id") ? lbGrp.getString("mo_tpwp_id") : lbGrp.getString("next_mo_tpwp_id");
                    //同组批次在不同当前工艺工序
                    if (!mainMoTpwpId.equals(grpMoTpwpId)) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0818", new Object[]{lbGrp.getString("lb_grp")}));
                    }
                    //同组批次锁定状态不一致
                    if (mainLbWpRs != lbGrp.getInt("wp_rs")) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1101", new Object[]{lbGrp.getString("lb_grp")}));
                    }
                    if (isTfLb(moTpwpList, lbGrp) && lbGrp.existsAndIsEmpty("src_lb_code")) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0821", new Object[]{lbGrp.getString("lb_code")}));
                    }
                }
            }
        }

        DataRow wuInfo = getWuByWp(moInfo, lbwpInfo, lbInfo.getString("wu_code"));
        if (null != wuInfo) {
            mesWpContext.setObject("wu_info", wuInfo);
            mesWpContext.setString("wu_code", wuInfo.getString("wu_code"));
        }
        DataRow devInfo = getDevByWu(wuInfo);
        if (null != devInfo) {
            mesWpContext.setObject("dev_info", devInfo);
            mesWpContext.setString("dev_code", devInfo.getString("dev_code"));
            mesWpContext.setString("dev_name", devInfo.getString("dev_name"));
        }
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
            if (lbForm.getInt("wp_rs") == 0) {
                if (NumberUtils.equal(lbForm.getNumeric("lb_qty"), BigDecimal.ZERO) && lbForm.getInt("ng_judge_type") == 3) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1059", new Object[]{lbForm.getString("lb_code")}));
                }
                if (lbForm.getInt("ng_judge_type") == 4) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("mes.msg.1112", new Object[]{lbForm.getString("lb_code")}));
                }
            }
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
                if(lbForm.existsAndIsEmpty("src_lb_code"))
                {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0832", new Object[]{lbForm.getString("lb_code")}));
                }

            }
            List<DataRowImpl> lbNextWpList = new ArrayList<>();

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
            if (NumberUtils.equal(wpInfo.getNumeric("lbwp_min_dpart"), BigDecimal.ZERO) && NumberUtils.equal(wpInfo.getNumeric("lbwp_max_dpart"), BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1196",
                        new Object[]{wpInfo.getString("wp_code")}));
            }
        }
        String moTpwpId = wpInfo.getString("mo_tpwp_id");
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
			if(mesWpContext.getInt("wp_rs") == 0) {
				sql = "select a.wp_code, b.wp_name, a.tp_seq, 0 rw from bs_mo_tpstru a\n"
						 			+ " left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n"
									+ " where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.is_pre_pass = 'n'";
			}
			DataTable dataTable = masterDaoHelper.select(sql, wpInfo);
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

            if(curLb.existsAndNotEmpty("is_check") && "y".equals(curLb.getString("is_check"))) {
                continue;
            }

            final List<DataRow> temp =clDtDataTable.stream().filter(m-> m.getString("lb_code").equals(curLb.getString("lb_code"))).collect(Collectors.toList());
            curLb.setString("is_lb_cl", temp.size()>0 ? "y" : "n");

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

							if (dataTable.size() >= mesp0108) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0893", new Object[]{curLb.getString("lb_code"), mesp0108}));
                    }

                }

            }

            if (curLb.getInt("final_rs") == 0 && wpInfo.getString("is_ngdeal_wp").equals("n") && curLb.notExistsOrIsEmpty("lbwp_ng_judge_type"))
            {
                 List<DataRowImpl> bsMoTpwpDataRows = getNextLbwps(0, wpInfo.getString("wp_code"), "n", mesWpContext);
                 if(bsMoTpwpDataRows == null || bsMoTpwpDataRows.size() < 1)
                 {
                     throw new BusinessException(messageHelper.getAsFormat("mes.msg.0862", new Object[]{curLb.getString("lb_code")}));
                 }
            }


            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                int mainLbWpRs = curLb.getInt("wp_rs");
                String curMoTpwpId = curLb.getString("mo_tpwp_id");
                String nextMoTpwpId = curLb.getString("next_mo_tpwp_id");
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                Iterator<DataRow> iterator = lbsGrpList.iterator();
                while (iterator.hasNext()) {
                    DataRow lbGrp = iterator.next();
                    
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
               BigDecimal timeGap = NumberUtils.divide(new BigDecimal(second), new BigDecimal(60)).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
               boolean flag=true;
               String timeRange = "";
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
               if(!flag && curLb.getInt("final_rs") == 1) {
            	   throw new BusinessException(messageHelper.getAsFormat("mes.msg.0870", new Object[]{timeGap, timeRange}));
               }
               wpInfo.setObject("flag", flag);
            }
            boolean isUnBindLbwp = curLb.existsAndNotEmpty("is_unbind_lbwp") && curLb.getString("is_unbind_lbwp").contentEquals("y");
            if ("n".equals(mesWpContext.getString("is_retest_wp")) && "y".equals(curLb.getString("is_wp_cmp")) && !isLastRndWp && !isUnBindLbwp) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0860", new Object[]{curLb.getString("lb_code")}));
	        }

        }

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
        DataRow wuInfo = getWuByWp(moInfo, wpInfo, wuCode);
        if (null != wuInfo) {
            wuCode = wuInfo.getString("wu_code");
            mesWpContext.setObject("wu_info", wuInfo);
            mesWpContext.setString("wu_code", wuInfo.getString("wu_code"));
            mesWpContext.setString("wu_name", wuInfo.getString("wu_name"));
        }
        else {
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



        // 检查订单工序生产
        List<DataRow> relationWpList = new ArrayList<>();
		DataRow bsMoProgWpDataRow = getWpProg(moInfo, wpInfo, wuCode);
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
        if("y".equals(wpInfo.getString("is_first_wp"))&&bsMoProgWpDataRow.getInt("wp_stat")==4) {
		            	String wpMsg =  messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + wpInfo.getString("wp_code");
		            	String wpStatMsg =  columnMapHelper.getColumnValueName("wp_stat", bsMoProgWpDataRow.getInt("wp_stat"));
		            	throw new BusinessException(messageHelper.getAsFormat("mes.msg.0967", 
		    					new Object[] {messageHelper.getColumn("mo_code"), moInfo.getString("mo_code"), wpMsg, wpStatMsg}));
        }
        
        checkWpProduction(mesWpContext);
        if(mesWpContext.existsAndNotEmpty("production_confirm")&&"y".equals(mesWpContext.getString("production_confirm"))) {
        	return;
        }

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        dataRow.setString("wu_code", null == wuCode ?"-" :wuCode);
        DataRow temp = getBsMoProgWpTotal(dataRow);
        bsMoProgWpDataRow.setNumeric("wp_tqty", temp.getNumeric("wp_tqty"));
        bsMoProgWpDataRow.setNumeric("wp_ngqty", temp.getNumeric("wp_ngqty"));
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
	            	checkProgWp(moInfo, wpInfo, curLbDataTable.getRows());
	            }
	        }else {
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
    }

    private String getWuByMoWp(DataRow bsMoTpwpDataRow) {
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

       return null == dataRow?null:dataRow.existsAndNotEmpty("wu_code")?dataRow.getString("wu_code"):null;
    }

    /**
     * 扫码报工/提交时的首件检查：标签已在当前工序报工则抛出异常
     * @param curLb
     * @param wpInfo
     */
    private void checkHasFristScan(DataRow curLb, DataRow wpInfo) {
        int wpRs = 99;
        if (curLb.existsAndNotEmpty("wp_rs")) {wpRs = curLb.getInt("wp_rs");}

        if (!(curLb.existsAndNotEmpty("mo_tpwp_id") && curLb.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id")) //工序ID
                && curLb.existsAndNotEmpty("lbwp_pbdate") //有报工时间
                 && wpRs == 99)){
                return;
        };

        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1175", new Object[]{curLb.getString("lb_code")}));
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
                long lbCnt = bsMoLbStdaccDataRow.getLong("lb_cnt");
                for (int i = 0; i < lbCnt; i++) {
                    DataRow newDataRow = DataRowImpl.create();
                    newDataRow.addAll(bsMoLbStdaccDataRow);
                    newDataRow.setLong("lb_cnt", 1L);
                    newDataRow.setString("global_id", this.uuidHelper.next());
                    all.add(newDataRow);
                }
            }
            return all;
        } else {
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
				for(int i = 0; i < newLbs.size(); i++){
					// 新批次号
					String lbCode = newLbs.get(i).getString("lb_code");
					// 新批次号生产批次数据
					List<DataRowImpl> temp = dataTable.stream().filter(m -> m.getString("lb_code").equals(lbCode)).collect(Collectors.toList());
					DataRowImpl newLbDb = null;
					// 存在，则取第一个对象
					if(temp.size() > 0){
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
							newLbDb = new DataRowImpl();
							String sql = "select 1 from bs_lb_unichk where lb_code =:lb_code";
							dataRow = DataRowImpl.create();
							dataRow.setString("lb_code", lbCode);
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
						if("-".equals(newLbCode)) {
							String sql = "select new_lb_code from mes_mo_tflb\n" + 
							" where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and tf_src_type not in (2, 3)";
							DataTable mesMoTflbDataTable = this.masterDaoHelper.select(sql, newLbDb.asMap());
							if(mesMoTflbDataTable.isNotEmpty()) {
								List<String> newLbCodeList = mesMoTflbDataTable.stream().map(mesMoTflb -> mesMoTflb.getString("new_lb_code")).collect(Collectors.toList());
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
			dataRow.setObject("lb_code", grp);
			DataTable dataTable = this.masterDaoHelper.select(sql1, dataRow);
			if(dataTable.isNotEmpty()){
				throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0836", new Object[]{dataTable.get(0).getString("lb_code")}));
			}
			// 按外部批次号检查
			dataTable = this.masterDaoHelper.select(sql2, dataRow);
			if(dataTable.isNotEmpty()){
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
				if("n".equals(wpInfo.getString("is_bat_qc"))){
					throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.is.null", 
							new Object[]{this.messageHelper.getColumn("wu_code")}));
				}
				return dataTable.getRows().get(0);
			}
			List<DataRow> bsWuList = (List)dataTable.stream().filter(bsWu -> bsWu.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
			if(bsWuList.size() == 0){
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
            List<DataRowImpl> mesMoMtrlLdList = (List) mesMoMtrlLdDataTable.stream().filter(m -> {
                return m.getInt("ld_stat") == 1 || (m.getInt("ld_stat") == 2 && m.getInt("mtrlld_src") == 1);
            }).collect(Collectors.toList());

            if(StringUtils.isNotEmpty(wuCode) && !"-".equals(wuCode)){
                mesMoMtrlLdList = mesMoMtrlLdList.stream().filter(m ->{
                    return wuCode.equals(m.getString("wu_code"));
                }).collect(Collectors.toList());
            }

            return mesMoMtrlLdList;
        }
        return mesMoMtrlLdDataTable.getRows();
    }

    /**
     * 获取需求位置线材
     */
    public List<DataRowImpl> getMoMtrlLdsByLoc(DataRow bsMoMtrllocForm,List<DataRowImpl> mesMoMtrlLdForms){
        if(mesMoMtrlLdForms==null || mesMoMtrlLdForms.size()<1){
            return mesMoMtrlLdForms;
        }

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

        if(moInfo.getInt("cal_res_type")==2&& "y".equals(wpInfo.getString("is_ngdeal_wp"))){
            return;
        }
        if(moInfo.getInt("mo_stat")==4){
            //订单完工
            return;
        }
        DataRow bsMoProgWpDataRow = (DataRow) wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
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

        wpInfo.setDate("before_date", moInfo.getDate("created_date"));
        wpInfo.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        wpInfo.setString("wu_code", wuCode);

        String sql = "";

        //判断治具是否上机
        if(bsMoProgWpDataRow.getInt("wp_mtld_stat") != 1 && bsMoProgWpDataRow.getInt("wp_mtld_stat") != 10){
            sql= "select bm.mmd_code, bm.main_mmd_code from bs_mo_mn_mtool bm\n"+
                    " where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code";
            DataTable bsMoMnMtoolDataTable = this.masterDaoHelper.select(sql, wpInfo);
            if(bsMoMnMtoolDataTable.isNotEmpty()){
                if("-".equals(wuCode)){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0850", orgCode,moCode,wpCode));
                }else {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1177", orgCode,moCode,wpCode,wuCode));
                }
            }
        }

        //判断岗位
        boolean checkPostBool = bsMoProgWpDataRow.getInt("wp_pstld_stat")!=1 && bsMoProgWpDataRow.getInt("wp_pstld_stat")!=10;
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
                Integer mesP0116 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0116", false);
                for (DataRow bsMoMnPostDataRow:bsMoMnPostList){
                    long stdPnum = bsMoMnPostDataRow.getLong("std_pnum");
                    List<DataRow> findByMnPost =null;
                    if(mesMoPostLdDataTable.isNotEmpty() && mesMoPostLdDataTable.size()>0){
                        findByMnPost = (List) mesMoPostLdDataTable.stream().filter(m ->{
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
            return;
        }

        boolean validateMtrl = false;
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

        List<DataRowImpl> mesMoMtrlLdList = getMoMtrlLdsByMo(moInfo, wpInfo, null);

        List<String> mtrlCodes = new ArrayList<>();
        List<String> notLdmtrlCodes = new ArrayList<>();

        if(bsMoMtrllocDataTable.isNotEmpty() && bsMoMtrllocDataTable.size()>0){
            List<DataRowImpl> bsMoMtrllocList = bsMoMtrllocDataTable.getRows();
            for(DataRow bsMoMtrllocDataRow :bsMoMtrllocList){
                String nctlLd = bsMoMtrllocDataRow.getString("nctl_ld");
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
                    mtrlCodes.add(bsMoMtrllocDataRow.getString("main_code"));
                }
            }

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
        i++;

        List<DataRowImpl> tpstruList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus", List.class);

        //限制递归深度
        if(i > 2 && i > tpstruList.size()*tpstruList.size()){
            return null;
        }
        List<DataRowImpl> nextWpList = new ArrayList<>();

        List<DataRowImpl> bsMoTpwpForms = this.getNextClctWp(0, mesWpContext.getString("mo_code"), wpCode, isPass, tpstruList);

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
            nextWpList.add(bsMoTpwpDataRow);
            if("y".equals(bsMoTpwpDataRow.getString("is_ngdeal_wp"))){
                continue;
            }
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

        for (Map.Entry<String, List<DataRow>> entry : lbRndsByGrp.entrySet()) {

            BigDecimal batchQty = BigDecimal.ZERO; // 批次数量
            BigDecimal jumpQty = BigDecimal.ZERO; // 跳转数量
            BigDecimal curLbRndQty = BigDecimal.ZERO; // 已抽检数量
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

            if (NumberUtils.lessEqual(batchQty, rndWpDe)) {
                batchQty = rndWpDe;
            }
            // 应抽检的数量
            BigDecimal shouldRndQty = NumberUtils.multiply(batchQty,
                    NumberUtils.divide(rndWpNu, rndWpDe, 4, RoundingMode.HALF_UP), 0, RoundingMode.HALF_UP);
            if (bsMoTpwpForm.getInt("bat_qc_rnd_type") == 2 && // 抽检不给跳转
                    NumberUtils.greater(shouldRndQty, BigDecimal.ZERO)
                    && NumberUtils.less(curLbRndQty, shouldRndQty)) { // 应抽检数不大于0时，不进行规则判断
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
            BigDecimal curSkipQty = BigDecimal.ZERO; // 本批次已过站多少数量
            // 本抽检组中批次的总数量
            for (DataRow rndlbForm : entry.getValue()) {
                DataRow mesMoLbForm = curLbDataTable.stream().filter(o -> o.getString("lb_code").equals(rndlbForm.getString("lb_code"))).collect(Collectors.toList()).get(0);
                curSkipQty = NumberUtils.add(curSkipQty, mesMoLbForm.getNumeric("lb_qty"));
                // 加组批抽检容量
                if(mesMoLbForm.existsAndNotEmpty("lb_grp_capacity")){
                    curSkipQty = NumberUtils.add(curSkipQty, mesMoLbForm.getNumeric("lb_grp_capacity"));
                }
            }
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
    private List<DataRow> getRelationWps(DataRow mesWpContext) {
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
                DataRow spareLbTrackWpDataRow = mesWpContext.getObject("lb_track_wp_info", DataRow.class);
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
                if (nextWp.getString("is_clct_wp").equals("y") && nextWp.getInt("is_rnd_wp_type") == 2) { // 当前工序需要抽检
                                                                                                           // 就继续判断
                    relationWps.add(nextWp);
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
    private Boolean checkMoInRelMo(DataRow moInfo){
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
        dataRow.setString("mo_code",sourceMoCode);
        DataRow sourceBsMoDataRow = this.checkHelper.checkData("bs_mo", dataRow, 1L);
        if (sourceBsMoDataRow.getInt("mo_stat")!=2){
            return false;
        }
        return true;
    }
}
