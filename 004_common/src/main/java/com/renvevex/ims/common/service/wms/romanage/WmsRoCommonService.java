/*
 * Assembles RO records from parameter rows and saves them through wmsRoCheckService, and also
 * sends material lines to OQC inspection and records the results. The RO path builds the header
 * first, then the material lines, then the LPN lines, boxes and composite-board lines. Each step
 * reads and writes shared keys on one roParams row: "wms_ro_hd", "seq_row", "po_map",
 * "wms_ro_mtrl_dt" and others. That is why the steps must run in this order. The composite-board
 * logic looks at material lines that are children of a composite material in bs_complex_mtrl.
 * Where their quantities fit the board ratios, it replaces those lines with one composite line
 * plus per-child detail rows.
 */
package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.util.SortDto;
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
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * RO收料单 公共服务
 */
public class WmsRoCommonService extends BaseService {

	private static final Logger logger = LoggerFactory.getLogger(WmsRoCommonService.class);

	/**
	 * Prefix for keys in qtyMtrlCodeDataRow that hold a child material's summed m_qty. The bare
	 * material code key holds m_qty plus g_qty, so the two sums never collide.
	 */
	private static final String M_QTY_KEY_PREFIX = "m_qty_";

	/**
	 * Prefix for keys in qtyMtrlCodeDataRow that hold a child material's summed g_qty, built
	 * alongside the M_QTY_KEY_PREFIX entry for the same material.
	 */
	private static final String G_QTY_KEY_PREFIX = "g_qty_";

	/**
	 * Performs the actual persistence of the assembled RO tables and the pull step that follows a
	 * check.
	 */
	@Autowired
	private WmsRoCheckService wmsRoCheckService;

	@Autowired
	private WmsRoTypePrmService wmsRoTypePrmService;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Used here to generate the RO code from a numbering rule and to insert batch log entries.
	 */
	@Autowired
	private BsService bsService;

	/**
	 * Runs the OQC check and save for a set of LPNs and pushes audited results onward.
	 */
	@Autowired
	private QcClCommonService qcClCommonService;

	/**
	 * 包含SUP LPN插入RO
	 */
	@Deprecated
	public DataRow wmsWriteRoDataForSup(final DataRow inParams) {
		//  检查参数
		checkHelper.checkParams(inParams, new String[] { "aorg_code", "asup_code", "aro_type_code",
				"arosrc_type", "ds_ro_lpn_dt", "ds_ro_mtrl_dt" }, 3L);
		//  包含SUP LPN插入RO
		if (inParams.existsAndNotEmpty("ds_ro_lpn_dt")) {
			//  SUP LPN 参数
			final DataTable supLpnDt = inParams.getObject("ds_ro_lpn_dt", DataTable.class);
			//  SUP 物料参数
			final DataTable supMtrlDt = inParams.getObject("ds_ro_mtrl_dt", DataTable.class);
			//  SUP 物料集合
			Set<String> supMtrlSet = supMtrlDt.stream().map(item -> item.getString("mtrl_code"))
					.collect(Collectors.toSet());

			//  虚拟LPN集合
			DataTable wmsRoBoxDt = new DataTable();
			//  虚拟物料集合
			DataTable wmsRoMtrlDt = new DataTable();
			//  归集后的LPN集合   key=物料编码+货品编码
			DataTable collctLpnTable = new DataTable();
			// LPN quantities are bucketed per distinct (mtrl_code, sku_code) pair. The same key
			// array is used to find buckets again during allocation and in the final leftover
			// check.
			String[] collectKeyArr = new String[] { "mtrl_code", "sku_code" };
			// For each supplier LPN, this loop validates it, tallies it into a virtual box when it
			// carries ext_lpn, and adds its quantity to its material/sku bucket. Any assertion
			// failure aborts the whole call before anything is written back to inParams.
			supLpnDt.forEach(supLpnRow -> {
				checkHelper.checkDataRow(supLpnRow, new String[] { "lpn", "mtrl_code", "lpn_qty" },
						3L);
				String lpn = supLpnRow.getString("lpn");
				String lpnMtrlCode = supLpnRow.getString("mtrl_code");
				BigDecimal lpnQty = supLpnRow.getNumeric("lpn_qty");
				//  检查该物料编码是否在SUP物料集合中
				BusinessAssertion.isTrue(supMtrlSet.contains(lpnMtrlCode),
						messageHelper.getAsFormat("wms.msg.1476", lpn, checkHelper.getColumnNameAndValue(supLpnRow, "mtrl_code")));
				//  检查SUP LPN中物料编码和货品编码
				if (supLpnRow.existsAndNotEmpty("sku_code")) {
					// A material must be consistent across all LPN rows: either every row has a
					// sku or none does. Example: rows M1/S1 and M1 with no sku make the first row
					// fail here with wms.msg.0092. A row with no sku fails at the mirrored check
					// below.
					boolean existSkuEmpty = supLpnDt.stream().anyMatch(item -> lpnMtrlCode.equals(item.getString("mtrl_code"))
							&& item.notExistsOrIsEmpty("sku_code"));
					BusinessAssertion.isFalse(existSkuEmpty, messageHelper.getAsFormat("wms.msg.0092", lpnMtrlCode));
				} else {
					// Mirror of the check above, for a row without a sku. Any other row of the
					// same material that has a sku rejects the input with wms.msg.0093.
					boolean existSkuNotEmpty = supLpnDt.stream()
							.anyMatch(item -> lpnMtrlCode.equals(item.getString("mtrl_code")) && item.existsAndNotEmpty("sku_code"));
					BusinessAssertion.isFalse(existSkuNotEmpty, messageHelper.getAsFormat("wms.msg.0093", lpnMtrlCode));
				}

				//  转换为临时箱号
				if (supLpnRow.existsAndNotEmpty("ext_lpn")) {
					String extLpn = supLpnRow.getString("ext_lpn");
					// Finds an existing box row for this ext_lpn by linear search. A fresh empty
					// DataRowImpl means none exists yet, which the isEmpty test below relies on.
					DataRowImpl roBoxRow = wmsRoBoxDt.isEmpty() ? new DataRowImpl()
							: wmsRoBoxDt.stream().filter(item -> StringUtils.equals(item.getString("lpn"), extLpn)).findFirst()
									.orElse(new DataRowImpl());
					//  增加ro_box_dt
					if (roBoxRow.isEmpty()) {
						// The first LPN for an ext_lpn creates the box with count 1 and its own
						// quantity. Example: two LPNs with ext_lpn B1 and quantities 5 and 3 end
						// as one box with lpn_cn 2 and lpn_qtys 8.
						roBoxRow.setString("lpn", extLpn);
						roBoxRow.setLong("lpn_cn", 1L);
						roBoxRow.setNumeric("lpn_qtys", lpnQty);
						// Virtual boxes carry box_src_type 2. getInsertWmsRoBoxTable later
						// requires lpn and box_src_type on every box row.
						roBoxRow.setInt("box_src_type", 2);
						wmsRoBoxDt.add(roBoxRow);
					} else {
						roBoxRow.setLong("lpn_cn", roBoxRow.getLong("lpn_cn") + 1);
						roBoxRow.setNumeric("lpn_qtys", NumberUtils.add(roBoxRow.getNumeric("lpn_qtys"), lpnQty));
					}
				}
				//  按物料编码+货品编码归集LPN数量
				String supLpnKey = BsUtils.getKey(supLpnRow, collectKeyArr);
				// Looks up the bucket with the same mtrl_code+sku_code key. An empty placeholder
				// row signals the first LPN of that pair.
				DataRow existRow = collctLpnTable.stream().filter(item -> BsUtils.getKey(item, collectKeyArr).equals(supLpnKey)).findFirst()
						.orElse(new DataRowImpl());
				if (existRow.isEmpty()) {
					// A new bucket is built from the key columns of this LPN row and starts with
					// its quantity. Later LPNs with the same key only add to lpn_qtys.
					DataRowImpl addRow = BsUtils.deepCopyColumnValueRow(supLpnRow, collectKeyArr);
					addRow.setNumeric("lpn_qtys", lpnQty);
					collctLpnTable.add(addRow);
				} else {
					// Example: LPNs of M1/S1 with quantities 4 and 6 leave one bucket with
					// lpn_qtys 10.
					BigDecimal newQty = NumberUtils.add(existRow.getNumeric("lpn_qtys"), lpnQty);
					existRow.setNumeric("lpn_qtys", newQty);
				}
			});

			//  校验归集后的LPN必须匹配到SUP物料中
			Map<String, BigDecimal> allotQtyMap = new HashMap<>(16);
			// Buckets are grouped by material, so each supplier material line draws only from
			// buckets of its own material, in the order the buckets were created.
			Map<String, List<DataRowImpl>> collectMap = collctLpnTable.stream().collect(Collectors.groupingBy(item -> item.getString("mtrl_code")));
			// Sequence numbers for the generated material rows run from 1 across all materials in
			// output order.
			LongAdder seq = new LongAdder();
			// Greedy allocation: each supplier material line takes what it can from each of its
			// material's buckets in turn. It emits one material row per bucket it draws from,
			// carrying that bucket's sku. The line must be fully covered.
			for (DataRow mtrlRow : supMtrlDt.getRows()) {
				String mtrlCode = mtrlRow.getString("mtrl_code");
				List<DataRowImpl> thisLpnList = collectMap.get(mtrlCode);
				//  不存在LPN，直接抛出异常
				if (thisLpnList == null || thisLpnList.isEmpty()) {
					// A supplier material line with no LPN buckets at all is rejected, because no
					// row could carry its quantity.
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1475", mtrlCode));
				} else {
					//  存在LPN，mQty=ro物料数量，lpnQtys=箱子数量
					BigDecimal mQty = mtrlRow.getNumeric("m_qty");
					//  循环收料明细，遍历箱子进行分配
					for (DataRow collectRow : thisLpnList) {
						String thisKey = BsUtils.getKey(collectRow, collectKeyArr);
						// allotQtyMap holds what earlier material lines left in a bucket. An
						// untouched bucket still offers its full lpn_qtys. Example: lines of 6 and
						// 4 against one bucket of 10 see 10 and then 4.
						BigDecimal lpnQtys = allotQtyMap.containsKey(thisKey) ? allotQtyMap.get(thisKey) : collectRow.getNumeric("lpn_qtys");
						//  如果ro物料数量或者箱子数量等于0，则不需要分配
						if (NumberUtils.equal(lpnQtys, BigDecimal.ZERO) || NumberUtils.equal(mQty, BigDecimal.ZERO)) {
							continue;
						}
						//  插入物料，且更新数量
						DataRowImpl roMtrlRow = new DataRowImpl();
						// The generated row copies every column of the supplier line, then
						// overrides sku_code with the bucket's sku and m_qty with the allocated
						// amount.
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
						seq.increment();
						roMtrlRow.setLong("seq", seq.longValue());
						wmsRoMtrlDt.add(roMtrlRow);
						// Records the bucket's remainder after this draw, so the next line of the
						// same material, and the leftover check below, see it.
						allotQtyMap.put(thisKey, lpnQtys);
					}
					//  校验分配后物料明细必须被分配完
					if (NumberUtils.notEqual(mQty, BigDecimal.ZERO)) {
						throw new BusinessException(
								messageHelper.getAsFormat("wms.msg.1474", mtrlCode, mtrlRow.getNumeric("m_qty")));
					}
				}
			}
			//  校验归集后的LPN都必须被分配完
			collctLpnTable.forEach(collectRow -> {
				// After allocation, every bucket must be empty. A remainder means the LPNs exceed
				// the material lines for that material.
				String key = BsUtils.getKey(collectRow, collectKeyArr);
				// Every bucket is checked here. A bucket absent from allotQtyMap received no
				// allocation and still holds its full quantity.
				BigDecimal remainQty = allotQtyMap.containsKey(key) ? allotQtyMap.get(key) : collectRow.getNumeric("lpn_qtys");
				if (NumberUtils.notEqual(remainQty, BigDecimal.ZERO)) {
					String rowMtrlCode = collectRow.getString("mtrl_code");
					// The error names the first supplier line of the bucket's material. Every
					// bucket's material was asserted to be in supMtrlSet, so such a line exists.
					DataRow supMtrlRow = supMtrlDt.stream().filter(item -> item.getString("mtrl_code").equals(rowMtrlCode)).findFirst()
							.orElse(null);
					if (supMtrlRow != null) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.1474", rowMtrlCode, supMtrlRow.getNumeric("m_qty")));
					}
				}
			});

			//  写回 ds_ro_mtrl_dt 和 ds_ro_box_dt 参数
			inParams.setObject("ds_ro_mtrl_dt", wmsRoMtrlDt);
			inParams.setObject("ds_ro_box_dt", wmsRoBoxDt);
		}

