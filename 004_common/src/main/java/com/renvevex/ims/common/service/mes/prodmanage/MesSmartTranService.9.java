package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MesSmartTranService extends BaseService
{

	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private BsService bsService;
	@Autowired
	private MesLpnOfflineService mesLpnOfflineService;

/**
 * @desc   物料下线剩余数量控制
 *
 * @param params
 * @param row
 */
private void disMaterialTbResult(
	DataRow params,
    DataRow row)
{
	DataTable tbResult =
		(DataTable) row.getObject("tb_result", DataTable.class);

	DataTable aJson = new DataTable();
	final Map<String, Object> mainMap =
		new HashMap<>(tbResult.size());
	// Only rows with lpn_mp_stat 2 are taken offline and go through the limit check. All other
	// rows are left to the second pass.
	tbResult.forEach(b ->
	{

		// 2 tb中为已下线的
		if (2 != b.getInt("lpn_mp_stat")) {
			return;
		}

		// 物料从Lpn表下线
		DataRow lpnRow = new DataRowImpl();
		lpnRow.setObject("aorg_code", b.getObject("org_code"));
		lpnRow.setObject("alpn_id", b.getObject("lpn_id"));
		lpnRow.setObject("lpn_offline_all", "n");
		DataRow dataRow = DataRowImpl.create();
		// Lpn明细校验
		mesLpnOfflineService.checkLpnOffline(lpnRow, dataRow);
		mesLpnOfflineService.saveLpnOffline(lpnRow, dataRow);

		disMaterialTbResultLpn(b);

		// Only tf_m_stat 1 and 3 are subject to the issue-quantity limit.
		if (1 != b.getInt("tf_m_stat") && 3 != b.getInt("tf_m_stat")) {
			return;
		}

		String wpCode = b.getString("wp_code");
		String mainCode = b.getString("main_code");

		// aJson holds rows whose wp_code + main_code already passed the limit check, so a repeated
		// key skips the recalculation. It is only marked when mainMap already holds a failing
		// remainder for that key.
		if (aJson.size() > 0) {
			final List<DataRowImpl> rows = aJson.stream().filter(k -> (
				k.getString("wp_code") + k.getString("main_code"))
				.equals(wpCode + mainCode)).collect(Collectors.toList());
			if (rows.size() > 0) {
				if (mainMap.containsKey(mainCode + wpCode)) {
					b.setObject("is_check_qty", "y");
					b.setObject("check_cause", messageHelper.getAsFormat(
						"mes.msg.0278", mainMap.get(mainCode + wpCode)));
				}
				return;
			}
		}

		// 限制发料总数量功能
		DataTable tbMn = (DataTable) row.getObject("tb_mn", DataTable.class);
		List<DataRowImpl> tbMnTemp = tbMn.stream().filter(k -> (
			k.getString("main_code") +
			k.getString("wp_code"))
			.equals(mainCode + wpCode)).collect(Collectors.toList());
		if (tbMnTemp.isEmpty()) {
			return;
		}

		DataTable tbLd = (DataTable) row.getObject("tb_ld", DataTable.class);
		List<DataRowImpl> tbLdTemp = tbLd.stream().filter(
            k -> (k.getString("main_code") +
                k.getString("wp_code")).equals(mainCode + wpCode)).collect(Collectors.toList());
		if (tbLdTemp.isEmpty()) {
			return;
		}
		// 送线方式物料，不考虑超量限制。
		if ("y".equals(tbLdTemp.get(0).getString("is_online_check"))) {
			return;
		}

		if (row.notExistsOrIsEmpty("ds_wp_qty")) {
			return;
		}

		DataTable dsWpQty = (DataTable) row.getObject("ds_wp_qty", DataTable.class);
		List<DataRowImpl> dsWpQtyTemp = dsWpQty.stream().filter(
            k -> k.getString("wp_code").equals(wpCode)).collect(Collectors.toList());
		if (dsWpQtyTemp.isEmpty()) {
			return;
		}

		// mo_hd is loaded once and cached on row. saveMaterialMoTf and saveMaterialMoSwWu later
		// read it from row.
		if (row.notExistsOrIsEmpty("mo_hd")) {
			DataRow in = new DataRowImpl();
			in.setObject("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			in.setLong("check_type", 1L);
			final DataRow mo = checkHelper.checkData(in);
			row.setObject("mo_hd", mo);
		}
		DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);

		final int mesp0114 = bsPhasePrmService.getInt(moHd.getString("org_code"),
            moHd.getString("phase_code"), "mesp0114",
            true);

		BigDecimal tbQty = dsWpQtyTemp.get(0).getNumeric("t_qty");

		// 物料结余控制时减去边角料数量
		if (2 == mesp0114) {
			tbQty = NumberUtils.subtract(tbQty, dsWpQtyTemp.get(0).getNumeric("wp_scqty"));
		}

		// Standard use is t_qty × dosage ÷ dosages. For example, t_qty 100, dosage 2 and dosages 4
		// give 50; with ld_qty 40 the remainder is -10, so the row is flagged.
		BigDecimal aStdUsedQty = NumberUtils.divide(NumberUtils.multiply(tbQty,
            tbMnTemp.get(0).getNumeric("dosage")), tbMnTemp.get(0).getNumeric("dosages"));
		BigDecimal stdRemainQty = NumberUtils.subtract(tbLdTemp.get(0).getNumeric("ld_qty"),
            aStdUsedQty);
		// A non-negative remainder is recorded in aJson so later rows with the same key reuse this
		// result. A negative one flags this row.
		if (!NumberUtils.less(stdRemainQty, BigDecimal.ZERO)) {
			aJson.add(b);
			return;
		}
		b.setObject("is_check_qty", "y");
		b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0278", stdRemainQty));
		// Only the first negative remainder per main_code + wp_code is kept. That value is the one
		// quoted in every check_cause for the key.
		if (mainMap.containsKey(mainCode + wpCode)) {
			return;
		}
		mainMap.put(mainCode + wpCode, stdRemainQty);

	});

	// 同一个 main_code + wp_code 的行统一标记超限

	tbResult.forEach((b) -> {

        String mainCode = b.getString("main_code");
        String wpCode = b.getString("wp_code");

        final int tfmStat = b.getInt("tf_m_stat");

        if ((1 == tfmStat || 3 == tfmStat) && "n".equals(
                b.getString("is_check_qty")) &&
                mainMap.containsKey(mainCode + wpCode)) {
            b.setObject("is_check_qty", "y");
            b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0278",
                    mainMap.get(mainCode + wpCode)));
        }

        final BigDecimal remainQty = b.getNumeric("remain_qty");
        final String isCheckQty = b.getString("is_check_qty");

        // Rows with no remaining source-batch quantity and no over-limit flag move to tf_m_stat 5.
        if (NumberUtils.equal(BigDecimal.ZERO, remainQty) &&
                "n".equals(isCheckQty)) {
            b.setInt("tf_m_stat", 5);
        }


    });

}



