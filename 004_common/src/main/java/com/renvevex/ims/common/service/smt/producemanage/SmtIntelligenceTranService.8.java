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

public class SmtIntelligenceTranService extends BaseService {

	/**
	 * 按顶面、底面数量汇总物料的需领数和在库数
	 */
	private DataTable summaryMtrlDosageWithTopAndBot(BigDecimal topQtys, BigDecimal botQtys, int bsp001Val,
			DataRow dsTqtysRow, DataRow bsMoRow) {
		DataTable mtrlSummaryTable = new DataTable();
		String orgCode = bsMoRow.getString("org_code");
		String moCode = bsMoRow.getString("mo_code");
		String phaseCode = bsMoRow.getString("phase_code");
		BigDecimal pQty = dsTqtysRow.getNumeric("p_qty");
		// A null side quantity counts as zero, which gives a zero ratio for that side.
		topQtys = null == topQtys ? BigDecimal.ZERO : topQtys;
		botQtys = null == botQtys ? BigDecimal.ZERO : botQtys;
		// Share of the planned quantity done on each side, capped at 1. E.g. topQtys 300 with
		// p_qty 200 gives 1.5, which is used as 1.
		BigDecimal crt = NumberUtils.divide(topQtys, pQty);
		crt = NumberUtils.greater(crt, BigDecimal.ONE) ? BigDecimal.ONE : crt;
		BigDecimal crb = NumberUtils.divide(botQtys, pQty);
		crb = NumberUtils.greater(crb, BigDecimal.ONE) ? BigDecimal.ONE : crb;
		// bsp001Val 0 summarises per material. Any other value summarises per merged main-product
		// row.
		if (bsp001Val == 0) {
			// 1.取出相关物料的需领和在库
			DataTable mpqtysTable = getMtrlMpQtysGroupByMtrlCode(orgCode, moCode);
			DataTable bsMnMtrlNnQtysTable = getBsMnMtrlNnQtysGroupMtrlCode(orgCode, moCode);
			DataTable mtrllocDosagesTable = getMtrllocDosagesGroupByMtrlCode(orgCode, moCode);
			// 将原数据按物料编码合并一下
			mpqtysTable = sumMpqtysGroupByMtrlCode(mpqtysTable);
			// The grouped queries also group by main_code and is_main, so one material can come
			// back as several rows. Merging gives one row per material, with main_code as a
			// comma-joined list.
			bsMnMtrlNnQtysTable = sumNnqtysGroupByMtrlCode(bsMnMtrlNnQtysTable);
			// 3.整合数据产生批次明细并返回
			for (DataRow bsMnMtrlMnQtysRow : bsMnMtrlNnQtysTable.getRows()) {
				String mtrlCode = bsMnMtrlMnQtysRow.getString("mtrl_code");
				int mtrlSpcl = bsMnMtrlMnQtysRow.getInt("mtrl_spcl");
				String isMain = bsMnMtrlMnQtysRow.getString("is_main");
				String mainCode = bsMnMtrlMnQtysRow.getString("main_code");// 因为上面已经合并过，所以这里也可以直接取
				
				BigDecimal nnQtys = bsMnMtrlMnQtysRow.getNumeric("nn_qtys");
				// A material with no stock row gets zero stock from the placeholder row.
				BigDecimal mpQtys = null;
				BigDecimal tns = null;
				// 获取物料的在库量
				mpQtys = mpqtysTable.stream()
						.filter(x -> StringUtils.equals(x.getString("mtrl_code"), mtrlCode)).findFirst()
						.orElse((DataRowImpl) getEmptyMpQtysRow(mtrlCode)).getNumeric("mpqtys");

				//计算物料的需领数
				if (mtrlSpcl == 4) {
					//特殊物料
					BigDecimal maxCr = NumberUtils.greater(crt, crb) ? crt : crb;
					// A special material (mtrl_spcl 4) is scaled only by the larger side ratio and
					// ignores dosages. In this branch its result is not rounded up.
					tns = NumberUtils.multiply(nnQtys, maxCr);
				}else {
					//普通物料
					DataRow mtrllocDosagesRow = mtrllocDosagesTable.stream().filter(m -> StringUtils.equals(m.getString("mtrl_code"), mtrlCode))
							.findFirst().orElse((DataRowImpl) getEmptyMtrllocDosagesRow(mtrlCode));
					BigDecimal topDosages = mtrllocDosagesRow.getNumeric("top_dosages");
					BigDecimal botDosages = mtrllocDosagesRow.getNumeric("bot_dosages");
					BigDecimal dosages = mtrllocDosagesRow.getNumeric("dosages");
					// A zero total dosage is read as 1, so the divisions below keep the side
					// product instead of dividing by zero.
					dosages = NumberUtils.equal(dosages, BigDecimal.ZERO) ? BigDecimal.ONE : dosages;
					// E.g. nn_qtys 100, crt 0.5, crb 1, top 2, bot 1, dosages 3. The top part is
					// about 33.33 and the bottom part about 33.33, so the sum of about 66.67 is
					// rounded up to 67.
					BigDecimal tnst = NumberUtils.multiply(nnQtys,crt);
					tnst = NumberUtils.multiply(tnst,topDosages);
					tnst = NumberUtils.divide(tnst, dosages);
					BigDecimal tnsb = NumberUtils.multiply(nnQtys,crb);
					tnsb = NumberUtils.multiply(tnsb,botDosages);
					tnsb = NumberUtils.divide(tnsb, dosages);
					tns = NumberUtils.add(tnst, tnsb);

					tns = tns.setScale(0, RoundingMode.UP);
				}
				DataRow t = createSummaryMtrlRow(mtrlCode, mainCode, isMain, mtrlSpcl, tns, mpQtys);
				mtrlSummaryTable.add((DataRowImpl) t);
			}
		}
		else
		{
			// 1.取出相关物料的需领和在库
			DataTable mpqtyTable = getMtrlMpQty(orgCode, moCode);
			DataTable bsMnMtrlNnQtyTable = getBsMnMtrlNnQty(orgCode, moCode);
			DataTable mtrllocDosageTable = getMtrllocDosage(orgCode, moCode);

			// 3.合并主产品后的部分
			DataTable newQtBom = mergerMainCode(new ArrayList<>(bsMnMtrlNnQtyTable.getRows()));

			for (DataRow row : newQtBom.getRows()) {
				BigDecimal nnQtys = row.getNumeric("nn_qtys");
				int mtrlSpcl = row.getInt("mtrl_spcl");
				String mainCodes = row.getString("main_codes");

				// main_codes must hold at least one code. With none, the lists below stay empty
				// and the get() calls after the loop throw. Empty pieces between commas are
				// dropped by split.
				String [] mainCodeArr = StringUtils.split(mainCodes,",");

				List<BigDecimal>	topDosagesList = new ArrayList<BigDecimal>();
				List<BigDecimal>	botDosagesList =  new ArrayList<BigDecimal>();
				List<BigDecimal>	dosagesList =  new ArrayList<BigDecimal>();
				List<BigDecimal>	mpqtysList = new ArrayList<BigDecimal>();

				for(String mainCode : mainCodeArr) {
					//针对每个主产品的上下限和在库
					BigDecimal currentMainCodeTopDosage = BigDecimal.ZERO;
					// Rows for each main code are summed. A missing row or a null column adds
					// zero.
					if (mtrllocDosageTable.isNotEmpty()) {
						List<DataRow> tmpList = mtrllocDosageTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode)).collect(Collectors.toList());

						if(!CollectionUtils.isEmpty(tmpList)){
							Optional<BigDecimal> optional = tmpList.stream()
									.map(x -> null == x.getNumeric("top_dosage") ? BigDecimal.ZERO : x.getNumeric("top_dosage"))
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (optional.isPresent()) {
								currentMainCodeTopDosage = optional.get();
							}
						}
					}
					topDosagesList.add(currentMainCodeTopDosage);

					BigDecimal currentMainCodeBotDosage = BigDecimal.ZERO;
					if (mtrllocDosageTable.isNotEmpty()) {
						List<DataRow> tmpList = mtrllocDosageTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode)).collect(Collectors.toList());

						if(!CollectionUtils.isEmpty(tmpList)){
							Optional<BigDecimal> optional = tmpList.stream()
									.map(x -> null == x.getNumeric("bot_dosage") ? BigDecimal.ZERO : x.getNumeric("bot_dosage"))
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (optional.isPresent()) {
								currentMainCodeBotDosage = optional.get();
							}
						}
					}
					botDosagesList.add(currentMainCodeBotDosage);

