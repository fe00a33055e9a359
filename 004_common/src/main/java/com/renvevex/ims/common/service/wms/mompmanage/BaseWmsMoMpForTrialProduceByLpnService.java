/*
 * Checks and records the issue of stock, identified by LPN, against one work order's material
 * requirements. A caller runs the check steps in order: pick the order (checkStepSelectMoCode),
 * pick a material row (checkStepSelectMtrlTable), then scan an LPN (checkStepScanLpn). A save
 * follows: saveByLpnForSeqLpn for one LPN, or saveByExtLpn for every sub-task LPN of a pack LPN.
 * All steps share one params DataRow, and later steps read keys written by earlier ones, such as
 * phase_type, mg_type, ds_mn_table, sel_sku_code, sel_lotno, over_msg and bs_lpn_stock_table.
 * Recommendation queries and the material list shown to the user, built from one SQL statement,
 * run against the same parameters.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Specialises the base LPN issue service by supplying its own recommend service, material-list
 * query, SKU and lot checks and save path, while the base class keeps the shared check and save
 * helpers.
 */
public class BaseWmsMoMpForTrialProduceByLpnService extends BaseWmsMoMpByLpnService {

	private static final Logger logger = LoggerFactory
			.getLogger(BaseWmsMoMpForTrialProduceByLpnService.class);
	
	/**
	 * Supplies the remaining-need figures (calcMoMtrlMaxNeedMpQty) and the per-material detail
	 * table used by the main and substitute over-issue check.
	 */
	@Autowired
	protected WmsTrialProduceMoCountService wmsTrialProduceMoCountService;
	/**
	 * Reached only through getBaseWmsRecommendService, so each recommend call in this class goes
	 * through that getter.
	 */
	@Autowired
	private WmsTrialProduceMoRecommendService wmsTrialProduceMoRecommendService;

	@Override
	protected WmsTrialProduceMoRecommendService getBaseWmsRecommendService() {
		return wmsTrialProduceMoRecommendService;
	}

	@Override
	protected void checkBlindEqualsSelectRowAfter(DataRow params) {
		// The list holds key sets for anyMatchSelectRow; a single set containing only mtrl_code
		// means the selected row is matched on material code alone.
		List<String[]> list = new ArrayList<>();
		list.add(new String[] {"mtrl_code"});
		anyMatchSelectRow(list, params);
	}

	@Override
	public void checkStepSelectMoCode(DataRow params) {
		//校验需要参数
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 3L);
		//显示物料备料状态（0,1,3）
		if (params.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
			// StringUtils.join of {0, 1, 3} with "," yields the string "0,1,3". This is a default
			// and applies only when the caller sent no status filter.
			params.setString("show_mtrl_mp_stat", StringUtils.join(new Integer[] {0, 1, 3}, ","));
		}
		//排序规则默认物料编码
		if (params.notExistsOrIsEmpty("ob_rute")) {
			// orderByResultList reads ob_rute; "mtrl_code" sorts the material list by code, and
			// "storeloc_code" sorts it by storage location.
			params.setString("ob_rute", "mtrl_code");
		}
		//校验产线
		if (params.existsAndNotEmpty("pl_code")) {
			// The line check runs on a copy, so the extra _stat_values_not_phase_type key never
			// reaches params and later checks.
			DataRow checkParams = DataRowImpl.create();
			checkParams.addAll(params);
			checkParams.setObject("_stat_values_not_phase_type", Collections.singletonList(3));
			checkHelper.checkData("bs_pl", checkParams, 4169L);
		}
		//校验工单
		DataRow bsMoRow = checkStepSelectMoCodeForMo(params);
		//校验所在门店
		if (params.existsAndNotEmpty("store_code")) {
			// The store check is given mn_code equal to mo_code. The key stays in params, but it
			// is set only when store_code is present.
			params.setString("mn_code", params.getString("mo_code"));
			checkHelper.checkData("bs_store", params, 2163209L);
		}
		//校验所在库区
		if (params.existsAndNotEmpty("storesub_code")) {
			checkHelper.checkData("bs_storesub", params, 9L);
		}

		this.setMoAttrToParams(params, bsMoRow);
		// After the order's attributes are copied in, mo_grp is cleared so that no group value
		// from the order row is carried into later steps.
		params.setNull("mo_grp");
		//用于参数中找因子
		params.setInt("phase_type", bsMoRow.getInt("phase_type"));

