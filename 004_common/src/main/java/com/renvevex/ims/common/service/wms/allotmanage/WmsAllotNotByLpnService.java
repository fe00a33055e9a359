/*
 * Moves warehouse containers between organisations and stores by rewriting their existing stock
 * rows. The check methods validate a request and write derived keys into the same DataRow:
 * is_org_code_eq, lpn, is_pack_lpn, bs_lpn_stock, src_store_code and new_pack_lpn. The save
 * methods read those keys, so a check pass must run on a row before it is saved. A pack container
 * is expanded into its child stock rows, and each child is saved through saveNotAllotByLpn and
 * saveByLpn. Third-party callers use checkByThird and saveByThird, while the step-scan methods
 * move one container at a time and split it for partial quantities.
 */
package com.renvevex.ims.common.service.wms.allotmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocBindService;
import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocChangeService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Extends the LPN-based transfer service and overrides its container checks, pack expansion and
 * save hooks. The helpers checkHelper, messageHelper, masterDaoHelper, requestHelper and
 * wmsMsdManageService are not declared here, so they are inherited.
 */
public class WmsAllotNotByLpnService extends WmsAllotByLpnService {


	@Autowired private BsOrgPrmService bsOrgPrmService;

	/**
	 * Resolves a scanned code into an lpn within a given organisation.
	 */
	@Autowired private BsIdQrcodeService bsIdQrcodeService;

	/**
	 * Checks pack containers and their relations, and maintains the pack tree rows in bs_lpn_tree.
	 */
	@Autowired private BsLpnCommonService bsLpnCommonService;

	/**
	 * Turns a coded column value into its display name for error messages.
	 */
	@Autowired private ColumnMapHelper columnMapHelper;

	@Autowired private FormatHelper formatHelper;

	/**
	 * Supplies the shared stock SQL, pack expansion, common container checks, queue, material
	 * trail and log writes used by both the check path and the save path.
	 */
	@Autowired private WmsAllotCommonService wmsAllotCommonService;

	/**
	 * Binds a moved container to its target location through the third-party binding calls.
	 */
	@Autowired private WmsStorelocBindService wmsStorelocBindService;

	@Autowired private WmsStorelocChangeService wmsStorelocChangeService;

	/**
	 * Releases dynamic locks on a container before it is rewritten, and reads lock information for
	 * is_rnt saves.
	 */
	@Autowired private WmsTsHdCustomService wmsTsHdCustomService;

	/**
	 * 第三方不调用本仓调拨时，检查接口, 主要用于定制接口，以处项目组的特殊处理
	 *
	 * <pre>
	 * 目标仓库检查
	 * 容器检查
	 * 目标库位检查
	 * 新的容器码检查
	 * </pre>
	 *
	 * @param params
	 * @return 仓储保存所需要的参数，这些参数不是前段传入的
	 */
	public DataRow checkByThird(final DataRow params) {
		/**
		 * org_code: 仓库编码, to_store_code:目标仓库编码, lpn_id:容器码id,bind_storeloc:y为自动绑定指定的库位，目标库位编码,
		 * new_pack_lpn_qrcode:调拨后产生的新容器码
		 */
		this.checkHelper.checkParams(params, new String[] { "aopt_src_type", "ato_org_code", "ato_store_code",
				"alpn_id" }, 3L);
		// 去掉合法参数, 这里a是表示是three参数调用的，跟内部实现采用相同参数
		final DataRow checkParams = BsUtils.removeColumnCodePrefixA(params, new String[] { "opt_src_type", "to_org_code",
				"to_store_code", "lpn_id" });
		// 检查bs_lpn_stock的行数据
		final DataRow bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", checkParams, 4097L);
		// The stock row found by the de-prefixed lpn_id supplies org_code and lpn, so the later
		// checks run against the container's own organisation.
		BsUtils.copyNotBlankValue(bsLpnStockRow, checkParams, new String[] { "org_code", "lpn" });
		// The stored lpn is passed back in as lpn_qrcode, so checkLpn resolves it through the same
		// code-to-lpn path that a scan uses.
		checkParams.setString("lpn_qrcode", bsLpnStockRow.getString("lpn"));
		// bind_storeloc:y为自动绑定指定的库位
		if (params.existsAndNotEmpty("ato_storeloc_code")) {
			// Setting bind_storeloc to y makes checkBeforeSave validate the target location.
			// Because to_storeloc_code is then present, saveByLpn also binds the container to that
			// location afterwards.
			checkParams.setString("bind_storeloc", "y");
			checkParams.setString("to_storeloc_code", this.getStringOrDefaultBlank(params, "ato_storeloc_code"));
		}

		// new_pack_lpn_qrcode:调拨后产生的新容器码
		if (params.existsAndNotEmpty("anew_pack_lpn_qrcode")) {
			// A new pack code makes checkBeforeSave run the new-pack check. On the is_rnt branch
			// of saveByLpn, this code becomes the container's new ext_lpn.
			checkParams.setString("new_pack_lpn_qrcode", this.getStringOrDefaultBlank(params, "anew_pack_lpn_qrcode"));
		}
		// Runs the full check chain on the de-prefixed row, which also fills the derived keys that
		// saveByThird needs. The enriched row is returned so the caller can pass it back
		// unchanged.
		this.checkBeforeSave(checkParams);
		return checkParams;
	}

	/**
	 * 第三方不调用本仓调拨保存接口, 主要用于定制接口，以处项目组的特殊处理
	 *
	 * <pre>
	 * 调拨
	 * 创建绑定
	 * </pre>
	 *
	 * @param params checkByThird 返回的params，第三方在拼装时不能修改接口返回的参数
	 */
	@MasterTransactional
	public void saveByThird(final DataRow params) {
		// 调拨保存
		this.checkHelper.checkParams(params, new String[] { "opt_src_type" }, 3L);
		// 调拨保存逻辑
		if ("y".equals(params.getObject("is_pack_lpn"))) {
			// A pack container is expanded and each of its children is saved separately; a single
			// container is saved directly.
			this.saveNotAllotByPackLpn(params);
		} else {
			this.saveNotAllotByLpn(params);
		}
	}

