package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import org.springframework.beans.factory.annotation.Autowired;

public class MasReportWorkCommonService extends BaseService {

	@Autowired
	private MasLbScanCheckService masLbScanCheckService;

	@Autowired
	private BsService bsService;

	@Autowired
	private MasReportWorkPublicFunService masReportWorkPublicFunService;

	/**
	 * 报废-更新新批次信息
	 */
	@SuppressWarnings("deprecation")
	private void updateNewLbByScrap(DataRow workContext, DataRow newlb, int scrapType, DataRow lbReportPrams) {
		// The context must carry mo_info, wp_info and mo_lb_wp_info, because they are read below
		// without null checks. wu_info may be absent.
		DataRow lbInfo = workContext.getObject("lb_info", DataRow.class);
		DataRow moInfo = workContext.getObject("mo_info", DataRow.class);
		DataRow wpInfo = workContext.getObject("wp_info", DataRow.class);
		DataRow wuInfo = workContext.getObject("wu_info", DataRow.class);
		DataRow moLbwpInfo = workContext.getObject("mo_lb_wp_info", DataRow.class);

		DataRow newLbParams = new DataRowImpl();
		newLbParams.setString("org_code", moInfo.getString("org_code"));
		newLbParams.setString("mo_code", moInfo.getString("mo_code"));
		newLbParams.setString("lb_code", newlb.getString("lb_code"));
		DataRow newlbRow = checkHelper.checkData("mes_mo_lb", newLbParams, 1L);
		// The mas row may not exist yet for a new lot. If so, it is inserted with zero pass
		// quantity and flow state 0, then read back.
		DataRow newLbMasRow = checkHelper.checkData("mes_mo_lb_mas", newLbParams, 0L);
		if (newLbMasRow == null) {
			DataRow lbMasAddParams = new DataRowImpl();
			lbMasAddParams.setObject("org_code", newlbRow.getString("org_code"));
			lbMasAddParams.setObject("mo_code", newlbRow.getString("mo_code"));
			lbMasAddParams.setObject("lb_code", newlbRow.getString("lb_code"));
			lbMasAddParams.setObject("wp_pass_qty", BigDecimal.ZERO);
			lbMasAddParams.setObject("lb_is_out", "n");
			lbMasAddParams.setObject("isrp_tpwp", "n");
			lbMasAddParams.setObject("wp_flow_stat", 0);
			masterDaoHelper.insertTable("mes_mo_lb_mas", lbMasAddParams);
			// Read back after the insert so newLbMasRow holds the stored row, because its values
			// are the old values at line 105.
			newLbMasRow = checkHelper.checkData("mes_mo_lb_mas", newLbParams, 0L);
		}

		//mes_mo_lb 更新数据
		DataRow lbParam = DataRowImpl.create();
		lbParam.setObject("lbwp_id", moLbwpInfo.getString("lbwp_id"));
		lbParam.setObject("is_split_lb", "y");
		lbParam.setObject("ng_judge_type", 3);
		lbParam.setObject("wp_rs", 0);
		lbParam.setObject("lbwp_pedate", masterDaoHelper.getServerDateTime());
		// For a replacement-process lot (isrp_tpwp = y) the lot's own process id is used,
		// otherwise the order process id. The same rule appears in updateOldLb and addMasMoLbLack.
		if (lbInfo.existsAndNotEmpty("isrp_tpwp") && "y".equals(lbInfo.getString("isrp_tpwp"))) {
			lbParam.setObject("mo_tpwp_id", wpInfo.getString("lb_tpwp_id"));
		} else {
			lbParam.setObject("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
		}
		if (wuInfo != null) {
			lbParam.setObject("wu_code", wuInfo.getString("wu_code"));
		}
		// Explicit nulls clear these columns on the scrapped lot rather than leaving them
		// untouched.
		lbParam.setObject("next_mo_tpwp_id", null);
		lbParam.setObject("cur_wvalue", null);
		lbParam.setObject("lb_grp", null);
		// lbParam never sets org_code, mo_code or lb_code, so the key columns in this list, taken
		// from newlbRow, are what point the update at the new lot's row.
		BsUtils.setOldColumnCodeAndValueFromRow(lbParam, newlbRow, new String[]{"org_code", "mo_code", "lb_code", "lbwp_id", "is_split_lb", "ng_judge_type", "wp_rs", "lbwp_pedate", "mo_tpwp_id", "wu_code", "next_mo_tpwp_id", "cur_wvalue", "lb_grp"});
		masterDaoHelper.updateTable("mes_mo_lb", lbParam);

		//mes_mo_lb_mas 更新数据
		DataRow lbMasParam = DataRowImpl.create();
		lbMasParam.setObject("isrp_tpwp", "n");
		lbMasParam.setObject("rp_code", null);
		lbMasParam.setObject("scrap_type", scrapType);
		lbMasParam.setObject("lb_stat", 2);
		lbMasParam.setObject("wp_flow_stat", 1);
		lbMasParam.setObject("wp_flow_qty", BigDecimal.ZERO);
		lbMasParam.setObject("wp_pass_qty", BigDecimal.ZERO);
		// Heat fields are written only for wp_kind 2. For other kinds the update leaves them out.
		if (wpInfo.existsAndNotNull("wp_kind") && wpInfo.getInt("wp_kind") == 2) {
			//若未输熔炼标识，则熔炼标识为设备号
			if (workContext.existsAndNotEmpty("heat_code")) {
				lbMasParam.setObject("heat_code", workContext.getString("heat_code"));
			} else if (workContext.existsAndNotEmpty("dev_code")) {
				lbMasParam.setObject("heat_code", workContext.getString("dev_code"));
			} else {
				lbMasParam.setObject("heat_code", null);
			}
			//熔炼批号
			if (workContext.existsAndNotEmpty("heat_lotno")) {
				lbMasParam.setObject("heat_lotno", workContext.getString("heat_lotno"));
			} else {
				lbMasParam.setObject("heat_lotno", null);
			}
		}
		BsUtils.setOldColumnCodeAndValueFromRow(lbMasParam, newLbMasRow, new String[]{"org_code", "mo_code", "lb_code", "isrp_tpwp", "rp_code", "scrap_type", "lb_stat", "wp_flow_stat", "wp_flow_qty", "wp_pass_qty", "heat_code", "heat_lotno"});
		masterDaoHelper.updateTable("mes_mo_lb_mas", lbMasParam);

		if (lbReportPrams.existsAndNotEmpty("print_bad") && "y".equals(lbReportPrams.getString("print_bad"))) {
			//BAD标签打印
			DataRow newlbs = checkHelper.checkData("mes_mo_lb", newLbParams, 1L);
			DataTable table;
			// print_list is created on first use and written back, so repeated calls add to the
			// same list.
			if (lbReportPrams.notExists("print_list")) {
				table = new DataTable();
			} else {
				table = lbReportPrams.getObject("print_list", DataTable.class);
			}
			table.add((DataRowImpl) newlbs);
			lbReportPrams.setObject("print_list", table);
		}
	}

	/**
	 * 更新旧批次信息
	 */
	private void updateOldLb(DataRow lbReportPrams, DataRow upLbParams) {
		DataRow moLbwpInfo = lbReportPrams.getObject("mo_lb_wp_info", DataRow.class);
		DataRow wpInfo = lbReportPrams.getObject("wp_info", DataRow.class);
		DataRow lbInfoO = lbReportPrams.getObject("lb_info", DataRow.class);
		// Comparisons and old values below come from the row returned by selMoLbInfo, not from the
		// lb_info held in the parameters.
		DataRow lbInfo = selMoLbInfo(lbInfoO);

		//mes_mo_lb 更新数据
		DataRow lbParam = new DataRowImpl();
		// Only non-blank values are copied. cur_wvalue and lb_grp are copied whenever the key is
		// present, so passing null clears them.
		BsUtils.copyNotBlankValue(upLbParams, lbParam, new String[]{"lb_qty", "ng_judge_type", "wp_rs", "wu_code", "dev_code", "is_wp_cmp"});
		if (upLbParams.exists("cur_wvalue")) {
			lbParam.setObject("cur_wvalue", upLbParams.getObject("cur_wvalue"));
		}
		if (upLbParams.exists("lb_grp")) {
			lbParam.setObject("lb_grp", upLbParams.getObject("lb_grp"));
		}

		lbParam.setObject("lbwp_id", moLbwpInfo.getString("lbwp_id"));
		if (lbInfo.existsAndNotEmpty("isrp_tpwp") && "y".equals(lbInfo.getString("isrp_tpwp"))) {
			lbParam.setObject("mo_tpwp_id", wpInfo.getString("lb_tpwp_id"));
		} else {
			lbParam.setObject("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
		}
		// wu_info and dev_info, when present, override any wu_code or dev_code copied from
		// upLbParams.
		if (lbReportPrams.existsAndNotNull("wu_info")) {
			DataRow wuInfo = lbReportPrams.getObject("wu_info", DataRow.class);
			lbParam.setObject("wu_code", wuInfo.getString("wu_code"));
		}
		if (lbReportPrams.existsAndNotNull("dev_info")) {
			DataRow devInfo = lbReportPrams.getObject("dev_info", DataRow.class);
			lbParam.setObject("dev_code", devInfo.getString("dev_code"));
		}
		// 若 工位工序变化则 更新进站时间
		if (!lbInfo.getString("mo_tpwp_id").equals(lbParam.getString("mo_tpwp_id"))) {
			lbParam.setObject("lbwp_pbdate", masterDaoHelper.getServerDateTime());
		}
		lbParam.setObject("lbwp_pedate", masterDaoHelper.getServerDateTime());
		//报工类型为9时，进出站时间取工序信息中的时间
		if (lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") == 9) {
			lbParam.setDate("lbwp_pbdate", wpInfo.getDate("lbwp_pbdate"));
			lbParam.setDate("lbwp_pedate", wpInfo.getDate("lbwp_pedate"));
		}
		lbParam.setObject("next_mo_tpwp_id", null);
		BsUtils.setOldColumnCodeAndValueFromRow(lbParam, lbInfo, new String[]{"org_code", "mo_code", "lb_code", "lb_qty", "ng_judge_type", "wp_rs", "lbwp_id", "mo_tpwp_id", "wu_code", "dev_code", "lbwp_pbdate", "lbwp_pedate", "next_mo_tpwp_id", "cur_wvalue", "lb_grp", "is_wp_cmp"});
		masterDaoHelper.updateTable("mes_mo_lb", lbParam);
		// Keeps lbInfo's lb_qty in step with the quantity just written.
		if (lbParam.existsAndNotNull("lb_qty")) {
			lbInfo.setNumeric("lb_qty", lbParam.getNumeric("lb_qty"));
		}

		//mes_mo_lb_mas 更新数据
		DataRow lbMasParam = DataRowImpl.create();
		BsUtils.copyNotBlankValue(upLbParams, lbMasParam, new String[]{"scrap_type", "lb_stat", "isrp_tpwp", "rp_code", "wp_flow_stat", "wp_flow_qty", "wp_pass_qty"});
		if (wpInfo.existsAndNotNull("wp_kind") && wpInfo.getInt("wp_kind") == 2) {
			//若未输熔炼标识，则熔炼标识为设备号
			if (lbReportPrams.existsAndNotEmpty("heat_code")) {
				lbMasParam.setObject("heat_code", lbReportPrams.getString("heat_code"));
			} else if (lbReportPrams.existsAndNotEmpty("dev_code")) {
				lbMasParam.setObject("heat_code", lbReportPrams.getString("dev_code"));
			} else {
				lbMasParam.setObject("heat_code", null);
			}
			//熔炼批号
			if (lbReportPrams.existsAndNotEmpty("heat_lotno")) {
				lbMasParam.setObject("heat_lotno", lbReportPrams.getString("heat_lotno"));
			} else {
				lbMasParam.setObject("heat_lotno", null);
			}
		}
		BsUtils.setOldColumnCodeAndValueFromRow(lbMasParam, lbInfo, new String[]{"org_code", "mo_code", "lb_code", "scrap_type", "lb_stat", "isrp_tpwp", "rp_code", "wp_flow_stat", "wp_flow_qty", "wp_pass_qty", "heat_code", "heat_lotno"});
		masterDaoHelper.updateTable("mes_mo_lb_mas", lbMasParam);
	}

	/**
	 * 根据批次工序号,工位，获取 bs_mo_prog_wp 信息
	 */
	public DataRow getWpProg(DataRow moInfo, DataRow wpInfo, String wuCode) {
		DataRow bsMoProgWpDataRow = masLbScanCheckService.getWpProg(moInfo, wpInfo, wuCode);
		return bsMoProgWpDataRow;
	}

	/**
	 * Checks that the process quantity plus the open quantity of other lots plus this lot's
	 * remaining quantity does not exceed the process limit. Example: 100 + 30 + 20 = 150 against a
	 * limit of 120 throws mas.msg.0732.
	 */
	private void checkWpProgQty(DataRow moInfo, DataRow wpInfo, DataRow wpProg, DataRow lbInfo) {

		/**
		 * 查询工序在工工序中批次在（mo号、工序）工序在制批次批量
		 */
		BigDecimal usedQty = BigDecimal.ZERO;
		DataRow usedParam = new DataRowImpl();
		usedParam.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
		usedParam.setString("lb_code", lbInfo.getString("lb_code"));
		// Open quantity is lb_qty minus wp_pass_qty for lots with lb_stat 1 at the same process,
		// excluding this lot.
		String usedSql = "select sum(lb.lb_qty-m.wp_pass_qty) used_qty from mes_mo_lb lb \n"
				+ "join mes_mo_lb_mas m on lb.org_code =m.org_code and lb.lb_code =m.lb_code and lb.mo_code =m.mo_code \n"
				+ "join mes_mo_lbwp_sub s on s.lbwp_id =lb.lbwp_id \n"
				+ "where lb.mo_tpwp_id =:mo_tpwp_id and m.lb_stat =1 and lb.lb_code <>:lb_code\n";
		DataRow usedQtyRow = masterDaoHelper.selectOne(usedSql, usedParam);
		if (usedQtyRow != null && usedQtyRow.existsAndNotNull("used_qty")) {
			usedQty = usedQtyRow.getNumeric("used_qty");
		}
		/**
		 *获取工序总批量
		 */
		BigDecimal wpTqty = BigDecimal.ZERO;
		if (wpInfo.existsAndNotNull("wp_total_pqty")) {
			wpTqty = wpInfo.getNumeric("wp_total_pqty");
		}
		// A zero total is recomputed from non-cancelled bs_mo_prog_wp rows and cached in wpInfo,
		// so later calls with the same wpInfo skip the query.
		if (NumberUtils.equal(wpTqty, BigDecimal.ZERO)) {
			String wpTotalTqtySql = "select sum(wp_tqty) wp_tqty from bs_mo_prog_wp\n"
					+ " where mo_tpwp_id =:mo_tpwp_id and is_cancel ='n'\n";
			// wpInfo itself is the parameter row, so it must carry mo_tpwp_id.
			DataRow tQtyRow = masterDaoHelper.selectOne(wpTotalTqtySql, wpInfo);
			if (tQtyRow != null && tQtyRow.existsAndNotNull("wp_tqty")) {
				wpTqty = tQtyRow.getNumeric("wp_tqty");
			}
			wpInfo.setNumeric("wp_total_pqty", wpTqty);
		}
		BigDecimal wpQuantityLimit = BigDecimal.ZERO;
		if (wpInfo.existsAndNotNull("wp_quantity_limit")) {
			wpQuantityLimit = wpInfo.getNumeric("wp_quantity_limit");
		}
		/**
		 * 获取工序限制批量
		 */
		if (NumberUtils.equal(wpQuantityLimit, BigDecimal.ZERO)) {
			BigDecimal pQty = moInfo.getNumeric("p_qty");
			DataRow param = DataRowImpl.create();
			param.setString("org_code", moInfo.getString("org_code"));
			param.setString("phase_code", moInfo.getString("phase_code"));
			param.setNumeric("p_qty", pQty);
			wpQuantityLimit = masReportWorkPublicFunService.getMaxPqty(param);
			wpInfo.setNumeric("wp_quantity_limit", wpQuantityLimit);
		}

		BigDecimal qty = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbInfo.getNumeric("wp_pass_qty"));
		BigDecimal wpEptQty = NumberUtils.add(new BigDecimal[]{wpTqty, usedQty, qty});

		// A limit that is still zero or null turns the check off.
		if (wpEptQty != null && wpQuantityLimit != null && NumberUtils.greater(wpQuantityLimit, BigDecimal.ZERO) && NumberUtils.greater(wpEptQty, wpQuantityLimit)) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0732", new Object[]{wpInfo.getString("wp_code"), wpEptQty, wpQuantityLimit}));
		}

	}