					BigDecimal currentMainCodeDosage = BigDecimal.ZERO;
					if (mtrllocDosageTable.isNotEmpty()) {
						List<DataRowImpl> tmpList = mtrllocDosageTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode)).collect(Collectors.toList());

						if(!CollectionUtils.isEmpty(tmpList)){
							Optional<BigDecimal> optional = tmpList.stream()
									.map(x -> null == x.getNumeric("dosage") ? BigDecimal.ZERO : x.getNumeric("dosage"))
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (optional.isPresent()) {
								currentMainCodeDosage = optional.get();
							}
						}
					}
					dosagesList.add(currentMainCodeDosage);

					BigDecimal currentMainCodeMpQty = BigDecimal.ZERO;
					if (mpqtyTable.isNotEmpty()) {
						List<DataRowImpl>  tmpList = mpqtyTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode)).collect(Collectors.toList());

						if(!CollectionUtils.isEmpty(tmpList)){
							Optional<BigDecimal> optional = tmpList.stream()
									.map(x -> null == x.getNumeric("mpqty") ? BigDecimal.ZERO : x.getNumeric("mpqty"))
									.reduce((x, y) -> NumberUtils.add(x, y));
							if (optional.isPresent()) {
								currentMainCodeMpQty = optional.get();
							}
						}
					}
					mpqtysList.add(currentMainCodeMpQty);
				}
				//合并所有主产品的上下限之和，
				BigDecimal topDosages   = topDosagesList.stream().reduce((x, y) -> NumberUtils.add(x, y)).get();
				// Each list holds one entry per main code, so these sums cover every main product
				// in main_codes.
				BigDecimal botDosages   = botDosagesList.stream().reduce((x, y) -> NumberUtils.add(x, y)).get();
				BigDecimal dosages   = dosagesList.stream().reduce((x, y) -> NumberUtils.add(x, y)).get();
				BigDecimal mpQtys   = mpqtysList.stream().reduce((x, y) -> NumberUtils.add(x, y)).get();
				BigDecimal tns = null;
				if (mtrlSpcl == 4) {
					//特殊物料
					BigDecimal maxCr = NumberUtils.greater(crt, crb) ? crt : crb;
					tns = NumberUtils.multiply(nnQtys, maxCr);
				}else{
					//普通物料
					BigDecimal tnst = NumberUtils.multiply(nnQtys,crt);
					tnst = NumberUtils.multiply(tnst,topDosages);
					tnst = NumberUtils.divide(tnst, dosages);
					BigDecimal tnsb = NumberUtils.multiply(nnQtys,crb);
					tnsb = NumberUtils.multiply(tnsb,botDosages);
					tnsb = NumberUtils.divide(tnsb, dosages);
					tns =  NumberUtils.add(tnst,tnsb);
				}
				// In this branch both special and normal materials are rounded up to whole units.
				tns = tns.setScale(0, RoundingMode.UP);
				// A merged row has no single material code. Its main_codes list fills the
				// main-code field and is_main is set to "y".
				DataRow t = createSummaryMtrlRow(null, mainCodes, "y", mtrlSpcl, tns, mpQtys);
				mtrlSummaryTable.add((DataRowImpl)t);
			}
		}
		return mtrlSummaryTable;
	}

	/**
	 * 按整体数量汇总物料的需领数和在库数
	 */
	private DataTable summaryMtrlDosageWithWhole(BigDecimal tQtys	, int bsp001Val, DataRow dsTqtysRow,
			DataRow bsMoRow) {
		DataTable mtrlSummaryTable = new DataTable();
		String orgCode = bsMoRow.getString("org_code");
		String moCode = bsMoRow.getString("mo_code");
		String phaseCode = bsMoRow.getString("phase_code");
		BigDecimal pQty = dsTqtysRow.getNumeric("p_qty");
		// A ratio of 1 or more means the whole planned quantity is covered.
		BigDecimal cr = NumberUtils.divide(tQtys, pQty);
		boolean appointMtrl = false;
		// The ratio is capped at 1. Only a capped ratio with bsp001Val 0 takes the per-material
		// path, so a partial quantity always goes through the merged main-product path. E.g. tQtys
		// 500 over p_qty 400 gives 1.25, which is used as 1.
		if (NumberUtils.greaterEqual(cr, BigDecimal.ONE)) {
			cr = BigDecimal.ONE;
			if (bsp001Val == 0) {
				appointMtrl = true;
			}
		}
		if (appointMtrl) {
            //1.需从物料上取到需领数和在库数
            DataTable mpqtysTable = getMtrlMpQtysGroupByMtrlCode(orgCode, moCode);
			//mpqtysTable 按mtrl_code分组
			DataTable newMpqtysTable =  sumMpqtysGroupByMtrlCode(mpqtysTable);

			DataTable bsMnMtrlNnQtysTable = getBsMnMtrlNnQtysGroupMtrlCode(orgCode, moCode);
			//bsMnMtrlNnQtysTable 按mtrl_code分组
			DataTable newBsMnMtrlNnQtysTable = sumNnqtysGroupByMtrlCode(bsMnMtrlNnQtysTable);
			for (DataRow bsMnMtrlMnQtysRow : newBsMnMtrlNnQtysTable.getRows()) {
				String mtrlCode = bsMnMtrlMnQtysRow.getString("mtrl_code");
				String isMain = bsMnMtrlMnQtysRow.getString("is_main");
				String mainCode = bsMnMtrlMnQtysRow.getString("main_code");
				int mtrlSpcl = bsMnMtrlMnQtysRow.getInt("mtrl_spcl");
				BigDecimal nnQtys = bsMnMtrlMnQtysRow.getNumeric("nn_qtys");
				// In whole mode the requirement ignores dosages and material type: it is nn_qtys
				// times the capped ratio, rounded up. E.g. nn_qtys 7 at ratio 0.5 gives 3.5, so 4.
				BigDecimal tns = NumberUtils.multiply(nnQtys, cr);
				tns = tns.setScale(0, RoundingMode.UP);
				BigDecimal mpqtys = newMpqtysTable.stream()
						.filter(x -> StringUtils.equals(x.getString("mtrl_code"), mtrlCode)).findFirst()
						.orElse((DataRowImpl) getEmptyMpQtysRow(mtrlCode)).getNumeric("mpqtys");
				DataRow r = createSummaryMtrlRow(mtrlCode, mainCode, isMain, mtrlSpcl, tns, mpqtys);
				mtrlSummaryTable.add((DataRowImpl) r);
			}
		}else{

			// 1.取出相关物料的需领和在库
			DataTable mpqtyTable = getMtrlMpQty(orgCode, moCode);
			DataTable bsMnMtrlNnQtyTable = getBsMnMtrlNnQty(orgCode, moCode);
			DataTable mtrllocDosageTable = getMtrllocDosage(orgCode, moCode); //这个在这里未使用到

			// 3.合并主产品后的部分
			DataTable newQtBom = mergerMainCode(new ArrayList<>(bsMnMtrlNnQtyTable.getRows()));
			for (DataRow row : newQtBom.getRows()) {
				List<BigDecimal>	mpqtysList = new ArrayList<BigDecimal>();
				BigDecimal nnQtys = row.getNumeric("nn_qtys");
				int mtrlSpcl = row.getInt("mtrl_spcl");
				String mainCodes = row.getString("main_codes");
				String [] mainCodeArr = StringUtils.split(mainCodes,",");

				for(String mainCode : mainCodeArr) {
					BigDecimal currentMainCodeMpQty = BigDecimal.ZERO;
					if (mpqtyTable.isNotEmpty()) {
						List<DataRow> tmpList = mpqtyTable.stream()
								.filter(x -> StringUtils.equals(x.getString("main_code"), mainCode)).collect(Collectors.toList());
						if(!CollectionUtils.isEmpty(tmpList)){
							Optional<BigDecimal> reduce = tmpList.stream()
									.map(x -> null == x.getNumeric("mpqty") ? BigDecimal.ZERO : x.getNumeric("mpqty"))
									.reduce((x, y) -> NumberUtils.add(x, y));
							if(reduce.isPresent()){
								currentMainCodeMpQty = reduce.get();
							}
						}
					}
					mpqtysList.add(currentMainCodeMpQty);
				}
				BigDecimal mpQtys   = mpqtysList.stream().reduce((x, y) -> NumberUtils.add(x, y)).get();
				BigDecimal tns = NumberUtils.multiply(nnQtys,cr);
				tns = tns.setScale(0, RoundingMode.UP);
				DataRow r = createSummaryMtrlRow(null, mainCodes, "y", mtrlSpcl, tns, mpQtys);
				mtrlSummaryTable.add((DataRowImpl) r);

			}
		}
		return mtrlSummaryTable;
	}

	/**
	 * 将相同的物料代码进行合并
	 */
	private DataTable sumNnqtysGroupByMtrlCode(DataTable bsMnMtrlNnQtysTable) {
		// Every row needs a non-null mtrl_code, because groupingBy rejects a null key. Groups come
		// out in hash-map order, not in query order.
		Map<String,List<DataRowImpl>> tmpGroupListMap = bsMnMtrlNnQtysTable.stream()
				.collect(Collectors.groupingBy( x->  x.getString("mtrl_code"),Collectors.toList()));

		DataTable newBsMnMtrlNnQtysTable = new DataTable();
		for (Map.Entry<String, List<DataRowImpl>> entry : tmpGroupListMap.entrySet()) {
			// A row with an empty main_code still adds an empty entry to the joined list, e.g.
			// "A,,B".
			List<DataRowImpl> tmpList = entry.getValue();
			//mainCode
			String mainCodeStr =  tmpList.stream().map(x->x.existsAndNotEmpty("main_code") ? x.getString("main_code") : "").collect(Collectors.joining(","));
			//nn_qtys
			DataRow tmpRow = tmpList.get(0);
			DataRow groupByMtrlRow  = DataRowImpl.create();
			groupByMtrlRow.addAll(tmpRow);
			// A group list is never empty, so get() always has a value. A missing nn_qtys counts
			// as zero.
			BigDecimal currentGroupNnQtys = tmpList.stream().map(x->x.existsAndNotEmpty("nn_qtys") ? x.getNumeric("nn_qtys") : BigDecimal.ZERO).reduce((x, y) -> NumberUtils.add(x, y)).get();
			// The summed quantity and the joined main codes are written onto the first row of each
			// group. That row object in the input table changes too, and the result shares it.
			tmpRow.setObject("nn_qtys", currentGroupNnQtys);
			tmpRow.setObject("main_code",mainCodeStr);
			newBsMnMtrlNnQtysTable.add((DataRowImpl) tmpRow);

		}
		return newBsMnMtrlNnQtysTable;
	}

	/**
	 * 将相同的物料代码进行合并
	 */
	private DataTable sumMpqtysGroupByMtrlCode(DataTable mpqtysTable) {

		Map<String,List<DataRowImpl>> mtrlCodeGroupMpqtysListMap = mpqtysTable.stream()
				.collect(Collectors.groupingBy( x->  x.getString("mtrl_code"),Collectors.toList()));

		DataTable newMpqtysTable = new DataTable();
		for (Map.Entry<String, List<DataRowImpl>> entry : mtrlCodeGroupMpqtysListMap.entrySet()) {
			List<DataRowImpl> tmpList = entry.getValue();
			//mainCode
			String mainCodeStr =  tmpList.stream().map(x->x.existsAndNotEmpty("main_code") ? x.getString("main_code") : "").collect(Collectors.joining(","));
			//mpqtys
			DataRow tmpRow = tmpList.get(0);
			DataRow groupByMtrlRow  = DataRowImpl.create();
			groupByMtrlRow.addAll(tmpRow);
			// A group list is never empty, so get() always has a value. A missing mpqtys counts as
			// zero.
			BigDecimal currentGroupMpqtys = tmpList.stream().map(x->x.existsAndNotEmpty("mpqtys") ? x.getNumeric("mpqtys") : BigDecimal.ZERO).reduce((x, y) -> NumberUtils.add(x, y)).get();
			tmpRow.setObject("mpqtys", currentGroupMpqtys);
			tmpRow.setObject("main_code",mainCodeStr);
			newMpqtysTable.add((DataRowImpl) tmpRow);

		}
		return newMpqtysTable;
	}


	private DataTable getMtrlMpQty(String orgCode, String moCode) {
		// One row per bs_mn_lpn record, with remaining quantity as lpn_init_qty less bk_qty, for
		// material types 1 and 4 only. The mo_code parameter is matched against mn_code.
		String sql = "select a.mtrl_code , \n" +
				" a.main_code ,a.is_main ,b.mtrl_name ,b.mtrl_desc,b.mtrl_spcl, \n"+
				" (a.lpn_init_qty -a.bk_qty) mpqty \n" +
				" from bs_mn_lpn a \n" +
				" inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
				" where a.org_code =:org_code \n" +
				" and a.mn_code =:mo_code \n" +
				" and b.mtrl_spcl in (1,4) \n" +
				" and a.mn_out_date between :mn_out_date1 and :mn_out_date2" ;
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		// Only rows whose out date falls between 180 days before the server time and one day after
		// it are counted.
		p.setObject("mn_out_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
		p.setObject("mn_out_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
		return this.masterDaoHelper.select(sql, p);
	}

	/**
	 * 从物料上取到在库数
	 */
	private DataTable getMtrlMpQtysGroupByMtrlCode(String orgCode, String moCode) {
		// Also grouped by main_code and is_main, so a material used under several main products
		// still returns one row per combination.
		String sql = "select a.mtrl_code , \n" +
				" a.main_code ,a.is_main ,b.mtrl_name ,b.mtrl_desc,b.mtrl_spcl, \n"+
				" sum(a.lpn_init_qty - a.bk_qty) mpqtys  \n" +
				" from bs_mn_lpn a \n" +
				" inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
				" where a.org_code =:org_code \n" +
				" and a.mn_code =:mo_code \n" +
				" and b.mtrl_spcl in (1,4) \n" +
				" and a.mn_out_date between :mn_out_date1 and :mn_out_date2" +
				" group by a.org_code ,a.mtrl_code," +
				"a.main_code ,a.is_main ,b.mtrl_name ,b.mtrl_desc,b.mtrl_spcl \n";
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("mn_out_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
		p.setObject("mn_out_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
		return this.masterDaoHelper.select(sql, p);
	}


	/**
	 * Placeholder for a material with no stock row, so its stock reads as zero.
	 */
	private DataRow getEmptyMpQtysRow(String mtrlCode) {
		DataRow r = DataRowImpl.create();
		r.setObject("mtrl_code", mtrlCode);
		r.setObject("mpqtys", BigDecimal.ZERO);
		return r;
	}

	/**
	 * 获取产品的批量和单位需领数，一产品可能有多个物料
	 */
	private DataTable getMtrllocDosage(String orgCode, String moCode) {
		// One row per material and main code for the order, limited by created date to the same
		// 180-day-back, one-day-ahead window.
		String sql = "select a.mtrl_code, a.main_code, a.is_main, \n" +
				" a.top_dosage , \n" +
				" a.bot_dosage , \n" +
				" a.dosage \n" +
				" from bs_mo_mtrlloc a \n" +
				" where a.org_code=:org_code \n" +
				" and a.mo_code=:mo_code \n" +
				" and a.created_date between :created_date1 and :created_date2";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("created_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
		p.setObject("created_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
		return this.masterDaoHelper.select(sql, p);
	}
	
}
