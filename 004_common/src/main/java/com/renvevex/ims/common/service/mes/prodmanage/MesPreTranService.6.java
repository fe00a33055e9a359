package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MesPreTranService extends BaseService {

	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	private void ngMergeMoTfCkBsMo(DataRow params, DataRow row) {
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("forg"));
		in.setObject("mo_code", params.getObject("fm"));
		in.setLong("check_type", 1l);
		DataRow dataRow = checkHelper.checkData(in);
		// Only an order explicitly marked 'n' is rejected; any other value passes.
		if ("n".equals(dataRow.getString("is_prochk"))) {
			String msg = messageHelper.getAsFormat("mes.msg.0220",
					new Object[] { messageHelper.getColumn("mo_code"), params.getString("fm") });
			throw new BusinessException(msg);
		}

		in.clear();
		in.setObject("model_code", "bs_phase");
		in.setObject("org_code", params.getObject("forg"));
		in.setObject("phase_code", dataRow.getObject("phase_code"));
		in.setLong("check_type", 9l);
		DataRow phaseRow = checkHelper.checkData(in);
		// Only phase type 1 is accepted. The message shows the actual type's display name.
		if (1 != phaseRow.getInt("phase_type")) {
			String value = columnMapHelper.getColumnValueName("phase_type", phaseRow.getInt("phase_type"));
			String msg = messageHelper.getAsFormat("mes.msg.0221",
					new Object[] { params.getString("fm"), dataRow.getString("phase_code"), value });
			throw new BusinessException(msg);
		}

		row.setObject("bs_mo_fm_hd", dataRow);
		row.setObject("bs_phase_fm_hd", phaseRow);
		// The target order is optional and is looked up only when supplied.
		if (params.existsAndNotEmpty("tm")) {
			in.clear();
			in.setObject("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("forg"));
			in.setObject("mo_code", params.getObject("tm"));
			in.setLong("check_type", 1l);
			DataRow dataRow2 = checkHelper.checkData(in);
			row.setObject("bs_mo_tm_hd", dataRow2);
		}

		int mesp0121 = bsPhasePrmService.getInt(params.getString("forg"), dataRow.getString("phase_code"), "mesp0121",
				true);
		row.setObject("mesp_0121", mesp0121);
	}

	private void ngMergeMoTfParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "forg", "fm", "tfy" }, 3l);
	}

	private void analystReForDsNewMo(DataRow params, DataRow row) {
		DataTable dts = (DataTable) row.getObject("ds_new_mo", DataTable.class);
		// Each new order is scored in turn on the same shared row, so these steps must keep this
		// order. One-loc feeds the material and wp sets, those feed the counts, the counts feed
		// the rates, and prm_data must be loaded before the status checks. The row is expected to
		// already hold ds_new_mo_loc, ds_old_mtrl, old_num, ds_old_wp_mtrl and old_wp_num.
		dts.forEach(b -> {
			row.setObject("new_mo_code", b.getObject("mo_code"));
			analystReForDsNewOneLoc(row);
			analystReForDsNewMtrl(row);
			analystReForNewNum(row);
			analystReForMtrlRate(row);
			analystReForDsNewWpMtrl(row);
			analystReForNewWpNum(row);
			analystReForMtrlWpRate(row);
			getLocalPrmData(row);
			analystReForIsTfMoStat(params, row);
			// The status checks raise "end" when the order misses both thresholds. The flag is
			// removed before returning so the next order starts clean, and the return only skips
			// this order, not the loop.
			if (row.exists("end")) {
				row.remove("end");
				return;
			}
			analystReForNotTfMoStat(params, row);
			if (row.exists("end")) {
				row.remove("end");
				return;
			}
			analystReForDsTjMo(row, b);
		});
		// ds_tj_mo is created only when at least one order passes, so its absence means every
		// candidate was filtered out.
		if (row.notExists("ds_tj_mo")) {
			throw new BusinessException(messageHelper.get("common.not.data.operator"));
		}
		DataTable dsTjMo = (DataTable) row.getObject("ds_tj_mo", DataTable.class);
		// 按照mes_tj_rate 降序
		List<DataRowImpl> datas = (List) dsTjMo.stream()
				.sorted(Comparator.comparing(j -> j.getNumeric("mes_tj_rate"), Comparator.reverseOrder()))
				.collect(Collectors.toList());
		// Sorting gives the orders with the highest combined score first in the result placed on
		// params.
		DataTable temps = new DataTable();
		temps.addRows(datas);
		params.setObject("ds_tj_mo", temps);
	}

	private void getLocalPrmData(DataRow row) {
		String sql = "select global_id,local_prm_value  from bs_local_prm where user_code =:user_code and local_prm_code =:local_prm_code ";
		DataRow in = new DataRowImpl();
		in.setObject("user_code", requestHelper.getUser().getUserCode());
		in.setObject("local_prm_code", requestHelper.getMenuCode());
		DataRow dataRow = masterDaoHelper.selectOne(sql, in);

		// Without a saved setting for this user and menu, the defaults apply. A material rate of
		// 60 and a wp rate of 40 are the thresholds, each weighted 0.5 in the score.
		if (null == dataRow) {
			DataRow temp = new DataRowImpl();
			temp.setObject("comp_mtrl_rate", 60);
			temp.setObject("comp_mtrl_seq", 0.5);
			temp.setObject("comp_mtrl_wp_rate", 40);
			temp.setObject("comp_mtrl_wp_seq", 0.5);

			temp.setObject("stop_mtrl_rate", 60);
			temp.setObject("stop_mtrl_seq", 0.5);
			temp.setObject("stop_mtrl_wp_rate", 40);
			temp.setObject("stop_mtrl_wp_seq", 0.5);
			row.setObject("prm_data", temp);
		} else {
			DataRowImpl temp = CoreUtils.jsonToObject(dataRow.getString("local_prm_value"), DataRowImpl.class);
			row.setObject("prm_data", temp);
		}
	}

	private void analystReForDsTjMo(DataRow row, DataRowImpl b) {
		DataTable dsTjMo = null;
		if (row.exists("ds_tj_mo")) {
			dsTjMo = (DataTable) row.getObject("ds_tj_mo", DataTable.class);
		} else {
			dsTjMo = new DataTable();
		}
		row.setObject("ds_tj_mo", dsTjMo);

		// b is the same row object held in ds_new_mo, so the scores below are written onto that
		// row as well. They are copied from the current order's values on the shared row.
		dsTjMo.add(b);
		b.setObject("mes_mtrl_rate", row.getObject("mes_mtrl_rate"));
		b.setObject("mes_mtrl_wp_rate", row.getObject("mes_mtrl_wp_rate"));
		b.setObject("mes_tj_rate", row.getObject("mes_tj_rate"));
		b.setObject("mes_tj_mtrl_tf_type", row.getObject("mes_tj_mtrl_tf_type"));
		// mtrl_tf_type gets the same value as mes_tj_mtrl_tf_type.
		b.setObject("mtrl_tf_type", row.getObject("mes_tj_mtrl_tf_type"));
	}

	private void analystReForNotTfMoStat(DataRow params, DataRow row) {
		// 未开工要满足
		if (params.getInt("tf_mo_stat") == 2) {
			DataRowImpl prmData = (DataRowImpl) row.getObject("prm_data", DataRowImpl.class);
			BigDecimal mtrlSin = prmData.getNumeric("stop_mtrl_rate");
			BigDecimal mtrlWpSin = prmData.getNumeric("stop_mtrl_wp_rate");
			BigDecimal mtrlRate = (BigDecimal) row.getObject("mes_mtrl_rate", BigDecimal.class);
			BigDecimal mtrlWpRate = (BigDecimal) row.getObject("mes_mtrl_wp_rate", BigDecimal.class);
			// The order is dropped only when both rates are below their thresholds; meeting either
			// one is enough.
			if (!NumberUtils.greaterEqual(mtrlRate, mtrlSin) && !NumberUtils.greaterEqual(mtrlWpRate, mtrlWpSin)) {
				row.setObject("end", "y");
				return;
			}
			BigDecimal stopMtrlSeq = prmData.getNumeric("stop_mtrl_seq");
			BigDecimal stopMtrlPosSeq = prmData.getNumeric("stop_mtrl_wp_seq");
			// Score = material rate × weight + wp rate × weight. With rates 80 and 30 and both
			// weights 0.5, the score is 40 + 15 = 55.
			BigDecimal tjRate = NumberUtils.add(NumberUtils.multiply(mtrlRate, stopMtrlSeq),
					NumberUtils.multiply(mtrlWpRate, stopMtrlPosSeq));
			// A positive score gives type 3, otherwise 4. The completed branch below uses 2 and 1
			// the same way.
			if (NumberUtils.greater(tjRate, BigDecimal.ZERO)) {
				row.setInt("mes_tj_mtrl_tf_type", 3);
			} else {
				row.setInt("mes_tj_mtrl_tf_type", 4);
			}
			row.setObject("mes_tj_rate", tjRate);
		}
	}

	private void analystReForIsTfMoStat(DataRow params, DataRow row) {
		// 已完工要满足
		if (params.getInt("tf_mo_stat") == 1) {
			DataRowImpl prmData = (DataRowImpl) row.getObject("prm_data", DataRowImpl.class);
			BigDecimal mtrlSin = prmData.getNumeric("comp_mtrl_rate");
			BigDecimal mtrlWpSin = prmData.getNumeric("comp_mtrl_wp_rate");
			BigDecimal mtrlRate = (BigDecimal) row.getObject("mes_mtrl_rate", BigDecimal.class);
			BigDecimal mtrlWpRate = (BigDecimal) row.getObject("mes_mtrl_wp_rate", BigDecimal.class);
			if (!NumberUtils.greaterEqual(mtrlRate, mtrlSin) && !NumberUtils.greaterEqual(mtrlWpRate, mtrlWpSin)) {
				row.setObject("end", "y");
			} else {
				BigDecimal compMtrlSeq = prmData.getNumeric("comp_mtrl_seq");
				BigDecimal compMtrlPosSeq = prmData.getNumeric("comp_mtrl_wp_seq");
				BigDecimal tjRate = NumberUtils.add(NumberUtils.multiply(mtrlRate, compMtrlSeq),
						NumberUtils.multiply(mtrlWpRate, compMtrlPosSeq));
				if (NumberUtils.greater(tjRate, BigDecimal.ZERO)) {
					row.setInt("mes_tj_mtrl_tf_type", 2);
				} else {
					row.setInt("mes_tj_mtrl_tf_type", 1);
				}
				row.setObject("mes_tj_rate", tjRate);
			}
		}
	}

	private void analystReForMtrlWpRate(DataRow row) {
		long newNum = row.getLong("new_wp_num");
		long oldNum = row.getLong("old_wp_num");
		BigDecimal n1 = BigDecimal.valueOf(newNum);
		BigDecimal n2 = BigDecimal.valueOf(oldNum);
		// This is a percentage of the old distinct material/wp/sku keys that also occur on the new
		// order. For example, 3 shared keys out of 4 old ones gives 75.
		BigDecimal divide = NumberUtils.multiply(NumberUtils.divide(n1, n2), 100);
		row.setObject("mes_mtrl_wp_rate", divide);
	}

	private void analystReForNewWpNum(DataRow row) {
		DataTable dsOldWpMtrl = (DataTable) row.getObject("ds_old_wp_mtrl", DataTable.class);
		DataTable dsNewWpMtrl = (DataTable) row.getObject("ds_new_wp_mtrl", DataTable.class);
		Map<String, Object> countOldMtrl = new HashMap<>(16);
		Map<String, Object> count = new HashMap<>(16);
		dsOldWpMtrl.forEach(j -> {
			String mtrlCode = j.getString("mtrl_code");
			String skuCode = j.getString("sku_code");
			String wpCode = j.getString("wp_code");
			// A row is skipped only when all three codes are blank. The key is the plain
			// concatenation of material, wp and sku codes.
			if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(wpCode)) {
				return;
			}
			countOldMtrl.put(mtrlCode + wpCode + skuCode, j);
		});

		dsNewWpMtrl.forEach(k -> {
			String mtrlCode = k.getString("mtrl_code");
			String skuCode = k.getString("sku_code");
			String wpCode = k.getString("wp_code");
			if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(wpCode)) {
				return;
			}
			String key = mtrlCode + wpCode + skuCode;
			if (countOldMtrl.containsKey(key)) {
				count.put(key, countOldMtrl.get(key));
			}
		});
		// This counts distinct shared keys, not rows. Several new rows with one key still count
		// once.
		row.setInt("new_wp_num", count.size());
	}

	private void analystReForDsNewWpMtrl(DataRow row) {
		DataTable dts = (DataTable) row.getObject("ds_new_one_loc", DataTable.class);
		Map<String, Object> count = new HashMap<>(16);
		DataTable dsNewWpMtrl = new DataTable();
		row.setObject("ds_new_wp_mtrl", dsNewWpMtrl);
		// The map keeps only the last row for each key. The resulting table follows HashMap
		// iteration order, not input order.
		dts.forEach(j -> {
			String mtrlCode = j.getString("mtrl_code");
			String skuCode = j.getString("sku_code");
			String wpCode = j.getString("wp_code");
			if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(wpCode)) {
				return;
			}
			count.put(mtrlCode + wpCode + skuCode, j);
		});

		Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
		while (iterator.hasNext()) {
			dsNewWpMtrl.add((DataRowImpl) iterator.next().getValue());
		}
	}

	private void analystReForMtrlRate(DataRow row) {
		long newNum = row.getLong("new_num");
		long oldNum = row.getLong("old_num");
		BigDecimal n1 = BigDecimal.valueOf(newNum);
		BigDecimal n2 = BigDecimal.valueOf(oldNum);
		// For example, old keys {A, B, C} and new keys {B, C, D} give new_num 2 and old_num 3, so
		// the rate is 2/3 × 100.
		BigDecimal divide = NumberUtils.multiply(NumberUtils.divide(n1, n2), 100);
		row.setObject("mes_mtrl_rate", divide);
	}

	private void analystReForNewNum(DataRow row) {
		DataTable dsOldMtrl = (DataTable) row.getObject("ds_old_mtrl", DataTable.class);
		DataTable dsNewMtrl = (DataTable) row.getObject("ds_new_mtrl", DataTable.class);
		Map<String, Object> countOldMtrl = new HashMap<>(16);
		Map<String, Object> count = new HashMap<>(16);
		dsOldMtrl.forEach(j -> {
			String mtrlCode = j.getString("mtrl_code");
			String skuCode = j.getString("sku_code");
			// Unlike the wp variants, the key here ignores wp_code and is built from material and
			// sku only.
			if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
				return;
			}
			countOldMtrl.put(mtrlCode + skuCode, j);
		});

		dsNewMtrl.forEach(k -> {
			String mtrlCode = k.getString("mtrl_code");
			String skuCode = k.getString("sku_code");
			if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
				return;
			}
			String key = mtrlCode + skuCode;
			if (countOldMtrl.containsKey(key)) {
				count.put(key, countOldMtrl.get(key));
			}
		});
		row.setInt("new_num", count.size());
	}

	private void analystReForDsNewMtrl(DataRow row) {
		DataTable dts = (DataTable) row.getObject("ds_new_one_loc", DataTable.class);
		Map<String, Object> count = new HashMap<>(16);
		DataTable dsNewMtrl = new DataTable();
		row.setObject("ds_new_mtrl", dsNewMtrl);
		dts.forEach(j -> {
			String mtrlCode = j.getString("mtrl_code");
			String skuCode = j.getString("sku_code");
			if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
				return;
			}
			count.put(mtrlCode + skuCode, j);
		});

		Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
		while (iterator.hasNext()) {
			dsNewMtrl.add((DataRowImpl) iterator.next().getValue());
		}
	}

	private void analystReForDsNewOneLoc(DataRow row) {
		DataTable dts = (DataTable) row.getObject("ds_new_mo_loc", DataTable.class);
		String newMoCode = row.getString("new_mo_code");
		DataTable dsNewOneLoc = new DataTable();
		row.setObject("ds_new_one_loc", dsNewOneLoc);
		dts.forEach(j -> {
			String moCode = j.getString("mo_code");
			// Only rows whose mo_code matches the order being scored are kept. A row with a null
			// mo_code never matches.
			if (newMoCode.equals(moCode)) {
				dsNewOneLoc.add(j);
			}
		});
	}

	private void analystReDsOldWpMtrl(DataRow row) {
		DataTable dts = (DataTable) row.getObject("ds_old_mo_loc", DataTable.class);
		Map<String, Object> count = new HashMap<>(16);
		DataTable dsOldWpMtrl = new DataTable();
		row.setObject("ds_old_wp_mtrl", dsOldWpMtrl);
		dts.forEach(b -> {
			String mtrlCode = b.getString("mtrl_code");
			String skuCode = b.getString("sku_code");
			String wpCode = b.getString("wp_code");
			if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(wpCode)) {
				return;
			}
			count.put(mtrlCode + wpCode + skuCode, b);
		});

		Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
		while (iterator.hasNext()) {
			dsOldWpMtrl.add((DataRowImpl) iterator.next().getValue());
		}
		// old_wp_num is the divisor for mes_mtrl_wp_rate, so it counts the same deduplicated keys
		// that are stored in ds_old_wp_mtrl.
		row.setInt("old_wp_num", count.size());
	}

	private void analystReDsOldMtrl(DataRow row) {
		DataTable dts = (DataTable) row.getObject("ds_old_mo_loc", DataTable.class);
		Map<String, Object> count = new HashMap<>(16);
		DataTable dsOldMtrl = new DataTable();
		row.setObject("ds_old_mtrl", dsOldMtrl);
		dts.forEach(b -> {
			String mtrlCode = b.getString("mtrl_code");
			String skuCode = b.getString("sku_code");
			if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
				return;
			}
			count.put(mtrlCode + skuCode, b);
		});

		Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
		while (iterator.hasNext()) {
			dsOldMtrl.add((DataRowImpl) iterator.next().getValue());
		}
		row.setInt("old_num", count.size());
	}

	private void analystReDsNewMoLoc(DataRow params, DataRow row) {
		DataRow bsMoHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		// 取出父功能参数里面 工序，设备工序
		setPtOrPlList(params);
		List<String> ptList = (List<String>) params.getObject("pt_list", List.class);
		List<String> plList = (List<String>) params.getObject("pl_list", List.class);
		DataRow in = new DataRowImpl();
		in.setObject("org_code", bsMoHd.getObject("org_code"));
		in.setObject("mo_code", bsMoHd.getObject("mo_code"));
		in.setObject("phase_code", bsMoHd.getObject("phase_code"));
		// Candidate orders must have been created within the last 180 days of server time.
		in.setObject("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		in.setObject("start", params.getObject("init_pbdate"));
		in.setObject("end", params.getObject("init_pedate"));
		in.setObject("is_prochk", "y");
		in.setObject("is_cancel", "n");

		// The candidates are in-production orders of the same phase and org, excluding the current
		// order itself, with a schedule start inside the requested window.
		String sql = "with tmp_newmo as (\n" + "select a.mo_code,a.org_code  \n"
				+ "from bs_mo a\n  inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n"
				+ "left join bs_mtrl e on a.prod_code=e.mtrl_code and a.org_code=e.org_code \n"
				+ "where a.mo_type in (0,3) \n  and a.mo_stat in (1,2,5)\n  and a.phase_code=:phase_code  \n  and a.is_prochk=:is_prochk  \n"
				+ "  and a.include_pos=1  " + " and a.is_cancel=:is_cancel  \n" + "  and a.mo_code<>:mo_code \n"
				+ "  and a.org_code=:org_code \n" + "  and b.pbdate between :start and :end\n"
				+ "  and a.created_date >:created_date  ";

		// Each filter is appended only when its list has entries, since an empty IN list is not
		// valid SQL.
		if (!ptList.isEmpty()) {
			sql += " and a.pt_code in (:pt_list) ";
			in.setObject("pt_list", ptList);
		}

		// 设备工序
		if (!plList.isEmpty()) {
			sql += " and b.pl_code in (:pl_list) ";
			in.setObject("pl_list", plList);
		}

		// 子件合并
		if (bsMoHd.existsAndNotEmpty("mo_grp")) {
			sql += " and a.mo_grp = :mo_grp";
			in.setObject("mo_grp", bsMoHd.getObject("mo_grp"));
		} else {
			sql += " and a.mo_grp is null";
		}

		// 客户合并
		if (params.existsAndNotEmpty("cust_code")) {
			sql += " and a.cust_code = :cust_code";
			in.setObject("cust_code", params.getObject("cust_code"));
		}

		// sku_code is kept only for materials flagged to use SKUs, so for other materials it plays
		// no part in the keys built later.
		sql += " )" + "select distinct a.mo_code,a.mtrl_code,a.wp_code,a.dev_code,a.pos_code,\n"
				+ "   case when b.is_use_sku='y' then a.sku_code else null end sku_code\n"
				+ "from bs_mo_mtrlloc a \n"
				+ "   inner join bs_mtrl b on a.mtrl_code=b.mtrl_code and a.org_code=b.org_code\n"
				+ "where a.org_code=:org_code \n"
				+ "and b.mtrl_spcl in (1,4,5) ";

		// This exists clause is left open so the optional tn_qty condition can join it. The
		// parenthesis at the append below closes it.
		String temp = " and exists(select 1 from tmp_newmo y where a.org_code=y.org_code and a.mo_code=y.mo_code) and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code";

		// 组装下舍剩数量
		int bsp0001 = bsPhasePrmService.getInt(params.getString("org_code"), bsMoHd.getString("phase_code"), "bsp0001",
				true);
		// When the phase parameter is 0, only materials with a positive tn_qty count.
		if (0 == bsp0001) {
			temp += " and x.tn_qty>0 ";
		}

		temp = temp + " ) ";
		sql += temp;
		DataTable dts = masterDaoHelper.select(sql, in);

		// No candidate material rows means there is nothing to compare, so the operation stops
		// here.
		if (dts.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("common.not.data.operator"));
		}
		row.setObject("ds_new_mo_loc", dts);
	}

}