	/**
	 * 开工时更新工单进度及工序进度的开始时间
	 */
	public void updateMoWpProgWhenStartWork(DataRow lbInfo, DataRow moInfo, DataRow wpInfo, String wuCode) {
		// Replacement processes do not update order or process progress.
		if ("y".equals(lbInfo.getString("isrp_tpwp"))) {
			return; //替代工序
		}
		Date curDate = masterDaoHelper.getServerDateTime();
		//更新工位工序 计划记录 实际投产日期 wp_tbdate
		//wpInfo 添加字段 is_first_wp is_last_wp
		searchWpFlag(lbInfo, wpInfo);
		String proSql = "select * from bs_mo_prog where org_code =:org_code and mo_code =:mo_code order by seq desc";
		//按 seq 倒序，取最后一条 bs_mo_prog 记录
		DataTable bsMoProgDbTable = masterDaoHelper.select(proSql, moInfo);
		DataRow proInfo = bsMoProgDbTable.get(0);
		if (null != proInfo) {
			// Start dates are set only while empty, so later start-ups never move the first
			// recorded date.
			if ("y".equals(wpInfo.getString("is_first_wp")) && proInfo.existsAndIsEmpty("fw_bdate")) {
				DataRow upParam = new DataRowImpl();
				upParam.setObject("fw_bdate", curDate);
				// The old_* values identify the row being updated.
				upParam.setObject("old_fw_bdate", proInfo.getObject("fw_bdate"));
				upParam.setObject("old_mo_code", proInfo.getObject("mo_code"));
				upParam.setObject("old_org_code", proInfo.getObject("org_code"));
				upParam.setObject("old_seq", proInfo.getObject("seq"));
				masterDaoHelper.updateTable("bs_mo_prog", upParam);
			}
			if ("y".equals(wpInfo.getString("is_last_wp")) && proInfo.existsAndIsEmpty("lw_bdate")) {
				DataRow upParam = new DataRowImpl();
				upParam.setObject("lw_bdate", curDate);
				upParam.setObject("old_lw_bdate", proInfo.getObject("lw_bdate"));
				upParam.setObject("old_mo_code", proInfo.getObject("mo_code"));
				upParam.setObject("old_org_code", proInfo.getObject("org_code"));
				upParam.setObject("old_seq", proInfo.getObject("seq"));
				masterDaoHelper.updateTable("bs_mo_prog", upParam);
			}
		}
		DataRow proWpInfo = getWpProg(moInfo, wpInfo, wuCode);
		if (null != proWpInfo && proWpInfo.existsAndIsEmpty("wp_tbdate")) {
			DataRow upParam = new DataRowImpl();
			upParam.setObject("wp_tbdate", curDate);
			upParam.setObject("old_wp_tbdate", proWpInfo.getObject("wp_tbdate"));
			upParam.setObject("old_mo_code", proWpInfo.getObject("mo_code"));
			upParam.setObject("old_org_code", proWpInfo.getObject("org_code"));
			upParam.setObject("old_mo_tpwp_id", proWpInfo.getObject("mo_tpwp_id"));
			upParam.setObject("old_seq", proWpInfo.getObject("seq"));
			masterDaoHelper.updateTable("bs_mo_prog_wp", upParam);
		}
	}

