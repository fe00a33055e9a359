/*
 * Validates and carries out a stock move of one LPN row between stores, and possibly between
 * organizations, with no allotment document, for RF and other third-party callers. checkByThird
 * turns the "a"-prefixed request into a working row, loads the LPN stock, fetches the movable
 * stock table through getMpLpnStockDt and runs checkBeforeSave. That check chain leaves the chosen
 * stock row under bs_lpn_stock. saveNotAllotNotByMtrl consumes that row: it re-reads the stock,
 * splits it when only part of it moves, rewrites org, store, location and box of the moving row,
 * then hands logging, queueing, transactions and location binding to WmsAllotCommonService. Every
 * step reads and writes the same params row, so the checks must run before the save.
 */
package com.renvevex.ims.common.service.wms.allotmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 非调拨单、LPN桥接移库Service.
 * <P>项目在对接第三方系统（如RF等端），如果有非调拨移库场景，即无调拨单关联，直接拣货出库，上车下货等，可后台建立调拨单移库，或在第三方对接
 * LPN库存移库接口调用此逻辑。</P>
 *
 */
public class WmsAllotNotByMtrlService extends WmsAllotByLpnService {
	/**
	 * Injected collaborators; checkHelper, requestHelper, messageHelper, masterDaoHelper,
	 * uuidHelper and logger are not declared here and come from the superclass.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	@Autowired
	private BsService bsService;
	@Autowired
	private WmsAllotCommonService wmsAllotCommonService;
	@Autowired
	private WmsTsHdCustomService wmsTsHdCustomService;
	@Autowired
	private BsLpnStockService bsLpnStockService;
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * 第三方RF-非调拨移库
	 *
	 * @param params        ROOT(
	 *                      opt_src_type	操作来源		字符
	 *                      ato_org_code	移入组织代码	字符
	 *                      ato_store_code	移入地点代码	字符
	 *                      *ato_storeloc_code	移入库位代码	字符
	 *
	 *                      alpn_id	移出LPN_ID	UUID
	 *                      alpn	移出LPN码	字符
	 *                      allot_qty	移出数量	数值
	 *                     )
	 * @return ROOT(
	 * 			* ext_lpn	外部箱号	字符
	 *          )
	 */
	public DataRow checkByThird(DataRow params) {
		// Request keys carry an "a" prefix; these five are required, while ato_storeloc_code and
		// alpn stay optional.
		checkHelper.checkParams(params, new String[]{"aopt_src_type", "ato_org_code", "ato_store_code", "alpn_id", "allot_qty"}, 3L);
		// Strips the prefix only for the four listed columns, so ato_org_code becomes to_org_code
		// and alpn_id becomes lpn_id in the new working row.
		DataRow checkParams = BsUtils.removeColumnCodePrefixA(params, new String[]{"opt_src_type", "to_org_code", "to_store_code", "lpn_id"});
		//检查lpn库存数据
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkParams, 1L);
		// The source org, material, store and location are taken from the stored LPN row rather
		// than from the request, and only when the stock value is not blank.
		BsUtils.copyNotBlankValue(bsLpnStockRow, checkParams, "org_code", "mtrl_code", "store_code", "storeloc_code");
		checkParams.setString("stock_mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		// The stock's store becomes src_store_code, which checkToStock compares against
		// to_store_code.
		checkParams.setString("src_store_code", bsLpnStockRow.getString("store_code"));
		//如果有传移入库位，就绑定库位
		if (params.existsAndNotEmpty("ato_storeloc_code")) {
			// bind_storeloc "y" is the flag checkBeforeSave tests before it validates the
			// destination location.
			checkParams.setString("bind_storeloc", "y");
			checkParams.setString("to_storeloc_code", getStringOrDefaultBlank(params, "ato_storeloc_code"));
		}
		DataRow selectParams = DataRowImpl.create();//查询lpn的页面检查数据
		// selectParams holds only the keys the stock query reads; store_code here is the stock
		// row's store, so the query is limited to where the LPN currently sits.
		BsUtils.setColumnCodeAndValueFromRow(selectParams, checkParams, "org_code", "src_store_code", "store_code", "mtrl_code", "storeloc_code");
		// checkStockMtrl and checkAllotNumber later read row 0 of this table; an empty table stops
		// the flow in checkStockMtrl.
		checkParams.setObject("wms_stock_mtrl_dt_table", getDsStockTable(selectParams));
		checkParams.setString("is_allot_no", "n");//非调拨逻辑判断
		// On success checkParams also holds is_org_code_eq, store names and the overwritten
		// mtrl_code, and bs_lpn_stock is set to the selected stock row. The caller receives all of
		// these.
		checkBeforeSave(checkParams);
		return checkParams;
	}

	/**
	 * 第三方RF-非调拨移库确认
	 *
	 * @param params ROOT(
	 *               opt_src_type	操作来源		字符
	 *               *alot_qty			移动数量		数值
	 *               *aallot_use_time	移库时间	日期时间
	 *               ato_org_code		移入组织编码		批次
	 *               ato_store_code		移入地点编码	字典项
	 *               *ato_storeloc_code	移入储位编码	字典项
	 *               <p>
	 *               alpn_id			移出LPN_ID	流水号
	 *               alpn				移出LPN码		字符
	 *               ato_lpn_id		移入LPN_ID	流水号
	 *               ato_lpn			移入LPN层级码	字符
	 *               acreate_lpn_flag 	拆箱移入标识	布尔值
	 *               )
	 */
	@MasterTransactional
	public void saveByThird(DataRow params) {
		checkHelper.checkParams(params, new String[]{"opt_src_type"}, 3L);
		// Goes straight to the save; the checks are expected to have run earlier through
		// checkByThird.
		saveNotAllotNotByMtrl(params);
	}