private void disMaterialTbResultLpn(final DataRowImpl b)
{
	// 核对来源批次物料剩余数量
	DataRow in = new DataRowImpl();
	in.setObject("model_code", "bs_mn_lpn");
	in.setObject("mn_inc", b.getObject("mn_inc"));
	in.setLong("check_type", 1L);
	final DataRow dataRow = checkHelper.checkData(in);
	b.setObject("remain_qty", dataRow.getObject("remain_qty"));
}

/**
 * @desc 汇总近180天工单领料数量
 * @param params
 * @param row
 */
private void disMaterialTbLd(
	DataRow params,
    DataRow row)
{

	Date startTime = masterDaoHelper.getServerDateTime();
	// ld_qty uses used_qty for ld_stat 3 and ld_qty otherwise. Only rows without a tf_code and
	// dated within the last 180 days are summed.
	String sql = "select a.main_code,a.wp_code,sum(case when a.ld_stat = 3 then a.used_qty else a.ld_qty end) ld_qty,b.is_online_check\n"
               + "from mes_mo_mtrl_ld a "
               + " left join (select main_code,max(is_online_check) as is_online_check "
               + " from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code"
               + " and mn_out_date>=:date1  group by main_code) b on a.main_code=b.main_code \n"
               + "where a.org_code=:org_code and a.mo_code=:mo_code and a.tf_code is null "
               + "and a.ld_date>=:date1  ";

	DataRow temp = new DataRowImpl();
	temp.setObject("org_code", params.getObject("org_code"));
	temp.setObject("mo_code", params.getObject("mo_code"));

	if (params.existsAndNotEmpty("wu_code")) {
		sql += " and a.wu_code=:wu_code ";
		temp.setObject("wu_code", params.getObject("wu_code"));
	}

	sql += "group by a.main_code,a.wp_code,b.is_online_check";

	// The window is 180 days back from the database server time, not the application clock.
	Date date1 = DateTimeUtils.addDays(startTime, -180);
	temp.setObject("date1", date1);
	DataTable dts = masterDaoHelper.select(sql, temp);

	row.setObject("tb_ld", dts);

}



/**
 * @desc 查询主料在各工序的单位用量
 * @param params
 * @param row
 */
