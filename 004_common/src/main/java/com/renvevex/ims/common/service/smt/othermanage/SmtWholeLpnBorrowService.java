/*
 * Moves a whole reel (an lpn) that was issued to one work order onto a target work order's device,
 * sub part and position, or back onto its own order at a new position. The public methods follow
 * the order a client is expected to call them. First come picker lookups and
 * scanLpnToFindPosCodeT. Then scanLpnToValidate, inputQtyToVaidate, validateBsMnSnTreeHasLpn and
 * scanSnToValidate, which pass state to one another through the same params row
 * (lpn_whole_tree_table with has_scan flags, and sn_table_for_vo). checkBeforeSave replays those
 * checks, and save writes the result in one transaction. save either calls the WMS back and issue
 * services or writes bs_mn_lpn, bs_queue, bs_mtrl_tran and log rows itself, then refreshes work
 * order material status.
 */
package com.renvevex.ims.common.service.smt.othermanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mes.borrowmanage.MesBorrowCommonService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackLpnCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsSmtMpSaveService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.Attribute;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 整盘借料
 */
public class SmtWholeLpnBorrowService extends BaseService {

	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private BsService bsService;
	@Autowired
	private BsRcService bsRcService;
	@Autowired
	private BsLpnStockService bsLpnStockService;
	@Autowired
	private WmsMsdManageService wmsMsdManageService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private WmsBackCommonService wmsBackCommonService;
	@Autowired
	private WmsSmtMpSaveService wmsSmtMpSaveService;
	/**
	 * Holds the lpn-based return service; save uses it for the checkByThird and saveByThird pair
	 * when moving across work orders with WMS enabled.
	 */
	@Autowired
	private WmsBackLpnCommonService wmsBackMtrlByLpnService;
	@Autowired
	private SmtInternalService smtInternalService;
	@Autowired
	private SmtRelieveCommonService smtRelieveCommonService;
	@Autowired
	private SmtEquipCommonService smtEquipCommonService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	@Autowired
	private MesBorrowCommonService mesBorrowCommonService;
	@Autowired
	private MesUpperFeedCommonService mesUpperFeedCommonService;

	/**
	 * 根据借入目标2_部件位置,查询借入目标21_料站|部件位置组合下的所有物料
	 *
	 * @param params{}
	 * @return one row: {org_code, pl_code_t, mo_code_t, dev_code_t,
	 *         sub_code_t, pos_code_t, prod_code, all_mtrl_str}
	 */
	public DataRow getInfoAfterSelectPosCodeT(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[] { "org_code", "pl_code_t", "mo_code_t", "dev_code_t",
				"sub_code_t", "pos_code_t" }, 5L);

		// 取参数
		String orgCode = params.getString("org_code");
		// The value is not kept, but pl_code_t still has to pass the parameter check and reaches
		// the result through r.addAll(params).
		params.getString("pl_code_t");
		String moCodeT = params.getString("mo_code_t");
		String devCodeT = params.getString("dev_code_t");
		String subCodeT = params.getString("sub_code_t");
		String posCodeT = params.getString("pos_code_t");

