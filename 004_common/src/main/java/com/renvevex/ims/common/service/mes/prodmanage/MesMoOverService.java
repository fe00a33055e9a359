/*
 * Closes production work orders (marks them finished) for one order or for every open order in a
 * wplan_code batch. checkMo loads the order with its phase type and adds the server time (now), a
 * cutoff 180 days earlier (date), the current user code and the completed quantity (tb_qty). The
 * two check methods then run blocking rules, and each rule throws a business exception on failure.
 * insertDb writes the finished flags, logs the change, clears WMS stock data, deletes
 * bs_mtrl_opt_fg rows and queues BS0057 transactions in bs_queue. It reads now, user_code and
 * tb_qty from the row that checkMo builds, and the check queries bind the same date key.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 生产管理-生产工单-单据完结 MesMoOverService
 */
public class MesMoOverService extends BaseService {

	/**
	 * Creates transaction codes from the BS_TRX_CODE rule and writes the BS document log.
	 */
	@Autowired
	private BsService bsService;

	/**
	 * Reads phase-level parameters keyed by org_code and phase_code: mesp0089, mesp0048 and
	 * mesp0078.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	/**
	 * Reads the org-level parameter bsp153, which switches on the ERP queue sync check.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	/**
	 * Clears the order's WMS stock data during insertDb.
	 */
	@Autowired
	private WmsMoCommonService wmsMoCommonService;

	/**
	 * Runs the custom close-check and close-save hooks, each wrapped in
	 * checkHelper.checkCustomInterfaceCall.
	 */
	@Autowired
	private MesServiceIntercept mesServiceIntercept;

	/**
	 * 验证数据是否存在
	 * @param params 业务参数
	 */
	public DataRow checkMo(DataRow params) {
		// 验证org_code的值
		checkHelper.checkParams(params, "org_code", 3L);

		// 验证mo_code的值
		checkHelper.checkParams(params, "mo_code", 3L);

		// The left join keeps the order even when no bs_phase row matches; phase_type is then
		// null.
		String sql = "select a.*,e.phase_type\n" + "from bs_mo a\n"
				+ "left join bs_phase e on a.org_code=e.org_code and a.phase_code=e.phase_code\n"
				+ "where a.org_code = :org_code and a.mo_code =:mo_code";

		DataRow dsMoDb = masterDaoHelper.selectOne(sql, params);

		// A missing order stops here, so the later setters never run on a null row.
		BusinessAssertion.isFalse(dsMoDb == null,
				messageHelper.getAsFormat("common.undefined.with.org", messageHelper.get("column.mo_code"),
						params.getString("mo_code"), params.getString("org_code")));

		Date now = masterDaoHelper.getServerDateTime();

		// The cutoff comes from a second server-time call, so it is 180 days before a moment at or
		// just after now. The check queries use it to look only at recent LPN and queue rows.
		Date date = DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180);

		dsMoDb.setObject("now", now);

		dsMoDb.setDate("date", date);

		dsMoDb.setString("user_code", requestHelper.getUser().getUserCode());

		// mes_tb_qty_sum must arrive as a numeric string; a missing or non-numeric value makes the
		// BigDecimal constructor throw. insertDb later queues this value as the order's quantity.
		dsMoDb.setNumeric("tb_qty", new BigDecimal(params.getString("mes_tb_qty_sum")));

