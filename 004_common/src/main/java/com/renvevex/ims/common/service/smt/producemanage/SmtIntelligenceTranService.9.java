package com.renvevex.ims.common.service.smt.producemanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtIntelligenceTranService extends BaseService {

	@Autowired
	private BsService bsService;

	/**
	 * 获取指定订单的所有物料的下料情况
	 */
	private DataTable getMtrllocDosagesGroupByMtrlCode(String orgCode, String moCode) {
		// The group includes org_code, which is fixed by the filter, so in effect there is one row
		// per mtrl_code.
		String sql = "select a.mtrl_code, \n" + " sum(a.top_dosage) top_dosages, \n" + " sum(a.bot_dosage) bot_dosages, \n"
				+ " sum(a.dosage) dosages \n" + " from bs_mo_mtrlloc a \n" + " where a.org_code=:org_code \n"
				+ " and a.mo_code=:mo_code \n" + " and a.created_date between :created_date1 and :created_date2 \n"
				+ " group by a.org_code,a.mtrl_code";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		// The created_date range runs from 180 days before server time to 1 day after it. Rows
		// older than that are ignored.
		p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * 为没找到下料数据的物料生成数据
	 */
	private DataRow getEmptyMtrllocDosagesRow(String mtrlCode) {
		DataRow r = DataRowImpl.create();
		r.setObject("mtrl_code", mtrlCode);
		r.setObject("top_dosages", BigDecimal.ZERO);
		r.setObject("bot_dosages", BigDecimal.ZERO);
		r.setObject("dosages", BigDecimal.ZERO);
		return r;
	}

	private DataTable getBsMnMtrlNnQty(String orgCode, String moCode) {
		// Only source type 2 rows for materials whose mtrl_spcl is 1 or 4 are read. Rows are not
		// summed here; mergerMainCode sums nn_qty later.
		String sql = "select a.mtrl_code,a.main_code ,a.is_main,b.mtrl_spcl, a.nn_qty \n"
				+ " from bs_mn_mtrl a \n"
				+ " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n"
				+ " where a.org_code =:org_code \n" + " and a.mn_code =:mo_code \n" + " and a.mn_src_type =2 \n"
				+ " and b.mtrl_spcl in (1,4) \n"
				+ " and a.created_date between :created_date1 and :created_date2 ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.select(sql, p);
	}

	private DataTable getBsMnMtrlNnQtysGroupMtrlCode(String orgCode, String moCode) {
		// This is the same filter as getBsMnMtrlNnQty, but nn_qty is summed per material and
		// main-code combination.
		String sql = "select a.mtrl_code,a.main_code ,a.is_main,b.mtrl_spcl  ,sum(a.nn_qty)nn_qtys \n"
				+ " from bs_mn_mtrl a \n"
				+ " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n"
				+ " where a.org_code =:org_code \n" + " and a.mn_code =:mo_code \n" + " and a.mn_src_type =2 \n"
				+ " and b.mtrl_spcl in (1,4) \n" + " and a.created_date between :created_date1 and :created_date2 \n"
				+ " group by a.mtrl_code,a.main_code ,a.is_main ,b.mtrl_spcl ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.select(sql, p);
	}

	private DataRow createSummaryMtrlRow(String mtrlCode, String mainCode, String isMain, int mtrlSpcl, BigDecimal tns,
			BigDecimal mpqtys) {
		DataRow t = DataRowImpl.create();
		t.setObject("mtrl_code", mtrlCode);
		t.setObject("mtrl_spcl", mtrlSpcl);
		t.setObject("is_main", isMain);
		t.setObject("main_code", mainCode);
		t.setObject("tns", tns);
		t.setObject("mpqtys", mpqtys);
		// lack_qty is the absolute difference, so it covers both shortage and overissue. For
		// example, mpqtys 100 and tns 120 give 20, and mpqtys 120 and tns 100 also give 20.
		t.setObject("lack_qty", NumberUtils.subtract(mpqtys, tns).abs()); // 欠料数 = 用料数 - 已发料 || 超发数 = 已发料 - 用料数
		return t;
	}

	/**
	 * 检查加工件入站数至不在参数设置的允许范围内进行弹框提醒，及控制不允许超过范围提交 <br>
	 * 
	 * @param params
	 *            必需参数
	 *            <ul>
	 *            <li>org_code：组织编号</li>
	 *            <li>mo_code：订单编号</li>
	 *            <li>tf_mo_stat：过站类型 1-申请上线 2-待机(下线) 3-恢复/启动 4-删除挂线</li>
	 *            <li>atype：操作类型 0-结算，1-换单申请，2-换单结算</li>
	 *            <li>p_qty：订单数</li>
	 *            <li>qtys：本次出货数</li>
	 *            </ul>
	 */
	public void checkQtyUpperAndLowerLimit(DataRow params) {
		String[] checkParams = new String[] { "org_code", "mo_code", "tf_mo_stat", "atype", "p_qty", "qtys" };
		checkHelper.checkParams(params, checkParams, 5L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		int tfMoStat = params.getInt("tf_mo_stat");
		int atype = params.getInt("atype");
		BigDecimal pQty = params.getNumeric("p_qty");
		BigDecimal qtys = params.getNumeric("qtys");

		/* ********* 写mesp0094(即:本次出货数上限与下限需控制配置) *********** */
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		// Both parameter lookups are keyed on the order's phase_code, so the limits can differ per
		// phase.
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		String phaseCode = bsMoRow.getString("phase_code");
		int mesp0094Val = getMesp0094(orgCode, phaseCode);

		// The mesp0094 lower-limit checks run only for tf_mo_stat 1. The mesp0097 upper-limit
		// checks below run for every tf_mo_stat.
		if (tfMoStat == 1) { // 过站类型-申请上线
			if (mesp0094Val == 1 && NumberUtils.greater(pQty, qtys)) {
				String errCode = null;
				if (atype == 1)
					errCode = "smt.msg.0734"; // 换单申请，本次入站数[{0}]不能大于订单数[{1}]！
				else if (atype == 2)
					errCode = "smt.msg.0735"; // 换单结算，本次入站数[{0}]不能大于订单数[{1}]！
				else
					errCode = "smt.msg.0733"; // 加工件结算，本次入站数[{0}]不能大于订单数[{1}]！
				String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, pQty });
				throw new BusinessException(msg);
			} else if (mesp0094Val == 2) { // 本次出货数不能小于订单数-入站数-下限数
				BigDecimal mesp0095Val = getMesp0095(orgCode, phaseCode); // 如果无单生产，本次出货数上限与下限需控制的下限数
				// Fixed lower allowance: for example, p_qty 1000 less 50 gives 950.
				BigDecimal tmp = NumberUtils.subtract(pQty, mesp0095Val); // 本次出货数不能小于订单数-入站数-下限数
				if (NumberUtils.less(qtys, tmp)) {
					String errCode = null;
					if (atype == 1)
						errCode = "smt.msg.0737"; // 换单申请，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					else if (atype == 2)
						errCode = "smt.msg.0738"; // 换单结算，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					else
						errCode = "smt.msg.0736"; // 加工件结算，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, tmp });
					throw new BusinessException(msg);
				}
			} else if (mesp0094Val == 3) { // 如果无单生产，本次出货数不能小于订单数-(订单数*下限数/100)
				BigDecimal mesp0096Val = getMesp0096(orgCode, phaseCode); // 如果无单生产，本次出货数上限与下限需控制的下限数%（0-100）
				// Lower limit as a percentage: p_qty * (1 - rate/100). For example, 1000 at a rate
				// of 5 gives 950.
				BigDecimal tmp = NumberUtils.divide(mesp0096Val, 100);
				tmp = NumberUtils.subtract(BigDecimal.ONE, tmp);
				tmp = NumberUtils.multiply(pQty, tmp);
				if (NumberUtils.less(qtys, tmp)) {
					String errCode = null;
					if (atype == 1)
						errCode = "smt.msg.0737"; // 换单申请，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					else if (atype == 2)
						errCode = "smt.msg.0738"; // 换单结算，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					else
						errCode = "smt.msg.0736"; // 加工件结算，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, tmp });
					throw new BusinessException(msg);
				}
			} else if (mesp0094Val == 4) { // 本次出货数不能小于订单数-入站数-下限数
				BigDecimal mesp0095Val = getMesp0095(orgCode, phaseCode); // 如果无单生产，本次出货数上限与下限需控制的下限数
				BigDecimal tmp = NumberUtils.subtract(pQty, mesp0095Val); // 本次出货数不能小于订单数-入站数-下限数
				BigDecimal mesp0096Val = getMesp0096(orgCode, phaseCode); // 如果无单生产，本次出货数上限与下限需控制的下限数%（0-100）
				BigDecimal tmp2 = NumberUtils.divide(mesp0096Val, 100);
				tmp2 = NumberUtils.subtract(BigDecimal.ONE, tmp2);
				tmp2 = NumberUtils.multiply(pQty, tmp2);
				BigDecimal min = null;
				// Mode 4 takes the smaller of the two lower limits, which is the looser one. For
				// example, with p_qty 1000, a fixed allowance of 50 (950) and a rate of 3 (970),
				// the limit is 950.
				if (NumberUtils.less(tmp, tmp2)) { // 取min
					min = tmp;
				} else {
					min = tmp2;
				}
				if (NumberUtils.less(qtys, min)) {
					String errCode = null;
					if (atype == 1)
						errCode = "smt.msg.0737"; // 换单申请，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					else if (atype == 2)
						errCode = "smt.msg.0738"; // 换单结算，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					else
						errCode = "smt.msg.0736"; // 加工件结算，本次入站数[{0}]不能小于订单数-入站数-下限数[{1}]！
					String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, min });
					throw new BusinessException(msg);
				}
			}
		}

		/* ********* 写mesp0097(首站加工件入站数超出订单数控制) *********** */
		int mesp0097Val = getMesp0097(orgCode, phaseCode);
		// Mode 1 compares against p_qty with no allowance. tf_mo_stat 2 differs from the other
		// values only in which message is shown.
		if (mesp0097Val == 1) {
			if (tfMoStat == 2) { // 过站类型-待机
				if (NumberUtils.greater(qtys, pQty)) {
					String errCode = null;
					if (atype == 1)
						errCode = "smt.msg.1300"; // 换单申请，入库数[{0}]不能大于订单数[{1}]！
					else if (atype == 2)
						errCode = "smt.msg.1301"; // 换单结算，入库数[{0}]不能大于订单数[{1}]！
					else
						errCode = "smt.msg.0899"; // 入库数不能大于订单数！
					String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, pQty });
					throw new BusinessException(msg);
				}
			} else {
				if (NumberUtils.less(pQty, qtys)) {
					String errCode = null;
					if (atype == 1)
						errCode = "smt.msg.0734"; // 换单申请，本次入站数[{0}]不能大于订单数[{1}]！
					else if (atype == 2)
						errCode = "smt.msg.0735"; // 换单结算，本次入站数[{0}]不能大于订单数[{1}]！
					else
						errCode = "smt.msg.0733"; // 加工件结算，本次入站数[{0}]不能大于订单数[{1}]！
					String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, pQty });
					throw new BusinessException(msg);
				}
			}
		} else if (mesp0097Val == 2) { // 首站加工件本次入站数不能大于订单数+入站数+上限数控制
			BigDecimal mesp0098Val = getMesp0098(orgCode, phaseCode); // 如果无单生产，本次出货数上限与下限需控制的上限数
			// Fixed upper allowance: for example, p_qty 1000 plus 50 gives 1050.
			BigDecimal tmp = NumberUtils.add(pQty, mesp0098Val); // 本次入站数不能大于订单数+入站数+设定的上限数
			if (NumberUtils.greater(qtys, tmp)) {
				String errCode = null;
				if (atype == 1)
					errCode = "smt.msg.0740"; // 换单申请，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				else if (atype == 2)
					errCode = "smt.msg.0741"; // 换单结算，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				else
					errCode = "smt.msg.0739"; // 加工件结算，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, tmp });
				throw new BusinessException(msg);
			}
		} else if (mesp0097Val == 3) { // 如果无单生产，本次出货数不能大于订单数+(订单数*上限数/100)
			BigDecimal mesp0099Val = getMesp0099(orgCode, phaseCode); // 如果无单生产，本次出货数上限与下限需控制的上限数%（0-100）
			// Upper limit as a percentage: p_qty * (1 + rate/100). For example, 1000 at a rate of
			// 5 gives 1050.
			BigDecimal tmp = NumberUtils.divide(mesp0099Val, 100);
			tmp = NumberUtils.add(BigDecimal.ONE, tmp);
			tmp = NumberUtils.multiply(pQty, tmp);
			if (NumberUtils.greater(qtys, tmp)) {
				String errCode = null;
				if (atype == 1)
					errCode = "smt.msg.0740"; // 换单申请，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				else if (atype == 2)
					errCode = "smt.msg.0741"; // 换单结算，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				else
					errCode = "smt.msg.0739"; // 加工件结算，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, tmp });
				throw new BusinessException(msg);
			}
		} else if (mesp0097Val == 4) { // 首站加工件本次入站数不能大于订单数+入站数+上限数控制
			BigDecimal mesp0098Val = getMesp0098(orgCode, phaseCode); // 如果无单生产，本次出货数上限与下限需控制的上限数
			BigDecimal tmp = NumberUtils.add(pQty, mesp0098Val); // 本次入站数不能大于订单数+入站数+设定的上限数
			BigDecimal mesp0099Val = getMesp0099(orgCode, phaseCode); // 如果无单生产，本次出货数上限与下限需控制的上限数%（0-100）
			BigDecimal tmp2 = NumberUtils.divide(mesp0099Val, 100);
			tmp2 = NumberUtils.add(BigDecimal.ONE, tmp2);
			tmp2 = NumberUtils.multiply(pQty, tmp2);
			BigDecimal max = null;
			// Mode 4 takes the larger of the two upper limits, which is the looser one. For
			// example, with p_qty 1000, a fixed allowance of 50 (1050) and a rate of 3 (1030), the
			// limit is 1050.
			if (NumberUtils.greater(tmp, tmp2)) { // 取max
				max = tmp;
			} else {
				max = tmp2;
			}
			if (NumberUtils.greater(qtys, max)) {
				String errCode = null;
				if (atype == 1)
					errCode = "smt.msg.0740"; // 换单申请，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				else if (atype == 2)
					errCode = "smt.msg.0741"; // 换单结算，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				else
					errCode = "smt.msg.0739"; // 加工件结算，本次入站数[{0}]不能大于订单数+入站数+上限数[{1}]！
				String msg = messageHelper.getAsFormat(errCode, new Object[] { qtys, max });
				throw new BusinessException(msg);
			}
		}
	}

	private DataTable getMesMoWpEtByLdInc(String orgCode, long ldInc) {
		// This returns the row with the highest wpet_inc for this ld_inc, looked up only among
		// rows created inside the 180-day window.
		String sql = "select \n" + " wpet_inc ,mo_code ,wp_code ,pl_code ,dev_code ,sub_code ,pos_code ,track_num ,lpn_id, \n" + " lpn ,et_side ,pos_type ,ld_inc ,mtrl_code ,t_qty ,suck_qty ,used_qty ,dosage ,et_flag \n"
				+ " from mes_mo_wp_et \n" + " where wpet_inc =( \n" + " select max(wpet_inc) from mes_mo_wp_et \n"
				+ " where org_code =:org_code and ld_inc =:ld_inc \n"
				+ " and created_date between :date1 and :date2 \n" + " ) ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("ld_inc", ldInc);
		p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.select(sql, p);
	}

	private DataRow getLastMoProg(String orgCode, String moCode) {
		// This takes the row with the highest seq for the order, with no date range. selectOne is
		// used because at most that latest row is expected.
		String sql = "select \n" + " org_code ,mo_code ,seq ,pl_code ,t_qty ,top_t_qty ,bot_t_qty ,one_t_qty ,two_t_qty ,\n"
				+ " scrap_qty ,tb_date ,tb_user ,ld_edate ,ld_dpart ,tse_date ,tse_user ,tf_date ,tf_user ,tf_code ,\n"
				+ " fw_bdate ,fw_edate ,lw_bdate ,lw_edate ,std_cy ,od_t_qty ,od_top_t_qty ,od_bot_t_qty ,od_one_t_qty ,od_two_t_qty ,\n"
				+ " pspl_fst_rs \n" + " from bs_mo_prog \n" + " where org_code =:org_code \n"
				+ " and mo_code =:mo_code \n" + " and seq=( \n"
				+ " select max(seq) from bs_mo_prog where org_code =:org_code and mo_code =:mo_code \n" + " )";

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setObject("mo_code", moCode);
		return masterDaoHelper.selectOne(sql, p);
	}

	/**
	 * This returns false when no target types are given.
	 */
	private boolean isTqtyInTarget(int tQtyType, int... targetType) {
		boolean result = false;
		if (null != targetType && targetType.length > 0) {
			result = Arrays.stream(targetType).anyMatch(t -> t == tQtyType);
		}
		return result;
	}

	/**
	 * Types 0 and 1 require the same fields. Types 2 and 3 both require top and bottom quantities,
	 * and 3 also requires trace_one_is_top. Any type other than 0 to 4 requires no extra fields.
	 */
	private void checkParamsWithTqtyType(int tQtyType, DataRow params) {
		debug("tQtyType:[{}]", tQtyType);
		if (isTqtyInTarget(tQtyType, 0, 1)) {
			checkHelper.checkParams(params, new String[] { "this_t_qty", "this_scrap_qty" },
					5L);
		}

		if (isTqtyInTarget(tQtyType, 2)) {
			checkHelper.checkParams(params, new String[] { "this_top_t_qty", "this_bot_t_qty" },
					5L);
		}

		if (isTqtyInTarget(tQtyType, 3)) {
			checkHelper.checkParams(params, new String[] { "this_top_t_qty", "this_bot_t_qty", "trace_one_is_top" },
					5L);
		}
		if (isTqtyInTarget(tQtyType, 4)) {
			checkHelper.checkParams(params, new String[] { "this_oneqty", "this_twoqty" },
					5L);
		}

	}

	/**
	 * Types 2 and 3 are the ones counted with separate top and bottom quantities, which matches
	 * what checkParamsWithTqtyType requires.
	 */
	private boolean tQtyTypeIsTopAndBotxxxx(int tQtyType) {
		if (tQtyType == 2 || tQtyType == 3) {
			return true;
		} else {
			return false;
		}
	}

	private void tfMoStatMesp0089Control(DataRow bsMoRow) {
		String orgCode = bsMoRow.getString("org_code");
		String moCode = bsMoRow.getString("mo_code");
		String phaseCode = bsMoRow.getString("phase_code");
		int rcvType = bsMoRow.getInt("rcv_type");
		int mesp0089Val = getMesp0089(orgCode, phaseCode);

		// The check applies only when the parameter is 1 and rcv_type is 1 or 2. Any returned
		// label not yet confirmed blocks the order.
		if (mesp0089Val == 1 && (rcvType == 1 || rcvType == 2)) {// mesp0089 :回仓类型为单据回仓提供物料领料及结算物料需控制配置：是否控制，1-是，2-否
			// 参数值为是时
			boolean b = hasUnIsRcvBsMnLpnRow(orgCode, moCode);
			if (b) {
				String msg = messageHelper.getAsFormat("mes.msg.0464", new Object[] { moCode });
				throw new BusinessException(msg);
			}
		}

	}

	/**
	 * 是否有未回仓确认物料
	 */
	private boolean hasUnIsRcvBsMnLpnRow(String orgCode, String moCode) {
		// These rows are material labels of source type 2 with lpn_out_stat 1 that are still
		// marked is_rcv 'n', with an out date inside the 180-day window.
		String sql = "select mn_inc,is_rcv \n" + " from bs_mn_lpn where org_code =:org_code \n"
				+ " and mn_code=:mo_code \n" + " and mn_src_type =2 \n" + " and lpn_out_stat=1 \n"
				+ " and is_rcv ='n' \n" + " and mn_out_date between :mn_out_date1 and :mn_out_date2 ";

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.hasData(sql, p);
	}

	/**
	 * 取具有相同主物料编码下的数据集，再合并以上数据集具有的相同物料编码的数量。<br>
	 * <ul>
	 * <li>1、分组。</li>
	 * <li>2、合并。</li>
	 * </ul>
	 * 
	 * @param bsMnMtrlRowList
	 *            数据集
	 */
	private DataTable mergerMainCode(List<DataRow> bsMnMtrlRowList) {

		// Collectors.groupingBy throws NullPointerException when a row has a null main_code, so
		// every row passed in needs a main_code.
		Map<String, List<DataRow>> mainCodeGroup = bsMnMtrlRowList.stream()
				.collect(Collectors.groupingBy(x -> x.getString("main_code")));

		List<List<DataRow>> mergerList = new ArrayList<>();// 合并后的数据集
		Iterator<Map.Entry<String, List<DataRow>>> iterator = mainCodeGroup.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, List<DataRow>> entry = iterator.next();
			List<DataRow> mtrlCodeRowList = entry.getValue();
			Set<String> currentMainCodeMtrlCodeSet = mtrlCodeRowList.stream().map(x -> x.getString("mtrl_code"))
					.collect(Collectors.toSet());

			// A main_code group joins only the first merged list that shares at least one
			// mtrl_code with it. Two lists that already exist are never joined to each other, even
			// when a later group shares codes with both.
			int matchIndex = -1;
			for (int i = 0; i < mergerList.size(); i++) {
				List<DataRow> tmpList = mergerList.get(i);
				Set<String> currentMergerMtrlCodeSet = tmpList.stream().map(x -> x.getString("mtrl_code"))
						.collect(Collectors.toSet());
				currentMergerMtrlCodeSet.retainAll(currentMainCodeMtrlCodeSet);
				if (currentMergerMtrlCodeSet.size() > 0) {
					matchIndex = i;
					break;
				}
			}
			if (matchIndex > -1) {
				mergerList.get(matchIndex).addAll(mtrlCodeRowList);
			} else {
				mergerList.add(mtrlCodeRowList);
			}
		}
		DataTable table = new DataTable();
		for (List<DataRow> tmpList : mergerList) {
			// 主物料
			String mainCodes = tmpList.stream().filter(x -> StringUtils.equals(x.getString("is_main"), "y"))
					.map(x -> x.getString("main_code")).collect(Collectors.joining(","));

			// get() cannot fail, because groupingBy never makes an empty group, so every merged
			// list has at least one row. The rows must carry nn_qty, which is the shape
			// getBsMnMtrlNnQty returns.
			BigDecimal nnQtys = (BigDecimal) tmpList.stream().map(x -> x.getNumeric("nn_qty"))
					.reduce((x, y) -> NumberUtils.add(x, y)).get();

			// mtrl_spcl is taken from the first row of the merged list only.
			int mtrlSpcl = tmpList.get(0).getInt("mtrl_spcl");
			DataRow p = DataRowImpl.create();
			p.setString("main_codes", mainCodes);
			p.setInt("mtrl_spcl", mtrlSpcl);
			p.setNumeric("nn_qtys", nnQtys);
			table.add((DataRowImpl) p);
		}
		return table;
	}

	private int invokeBsGetPcbCanUseTag(String orgCode, String moCode) {
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", orgCode);
		p.setObject("amo_code", moCode);
		// The result row must carry pcb_tag.
		DataRow resultRow = bsService.bsGetPcbCanUseTag(p);
		int pcbTag = resultRow.getInt("pcb_tag");
		return pcbTag;
	}

	private DataTable getMoPlDevFeedBindType(String orgCode, String plCode) {
		// Only devices on the line whose model has is_need_bind 'y' are returned.
		String sql = "select a.dev_code,c.fed_bind_type  \n"
				+ " from bs_pl_dev a \n"
				+ " inner join bs_dev b on a.org_code =b.org_code and a.dev_code =b.dev_code \n"
				+ " inner join bs_dev_md_smt c on b.org_code=c.org_code and b.dmd_code =c.dmd_code \n"
				+ " where a.org_code =:org_code and a.pl_code =:pl_code and c.is_need_bind ='y' ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		return masterDaoHelper.select(sql, p);
	}

	private DataTable getMoMtrllocPosCode(String orgCode, String moCode) {
		// The per-position columns copy the main row's value onto every row that shares main_code,
		// wp_code, dev_code and pos_code. The dosage sums add up main rows only, per main_code. cn
		// counts the rows for each main_code and mtrl_code pair. When a partition has no main row,
		// the numbers come out 0 and is_mixed comes out null.
		String sql = "select main_code,mtrl_code,dev_code,sub_code,pos_code, \n"
				+ " max(case when is_main='y' then track_num else 0 end) over(partition by main_code,wp_code,dev_code,pos_code) track_num, \n"
				+ " max(case when is_main='y' then is_mixed else null end) over(partition by main_code,wp_code,dev_code,pos_code) is_mixed, \n"
				+ " max(case when is_main='y' then dosage else 0 end) over(partition by main_code,wp_code,dev_code,pos_code) dosage, \n"
				+ " max(case when is_main='y' then top_dosage else 0 end) over(partition by main_code,wp_code,dev_code,pos_code) top_dosage, \n"
				+ " max(case when is_main='y' then bot_dosage else 0 end) over(partition by main_code,wp_code,dev_code,pos_code) bot_dosage, \n"
				+ " sum(case when is_main='y' then dosage else 0 end)over (partition by main_code) dosages, \n"
				+ " sum(case when is_main='y' then top_dosage else 0 end) over(partition by main_code) top_dosages, \n"
				+ " sum(case when is_main='y' then bot_dosage else 0 end) over(partition by main_code) bot_dosages, \n"
				+ " sum(case when is_main='y' and is_mixed='y' then dosage  else 0 end) over(partition by main_code)mixed_dosages, \n"
				+ " sum(case when is_main='y' and track_num=1 then dosage else 0 end) over(partition by main_code) one_dosages, \n"
				+ " sum(case when is_main='y' and track_num=2 then dosage else 0 end) over(partition by main_code) two_dosages, \n"
				+ " count(1) over(partition by main_code,mtrl_code) cn \n"
				+ " from bs_mo_mtrlloc a \n"
				+ " where a.org_code =:org_code \n" + " and a.mo_code =:mo_code \n"
				+ " and exists (select 1 from bs_mtrl x where a.org_code =x.org_code and  a.mtrl_code =x.mtrl_code and x.mtrl_spcl in (1,4)) ";

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		return masterDaoHelper.select(sql, p);
	}
}