private void disMaterialTbMn(
	DataRow params,
    DataRow row)
{

	// Unit dosage is main dosage × location dosage ÷ prod_dosage, with each zero treated as 1. For
	// example, 2 × 0→1 ÷ 4 gives 0.5. dosages sums location dosage over all work steps of the
	// main_code.
	String sql = "select a.main_code,b.wp_code, case when a.dosage=0 \n" +
                 "then 1 else a.dosage end * case when b.dosage=0 then 1 else\n" +
                 "b.dosage end / case when b.prod_dosage=0 then 1 else b.prod_dosage end dosage,\n"
               + "  sum(case when b.dosage=0 then 1 else b.dosage end)\n"
               + "  over(partition by b.main_code) dosages \n"
               + "from (select main_code,max(dosage) dosage\n"
               + "from bs_mn_mtrl a where a.is_main='y' and a.org_code=:org_code "
               + "and a.mn_code=:mo_code \n"
               + "group by main_code) a \n"
               + "  inner join (select main_code,wp_code,max(dosage) dosage,\n"
               + "  max(prod_dosage) prod_dosage  from bs_mo_mtrlloc \n"
               + "  where org_code=:org_code and mo_code=:mo_code \n"
               + "   group by main_code,wp_code) b on a.main_code=b.main_code";

	DataRow temp = new DataRowImpl();
	temp.setObject("org_code", params.getObject("org_code"));
	temp.setObject("mo_code", params.getObject("mo_code"));
	DataTable dts = masterDaoHelper.select(sql, temp);

	row.setObject("tb_mn", dts);

}

/**
 * @desc 校验必填参数
 * @param params
 * org_code 组织机构
 * mo_code 工单
 * tf_mo_stat 工单转储类型
 * row 数据
 */
private void disMaterialParams(DataRow params)
{
	checkHelper.checkParams(params, new String[]
	{
		"org_code",
        "mo_code",
        "tf_mo_stat",
        "row"
	}, 3L);
}


/**
 * @desc   保存发料转储
 * @param params
 * org_code:组织机构Code
 * mo_code:工单Code
 * tf_mo_stat:工单转储类型
 * row:数据
 */
private void upMaterial(DataRow params)
{
	// 1' 参数检查
	disMaterialParams(params);
	DataRow row = (DataRow) params.getObject("row", DataRow.class);

	// 2'下线|LPN详细数据
	saveMaterialMmml(params, row);

	// 2'生成转储单单身
	saveMaterialTbResult(params, row);

	saveMaterialTbResultbmtm(params, row);

	//3 记录物料当前发料批次。
	saveMaterialBsMnLpn(params, row);

	// 3'排程工单状态调整
	saveMaterialMoSw(params, row);

	// 4'排程结束日期
	saveMaterialMoSched(params, row);

	// 4'更新转储单
	saveMaterialMoTf(params, row);

}

private void saveMaterialMoSw(
	DataRow params,
    DataRow row)
{

	// Only tf_mo_stat 2 adjusts schedule and progress records.
	if (params.getInt("tf_mo_stat") == 2) {
		// 工单状态为待料转储
		saveMaterialMoSwPl(params, row);
		saveMaterialMoSwWu(params, row);
	}
}


private void saveMaterialMoTf(
	DataRow params,
    DataRow row)
{

	// 资源计算方式为2且工单状态未变化时不更新转储单
	DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
	int calResType = moHd.getInt("cal_res_type");
	// With cal_res_type 2, the transfer record is updated only when mo_stat_change is set on row.
	if (2 == calResType && row.notExistsOrIsEmpty("mo_stat_change")) {
		return;
	}

	DataRow t = new DataRowImpl();
	t.setObject("model_code", "bs_mo_tf");
	t.setObject("org_code", params.getObject("org_code"));
	t.setObject("mo_code", params.getObject("mo_code"));
	t.setObject("tf_code", row.getObject("tf_code"));
	t.setLong("check_type", 1L);
	DataRow dataRow = checkHelper.checkData(t);

	// old_ keys carry the values just read back to locate the record. Plain keys carry the new
	// values.
	t.clear();
	t.setObject("old_org_code", dataRow.getObject("org_code"));
	t.setObject("old_mo_code", dataRow.getObject("mo_code"));
	t.setObject("old_tf_code", dataRow.getObject("tf_code"));
	t.setObject("old_tf_stat", dataRow.getObject("tf_stat"));
	t.setObject("tf_stat", 2);

	t.setObject("old_tf_user", dataRow.getObject("tf_user"));
	t.setObject("tf_user", requestHelper.getUser().getUserCode());

	t.setObject("tf_date", masterDaoHelper.getServerDateTime());
	t.setObject("old_mtool_tf_type", dataRow.getObject("mtool_tf_type"));
	t.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
	t.setObject("old_post_tf_type", dataRow.getObject("post_tf_type"));
	t.setObject("post_tf_type", params.getObject("post_tf_type"));
	masterDaoHelper.updateTable("bs_mo_tf", t);

}