		// One parameter row serves both lookups; it is cleared before the second query so org_code
		// and mo_code are set again without stale keys.
		DataRow p = DataRowImpl.create();
		// 取bs_mo并检查
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCodeT);
		// Only prod_code is taken from this work order row, for the result.
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);

		// 取该部件位置下,工单物料位置绑定所有物料
		String sql = "select mtrl_code  \n" + " from bs_mo_mtrlloc \n" + " where org_code=:org_code \n"
				+ " and mo_code =:mo_code \n" + " and dev_code =:dev_code \n" + " and sub_code =:sub_code \n"
				+ " and pos_code =:pos_code \n" + " group by mtrl_code ";
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCodeT);
		p.setString("dev_code", devCodeT);
		p.setString("sub_code", subCodeT);
		p.setString("pos_code", posCodeT);

		// The group by returns each material once, so two bindings of material A and one of B at
		// the position give rows A and B, joined below as "A,B".
		DataTable tmpTable = masterDaoHelper.select(sql, p);
		// Stays null when the position has no bindings, so all_mtrl_str is null rather than an
		// empty string.
		String allMtrlStr = null;
		if (tmpTable.isNotEmpty()) {
			// 用逗号将他们连接起来
			allMtrlStr = tmpTable.getRows().stream().map(x -> x.getString("mtrl_code")).collect(Collectors.joining(","));
		}
		// Starts from a copy of every input key, so the caller gets its own target fields back
		// plus prod_code and all_mtrl_str.
		DataRow r = DataRowImpl.create();
		r.addAll(params);
		r.setString("prod_code", bsMoRow.getString("prod_code"));
		r.setString("all_mtrl_str", allMtrlStr);

		return r;
	}

	/**
	 * 根据借入目标,获取该工单下的所有的借入目标2_部件线
	 *
	 * @param params{}
	 * @return DataTable 列包括: sub_code
	 */
	public DataTable getSubCodeInDevBorrow(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code_t", "dev_code_t" }, 5L);

		// Returns distinct, sorted sub codes; the *_t input keys are mapped onto the plain column
		// names below.
		String sql = "select sub_code from bs_mo_mtrlloc \n" + "  where org_code=:org_code \n"
				+ "   and mo_code=:mo_code \n" + "  and dev_code=:dev_code \n" + "  group by sub_code order by sub_code ";

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", params.getObject("org_code"));
		p.setObject("mo_code", params.getObject("mo_code_t"));
		p.setObject("dev_code", params.getObject("dev_code_t"));

		return masterDaoHelper.select(sql, p);
	}

	/**
	 * 根据借入目标1,获取该工单下的所有的借入目标2_部件位置
	 *
	 * @param params{}
	 * @return DataTable 列包括: pos_code
	 */
	public DataTable getPosCodeInSubCodeBorrow(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code_t", "dev_code_t", "sub_code_t" }, 5L);

		// Same pattern one level down: distinct, sorted position codes for the chosen device and
		// sub part.
		String sql = "select pos_code from bs_mo_mtrlloc \n" + "  where org_code=:org_code \n"
				+ "   and mo_code=:mo_code \n" + "  and dev_code=:dev_code \n" + "  and sub_code=:sub_code \n"
				+ " group by pos_code order by pos_code ";

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", params.getObject("org_code"));
		p.setObject("mo_code", params.getObject("mo_code_t"));
		p.setObject("dev_code", params.getObject("dev_code_t"));
		p.setObject("sub_code", params.getObject("sub_code_t"));

		return masterDaoHelper.select(sql, p);
	}

	/**
	 * 扫描Lpn,并寻找借入目标2_部件位置
	 *
	 * @param params 参数行
	 *        columns: lpn_qrcode, org_code, pl_code_t, mo_code_t
	 * @return oneRow: org_code, pl_code_t, mo_code_t, dev_code_t, sub_code_t,
	 *         pos_code_t
	 */
	public DataRow scanLpnToFindPosCodeT(DataRow params) {

		// 参数检查
		checkHelper.checkDataRow(params, new String[] { "lpn_qrcode", "org_code", "pl_code_t", "mo_code_t" }, 3L);

		// Only lpn_qrcode, org_code, pl_code_t and mo_code_t are needed; the device, sub and
		// position come out of this method.
		String orgCode = params.getString("org_code");
		String lpnQrcode = params.getString("lpn_qrcode");
		String plCodeT = params.getString("pl_code_t");
		String moCodeT = params.getString("mo_code_t");

		// 从码获取lpn
		String lpn = getLpn(orgCode, lpnQrcode);

		// Reused for each check and cleared between them, so keys from one lookup never reach the
		// next.
		DataRow p = DataRowImpl.create();

		// 检查借入目标1_生产线
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCodeT);
		// The current user must hold power on the target production line before anything about the
		// reel is read.
		p.setObject("user_code", requestHelper.getUser().getUserCode());
		bsService.bsCheckUserPlPower(p);
		p.clear();

		// 检查借入目标0_工单
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCodeT);
		p.setObject("pl_code", plCodeT);
		// The target work order must exist on the given production line.
		checkHelper.checkData("bs_mo", p, 2251799831541773L);

		// 检查条码是否为顺序条码
		bsLpnCommonService.checkSeqLpn(lpn, orgCode);

		// 查询lpn库存
		DataRow bsLpnStockRow = getAndCheckBsLpnStock(orgCode, lpn, 1025L);
		// 检查条码类型和状态
		checkHelper.checkStat(bsLpnStockRow, "lpn", "lpn_type", 1);
		// The stock row must pass both a type check on lpn_type and a location check on loc_stat
		// before its material is used.
		checkHelper.checkStat(bsLpnStockRow, "lpn", "loc_stat", 2);

		String lpnMtrlCode = bsLpnStockRow.getString("mtrl_code");

		// Fetched with check type 0 and tested for null here, so a missing material record becomes
		// message smt.msg.0800 naming the lpn, material and order.
		DataRow bsMtrlRow = getBsMtrl(orgCode, lpnMtrlCode, 0L);
		if (null == bsMtrlRow) {
			String msg = messageHelper.getAsFormat("smt.msg.0800", new Object[] { lpn, lpnMtrlCode, moCodeT });
			throw new BusinessException(msg);
		}

		// 该工单该物料的借入目标1_料站|部件位置组合
		DataTable dsLocTable = getMoMtrllocAsDsLoc(orgCode, moCodeT, lpnMtrlCode);
		if (dsLocTable.isEmpty()) {
			// lpn={0},物料={1}，在借入目标0_工单={2}的物料位置绑定单中不存在
			String msg = messageHelper.getAsFormat("smt.msg.0207", new Object[] { lpn, lpnMtrlCode, moCodeT });
			throw new BusinessException(msg);
		}

		// 查出借入目标0_工单下所有的物料扣减信息
		DataTable moTargetLpnBsMnOptsTable = getBsMnOpts(orgCode, moCodeT, null);
		// Stays null until some binding row is accepted; a null after the loop means no binding
		// matched.
		DataRow dsLocRow = null;

		// 根据物料档案中是否"使用sku",对有无接料sku进行检查
		if (StringUtils.equals(bsMtrlRow.getString("is_use_sku"), "y")) {
			// A missing or blank SKU is normalised to "", so the StringUtils comparisons below
			// treat both the same way.
			String lpnSkuCode = bsLpnStockRow.existsAndNotEmpty("sku_code") ? bsLpnStockRow.getString("sku_code") : "";
			for (DataRow x : dsLocTable.getRows()) {
				// 判断该物料是否启用SKU
				p.clear();
				p.setObject("org_code", orgCode);
				p.setObject("mo_code", moCodeT);
				p.setObject("mtrl_code", lpnMtrlCode);// 所检查的加料物料
				p.setObject("main_code", x.getObject("main_code"));// 与主代替码主搭配检查
				// The tag is asked per binding row because it depends on that row's main_code as
				// well as the material.
				DataRow tmpGetCrtSkuTagResult = mesUpperFeedCommonService.mesGetCrtSkuTag(p);
				int tmpSkuTag = tmpGetCrtSkuTagResult.getInt("tag");

				// When the tag is not 1, SKU matching is not enforced for this binding and the row
				// is taken. The continue skips the break check below, so later rows are still
				// examined and may replace this choice.
				if (tmpSkuTag != 1) {
					dsLocRow = x;
					continue;
				}

				// 根据批次码检查是否存在该物料和sku的分录
				String dsLocSkuCode = x.existsAndNotEmpty("sku_code") ? x.getString("sku_code") : "";

				// A binding without a SKU only fits a reel that also has no SKU; otherwise this
				// row is passed over.
				if (StringUtils.isEmpty(dsLocSkuCode)) {
					// 借入目标1_料站门组合sku为空时,也要判断批次码sku是否也为空
					if (StringUtils.isEmpty(lpnSkuCode)) {
						dsLocRow = x;
					}
				} else {
					String dsLocMtrlCode = x.getString("mtrl_code");
					// Matches a deduction row for the binding's material and SKU that still has a
					// positive tn_qty.
					Predicate<DataRow> tmpPredicate = y -> {
						String mnMtrlCode = y.getString("mtrl_code");
						String mnSku = y.existsAndNotEmpty("sku_code") ? y.getString("sku_code") : "";
						BigDecimal tnQty = y.getNumeric("tn_qty");
						return StringUtils.equals(mnMtrlCode, dsLocMtrlCode) && StringUtils.equals(mnSku, dsLocSkuCode)
								&& NumberUtils.greater(tnQty, BigDecimal.ZERO);
					};

					// 根据批次码检查出集合内是否存在与dsLocSkuCode相同的分录
					List<DataRow> tmpList = isExistsBsMnOpt(moTargetLpnBsMnOptsTable, tmpPredicate);
					// With no such deduction row the binding is passed over; with one, it is taken
					// only when the different-SKU lookup from reel SKU to binding SKU returns no
					// rows.
					if (!tmpList.isEmpty()) {
						// 根据物料和sku找到上价值以下的可用的相似sku
						DataTable tmpTable = invokeBsGetDiffSkuValue(orgCode, lpnMtrlCode, dsLocSkuCode, lpnSkuCode);
						if (tmpTable.isEmpty()) {
							dsLocRow = x;
						}
					}
				}

				// Stops at the first binding accepted in this way.
				if (null != dsLocRow) {
					break;
				}
			}

			// Every binding was rejected, so message smt.msg.0208 names the lpn and the order.
			if (null == dsLocRow) {
				// lpn={0},工单={1}的物料中用料sku和lpn无匹配.
				String msg = messageHelper.getAsFormat("smt.msg.0208", new Object[] { lpn, moCodeT });
				throw new BusinessException(msg);
			}
		} else {// 如果不启用SKU
			// Without SKU use, the first binding by fbl_cmp order is used; the table is known not
			// to be empty here.
			dsLocRow = dsLocTable.get(0);
		}

		DataRow r = DataRowImpl.create();
		r.setString("org_code", orgCode);
		r.setString("pl_code_t", plCodeT);
		r.setString("mo_code_t", moCodeT);
		// Missing location columns are returned as "" so the client always gets all three keys.
		r.setString("dev_code_t", dsLocRow.existsAndNotEmpty("dev_code") ? dsLocRow.getString("dev_code") : "");
		r.setString("sub_code_t", dsLocRow.existsAndNotEmpty("sub_code") ? dsLocRow.getString("sub_code") : "");
		r.setString("pos_code_t", dsLocRow.existsAndNotEmpty("pos_code") ? dsLocRow.getString("pos_code") : "");
		return r;
	}

	/**
	 * 扫描料盘条码验证
	 *
	 * @param params allParamsRow
	 *        {allParams{org_code, pl_code_t, mo_code_t, dev_code_t, sub_code_t,
	 *        pos_code_t, lpn_qrcode}}
	 * @return 参数行
	 */
	public DataRow scanLpnToValidate(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[] { "org_code", "pl_code_t", "mo_code_t", "dev_code_t", "sub_code_t",
				"pos_code_t", "lpn_qrcode" }, 3L);

		// 取参数
		String orgCode = params.getString("org_code");
		String plCodeT = params.getString("pl_code_t");
		String moCodeT = params.getString("mo_code_t");
		String devCodeT = params.getString("dev_code_t");
		String subCodeT = params.getString("sub_code_t");
		String posCodeT = params.getString("pos_code_t");
		String lpnQrcode = params.getString("lpn_qrcode");

		String lpn = getLpn(orgCode, lpnQrcode);

		// bsLpnStockRow and lastBsMnLpnRow are filled differently for package and non-package
		// barcodes, and the later checks read whichever pair results.
		DataRow p = DataRowImpl.create();
		DataRow bsLpnStockRow = null;
		DataRow lastBsMnLpnRow = null;

		// For a package barcode, the single reel inside the package is found through the barcode
		// tree, and its stock row is read by that reel's lpn_id. So every later check applies to
		// the inner reel, not to the package.
		boolean lpnTypePack = smtInternalService.isLpnTypePack(orgCode, lpn);
		if (lpnTypePack)// 条码类型:包装盘
		{
			// 查询树下最后一层物料元数据:有且仅允许有一个子层,并且是料盘
			lastBsMnLpnRow = getBsMnLpnRowWhenLpnIsPack(orgCode, lpn);

			// 取bs_lpn_stock
			p.clear();
			p.setObject("lpn_id", lastBsMnLpnRow.getObject("lpn_id"));
			bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 5L);
		} else {
			// 查询lpn库存
			p.setString("org_code", orgCode);
			p.setString("lpn", lpn);
			// For other barcodes the stock row is read by lpn and passed through the stock
			// attribute check with this check type.
			bsLpnStockRow = getAndCheckBsLpnStock(orgCode, lpn, 1073775617L);
		}

		// 检查借入目标0_工单
		DataRow moTargetRow = getAndCheckBsMo(orgCode, moCodeT, plCodeT);

		// 取工单扩展信息
		DataRow bsMoSmtRow = getBsMoSmt(orgCode, moCodeT);
		// 工单转移锁定时发料与退料失效
		isMoTargetTranfLock(moTargetRow);

		// Non-package path: if no stock row came back, the sequential-barcode stock lookup is
		// tried, then the reel's top metadata row is taken from its lpn_id.
		if (!lpnTypePack)// 条码类型:非包装盘
		{
			// 查询lpn库存(有可能条码类型是非包装盘)
			if (null == bsLpnStockRow) {
				// 查询lpn库存
				bsLpnStockRow = smtInternalService.getSeqLpnBsLpnStock(orgCode, lpn, 5L);
			}

			// 查询lpn元数据
			lastBsMnLpnRow = invokeBsGetLpnLastMnInfo(orgCode, bsLpnStockRow.getString("lpn_id"));
		}

		// Without a metadata row there is no source work order to borrow from, so the scan stops
		// with mes.msg.0411.
		if (null == lastBsMnLpnRow) {
			// LPN={0}', 没有提供工单信息
			String msg = messageHelper.getAsFormat("mes.msg.0411", new Object[] { lpn });
			throw new BusinessException(msg);
		}

		String lpnId = lastBsMnLpnRow.getString("lpn_id");
		// lpn元数据:物料来源
		int mnSrcType = lastBsMnLpnRow.getInt("mn_src_type");
		// Only metadata whose source type is 2 may be borrowed; any other source is rejected with
		// the row's mn_code in the message.
		if (mnSrcType != 2) // 物料来源=2
		{
			// LPN={0}, 物料来源不是物料，而是{1}
			String msg = messageHelper.getAsFormat("smt.msg.0212", new Object[] { lpn, lastBsMnLpnRow.getString("mn_code") });
			throw new BusinessException(msg);
		}

		// The reel's material state must not be 3, 5 or 2.
		checkHelper.checkStatNot(lastBsMnLpnRow, "lpn", "lpn_mp_stat", new int[] { 3, 5, 2 });

		// lpn物料元数据:原料号info
		String mnLpnMoCode = lastBsMnLpnRow.getString("mn_code");
		String lpnDevCode = lastBsMnLpnRow.getString("dev_code");
		String lpnSubCode = lastBsMnLpnRow.getString("sub_code");
		String lpnPosCode = lastBsMnLpnRow.getString("pos_code");

		// 原料号0_工单 + 原料号1_料站 + 原料号2_部件 + 原料号3_部件位置
		StringBuilder sb1 = new StringBuilder();
		// The source order, device, sub part and position are joined into one string and compared
		// with the target built the same way, which rejects a borrow onto the place the reel
		// already occupies.
		sb1.append(mnLpnMoCode).append(lpnDevCode).append(lpnSubCode).append(lpnPosCode);

		// 借入目标0_工单 + 借入目标1_料站 + 借入目标2_部件 + 借入目标3_部件位置
		StringBuffer sb2 = new StringBuffer();
		sb2.append(moCodeT).append(devCodeT).append(subCodeT).append(posCodeT);

		if (StringUtils.equals(sb1.toString(), sb2.toString())) // 原料号(0_1_2_3) ==
																// 借入目标(0_1_2_3)
		{
			// lpn={0}原工单/料站门/部件/部件位置='借入目标0_工单/借入目标1_料站门/借入目标2_部件/借入目标3_部件位置'
			String msg = messageHelper.getAsFormat("smt.msg.0214", new Object[] { lpn });
			throw new BusinessException(msg);
		}

		// Target binding lookup throws smt.msg.0215 when the target position has no binding for
		// the reel's material.
		String lpnMtrlCode = lastBsMnLpnRow.getString("mtrl_code");
		// 检查借入目标3_部件位置是否存在于bom单
		DataRow posCodeTargetMtrllocRow = getBsMoMtrllocWithPosCodeT(orgCode, lpn, moCodeT, devCodeT, subCodeT, posCodeT,
				lpnMtrlCode);

		// 查出借入目标0_工单 + lpn物料的料盘对应的物料元数据
		DataTable moTargetLpnMtrlCodeBsMnOptsTable = getBsMnOpts(orgCode, moCodeT, lpnMtrlCode);
		// 获取物料档案
		DataRow lpnBsMtrlRow = getBsMtrl(orgCode, lpnMtrlCode, 5L);

		// 根据单面板料+目标工单是单面板,那么物料必须为铺面模式料
		int moTargetBomSide = bsMoSmtRow.getInt("bom_side");
		int mtrlSpcl = lpnBsMtrlRow.getInt("mtrl_spcl");

		// 防呆检查：不允许单面板料借料到另一个单面板上
		String lpnMoCode = lastBsMnLpnRow.getString("mn_code");
		// Guard for material type 4 moving to a different order whose bom_side is not 0. A pcb_tag
		// of 0 means the order has no side defined; a tag of 2 means the side is not allowed.
		if (mtrlSpcl == 4 && moTargetBomSide != 0 && !StringUtils.equals(moCodeT, lpnMoCode)) {
			int pcbTag = invokeBsGetPcbCanUseTag(orgCode, moCodeT, moTargetBomSide);
			if (pcbTag == 0) {
				// {0}未定义板面!
				String msg = messageHelper.getAsFormat("smt.msg.0216", new Object[] { moCodeT });
				throw new BusinessException(msg);
			}

			// The message names the opposite label: bom_side 1 shows the bom_side.2 text, any
			// other value shows bom_side.1.
			if (pcbTag == 2) // 不允许使用双面板才有的板面
			{
				String bomSideName = "";
				if (moTargetBomSide == 1) {
					bomSideName = messageHelper.get("bom_side.2");
				} else {
					bomSideName = messageHelper.get("bom_side.1");
				}
				// 工单不允许使用{0}
				String msg = messageHelper.getAsFormat("smt.msg.0217", new Object[] { bomSideName });
				throw new BusinessException(msg);
			}
		}

		int moType = moTargetRow.getInt("mo_type");
		// Order types 1 and 2 skip the restriction-code, moisture and extra stock checks below;
		// all other types must pass them.
		if (moType != 1 && moType != 2) // 工单类型不是1和2
		{
			String moTargetCustCode = moTargetRow.existsAndNotEmpty("cust_code") ? moTargetRow.getString("cust_code") : "";
			String moTargetProdCode = moTargetRow.getString("prod_code");
			String moTargetWpCode = posCodeTargetMtrllocRow.getString("wp_code");

			// 检查借入目标0_工单 不需要受控
			String rcCode = invokeBsGetLpnPartRcCode(orgCode, moTargetRow, bsLpnStockRow);
			// Any restriction code returned for this reel and target order blocks the borrow with
			// smt.msg.0218.
			if (StringUtils.isNotEmpty(rcCode)) {
				String msg = messageHelper.getAsFormat("smt.msg.0218", new Object[] { lpn, rcCode });
				throw new BusinessException(msg);
			}

			// 检查防潮超期
			invokeWmsCheckLpnIsMsdOverDue(orgCode, lastBsMnLpnRow.getString("lpn_id"));
			// 检查料盘
			p.clear();
			p.setString("lpn", lastBsMnLpnRow.getString("lpn"));
			p.setString("lpn_id", lastBsMnLpnRow.getString("lpn_id"));
			// Checks the stock row again by the metadata row's lpn and lpn_id, with this check
			// type.
			checkHelper.checkData("bs_lpn_stock", p, 274877906944L);
		}

		// May be null or empty; both count as "no SKU" in the isNotEmpty tests below.
		String lpnSkuCode = bsLpnStockRow.getString("sku_code");
		// 检验是否启用sku
		if (StringUtils.equals(lpnBsMtrlRow.getString("is_use_sku"), "y")) {
			// 查看是否要求料站门必须要有sku
			p.clear();
			p.setObject("org_code", orgCode);
			p.setObject("mo_code", moCodeT);
			p.setObject("mtrl_code", lpnBsMtrlRow.getString("mtrl_code"));// 所检查的加料物料
			p.setObject("main_code", posCodeTargetMtrllocRow.getString("main_code"));// 所检查的加料主代替码
			DataRow tmpSkuTagResult = mesUpperFeedCommonService.mesGetCrtSkuTag(p);
			int skuTag = tmpSkuTagResult.getInt("tag");

			// SKU rules below apply only when the target binding's main code reports tag 1;
			// otherwise only the LED check remains.
			if (1 == skuTag) {
				if (StringUtils.isNotEmpty(lpnSkuCode)) {
					// 根据lpnSkuCode和借入目标3_部件位置查找对应的料站门sku
					String posSkuCode = posCodeTargetMtrllocRow.getString("sku_code");

					// A reel with a SKU cannot go to a position whose binding has no SKU.
					if (!StringUtils.isNotEmpty(posSkuCode))// 料门Sku为空+批次Sku不为空，找不到匹配的借入目标3_部件位置
					{
						// lpn={0}的sku={1}在{2}上的{3}未找到对应料门的sku!
						String msg = messageHelper.getAsFormat("smt.msg.0219", new Object[] { lpn, lpnSkuCode, devCodeT, posCodeT });
						throw new BusinessException(msg);
					}

					// Same SKU on reel and position: the target order must still have a deduction
					// row for that SKU with positive sku_mn_qty, or smt.msg.0220 is raised.
					if (StringUtils.equals(lpnSkuCode, posSkuCode)) // 批次Sku==料门Sku
					{
						// 找到工单借入目标0_工单中lpn的物料的sku分录
						Predicate<DataRow> tmpPredicate = x -> {
							return x.getString("sku_code").equals(lpnSkuCode)
									&& NumberUtils.greater(x.getNumeric("sku_mn_qty"), BigDecimal.ZERO);
						};
						List<DataRow> tmpList = isExistsBsMnOpt(moTargetLpnMtrlCodeBsMnOptsTable, tmpPredicate);
						if (tmpList.isEmpty()) {
							// 该工单未找到相同Sku:{0}
							String msg = messageHelper.getAsFormat("smt.msg.0220", new Object[] { lpnSkuCode });
							throw new BusinessException(msg);
						}
					} else // 根据物料和sku找到上价值以下的sku
					{
						// Different SKUs: any row from the different-SKU lookup rejects the reel;
						// an empty result lets it through to the LED checks.
						DataTable dataTable = invokeBsGetDiffSkuValue(orgCode, lpnMtrlCode, posSkuCode, lpnSkuCode);
						if (dataTable.isNotEmpty()) {
							// lpn={0}的sku={1}不匹配{2}上的{3}的sku!
							String msg = messageHelper.getAsFormat("smt.msg.0219", new Object[] { lpn, lpnSkuCode, devCodeT, posCodeT });
							throw new BusinessException(msg);
						}

						// 判断是否为光源类别物料
						if (isLed(lpnBsMtrlRow)) {
							// 根据lpnMtrlCode与posSkuCode判断sku是否属于BIN组SKU
							boolean hasLedBinType = isLedHasLedBinSkuType(orgCode, lpnMtrlCode, posSkuCode);
							if (!hasLedBinType) {
								// {0}{1}物料{2}未定义光源用的BIN需要的SKU！
								String msg = messageHelper.getAsFormat("smt.msg.0222", new Object[] { devCodeT, posCodeT, lpnMtrlCode });
								throw new BusinessException(msg);
							}

							// 防呆判断
							int bsp024Val = getBsp024(orgCode);
							// Only when organisation parameter bsp024 is 1 must the target order's
							// deduction rows include one with the reel's supplier; the predicate
							// also requires a non-empty device code on the reel's metadata.
							if (bsp024Val == 1) {
								String lpnSupCode = bsLpnStockRow.existsAndNotEmpty("sup_code") ? bsLpnStockRow.getString("sup_code")
										: "";

								Predicate<DataRow> tmpPredicate = x -> {
									String mnSupCode = x.existsAndNotEmpty("sup_code") ? x.getString("sup_code") : "";
									return StringUtils.isNotEmpty(lpnDevCode) && StringUtils.equals(mnSupCode, lpnSupCode);
								};

								// 找到工单借入目标0_工单中lpn的物料的sup_code分录
								List<DataRow> tmpList = isExistsBsMnOpt(moTargetLpnMtrlCodeBsMnOptsTable, tmpPredicate);

								if (tmpList.isEmpty()) {
									// {0}供应商{1}不匹配!
									String msg = messageHelper.getAsFormat("smt.msg.0223", new Object[] { lpn, lpnSupCode });
									throw new BusinessException(msg);
								}
							}
						}
					}
				} else {// 该LPN没有sku
					// LED material cannot be borrowed without a SKU when the SKU tag applies.
					if (isLed(lpnBsMtrlRow)) // 判断是否为光源类别物料
					{
						// lpn={0}为空,物料不允许!
						String msg = messageHelper.getAsFormat("smt.msg.0221", new Object[] { lpn });
						throw new BusinessException(msg);
					}
				}
			} else {
				// With the SKU tag not applying, LED material is rejected whether or not the reel
				// carries a SKU.
				if (isLed(lpnBsMtrlRow)) // 判断是否为光源类别物料
				{
					// lpn={0}为空,物料不允许!
					String msg = messageHelper.getAsFormat("smt.msg.0221", new Object[] { lpn });
					throw new BusinessException(msg);
				}
			}
		}

		// 只向前端传输需要的属性
		params.setString("org_code", orgCode);
		// Writes into the caller's own row and returns it, so later steps and checkBeforeSave read
		// these keys from params.
		params.setString("pl_code_t", plCodeT);
		params.setString("mo_code_t", moCodeT);
		params.setString("dev_code_t", devCodeT);
		params.setString("sub_code_t", subCodeT);
		params.setString("pos_code_t", posCodeT);
		// 原料号info
		params.setLong("mn_inc", lastBsMnLpnRow.getLong("mn_inc"));
		// mo_code is the reel's current source order, not the target; the target stays in
		// mo_code_t.
		params.setString("mo_code", lastBsMnLpnRow.getString("mn_code"));
		// lpn库存
		params.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
		params.setString("lpn", bsLpnStockRow.getString("lpn"));
		// bsMtrl info
		params.setString("mtrl_code", lpnBsMtrlRow.getString("mtrl_code"));
		// The whole stock row travels back to the client wrapped as Params under one key.
		params.setObject("bs_lpn_stock_row", new Params(bsLpnStockRow));

		params.setString("mtrl_name", lpnBsMtrlRow.getString("mtrl_name"));
		// lpn元数据 info
		params.setNumeric("remain_qty", lastBsMnLpnRow.getNumeric("remain_qty"));
		params.setInt("lpn_mp_stat", lastBsMnLpnRow.getInt("lpn_mp_stat"));
		// bs Mtrl info
		params.setString("mtrl_desc", lpnBsMtrlRow.getString("mtrl_desc"));
		return params;
	}

	/**
	 * 调用MES_CheckJLQty Mes校验JL物料借入数量
	 *
	 * @param params
	 * @param qdQty
	 */
	public void invokeMesCheckJLQty(DataRow params, BigDecimal qdQty) {
		// The MES check expects a-prefixed keys. mo_code here is the key scanLpnToValidate fills
		// with the reel's source order.
		DataRow p = DataRowImpl.create();
		// 参数
		p.setObject("aorg_code", params.getString("org_code"));// 公司编码
		p.setObject("amo_code", params.getString("mo_code"));// 工单
		p.setObject("amtrl_code", params.getString("mtrl_code"));// 物料编码
		p.setObject("aqd_qty", qdQty);// 数量

		mesBorrowCommonService.mesCheckJLQty(p);
	}

	/**
	 * 校验MES是否存在领料单的物料与条码数据
	 *
	 * @param params 参数行
	 *        columns: org_code, mn_inc
	 * @return 剩余数量大于0的子条码lpn列表
	 */
	public List<DataRow> checkIfMesMoLpnMixHasData(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[] { "org_code", "mn_inc" }, 5L);

		// 取参数
		String orgCode = params.getString("org_code");
		// Returns the child lpns recorded for this metadata row whose remain_qty is above 0; no
		// rows gives an empty list.
		long mnInc = params.getLong("mn_inc");

		String sql = "select b.lpn  from mes_mo_lpn_mix a \n"
				+ " inner join bs_lpn_stock b on a.org_code =b.org_code and a.sub_lpn_id =b.lpn_id \n"
				+ " where a.org_code=:org_code \n" + " and a.mn_inc =:mn_inc \n" + " and a.remain_qty >0 \n";

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mn_inc", mnInc);
		DataTable tmpTable = masterDaoHelper.select(sql, p);
		// Copies the rows into a new list so the caller can change it without touching the query
		// result.
		return new ArrayList<>(tmpTable.getRows());
	}

	/**
	 * 输入数量，并验证
	 *
	 * @param params 参数行
	 *        columns: org_code, mo_code_t, qty, mn_inc
	 */
	public void inputQtyToVaidate(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code_t", "qty", "mn_inc" }, 5L);

		// 取参数
		BigDecimal qty = params.getNumeric("qty");
		// qty is read before the parameter rows are built; it is validated only after both
		// database rows are confirmed to exist.
		String orgCode = params.getString("org_code");
		String moCodeT = params.getString("mo_code_t");
		long mnInc = params.getLong("mn_inc");

		// 检查bs_mn_lpn
		DataRow queryP = DataRowImpl.create();
		queryP.setObject("mn_inc", mnInc);
		// The metadata row supplies remain_qty, mn_code, lpn and lpn_id for the quantity rules.
		DataRow lastBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", queryP, 5L);

		// 查询bs_mo
		queryP.clear();
		queryP.setObject("org_code", orgCode);
		queryP.setObject("mo_code", moCodeT);
		DataRow bsMotRow = checkHelper.checkData("bs_mo", queryP, 5L);

		// 判断借料数量是否≤0
		if (NumberUtils.lessEqual(qty, BigDecimal.ZERO)) {
			// 借料数量：{0}≤0
			String msg = messageHelper.getAsFormat("smt.msg.0224", new Object[] { qty });
			throw new BusinessException(msg);
		}

		BigDecimal remainQty = lastBsMnLpnRow.getNumeric("remain_qty");
		String lpnMoCode = lastBsMnLpnRow.getString("mn_code");

		// 判断借料数量是否> 条码元数据剩余数量
		if (NumberUtils.greater(qty, remainQty)) {
			// 借料数量：{0}>条码剩余数量{1}！
			String msg = messageHelper.getAsFormat("smt.msg.0231", new Object[] { qty, remainQty });
			throw new BusinessException(msg);
		}

		// 跨工单借入时检查借料数量
		if (!StringUtils.equals(lpnMoCode, moCodeT)) // 跨工单借入
		{
			DataRow invokeParams = DataRowImpl.create();
			invokeParams.setObject("org_code", orgCode);
			invokeParams.setObject("phase_code", bsMotRow.getObject("phase_code"));
			invokeParams.setObject("mo_code", moCodeT);
			invokeParams.setObject("lpn_id", lastBsMnLpnRow.getObject("lpn_id"));
			invokeParams.setObject("lpn", lastBsMnLpnRow.getObject("lpn"));
			invokeParams.setObject("mn_inc", mnInc);
			invokeParams.setObject("qty", qty);

			mesTranMtrlQdCommonService.tranMtrlQdCheckQty(invokeParams);
			invokeWmsCheckRtnQty(orgCode, mnInc, qty);
		}

		// Writes the validated qty back onto params for the steps that follow.
		params.setNumeric("qty", qty);
	}

	/**
	 * 验证sn树是否有Lpn
	 *
	 * @param params 参数行
	 *        columns: org_code, qty, mn_inc
	 * @return 布尔值
	 */
	public boolean validateBsMnSnTreeHasLpn(DataRow params) {
		// True tells the client that serial numbers must be scanned; false means either there is
		// no serial tree or the whole reel is taken.
		boolean result = false;
		// 参数检查
		checkHelper.checkParams(params, new String[] { "org_code", "qty", "mn_inc" }, 5L);

		// 取参数
		String orgCode = params.getString("org_code");
		BigDecimal qty = params.getNumeric("qty");
		long mnInc = params.getLong("mn_inc");

		DataRow queryP = DataRowImpl.create();
		queryP.setObject("mn_inc", mnInc);
		DataRow lastBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", queryP, 5L);
		String lpn = lastBsMnLpnRow.getString("lpn");
		BigDecimal remainQty = lastBsMnLpnRow.getNumeric("remain_qty");

		// 取该元数据下的sn树
		DataTable bsMnSnTreeTable = getBsMnSnTreeWithSnAndMnInc(mnInc, null);

		// 子节点存在&&当前输入的数量，!= 条码剩余数量
		if (bsMnSnTreeTable.isNotEmpty() && NumberUtils.notEqual(qty, remainQty)) {
			result = true;
		}
		// 子节点存在&&当前输入的数量，==条码剩余数量
		// 直接让输入数量作为sn条码树的顶节点，前端无需弹出扫描sn页面
		if (bsMnSnTreeTable.isNotEmpty() && NumberUtils.equal(qty, remainQty)) {
			// 忽略最顶层lpn相关的children，并跳过扫描
			List<DataRowImpl> snRowList = bsMnSnTreeTable.stream().filter(x -> !x.getString("lpn").equals(lpn))
					.collect(Collectors.toList());
			snRowList.forEach(x -> {
				x.setObject("has_scan", "y");
			});
			// The table is emptied and refilled with only the marked nodes, so the reel's top row
			// is left out of lpn_whole_tree_table.
			bsMnSnTreeTable.clear();
			bsMnSnTreeTable.addRows(snRowList);
			params.setObject("lpn_whole_tree_table", bsMnSnTreeTable);
		}
		return result;
	}

	/**
	 * 扫描SN并验证有效性
	 *
	 * @param params 参数行
	 *        columns: org_code, lpn, qty, mn_inc, sn_qrcode
	 * @return 行对象
	 */
	public DataRow scanSnToValidate(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[] { "org_code", "lpn", "qty", "mn_inc", "sn_qrcode" }, 5L);

		// 取参数
		String orgCode = params.getString("org_code");
		long mnInc = params.getLong("mn_inc");
		String lpn = params.getString("lpn");
		BigDecimal qty = params.getNumeric("qty");
		// 码
		String snQrcode = params.getString("sn_qrcode");

		DataRow p = DataRowImpl.create();

		p.setString("org_code", orgCode);
		p.setString("lpn", lpn);
		p.setLong("mn_inc", mnInc);
		// 检查lpn元数据
		DataRow lastBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 1L);
		BigDecimal lpnInitQty = lastBsMnLpnRow.getNumeric("lpn_init_qty");

		// The serial barcode is resolved with the same qrcode lookup used for reel barcodes.
		String sn = getLpn(orgCode, snQrcode);

		// 检查sn是否有对应树记录
		DataTable snTable = getBsMnSnTreeWithSnAndMnInc(mnInc, sn);

		// The serial must be a node in this metadata row's tree.
		if (snTable.isEmpty()) {
			// sn：{0}在lpn={1}的数据树中找不到！
			String msg = messageHelper.getAsFormat("smt.msg.0226", new Object[] { sn, lpn });
			throw new BusinessException(msg);
		}
		DataRow snRow = snTable.get(0);

		// 参数中没有完整lpn树时从数据库取出并保存到参数中
		DataTable lpnWholeTreeTable = new DataTable();
		List<DataRow> lpnWholeTreeRowList = new ArrayList<>();

		// Scan state persists between calls only through lpn_whole_tree_table in params; the first
		// scan builds the tree downward and upward from the lpn and stores it with column
		// attributes.
		if (params.existsAndNotEmpty("lpn_whole_tree_table")) {
			lpnWholeTreeTable = params.getObject("lpn_whole_tree_table", DataTable.class);
			lpnWholeTreeRowList.addAll(lpnWholeTreeTable.getRows());
		} else {
			smtInternalService.recursiveToGetBsMnSnTreeDown(mnInc, lpn, lpnWholeTreeRowList);
			smtInternalService.recursiveToGetBsMnSnTreeUp(mnInc, lpn, lpnWholeTreeRowList);

			// 将完整树存起来
			lpnWholeTreeTable.addRows(new ArrayList<>(lpnWholeTreeRowList));
			addTableColumnAttributes(lpnWholeTreeTable);
			params.setObject("lpn_whole_tree_table", lpnWholeTreeTable);
		}

		// 取已经扫描的sn
		List<DataRow> hasScanSnRowList = new ArrayList<>();
		// 未扫描的sn
		List<DataRow> unScanSnRowList = new ArrayList<>();
		// Splits the tree by has_scan = "y"; the unscanned list feeds isLastSn below.
		lpnWholeTreeRowList.stream().forEach(x -> {
			boolean tmp = x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y");
			if (tmp) {
				hasScanSnRowList.add(x);
			} else {
				unScanSnRowList.add(x);
			}
		});

		// A serial already marked scanned cannot be scanned again.
		boolean isHasScanSn = hasScanSnRowList.stream().anyMatch(x -> StringUtils.equals(x.getString("lpn"), sn));
		if (isHasScanSn) {
			// sn：{0} 已重复扫描
			String msg = messageHelper.getAsFormat("smt.msg.0227", new Object[] { sn });
			throw new BusinessException(msg);
		}

		// Collects every node under each scanned serial, so the next check can refuse a serial
		// that is already covered by an ancestor.
		List<DataRow> hasScanSnTreeRowList = new ArrayList<>();
		hasScanSnRowList.forEach(x -> {
			smtInternalService.recursiveToGetSubTreeDown(x.getLong("mn_inc"), x.getString("lpn"), null, lpnWholeTreeRowList,
					hasScanSnTreeRowList);
		});

		// 检验当前要扫描的sn是否已在已扫描sn的子树中
		Optional<DataRow> containsSnOptional = hasScanSnTreeRowList.stream()
				.filter(x -> StringUtils.equals(x.getString("lpn"), sn)).findFirst();
		// The message names the scanned ancestor's child link (ext_lpn) and the serial just
		// scanned.
		if (containsSnOptional.isPresent()) {
			DataRow tmpRow = containsSnOptional.get();
			// sn: {0} 是 sn: {1}的子节点
			String msg = messageHelper.getAsFormat("smt.msg.0228", new Object[] { tmpRow.getString("ext_lpn"), sn });
			throw new BusinessException(msg);
		}

		// 检查当前sn的子树节点是否已被扫描
		List<DataRow> currentSnTreeRowList = new ArrayList<>();
		// Rejects the scan when a node under the current serial was scanned earlier, so a parent
		// and its descendant are never both marked scanned.
		smtInternalService.recursiveToGetSubTreeDown(mnInc, sn, null, lpnWholeTreeRowList, currentSnTreeRowList);
		currentSnTreeRowList.forEach(x -> {
			long tmpCurrentMnInc = x.getLong("mn_inc");
			String currentSn = x.getString("lpn");
			Optional<DataRow> findFirstOptional = hasScanSnRowList.stream()
					.filter(scanSnRow -> x.getLong("mn_inc") == tmpCurrentMnInc
							&& StringUtils.equals(scanSnRow.getString("lpn"), currentSn))
					.findFirst();
			if (findFirstOptional.isPresent()) {
				DataRow tmpRow1 = findFirstOptional.get();
				String msg = messageHelper.getAsFormat("smt.msg.0228", new Object[] { sn, tmpRow1.getString("lpn") });
				throw new BusinessException(msg);
			}
		});

		// 是否为最子节点或者top节点
		boolean isLastOneOrIsTop = false;

		// True when this serial completes its branch up to the reel; see isLastSn.
		isLastOneOrIsTop = isLastSn(lpn, snRow, unScanSnRowList);

		// Completing the branch requires qty of at least the reel's initial quantity: qty 80
		// against lpn_init_qty 100 fails with smt.msg.0229.
		if (isLastOneOrIsTop && ((NumberUtils.less(qty, lpnInitQty)))) {
			// 传入的qty:{0}与条码初始数量:{1}不一致
			String msg = messageHelper.getAsFormat("smt.msg.0229", new Object[] { qty, lpnInitQty });
			throw new BusinessException(msg);
		}

		// 将扫描的sn转成已扫描
		lpnWholeTreeRowList.stream().filter(x -> {
			return StringUtils.equals(x.getString("lpn"), sn);
		}).forEach(x -> {
			x.setObject("has_scan", "y");
		});

		lpnWholeTreeTable.clear();
		lpnWholeTreeTable.addRows(new ArrayList<>(lpnWholeTreeRowList));
		addTableColumnAttributes(lpnWholeTreeTable);
		params.setObject("lpn_whole_tree_table", lpnWholeTreeTable);

		// 记录已扫描的sn，并按顺序保存至table中
		DataTable snTableForVo = null;
		// sn_table_for_vo keeps scanned serials in scan order across calls, created on the first
		// scan.
		if (params.existsAndNotEmpty("sn_table_for_vo")) {
			// 如果参数里存在则直接获取
			snTableForVo = params.getObject("sn_table_for_vo", DataTable.class);
		} else {
			// 如果不存在，则直接新建
			snTableForVo = new DataTable();
		}
		DataRow tmpCurrentSnRow = DataRowImpl.create();
		tmpCurrentSnRow.setObject("lpn", sn);
		snTableForVo.add((DataRowImpl) tmpCurrentSnRow);
		params.setObject("sn_table_for_vo", snTableForVo);
		return params;
	}

	/**
	 * 判断该sn是否为一个树的子节点或者父节点
	 *
	 * @param lpn 父lpn
	 * @param snRow 扫描的sn
	 * @param unScanSnRowList 未扫描的sn列表
	 * @return 布尔值
	 */
	private boolean isLastSn(String lpn, DataRow snRow, List<DataRow> unScanSnRowList) {
		// Walks upward from the scanned node through unscanned rows. For tree L→A→{a1,a2}:
		// scanning a1 while a2 is unscanned gives false. Scanning a2 after a1 finds no unscanned
		// siblings and recurses to A; A has no unscanned siblings and its parent is L, so the
		// result is true.
		boolean result = false;
		String currentSn = snRow.getString("lpn");
		String currentSnExtLpn = snRow.getString("ext_lpn");

		// Siblings share the same ext_lpn; the scanned node itself is excluded even though it is
		// still in the unscanned list.
		List<DataRow> brotherRowList = unScanSnRowList.stream()
				.filter(x -> StringUtils.equals(x.getString("ext_lpn"), currentSnExtLpn)
						&& !StringUtils.equals(x.getString("lpn"), currentSn))
				.collect(Collectors.toList());

		// 当前扫描的sn还有未扫描的兄弟节点
		if (brotherRowList.size() > 0) {
			result = false;
		}
		// 当前扫描的sn的ext_lpn是lpn且没有未扫描的兄弟节点
		else if (StringUtils.equals(currentSnExtLpn, lpn) && brotherRowList.size() <= 0) {
			result = true;
		}
		// 当前扫描的sn没有兄弟
		else {
			// Otherwise look for the parent among unscanned rows of the same mn_inc; a parent that
			// is scanned or absent ends the walk with true.
			Optional<DataRow> findFirstOptional = unScanSnRowList.stream().filter(x -> {
				return x.getLong("mn_inc") == snRow.getLong("mn_inc") && StringUtils.equals(x.getString("lpn"), currentSnExtLpn);
			}).findFirst();
			if (findFirstOptional.isPresent()) {
				DataRow tmp = findFirstOptional.get();
				// 递归判断父节点
				result = isLastSn(lpn, tmp, unScanSnRowList);
			} else {
				result = true;
			}
		}
		return result;
	}

	// 根据第一行给DataTable设置列属性
	private void addTableColumnAttributes(DataTable table) {
		// Column attributes come only from the first row's keys; an empty table is left unchanged,
		// and keys that appear only in later rows get no attribute.
		if (table.isNotEmpty()) {
			DataRow tmpRow = table.get(0);
			Params tmpP = new Params(tmpRow);
			for (String key : tmpP.keySet()) {
				Attribute attribute = tmpP.getAttribute(key);
				table.setColumnAttribute(new ColumnAttribute(attribute.getName(), attribute.getType()));
			}
		}
	}

	/**
	 * 保存前验证
	 *
	 * @param params 参数行
	 */
	public void checkBeforeSave(DataRow params) {
		// 校验lpn
		DataRow tmpR = scanLpnToValidate(params);
		// scanLpnToValidate has already written these keys onto params, which it returns;
		// inputQtyToVaidate and scanSnToValidate read them next.
		params.setObject("mtrl_code", tmpR.getObject("mtrl_code"));
		params.setObject("lpn_id", tmpR.getObject("lpn_id"));
		params.setObject("lpn", tmpR.getObject("lpn"));
		params.setObject("mn_inc", tmpR.getObject("mn_inc"));
		// 校验数量
		inputQtyToVaidate(params);

		// Replays each serial in sn_list through scanSnToValidate, which rebuilds
		// lpn_whole_tree_table and sn_table_for_vo in params as interactive scanning would; a
		// repeated serial in the list fails with smt.msg.0227.
		if (params.existsAndNotEmpty("sn_list")) {
			DataTable snTable = new DataTable();
			snTable = params.getObject("sn_list", DataTable.class);
			snTable.forEach(x -> {
				params.setObject("sn_qrcode", x.getString("sn"));
				scanSnToValidate(params);
			});
		}
	}

	/**
	 * 根据"组织,借入目标1,借入目标2,借入目标3"获取所有对应的物料编码、名称
	 *
	 * @param params 参数行
	 *        columns: org_code, mo_code_t, dev_code_t, sub_code_t, pos_code_t
	 * @return has many rows
	 */
	public DataTable getPosCodeAllMtrls(DataRow params) {
		// 参数检查
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code_t", "dev_code_t", "sub_code_t", "pos_code_t" },
				5L);

		// 取参数
		String orgCode = params.getString("org_code");
		String moCodeT = params.getString("mo_code_t");
		String devCodeT = params.getString("dev_code_t");
		String subCodeT = params.getString("sub_code_t");
		String posCodeT = params.getString("pos_code_t");

		// Lists the materials bound at the target position with their names, leaving out material
		// types 2 and 3.
		String sql = "select b.mtrl_code ,b.mtrl_name ,b.mtrl_desc \n" + " from bs_mo_mtrlloc a \n"
				+ " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n"
				+ " where a.org_code =:org_code and a.mo_code =:mo_code \n"
				+ " and a.dev_code =:dev_code and a.sub_code =:sub_code and a.pos_code =:pos_code \n"
				+ " and b.mtrl_spcl not in (2,3)";

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCodeT);
		p.setObject("dev_code", devCodeT);
		p.setObject("sub_code", subCodeT);
		p.setObject("pos_code", posCodeT);

		return masterDaoHelper.select(sql, p);
	}

	/**
	 * 根据bs_mn_lpn.mn_inc获取 bs_mn_lpn info 和 bs_mtrl info
	 *
	 * @param mnInc 元数据流水号
	 * @return 行对象
	 */
	public DataRow getBsMnLpnInfo(long mnInc) {
		// Returns null when no metadata row has this mn_inc, since selectOne is used.
		String sql = "select a.org_code ,a.lpn ,a.lpn_mp_stat ,a.remain_qty ,b.mtrl_code ,b.mtrl_name ,b.mtrl_desc  \n"
				+ " from bs_mn_lpn a \n"
				+ " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n"
				+ " where mn_inc=:mn_inc ";

		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", mnInc);
		return masterDaoHelper.selectOne(sql, p);
	}

	/**
	 * 保存借料
	 *
	 * @param params 参数行
	 *        columns: org_code, pl_code_t, mo_code_t, dev_code_t, sub_code_t,
	 *        pos_code_t, lpn, qty, mn_inc
	 */
	@MasterTransactional
	public void save(DataRow params) {

		// 参数检查
		checkHelper.checkParams(params,
				new String[] { "org_code", "pl_code_t", "mo_code_t", "dev_code_t", "sub_code_t", "pos_code_t", "lpn",
						"qty", "mn_inc" },
				5L);

		// 取参数
		String orgCode = params.getString("org_code");
		String plCodeT = params.getString("pl_code_t");
		String moCodeT = params.getString("mo_code_t");
		String devCodeT = params.getString("dev_code_t");
		String subCodeT = params.getString("sub_code_t");
		String posCodeT = params.getString("pos_code_t");
		BigDecimal qty = params.getNumeric("qty");
		String lpn = params.getString("lpn");

		// 判断是否为外部接口调用标识
		String isExternalInvoke = params.existsAndNotEmpty("is_external_invoke") ? params.getString("is_external_invoke")
				: "n";
		// 批量标识
		String isBatch = params.existsAndNotEmpty("is_batch") ? params.getString("is_batch") : "n";

		// hasScanSnTable holds the rows marked scanned. hasScanSnTreeTable holds those rows plus
		// all their descendants. Both stay empty when params carry no lpn_whole_tree_table, and
		// then every serial tree step below is skipped.
		DataTable hasScanSnTable = new DataTable();
		// 有扫描的sn树
		DataTable hasScanSnTreeTable = new DataTable();
		if (params.existsAndNotEmpty("lpn_whole_tree_table")) {
			DataTable lpnWholeTreeTable = params.getObject("lpn_whole_tree_table", DataTable.class);
			List<DataRow> lpnWholeTreeRowList = new ArrayList<>(lpnWholeTreeTable.getRows());
			List<DataRowImpl> hasScanRowList = lpnWholeTreeTable.stream()
					.filter(x -> x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y"))
					.collect(Collectors.toList());
			hasScanSnTable.addRows(hasScanRowList);
			// 将有扫描的sn的所有子树取出来
			List<DataRow> tmpSnTreeRowList = new ArrayList<>();
			hasScanSnTable.forEach(x -> {
				long tmpMnInc = x.getLong("mn_inc");
				String tmpLpn = x.getString("lpn");
				// Each scanned row goes in ahead of its own descendants, so parents precede
				// children in the collected list.
				tmpSnTreeRowList.add(x);
				smtInternalService.recursiveToGetSubTreeDown(tmpMnInc, tmpLpn, null, lpnWholeTreeRowList, tmpSnTreeRowList);
			});
			// A row reached from more than one scanned sn is added once, first occurrence kept.
			Set<String> tmpKeySet = new HashSet<>();
			tmpSnTreeRowList.forEach(x -> {
				// The key is mn_inc followed by lpn, so a node reached from two scanned ancestors
				// is written once.
				if (tmpKeySet.add(x.getLong("mn_inc") + x.getString("lpn"))) {
					hasScanSnTreeTable.add(x);
				}
			});
		}

		// 物料来源
		int optSrcType = params.existsAndNotEmpty("opt_src_type") ? params.getInt("opt_src_type") : 48;

		DataRow externalParams = DataRowImpl.create();
		externalParams.setObject("opt_src_type", optSrcType);
		externalParams.setObject("is_batch", isBatch);

		// 查询lpn库存
		DataRow lpnBsLpnStockRow = getBsLpnStock(orgCode, lpn);
		String lpnId = lpnBsLpnStockRow.getString("lpn_id");
		// 取lpn元数据
		DataRow lpnLastBsMnLpnRow = invokeBsGetLpnLastMnInfo(orgCode, lpnId);

		// 检查物料档案
		String lpnMtrlCode = lpnBsLpnStockRow.getString("mtrl_code");
		DataRow lpnBsMtrlRow = getBsMtrl(orgCode, lpnMtrlCode, 5L);

		// 查询原工单
		String lpnMoCode = lpnLastBsMnLpnRow.getString("mn_code");
		// The source order row is read before any change and is used at the end for the status
		// rollback test.
		DataRow lpnBsMoRow = getBsMo(orgCode, lpnMoCode);

		// 取借入目标0_工单
		DataRow moCodeTargetBsMoRow = getBsMo(orgCode, moCodeT);

		// 取借入目标3_部件位置的物料位置绑定信息
		DataRow lpnPosCodeTargetRow = getBsMoMtrllocWithPosCodeT(orgCode, lpn, moCodeT, devCodeT, subCodeT, posCodeT, lpnMtrlCode);

		// 删除MES_MO_LPN_MIX数据
		deleteMesMoLpnMix(lpnLastBsMnLpnRow.getLong("mn_inc"));

		// Moisture-sensitive handling runs only when the material record has is_msd = "y".
		String isMsd = lpnBsMtrlRow.getString("is_msd");
		if (StringUtils.equals(isMsd, "y")) {
			invokeWmsToDealWithMsd(orgCode, lpnLastBsMnLpnRow.getString("lpn_id"), lpn);
		}

		// 解绑：将lpn从已绑定的料架上解绑
		unbindFeeder(lpnLastBsMnLpnRow);
		lpnLastBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", lpnLastBsMnLpnRow, 5L);

		/*
		 * 本单
		 */
		if (StringUtils.equals(lpnMoCode, moCodeT)) {
			// 更新lpn元数据
			DataRow updateBsMnLpnParam = updateBsMnLpnWithSameMoCode(orgCode, qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow);
			// 重新取lpn元数据
			lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);

			// 删除旧的sn树
			if (hasScanSnTable.isNotEmpty()) {
				deleteOldLpnBsMnSnTree(lpnLastBsMnLpnRow, hasScanSnTable, hasScanSnTreeTable);
			}

			// 新增lpn元数据
			DataRow insertBsMnLpnParam = addLpnBsMnLpnWithSameMoCode(qty, lpnBsLpnStockRow, lpnBsMtrlRow, lpnLastBsMnLpnRow,
					lpnPosCodeTargetRow);
			// 新建sn树
			if (hasScanSnTable.isNotEmpty()) {
				addBsMnSnTree(insertBsMnLpnParam, hasScanSnTreeTable);
			}
			// 添加退料bsLog
			addBsLogBackWithSameMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow, updateBsMnLpnParam);

			// 添加变更bsLog
			addBsLogMpWithSameMoCode(qty, moCodeT, lpnBsLpnStockRow, insertBsMnLpnParam);

		}

		/*
		 * 启用WMS跨工单
		 */
		if (!StringUtils.equals(lpnMoCode, moCodeT) && enableWms()) // 调用wms
		{
			invokeWmsBackValidateAndSave(qty, lpnLastBsMnLpnRow, hasScanSnTable, externalParams);
			// 调用wms
			invokeWmsMpValidateAndSave(orgCode, plCodeT, moCodeT, lpnBsLpnStockRow, lpnLastBsMnLpnRow, lpnPosCodeTargetRow,
					externalParams);
		}

		/*
		 * 不启用WMS跨工单
		 */
		if (!StringUtils.equals(lpnMoCode, moCodeT) && !enableWms()) {
			// 删除旧的sn树
			if (hasScanSnTable.isNotEmpty()) {
				deleteOldLpnBsMnSnTree(lpnLastBsMnLpnRow, hasScanSnTable, hasScanSnTreeTable);
			}
			// 更新成盘退的数量,退料数量
			DataRow updateBsMnLpnRow = updateBsMnLpnBackWithDifferentMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow);
			// 重新取lpn元数据,并新建lpn库存移动分录
			lpnLastBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
			// Each list holds at least one row. get(0) is the first queue row, so the transaction
			// row is tied to trx_seq 1 even when a complex material produces several queue rows.
			List<DataRow> bsQueueBackRowList = insertBsQueueBackWithDifferentMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow,
					externalParams);
			insertBsMtrlTranBackWithDifferentMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow, bsQueueBackRowList.get(0));
			insertBsLogBackWithDifferentMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow, updateBsMnLpnRow);
			// The restriction lookup runs only when the reel's is_rc is exactly "n". A non-empty
			// code then flips it to "y" and adds a bs_rc_lpn row for the new metadata row.
			String aisRc = lpnBsLpnStockRow.getString("is_rc");
			String arcCode = null;
			if (StringUtils.equals(aisRc, "n")) {
				// 检查BOM是否被管制
				arcCode = invokeBsGetLpnPartRcCode(orgCode, moCodeTargetBsMoRow, lpnBsLpnStockRow);
			}
			// 将被控码置为Y
			if (StringUtils.isNotEmpty(arcCode)) {
				aisRc = "y";
			}
			// 工单间变更
			DataRow insertBsMnLpnParam = insertBsMnLpnMpWithDifferentMoCode(qty, moCodeT, aisRc, lpnBsLpnStockRow,
					lpnBsMtrlRow, lpnLastBsMnLpnRow, lpnPosCodeTargetRow);
			// 新建sn树
			if (hasScanSnTable.isNotEmpty()) {
				addBsMnSnTree(insertBsMnLpnParam, hasScanSnTreeTable);
			}
			if (StringUtils.isNotEmpty(arcCode)) {
				addBsRcLpn(orgCode, arcCode, insertBsMnLpnParam.getLong("mn_inc"), lpnBsLpnStockRow);
			}

			List<DataRow> bsQueueMpDataRow = insertBsQueueMpWithDifferentMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow,
					moCodeTargetBsMoRow, lpnPosCodeTargetRow, externalParams);
			insertBsMtrlTranMpWithDifferentMoCode(qty, lpnBsLpnStockRow, lpnLastBsMnLpnRow, bsQueueMpDataRow.get(0));
			insertBsLogMpWithDifferentMoCode(qty, moCodeT, lpnBsLpnStockRow, insertBsMnLpnParam, externalParams);
		}
		// 作废预领料
		invokeSmtRemovePreSl(orgCode, lpnMoCode, lpnId, lpn);

		// Work order status is refreshed here only without WMS. The target is recomputed as an
		// issue with event EVT_MES00017, and the source is rolled back when its mo_stat is not 4
		// and the reel's metadata state is 1.
		if (!enableWms()) {
			/*
			 * 工单状态更新
			 */
			// 更新工单状态[出库]
			DataRow p = DataRowImpl.create();
			p.setObject("aorg_code", orgCode);
			p.setObject("amo_code", moCodeT);
			p.setObject("aevt_code", "EVT_MES00017");
			smtUpdateMoMpStatForBl(p);
			// 更新工单状态[回退]
			// 原工单状态不为4且lpn物料状态为1时，回退原工单状态
			int moStat = lpnBsMoRow.getInt("mo_stat");
			int lpnMpStat = lpnLastBsMnLpnRow.getInt("lpn_mp_stat");
			if (moStat != 4 && lpnMpStat == 1) {
				// Only amo_code changes, so the rollback call reuses the same org and event code.
				p.setObject("amo_code", lpnBsMoRow.getObject("mo_code"));
				smtUpdateMoMpStatForRtn(p);
			}
		}

		/*
		 * 一些bsLog
		 */
		if (!StringUtils.equals(lpnMoCode, moCodeT) && StringUtils.equals(isExternalInvoke, "n")) {
			// 工单变更
			BsLogDto bsLogDto = new BsLogDto();
			DataRow body = bsLogDto.getBody();
			body.setObject("org_code", orgCode);
			body.setObject("evt_code", "EVT_MES00017");
			body.setObject("evt_date", masterDaoHelper.getServerDateTime());
			body.setObject("evt_by", requestHelper.getUser().getUserCode());
			body.setObject("lpn_id", lpnLastBsMnLpnRow.getObject("lpn_id"));
			body.setObject("lpn", lpnLastBsMnLpnRow.getObject("lpn"));
			body.setObject("mtrl_code", lpnLastBsMnLpnRow.getObject("mtrl_code"));
			body.setObject("lpn_qty", qty);
			body.setObject("lpn_qty_bf", BigDecimal.ZERO);
			body.setObject("mo_code", moCodeT);
			bsService.insertBsLog(bsLogDto);
		}
	}

	/**
	 * 工单状态更新: 工单状态+物料位置绑定发料
	 *
	 * @param params 参数行
	 *        columns: 当前工单: aorg_code, amo_code, aevt_code
	 * @return 行对象
	 */
	public DataRow smtUpdateMoMpStatForBl(DataRow params) {
		// columns
		// 入参 当前工单 : aorg_code, amo_code, aevt_code
		// 出参 刷新信息: flg, mo_mp_stat, pcb_tag

		// check params
		checkHelper.checkParams(params, new String[] { "aorg_code", "amo_code" }, 5L);

		DataRow r = DataRowImpl.create();
		// get current mo's param
		String orgCode = params.getString("aorg_code");
		String moCode = params.getString("amo_code");
		// "." stands in as the event code when none is passed.
		String evtCode = ".";
		if (params.existsAndNotEmpty("aevt_code")) {
			evtCode = params.getString("aevt_code");
		}

		// define temp/old/new variable
		String flg = "n";
		// Stays 0 unless a rule below sets it, so a call that changes nothing returns mo_mp_stat 0
		// rather than the current status.
		int newMoMpStat = 0;

		// Get bs_mo info
		DataRow bsMoRow = getBsMo(orgCode, moCode);
		// Get bs_mo_smt info
		DataRow bsMoSmtRow = getBsMoSmt(orgCode, moCode);

		// A status of 2 is final for this method; only states 0 and 1 are re-evaluated.
		int moMpStat = bsMoRow.getInt("mo_mp_stat");
		// 如果现在可领料状态是"已领料",不用再判断
		if (moMpStat != 2) {
			// Get bs_mo_mtrlloc List<bs_mo_mtrlloc>
			DataTable mtrllocAsMlTable = getMtrllocAsMl(orgCode, moCode);

			// 验证: 若可领料的物料全部都已备料，则更新物料可领料状态为"已领料"
			// M-物料位置，一开始为物料位置清单基准建立的集合
			List<String> mlStringList = new ArrayList<>();
			// Each main binding becomes a key of device + position + main code; bindings with
			// pos_type 2 use "-" as position, per the query.
			if (mtrllocAsMlTable.isNotEmpty()) {
				mtrllocAsMlTable.forEach(x -> {
					String devCode = DataRowUtils.getStringOrOldDef(x, "dev_code", "");
					String posCode = DataRowUtils.getStringOrOldDef(x, "pos_code", "");
					String mainCode = DataRowUtils.getStringOrOldDef(x, "main_code", "");

					mlStringList.add(devCode + posCode + mainCode);
				});
			}

			// Get bs_mn_lpn list
			DataTable bsMnLpnForBlAsClTable = getBsMnLpnForBlAsCl(orgCode, moCode);

			// C-批次码-主代替码，一开始为lpn元数据清单基准
			List<String> clStringList = new ArrayList<>();
			if (bsMnLpnForBlAsClTable.isNotEmpty()) {
				bsMnLpnForBlAsClTable.forEach(x -> {
					String devCode = DataRowUtils.getStringOrOldDef(x, "dev_code", "");
					String posCode = DataRowUtils.getStringOrOldDef(x, "pos_code", "");
					String mainCode = DataRowUtils.getStringOrOldDef(x, "main_code", "");

					clStringList.add(devCode + posCode + mainCode);
				});
			}

			// remove "同时存在于两个集合"的个体
			mlStringList.removeAll(clStringList);

			if (mlStringList.isEmpty()) {
				int bomSide = bsMoSmtRow.getInt("bom_side");
				int pcbTag = invokeBsGetPcbCanUseTag(orgCode, moCode, bomSide);
				r.setObject("pcb_tag", pcbTag);

				boolean hasPcb = false;
				if (bsMnLpnForBlAsClTable.isNotEmpty()) {
					boolean tmp = bsMnLpnForBlAsClTable.stream().anyMatch(x -> {
						return x.getInt("mtrl_spcl") == 4;
					});
					if (tmp) {
						hasPcb = true;
					}
				}
				// Fully supplied orders move to 2 when the pcb tag is 0 or 2, or when one of the
				// live reels is material type 4.
				if (pcbTag == 0 || pcbTag == 2 || hasPcb) {
					flg = "y";
					newMoMpStat = 2;
				}
			}

			// 未备料时更新为备料状态1
			if (moMpStat == 0) {
				flg = "y";
				newMoMpStat = 1;
			}
		}

		// 如果 flg = y 则更新工单，否则不更新
		if (StringUtils.equals(flg, "y")) {
			// 系统时间
			Date now = masterDaoHelper.getServerDateTime();

			// 工单 可领料时间起点
			Date moMpBeginDate = (bsMoRow.existsAndNotEmpty("mo_mp_bdate")) ? bsMoRow.getDate("mo_mp_bdate") : null;

			// 工单 可领料时间终点
			Date moMpEndDate = (bsMoRow.existsAndNotEmpty("bsMoRow")) ? bsMoRow.getDate("mo_mp_edate") : now;

			// Update bs_mo
			DataRow updateBsMoParam = DataRowImpl.create();
			updateBsMoParam.setObject("mo_mp_stat", newMoMpStat);
			updateBsMoParam.setObject("old_mo_mp_stat", bsMoRow.getObject("mo_mp_stat"));

			// 没有备料时间起点
			if (null == moMpBeginDate) {
				// The begin date is written only the first time the status changes.
				moMpBeginDate = now;
				updateBsMoParam.setObject("mo_mp_bdate", moMpBeginDate);
				updateBsMoParam.setObject("old_mo_mp_bdate", bsMoRow.getObject("mo_mp_bdate"));
			}
			// 已领料
			if (newMoMpStat == 2) {
				moMpEndDate = now;
				updateBsMoParam.setObject("mo_mp_edate", moMpEndDate);
				updateBsMoParam.setObject("old_mo_mp_edate", bsMoRow.getObject("mo_mp_edate"));

				// 工单发耗时间(分钟)
				long gap = DateTimeUtils.betweenSecond(moMpBeginDate, moMpEndDate);
				BigDecimal dpart = NumberUtils.divide(BigDecimal.valueOf(gap), 60, 2, RoundingMode.DOWN);
				updateBsMoParam.setObject("pm_dpart", dpart); // 工单发耗时间
				updateBsMoParam.setObject("old_pm_dpart", bsMoRow.getObject("pm_dpart"));
			}

			// 定位条件
			updateBsMoParam.setObject("old_org_code", orgCode);
			updateBsMoParam.setObject("old_mo_code", moCode);
			masterDaoHelper.updateTable("bs_mo", updateBsMoParam);

			// Insert bsBsDocLog
			BsLogDto bsLogDto = new BsLogDto();
			DataRow body = bsLogDto.getBody();
			body.setString("org_code", orgCode);
			body.setString("evt_code", evtCode);

			// 添加doc_log.evt_date
			body.setDate("evt_date", masterDaoHelper.getServerDateTime());
			// 添加doc_log.evt_by
			body.setString("evt_by", requestHelper.getUser().getUserCode());

			// A document log has no single material, so "-" is recorded.
			body.setObject("mtrl_code", "-");
			body.setString("doc_code", moCode);// 单据编号
			body.setInt("doc_src_type", 3);// 1-收货单;2-发货单;3-工单
			// 添加other row
			bsLogDto.add("bs_mo").addAll(updateBsMoParam);
			bsService.insertBsDocLog(bsLogDto);

		}

		// flg is "y" only when bs_mo was updated; pcb_tag is present only when the completeness
		// test passed.
		r.setObject("flg", flg);
		r.setObject("mo_mp_stat", newMoMpStat);

		return r;
	}

	/**
	 * 工单状态更新: 工单状态+物料位置绑定退料
	 *
	 * @param params 参数行
	 *        columns: 当前工单: aorg_code, amo_code, aevt_code
	 * @return 行对象
	 */
	public DataRow smtUpdateMoMpStatForRtn(DataRow params) {
		// columns
		// 入参 当前工单 : aorg_code, amo_code, aevt_code
		// 出参 刷新信息: flg, mo_mp_stat, pcb_tag

		// check params
		checkHelper.checkParams(params, new String[] { "aorg_code", "amo_code" }, 5L);

		DataRow r = DataRowImpl.create();
		// get current mo's param
		String orgCode = params.getString("aorg_code");
		String moCode = params.getString("amo_code");
		String evtCode = ".";
		if (params.existsAndNotEmpty("aevt_code")) {
			evtCode = params.getString("aevt_code");
		}

		// define temp/old/new variable
		String flg = "n";
		int newMoMpStat = 0;

		// Get bs_mo info
		DataRow bsMoRow = getBsMo(orgCode, moCode);
		// Get bs_mo_smt info
		DataRow bsMoSmtRow = getBsMoSmt(orgCode, moCode);

		int moMpStat = bsMoRow.getInt("mo_mp_stat");
		// 如果现在是未备料状态,不用再判断
		if (moMpStat != 0) {
			// Get bs_mo_mtrlloc List<bs_mo_mtrlloc>
			DataTable mtrllocAsMlTable = getMtrllocAsMl(orgCode, moCode);
			// Get bs_mn_lpn list
			DataTable bsMnLpnForRtnAsClTable = getBsMnLpnForRtnAsCl(orgCode, moCode);

			// No reels in states 1 to 3 remain on the order, so it drops to 0 with its begin date
			// cleared.
			if (bsMnLpnForRtnAsClTable.isEmpty())// 该工单无label
			{
				flg = "y";
			} else// 需要进一步判断
			{
				// M-物料位置，一开始为物料位置清单基准建立的集合
				List<String> mlStringList = new ArrayList<>();
				if (mtrllocAsMlTable.isNotEmpty()) {
					mtrllocAsMlTable.forEach(x -> {
						String devCode = DataRowUtils.getStringOrOldDef(x, "dev_code", "");
						String posCode = DataRowUtils.getStringOrOldDef(x, "pos_code", "");
						String mainCode = DataRowUtils.getStringOrOldDef(x, "main_code", "");

						mlStringList.add(devCode + posCode + mainCode);
					});
				}
				// C-批次码-主代替码，一开始为lpn元数据清单基准
				List<String> clStringList = new ArrayList<>();
				if (bsMnLpnForRtnAsClTable.isNotEmpty()) {
					bsMnLpnForRtnAsClTable.forEach(x -> {
						String devCode = DataRowUtils.getStringOrOldDef(x, "dev_code", "");
						String posCode = DataRowUtils.getStringOrOldDef(x, "pos_code", "");
						String mainCode = DataRowUtils.getStringOrOldDef(x, "main_code", "");

						clStringList.add(devCode + posCode + mainCode);
					});
				}

				// remove "同时存在于两个集合"的个体
				mlStringList.removeAll(clStringList);
				if (mlStringList.isEmpty()) {
					int bomSide = bsMoSmtRow.getInt("bom_side");
					int pcbTag = invokeBsGetPcbCanUseTag(orgCode, moCode, bomSide);
					r.setObject("pcb_tag", pcbTag);

					boolean hasPcb = false;
					if (bsMnLpnForRtnAsClTable.isNotEmpty()) {
						boolean tmp = bsMnLpnForRtnAsClTable.stream().anyMatch(x -> {
							return x.getInt("mtrl_spcl") == 4;
						});
						if (tmp) {
							hasPcb = true;
						}
					}
					// Even when fully supplied, an order at 2 falls back to 1 when no pcb
					// condition (tag 0, tag 2 or a type 4 reel) still holds.
					if (pcbTag != 0 && pcbTag != 2 && !hasPcb) {
						if (moMpStat == 2) {
							flg = "y";
							newMoMpStat = 1;
						}
					}
				} else {
					// 不满足
					if (moMpStat == 2) {
						flg = "y";
						newMoMpStat = 1;
					}
				}
			}
		}
		// 如果 flg = y 则更新工单，否则不更新
		if (StringUtils.equals(flg, "y")) {
			// Update bs_mo
			DataRow updateBsMoParam = DataRowImpl.create();
			updateBsMoParam.setObject("mo_mp_stat", newMoMpStat);
			updateBsMoParam.setObject("old_mo_mp_stat", bsMoRow.getObject("mo_mp_stat"));

			// 未备料
			if (newMoMpStat == 0) {
				updateBsMoParam.setNull("mo_mp_bdate");
				updateBsMoParam.setObject("old_mo_mp_bdate", bsMoRow.getObject("mo_mp_bdate"));
			}

			updateBsMoParam.setNull("mo_mp_edate");
			updateBsMoParam.setObject("old_mo_mp_edate", bsMoRow.getObject("mo_mp_edate"));

			updateBsMoParam.setObject("pm_dpart", BigDecimal.ZERO);// 工单发耗时间
			updateBsMoParam.setObject("old_pm_dpart", bsMoRow.getObject("pm_dpart"));

			// 定位条件
			updateBsMoParam.setObject("old_org_code", orgCode);
			updateBsMoParam.setObject("old_mo_code", moCode);
			masterDaoHelper.updateTable("bs_mo", updateBsMoParam);

			// Insert bsBsDocLog
			BsLogDto bsLogDto = new BsLogDto();
			DataRow body = bsLogDto.getBody();
			body.setString("org_code", orgCode);
			body.setString("evt_code", evtCode);
			// 添加doc_log.evt_date
			body.setDate("evt_date", masterDaoHelper.getServerDateTime());
			// 添加doc_log.evt_by
			body.setString("evt_by", requestHelper.getUser().getUserCode());

			body.setString("doc_code", moCode);// 单据编号
			body.setInt("doc_src_type", 3);// 1-收货单;2-发货单;3-工单

			// 添加other row
			bsLogDto.add("bs_mo").addAll(updateBsMoParam);
			bsService.insertBsDocLog(bsLogDto);
		}

		r.setObject("flg", flg);
		r.setObject("mo_mp_stat", newMoMpStat);

		return r;
	}

	private boolean enableWms() {
		boolean r = grantHelper.enableWms();
		return r;
	}

	private String getLpn(String orgCode, String lpnQrcode) {

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("lpn_qrcode", lpnQrcode);

		// Converts a scanned QR code into the lpn string for this organisation.
		return bsIdQrcodeService.getLpn(p);
	}

	/**
	 * 检查生产线状态
	 *
	 * @param orgCode 组织编码
	 * @param plCode 生产线编码
	 * @return 参数行
	 */
	private DataRow getAndCheckBsPl(String orgCode, String plCode) {

		// Checks the production line with a phase-type status filter of 2.
		DataRow p = DataRowImpl.create();
		p.setString("model_code", "bs_pl");
		p.setString("org_code", orgCode);
		p.setString("pl_code", plCode);
		p.setObject("_stat_values_in_phase_type", Collections.singletonList(2));
		return checkHelper.checkData("bs_pl", p, 1L);
	}

	/**
	 * 检查工单状态: 工单不能是已完结状态
	 *
	 * @param orgCode 组织编码
	 * @param moCode 工单
	 * @param plCode 当前生产线
	 * @return 工单信息
	 */
	private DataRow getAndCheckBsMo(String orgCode, String moCode, String plCode) {
		// The order row is read first and returned; the checks that follow only decide whether to
		// throw.
		DataRow bsMoRow = getBsMo(orgCode, moCode);
		DataRow p = DataRowImpl.create();
		p.setString("model_code", "bs_mo");
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("pl_code", plCode);
		p.setObject("_stat_values_in_phase_type", Collections.singletonList(2));

		checkHelper.checkData("bs_mo", p, 17844229L);
		int moStat = bsMoRow.getInt("mo_stat");
		// A finished order (mo_stat 4) is refused with a message built from the column names and
		// the display name of the status value.
		if (moStat == 4) {
			String moCodeTargetName = messageHelper.getColumn("mo_code_t");
			String moStatName = messageHelper.getColumn("mo_stat");
			String moStatValueName = columnMapHelper.getColumnValueName("mo_stat", moStat);
			// 操作{0}='{1}' 时,字段{2}值{3}不允许执行此操作！
			String msg = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[] { moCodeTargetName, moCode, moStatName, moStatValueName });
			throw new BusinessException(msg);
		}

		checkHelper.checkStatNot(bsMoRow, "mo_code", "mo_stat", 4);

		return bsMoRow;
	}

	/**
	 * 获取工单信息
	 *
	 * @param orgCode 组织编码
	 * @param moCode 工单
	 * @return 工单单据信息
	 */
	private DataRow getBsMo(String orgCode, String moCode) {

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		return checkHelper.checkData("bs_mo", p, 1L);
	}

	/**
	 * 获取工单扩展信息
	 *
	 * @param orgCode 组织编码
	 * @param moCode 工单
	 * @return 工单扩展单据信息
	 */
	private DataRow getBsMoSmt(String orgCode, String moCode) {

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		return checkHelper.checkData("bs_mo_smt", p, 1L);
	}

	/**
	 * 获取bs_lpn_stock
	 *
	 * @param orgCode 组织编号
	 * @param lpn lpn编码
	 * @return bs_lpn_stock行对象
	 */
	private DataRow getBsLpnStock(String orgCode, String lpn) {

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("lpn", lpn);
		return checkHelper.checkData("bs_lpn_stock", p, 1035L);
	}

	/**
	 * 查询lpn库存 并检查
	 *
	 * @param orgCode 组织编码
	 * @param lpn 条码
	 * @param checkType 检查类型
	 * @return 行对象
	 */
	private DataRow getAndCheckBsLpnStock(String orgCode, String lpn, long checkType) {

		DataRow tmpRow = getBsLpnStock(orgCode, lpn);
		// Marks the fetched stock row with the check type the stock service should apply; the row
		// itself carries the request.
		tmpRow.setLong("check_type", checkType);
		return bsLpnStockService.checkBsLpnStockAttributeByLpn(tmpRow);
	}

	/**
	 * 根据批次码获取对应的元数据行 条码类型:包装盘
	 *
	 * @param orgCode 组织编码
	 * @param lpn 条码
	 * @return 行对象
	 */
	private DataRow getBsMnLpnRowWhenLpnIsPack(String orgCode, String lpn) {

		// The package's own tree row must exist and have a node_path, or smt.msg.0209 is raised.
		String sql = "select \n tree_node ,org_code ,lpn ,ext_lpn ,node_path ,node_level \n" + " from bs_lpn_tree where org_code=:org_code and lpn=:lpn";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("lpn", lpn);
		DataRow bsLpnTreeRow = masterDaoHelper.selectOne(sql, p);

		if (null == bsLpnTreeRow || bsLpnTreeRow.notExistsOrIsEmpty("node_path")) {
			// LPN={0}没有树!
			String msg = messageHelper.getAsFormat("smt.msg.0209", new Object[] { lpn });
			throw new BusinessException(msg);
		}

		String nodePath = bsLpnTreeRow.getString("node_path");
		// 根据批次码去查对应的树下最后一层的物料
		sql = "select c.mn_inc,c.lpn_id ,b.lpn_type  \n" + "from bs_lpn_tree a  \n"
				+ "inner join bs_lpn_stock b on a.lpn=b.ext_lpn and a.org_code=b.org_code\n"
				+ "inner join bs_mn_lpn c on b.lpn_id=c.lpn_id  and a.org_code=c.org_code\n"
				+ "where  a.node_path like :node_path\n" + "and c.lpn_mp_stat in(1,2,4,6)\n" + "and a.org_code=:org_code";

		p.setString("node_path", nodePath + "%");

		DataTable tmpTable = masterDaoHelper.select(sql, p);

		if (tmpTable.isEmpty()) {
			// LPN:{0}树下不存在任何元素
			String msg = messageHelper.getAsFormat("smt.msg.0209", new Object[] { lpn });
			throw new BusinessException(msg);
		}

		DataRow dataRow = tmpTable.get(0);
		int lpnType = dataRow.getInt("lpn_type");
		// Exactly one row, and it must be a reel (lpn_type 2); more rows or another type raise
		// smt.msg.0210.
		if (tmpTable.size() == 1 && lpnType == 2)// 表的大小必须是一条,并且是料盘
		{
			DataRow param = DataRowImpl.create();
			param.setString("org_code", orgCode);
			param.setLong("mn_inc", dataRow.getLong("mn_inc"));

			// Re-read so the caller gets the complete metadata row, not just the three selected
			// columns.
			dataRow = checkHelper.checkData("bs_mn_lpn", param, 1L);
			return dataRow;
		}

		// LPN:{0}树下只允许一层层级
		String msg = messageHelper.getAsFormat("smt.msg.0210", new Object[] { lpn });
		throw new BusinessException(msg);
	}

	/**
	 * 获取工单料位置,并转换为料站门|部件位置|物料编码属性
	 *
	 * @param orgCode 组织编码
	 * @param moCodeT 工单
	 * @param mtrlCode 物料编码
	 * @return has many rows
	 */
	private DataTable getMoMtrllocAsDsLoc(String orgCode, String moCodeT, String mtrlCode) {

		// Ordered by fbl_cmp, which decides which binding scanLpnToFindPosCodeT prefers.
		String sql = "select \n mtrlloc_id ,org_code ,mo_code ,wp_code ,pl_code ,dev_code ,sub_code ,pos_code ,mtrl_code ,\n"
				+ " is_main ,main_code ,dosage ,point_str ,sku_code ,pos_type ,fed_desc ,top_dosage ,bot_dosage ,fbl_cmp ,\n"
				+ " nctl_ld ,verb_code ,pole_value ,track_num ,is_mixed ,locgrp_flag ,prod_dosage \n" + " from bs_mo_mtrlloc \n"
				+ " where org_code=:org_code \n" + " and mo_code=:mo_code\n" + " and mtrl_code=:mtrl_code \n" + " order by fbl_cmp ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCodeT);
		p.setString("mtrl_code", mtrlCode);

		return masterDaoHelper.select(sql, p);
	}

	/**
	 * 检查物料档案
	 *
	 * @param orgCode 组织编码
	 * @param mtrlCode 物料编码
	 * @param checkType 检查类型
	 */
	private DataRow getBsMtrl(String orgCode, String mtrlCode, long checkType) {
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mtrl_code", mtrlCode);

		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", p, checkType);
		return bsMtrlRow;
	}

	/**
	 * 检查某一个集合里是否有满足predicate条件的分录
	 *
	 * @param moTargetLpnMtrlCodeBsMnOptsTable 数据集合
	 * @param predicate 判断条件
	 * @return DataRow的集合
	 */
	private List<DataRow> isExistsBsMnOpt(DataTable moTargetLpnMtrlCodeBsMnOptsTable, Predicate<DataRow> predicate) {
		// Returns an immutable empty list when the table is empty, so callers may only read the
		// result, as they do by testing isEmpty.
		List<DataRow> resultList = Collections.EMPTY_LIST;
		if (moTargetLpnMtrlCodeBsMnOptsTable.isNotEmpty()) {
			resultList = moTargetLpnMtrlCodeBsMnOptsTable.stream().filter(x -> predicate.test(x)).collect(Collectors.toList());
		}
		return resultList;
	}

	/**
	 * 获取元数据分录
	 *
	 * @param orgCode 组织编码
	 * @param moCodeT 工单
	 * @param mtrlCode 物料编码(可以为null)
	 * @return 查到的数据
	 */
	private DataTable getBsMnOpts(String orgCode, String moCodeT, String mtrlCode) {
		DataRow p = DataRowImpl.create();
		StringBuilder sb = new StringBuilder();
		// tn_qty comes from bs_mn_mtrl joined on order code and seq; every bs_mn_opts column is
		// kept.
		sb.append("select a.*,b.tn_qty  \n" + "from bs_mn_opts a \n"
				+ "inner join bs_mn_mtrl b \n"
				+ "on a.org_code =b.org_code and a.mn_code =b.mn_code and a.seq =b.seq \n" + "where a.org_code =:org_code \n"
				+ "and a.mn_code =:mo_code\n");
		// A null or empty material code leaves the filter off and returns every material of the
		// order.
		if (StringUtils.isNotEmpty(mtrlCode)) {
			sb.append(" and a.mtrl_code=:mtrl_code");
			p.setString("mtrl_code", mtrlCode);
		}
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCodeT);

		return masterDaoHelper.select(sb.toString(), p);
	}

	/**
	 * 根据物料和sku找到上价值以下的sku
	 *
	 * @param orgCode 组织编号
	 * @param mtrlCode 物料编号
	 * @param locSkuCode 代替code
	 * @param lpnSkuCode lpn的sku
	 * @return DataRow的集合数据
	 */
	private DataTable invokeBsGetDiffSkuValue(String orgCode, String mtrlCode, String locSkuCode, String lpnSkuCode) {
		DataRow p = DataRowImpl.create();
		p.setString("aorg_code", orgCode);
		p.setString("amtrl_code", mtrlCode);
		// The binding's SKU is sent as the "to" SKU and the reel's as the "from" SKU; callers
		// treat an empty result as compatible.
		p.setString("ato_sku_code", locSkuCode);
		p.setString("afm_sku_code", lpnSkuCode);

		return bsService.bsGetDiffSkuValue(p);
	}

	/**
	 * 工单锁定件验证
	 *
	 * @param moTargetRow 锁定工单信息
	 */
	private void isMoTargetTranfLock(DataRow moTargetRow) {
		// 若工单为“转移锁定”且锁定不足3分钟，则提示发料无效

		String isTfLock = moTargetRow.getString("is_tf_lock");
		if (StringUtils.equals(isTfLock, "y")) {
			// A locked order must carry a lock date; with one, a gap of 2 minutes from server time
			// is rejected and 3 or more passes.
			checkHelper.checkDataRow(moTargetRow, "tf_lock_date", 3L);

			Date tfLockDate = moTargetRow.getDate("tf_lock_date");
			BigDecimal gap = CoreUtils.differenceOfMin(masterDaoHelper.getServerDateTime(), tfLockDate);

			if (NumberUtils.less(gap, 3)) {
				// {0}该单锁定，发料无效！
				String msg = messageHelper.getAsFormat("smt.msg.0211", new Object[] { moTargetRow.getString("mo_code") });
				throw new BusinessException(msg);
			}
		}
	}

	/**
	 * getLpnLastMnInfo,获取lpn的最高层元数据
	 *
	 * @param orgCode 组织编码
	 * @param lpnId lpnId
	 * @return 元数据行
	 */
	private DataRow invokeBsGetLpnLastMnInfo(String orgCode, String lpnId) {
		DataRow p = DataRowImpl.create();
		p.setString("aorg_code", orgCode);
		p.setString("alpn_id", lpnId);
		return bsService.bsGetLpnLastMnInfo(p);
	}

	/**
	 * 获取bs_mn_lpn_qc
	 *
	 * @param mnInc 元数据流水号
	 * @return 数据行对象 bs_mn_lpn_qc
	 */
	private DataRow getBsMnLpnQc(long mnInc) {
		// Returns null when the metadata row has no outgoing QC record.
		String sql = "select \n mn_inc ,out_qc_code ,out_qc_stat ,out_qc_by ,out_qc_date \n" + " from bs_mn_lpn_qc where mn_inc=:mn_inc ";

		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", mnInc);
		return masterDaoHelper.selectOne(sql, p);
	}


	/**
	 * 获取对应的工单物料位置绑定信息
	 *
	 * @param orgCode 组织编码
	 * @param lpn 物料批次
	 * @param moCodeT 工单
	 * @param devCodeT 借入目标1_料站
	 * @param subCodeT 借入目标2_部件
	 * @param posCodeT 借入目标3_部件位置
	 * @param lpnMtrlCode 物料编号
	 * @return 对应的工单物料位置绑定信息
	 */
	private DataRow getBsMoMtrllocWithPosCodeT(String orgCode, String lpn, String moCodeT, String devCodeT, String subCodeT, String posCodeT,
			String lpnMtrlCode) {
		// Selects the same columns as the location lookup above, filtered to one device, sub part,
		// position and material.
		String sql = "select \n mtrlloc_id ,org_code ,mo_code ,wp_code ,pl_code ,dev_code ,sub_code ,pos_code ,mtrl_code ,\n"
				+ " is_main ,main_code ,dosage ,point_str ,sku_code ,pos_type ,fed_desc ,top_dosage ,bot_dosage ,fbl_cmp ,\n"
				+ " nctl_ld ,verb_code ,pole_value ,track_num ,is_mixed ,locgrp_flag ,prod_dosage \n" + " from bs_mo_mtrlloc \n"
				+ " where org_code =:org_code \n" + " and mo_code =:mo_code_t \n" + " and dev_code=:dev_code_t \n" + " and sub_code =:sub_code_t \n" + " and pos_code =:pos_code_t \n"
				+ " and mtrl_code =:lpn_mtrl_code";

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code_t", moCodeT);
		p.setString("dev_code_t", devCodeT);
		p.setString("sub_code_t", subCodeT);
		p.setString("pos_code_t", posCodeT);
		p.setString("lpn_mtrl_code", lpnMtrlCode);
		DataTable tmpTable = masterDaoHelper.select(sql, p);
		// An absent binding is an error; when several rows match, the first is used.
		if (tmpTable.isEmpty()) {
			// lpn:{0}的物料 {1}'与{2}借入目标1_料站门|借入目标2_部件|借入目标3_部件位置 '{3}'没有绑定关系
			String msg = messageHelper.getAsFormat("smt.msg.0215", new Object[] { lpn, lpnMtrlCode, devCodeT, posCodeT });
			throw new BusinessException(msg);
		}
		return tmpTable.get(0);
	}

	/**
	 * 取工单的板面可用标识
	 *
	 * @param orgCode 组织编码
	 * @param moCodeT 工单
	 * @param moTargetBomSide 工单板面
	 * @return pcb_tag
	 */
	private int invokeBsGetPcbCanUseTag(String orgCode, String moCodeT, int moTargetBomSide) {
		DataRow p = DataRowImpl.create();
		p.setString("aorg_code", orgCode);
		p.setString("amo_code", moCodeT);
		// Only pcb_tag is read from the service result.
		DataRow tmp = bsService.bsGetPcbCanUseTag(p);

		int pcbTag = tmp.getInt("pcb_tag");

		return pcbTag;
	}

	/**
	 * 确认bom是否被控码
	 *
	 * @param orgCode 组织编码
	 * @param moCodeTargetBsMoRow 工单
	 * @param lpnBsLpnStockRow 物料的bs_lpn_stock
	 * @return 受控码
	 */
	private String invokeBsGetLpnPartRcCode(String orgCode, DataRow moCodeTargetBsMoRow, DataRow lpnBsLpnStockRow) {
		String rcCode = null;

		// 该物料在借入目标0_工单中的bom中是否被控管
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", orgCode);
		p.setObject("amo_code", moCodeTargetBsMoRow.getObject("mo_code"));
		p.setObject("acust_code", moCodeTargetBsMoRow.getObject("cust_code"));
		p.setObject("aprod_code", moCodeTargetBsMoRow.getObject("prod_code"));
		p.setObject("alpn_id", lpnBsLpnStockRow.getObject("lpn_id"));
		p.setObject("amtrl_code", lpnBsLpnStockRow.getObject("mtrl_code"));
		// The source order code is sent as null so the lookup is made against the target order's
		// data.
		p.setNull("amn_code");

		DataRow r = bsService.bsGetLpnPartRcCode(p);
		// Returns null, not "", when the service gives no restriction code.
		if (r.existsAndNotEmpty("rc_code")) {
			rcCode = r.getString("rc_code");
		}
		return rcCode;
	}

	/**
	 * 防潮检查
	 *
	 * @param orgCode 组织编码
	 * @param lpnId lpnId
	 */
	private void invokeWmsCheckLpnIsMsdOverDue(String orgCode, String lpnId) {

		DataRow p = DataRowImpl.create();
		p.setString("aorg_code", orgCode);
		p.setString("alpn_id", lpnId);

		wmsMsdManageService.wmsCheckLpnIsMsdOverDue(p);
	}

	/**
	 * 判断是否为光源类别物料
	 *
	 * @param bsMtrlRow 物料档案行
	 * @return 布尔值
	 */
	private boolean isLed(DataRow bsMtrlRow) {
		String isLed = bsMtrlRow.getString("is_led");
		if (StringUtils.equals(isLed, "y")) {
			return true;
		}
		return false;
	}

	/**
	 * 判断物料的sku是否属于光源BIN类型的sku
	 *
	 * @param orgCode 组织编码
	 * @param mtrlCode 物料编码
	 * @param skuCode sku
	 * @return 布尔值
	 */
	private boolean isLedHasLedBinSkuType(String orgCode, String mtrlCode, String skuCode) {

		// True when the material's SKU belongs to a SKU type marked sku_type_spcl 1.
		String sql = "select a.* \n" + "from bs_mtrl_sku_dt a\n" + "inner join bs_sku_type_hd b "
				+ "on a.org_code =b.org_code and a.sku_type_code =b.sku_type_code \n"
				+ "where  a.org_code =:org_code \n" + "and a.mtrl_code =:mtrl_code \n" + "and a.sku_code =:sku_code \n"
				+ "and b.sku_type_spcl =1";

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mtrl_code", mtrlCode);
		p.setString("sku_code", skuCode);

		DataTable select = masterDaoHelper.select(sql, p);
		if (select.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * 获取组织参数Bsp024
	 *
	 * @param orgCode 组织编码
	 * @return 组织参数bsp024
	 */
	private int getBsp024(String orgCode) {
		return bsOrgPrmService.getInt(orgCode, "bsp024", true);
	}

	/**
	 * 获取bs_mn_sn_tree
	 *
	 * @param mnInc 元数据流水号
	 * @param sn sn(可以为空)
	 * @return has many rows
	 */
	private DataTable getBsMnSnTreeWithSnAndMnInc(long mnInc, String sn) {
		DataRow p = DataRowImpl.create();
		StringBuffer sql = new StringBuffer("select mn_inc ,lpn ,ext_lpn ,remark \n" + "    from bs_mn_sn_tree a\n"
				+ "    where a.mn_inc =:mn_inc \n");
		// A null or empty sn returns the whole tree of the metadata row.
		if (StringUtils.isNotEmpty(sn)) {
			sql.append(" and lpn=:sn \n");
			p.setString("sn", sn);
		}
		p.setLong("mn_inc", mnInc);

		return masterDaoHelper.select(sql.toString(), p);
	}

	/**
	 * 检查当前sn是否已存在于子节点集合中
	 *
	 * @param currentBsMnSnTreeRow 当前扫描的sn
	 * @param allChildNodeTable 当前批次码树下所有sn
	 */
	private void checkIfSnInTree(DataRow currentBsMnSnTreeRow, DataTable allChildNodeTable) {
		// Throws on the first child node whose lpn equals the current serial; an empty table
		// passes.
		if (allChildNodeTable.isNotEmpty()) {
			String currentSn = currentBsMnSnTreeRow.getString("lpn");
			// 在数据列表中第一次查询到当前扫描的sn
			allChildNodeTable.stream().filter(x -> StringUtils.equals(x.getString("lpn"), currentSn)).findFirst().ifPresent(dr -> {
				// sn:{0}是{1}的子节点!
				String msg = messageHelper.getAsFormat("smt.msg.0228", new Object[] { dr.getString("ext_lpn"), currentSn });
				throw new BusinessException(msg);
			});
		}
	}

	/**
	 * 判断sn是否为树顶或者树的最小结点
	 *
	 * @param bsMnSnTreeRow 当前扫描的sn
	 * @return 布尔值
	 */
	private boolean isSnRootOrLeafNode(DataRow bsMnSnTreeRow) {
		// True when the node has no parent (blank ext_lpn) or no children in the database.
		boolean result = false;
		String extLpn = StringUtils.trimToEmpty(bsMnSnTreeRow.getString("ext_lpn"));
		// 是树顶
		if (StringUtils.isEmpty(extLpn)) {
			result = true;
		}

		long mnInc = bsMnSnTreeRow.getLong("mn_inc");
		String lpn = bsMnSnTreeRow.getString("lpn");
		// 查询当前sn在对应的lpn下有没有子数据
		boolean tmpHasData = getBsMnSnTreeLpnChildNode(mnInc, lpn);
		// 是树的最小结点
		if (!tmpHasData) {
			result = true;
		}
		return result;
	}

	/**
	 * 将当前树中表里尚不存在的节点补充到表中
	 *
	 * @param currentSnTreeRowList 当前扫描到的树
	 * @param snTable 传入的扫描树
	 */
	private void reBuildSnTreeRowList(List<DataRow> currentSnTreeRowList, DataTable snTable) {
		// Appends only nodes whose mn_inc + lpn key is not already in snTable, so repeated
		// subtrees are not added twice.
		List<String> tmpList = snTable.stream().map(x -> {
			return x.getLong("mn_inc") + x.getString("lpn");
		}).collect(Collectors.toList());

		List<DataRow> newList = currentSnTreeRowList.stream().filter(x -> {
			long mnInc = x.getLong("mn_inc");
			String lpn = x.getString("lpn");
			return !tmpList.contains(mnInc + lpn);
		}).collect(Collectors.toList());

		snTable.addRows(new ArrayList<>(newList));
	}

	/**
	 * 根据ext_lpn获取bs_mn_sn_tree数据
	 *
	 * @param mnInc 元数据流水号
	 * @param extLpn 父sn
	 * @return 是否有数据
	 */
	private boolean getBsMnSnTreeChild(long mnInc, String extLpn) {
		// True when any node under this metadata row names extLpn as its parent.
		String sql = "select 1 from bs_mn_sn_tree \n" + " where mn_inc=:mn_inc and ext_lpn=:ext_lpn ";
		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", mnInc);
		p.setObject("ext_lpn", extLpn);
		return masterDaoHelper.hasData(sql, p);
	}

	/**
	 * 删除对应元数据流水号的MES_MO_LPN_MIX数据
	 *
	 * @param mnInc 元数据流水号
	 */
	private void deleteMesMoLpnMix(long mnInc) {
		String sql = "delete from mes_mo_lpn_mix where mn_inc=:mn_inc";
		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", mnInc);
		masterDaoHelper.update(sql, p);
	}

	/**
	 * 校验退料数量
	 *
	 * @param orgCode 组织编码
	 * @param mnInc 元数据流水号
	 * @param qty 数量
	 */
	private void invokeWmsCheckRtnQty(String orgCode, long mnInc, BigDecimal qty) {
		DataRow p = DataRowImpl.create();
		p.setString("aorg_code", orgCode);
		p.setLong("amn_inc", mnInc);
		p.setNumeric("artn_qty", qty);
		wmsBackCommonService.wmsCheckRtnQty(p);
	}

	/**
	 * 防潮物料的处理
	 *
	 * @param orgCode 组织编码
	 * @param lpnId lpnId
	 * @param lpn 条码
	 */
	private void invokeWmsToDealWithMsd(String orgCode, String lpnId, String lpn) {
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("lpn_id", lpnId);
		p.setString("lpn", lpn);

		// The check call runs before the dispose call with the same parameter row.
		wmsMsdManageService.checkDisposePackOrThc(p);
		wmsMsdManageService.disposePackOrThc(p);
	}

	/**
	 * 调用WMS退料校验并保存
	 *
	 * @param qty 数量
	 * @param lpnLastBsMnLpnRow 最后一层元数据
	 * @param snTable 已扫描的sn
	 * @param externalParams 外部参数
	 */
	private void invokeWmsBackValidateAndSave(BigDecimal qty, DataRow lpnLastBsMnLpnRow, DataTable snTable, DataRow externalParams) {
		DataRow p = DataRowImpl.create();
		p.setObject("amn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
		p.setObject("aback_qty", qty);
		// Calls the WMS return with no storage-location binding, and with the return and moisture
		// checks skipped, since the borrow flow has already validated the reel.
		p.setObject("ais_bind_storeloc", "n");// 是否绑货位
		p.setObject("askip_back_check", "y");// 跳过退料检查
		p.setObject("askip_msd_check", "y");// 跳过防潮验证
		int optSrcType = externalParams.existsAndNotEmpty("opt_src_type") ? externalParams.getInt("opt_src_type") : 48;
		String isBatch = externalParams.getString("is_batch");

		// Only scanned serials are passed, so a partial borrow returns just those serials.
		if (snTable.isNotEmpty()) {
			List<String> snList = snTable.stream().map(x -> x.getString("lpn")).collect(Collectors.toList());
			p.setObject("asn_list", snList);
		}
		// 调用校验接口，并返回执行下一步需要的参数集合r
		DataRow r = wmsBackMtrlByLpnService.checkByThird(p);
		p.setObject("opt_src_type", optSrcType);

		// 将行对象中的字段值 复制至当前行对象中
		p.addAll(r);

		// 批量时不更新工单
		if ("y".equals(isBatch)) {
			p.setObject("is_update_mo", "n");
		} else {
			p.setObject("is_update_mo", "y");
		}

		// 调用执行接口，此接口不再进行防呆校验，只进行相关数据处理
		wmsBackMtrlByLpnService.saveByThird(p);
	}

	/**
	 * 调用WMS发料校验并保存,将lpn发到目标工单
	 *
	 * @param orgCode 组织编码
	 * @param plCodeT 目标生产线
	 * @param moCode 目标工单
	 * @param lpnBsStockRow lpn库存
	 * @param lpnBsMnLpnRow lpn元数据
	 * @param bsMtrllocRow 物料位置绑定信息
	 * @param externalParams 外部参数
	 */
	private void invokeWmsMpValidateAndSave(String orgCode, String plCodeT, String moCode, DataRow lpnBsStockRow, DataRow lpnBsMnLpnRow, DataRow bsMtrllocRow, DataRow externalParams) {

		int optSrcType = externalParams.existsAndNotEmpty("opt_src_type") ? externalParams.getInt("opt_src_type") : 48;

		String isBatch = externalParams.getString("is_batch");

		DataRow p = DataRowImpl.create();

		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCodeT);
		p.setObject("mo_code", moCode);

		p.setObject("lpn", lpnBsStockRow.getObject("lpn"));
		p.setObject("lpn_id", lpnBsStockRow.getObject("lpn_id"));
		p.setObject("mtrl_code", bsMtrllocRow.getObject("mtrl_code"));
		p.setObject("main_code", bsMtrllocRow.getObject("main_code"));
		p.setObject("sel_sku_code", bsMtrllocRow.getObject("sku_code"));

		p.setObject("sel_wp_code", bsMtrllocRow.getObject("wp_code"));
		p.setObject("sel_dev_code", bsMtrllocRow.getObject("dev_code"));
		p.setObject("sel_sub_code", bsMtrllocRow.getObject("sub_code"));
		p.setObject("sel_pos_code", bsMtrllocRow.getObject("pos_code"));

		// Every optional WMS issue check is turned off, because the borrow flow has validated the
		// reel already.
		p.setObject("is_check_fifo", "n");
		p.setObject("is_check_ts_lock", "n");
		p.setObject("is_check_bulk", "n");
		p.setObject("is_skip_over", "y");
		p.setObject("is_check_msd", "n");
		p.setObject("is_check_user_store_power", "n");

		// 调用校验接口，并返回执行下一步需要的参数集合r
		DataRow r = wmsSmtMpSaveService.checkByLpnForThird(p);

		// 将行对象中的字段值 复制至当前行对象中
		p.addAll(r);

		p.setObject("opt_src_type", optSrcType);
		// 额外告诉接口这是mes触发
		p.setObject("is_mes", "y");
		// The mes_* keys carry the old metadata row's receive state, its outgoing method, mn_inc
		// and mp_stat_t into the new issue.
		p.setObject("mes_is_rcv", lpnBsMnLpnRow.getObject("is_rcv"));// 是否确认接收
		p.setObject("mes_mn_out_way", 3);// 元数据出库方式
		p.setObject("mes_old_mn_inc", lpnBsMnLpnRow.getObject("mn_inc"));// 旧元数据流水号
		p.setObject("mes_mp_stat_t", lpnBsMnLpnRow.getObject("mp_stat_t"));

		// Receiver and receive date are passed only when the reel was received.
		if (StringUtils.equals("y", lpnBsMnLpnRow.getString("is_rcv"))) {
			p.setObject("mes_rcv_by", lpnBsMnLpnRow.getObject("rcv_by"));
			p.setObject("mes_rcv_date", lpnBsMnLpnRow.getObject("rcv_date"));
		}

		// 取lpn出货检验信息
		DataRow bsMnLpnQcRow = getBsMnLpnQc(lpnBsMnLpnRow.getLong("mn_inc"));
		// QC fields are passed only when the old metadata row has a QC record.
		if (null != bsMnLpnQcRow) {
			p.setObject("mes_out_qc_stat", bsMnLpnQcRow.getObject("out_qc_stat"));
			p.setObject("mes_out_qc_code", bsMnLpnQcRow.getObject("out_qc_code"));
			p.setObject("mes_out_qc_by", bsMnLpnQcRow.getObject("out_qc_by"));
			p.setObject("mes_out_qc_date", bsMnLpnQcRow.getObject("out_qc_date"));
		}

		// 批量时不更新工单
		if ("y".equals(isBatch)) {
			p.setObject("is_update_mo", "n");
		} else {
			p.setObject("is_update_mo", "y");
		}

		// 调用执行接口，此接口不再进行防呆校验，只进行相关数据处理
		wmsSmtMpSaveService.saveByLpnForThird(p);
	}

	/**
	 * 解绑
	 *
	 * @param lastBsMnLpnRow 最后一层元数据
	 */
	private void unbindFeeder(DataRow lastBsMnLpnRow) {
		boolean isBind = StringUtils.equals(lastBsMnLpnRow.getString("is_bind"), "y");
		// Only a reel bound to a feeder is unbound, using the feeder code stored on its metadata
		// row.
		if (isBind) {
			DataRow p = DataRowImpl.create();
			p.setString("aorg_code", lastBsMnLpnRow.getString("org_code"));
			p.setString("afeeder_code", lastBsMnLpnRow.getString("feeder_code"));
			smtEquipCommonService.smtFeederUnBindById(p);
		}
	}

	/**
	 * 更新lpn元数据
	 *
	 * @param orgCode 组织编码
	 * @param qty 数量
	 * @param lpnStockRow lpn库存
	 * @param lpnLastBsMnLpnRow lpn最后一层元数据
	 * @return 更新参数行
	 */
	private DataRow updateBsMnLpnWithSameMoCode(String orgCode, BigDecimal qty, DataRow lpnStockRow, DataRow lpnLastBsMnLpnRow) {

		// ------以下更新bs_mn_lpn--------------

		DataRow p = DataRowImpl.create();
		// Closes the old metadata row as returned: outgoing state 2, material state 5, return type
		// 5.
		p.setInt("lpn_out_stat", 2);

		p.setInt("lpn_mp_stat", 5);

		// 更新退料数量=old退料数量+qty
		BigDecimal bkQty = lpnLastBsMnLpnRow.getNumeric("bk_qty");

		// Returned quantity accumulates: an earlier bk_qty of 10 plus a borrow of 50 gives 60.
		// lbk_qty and userrt_initqty hold only this borrow.
		p.setNumeric("bk_qty", NumberUtils.add(bkQty, qty));
		p.setString("bk_by", requestHelper.getUser().getUserCode());
		p.setDate("bk_date", masterDaoHelper.getServerDateTime());
		p.setInt("bk_type", 5);

		p.setNumeric("lbk_qty", qty);
		p.setNumeric("userrt_initqty", qty);

		p.setString("in_store_code", lpnStockRow.getString("store_code"));

		// update key
		p.setObject("old_mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));

		// update old_xx change_xxx
		p.setObject("old_org_code", lpnLastBsMnLpnRow.getObject("org_code"));
		p.setObject("old_lpn_out_stat", lpnLastBsMnLpnRow.getObject("lpn_out_stat"));
		p.setObject("old_lpn_mp_stat", lpnLastBsMnLpnRow.getObject("lpn_mp_stat"));

		p.setObject("old_bk_qty", lpnLastBsMnLpnRow.getObject("bk_qty"));
		p.setObject("old_bk_by", lpnLastBsMnLpnRow.getObject("bk_by"));
		p.setObject("old_bk_date", lpnLastBsMnLpnRow.getObject("bk_date"));
		p.setObject("old_bk_type", lpnLastBsMnLpnRow.getObject("bk_type"));

		p.setObject("old_lbk_qty", lpnLastBsMnLpnRow.getObject("lbk_qty"));

		p.setObject("old_userrt_initqty", lpnLastBsMnLpnRow.getObject("userrt_initqty"));

		p.setObject("old_in_store_code", lpnLastBsMnLpnRow.getObject("in_store_code"));

		masterDaoHelper.updateTable("bs_mn_lpn", p);
		return p;
	}

	/**
	 * 删除子树节点
	 *
	 * @param lpnLastBsMnLpnRow lpn最后一层元数据
	 * @param snTable 已扫描的sn
	 * @param snTreeTable 已扫描sn的子树
	 */
	private void deleteOldLpnBsMnSnTree(DataRow lpnLastBsMnLpnRow, DataTable snTable, DataTable snTreeTable) {

		long mnInc = lpnLastBsMnLpnRow.getLong("mn_inc");
		lpnLastBsMnLpnRow.getString("lpn");
		// 子树为空时根据已扫描的sn重新构建需要移除的节点及子树
		if (snTreeTable.isEmpty() && snTable.isNotEmpty()) {
			for (DataRow snRow : snTable.getRows()) {
				String sn = snRow.getString("lpn");
				List<DataRow> currentSnTreeList = new ArrayList<>();
				smtInternalService.recursiveToGetBsMnSnTreeDown(mnInc, sn, currentSnTreeList);
				// 将snTreeTable中尚不存在的节点补充进去
				reBuildSnTreeRowList(currentSnTreeList, snTreeTable);
			}
		}

		if (snTreeTable.isNotEmpty()) {
			snTreeTable.forEach(x -> {
				deleteBsMnSnTree(x);
			});
		}
	}

	/**
	 * 递归删除bs_mn_sn_tree
	 *
	 * @param bsMnSnTreeRow 删除的行
	 */
	private void deleteBsMnSnTree(DataRow bsMnSnTreeRow) {
		long mnInc = bsMnSnTreeRow.getLong("mn_inc");
		String extLpn = bsMnSnTreeRow.getString("ext_lpn");
		// 删除
		bsMnSnTreeRow.setObject("old_mn_inc", bsMnSnTreeRow.getObject("mn_inc"));
		bsMnSnTreeRow.setObject("old_lpn", bsMnSnTreeRow.getObject("lpn"));
		masterDaoHelper.deleteTable("bs_mn_sn_tree", bsMnSnTreeRow);

		// 如果不为树顶
		if (!StringUtils.isEmpty(extLpn)) {
			// 如果父节点没有其他子节点，继续递归删除父节点
			boolean tmpHashData = getBsMnSnTreeChild(mnInc, extLpn);
			if (!tmpHashData) {
				// 查询当前的父节点
				DataRow p = DataRowImpl.create();
				p.setObject("mn_inc", mnInc);
				p.setObject("lpn", extLpn);
				// Check type 0 tolerates a missing parent, which ends the walk.
				DataRow parentSnRow = checkHelper.checkData("bs_mn_sn_tree", p, 0L);
				if (null != parentSnRow) {
					deleteBsMnSnTree(parentSnRow);
				}
			}
		}
	}

	/**
	 * 新建sn树
	 *
	 * @param newLpnBsMnLpnRow 新建树的顶
	 * @param snTreeTable 根据扫描数据遍历出的树
	 */
	private void addBsMnSnTree(DataRow newLpnBsMnLpnRow, DataTable snTreeTable) {
		if (snTreeTable.isNotEmpty()) {
			// 新元数据流水号与新树顶
			long mnInc = newLpnBsMnLpnRow.getLong("mn_inc");
			String newLpn = newLpnBsMnLpnRow.getString("lpn");
			// 插入最大树顶
			DataRow insert = DataRowImpl.create();
			insert.setObject("mn_inc", mnInc);
			insert.setObject("lpn", newLpn);
			masterDaoHelper.insertTable("bs_mn_sn_tree", insert);

			snTreeTable.forEach(x -> {
				// 判断其是不是扫描的最上层数据
				String extLpn = x.getString("ext_lpn");
				// Nodes whose parent is not among the moved rows hang directly under the new reel;
				// nodes whose parent moved with them keep that parent. Every row gets the new
				// mn_inc, and the rows are modified in place.
				boolean anyMatch = snTreeTable.stream().anyMatch(y -> StringUtils.equals(y.getString("lpn"), extLpn));
				if (!anyMatch) {
					x.setString("ext_lpn", newLpn);
				}
				x.setObject("mn_inc", mnInc);
				masterDaoHelper.insertTable("bs_mn_sn_tree", x);
			});
		}
	}

	/**
	 * 根据ext_lpn判断bs_mn_sn_tree是否有子节点
	 *
	 * @param mnInc 元数据流水号
	 * @param extLpn 扫描的当前sn
	 * @return true false
	 */
	private boolean getBsMnSnTreeLpnChildNode(long mnInc, String extLpn) {
		String sql = "select 1 \n" + " from bs_mn_sn_tree \n" + " where mn_inc=:mn_inc and ext_lpn=:ext_lpn";
		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", mnInc);
		p.setObject("ext_lpn", extLpn);
		return masterDaoHelper.hasData(sql, p);
	}

	/**
	 * 新建bs_mn_lpn
	 *
	 * @param qty 数量
	 * @param lpnBsStockRow lpn库存
	 * @param lpnBsMtrlRow 物料档案
	 * @param lpnLastBsMnLpnRow lpn最后一层元数据
	 * @param bsMoMtrllocWithPosCodeT 物料位置绑定信息
	 * @return 行对象
	 */
	private DataRow addLpnBsMnLpnWithSameMoCode(BigDecimal qty, DataRow lpnBsStockRow, DataRow lpnBsMtrlRow,
			DataRow lpnLastBsMnLpnRow, DataRow bsMoMtrllocWithPosCodeT) {

		// ------以下插入bs_mn_lpn-------
		DataRow p = DataRowImpl.create();

		// columns
		p.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));
		// A fresh mn_inc from the sequence; the order code stays the old row's, since this is the
		// same-order branch.
		p.setObject("org_code", lpnBsStockRow.getObject("org_code"));
		p.setObject("mn_code", lpnLastBsMnLpnRow.getString("mn_code"));
		p.setObject("mn_src_type", 2);
		p.setObject("mn_out_by", requestHelper.getUser().getUserCode());
		p.setObject("mn_out_date", masterDaoHelper.getServerDateTime());

		p.setObject("lpn_id", lpnBsStockRow.getObject("lpn_id"));
		p.setObject("lpn", lpnBsStockRow.getObject("lpn"));
		p.setObject("out_store_code", lpnBsStockRow.getObject("store_code"));
		p.setObject("out_storeloc_code", lpnBsStockRow.getObject("storeloc_code"));
		p.setObject("mtrl_code", lpnBsStockRow.getObject("mtrl_code"));
		p.setObject("main_code", bsMoMtrllocWithPosCodeT.getObject("main_code"));
		p.setObject("is_main", bsMoMtrllocWithPosCodeT.getObject("is_main"));
		p.setObject("mtrl_spcl", lpnBsMtrlRow.getObject("mtrl_spcl"));

		p.setObject("lotno", lpnBsStockRow.getObject("lotno"));
		p.setObject("sku_code", bsMoMtrllocWithPosCodeT.getObject("sku_code"));

		String lpnSkuCode = lpnBsStockRow.getString("sku_code");
		String mtrllocSkuCode = bsMoMtrllocWithPosCodeT.getString("sku_code");
		// is_cmp_sku is "y" only when the binding has a SKU and it equals the reel's SKU.
		if (StringUtils.isNotEmpty(mtrllocSkuCode) && StringUtils.equals(lpnSkuCode, mtrllocSkuCode)) {
			p.setObject("is_cmp_sku", "y");
		} else {
			p.setObject("is_cmp_sku", "n");
		}

		// The new row starts with initial and remaining quantity equal to the borrowed qty, in
		// states 1 and 1.
		p.setObject("lpn_init_qty", qty);
		p.setObject("lpn_out_stat", 1);
		p.setObject("lpn_mp_stat", 1);

		p.setObject("is_rcv", lpnLastBsMnLpnRow.getObject("is_rcv"));
		p.setObject("rcv_by", lpnLastBsMnLpnRow.getObject("rcv_by"));
		p.setObject("rcv_date", lpnLastBsMnLpnRow.getObject("rcv_date"));
		p.setObject("is_wrqueue", lpnLastBsMnLpnRow.getObject("is_wrqueue"));
		// 退料类型清空
		p.setObject("bk_type", BigDecimal.ZERO);

		p.setObject("is_rc", lpnLastBsMnLpnRow.getObject("is_rc"));

		p.setObject("is_bind", lpnLastBsMnLpnRow.getObject("is_bind"));
		p.setObject("is_auto_bind", lpnLastBsMnLpnRow.getObject("is_auto_bind"));
		p.setObject("is_check_qty", lpnLastBsMnLpnRow.getObject("is_check_qty"));
		p.setObject("is_online_check", lpnLastBsMnLpnRow.getObject("is_online_check"));

		p.setObject("tf_m_stat", lpnLastBsMnLpnRow.getObject("tf_m_stat"));

		p.setObject("remain_qty", qty);
		p.setObject("mn_out_way", 3);// 元数据出库方式

		p.setObject("is_out_qc", lpnLastBsMnLpnRow.getObject("is_out_qc"));

		// location
		p.setObject("wp_code", bsMoMtrllocWithPosCodeT.getObject("wp_code"));
		p.setObject("pl_code", bsMoMtrllocWithPosCodeT.getObject("pl_code"));
		p.setObject("dev_code", bsMoMtrllocWithPosCodeT.getObject("dev_code"));
		p.setObject("sub_code", bsMoMtrllocWithPosCodeT.getObject("sub_code"));
		p.setObject("pos_code", bsMoMtrllocWithPosCodeT.getObject("pos_code"));

		p.setObject("pos_type", bsMoMtrllocWithPosCodeT.getObject("pos_type"));
		p.setObject("dosage", bsMoMtrllocWithPosCodeT.getObject("dosage"));

		p.setObject("mn_code_t", lpnLastBsMnLpnRow.getObject("mn_code_t"));
		p.setObject("wp_code_t", lpnLastBsMnLpnRow.getObject("wp_code_t"));
		p.setObject("pl_code_t", lpnLastBsMnLpnRow.getObject("pl_code_t"));
		p.setObject("dev_code_t", lpnLastBsMnLpnRow.getObject("dev_code_t"));
		p.setObject("sub_code_t", lpnLastBsMnLpnRow.getObject("sub_code_t"));
		p.setObject("pos_code_t", lpnLastBsMnLpnRow.getObject("pos_code_t"));

		masterDaoHelper.insertTable("bs_mn_lpn", p);

		// Copies the old row's QC record, if any, to the new mn_inc.
		copyBsMnLpnQcFromBsMnLpnToNewBsMnLpn(lpnLastBsMnLpnRow, p);

		return p;
	}

	private void copyBsMnLpnQcFromBsMnLpnToNewBsMnLpn(DataRow lpnLastBsMnLpnRow, DataRow newLpnBsMnLpnRow) {
		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));

		DataRow tmpRow = checkHelper.checkData("bs_mn_lpn_qc", p, 0L);

		if (null != tmpRow) {

			// The fetched QC row is reused for the insert with only mn_inc replaced.
			tmpRow.setObject("mn_inc", newLpnBsMnLpnRow.getObject("mn_inc"));
			masterDaoHelper.insertTable("bs_mn_lpn_qc", tmpRow);
		}
	}

	/**
	 * 添加退料bsLog--本单
	 *
	 * @param qty 数量
	 * @param bsLpnStockRow lpn库存
	 * @param lpnLastBsMnLpnRow lpn元数据
	 * @param updateBsMnLpnParam 更新lpn元数据
	 */
	private void addBsLogBackWithSameMoCode(BigDecimal qty, DataRow bsLpnStockRow, DataRow lpnLastBsMnLpnRow, DataRow updateBsMnLpnParam) {

		// ------以下插入bs_log -----------

		// 工单退料bsLog
		BsLogDto bsLogDto = new BsLogDto();
		DataRow body = bsLogDto.getBody();
		body.setObject("org_code", bsLpnStockRow.getObject("org_code"));
		body.setObject("evt_code", "EVT_MES00017");

		body.setObject("evt_date", masterDaoHelper.getServerDateTime());
		body.setObject("evt_by", requestHelper.getUser().getUserCode());
		body.setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
		body.setObject("lpn", bsLpnStockRow.getObject("lpn"));

		body.setObject("mtrl_code", bsLpnStockRow.getObject("mtrl_code"));

		BigDecimal remainQty = lpnLastBsMnLpnRow.getNumeric("remain_qty");
		// Logs the reel going from its remaining quantity down by qty: remain 300 and qty 300 log
		// 300 before and 0 after.
		body.setObject("lpn_qty", NumberUtils.subtract(remainQty, qty));
		body.setObject("lpn_qty_bf", remainQty);
		// 原工单
		body.setObject("mo_code", lpnLastBsMnLpnRow.getString("mn_code"));

		DataRow otherRow = bsLogDto.add("bs_mn_lpn");
		otherRow.addAll(updateBsMnLpnParam);
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * 添加变更bsLog
	 *
	 * @param qty 数量
	 * @param moCodeT 目标工单
	 * @param lpnBsLpnStockRow lpn库存
	 * @param insertBsMnLpnParam 新增的lpn元数据
	 */
	private void addBsLogMpWithSameMoCode(BigDecimal qty, String moCodeT, DataRow lpnBsLpnStockRow, DataRow insertBsMnLpnParam) {

		BsLogDto bsLogDto = new BsLogDto();
		DataRow body = bsLogDto.getBody();
		body.setObject("org_code", lpnBsLpnStockRow.getObject("org_code"));
		body.setObject("evt_code", "EVT_MES00017");

		body.setObject("evt_date", masterDaoHelper.getServerDateTime());
		body.setObject("evt_by", requestHelper.getUser().getUserCode());
		body.setObject("lpn_id", lpnBsLpnStockRow.getString("lpn_id"));
		body.setObject("lpn", lpnBsLpnStockRow.getString("lpn"));
		body.setObject("mtrl_code", lpnBsLpnStockRow.getString("mtrl_code"));

		// The target side logs the quantity rising from 0 to qty on the target order.
		body.setObject("lpn_qty", qty);
		body.setObject("lpn_qty_bf", BigDecimal.ZERO);

		body.setObject("mo_code", moCodeT);

		DataRow otherRow = bsLogDto.add("bs_mn_lpn");
		otherRow.addAll(insertBsMnLpnParam);
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * 更新成盘退lpn元数据行对象
	 *
	 * @param qty 数量
	 * @param bsLpnStockRow lpn库存
	 * @param lpnBsMnLpnOldRow 旧lpn元数据
	 * @return 更新参数行
	 */
	private DataRow updateBsMnLpnBackWithDifferentMoCode(BigDecimal qty, DataRow bsLpnStockRow, DataRow lpnBsMnLpnOldRow) {

		DataRow p = DataRowImpl.create();
		// Same closing values as the same-order update: states 2 and 5, bk_qty increased by qty,
		// return type 5.
		p.setObject("lpn_out_stat", 2);
		p.setObject("lpn_mp_stat", 5);
		BigDecimal bkQty = lpnBsMnLpnOldRow.getNumeric("bk_qty");
		p.setObject("bk_qty", NumberUtils.add(bkQty, qty));
		p.setObject("bk_by", requestHelper.getUser().getUserCode());
		p.setObject("bk_date", masterDaoHelper.getServerDateTime());
		p.setObject("bk_type", 5);

		p.setObject("lbk_qty", qty);

		p.setObject("in_store_code", bsLpnStockRow.getObject("store_code"));

		p.setObject("userrt_initqty", qty);

		// old_xx change_xxx
		p.setObject("old_org_code", bsLpnStockRow.getObject("org_code"));
		p.setObject("old_mn_inc", lpnBsMnLpnOldRow.getObject("mn_inc"));
		p.setObject("old_lpn_out_stat", lpnBsMnLpnOldRow.getObject("lpn_out_stat"));
		p.setObject("old_lpn_mp_stat", lpnBsMnLpnOldRow.getObject("lpn_mp_stat"));

		p.setObject("old_bk_qty", lpnBsMnLpnOldRow.getObject("bk_qty"));
		p.setObject("old_bk_by", lpnBsMnLpnOldRow.getObject("bk_by"));
		p.setObject("old_bk_date", lpnBsMnLpnOldRow.getObject("bk_date"));
		p.setObject("old_bk_type", lpnBsMnLpnOldRow.getObject("bk_type"));

		p.setObject("old_lbk_qty", lpnBsMnLpnOldRow.getObject("lbk_qty"));

		p.setObject("old_in_store_code", lpnBsMnLpnOldRow.getObject("in_store_code"));

		p.setObject("old_userrt_initqty", lpnBsMnLpnOldRow.getObject("userrt_initqty"));

		masterDaoHelper.updateTable("bs_mn_lpn", p);
		return p;
	}

	/**
	 * 新建lpn库存移动 成盘退
	 *
	 * @param qty 数量
	 * @param bsLpnStockRow lpn库存
	 * @param lpnBsMnLpnOldRow lpn元数据
	 * @param externalParams 外部参数
	 * @return bs_queue行对象
	 */
	private List<DataRow> insertBsQueueBackWithDifferentMoCode(BigDecimal qty, DataRow bsLpnStockRow, DataRow lpnBsMnLpnOldRow,
			DataRow externalParams) {
		int optSrcType = externalParams.existsAndNotEmpty("opt_src_type") ? externalParams.getInt("opt_src_type") : 48;
		List<DataRow> bsQueueRowList = new ArrayList<>();
		// ------以下插入bs_queue--记录物料退料------------------------

		String orgCode = bsLpnStockRow.getString("org_code");
		DataRow lpnBsMoRow = getBsMo(orgCode, lpnBsMnLpnOldRow.getString("mn_code"));

		// 创建公共列基础数据
		DataRow bsQueueInsertP = DataRowImpl.create();

		// 机构 必填
		bsQueueInsertP.setObject("org_code", orgCode);

		// One transaction code is shared by every queue row of this return; trx_seq tells them
		// apart.
		String trxCode = createTrxCode(orgCode);
		bsQueueInsertP.setObject("trx_code", trxCode);
		bsQueueInsertP.setObject("trx_date", masterDaoHelper.getServerDateTime());

		bsQueueInsertP.setObject("trx_by", requestHelper.getUser().getUserCode());
		bsQueueInsertP.setObject("trx_type", "BS0050");

		bsQueueInsertP.setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
		bsQueueInsertP.setObject("lpn", bsLpnStockRow.getObject("lpn"));

		bsQueueInsertP.setObject("store_code", bsLpnStockRow.getObject("store_code"));

		bsQueueInsertP.setObject("quantity", qty);
		bsQueueInsertP.setObject("erp_lotno", bsLpnStockRow.getObject("erp_lotno"));

		bsQueueInsertP.setObject("sku_code", bsLpnStockRow.getObject("sku_code"));

		bsQueueInsertP.setObject("mo_code", lpnBsMnLpnOldRow.getObject("mn_code"));
		// erp_mo comes from the reel's source order, since this records the return from it.
		bsQueueInsertP.setObject("erp_mo", lpnBsMoRow.getObject("erp_mo"));

		bsQueueInsertP.setObject("opt_src_type", optSrcType);
		bsQueueInsertP.setObject("main_code", lpnBsMnLpnOldRow.getObject("main_code"));
		bsQueueInsertP.setObject("trx_post", "n");
		bsQueueInsertP.setObject("post_num", BigDecimal.ZERO);
		bsQueueInsertP.setObject("is_del", "n");
		bsQueueInsertP.setObject("o_inf_type", 1);
		bsQueueInsertP.setObject("ref_trx_seq", 0L);

		bsQueueInsertP.setObject("merge_qty", BigDecimal.ZERO);

		// 根据商品配置将商品根据trx_seq 以不同物料多笔记录插入到 bs_queue
		DataTable bsComplexMtrlSumTable = getBsComplexMtrlSumBoardQtyList(orgCode, lpnBsMnLpnOldRow.getString("mtrl_code"));
		// A complex material writes one row per component with quantity board_qty × qty and
		// trx_seq 1, 2, …; components with board_qty 2 and 3 and a qty of 100 give 200 at seq 1
		// and 300 at seq 2. Each row gets its own queue_inc.
		if (bsComplexMtrlSumTable.isNotEmpty()) {

			// trx_type+trx_seq 唯一键
			BigDecimal trxSeq = BigDecimal.ONE;
			for (DataRowImpl dr : bsComplexMtrlSumTable.getRows()) {

				// 唯一键一部分 必填
				String mtrlCode = dr.getString("mtrl_code");

				BigDecimal boardQty = dr.getNumeric("board_qty");

				DataRow tmpP = DataRowImpl.create();
				tmpP.addAll(bsQueueInsertP);
				tmpP.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
				tmpP.setObject("trx_seq", trxSeq);// 唯一键一部分
				tmpP.setObject("mtrl_code", mtrlCode);
				tmpP.setNumeric("quantity", NumberUtils.multiply(boardQty, qty));// 数量

				bsQueueRowList.add(tmpP);

				trxSeq = NumberUtils.add(trxSeq, BigDecimal.ONE);
			}
		} else {
			// 一般物料 只需要插入一笔

			// 生成主键
			bsQueueInsertP.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));

			// 唯一键一部分 固定1
			bsQueueInsertP.setObject("trx_seq", BigDecimal.ONE);

			// 唯一键一部分 物料编码
			bsQueueInsertP.setObject("mtrl_code", lpnBsMnLpnOldRow.getString("mtrl_code"));

			// A plain material writes one row with trx_seq 1 and the reel's material.
			bsQueueRowList.add(bsQueueInsertP);
		}

		for (DataRow x : bsQueueRowList) {
			masterDaoHelper.insertTable("bs_queue", x);
		}
		return bsQueueRowList;
	}

	// 创建交易代码
	private String createTrxCode(String orgCode) {
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("dn_rule_code", "BS_TRX_CODE");
		return bsService.createCode(p);
	}

	private void insertBsMtrlTranBackWithDifferentMoCode(BigDecimal qty, DataRow bsLpnStockRow, DataRow lpnBsMnLpnOldRow,
			DataRow bsQueueRow) {

		// ------以下插入bs_mtrl_tran------------------------

		DataRow p = DataRowImpl.create();

		// columns
		p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
		p.setObject("org_code", bsLpnStockRow.getObject("org_code"));
		p.setObject("trx_code", bsQueueRow.getObject("trx_code"));
		p.setObject("trx_seq", bsQueueRow.getObject("trx_seq"));
		p.setObject("trx_type", "BS0050");
		p.setObject("trx_date", masterDaoHelper.getServerDateTime());

		p.setObject("trx_by", requestHelper.getUser().getUserCode());
		p.setObject("is_vmtran", "n");
		p.setObject("opt_src_type", bsQueueRow.getObject("opt_src_type"));

		// trx_qty is the reel quantity, not a component quantity, and io_type 1 marks the return
		// side.
		p.setObject("trx_qty", qty);

		p.setObject("io_type", 1);
		p.setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
		p.setObject("lpn", bsLpnStockRow.getObject("lpn"));
		p.setObject("mtrl_code", bsLpnStockRow.getObject("mtrl_code"));
		p.setObject("erp_lotno", bsLpnStockRow.getObject("erp_lotno"));

		p.setObject("sku_code", bsLpnStockRow.getObject("sku_code"));

		p.setObject("mo_code", lpnBsMnLpnOldRow.getObject("mn_code"));

		p.setObject("store_code", bsLpnStockRow.getObject("store_code"));

		p.setObject("ref_trx_seq", 0);

		masterDaoHelper.insertTable("bs_mtrl_tran", p);
	}

	/**
	 * 添加退料bsLog -跨工单
	 *
	 * @param qty 数量
	 * @param bsLpnStockRow lpn库存
	 * @param lpnBsMnLpnOldRow lpn元数据
	 * @param updateBsMnLpnRow 更新lpn元数据
	 */
	private void insertBsLogBackWithDifferentMoCode(BigDecimal qty, DataRow bsLpnStockRow, DataRow lpnBsMnLpnOldRow,
			DataRow updateBsMnLpnRow) {

		// ------以下插入bs_log -----------

		// 工单退料bsLog
		BsLogDto bsLogDto = new BsLogDto();
		DataRow body = bsLogDto.getBody();
		body.setObject("org_code", bsLpnStockRow.getObject("org_code"));
		body.setObject("evt_code", "EVT_WMS00049");

		body.setObject("evt_date", masterDaoHelper.getServerDateTime());
		body.setObject("evt_by", requestHelper.getUser().getUserCode());
		body.setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
		body.setObject("lpn", bsLpnStockRow.getObject("lpn"));

		body.setObject("mtrl_code", bsLpnStockRow.getObject("mtrl_code"));

		body.setObject("lpn_qty", qty);
		body.setObject("lpn_qty_bf", BigDecimal.ZERO);

		// 原工单
		body.setObject("mo_code", lpnBsMnLpnOldRow.getObject("mn_code"));

		// bsLog 中 bs_lpn_stock 的表数据
		DataRow bsLpnStockLog = DataRowImpl.create();

		// The stock detail shows location state 2 → 1 and quantity 0 → qty, the reel coming back
		// into stock.
		bsLpnStockLog.setObject("old_loc_stat", 2);
		bsLpnStockLog.setObject("loc_stat", 1);

		bsLpnStockLog.setObject("old_lpn_qty", BigDecimal.ZERO);
		bsLpnStockLog.setObject("lpn_qty", qty);
		bsLogDto.add("bs_lpn_stock").addAll(bsLpnStockLog);

		// bsLog 中 bs_mn_lpn 的表数据
		bsLogDto.add("bs_mn_lpn").addAll(updateBsMnLpnRow);
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * 新建lpn元数据行对象-跨工单
	 *
	 * @param qty 数量
	 * @param lpnMoCode 目标工单
	 * @param aisRc 是否受控
	 * @param lpnBsStockRow lpn库存
	 * @param lpnBsMtrlRow 物料档案
	 * @param lpnLastBsMnLpnRow lpn元数据
	 * @param bsMoMtrllocWithPosCodeT 物料位置绑定信息
	 * @return 行对象
	 */
	private DataRow insertBsMnLpnMpWithDifferentMoCode(BigDecimal qty, String lpnMoCode, String aisRc, DataRow lpnBsStockRow,
			DataRow lpnBsMtrlRow, DataRow lpnLastBsMnLpnRow, DataRow bsMoMtrllocWithPosCodeT) {
		// ------以下插入bs_mn_lpn-----------

		DataRow p = DataRowImpl.create();
		// columns
		p.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));
		p.setObject("org_code", lpnBsStockRow.getObject("org_code"));
		// save passes the target order here, so the new metadata row belongs to the target.
		p.setObject("mn_code", lpnMoCode);
		p.setObject("mn_src_type", 2);
		p.setObject("mn_out_by", requestHelper.getUser().getUserCode());
		p.setObject("mn_out_date", masterDaoHelper.getServerDateTime());

		p.setObject("lpn_id", lpnBsStockRow.getObject("lpn_id"));
		p.setObject("lpn", lpnBsStockRow.getObject("lpn"));
		p.setObject("out_store_code", lpnBsStockRow.getObject("store_code"));

		p.setObject("out_storeloc_code", lpnBsStockRow.getObject("storeloc_code"));
		p.setObject("mtrl_code", lpnBsStockRow.getObject("mtrl_code"));

		p.setObject("main_code", bsMoMtrllocWithPosCodeT.getObject("main_code"));
		p.setObject("is_main", bsMoMtrllocWithPosCodeT.getObject("is_main"));

		// bs_mtrl
		p.setObject("mtrl_spcl", lpnBsMtrlRow.getObject("mtrl_spcl"));

		p.setObject("lotno", lpnBsStockRow.getObject("lotno"));
		p.setObject("sku_code", bsMoMtrllocWithPosCodeT.getObject("sku_code"));

		// lpn 和 目标工单的物料位置绑定 比较sku
		String lpnSkuCode = lpnBsStockRow.getString("sku_code");
		String mtrllocSkuCode = bsMoMtrllocWithPosCodeT.getString("sku_code");
		if (StringUtils.isNotEmpty(mtrllocSkuCode) && StringUtils.equals(lpnSkuCode, mtrllocSkuCode)) {
			p.setObject("is_cmp_sku", "y");
		} else {
			p.setObject("is_cmp_sku", "n");
		}

		p.setObject("lpn_init_qty", qty);
		p.setObject("lpn_out_stat", 1);
		p.setObject("lpn_mp_stat", 1);

		p.setObject("is_rcv", lpnLastBsMnLpnRow.getObject("is_rcv"));
		p.setObject("rcv_by", lpnLastBsMnLpnRow.getObject("rcv_by"));
		p.setObject("rcv_date", lpnLastBsMnLpnRow.getObject("rcv_date"));
		p.setObject("is_wrqueue", lpnLastBsMnLpnRow.getObject("is_wrqueue"));
		// 退料类型清空
		p.setObject("bk_type", BigDecimal.ZERO);

		// The restriction flag is the one save computed for the target, not the old row's; binding
		// and check flags and tf_m_stat are not copied, unlike the same-order insert.
		p.setObject("is_rc", aisRc);

		p.setObject("remain_qty", qty);
		p.setObject("mn_out_way", 3);// 元数据出库方式

		p.setObject("is_out_qc", lpnLastBsMnLpnRow.getObject("is_out_qc"));

		// location
		p.setObject("wp_code", bsMoMtrllocWithPosCodeT.getObject("wp_code"));
		p.setObject("pl_code", bsMoMtrllocWithPosCodeT.getObject("pl_code"));

		p.setObject("dev_code", bsMoMtrllocWithPosCodeT.getObject("dev_code"));
		p.setObject("sub_code", bsMoMtrllocWithPosCodeT.getObject("sub_code"));
		p.setObject("pos_code", bsMoMtrllocWithPosCodeT.getObject("pos_code"));

		p.setObject("pos_type", bsMoMtrllocWithPosCodeT.getObject("pos_type"));
		p.setObject("dosage", bsMoMtrllocWithPosCodeT.getObject("dosage"));

		// 变更目标
		p.setObject("mn_code_t", lpnLastBsMnLpnRow.getObject("mn_code_t"));
		p.setObject("wp_code_t", lpnLastBsMnLpnRow.getObject("wp_code_t"));
		p.setObject("pl_code_t", lpnLastBsMnLpnRow.getObject("pl_code_t"));
		p.setObject("dev_code_t", lpnLastBsMnLpnRow.getObject("dev_code_t"));
		p.setObject("sub_code_t", lpnLastBsMnLpnRow.getObject("sub_code_t"));
		p.setObject("pos_code_t", lpnLastBsMnLpnRow.getObject("pos_code_t"));
		// 插入元数据行
		masterDaoHelper.insertTable("bs_mn_lpn", p);

		copyBsMnLpnQcFromBsMnLpnToNewBsMnLpn(lpnLastBsMnLpnRow, p);

		return p;
	}

	/**
	 * 新增一行到bs_rc_lpn
	 *
	 * @param orgCode 组织编码
	 * @param arcCode 被控码
	 * @param mnInc 新元数据流水号
	 * @param newLpnBsStockRow lpn库存
	 */
	private void addBsRcLpn(String orgCode, String arcCode, long mnInc, DataRow newLpnBsStockRow) {

		DataRow insertP = DataRowImpl.create();
		// Links the restriction code to the reel and to the new metadata row, under a generated
		// id.
		insertP.setObject("rc_lpn_id", uuidHelper.next());
		insertP.setObject("org_code", orgCode);
		insertP.setObject("rc_code", arcCode);
		insertP.setObject("lpn_id", newLpnBsStockRow.getObject("lpn_id"));
		insertP.setObject("lpn", newLpnBsStockRow.getObject("lpn"));
		insertP.setObject("mn_inc", mnInc);

		masterDaoHelper.insertTable("bs_rc_lpn", insertP);
	}

	/**
	 * 工单间变更--新建bs_queue,发料用
	 *
	 * @param qty 数量
	 * @param bsLpnStockRow lpn库存
	 * @param lpnLastBsMnLpnRow lpn元数据
	 * @param bsMoTargetRow 目标工单
	 * @param bsMoMtrllocWithPosCodeTargetRow 物料位置绑定信息
	 * @param externalParams 外部参数
	 * @return bs_queue的行对象
	 */
	private List<DataRow> insertBsQueueMpWithDifferentMoCode(BigDecimal qty, DataRow bsLpnStockRow, DataRow lpnLastBsMnLpnRow,
			DataRow bsMoTargetRow, DataRow bsMoMtrllocWithPosCodeTargetRow, DataRow externalParams) {
		String orgCode = bsLpnStockRow.getString("org_code");
		int optSrcType = externalParams.existsAndNotEmpty("opt_src_type") ? externalParams.getInt("opt_src_type") : 48;
		// -------------插入工单间变更业务记录---------------------------

		List<DataRow> queueRowList = new ArrayList<>();
		// 创建公共列基础数据
		DataRow bsQueueInsertP = DataRowImpl.create();

		// 机构 必填
		bsQueueInsertP.setObject("org_code", orgCode);

		String trxCode = createTrxCode(orgCode);
		bsQueueInsertP.setObject("trx_code", trxCode);
		bsQueueInsertP.setObject("trx_date", masterDaoHelper.getServerDateTime());

		bsQueueInsertP.setObject("trx_by", requestHelper.getUser().getUserCode());
		// Issue side of the transfer, mirroring the return rows but with type WMS0003 and the
		// target order's code and erp_mo.
		bsQueueInsertP.setObject("trx_type", "WMS0003");

		bsQueueInsertP.setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
		bsQueueInsertP.setObject("lpn", bsLpnStockRow.getObject("lpn"));

		bsQueueInsertP.setObject("store_code", bsLpnStockRow.getObject("store_code"));

		bsQueueInsertP.setObject("quantity", qty);
		bsQueueInsertP.setObject("erp_lotno", bsLpnStockRow.getObject("erp_lotno"));

		bsQueueInsertP.setObject("sku_code", bsLpnStockRow.getObject("sku_code"));

		bsQueueInsertP.setObject("mo_code", bsMoTargetRow.getObject("mo_code"));
		bsQueueInsertP.setObject("erp_mo", bsMoTargetRow.getObject("erp_mo"));

		bsQueueInsertP.setObject("opt_src_type", optSrcType);
		bsQueueInsertP.setObject("main_code", bsMoMtrllocWithPosCodeTargetRow.getObject("main_code"));
		bsQueueInsertP.setObject("trx_post", "n");

		bsQueueInsertP.setObject("is_del", "n");
		bsQueueInsertP.setObject("o_inf_type", 1);
		bsQueueInsertP.setObject("ref_trx_seq", 0L);

		bsQueueInsertP.setObject("merge_qty", BigDecimal.ZERO);

		// 根据商品配置将商品根据trx_seq 以不同物料多笔记录插入到 bs_queue
		DataTable bsComplexMtrlSumTable = getBsComplexMtrlSumBoardQtyList(orgCode, lpnLastBsMnLpnRow.getString("mtrl_code"));
		// Component expansion works as on the return side, so both sides produce the same number
		// of queue rows for a complex material.
		if (bsComplexMtrlSumTable.isNotEmpty()) {

			// trx_type+trx_seq 唯一键
			BigDecimal trxSeq = BigDecimal.ONE;
			for (DataRowImpl dr : bsComplexMtrlSumTable.getRows()) {

				// 唯一键一部分 必填
				String mtrlCode = dr.getString("mtrl_code");

				BigDecimal boardQty = dr.getNumeric("board_qty");

				DataRow tmpP = DataRowImpl.create();
				tmpP.addAll(bsQueueInsertP);
				tmpP.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
				tmpP.setNumeric("trx_seq", trxSeq);// 唯一键一部分
				tmpP.setString("mtrl_code", mtrlCode);
				tmpP.setNumeric("quantity", NumberUtils.multiply(boardQty, qty));// 数量

				queueRowList.add(tmpP);

				trxSeq = NumberUtils.add(trxSeq, BigDecimal.ONE);
			}
		} else {

			// 一般物料 只需要插入一笔

			// 生成主键
			bsQueueInsertP.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));

			// 唯一键一部分 固定1
			bsQueueInsertP.setObject("trx_seq", BigDecimal.ONE);

			// 唯一键一部分 物料编码
			bsQueueInsertP.setObject("mtrl_code", lpnLastBsMnLpnRow.getObject("mtrl_code"));

			queueRowList.add(bsQueueInsertP);
		}

		queueRowList.forEach(x -> {
			masterDaoHelper.insertTable("bs_queue", x);
		});
		return queueRowList;
	}

	/**
	 * 跨工单-新建bs_mtrl_tran
	 *
	 * @param qty 数量
	 * @param bsLpnStockRow lpn库存
	 * @param lpnLastBsMnLpnRow lpn元数据
	 * @param bsQueueRow bs_queue行
	 */
	private void insertBsMtrlTranMpWithDifferentMoCode(BigDecimal qty, DataRow bsLpnStockRow, DataRow lpnLastBsMnLpnRow, DataRow bsQueueRow) {

		DataRow p = DataRowImpl.create();

		// columns
		p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
		p.setObject("org_code", bsLpnStockRow.getObject("org_code"));
		p.setObject("trx_code", bsQueueRow.getObject("trx_code"));
		p.setObject("trx_seq", bsQueueRow.getObject("trx_seq"));
		p.setObject("trx_type", "WMS0003");
		p.setObject("trx_date", masterDaoHelper.getServerDateTime());

		p.setObject("trx_by", requestHelper.getUser().getUserCode());
		p.setObject("is_vmtran", "n");
		p.setObject("opt_src_type", bsQueueRow.getObject("opt_src_type"));

		p.setObject("trx_qty", qty);

		// io_type 2 marks the issue side; trx_code and trx_seq tie it to the first issue queue
		// row.
		p.setObject("io_type", 2);
		p.setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
		p.setObject("lpn", bsLpnStockRow.getObject("lpn"));
		p.setObject("mtrl_code", bsLpnStockRow.getObject("mtrl_code"));
		p.setObject("erp_lotno", bsLpnStockRow.getObject("erp_lotno"));

		p.setObject("sku_code", bsLpnStockRow.getObject("sku_code"));

		p.setObject("mo_code", lpnLastBsMnLpnRow.getObject("mn_code"));

		p.setObject("store_code", bsLpnStockRow.getObject("store_code"));

		p.setObject("ref_trx_seq", 0);

		masterDaoHelper.insertTable("bs_mtrl_tran", p);
	}

	/**
	 * 跨工单-添加发料bsLog
	 *
	 * @param qty 数量
	 * @param moCodeT 目标工单
	 * @param bsLpnStockRow lpn库存
	 * @param updateBsMnLpnRow lpn元数据
	 * @param externalParams 外部参数
	 */
	private void insertBsLogMpWithDifferentMoCode(BigDecimal qty, String moCodeT, DataRow bsLpnStockRow, DataRow updateBsMnLpnRow,
			DataRow externalParams) {

		// ------以下插入bs_log -----------

		BsLogDto bsLogDto = new BsLogDto();
		DataRow body = bsLogDto.getBody();
		// The event defaults to EVT_WMS00030 unless externalParams carry evt_code.
		String evtCode = externalParams.existsAndNotEmpty("evt_code") ? externalParams.getString("evt_code") : "EVT_WMS00030";
		body.setObject("org_code", bsLpnStockRow.getObject("org_code"));
		body.setObject("evt_code", evtCode);

		body.setObject("evt_date", masterDaoHelper.getServerDateTime());
		body.setObject("evt_by", requestHelper.getUser().getUserCode());
		body.setObject("lpn_id", bsLpnStockRow.getString("lpn_id"));
		body.setObject("lpn", bsLpnStockRow.getString("lpn"));
		body.setObject("mtrl_code", bsLpnStockRow.getString("mtrl_code"));

		body.setObject("lpn_qty", BigDecimal.ZERO);
		body.setObject("lpn_qty_bf", qty);

		body.setObject("mo_code", moCodeT);

		// bsLog 中 bs_lpn_stock 的表数据
		DataRow bsLpnStockLog = DataRowImpl.create();

		// The stock detail is the reverse of the return log: location state 1 → 2 and quantity qty
		// → 0, the reel leaving stock for the target order.
		bsLpnStockLog.setObject("old_loc_stat", 1);
		bsLpnStockLog.setObject("loc_stat", 2);

		bsLpnStockLog.setObject("old_lpn_qty", qty);
		bsLpnStockLog.setObject("lpn_qty", BigDecimal.ZERO);

		bsLogDto.add("bs_lpn_stock").addAll(bsLpnStockLog);

		// bsLog 中 bs_mn_lpn 的表数据
		bsLogDto.add("bs_mn_lpn").addAll(updateBsMnLpnRow);
		bsService.insertBsLog(bsLogDto);

	}

	/**
	 * 调用SMT_RemovePreSL，预领料作废
	 *
	 * @param orgCode 组织编码
	 * @param moCode 原单据编码
	 * @param lpnId 条码ID
	 * @param lpn 条码编码
	 */
	private void invokeSmtRemovePreSl(String orgCode, String moCode, String lpnId, String lpn) {
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", orgCode);
		p.setObject("amo_code", moCode);
		p.setObject("alpn_id", lpnId);
		// Uses remove tag 0 and a remark naming the lpn.
		p.setObject("remove_tag", 0);
		p.setObject("aremark", messageHelper.getAsFormat("smt.msg.0232", new Object[] { lpn }));
		smtRelieveCommonService.smtRemovePreSL(p);
	}

	/**
	 * 获取商品配置信息,包含"目标物料编码","子物料复制数量",根据trx_seq 以不同物料多笔记录插入到 bs_queue
	 *
	 * @param orgCode 机构
	 * @param mtrlCode 商品物料编码
	 * @return DataTable 物料编码，子物料复制数量
	 */
	private DataTable getBsComplexMtrlSumBoardQtyList(String orgCode, String mtrlCode) {

		// Sums board_qty per component of the complex material; a plain material returns no rows.
		String sql = "select mtrl_code ,sum(board_qty)as board_qty  \n" + "from bs_complex_mtrl \n"
				+ "where org_code =:org_code \n" + "and complex_mtrl_code =:mtrl_code \n" + "group by mtrl_code  ";

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mtrl_code", mtrlCode);

		return masterDaoHelper.select(sql, p);
	}

	/**
	 * 获取工单物料位置绑定信息,用于不重复的比较
	 *
	 * @param orgCode 组织编码
	 * @param moCode 工单
	 * @return DataTable dev_code pos_code main_code
	 */
	private DataTable getMtrllocAsMl(String orgCode, String moCode) {
		// Main bindings only, with pos_type 1 to 3, and every pos_type 2 row collapsed to position
		// "-". These form the "required" set for the status rules.
		String sql = "select dev_code ,case when pos_type =2 then N'-'else pos_code end pos_code,main_code  \n"
				+ "    from bs_mo_mtrlloc \n"
				+ "    where org_code =:org_code and mo_code=:mo_code \n"
				+ "    and is_main ='y' and pos_type in(1,2,3) \n"
				+ "    group by dev_code ,case when pos_type=2 then N'-' else pos_code end ,main_code ";

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);

		return masterDaoHelper.select(sql, p);
	}

	/**
	 * 获取工单下不重复的物料元数据(lpn_mp_stat为1,2),用于不重复的比较
	 *
	 * @param orgCode 组织编码
	 * @param moCode 工单
	 * @return DataTable dev_code pos_code main_code mtrl_spcl
	 */
	private DataTable getBsMnLpnForBlAsCl(String orgCode, String moCode) {
		// Reels in material state 1 or 2 on the order, keyed the same way as the bindings;
		// mtrl_spcl is kept for the pcb test.
		String sql = "   select dev_code,case when pos_type=2 then N'-' else pos_code end pos_code ,main_code ,mtrl_spcl  \n" + "   from bs_mn_lpn \n"
				+ "   where org_code =:org_code and mn_code=:mo_code and lpn_mp_stat in (1,2)\n"
				+ "   group by dev_code,case when pos_type =2 then N'-' else pos_code end ,\n"
				+ "   main_code ,mtrl_spcl";

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);

		return masterDaoHelper.select(sql, p);
	}

	/**
	 * 获取工单下不重复的物料元数据(lpn_mp_stat为1,2,3),用于不重复的比较
	 *
	 * @param orgCode 组织编码
	 * @param moCode 工单
	 * @return DataTable dev_code pos_code main_code mtrl_spcl
	 */
	private DataTable getBsMnLpnForRtnAsCl(String orgCode, String moCode) {
		// Same as the issue query but also counts state 3, so the rollback sees more reels as
		// present.
		String sql = "   select dev_code,case when pos_type=2 then N'-' else pos_code end pos_code ,main_code ,mtrl_spcl  \n" + "   from bs_mn_lpn \n"
				+ "   where org_code =:org_code and mn_code=:mo_code and lpn_mp_stat in (1,2,3)\n"
				+ "   group by dev_code,case when pos_type =2 then N'-' else pos_code end ,\n"
				+ "   main_code ,mtrl_spcl";

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);

		return masterDaoHelper.select(sql, p);
	}

}