		// When no LPN table is given, the parameters pass through unchanged and the material lines
		// are inserted as supplied.
		return wmsWriteDataForRo(inParams);
	}

	/**
	 * 插入RO单数据
	 */
	@Deprecated
	public DataRow wmsWriteDataForRo(final DataRow inParams) {
		// Works on a separate roParams row, so the keys the helpers add (wms_ro_hd, seq_row,
		// po_map, wms_ro_*_dt) are set there and not on inParams.
		DataRow roParams = DataRowImpl.create().addAll(inParams);
		// The header must come first, since every later step reads org_code and ro_code from
		// "wms_ro_hd". Material lines must precede LPN lines, which need seq_row and po_map. The
		// composite step must follow the material step because it rewrites wms_ro_mtrl_dt.
		DataRow wmsRoHdRow = getInsertWmsRoHdRow(roParams);
		//  明细信息
		getInsertWmsRoMtrlTable(roParams);
		//  LPN明细
		getInsertWmsRoLpnTable(roParams);
		//  箱号信息
		getInsertWmsRoBoxTable(roParams);
		//  组合板明细
		getInsertWmsRoCompTable(roParams);
		//  保存RO数据
		wmsRoCheckService.saveRoData(roParams);
		// Returns the header row built above, including the generated ro_code.
		return wmsRoHdRow;
	}

	/**
	 * 组合板明细
	 * 
	 * @param roParams
	 */
	private void getInsertWmsRoCompTable(final DataRow roParams) {
		// With no material lines, no composite step runs and wms_ro_comp_dt is never set.
		if (roParams.notExistsOrIsEmpty("wms_ro_mtrl_dt")) {
			return;
		}
		//  是否不生成RO组合板单明细
		if (roParams.existsAndNotEmpty("not_insert_wms_ro_comp_dt")) {
			// Any non-empty value for this flag suppresses composite handling entirely, leaving
			// the material lines as built.
			return;
		}
		//  RO组合板单明细
		DataTable wmsRoCompDt = new DataTable();
		//  RO物料明细
		DataTable wmsRoMtrlDt = roParams.getObject("wms_ro_mtrl_dt", DataTable.class);
		if (wmsRoMtrlDt.isNotEmpty()) {
			//  组合板明细DataTable
			DataRow checkComplexMtrlParams = DataRowImpl.create();
			checkComplexMtrlParams.setObject("wms_ro_mtrl_dt_table", wmsRoMtrlDt);
			// is_skip_confirm "y" means the combination check never asks for user confirmation
			// (code 3000). Children that cannot be combined stay as their own lines.
			checkComplexMtrlParams.setObject("is_skip_confirm", "y");
			DataRow complexResult = checkWmsRoMtrlComplexRelation(checkComplexMtrlParams);
			// The material lines are replaced by the combination result, which may merge several
			// child lines into one composite line.
			wmsRoMtrlDt = complexResult.getObject("wms_ro_mtrl_dt_table", DataTable.class);
			wmsRoCompDt = complexResult.getObject("wms_ro_comp_dt_table", DataTable.class);
		}

		roParams.setObject("wms_ro_mtrl_dt", wmsRoMtrlDt);
		roParams.setObject("wms_ro_comp_dt", wmsRoCompDt);
	}

	/**
	 * 虚拟箱号信息
	 * 
	 * @param roParams
	 */
	private void getInsertWmsRoBoxTable(final DataRow roParams) {
		//  虚拟箱号明细
		if (roParams.notExistsOrIsEmpty("ds_ro_box_dt")) {
			// No box input means no wms_ro_box_dt key is set.
			return;
		}
		DataRow wmsRoHdRow = roParams.getObject("wms_ro_hd", DataRow.class);
		String orgCode = wmsRoHdRow.getString("org_code");
		String roCode = wmsRoHdRow.getString("ro_code");

		DataTable dsRoBoxDt = roParams.getObject("ds_ro_box_dt", DataTable.class);
		DataTable wmsRoBoxDt = new DataTable();
		dsRoBoxDt.forEach(boxRow -> {
			// Each box needs lpn and box_src_type. Rows from wmsWriteRoDataForSup always set both.
			checkHelper.checkDataRow(boxRow, new String[] { "lpn", "box_src_type" }, 3L);
			// du_code defaults to the lpn only when the column is absent. A present but empty
			// du_code is kept as is.
			if (boxRow.notExists("du_code")) {
				boxRow.setObject("du_code", boxRow.getObject("lpn"));
			}
			// Boxes are stamped with the header's org and RO code, so the header step must have
			// run.
			boxRow.setString("org_code", orgCode);
			boxRow.setString("ro_code", roCode);
			wmsRoBoxDt.add(boxRow);
		});

		roParams.setObject("wms_ro_box_dt", wmsRoBoxDt);
	}

	/**
	 * 收料单头数据
	 * 
	 * @param roParams
	 */
	private DataRow getInsertWmsRoHdRow(final DataRow roParams) {
		//  校验收料单头必填数据，逻辑：新增
		checkHelper.checkParams(roParams, new String[] { "aorg_code", "aro_type_code", "arosrc_type" }, 3L);
		//  收料单编码
		DataRow createCodeParams = new DataRowImpl();
		// The RO code is generated from the WMS_RO_CODE numbering rule for the given org, before
		// the header row is built.
		createCodeParams.setString("org_code", roParams.getString("aorg_code"));
		createCodeParams.setString("dn_rule_code", "WMS_RO_CODE");
		String roCode = bsService.createCode(createCodeParams);
		//  收料单数据
		DataRow wmsRoHdRow = BsUtils.removeColumnCodePrefixA(roParams,
				new String[] { "org_code", "ro_type_code", "rosrc_type", "asn", "sup_code" });
		//  校验收料单类型参数是否满足条件
		checkHelper.checkData("wms_ro_type", wmsRoHdRow, 1L);
		// A new header always starts at ro_stat 1. is_urgent comes from ais_urgent and defaults to
		// "n" when that parameter is missing.
		wmsRoHdRow.setString("ro_code", roCode);
		wmsRoHdRow.setInt("ro_stat", 1);
		wmsRoHdRow.setString("is_urgent", DataRowUtils.getStringOrDef(roParams, "ais_urgent", "n"));
		// Stored under two keys: the header row for the line and box steps, and the bare ro_code.
		roParams.setObject("wms_ro_hd", wmsRoHdRow);
		roParams.setObject("ro_code", roCode);

		return wmsRoHdRow;
	}

	/**
	 * 收料单明细
	 * 
	 * @param roParams
	 */
	private void getInsertWmsRoMtrlTable(final DataRow roParams) {
		// With no material input, wms_ro_mtrl_dt, seq_row and po_map are never set. The LPN step
		// then finds no seq_row.
		if (roParams.notExistsOrIsEmpty("ds_ro_mtrl_dt")) {
			return;
		}
		//  收料单明细
		DataTable wmsRoMtrlDt = new DataTable();
		//  RO头参数
		DataRow wmsRoHdRow = roParams.getObject("wms_ro_hd", DataRow.class);
		//  RO物料参数数据
		DataTable supMtrlTable = roParams.getObject("ds_ro_mtrl_dt", DataTable.class);

		// storeMap remembers the first store per material and skuMap the first sku per material
		// (blank when none). poMap maps each line's seq to its po_code for the LPN step.
		Map<String, String> storeMap = new HashMap<>(16);
		Map<String, String> skuMap = new HashMap<>(16);
		Map<Long, String> poMap = new HashMap<>(16);
		//  用于LPN操作，物料编码+货品编码 对应 序号
		DataRow seqRow = CaseSensitiveDataRowImpl.create();
		// Tracks mtrl_code+sku_code+po_code+third_rwn keys to reject duplicate lines.
		Set<String> thisKeySet = new HashSet<>(16);
		String[] thisKeyArr = new String[] { "mtrl_code", "sku_code", "po_code", "third_rwn" };

		//  循环拼接数据
		String orgCode = wmsRoHdRow.getString("org_code");
		LongAdder seq = new LongAdder();
		// For each material line, this loop fills defaults, validates references and consistency,
		// assigns a seq, and records lookup data for LPNs. Lines are processed and numbered in
		// input order.
		supMtrlTable.forEach(mtrlRow -> {
			checkHelper.checkDataRow(mtrlRow, "mtrl_code", 3L);
			// Absent key columns are set to null so that every row has the same columns when the
			// keys and saved rows are built.
			if (mtrlRow.notExists("sku_code")) {
				mtrlRow.setNull("sku_code");
			}
			if (mtrlRow.notExists("po_code")) {
				mtrlRow.setNull("po_code");
			}
			if (mtrlRow.notExists("third_rwn")) {
				mtrlRow.setNull("third_rwn");
			}
			if (mtrlRow.notExists("g_qty")) {
				// Quantity columns default to zero when absent, and mtrl_ro_stat defaults to 1.
				// The composite step's sums and ratio checks read m_qty and g_qty from these rows.
				mtrlRow.setNumeric("g_qty", BigDecimal.ZERO);
			}
			if (mtrlRow.notExists("ac_qty")) {
				mtrlRow.setNumeric("ac_qty", BigDecimal.ZERO);
			}
			if (mtrlRow.notExists("smqc_qty")) {
				mtrlRow.setNumeric("smqc_qty", BigDecimal.ZERO);
			}
			if (mtrlRow.notExists("scfm_qty")) {
				mtrlRow.setNumeric("scfm_qty", BigDecimal.ZERO);
			}
			if (mtrlRow.notExists("smqc_ok_qty")) {
				mtrlRow.setNumeric("smqc_ok_qty", BigDecimal.ZERO);
			}
			if (mtrlRow.notExists("smqc_ng_qty")) {
				mtrlRow.setNumeric("smqc_ng_qty", BigDecimal.ZERO);
			}
			if (mtrlRow.notExists("mtrl_ro_stat")) {
				mtrlRow.setInt("mtrl_ro_stat", 1);
			}
			if (mtrlRow.notExistsOrIsEmpty("is_urgent")) {
				mtrlRow.setString("is_urgent", "n");
			}

			mtrlRow.setString("org_code", orgCode);
			// Set.add returns false for a key already seen. Example: two lines M1, no sku, PO P1,
			// no third_rwn; the second is rejected with the column-exists message.
			boolean addKey = thisKeySet.add(BsUtils.getKey(mtrlRow, thisKeyArr));
			BusinessAssertion.isTrue(addKey, checkHelper.getColumnExistsMsg(mtrlRow, thisKeyArr));
			//  校验物料存在
			String mtrlCode = mtrlRow.getString("mtrl_code");
			// With level 1, checkData returns the material master row. Its store_code is used when
			// the line gives none.
			DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", mtrlRow, 1L);
			//  储位有传，则直接取值，不传则取bs_mtrl中的储位
			if (mtrlRow.notExistsOrIsEmpty("store_code")) {
				mtrlRow.setObject("store_code", bsMtrlRow.getObject("store_code"));
			}
			//  校验储位存在
			if (mtrlRow.notExistsOrIsEmpty("store_code")) {
				// No store from either the line or the material master rejects the line with
				// bs.msg.0050.
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0050", mtrlCode));
			}
			// With level 0, checkData returns null when the store does not exist. The code then
			// raises bs.msg.0958 naming the column and org.
			DataRow bsStoreRow = checkHelper.checkData("bs_store", mtrlRow, 0L);
			if (bsStoreRow == null) {
				String columnNameMsg = checkHelper.getColumnNameAndValue(mtrlRow, "store_code");
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0958", mtrlCode, columnNameMsg, orgCode));
			}
			//  校验相同的物料对应的储位必须相同
			String storeCode = mtrlRow.getString("store_code");
			// All lines of one material must use the same store. Example: M1 on S01, then M1 on
			// S02, fails with wms.msg.0068 citing S02 and S01.
			if (storeMap.containsKey(mtrlCode)) {
				String fixStore = storeMap.get(mtrlCode);
				BusinessAssertion.isTrue(StringUtils.equals(storeCode, fixStore), messageHelper.getAsFormat("wms.msg.0068", mtrlCode, storeCode, fixStore));
			} else {
				storeMap.put(mtrlCode, storeCode);
			}

			//  校验货品存在
			if (mtrlRow.existsAndNotEmpty("sku_code")) {
				DataRow bsSkuRow = checkHelper.checkData("bs_mtrl_sku_hd", mtrlRow, 0L);
				if (bsSkuRow == null) {
					String columnNameMsg = checkHelper.getColumnNameAndValue(mtrlRow, "sku_code");
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0958", mtrlCode, columnNameMsg, orgCode));
				}
			}
			//  相同的物料必须存在 相同的货品状态，要么都是有货品，要么都是无货品
			if (skuMap.containsKey(mtrlCode)) {
				boolean skuNotEmpty = StringUtils.isNotEmpty(skuMap.get(mtrlCode));
				if (mtrlRow.existsAndNotEmpty("sku_code")) {
					BusinessAssertion.isTrue(skuNotEmpty, messageHelper.getAsFormat("wms.msg.0093", mtrlCode));
				} else {
					BusinessAssertion.isFalse(skuNotEmpty, messageHelper.getAsFormat("wms.msg.0092", mtrlCode));
				}
			} else {
				// A blank string records "no sku", so the isNotEmpty test above can tell the two
				// cases apart.
				skuMap.put(mtrlCode, getStringOrDefaultBlank(mtrlRow, "sku_code"));
			}

			//  校验检验储位存在
			if (mtrlRow.existsAndNotEmpty("inspect_loc_code")) {
				DataRow bsInspectLocRow = checkHelper.checkData("bs_inspect_loc", mtrlRow, 0L);
				if (bsInspectLocRow == null) {
					String columnNameMsg = checkHelper.getColumnNameAndValue(mtrlRow, "inspect_loc_code");
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0958", mtrlCode, columnNameMsg, orgCode));
				}
			}
			//  校验工单
			if (mtrlRow.existsAndNotEmpty("mo_code")) {
				DataRow bsMoRow = checkHelper.checkData("bs_mo", mtrlRow, 0L);
				if (bsMoRow == null) {
					String columnNameMsg = checkHelper.getColumnNameAndValue(mtrlRow, "mo_code");
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0958", mtrlCode, columnNameMsg, orgCode));
				}
			}

			//  序号
			seq.increment();
			// seq runs 1, 2, 3… in input order and is also the key for poMap and for the LPN
			// lines.
			long mtrlSeq = seq.longValue();
			mtrlRow.setLong("seq", mtrlSeq);
			mtrlRow.setString("ro_code", wmsRoHdRow.getString("ro_code"));
			//  用于LPN操作，物料编码+货品编码 对应 序号
			String seqRowKey = BsUtils.getKey(mtrlRow, new String[] { "mtrl_code", "sku_code" });
			// Only the first line of each mtrl_code+sku_code pair is recorded. Example: M1/S1
			// lines with seq 1 (PO P1) and seq 2 (PO P2) make every M1/S1 LPN attach to seq 1 and
			// PO P1.
			if (seqRow.notExists(seqRowKey)) {
				seqRow.setLong(seqRowKey, mtrlSeq);
			}
			//  保存对应关系
			poMap.put(mtrlSeq, mtrlRow.getString("po_code"));

			wmsRoMtrlDt.add(mtrlRow);
		});
		// Hands the seq and PO lookups to getInsertWmsRoLpnTable through roParams.
		roParams.setObject("seq_row", seqRow);
		roParams.setObject("po_map", poMap);
		roParams.setObject("wms_ro_mtrl_dt", wmsRoMtrlDt);
	}

	/**
	 * 收料单LPN明细
	 * 
	 * @param roParams
	 */
	private void getInsertWmsRoLpnTable(final DataRow roParams) {
		// No LPN input means no wms_ro_lpn_dt key is set.
		if (roParams.notExistsOrIsEmpty("ds_ro_lpn_dt")) {
			return;
		}
		//  收料单LPN明细
		DataTable wmsRoLpnDt = new DataTable();
		//  RO头参数
		DataRow wmsRoHdRow = roParams.getObject("wms_ro_hd", DataRow.class);
		//  序号和物料的对应关系
		DataRow seqRow = roParams.getObject("seq_row", DataRow.class);
		//  序号和PO的对应关系
		@SuppressWarnings("unchecked")
		Map<Long, String> poMap = roParams.getObject("po_map", Map.class);
		//  RO LPN参数数据
		DataTable dsRoLpnDt = roParams.getObject("ds_ro_lpn_dt", DataTable.class);
		// Org and RO code come from the header, and the server time is read once so that all LPNs
		// without mf_date share the same value.
		String orgCode = wmsRoHdRow.getString("org_code");
		String roCode = wmsRoHdRow.getString("ro_code");
		Date currentDate = masterDaoHelper.getServerDateTime();

		//  循环拼接数据
		//  子序号
		Map<Long, Long> subSeqMap = new HashMap<>(16);
		// For each LPN, this loop stamps the org, fills defaults, validates optional references,
		// and binds the LPN to a material line's seq with a running sub_seq.
		dsRoLpnDt.forEach(lpnRow -> {
			//  组织编码
			lpnRow.setString("org_code", orgCode);
			//  校验必填数据
			checkHelper.checkDataRow(lpnRow, "mtrl_code", 3L);
			//  LPN操作
			if (lpnRow.notExists("du_code")) {
				// du_code is filled from the lpn only when du_code is absent and the lpn is
				// non-empty. Otherwise du_code stays absent.
				if (lpnRow.existsAndNotEmpty("lpn")) {
					lpnRow.setObject("du_code", lpnRow.getString("lpn"));
				}
			}
			if (lpnRow.notExists("mf_date")) {
				lpnRow.setObject("mf_date", currentDate);
			}
			// A missing sku_code becomes null so the mtrl_code+sku_code key matches material lines
			// that got the same default.
			if (lpnRow.notExists("sku_code")) {
				lpnRow.setNull("sku_code");
			}
			// Each optional reference column (mf, customer, supplier, their material mappings,
			// sku, country) is checked against its master table with level 1, but only when it is
			// filled in.
			if (lpnRow.existsAndNotEmpty("mf_code")) {
				//  校验mf数据
				checkHelper.checkData("bs_mf", lpnRow, 1L);
			}
			if (lpnRow.existsAndNotEmpty("mf_mtrl_code")) {
				//  校验mf_mtrl数据
				checkHelper.checkData("bs_mf_mtrltf", lpnRow, 1L);
			}
			if (lpnRow.existsAndNotEmpty("cust_code")) {
				//  校验cust数据
				checkHelper.checkData("bs_cust", lpnRow, 1L);
			}
			if (lpnRow.existsAndNotEmpty("cust_mtrl_code")) {
				//  校验cust_mtrl数据
				checkHelper.checkData("bs_cust_mtrltf", lpnRow, 1L);
			}
			if (lpnRow.existsAndNotEmpty("sup_code")) {
				//  校验sup数据
				checkHelper.checkData("bs_sup", lpnRow, 1L);
			}
			if (lpnRow.existsAndNotEmpty("sup_mtrl_code")) {
				//  校验sup_mtrl数据
				checkHelper.checkData("bs_sup_mtrltf", lpnRow, 1L);
			}
			if (lpnRow.existsAndNotEmpty("sku_code")) {
				//  校验sku数据
				checkHelper.checkData("bs_mtrl_sku_hd", lpnRow, 1L);
			}
			if (lpnRow.existsAndNotEmpty("country_code")) {
				//  校验国家
				checkHelper.checkData("bs_country", lpnRow, 1L);
			}
			//  erp批次为空时取批次
			if (lpnRow.notExistsOrIsEmpty("erp_lotno") && lpnRow.existsAndNotEmpty("lotno")) {
				// erp_lotno falls back to lotno only when erp_lotno is empty and lotno is set.
				lpnRow.setString("erp_lotno", lpnRow.getString("lotno"));
			}

			//  序号操作
			String seqRowKey = BsUtils.getKey(lpnRow, new String[] { "mtrl_code", "sku_code" });
			// An LPN whose mtrl_code+sku_code matches no material line is rejected with
			// wms.msg.1476, naming the LPN and both columns.
			if (seqRow.notExistsOrIsEmpty(seqRowKey)) {
				String lpn = lpnRow.getString("lpn");
				String errorMsg = messageHelper.getAsFormat("wms.msg.1476", lpn,
						checkHelper.getColumnNameAndValue(lpnRow, new String[] { "mtrl_code", "sku_code" }));
				throw new BusinessException(errorMsg);
			}
			long seq = seqRow.getLong(seqRowKey);
			//  计算子序号
			long subSeq = (subSeqMap.containsKey(seq) ? subSeqMap.get(seq) + 1 : 1);
			lpnRow.setLong("seq", seq);
			lpnRow.setLong("sub_seq", subSeq);
			lpnRow.setString("ro_code", roCode);
			// The LPN takes the PO of the material line it is bound to, through poMap.
			lpnRow.setString("po_code", poMap.get(seq));
			//  保存子序号
			subSeqMap.put(seq, subSeq);
			wmsRoLpnDt.add(lpnRow);
		});
		roParams.setObject("wms_ro_lpn_dt", wmsRoLpnDt);
	}

	/**
	 * 物料明细送OQC检验
	 * 
	 * @param inspectMtrlRow
	 */
	@MasterTransactional
	public void executeInspectRow(final DataRow inspectMtrlRow) {
		// Material code used only for the error messages below.
		String mtrlCode = inspectMtrlRow.getString("mtrl_code");
		//是否是免检
		String querySql = "" //
				+ "  select 1 from bs_mn_mtrl a \n" //
				+ " left join wms_mn_mtrl c on a.org_code = c.org_code \n" //
				+ " and a.mn_code = c.mn_code and a.seq = c.seq  \n" //
				+ " where a.org_code =:org_code \n" //
				+ " and a.mn_code =:mn_code \n" //
				+ " and a.mtrl_code =:mtrl_code \n" //
				+ " and c.enable_oqc = 'n' \n"; //
		// Any line of this mn_code and material whose wms_mn_mtrl row has enable_oqc 'n' blocks
		// the request with wms.msg.0787. The WHERE condition on c means only joined rows can
		// match.
		DataRow notOqcRow = masterDaoHelper.selectOne(querySql, inspectMtrlRow);
		BusinessAssertion.isTrue(notOqcRow == null, messageHelper.getAsFormat("wms.msg.0787", mtrlCode));
		// Selects this document's LPNs flagged is_out_qc 'y' that have no QC record, or whose
		// record has no out_qc_code and out_qc_stat 0 (AND binds before OR). lpn_qty is initial
		// quantity minus bk_qty.
		String queryLpnsSql = "" //
				+ "   select a.org_code,a.mn_inc,a.mtrl_code,a.mn_inc ext_seq,a.lpn,a.lpn_id, \n" //
				+ " a.sku_code,a.lotno,(a.lpn_init_qty-a.bk_qty) lpn_qty,c.ext_lpn \n" //
				+ " from bs_mn_lpn a \n"
				+ " left join bs_mn_lpn_qc b on a.mn_inc=b.mn_inc \n"
				+ " left join bs_lpn_stock c on a.lpn_id = c.lpn_id \n"
				+ " where a.org_code =:org_code \n" //
				+ " and a.mtrl_code =:mtrl_code \n" //
				+ " and a.mn_code =:mn_code \n" //
				+ " and a.is_out_qc ='y' \n"
				+ " and (b.mn_inc is null or (b.out_qc_code is null) and b.out_qc_stat =0 ) \n";
		DataTable lpnDatas = masterDaoHelper.select(queryLpnsSql, inspectMtrlRow);
		// With no eligible LPN, the request fails with common.not.data.operator instead of
		// creating an empty inspection.
		BusinessAssertion.isTrue(lpnDatas.isNotEmpty(), messageHelper.get("common.not.data.operator"));
		// The OQC request carries the material, org, customer, the document code as sd_trx_code,
		// and the LPN rows.
		DataRow sendOqcParams = BsUtils.deepCopyColumnValueRow(inspectMtrlRow, new String[] { "mtrl_code", "org_code", "cust_code" });
		sendOqcParams.setString("sd_trx_code", inspectMtrlRow.getString("mn_code"));
		sendOqcParams.setObject("lpns", lpnDatas);
		// Validation runs before saving. Each row returned by the save is then processed by
		// afterInspectOqc.
		qcClCommonService.checkInspectByOqc(sendOqcParams);
		DataTable qcResultData = qcClCommonService.saveInspectByOqc(sendOqcParams);
		qcResultData.forEach(this::afterInspectOqc);
	}

	// 生成or更新lpn的oqc检验记录
	private void afterInspectOqc(final DataRow afterInspectRow) {
		List<DataRowImpl> updateBsMnLpnQcList = new ArrayList<>();
		List<DataRowImpl> addBsMnLpnQcList = new ArrayList<>();
		List<BsLogDto> addLogList = new ArrayList<>();
		String orgCode = afterInspectRow.getString("org_code");
		String clCode = afterInspectRow.getString("cl_code");
		// With no current user, out_qc_by is stored as an empty string.
		String outQcBy = requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : "";
		// One server timestamp is shared by every LPN record of this result row.
		Date currentDate = masterDaoHelper.getServerDateTime();
		DataTable lpnData = afterInspectRow.getObject("lpns", DataTable.class);
		lpnData.forEach(lpnRow -> {
			// With level 0, checkData returns null when no bs_mn_lpn_qc record exists. That null
			// selects insert over update for this LPN.
			DataRow lpnQcRow = checkHelper.checkData("bs_mn_lpn_qc", lpnRow, 0L);
			DataRowImpl insertOrupdateRow = new DataRowImpl();
			insertOrupdateRow.setString("out_qc_code", clCode);
			insertOrupdateRow.setObject("out_qc_by", outQcBy);
			insertOrupdateRow.setDate("out_qc_date", currentDate);
			//更新qc
			if (lpnQcRow != null) {
				// Update path: the new out_qc_code, out_qc_by and out_qc_date are written together
				// with the LPN row's mn_inc, out_qc_code and out_qc_by as prior values.
				BsUtils.setOldColumnCodeAndValueFromRow(insertOrupdateRow, lpnRow, new String[] { "mn_inc", "out_qc_code", "out_qc_by" });
				updateBsMnLpnQcList.add(insertOrupdateRow);
			} else {
				//插入qc
				insertOrupdateRow.setLong("mn_inc", lpnRow.getLong("mn_inc"));
				insertOrupdateRow.setInt("out_qc_stat", 0);
				insertOrupdateRow.setString("is_online_chk", "n");
				insertOrupdateRow.setInt("online_chk_qlty", 0);
				insertOrupdateRow.setInt("in_qc_stat", 0);
				addBsMnLpnQcList.add(insertOrupdateRow);
			}
			//记录日志
			BsLogDto logDto = new BsLogDto();
			logDto.getBody().setString("org_code", orgCode);
			BsUtils.setColumnCodeAndValueFromRow(logDto.getBody(), lpnRow, new String[] { "lpn", "lpn_id", "mtrl_code" });
			logDto.getBody().setString("evt_code", "EVT_WMS00055");
			logDto.getBody().setObject("lpn_qty", lpnRow.getNumeric("lpn_qty"));
			logDto.getBody().setObject("lpn_qty_bf", lpnRow.getNumeric("lpn_qty"));
			logDto.add("bs_mn_lpn_qc").addAll(insertOrupdateRow);
			addLogList.add(logDto);
		});
		// Updates, inserts and logs are each written in one batch per result row, and only when
		// non-empty.
		if (CollectionUtils.isNotEmpty(updateBsMnLpnQcList)) {
			masterDaoHelper.updateTable("bs_mn_lpn_qc", updateBsMnLpnQcList);
		}
		if (CollectionUtils.isNotEmpty(addBsMnLpnQcList)) {
			masterDaoHelper.insertTable("bs_mn_lpn_qc", addBsMnLpnQcList);
		}
		if (CollectionUtils.isNotEmpty(addLogList)) {
			bsService.insertBsLog(addLogList);
		}
		String isStsQc = afterInspectRow.getString("is_sts_qc");
		String isAudit = afterInspectRow.getString("is_audit");
		//回传结果
		if ("y".equals(isStsQc) && "y".equals(isAudit)) {
			qcClCommonService.pushQcResult(afterInspectRow, 11, false);
		}
	}

	/**
	 * 收料单组合板明细
	 * 
	 * @param params
	 * @return
	 */
	public DataRow checkWmsRoMtrlComplexRelation(final DataRow params) {
		// The result starts with empty material and composite tables and code 0. Early returns
		// rely on these defaults.
		DataRow result = DataRowImpl.create();
		result.setObject("wms_ro_mtrl_dt_table", new DataTable());
		result.setObject("wms_ro_comp_dt_table", new DataTable());
		//  0->成功，3000->存在无法合成组合板的子物料，需要用户确认
		result.setInt("code", 0);

		//  校验物料明细数据
		checkHelper.checkParams(params, "wms_ro_mtrl_dt_table", 1L);
		DataTable dataTable = params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
		// An empty or missing material table returns the empty defaults.
		if (dataTable == null || dataTable.isEmpty()) {
			return result;
		}
		// All lines are assumed to share the first line's org for the composite queries.
		String orgCode = dataTable.getRows().get(0).getString("org_code");
		//  是否跳过确认
		checkHelper.checkParams(params, "is_skip_confirm", 3L);
		// isSkipConfirm "n" is what lets a failed combination raise the 3000 confirmation result.
		String isSkipConfirm = params.getString("is_skip_confirm");
		//  不更新，使用旧参数
		result.setObject("wms_ro_mtrl_dt_table", dataTable);
		//  旧物料明细
		List<DataRow> oldMtrlDtRows = new ArrayList<>();
		//  匹配组合板之间的物料明细
		List<DataRow> dsSubMtrlDtRows = new ArrayList<>();

		List<String> dsSubMtrlCodes = new ArrayList<>();
		List<String> allMtrlCodes = new ArrayList<>();
		// Lines with a sku, or with nonzero ac_qty or smqc_qty, are kept unchanged. Only the
		// remaining lines are candidates for combining, and their distinct codes go into
		// dsSubMtrlCodes.
		for (DataRowImpl mtrlDtRow : dataTable.getRows()) {
			// Every line's code is gathered, kept or not, so that lines which are themselves
			// composites can be looked up in the second query.
			allMtrlCodes.add(mtrlDtRow.getString("mtrl_code"));
			//  物料明细包含货品，或累计收料数量不为0时，保留原明细
			if (mtrlDtRow.existsAndNotEmpty("sku_code")) {
				oldMtrlDtRows.add(mtrlDtRow);
			} else {
				BigDecimal acQty = getNumberOrDefaultZero(mtrlDtRow, "ac_qty");
				BigDecimal smqcQty = getNumberOrDefaultZero(mtrlDtRow, "smqc_qty");
				if (NumberUtils.notEqual(acQty, BigDecimal.ZERO)) {
					oldMtrlDtRows.add(mtrlDtRow);
					continue;
				}
				//  存在送检数量时，也保留原明细
				if (NumberUtils.notEqual(smqcQty, BigDecimal.ZERO)) {
					oldMtrlDtRows.add(mtrlDtRow);
					continue;
				}
				if (!dsSubMtrlCodes.contains(mtrlDtRow.getString("mtrl_code"))) {
					dsSubMtrlCodes.add(mtrlDtRow.getString("mtrl_code"));
				}
				dsSubMtrlDtRows.add(mtrlDtRow);
			}
		}

		//  没有需要匹配组合板的物料明细，则保持原物料明细
		if (dsSubMtrlCodes.isEmpty()) {
			// With no candidate lines, the original table is returned with an empty composite
			// table.
			return result;
		}

		List<String> dbChildDtList = new ArrayList<>();
		List<String> dbAllComplexMtrlCodeList = new ArrayList<>();

		//  查询所有可能存在的组合板
		DataRow selectParams = DataRowImpl.create();
		selectParams.setString("org_code", orgCode);
		// Finds every composite that has any candidate material as a child, recording the distinct
		// children and distinct composites.
		String sql = "select complex_mtrl_code,mtrl_code from bs_complex_mtrl where org_code=:org_code and mtrl_code in (:mtrl_code)";
		selectParams.setObject("mtrl_code", dsSubMtrlCodes);
		DataTable childDataTable = masterDaoHelper.select(sql, selectParams);
		if (childDataTable.isNotEmpty()) {
			childDataTable.forEach(childRow -> {
				if (!dbChildDtList.contains(childRow.getString("mtrl_code"))) {
					dbChildDtList.add(childRow.getString("mtrl_code"));
				}
				if (!dbAllComplexMtrlCodeList.contains(childRow.getString("complex_mtrl_code"))) {
					dbAllComplexMtrlCodeList.add(childRow.getString("complex_mtrl_code"));
				}
			});
		}

		//  原始物料明细
		List<DataRow> oldCommonMtrlDtRows = new ArrayList<>();
		//  原始组合板物料明细
		List<DataRow> oldComplexDtRows = new ArrayList<>();
		//  原始组合板子物料明细
		List<DataRow> oldChildDtRows = new ArrayList<>();
		//  不相同的物料编码，用于提示
		List<String> tipMtrlCodes = new ArrayList<>();
		//  拆分出组合板子物料
		for (DataRow dsSubMtrlDtRow : dsSubMtrlDtRows) {
			// Candidates that are a child of some composite go to oldChildDtRows. The rest stay as
			// ordinary lines.
			if (dbChildDtList.contains(dsSubMtrlDtRow.getString("mtrl_code"))) {
				oldChildDtRows.add(dsSubMtrlDtRow);
				//  最多记录3个物料编码，用于拼接提示
				if (tipMtrlCodes.size() <= 2) {
					tipMtrlCodes.add(dsSubMtrlDtRow.getString("mtrl_code"));
				}
			} else {
				oldCommonMtrlDtRows.add(dsSubMtrlDtRow);
			}
		}
		//  查询组合板明细数据
		//  所有需要查出来的组合板物料编码 = 直接关联的组合板物料编码(复制数据时使用) + 子物料对应的组合板物料编码(校验使用)
		allMtrlCodes.addAll(dbAllComplexMtrlCodeList);
		// Loads the children of both the candidate composites and any line material that is itself
		// a composite. board_qty is summed per child, ordered by mtrl_code, so the first child of
		// a composite is its lowest code.
		sql = "select complex_mtrl_code,mtrl_code,sum(board_qty) board_qty from bs_complex_mtrl where org_code=:org_code and complex_mtrl_code in (:complex_mtrl_code) \n"
				+ "group by complex_mtrl_code,mtrl_code \n" + "order by mtrl_code ";
		DataRow selectAllParams = DataRowImpl.create();
		selectAllParams.setString("org_code", orgCode);
		selectAllParams.setObject("complex_mtrl_code", allMtrlCodes);
		DataTable allComplexDataTable = masterDaoHelper.select(sql, selectAllParams);
		DataRow complexDataRow = CaseSensitiveDataRowImpl.create();
		if (allComplexDataTable.isNotEmpty()) {
			// Builds a map from composite code to its child rows. Later steps treat a missing key
			// as "not a composite".
			for (DataRowImpl complexRow : allComplexDataTable.getRows()) {
				String key = complexRow.getString("complex_mtrl_code");
				if (complexDataRow.existsAndNotNull(key)) {
					List<DataRow> complexList = (List<DataRow>) complexDataRow.getObject(key, List.class);
					complexList.add(complexRow);
					complexDataRow.setObject(key, complexList);
				} else {
					List<DataRow> complexList = new ArrayList<>();
					complexList.add(complexRow);
					complexDataRow.setObject(key, complexList);
				}
			}
		}

		//  返回参数
		List<DataRow> resultRoCompDtList = new ArrayList<>();
		//  新物料明细
		List<DataRow> resultRoMtrlDtList = new ArrayList<>();
		//  如果没有子物料集合，则不需要匹配组合板
		if (oldChildDtRows.size() == 0) {
			//  复制物料明细到组合板明细数据
			addRoCompDtData(oldMtrlDtRows, oldComplexDtRows, complexDataRow, resultRoCompDtList);
			// With no child candidates, lines whose own material is a composite get per-child
			// detail rows, and every line is returned: kept lines first, then ordinary ones.
			resultRoMtrlDtList.addAll(oldMtrlDtRows);
			resultRoMtrlDtList.addAll(oldCommonMtrlDtRows);
			resultRoMtrlDtList.addAll(oldComplexDtRows);
			//  整理返回值
			return getResultForRo(resultRoMtrlDtList, resultRoCompDtList, result);
		}

		//  第二次筛选
		List<DataRow> newRoMtrlDtForCompList = new ArrayList<>();
		List<DataRow> newRoCompDtForCompList = new ArrayList<>();
		// Decides which child lines can merge into composite lines. Merged lines and detail rows
		// are filled into the two lists, and the child codes that could not merge are returned.
		List<String> errorChildMtrlList = checkComplexRelation(dbAllComplexMtrlCodeList, oldChildDtRows, complexDataRow, newRoMtrlDtForCompList,
				newRoCompDtForCompList);

		// When merging is partial or impossible and confirmation is not skipped, code 3000 is set
		// with up to three distinct child codes joined by "、".
		if (errorChildMtrlList.size() > 0 && "n".equals(isSkipConfirm)) {
			String mtrlCodeTips;
			result.setInt("code", 3000);
			errorChildMtrlList = errorChildMtrlList.stream().distinct().limit(3L).collect(Collectors.toList());
			mtrlCodeTips = StringUtils.join(errorChildMtrlList, "、");
			result.setString("msg", messageHelper.getAsFormat("wms.msg.0111", mtrlCodeTips));
			// A message code recorded during the merge check replaces the default wms.msg.0111
			// key, with the same codes.
			if (complexDataRow.existsAndNotEmpty("comp_confirm_msg_code")) {
				result.setString("msg", messageHelper.getAsFormat(complexDataRow.getString("comp_confirm_msg_code"), mtrlCodeTips));
			}
		}

		//  没有可合成的组合板明细，则不需要处理
		if (newRoMtrlDtForCompList.size() == 0) {
			// Nothing merged: the original table (set earlier) and the empty composite table are
			// returned, possibly with code 3000.
			return result;
		}
		//  把无法合成组合板的子物料明细加入需要生成的明细中
		if (errorChildMtrlList.size() > 0) {
			// Child lines that could not merge are re-added as their own lines next to the merged
			// composite lines.
			for (DataRow oldChildRow : oldChildDtRows) {
				if (errorChildMtrlList.contains(oldChildRow.getString("mtrl_code"))) {
					newRoMtrlDtForCompList.add(oldChildRow);
				}
			}
		}

		//  合并物料明细和组合板明细数据
		resultRoMtrlDtList.addAll(oldMtrlDtRows);
		resultRoMtrlDtList.addAll(oldCommonMtrlDtRows);
		// Result order: kept lines, ordinary lines, then merged composite lines with any unmerged
		// children. Composite rows come from the merge only.
		resultRoMtrlDtList.addAll(newRoMtrlDtForCompList);
		resultRoCompDtList.addAll(newRoCompDtForCompList);

		//  整理返回值
		return getResultForRo(resultRoMtrlDtList, resultRoCompDtList, result);
	}

	/**
	 * Every row must be a DataRowImpl, as the casts require.
	 */
	private DataRow getResultForRo(final List<DataRow> resultRoMtrlDtList, final List<DataRow> resultRoCompDtList, final DataRow result) {
		DataTable mtrlDataTable = new DataTable();
		resultRoMtrlDtList.forEach(row -> mtrlDataTable.add((DataRowImpl) row));
		DataTable compDataTable = new DataTable();
		resultRoCompDtList.forEach(row -> compDataTable.add((DataRowImpl) row));
		result.setObject("wms_ro_mtrl_dt_table", mtrlDataTable);
		result.setObject("wms_ro_comp_dt_table", compDataTable);
		return result;
	}

	/**
	 * 根据check_table进行拉料生成to单或者质检单
	 * 
	 * @param params
	 */
	@MasterTransactional
	public void pullQcsCheckOrToStore(final DataRow params) {
		//  校验收料单编码
		checkHelper.checkParams(params, "ro_code", 3L);
		//  校验当前org
		checkHelper.checkParams(params, "org_code", 3L);

		//  校验check_table
		checkHelper.checkParams(params, "check_table", 1L);
		// A missing or empty check_table ends the call without touching the RO header.
		DataTable dataTable = params.getObject("check_table", DataTable.class);
		if (dataTable == null || dataTable.isEmpty()) {
			return;
		}

		//  校验ro_hd数据
		DataRow roHdDataRow = checkHelper.checkData("wms_ro_hd", params, 1L);
		params.setObject("ro_hd_data_row", roHdDataRow);
		wmsRoCheckService.pullQcsCheckOrToStore(params);

	}

	/**
	 * 检查组合板关系
	 * 
	 * @param dbAllComplexMtrlCodeList
	 * @param oldChildDtRows
	 * @param complexDataRow
	 * @param newRoMtrlDtForCompList
	 * @param newRoCompDtForCompList
	 */
	private List<String> checkComplexRelation(final List<String> dbAllComplexMtrlCodeList, final List<DataRow> oldChildDtRows, final DataRow complexDataRow,
			final List<DataRow> newRoMtrlDtForCompList, final List<DataRow> newRoCompDtForCompList) {
		//  1、只保留子物料都在物料明细中的组合板
		//  2、组合板之间存在包含关系时，优先使用包含物料数量多的
		//  3、组合板之间共用子物料时，不能合成
		//  4、子物料之间数量比例与板心比例不一致时，不能合成

		List<String> errorChildMtrlList = new ArrayList<>();
		//  子物料编码集合
		List<String> childMtrlCodes = new ArrayList<>();
		// Child codes may repeat when several candidate lines share a material. removeAll later
		// drops every copy.
		oldChildDtRows.forEach(oldChildRow -> childMtrlCodes.add(oldChildRow.getString("mtrl_code")));
		//  组合板及其子物料数量，用于排序
		List<SortDto> numList = new ArrayList<>();
		// Maps each surviving composite to its "A-B-" child string. Only its presence is tested
		// later.
		DataRow complexChildMtrlCodeStrRow = CaseSensitiveDataRowImpl.create();
		//  匹配到第一次筛选的组合板明细
		List<String> firstResultComplexMtrlCodes = new ArrayList<>();
		// First filter: a composite survives only if every child is among the candidate children.
		// Example: C1 {A,B} with candidates A, B, D survives; C2 {A,E} is dropped.
		for (String complexMtrlCode : dbAllComplexMtrlCodeList) {
			if (complexDataRow.existsAndNotNull(complexMtrlCode)) {
				List<DataRow> list = (List<DataRow>) complexDataRow.getObject(complexMtrlCode, List.class);
				boolean hasAllMtrlCode = true;
				StringBuilder compStr = new StringBuilder();
				for (DataRow mtrlDtRow : list) {
					compStr.append(mtrlDtRow.getString("mtrl_code") + "-");
					if (!childMtrlCodes.contains(mtrlDtRow.getString("mtrl_code"))) {
						hasAllMtrlCode = false;
						break;
					}
				}
				//  只保留子物料都在子物料明细集合中的组合板
				if (hasAllMtrlCode) {
					firstResultComplexMtrlCodes.add(complexMtrlCode);
					SortDto sortDto = new SortDto();
					sortDto.setKey(complexMtrlCode);
					sortDto.setIntValue(list.size());
					numList.add(sortDto);
					complexChildMtrlCodeStrRow.setString(complexMtrlCode, compStr.toString());
				}
			}
		}
		//  没有匹配到组合板，直接返回
		if (firstResultComplexMtrlCodes.size() == 0) {
			return errorChildMtrlList;
		}
		//  校验第一次筛选后的组合板集合是否包含了所有的物料编码
		for (String childMtrlCode : childMtrlCodes) {
			// Each child must belong to at least one surviving composite. Otherwise it is logged
			// and marked as unmergeable.
			boolean hasChildMtrlCode = false;
			for (String complexMtrlCode : firstResultComplexMtrlCodes) {
				List<DataRow> list = (List<DataRow>) complexDataRow.getObject(complexMtrlCode, List.class);
				for (DataRow row : list) {
					if (childMtrlCode.equals(row.getString("mtrl_code"))) {
						hasChildMtrlCode = true;
						break;
					}
				}
				if (hasChildMtrlCode) {
					break;
				}
			}
			if (!hasChildMtrlCode) {
				logger.info("\u7ec4\u5408\u677f\u5b50\u7269\u6599\uff1a{}\uff0c\u4e0d\u5728\u7b2c\u4e00\u6b21\u7b5b\u9009\u540e(\u5b50\u7269\u6599\u90fd\u5728\u7269\u6599\u660e\u7ec6\u4e2d)\u7684\u7ec4\u5408\u677f\u96c6\u5408\u4e2d\uff0c\u4e0d\u80fd\u5408\u6210\u7ec4\u5408\u677f\u6536\u6599\u660e\u7ec6\u3002", childMtrlCode);
				errorChildMtrlList.add(childMtrlCode);
			}
		}
		//  移除无法合成组合板的子物料
		childMtrlCodes.removeAll(errorChildMtrlList);
		// Composites are ordered by child count, largest first, so a container is found before the
		// composites it contains.
		List<SortDto> newNumList = numList.stream().sorted(Comparator.comparing(SortDto::getIntValue).reversed()).collect(Collectors.toList());

		//  记录组合板之间的包含关系
		DataRow hasChildComplexMtrlDataRow = CaseSensitiveDataRowImpl.create();
		List<String> hasChildComplexMtrls = new ArrayList<>();
		List<String> excludeComplexMtrls = new ArrayList<>();
		// Containment is detected by code prefix: a composite whose code starts with another's
		// code contains it. Example: C10 and C1 put C10 in hasChildComplexMtrls, exclude C1, and
		// list C1 under C10.
		for (SortDto dto : newNumList) {
			String complexMtrlCode = dto.getKey();
			// Skips composites already excluded as contained, and composites whose children did
			// not pass the first filter.
			if (excludeComplexMtrls.contains(complexMtrlCode) || complexChildMtrlCodeStrRow.notExists(complexMtrlCode)) {
				continue;
			}
			for (SortDto compareDto : newNumList) {
				String compareComplexMtrlCode = compareDto.getKey();
				if (compareComplexMtrlCode.equals(complexMtrlCode)) {
					continue;
				}
				if (complexMtrlCode.startsWith(compareComplexMtrlCode)) {
					hasChildComplexMtrls.add(complexMtrlCode);
					excludeComplexMtrls.add(compareComplexMtrlCode);
					if (hasChildComplexMtrlDataRow.existsAndNotNull(complexMtrlCode)) {
						List<String> childList = (List<String>) hasChildComplexMtrlDataRow.getObject(complexMtrlCode, List.class);
						childList.add(compareComplexMtrlCode);
						hasChildComplexMtrlDataRow.setObject(complexMtrlCode, childList);
					} else {
						List<String> childList = new ArrayList<>();
						childList.add(compareComplexMtrlCode);
						hasChildComplexMtrlDataRow.setObject(complexMtrlCode, childList);
					}
				}
			}
		}
		//  移除被包含的组合板
		if (excludeComplexMtrls.size() > 0) {
			// Contained composites leave the direct list. They are only tried later through their
			// container's combinations.
			firstResultComplexMtrlCodes.removeAll(excludeComplexMtrls);
		}

		//  遍历第一次筛选出来的组合板集合，判断是否共用子物料
		List<String> errorComplexMtrlCodes = new ArrayList<>();
		DataRow existsDataRow = CaseSensitiveDataRowImpl.create();
		// The first composite to use a child claims it. A later composite using the same child
		// makes both unmergeable. Example: C1 {A,B} and C2 {B,D} collide on B, and A, B and D
		// become error children.
		for (String complexMtrlCode : firstResultComplexMtrlCodes) {
			List<DataRow> list = (List<DataRow>) complexDataRow.getObject(complexMtrlCode, List.class);
			for (DataRow row : list) {
				String thisMtrlCode = row.getString("mtrl_code");
				if (existsDataRow.existsAndNotNull(thisMtrlCode)) {
					logger.info("\u7ec4\u5408\u677f\uff1a{}\u548c\u7ec4\u5408\u677f\uff1a{}\u5171\u7528\u4e00\u4e2a\u5b50\u7269\u6599\uff1a{}\uff0c\u4e0d\u80fd\u5408\u6210\u7ec4\u5408\u677f\u6536\u6599\u660e\u7ec6\u3002",
							existsDataRow.getString(thisMtrlCode), complexMtrlCode, row.getString("mtrl_code"));
					//  存在共用的子物料，组合板不能合并
					//  记录组合板信息（首次添加的组合板、这次需要添加的组合板）
					if (!errorComplexMtrlCodes.contains(complexMtrlCode)) {
						errorComplexMtrlCodes.add(complexMtrlCode);
					}
					if (!errorComplexMtrlCodes.contains(existsDataRow.getString(thisMtrlCode))) {
						errorComplexMtrlCodes.add(existsDataRow.getString(thisMtrlCode));
					}
					// Stops at the first shared child, since the composite is already marked.
					break;
				} else {
					existsDataRow.setString(thisMtrlCode, complexMtrlCode);
				}
			}
		}

		//  移除重复组合板明细中的子物料
		if (errorComplexMtrlCodes.size() > 0) {
			// Every child of a colliding composite is marked unmergeable, and those composites
			// leave the direct list.
			for (String repeatComplexMtrlCode : errorComplexMtrlCodes) {
				List<DataRow> list = (List<DataRow>) complexDataRow.getObject(repeatComplexMtrlCode, List.class);
				for (DataRow row : list) {
					errorChildMtrlList.add(row.getString("mtrl_code"));
				}
			}
			firstResultComplexMtrlCodes.removeAll(errorComplexMtrlCodes);
		}
		//  移除无法合成组合板的子物料
		childMtrlCodes.removeAll(errorChildMtrlList);
		//  子物料之间比例一致才可合成，比例不一致，不可替换
		errorComplexMtrlCodes.clear();
		//  已参与合成组合板的子物料编码集合
		List<String> excludeChildMtrlCods = new ArrayList<>();
		//  包含其他组合板的组合板单独处理
		firstResultComplexMtrlCodes.removeAll(hasChildComplexMtrls);
		// Per child material, this row holds three sums. Example: lines of A with m 10/g 1 and m
		// 5/g 0 give A 16, m_qty_A 15 and g_qty_A 1. addTempRoDtDataOne also writes
		// comp_confirm_msg_code here.
		DataRow qtyMtrlCodeDataRow = CaseSensitiveDataRowImpl.create();
		oldChildDtRows.forEach(oldChildRow -> {
			//  每种物料的总收料数量集合
			String mtrlCode = oldChildRow.getString("mtrl_code");
			if (qtyMtrlCodeDataRow.existsAndNotNull(mtrlCode)) {
				qtyMtrlCodeDataRow.setNumeric(mtrlCode,
						qtyMtrlCodeDataRow.getNumeric(mtrlCode).add(oldChildRow.getNumeric("m_qty")).add(oldChildRow.getNumeric("g_qty")));
				//  单物料的总收料数量集合
				String mqtyKey = M_QTY_KEY_PREFIX + mtrlCode;
				qtyMtrlCodeDataRow.setNumeric(mqtyKey, qtyMtrlCodeDataRow.getNumeric(mqtyKey).add(oldChildRow.getNumeric("m_qty")));
				//  单物料的总备品数量集合
				String gqtyKey = G_QTY_KEY_PREFIX + mtrlCode;
				qtyMtrlCodeDataRow.setNumeric(gqtyKey, qtyMtrlCodeDataRow.getNumeric(gqtyKey).add(oldChildRow.getNumeric("g_qty")));
			} else {
				qtyMtrlCodeDataRow.setNumeric(mtrlCode, oldChildRow.getNumeric("m_qty").add(oldChildRow.getNumeric("g_qty")));
				//  单物料的总收料数量集合
				String mqtyKey = M_QTY_KEY_PREFIX + mtrlCode;
				qtyMtrlCodeDataRow.setNumeric(mqtyKey, oldChildRow.getNumeric("m_qty"));
				//  单物料的总备品数量集合
				String gqtyKey = G_QTY_KEY_PREFIX + mtrlCode;
				qtyMtrlCodeDataRow.setNumeric(gqtyKey, oldChildRow.getNumeric("g_qty"));
			}
		});
		// Each remaining direct composite, containers excluded, must match its board ratio on the
		// total (m_qty plus g_qty) quantities before any rows are built.
		for (String complexMtrlCode : firstResultComplexMtrlCodes) {
			//  首个子物料板心
			BigDecimal firstMtrlBoardQty = BigDecimal.ZERO;
			//  首个子物料数量
			BigDecimal firstMtrlQty = BigDecimal.ZERO;
			//  首个子物料编码
			String firstMtrlCode = StringUtils.EMPTY;
			List<DataRow> complexMtrlDataRows = (List<DataRow>) complexDataRow.getObject(complexMtrlCode, List.class);
			boolean isOk = true;
			for (DataRow row : complexMtrlDataRows) {
				// Every child checked is recorded as handled, including those of a composite that
				// later fails. Such children are not retried through containers.
				String curMtrlCode = row.getString("mtrl_code");
				//  所有包含的物料编码
				excludeChildMtrlCods.add(curMtrlCode);
				//  比较所有子物料之间是否存在一定比例
				BigDecimal curMtrlBoardQty = row.getNumeric("board_qty");
				//  当前子物料数量
				BigDecimal curMtrlQty = qtyMtrlCodeDataRow.getNumeric(curMtrlCode);
				// The first child with a nonzero total becomes the reference. While the total is
				// zero, the next child takes its place.
				if (firstMtrlQty.compareTo(BigDecimal.ZERO) == 0) {
					firstMtrlQty = curMtrlQty;
					firstMtrlBoardQty = curMtrlBoardQty;
					firstMtrlCode = curMtrlCode;
					continue;
				}
				//  curMtrlQty * firstMtrlBoardQty 必须等于 curMtrlBoardQty * firstMtrlQty
				if (NumberUtils.multiply(curMtrlQty, firstMtrlBoardQty).compareTo(NumberUtils.multiply(curMtrlBoardQty, firstMtrlQty)) != 0) {
					isOk = false;
					logger.info("\u7ec4\u5408\u677f\uff1a{}\uff0c\u5b50\u7269\u6599\uff1a{} - {} \uff0c\u6570\u91cf\uff1a{} - {}\uff0c\u672a\u8fbe\u6210\u6bd4\u4f8b\uff1a{} - {}\uff0c\u4e0d\u80fd\u5408\u6210\u7ec4\u5408\u677f\u3002", complexMtrlCode, firstMtrlCode, curMtrlCode,
							firstMtrlQty, curMtrlQty, firstMtrlBoardQty, curMtrlBoardQty);
					break;
				}
			}
			if (!isOk) {
				//  两个子物料区间之间比例不一致，不可替换
				errorComplexMtrlCodes.add(complexMtrlCode);
			} else {
				List<DataRow> tempCompDtList = new ArrayList<>();
				List<DataRow> tempMtrlDtList = new ArrayList<>();
				// An empty composite list after this call means the mo/ref_mn/po codes or the
				// per-quantity ratios differed.
				addTempRoDtDataOne(qtyMtrlCodeDataRow, complexMtrlDataRows, oldChildDtRows, tempCompDtList, tempMtrlDtList);
				if (tempCompDtList.size() == 0) {
					// Copies any confirmation message code recorded during the attempt onto
					// complexDataRow, where the caller reads it for the 3000 message.
					BsUtils.copyNotBlankValue(qtyMtrlCodeDataRow, complexDataRow, new String[] { "comp_confirm_msg_code" });
					//  无法生成组合板明细，不可替换
					errorComplexMtrlCodes.add(complexMtrlCode);
				} else {
					newRoMtrlDtForCompList.addAll(tempMtrlDtList);
					newRoCompDtForCompList.addAll(tempCompDtList);
				}
			}
		}

		// Children of off-ratio or rejected composites are marked unmergeable, and those
		// composites are dropped.
		if (errorComplexMtrlCodes.size() > 0) {
			for (String repeatComplexMtrlCode : errorComplexMtrlCodes) {
				List<DataRow> list = (List<DataRow>) complexDataRow.getObject(repeatComplexMtrlCode, List.class);
				for (DataRow row : list) {
					errorChildMtrlList.add(row.getString("mtrl_code"));
				}
			}
			firstResultComplexMtrlCodes.removeAll(errorComplexMtrlCodes);
		}
		//  移除无法合成组合板的子物料
		childMtrlCodes.removeAll(errorChildMtrlList);
		//  移除已参与合成组合板的子物料编码
		errorComplexMtrlCodes.clear();
		// What remains are children not yet handled by any direct composite. These can only merge
		// through a container composite together with the composites it contains.
		childMtrlCodes.removeAll(excludeChildMtrlCods);
		if (childMtrlCodes.size() > 0) {
			//  剩余子物料按包含关系的组合板组合尝试合成
			List<DataRow> tempCompDtList = new ArrayList<>();
			List<DataRow> tempMtrlDtList = new ArrayList<>();
			checkHasChildData(childMtrlCodes, qtyMtrlCodeDataRow, complexDataRow, oldChildDtRows, hasChildComplexMtrls,
					hasChildComplexMtrlDataRow, tempCompDtList, tempMtrlDtList);
			// If no container combination uses all remaining children, every one of them is
			// reported unmergeable.
			if (tempCompDtList.size() == 0) {
				//  无法生成组合板明细，不可替换
				BsUtils.copyNotBlankValue(qtyMtrlCodeDataRow, complexDataRow, new String[] { "comp_confirm_msg_code" });
				//  不满足合并组合板的物料编码
				errorChildMtrlList.addAll(childMtrlCodes);
			} else {
				newRoMtrlDtForCompList.addAll(tempMtrlDtList);
				newRoCompDtForCompList.addAll(tempCompDtList);
			}
		}

		return errorChildMtrlList;
	}

	/**
	 * 检查包含的组合板信息
	 * 
	 * @param childMtrlCodes
	 * @param qtyMtrlCodeDataRow
	 * @param complexDataRow
	 * @param oldChildDtRows
	 * @param hasChildComplexMtrls
	 * @param hasChildComplexMtrlDataRow
	 * @param tempCompDtList
	 * @param tempMtrlDtList
	 */
	private void checkHasChildData(final List<String> childMtrlCodes, final DataRow qtyMtrlCodeDataRow, final DataRow complexDataRow,
			final List<DataRow> oldChildDtRows, final List<String> hasChildComplexMtrls, final DataRow hasChildComplexMtrlDataRow,
			final List<DataRow> tempCompDtList, final List<DataRow> tempMtrlDtList) {
		//  用于不同排序的组合板组合
		List<List<String>> forList = new ArrayList<>();
		// Each group lists a container followed by the composites it contains. A container
		// recorded more than once yields repeated groups.
		for (String hasChildComplexMtrl : hasChildComplexMtrls) {
			List<String> childForList = new ArrayList<>();
			childForList.add(hasChildComplexMtrl);
			List<String> childList = (List<String>) hasChildComplexMtrlDataRow.getObject(hasChildComplexMtrl, List.class);
			childForList.addAll(childList);
			forList.add(childForList);
		}
		// Every way of picking one composite from each group is tried, in the order getSortList
		// produces.
		List<String[]> sortList = getSortList(forList);
		// A combination is abandoned as soon as one of its composites needs a child that is not
		// left or is off-ratio. The next combination then starts from all remaining children.
		sortNext: for (String[] complexMtrlCodes : sortList) {
			//  每种组合都从全部剩余子物料开始匹配
			List<String> newChildMtrlCodes = new ArrayList<>();
			// A fresh copy per combination, so children consumed by an abandoned attempt are
			// available again.
			newChildMtrlCodes.addAll(childMtrlCodes);
			List<DataRow> curSortTempCompDtList = new ArrayList<>();
			List<DataRow> curSortTempMtrlDtList = new ArrayList<>();
			for (String complexMtrlCode : complexMtrlCodes) {
				//  首个子物料板心
				BigDecimal firstMtrlBoardQty = BigDecimal.ZERO;
				//  首个子物料数量
				BigDecimal firstMtrlQty = BigDecimal.ZERO;

				List<DataRow> complexMtrlDataRows = (List<DataRow>) complexDataRow.getObject(complexMtrlCode, List.class);
				for (DataRow row : complexMtrlDataRows) {
					String curMtrlCode = row.getString("mtrl_code");
					//  所有包含的物料编码
					if (!newChildMtrlCodes.contains(curMtrlCode)) {
						continue sortNext;
					}
					//  移除使用过的子物料编码
					newChildMtrlCodes.remove(curMtrlCode);
					//  比较所有子物料之间是否存在一定比例
					BigDecimal curMtrlBoardQty = row.getNumeric("board_qty");
					//  当前子物料数量
					BigDecimal curMtrlQty = qtyMtrlCodeDataRow.getNumeric(curMtrlCode);
					if (firstMtrlQty.compareTo(BigDecimal.ZERO) == 0) {
						firstMtrlQty = curMtrlQty;
						firstMtrlBoardQty = curMtrlBoardQty;
						continue;
					}
					//  curMtrlQty * firstMtrlBoardQty 必须等于 curMtrlBoardQty * firstMtrlQty
					if (NumberUtils.multiply(curMtrlQty, firstMtrlBoardQty).compareTo(NumberUtils.multiply(curMtrlBoardQty, firstMtrlQty)) != 0) {
						continue sortNext;
					}
				}
				// The ratio check passed. The composite and detail rows are built and added to
				// this combination's lists.
				addTempRoDtDataOne(qtyMtrlCodeDataRow, complexMtrlDataRows, oldChildDtRows, curSortTempCompDtList, curSortTempMtrlDtList);
				//  无法生成组合板，则不需要处理
				if (curSortTempCompDtList.size() == 0) {
					// addTempRoDtDataOne clears the whole combination's lists on a mismatch, so
					// any failure leaves them empty. The search then stops without trying further
					// combinations.
					return;
				}
				//  只有新物料集合为空才退出
				if (newChildMtrlCodes.size() == 0) {
					tempCompDtList.addAll(curSortTempCompDtList);
					tempMtrlDtList.addAll(curSortTempMtrlDtList);
					return;
				}
			}
		}
	}

	/**
	 * 组合板数据，排序
	 * 
	 * @param forList
	 * @return
	 */
	private List<String[]> getSortList(final List<List<String>> forList) {
		List<String[]> result = new ArrayList<>();
		List<int[]> sorts = new ArrayList<>();
		// Enumerates the Cartesian product of the groups as a mixed-radix counter. An empty group
		// list gives one empty combination.
		int nums = forList.size();
		int[] sizes = new int[nums];
		int maxNums = 1;
		for (int i = 0; i < nums; i++) {
			maxNums *= forList.get(i).size();
			sizes[i] = forList.get(i).size();
		}

		// Example: sizes [2,3] give 6 combinations. For i=4, group 0 gets index 4/3%2 = 1 and
		// group 1 gets index 4/1%3 = 1.
		for (int i = 0; i < maxNums; i++) {
			String[] thisCompStr = new String[nums];
			int[] thisChar = new int[nums];
			int thisNum = maxNums;
			for (int j = 0; j < sizes.length; j++) {
				int thisMax = sizes[j];
				thisNum = thisNum / thisMax;
				thisChar[j] = i / thisNum % thisMax;
				//  当前组合板
				String thisComplexMtrlCode = forList.get(j).get(thisChar[j]);
				thisCompStr[j] = thisComplexMtrlCode;
			}
			sorts.add(thisChar);
			result.add(thisCompStr);
		}
		return result;
	}

	/**
	 * 新增临时 组合板和组合板明细数据
	 * 
	 * @param qtyMtrlCodeDataRow
	 * @param complexMtrlList
	 * @param oldChildDtRows
	 * @param tempCompDtList
	 * @param tempMtrlDtList
	 */
	private void addTempRoDtDataOne(final DataRow qtyMtrlCodeDataRow, final List<DataRow> complexMtrlList, final List<DataRow> oldChildDtRows,
			final List<DataRow> tempCompDtList, final List<DataRow> tempMtrlDtList) {
		//  添加组合板明细数据
		String complexMtrlCode = complexMtrlList.get(0).getString("complex_mtrl_code");
		// The composite's first (lowest-code) child picks the base line: the first candidate line
		// of that material. Its org, RO code, seq and other columns are reused.
		String firstMtrlCode = complexMtrlList.get(0).getString("mtrl_code");
		DataRow firstOldChildDtRow = null;
		for (DataRow oldChildDtRow : oldChildDtRows) {
			if (firstMtrlCode.equals(oldChildDtRow.getString("mtrl_code"))) {
				firstOldChildDtRow = oldChildDtRow;
				break;
			}
		}
		//  子物料编码集合
		List<String> childMtrlCodes = new ArrayList<>();
		for (DataRow dataRow : complexMtrlList) {
			childMtrlCodes.add(dataRow.getString("mtrl_code"));
		}
		//  最大的储位
		String maxStoreCode = null;
		//  用于比较相同的工单编码+第三方单据编码+采购单编码
		String compareMoCodeRefMnCodePoCodeStr = null;
		//  用于比较相同的工单编码+第三方单据编码+采购单编码  来源的物料编码
		String compareMtrlCode = null;
		//  判断生成的板子是否加急
		String isUrgent = "n";
		// Scans every candidate line of this composite's children. Urgency is set if any line is
		// urgent, all lines must share mo_code+ref_mn_code+po_code, and the greatest store_code is
		// tracked.
		for (DataRow oldChildDtRow : oldChildDtRows) {
			if (childMtrlCodes.contains(oldChildDtRow.getString("mtrl_code"))) {
				//  只要包含加急，则生成的板子加急
				if ("y".equals(oldChildDtRow.getString("is_urgent"))) {
					isUrgent = "y";
				}
				//  工单编码、第三方单据编码、采购单编码不一致时，不生成组合板
				if (compareMoCodeRefMnCodePoCodeStr == null) {
					//  取出首个子物料明细作为比较基准
					compareMoCodeRefMnCodePoCodeStr = getExistsStrOrNull(oldChildDtRow, "mo_code") + getExistsStrOrNull(oldChildDtRow, "ref_mn_code")
							+ getExistsStrOrNull(oldChildDtRow, "po_code");
					compareMtrlCode = oldChildDtRow.getString("mtrl_code");
					maxStoreCode = getExistsValue(oldChildDtRow, "store_code");
					continue;
				}
				//  用于比较相同的工单编码+第三方单据编码+采购单编码
				String curMoCodeRefMnCodePoCodeStr = getExistsStrOrNull(oldChildDtRow, "mo_code") + getExistsStrOrNull(oldChildDtRow, "ref_mn_code")
						+ getExistsStrOrNull(oldChildDtRow, "po_code");
				// Differing codes abort this composite. Both output lists are cleared, including
				// rows added for earlier composites of the same combination.
				if (!curMoCodeRefMnCodePoCodeStr.equals(compareMoCodeRefMnCodePoCodeStr)) {
					tempCompDtList.clear();
					tempMtrlDtList.clear();
					//  提示不合并生成组合板
					String curMtrlCode = oldChildDtRow.getString("mtrl_code");
					logger.info("\u7ec4\u5408\u7269\u6599\uff1a{}\u7684\u5b50\u7269\u6599{}\u7684\u5de5\u5355\u7f16\u7801+\u7b2c\u4e09\u65b9\u5355\u636e\u7f16\u7801+\u91c7\u8d2d\u5355\u7f16\u7801\uff1a{}\u548c\u5b50\u7269\u6599{}\u7684{}\u4e0d\u4e00\u81f4\u3002", complexMtrlCode, compareMtrlCode, compareMoCodeRefMnCodePoCodeStr,
							curMtrlCode, curMoCodeRefMnCodePoCodeStr);
					// The message key compares against the first candidate line overall. Later
					// checks overwrite earlier ones, so an mo_code difference wins over
					// ref_mn_code, which wins over po_code.
					if (!getStringOrDefaultBlank(oldChildDtRow, "po_code").equals(getStringOrDefaultBlank(oldChildDtRows.get(0), "po_code"))) {
						qtyMtrlCodeDataRow.setString("comp_confirm_msg_code", "wms.msg.0931");
					}
					if (!getStringOrDefaultBlank(oldChildDtRow, "ref_mn_code").equals(getStringOrDefaultBlank(oldChildDtRows.get(0), "ref_mn_code"))) {
						qtyMtrlCodeDataRow.setString("comp_confirm_msg_code", "wms.msg.0932");
					}
					if (!getStringOrDefaultBlank(oldChildDtRow, "mo_code").equals(getStringOrDefaultBlank(oldChildDtRows.get(0), "mo_code"))) {
						qtyMtrlCodeDataRow.setString("comp_confirm_msg_code", "wms.msg.0933");
					}
					return;
				}
				// Taken when the first line had no store_code, so the next line's store becomes
				// the starting maximum.
				if (maxStoreCode == null) {
					//  取出储位
					maxStoreCode = getExistsValue(oldChildDtRow, "store_code");
					continue;
				}
				//  记录最大的储位
				String curStoreCode = getExistsValue(oldChildDtRow, "store_code");
				// Stores are compared as strings. Example: "S10" beats "S02", so the merged line
				// uses S10.
				if (curStoreCode.compareTo(maxStoreCode) > 0) {
					maxStoreCode = curStoreCode;
				}
			}
		}
		BigDecimal compMqty = null;
		BigDecimal compGqty = null;
		// sub_seq runs from 1 across all children of this composite. All detail rows share the
		// base line's seq, which ties them to the merged line.
		long i = 1;
		//  添加组合板明细
		for (DataRow row : complexMtrlList) {
			//  当前子物料
			String curMtrlCode = row.getString("mtrl_code");
			//  当前子物料板心
			BigDecimal curMtrlBoardQty = row.getNumeric("board_qty");
			//  m_qty:curMtrlCode -> mqtyKey
			final String mqtyKey = M_QTY_KEY_PREFIX + curMtrlCode;
			//  g_qty:curMtrlCode -> gqtyKey
			final String gqtyKey = G_QTY_KEY_PREFIX + curMtrlCode;
			// One detail row per candidate line of this child, carrying that line's own third_rwn
			// and quantities.
			for (DataRow oldChildDtRow : oldChildDtRows) {
				if (curMtrlCode.equals(oldChildDtRow.getString("mtrl_code"))) {
					DataRow compRow = DataRowImpl.create();
					//  先以第一个添加的组合板的子物料行为基准数据
					compRow.setString("org_code", firstOldChildDtRow.getString("org_code"));
					compRow.setString("ro_code", firstOldChildDtRow.getString("ro_code"));
					compRow.setObject("seq", firstOldChildDtRow.getObject("seq"));
					compRow.setObject("sub_seq", i++);
					compRow.setString("complex_mtrl_code", row.getString("complex_mtrl_code"));
					compRow.setString("mtrl_code", row.getString("mtrl_code"));
					compRow.setObject("third_rwn", oldChildDtRow.getObject("third_rwn"));
					compRow.setNumeric("m_qty", oldChildDtRow.getNumeric("m_qty"));
					compRow.setNumeric("g_qty", oldChildDtRow.getNumeric("g_qty"));
					compRow.setNumeric("smqc_qty", BigDecimal.ZERO);
					compRow.setNumeric("scfm_qty", BigDecimal.ZERO);
					tempCompDtList.add(compRow);
				}
			}

			if (compMqty == null) {
				// The composite m_qty is the child's summed m_qty divided by its board_qty, to 6
				// places, half-up. Example: A 10/1 and B 20/2 both give 10.000000. Any other
				// result aborts.
				compMqty = qtyMtrlCodeDataRow.getNumeric(mqtyKey).divide(curMtrlBoardQty, 6, RoundingMode.HALF_UP);
			} else {
				BigDecimal curCompMqty = qtyMtrlCodeDataRow.getNumeric(mqtyKey).divide(curMtrlBoardQty, 6, RoundingMode.HALF_UP);
				if (compMqty.compareTo(curCompMqty) != 0) {
					tempCompDtList.clear();
					tempMtrlDtList.clear();
					//  1、收料数量比例不相等，不生成组合板，提示不合并生成组合板
					logger.info("\u7ec4\u5408\u677f\uff1a{}\u7684\u5b50\u7269\u6599{}\u548c{}\u7684\u6536\u6599\u6570\u91cf\u7684\u6bd4\u4f8b:{}\u3001{}\u4e0d\u540c\u3002", complexMtrlCode, complexMtrlList.get(0).getString("mtrl_code"), curMtrlCode,
							compMqty, curCompMqty);
					return;
				}
			}

			// Same rule for spare quantities. Every child must yield the same g_qty per board, or
			// the composite is aborted.
			if (compGqty == null) {
				//  curMtrlBoardQty不能等于0，否则会出现数据异常
				compGqty = qtyMtrlCodeDataRow.getNumeric(gqtyKey).divide(curMtrlBoardQty, 6, RoundingMode.HALF_UP);
			} else {
				BigDecimal curCompGqty = qtyMtrlCodeDataRow.getNumeric(gqtyKey).divide(curMtrlBoardQty, 6, RoundingMode.HALF_UP);
				if (compGqty.compareTo(curCompGqty) != 0) {
					tempCompDtList.clear();
					tempMtrlDtList.clear();
					//  2、备品数量比例不相等，不生成组合板，提示不合并生成组合板
					logger.info("\u7ec4\u5408\u677f\uff1a{}\u7684\u5b50\u7269\u6599{}\u548c{}\u7684\u5907\u54c1\u6570\u91cf\u7684\u6bd4\u4f8b:{}\u3001{}\u4e0d\u540c\u3002", complexMtrlCode, complexMtrlList.get(0).getString("mtrl_code"), curMtrlCode,
							compGqty, curCompGqty);
					return;
				}
			}
		}

		// The merged line copies the base line's columns, then takes the composite code, the
		// highest store, the combined urgency and the per-board quantities.
		DataRow mtrlDtRow = DataRowImpl.create();
		mtrlDtRow.addAll(firstOldChildDtRow);
		mtrlDtRow.setString("store_code", maxStoreCode);
		mtrlDtRow.setString("is_urgent", isUrgent);
		mtrlDtRow.setString("mtrl_code", complexMtrlCode);
		mtrlDtRow.setNumeric("m_qty", compMqty);
		mtrlDtRow.setNumeric("g_qty", compGqty);
		tempMtrlDtList.add(mtrlDtRow);
	}

	/**
	 * 如果存在，则返回原来的值，否则返回-
	 * 
	 * @param dataRow
	 * @param columnCode
	 * @return
	 */
	private String getExistsStrOrNull(final DataRow dataRow, final String columnCode) {
		// Missing or empty values become "-", so a concatenated comparison key still has one part
		// for each column.
		if (dataRow.existsAndNotEmpty(columnCode)) {
			return dataRow.getString(columnCode);
		}
		return "-";
	}

	/**
	 * 如果存在，则返回原来的值，否则返回null
	 * 
	 * @param dataRow
	 * @param columnCode
	 * @return
	 */
	private String getExistsValue(final DataRow dataRow, final String columnCode) {
		// Unlike getExistsStrOrNull, an empty but non-null value is returned as is. Only an absent
		// or null column yields null.
		if (dataRow.existsAndNotNull(columnCode)) {
			return dataRow.getString(columnCode);
		}
		return null;
	}

	/**
	 * 复制物料明细到组合板明细数据
	 * 
	 * @param oldMtrlDtRows
	 * @param oldComplexDtRows
	 * @param complexDataRow
	 * @param resultRoCompDtList
	 */
	private void addRoCompDtData(final List<DataRow> oldMtrlDtRows, final List<DataRow> oldComplexDtRows, final DataRow complexDataRow,
			final List<DataRow> resultRoCompDtList) {
		//  添加物料明细数据
		oldMtrlDtRows.forEach(row -> addRoCompDtDataOne(row, complexDataRow, resultRoCompDtList));
		//  遍历组合板数据
		oldComplexDtRows.forEach(row -> addRoCompDtDataOne(row, complexDataRow, resultRoCompDtList));
	}

	/**
	 * 添加单个明细数据
	 * 
	 * @param row
	 * @param complexDataRow
	 * @param resultRoCompDtList
	 */
	private void addRoCompDtDataOne(final DataRow row, final DataRow complexDataRow, final List<DataRow> resultRoCompDtList) {
		// Applies only to lines whose own material is a composite. It creates one detail row per
		// child with quantities scaled by board_qty. Example: line C1 with m_qty 5 and child A
		// with board 2 gives A with m_qty 10.
		String key = row.getString("mtrl_code");
		if (complexDataRow.existsAndNotNull(key)) {
			long i = 1;
			List<DataRow> list = (List<DataRow>) complexDataRow.getObject(key, List.class);
			for (DataRow mtrlDtRow : list) {
				DataRow insertDataRow = DataRowImpl.create();
				insertDataRow.setString("org_code", row.getString("org_code"));
				insertDataRow.setString("ro_code", row.getString("ro_code"));
				insertDataRow.setObject("seq", row.getObject("seq"));
				insertDataRow.setObject("sub_seq", i++);
				insertDataRow.setString("complex_mtrl_code", key);
				insertDataRow.setString("mtrl_code", mtrlDtRow.getString("mtrl_code"));
				insertDataRow.setObject("third_rwn", row.getObject("third_rwn"));
				insertDataRow.setNumeric("m_qty", NumberUtils.multiply(row.getNumeric("m_qty"), mtrlDtRow.getNumeric("board_qty")));
				insertDataRow.setNumeric("g_qty", NumberUtils.multiply(row.getNumeric("g_qty"), mtrlDtRow.getNumeric("board_qty")));
				resultRoCompDtList.add(insertDataRow);
			}
		}
	}

	/**
	 * Missing column yields "" rather than null, so string comparisons above are null-free.
	 */
	private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
		return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
	}

	/**
	 * Missing column yields zero, so the ac_qty and smqc_qty tests treat absent values as zero.
	 */
	private static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
		return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
	}

}