	/**
	 * 检查目标组织和仓库
	 *
	 * @param params
	 */
	public void checkToStock(final DataRow params) {
		// 显示目标仓库名称
		this.checkHelper.checkParams(params, new String[] { "to_org_code", "to_store_code" }, 3L);
		// A fresh row keeps the lookups apart from params. At first it holds only the target
		// org_code, so the ims_org check sees that code alone.
		final DataRow comParams = DataRowImpl.create();
		comParams.setString("org_code", params.getString("to_org_code"));
		this.checkHelper.checkData("ims_org", comParams, 9L);

		// user_code and store_code are added to the same row, so the bs_store check also carries
		// the target org_code set above.
		comParams.setString("user_code", requestHelper.getUser().getUserCode());
		comParams.setString("store_code", params.getString("to_store_code"));
		final DataRow toStoreData = this.checkHelper.checkData("bs_store", comParams, 328201L);

		// The target store code and name are copied back from the matched bs_store row for display
		// and for the later save steps.
		params.setObject("to_store_code", toStoreData.getObject("store_code"));
		params.setObject("to_store_name", toStoreData.getObject("store_name"));
		// is_org_code_eq decides whether saveByLpn rewrites org_code. For example, org_code A1
		// with to_org_code A1 gives y, so only the store changes. org_code must already be set,
		// because it is dereferenced here.
		params.setObject("is_org_code_eq",
				params.getString("org_code").equals(params.getString("to_org_code")) ? "y" : "n");
	}

