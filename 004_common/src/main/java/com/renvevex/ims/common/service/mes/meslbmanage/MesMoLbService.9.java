package com.renvevex.ims.common.service.mes.meslbmanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MesMoLbService extends BaseService {
	@Autowired
	private BsService bsService;

	private String getPrintAccDataSql() {
		String sql = "select mes_mo_lb_acclb.global_id,bmt.wp_code as mes_aux_wp_code,bs_wp.wp_name as aux_wp_name,mes_mo_lb_acclb.acclb_code,\n"
				+ "stdacc.sub_lbtype_code  as lbtype_code,bs_lbtype.lbtype_name,mes_mo_lb_acclb.is_use,mes_mo_lb_acclb.is_print,\n"
				+ "mes_mo_lb_acclb.print_user,mes_mo_lb_acclb.print_date,mes_mo_lb_acclb.print_times,mes_mo_lb_acclb.remark,\n"
				+ "mes_mo_lb_acclb.created_by,mes_mo_lb_acclb.created_date,mes_mo_lb_acclb.updated_by,mes_mo_lb_acclb.updated_date\n"
				+ "from mes_mo_lb_acclb \n"
				+ "left join bs_mo_tpwp bmt on bmt.org_code = mes_mo_lb_acclb.org_code and bmt.mo_code = mes_mo_lb_acclb.mo_code and bmt.mo_tpwp_id = mes_mo_lb_acclb.mo_tpwp_id \n"
				+ "left join bs_wp on bs_wp.org_code = mes_mo_lb_acclb.org_code and bs_wp.wp_code = bmt.wp_code \n"
				+ "left join bs_mo_lb_stdacc stdacc on stdacc.org_code = mes_mo_lb_acclb.org_code and stdacc.bs_mo_lb_stdacc_id = mes_mo_lb_acclb.bs_mo_lb_stdacc_id \n"
				+ "left join bs_lbtype on bs_lbtype.org_code = mes_mo_lb_acclb.org_code and bs_lbtype.lbtype_code = stdacc.sub_lbtype_code  \n"
				+ "where mes_mo_lb_acclb.org_code = :org_code and mes_mo_lb_acclb.mo_code = :mo_code \n"
				+ " and mes_mo_lb_acclb.global_id in (:global_list) ";
		return sql;
	}

	private String getPrintTrDataSql() {
		String sql = "select case \n" + "when mes_mo_lb.init_lb_qty < bs_mo_tpwp.lb_stdqty then\n" + "'y'\n"
				+ "else \n" + "'n'\n" + "end mes_is_tailbox,mes_mo_lb.global_id,mes_mo_lb.lb_code,mes_mo_lb.lb_qty,mes_mo_lb.init_lb_qty,"
				+ "mes_mo_lb.lbtype_code,bs_lbtype.lbtype_name,mes_mo_lb.is_print,mes_mo_lb.print_user,mes_mo_lb.print_date,mes_mo_lb.print_times,\n"
				+ "mes_mo_lb.remark,mes_mo_lb.created_by,mes_mo_lb.created_date,mes_mo_lb.updated_by,mes_mo_lb.updated_date,\n"
				+ "bs_mo_tpwp.wp_code as mes_tr_wp_code,bs_wp.wp_name as tr_wp_name,\n"
				+ "ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name\n" + "from mes_mo_lb   \n"
				+ "left join ims_org on mes_mo_lb.org_code = ims_org.org_code\n"
				+ "left join bs_mo_tpwp on bs_mo_tpwp.org_code = mes_mo_lb.org_code and bs_mo_tpwp.mo_code = mes_mo_lb.mo_code \n"
				+ "and bs_mo_tpwp.mo_tpwp_id = mes_mo_lb.mo_tpwp_id \n"
				+ "left join vi_created_name on mes_mo_lb.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on mes_mo_lb.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_lbtype on bs_lbtype.org_code = mes_mo_lb.org_code and bs_lbtype.lbtype_code = mes_mo_lb.lbtype_code \n"
				+ "left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n"
				+ "where mes_mo_lb.lbtype_code <> (select init_lbtype_code  from bs_mo where org_code =:org_code and mo_code =:mo_code)  \n"
				+ "and mes_mo_lb.org_code=:org_code and mes_mo_lb.mo_code=:mo_code \n"
				+ " and mes_mo_lb.global_id in (:global_list) ";
		return sql;
	}

	private String getPrintInitDataSql() {
		String sql = "select case \n"
				+ "when mes_mo_lb.init_lb_qty < bs_mo_tpwp.lb_stdqty  then\n"
				+ "'y'\n" + "else \n" + "'n'\n" + "end mes_is_tailbox,"
				+ "mes_mo_lb.global_id,mes_mo_lb.lb_code,mes_mo_lb.lb_qty,mes_mo_lb.init_lb_qty,mes_mo_lb.lbtype_code,"
				+ "bs_lbtype.lbtype_name,mes_mo_lb.is_print,mes_mo_lb.print_user,mes_mo_lb.print_date,mes_mo_lb.print_times,\n"
				+ "mes_mo_lb.remark,mes_mo_lb.created_by,mes_mo_lb.created_date,mes_mo_lb.updated_by,mes_mo_lb.updated_date,\n"
				+ "ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name,mes_mo_lb.lb_grp \n"
				+ "from mes_mo_lb   \n" + "left join ims_org on mes_mo_lb.org_code = ims_org.org_code\n"
				+ "left join bs_mo_tpwp on bs_mo_tpwp.org_code = mes_mo_lb.org_code and bs_mo_tpwp.mo_code = mes_mo_lb.mo_code \n"
				+ "and bs_mo_tpwp.mo_tpwp_id  = mes_mo_lb.mo_tpwp_id \n"
				+ "left join vi_created_name on mes_mo_lb.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on mes_mo_lb.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_lbtype on bs_lbtype.org_code = mes_mo_lb.org_code and bs_lbtype.lbtype_code = mes_mo_lb.lbtype_code \n"
				+ "where bs_mo_tpwp.new_lbtype_code is null \n"
				+ "and mes_mo_lb.org_code=:org_code and mes_mo_lb.mo_code=:mo_code \n"
				+ " and mes_mo_lb.global_id in (:global_list) ";
		return sql;
	}

	private void checkGetPrintLabelCode(DataRow params) {
		String labelTempCode = "";
		if (1 == params.getInt("diy_type")) {
			labelTempCode = this.getInitLabelCode(params);
		} else if (2 == params.getInt("diy_type")) {
			labelTempCode = this.getTrLabelCode(params);
		} else if (3 == params.getInt("diy_type")) {
			labelTempCode = this.getAuxLabelCode(params);
		}
		if (StringUtils.isEmpty(labelTempCode)) {
			DataTable srcDts = params.getObject("select_data", DataTable.class);
			if (3 == params.getInt("diy_type")) {
				throw new BusinessException(
						messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getString("acclb_code")));
			} else {
				throw new BusinessException(
						messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getString("lb_code")));
			}
		}
		params.setObject("label_temp_code", labelTempCode);
	}

	private String getAuxLabelCode(DataRow params) {
		String sql = "select label_temp_code from bs_mo_lb_stdacc where org_code =:org_code and mo_code =:mo_code \n"
				+ "and label_temp_code is not null";
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] { "org_code", "mo_code" });
		DataTable dts = masterDaoHelper.select(sql, temp);
		if (dts.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0986"));
		}
		return dts.get(0).getString("label_temp_code");
	}

	private String getTrLabelCode(DataRow params) {
		DataTable srcDts = params.getObject("select_data", DataTable.class);
		String sql = "select new_lbtype_code,label_temp_code from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and lbcre_type = 1 ";
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] { "org_code", "mo_code" });
		DataTable dts = masterDaoHelper.select(sql, temp);
		if (dts.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0987"));
		}
		DataRow in = new DataRowImpl();
		in.setString("model_code", "mes_mo_lb");
		in.addAll(params, new String[] { "org_code", "mo_code" });
		in.setObject("lb_code", srcDts.get(0).getObject("lb_code"));
		in.setLong("check_type", 1L);
		DataRow dataRow = checkHelper.checkData(in);
		if (dataRow.notExistsOrIsEmpty("lbtype_code")) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0987"));
		}
		String lbtypeCode = dataRow.getString("lbtype_code");
		List<DataRowImpl> ids = dts.stream().filter(b -> lbtypeCode.equals(b.getString("new_lbtype_code")))
				.collect(Collectors.toList());
		if (ids.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0987"));
		}
		if (ids.get(0).existsAndIsEmpty("label_temp_code")) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0987"));
		}
		return ids.get(0).getString("label_temp_code");
	}

	private String getInitLabelCode(DataRow params) {
		DataRow moDb = checkHelper.checkData("bs_mo", params, 3L);
		if (moDb.existsAndNotEmpty("label_temp_code")) {
			return moDb.getString("label_temp_code");
		} else {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0988"));
		}
	}

	private void ckAuthorityUserPtintLb(DataRow params) {
		if (params.notExistsOrIsEmpty("is_authority")) {
			return;
		}
		if ("n".equals(params.getString("is_authority"))) {
			return;
		}
		DataTable srcDts = (DataTable) params.getObject("select_data", DataTable.class);
		if (srcDts.isEmpty()) {
			return;
		}
		String sql = "select org_code,mo_code,lb_code,is_print from mes_mo_lb where org_code=:org_code and mo_code=:mo_code";
		if (3 == params.getInt("diy_type")) {
			sql = "select lb_code,acclb_code,is_print,print_times\n"
					+ "from mes_mo_lb_acclb\n"
					+ "where org_code=:org_code and mo_code=:mo_code";
		}
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		sql += " and ( created_date between :start and :end )";
		DataRow temp = new DataRowImpl();
		if (3 == params.getInt("diy_type")) {
			List<DataRowImpl> maxLb = srcDts.stream()
					.sorted(Comparator.comparing(j -> j.getString("acclb_code"), Comparator.reverseOrder()))
					.collect(Collectors.toList());
			List<DataRowImpl> minLb = srcDts.stream()
					.sorted(Comparator.comparing(j -> j.getString("acclb_code"), Comparator.naturalOrder()))
					.collect(Collectors.toList());
			sql += " and acclb_code between :min_lb and :max_lb";
			temp.setObject("min_lb", minLb.get(0).getString("acclb_code"));
			temp.setObject("max_lb", maxLb.get(0).getString("acclb_code"));
		} else {
			List<DataRowImpl> maxLb = srcDts.stream()
					.sorted(Comparator.comparing(j -> j.getString("lb_code"), Comparator.reverseOrder()))
					.collect(Collectors.toList());
			List<DataRowImpl> minLb = srcDts.stream()
					.sorted(Comparator.comparing(j -> j.getString("lb_code"), Comparator.naturalOrder()))
					.collect(Collectors.toList());
			sql += " and lb_code between :min_lb and :max_lb";
			temp.setObject("min_lb", minLb.get(0).getString("lb_code"));
			temp.setObject("max_lb", maxLb.get(0).getString("lb_code"));
		}
		temp.addAll(params, new String[] { "org_code", "mo_code" });
		temp.setObject("start", moHd.getObject("created_date"));
		temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		DataRow q = new DataRowImpl();
		q.setObject("a_sql", sql);
		q.setObject("a_params", temp);
		DataTable lbs = bsService.queryDatasExceed(q);
		List<DataRowImpl> list = new ArrayList<DataRowImpl>();
		Map<String, DataRowImpl> maps = new HashMap<String, DataRowImpl>();
		if (3 == params.getInt("diy_type")) {
			srcDts.forEach(b -> maps.put(b.getString("acclb_code"), b));
			lbs.forEach(b -> {
				if (maps.containsKey(b.getString("acclb_code"))) {
					list.add(b);
				}
			});
		} else {
			srcDts.forEach(b -> maps.put(b.getString("lb_code"), b));
			lbs.forEach(b -> {
				if (maps.containsKey(b.getString("lb_code"))) {
					list.add(b);
				}
			});
		}
		if (!list.isEmpty()) {
			List<DataRowImpl> listN = list.stream().filter(b -> "n".equals(b.getString("is_print")))
					.collect(Collectors.toList());
			List<DataRowImpl> listY = list.stream().filter(b -> "y".equals(b.getString("is_print")))
					.collect(Collectors.toList());
			if (listY.size() > 0 && listN.size() > 0) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0384"));
			} else if (listY.size() == 0) {
				return;
			} else {
				authorityHelper.checkMenu("reprint");
			}
		}
	}

	private void checkPrintDataParams(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "mo_code", "print_method", "select_data", "diy_type" }, 3L);
	}

	private void disCheckPrintDataParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "select_data", "diy_type" }, 3L);
	}

	private void checkTfQtyMaxPqty(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		DataRow lbHd = row.getObject("lb_hd", DataRow.class);
		DataRow temp = new DataRowImpl();
		temp.setObject("new_lbtype_code", lbHd.getString("lbtype_code"));
		temp.addAll(moHd, new String[] { "org_code", "mo_code", "created_date" });
		BigDecimal mesMoLbQty = this.getInitMmlBsMoTpwpQty(temp);
		mesMoLbQty = NumberUtils.subtract(mesMoLbQty, lbHd.getNumeric("init_lb_qty"));
		BigDecimal maxLbStdqty = this.getMaxLbStdqty(moHd);
		BigDecimal lbQtyLater = params.getNumeric("lb_qty_later");
		if (NumberUtils.greater(lbQtyLater, NumberUtils.subtract(maxLbStdqty, mesMoLbQty))) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", maxLbStdqty));
		}
	}

	private void checkTfQtyNewLbtype(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);

		String sql = "select org_code,mo_code,new_lbtype_code,lbtype_code,init_lb_qty   from mes_mo_lb\n"
				+ "where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] { "org_code", "mo_code", "lb_code" });
		DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
		row.setObject("lb_hd", dataRow);
		if (null == dataRow) {
			String[] keyColumnCodes = { "org_code", "mo_code", "lb_code" };
			String message = checkHelper.getColumnUndefinedMsg(temp, keyColumnCodes);
			throw new BusinessException(message);
		}
		if (dataRow.existsAndNotEmpty("new_lbtype_code")) {
			String msg = messageHelper.getAsFormat("mes.msg.0989", params.getString("lb_code"));
			throw new BusinessException(msg);
		}
	}

	private void checkTfQtyParams(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "mo_code", "lb_code", "lb_qty_before", "lb_qty_later" }, 3L);
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
		getMo(params);
	}

	private void checkTrLbtypeNumData(DataRow params) {
		String sql = "select new_lbtype_code,org_code,mo_code,global_id  \n"
				+ "from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and new_lbtype_code is not null ";
		DataTable dts = masterDaoHelper.select(sql, params);
		params.setString("result_num", "n");
		if (dts.size() > 1) {
			params.setString("result_num", "y");
		}
	}

	private void checkAccLbtypeNumData(DataRow params) {
		params.setString("result_num", "n");
		Object tempNum = requestHelper.getAttribute("mes_mo_lb_import_acc_lbtype_num");
		if (null == tempNum) {
			String sql = "select sub_lbtype_code,org_code,mo_code,global_id  \n"
					+ "from bs_mo_lb_stdacc  where org_code =:org_code and mo_code =:mo_code and sub_lbtype_code is not null ";
			DataTable dts = masterDaoHelper.select(sql, params);
			requestHelper.setAttribute("mes_mo_lb_import_acc_lbtype_num", dts);
			if (dts.size() > 1) {
				params.setString("result_num", "y");
			}
		} else {
			DataTable tempNums = (DataTable) tempNum;
			if (tempNums.size() > 1) {
				params.setString("result_num", "y");
			}
		}
	}

	private void queryAuDatas(DataRow params) {
		String sql = "select a.bs_mo_lb_stdacc_id,a.global_id,b.wp_code,a.sub_lbtype_code,b.wp_name,c.lbtype_name \n"
				+ "from bs_mo_lb_stdacc a\n"
				+ "left join bs_mo_tpwp d on a.org_code = d.org_code and a.mo_code = d.mo_code and a.mo_tpwp_id=d.mo_tpwp_id    \n"
				+ "left join bs_wp b on a.org_code = b.org_code and d.wp_code = b.wp_code \n"
				+ "left join bs_lbtype c on a.org_code = c.org_code and a.sub_lbtype_code = c.lbtype_code \n"
				+ "where a.org_code =:org_code and a.mo_code =:mo_code ";
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] { "org_code", "mo_code" });
		DataTable dts = masterDaoHelper.select(sql, temp);
		if (dts.isEmpty()) {
			return;
		} else if (dts.size() == 1) {
			DataRow dataRow = dts.get(0);
			DataRow result = new DataRowImpl();
			params.setObject("result", result);
			result.setObject("wp_code", dataRow.getObject("wp_code"));
			result.setObject("wp_name", dataRow.getObject("wp_name"));
			result.setObject("sub_lbtype_code", dataRow.getObject("sub_lbtype_code"));
			result.setObject("sub_lbtype_name", dataRow.getObject("lbtype_name"));
			result.setObject("bs_mo_lb_stdacc_id", dataRow.getObject("bs_mo_lb_stdacc_id"));
		}
	}

	private void queryTfDatas(DataRow params) {
		String sql = "select a.global_id,a.wp_code,a.new_lbtype_code,b.wp_name,c.lbtype_name \n"
				+ "from bs_mo_tpwp a\n"
				+ "left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code \n"
				+ "left join bs_lbtype c on a.org_code = c.org_code and a.new_lbtype_code = c.lbtype_code \n"
				+ "where a.org_code =:org_code and a.mo_code =:mo_code and a.is_tf_lb = 'y'";
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] { "org_code", "mo_code" });
		DataTable dts = masterDaoHelper.select(sql, temp);
		if (dts.isEmpty()) {
			return;
		} else if (dts.size() == 1) {
			DataRow dataRow = dts.get(0);
			DataRow result = new DataRowImpl();
			params.setObject("result", result);
			result.setObject("wp_code", dataRow.getObject("wp_code"));
			result.setObject("wp_name", dataRow.getObject("wp_name"));
			result.setObject("new_lbtype_code", dataRow.getObject("new_lbtype_code"));
			result.setObject("new_lbtype_name", dataRow.getObject("lbtype_name"));
		}
	}

	private void checkDatas(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "type" }, 3L);
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
	}

	private boolean checkSkipLbUnichks(String lbCode) {
		Object skipLbUnichks = requestHelper.getAttribute("skip_lb_unichks");
		if (null == skipLbUnichks) {
			return false;
		}
		List<String> skipLbs = (List<String>) skipLbUnichks;
		if (skipLbs.isEmpty()) {
			return false;
		}
		List<String> list = skipLbs.stream().filter(b -> b.equals(lbCode)).collect(Collectors.toList());
		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
}
