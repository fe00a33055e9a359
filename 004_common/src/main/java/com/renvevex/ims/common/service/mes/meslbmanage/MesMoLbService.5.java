package com.renvevex.ims.common.service.mes.meslbmanage;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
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

/**
 * Helpers that check, build and save manufacturing order lot data: lot quantity limits,
 * lot code creation by lot type, lot rule lookup and the lookup of the lot standard account id.
 */
public class MesMoLbService extends BaseService {

	@Autowired
	protected ColumnMapHelper columnMapHelper;
	@Autowired
	private BsService bsService;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	@Autowired
	private MesServiceIntercept mesServiceIntercept;

	//检查初始化批删除前验证
	private void checkInitMoLbDel(DataRow params) {
		DataTable dts = (DataTable) params.getObject("dts", DataTable.class);
		if (dts.isEmpty()) {
			return;
		}
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		String sql = "select org_code,mo_code,mo_tpwp_id,next_mo_tpwp_id,lb_code \n"
				+ "from mes_mo_lb  \n"
				+ "where org_code = :org_code and mo_code = :mo_code  "
				+ " and (created_date between :start and :end ) and lb_code between :min_lb and :max_lb ";
		// Lot codes are compared as strings, so the first row of each sorted copy gives the
		// highest and lowest code, which bound the range query below.
		List<DataRowImpl> maxLb = dts.stream()
				.sorted(Comparator.comparing(j -> j.getString("lb_code"), Comparator.reverseOrder())) //按 lb_code 倒序
				.collect(Collectors.toList());
		List<DataRowImpl> minLb = dts.stream()
				.sorted(Comparator.comparing(j -> j.getString("lb_code"), Comparator.naturalOrder())) //按 lb_code 正序
				.collect(Collectors.toList());
		DataRow temp = new DataRowImpl();
		temp.addAll(params, "org_code", "mo_code");
		temp.setObject("start", moHd.getObject("created_date"));
		// The window runs from the order's creation up to one day past the server time, so lots
		// created today are still matched.
		temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		temp.setObject("max_lb", maxLb.get(0).getString("lb_code"));//最大的
		temp.setObject("min_lb", minLb.get(0).getString("lb_code"));//最小的
		DataRow q = new DataRowImpl();
		q.setObject("a_sql", sql);
		q.setObject("a_params", temp);
		DataTable moLbs = bsService.queryDatasExceed(q);
		// The range query can return lots between the bounds that are not in dts; only codes also
		// present in dts are checked.
		if (moLbs.isNotEmpty() && dts.isNotEmpty()) {
			List<DataRowImpl> list = new ArrayList<>();
			Map<String, DataRow> maps = new HashMap<>();
			dts.forEach(b -> {
				maps.put(b.getString("lb_code"), b);
			});
			moLbs.forEach(b -> {
				if (maps.containsKey(b.getString("lb_code"))) {
					list.add(b);
				}
			});
			list.forEach(b -> {
				checkMesMoLbTpSeq(b);
			});
		}
	}

	//确定新批规则：批类型与制令单初始批类型相同时用制令单的批规则，否则取制程流转的批规则；
	//都没有时用批类型的批规则；制程类型为3且传入了批规则时使用传入的批规则
	private void mesCrtLbLbtype(DataRow params) {
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		if (StringUtils.equals(moHd.getString("init_lbtype_code"), params.getString("albtype_code"))) {
			String lbruleCode = moHd.getString("lbrule_code");
			row.setObject("new_lb_rule_code", lbruleCode);
		} else {
			// When no transfer row matches, new_lb_rule_code stays unset and the lot type rule
			// below is used.
			mesCrtLbRsRule(params, row);
		}
		//新批规则
		DataRow rule = new DataRowImpl();
		rule.setObject("model_code", "bs_lbtype");
		rule.setObject("org_code", params.getObject("aorg_code"));
		rule.setObject("lbtype_code", params.getObject("albtype_code"));
		rule.setLong("check_type", 9L);
		DataRow dataRule = checkHelper.checkData(rule);
		//未取得规则时使用批类型的规则
		if (row.notExistsOrIsEmpty("new_lb_rule_code")) {
			row.setObject("new_lb_rule_code", dataRule.getObject("lbrule_code"));
		}
		if (params.existsAndNotEmpty("albrule_code")) {
			//制程
			DataRow phase = new DataRowImpl();
			phase.setObject("model_code", "bs_phase");
			phase.setObject("org_code", moHd.getObject("org_code"));
			phase.setObject("phase_code", moHd.getObject("phase_code"));
			phase.setLong("check_type", 1L);
			DataRow phaseHd = checkHelper.checkData(phase);
			if (3 == phaseHd.getInt("phase_type")) {
				row.setObject("new_lb_rule_code", params.getObject("albrule_code"));
			}
		}
		// mesCrtLb reads lb_crt_type from this row.
		row.setObject("rs_bs_rule", dataRule);
	}

