package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for material-pull checks against component kind configuration. Subclasses must override
 * getWaveRefType before isAllowMtrlOver can be used.
 */
public class BaseWmsMpService extends BaseService {

	@Autowired
	protected WmsStrategyService wmsStrategyService;
	@Autowired
	protected BsLpnCommonService bsLpnCommonService;
	@Autowired
	protected WmsMoCommonService wmsMoCommonService;

	/**
	 * 校验物料和主料在组件种类配置中存在且有需求数量
	 * @param params 参数
	 * @param lpnStockRow LPN库存行
	 */
	protected void checkMnMtrlMainExists(final DataRow params, final DataRow lpnStockRow) {

		DataRow checkParams = DataRowImpl.create();
		// Without main_code there is nothing to validate against.
		if (params.notExistsOrIsEmpty("main_code")) {
			return;
		}
		String mainCode = params.getString("main_code");
		BsUtils.copyNotBlankValue(params, checkParams, new String[] { "mn_code", "mo_grp", "main_code" });
		BsUtils.copyNotBlankValue(lpnStockRow, checkParams, new String[] { "org_code", "mtrl_code" });
		String sql = "select tn_qty,tn_qty_s from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code"
			+ " and mtrl_code=:mtrl_code and main_code=:main_code";

		// The same query runs twice: first to test existence, then to read the rows.
		if (!masterDaoHelper.hasData(sql, checkParams)) {
			throwMtrlMainNotExistsInMnException(params, lpnStockRow);
		} else {
			DataTable dataTable = masterDaoHelper.select(sql, checkParams);
			boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
			// One row with tn_qty above zero is enough.
			boolean isMatch = dataTable.stream().anyMatch(row -> NumberUtils.greater(row.getNumeric("tn_qty"), BigDecimal.ZERO));
			// 主料数量为0但主料有关联替代料的情况也可以
			if (!isMatch && !isPointMtrl) {
				// Fallback for a zero-quantity row. It passes when this material shares a main
				// code whose summed tn_qty is above zero. For example, a main row with 5 and a
				// substitute row with 0 sum to 5, so the substitute is accepted.
				StringBuilder query = new StringBuilder();
				query.append("select 1\n");
				query.append("from bs_mn_mtrl x\n");
				query.append("inner join bs_mn_mtrl y on x.mn_code =y.mn_code and x.org_code =y.org_code and x.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
				query.append("where x.org_code=:org_code and x.mn_code =:mn_code and x.main_code =:main_code \n");
				query.append("having sum(x.tn_qty)>0\n");
				isMatch = masterDaoHelper.hasData(query.toString(), checkParams);
			}
			if (!isMatch) {
				// The LPN-specific message needs an LPN, lpn_type 1 and isMgTypeForLpn. Otherwise
				// the generic message is used.
				if (lpnStockRow.existsAndNotEmpty("lpn") && lpnStockRow.existsAndNotEmpty("lpn_type") && 1 == lpnStockRow.getInt("lpn_type")
					&& isMgTypeForLpn()) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1549",
						new Object[] { lpnStockRow.getString("lpn"), params.getString("mtrl_code"),
							getMoCodeDesc(params), getMnCodeValue(params), mainCode }));
				}
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1550",
					new Object[] { lpnStockRow.getString("mtrl_code"), getMoCodeDesc(params), getMnCodeValue(params), mainCode }));
			}
		}

	}

	private void throwMtrlMainNotExistsInMnException(DataRow params, DataRow lpnStockRow) {
		String lpn = getStringOrDefaultBlank(lpnStockRow, "lpn");
		String mtrlCode = lpnStockRow.getString("mtrl_code");
		String mainCode = params.getString("main_code");
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);

		// Material mg_type 1 with an LPN selects the LPN message.
		if (StringUtils.isNotBlank(lpn) && 1 == bsMtrlRow.getInt("mg_type")) {
			// 物料在组件种类配置里不存在
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1547",
				new Object[] { lpn, mtrlCode, getMnCodeDesc(params), getMnCodeValue(params), mainCode }));
		}
		// 物料在组件种类配置里不存在
		throw new BusinessException(messageHelper.getAsFormat("wms.msg.1548",
			new Object[] { mtrlCode, getMnCodeDesc(params), getMnCodeValue(params), mainCode }));
	}

	/**
	 * 判断是否跳过超领校验
	 * @param params 参数
	 * @return 是否跳过超领校验
	 */
	protected boolean isSkipOverCheck(final DataRow params) {

		// is_skip_over_valid wins over is_skip_over. Only a lowercase "y" counts.
		if (params.existsAndNotEmpty("is_skip_over_valid") && "y".equals(params.getString("is_skip_over_valid"))) {
			return true;
		}

		if (params.notExistsOrIsEmpty("is_skip_over")) {
			return false;
		}

		return params.existsAndNotEmpty("is_skip_over") && "y".equals(params.getString("is_skip_over"));
	}

	/**
	 * 校验物料特性关联和组件配置上的消耗数量
	 * @param selRow 关联行
	 * @param params 参数
	 */
	protected void checkMtrlOptsAndMnMtrlQty(final DataRow selRow, final DataRow params) {
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("mtrl_code", selRow.getString("mtrl_code"));
		checkParams.setString("main_code", selRow.getString("main_code"));
		checkParams.setString("mn_code", params.getString("mn_code"));
		checkParams.setString("org_code", params.getString("org_code"));

		DataRow oneRow = DataRowImpl.create();
		StringBuilder query = new StringBuilder();
		query.append("with temp_mn_mtrl as (\n");
		// tn_qty_s sums tn_qty over every seq row of the same main and material. sku_mn_qty takes
		// the option quantity per seq and falls back to tn_qty when no bs_mn_opts row joins. For
		// example, seq rows of 2 and 3 give tn_qty_s 5. Options of 2 and 4 give sku_mn_qty 6,
		// which raises an error.
		query.append("  select org_code,mn_code,seq,main_code,mtrl_code,tn_qty,sum(tn_qty) over(partition by org_code,main_code,mtrl_code ) tn_qty_s from bs_mn_mtrl\n");
		query.append("  where org_code =:org_code and mn_code =:mn_code\n");
		query.append(")\n");
		query.append("select temp_mn_mtrl.main_code,temp_mn_mtrl.mtrl_code,temp_mn_mtrl.tn_qty_s\n");
		query.append(",sum(case when bs_mn_opts.sku_mn_qty is null then temp_mn_mtrl.tn_qty else bs_mn_opts.sku_mn_qty end ) sku_mn_qty\n");
		query.append("from temp_mn_mtrl\n");
		query.append("left join bs_mn_opts on temp_mn_mtrl.org_code =bs_mn_opts.org_code and temp_mn_mtrl.mn_code =bs_mn_opts.mn_code and temp_mn_mtrl.seq =bs_mn_opts.seq\n");
		query.append("where temp_mn_mtrl.main_code =:main_code\n");
		query.append("and temp_mn_mtrl.mtrl_code =:mtrl_code\n");
		query.append("group by temp_mn_mtrl.main_code,temp_mn_mtrl.mtrl_code,tn_qty_s\n");
		oneRow = masterDaoHelper.selectOne(query.toString(), checkParams);
		// No row, or a zero option quantity, skips the check entirely.
		if (oneRow != null && !NumberUtils.equal(oneRow.getNumeric("sku_mn_qty"), BigDecimal.ZERO)) {
			// 组件种类里数量与sku数量不一样才异常
			if (NumberUtils.equal(oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty"))) {
				return;
			}
			DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, 1L);
			// mg_type 1 reports by LPN. Other types report by the order column.
			if (1 == bsMtrlRow.getInt("mg_type")) {
				if (params.existsAndNotEmpty("mo_code")) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0890", new Object[] { params.getString("lpn"),
						selRow.getString("mtrl_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty") }));
				} else if (params.existsAndNotEmpty("pmn_code")) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0890", new Object[] { params.getString("lpn"),
						selRow.getString("mtrl_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty") }));
				} else {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0890", new Object[] { params.getString("lpn"),
						selRow.getString("mtrl_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty") }));
				}
			} else {
				if (params.existsAndNotEmpty("mo_code")) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0429", new Object[] { selRow.getString("mtrl_code"),
						messageHelper.getColumn("mo_code"), params.getString("mo_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty") }));
				} else if (params.existsAndNotEmpty("pmn_code")) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0429", new Object[] { selRow.getString("mtrl_code"),
						messageHelper.getColumn("pmn_code"), params.getString("pmn_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty") }));
				} else {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0429", new Object[] { selRow.getString("mtrl_code"),
						messageHelper.getColumn("pmn_code"), params.getString("mn_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty") }));
				}
			}

		}
	}

	/**
	 * 判断组件工序主物料是否允许超领
	 * @param params 参数
	 * @param mtrlLev 主物料等级
	 * @return true 允许, false 不允许
	 */
	protected boolean isAllowMtrlOver(final DataRow params, final int mtrlLev) {

		// 如果组织和超物料类型为空抛异常
		checkHelper.checkParams(params, new String[] { "org_code", "mo_omtrl_type" }, 3L);

		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkParams, new String[] { "org_code", "mo_omtrl_type", "phase_code",
			"wmsp0007", "wmsp0008", "wmsp0009" });
		// The base getWaveRefType throws, so this call fails unless a subclass overrides it.
		checkParams.setInt("wave_ref_type", getWaveRefType());
		DataRow row1 = wmsMoCommonService.getOverAndNotMpMtrllev(checkParams);
		String allowOverMtrlLevStr = row1.getString("allow");
		// True when the allow value from the strategy includes mtrlLev.
		return BsUtils.includeElement(allowOverMtrlLevStr, new Object[] { mtrlLev });
	}

	/**
	 * Must be overridden; this base version always throws.
	 */
	protected int getWaveRefType() {
		throw new BusinessException(getOverrideFuncExceptionMsg("getWaveRefType"));
	}

	/**
	 * 写 need_lpn_qty
	 * @param lpnQty            包装数量
	 * @param maxSubMnQty       最大拉出数量
	 * @param params            参数
	 * @param errorMsg             错误消息
	 */
	protected void checkSplitLpn(final BigDecimal lpnQty, final BigDecimal maxSubMnQty, final DataRow params,
								 final String errorMsg) {
		// The key is spelled need_Lpn_qty. It is overwritten only when a caller already put a
		// value there.
		if (params.existsAndNotNull("need_Lpn_qty")) {
			params.setNumeric("need_Lpn_qty", maxSubMnQty);
		}
		// 箱拉小于等于关联行数量
		if (params.existsAndNotNull("split_out_qty") && params.notExists("scfm_to_mo_mp")) {
			return;
		}
		if (lpnQty.compareTo(maxSubMnQty) <= 0) {
			return;
		}
		// When isAllSeqLpn holds, over-pull is rejected without trying a split.
		if (isAllSeqLpn(params)) {
			throw new BusinessException(errorMsg);
		}
		// A remaining quantity of zero or less cannot be split and falls through to the error at
		// the end.
		if (maxSubMnQty.compareTo(BigDecimal.ZERO) > 0 && (lpnQty.compareTo(maxSubMnQty) > 0)) {
			if (params.existsAndNotNull("select_lpn_id")) {
				// For example, lpnQty 10 and maxSubMnQty 4 mark a split with need_Lpn_qty 4.
				params.setString("split_flag", "n"); // 指定箱的拆箱反馈
			} else {
				params.setString("split_flag", "y");
			}
			if (params.existsAndNotNull("need_Lpn_qty")) { // 取较小值
				if (params.getNumeric("need_Lpn_qty").compareTo(maxSubMnQty) > 0) {
					params.setNumeric("need_Lpn_qty", maxSubMnQty);
				}
			} else {
				params.setNumeric("need_Lpn_qty", maxSubMnQty);
			}
			// Without an LPN, without an SN tree, or with not_allow_split set to "y", the method
			// returns without error and keeps the split settings.
			if (params.notExistsOrIsEmpty("lpn")) {
				return;
			}
			if (!bsLpnCommonService.hasSnInBsSnTree(params)) {
				return;
			}
			if (params.existsAndNotEmpty("not_allow_split") && "y".equals(params.getString("not_allow_split"))) {
				return;
			}
			// Only the message differs per source, and wms_aux_code takes precedence over mo_code.
			if (params.existsAndNotEmpty("wms_aux_code")) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0950", new Object[] { params.getString("lpn"), lpnQty, maxSubMnQty }));
			} else if (params.existsAndNotEmpty("mo_code") && params.existsAndNotEmpty("sel_sku_code")) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1250", new Object[] { params.getString("lpn"), lpnQty, maxSubMnQty }));
			} else if (params.existsAndNotEmpty("mo_code")) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0885", new Object[] { params.getString("lpn"), lpnQty, maxSubMnQty }));
			} else {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0950", new Object[] { params.getString("lpn"), lpnQty, maxSubMnQty }));
			}
		}
		throw new BusinessException(errorMsg);
	}

	/**
	 * 校验超出需求数量的LPN箱数是否达到阶段常数允许的超领LPN数量
	 * @param params 参数
	 * @param row 数据行
	 * @param isPointTag 是否按指定物料统计
	 */
	protected void checkOverLpnNum(final DataRow params, final DataRow row, final Boolean isPointTag) {

		// The check is skipped without a phase, for mo groups, or when not in LPN mode.
		if (params.notExistsOrIsEmpty("phase_code")) {
			return;
		}
		if (isMoGrp(params)) {
			return;
		}
		if (!isMgTypeForLpn()) {
			return;
		}
		// pmn_code is checked before mo_code. With neither, maxNum stays 0 and nothing is checked.
		int maxNum = 0;
		if (params.existsAndNotEmpty("pmn_code")) {
			maxNum = wmsStrategyService.getPhasePrmMnProdAllowOverNumberStrategy(params, null, null);
		} else if (params.existsAndNotEmpty("mo_code")) {
			maxNum = wmsStrategyService.getPhasePrmMoAllowOverNumberStrategy(params, null, null);
		}
		if (maxNum <= 0) {
			return;
		}
		BigDecimal maxTnQty;
		String sql;
		// isPointTag must not be null, because unboxing would throw.
		if (isPointTag) {
			// params must carry mn_code, org_code, mtrl_code and main_code for this fallback sum.
			// A missing sum counts as 0.
			if (row.notExistsOrIsNull("tn_qty") && row.notExistsOrIsNull("mn_qty")) {
				String sql1 = "select sum(tn_qty) tn_qty from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code"
					+ " and mtrl_code=:mtrl_code and main_code=:main_code";
				DataRow tnQtyRow = masterDaoHelper.selectOne(sql1, params);
				maxTnQty = getNumberOrDefaultZero(tnQtyRow, "tn_qty");
			} else {
				maxTnQty = row.existsAndNotNull("tn_qty") ? row.getNumeric("tn_qty") : row.getNumeric("mn_qty");
			}

			sql = "select lpn_id,(lpn_init_qty - bk_qty) lpn_qty from bs_mn_lpn"
				+ " where mn_code=:mn_code and org_code=:org_code and mtrl_code=:mtrl_code and main_code=:main_code order by mn_inc";
		} else {
			if (row.notExistsOrIsNull("tn_qty_s") && row.notExistsOrIsNull("total_mn_qty")) {
				String sql1 = "select sum(tn_qty) tn_qty from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code"
					+ " and main_code=:main_code";
				DataRow tnQtyRow = masterDaoHelper.selectOne(sql1, params);
				maxTnQty = getNumberOrDefaultZero(tnQtyRow, "tn_qty");
			} else {
				maxTnQty = row.existsAndNotNull("tn_qty_s") ? row.getNumeric("tn_qty_s") : row.getNumeric("total_mn_qty");
			}
			sql = "select lpn_id,(lpn_init_qty - bk_qty) lpn_qty from bs_mn_lpn"
				+ " where mn_code=:mn_code and org_code=:org_code and main_code=:main_code order by mn_inc";
		}
		BigDecimal curOutQty = BigDecimal.ZERO;
		int overNum = 0;
		// Rows are summed in mn_inc order. Each LPN whose running total passes maxTnQty counts as
		// one over-pull. For example, with maxTnQty 10 and LPNs of 4, 4, 4 and 4, the totals are
		// 4, 8, 12 and 16, so overNum is 2.
		DataTable dataTable = masterDaoHelper.select(sql, params);
		for (DataRowImpl tableRow : dataTable.getRows()) {
			curOutQty = curOutQty.add(tableRow.getNumeric("lpn_qty"));
			if (curOutQty.compareTo(maxTnQty) > 0) {
				overNum++;
			}
		}

		// The check uses >=, so reaching the allowed count is already rejected.
		if (overNum >= maxNum) {
			if (params.existsAndNotEmpty("mo_code")) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1243", new Object[] { params.getString("mtrl_code"), maxNum }));
			} else {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0927", new Object[] { params.getString("mtrl_code"), maxNum }));
			}
		}
	}

	protected boolean isMoGrp(final DataRow params) {
		return params.existsAndNotEmpty("mo_grp");
	}

	/**
	 * 校验主料与同主料的其他物料的超领控制
	 * @param params 参数
	 * @param mnMtrlRow 工单物料行
	 * @param isPointTag 是否指定物料
	 * @param lpnQty lpn数量
	 */
	protected void checkMainAndMtrlAllowOverAttr(final DataRow params, final DataRow mnMtrlRow, final boolean isPointTag, final BigDecimal lpnQty) {
		// Only point counts that are not skipped are checked.
		if (isPointTag && !isSkipOverCheck(params)) { // 点数才判断
			BigDecimal maxSubMnQty = BigDecimal.ZERO;
			// A preset limit is used first. If it is exceeded, it may still be replaced by tn_qty
			// minus out_mtrl_qty below.
			if (params.existsAndNotNull("max_need_qty")) { // 优先使用预置值
				maxSubMnQty = params.getNumeric("max_need_qty");
				if (lpnQty.compareTo(maxSubMnQty) <= 0) { // 不超过可领量即可返回
					return;
				}
			}
			DataRow row = DataRowImpl.create();
			// This hook runs before new_row is read, so subclasses can supply it.
			checkMainAndMtrlAllowOverAttrBefore(params);
			if (params.existsAndNotNull("new_row")) {
				// new_row replaces mnMtrlRow entirely instead of merging with it.
				row = (DataRow) params.getObject("new_row", DataRow.class);
			} else {
				row.addAll(mnMtrlRow);
			}
			// 可领数量 = 需求数量 - 已消耗数量
			if (row.existsAndNotNull("tn_qty") && row.existsAndNotNull("out_mtrl_qty")) {
				// Both fields are required. Otherwise the preset value, or zero, stays the limit.
				maxSubMnQty = getNumberOrDefaultZero(row, "tn_qty").subtract(getNumberOrDefaultZero(row, "out_mtrl_qty"));
				if (lpnQty.compareTo(maxSubMnQty) <= 0) { // 不超过可领量即可返回
					return;
				}
			}

			List<DataRow> mainList = new ArrayList<>();
			if (params.existsAndNotNull("main_other_list")) {
				// main_other_list is expected to hold DataRow items.
				mainList = (List<DataRow>) params.getObject("main_other_list", List.class);
			}
			List<DataRow> list = new ArrayList<>();

			String mtrlCode = row.getString("mtrl_code"); // 本次拉取物料
			String mainCode = row.getString("main_code");
			boolean hasMainMtrl = false; // 是否存在同主料的其他物料
			for (DataRow dataRow : mainList) {
				// Each row needs main_code and tn_qty. The current material is also kept in list.
				if (dataRow.getString("main_code").equals(mainCode) && dataRow.getNumeric("tn_qty").compareTo(BigDecimal.ZERO) > 0) {
					list.add(dataRow);
					if (!mtrlCode.equals(dataRow.getString("mtrl_code"))) {
						hasMainMtrl = true;
					}
				}
			}
			// With no other material under the same main, no over-pull rule applies.
			if (!hasMainMtrl) { // 没有同主料的其他物料则不校验
				return;
			}
			// The not-allow strategy is checked before the range strategy.
			boolean isNotAllow = isMainAndMtrlAllowOverNotRangeStrategy(params);
			if (isNotAllow) { // 不允许超领
				if (lpnQty.compareTo(maxSubMnQty) > 0) {
					String errorMsg = messageHelper.getAsFormat("wms.msg.0926",
						new Object[] { row.getString("mtrl_code"), lpnQty, maxSubMnQty.max(BigDecimal.ZERO) });
					if (params.existsAndNotEmpty("mo_code")) {
						errorMsg = messageHelper.getAsFormat("wms.msg.0886",
							new Object[] { row.getString("mtrl_code"), lpnQty, maxSubMnQty.max(BigDecimal.ZERO) });
						if (!isMgTypeLpn(params)) { // 如果不是lpn
							errorMsg = messageHelper.getAsFormat("wms.msg.0883",
								new Object[] { row.getString("mtrl_code"), lpnQty, maxSubMnQty.max(BigDecimal.ZERO) });
						}
					}
					// Pulls by selected or split quantity fail at once instead of trying a split.
					if (params.existsAndNotEmpty("select_out_qty") || params.existsAndNotEmpty("split_out_qty")) {
						// 箱拉的直接报错
						errorMsg = messageHelper.getAsFormat("wms.msg.0883",
							new Object[] { row.getString("mtrl_code"), lpnQty, maxSubMnQty.max(BigDecimal.ZERO) });
						throw new BusinessException(errorMsg);
					}
					// This may set split_flag and need_Lpn_qty instead of throwing.
					checkSplitLpn(lpnQty, maxSubMnQty, params, errorMsg);
				}
			} else {
				boolean isAllowOver = isMainAndMtrlAllowOverRangeStrategy(params);
				if (isAllowOver) {
					boolean isOtherOver = true;
					String errorMtrlCode = ""; // 仍有可领量的其他物料
					BigDecimal errorMaxMnQty = BigDecimal.ZERO; // 可领数
					// The first other material with remaining quantity above zero blocks this
					// pull. When all others are used up, over-pulling is allowed.
					for (DataRow mainRow : list) {
						if (mainRow.getString("mtrl_code").equals(mtrlCode)) {
							continue;
						}
						// 物料剩余可领量
						BigDecimal thisMtrlSubMnQty = getNumberOrDefaultZero(mainRow, "tn_qty")
							.subtract(getNumberOrDefaultZero(mainRow, "out_mtrl_qty"));
						if (thisMtrlSubMnQty.compareTo(BigDecimal.ZERO) > 0) {
							// 至少存在1个物料的剩余可领量大于0，保存提示内容
							isOtherOver = false;
							errorMaxMnQty = thisMtrlSubMnQty;
							errorMtrlCode = mainRow.getString("mtrl_code");
							break;
						}
					}
					if (!isOtherOver) {
						String errorMsg = "";
						if (errorMtrlCode.equals(mainCode)) { // 仍有可领量的物料就是主物料
							errorMsg = messageHelper.getAsFormat("wms.msg.0928", new Object[] { errorMtrlCode, errorMaxMnQty });
						} else if (mtrlCode.equals(mainCode)) { // 本次拉取物料为主物料
							errorMsg = messageHelper.getAsFormat("wms.msg.0929", new Object[] { errorMtrlCode, errorMaxMnQty });
						} else {
							errorMsg = messageHelper.getAsFormat("wms.msg.0930", new Object[] { errorMtrlCode, errorMaxMnQty });
						}
						if (params.existsAndNotEmpty("select_out_qty") || params.existsAndNotEmpty("split_out_qty")) {
							// 箱拉的直接报错
							throw new BusinessException(errorMsg);
						}
						checkSplitLpn(lpnQty, maxSubMnQty, params, errorMsg);
					}

				}
			}
		}
	}

	/**
	 * Empty hook for subclasses; it may put new_row or main_other_list into params.
	 */
	protected void checkMainAndMtrlAllowOverAttrBefore(DataRow params) {

	}

}