	/**
	 * 添加缺片数量
	 *
	 * @param params  org_code,lack_qty,mo_lb_wp_info
	 */
	private void addMasMoLbLack(DataRow params, DataRow wpInfo, DataRow lbInfo) {
		// The lack code is generated before any field is set, and a code is used on every call.
		DataRow lackParams = DataRowImpl.create();
		lackParams.setObject("org_code", params.getString("org_code"));
		DataRow codeParams = new DataRowImpl();
		codeParams.setString("org_code", params.getString("org_code"));
		codeParams.setString("dn_rule_code", "MAS_LB_LACK_CODE");
		String code = bsService.createCode(codeParams);
		lackParams.setObject("lb_lack_code", code);

		lackParams.setObject("lb_code", lbInfo.getString("lb_code"));
		lackParams.setObject("mo_code", lbInfo.getString("mo_code"));
		lackParams.setObject("wp_code", wpInfo.getString("wp_code"));
		if (lbInfo.existsAndNotEmpty("isrp_tpwp") && "y".equals(lbInfo.getString("isrp_tpwp"))) {
			lackParams.setObject("mo_tpwp_id", wpInfo.getString("lb_tpwp_id"));
		} else {
			lackParams.setObject("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
		}

		// The source quantity is the lot quantity before the shortfall. Example: lb_qty 48 with
		// lack_qty 2 gives src_lb_qty 50.
		lackParams.setObject("src_lb_qty", NumberUtils.add(lbInfo.getNumeric("lb_qty"), params.getNumeric("lack_qty")));
		lackParams.setObject("lack_qty", params.getNumeric("lack_qty"));
		//取该批次在其他工序上最近的一条工序记录
		String sql = "select mes_mo_lbwp_sub.mo_tpwp_id ,mes_mo_lbwp_sub.wp_code ,mes_mo_lbwp_sub.created_by  from mes_mo_lbwp_sub\n"
				+ "left join mes_mo_lb_mas on mes_mo_lbwp_sub.lb_code =mes_mo_lb_mas.lb_code \n" +
				"and mes_mo_lbwp_sub.mo_code =mes_mo_lb_mas.mo_code and mes_mo_lbwp_sub.org_code =mes_mo_lb_mas.org_code \n"
				+ "where mes_mo_lbwp_sub.mo_code =:mo_code and mes_mo_lbwp_sub.lb_code =:lb_code and mes_mo_lbwp_sub.org_code =:org_code and \n"
				+ "mes_mo_lbwp_sub.wp_code <>:wp_code \n"
				+ "and ((mes_mo_lb_mas.rp_code is null and mes_mo_lb_mas.rp_code is null)\n"
				+ "or (mes_mo_lb_mas.rp_code is not null and mes_mo_lb_mas.rp_code= mes_mo_lb_mas.rp_code))\n"
				+ "order by mes_mo_lbwp_sub.created_date desc\n";
		DataRow p = new DataRowImpl();
		p.setString("org_code", lbInfo.getString("org_code"));
		p.setString("mo_code", lbInfo.getString("mo_code"));
		p.setString("lb_code", lbInfo.getString("lb_code"));
		p.setString("wp_code", wpInfo.getString("wp_code"));
		// With descending created_date, selectOne returns the lot's most recent record at another
		// process.
		DataRow lbwpOneRow = masterDaoHelper.selectOne(sql, p);
		// With no such record, the lack is charged to the current process, the current process
		// code and the current user.
		lackParams.setObject("lack_mo_tpwp_id", lbwpOneRow != null ? lbwpOneRow.getString("mo_tpwp_id") : lackParams.getString("mo_tpwp_id"));
		lackParams.setObject("lack_wp_code", lbwpOneRow != null ? lbwpOneRow.getString("wp_code") : wpInfo.getString("wp_code"));
		lackParams.setObject("lack_user_code", lbwpOneRow != null ? lbwpOneRow.getString("created_by") : requestHelper.getUser().getUserCode());
		lackParams.setObject("lack_sure_stat", 1);
		if (params.existsAndNotNull("mo_lb_wp_info")) {
			DataRow moLbWpInfo = params.getObject("mo_lb_wp_info", DataRow.class);
			lackParams.setObject("ref_code", moLbWpInfo.getString("lbwp_id"));
		}
		lackParams.setObject("lack_source", 2);
		masterDaoHelper.insertTable("mas_mo_lb_lack", lackParams);
	}

}
