package com.renvevex.ims.common.service.smt.producemanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class SmtIntelligenceTranByDevService extends BaseService {

	/**
	 * 根据上下投数量计算关键物料的用量
	 * @param topQtys 上投产品数量
	 * @param botQtys 下投产品数量
	 * @param dsTqtysRow 排单数量DataRow
	 * @param bsMoRow BS_MO 排单DataRow
	 * @return
	 */
	private DataTable summaryMtrlDosageWithTopAndBot(BigDecimal topQtys, BigDecimal botQtys, int bsp001Val, DataRow dsTqtysRow, DataRow bsMoRow) {
		DataTable mtrlSummaryTable = new DataTable();
		String orgCode = bsMoRow.getString("org_code");
		String moCode = bsMoRow.getString("mo_code");
		String phaseCode = bsMoRow.getString("phase_code");
		BigDecimal pQty = dsTqtysRow.getNumeric("p_qty");
		// A null side quantity counts as zero, so that side adds no demand below.
		topQtys = null == topQtys ? BigDecimal.ZERO : topQtys;
		botQtys = null == botQtys ? BigDecimal.ZERO : botQtys;

		// 当前的拆分比例，不可能大于1
		BigDecimal crt = NumberUtils.divide(topQtys, pQty);
		// A ratio above 1 is capped at 1, so putting more than the scheduled quantity on one side
		// never asks for more than the full demand. For example, with p_qty 100 and topQtys 150,
		// crt becomes 1 instead of 1.5.
		crt = NumberUtils.greater(crt, BigDecimal.ONE) ? BigDecimal.ONE : crt;
		BigDecimal crb = NumberUtils.divide(botQtys, pQty);
		crb = NumberUtils.greater(crb, BigDecimal.ONE) ? BigDecimal.ONE : crb;

		// A bsp001Val of 0 sums demand per material code. Any other value sums per merged group of
		// main codes.
		if (bsp001Val == 0) {
			// 按物料编码汇总
			DataTable mpqtysTable = getMtrlMpQtysGroupByMtrlCode(orgCode, moCode);
			DataTable bsMnMtrlNnQtysTable = getBsMnMtrlNnQtysGroupMtrlCode(orgCode, moCode);
			DataTable mtrllocDosagesTable = getMtrllocDosagesGroupByMtrlCode(orgCode, moCode);
			DataTable newMpqtysTable = sumMpqtysGroupByMtrlCode(mpqtysTable);
			DataTable newBsMnMtrlNnQtysTable = sumNnqtysGroupByMtrlCode(bsMnMtrlNnQtysTable);
			for (DataRow bsMnMtrlMnQtysRow : newBsMnMtrlNnQtysTable.getRows()) {
				String mtrlCode = bsMnMtrlMnQtysRow.getString("mtrl_code");
				int mtrlSpcl = bsMnMtrlMnQtysRow.getInt("mtrl_spcl");
				String isMain = bsMnMtrlMnQtysRow.getString("is_main");
				String mainCode = bsMnMtrlMnQtysRow.getString("main_code");
				BigDecimal nnQtys = bsMnMtrlMnQtysRow.getNumeric("nn_qtys");
				// When a material has no pool row, an empty row built for that code stands in for
				// it, so every demand row still yields a summary row.
				BigDecimal mpQtys = null;
				BigDecimal tns = null;
				// 过滤当前物料的库存数据
				mpQtys = newMpqtysTable.stream()
						.filter(x -> StringUtils.equals(x.getString("mtrl_code"), mtrlCode))
						.findFirst()
						.orElse((DataRowImpl) getEmptyMpQtysRow(mtrlCode))
						.getNumeric("mpqtys");

				// mtrl_spcl 为4时按较大的拆分比例计算
				if (mtrlSpcl == 4) {
					// Material with mtrl_spcl 4 takes the larger of the two ratios rather than
					// adding the sides, and in this branch it is not rounded up.
					BigDecimal maxCr = NumberUtils.greater(crt, crb) ? crt : crb;
					tns = NumberUtils.multiply(nnQtys, maxCr);
				} else {
					DataRow mtrllocDosagesRow = mtrllocDosagesTable.stream()
							.filter(m -> StringUtils.equals(m.getString("mtrl_code"), mtrlCode))
							.findFirst()
							.orElse((DataRowImpl) getEmptyMtrllocDosagesRow(mtrlCode));
					BigDecimal topDosages = mtrllocDosagesRow.getNumeric("top_dosages");
					BigDecimal botDosages = mtrllocDosagesRow.getNumeric("bot_dosages");
					BigDecimal dosages = mtrllocDosagesRow.getNumeric("dosages");
					// A zero total dosage is replaced by 1 so the two divisions below always have
					// a nonzero divisor.
					dosages = NumberUtils.equal(dosages, BigDecimal.ZERO) ? BigDecimal.ONE : dosages;
					// 上投的需求数量
					BigDecimal tnst = NumberUtils.multiply(nnQtys, crt);
					tnst = NumberUtils.multiply(tnst, topDosages);
					tnst = NumberUtils.divide(tnst, dosages);
					// 下投的需求数量
					BigDecimal tnsb = NumberUtils.multiply(nnQtys, crb);
					tnsb = NumberUtils.multiply(tnsb, botDosages);
					tnsb = NumberUtils.divide(tnsb, dosages);
					tns = NumberUtils.add(tnst, tnsb);
					// 向上取整
					tns = tns.setScale(0, RoundingMode.UP);
				}

				DataRow t = createSummaryMtrlRow(mtrlCode, mainCode, isMain, mtrlSpcl, tns, mpQtys);
				mtrlSummaryTable.add((DataRowImpl) t);
			}
		} else {
			// 按合并后的主代码汇总
			DataTable mpqtyTable = getMtrlMpQty(orgCode, moCode);
			DataTable bsMnMtrlNnQtyTable = getBsMnMtrlNnQty(orgCode, moCode);
			DataTable mtrllocDosageTable = getMtrllocDosage(orgCode, moCode);
			DataTable mainCodesNnQtysTable = mergerMainCode(new ArrayList<>(bsMnMtrlNnQtyTable.getRows()));

			// 迭代所有的物料
			for (DataRow row : mainCodesNnQtysTable.getRows()) {
				BigDecimal nnQtys = row.getNumeric("nn_qtys");
				int mtrlSpcl = row.getInt("mtrl_spcl");
				String mainCodes = row.getString("main_codes");
				String[] mainCodeArr = StringUtils.split(mainCodes, ",");
				List<BigDecimal> topDosagesList = new ArrayList<>();
				List<BigDecimal> botDosagesList = new ArrayList<>();
				List<BigDecimal> dosagesList = new ArrayList<>();
				List<BigDecimal> mpqtysList = new ArrayList<>();
				// Each of the four lists gets exactly one entry per code in main_codes. A code
				// with no matching rows contributes zero, so the sums below cover the whole merged
				// group.
				for (String mainCode : mainCodeArr) {
					// 当前的物料的上投用量
					BigDecimal currentMainCodeTopDosage = BigDecimal.ZERO;
					if (mtrllocDosageTable.isNotEmpty()) {
						List<DataRow> tmpList = mtrllocDosageTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
								.collect(Collectors.toList());
						if (!CollectionUtils.isEmpty(tmpList)) {
							Optional<BigDecimal> optional = tmpList.stream()
									.map(x -> {
										return null == x.getNumeric("top_dosage") ? BigDecimal.ZERO : x.getNumeric("top_dosage");
									})
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (optional.isPresent()) {
								currentMainCodeTopDosage = optional.get();
							}
						}
					}
					topDosagesList.add(currentMainCodeTopDosage);

					// 当前物料的下投用量
					BigDecimal currentMainCodeBotDosage = BigDecimal.ZERO;
					if (mtrllocDosageTable.isNotEmpty()) {
						List<DataRow> tmpList = mtrllocDosageTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
								.collect(Collectors.toList());
						if (!CollectionUtils.isEmpty(tmpList)) {
							Optional<BigDecimal> optional = tmpList.stream()
									.map(x -> {
										return null == x.getNumeric("bot_dosage") ? BigDecimal.ZERO : x.getNumeric("bot_dosage");
									})
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (optional.isPresent()) {
								currentMainCodeBotDosage = optional.get();
							}
						}
					}
					botDosagesList.add(currentMainCodeBotDosage);

					// 当前物料的总投用量
					BigDecimal currentMainCodeDosage = BigDecimal.ZERO;
					if (mtrllocDosageTable.isNotEmpty()) {
						List<DataRow> tmpList = mtrllocDosageTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
								.collect(Collectors.toList());
						if (!CollectionUtils.isEmpty(tmpList)) {
							Optional<BigDecimal> optional = tmpList.stream()
									.map(x -> {
										return null == x.getNumeric("dosage") ? BigDecimal.ZERO : x.getNumeric("dosage");
									})
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (optional.isPresent()) {
								currentMainCodeDosage = optional.get();
							}
						}
					}
					dosagesList.add(currentMainCodeDosage);

					// 当前批次物料池中物料的库存
					BigDecimal currentMainCodeMpQty = BigDecimal.ZERO;
					if (mpqtyTable.isNotEmpty()) {
						List<DataRow> tmpList = mpqtyTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
								.collect(Collectors.toList());
						if (!CollectionUtils.isEmpty(tmpList)) {
							Optional<BigDecimal> optional = tmpList.stream()
									.map(x -> {
										return null == x.getNumeric("mpqty") ? BigDecimal.ZERO : x.getNumeric("mpqty");
									})
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (optional.isPresent()) {
								currentMainCodeMpQty = optional.get();
							}
						}
					}
					mpqtysList.add(currentMainCodeMpQty);
				}

				// 当前合并物料的上投用量
				BigDecimal topDosages = ((BigDecimal) topDosagesList.stream()
						.reduce((x, y) -> NumberUtils.add(x, y)).get());
				// 当前合并物料的下投用量
				BigDecimal botDosages = ((BigDecimal) botDosagesList.stream()
						.reduce((x, y) -> NumberUtils.add(x, y)).get());
				// 当前合并物料的总投用量
				BigDecimal dosages = ((BigDecimal) dosagesList.stream()
						.reduce((x, y) -> NumberUtils.add(x, y)).get());
				BigDecimal mpQtys = ((BigDecimal) mpqtysList.stream()
						.reduce((x, y) -> NumberUtils.add(x, y)).get());
				BigDecimal tns = null;
				if (mtrlSpcl == 4) {
					BigDecimal maxCr = NumberUtils.greater(crt, crb) ? crt : crb;
					tns = NumberUtils.multiply(nnQtys, maxCr);
				} else {
					// 当前物料的需求数量
					BigDecimal tnst = NumberUtils.multiply(nnQtys, crt);
					tnst = NumberUtils.multiply(tnst, topDosages);
					tnst = NumberUtils.divide(tnst, dosages);
					BigDecimal tnsb = NumberUtils.multiply(nnQtys, crb);
					tnsb = NumberUtils.multiply(tnsb, botDosages);
					tnsb = NumberUtils.divide(tnsb, dosages);
					tns = NumberUtils.add(tnst, tnsb);
				}
				// Here both branches are rounded up, including mtrl_spcl 4, unlike the per-code
				// branch. For example, 12.1 becomes 13.
				tns = tns.setScale(0, RoundingMode.UP);
				// Merged rows have no single material code. They carry the joined main codes and
				// is_main "y".
				DataRow t = createSummaryMtrlRow(null, mainCodes, "y", mtrlSpcl, tns, mpQtys);
				mtrlSummaryTable.add((DataRowImpl) t);
			}
		}
		return mtrlSummaryTable;
	}

	/**
	 * 按整体投产数量计算关键物料的用量
	 * @param tQtys 投产数量
	 * @param dsTqtysRow 排单数量DataRow
	 * @param bsMoRow BS_MO DataRow
	 * @return
	 */
	private DataTable summaryMtrlDosageWithWhole(BigDecimal tQtys, int bsp001Val, DataRow dsTqtysRow, DataRow bsMoRow) {
		DataTable mtrlSummaryTable = new DataTable();
		String orgCode = bsMoRow.getString("org_code");
		String moCode = bsMoRow.getString("mo_code");
		String phaseCode = bsMoRow.getString("phase_code");
		BigDecimal pQty = dsTqtysRow.getNumeric("p_qty");
		// The whole quantity is split with one ratio capped at 1. For example, tQtys 100 with
		// p_qty 100 gives cr 1.
		BigDecimal cr = NumberUtils.divide(tQtys, pQty);
		boolean appointMtrl = false;
		// Per-code summing with the pool lookup happens only when the whole quantity covers the
		// schedule and bsp001Val is 0. Every other case takes the merged main code branch.
		if (NumberUtils.greaterEqual(cr, BigDecimal.ONE)) {
			cr = BigDecimal.ONE;
			// bs_p001 = 0 并且拆分比例不小于1 则 appointMtrl = y
			if (bsp001Val == 0) {
				appointMtrl = true;
			}
		}
		// appointMtrl = y 根据mtrl_code分组汇总用量，并且查询物料池该code的库存
		if (appointMtrl) {
			DataTable mpqtysTable = getMtrlMpQtysGroupByMtrlCode(orgCode, moCode);
			DataTable newMpqtysTable = sumMpqtysGroupByMtrlCode(mpqtysTable);
			DataTable bsMnMtrlNnQtysTable = getBsMnMtrlNnQtysGroupMtrlCode(orgCode, moCode);
			DataTable newBsMnMtrlNnQtysTable = sumNnqtysGroupByMtrlCode(bsMnMtrlNnQtysTable);

			for (DataRow bsMnMtrlMnQtysRow : newBsMnMtrlNnQtysTable.getRows()) {
				String mtrlCode = bsMnMtrlMnQtysRow.getString("mtrl_code");
				String isMain = bsMnMtrlMnQtysRow.getString("is_main");
				String mainCode = bsMnMtrlMnQtysRow.getString("main_code");
				int mtrlSpcl = bsMnMtrlMnQtysRow.getInt("mtrl_spcl");
				BigDecimal nnQtys = bsMnMtrlMnQtysRow.getNumeric("nn_qtys");
				// The result is rounded up to whole units. For example, nn_qtys 251 × cr 0.3 =
				// 75.3, which becomes 76.
				BigDecimal tns = NumberUtils.multiply(nnQtys, cr);
				tns = tns.setScale(0, RoundingMode.UP);
				BigDecimal mpqtys = newMpqtysTable.stream()
						.filter(x -> StringUtils.equals(x.getString("mtrl_code"), mtrlCode))
						.findFirst()
						.orElse((DataRowImpl) getEmptyMpQtysRow(mtrlCode))
						.getNumeric("mpqtys");
				DataRow r = createSummaryMtrlRow(mtrlCode, mainCode, isMain, mtrlSpcl, tns, mpqtys);
				mtrlSummaryTable.add((DataRowImpl) r);
			}
		} else {
			// 按合并后的主代码汇总
			DataTable mpqtyTable = getMtrlMpQty(orgCode, moCode);
			DataTable bsMnMtrlNnQtyTable = getBsMnMtrlNnQty(orgCode, moCode);
			DataTable mtrllocDosageTable = getMtrllocDosage(orgCode, moCode);
			DataTable mainCodesNnQtysTable = mergerMainCode(new ArrayList<>(bsMnMtrlNnQtyTable.getRows()));

			for (DataRow row : mainCodesNnQtysTable.getRows()) {
				List<BigDecimal> mpqtysList = new ArrayList<>();
				BigDecimal nnQtys = row.getNumeric("nn_qtys");
				int mtrlSpcl = row.getInt("mtrl_spcl");
				String mainCodes = row.getString("main_codes");
				String[] mainCodeArr = StringUtils.split(mainCodes, ",");
				for (String mainCode : mainCodeArr) {
					// 当前批次物料池中物料的库存
					BigDecimal currentMainCodeMpQty = BigDecimal.ZERO;
					if (mpqtyTable.isNotEmpty()) {
						List<DataRow> tmpList = mpqtyTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
								.collect(Collectors.toList());
						if (!CollectionUtils.isEmpty(tmpList)) {
							Optional<BigDecimal> reduce = tmpList.stream()
									.map(x -> {
										return null == x.getNumeric("mpqty") ? BigDecimal.ZERO : x.getNumeric("mpqty");
									})
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (reduce.isPresent()) {
								currentMainCodeMpQty = reduce.get();
							}
						}
					}
					mpqtysList.add(currentMainCodeMpQty);
				}

				// 当前合并物料的库存
				BigDecimal mpQtys = ((BigDecimal) mpqtysList.stream()
						.reduce((x, y) -> NumberUtils.add(x, y)).get());
				BigDecimal tns = NumberUtils.multiply(nnQtys, cr);
				tns = tns.setScale(0, RoundingMode.UP);
				DataRow r = createSummaryMtrlRow(null, mainCodes, "y", mtrlSpcl, tns, mpQtys);
				mtrlSummaryTable.add((DataRowImpl) r);
			}
		}
		return mtrlSummaryTable;
	}

	/**
	 * 根据物编汇总用量
	 * @param bsMnMtrlNnQtysTable
	 * @return
	 */
	private DataTable sumNnqtysGroupByMtrlCode(DataTable bsMnMtrlNnQtysTable) {
		// Every row needs a non-null mtrl_code, because Collectors.groupingBy rejects null keys.
		// The groups it builds are never empty, so get(0) and the reduce get() below always have
		// an element.
		Map<String, List<DataRowImpl>> tmpGroupListMap = bsMnMtrlNnQtysTable.stream()
				.collect(Collectors.groupingBy(x -> x.getString("mtrl_code"), Collectors.toList()));
		DataTable newBsMnMtrlNnQtysTable = new DataTable();
		for (Map.Entry<String, List<DataRowImpl>> entry : tmpGroupListMap.entrySet()) {
			List<DataRowImpl> tmpList = entry.getValue();
			// A missing main_code becomes an empty slot, so codes A, (none), B join as "A,,B".
			String mainCodesStr = tmpList.stream().map(x -> x.existsAndNotEmpty("main_code") ? x.getString
					("main_code") : "")
					.collect(Collectors.joining(","));
			DataRow tmpRow = tmpList.get(0);
			// 汇总当前物料的用量
			DataRow groupByMtrlRow = DataRowImpl.create();
			// Fields other than nn_qtys and main_code are taken from the first row of the group
			// only.
			groupByMtrlRow.addAll(tmpRow);
			BigDecimal currentGroupNnQtys = tmpList.stream()
					.map(x -> x.existsAndNotEmpty("nn_qtys") ? x.getNumeric("nn_qtys") : BigDecimal.ZERO)
					.reduce((x, y) -> NumberUtils.add(x, y)).get();
			groupByMtrlRow.setObject("nn_qtys", currentGroupNnQtys);
			groupByMtrlRow.setObject("main_code", mainCodesStr);
			newBsMnMtrlNnQtysTable.add((DataRowImpl) groupByMtrlRow);
		}
		return newBsMnMtrlNnQtysTable;
	}

	/**
	 * 根据物料编码汇总库存
	 * @param mpqtysTable
	 * @return
	 */
	private DataTable sumMpqtysGroupByMtrlCode(DataTable mpqtysTable) {
		// Every row needs a non-null mtrl_code for groupingBy, and each group holds at least one
		// row.
		Map<String, List<DataRowImpl>> mtrlCodeGroupMpqtysListMap = mpqtysTable.stream()
				.collect(Collectors.groupingBy(x -> x.getString("mtrl_code"), Collectors.toList()));
		DataTable newMpqtysTable = new DataTable();
		for (Map.Entry<String, List<DataRowImpl>> entry : mtrlCodeGroupMpqtysListMap.entrySet()) {
			List<DataRowImpl> tmpList = entry.getValue();
			String mainCodesStr = tmpList.stream()
					.map(x -> x.existsAndNotEmpty("main_code") ? x.getString("main_code") : "")
					.collect(Collectors.joining(","));
			DataRow tmpRow = tmpList.get(0);
			// 汇总当前物料的库存
			DataRow groupByMtrlRow = DataRowImpl.create();
			groupByMtrlRow.addAll(tmpRow);
			BigDecimal currentGroupMpqtys = tmpList.stream()
					.map(x -> x.existsAndNotEmpty("mpqtys") ? x.getNumeric("mpqtys") : BigDecimal.ZERO)
					.reduce((x, y) -> NumberUtils.add(x, y)).get();
			// The result row carries the group's summed mpqtys and the joined main codes.
			tmpRow.setObject("mpqtys", currentGroupMpqtys);
			tmpRow.setObject("main_code", mainCodesStr);;
			newMpqtysTable.add((DataRowImpl) tmpRow);
		}
		return newMpqtysTable;
	}

	/**
	 * 从物料池获取物料库存
	 * @param orgCode
	 * @param moCode
	 * @return
	 */
	private DataTable getMtrlMpQty(String orgCode, String moCode) {
		// Pool stock per row is lpn_init_qty minus bk_qty, restricted to mtrl_spcl 1 and 4. The
		// mo_code parameter is matched against mn_code.
		String sql = "select a.mtrl_code , \n" +
				" a.main_code ,a.is_main ,b.mtrl_name ,b.mtrl_desc,b.mtrl_spcl, \n" +
				" (a.lpn_init_qty -a.bk_qty) mpqty \n" +
				" from bs_mn_lpn a \n" +
				" inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
				" where a.org_code =:org_code \n" +
				" and a.mn_code =:mo_code \n" +
				" and b.mtrl_spcl in (1,4) \n" +
				" and a.mn_out_date between :mn_out_date1 and :mn_out_date2";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		// Only rows with mn_out_date from 180 days before the server time up to 1 day after it are
		// counted. Each bound reads the server time separately.
		p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.select(sql, p);
	}

}