		checkStepSelectMoCodeAfter(params);
	}

	@Override
	protected DataRow checkStepSelectMoCodeForMo(DataRow params) {
		// The order is checked on a copy so that the two status-exclusion lists are never written
		// into the caller's params.
		DataRow checkParams = DataRowImpl.create();
		checkParams.addAll(params);
		checkParams.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
		checkParams.setObject("_stat_values_not_phase_type", Collections.singletonList(3));
		// 工单校验类型位组合
		long checkType = 4261473L;
		// The three added bits do not overlap the base value, so the OR equals a sum: 4261473 +
		// 2097152 + 8192 + 4096 = 6370913 when pl_code is present.
		if (params.existsAndNotEmpty("pl_code")) {
			// 有产线时追加产线相关校验位
			checkType = checkType | 0x200000L | 0x2000L | 0x1000L;
		}
		//校验工单
		DataRow bsMoRow = checkHelper.checkData("vi_bs_mo_smt", checkParams, checkType);
		return bsMoRow;
	}

	@Override
    public void checkStepSelectMtrlTable(DataRow params) {
		// The selected material row supplies mtrl_code, main_code and possibly dosage, and its
		// values overwrite whatever params held.
		DataRow selRow = this.getSelectTableRow(params);
		if (params.existsAndNotEmpty("mo_code")) {
			//校验工单
			long checkType = 145409L;
			// The order check type is built as a BigInteger by adding NOTNEED_INCLUDE_POS to
			// 145409 and runs only when mo_code is present.
			checkHelper.checkData("bs_mo", params, BigInteger.valueOf(checkType).add(BsCheckType.BsMo.NOTNEED_INCLUDE_POS));
		}
		//存主物料编码
		params.setString("mtrl_code", selRow.getString("mtrl_code"));
		params.setString("main_code", selRow.getString("main_code"));
		//存物料用量
		if (selRow.notExistsOrIsEmpty("dosage")) {
			String sql = "select dosage from bs_mn_mtrl where mn_code=:mo_code and org_code=:org_code and mtrl_code=:main_code and main_code=:main_code";
			DataRow oneRow = masterDaoHelper.selectOne(sql, params);
			if (oneRow == null){
				params.setNumeric("dosage", BigDecimal.ONE);
			}else {
				params.setNumeric("dosage", oneRow.getNumeric("dosage"));
			}
		} else {
			params.setNumeric("dosage", selRow.getNumeric("dosage"));
		}
		//校验物料
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
		//存物料管理类型
		params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
	}

	@Override
	protected DataTable getMpLpnStockDtForMnMtrlDtTableForMpInit(DataRow checkParams) {
		// The pack-LPN check uses this requirement detail to decide which sub-task materials
		// belong to the order.
		return wmsMnMpCountService.getMnMtrlDtTableDataForMpInit(checkParams);
	}

	@Override
	public DataRow getRecommendDt(DataRow params) {
		//准备推荐参数
		DataRow recParams = DataRowImpl.create();
		// Type 2 asks for the recommendation detail list and, unlike getRecommendOne, also passes
		// store and sub-store filters.
		recParams.setInt("recommend_type", 2);
		BsUtils.copyNotBlankValue(params, recParams, new String[] {"org_code", "mo_code", "store_code", "storesub_code"});
		DataRow selectRow = this.getSelectTableRow(params);
		recParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
		// A blank main_code means the selected material is its own main material, so mtrl_code
		// stands in for it.
		if (selectRow.notExistsOrIsEmpty("main_code")) {
			recParams.setString("main_code", selectRow.getString("mtrl_code"));
		} else {
			recParams.setString("main_code", selectRow.getString("main_code"));
		}
		// This copy runs after the one from params, so a non-blank mo_code on the selected row
		// overrides the one from params.
		BsUtils.copyNotBlankValue(selectRow, recParams, new String[] {"mo_code"});
        setCheckUserMtrlPowerParamsKeyForRecommend(params, recParams);
		//推荐明细
		DataRow recDataRow = this.getBaseWmsRecommendService().recommend(recParams);
		//返回结果
		DataRow result = DataRowImpl.create();
		// The recommender's _result_ object is passed back unchanged under recommend_dt_table.
		result.setObject("recommend_dt_table", recDataRow.getObject("_result_"));
		return result;
	}

	@Override
	public DataRow getRecommendOne(DataRow params) {
		//准备推荐参数
		DataRow recParams = DataRowImpl.create();
		// Type 1 asks for one recommended record, with no store filters, and _result_ is returned
		// as a DataRow.
		recParams.setInt("recommend_type", 1);
		BsUtils.copyNotBlankValue(params, recParams, new String[] {"org_code", "mo_code"});
		DataRow selectRow = this.getSelectTableRow(params);
		recParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
		if (selectRow.notExistsOrIsEmpty("main_code")) {
			recParams.setString("main_code", selectRow.getString("mtrl_code"));
		} else {
			recParams.setString("main_code", selectRow.getString("main_code"));
		}
		BsUtils.copyNotBlankValue(selectRow, recParams, new String[] {"mo_code"});
        setCheckUserMtrlPowerParamsKeyForRecommend(params, recParams);
		//推荐明细
		DataRow recDataRow = this.getBaseWmsRecommendService().recommend(recParams);
		//返回结果
		return recDataRow.getObject("_result_", DataRow.class);
	}

	@Override
	public void checkStepScanLpn(DataRow params) {
		// The material row check runs again first so that mtrl_code, main_code, dosage and mg_type
		// are current before the scanned code is parsed.
		this.checkStepSelectMtrlTable(params);
		this.analysisLpnQrcode(params);
		// 判断扫描类型
		if (2 == params.getInt("scan_lpn_type")) {
			this.checkStepScanLpnForPackLpn(params);
			return;
		}
		this.checkStepScanLpnCommon(params);
	}
	
	/**
	 * 描述： 扫描拼板子任务校验
	 * @param params
	 */
	private void checkStepScanLpnForPackLpn(DataRow params) {
		// 校验子任务
		DataTable lpnStockTable = this.checkStepScanLpnForPackLpnCommon(params);
		// 所有任务都走完了。直接执行发料。不需要确认
		if (this.isAllSeqLpn(params)) {
			// The flag passes only if it exists, is non-empty and is not "n". The stock table is
			// then stored for saveByExtLpn, and is_save tells the caller to save.
			if (!params.notExistsOrIsEmpty("pack_lpn_out_flag") && !"n".equals(params.getString("pack_lpn_out_flag"))) {
				params.setObject("bs_lpn_stock_table", lpnStockTable);
				// 给一个是否保存标记。
				params.setString("is_save", "y");
				return ;
			}
			// When every sub-task is done but the flag is absent, empty or "n", a
			// ClientConfirmException keyed on pack_lpn_out_flag is raised. A later call that
			// carries that key with another value takes the branch above instead. If not every
			// sub-task is done, the method returns without storing anything.
			throw new ClientConfirmException("pack_lpn_out_flag", this.messageHelper.getAsFormat("wms.msg.0954", new Object[] { params.getString("scan_lpn") }));
		}
	}
	
	/**
	 * 描述: 扫描拼板子任务校验公共方法 
	 * @param params
	 * @return
	 */
	private DataTable checkStepScanLpnForPackLpnCommon(DataRow params) {
		String lpn = params.getString("scan_lpn");
		/*
		* 1.所有的子任务的物料都在表中。则不报错。
		* 2.子任务的物料不在明细表中。
		*/
		DataTable dataTable = this.getAllSeqLpnForPackLpn(params);
		// Early return only when the sub-task table has rows and isAllSeqLpn holds; in every other
		// case the stock rows must share at least one material with the order's requirement list.
		if (dataTable.isNotEmpty() && this.isAllSeqLpn(params)) {
			return dataTable;
		}
		//备料子物料编码集合
		DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();
		//获取主物料所有备料子物料
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", params.getString("org_code"));
		checkParams.setString("phase_code", getStringOrDefaultBlank(params, "phase_code"));
		checkParams.setString("mo_code", params.getString("mo_code"));
		checkParams.setString("mn_code", params.getString("mo_code"));
		DataTable mnMtrlTable = this.getMpLpnStockDtForMnMtrlDtTableForMpInit(checkParams);
		mnMtrlTable.forEach(mnMtrlRow -> {
			// Only requirement rows whose mg_type is 1 add their material code to the set.
			if (1 == mnMtrlRow.getInt("mg_type")) {
				mnMtrlMap.setString(mnMtrlRow.getString("mtrl_code"), "y");
			}
		});
		// 子任务库存中没有任何物料在备料子物料表中则报错。
		DataRow hasMtrlRow = dataTable.stream().filter(stockRow -> mnMtrlMap.exists(stockRow.getString("mtrl_code"))).findAny().orElse(null);
		if (hasMtrlRow == null) {
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0955", new Object[] { lpn, this.messageHelper.getColumn("mo_code"), params.getString("mo_code") }));
		}
		// Reaching here means at least one stock row matched. An empty table is returned, so
		// checkStepScanLpnForPackLpn has no rows to store.
		return new DataTable();
	}

	@Override
	public void checkStepScanLpnCommon(DataRow params) {
		//发料时检验发料单
		this.checkStepScanLpnForSeqLpn(params);

		this.checkHelper.checkCustomInterfaceCall(() -> this.wmsServiceIntercept.wmsCheckForScMoApi(params));

		// When an LPN was picked from a list (select_lpn_id) but no quantity came with it, the
		// method returns before the checkStepScanLpnAfter hook runs.
		if (params.existsAndNotEmpty("select_lpn_id") && params.notExists("select_out_qty")) {
			return;
		}

		this.checkStepScanLpnAfter(params);
	}

	protected void checkStepScanLpnForSeqLpn(DataRow params) {
		// The stock row returned here is changed in place below, and the later quantity, SKU and
		// lot checks read its lpn_qty, sku_code and lotno.
		DataRow lpnStockRow = this.checkLpnStockAttr(params);

		this.checkIsInMnStore(params, lpnStockRow);
		this.checkStoreCodeAndStoresubCode(params, lpnStockRow);
		//按选择数量覆盖条码数量
		if (params.exists("select_out_qty")) {
			lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
		}
		//按拆分数量覆盖条码数量
		if (params.exists("split_out_qty")) {
			lpnStockRow.setNumeric("lpn_qty", params.getNumeric("split_out_qty"));
		}
		//校验物料
		DataRow mtrlRow = this.checkHelper.checkData("bs_mtrl", params, 0L);
		if (mtrlRow == null || mtrlRow.isEmpty()) {
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0918", new Object[] { lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("org_code") }));
		}
		//取是否SKU物料
		params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
		// For a material not managed by SKU, the stock row's sku_code is cleared so that no SKU
		// value is carried into later checks and messages.
		if ("n".equals(mtrlRow.getString("is_use_sku"))) {
			lpnStockRow.setNull("sku_code");
		}
		if ("y".equals(params.getString("is_check_msd"))) {
			this.checkMsdOverDueData(lpnStockRow);
		}
		if ("y".equals(params.getString("is_check_ts_lock"))) {
			this.checkTsLockData(lpnStockRow);
		}
		//校验物料工单诛的因子
		if (2 == params.getInt("phase_type")) {
			this.checkMoMpPcbAttr(params, mtrlRow);
		}
		//校验ERP批次是否有退料控制
		this.checkErpLotnoData(params, lpnStockRow);
		//校验前置包装条码
		this.checkExtLpnAndLpnRalation(params, lpnStockRow);
		//校验备料量
		DataTable dsMnTable = this.checkMoMnMtrlQty(params);
		//校验sku和批次
		this.checkLpnSkuAndLotnoByTrialProduceMo(params, lpnStockRow, dsMnTable);
		// With is_check_rc "y" the rc data is checked; otherwise it is only copied into params.
		if ("y".equals(params.getString("is_check_rc"))) {
			this.checkRcData(params, lpnStockRow);
		} else {
			this.setRcDataInParams(params, lpnStockRow);
		}
		//校验推荐相关逻辑
		this.checkLpnByTrialProduceMoRecommendValid(params, lpnStockRow);

		params.setObject("ds_mn_table", dsMnTable);
	}
	/**
	 * Validates that the order still needs this material and that each requirement line's SKU
	 * split adds up. It returns the matching rows, one per SKU option where options exist.
	 */
	protected DataTable checkMoMnMtrlQty(DataRow params) {
		//物料是否允许小数
		boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(params);
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkParams, new String[] {"mo_code", "org_code", "mtrl_code"});

		StringBuilder query = new StringBuilder();
		query.append("select a.dosage,a.is_main,a.mn_code,a.tn_qty,a.main_code,a.mtrl_code,b.sup_code, c.mo_code,c.prod_code,c.cust_code,b.sku_code,b.lotno,b.sku_mn_qty \n");
		// The window sum adds up every option quantity for the same requirement line (mn_code,
		// seq). Options are joined only when sku_mn_qty > 0, so a line without options gets null
		// here.
		query.append(",sum(b.sku_mn_qty) over(partition by a.mn_code,a.seq) sku_mn_qtys \n");
		query.append("from bs_mn_mtrl a \n");
		query.append("left join bs_mn_opts b on a.org_code=b.org_code and a.mn_code=b.mn_code and  a.seq=b.seq and b.sku_mn_qty>0 \n");
		query.append("inner join bs_mo c on a.org_code=c.org_code and a.mn_code=c.mo_code \n");
		query.append("where a.org_code=:org_code \n");
		query.append("  and a.mn_code =:mo_code   and a.mtrl_code=:mtrl_code \n");
		// When decimals are allowed the open quantity is tn_qty; otherwise the query uses
		// tn_qty_s.
		if(isPointMtrl){
			query.append("  and a.tn_qty>0 \n");
		}else {
			query.append("  and a.tn_qty_s>0 \n");
		}

		DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
		// With no open line for the material itself, the integer case gets a second query. It
		// passes if the requirement rows sharing this material's main_code have a positive tn_qty
		// sum. The decimal case always fails here.
		if (dataTable.isEmpty()) {
			//校验主物料
			boolean isMatch = false;
			if (!isPointMtrl) {
				query=new StringBuilder();
				query.append("select 1\n");
				query.append("from bs_mn_mtrl x\n");
				query.append("inner join bs_mn_mtrl y on x.mn_code =y.mn_code and x.org_code =y.org_code and x.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
				query.append("where x.org_code=:org_code and x.mn_code =:mo_code \n");
				query.append("having sum(x.tn_qty)>0\n");
				isMatch = masterDaoHelper.hasData(query.toString(), checkParams);
			}
			if (!isMatch) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1240", new Object[]{params.getString("mtrl_code"), params.getString("mo_code")}));
			}
		}

		// Each line that has SKU options must have option quantities that sum exactly to tn_qty.
		// For example, tn_qty 100 with options 60 and 30 gives 90, which raises wms.msg.1242.
		dataTable.forEach(row -> {
			if (row.existsAndNotNull("sku_mn_qtys")) {
				if (NumberUtils.notEqual(row.getNumeric("tn_qty"), row.getNumeric("sku_mn_qtys"))) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1242", new Object[]{
							params.getString("mtrl_code"),
							params.getString("mo_code"),
							row.getNumeric("sku_mn_qtys"),
							row.getNumeric("tn_qty"),
					}));
				}
			}
		});

		return dataTable;
	}

	/**
	 * 描述:校验推荐逻辑
	 * @param params
	 * @param lpnStockRow
	 */
	private void checkLpnByTrialProduceMoRecommendValid(DataRow params, DataRow lpnStockRow) {
        // For a back order whose LPN has qlty_stat 2, the saved "_old" flags are put back. This
        // happens after the msd and rc flags were already used above, so only the recommend
        // parameters below see the restored is_check_msd.
        if(1 == params.getInt("mo_type") && isBackMo(params)
                && 2 == lpnStockRow.getInt("qlty_stat")){
            if (params.existsAndNotEmpty("is_check_msd_old")) {
                params.setString("is_check_msd", params.getString("is_check_msd_old"));
            }

            if (params.existsAndNotEmpty("is_check_rc_old")) {
                params.setString("is_check_rc", params.getString("is_check_rc_old"));
            }
        }

		// is_skip_rec_check = "y" skips the recommend check; any other value runs it.
		if (params.existsAndNotEmpty("is_skip_rec_check")) {
			if ("y".equals(params.getString("is_skip_rec_check"))) {
				return;
			}
		}

		DataRow recParams = DataRowImpl.create();
		// Type 5 is the validation request. The return value is not used, so the call affects the
		// scan only through what recommend itself does, such as raising an exception.
		recParams.setInt("recommend_type", 5);
		BsUtils.copyNotBlankValue(params, recParams, new String[] {"org_code", "mo_code", "lpn_id", "is_check_fifo", "is_check_bulk", "is_check_msd", "is_check_ts_lock", "is_check_lpn_lock_type", "scan_lpn_type", "scan_lpn"});
		DataRow selRow = this.getSelectTableRow(params);
		BsUtils.copyNotBlankValue(selRow, recParams, new String[] {"mtrl_code", "main_code"});
		if (recParams.notExistsOrIsEmpty("main_code")) {
			recParams.setString("main_code", recParams.getString("mtrl_code"));
		}
		if (params.existsAndNotEmpty("sel_sku_code")) {
			recParams.setString("sku_code", params.getString("sel_sku_code"));
		}
		if (params.existsAndNotEmpty("sel_lotno")) {
			recParams.setString("lotno", params.getString("sel_lotno"));
		}
		// led_sup_code is copied whenever the key exists, even when its value is empty, unlike the
		// keys copied with copyNotBlankValue.
		if (params.exists("led_sup_code")) {
			recParams.setString("led_sup_code", params.getString("led_sup_code"));
		}
		// The store is taken from the scanned stock row, not from the store the user picked.
		recParams.setString("store_code", lpnStockRow.getString("store_code"));
		this.getBaseWmsRecommendService().recommend(recParams);
	}

	/**
	 * 描述:校验sku和批次
	 * @param params
	 * @param lpnStockRow
	 * @param dsMnTable in  ds_mn_table
	 */
	private void checkLpnSkuAndLotnoByTrialProduceMo(DataRow params, DataRow lpnStockRow, DataTable dsMnTable) {
		// over_msg is removed first so that a warning left by an earlier scan is not shown for
		// this LPN.
		params.remove("over_msg");

		DataRow selDataRow = this.getSelectTableRow(params);
		//计算最大需求量
		DataRow countParams = DataRowImpl.create();
		countParams.setString("org_code", params.getString("org_code"));
		countParams.setString("mtrl_code", params.getString("mtrl_code"));
		countParams.setString("main_code",  selDataRow.existsAndNotEmpty("main_code") ? selDataRow.getString("main_code") : params.getString("main_code"));
		countParams.setString("mo_code", params.getString("mo_code"));

		DataRow countQtyRow = this.wmsTrialProduceMoCountService.calcMoMtrlMaxNeedMpQty(countParams);
		// Remaining need is total required minus total issued, and it can be negative. For
		// example, required 100 and issued 80 give 20, so a 50 LPN is over by 30. The messages
		// show the value clamped at 0.
		BigDecimal maxSubMnQty = NumberUtils.subtract(countQtyRow.getNumeric("total_mtrl_mn_qty"), countQtyRow.getNumeric("total_mtrl_out_qty"));

		BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");
		String lpn = lpnStockRow.getString("lpn");
		//取因子：计划齐套、备料及发料按批次控制
		int bsp131 = this.wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
		//校验物料是否允许小数
		boolean isPointTag = this.wmsStrategyService.isPointMtrlNeed(params);
		//取“允许物料备料量超出应备料量”因子
		boolean isSkipOver = this.isSkipOverCheck(params);

		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
		// An over-need LPN that is not skipped either goes to checkSplitLpn with an error text,
		// or, when over-issue is allowed, only sets an over_msg warning and goes through the
		// LPN-count check.
		if (NumberUtils.greater(lpnQty, maxSubMnQty) && !isSkipOver) {
			//允许超备
			if (!isAllowMtrlOver(params, bsMtrlRow.getInt("mtrl_lev"))) {
				// 物料条码校验
				String errorMsg = this.messageHelper.getAsFormat("wms.msg.0881", new Object[]{lpnStockRow.getString("mtrl_code"), lpnQty, maxSubMnQty.max(BigDecimal.ZERO)});
				// The default text is for mg_type 1; any other mg_type gets wms.msg.0883 instead.
				if (1 != bsMtrlRow.getInt("mg_type")) {
					errorMsg = this.messageHelper.getAsFormat("wms.msg.0883", new Object[]{lpnStockRow.getString("mtrl_code"), lpnQty, maxSubMnQty.max(BigDecimal.ZERO)});
				}
				checkSplitLpn(lpnQty, maxSubMnQty, params, errorMsg);
			} else {
				//物料允许超备或者依据订单物料超备警告
				params.setString("over_msg", this.messageHelper.getAsFormat("wms.msg.0882", new Object[]{ this.messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, lpnStockRow.getString("mtrl_code"), maxSubMnQty.max(BigDecimal.ZERO)}));
				// For mg_type 1 the warning names the LPN column and LPN value instead of the
				// material column.
				if (1 == bsMtrlRow.getInt("mg_type")) {
					params.setString("over_msg", this.messageHelper.getAsFormat("wms.msg.0882", new Object[] {
							this.messageHelper.getColumn("lpn"), lpn, lpnQty, lpnStockRow.getString("mtrl_code"), maxSubMnQty.max(BigDecimal.ZERO)
					}));
				}
				// Both tn_qty and tn_qty_s are set to the total required quantity before
				// checkOverLpnNum uses countParams.
				countParams.setNumeric("tn_qty", countQtyRow.getNumeric("total_mtrl_mn_qty"));
				countParams.setNumeric("tn_qty_s", countQtyRow.getNumeric("total_mtrl_mn_qty"));
				this.setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, maxSubMnQty);
				this.checkOverLpnNum(params, countParams, isPointTag);
			}
		}
		this.checkMainAndMtrlAllowOverAttr(params, null, isPointTag, lpnQty);
		// main_other_list is stored by getWmsTrialProduceMpMtrlDtTableByMtrlCode, and it is
		// dropped here once the main and substitute check has run.
		params.remove("main_other_list");

		// SKU narrowing runs only for SKU-managed materials and comes before lot narrowing, so the
		// lot filter sees the SKU-filtered rows.
		if ("y".equals(bsMtrlRow.getString("is_use_sku"))) {
			this.checkLpnSkuAndLotnoForSelectMtrlDtRow(params, lpnStockRow, dsMnTable);
		}

		if (1 == bsp131 && !this.isMgTypePartNo(params)) {
			// 当扫描条码和（订单明细中批次=条码中批次）匹配的单明细 <> 1时，不可发料（一码一批次在上述校验中保证，物料在上述校验中保证一码一物料，订单明细若有一码多明细的也需移除）
			List<DataRowImpl> mnMtrlList = dsMnTable.stream().filter(mnRow -> {
				if (!mnRow.existsAndNotEmpty("lotno")) {
					return true;
				}
				if (!StringUtils.equals(mnRow.getString("lotno"), lpnStockRow.getString("lotno"))) {
					return false;
				}
				params.setString("sel_lotno", mnRow.getString("lotno"));
				return true;
			}).collect(Collectors.toList());

			// The error chosen depends on whether the LPN has a lot, then on mg_type or a selected
			// SKU.
			if (mnMtrlList.isEmpty()) {
				if (lpnStockRow.notExistsOrIsEmpty("lotno")) {
					if (1 == bsMtrlRow.getInt("mg_type")) {
						throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0915", new Object[] {this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow)}));
					} else {
						throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0399", new Object[] { lpnStockRow.getString("mtrl_code") }));
					}
				} else {
					if (params.existsAndNotEmpty("sel_sku_code")) {
						// 物料《物料号》对应的SKU号：《SKU》，批次《批次》不在工单《工单号》的备料需求中
						throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0871", new Object[] {
								lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("sku_code"), lpnStockRow.getString("lotno"), params.getString("mo_code")
						}));
					}
					//提示不一致!条码批次《批次》不在工单《工单》需求表！
					throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0873", new Object[] {
							lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("lotno"), params.getString("mo_code")
					}));
				}
			}
			// The rows are replaced in place rather than returned, so the table that
			// checkStepScanLpnForSeqLpn stores as ds_mn_table holds only the kept rows.
			dsMnTable.clearRows();
			dsMnTable.addRows(mnMtrlList);
		}
	}

	private void checkLpnSkuAndLotnoForSelectMtrlDtRow(DataRow params, DataRow lpnStockRow, DataTable dsMnTable) {
		String lpn = lpnStockRow.getString("lpn");
		DataRow skuParams = DataRowImpl.create();
		// Filters the requirement rows by SKU. Rows without a SKU are kept, and an exact SKU match
		// is kept and noted in temp_sel_sku_code. Any other row is kept only if canUseLpnSku
		// allows the LPN's SKU for it, and that row's SKU is written to sel_sku_code, the last
		// such row winning.
		List<DataRowImpl> mnMtrlList = dsMnTable.stream().filter(mnRow -> {
			// 不存在则直接略过
			if (!mnRow.existsAndNotEmpty("sku_code")) {
				return true;
			}
			if (StringUtils.equals(mnRow.getString("sku_code"), lpnStockRow.getString("sku_code"))) {
				params.setString("temp_sel_sku_code", mnRow.getString("sku_code"));
				return true;
			}

			// skuParams is one row reused for every candidate, so each call sees only the current
			// row's values.
			skuParams.setString("org_code", params.getString("org_code"));
			skuParams.setString("to_sku_code", mnRow.getString("sku_code"));
			skuParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
			skuParams.setString("src_sku_code", lpnStockRow.getString("sku_code"));

			boolean canUseSku = this.wmsMnMpCountService.canUseLpnSku(skuParams, skuParams);
			if (canUseSku) {
				params.setString("sel_sku_code", mnRow.getString("sku_code"));
			}
			return canUseSku;
		}).collect(Collectors.toList());

		// An exact SKU match takes precedence over any substitute SKU recorded during filtering,
		// and the temporary key is removed.
		if (params.existsAndNotEmpty("temp_sel_sku_code")) {
			params.setString("sel_sku_code", params.getString("temp_sel_sku_code"));
			params.remove("temp_sel_sku_code");
		}

		// With no usable row, the error depends on whether the LPN itself carries a SKU.
		if (mnMtrlList.isEmpty()) {
			//物料辅助计量，不按SKU管理，请去除该条码的SKU
			if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0910", new Object[] {
						this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow)
				}));
			}

			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1244", new Object[] {
					this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("sku_code"), params.getString("mo_code")
			}));
		}

		DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", params, 1L);
		if ("y".equals(bsMtrlRow.getString("is_led"))) {
			// 取是否校验LED供应商
			int bsp024 = this.wmsStrategyService.getBsPrmLedSupControlModelStrategy(params, null);
			// Only when the strategy value is 1 are rows with a supplier different from the LPN's
			// supplier dropped. Rows without a supplier always stay.
			if (1 == bsp024) {
				mnMtrlList = mnMtrlList.stream().filter(mnRow -> {
					// 存在供应商并且不相等的，滤除
					if (mnRow.existsAndNotEmpty("sup_code") && !StringUtils.equals(mnRow.getString("sup_code"), lpnStockRow.getString("sup_code"))) {
						return false;
					}
					return true;
				}).collect(Collectors.toList());

				if (mnMtrlList.isEmpty()) {
					//提示：条码《lpn》辅助物料没有维护供应商编号，请核实条码；
					if (lpnStockRow.notExistsOrIsEmpty("sup_code")) {
						throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1246", new Object[] {this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow)}));
					} else {
						//LED辅料条码《条码》的供应商（条码供应商： sup_code），不在工单《工单号》的备料需求中；
						throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1247", new Object[] {
								this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("sup_code"), params.getString("mo_code")
						}));
					}
				}
			}
		}
		// With a SKU chosen, the over-need check repeats at SKU level using sub_mp_qty clamped at
		// 0. For example, -5 becomes 0, so any positive LPN quantity counts as over.
		if (params.existsAndNotEmpty("sel_sku_code")) {
			String selSkuCode = params.getString("sel_sku_code");
			DataRow selDataRow = this.getSelectTableRow(params);
			//计算最大需求量
			DataRow countParams = DataRowImpl.create();
			countParams.setString("org_code", params.getString("org_code"));
			countParams.setString("mtrl_code", params.getString("mtrl_code"));
			countParams.setString("main_code",  selDataRow.existsAndNotEmpty("main_code") ? selDataRow.getString("main_code") : params.getString("main_code"));
			countParams.setString("mo_code", params.getString("mo_code"));
			countParams.setString("sku_code", selSkuCode);

			//取“允许物料备料量超出应备料量”因子
			boolean isSkipOver = this.isSkipOverCheck(params);
			DataRow countQtyRow = this.wmsTrialProduceMoCountService.calcMoMtrlMaxNeedMpQty(countParams);
			BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");
			BigDecimal subMnQty = countQtyRow.getNumeric("sub_mp_qty").max(BigDecimal.ZERO);
			// 如果超备就提示。如果不允许超备就拆分扫描条码
			if (lpnQty.compareTo(subMnQty) > 0 && !isSkipOver) {
				//允许超备
				if (!isAllowMtrlOver(params, bsMtrlRow.getInt("mtrl_lev"))) {
					// 物料条码校验
					// 【条码】报：物料《物料号》对应SKU号：《SKU号》，最大需求数量为《单据剩余量》，扫描数量为《扫描数量》，请核对条码是否正确！
					// 【物料条码】报：物料《物料号》对应SKU号：《SKU号》，最大需求数量为《单据剩余量》，扫描数量为《扫描数量》，请核对物料条码是否正确！
					String errorMsg = this.messageHelper.getAsFormat("wms.msg.0875", new Object[] {
							this.messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, selSkuCode, subMnQty.max(BigDecimal.ZERO)
					});
					// For mg_type 1 the message names the LPN column and LPN value instead of the
					// material column.
					if (1 == bsMtrlRow.getInt("mg_type")) {
						errorMsg = this.messageHelper.getAsFormat("wms.msg.0875", new Object[] {
								this.messageHelper.getColumn("lpn"), lpn, lpnQty, selSkuCode, subMnQty.max(BigDecimal.ZERO)
						});
					}
					checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
				} else {
					//物料允许超备或者依据订单物料超备警告
					// 【条码】报：物料《物料号》对应SKU号：《SKU号》超备！物料超备警告，物料《条码》对应SKU号：《SKU号》，剩余最大需求数量为（待备料数量：《单据剩余量》），需求备料数量为《扫描数量》；超备原因与情况请上传制单人备注信息栏
					// 【物料条码】报：物料《物料号》对应SKU号：《SKU号》超备！物料超备警告，物料《物料号》对应SKU号：《SKU号》，剩余最大需求数量为（待备料数量：《单据剩余量》），需求备料数量为《扫描数量》；超备原因与情况请上传制单人备注信息栏
					params.setString("over_msg", this.messageHelper.getAsFormat("wms.msg.0877", new Object[] {
							this.messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, selSkuCode, subMnQty.max(BigDecimal.ZERO)
					}));
					if (1 == bsMtrlRow.getInt("mg_type")) {
						params.setString("over_msg", this.messageHelper.getAsFormat("wms.msg.0877", new Object[] {
								this.messageHelper.getColumn("lpn"), lpn, lpnQty, selSkuCode, subMnQty.max(BigDecimal.ZERO)
						}));
					}
				}
			}
		}

		// The narrowed list replaces the table's rows in place, so the lot check that follows and
		// the stored ds_mn_table both see it.
		dsMnTable.clearRows();
		dsMnTable.addRows(mnMtrlList);
	}

	@Override
	protected void checkMainAndMtrlAllowOverAttrBefore(DataRow params) {
		// Fills new_row and main_other_list in params for the main and substitute over-issue
		// check.
		this.getWmsTrialProduceMpMtrlDtTableByMtrlCode(params);
	}

	protected void getWmsTrialProduceMpMtrlDtTableByMtrlCode(DataRow params) {
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkParams, new String[] {"org_code", "mn_code", "mtrl_code", "phase_code"});
		DataTable mtrlDtTable = this.wmsTrialProduceMoCountService.getWmsTrialProduceMoMpMtrlDtTableForMp(checkParams);
		List<DataRow> otherList = new ArrayList<>();
		DataRow curRowParams = DataRowImpl.create();
		// Every detail row goes into otherList, including the scanned material's. The row whose
		// mtrl_code equals the scanned code also fills curRowParams with mn_code, mtrl_code,
		// tn_qty and out_mtrl_qty.
		mtrlDtTable.forEach(mtrlRow -> {
			otherList.add(mtrlRow);
			if (mtrlRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
				BsUtils.copyNotBlankValue(mtrlRow, curRowParams, new String[] {"mn_code", "mtrl_code", "tn_qty", "out_mtrl_qty"});
			}
			// curRowParams takes main_code from the first row that has a non-blank one. Every
			// row's main_code is then overwritten with the value held at that point, so rows
			// before that first row get a blank one.
			if (curRowParams.notExistsOrIsEmpty("main_code")) {
				curRowParams.setString("main_code", mtrlRow.getString("main_code"));
			}
			mtrlRow.setString("main_code", curRowParams.getString("main_code"));

		});
		params.setObject("new_row", curRowParams);
		params.setObject("main_other_list", otherList);

	}

	@MasterTransactional
	@Override
	public void saveByExtLpn(DataRow params) {
		// Does nothing unless isAllSeqLpn holds. It relies on bs_lpn_stock_table having been
		// stored by checkStepScanLpnForPackLpn.
		if (this.isAllSeqLpn(params)) {
			//获取所有子任务Row最新数据
			DataTable mpMnMtrlDtTable = this.getMpMnMtrlDtTable(params);
			// The fresh material list is grouped by mtrl_code so that each sub-task LPN can be
			// matched to its requirement row when the selected row is rebuilt.
			Map<String, List<DataRowImpl>> mtrlCodeColecctMap = mpMnMtrlDtTable.stream().collect(Collectors.groupingBy(mnRow -> mnRow.getString("mtrl_code")));
			DataTable lpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
			// 条码排序
			List<DataRow> bulkList = this.bsLpnStockService.orderByRmaCodeAndBadAndBulkAndFifoForPackLpnStockData(lpnStockTable, params);
			BigDecimal totalFinalLpnQty = BigDecimal.ZERO;
			// 需要最后一个字段判断
			int index = 1;
			// 执行纯物理流操作发料
			for (DataRow row : bulkList) {
				// 组装当前行数据
				DataTable mpDataTable = params.getObject("wms_mn_mtrl_dt_table", DataTable.class);
				DataRowImpl newSelRow = this.setNewSelectRowForPackLpn(row, mtrlCodeColecctMap, false);
				// The selected-row table is treated as holding one row at index 0, which is
				// swapped for the row built for this LPN before the material check reads it.
				mpDataTable.remove(0);
				mpDataTable.add(newSelRow);
				// 取选择物料，并校验
				this.checkStepSelectMtrlTable(params);
				// 标记最后一条
				if (index == bulkList.size()) {
					params.setString("last_index", "y");
				}
				index++;
				// 因为无法获取单身行，这里加入关键字段
				params.setString("lpn_id", row.getString("lpn_id"));
				params.setString("lpn", row.getString("lpn"));
				// 校验条码等信息；
				this.checkStepScanLpnCommon(params);
				// 执行纯物理流操作增加发料
				this.saveByLpnForSeqLpn(params);
				// 获取实际条码数量 因为可能是SKU 获取多次条码 应该都是同一个条码的
				totalFinalLpnQty = NumberUtils.add(totalFinalLpnQty, params.getNumeric("final_lpn_qty"));
			}
			// Removes the stock table and the light-off keys that each save wrote, so they do not
			// remain in params after the loop.
			params.remove("bs_lpn_stock_table");
			params.remove("light_off_lpn_id");
			params.remove("light_off_storeloc_code");
			params.remove("light_off_store_code");
			// 是最后一个子任务。返回所有发料数量
			params.setNumeric("total_final_lpn_qty", totalFinalLpnQty);
		}
	}

	@MasterTransactional
	@Override
	public void saveByLpnForSeqLpn(DataRow params) {
		// The option count is read before any change and passed on later as old_opt_times to
		// saveBsMtrlOptFgDto.
		long oldOptTimes = this.getMtrlOptFgOptTimes(params);
		DataRow comParams = DataRowImpl.create();
		comParams.setString("aorg_code", params.getString("org_code"));
		comParams.setString("alpn_id", params.getString("lpn_id"));
		// The dynamic lock on this LPN is released before the stock row is read, using the
		// aorg_code and alpn_id keys.
		this.wmsTsHdCustomService.releaseDynamicTsLpn(comParams);

		// 获取前台传递的库存行数据
		DataRow oldBsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", params, 1L);

		this.autoOperateMsdMtrl(params, oldBsLpnStockRow);

		// The light-off keys record the LPN's original id, location and store as they were before
		// any split.
		params.setString("light_off_lpn_id", oldBsLpnStockRow.getString("lpn_id"));
		params.setString("light_off_storeloc_code", oldBsLpnStockRow.getString("storeloc_code"));
		params.setString("light_off_store_code", oldBsLpnStockRow.getString("store_code"));

		String finalLpnId = params.getString("lpn_id");
		// By default the whole LPN is issued at old_lpn_qty. A split quantity, when present,
		// creates a new LPN id that is issued instead.
		BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
		if (params.existsAndNotNull("split_out_qty")) {
			finalOutQty = params.getNumeric("split_out_qty");
			finalLpnId = saveBySplitLpn(params, finalOutQty);
		}

		// A select quantity splits only when it is not above old_lpn_qty. Example: old 100 and
		// select 30 splits off 30. Select 120 issues the whole LPN at 100. If split_out_qty is
		// also present, only the split_out_qty split runs.
		if (!params.existsAndNotNull("split_out_qty") && params.existsAndNotNull("select_out_qty") && params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) >= 0) {
			finalOutQty = params.getNumeric("select_out_qty");
			finalLpnId = saveBySplitLpn(params, finalOutQty);
		}

		DataRow saveParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, saveParams, new String[] {"org_code", "old_lpn_id", "old_lpn_qty", "ext_lpn", "new_lpn", "new_lpn_type", "pack_lpn_out_flag", "mn_code", "main_code", "phase_code", "sel_sku_code", "sel_lotno",
				"mo_code", "max_need_qty", "ref_code", "pl_code", "is_back_mo", "dosage", "last_index", "scan_lpn", "is_all_seq_lpn", "amn_out_by", "amn_out_date"});

		this.setThirdOrMesParams(params, saveParams);
		// The order row is loaded once and used both for the rcv_type decision and for the queue
		// and transaction writes.
		DataRow bsMoRow = this.checkHelper.checkData("bs_mo", saveParams, 1L);

		saveParams.setObject("bs_mo_row", bsMoRow);

		saveParams.setString("lpn_id", finalLpnId);
		// The stock row is loaded for finalLpnId, which is the split-off LPN when a split ran and
		// otherwise the scanned one.
		DataRow bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", saveParams, 1L);

		saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		// 旧数据依然保存；
		if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
			saveParams.setString("old_lpn_id", finalLpnId);//内部条码
			saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));//内部条码数量
		}
		saveParams.setNumeric("lpn_qty", finalOutQty); //外部条码数量
		params.setNumeric("final_lpn_qty", finalOutQty); // 外部条码数量

		saveParams.setInt("doc_src_type", 3);
		saveParams.setInt("mn_src_type", 2);
		saveParams.setString("trx_type", "WMS0003");
		// Orders with rcv_type 2 get is_wrqueue "n"; all others get "y", which
		// addBsQueueAndMtrlTranAndLogByMo copies forward.
		saveParams.setString("is_wrqueue", 2 == bsMoRow.getInt("rcv_type") ? "n" : "y");
		this.setIsOutQcAttr(saveParams);
		saveParams.setString("is_allow_back", "n");
		String allowBackMtrlRangeValue = this.wmsStrategyService.getAllAllowBackMtrlRangeStrategy(saveParams, null, null);
		// Back-issue is allowed only when a phase_code is present and the strategy value includes
		// 1.
		if (saveParams.existsAndNotEmpty("phase_code") && BsUtils.includeElement(allowBackMtrlRangeValue, new Object[] {1})) {
			saveParams.setString("is_allow_back", "y");
		}
		saveParams.setString("update_is_useup", "y");
		this.updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);

		// 如果同机型物料对应订单主物有多个SKU，选择了不同的SKU出库，则需要把出库SKU更新到订单SKU选项表，也就是bs_mn_opts中
		this.selectMoMnOptsHasLpnSku(saveParams, bsLpnStockRow);

		//向bs_mn_lpn追加数据
		DataRow bsMnLpnRow = this.addBsMnLpnDto(saveParams, bsLpnStockRow);

		this.addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);
		// lpn_mp_stat is read back from the inserted row; addBsMnLpnDtoAfter sets it to 3 when
		// mo_code is present.
		saveParams.setInt("lpn_mp_stat", bsMnLpnRow.getInt("lpn_mp_stat"));

		//添加bs_mn_sn_tree行
		this.addBsMnSnTreeList(bsMnLpnRow);

		params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
		saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
		saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));

		//写队列、物料交易、库位交易及日志，并更新工单备料量
		this.addBsQueueAndMtrlTranAndLogByMo(saveParams, bsMnLpnRow, bsMoRow, bsLpnStockRow);
		this.updateBsMoDtoAndDocLog(saveParams);
		this.checkHelper.checkCustomInterfaceCall(() -> this.wmsServiceIntercept.wmsSaveForScMoApi(saveParams));

		// The count captured at the start is passed here so the opt-flag save can compare it with
		// the current state.
		saveParams.setObject("old_opt_times", oldOptTimes);
		this.saveBsMtrlOptFgDto(saveParams);
		saveParams.remove("stock_update_row");
		// The result keys written to params describe the LPN actually issued, which is the
		// split-off one when a split ran.
		DataRow mtrlRow = this.checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
		params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
		params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
		params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
		params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
		params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
		params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
	}

	@Override
	protected void addBsMnLpnDtoAfter(DataRow saveParams, DataRow insertBsMnLpnRow) {
		// Runs only for order-based issues. It fills SKU, SKU comparison flag, status, remaining
		// quantity and production line on the row about to be inserted.
		if (saveParams.existsAndNotEmpty("mo_code")) {
			// 有选择SKU取选择SKU，否则清空SKU
			if (saveParams.existsAndNotEmpty("sel_sku_code")){
				insertBsMnLpnRow.setString("sku_code", saveParams.getString("sel_sku_code"));
			}else {
				insertBsMnLpnRow.setNull("sku_code");
			}
			//存在库存相等SKU
			if (saveParams.existsAndNotEmpty("is_cmp_stock_sku")) {
				insertBsMnLpnRow.setString("is_cmp_sku", saveParams.getString("is_cmp_stock_sku"));
			} else {
				if (insertBsMnLpnRow.existsAndNotEmpty("sku_code")
						&& insertBsMnLpnRow.getString("sku_code").equals(getStringOrDefaultBlank(saveParams, "stock_sku_code"))) {
					insertBsMnLpnRow.setString("is_cmp_sku", "y");
				} else {
					insertBsMnLpnRow.setString("is_cmp_sku", "n");
				}
			}

			// The row is written as fully issued: status 3 and remaining quantity 0.
			insertBsMnLpnRow.setInt("lpn_mp_stat", 3);
			insertBsMnLpnRow.setNumeric("remain_qty", BigDecimal.ZERO);

			if (saveParams.existsAndNotEmpty("pl_code")) {
				insertBsMnLpnRow.setString("pl_code", saveParams.getString("pl_code"));
			} else {
				// Without pl_code in params, the order schedule is looked up with check type 0,
				// which may return null, and its line is used only if present.
				DataRow bsMoSchedRow = this.checkHelper.checkData("bs_mo_sched", saveParams, 0L);
				if (bsMoSchedRow != null && bsMoSchedRow.existsAndNotEmpty("pl_code")) {
					insertBsMnLpnRow.setString("pl_code", bsMoSchedRow.getString("pl_code"));
				}
			}
		}

	}

	private void updateBsMoDtoAndDocLog(DataRow saveParams) {
		// is_update_mo defaults to "y" in setThirdOrMesParams, so only an explicit "n" skips the
		// order and document-log update.
		if ("n".equals(getStringOrDefaultBlank(saveParams, "is_update_mo"))) {
			return;
		}
		this.wmsMoCommonService.updateBsMoDtoAndDocLogForMp(saveParams);
	}

	private void setThirdOrMesParams(DataRow params, DataRow saveParams) {
		this.setPdaDataToSaveParams(params, saveParams);
		saveParams.setString("is_update_mo", DataRowUtils.getStringOrDef(params, "is_update_mo", "y"));
		if (params.notExistsOrIsNull("opt_src_type")) {
			// opt_src_type defaults to 123 only when absent or null; a caller value is copied in
			// on the last line.
			saveParams.setInt("opt_src_type", 123);
		}
		saveParams.setString("evt_code", DataRowUtils.getStringOrDef(params, "evt_code", "EVT_WMS00063"));

		// Caller values that are not blank are copied last, so they override the defaults set just
		// above.
		BsUtils.copyNotBlankValue(params, saveParams, new String[] {"is_update_mo", "opt_src_type", "evt_code"});
	}
	
	private void addBsQueueAndMtrlTranAndLogByMo(DataRow saveParams, DataRow bsMnLpnRow, DataRow bsMoRow, DataRow bsLpnStockRow) {
		// The first call gets only the order-level keys plus out_qty, which is the final issued
		// quantity. The LPN fields are added afterwards for the material and location transaction
		// writes.
		DataRow queueParams = CaseSensitiveDataRowImpl.create(); 
		BsUtils.copyNotBlankValue(saveParams, queueParams, new String[] { "is_wrqueue", "org_code", "main_code", "opt_src_type", "evt_code", "trx_type", "mo_code", "lpn_id" });
		queueParams.setNumeric("out_qty", saveParams.getNumeric("lpn_qty"));
		queueParams.setString("is_write_vm_and_over", "y");
		this.wmsMoQueueAndVmStoreService.updateMoQueueAndVmStoreTran(queueParams);
		
		queueParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		queueParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
		queueParams.setString("lotno", bsLpnStockRow.getString("lotno"));
		queueParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
		queueParams.setString("store_code", bsLpnStockRow.getString("store_code"));
		queueParams.setString("lpn", bsLpnStockRow.getString("lpn"));
		queueParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
		queueParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
		queueParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
		this.wmsMnMpQueueService.addBsMtrlTranDtoByMo(queueParams);
		this.wmsMnMpQueueService.addBsStorelocTranDtoByMo(queueParams);

		this.addBsLogDtoByMo(saveParams, bsMnLpnRow);
	}

	@Override
	public DataTable getMpMnMtrlDtTable(DataRow params) {
		DataRow tableParams = DataRowImpl.create();
		// Works on a copy, so keys written during the list build do not reach the caller's params.
		tableParams.addAll(params);
		return this.getMpMnMtrlDtTableForTrialProduceMoMp(tableParams);
	}

	protected DataTable getMpMnMtrlDtTableForTrialProduceMoMp(DataRow params) {
		logger.debug("excute 获取试产类工单备料列表明细method:{}  ,start.", "getMpMnMtrlDtTableForTrialProduceMoMp");
		// Runs the query, orders by ob_rute, wraps the rows in a typed table, then passes it to
		// the wmsGetMtrlMpTableDataApi hook.
		List<DataRowImpl> moMpMtrlList = screenMnMtrlDataTable(params);
		//按排序规则排序
		Collection<DataRowImpl> resultList = orderByResultList(params, moMpMtrlList);
		//根据cloumn构造为表
		DataTable result = getMpMnMtrlDtTableResult(resultList);
		logger.debug("excute 获取试产类工单备料列表明细method:{}  ,end.", "getMpMnMtrlDtTableForTrialProduceMoMp");
		this.wmsGetMtrlMpTableDataApi(params, result);
		return result;
	}

	@Override
	public Integer getMtrlMpTableSrc() {
		return 9;
	}


	/**
	 * 描述：根据过滤好的数据构造为表
	 * @param resultList
	 * @return
	 */
	private DataTable getMpMnMtrlDtTableResult(final Collection<DataRowImpl> resultList) {
		// Declares the nine columns that screenMnMtrlDataTable selects.
		DataTable dataTable = new DataTable();
		dataTable.setColumnAttribute(new ColumnAttribute("mtrl_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("tn_qty", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("dosage", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("out_qty", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("over_qty", "n"));
		dataTable.setColumnAttribute(new ColumnAttribute("storeloc_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("main_code", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("mtrl_name", "s"));
		dataTable.setColumnAttribute(new ColumnAttribute("mtrl_desc", "s"));
		dataTable.addRows(resultList);
		return dataTable;
	}

	private List<DataRowImpl> screenMnMtrlDataTable(DataRow params) {
		// In decimal mode quantities are judged per material. Otherwise they are judged per
		// main_code group, meaning a main material plus the materials sharing its main_code.
		boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(params);

		StringBuilder query = new StringBuilder();
		query.append("with tmp_tn as (\n");
		// needqty is the required quantity per material. needqty_s totals it over all rows sharing
		// the same main_code.
		query.append("  select a.*,sum(needqty) over(partition by main_code) needqty_s \n");
		query.append("  from (\n");
		query.append("    select org_code,mn_code mo_code,mtrl_code,main_code,sum(tn_qty) needqty,max(dosage) dosage,max(is_main) is_main\n");
		query.append("    from bs_mn_mtrl x \n");
		query.append("    where org_code=:org_code\n");
		query.append("      and mn_code=:mo_code\n");
		query.append("    group by org_code,mn_code,mtrl_code,main_code\n");
		query.append("  ) a \n");
		query.append("),\n");
		query.append("tmp_bl as (\n");
		// The issued quantity per material is the initial LPN quantity minus quantity returned,
		// limited by the extra clause from addBsMnLpnHalfYearQuery.
		query.append("  select mn_code mo_code,mtrl_code,main_code,sum(lpn_init_qty-bk_qty) mp_qty \n");
		query.append("  from bs_mn_lpn x\n");
		query.append("  where org_code=:org_code\n");
		query.append("    and mn_code=:mo_code\n");

		query.append(addBsMnLpnHalfYearQuery(params, "and "));
		query.append("  group by mn_code,mtrl_code,main_code\n");
		query.append("),\n");
		query.append("tmp_all as (\n");
		query.append("  select a.mo_code,a.mtrl_code,a.dosage,a.is_main,\n");
		query.append("    a.main_code,\n");
		query.append("    d.mtrl_name,d.mtrl_desc\n");
		query.append("    ,a.needqty wms_needqty,\n");
		query.append("    case when c.mp_qty is null then 0 else c.mp_qty end wms_mp_qty,\n");
		query.append("    a.needqty_s wms_needqty_s,\n");
		query.append("    sum(c.mp_qty) over(partition by a.main_code) wms_mp_qty_s,\n");
		query.append("    null storeloc_code,d.mtrl_spcl,\n");
		// re_qty is issued minus required per material, and re_qty_s is the same per main_code
		// group. A negative value means still short.
		query.append("    case when c.mp_qty is null then 0 else c.mp_qty end-a.needqty re_qty,\n");
		query.append("    sum(case when c.mp_qty is null then 0 else c.mp_qty end) over(partition by a.main_code) -a.needqty_s re_qty_s \n");
		query.append("  from tmp_tn a \n");
		query.append("    left join tmp_bl c on a.main_code=c.main_code and a.mtrl_code=c.mtrl_code\n");
		query.append("    inner join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code\n");
		query.append("  where d.mtrl_spcl in (1,4,5)\n");
		if (this.isMgTypeForLpn()) {
			query.append("    and d.mg_type=1\n");
		} else {
			query.append("    and d.mg_type in (2,3)\n");
		}
		if (isPointMtrl) {
			query.append("    and a.needqty>0  \n");
		}
		query.append("    and a.needqty_s>0\n");
		query.append(")\n");
		query.append("select a.mtrl_code,a.dosage,a.main_code,a.storeloc_code,a.mtrl_name,a.mtrl_desc\n");
		query.append(",a.wms_needqty tn_qty,a.wms_mp_qty out_qty\n");
		if (isPointMtrl) {
			query.append(",case when re_qty>0 then re_qty else 0 end over_qty \n");
		} else {
			// Group surplus shows only on rows whose is_main is not "n". For example, need 100
			// (main 60, alternate 40) against issued 70 and 50 gives re_qty_s 20, so the main row
			// shows 20 and the alternate 0.
			query.append(",case when is_main='n' then 0 when re_qty_s>0 then re_qty_s else 0 end over_qty \n");
		}
		query.append("from tmp_all a\n");
		query.append("where 1=1\n");
		// Unless show_all is "y", only rows still short are listed. In the example above both rows
		// are hidden because re_qty_s is 20.
		if (!this.isShowAll(params)) {
			if (isPointMtrl) {
				query.append("and re_qty<0 \n");
			} else {
				query.append("and re_qty_s<0 \n");
			}
		}

		DataTable dataTable = masterDaoHelper.select(query.toString(), params);
		return dataTable.getRows();
	}

	@Override
    protected Collection<DataRowImpl> orderByResultList(DataRow params, final Collection<DataRowImpl> showMoMpMtrlList) {
		// An ob_rute other than the two known keys leaves the rows in query order.
		String obRuteType = this.getStringOrDefaultBlank(params, "ob_rute");
		if (StringUtils.equals(obRuteType, "mtrl_code")) {
			return showMoMpMtrlList.stream()
					.sorted(Comparator.comparing(row -> ((DataRow) row).getString("mtrl_code"))).collect(Collectors.toList());
		} else if (StringUtils.equals(obRuteType, "storeloc_code")) {
			DataRow storelocCodeDataRow = getMoMtrlStorelocCodeData(params);
			// 获取物料所对应的库位
			showMoMpMtrlList.forEach(row -> {
				// Each row gets mo_code from params' mn_code so the key built from mo_code and
				// mtrl_code matches the location lookup. A row without a location gets a blank
				// one.
				row.setString("mo_code", params.getString("mn_code"));
				String storelocKey = this.getKey(row, new String[]{"mo_code", "mtrl_code"});
				row.setString("storeloc_code", this.getStringOrDefaultBlank(storelocCodeDataRow, storelocKey));
			});
			// 按库位排序
			return showMoMpMtrlList.stream()
					.sorted(Comparator.comparing(row -> ((DataRow) row).getString("storeloc_code"))).collect(Collectors.toList());
		}

		return showMoMpMtrlList;
	}

	/**
	 * 描述：是否显示全部
	 * @param params
	 * @return
	 */
	private boolean isShowAll(DataRow params) {
		// An absent or blank show_all counts as false.
		if ("y".equals(getStringOrDefaultBlank(params, "show_all"))) {
			return true;
		}
		return false;
	}

	@Override
	public String getCheckUserMtrlPowerParamsKey() {
		// The permission key comes from the same recommend service that getBaseWmsRecommendService
		// returns.
		return this.getBaseWmsRecommendService().getCheckUserMtrlPowerParamsKey();
	}
}