/**
 * @desc 状态转为完工时，把排程结束日期更新为当前时间
 *
 * @param params
 * @param row
 */
private void saveMaterialMoSched(
	DataRow params,
    DataRow row)
{

	if (row.existsAndNotEmpty("stat_to_success_work") &&
        "y".equals(row.getString("stat_to_success_work"))) {

		DataRow moSchedHd = (DataRow) row.getObject("mo_sched_hd", DataRow.class);

		DataRow up = new DataRowImpl();
		up.setObject("old_org_code", moSchedHd.getObject("org_code"));
		up.setObject("old_mo_code", moSchedHd.getObject("mo_code"));
		up.setObject("old_pedate", moSchedHd.getObject("pedate"));
		up.setObject("pedate", masterDaoHelper.getServerDateTime());

		masterDaoHelper.updateTable("bs_mo_sched", up);

	}
}

private void saveMaterialMoSwWu(
	DataRow params,
    DataRow row)
{

	// 资源计算方式为1时不处理
	DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
	// With cal_res_type 1, no schedule, progress or balance records are touched.
	if (1 == moHd.getInt("cal_res_type")) {
		return;
	}

	// 设置工单Wu(备料)完成日期
	saveMaterialMoSwWuMo(params, row);
	// 新增工单进度记录
	saveMaterialMoSwWuProg(params, row);
	// 更新工单工序调整wp_pbdate、wp_pedate
	saveMaterialMoSwWuShced(params, row);
	// 设置排程工单平衡的状态，把状态更新为未平衡
	saveMaterialMoSwPlProgWpWu(params, row);

}

/**
 * @desc	重排工单工序的开工、完工日期
 * @param params
 * @param row
 */
private void saveMaterialMoSwWuShced(
	DataRow params,
    DataRow row)
{

	if (row.existsAndNotEmpty("stat_to_stop") &&
        "y".equals(row.getString("stat_to_stop"))) {

		// The latest end date over non-cancelled scheduled steps becomes the new start for every
		// step. If it is missing, the step is rejected with mes.msg.2219.
		String sql = "select max(wp_pedate) max_wp_pedate from bs_mo_sched_wp a \n"
                   + " left join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n"
                   + " where a.is_cancel ='n' and a.org_code=:org_code \n"
                   + " and a.mo_code=:mo_code ";

		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code", params.getObject("mo_code"));

		DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
		if (null == dataRow || dataRow.notExistsOrIsEmpty("max_wp_pedate")) {
			String msg = messageHelper.getAsFormat("mes.msg.2219", params.getString("mo_code"),
					messageHelper.getColumn("wp_pedate"));
			throw new BusinessException(msg);
		}

		Date maxWpPedate = dataRow.getDate("max_wp_pedate");

		// 工单工序
		final DataTable moSchedWpHds =
			(DataTable) row.getObject("mo_sched_wp_hds", DataTable.class);

		// The end-date query has already validated the order at this point, even if there are no
		// steps to reschedule.
		if (moSchedWpHds.isEmpty()) {
			return;
		}

		String sql1 = "select b.mo_tpwp_id,b.wu_code,sum(b.wp_tqty) t_qtys\n" +
                      "from bs_mo_prog_wp b where b.org_code=:org_code and b.mo_code=:mo_code\n"
					  + "group by b.mo_tpwp_id,b.wu_code";

		DataTable dsWpWuQtys = masterDaoHelper.select(sql1, temp);
		// Without progress rows the order cannot be rescheduled, so the step fails instead of
		// assuming zero output.
		if (dsWpWuQtys.isEmpty()) {
			String msg = messageHelper.getAsFormat("mes.msg.2219", params.getString("mo_code"),
					messageHelper.get("model_name_key.bs_mo_prog_wp"));
			throw new BusinessException(msg);
		}

		DataTable ups = new DataTable();
		moSchedWpHds.forEach(b -> {

			DataRowImpl up = new DataRowImpl();
			ups.add(up);

			up.setObject("old_org_code", params.getObject("org_code"));
			up.setObject("old_mo_code", params.getObject("mo_code"));
			up.setObject("old_seq", b.getObject("seq"));

			up.setObject("old_wp_pbdate", b.getObject("wp_pbdate"));
			up.setObject("wp_pbdate", maxWpPedate);

			BigDecimal pQty = b.getNumeric("p_qty");

			// The key is mo_tpwp_id plus wu_code, with an empty string when wu_code is absent.
			// dsWpWuQtys rows are keyed the same way.
			String tempV = b.getString("mo_tpwp_id") +
                           (b.existsAndNotEmpty("wu_code") ? b.getString("wu_code") : "");

			List<DataRowImpl> list =
				dsWpWuQtys.stream().filter(k -> tempV.equals(
					k.getString("mo_tpwp_id") + (k.existsAndNotEmpty(
                        "wu_code") ? k.getString("wu_code") : ""))).collect(
					Collectors.toList());

			// A step with no progress rows counts as having produced nothing.
			BigDecimal tempB = BigDecimal.ZERO;
			if (!list.isEmpty()) {
				tempB = list.get(0).getNumeric("t_qtys");
			}

			BigDecimal stdCy = b.getNumeric("std_cy");
			// A zero std_cy would divide by zero, so the step ends when it starts.
			if (NumberUtils.equal(stdCy, BigDecimal.ZERO)) {

				up.setObject("wp_pedate", maxWpPedate);

			} else {

				// 剩余数量按标准产能折算成小时，加到开工日期上
				BigDecimal wpPedateTemp =
						NumberUtils.add(
								NumberUtils.multiply(
										NumberUtils.divide(NumberUtils.subtract(pQty,
                                                tempB), stdCy), 3600000),
								maxWpPedate.getTime());

				Date wpPedate = new Date(wpPedateTemp.longValue());

				up.setObject("wp_pedate", wpPedate);
			}
			up.setObject("old_wp_pedate", b.getObject("wp_pedate"));
		});

		if (ups.isNotEmpty()) {
			masterDaoHelper.updateTable("bs_mo_sched_wp", ups.getRows());
		}

	}

}

