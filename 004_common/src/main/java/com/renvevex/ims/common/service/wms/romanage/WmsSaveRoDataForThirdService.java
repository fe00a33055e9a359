/*
 * Validates receiving-order data sent by suppliers or other systems and inserts it as a header row
 * plus material, LPN, box and component detail tables. checkWmsRoData drives the build on a new
 * params row in a fixed order: header, then material lines, then LPN lines, then boxes, then
 * components. The header step fills wms_ro_hd and ro_code, and can derive ds_ro_mtrl_dt and
 * ds_ro_box_dt from ds_ro_lpn_dt. The material step leaves seq_row and po_map, which the LPN step
 * reads. checkRoDataForSup first splits supplier material lines by LPN quantity, and
 * saveRoDataForSup inserts what that check returned; wmsWriteDataForRo checks and inserts in one
 * call.
 */
package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsSaveRoDataForThirdService extends BaseService {

	/**
	 * Generates the ro_code from the WMS_RO_CODE numbering rule of the order's organisation.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Resolves material complex relations, returning the material table to save and the component
	 * rows.
	 */
	@Autowired
	private WmsRoCommonService wmsRoCommonService;
	/**
	 * Validates the rosrc_type value of the header.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * 处理第三方系统的收货指令,校验并创建收货指令数据。
	 *
	 * @param inParams @see checkWmsRoData
	 * @return 创建的wms_ro_hd数据
	 */
	@MasterTransactional
	public DataRow wmsWriteDataForRo(DataRow inParams) {

		// All validation and table building happens here; any failure throws before a single
		// insert runs.
		DataRow roParams = checkWmsRoData(inParams);
		DataRow wmsRoHdRow = roParams.getObject("wms_ro_hd", DataRow.class);

		// Detail tables are inserted only when a builder produced a non-empty one, so a request
		// without LPN or box input inserts only header and material data.
		if (roParams.existsAndNotEmpty("wms_ro_lpn_dt")) {
			DataTable wmsRoLpnDt = roParams.getObject("wms_ro_lpn_dt", DataTable.class);
			masterDaoHelper.insertTable("wms_ro_lpn_dt", wmsRoLpnDt);
		}
		if (roParams.existsAndNotEmpty("wms_ro_box_dt")) {
			DataTable wmsRoBoxDt = roParams.getObject("wms_ro_box_dt", DataTable.class);
			masterDaoHelper.insertTable("wms_ro_box_dt", wmsRoBoxDt);
		}
		if (roParams.existsAndNotEmpty("wms_ro_mtrl_dt")) {
			DataTable wmsRoMtrlDt = roParams.getObject("wms_ro_mtrl_dt", DataTable.class);
			masterDaoHelper.insertTable("wms_ro_mtrl_dt", wmsRoMtrlDt);
		}
		if (roParams.existsAndNotEmpty("wms_ro_comp_dt")) {
			DataTable wmsRoCompDt = roParams.getObject("wms_ro_comp_dt", DataTable.class);
			masterDaoHelper.insertTable("wms_ro_comp_dt", wmsRoCompDt);
		}

		// The header is inserted after every detail table; checkWmsRoData always sets wms_ro_hd
		// unless it threw.
		masterDaoHelper.insertTable("wms_ro_hd", wmsRoHdRow);

		return wmsRoHdRow;
	}

	/**
	 * 检查供应商ro单的数据，用于保存前了解当前的数据是否能合法的创建数据
	 * 传入ds_ro_lpn_dt时，按lpn数量拆分ds_ro_mtrl_dt并生成箱号数据。
	 *
	 * @param inParams [@see getInsertWmsRoMtrlTable、getInsertWmsRoBoxTable、getInsertWmsRoCompTable]
	 * @return 通过检查的请求参数
	 */
	public DataRow checkRoDataForSup(DataRow inParams) {

		checkHelper.checkParams(inParams, new String[]{"aorg_code", "asup_code", "aro_type_code", "arosrc_type", "ds_ro_mtrl_dt"}, 3L);
		//默认生成组件数据
		if (inParams.notExistsOrIsEmpty("create_wms_ro_comp_dt")) {
			// Absent or empty means build components; only an explicit "n" turns them off in
			// getInsertWmsRoCompTable.
			inParams.setString("create_wms_ro_comp_dt", "y");
		}

		if (inParams.existsAndNotEmpty("ds_ro_lpn_dt")) {
			//传入LPN数据时转换成MTRL数据
			DataTable supLpnDt = inParams.getObject("ds_ro_lpn_dt", DataTable.class);
			DataTable supMtrlDt = inParams.getObject("ds_ro_mtrl_dt", DataTable.class);
			// Every LPN row must name a material that appears in the supplier material lines,
			// checked at the assertion below.
			Set<String> supMtrlSet = supMtrlDt.stream().map(item -> item.getString("mtrl_code")).collect(Collectors.toSet());
			//支持新增的箱号数据
			DataTable wmsRoBoxDt = new DataTable();
			//收集供应商指令的数据
			DataTable wmsRoMtrlDt = new DataTable();
			//支持按料+sku分别计算收货数量
			DataTable collctLpnTable = new DataTable();
			// Quantities are totalled per material plus SKU, so one material with two SKUs forms
			// two separate groups.
			String[] collectKeyArr = {"mtrl_code", "sku_code"};
			supLpnDt.forEach((supLpnRow) -> {
				//检查行的有效性
				checkHelper.checkDataRow(supLpnRow, new String[]{"lpn", "mtrl_code", "lpn_qty"}, 3L);
				String lpn = supLpnRow.getString("lpn");
				String mtrlCode1 = supLpnRow.getString("mtrl_code");
				BigDecimal lpnQty = supLpnRow.getNumeric("lpn_qty");
				BusinessAssertion.isTrue(supMtrlSet.contains(mtrlCode1), messageHelper.getAsFormat("wms.msg.1476", lpn,
						checkHelper.getColumnNameAndValue(supLpnRow, "mtrl_code")));
				//同一物料的sku需同时有或没有
				if (supLpnRow.existsAndNotEmpty("sku_code")) {
					// Scans all LPN rows for the same material: if this row has a SKU, none of
					// them may lack one, and the else branch enforces the reverse.
					boolean existSkuEmpty = supLpnDt.stream().anyMatch((item)->{
						return mtrlCode1.equals(item.getString("mtrl_code"))&&item.notExistsOrIsEmpty("sku_code");
					});
					BusinessAssertion.isFalse(existSkuEmpty, messageHelper.getAsFormat("wms.msg.0092", mtrlCode1));
				}else{
					boolean existSkuNotEmpty = supLpnDt.stream().anyMatch((item)->{
						return mtrlCode1.equals(item.getString("mtrl_code"))&&item.existsAndNotEmpty("sku_code");
					});
					BusinessAssertion.isFalse(existSkuNotEmpty, messageHelper.getAsFormat("wms.msg.0093", mtrlCode1));
				}
				if (supLpnRow.existsAndNotEmpty("ext_lpn")) {
					String extLpn = supLpnRow.getString("ext_lpn");
					// A new DataRowImpl is empty, so isEmpty() below means no box exists yet for
					// this ext_lpn; stored boxes always hold at least lpn.
					DataRowImpl roBoxRow = wmsRoBoxDt.isEmpty() ? new DataRowImpl() : wmsRoBoxDt.stream().filter((item) -> {
						return StringUtils.equals(item.getString("lpn"), extLpn);
					}).findFirst().orElse(new DataRowImpl());
					if (roBoxRow.isEmpty()) {
						roBoxRow.setString("lpn", extLpn);
						roBoxRow.setLong("lpn_cn", 1L);
						roBoxRow.setNumeric("lpn_qtys", lpnQty);
						roBoxRow.setInt("box_src_type", 2);
						wmsRoBoxDt.add(roBoxRow);
					} else {
						// Example: two LPN rows with ext_lpn B1 and quantities 5 and 3 give one
						// box B1 with lpn_cn 2 and lpn_qtys 8.
						roBoxRow.setLong("lpn_cn", roBoxRow.getLong("lpn_cn") + 1);
						roBoxRow.setNumeric("lpn_qtys", NumberUtils.add(roBoxRow.getNumeric("lpn_qtys"), lpnQty));
					}
				}

				String thisKey = BsUtils.getKey(supLpnRow, collectKeyArr);
				// Adds this row's quantity to the running total of its material plus SKU group,
				// creating the group on first sight.
				DataRow existRow = collctLpnTable.stream().filter((item) -> BsUtils.getKey(item, collectKeyArr).equals(thisKey)).findFirst().orElse(new DataRowImpl());
				if (existRow.isEmpty()) {
					DataRowImpl addRow = BsUtils.deepCopyColumnValueRow(supLpnRow, collectKeyArr);
					addRow.setNumeric("lpn_qtys", lpnQty);
					collctLpnTable.add(addRow);
				} else {
					BigDecimal newQty = NumberUtils.add(existRow.getNumeric("lpn_qtys"), lpnQty);
					existRow.setNumeric("lpn_qtys", newQty);
				}
			});

			//按ds_ro_mtrl_dt分配数量
			Map<String, BigDecimal> allotQtyMap = new HashMap<>(16);
			Map<String, List<DataRowImpl>> collectMap = collctLpnTable.stream().collect(Collectors.groupingBy(item -> item.getString("mtrl_code")));
			//按ds_ro_mtrl_dt的顺序生成行号
			LongAdder seq = new LongAdder();
			// Greedy split in input order: each material line takes quantity from its material's
			// SKU groups and emits one output row per group it draws from. Example: line M with
			// m_qty 10 and groups M/S1=6, M/S2=4 gives rows (S1, 6) and (S2, 4), leaving both
			// groups at 0.
			for (DataRow mtrlRow : supMtrlDt.getRows()) {
				String mtrlCode = mtrlRow.getString("mtrl_code");
				List<DataRowImpl> thisLpnList = collectMap.get(mtrlCode);
				if (thisLpnList != null && !thisLpnList.isEmpty()) {
					BigDecimal mQty = mtrlRow.getNumeric("m_qty");
					for (DataRow collectRow : thisLpnList) {
						String thisKey = BsUtils.getKey(collectRow, collectKeyArr);
						BigDecimal lpnQtys = allotQtyMap.containsKey(thisKey) ? allotQtyMap.get(thisKey) : collectRow.getNumeric("lpn_qtys");
						// Skips groups already used up; once the line is fully covered, the
						// remaining groups are skipped too. A line with m_qty 0 therefore emits no
						// row.
						if (NumberUtils.equal(lpnQtys, BigDecimal.ZERO) || NumberUtils.equal(mQty, BigDecimal.ZERO)){
							continue;
						}
						//基于一一对应的原则生成物料数据,不合并
						DataRowImpl roMtrlRow = new DataRowImpl();
						// The output row copies every supplier column; only sku_code and m_qty are
						// replaced below.
						roMtrlRow.addAll(mtrlRow);
						roMtrlRow.setObject("sku_code", collectRow.getObject("sku_code"));

						if (NumberUtils.greaterEqual(lpnQtys, mQty)) {
							roMtrlRow.setNumeric("m_qty", mQty);
							lpnQtys = NumberUtils.subtract(lpnQtys, mQty);
							mQty = BigDecimal.ZERO;
						} else {
							roMtrlRow.setNumeric("m_qty", lpnQtys);
							mQty = NumberUtils.subtract(mQty, lpnQtys);
							lpnQtys = BigDecimal.ZERO;
						}
						//累计生成序号
						seq.increment();
						// seq numbers the split rows consecutively across all lines, so one input
						// line may end up with several seqs.
						roMtrlRow.setLong("seq", seq.longValue());
						wmsRoMtrlDt.add(roMtrlRow);
						allotQtyMap.put(thisKey, lpnQtys);
					}
					//检查mtrl分配后的匹配数
					if (NumberUtils.notEqual(mQty, BigDecimal.ZERO)) {
						// Leftover line quantity means the LPN groups for this material were too
						// small; the message reports the line's original m_qty.
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.1474", mtrlCode, mtrlRow.getNumeric("m_qty")));
					}
				} else {
					// Materials without LPN rows pass through unchanged apart from a new seq.
					DataRowImpl roMtrlRow = new DataRowImpl();
					roMtrlRow.addAll(mtrlRow);
					seq.increment();
					roMtrlRow.setLong("seq", seq.longValue());
					wmsRoMtrlDt.add(roMtrlRow);
				}
			}
			//检查剩余未分配的lpn数量
			collctLpnTable.forEach(collctRow -> {
				String key = BsUtils.getKey(collctRow, collectKeyArr);
				BigDecimal remainQty = allotQtyMap.containsKey(key) ? allotQtyMap.get(key) : collctRow.getNumeric("lpn_qtys");
				if (NumberUtils.notEqual(remainQty, BigDecimal.ZERO)) {
					String mtrlCode = collctRow.getString("mtrl_code");
					DataRow mtrlRow = supMtrlDt.stream().filter(item -> item.getString("mtrl_code").equals(mtrlCode)).findFirst().orElse(null);
					if (mtrlRow != null) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.1474", mtrlCode, mtrlRow.getNumeric("m_qty")));
					}
				}
			});
			// Replaces the caller's material lines with the split rows and any ds_ro_box_dt with
			// the boxes built from ext_lpn before the full check.
			inParams.setObject("ds_ro_mtrl_dt", wmsRoMtrlDt);
			inParams.setObject("ds_ro_box_dt", wmsRoBoxDt);
		}
		return this.checkWmsRoData(inParams);
	}

	/**
	 * 保存供应商收货指令数据，数据需先经过checkRoDataForSup的检查
	 *
	 * @param roParams @see checkWmsRoData
	 * @return 创建的收货指令数据
	 */
	@MasterTransactional
	public DataRow saveRoDataForSup(DataRow roParams) {
		// Performs no validation; roParams is expected to be the result of checkRoDataForSup.
		DataRow wmsRoHdRow = roParams.getObject("wms_ro_hd", DataRow.class);

		if (roParams.existsAndNotEmpty("wms_ro_lpn_dt")) {
			DataTable wmsRoLpnDt = roParams.getObject("wms_ro_lpn_dt", DataTable.class);
			masterDaoHelper.insertTable("wms_ro_lpn_dt", wmsRoLpnDt);
		}
		if (roParams.existsAndNotEmpty("wms_ro_box_dt")) {
			DataTable wmsRoBoxDt = roParams.getObject("wms_ro_box_dt", DataTable.class);
			masterDaoHelper.insertTable("wms_ro_box_dt", wmsRoBoxDt);
		}
		if (roParams.existsAndNotEmpty("wms_ro_mtrl_dt")) {
			DataTable wmsRoMtrlDt = roParams.getObject("wms_ro_mtrl_dt", DataTable.class);
			masterDaoHelper.insertTable("wms_ro_mtrl_dt", wmsRoMtrlDt);
		}
		if (roParams.existsAndNotEmpty("wms_ro_comp_dt")) {
			DataTable wmsRoCompDt = roParams.getObject("wms_ro_comp_dt", DataTable.class);
			masterDaoHelper.insertTable("wms_ro_comp_dt", wmsRoCompDt);
		}
		masterDaoHelper.insertTable("wms_ro_hd", wmsRoHdRow);
		return wmsRoHdRow;
	}

	/**
	 * 校验并构建收货指令的表头、物料、lpn、箱号及组件数据。
	 *
	 * @param inParams [aorg_code, aro_type_code, arosrc_type, ds_ro_mtrl_dt, ds_ro_lpn_dt, ds_ro_box_dt, create_wms_ro_comp_dt]
	 * @return 包含wms_ro_hd、wms_ro_mtrl_dt、wms_ro_lpn_dt、wms_ro_box_dt、wms_ro_comp_dt的参数
	 */
	private DataRow checkWmsRoData(DataRow inParams) {

		// The order matters: the header step sets wms_ro_hd and may create ds_ro_mtrl_dt and
		// ds_ro_box_dt. The material step must run before the LPN step because it writes seq_row
		// and po_map. The component step runs last because it replaces wms_ro_mtrl_dt.
		DataRow roParams = DataRowImpl.create().addAll(inParams);
		this.getInsertWmsRoHdRow(roParams);
		this.getInsertWmsRoMtrlTable(roParams);
		this.getInsertWmsRoLpnTable(roParams);
		this.getInsertWmsRoBoxTable(roParams);
		this.getInsertWmsRoCompTable(roParams);
		return roParams;
	}

	/**
	 * 构建wms_ro_comp_dt组件数据
	 *
	 * @param roParams create_wms_ro_comp_dt为n时不生成
	 */
	private void getInsertWmsRoCompTable(DataRow roParams) {

		if (roParams.notExistsOrIsEmpty("wms_ro_mtrl_dt")) {
			return;
		}

		//判断是否需要生成组件数据
		if (roParams.existsAndNotEmpty("create_wms_ro_comp_dt") && "n".equals(roParams.getString("create_wms_ro_comp_dt"))) {
			return;
		}
		DataTable wmsRoCompDt = new DataTable();
		DataTable wmsRoMtrlDt = roParams.getObject("wms_ro_mtrl_dt", DataTable.class);
		if (wmsRoMtrlDt.isNotEmpty()) {
			DataRow checkComplexMtrlParams = DataRowImpl.create();
			checkComplexMtrlParams.setObject("wms_ro_mtrl_dt_table", wmsRoMtrlDt);
			checkComplexMtrlParams.setObject("is_skip_confirm", "y");
			// is_skip_confirm "y" is passed with the material table, and both returned tables
			// replace the local ones.
			DataRow complexResult = wmsRoCommonService.checkWmsRoMtrlComplexRelation(checkComplexMtrlParams);
			wmsRoMtrlDt = complexResult.getObject("wms_ro_mtrl_dt_table", DataTable.class);
			wmsRoCompDt = complexResult.getObject("wms_ro_comp_dt_table", DataTable.class);
		}

		// With no material rows, wms_ro_comp_dt is set to an empty table, which the save methods
		// skip.
		roParams.setObject("wms_ro_mtrl_dt", wmsRoMtrlDt);
		roParams.setObject("wms_ro_comp_dt", wmsRoCompDt);
	}

	/**
	 * 构建wms_ro_box_dt箱号数据
	 *
	 * @param roParams
	 */
	private void getInsertWmsRoBoxTable(DataRow roParams) {
		if (roParams.notExistsOrIsEmpty("ds_ro_box_dt")) {
			return;
		}
		DataRow wmsRoHdRow = roParams.getObject("wms_ro_hd", DataRow.class);
		String orgCode = wmsRoHdRow.getString("org_code");
		String roCode = wmsRoHdRow.getString("ro_code");
		DataTable dsRoBoxDt = roParams.getObject("ds_ro_box_dt", DataTable.class);
		DataTable wmsRoBoxDt = new DataTable();
		dsRoBoxDt.forEach(boxRow -> {
			//检查必填栏位
			checkHelper.checkDataRow(boxRow, new String[]{"lpn", "box_src_type"}, 3L);
			// du_code defaults to lpn only when the column is absent; a present empty du_code is
			// kept.
			if (boxRow.notExists("du_code")) {
				boxRow.setObject("du_code",boxRow.getObject("lpn"));
			}
			// Input rows are modified in place and stamped with the header's org and generated
			// ro_code.
			boxRow.setString("org_code", orgCode);
			boxRow.setString("ro_code", roCode);
			wmsRoBoxDt.add(boxRow);
		});
		roParams.setObject("wms_ro_box_dt", wmsRoBoxDt);
	}

	/**
	 * 构建wms_ro_hd表需要创建的数据，传入lpn数据时默认生成ds_ro_mtrl_dt与ds_ro_box_dt
	 *
	 * @param roParams [aorg_code, aro_type_code, arosrc_type, ais_urgent, ds_ro_lpn_dt]
	 */
	private void getInsertWmsRoHdRow(DataRow roParams) {

		// Header inputs carry a leading "a"; these three are required.
		checkHelper.checkParams(roParams, new String[]{"aorg_code", "aro_type_code", "arosrc_type"}, 3L);
		// Builds a row with the three columns under their names without the "a", which the org,
		// order-type and rosrc_type checks use.
		DataRow checkParams = BsUtils.removeColumnCodePrefixA(roParams, new String[]{"org_code", "ro_type_code", "rosrc_type"});
		checkHelper.checkData("ims_org", checkParams, 1L);
		checkHelper.checkData("wms_ro_type", checkParams, 1L);
		columnMapHelper.checkColumnValue("rosrc_type", checkParams.getInt("rosrc_type"));
		DataRow createCodeParams = new DataRowImpl();
		createCodeParams.setString("org_code", roParams.getString("aorg_code"));
		createCodeParams.setString("dn_rule_code", "WMS_RO_CODE");
		// The code is generated during validation, before any material or LPN checks.
		String roCode = bsService.createCode(createCodeParams);
		//去除a前缀构建表头数据
		DataRow wmsRoHdRow = BsUtils.removeColumnCodePrefixA(roParams, new String[]{"org_code", "ro_type_code", "rosrc_type", "asn", "sup_code"});
		checkHelper.checkData("wms_ro_type", wmsRoHdRow, 1L);
		wmsRoHdRow.setString("ro_code", roCode);
		wmsRoHdRow.setInt("ro_stat", 1);
		// is_urgent comes from ais_urgent and defaults to "n".
		wmsRoHdRow.setString("is_urgent", DataRowUtils.getStringOrDef(roParams, "ais_urgent", "n"));
		roParams.setObject("wms_ro_hd", wmsRoHdRow);
		roParams.setObject("ro_code", roCode);
		//若传入了lpn数据，此处默认生成mtrl与箱号的数据用于校验
		if (roParams.existsAndNotEmpty("ds_ro_lpn_dt")) {
			DataTable dsRoLpnDt = roParams.getObject("ds_ro_lpn_dt", DataTable.class);

			// Material lines and boxes are derived only when the caller did not supply them, so
			// supplied tables are kept as they are.
			boolean createDsMtrlFlag = roParams.notExistsOrIsEmpty("ds_ro_mtrl_dt");
			boolean createDsBoxFlag = roParams.notExistsOrIsEmpty("ds_ro_box_dt");
			DataTable dsRoMtrlDt = new DataTable();
			DataTable dsRoBoxDt = new DataTable();
			dsRoLpnDt.forEach(lpnRow -> {
				// mtrl_code is required on every LPN row even when nothing is derived.
				checkHelper.checkDataRow(lpnRow, "mtrl_code", 3L);
				BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
				if (createDsMtrlFlag) {
					String mtrlCode = lpnRow.getString("mtrl_code");
					String skuCode = DataRowUtils.getStringOrDef(lpnRow, "sku_code", "");
					// Derived material lines are grouped by material plus SKU, with a missing SKU
					// matched as "". Example: LPN rows (M,S1,5) and (M,S1,3) give one line with
					// m_qty 8.
					DataRowImpl mtrlRow = dsRoMtrlDt.stream().filter(item -> StringUtils.equals(item.getString("mtrl_code"), mtrlCode)
							&& StringUtils.equals(item.getString("sku_code"), skuCode)).findFirst().orElse(new DataRowImpl());
					if (mtrlRow.isEmpty()) {
						mtrlRow.setNumeric("m_qty", lpnQty);
						mtrlRow.setString("mtrl_code", lpnRow.getString("mtrl_code"));
						mtrlRow.setString("sku_code", DataRowUtils.getStringOrDef(lpnRow, "sku_code", ""));
						dsRoMtrlDt.add(mtrlRow);
					} else {
						mtrlRow.setNumeric("m_qty", NumberUtils.add(DataRowUtils.getNumericOrDef(mtrlRow, "m_qty", BigDecimal.ZERO), lpnQty));
					}
				}
				// Same ext_lpn box aggregation as in checkRoDataForSup: box_src_type 2, lpn_cn
				// counting rows and lpn_qtys summing quantity.
				if (createDsBoxFlag && lpnRow.existsAndNotEmpty("ext_lpn")) {
					String extLpn = lpnRow.getString("ext_lpn");
					DataRowImpl roBoxRow = dsRoBoxDt.stream().filter((item) -> {
						return StringUtils.equals(item.getString("lpn"), extLpn);
					}).findFirst().orElse(new DataRowImpl());
					if (roBoxRow.isEmpty()) {
						roBoxRow.setString("lpn", extLpn);
						roBoxRow.setLong("lpn_cn", 1L);
						roBoxRow.setNumeric("lpn_qtys", lpnQty);
						roBoxRow.setInt("box_src_type", 2);
						dsRoBoxDt.add(roBoxRow);
					} else {
						roBoxRow.setLong("lpn_cn", roBoxRow.getLong("lpn_cn") + 1);
						roBoxRow.setNumeric("lpn_qtys", NumberUtils.add(roBoxRow.getNumeric("lpn_qtys"), lpnQty));
					}
				}
			});
			if (createDsMtrlFlag) {
				roParams.setObject("ds_ro_mtrl_dt", dsRoMtrlDt);
			}
			if (createDsBoxFlag) {
				roParams.setObject("ds_ro_box_dt", dsRoBoxDt);
			}
		}
	}

	/**
	 * 构建wms_ro_mtrl_dt表需要创建的数据，基于getInsertWmsRoHdRow中已经构建的表头数据进行处理
	 *
	 * @param roParams
	 */
	private void getInsertWmsRoMtrlTable(DataRow roParams) {
		// Without material lines, seq_row and po_map are never set. LPN input avoids this case
		// because the header step derives material lines first.
		if (roParams.notExistsOrIsEmpty("ds_ro_mtrl_dt")) {
			return;
		}
		DataTable wmsRoMtrlDt = new DataTable();
		DataRow wmsRoHdRow = roParams.getObject("wms_ro_hd", DataRow.class);
		DataTable supMtrlTable = roParams.getObject("ds_ro_mtrl_dt", DataTable.class);
		// First store seen per material; later lines of that material must use the same store.
		Map<String, String> storeMap = new HashMap<>(16);
		// SKU of the first line per material, or "" when it has none; later lines of that material
		// must match whether a SKU is present.
		Map<String, String> skuMap = new HashMap<>(16);
		// seq to po_code, used to stamp po_code on LPN rows.
		Map<Long, String> poMap = new HashMap<>(16);

		// Maps each material plus SKU key to the seq of its first line; LPN rows attach to that
		// seq.
		DataRow seqRow = CaseSensitiveDataRowImpl.create();
		Set<String> thisKeySet = new HashSet<>(16);
		//按此栏位防重，重复时报错
		String[] thisKeyArr = new String[]{"mtrl_code", "sku_code", "po_code", "third_rwn"};
		String orgCode = wmsRoHdRow.getString("org_code");
		// A LongAdder serves as the counter because locals changed inside the lambda must be
		// effectively final.
		LongAdder seq = new LongAdder();
		supMtrlTable.forEach(supMtrlRow -> {
			//检查必填栏位
			checkHelper.checkDataRow(supMtrlRow, "mtrl_code", 3L);

			// Explicit nulls make the key columns exist on every row before the duplicate key is
			// built.
			if (supMtrlRow.notExists("sku_code")) {
				supMtrlRow.setNull("sku_code");
			}
			if (supMtrlRow.notExists("po_code")) {
				supMtrlRow.setNull("po_code");
			}
			if (supMtrlRow.notExists("third_rwn")) {
				supMtrlRow.setNull("third_rwn");
			}
			// Quantity and status defaults apply only when the column is absent; a present null is
			// kept.
			if (supMtrlRow.notExists("g_qty")) {
				supMtrlRow.setNumeric("g_qty", BigDecimal.ZERO);
			}
			if (supMtrlRow.notExists("ac_qty")) {
				supMtrlRow.setNumeric("ac_qty", BigDecimal.ZERO);
			}
			if (supMtrlRow.notExists("smqc_qty")) {
				supMtrlRow.setNumeric("smqc_qty", BigDecimal.ZERO);
			}
			if (supMtrlRow.notExists("scfm_qty")) {
				supMtrlRow.setNumeric("scfm_qty", BigDecimal.ZERO);
			}
			if (supMtrlRow.notExists("smqc_ok_qty")) {
				supMtrlRow.setNumeric("smqc_ok_qty", BigDecimal.ZERO);
			}
			if (supMtrlRow.notExists("smqc_ng_qty")) {
				supMtrlRow.setNumeric("smqc_ng_qty", BigDecimal.ZERO);
			}
			if (supMtrlRow.notExists("mtrl_ro_stat")) {
				supMtrlRow.setInt("mtrl_ro_stat", 1);
			}
			if (supMtrlRow.notExists("smqc_stat")) {
				supMtrlRow.setInt("smqc_stat", 1);
			}
			//默认不紧急
			if (supMtrlRow.notExistsOrIsEmpty("is_urgent")) {
				supMtrlRow.setString("is_urgent", "n");
			}
			supMtrlRow.setString("org_code", orgCode);
			// Set.add returns false for a key already seen, which triggers the duplicate error.
			boolean addKey = thisKeySet.add(BsUtils.getKey(supMtrlRow, thisKeyArr));
			BusinessAssertion.isTrue(addKey, checkHelper.getColumnExistsMsg(supMtrlRow, thisKeyArr));
			String mtrlCode = supMtrlRow.getString("mtrl_code");
			DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", supMtrlRow, 1L);
			//未传库区时取物料的默认库区
			if (supMtrlRow.notExistsOrIsEmpty("store_code")) {
				// Without a store on the line, the material master's store is used; if that is
				// also empty, the next check throws.
				supMtrlRow.setObject("store_code", bsMtrlRow.getObject("store_code"));
			}
			if(supMtrlRow.notExistsOrIsEmpty("store_code")){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0050",mtrlCode));
			}
			DataRow bsStoreRow = checkHelper.checkData("bs_store", supMtrlRow, 0L);
			if (bsStoreRow == null) {
				String columnNameMsg = checkHelper.getColumnNameAndValue(supMtrlRow, "store_code");
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0958", mtrlCode, columnNameMsg, orgCode));
			}
			String storeCode = supMtrlRow.getString("store_code");
			if (storeMap.containsKey(mtrlCode)) {
				String fixStore = storeMap.get(mtrlCode);
				BusinessAssertion.isTrue(StringUtils.equals(storeCode, fixStore), messageHelper.getAsFormat("wms.msg.0068", mtrlCode, storeCode, fixStore));
			} else {
				storeMap.put(mtrlCode, storeCode);
			}
			//防止款式异常
			if (supMtrlRow.existsAndNotEmpty("sku_code")) {
				DataRow bsSkuRow = checkHelper.checkData("bs_mtrl_sku_hd", supMtrlRow, 0L);
				if (bsSkuRow == null) {
					String columnNameMsg = checkHelper.getColumnNameAndValue(supMtrlRow, "sku_code");
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0958", mtrlCode, columnNameMsg, orgCode));
				}
			}
			//防止前后sku互挂
			if (skuMap.containsKey(mtrlCode)) {
				boolean skuNotEmpty = StringUtils.isNotEmpty(skuMap.get(mtrlCode));
				if (supMtrlRow.existsAndNotEmpty("sku_code")) {
					BusinessAssertion.isTrue(skuNotEmpty, messageHelper.getAsFormat("wms.msg.0093", mtrlCode));
				} else {
					BusinessAssertion.isFalse(skuNotEmpty, messageHelper.getAsFormat("wms.msg.0092", mtrlCode));
				}
			} else {
				skuMap.put(mtrlCode, DataRowUtils.getStringOrDef(supMtrlRow, "sku_code", ""));
			}
			//校验检验区有效性
			if (supMtrlRow.existsAndNotEmpty("inspect_loc_code")) {
				DataRow bsInspectLocRow = checkHelper.checkData("bs_inspect_loc", supMtrlRow, 0L);
				if (bsInspectLocRow == null) {
					String columnNameMsg = checkHelper.getColumnNameAndValue(supMtrlRow, "inspect_loc_code");
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0958", mtrlCode, columnNameMsg, orgCode));
				}
			}
			//校验工单的有效性
			if (supMtrlRow.existsAndNotEmpty("mo_code")) {
				DataRow bsMoRow = checkHelper.checkData("bs_mo", supMtrlRow, 0L);
				if (bsMoRow == null) {
					String columnNameMsg = checkHelper.getColumnNameAndValue(supMtrlRow, "mo_code");
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0958", mtrlCode, columnNameMsg, orgCode));
				}
			}
			// seq follows the order of the material rows, starting at 1.
			seq.increment();
			long mtrlSeq = seq.longValue();
			supMtrlRow.setLong("seq", mtrlSeq);
			supMtrlRow.setString("ro_code", wmsRoHdRow.getString("ro_code"));
			String seqRowKey = BsUtils.getKey(supMtrlRow, new String[]{"mtrl_code", "sku_code"});
			// Only the first line of a material plus SKU key is recorded, so later duplicates
			// under other POs are never the target of LPN rows.
			if (seqRow.notExists(seqRowKey)) {
				seqRow.setLong(seqRowKey, mtrlSeq);
			}
			poMap.put(mtrlSeq, supMtrlRow.getString("po_code"));
			wmsRoMtrlDt.add(supMtrlRow);
		});

		// seq_row and po_map stay in roParams for getInsertWmsRoLpnTable.
		roParams.setObject("seq_row", seqRow);
		roParams.setObject("po_map", poMap);
		roParams.setObject("wms_ro_mtrl_dt", wmsRoMtrlDt);
	}

	/**
	 * 构建wms_ro_lpn_dt表需要创建的数据，基于getInsertWmsRoMtrlTable中生成的序号进行处理
	 *
	 * @param roParams
	 */
	private void getInsertWmsRoLpnTable(DataRow roParams) {
		if (roParams.notExistsOrIsEmpty("ds_ro_lpn_dt")) {
			return;
		}

		DataTable wmsRoLpnDt = new DataTable();
		DataRow wmsRoHdRow = roParams.getObject("wms_ro_hd", DataRow.class);
		DataRow seqRow = roParams.getObject("seq_row", DataRow.class);
		Map<Long, String> poMap = roParams.getObject("po_map", Map.class);
		DataTable dsRoLpnDt = roParams.getObject("ds_ro_lpn_dt", DataTable.class);
		String orgCode = wmsRoHdRow.getString("org_code");
		String roCode = wmsRoHdRow.getString("ro_code");
		// One server time is read and used as the default mf_date for every row without one.
		Date currentDate = masterDaoHelper.getServerDateTime();
		Map<Long, Long> subSeqMap = new HashMap<>(16);
		dsRoLpnDt.forEach(lpnRow -> {
			lpnRow.setString("org_code", orgCode);
			checkHelper.checkDataRow(lpnRow, "mtrl_code", 3L);
			//未传du_code时默认取lpn
			if (lpnRow.notExists("du_code") && lpnRow.existsAndNotEmpty("lpn")) {
				lpnRow.setObject("du_code", lpnRow.getString("lpn"));
			}
			//默认系统时间
			if (lpnRow.notExists("mf_date")) {
				lpnRow.setObject("mf_date", currentDate);
			}
			// A missing SKU is set to null so the key below matches material rows, which got the
			// same null.
			if (lpnRow.notExists("sku_code")) {
				lpnRow.setNull("sku_code");
			}
			//校验关联数据是否存在
			if (lpnRow.existsAndNotEmpty("mf_code")) {
				checkHelper.checkData("bs_mf", lpnRow, 1L);
			}
			if (lpnRow.existsAndNotEmpty("mf_mtrl_code")) {
				checkHelper.checkData("bs_mf_mtrltf", lpnRow, 1L);
			}
			if (lpnRow.existsAndNotEmpty("cust_code")) {
				checkHelper.checkData("bs_cust", lpnRow, 1L);
			}
			if (lpnRow.existsAndNotEmpty("cust_mtrl_code")) {
				checkHelper.checkData("bs_cust_mtrltf", lpnRow, 1L);
			}
			if (lpnRow.existsAndNotEmpty("sup_code")) {
				checkHelper.checkData("bs_sup", lpnRow, 1L);
			}
			if (lpnRow.existsAndNotEmpty("sup_mtrl_code")) {
				checkHelper.checkData("bs_sup_mtrltf", lpnRow, 1L);
			}
			if (lpnRow.existsAndNotEmpty("sku_code")) {
				checkHelper.checkData("bs_mtrl_sku_hd", lpnRow, 1L);
			}
			if (lpnRow.existsAndNotEmpty("country_code")) {
				checkHelper.checkData("bs_country", lpnRow, 1L);
			}
			// erp_lotno falls back to lotno when empty.
			if (lpnRow.notExistsOrIsEmpty("erp_lotno") && lpnRow.existsAndNotEmpty("lotno")) {
				lpnRow.setString("erp_lotno", lpnRow.getString("lotno"));
			}
			String seqRowKey = BsUtils.getKey(lpnRow, new String[]{"mtrl_code", "sku_code"});
			// Each LPN row's material plus SKU must match a material line, otherwise wms.msg.1476
			// names the LPN.
			if (seqRow.notExistsOrIsEmpty(seqRowKey)) {
				String lpn = lpnRow.getString("lpn");
				String errorMsg = messageHelper.getAsFormat("wms.msg.1476", lpn, checkHelper.getColumnNameAndValue(lpnRow, new String[]{"mtrl_code", "sku_code"}));
				throw new BusinessException(errorMsg);
			}

			//创建序号
			long seq = seqRow.getLong(seqRowKey);
			// sub_seq counts LPN rows per seq from 1. Example: three LPN rows whose key maps to
			// seq 2 get sub_seq 1, 2 and 3.
			long subSeq = subSeqMap.containsKey(seq) ? (subSeqMap.get(seq) + 1L) : 1L;
			lpnRow.setLong("seq", seq);
			lpnRow.setLong("sub_seq", subSeq);

			lpnRow.setString("ro_code", roCode);
			// po_code is taken from the first material line of this key.
			lpnRow.setString("po_code", poMap.get(seq));

			subSeqMap.put(seq, subSeq);
			wmsRoLpnDt.add(lpnRow);
		});
		roParams.setObject("wms_ro_lpn_dt", wmsRoLpnDt);
	}
}