	//检查创建制令批数据的参数
	private void checkMesCrtMoLbDataSetParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "aorg_code", "amo_code", "albtype_code" }, 3L);
		//行数据
		if (params.notExists("row")) {
			// Later steps write mo_hd and the data set into row, so it must exist.
			params.setObject("row", new DataRowImpl());
		}
	}

	//制令批数据填充批号 --- 调用生成批号方法
	private void mesCrtMoLbDataSetLb(DataRow params) {
		//生成批号
		checkMesCrtLbCodeByLbtypeCode(params);
		List<String> lbs = mesCrtLbCodeByLbtypeCode(params);
		// Lots are saved before the data set is filled; every row gets the same lb_qty, taken from
		// alb_qty.
		addMesMoLbs(1, lbs, params);
		DataTable moLbDataSet = new DataTable();
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		//行数新增
		row.setObject("mo_lb_data_set", moLbDataSet);
		//数据填充
		for (String lb : lbs) {
			DataRowImpl temp = new DataRowImpl();
			temp.setObject("lb_code", lb);
			temp.setObject("lb_qty", params.getObject("alb_qty"));
			moLbDataSet.add(temp);
		}
	}

	//制令批数据填充 -- 检查批数量是否超过制令单要求的产出
	private void mesCrtMoLbDataSetCkQty(DataRow params) {
		// Maps the a-prefixed request names onto the names the quantity check reads.
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("aorg_code"));
		temp.setObject("mo_code", params.getObject("amo_code"));
		temp.setObject("lb_num", params.getObject("alb_numb"));
		temp.setObject("lb_qty", params.getObject("alb_qty"));
		checkLbQtyExceMoPqtys(temp);
	}

	//检查批的数量是否超过制令单要求的产出
	private void checkLbQtyExceMoPqtysLb(DataRow params) {
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		DataRow moData = (DataRow) row.getObject("mo_hd", DataRow.class);
		//该批的标准批量
		BigDecimal lbStdqty = params.getNumeric("lb_qty");
		//已有批的数量
		BigDecimal mesMoLbQty = getInitMesMoLbQty(moData);
		BigDecimal maxLbStdqty = getMaxLbStdqty(moData);
		//此次计划填写的数量
		BigDecimal diyQty = params.getNumeric("lb_num");
		// Planned quantity is lot size times lot count; for example lb_qty 50 and lb_num 3 give
		// 150. With 200 already in lots and a limit of 330, 350 exceeds it and the check fails.
		diyQty = NumberUtils.multiply(diyQty, lbStdqty);
		//is_check_qty 为 n 时不检查数量
		if (params.existsAndNotEmpty("is_check_qty") && "n".equals(params.getString("is_check_qty"))) {
			return;
		}
		// The comparison is strict, so reaching exactly the limit is allowed.
		if (NumberUtils.greater(NumberUtils.add(diyQty, mesMoLbQty), maxLbStdqty)) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", maxLbStdqty));
		}
	}

	//检查补生成批参数
	private void checkLbQtyExceMoPqtysParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "lb_qty", "lb_num" }, 3L);
		checkHelper.checkNumberDataRow(params, "lb_qty", 513L);
		checkHelper.checkNumberDataRow(params, "lb_num", 513L);
	}

	//检查批的数量是否超过制令单要求的产出
	private void checkLbQtyExceMoPqtyLb(DataRow params) {
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		DataRow moData = (DataRow) row.getObject("mo_hd", DataRow.class);
		//该批的标准批量
		BigDecimal lbStdqty = moData.getNumeric("lb_stdqty");
		//已有批的数量
		BigDecimal mesMoLbQty = getInitMesMoLbQty(moData);
		//制令单允许的最大产出数量
		BigDecimal maxLbStdqty = getMaxLbStdqty(moData);
		//此次计划填写的数量
		BigDecimal diyQty = params.getNumeric("lb_qty");
		// Here the count comes from lb_qty and the lot size from the order's lb_stdqty.
		diyQty = NumberUtils.multiply(diyQty, lbStdqty);
		if (NumberUtils.greater(NumberUtils.add(diyQty, mesMoLbQty), maxLbStdqty)) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", maxLbStdqty));
		}
	}

	// 按制程参数计算允许的最大产出数量
	private BigDecimal getMaxLbStdqty(DataRow moData) {
		// org_code and p_qty must be present; phase_code is passed on unchecked.
		checkHelper.checkDataRow(moData,"org_code", 5);
		checkHelper.checkDataRow(moData,"p_qty", 5);
		BigDecimal pQty = moData.getNumeric("p_qty");
		String orgCode = moData.getString("org_code");
		String phaseCode = moData.getString("phase_code");
		//mesp0097 超出策略 0.不限制 1.严格控制 2.固定数量 3.百分比 4.取大值
		int mes97 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0097", true);
		if (0 == mes97) {
			// Strategy 0 returns the largest 64-bit value so no lot total can exceed it.
			return DbConstants.INT64_MAX_VALUE;
		}
		//mesp0098 超出约束 -- 件数
		BigDecimal mes98 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0098", true);
		//mesp0099 超出约束 -- 百分比
		BigDecimal mes99 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0099", true);
		// mesp0099 is a percentage; for example p_qty 100, mesp0098 5 and mesp0099 10 give 105 for
		// strategy 2, 110 for strategy 3 and 110 for strategy 4.
		mes99 = NumberUtils.divide(mes99, 100);
		if (1 == mes97) {
			//1.严格控制
			//返回工单数量
			return pQty;
		} else if (2 == mes97) {
			//2.固定数量
			//返回	工单数量 + mes98
			return NumberUtils.add(mes98, pQty);
		} else if (3 == mes97) {
			//3.百分比
			//返回 工单数量 + 百分比算的数量
			return NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));
		} else if (4 == mes97) {
			//4.取大值
			//按数量计算与按百分比计算的结果取最大值返回
			return NumberUtils.greater(NumberUtils.add(pQty, mes98),
					NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99))) ?
					NumberUtils.add(pQty, mes98) : NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));
		}
		// Any strategy value not listed is treated like strict control.
		return pQty;
	}

	//查询制令单创建以来所有批的数量
	private BigDecimal getInitMesMoLbQty(DataRow moData) {
		DataRow temp = new DataRowImpl();
		temp.addAll(moData, "org_code", "mo_code");
		temp.setObject("start", moData.getObject("created_date"));
		temp.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		//排除制程流转产生的批
		String sql = "select lb_qty,lbtype_code  from mes_mo_lb  where org_code =:org_code and mo_code=:mo_code " +
				" and (is_wp_cmp='n' or lbwp_id is not null ) and created_date between :start and :end ";
		DataRow q = new DataRowImpl();
		q.setObject("a_sql", sql);
		q.setObject("a_params", temp);
		DataTable dts = bsService.queryDatasExceed(q);
		// With no lots the transfer query is skipped and the total is zero.
		if (dts.isEmpty()) {
			return BigDecimal.ZERO;
		}
		sql = "select new_lbtype_code from bs_mo_tpwp where org_code =:org_code and mo_code=:mo_code and " +
				"created_date between :start and :end ";
		DataTable dtsTemps = masterDaoHelper.select(sql, temp);
		DataTable ts = new DataTable();
		if (dtsTemps.isNotEmpty()) {
			Map<String, Object> m = new HashMap<>();
			dtsTemps.forEach(b -> {
				if (b.existsAndNotEmpty("new_lbtype_code")) {
					m.put(b.getString("new_lbtype_code"), b);
				}
			});
			dts.forEach(b -> {
				// Lots whose type is the new lot type of any transfer row in the window are left
				// out of the total.
				if (!m.containsKey(b.getString("lbtype_code"))) {
					ts.add(b);
				}
			});
		} else {
			ts.addRows(dts.getRows());
		}
		BigDecimal qty = BigDecimal.ZERO;
		for (DataRowImpl d : ts.getRows()) {
			qty = NumberUtils.add(qty, d.getNumeric("lb_qty"));
		}
		return qty;
	}

	//查询制令单
	private void checkLbQtyExceMoPqtySetData(DataRow params) {
		if (params.notExists("row")) {
			params.setObject("row", new DataRowImpl());
		}
		getMo(params);
	}

	private void getMo(DataRow params) {
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		long type = 1L;
		if (params.notExistsOrIsEmpty("ck_mo_stat")) {
			// Extra check bits are added only when ck_mo_stat is absent or empty.
			type = type | 0x800L | 0x1000L;
		}
		// An order already in row is reused and not looked up again.
		if (row.notExistsOrIsEmpty("mo_hd")) {
			DataRow in = new DataRowImpl();
			in.setString("model_code", "bs_mo");
			in.setString("org_code", params.getString("org_code"));
			in.setString("mo_code", params.getString("mo_code"));
			in.setLong("check_type", type);
			DataRow moHd = checkHelper.checkData(in);
			row.setObject("mo_hd", moHd);
		}
	}

	//检查批数量校验的参数
	private void checkLbQtyExceMoPqtyParams(DataRow params) {
		checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "lb_qty" }, 3L);
		checkHelper.checkNumberDataRow(params, "lb_qty", 513L);
	}

	private void mesCrtMoLbDataSetData(DataRow params) {
		// Missing lot count and lot quantity both default to 1; supplied values must pass the
		// parameter check.
		if (params.notExists("alb_numb")) {
			params.setLong("alb_numb", 1);
		} else {
			checkHelper.checkParams(params, new String[] { "alb_numb" }, 3L);
		}
		if (params.notExists("alb_qty")) {
			params.setLong("alb_qty", 1);
		} else {
			checkHelper.checkParams(params, new String[] { "alb_qty" }, 3L);
		}

		mesCrtMoLbDataSetDataMo(params);
	}

	private void mesCrtMoLbDataSetDataMo(DataRow params) {
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("aorg_code"));
		in.setObject("mo_code", params.getObject("amo_code"));
		in.setLong("check_type", 1L);
		DataRow dataRow = checkHelper.checkData(in);
		DataRow row4 = (DataRow) params.getObject("row", DataRow.class);
		row4.setObject("mo_hd", dataRow);
	}

	private void mesCrtMoLbDataSetParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "aorg_code", "amo_code", "albtype_code", "row" }, 3L);
	}

	//lb_crt_type 1 自动生成  2 号码池生成  3批要求创建(不可手填)
	private void mesCrtLb(DataRow params, DataRow row) {
		DataRow dataRule = (DataRow) row.getObject("rs_bs_rule", DataRow.class);
		//自动生成 调用生成批号方法
		if (dataRule.getInt("lb_crt_type") == 1) {
			mesCrtLbCodeByLbtypeCodeCre(params, row);
		}
		//批要求创建(不可手填) 提示错误
		if (dataRule.getInt("lb_crt_type") == 3) {
			String value = columnMapHelper.getColumnValueName("lb_crt_type", dataRule.getInt("lb_crt_type"));
			String msg = messageHelper.getAsFormat("mes.msg.0002", params.getObject("albtype_code"), value);
			throw new BusinessException(msg);
		}
		//号码池生成
		if (dataRule.getInt("lb_crt_type") == 2) {
			DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
			// The request's org code is replaced by the order's org code before the pool is used.
			params.setObject("aorg_code", moHd.getObject("org_code"));
			params.setObject("aprod_code", moHd.getObject("prod_code"));
			params.setObject("acust_code", moHd.getObject("cust_code"));
			params.setObject("anum", params.getObject("alb_numb"));
			numberPoolsLboool(params);
			//批号池获取
			List<String> lbs = numberPoolsGetLboool(params);
			//不满足条件
			if (params.exists("tips_msg")) {
				return;
			}
			//保存数据库
			numberPoolsSaveLbpool(params);
			row.setObject("lbs", lbs);
		}
	}

	//筛选出新的批规则
	private void mesCrtLbRsRule(DataRow params, DataRow row) {
		// Left joins keep the transfer row even without a matching rule, so lbrule_code can come
		// back null.
		String sql = "select r.lbrule_code from bs_mo_tpwp b\n"
				+ "left join bs_lbtype l on l.org_code = b.org_code and l.lbtype_code = b.new_lbtype_code\n"
				+ "left join bs_lbrule r on r.org_code = b.org_code and r.lbrule_code = b.lbrule_code\n"
				+ "where b.is_tf_lb = 'y' and b.org_code =:aorg_code and b.mo_code =:amo_code"
				+ " and b.new_lbtype_code=:albtype_code";
		DataRow in = new DataRowImpl();
		in.setObject("aorg_code", params.getObject("aorg_code"));
		in.setObject("amo_code", params.getObject("amo_code"));
		in.setObject("albtype_code", params.getObject("albtype_code"));
		DataRow dataRow = masterDaoHelper.selectOne(sql, in);
		if (null != dataRow) {
			row.setObject("new_lb_rule_code", dataRow.getObject("lbrule_code"));
		}
	}

	//初始化批规则的各种信息
	private void mesCrtLbRsInitInfo(DataRow params, DataRow row) {
		String sql = "select b.init_lbtype_code, b.lb_stdqty, b.lbrule_code"
				+ " from bs_mo b where b.org_code=:aorg_code and b.mo_code =:amo_code";
		DataRow in = new DataRowImpl();
		in.setObject("aorg_code", params.getObject("aorg_code"));
		in.setObject("amo_code", params.getObject("amo_code"));
		DataRow dataRow = masterDaoHelper.selectOne(sql, in);
		row.setObject("rs_init_info", dataRow);
	}

	//获取制令单详情
	private void mesCrtLbGetMo(DataRow params) {
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		if (row.notExistsOrIsEmpty("mo_hd")) {
			DataRow mo = new DataRowImpl();
			mo.setObject("model_code", "bs_mo");
			mo.setObject("org_code", params.getObject("aorg_code"));
			mo.setObject("mo_code", params.getObject("amo_code"));
			mo.setLong("check_type", 1L);
			DataRow moRow = checkHelper.checkData(mo);
			row.setObject("mo_hd", moRow);
		}
	}

	private void mesCrtLbCodeByLbtypeCodeCre(DataRow params, DataRow row) {
		DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
		DataRow in = new DataRowImpl();
		//	-- 单据信息
		in.setObject("org_code", params.getObject("aorg_code"));
		//	单据的批规则
		in.setObject("lbrule_code", row.getObject("new_lb_rule_code"));
		in.setObject("amo_code", params.getObject("amo_code"));
		//	-- 生成附件信息
		//	附件信息
		in.setObject("prod_code", moHd.getObject("prod_code"));
		//	-- 系统信息
		in.setObject("aSystem", "mes");
		// alb_numb sets how many lot codes are generated.
		in.setObject("anum", params.getObject("alb_numb"));
		List<String> lbCode = bsService.bsCrtLbCode(in);
		row.setObject("lbs", lbCode);
	}

	//检查批号创建参数
	private void mesCrtLbCodeByLbtypeCodeParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "aorg_code", "amo_code", "alb_numb", "albtype_code", "row" }, 3L);
	}

	//批拆分前的验证
	private void splitLbCheck(DataRow params) {
		//检查参数
		checkHelper.checkDataRow(params,
				new String[] { "aorg_code", "asplit_lb_code", "asplit_qty" },
				3L);
	}

	private void generateLbCodeSetData(DataRow params) {

	}

	//新增批号账户 :查询条件为制令编码和批
	private void addMesMoLbAcclbs(List<String> lbCodes, DataRow params) {
		DataRow row = (DataRow) params.getObject("row", DataRow.class);
		DataRow moData = (DataRow) row.getObject("mo_hd", DataRow.class);
		String bsMoLbStdaccId = null;
		if(params.existsAndNotEmpty("bs_mo_lb_stdacc_id")){
			bsMoLbStdaccId = params.getString("bs_mo_lb_stdacc_id");
		}else{
			// The id may stay null when no standard account row matches.
			bsMoLbStdaccId = getStdaccId(params);
		}
		//每满 count 条保存一次
		int count = 10000;
		DataTable adds = new DataTable();
		for (int i = 0; i < lbCodes.size(); i++) {
			DataRowImpl add = new DataRowImpl();
			adds.add(add);
			add.setObject("mo_acclb_id", uuidHelper.next());//生成一个随机码
			add.setObject("org_code", moData.getObject("org_code"));
			add.setObject("acclb_code", lbCodes.get(i));
			add.setObject("sub_lbtype_code", params.getObject("sub_lbtype_code"));
			add.setObject("bs_mo_lb_stdacc_id", bsMoLbStdaccId);
			add.setObject("mo_code", moData.getObject("mo_code"));
			if (adds.size() >= count) {
				checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLbBeforeSaveForApi(params,adds));
				masterDaoHelper.insertTable("mes_mo_lb_acclb", adds);
				checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLbAfterSaveForApi(params,adds));
				// The hooks capture adds itself, so it is cleared only after the after-save hook
				// has run.
				adds.clear();
			}
		}
		// An empty code list inserts nothing, but the standard account lookup has already run.
		if (adds.isNotEmpty()) {
			checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLbBeforeSaveForApi(params,adds));
			masterDaoHelper.insertTable("mes_mo_lb_acclb", adds);
			checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLbAfterSaveForApi(params,adds));
		}

	}

	private String getStdaccId(DataRow params){
		String sql = "select  bs_mo_lb_stdacc_id,sub_lbtype_code,\n"
				+ "sub_lbrule_code,org_code,mo_code,mo_tpwp_id\n"
				+ "from bs_mo_lb_stdacc \n"
				+ "where org_code =:org_code and mo_code =:mo_code";
		// params is passed directly as the query parameters, so it must carry org_code and
		// mo_code.
		DataTable dts = masterDaoHelper.select(sql, params);
		if (dts.isNotEmpty()) {
			//指定了标准帐id
			if (params.existsAndNotEmpty("bs_mo_lb_stdacc_id")) {
				List<DataRowImpl> list = dts.stream()
						.filter(b -> params.getString("bs_mo_lb_stdacc_id").equals(b.getString("bs_mo_lb_stdacc_id")))
						.collect(Collectors.toList());
				if (list.isEmpty()) {
					//子批分类%1在制令单%2中未找到对应的标准帐数据！
					String msg = messageHelper.getAsFormat("bs.msg.2551", messageHelper.getColumn("sub_lbtype_code"),
							params.getString("sub_lbtype_code"), params.getString("mo_code"));
					throw new BusinessException(msg);
				}
				params.setObject("bs_mo_lb_stdacc_id", list.get(0).getString("bs_mo_lb_stdacc_id"));
				return list.get(0).getString("bs_mo_lb_stdacc_id");
			} else if (params.existsAndNotEmpty("sub_lbtype_code")) {
				//指定了子批分类
				List<DataRowImpl> list = dts.stream()
						.filter(b -> params.getString("sub_lbtype_code").equals(b.getString("sub_lbtype_code")))
						.collect(Collectors.toList());
				if (list.isEmpty()) {
					//子批分类%1在制令单%2中未找到对应的标准帐数据！
					String msg = messageHelper.getAsFormat("bs.msg.2551", messageHelper.getColumn("sub_lbtype_code"),
							params.getString("sub_lbtype_code"), params.getString("mo_code"));
					throw new BusinessException(msg);
				}
				// Exactly one match is used; with more than one the id is empty in this branch, so
				// the error below is always raised.
				if (list.size() == 1) {
					params.setObject("bs_mo_lb_stdacc_id", list.get(0).getString("bs_mo_lb_stdacc_id"));
					return list.get(0).getString("bs_mo_lb_stdacc_id");
				}
				if (params.notExistsOrIsEmpty("bs_mo_lb_stdacc_id")) {
					String msg = messageHelper.get("mes.msg.1775");
					throw new BusinessException(msg);
				}
			}
		}
		// No rows, or neither an id nor a sub lot type given, yields null.
		return null;
	}

}
