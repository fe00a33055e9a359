package com.renvevex.ims.bs.service;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class BsMoService extends BaseService {
	@Autowired
	private BsService bsService;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private BsQueueCommonService bsQueueCommonService;



	/**
	 * 
	 * @Description 重新组装参数，尽量和传入的参数相同
	 * @Methond bsCrtWplanMnForSmt
	 * @param param
	 * @return DataRow
	 */
	private DataRow bsCrtWplanMnForSmt(DataRow param) {
		// The side tables start empty, so the result always holds all four keys. When bom_side is
		// not 1 or 2, tmp_side_mn and tmp_side_opts come back empty.
		DataRow result = new DataRowImpl();
		DataTable tmpMn = new DataTable();
		DataTable tmpOpts = new DataTable();
		DataTable tmpSideMn = new DataTable();
		DataTable tmpSideOpts = new DataTable();
		// 拆分用料/子件时，传递给完工生产计划的数据
		DataRow regroupWplanResult = bsService.regroupWplanForSmt(param);

		tmpMn = regroupWplanResult.getObject("tmp_mn", DataTable.class);
		tmpOpts = regroupWplanResult.getObject("tmp_opts", DataTable.class);

		// bom_side 为 1 或 2 时另外生成对应面的数据
		if (1 == param.getInt("bom_side") || 2 == param.getInt("bom_side")) {
			// 将组装数量改为0
			tmpOpts.stream().forEach(row -> row.setNumeric("fp_qty", BigDecimal.ZERO));
			// fp_qty was zeroed in place on tmpOpts, so the returned tmp_opts also carries the
			// zeros. The caller's param also keeps these two extra entries.
			param.setObject("bs_wplan_mn_mtrl", tmpMn);
			param.setObject("bs_wplan_mn_opts", tmpOpts);
			DataRow bomSideWplanResult = bsService.createBomSideWplan(param);
			// 对应单据物料
			tmpSideMn = bomSideWplanResult.getObject("tmp_side_mn", DataTable.class);
			// 对应单据完工计划
			tmpSideOpts = bomSideWplanResult.getObject("tmp_side_opts", DataTable.class);
		}

		result.setObject("tmp_mn", tmpMn);
		result.setObject("tmp_opts", tmpOpts);
		result.setObject("tmp_side_mn", tmpSideMn);
		result.setObject("tmp_side_opts", tmpSideOpts);
		return result;
	}

	/**
	 * 
	 * @Description 判断物料是否为pcb 并且检查标准用量
	 * @Methond checkMnMtrlIsPcbOrIsPcbTnQtyIsZore
	 * @param row bs_mn_mtrl org_code phase_code
	 */
	private void checkMnMtrlIsPcbOrIsPcbTnQtyIsZore(DataRow row) {
		// bs_mn_mtrl must be present. An empty table returns before the phase parameter is read.
		DataTable bsMnMtrl = row.getObject("bs_mn_mtrl", DataTable.class);
		// 如果没有工单用量直接返回
		if (bsMnMtrl.isEmpty()) {
			return;
		}

		// Read once before the loop. Each material row then looks up its material record
		// separately.
		int mespp0009 = bsPhasePrmService.getInt(row.getString("org_code"), row.getString("phase_code"), "mespp0009", true);

		DataTable isPcbMtrlTable = new DataTable();

		for (int i = 0; i < bsMnMtrl.size(); i++) {
			DataRow mnMtrlRow = bsMnMtrl.get(i);
			DataRow mtrlParam = DataRowImpl.create();
			mtrlParam.setString("org_code", row.getString("org_code"));
			mtrlParam.setString("mtrl_code", mnMtrlRow.getString("mtrl_code"));
			DataRow mtrl = getMtrlByMtrlCode(mtrlParam);
			// 物料特性是pcb板
			if (4 == mtrl.getInt("mtrl_spcl")) {
				// Keeps the original row, so the grouping below sees its main_code, is_main and
				// tn_qty.
				isPcbMtrlTable.add((DataRowImpl) mnMtrlRow);
			}
		}

		// 如果有pcb板那么检查标准用量
		boolean isPcb = isPcbMtrlTable.isEmpty();
		boolean tnQtyIsZore = false;
		if (isPcbMtrlTable.isNotEmpty()) {
			// 同一mainCode下主料和替代料都有标准用量等于0的物料时标记
			Map<String, List<DataRowImpl>> mainCodeList = isPcbMtrlTable.stream().collect(Collectors.groupingBy(o -> o.getString("main_code")));
			Set<String> mainCodeKey = mainCodeList.keySet();
			for (String mainCode : mainCodeKey) {
				List<DataRowImpl> bsMnMtrlList = mainCodeList.get(mainCode);
				// is_main 是否是主料
				// tn_qty 标准用量
				int mainCodeTnQtyEqZore = bsMnMtrlList.stream().filter(o -> "y".equals(o.getString("is_main")) && NumberUtils.equal(BigDecimal.ZERO, o.getNumeric("tn_qty"))).collect(Collectors.toList()).size();
				int mtrlCodeTnQtyEqZore = bsMnMtrlList.stream().filter(o -> "n".equals(o.getString("is_main")) && NumberUtils.equal(BigDecimal.ZERO, o.getNumeric("tn_qty"))).collect(Collectors.toList()).size();
				// A group is flagged only when both sides have a zero tn_qty. A zero on main rows
				// alone, or on substitute rows alone, does not flag it.
				if (mainCodeTnQtyEqZore > 0 && mtrlCodeTnQtyEqZore > 0) {
					tnQtyIsZore = true;
				}
			}
		}
		// bs 0791
		boolean hasPcb = 0 == mespp0009 && (isPcb || tnQtyIsZore);
		// Throws when mespp0009 is 0 and either no row has mtrl_spcl 4 (isPcb is true only when
		// the PCB table is empty) or some main_code group has zero tn_qty on both a main and a
		// substitute row. Any other mespp0009 value turns the check off.
		if (hasPcb) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0791"));
		}
	}

	/**
	 * 根据工单组装数量的变化刷新用料队列
	 */
	public void aboutMoUseBsRefreshQueue(DataRow moRow, BigDecimal pQty, BigDecimal newpQqty, int optSrcType) {
		// bsp0001 为0时按物料逐个刷新，否则按主料分组刷新
		int bsp0001 = bsPhasePrmService.getInt(moRow.getString("org_code"), moRow.getString("phase_code"), "bsp0001", true);
		// 查询当前工单下的用料
		String mnMtrlSql = getMnMtrlSql() + "where bs_mn_mtrl.org_code = :org_code  \nand bs_mn_mtrl.mn_code = :mn_code  \n";
		// The work order code is bound as mn_code in the material query.
		DataRow mnParam = DataRowImpl.create();
		mnParam.setString("org_code", moRow.getString("org_code"));
		mnParam.setString("mn_code", moRow.getString("mo_code"));
		DataTable dsMnMtrl = masterDaoHelper.select(mnMtrlSql, mnParam);
		if (dsMnMtrl.isNotEmpty()) {
			if (0 == bsp0001) {
				// One refresh call per mtrl_code. Rows of the same material under different main
				// codes are sent together.
				Map<String, List<DataRowImpl>> mtrlCodeMap = (Map<String, List<DataRowImpl>>) dsMnMtrl.stream().collect(Collectors.groupingBy(o -> o.getString("mtrl_code")));
				Set<String> mtrlCodeKeys = mtrlCodeMap.keySet();
				for (String mtrlCodeKey : mtrlCodeKeys) {
					DataRow queueParam = DataRowImpl.create();
					queueParam.setString("aorg_code", moRow.getString("org_code"));
					queueParam.setString("amo_code", moRow.getString("mo_code"));
					queueParam.setString("amtrl_code", mtrlCodeKey);
					List<DataRowImpl> dsChangeList = mtrlCodeMap.get(mtrlCodeKey);
					List<DataRowImpl> dsChangeParam = new ArrayList<DataRowImpl>(16);
					dsChangeList.forEach(row -> {
						DataRowImpl dsChangeParamRow = new DataRowImpl();
						dsChangeParamRow.setString("mo_code", moRow.getString("mo_code"));
						dsChangeParamRow.setString("main_code", row.getString("main_code"));
						dsChangeParamRow.setString("mtrl_code", row.getString("mtrl_code"));
						dsChangeParamRow.setNumeric("nn_qty", row.getNumeric("nn_qty"));
						dsChangeParamRow.setNumeric("tn_qty", row.getNumeric("tn_qty"));
						BigDecimal changeQty = NumberUtils.multiply(row.getNumeric("dosage"), NumberUtils.subtract(newpQqty, pQty));// (修改后的数量-修改前的数量)*用量
						// Only a quantity that is already nonzero gets the change. Example: dosage
						// 2, pQty 100, newpQqty 120 gives changeQty 40, but a row with nn_qty 0
						// gets nn_qty_diff 0.
						if (NumberUtils.notEqual(row.getNumeric("nn_qty"), BigDecimal.ZERO)) {
							dsChangeParamRow.setNumeric("nn_qty_diff", changeQty);
						} else {
							dsChangeParamRow.setNumeric("nn_qty_diff", BigDecimal.ZERO);
						}
						if (NumberUtils.notEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
							dsChangeParamRow.setNumeric("tn_qty_diff", changeQty);
						} else {
							dsChangeParamRow.setNumeric("tn_qty_diff", BigDecimal.ZERO);
						}
						dsChangeParam.add(dsChangeParamRow);
					});
					queueParam.setObject("ds_change", dsChangeParam);
					queueParam.setObject("opt_src_type", optSrcType);
					bsQueueCommonService.bsRefreshQueue(queueParam);
				}


			} else {
				DataRow mainRow = this.bsService.dealDsMnMtrl(dsMnMtrl);

				List<String> dsMnMainCodeList = dsMnMtrl.stream().map(o -> o.getString("main_code")).distinct().collect(Collectors.toList());
				for (String mainCode : dsMnMainCodeList) {
					// Main codes with no entry in mainRow get no queue refresh at all.
					if (mainRow.exists(mainCode)) {
						List<String> mainCodeList = mainRow.getObject(mainCode, List.class);
						List<DataRowImpl> dsChangeList = new ArrayList<DataRowImpl>(16);
						List<DataRowImpl> dsChangeParam = new ArrayList<DataRowImpl>(16);
						// dsChangeList keeps growing across iterations. The filters below keep
						// only the rows for the current main.
						for (String main : mainCodeList) {
							// 相同的main_code都找出来
							dsChangeList.addAll(dsMnMtrl.stream().filter(o -> main.equals(o.getString("main_code"))).collect(Collectors.toList())
							);
							if (!main.equals(mainCode)) {
								// 将所有不相等的物料计算 subtract 主料为0
								dsChangeList.stream().filter(o -> main.equals(o.getString("main_code"))).forEach(row -> {
									DataRowImpl dsChangeParamRow = new DataRowImpl();

									dsChangeParamRow.setString("mo_code", moRow.getString("mo_code"));
									dsChangeParamRow.setString("main_code", row.getString("main_code"));
									dsChangeParamRow.setString("mtrl_code", row.getString("mtrl_code"));
									dsChangeParamRow.setNumeric("nn_qty", row.getNumeric("nn_qty"));
									dsChangeParamRow.setNumeric("tn_qty", row.getNumeric("tn_qty"));
									BigDecimal changeQty = NumberUtils.multiply(row.getNumeric("dosage"), NumberUtils.subtract(newpQqty, pQty));// (修改后的数量-修改前的数量)*用量
									// In a related group that is not the current main code, the
									// main row's diffs stay 0. Only its substitutes take the
									// change.
									if ("y".equals(row.getString("is_main"))) {
										dsChangeParamRow.setNumeric("nn_qty_diff", BigDecimal.ZERO);
										dsChangeParamRow.setNumeric("tn_qty_diff", BigDecimal.ZERO);
									} else {
										if (NumberUtils.notEqual(row.getNumeric("nn_qty"), BigDecimal.ZERO)) {
											dsChangeParamRow.setNumeric("nn_qty_diff", changeQty);
										} else {
											dsChangeParamRow.setNumeric("nn_qty_diff", BigDecimal.ZERO);
										}
										if (NumberUtils.notEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
											dsChangeParamRow.setNumeric("tn_qty_diff", changeQty);
										} else {
											dsChangeParamRow.setNumeric("tn_qty_diff", BigDecimal.ZERO);
										}
									}
									dsChangeParam.add(dsChangeParamRow);
								});
							} else {
								// 当前主料所在组全部按差值计算
								dsChangeList.stream().filter(o -> main.equals(o.getString("main_code"))).forEach(row -> {
									DataRowImpl dsChangeParamRow = new DataRowImpl();
									dsChangeParamRow.setString("mo_code", moRow.getString("mo_code"));
									dsChangeParamRow.setString("main_code", row.getString("main_code"));
									dsChangeParamRow.setString("mtrl_code", row.getString("mtrl_code"));
									dsChangeParamRow.setNumeric("nn_qty", row.getNumeric("nn_qty"));
									dsChangeParamRow.setNumeric("tn_qty", row.getNumeric("tn_qty"));
									BigDecimal changeQty = NumberUtils.multiply(row.getNumeric("dosage"), NumberUtils.subtract(newpQqty, pQty));// (修改后的数量-修改前的数量)*用量
									if (NumberUtils.notEqual(row.getNumeric("nn_qty"), BigDecimal.ZERO)) {
										dsChangeParamRow.setNumeric("nn_qty_diff", changeQty);
									} else {
										dsChangeParamRow.setNumeric("nn_qty_diff", BigDecimal.ZERO);
									}
									if (NumberUtils.notEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
										dsChangeParamRow.setNumeric("tn_qty_diff", changeQty);
									} else {
										dsChangeParamRow.setNumeric("tn_qty_diff", BigDecimal.ZERO);
									}
									dsChangeParam.add(dsChangeParamRow);
								});
							}
						}

						DataRow queueParam = DataRowImpl.create();
						queueParam.setString("aorg_code", moRow.getString("org_code"));
						queueParam.setString("amo_code", moRow.getString("mo_code"));
						// amtrl_code carries the main code here, not a single material, so there
						// is one refresh per main code group.
						queueParam.setString("amtrl_code", mainCode);

						queueParam.setObject("ds_change", dsChangeParam);
						queueParam.setObject("opt_src_type", optSrcType);
						bsQueueCommonService.bsRefreshQueue(queueParam);
					}
				}


			}
		}
	}

	/**
	 * 
	 * @Description 主要做贴片工单生成BS_MN_MTRL
	 * @Methond createSmtData
	 * @param row org_code prod_code phase_code bom_ver tp_code bom_side not_need_fl_rule p_qty
	 * @return bs_mn_mtrl bs_mn_opts
	 */
	private DataRow createSmtData(DataRow row) {
		DataTable dsBomDt = new DataTable();
		DataTable moMnMtrl = new DataTable();
		DataRow result = new DataRowImpl();

		// Both codes are required. They feed the material lookup and the BOM query.
		checkHelper.checkParams(row, "org_code", 5L);
		checkHelper.checkParams(row, "prod_code", 5L);

		StringBuilder querSql = new StringBuilder();
		querSql.append("select a.is_valid, \n" + "b.*, \n" + "c.mtrl_spcl, \n" + "0 nn_qty, \n" + "0 tn_qty \n" + "from bs_bom a \n" + "left join bs_bom_mtrl b on a.bom_id=b.bom_id \n"
				+ "inner join bs_mtrl c on a.org_code = c.org_code and b.mtrl_code = c.mtrl_code \n" + "where a.org_code=:org_code \n" + "and a.prod_code=:prod_code \n"
				// 只查询有效的BOM
				+ "and a.is_valid = :is_valid \n");
		// 保存一些参数
		String mtrlCode = row.getString("prod_code");
		String orgCode = row.getString("org_code");
		String phaseCode = row.getString("phase_code");
		String prodCode = row.getString("prod_code");
		String bomVer = row.getString("bom_ver");
		String tpCode = row.getString("tp_code");
		int bomSide = row.getInt("bom_side");

		// 强制用来查询有效的数据
		row.setString("is_valid", "y");
		DataRow mtrlParam = DataRowImpl.create();
		mtrlParam.setString("mtrl_code", mtrlCode);
		mtrlParam.setString("org_code", orgCode);
		DataRow mtrlDt = getMtrlByMtrlCode(mtrlParam);
		// With version control the BOM must match bom_ver. Without it, only BOMs with a null or
		// empty bom_ver match.
		if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
			querSql.append(" and a.bom_ver=:bom_ver ");
		} else {
			querSql.append(" and (a.bom_ver is null or a.bom_ver='') ");
		}

		// row is the bind source, so is_valid must be set to "y" on it before this select. The
		// bom_ver bind is used only when version control is on.
		dsBomDt = masterDaoHelper.select(querSql.toString(), row);

		// 没有数据或有bom_id为空的数据时报错：有版本控制报 bs.msg.0707，否则报 bs.msg.0708
		// 过滤出bom_id为空的数据
		List<DataRowImpl> dsBomDtIsNullJude = (List<DataRowImpl>) dsBomDt.stream().filter(o -> o.notExistsOrIsEmpty("bom_id")).collect(Collectors.toList());
		// bom_id不为空中查出的有数据
		if (!dsBomDt.isEmpty() && dsBomDtIsNullJude.size() <= 0) {

			// Continues only when the query returned rows and none of them lacks bom_id. Otherwise
			// the error is chosen by the same version-control flag.
			DataRow dealBomDtFirstParam = DataRowImpl.create();
			dealBomDtFirstParam.setObject("row", row);
			dealBomDtFirstParam.setObject("ds_bom_dt", dsBomDt);
			dealDsBomDt(dealBomDtFirstParam);
			// 处理BOM数据生成需要数据
			DataRow dealBomDtParam = DataRowImpl.create();
			dealBomDtParam.setObject("row", row);
			dealBomDtParam.setObject("ds_bom_dt", dsBomDt);
			dealBomDtParam.setObject("mtrl_dt", mtrlDt);
			dealBomDtParam.setString("need_filter_point_str", "y");
			dealBomDtParam.setString("is_smt", "y");
			dealBomDtParam.setInt("bom_side", bomSide);

			// These values go onto row, which is passed inside dealBomDtParam, so they must be set
			// before createDataForDsBomDt runs.
			if (row.existsAndNotEmpty("not_need_fl_rule")) {
				row.setInt("fl_rule", 1);
				row.setString("mo_code", "-");
			}
			moMnMtrl = this.bsService.createDataForDsBomDt(dealBomDtParam);
			moMnMtrl.forEach(o -> {
				o.setString("phase_code", row.getString("phase_code"));
				o.setString("prod_code", row.getString("prod_code"));
			});
			result.setObject("bs_mn_mtrl", moMnMtrl);
			importVerification02(moMnMtrl, "n");
			importVerification03(moMnMtrl, "n");
			importVerification06(moMnMtrl, "n");
			// When not_need_fl_rule is given, the fl_rule check is skipped, matching the fixed
			// fl_rule of 1 set above.
			if (row.notExistsOrIsEmpty("not_need_fl_rule")) {
				importVerification04(moMnMtrl, "n");
			}
			importVerification05(moMnMtrl);
			importVerification07(moMnMtrl, "n");
			importVerification11(moMnMtrl, row.getNumeric("p_qty"), "n");
			importVerification13(moMnMtrl, "n");
			Params params = new Params();
			params.setString("org_code", orgCode);
			params.setString("prod_code", prodCode);
			params.setString("phase_code", phaseCode);
			params.setObject("ds_mn_mtrl", moMnMtrl);
			params.setString("tp_code", tpCode);
			params.setString("bom_ver", bomVer);
			DataTable tmpOpts = bsService.bsGetMoSkuTnForSmt(params);
			result.setObject("bs_mn_opts", tmpOpts);
			return result;
		} else {
			if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0707", prodCode, bomVer, orgCode));
			} else {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0708", prodCode, orgCode));
			}
		}
	}
}