/**
 * @desc 工单待料调整
 *
 * @param params
 * @param row
 */
private void saveMaterialMoSwWuProg(
	DataRow params,
    DataRow row)
{

	if (row.existsAndNotEmpty("stat_to_stop") &&
        "y".equals(row.getString("stat_to_stop"))) {

		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		String sql =
			"select seq,tb_user,tf_code,tb_date,pl_code,tf_date,tf_user from bs_mo_prog "
          + "where org_code =:org_code and mo_code =:mo_code ";
		DataTable bsMoProgs = masterDaoHelper.select(sql, in);
		DataRow moSchedHd = (DataRow) row.getObject("mo_sched_hd", DataRow.class);

		// seq is 0 for the first progress row, otherwise the highest existing seq plus one.
		long seq = 0;
		if (bsMoProgs.isNotEmpty()) {
				final List<DataRowImpl> datas =
                    bsMoProgs.stream()
                             .sorted(Comparator.comparing(j -> j.getLong("seq"),
                                 Comparator.reverseOrder()))
                             .collect(Collectors.toList());
			// 最大行号加一
				seq = datas.get(0).getLong("seq") + 1;
		}

		DataRow t = new DataRowImpl();
		t.setObject("aorg_code", params.getObject("org_code"));
		t.setObject("amo_code", params.getObject("mo_code"));
		t.setObject("aseq", seq);

		DataRow add = new DataRowImpl();
		add.setObject("org_code", params.getObject("org_code"));
		add.setObject("mo_code", params.getObject("mo_code"));

		add.setObject("seq", seq);

		add.setObject("pl_code", moSchedHd.getObject("pl_code"));
		add.setObject("std_cy", moSchedHd.getObject("std_cy"));

		// The new progress row starts with all quantities at zero.
		add.setObject("t_qty", BigDecimal.ZERO);
		add.setObject("top_t_qty", BigDecimal.ZERO);
		add.setObject("bot_t_qty", BigDecimal.ZERO);

		add.setObject("one_t_qty", BigDecimal.ZERO);
		add.setObject("two_t_qty", BigDecimal.ZERO);
		add.setObject("scrap_qty", BigDecimal.ZERO);

		add.setObject("ld_dpart", BigDecimal.ZERO);
		add.setObject("od_t_qty", BigDecimal.ZERO);
		add.setObject("od_top_t_qty", BigDecimal.ZERO);

		add.setObject("od_bot_t_qty", BigDecimal.ZERO);
		add.setObject("od_one_t_qty", BigDecimal.ZERO);
		add.setObject("od_two_t_qty", BigDecimal.ZERO);

		masterDaoHelper.insertTable("bs_mo_prog", add);

		// This runs after the insert, with the same org, order and seq as the new progress row.
		bsService.bsCrtMoPrewk(t);
	}

}
}