	/**
	 * 新生成组托码检查
	 *
	 * @param params
	 */
	public void checkNewPackLpnByNoAllot(final DataRow params) {
		// The new pack code is resolved in the source organisation, but the pack check runs
		// against the target organisation.
		this.checkHelper.checkParams(params, "new_pack_lpn_qrcode", 3L);
		final String lpnQrcode = params.getString("new_pack_lpn_qrcode");
		final String orgCode = params.getString("org_code");
		final String toOrgCode = params.getString("to_org_code");
		final DataRow strategyDataRow = DataRowImpl.create();
		strategyDataRow.setString("org_code", orgCode);
		strategyDataRow.setString("lpn_qrcode", lpnQrcode);
		final String packLpn = this.bsIdQrcodeService.getLpn(strategyDataRow);
		this.bsLpnCommonService.checkPackLpn(packLpn, toOrgCode);
		// Stored so that saveByLpn can use new_pack_lpn to rewrite ext_lpn and rebuild the pack
		// tree.
		params.setString("new_pack_lpn", packLpn);
		// 不允许和所调拨的容器码相同
		if (params.getString("org_code").equals(params.getString("to_org_code"))) {

			// Applies only within one organisation: a whole-pack move onto another pack
			// (confirm_allot_pact other) may not name the pack being moved as its destination.
			final boolean isExtLpnEq = "y".equals(params.getString("is_pack_lpn"))
					&& "other".equals(params.getString("confirm_allot_pact"))
					&& params.getString("lpn").equals(params.getString("new_pack_lpn"));
			if (isExtLpnEq) {
				final String message = this.messageHelper.getAsFormat("wms.msg.0569", packLpn);
				throw new BusinessException(message);
			}
		}
		// The new pack must be registered in bs_lpn_reg. Any lpn_use_type other than 0 is
		// rejected, and the message shows that type's display name.
		DataRow lpnRegParams = DataRowImpl.create();
		lpnRegParams.clear();
		lpnRegParams.setString("lpn", packLpn);
		lpnRegParams = this.checkHelper.checkData("bs_lpn_reg", lpnRegParams, 1L);
		if (lpnRegParams.getInt("lpn_use_type") != 0) {
			final String message = this.messageHelper.getAsFormat("wms.msg.0213", packLpn,
					this.columnMapHelper.getColumnValueName("lpn_use_type", lpnRegParams.getInt("lpn_use_type")));
			throw new BusinessException(message);
		}
		final DataRow bsLpnParams = DataRowImpl.create();
		// Looks up the new pack's node in the target organisation's tree. With no node row, the
		// store and location checks below are skipped.
		final String lpnTreeSql = "select node_path from bs_lpn_tree where lpn=:lpn and org_code=:org_code ";
		bsLpnParams.setObject("org_code", toOrgCode);
		bsLpnParams.setObject("lpn", packLpn);
		final DataRow bsLpnTreeDataRow = this.masterDaoHelper.selectOne(lpnTreeSql, bsLpnParams);
		// 存量中是否已存在
		if (bsLpnTreeDataRow != null) {
			// The shared stock SQL carries a %s placeholder. Filled with store_code, it returns
			// store rows for stock under the pack's node path, and more than one row rejects the
			// pack.
			final String queryStock = this.wmsAllotCommonService.getBaseLpnStockSql().toString()
					.replace("%s", "store_code");
			final DataRow queryParams = DataRowImpl.create();
			// Appending % turns the node path into a prefix match, so stock in nested nodes under
			// the pack is included too.
			final String nodePathLike = bsLpnTreeDataRow.getString("node_path") + "%";
			queryParams.setString("node_path_like", nodePathLike);
			queryParams.setString("org_code", toOrgCode);
			final DataTable newPackLpnTable = this.masterDaoHelper.select(queryStock, queryParams);
			if (newPackLpnTable.isNotEmpty()) {
				if (newPackLpnTable.size() > 1) {
					final String message = this.messageHelper.getAsFormat("wms.msg.1831", packLpn);
					throw new BusinessException(message);
				}
				// With exactly one row, the pack's existing stock must already sit in the target
				// store.
				final String curStoreCode = newPackLpnTable.get(0).getString("store_code");
				if (!curStoreCode.equals(params.getString("to_store_code"))) {
					final String message = this.messageHelper.getAsFormat("wms.msg.1829", packLpn, curStoreCode,
							params
									.getString("to_store_code"));
					throw new BusinessException(message);
				}
				// When a target location is also given, the same query keyed by storeloc_code must
				// return a location equal to it. An empty location on existing stock is rejected.
				if (params.existsAndNotEmpty("to_storeloc_code")) {
					final String queryStoreloc = this.wmsAllotCommonService.getBaseLpnStockSql().toString()
							.replace("%s", "storeloc_code");
					final DataTable newPackStorelocTable = this.masterDaoHelper.select(queryStoreloc, queryParams);
					final DataRow curStorelocRow = newPackStorelocTable.get(0);
					if (curStorelocRow.existsAndIsEmpty("storeloc_code")) {
						throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1830", packLpn));
					}
					if (!curStorelocRow.getString("storeloc_code").equals(params.getString("to_storeloc_code"))) {
						throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1832", packLpn,
								curStorelocRow.getString("storeloc_code")));
					}
				}
			}
		}

		// Each child of the pack being moved must be allowed on the new pack. A type 1 child
		// passes its own lpn as seq_lpn for the pack-and-seq check; any other child gets the
		// pack-and-material check.
		final List<DataRowImpl> lpnList = this.getPackChilLps(params);

		if (!lpnList.isEmpty()) {
			lpnList.forEach((bsLpnStockRow) -> {
				final DataRow selParams = DataRowImpl.create();
				selParams.setString("ext_lpn", packLpn);
				selParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
				if (1 == bsLpnStockRow.getInt("lpn_type")) {
					selParams.setString("seq_lpn", bsLpnStockRow.getString("lpn"));
					this.bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(selParams);
				} else {
					this.bsLpnCommonService.checkPackAndMtrlRelation(selParams);
				}
			});

		}

	}

	/**
	 * 检查目标库位
	 *
	 * @param params
	 */
	public void checkToStoreloc(final DataRow params) {
		// Builds a generic checkData request for bs_storeloc under the target organisation and
		// store. The matched location row is kept in params as bs_storeloc.
		this.checkHelper.checkParams(params, "to_storeloc_code", 3L);
		final DataRow pm = new DataRowImpl();
		pm.setString("model_code", "bs_storeloc");
		pm.setString("org_code", params.getString("to_org_code"));
		pm.setString("store_code", params.getString("to_store_code"));
		pm.setString("storeloc_code", params.getString("to_storeloc_code"));
		pm.setLong("check_type", 1545L);
		final DataRow storelocRow = this.checkHelper.checkData(pm);
		params.setObject("bs_storeloc", storelocRow);
	}

	/**
	 * 检查容器码
	 *
	 * @param params
	 */
	@Override
	public void checkLpn(final DataRow params) {
		// Resolves the scanned code to an lpn in the source organisation. Both lpn and the pack
		// flag are written to params for the save step.
		this.checkHelper.checkParams(params, "lpn_qrcode", 3L);
		final String lpnQrcode = params.getString("lpn_qrcode");
		final String orgCode = params.getString("org_code");

		final DataRow strategyDataRow = DataRowImpl.create();
		strategyDataRow.setString("org_code", orgCode);
		strategyDataRow.setString("lpn_qrcode", lpnQrcode);
		final String lpn = this.bsIdQrcodeService.getLpn(strategyDataRow);

		params.setString("lpn", lpn);
		final boolean isPackLpn = this.bsLpnCommonService.isPackLpn(lpn);

		params.setObject("is_pack_lpn", isPackLpn ? "y" : "n");

		if (isPackLpn) {
			// 执行 checkPackLpn 且为0行提示 组托码 %s无包含可用容器，不能进行调拨
			final List<DataRowImpl> lpnList = this.getPackChilLps(params);

			// A pack with no usable child containers cannot be moved.
			if (lpnList.isEmpty()) {
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0006",
						this.messageHelper.get("column.lpn"), lpn));
			}
			params.setObject("pack_chil_lpn_list", lpnList);

			// Each child is checked as a type 2 row under this pack. params lpn and bs_lpn_stock
			// are overwritten for each child, so checkLpnNotAllotCommon sees one child at a time;
			// lpn is then restored to the pack code.
			for (final DataRow lpnStock : lpnList) {
				final DataRow par = DataRowImpl.create();
				par.setString("org_code", orgCode);
				par.setString("lpn_id", lpnStock.getString("lpn_id"));

				par.setString("lpn", lpn);
				par.setInt("lpn_type", 2);
				final DataRow lpnStockData = this.checkHelper.checkData("bs_lpn_stock", par, 288303891457L);
				params.setString("lpn", lpnStock.getString("lpn"));
				params.setObject("bs_lpn_stock", lpnStockData);
				this.wmsAllotCommonService.checkLpnNotAllotCommon(params);
			}
			// pack_data_info lists the children and is shown in the confirmation prompt below.
			final String packInfo = this.wmsAllotCommonService.getPackChlistStr(lpnList);
			params.setObject("pack_data_info", packInfo);
			params.setString("lpn", lpn);
			final DataRow par = DataRowImpl.create();
			par.setString("org_code", orgCode);
			par.setString("lpn", lpn);
			// Reads every stock row whose ext_lpn is this pack, to classify the pack and to find
			// the source store.
			final String sql = "select lpn,lpn_type,store_code from bs_lpn_stock where ext_lpn=:lpn and org_code=:org_code";
			final DataTable bsAllTable = this.masterDaoHelper.select(sql, par);
			if (bsAllTable.isNotEmpty()) {
				// is_pack_core is y when the pack code itself is a stock row or when any child is
				// not type 1. For example, two type 1 children and no row of its own give n, while
				// any type 2 child gives y. saveNotAllotByPackLpn rebuilds the tree only for n.
				final boolean isCore = bsAllTable.stream()
						.anyMatch(lpnStockRow -> Objects.equals(lpnStockRow.getString("lpn"), lpn));
				final boolean isNotHasSeq = bsAllTable.stream()
						.anyMatch(lpnStockRow -> lpnStockRow.getInt("lpn_type") != 1);
				// 组托码本身不在存量中且子容器全部为类型1时，设置is_pack_core为n
				params.setString("is_pack_core", isCore || isNotHasSeq ? "y" : "n");

			}
			// The source store is taken from the first row found under the pack.
			params.setString("src_store_code", bsAllTable.get(0).getString("store_code"));
			// 提示是否把所有商品调拨到其他托盘
			if ((!params.notExistsOrIsEmpty("confirm_allot_pact")) && !"n".equals(params.getString("confirm_allot_pact"))) {
			} else {
				// Unless confirm_allot_pact already holds a value other than n, the client is
				// asked to confirm. The answer returns under that key, and the value other later
				// selects moving the children onto another pack.
				final String confirmMsg = this.messageHelper.getAsFormat("wms.msg.0525", lpn, "\n" + packInfo);
				throw new ClientConfirmException("confirm_allot_pact", confirmMsg);
			}
			params.setObject("chil_list", lpnList);
		} else {
			// A plain container is checked directly. Its stock row and store become bs_lpn_stock
			// and src_store_code for saveByLpn.
			final DataRow par = DataRowImpl.create();
			par.setString("org_code", orgCode);
			par.setString("lpn", lpn);
			final DataRow bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", par, 288303891457L);
			params.setObject("bs_lpn_stock", bsLpnStockRow);
			this.wmsAllotCommonService.checkLpnNotAllotCommon(params);
			params.setString("src_store_code", bsLpnStockRow.getString("store_code"));
		}
	}

	/**
	 * 组托码检查并返回包含的可用子容器
	 *
	 * @param params
	 * @return
	 */
	@Override
	public List<DataRowImpl> getPackChilLps(final DataRow params) {
		// Only org_code and lpn are passed on, so the expansion does not depend on any other keys
		// in params.
		final DataRow packCk = DataRowImpl.create();
		packCk.setString("org_code", params.getString("org_code"));
		packCk.setString("lpn", params.getString("lpn"));
		return this.wmsAllotCommonService.checkPackLpn(packCk);
	}

	/**
	 * 调拨保存，本仓调拨功能实现，第三方接口需要这些参数，其他业务，如维修调拨
	 *
	 * @param params
	 */
	@MasterTransactional
	public void saveNotAllotByLpn(final DataRow params) {
		// The transaction boundary for single-container saves. saveNotAllotByPackLpn calls this
		// method once per child.
		this.saveByLpn(params);
	}

	/**
	 * 调拨保存，本仓调拨功能实现，第三方接口需要这些参数，其他业务，如维修调拨
	 *
	 * @param params
	 */
	public void saveByLpn(final DataRow params) {
		// bs_lpn_stock must already be in params, placed there by the checks or the pack loop. Its
		// org_code is taken as the source organisation.
		DataRow lpnStockDataRow = params.getObject("bs_lpn_stock", DataRow.class);
		final String orgCode = lpnStockDataRow.getString("org_code");
		final boolean isPackLpn = "y".equals(params.getObject("is_pack_lpn"));
		// 如果不是第三方，需要对 LpnStockDataRow进行重新查询
		if (params.notExistsOrIsEmpty("is_rnt")) {
			// Without is_rnt the row is read again so the save works on current data. A pack child
			// is fetched by lpn_id under its ext_lpn as type 2, and a plain container by its lpn.
			if (isPackLpn) {
				final DataRow par = DataRowImpl.create();
				par.setString("org_code", orgCode);
				par.setString("lpn_id", lpnStockDataRow.getString("lpn_id"));
				par.setString("lpn", lpnStockDataRow.getString("ext_lpn"));
				par.setInt("lpn_type", 2);
				lpnStockDataRow = this.checkHelper.checkData("bs_lpn_stock", par, 287767019523L);
			} else {
				final DataRow par = DataRowImpl.create();
				par.setString("org_code", orgCode);
				par.setString("lpn", params.getString("lpn"));
				lpnStockDataRow = this.checkHelper.checkData("bs_lpn_stock", par, 287767023619L);
			}
		}
		// is_allot_no n is set on params here and is passed the same way to the source location
		// exit below.
		params.setString("is_allot_no", "n");
		final String toOrgCode = params.getString("to_org_code");
		final String srcStoreCode = lpnStockDataRow.getString("store_code");

		final String toStoreCode = params.getString("to_store_code");
		final boolean isOrgEq = "y".equals(params.getString("is_org_code_eq"));
		params.setString("is_allot_no", "n");
		// releaseDynamicTsLpn takes a-prefixed keys. The source organisation and the container's
		// lpn_id pick the lock to release before the row is rewritten.
		final DataRow comParams = DataRowImpl.create();
		comParams.setString("aorg_code", params.getString("org_code"));
		comParams.setString("alpn_id", lpnStockDataRow.getString("lpn_id"));

		this.wmsTsHdCustomService.releaseDynamicTsLpn(comParams);// 释放动态锁定

		// 更新数据
		final DataRow updataLpnStockRow = DataRowImpl.create();
		// org_code is rewritten only across organisations; within one organisation only the store
		// and location change.
		if (!isOrgEq) {
			// 仓库不相同，修改仓库
			updataLpnStockRow.setObject("org_code", toOrgCode);
			updataLpnStockRow.setObject("old_org_code", lpnStockDataRow.getObject("org_code"));
		}
		// 修改仓库，原有库位则清空
		updataLpnStockRow.setObject("store_code", toStoreCode);
		updataLpnStockRow.setObject("old_store_code", lpnStockDataRow.getObject("store_code"));
		// A container leaving a location has its storeloc_code nulled. The exit from that location
		// is recorded through srcStorelocOutTran, which also receives any new pack code.
		if (lpnStockDataRow.existsAndNotEmpty("storeloc_code")) {
			updataLpnStockRow.setNull("storeloc_code");
			updataLpnStockRow.setObject("old_storeloc_code", lpnStockDataRow.getObject("storeloc_code"));
			final DataRow srcStoreLocParam = DataRowImpl.create();
			srcStoreLocParam.setString("org_code", lpnStockDataRow.getString("org_code"));
			srcStoreLocParam.setString("storeloc_code", lpnStockDataRow.getString("storeloc_code"));
			srcStoreLocParam.setObject("bs_lpn_stock", lpnStockDataRow);
			if (params.existsAndNotEmpty("new_pack_lpn")) {
				srcStoreLocParam.setString("new_ext_lpn", params.getString("new_pack_lpn"));
			}
			srcStoreLocParam.setString("is_allot_no", "n");
			this.wmsAllotCommonService.srcStorelocOutTran(srcStoreLocParam);
		}
		if (isPackLpn) {
			// 组托调拨整托, 容器没有变化
			final boolean isPackAllotNotTo = "other".equals(params.getString("confirm_allot_pact"));
			// confirm_allot_pact other detaches the child from its old pack. The literal string
			// null in new_ext_lpn is non-empty, so it triggers the pack-tree cleanup below.
			if (isPackAllotNotTo) {
				// 清空原组托码
				updataLpnStockRow.setNull("ext_lpn");
				updataLpnStockRow.setObject("old_ext_lpn", lpnStockDataRow.getObject("ext_lpn"));
				params.setString("new_ext_lpn", "null");
				// Only a type 2 row given a new pack code takes that code as both its ext_lpn and
				// its lpn. Other children keep ext_lpn null.
				if (params.existsAndNotEmpty("new_pack_lpn") && lpnStockDataRow.getInt("lpn_type") == 2) {
					// 修改为新组托码，只有核心码才做
					updataLpnStockRow.setObject("ext_lpn", params.getObject("new_pack_lpn"));
					updataLpnStockRow.setObject("lpn", params.getObject("new_pack_lpn"));
					updataLpnStockRow.setObject("old_lpn", lpnStockDataRow.getObject("lpn"));
					// 记录调拨所使用的组托码
					params.setString("new_ext_lpn", params.getString("new_pack_lpn"));
				}
				updataLpnStockRow.setObject("old_ext_lpn", lpnStockDataRow.getObject("ext_lpn"));
			}
		} else if (params.notExistsOrIsEmpty("is_rnt")) {
			// 清空组托码
			if (lpnStockDataRow.existsAndNotEmpty("ext_lpn")) {
				// Outside the is_rnt path, a plain container moved on its own loses any pack
				// membership.
				updataLpnStockRow.setNull("ext_lpn");
				updataLpnStockRow.setObject("old_ext_lpn", lpnStockDataRow.getObject("ext_lpn"));
				params.setString("new_ext_lpn", "null");
			}
		} else {
			// 第三方更新
			this.autoOperateMsdMtrl(params, lpnStockDataRow);
			// On the is_rnt path the msd state is handled first. A supplied new pack code replaces
			// ext_lpn and is mirrored into new_pack_lpn, so the tree rebuild below uses it.
			if (params.existsAndNotEmpty("new_pack_lpn_qrcode")) {
				updataLpnStockRow.setObject("ext_lpn", params.getString("new_pack_lpn_qrcode"));
				updataLpnStockRow.setObject("old_ext_lpn", lpnStockDataRow.getObject("ext_lpn"));
				params.setString("new_ext_lpn", params.getString("new_pack_lpn_qrcode"));
				params.setString("new_pack_lpn", params.getString("new_pack_lpn_qrcode"));
			}
		}
		// 按原lpn_id更新
		updataLpnStockRow.setObject("old_lpn_id", lpnStockDataRow.getObject("lpn_id"));
		// The update matches on old_lpn_id and does not set lpn_id, so lpn_id stays the same even
		// when lpn is renamed.
		this.masterDaoHelper.updateTable("bs_lpn_stock", updataLpnStockRow);

		if (params.existsAndNotEmpty("is_rnt")) {
			// A lock on the container in the target organisation raises a BusinessException after
			// the update has been issued.
			this.rntCheckLpnLock(lpnStockDataRow, params);
		}

		// insertLog receives both the row before the update and the update row, keyed by the
		// original lpn.
		this.wmsAllotCommonService.insertLog(lpnStockDataRow, updataLpnStockRow,
				CoreUtils.getColumnValue(lpnStockDataRow, "lpn"));
		// Any ext_lpn change removes the old pack's tree entries in the source organisation. A new
		// pack is then added under the target organisation, with ext_lpn set only for a type 2 row
		// of a pack move.
		if (params.existsAndNotEmpty("new_ext_lpn")) {
			// 清除组托关系树
			final DataRow lpnTreeParams = new DataRowImpl();
			lpnTreeParams.setString("org_code", orgCode);
			lpnTreeParams.setString("ext_lpn", lpnStockDataRow.getString("ext_lpn"));
			this.bsLpnCommonService.deletePackRelationForMp(lpnTreeParams);
			if (params.existsAndNotEmpty("new_pack_lpn")) {
				// 生成新组托关系, 如果是组托码，且为核心码，只有核心码才执行
				final DataRow treeParams = DataRowImpl.create();
				treeParams.setString("org_code", toOrgCode);
				treeParams.setString("lpn", params.getString("new_pack_lpn"));
				if (isPackLpn && (2 == lpnStockDataRow.getInt("lpn_type"))) {
					treeParams.setString("ext_lpn", params.getString("new_pack_lpn"));
				}
				this.bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeParams);

			}
		}

		// 加入到调拨完成队列
		final DataRow commDataRow = DataRowImpl.create();
		// allot_type defaults to 1 when absent. The source store was captured before the update,
		// so the queue and material trail record where the container came from.
		commDataRow.setInt("allot_type", params.existsAndNotEmpty("allot_type") ? params.getInt("allot_type") : 1);
		commDataRow.setString("src_store_code", srcStoreCode);
		commDataRow.setString("to_org_code", toOrgCode);
		commDataRow.setString("to_store_code", toStoreCode);
		this.wmsAllotCommonService.optionQueue(params, commDataRow);
		// 物料进入 加入到物料轨迹
		this.wmsAllotCommonService.optionMtrlTran(params, commDataRow);

		// 绑定目标库位
		if (params.existsAndNotEmpty("to_storeloc_code")) {
			// The row is read again by lpn_id after the update, then checked and bound through the
			// third-party binding with a-prefixed keys and opt_src_type 47.
			final DataRow lpnStockParam = DataRowImpl.create();
			lpnStockParam.setString("lpn_id", lpnStockDataRow.getString("lpn_id"));
			final DataRow newLpnStock = this.checkHelper.checkData("bs_lpn_stock", lpnStockParam, 1L);
			DataRow bindParams = BsUtils.addColumnCodePrefixA(newLpnStock, new String[] { "lpn_id" });
			bindParams.setObject("aopt_src_type", 47);
			bindParams.setString("astoreloc_code", params.getString("to_storeloc_code"));
			this.wmsStorelocBindService.checkStorelocBindForThird(bindParams);
			this.wmsStorelocBindService.saveStorelocBindForThird(bindParams);
		}

		this.wmsAllotCommonService.addBsLog(params, commDataRow);
		// new_ext_lpn is cleared so the next child that shares this params row starts without the
		// marker.
		params.setNull("new_ext_lpn");
	}

	/**
	 * 自动处理msd状态，处于待处理状态时自动执行封包或重验
	 *
	 * @param params
	 * @param lpnStockRow
	 */
	@Override
	protected void autoOperateMsdMtrl(final DataRow params, final DataRow lpnStockRow) {
		// is_msd is copied into params first. Processing goes on only when is_msd is not n and
		// mg_type is 1, and acts only at msd_stat 4, running the check before the dispose call.
		final DataRow mtrlRow = this.checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
		params.setString("is_msd", mtrlRow.getString("is_msd"));
		if ("n".equals(mtrlRow.getString("is_msd"))) {
			return;
		}
		if (1 != mtrlRow.getInt("mg_type")) {
			return;
		}
		if (4 == lpnStockRow.getInt("msd_stat")) {
			// 处理等待中
			// 封包或重验
			final DataRow msdParams = DataRowImpl.create();
			msdParams.setString("org_code", lpnStockRow.getString("org_code"));
			msdParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
			this.wmsMsdManageService.checkDisposePackOrThc(msdParams);
			this.wmsMsdManageService.disposePackOrThc(msdParams);
		}
	}

	private void rntCheckLpnLock(final DataRow lpnStockDataRow, final DataRow params) {
		// 检查容器锁定
		final DataRow srcRowPam = DataRowImpl.create();
		// Lock information is queried in the target organisation by lpn_id. scan_lpn and
		// scan_lpn_type are set on the stock row for the message helpers.
		srcRowPam.setString("aorg_code", params.getString("to_org_code"));
		srcRowPam.setString("alpn_id", lpnStockDataRow.getString("lpn_id"));
		final DataRow tretLockRow = this.wmsTsHdCustomService.getLpnLockInfo(srcRowPam);
		lpnStockDataRow.setObject("scan_lpn_type", lpnStockDataRow.getInt("lpn_type"));
		lpnStockDataRow.setObject("scan_lpn", lpnStockDataRow.getString("lpn"));
		if (tretLockRow.existsAndNotEmpty("is_lock") && "y".equals(tretLockRow.getString("is_lock"))) {
			lpnStockDataRow.setObject("scan_lpn_type", lpnStockDataRow.getInt("lpn_type"));
			// Ends up true for every lpn_type except 2. For example, a type 1 container also shows
			// its material code, while a type 2 container is reported by its code alone.
			boolean isAppendMtrl = false;
			if (lpnStockDataRow.existsAndNotEmpty("scan_lpn_type")) {
				if (1 == lpnStockDataRow.getInt("scan_lpn_type")) {
					isAppendMtrl = true;
				} else if (2 != lpnStockDataRow.getInt("lpn_type")) {
					isAppendMtrl = true;
				}
			}
			final StringBuilder lpnOrMtrlInfo = new StringBuilder(this.getLpnOrMtrlOrLotno(lpnStockDataRow));
			if (isAppendMtrl) {
				lpnOrMtrlInfo.append(" ");
				lpnOrMtrlInfo.append(this.messageHelper.getAsFormat("wms.msg.1872",
						lpnStockDataRow.getString("mtrl_code")));
			}
			throw new BusinessException(
					this.messageHelper.getAsFormat("wms.msg.0520", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockDataRow),
							lpnOrMtrlInfo.toString(), tretLockRow.getString("ts_code")));
		}
	}

	/**
	 * 调拨保存，本仓调拨功能实现，第三方接口需要这些参数，其他业务，如维修调拨
	 *
	 * @param params
	 */
	@MasterTransactional
	public void saveNotAllotByPackLpn(final DataRow params) {
		// Expands the pack again from org_code and lpn at save time; an empty pack saves nothing.
		final String srcOrgCode = params.getString("org_code");
		final String extLpn = params.getString("lpn");
		final DataRow packCk = DataRowImpl.create();
		packCk.setString("org_code", srcOrgCode);
		packCk.setString("lpn", params.getString("lpn"));
		final List<DataRowImpl> lpnList = this.wmsAllotCommonService.checkPackLpn(packCk);
		if (lpnList.isEmpty()) {
			return;
		}
		// 子容器公共保存参数
		final DataRow commonParam = DataRowImpl.create();
		// commonParam is one row reused for every child. lpn, mtrl_code and bs_lpn_stock are
		// overwritten for each child in the loop, and saveByLpn clears new_ext_lpn after each one.
		commonParam.setString("org_code", srcOrgCode);
		commonParam.setString("to_org_code", params.getString("to_org_code"));
		commonParam.setString("to_store_code", params.getString("to_store_code"));
		commonParam.setString("is_org_code_eq", params.getString("is_org_code_eq"));
		// 容器码自行带入
		commonParam.setObject("is_pack_lpn", params.getObject("is_pack_lpn"));
		commonParam.setObject("confirm_allot_pact", params.getObject("confirm_allot_pact"));
		if ("y".equals(params.getObject("is_pack_lpn"))) {
			commonParam.setObject("ext_lpn", params.getObject("lpn"));
		}
		if (params.existsAndNotEmpty("to_storeloc_code")) {
			commonParam.setObject("to_storeloc_code", params.getObject("to_storeloc_code"));
		}
		if (params.existsAndNotEmpty("opt_src_type")) {
			commonParam.setObject("opt_src_type", params.getObject("opt_src_type"));
		}
		if (params.existsAndNotEmpty("allot_type")) {
			commonParam.setObject("allot_type", params.getObject("allot_type"));
		}
		// 是否调拨到其他托盘
		final boolean isOldExtLpnTo = "other".equals(params.getString("confirm_allot_pact"));
		// new_pack_lpn is passed on only when the children move onto another pack.
		if (isOldExtLpnTo && params.existsAndNotEmpty("new_pack_lpn")) {
			commonParam.setString("new_pack_lpn", params.getString("new_pack_lpn"));
		}
		// is_pack_core为n时，在目标组织重建组托关系
		if (params.existsAndNotEmpty("is_pack_core") && "n".equals(params.getString("is_pack_core"))) {
			// For is_pack_core n, the pack's tree is removed in the source organisation and added
			// under the target organisation before any child is saved.
			final DataRow lpnTreeParams = new DataRowImpl();
			lpnTreeParams.setString("org_code", srcOrgCode);
			lpnTreeParams.setString("ext_lpn", extLpn);
			this.bsLpnCommonService.deletePackRelationForMp(lpnTreeParams);
			final DataRow treeParams = DataRowImpl.create();
			treeParams.setString("org_code", params.getString("to_org_code"));
			treeParams.setString("lpn", extLpn);
			this.bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeParams);

		}
		// commonParam gets is_pack_lpn from params and never carries is_rnt, so saveByLpn reads
		// each child's stock row again before updating it.
		for (final DataRowImpl lpnStockRow : lpnList) {
			commonParam.setString("lpn", lpnStockRow.getString("lpn"));
			commonParam.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
			commonParam.setObject("bs_lpn_stock", lpnStockRow);
			this.saveNotAllotByLpn(commonParam);
		}
		// Across organisations, unless the children moved to another pack, the pack tree moves to
		// the target organisation. The bs_lpn_reg row is then re-keyed to the target, matched on
		// the old lpn, org and created_date.
		final boolean isOrgEq = "y".equals(params.getString("is_org_code_eq"));
		if (!(isOrgEq || isOldExtLpnTo)) {
			final DataRow lpnTreeParams = new DataRowImpl();
			lpnTreeParams.setString("org_code", srcOrgCode);
			lpnTreeParams.setString("ext_lpn", extLpn);
			this.bsLpnCommonService.deletePackRelationForMp(lpnTreeParams);
			final DataRow treeParams = DataRowImpl.create();
			treeParams.setString("org_code", params.getString("to_org_code"));
			treeParams.setString("lpn", extLpn);
			this.bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeParams);
			/*
			 * 组托码注册信息改为目标组织
			 */
			final DataRow bsLpnRegParams = DataRowImpl.create().setString("lpn", params.getString("lpn"));
			final DataRow bsLpnRegRow = this.checkHelper.checkData("bs_lpn_reg", bsLpnRegParams, 1L);
			final DataRow lpnReg = DataRowImpl.create();
			lpnReg.setObject("org_code", params.getObject("to_org_code"));
			lpnReg.setObject("old_org_code", srcOrgCode);
			lpnReg.setObject("old_lpn", extLpn);
			lpnReg.setObject("old_created_date", bsLpnRegRow.getObject("created_date"));
			this.masterDaoHelper.updateTable("bs_lpn_reg", lpnReg);

		}
	}

	/**
	 * 检查
	 *
	 * @param params
	 */
	@Override
	public void checkBeforeSave(final DataRow params) {
		// checkToStock runs first because it validates the target organisation and store and sets
		// is_org_code_eq before the container checks.
		this.checkToStock(params);
		if (params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))
				&& params.existsAndNotEmpty("to_storeloc_code")) {
			this.checkToStoreloc(params);
		}
		this.checkLpn(params);

		// The new-pack check runs last, once checkLpn has filled lpn and is_pack_lpn.
		if (params.existsAndNotEmpty("new_pack_lpn_qrcode")) {
			this.checkNewPackLpn(params);
		}

	}


	/**
	 * 逐个扫描检查前置处理
	 *
	 * @param params
	 */
	@Override
	public void checkBeforeSaveForSeqLpn(DataRow params) {
		// Step-scan variant. After the target organisation and store are checked, a scanned
		// ext_lpn is checked before the common container check, and the target location goes
		// through the common service.
		this.checkToStock(params);
		if (params.existsAndNotEmpty("ext_lpn")) {
			this.checkStepScanExtLpn(params);
		}
		this.checkStepScanLpnCommon(params);
		if (params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))
				&& params.existsAndNotEmpty("to_storeloc_code")) {
			this.wmsAllotCommonService.checkToStoreloc(params);
		}

	}

	/**
	 * 逐个扫描保存处理
	 *
	 * @param params
	 */
	@MasterTransactional
	@Override
	public void saveByLpnForSeqLpn(DataRow params) {
		// The scanned container's dynamic lock is released before the container is read and
		// processed.
		final DataRow comParams = DataRowImpl.create();
		comParams.setString("aorg_code", params.getString("org_code"));
		comParams.setString("alpn_id", params.getString("lpn_id"));

		this.wmsTsHdCustomService.releaseDynamicTsLpn(comParams);// 释放动态锁定


		// Keeps the row as it was before any split; its lpn is later passed to upLpnSnTree.
		final DataRow oldBsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", params, 1L);
		this.autoOperateMsdMtrl(params, oldBsLpnStockRow);
		// By default the whole container moves with old_lpn_qty. A split_out_qty, or else a
		// select_out_qty not above old_lpn_qty, splits that quantity into a new lpn_id, which is
		// moved instead. For example, old 10 with select 4 splits off 4, while select 12 keeps the
		// full 10.
		String finalLpnId = params.getString("lpn_id");
		BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
		// 部分调拨
		if (params.existsAndNotNull("split_out_qty")) {
			if (params.existsAndNotEmpty("lpn")) {
				// The original lpn is kept as old_lpn before saveBySplitLpn runs.
				params.setObject("old_lpn", params.getObject("lpn"));
			}
			finalOutQty = params.getNumeric("split_out_qty");
			finalLpnId = this.saveBySplitLpn(params, finalOutQty);
		}
		// 部分调拨
		if (params.existsAndNotNull("select_out_qty") && !params.existsAndNotNull("split_out_qty")) {
			if (NumberUtils.greaterEqual(params.getNumeric("old_lpn_qty"), params.getNumeric("select_out_qty"))) {
				finalOutQty = params.getNumeric("select_out_qty");
				finalLpnId = this.saveBySplitLpn(params, finalOutQty);
			}
		}
		// Only the listed non-blank keys are copied. lpn_qty and lpn_id are then set to the moved
		// quantity and row, and final_lpn_qty lets saveByExtLpn add up the quantities moved.
		final DataRow saveParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, saveParams,
				new String[]{"org_code", "old_lpn_id", "old_lpn_qty", "ext_lpn", "new_lpn", "new_lpn_type",
						"pack_lpn_out_flag", "sel_sku_code", "sel_lotno", "scan_lpn", "to_org_code", "is_all_seq_lpn",
						"to_store_code", "to_storeloc_code", "mtrl_code", "is_org_code_eq", "last_index"});
		saveParams.setNumeric("lpn_qty", finalOutQty);
		params.setNumeric("final_lpn_qty", finalOutQty);
		saveParams.setObject("lpn_id", finalLpnId);
		final DataRow newBsLpnStockParams = DataRowImpl.create();
		newBsLpnStockParams.setString("lpn_id", finalLpnId);
		// Read again by lpn_id, so lpn and store come from the row actually moved, which may be
		// the split row.
		final DataRow bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock",
				newBsLpnStockParams, 1L);

		saveParams.setObject("lpn", bsLpnStockRow.getObject("lpn"));
		params.setObject("src_store_code", bsLpnStockRow.getString("store_code"));
		// 生成保存所需要的信息
		super.updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
		// upLpnSnTree runs only across organisations and when isMgTypeForLpn holds.
		final boolean isUpSn = this.isMgTypeForLpn() && "n".equals(saveParams.getString("is_org_code_eq"));
		if (isUpSn) {
			super.upLpnSnTree(params, oldBsLpnStockRow.getString("lpn"));
		}
		this.wmsAllotCommonService.wmsSaveDataForAllotApi(params);
		// allot_lpn_id tells the caller which row was moved.
		params.setObject("allot_lpn_id", finalLpnId);
	}

	/**
	 * 组托码整托保存
	 *
	 * @param params
	 */
	@MasterTransactional
	@Override
	public void saveByExtLpn(DataRow params) {
		/**
		 * 组托下全部为逐个扫描的容器时，逐个保存子容器
		 */
		if (this.isAllSeqLpn(params)) {
			// Runs only when every child is step-scanned. Each row of bs_lpn_stock_table is
			// checked and saved in turn through the shared params.
			final DataTable packLpnTable = params.getObject("bs_lpn_stock_table", DataTable.class);
			BigDecimal totalFinalLpnQty = BigDecimal.ZERO;
			int index = 1;
			for (DataRow row : packLpnTable.getRows()) {
				// index starts at 1, so in a 3-row table last_index is set on the third pass.
				if (index == packLpnTable.size()) {
					params.setString("last_index", "y");
				}
				index++;
				params.setString("lpn_id", row.getString("lpn_id"));
				params.setString("lpn", params.getString("scan_lpn"));
				this.checkStepScanLpnCommon(params);
				this.saveByLpnForSeqLpn(params);
				// Adds up the quantity each child moved; the sum is published as
				// total_final_lpn_qty.
				totalFinalLpnQty = NumberUtils.add(totalFinalLpnQty, params.getNumeric("final_lpn_qty"));
			}
			final boolean isOrgEq = "y".equals(params.getString("is_org_code_eq"));
			// upLpnRegAndTree runs only across organisations and when pack_lpn_out_flag is y.
			if (!isOrgEq && "y".equals(this.getStringOrDefaultBlank(params, "pack_lpn_out_flag"))) {
				super.upLpnRegAndTree(params);
			}
			final String packInfo = this.wmsAllotCommonService.getPackChlistStr(packLpnTable.getRows());
			params.setObject("pack_data_info", packInfo);
			// The table is dropped from params once the child summary has been built.
			params.remove("bs_lpn_stock_table");
			params.setNumeric("total_final_lpn_qty", totalFinalLpnQty);
		}
	}

	/**
	 * 选择并输入实际调拨数量后的检查
	 *
	 * @param params
	 */
	@Override
	public void checkStepScanSelectOutQty(DataRow params) {
		final BigDecimal selectOutQty = params.getNumeric("select_out_qty");
		// allot_qty holds the selected quantity so the error message can name it. Zero or negative
		// quantities are rejected.
		params.setObject("allot_qty", selectOutQty);
		// 校验非法参数
		if (NumberUtils.lessEqual(selectOutQty, BigDecimal.ZERO)) {
			throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.greater.zero",
					this.checkHelper.getColumnNameAndValue(params, "allot_qty")));
		}
		params.setObject("allot_qty", selectOutQty);
		// 校验容器数量
		DataRow lpnStockParams = DataRowImpl.create();
		lpnStockParams.setString("lpn_id", params.getString("select_lpn_id"));
		// The selected quantity may not exceed the chosen row's lpn_qty. For example, 5 from a row
		// of 3 is rejected, while 3 from 3 passes.
		DataRow lpnStockRow = this.checkHelper.checkData("bs_lpn_stock", lpnStockParams, 1L);
		params.setObject("stock_mtrl_code", lpnStockRow.getObject("mtrl_code"));
		BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");
		if (NumberUtils.greater(selectOutQty, lpnQty)) {
			throw new BusinessException(
					this.messageHelper.getAsFormat("wms.msg.0537", new Object[] { selectOutQty, lpnQty }));
		}
		// mg_type must already be set, for example by checkStepSelectMtrlTable. Type 1 hands off
		// to the follow-up check; other types are marked ready to save.
		if (1 == params.getInt("mg_type")) {
			// 按管理类型的后置处理
			this.checkStepScanSelectOutQtyAfter(params, lpnStockRow);
		} else {
			params.setString("is_save", "y");
		}
	}


	/**
	 * 根据所选物料设置管理类型
	 *
	 * @param params
	 */
	@Override
	public void checkStepSelectMtrlTable(DataRow params) {

		// mg_type comes from the material of the first row in bs_lpn_stock_table, so that table
		// must be non-empty.
		DataTable dataTable = params.getObject("bs_lpn_stock_table", DataTable.class);
		DataRow bsLpnDt = dataTable.get(0);
		DataRow mtrlParms = DataRowImpl.create();
		mtrlParms.setString("org_code", params.getString("org_code"));
		mtrlParms.setString("mtrl_code",bsLpnDt.getString("mtrl_code"));
		DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", mtrlParms, 1L);
		params.setInt("mg_type",bsMtrlRow.getInt("mg_type"));
	}
}