	/**
	 * 校验移入地点数据
	 */
	public void checkToStock(DataRow params) {
		// The source side is validated before the destination, and each store lookup includes the
		// current user so that store access is checked as well.
		checkHelper.checkParams(params, new String[]{"org_code", "src_store_code", "to_org_code", "to_store_code"}, 3L);
		//检查组织
		checkHelper.checkData("ims_org", params, 9L);
		DataRow comParams = DataRowImpl.create();
		//源组织地点权限校验
		comParams.setString("org_code", params.getString("org_code"));
		comParams.setString("store_code", params.getString("src_store_code"));
		comParams.setString("user_code", requestHelper.getUser().getUserCode());
		DataRow srcStoreData = checkHelper.checkData("bs_store", comParams, 328201L);
		//目标组织地点权限校验
		comParams.clear();
		comParams.setString("org_code", params.getString("to_org_code"));
		checkHelper.checkData("ims_org", comParams, 9L);
		comParams.setString("user_code", requestHelper.getUser().getUserCode());
		comParams.setString("store_code", params.getString("to_store_code"));
		DataRow toStoreData = checkHelper.checkData("bs_store", comParams, 328201L);

		// The result is stored as is_org_code_eq, which saveNotAllotNotByMtrl reads to decide
		// whether org_code must be rewritten.
		boolean isEq = params.getString("org_code").equals(params.getString("to_org_code"));
		params.setObject("is_org_code_eq", isEq ? "y" : "n");
		// Moving within one org to the same store is refused, for example org A store S1 to org A
		// store S1. The same store code in a different org is allowed.
		if (isEq && params.getString("src_store_code").equals(params.getString("to_store_code"))) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0400", params.getString("src_store_code"), params.getString("to_store_code")));
		}
		//校验报关报检数据
		DataRow bonded = DataRowImpl.create();
		bonded.setString("src_org_code", params.getString("org_code"));
		bonded.setString("src_store_code", params.getString("src_store_code"));
		bonded.setString("to_org_code", params.getString("to_org_code"));
		bonded.setString("to_store_code", params.getString("to_store_code"));
		// Bonded and customs rules are checked at store level here; checkMtrl repeats this per
		// material when bsp035 is 2.
		wmsAllotCommonService.checkIsBonded(bonded);
		//获取组织地点名称
		params.setString("src_store_name", srcStoreData.getString("store_name"));
		params.setString("to_store_name", toStoreData.getString("store_name"));
	}

	/**
	 * 校验移入库位
	 */
	public void checkToStoreloc(DataRow params) {
		//移入库位编码
		checkHelper.checkParams(params, "to_storeloc_code", 3L);
		// The destination location must exist under the destination org and store, not the source
		// ones.
		String toStorelocCode = params.getString("to_storeloc_code");
		DataRow pm = new DataRowImpl();
		pm.setString("org_code", params.getString("to_org_code"));
		pm.setString("store_code", params.getString("to_store_code"));
		pm.setString("storeloc_code", toStorelocCode);
		checkHelper.checkData("bs_storeloc", pm, 1545L);
	}

	/**
	 * 校验移出库位是否存在
	 */
	public void checkStoreloc(DataRow params) {
		// Runs only when a source location was given; the location is looked up under
		// src_store_code.
		if (params.existsAndNotEmpty("storeloc_code")) {
			checkHelper.checkParams(params, "storeloc_code", 3L);
			DataRow pm = new DataRowImpl();
			pm.setString("org_code", params.getString("org_code"));
			pm.setString("store_code", params.getString("src_store_code"));
			pm.setString("storeloc_code", params.getString("storeloc_code"));
			checkHelper.checkData("bs_storeloc", pm, 1545L);
			// The stock table is queried here, but the returned table is not kept.
			getDsStockTable(params);//查询库存数据
		}
	}

	/**
	 * 检查物料：是否存在、是否允许移动到移入组织 用移入组织物料管理方式执行移动
	 */
	public void checkMtrl(DataRow params) {
		// The material must exist in the source org first; the destination lookup below uses check
		// type 0 and returns null rather than throwing, so the next checks test for that
		// explicitly.
		checkHelper.checkParams(params, "mtrl_code", 3L);
		DataRow commParam = DataRowImpl.create();
		commParam.setString("org_code", params.getString("org_code"));
		commParam.setString("mtrl_code", params.getString("mtrl_code"));
		checkHelper.checkData("bs_mtrl", commParam, 524297L);//校验当前组织下物料是否存在
		//校验移入组织下物料是否存在
		commParam.clear();
		commParam.setString("org_code", params.getString("to_org_code"));
		commParam.setString("mtrl_code", params.getString("mtrl_code"));
		DataRow toMtrlDataRow = checkHelper.checkData("bs_mtrl", commParam, 0L);
		//校验移入组织中的物料是否存在、生效及管理方式是否一致
		if (toMtrlDataRow == null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0531", params.getString("mtrl_code"), params.getString("to_org_code")));
		}
		// A destination material flagged is_valid "n" is rejected even though it exists.
		if ("n".equals(toMtrlDataRow.getString("is_valid"))) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0532", params.getString("mtrl_code"), params.getString("to_org_code")));
		}
		//物料不能是虚拟物料  管理方式不支持虚拟物料
		int mgType = toMtrlDataRow.getInt("mg_type");
		// mg_type 1 is refused as a destination management type; the stock query likewise admits
		// only mg_type 2 and 3.
		if (1 == mgType) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0533", params.getString("mtrl_code"), params.getString("to_org_code")));
		}

		String mtrlCode = params.getString("mtrl_code");
		String orgCode = params.getString("org_code");
		//获取配置的出库地点策略
		DataRow comParams = DataRowImpl.create();
		comParams.setString("org_code", params.getString("org_code"));
		comParams.setString("store_code", params.getString("src_store_code"));
		DataRow srcBsStoreDataRow = checkHelper.checkData("bs_store", comParams, 1L);
		//行锁  无论跨组织
		int bsp035 = bsOrgPrmService.getInt(orgCode, "bsp035", true);
		if (2 == bsp035) {
			DataRow bonded = DataRowImpl.create();
			bonded.setString("src_org_code", orgCode);
			bonded.setString("src_store_code", srcBsStoreDataRow.getString("store_code"));
			bonded.setString("to_org_code", params.getString("to_org_code"));
			bonded.setString("to_store_code", params.getString("to_store_code"));
			bonded.setString("mtrl_code", mtrlCode);
			bonded.setString("pack_err_info", "");
			wmsAllotCommonService.checkIsBonded(bonded);
		}

		//跨组织 移出移入物料是否一致
		boolean isEq = params.getString("org_code").equals(params.getString("to_org_code"));
		// Across orgs both material rows must share one mg_type. For example, lot-managed (3) in
		// the source and 2 in the destination raises wms.msg.0406.
		if (!isEq) {
			//是否跨到同一管理方式：禁止跨管理方式移库
			commParam.clear();
			commParam.setString("model_code", "bs_mtrl");
			commParam.setString("org_code", params.getString("to_org_code"));
			commParam.setString("mtrl_code", mtrlCode);
			commParam.setLong("check_type", 9L);
			DataRow toMtrlRow = checkHelper.checkData(commParam);
			// The second lookup reuses commParam and changes only org_code, so model_code,
			// mtrl_code and check_type carry over.
			commParam.setString("org_code", params.getString("org_code"));
			commParam.setLong("check_type", 9L);
			DataRow srcMtrlRow = checkHelper.checkData(commParam);
			if(toMtrlRow.getInt("mg_type") != srcMtrlRow.getInt("mg_type")){
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0406", mtrlCode, params.getString("org_code"), params.getString("to_org_code")));
			}
		}
		// The stock table is re-queried with the checked material, and the result is discarded.
		getDsStockTable(params);
	}

	/**
	 * 检查物料库存等数据
	 */
	public void checkStockMtrl(DataRow params) {
		// An empty stock table (no movable stock found) is refused here.
		checkHelper.checkParams(params, "wms_stock_mtrl_dt_table", 3L);
		// Row 0 is the first row the stock query kept, in its FIFO or LIFO order after the lock,
		// permission and lot-rule filters.
		DataTable selectMtrlDtTable = params.getObject("wms_stock_mtrl_dt_table", DataTable.class);
		DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);

		//检查物料库存数据是否存在
		DataRow lpnStockCheckDataRow = DataRowImpl.create();
		lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
		lpnStockCheckDataRow.setString("lpn_id", selectMtrlDtRow.getString("lpn_id"));
		// The check-type mask is widened by OR-ing one more flag only when per-user material
		// control is active, and the user control item is passed along with it.
		lpnStockCheckDataRow.setLong("check_type", 1749304321L);
		if (wmsAllotCommonService.isCheckUserMtrlPower(params)) {
			lpnStockCheckDataRow.setObject("auser_ctl_item", getAuserCtlItemKey());
			lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x8000000000000L);
		}
		DataRow bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByMtrl(lpnStockCheckDataRow);
		DataRow srcOrgParam = DataRowImpl.create();
		srcOrgParam.setString("org_code", params.getString("org_code"));
		srcOrgParam.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		// ERP lot data is checked against the source org, and below against the destination org as
		// well when the orgs differ.
		wmsAllotCommonService.checkErpLotnoData(srcOrgParam, bsLpnStockRow);
		//跨组织
		if (!params.getString("org_code").equals(params.getString("to_org_code"))) {

			DataRow toOrgParam = DataRowImpl.create();
			toOrgParam.setString("org_code", params.getString("to_org_code"));
			toOrgParam.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
			wmsAllotCommonService.checkErpLotnoData(toOrgParam, bsLpnStockRow);
		}
		//是否存在移入储位&检查物料入库库位规则  是否正确
		if (params.existsAndNotEmpty("to_storeloc_code")) {
			DataRow checkParams = new DataRowImpl();
			checkParams.setString("aorg_code", params.getString("to_org_code"));
			checkParams.setString("amtrl_code", selectMtrlDtRow.getString("mtrl_code"));
			checkParams.setString("astore_code", params.getString("to_store_code"));
			checkParams.setString("astoreloc_code", params.getString("to_storeloc_code"));
			bsService.bsCheckMtrlStoreloc(checkParams);
		}
		//校验是否存在移库的库位状态禁止移入时 lpn是否再动态库位且动态库位锁定
		wmsAllotCommonService.wmsCheckLpnForAllotApi(params);
		//按物料移库逻辑需要用物料码字段，直接用筛选后的物料码覆盖掉（因在wms中，页面lpn和物料一对一）
		params.setString("stock_mtrl_code", selectMtrlDtRow.getString("mtrl_code"));
		// mtrl_code is overwritten so the later save and logging use the material of the selected
		// stock row.
		params.setString("mtrl_code", selectMtrlDtRow.getString("mtrl_code"));
	}

	/**
	 * 检查移动数量
	 */
	public void checkAllotNumber(DataRow params) {
		// allot_qty must be present; the comparison with the stock quantity is done by the
		// two-argument overload.
		checkHelper.checkParams(params, "allot_qty", 3L);
		DataTable selectMtrlDtTable = params.getObject("wms_stock_mtrl_dt_table", DataTable.class);
		DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
		//检查移动数量
		checkAllotNumber(params, selectMtrlDtRow);
	}

	/**
	 * 获取移动库存数据Table
	 */
	public DataTable getDsStockTable(DataRow params) {
		// Never returns null: when the query found nothing, bs_lpn_stock_table is null and an
		// empty DataTable is returned instead.
		DataRow result = getMpLpnStockDt(params);
		DataTable bsLpnStockTable = new DataTable();
		if (result.existsAndNotEmpty("bs_lpn_stock_table")) {
			bsLpnStockTable = result.getObject("bs_lpn_stock_table", DataTable.class);
		}
		return bsLpnStockTable;
	}

	/**
	 * wms-非调拨保存
	 * 注意：<br/><strong>此方法先调用checkBeforeSave检查数据先！</strong>
	 *
	 * @param params ROOT(
	 *               *org_code	组织代码	字符	【必填】
	 *               *to_org_code	目标组织	字符  【必填】
	 *               *src_store_code				 	移出地点代码.
	 *               *to_store_code	移入组织代码	字符	【必填】
	 *               *lpn_opt_type	移动方式标识	字符（默认值：ava ,0正常，else 损坏）【必填】
	 *               is_back_box_to_def_storeloc	移回默认库位标识	字符
	 *               stock_mtrl_code	移出物料码	字符	【必填】
	 *               *lpn_id	移出LPN流水号	字符(UUID)	【必填】
	 *               mtrl_code	HHT传入移出物料码	字符  【必填】
	 *               <p>
	 *               *allot_qty	移入数量	数值
	 *               bs_lpn_stock
	 *               to_storeloc_code	移入储位	字符
	 *               reason	移库原因	字符
	 *               allot_type 移库类型
	 *               )
	 */
	@MasterTransactional
	public void saveNotAllotNotByMtrl(DataRow params) {
		String orgCode = params.getString("org_code");
		String toOrgCode = params.getString("to_org_code");
		String srcStoreCode = params.getString("src_store_code");
		String toStoreCode = params.getString("to_store_code");

		// Precondition: bs_lpn_stock must already hold a stock row, normally the one placed by
		// checkAllotNumber; only its lpn_id and lpn are used to re-read the current data.
		DataRow stockRow = params.getObject("bs_lpn_stock", DataRow.class);
		DataRow stockParams = DataRowImpl.create();
		stockParams.setString("lpn_id", stockRow.getString("lpn_id"));
		if (stockRow.existsAndNotEmpty("lpn")) {
			stockParams.setString("lpn", stockRow.getString("lpn"));
		}
		stockParams.setString("org_code", orgCode);

		// Without is_rnt the stock is re-read with the wider check mask, stored back on params,
		// and the dynamic-location checks run with allot_type 2. With is_rnt only the basic
		// existence check runs.
		if (params.notExistsOrIsEmpty("is_rnt")) {
			stockRow = checkHelper.checkData("bs_lpn_stock", stockParams, 287767019523L);
			params.setObject("bs_lpn_stock", stockRow);

			params.setString("is_allot_no", "n");
			//移动时调用优化上架
			DataRow commonParams = DataRowImpl.create();
			commonParams.setString("org_code", orgCode);
			commonParams.setString("to_org_code", toOrgCode);
			commonParams.setString("src_store_code", srcStoreCode);
			commonParams.setString("to_store_code", toStoreCode);
			commonParams.setInt("allot_type", 2);//移库
			//校验是否存在 动态库位已锁定的产线任务单 若存在不允许移出 ，若该动态库为执行库位  需取消任务单
			wmsAllotCommonService.saveMtrlBefCheck(params, commonParams);
		} else {
			stockRow = checkHelper.checkData("bs_lpn_stock", stockParams, 3L);
		}
		//部分拆分 需将移动的数量 拆分成一个新的库存数据
		BigDecimal allotQty = params.getNumeric("allot_qty");
		BigDecimal lpnQty = stockRow.getNumeric("lpn_qty");
		//移动数量 和 数据库数量 相等
		if (NumberUtils.equal(allotQty, lpnQty)) {
			//整箱移动时释放该lpn的动态库位锁定
			DataRow comParams = DataRowImpl.create();
			comParams.setString("aorg_code", params.getString("org_code"));
			comParams.setString("alpn_id", stockRow.getString("lpn_id"));
			wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
		}
		DataRow newLpnStock = DataRowImpl.create();
		// newLpnStock starts as a copy of the source row, so in a whole move it keeps the same
		// lpn_id and the original row itself is relocated.
		newLpnStock.addAll(stockRow);

		//是部分移动 源lpn扣减移动数量 更新源lpn 增加新的lpn
		if (NumberUtils.less(allotQty, lpnQty)) {
			newLpnStock.setObject("lpn_id", uuidHelper.next());
			newLpnStock.setObject("lpn_qty", allotQty);
			// Audit and global id columns are removed so the insert does not copy the source row's
			// values for them.
			newLpnStock.remove("global_id", "created_by", "created_date", "updated_by", "updated_date");
			masterDaoHelper.insertTable("bs_lpn_stock", newLpnStock);
			//更新源lpn
			DataRow upLpnStockRow = DataRowImpl.create();
			upLpnStockRow.setObject("lpn_qty", NumberUtils.subtract(lpnQty, allotQty));
			upLpnStockRow.setObject("old_lpn_qty", lpnQty);
			upLpnStockRow.setObject("old_lpn_id", stockRow.getObject("lpn_id"));
			masterDaoHelper.updateTable("bs_lpn_stock", upLpnStockRow);
			DataRow srcStoreParam = DataRowImpl.create();
			srcStoreParam.setObject("old_bs_lpn_stock", stockRow);
			srcStoreParam.setObject("bs_lpn_stock", newLpnStock);
			if (params.existsAndNotEmpty("new_ext_lpn")) {
				srcStoreParam.setObject("new_ext_lpn", params.getObject("new_ext_lpn"));
			}
			// Writes stock and IMS logs for the source LPN (10 to 6) and for the new LPN (0 to 4).
			addBsLogDto(allotQty,stockRow,newLpnStock);
		}
		// 将库存数据放入空间
		params.setObject("bs_lpn_stock", newLpnStock);

		// Any value other than "y", including a missing one, makes the update rewrite org_code to
		// toOrgCode.
		boolean cheCkOrg = "y".equals(params.getString("is_org_code_eq"));
		DataRow updataLpnStockRow = DataRowImpl.create();
		if (!cheCkOrg) {
			updataLpnStockRow.setObject("org_code", toOrgCode);
			updataLpnStockRow.setObject("old_org_code", newLpnStock.getObject("org_code"));
		}
		// The store is always rewritten, and old_store_code records the store it came from.
		updataLpnStockRow.setObject("store_code", toStoreCode);
		updataLpnStockRow.setObject("old_store_code", newLpnStock.getObject("store_code"));

		//如果存在库位  清空库位信息  并将源库位信息加入库位日志表
		if (newLpnStock.existsAndNotEmpty("storeloc_code")) {
			updataLpnStockRow.setNull("storeloc_code");
			updataLpnStockRow.setObject("old_storeloc_code", newLpnStock.getObject("storeloc_code"));

			DataRow srcStoreLocParam = DataRowImpl.create();
			srcStoreLocParam.setString("org_code", newLpnStock.getString("org_code"));
			srcStoreLocParam.setString("storeloc_code", newLpnStock.getString("storeloc_code"));
			srcStoreLocParam.setObject("bs_lpn_stock", newLpnStock);
			srcStoreLocParam.setString("is_allot_no", "n");
			wmsAllotCommonService.srcStorelocOutTran(srcStoreLocParam);
		}
		//如果存在箱号  清空箱号
		if (newLpnStock.existsAndNotEmpty("ext_lpn")) {
			updataLpnStockRow.setNull("ext_lpn");
			updataLpnStockRow.setObject("old_ext_lpn", newLpnStock.getObject("ext_lpn"));
			params.setString("new_ext_lpn", "null");
		}
		// The update targets the moving row's id: the new UUID in a partial move, or the original
		// id in a whole move.
		updataLpnStockRow.setObject("old_lpn_id", newLpnStock.getObject("lpn_id"));
		masterDaoHelper.updateTable("bs_lpn_stock", updataLpnStockRow);

		//增加IMS判断逻辑
		String docCode = CoreUtils.getColumnValue(newLpnStock, "mtrl_code");
		// 单据编码 非调拨-调拨使用物料码，批次管理物料使用批号).
		DataRow mtrlParam = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(mtrlParam, newLpnStock, "org_code", "mtrl_code");
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", mtrlParam, 1L);
		if (3 == mtrlRow.getInt("mg_type")) {
			docCode = newLpnStock.getString("lotno");
		}
		// 记录ims_log
		wmsAllotCommonService.insertLog(newLpnStock, updataLpnStockRow, docCode);
		// 如果清除了箱号，则删除箱号的包装关系
		if (params.existsAndNotEmpty("new_ext_lpn")) {
			// 从lpn关系树表，将源lpn所在树上的数据清除，并更新层级信息
			DataRow lpnTreeParams = new DataRowImpl();
			lpnTreeParams.setString("org_code", params.getString("org_code"));
			lpnTreeParams.setString("ext_lpn", newLpnStock.getString("ext_lpn"));
			bsLpnCommonService.deletePackRelationForMp(lpnTreeParams);
		}
		//调用队列执行方法，保存成功后最后面调用
		DataRow commDataRow = DataRowImpl.create();
		// allot_type defaults to 1 when the caller gave none; this differs from the 2 passed to
		// saveMtrlBefCheck.
		commDataRow.setInt("allot_type", params.existsAndNotEmpty("allot_type") ? params.getInt("allot_type") : 1);
		commDataRow.setString("src_store_code", srcStoreCode);
		commDataRow.setString("to_org_code", toOrgCode);
		commDataRow.setString("to_store_code", toStoreCode);
		// The queue is run before the move transaction is saved, as the existing comment requires
		// it to follow the stock updates.
		wmsAllotCommonService.optionQueue(params, commDataRow);
		//保存移库入账记录
		wmsAllotCommonService.optionMtrlTran(params, commDataRow);
		//如果存在移入储位，就绑定库位
		if (params.existsAndNotEmpty("to_storeloc_code")) {
			DataRow binParam = DataRowImpl.create();
			//流水号
			binParam.setObject("lpn_id", newLpnStock.getObject("lpn_id"));
			//移入储位编码
			binParam.setObject("to_storeloc_code", params.getObject("to_storeloc_code"));
			wmsAllotCommonService.bindToStorelocByNotAllotMtrl(binParam);
		}
		//第三方移库回写
		wmsAllotCommonService.wmsSaveDataForAllotApi(params);
		//非调拨单加日志
		wmsAllotCommonService.addBsLog(params, commDataRow);
		//清空新boxcode用于下次判断
		params.setNull("new_ext_lpn");
	}


	/**
	 * 保存前校验：移入地点、扫描码、移入库位、库存物料及移动数量.
	 * @param params
	 */
	@Override
	public void checkBeforeSave(DataRow params) {
		// The order matters: checkToStock sets is_org_code_eq and store names, checkStockMtrl
		// overwrites mtrl_code, and checkAllotNumber finally sets bs_lpn_stock for the save.
		checkToStock(params);
		checkStepScanCode(params);
		//bind_storeloc为y且有移入库位时校验移入库位
		if(params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))&&params.existsAndNotEmpty("to_storeloc_code"))
		{
			checkToStoreloc(params);
		}
		checkStockMtrl(params);
		checkAllotNumber(params);
	}


	protected void checkAllotNumber(DataRow params, DataRow stockMtrlDtRow) {
		// Numeric validation of allot_qty comes first. A quantity above the stock is rejected, for
		// example 12 against 10 raises wms.msg.0537, while an equal quantity passes and becomes a
		// whole-LPN move.
		checkHelper.checkNumberDataRow(params, "allot_qty", 515L);
		BigDecimal allotQty = params.getNumeric("allot_qty");
		BigDecimal lpnQty = stockMtrlDtRow.getNumeric("lpn_qty");
		if (NumberUtils.greater(allotQty, lpnQty)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0537", allotQty, stockMtrlDtRow.getNumeric("lpn_qty")));
		}
		// This is where the save's required bs_lpn_stock row is set.
		params.setObject("bs_lpn_stock", stockMtrlDtRow);
	}

	/**
	 * 添加bs表的日志
	 *
	 * @param allotQty
	 */
	private void addBsLogDto(BigDecimal allotQty,DataRow lpnStockRow,DataRow newLpnStockRow) {
		// Logs the reduced source LPN first, then the newly created LPN.
		addBsLogDtoForOldLpn(allotQty,lpnStockRow);
		//非调拨移库 ，所以需要添加新的移库库存数据日志信息
		addBsLogDtoForNewLpn(newLpnStockRow);
	}

	/**
	 * Logs the source LPN before and after the split, for example lpn_qty_bf 10 and lpn_qty 6 for
	 * allot_qty 4.
	 */
	private void addBsLogDtoForOldLpn(BigDecimal allotQty,DataRow lpnStockRow){
		// 添加库存日志表
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", lpnStockRow.getString("org_code"));
		// 移库
		bsLogDto.getBody().setString("evt_code", "EVT_BS00008");
		bsLogDto.getBody().setString("lpn_id", lpnStockRow.getString("lpn_id"));
		if (lpnStockRow.existsAndNotEmpty("lpn")) {
			bsLogDto.getBody().setString("lpn", lpnStockRow.getString("lpn"));
		}
		bsLogDto.getBody().setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
		bsLogDto.getBody().setNumeric("lpn_qty_bf", lpnStockRow.getNumeric("lpn_qty"));
		bsLogDto.getBody().setNumeric("lpn_qty", lpnStockRow.getNumeric("lpn_qty").subtract(allotQty));
		// 可用库存表
		DataRow otherRow = bsLogDto.add("bs_lpn_stock");
		// 移动量
		otherRow.setObject("old_lpn_qty", lpnStockRow.getObject("lpn_qty"));
		otherRow.setObject("lpn_qty", lpnStockRow.getNumeric("lpn_qty").subtract(allotQty));
		bsService.insertBsLog(bsLogDto);
		//IMS日志
		DataRow oldImsLog = new DataRowImpl();
		oldImsLog.setString("log_type", "m");
		oldImsLog.setObject("log_data", lpnStockRow);
		// The document code is the LPN code, or the material code when there is no LPN, and the
		// lot number overrides both for lot-managed stock that has one.
		String docCode = "";
		if (lpnStockRow.existsAndNotEmpty("lpn")) {
			docCode = lpnStockRow.getString("lpn");
		} else {
			docCode = lpnStockRow.getString("mtrl_code");
		}
		// 单据编码 批次管理物料使用批号
		DataRow mtrlParam = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(mtrlParam, lpnStockRow, "org_code", "mtrl_code");
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", mtrlParam, 1L);
		if (3 == mtrlRow.getInt("mg_type") && lpnStockRow.existsAndNotEmpty("lotno")) {
			docCode = lpnStockRow.getString("lotno");
		}
		oldImsLog.setObject("doc_code", docCode);
		masterDaoHelper.insertImsLog(oldImsLog);
	}


	/**
	 * The new LPN did not exist before, so lpn_qty_bf is zero and lpn_qty is the moved quantity.
	 */
	private void addBsLogDtoForNewLpn(DataRow lpnStockRow) {
		// 添加库存日志表
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", lpnStockRow.getString("org_code"));
		// 移库
		bsLogDto.getBody().setString("evt_code", "EVT_BS00008");
		bsLogDto.getBody().setString("lpn_id", lpnStockRow.getString("lpn_id"));
		bsLogDto.getBody().setString("lpn", lpnStockRow.getString("lpn"));
		bsLogDto.getBody().setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
		bsLogDto.getBody().setNumeric("lpn_qty_bf", BigDecimal.ZERO);
		bsLogDto.getBody().setNumeric("lpn_qty", lpnStockRow.getNumeric("lpn_qty"));
		// 可用库存表
		DataRow otherRow =  bsLogDto.add("bs_lpn_stock");
		// 移动量
		otherRow.addAll(BsUtils.exludeEmptyAttr(lpnStockRow));
		bsService.insertBsLog(bsLogDto);
		//IMS日志
		DataRow oldImsLog = new DataRowImpl();
		oldImsLog.setString("log_type", "m");
		oldImsLog.setObject("log_data", lpnStockRow);
		String docCode = "";
		if (lpnStockRow.existsAndNotEmpty("lpn")) {
			docCode = lpnStockRow.getString("lpn");
		} else {
			docCode = lpnStockRow.getString("mtrl_code");
		}
		// 单据编码 批次管理物料使用批号
		DataRow mtrlParam = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(mtrlParam, lpnStockRow, "org_code", "mtrl_code");
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", mtrlParam, 1L);
		if (3 == mtrlRow.getInt("mg_type")&& lpnStockRow.existsAndNotEmpty("lotno")) {
			docCode = lpnStockRow.getString("lotno");
		}
		oldImsLog.setObject("doc_code", docCode);
		masterDaoHelper.insertImsLog(oldImsLog);
	}

	/**
	 * 根据物料码获取对应的lpn库存
	 *
	 * @param params ROOT(
	 *               *mtrl_code	物料编码		字符
	 *               *org_code	组织编码  		字符
	 *               store_code	地点编码		字符
	 *               )
	 * @return ROOT(
	 * * bs_lpn_stock_table	库存RC表结构	表
	 * )
	 */
	@Override
	public DataRow getMpLpnStockDt(DataRow params) {
		// bs_lpn_stock_table starts as null, so every early return yields a null table, which
		// getDsStockTable turns into an empty one.
		DataRow result = DataRowImpl.create();
		List<DataRowImpl> newStrockreList = new ArrayList<>(16);
		result.setObject("bs_lpn_stock_table", null);
		DataRow checkParams = DataRowImpl.create();
		// The query parameters are gathered in a copy so binding values such as current_date never
		// changes the caller's row.
		checkParams.addAll(params);
		StringBuilder query = new StringBuilder();
		// fl_day is selected as a 0 placeholder and replaced per row after the query.
		query.append("select 0 fl_day,bs_lpn_stock.org_code,bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.lpn_qty,bs_lpn_stock.qlty_stat\n");
		query.append(",bs_lpn_stock.mtrl_code,bs_lpn_stock.sku_code,bs_lpn_stock.lotno\n");
		query.append(",bs_lpn_stock.fifo_date ,bs_lpn_stock.store_code ,bs_lpn_stock.storeloc_code\n");
		query.append(",bs_lpn_stock.is_rc,bs_lpn_stock.exp_date,bs_lpn_stock.lpn_lock_type\n");
		query.append(",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.mg_type\n");
		query.append(",bs_mtrl_sku_hd.sku_name\n");
		query.append("from bs_lpn_stock\n");
		query.append("inner join bs_mtrl on bs_lpn_stock.org_code =bs_mtrl.org_code  and bs_lpn_stock.mtrl_code =bs_mtrl.mtrl_code \n");
		query.append("left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code =bs_lpn_stock.org_code and bs_mtrl_sku_hd.mtrl_code =bs_lpn_stock.mtrl_code and bs_mtrl_sku_hd.sku_code =bs_lpn_stock.sku_code\n");
		query.append("where bs_lpn_stock.is_return='n'\n");
		//第一步 只查询管理方式为2、3的物料
		query.append("and bs_mtrl.mg_type in (2,3) \n");
		//第二步 支持多种组合查询物料 移动方式
		addMpLpnStockDtSqlForMtrl(query, params, checkParams);
		query.append("and bs_lpn_stock.store_code =:store_code \n");
		checkParams.setString("store_code", params.getString("store_code"));
		//排除的库存状态
		List<Long> arrList = new ArrayList<>(16);
		//区块锁定 1024
		arrList.add(1024L);
		//更新锁定  4194304
		arrList.add(4194304L);
		//盘点锁定   16384
		arrList.add(16384L);
		//永久锁定   134217728
		arrList.add(134217728L);
		//暂扣区   8589934592
		arrList.add(8589934592L);
		//待放行   4294967296
		arrList.add(4294967296L);
		//用户锁定   1073741824
		arrList.add(1073741824L);
		//批次锁定   262144
		arrList.add(262144L);
		// 退货拫截供应商  536870912
		arrList.add(536870912L);
		String conditionSql = bsLpnStockService.getConditionSql("bs_lpn_stock",arrList.toArray(new Long[arrList.size()]));
		query.append(conditionSql + "\n");
		// 按先入先出规则
		int flRule = bsOrgPrmService.getInt(params.getString("org_code"), "bsp031", true);
		// 先进先出规则（越早收货的排在越前面）
		if (1 == flRule || 3 == flRule) {
			// 收货日期越早，排列越靠前
			query.append("order by bs_lpn_stock.fifo_date \n");
		} else {
			query.append("order by bs_lpn_stock.fifo_date desc \n");
		}
		checkParams.setDate("current_date", masterDaoHelper.getServerDateTime());
		DataTable dataTable;
		// When the scan code is a material code, only the top 50 rows are read; other scan types
		// read all matches.
		if (isScanCodeType(params, "mtrl_code")) {
			dataTable = masterDaoHelper.selectTop(query.toString(), checkParams, 50);
		} else {
			dataTable = masterDaoHelper.select(query.toString(), checkParams);
		}
		if (dataTable.isEmpty()) {
			logger.debug("获取LPN库存列表：{}", 0);
			return result;
		}
		logger.debug("获取LPN库存列表：{}", dataTable.size());
		// 查询物料余保日
		DataRow comParam = DataRowImpl.create();
		// Each row's fl_day is looked up per row, and comParam is cleared every time because one
		// row is reused.
		dataTable.stream().forEach(ds -> {
			comParam.clear();
			comParam.setString("org_code", ds.getString("org_code"));
			comParam.setString("mtrl_code", ds.getString("mtrl_code"));
			// 获取物料保质天数
			BigDecimal flDay = wmsAllotCommonService.getFlDayByMtrl(comParam);
			ds.setObject("fl_day", flDay);
		});
		//用于筛选软锁定数据
		DataRow screenRow = DataRowImpl.create();
		screenRow.setString("aorg_code", params.getString("org_code"));
		Set<String> mtrlCods = dataTable.stream().map(lpnStockRow -> lpnStockRow.getString("mtrl_code")).collect(Collectors.toSet());
		screenRow.setObject("amtrl_codes", new ArrayList(mtrlCods));
		screenRow.setObject("astore_codes", Arrays.asList(new String[] {params.getString("store_code")}));
		// LPNs locked by stocktake data are dropped before the permission and lot-rule filters; an
		// empty result returns the null table.
		newStrockreList = screenTsLockData(screenRow, dataTable.getRows());
		if(newStrockreList.isEmpty())
		{
			return result;
		}
		// Only when per-user material control is active are materials the user may not operate
		// removed, and the permission message names an ext_lpn or a plain scan code.
		if (wmsAllotCommonService.isCheckUserMtrlPower(params)) {
			// 物料用户范围控制,排除不能操作的物料
			Set<String> mtrlCodes = newStrockreList.stream().map(o -> o.getString("mtrl_code")).collect(Collectors.toSet());
			DataRow authParam = DataRowImpl.create();
			authParam.setObject("aorg_code", params.getString("org_code"));
			authParam.setObject("amtrl_codes", new ArrayList(mtrlCodes));
			authParam.setObject("scan_code", params.getString("scan_code"));
			authParam.setObject("is_ext_lpn", "n");
			if (isScanCodeType(params, "ext_lpn")) {
				authParam.setObject("is_ext_lpn", "y");
				authParam.setObject("scan_code", params.getString("scan_code_ext_lpn"));
			}
			newStrockreList = okAuthMtrlTable(authParam,dataTable);
			if(newStrockreList.isEmpty())
			{
				return result;
			}
		}
		// With rule 3 the lot FIFO/LIFO filter is skipped and the sort order alone applies.
		if (3 != flRule) {
			// 根据先进先出或者先出先进规则过滤
			params.setObject("fl_rule", flRule);
			newStrockreList = filterFifoOrLifo(params, newStrockreList);
			if(newStrockreList.isEmpty())
			{
				return result;
			}
		}

		//bs_lpn_stock_table  此处替换为新的表格
		dataTable = new DataTable();
		dataTable.addRows(newStrockreList);
		dataTable.setTotalSize(newStrockreList.size());
		result.setObject("bs_lpn_stock_table", dataTable);
		return result;
	}

	/**
	 * 判断当前用户是否含有当前物料组权限
	 *
	 * @param lpnStockTable 过滤后的table
	 * @return
	 */
	public List<DataRowImpl> okAuthMtrlTable(DataRow authParam, DataTable lpnStockTable) {
		String scanCode = authParam.getString("scan_code");
		String isExtLpn = authParam.getString("is_ext_lpn");
		// The label in the error message says box code when the scan was an ext_lpn, otherwise it
		// uses a general message.
		String typeMsg = "y".equals(isExtLpn) ? messageHelper.getColumn("box_code") : messageHelper.get("bs.msg.2053");
		authParam.setString("auser_code", requestHelper.getUser().getUserCode());
		authParam.setInt("auser_ctl_item", getAuserCtlItemKey());
		DataTable authMtrlTable = bsService.bsGetMtrlUserPower(authParam);
		List<DataRowImpl> okMtrlList = null;
		// Rows with power_tag 2 are the materials the user may not operate; every other row is
		// kept.
		List<DataRow> notAuthMtrlList = authMtrlTable.stream()
				.filter(authMtrlRow -> 2 == authMtrlRow.getInt("power_tag"))
				.collect(Collectors.toList());
		// Keeps stock rows whose material is not in the denied list; the parallel stream is
		// ordered, so the collected list keeps the query's order.
		okMtrlList = lpnStockTable.stream().parallel()
				.filter(lpnStockRow -> notAuthMtrlList.stream().noneMatch(
						notAuthMtrlRow -> Objects.equals(notAuthMtrlRow.getObject("mtrl_code"), lpnStockRow.getObject("mtrl_code"))))
				.collect(Collectors.toList());
		// Having no operable rows is an error here, not an empty result, and the message names the
		// user, the scanned code and the control range.
		if(okMtrlList.isEmpty())
		{
			String userCode =  requestHelper.getUser().getUserCode();
			String userCtlRangeValueName = columnMapHelper.getColumnValueName("user_ctl_range", 5);
			String errMsg = messageHelper.getAsFormat("wms.msg.1875",userCode,typeMsg, scanCode, userCtlRangeValueName);
			throw new BusinessException(errMsg);
		}
		return okMtrlList;
	}

	/**
	 * With no lock data the input list is returned unchanged; otherwise rows whose lpn_id appears
	 * in the lock data are removed, matched case-sensitively.
	 */
	private List<DataRowImpl> screenTsLockData(DataRow lockParams, List<DataRowImpl> bsLpnStocks) {
		//排除查询出的锁定lpn
		DataTable dataTable = wmsTsHdCustomService.getLpnLockDataSetForBl(lockParams);
		if (dataTable == null || dataTable.isEmpty()) {
			return bsLpnStocks;
		}
		DataRow excludeRow = CaseSensitiveDataRowImpl.create();
		dataTable.forEach(row -> {
			excludeRow.setString(row.getString("lpn_id"), "y");
		});
		List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> excludeRow.notExists(row.getString("lpn_id")))
				.collect(Collectors.toList());
		return newBsLpnStocks;
	}

	/**
	 * Only lot-managed rows (mg_type 3) are subject to the rule; a list without any is returned as
	 * is.
	 */
	private List<DataRowImpl> filterFifoOrLifo(DataRow params, List<DataRowImpl> bsLpnStockList) {
		// 找出批次物料
		List<DataRowImpl> lotnoList = bsLpnStockList.stream()
				.filter(row -> 3 == row.getInt("mg_type")).collect(Collectors.toList());
		if (lotnoList.isEmpty()) {
			return bsLpnStockList;
		}
		List<DataRowImpl> newStockList = bsLpnStockList;
		// 去掉重复数据
		lotnoList = lotnoList.stream().distinct().collect(Collectors.toList());
		// 获取先进先出物料编码
		List<String> lotnoMtrlCods = lotnoList.stream().map(mtrlRow -> mtrlRow.getString("mtrl_code"))
				.collect(Collectors.toList());
		// Material codes are re-read from bs_mtrl, restricted to mg_type 3 in the given org.
		String mtrlSql = "select global_id, org_code, mtrl_code, mtrl_name, mtrl_desc from bs_mtrl where org_code=:org_code and mtrl_code in(:mtrl_codes) and mg_type = :mg_type ";
		DataRow mtrlParams = DataRowImpl.create();
		mtrlParams.setObject("org_code", params.getString("org_code"));
		mtrlParams.setObject("mtrl_codes", lotnoMtrlCods);
		mtrlParams.setObject("mg_type", 3);
		DataTable mtrlTable = masterDaoHelper.select(mtrlSql, mtrlParams);
		if (mtrlTable.isNotEmpty()) {
			DataRow flParams = DataRowImpl.create();
			// 批次先进先出物料
			List<DataRowImpl> dsMtrlList = new ArrayList<>(16);
			for (DataRowImpl mtrlDataRow : mtrlTable.getRows()) {
				flParams.clear();
				flParams.setString("org_code", mtrlDataRow.getString("org_code"));
				flParams.setString("mtrl_code", mtrlDataRow.getString("mtrl_code"));
				// Materials without a wms_bs_mtrl row or with fl_day 0 are not rule-bound, so
				// their stock passes through untouched.
				DataRow wmsMtrlDataRow = checkHelper.checkData("wms_bs_mtrl", flParams, 0L);
				// 没有fl_day直接排除
				if (null == wmsMtrlDataRow || NumberUtils.equal(wmsMtrlDataRow.getNumeric("fl_day"), BigDecimal.ZERO)) {
					continue;
				}
				mtrlDataRow.setObject("fl_day", wmsMtrlDataRow.getNumeric("fl_day"));
				dsMtrlList.add(mtrlDataRow);
			}
			// 不是批次先进先出物料包含其中的物料
			newStockList = bsLpnStockList.stream().parallel()
					.filter(ds -> dsMtrlList.stream().noneMatch(
							mtrl -> Objects.equals(ds.getString("mtrl_code"), mtrl.getString("mtrl_code"))))
					.collect(Collectors.toList());
			DataRow paramData = DataRowImpl.create();
			paramData.setObject("dsTockList", bsLpnStockList);
			paramData.setObject("mtrlList", dsMtrlList);
			List<DataRowImpl> dsLsTockList  = wmsAllotCommonService.screenFlRule(paramData,params.getInt("fl_rule"));

			if(!dsLsTockList.isEmpty())
			{
				dsLsTockList.forEach(rw->{ rw.remove("fl_day");});
				newStockList.addAll(dsLsTockList);
				// 按lpn_id去重
				newStockList = newStockList.stream().collect(
						Collectors.collectingAndThen(
								Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(dataRow -> dataRow.getString("lpn_id")))), ArrayList::new));
				// 按原库存顺序（收货日期）重新排序
				List<String> lpnIds = bsLpnStockList.stream().map(row -> row.getString("lpn_id")).collect(Collectors.toList());
				// Restores the query order. For example, original A, B, C with B rejected by the
				// rule: the list C plus A is re-sorted to A, C.
				newStockList.sort(Comparator.comparingInt(row -> lpnIds.indexOf(row.getString("lpn_id"))));

			}


		}
		return newStockList;
	}



}