		return dsMoDb;
	}

	/**
	 * Checks whether a single order may be closed. BusinessAssertion throws on the first rule that
	 * fails, so later rules run only when earlier ones pass. params must already carry phase_code,
	 * phase_type and date, which the row from checkMo supplies.
	 */
	public void checkPhaseTypeNoIms(DataRow params) {
		// 验证org_code的值
		checkHelper.checkParams(params, "org_code", 3L);

		// 验证mo_code的值
		checkHelper.checkParams(params, "mo_code", 3L);

		final String moCode = params.getString("mo_code");
		// 检查是都存在
		DataRow boMoRow = checkHelper.checkData("bs_mo", params, 6145L);

		// When mesp0089 is 1, an order with rcv_type 1 or 2 is blocked while any of its LPNs is
		// still unreceived with lpn_out_stat 1.
		int mesp0089 = bsPhasePrmService.getInt(boMoRow.getString("org_code"), boMoRow.getString("phase_code"), "mesp0089", true);
		if(mesp0089 == 1) {
			boolean rcvTypeBool = (boMoRow.getInt("rcv_type")) == 1 || (boMoRow.getInt("rcv_type")) == 2;
			final String mnLpnSql = "select 1 from bs_mn_lpn where mn_code = :mo_code and is_rcv = 'n' and lpn_out_stat = 1";
			Boolean hasData = masterDaoHelper.hasData(mnLpnSql, params);
			BusinessAssertion.isFalse(rcvTypeBool && hasData, messageHelper.getAsFormat("mes.msg.0464", boMoRow.getString("mo_code")));
		}
		// Mes生产管理_单据处理：生产段完结检查10_领料/补料中, 是否存在 漏领/超领 批次？
		String sqlBoMoLpn = "select a.mo_code\n"
				+ "from bs_mo a\n" + "where\n"
				+ "a.org_code =:org_code\n" + "and a.mo_code =:mo_code\n"
				+ "and a.is_cancel = 'n'\n" + "and exists(\n"
				+ "select 1 from bs_mn_lpn x\n" + "where a.org_code = x.org_code and a.mo_code = x.mn_code and x.lpn_mp_stat in (1, 2, 4, 6) and x.mn_out_date > :date)\n";
		// Blocks the close if a non-cancelled order has an LPN in material state 1, 2, 4 or 6 that
		// was issued after the 180-day cutoff.
		DataRow bsMoLpn = masterDaoHelper.selectOne(sqlBoMoLpn, params);
		BusinessAssertion.isTrue(bsMoLpn == null, messageHelper.getAsFormat("mes.msg.0401", moCode));

		// Mes生产管理_单据处理：生产段完结检查20_mesp0048=0时, 是否存在 打样未转量产 单据？
		int mesp0048 = bsPhasePrmService.getInt(params.getString("org_code"), params.getString("phase_code"),
				"mesp0048", true);
		// The sample-to-mass-production rule runs only when mesp0048 is 0 and skips phase_type 3.
		if (0 == mesp0048 && params.getInt("phase_type") != 3) {
			// row_number keeps the highest-seq progress row for each R&D step that is not an NG
			// step. min(case wp_stat = 4 then 4 else 0) is 4 only when every such latest row is 4.
			// For example, latest states 4 and 2 map to 4 and 0, and the minimum 0 blocks the
			// close. The inner join on b's columns drops orders with no progress rows, so those
			// yield no row and pass.
			String sqlPhase = "select mo_code, min(case when wp_stat = 4 then wp_stat else 0 end ) wp_stat\n"
					+ "from ( select a.mo_code, b.wp_stat, row_number() over(partition by a.mo_code, b.mo_tpwp_id order by a.mo_code, b.mo_tpwp_id, b.seq desc) rw\n"
					+ " from bs_mo a\n"
					+ " left join bs_mo_prog_wp b on a.org_code = b.org_code and a.mo_code = b.mo_code\n"
					+ " inner join bs_mo_tpwp c on b.org_code = c.org_code\n" + "  and b.mo_code = c.mo_code\n"
					+ "  and b.mo_tpwp_id = c.mo_tpwp_id\n" + "  and c.is_ngdeal_wp = 'n'\n"
					+ "  and c.is_rnd_wp_type = 1\n" + " where\n" + "  a.org_code =:org_code\n"
					+ "  and a.mo_code =:mo_code\n" + "  and a.phase_code =:phase_code\n"
					+ "  and a.is_cancel = 'n' ) x\n" + "where rw = 1 group by mo_code";
			DataRow phaseRow = masterDaoHelper.selectOne(sqlPhase, params);
			// A null row or an empty mo_code means no qualifying steps were found, and the order
			// passes.
			boolean flag = phaseRow != null && phaseRow.existsAndNotEmpty("mo_code")
					&& phaseRow.getInt("wp_stat") == 0;
			BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("mes.msg.0407", params.getString("mo_code")));
		}

		// Mes生产管理_单据处理：生产段完结检查30_wms辅助工具是否借用完毕？
		boolean wmsBool = grantHelper.enableWms();
		// The WMS rules apply only when WMS is enabled.
		if (wmsBool) {
			String sqlWmsAux = "select a.mo_code\n" + "from bs_mo a\n" + "where\n" + "a.org_code =:org_code\n"
					+ "and a.mo_code =:mo_code\n" + "and a.is_cancel = 'n'\n" + "and exists( select 1 from wms_aux x\n"
					+ "where a.org_code = x.org_code and a.mo_code = x.mn_code and x.aux_stat != 5)";
			// Blocks while any wms_aux row for the order has aux_stat other than 5.
			DataRow bsMoWmsAux = masterDaoHelper.selectOne(sqlWmsAux, params);
			BusinessAssertion.isTrue(bsMoWmsAux == null, messageHelper.getAsFormat("mes.msg.0403", moCode));
			// mesp0078(SIN录入工序) 包含4 时 : SIN确认数量小于计划数量的单据不能完结
			String mesp0078 = bsPhasePrmService.getString(params.getString("org_code"), params.getString("phase_code"),
					"mesp0078", false);
			// Compares confirmed SIN quantity with the plan only when mesp0078 is non-blank and
			// contains the character 4.
			if (!StringUtils.isBlank(mesp0078) && mesp0078.contains("4")) {
				// The left join with the null-to-0 case gives an order that has no confirmed SIN
				// rows (sin_stat 3) a total of 0, which counts as short against any positive
				// p_qty.
				String sql = "select a.mo_code,a.p_qty,case when sum(b.sin_lb_qty) is null then 0 else sum(b.sin_lb_qty) end sin_lb_qty\n"
						+ "from bs_mo a left join mes_mo_sin b on a.org_code=b.org_code and a.mo_code=b.mo_code and b.sin_stat = 3\n"
						+ "where a.org_code=:org_code and a.mo_code=:mo_code\n" + "group by a.mo_code,a.p_qty";
				DataTable dataTable = masterDaoHelper.select(sql, params);
				if (dataTable.isNotEmpty()) {
					// The query groups by a single order, so this tests whether its confirmed
					// quantity is below p_qty.
					boolean flag = dataTable.stream().anyMatch(
							row -> NumberUtils.less(row.getNumeric("sin_lb_qty"), row.getNumeric("p_qty")));
					BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("mes.msg.0499", moCode));
				}
			}
		}
		// Mes生产管理_单据处理：生产段完结检查40_bsp153(是否启用ERP工单整合模式)=1 时, 是否所有ERP工单都已经同步完成？
		int bsp153 = bsOrgPrmService.getInt(params.getString("org_code"), "bsp153", true);
		// With bsp153 = 1, ERP queue rows must be posted before the close. Rows count only when
		// they are unposted (trx_post n), not deleted, newer than the cutoff and belong to orders
		// that have an erp_mo.
		if (1 == bsp153) {
			// For a composite order, the query scans the child orders whose complex_mo_code is
			// this order within the same phase, not the order itself.
			if ("y".equals(boMoRow.getString("is_complex_mo"))) {//是否复合工艺单据: Y
				String sql = "select a.erp_mo from bs_mo a\n" + "where\n" + "a.org_code =:org_code\n"
						+ "and a.complex_mo_code =:mo_code\n" + "and a.phase_code =:phase_code\n"
						+ "and exists( select 1 from bs_queue x\n" + "where\n" + "a.org_code = x.org_code\n"
						+ "and a.mo_code = x.mo_code\n" + "and x.trx_post = 'n'\n" + "and x.is_del = 'n'\n"
						+ "and x.trx_date > :date\n" + "and a.erp_mo is not null\n"
						+ ") group by a.erp_mo";
				DataTable bsMoQueRow = masterDaoHelper.select(sql, params);
				List<String> bsMoQueList = bsMoQueRow.stream().map(e -> e.getString("erp_mo")).collect(Collectors.toList());
				// The message lists at most five ERP order numbers; with seven codes, only the
				// first five are joined.
				String bsMoQueListSrc = bsMoQueList.size() > 5 ? String.join(",", bsMoQueList.subList(0, 5))
						: String.join(",", bsMoQueList);
				BusinessAssertion.isTrue(bsMoQueRow.isEmpty(),
						messageHelper.getAsFormat("mes.msg.0404", bsMoQueListSrc));
			} else {
				// For a plain order, the same queue test runs against the order itself.
				String sql = "select a.erp_mo from bs_mo a\n" + "where\n" + "a.org_code =:org_code\n"
						+ "and a.mo_code =:mo_code\n" + "and exists( select 1 from bs_queue x\n" + "where\n"
						+ "a.org_code = x.org_code\n" + "and a.mo_code = x.mo_code\n" + "and x.trx_post = 'n'\n"
						+ "and x.is_del = 'n'\n" + "and x.trx_date > :date\n"
						+ "and a.erp_mo is not null\n" + ") group by a.erp_mo";
				DataTable bsMoQueRow = masterDaoHelper.select(sql, params);
				List<String> bsMoQueList = bsMoQueRow.stream().map(e -> e.getString("erp_mo")).collect(Collectors.toList());
				String bsMoQueListSrc = bsMoQueList.size() > 5 ? String.join(",", bsMoQueList.subList(0, 5))
						: String.join(",", bsMoQueList);
				BusinessAssertion.isTrue(bsMoQueRow.isEmpty(),
						messageHelper.getAsFormat("mes.msg.0404", bsMoQueListSrc));
			}
		}

		// 自定义接口：完结检查
		checkHelper.checkCustomInterfaceCall(() -> {
			// The custom hook runs last, only after every built-in rule has passed.
			mesServiceIntercept.mesMoCloseCheckForApi(params);
		});
	}


	/**
	 * SMT段工单完结
	 * @param params
	 */
	public DataTable checkPhaseTypeIsSmt(DataRow params) {
		// Runs the close checks for every open order in a wplan_code batch and returns those
		// orders to the caller. Most failing rules report up to five offending order codes. params
		// must carry phase_code and date.
		checkHelper.checkParams(params, "org_code", 3L);
		checkHelper.checkParams(params, "wplan_code", 3L);

		String wplanCode = params.getString("wplan_code");
			// Selects non-cancelled, unfinished orders of the plan and phase. The derived table
			// adds each order's total t_qty from bs_mo_prog as mes_tb_qty_sum, which is null when
			// the order has no progress rows.
			String sqlWplan = new StringBuilder().append("select bs_mo.wplan_code,bs_mo.org_code,bs_mo.mo_code,bs_mo.erp_mo,bs_mo.mo_stat,bs_mo.is_over,bs_mo.is_complex_mo,d.mes_tb_qty_sum \n")
					.append("from bs_mo \n")
					.append("left join (select org_code, mo_code,sum(t_qty) mes_tb_qty_sum from bs_mo_prog group by org_code,mo_code) d  on bs_mo.mo_code=d.mo_code and bs_mo.org_code=d.org_code\n")
					.append("where bs_mo.wplan_code =:wplan_code and bs_mo.org_code =:org_code and bs_mo.phase_code =:phase_code\n")
					.append("and bs_mo.is_cancel = 'n' and bs_mo.is_over = 'n'")
					.toString();
			DataTable wplanTable = masterDaoHelper.select(sqlWplan, params);
			// A plan with no open orders in this phase is rejected.
			BusinessAssertion.isFalse(wplanTable.isEmpty(), messageHelper.getAsFormat("mes.msg.0405", wplanCode));
			// Every order must be in mo_stat 4; any other state blocks the batch and is listed.
			List<String> moCodeList = wplanTable.stream().filter(e -> e.getInt("mo_stat") != 4)
					.map(e -> e.getString("mo_code")).collect(Collectors.toList());
			String moCodeSrc = moCodeList.size() > 5 ? String.join(",", moCodeList.subList(0, 5))
					: String.join(",", moCodeList);
			BusinessAssertion.isTrue(moCodeList.isEmpty(),
					messageHelper.getAsFormat("mes.msg.0406", params.getString("wplan_code"), moCodeSrc));

			// This is the batch form of the recent-LPN check: any order of the plan with an LPN in
			// state 1, 2, 4 or 6 issued after the cutoff blocks the batch.
			String sqlMnPln = new StringBuilder().append("select a.mo_code from bs_mo a ")
					.append("where")
					.append(" a.wplan_code =:wplan_code")
					.append(" and a.org_code =:org_code")
					.append(" and a.phase_code =:phase_code")
					.append(" and a.is_cancel = 'n'")
					.append(" and exists( select 1 from bs_mn_lpn x")
					.append(" where")
					.append("  a.org_code = x.org_code")
					.append("  and a.mo_code = x.mn_code")
					.append("  and x.lpn_mp_stat in (1, 2, 4, 6)")
					.append("  and x.mn_out_date >:date)").toString();
			DataTable mnPlnTable = masterDaoHelper.select(sqlMnPln, params);
			List<String> mnPlnMoCodeList = mnPlnTable.stream().map(e -> e.getString("mo_code")).collect(Collectors.toList());
			String mnPlnMoCodeSrc = mnPlnMoCodeList.size() > 5 ? String.join(",", mnPlnMoCodeList.subList(0, 5))
					: String.join(",", mnPlnMoCodeList);
			BusinessAssertion.isTrue(mnPlnMoCodeList.isEmpty(),
					messageHelper.getAsFormat("mes.msg.1823", params.getString("wplan_code"), mnPlnMoCodeSrc));

			// Mes生产管理_单据处理：生产段完结检查20_mesp0048=0时, 是否存在 打样未转量产 单据？
			int mesp0048 = bsPhasePrmService.getInt(params.getString("org_code"), params.getString("phase_code"),
					"mesp0048", true);
			// Unlike the single-order check, this rule applies no phase_type exclusion.
			if (mesp0048 == 0) {
				String sqlPhase = new StringBuilder().append("select mo_code, min(case when wp_stat = 4 then wp_stat else 0 end ) wp_stat")
						.append(" from ( select a.mo_code, b.wp_stat, row_number() over(partition by a.mo_code, b.mo_tpwp_id order by a.mo_code, b.mo_tpwp_id, b.seq desc) rw")
						.append(" from bs_mo a")
						.append(" left join bs_mo_prog_wp b on a.org_code = b.org_code and a.mo_code = b.mo_code")
						.append(" inner join bs_mo_tpwp c on b.org_code = c.org_code")
						.append("  and b.mo_code = c.mo_code")
						.append("  and b.mo_tpwp_id = c.mo_tpwp_id")
						.append("  and c.is_ngdeal_wp = 'n'")
						.append("  and c.is_rnd_wp_type = 1")
						.append(" where")
						.append("  a.org_code =:org_code")
						.append("  and a.wplan_code =:wplan_code")
						.append("  and a.phase_code =:phase_code")
						.append("  and a.is_cancel = 'n' ) x")
						.append(" where rw = 1 group by mo_code").toString();
				// The query returns one row per order. A wp_stat of 0 means at least one latest
				// R&D step is not in state 4.
				DataTable phaseTable = masterDaoHelper.select(sqlPhase, params);
				List<String> phaseMoCodeList = phaseTable.stream().filter(e -> e.getInt("wp_stat") == 0)
						.map(e -> e.getString("mo_code")).collect(Collectors.toList());
				String phaseMoCodeSrc = phaseMoCodeList.size() > 5 ? String.join(",", phaseMoCodeList.subList(0, 5))
						: String.join(",", phaseMoCodeList);
				BusinessAssertion.isTrue(phaseMoCodeList.isEmpty(),
						messageHelper.getAsFormat("mes.msg.1824", params.getString("wplan_code"), phaseMoCodeSrc));
			}

			// Mes生产管理_单据处理：生产段完结检查30_wms辅助工具是否借用完毕？
			boolean wmsBool = grantHelper.enableWms();
			if (wmsBool) {
				String sqlWmsAux = new StringBuilder().append("select a.mo_code from bs_mo a")
						.append(" where")
						.append(" a.org_code =:org_code")
						.append(" and a.wplan_code =:wplan_code")
						.append(" and a.phase_code =:phase_code")
						.append(" and a.is_cancel = 'n'")
						.append(" and exists( select 1 from wms_aux x")
						.append(" where")
						.append("  a.org_code = x.org_code")
						.append("  and a.mo_code = x.mn_code")
						.append("  and x.aux_stat != 5)").toString();
				// Orders with unreturned auxiliary tools (aux_stat other than 5) are collected for
				// message 1825.
				DataTable bsMoWmsAux = masterDaoHelper.select(sqlWmsAux, params);
				List<String> wmsAuxList = bsMoWmsAux.stream().map(e -> e.getString("mo_code"))
						.collect(Collectors.toList());
				String wmsAuxListSrc = wmsAuxList.size() > 5 ? String.join(",", wmsAuxList.subList(0, 5))
						: String.join(",", wmsAuxList);
				BusinessAssertion.isTrue(bsMoWmsAux.isEmpty(),
						messageHelper.getAsFormat("mes.msg.1825", params.getString("wplan_code"), wmsAuxListSrc));
				// mesp0078(SIN录入工序) 包含4 时 : SIN确认数量不足的单据不能完结
				String mesp0078 = bsPhasePrmService.getString(params.getString("org_code"), params.getString("phase_code"),
						"mesp0078", false);
				if (!StringUtils.isBlank(mesp0078) && mesp0078.contains("4")) {
					// Returns one row per order in the plan, which the exists clause matches by
					// wplan_code only. Each row holds bom_side (null becomes 0), p_qty and
					// confirmed SIN quantity. The window sum over() copies the batch total
					// sin_lb_qtys onto every row.
					String sql = new StringBuilder().append("select x.*,sum(sin_lb_qty) over() sin_lb_qtys from (").append("\n")
							.append("  select a.mo_code,case when c.bom_side is null then 0 else c.bom_side end bom_side,a.p_qty,").append("\n")
							.append("  case when sum(b.sin_lb_qty) is null then 0 else sum(b.sin_lb_qty) end sin_lb_qty from bs_mo a").append("\n")
							.append("  left join mes_mo_sin b on a.org_code=b.org_code and a.mo_code=b.mo_code and b.sin_stat=3").append("\n")
							.append("    left join bs_mo_smt c on a.org_code=c.org_code and a.mo_code=c.mo_code").append("\n")
							.append("  where a.org_code=:org_code and a.is_cancel='n' and exists (").append("\n")
							.append("    select 1 from bs_mo x where x.org_code=:org_code and x.wplan_code=:wplan_code and x.mo_code=a.mo_code)").append("\n")
							.append("group by a.mo_code,case when c.bom_side is null then 0 else c.bom_side end,a.p_qty ").append("\n")
							.append(") x").toString();
					DataTable dsSin = masterDaoHelper.select(sql, params);
					if (dsSin.isNotEmpty()) {
						//bom_side 0:未指定 1:正面 2:反面
						List<DataRowImpl> dsSinT = dsSin.stream().filter(row -> 0 == row.getInt("bom_side") || 1 == row.getInt("bom_side")).collect(Collectors.toList());
						BigDecimal aQtyT = dsSinT.stream().map(e -> e.getNumeric("p_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
						List<DataRowImpl> dsSinB = dsSin.stream().filter(row -> 0 == row.getInt("bom_side") || 2 == row.getInt("bom_side")).collect(Collectors.toList());
						BigDecimal aQtyB = dsSinB.stream().map(e -> e.getNumeric("p_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
						// The required quantity is the larger side total, 180 in that example.
						BigDecimal apQty = NumberUtils.max(aQtyT, aQtyB);
						// Every row carries the same sin_lb_qtys, so the first row is enough to
						// read it.
						DataRow dataRow = dsSin.get(0);
						// The batch passes when total confirmed quantity reaches the required side
						// total. Otherwise, orders whose own confirmed quantity is below p_qty are
						// reported. If no single order is short, the batch still passes.
						if (NumberUtils.greater(apQty, dataRow.getNumeric("sin_lb_qtys"))) {
							List<DataRowImpl> dataRowList = dsSin.stream().filter(row -> NumberUtils.less(row.getNumeric("sin_lb_qty"), row.getNumeric("p_qty"))).collect(Collectors.toList());
							if (dataRowList.size() > 0) {
								List<String> lpnMoCodeList = dataRowList.stream().map(e -> e.getString("mo_code")).collect(Collectors.toList());
								String lpnMoCodeSrc = lpnMoCodeList.size() > 5 ? String.join(",", lpnMoCodeList.subList(0, 5))
										: String.join(",", lpnMoCodeList);
								throw new BusinessException(messageHelper.getAsFormat("mes.msg.1826", params.getString("wplan_code"), lpnMoCodeSrc));
							}
						}
					}
				}
			}

			// Mes生产管理_单据处理：生产段完结检查40_bsp153(是否启用ERP工单整合模式)=1 时, 是否所有ERP工单都已经同步完成？
			int bsp153 = bsOrgPrmService.getInt(params.getString("org_code"), "bsp153", true);
			if (1 == bsp153) {
				// The composite branch is chosen from params.is_complex_mo, not from each order
				// row.
				if ("y".equals(params.getString("is_complex_mo"))) {//是否复合工艺单据: Y
					// Finds child orders of the plan's composite orders, matched by
					// complex_mo_code and phase, that still have recent unposted queue rows.
					String sql =new StringBuilder().append("select a.erp_mo from bs_mo a")
							.append(" where exists( select 1 from bs_mo x")
							.append(" where")
							.append("  x.org_code = a.org_code")
							.append("  and x.wplan_code =:wplan_code")
							.append("  and x.phase_code =:phase_code")
							.append("  and x.is_complex_mo = 'y'")
							.append("  and a.complex_mo_code = x.mo_code")
							.append("  and a.phase_code = x.phase_code)")
							.append(" and exists( select 1 from bs_queue x")
							.append(" where")
							.append("  a.org_code = x.org_code")
							.append("  and a.mo_code = x.mo_code")
							.append("  and x.trx_post = 'n'")
							.append("  and x.is_del = 'n'")
							.append("  and a.erp_mo is not null")
							.append("  and x.trx_date>:date")
							.append(") group by a.erp_mo").toString();
					DataTable bsMoQueTable = masterDaoHelper.select(sql, params);
					List<String> bsMoQueList = bsMoQueTable.stream().map(e -> e.getString("erp_mo"))
							.collect(Collectors.toList());
					String bsMoQueListSrc = bsMoQueList.size() > 5 ? String.join(",", bsMoQueList.subList(0, 5))
							: String.join(",", bsMoQueList);
					BusinessAssertion.isTrue(bsMoQueTable.isEmpty(),
							messageHelper.getAsFormat("mes.msg.0404", bsMoQueListSrc));
				} else {
					// For plain orders, checks queue rows of the plan's own orders in this phase.
					String sql = new StringBuilder().append("select a.erp_mo from bs_mo a")
							.append(" where")
							.append(" a.org_code =:org_code")
							.append(" and a.wplan_code =:wplan_code")
							.append(" and a.phase_code =:phase_code")
							.append(" and exists( select 1 from bs_queue x")
							.append(" where")
							.append("  a.org_code = x.org_code")
							.append("  and a.mo_code = x.mo_code")
							.append("  and x.trx_post = 'n'")
							.append("  and x.is_del = 'n'")
							.append("  and a.erp_mo is not null")
							.append("  and x.trx_date>:date")
							.append(") group by a.erp_mo").toString();
					DataTable bsMoQueTable = masterDaoHelper.select(sql, params);
					List<String> bsMoQueList = bsMoQueTable.stream().map(e -> e.getString("erp_mo"))
							.collect(Collectors.toList());
					String bsMoQueListSrc = bsMoQueList.size() > 5 ? String.join(",", bsMoQueList.subList(0, 5))
							: String.join(",", bsMoQueList);
					BusinessAssertion.isTrue(bsMoQueTable.isEmpty(),
							messageHelper.getAsFormat("mes.msg.0404", bsMoQueListSrc));
				}
			}

			// 自定义接口：完结检查
			checkHelper.checkCustomInterfaceCall(() -> {
				mesServiceIntercept.mesMoCloseCheckForApi(params);
			});

		// Returns the open orders of the plan that every check has accepted.
		return wplanTable;
	}

	/**
	 * 数据库添加
	 * @param params 业务参数
	 */
	@MasterTransactional
	public void insertDb(DataRow params) {
		// 验证org_code的值
		checkHelper.checkParams(params, "org_code", 3L);

		// 验证mo_code的值
		checkHelper.checkParams(params, "mo_code", 3L);

		// The change row sets both the finished flag and the material-finished flag to y.
		DataRow updateBsMo = DataRowImpl.create();

		updateBsMo.setObject("is_over", "y");

		updateBsMo.setObject("is_mtrlover", "y");

		// Builds the change row's entries for the four listed columns from params.
		BsUtils.setOldColumnCodeAndValueFromRow(updateBsMo, params, new String[] { "is_over", "is_mtrlover", "mo_code", "org_code" });

		// A composite order closes together with its children: the query matches the order itself
		// and every row whose complex_mo_code is the order, and one updateTable call writes the
		// whole list.
		boolean complexMo = "y".equals(params.getString("is_complex_mo"));//是否复合工艺单据: Y
		if (complexMo) {
			String sql = "select is_over,is_mtrlover,mo_code,org_code from bs_mo where org_code = :org_code and (complex_mo_code =:mo_code or mo_code = :mo_code)";
			DataTable dataTable = masterDaoHelper.select(sql, params);
			List<DataRow> updateList = new ArrayList<>();
			dataTable.forEach(row -> {
				DataRow updateRow = DataRowImpl.create();
				updateRow.setObject("is_over", "y");
				updateRow.setObject("is_mtrlover", "y");
				BsUtils.setOldColumnCodeAndValueFromRow(updateRow, row, new String[] { "is_over", "is_mtrlover", "mo_code", "org_code" });
				updateList.add(updateRow);
			});
			masterDaoHelper.updateTable("bs_mo", updateList);
		} else {
			// A plain order updates only its own row.
			masterDaoHelper.updateTable("bs_mo", updateBsMo);
		}

		// The IMS log stores the single change row, with the doc code taken from mo_code, even
		// when a composite batch was updated.
		insertLog(params, updateBsMo, messageHelper.get("common.ui.button.closedoc"), new String[] { "mo_code" });


		// 日志
		BsLogDto bsLogDto = new BsLogDto();

		// The document-log event EVT_BS00009 takes its date and user from now and user_code, which
		// checkMo put on params.
		bsLogDto.getBody().setString("org_code", params.getString("org_code"));

		bsLogDto.getBody().setString("evt_code", "EVT_BS00009");

		bsLogDto.getBody().setDate("evt_date", params.getDate("now"));

		bsLogDto.getBody().setString("evt_by", params.getString("user_code"));

		bsLogDto.getBody().setString("doc_code", params.getString("mo_code"));

		bsLogDto.getBody().setInt("doc_src_type", 3);

		DataRow otherRow = bsLogDto.add("bs_mo");

		otherRow.setObject("is_over", "y");

		// The old value of is_over is recorded as n, without reading the stored value.
		otherRow.setObject("old_is_over", "n");

		// updateBsMo always holds y, so the material-finished change is logged only when params
		// carries another value, including null, which is then logged as the old value.
		if (!updateBsMo.getString("is_mtrlover").equals(params.getString("is_mtrlover"))) {
			otherRow.setObject("is_mtrlover", updateBsMo.getObject("is_mtrlover"));

			otherRow.setObject("old_is_mtrlover", params.getObject("is_mtrlover"));

		}

		bsService.insertBsDocLog(bsLogDto);

		DataRow clearParams = DataRowImpl.create();

		clearParams.setString("org_code", params.getString("org_code"));

		clearParams.setString("mn_code", params.getString("mo_code"));

		// Source type 55 matches the opt_src_type on the queue rows written below.
		clearParams.setInt("opt_src_type", 55);

		wmsMoCommonService.clearMnVmStockData(clearParams);

		DataRow optFg = DataRowImpl.create();

		optFg.setObject("org_code", params.getObject("org_code"));

		optFg.setObject("ref_code", params.getObject("mo_code"));

		// Gathers every bs_mtrl_opt_fg row that references this order so that all of them are
		// deleted in one call.
		String sqlOptFg = "select org_code,ref_code,mtrl_code from bs_mtrl_opt_fg where org_code=:org_code and ref_code=:ref_code";

		DataTable optFgTable = masterDaoHelper.select(sqlOptFg, optFg);

		List<DataRow> delList = new ArrayList<>();

		optFgTable.forEach(row -> {
			DataRow delRow = DataRowImpl.create();
			BsUtils.setOldColumnCodeAndValueFromRow(delRow, row, new String[] { "org_code", "ref_code", "mtrl_code" });
			delList.add(delRow);
		});

		masterDaoHelper.deleteTable("bs_mtrl_opt_fg", delList);



		DataRow queueRow = DataRowImpl.create();

		// Each queue row takes a fresh queue_inc sequence value and a new trx_code from the
		// BS_TRX_CODE rule.
		queueRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));

		queueRow.setObject("org_code", params.getObject("org_code"));

		DataRow codeParams = DataRowImpl.create();

		codeParams.setString("org_code", params.getString("org_code"));

		codeParams.setString("dn_rule_code", "BS_TRX_CODE");

		queueRow.setObject("trx_code", bsService.createCode(codeParams));

		queueRow.setObject("trx_seq", 1);

		queueRow.setObject("trx_date", params.getObject("now"));

		queueRow.setObject("trx_by", params.getObject("user_code"));

		queueRow.setObject("trx_type", "BS0057");

		queueRow.setObject("opt_src_type", 55);

		queueRow.setObject("trx_post", "n");

		queueRow.setObject("post_num", BigDecimal.ZERO);

		queueRow.setObject("is_del", "n");

		queueRow.setObject("ref_trx_seq", 0);

		queueRow.setObject("merge_qty", BigDecimal.ZERO);

		queueRow.setObject("o_inf_type", 1);
		// A plain order gets one BS0057 queue row carrying its product and tb_qty. A composite
		// order instead gets one row per child order, with the quantity split by
		// combinationSonMoQueuePlanQtyHandle.
		if (!complexMo) {
			queueRow.setObject("mtrl_code", params.getObject("prod_code"));

			queueRow.setObject("quantity", params.getObject("tb_qty"));

			queueRow.setObject("mo_code", params.getObject("mo_code"));

			queueRow.setObject("erp_mo", params.getObject("erp_mo"));

			masterDaoHelper.insertTable("bs_queue", queueRow);
		} else {
			DataRow handleParams = DataRowImpl.create();

			handleParams.setObject("org_code_c", params.getObject("org_code"));

			handleParams.setObject("mo_code_c", params.getObject("mo_code"));

			handleParams.setObject("prod_code_c", params.getObject("prod_code"));

			handleParams.setObject("p_qty_c", params.getObject("p_qty"));

			combinationSonMoQueuePlanQtyHandle(handleParams);
		}

		// Only phase_type 5 orders have their mes_mo_lbwp_sub rows deleted.
		if (5 == params.getInt("phase_type")) {
			DataRow deleteRow = DataRowImpl.create();
			deleteRow.setObject("org_code", params.getObject("org_code"));
			deleteRow.setObject("mo_code", params.getObject("mo_code"));
			masterDaoHelper.update("delete from mes_mo_lbwp_sub where mo_code=:mo_code and org_code =:org_code", deleteRow);
		}

		// 自定义接口：完结保存
		checkHelper.checkCustomInterfaceCall(() -> {
			// The custom save hook runs inside the same transaction, after all built-in writes.
			mesServiceIntercept.mesMoCloseSaveForApi(params);
		});
	}

	/**
	 * 组合母体生产队列-计划量
	 * @param params 业务参数
	 */
	private void combinationSonMoQueuePlanQtyHandle(DataRow params) {
		// 组合母体机构代码
		String orgCodeC = params.getString("org_code_c");

		// 组合母体组合板数
		BigDecimal pQtyC = params.getNumeric("p_qty_c");

		// Looks up the composite product lines of the parent product. The left join can return a
		// null prod_code when a header has no lines.
		String dsProdSql = "select b.prod_code, sum(b.board_qty) board_qty\n" + "from bs_complex_mtrl_hd a\n"
				+ "left join bs_complex_mtrl b on a.org_code = b.org_code and a.complex_mtrl_code = b.complex_mtrl_code\n" + "where a.org_code =:org_code_c and a.complex_prod_code =:prod_code_c\n"
				+ "group by b.prod_code";
		// 数据实体 复合物料
		DataRow dsProdC = masterDaoHelper.selectOne(dsProdSql, params);

		// Child orders exclude composite-flagged rows, so the parent itself is never queued.
		String dsMoSql = "select mo_code,erp_mo,prod_code,p_qty from bs_mo where org_code=:org_code_c\n"
				+ "and complex_mo_code=:mo_code_c and is_complex_mo<>'y'";

		// 子单据工单
		DataTable dsMoS = masterDaoHelper.select(dsMoSql, params);

		// Sums the planned quantity per child product; these totals drive the split.
		String dsMoSprodQtySql = "select prod_code,sum(p_qty) p_qtys from bs_mo where org_code=:org_code_c \n"
				+ "and complex_mo_code=:mo_code_c  and is_complex_mo<>'y' group by prod_code\n";

		// 子单据工单分组 [组合母体机构代码 + 复合物料工单编号 + 复合物料]
		DataTable dsMoSprodQtyS = masterDaoHelper.select(dsMoSprodQtySql, params);

		// 返回的母体总产量
		String qSql = "select case when sum(t_qty) is null then 0 else sum(t_qty) end t_qtys from bs_mo_prog \n"
				+ "where org_code=:org_code_c and mo_code=:mo_code_c";
		// The null-to-0 case makes the parent's produced total 0 when it has no progress rows, so
		// every queued quantity is 0.
		DataRow qtys = masterDaoHelper.selectOne(qSql, params);

		final BigDecimal totalQty = qtys.getNumeric("t_qtys");

		// Handles one child product group at a time, with dsMoSdt holding that product's child
		// orders.
		dsMoSprodQtyS.forEach(row -> {
			List<DataRowImpl> dsMoSdt = dsMoS.stream()
					.filter(dsMoRow -> dsMoRow.getString("prod_code").equals(row.getString("prod_code")))
					.collect(Collectors.toList());
			// The group follows the board-quantity rule only when its product is the composite
			// product found above.
			boolean anyMatch = false;
			// 数据实体 复合物料
			if (dsProdC != null) {
				anyMatch = dsMoSdt.stream()
						.anyMatch(dt -> dt.getString("prod_code").equals(dsProdC.getString("prod_code")));
			}
			BigDecimal dtQtys;
			String isComplex;
			if (anyMatch) {
				// Composite product share: the group total is totalQty × board_qty.
				dtQtys = NumberUtils.multiply(totalQty, dsProdC.getNumeric("board_qty"));
				isComplex = "y";
			} else {
				// Any other product gets the share totalQty × p_qtys / p_qty_c. For example,
				// totalQty 100, p_qty_c 200 and p_qtys 120 give 60.
				dtQtys = NumberUtils.multiply(totalQty, NumberUtils.divide(row.getNumeric("p_qtys"), pQtyC));
				isComplex = "n";
			}
			// Each child except the last gets its proportional share, which is then subtracted
			// from the group total. The last child gets whatever remains, so the group's rows add
			// up exactly to the group total.
			for(int i=0; i<dsMoSdt.size(); i++) {
				DataRow mosDtRow = dsMoSdt.get(i);
				boolean nextData = dsMoSdt.size() == (i + 1);
				DataRow insertQueue = DataRowImpl.create();
				insertQueue.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
				insertQueue.setObject("org_code", orgCodeC);
				DataRow codeParams = DataRowImpl.create();
				codeParams.setString("org_code", orgCodeC);
				codeParams.setString("dn_rule_code", "BS_TRX_CODE");
				insertQueue.setObject("trx_code", bsService.createCode(codeParams));
				insertQueue.setObject("trx_seq", 1);
				// Child rows take a fresh server time and the current user, not the now and
				// user_code values on params.
				insertQueue.setObject("trx_date", masterDaoHelper.getServerDateTime());
				insertQueue.setObject("trx_by", requestHelper.getUser().getUserCode());
				insertQueue.setObject("trx_type", "BS0057");
				insertQueue.setObject("o_inf_type", 1);
				insertQueue.setObject("mtrl_code", mosDtRow.getObject("prod_code"));
				insertQueue.setObject("mo_code", mosDtRow.getObject("mo_code"));
				insertQueue.setObject("erp_mo", mosDtRow.getObject("erp_mo"));
				// vm_mo_code links each child row to the composite parent order.
				insertQueue.setObject("vm_mo_code", params.getObject("mo_code_c"));
				BigDecimal quantity;
				if (nextData) {
					quantity = dtQtys;
				} else {
					if ("n".equals(isComplex)) {
						// Continuing the example, children with p_qty 40 and 80 get 100 × 0.6 ×
						// (40 / 120) = 20 on the first row. The remainder becomes 40, and the last
						// child gets those 40.
						quantity = NumberUtils.multiply(NumberUtils.multiply(totalQty, NumberUtils.divide(row.getNumeric("p_qtys"), pQtyC)),
										NumberUtils.divide(mosDtRow.getNumeric("p_qty"), row.getNumeric("p_qtys")));
						dtQtys = NumberUtils.subtract(dtQtys, quantity);
					} else {
						quantity = NumberUtils.multiply(NumberUtils.multiply(totalQty, dsProdC.getNumeric("board_qty")),
										NumberUtils.divide(mosDtRow.getNumeric("p_qty"), row.getNumeric("p_qtys")));
						dtQtys = NumberUtils.subtract(dtQtys, quantity);
					}
				}
				insertQueue.setObject("quantity", quantity);
				insertQueue.setObject("opt_src_type", 55);
				insertQueue.setObject("trx_post", "n");
				insertQueue.setObject("post_num", BigDecimal.ZERO);
				insertQueue.setObject("is_del", "n");
				insertQueue.setObject("ref_trx_seq", 0);
				insertQueue.setObject("merge_qty", BigDecimal.ZERO);
				masterDaoHelper.insertTable("bs_queue", insertQueue);
			}
		});
	}

	/**
	 * 插入操作日志
	 * @param dataRow 行数据对象
	 * @param updateParams 其他业务参数
	 * @param remark 备注
	 * @param columnValueArray 列值对象
	 */
	private void insertLog(DataRow dataRow, DataRow updateParams, String remark, String[] columnValueArray) {
		// Builds an IMS log entry of type m: the change row is the log data, and the doc code
		// comes from the columns listed in columnValueArray.
		DataRow logParams = new DataRowImpl();

		// 日志类型
		logParams.setObject("log_type", "m");

		// 日志数据
		logParams.setObject("log_data", updateParams);

		// 单据编号，取自指定列的值
		logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, columnValueArray));

		// 日志备注
		logParams.setObject("remark", remark);

		// 插入IMS日志
		masterDaoHelper.insertImsLog(logParams);
	}
}
