/*
 * Validates and saves bad-material returns against a warehouse auxiliary bill (wms_aux), extending
 * the shared back-material service. The check methods run as scan steps that share one mutable
 * params DataRow: the bill step copies header values into params, and later steps read those
 * values. Those later steps check the scanned LPN, choose the material to show, and validate
 * quantity, defect item and location. saveBadBack then writes the bill LPN, QC and bill-line rows,
 * may close the bill, and posts through the LPN trace services. handover_type decides whether
 * online-check or in-stock columns are filled and whether trace posting happens; mn_src_type and
 * the order's phase_type choose between the IMS and non-IMS LPN services.
 */
package com.renvevex.ims.common.service.wms.badbackmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.wms.backmanage.BaseWmsBackMtrlService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackMtrlNotImsByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class BaseWmsBadBackMtrlService extends BaseWmsBackMtrlService {

	/**
	 * Used for the user material-power check in showAuxMtrlDtTable and checkUserMtrlPower, and for
	 * writing the document log when saveBadBack closes a bill.
	 */
	@Autowired
	protected BsService bsService;

	/**
	 * Handles the LPN check and save when the manufacturing order has phase_type 3, instead of the
	 * common LPN service.
	 */
	@Autowired
	protected WmsBackMtrlNotImsByLpnService wmsBackMtrlNotImsByLpnService;

	//步骤1。选择单据
	public void checkSelectBill(DataRow params) {
		//a)基础内容检查
		checkHelper.checkParams(params, new String[] { "org_code", "wms_aux_code" }, 3L);

		//b)工厂有效性检查
		checkHelper.checkData("ims_org", params, 9L);

		//c)单据有效性检查
		DataRow drWmsAux = checkHelper.checkData("wms_aux", params, 51201L);

		// These header values are copied into params because checkSeqLpn requires mn_code,
		// mn_src_type and handover_type and reads them from params, not from the bill.
		params.setString("mn_code", drWmsAux.getString("mn_code"));
		params.setInt("mn_src_type", drWmsAux.getInt("mn_src_type"));
		params.setInt("handover_type", drWmsAux.getInt("handover_type"));

		//d)不良去向判断
		if (params.existsAndNotEmpty("bad_to_store_code")) {
			// A separate row is built so bs_store is looked up by store_code; params carry the
			// target store under bad_to_store_code.
			DataRow checkParams = new DataRowImpl();
			checkParams.setString("org_code", params.getString("org_code"));
			checkParams.setString("store_code", params.getString("bad_to_store_code"));
			checkHelper.checkData("bs_store", checkParams, 74249L);
		}
	}

	//步骤1.选择物料
	public void checkSelectMtrl(DataRow params) {
		//a)检查单据正确性
		this.checkSelectBill(params);

		//根据行项目检查LPN
		wmsBackLpnCommonService.checkLpnByBillBadBack(params);
	}

	/**
	 * Scans by LPN id follow the same path as sequential LPN scans in this service.
	 */
	@Override
	public void checkByLpnId(DataRow params) {
		//检查LPN
		this.checkSeqLpn(params);
	}

	//步骤2.检查和保存不良LPN信息
	public void checkSeqLpn(DataRow params) {
		// Every key listed here must already be in params, so checkSelectBill (or a caller
		// supplying the same header keys) has to run before this step.
		checkHelper.checkParams(params, new String[] { "org_code", "wms_aux_code", "mn_code", "mn_src_type", "handover_type", "lpn" }, 3L);
		String mnCode = params.getString("mn_code");
		int mnSrcType = params.getInt("mn_src_type");
		int handoverType = params.getInt("handover_type");

		// checkUserMtrlPower makes the same change for handover_type 1, so the material-power
		// check is skipped for that type whichever method runs.
		if (1 == handoverType) {
			//不良组件退料不检查是否绑定并且不检查是否已经分配组件的退料权限
			params.setString("is_bind_storeloc", "n");
			params.remove("is_check_user_mtrl_power_by_back");//不良退料不检查是否已经分配组件的退料权限
		}

		//按序列或叫流水或合格扫描LPN不执行库存检查了
		params.setString("is_back_by_seq_lpn", "y");

		//制造订单检查
		if (2 == mnSrcType) {
			// The pairing of mn_src_type 2 with opt_src_type 44, and of other types with 21, is
			// repeated in saveBadBack and saveBadBackNoBill together with event codes EVT_WMS00060
			// and EVT_WMS00026.
			params.setInt("opt_src_type", 44);
			DataRow drBsMo = new DataRowImpl();
			drBsMo.setString("org_code", params.getString("org_code"));
			drBsMo.setString("mo_code", mnCode);
			drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
			int phaseType = drBsMo.getInt("phase_type");
			params.setInt("phase_type", phaseType);
			if (3 == phaseType) {
				//非IMS的制令单退LPN
				DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 1L);
				params.setString("lpn_id", drLpnStock.getString("lpn_id"));

				params.setString("mo_code", mnCode);
				wmsBackMtrlNotImsByLpnService.checkBySingleLpn(params);
			} else {
				//IMS制令的不良退料的LPN检查
				wmsBackLpnCommonService.checkStepScanLpn(params);
			}

		} else {
			params.setInt("opt_src_type", 21);
			wmsBackLpnCommonService.checkStepScanLpn(params);
		}

		// This step requires mtrl_code in params, so the LPN checks above, or the caller, must
		// have placed it there.
		this.getWmsAuxCurMtrlCmpQtyAndGetNextMtrl(params);
	}

	//获得当前单据物料应退料信息，若应退料=0,则重新获取有应退料的物料
	public void getWmsAuxCurMtrlCmpQtyAndGetNextMtrl(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "wms_aux_code", "mtrl_code" }, 3L);
		// The quantities are summed because the same material can sit on more than one bill line;
		// the totals are written back to params for display.
		String queryAuxMtrl = "select sum(audit_uncmp_qty) as audit_uncmp_qty, sum(audit_cmp_qty) as audit_cmp_qty \n" + //
				"  from wms_aux_mtrl \n" + //
				"  where org_code = :org_code and wms_aux_code = :wms_aux_code and mtrl_code = :mtrl_code";
		DataRow drAuxMtrl = masterDaoHelper.selectOne(queryAuxMtrl, params);
		BigDecimal curMtrlUncmpQty = drAuxMtrl.getNumeric("audit_uncmp_qty");
		params.setNumeric("audit_uncmp_qty", curMtrlUncmpQty);
		params.setNumeric("audit_cmp_qty", drAuxMtrl.getNumeric("audit_cmp_qty"));
		// When nothing is left to return for the current material, another material is offered.
		// For example, if the current material has mg_type 1 and the candidates are A (mg_type 2),
		// B (mg_type 1) and C (mg_type 1), B is chosen, being the first mg_type-1 row in the order
		// the query returns.
		if (NumberUtils.lessEqual(curMtrlUncmpQty, BigDecimal.ZERO)) {
			//重新获取应退料物料
			queryAuxMtrl = "select a.org_code, a.mtrl_code, b.mtrl_name, b.mtrl_desc, b.mg_type, \n" + //
					"   sum(a.audit_uncmp_qty) as audit_uncmp_qty, sum(a.audit_cmp_qty) as audit_cmp_qty\n" + //
					"  from wms_aux_mtrl a \n" + //
					"  inner join bs_mtrl b on b.org_code = a.org_code and b.mtrl_code = a.mtrl_code \n" + //
					"  where a.org_code = :org_code and a.wms_aux_code = :wms_aux_code \n" + //
					"  and a.audit_uncmp_qty > 0 \n" + //
					"  group by a.org_code, a.mtrl_code, b.mtrl_name, b.mtrl_desc, b.mg_type ";
			DataTable dsAuxMtrl = masterDaoHelper.select(queryAuxMtrl, params);
			if (dsAuxMtrl.isNotEmpty()) {
				//只取与当前物料管理类型相同的下一个有未退量的物料
				DataRow drNextMtrl = DataRowImpl.create();
				//当前物料
				DataRow drBsMtrl = checkHelper.checkData("bs_mtrl", params, 1L);
				// Materials are split into two groups only, mg_type 1 and every other value, and
				// the next material is taken from the current material's group.
				if (1 == drBsMtrl.getInt("mg_type")) {
					//当前物料管理类型为1时，取管理类型为1的第一个物料
					List<DataRowImpl> dtBsMtrl = dsAuxMtrl.stream().filter(dataRow -> {
						return (1 == dataRow.getInt("mg_type"));
					}).collect(Collectors.toList());

					if (!dtBsMtrl.isEmpty()) {
						drNextMtrl = dtBsMtrl.get(0);
					}
				} else {
					//当前物料管理类型不为1时，取管理类型不为1的第一个物料
					List<DataRowImpl> dtBsMtrl = dsAuxMtrl.stream().filter(dataRow -> {
						return (1 != dataRow.getInt("mg_type"));
					}).collect(Collectors.toList());

					if (!dtBsMtrl.isEmpty()) {
						drNextMtrl = dtBsMtrl.get(0);
					}
				}

				// Overwriting mtrl_code and the quantities in params makes the caller show the
				// next material instead of the finished one.
				params.setString("mtrl_code", drNextMtrl.getString("mtrl_code"));
				params.setString("mtrl_name", drNextMtrl.getString("mtrl_name"));
				params.setString("mtrl_desc", drNextMtrl.getString("mtrl_desc"));
				params.setNumeric("audit_uncmp_qty", drNextMtrl.getNumeric("audit_uncmp_qty"));
				params.setNumeric("audit_cmp_qty", drNextMtrl.getNumeric("audit_cmp_qty"));
			}
		}
	}

	//检测不良数量
	@Override
	public void checkInputBackQty(DataRow params) {
		// back_qty must be above zero. Zero or a negative value is rejected before any database
		// read.
		checkHelper.checkParams(params, new String[] { "org_code", "wms_aux_code", "mtrl_code", "back_qty" }, 3L);
		String message = "";

		BigDecimal backQty = params.getNumeric("back_qty");

		//a)不良数量需要大于0检查
		if (NumberUtils.lessEqual(backQty, BigDecimal.ZERO)) {
			message = messageHelper.getAsFormat("common.column.value.greater.zero", new Object[] { checkHelper.getColumnNameAndValue(params, "back_qty") });
			throw new BusinessException(message);
		}

		//d)不良数量需要检测是当前单据的扫码量控制
		DataRow drWmsAux = checkHelper.checkData("wms_aux", params, 18433L);
		String mnCode = drWmsAux.getString("mn_code");
		params.setString("mn_code", mnCode);

		//不良退到组件量和前面的出库量比较，根据不同应用获取出库量，不良上线到退料量
		int handoverType = drWmsAux.getInt("handover_type");

		DataRow drBsMtrl = checkHelper.checkData("bs_mtrl", params, 1L);
		params.setInt("mg_type", drBsMtrl.getInt("mg_type"));
		String mtrlCode = drBsMtrl.getString("mtrl_code");

		//获取出库量
		BigDecimal totalOutQty = BigDecimal.ZERO;
		// The outbound quantity is the sum of (lpn_init_qty - bk_qty) over the order's LPNs for
		// this material, meaning what was issued minus what was already returned.
		String querySql = "select sum(lpn_init_qty-bk_qty) as sum from bs_mn_lpn where org_code=:org_code and mn_code=:mn_code and mtrl_code=:mtrl_code";
		DataRow sumOutQtyDataRow = masterDaoHelper.selectOne(querySql, params);
		BigDecimal sumOutQty = BigDecimal.ZERO;
		if (sumOutQtyDataRow != null) {
			sumOutQty = sumOutQtyDataRow.getNumeric("sum");
		}
		// For handover_type 1, online_chk_qty already recorded on this bill's LPN rows with
		// in_stock_chk 'n' is subtracted. saveBadBack writes exactly such rows for type 1, so
		// earlier scans reduce the room left. Example: issued 100, earlier online scans 30,
		// totalOutQty 70, and a back_qty of 80 is rejected with wms.msg.1116.
		if (1 == handoverType) {
			querySql = "select sum(online_chk_qty) as sum from wms_aux_lpn \n" + //
					"where org_code=:org_code and wms_aux_code=:wms_aux_code \n" + //
					"and in_stock_chk='n' and mtrl_code=:mtrl_code \n";//未入库检测的即为上线到退料量
			DataRow onLineQtyDataRow = masterDaoHelper.selectOne(querySql, params);
			BigDecimal onLineQty = BigDecimal.ZERO;
			if (onLineQtyDataRow != null) {
				onLineQty = onLineQtyDataRow.getNumeric("sum");
			}
			totalOutQty = NumberUtils.subtract(sumOutQty, onLineQty);
		} else {
			totalOutQty = sumOutQty;
		}

		//物料的出库量和不良数量比较
		if (NumberUtils.lessEqual(totalOutQty, BigDecimal.ZERO)) {
			message = messageHelper.getAsFormat("wms.msg.1115", new Object[] { mtrlCode });
			throw new BusinessException(message);
		}
		if (NumberUtils.greater(backQty, totalOutQty)) {
			message = messageHelper.getAsFormat("wms.msg.1116", new Object[] { wmsBackCommonService.getLpnOrLotnoOrMtrlTip(params), backQty, mtrlCode, totalOutQty });
			throw new BusinessException(message);
		}

		//获取当前单据物料应退料量，判断是否大于应退料量
		String queryAuxMtrl = "select audit_uncmp_qty from wms_aux_mtrl where org_code = :org_code and wms_aux_code = :wms_aux_code and mtrl_code = :mtrl_code";
		DataRow drAuxMtrl = masterDaoHelper.selectOne(queryAuxMtrl, params);
		if (drAuxMtrl != null) {
			BigDecimal uncmpQty = drAuxMtrl.getNumeric("audit_uncmp_qty");
			if (NumberUtils.greater(backQty, uncmpQty)) {
				message = messageHelper.getAsFormat("wms.msg.1117", new Object[] { wmsBackCommonService.getLpnOrLotnoOrMtrlTip(params), backQty, mtrlCode, uncmpQty });
				throw new BusinessException(message);
			}
		}

		// The common LPN quantity check runs last, after this service's own limits have passed.
		wmsBackLpnCommonService.checkStepScanBackQty(params);
	}

	//检查不良项代码
	public void checkInputNgItemCode(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "ng_item_code" }, 3L);

		// The defect item's name is put into params so the caller can display it next to the code.
		DataRow drNgItem = checkHelper.checkData("bs_ng_item", params, 9L);
		params.setString("ng_item_name", drNgItem.getString("ng_item_name"));
	}

	//扫描不良退至储位
	public void checkScanStorelocCode(DataRow params) {
		//退至仓库、储位检查
		wmsBackLpnCommonService.checkStepScanStoreCode(params);
		// The store is checked before the storage location within it.
		wmsBackLpnCommonService.checkStepScanStorelocCode(params);
	}

	//获得可供退料物料列表
	public DataTable showAuxMtrlDtTable(DataRow params) {
		// mg_types is bound into the IN list, so the caller chooses which management types are
		// listed. Only lines with both audited and uncompleted quantity above zero appear.
		checkHelper.checkParams(params, new String[] { "org_code", "wms_aux_code", "handover_type", "mg_types" }, 3L);
		String orgCode = params.getString("org_code");
		int handoverType = params.getInt("handover_type");
		String userCode = requestHelper.getUser().getUserCode();
		String query = "select a.org_code, a.wms_aux_code, a.seq, a.mtrl_code, a.audit_qty, a.audit_uncmp_qty, a.audit_cmp_qty, \n" + //
				"b.mtrl_name,b.mtrl_desc \n" + //
				"from wms_aux_mtrl a \n" + //
				"  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code  \n" + //
				"where a.org_code=:org_code \n" + //
				"  and a.wms_aux_code=:wms_aux_code \n" + //
				"  and b.mg_type in (:mg_types)\n" + //
				"  and a.audit_uncmp_qty>0\n" + //
				"  and a.audit_qty>0 \n";

		// The user-power filter applies only to handover_type 0, and only when bsIsMtrlUserPower
		// returns true. It then keeps materials whose bs_mtrl_user range contains item 4 in its
		// comma list. For example, "1,4" becomes ",1,4," and matches '%,4,%', while "14" becomes
		// ",14," and does not.
		if (0 == handoverType) {
			//调用发生库存文档授权校验
			DataRow powerParams = DataRowImpl.create().setString("aorg_code", orgCode).setString("auser_code", userCode).setObject("auser_ctl_item", 4);

			boolean isHasMtrlPower = bsService.bsIsMtrlUserPower(powerParams);
			if (isHasMtrlPower) {
				query = query + " and exists(select 1 from bs_mtrl_user x1 \n" + //
						" where x1.org_code=b.org_code and x1.mtrl_code=b.mtrl_code \n" + //
						" and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,4,%')";
				params.setString("user_code", userCode);
			}
		}

		query = query + "order by a.mtrl_code";
		return masterDaoHelper.select(query, params);
	}

	//不良退料保存
	@MasterTransactional
	public void saveBadBack(DataRow params) {
		// lpn_id, mn_inc and back_qty are expected to come from the earlier scan and quantity
		// steps.
		checkHelper.checkParams(params, new String[] { "org_code", "wms_aux_code", "lpn_id", "mn_inc", "back_qty" }, 3L);

		String curUser = requestHelper.getUser().getUserCode();
		Date curDate = masterDaoHelper.getServerDateTime();
		String orgCode = params.getString("org_code");
		String wmsAuxCode = params.getString("wms_aux_code");
		BigDecimal backQty = params.getNumeric("back_qty");
		String ngItemCode = null;
		long mnInc = params.getLong("mn_inc");

		// mn_src_type and handover_type are read again from the bill row here rather than taken
		// from params.
		DataRow drWmsAux = checkHelper.checkData("wms_aux", params, 18433L);
		int mnSrcType = drWmsAux.getInt("mn_src_type");
		int handoverType = drWmsAux.getInt("handover_type");

		//获取LPN，判断是否原包装，用于生成单据LPN
		DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 1L);
		String lpn = drLpnStock.getString("lpn");
		// An LPN counts as its own original pack when lpn_type is 2 and ext_lpn equals the LPN
		// itself; it then keeps that ext_lpn on the bill row if no new pack LPN is given.
		boolean isPackLpn = (2 == drLpnStock.getInt("lpn_type") && lpn.equals(drLpnStock.getString("ext_lpn")));
		String mtrlCode = drLpnStock.getString("mtrl_code");
		params.setString("mtrl_code", mtrlCode);

		//1)追加单据扫描LPN信息
		DataRow addWmsAuxLpn = new DataRowImpl();
		addWmsAuxLpn.setString("org_code", orgCode);
		addWmsAuxLpn.setString("wms_aux_code", wmsAuxCode);
		addWmsAuxLpn.setString("lpn_id", drLpnStock.getString("lpn_id"));
		// seq numbers scans of the same LPN on the same bill. With no earlier row the CASE gives
		// 0, so seq is 1; with seqs 1 and 2 already present, the new row gets 3.
		String sql = "select case when max(seq) is null then 0 else max(seq) end seq \n" + //
				"  from wms_aux_lpn \n" + //
				"  where org_code = :org_code and wms_aux_code = :wms_aux_code and lpn_id = :lpn_id ";
		DataRow drMaxAuxLpnSeq = masterDaoHelper.selectOne(sql, addWmsAuxLpn);
		addWmsAuxLpn.setLong("seq", (drMaxAuxLpnSeq != null) ? (drMaxAuxLpnSeq.getLong("seq") + 1) : 1);

		addWmsAuxLpn.setString("lpn", lpn);
		addWmsAuxLpn.setString("mtrl_code", mtrlCode);
		addWmsAuxLpn.setString("lotno", drLpnStock.getString("lotno"));
		addWmsAuxLpn.setString("sku_code", drLpnStock.getString("sku_code"));
		addWmsAuxLpn.setLong("mn_inc", mnInc);
		//退至仓库不是null即表示存在不良退至仓库
		if (params.existsAndNotEmpty("bad_to_store_code")) {
			addWmsAuxLpn.setString("store_code", params.getString("bad_to_store_code"));
			params.setString("back_to_store_code", params.getString("bad_to_store_code"));//库存检查用到
		} else {
			addWmsAuxLpn.setString("store_code", drLpnStock.getString("store_code"));
		}

		// A defect item set on the bill header takes precedence; otherwise params must carry
		// ng_item_code.
		if (drWmsAux.existsAndNotEmpty("ng_item_code")) {
			ngItemCode = drWmsAux.getString("ng_item_code");
			addWmsAuxLpn.setString("ng_item_code", ngItemCode);
		} else {
			checkHelper.checkParams(params, "ng_item_code", 3L);
			ngItemCode = params.getString("ng_item_code");
			addWmsAuxLpn.setString("ng_item_code", ngItemCode);
		}

		//上线检测量
		if (1 == handoverType) {
			addWmsAuxLpn.setString("is_online_chk", "y");
			addWmsAuxLpn.setNumeric("online_chk_qty", backQty);
			addWmsAuxLpn.setString("online_chk_by", curUser);
			addWmsAuxLpn.setDate("online_chk_date", curDate);
		} else {
			addWmsAuxLpn.setString("is_online_chk", "n");
			addWmsAuxLpn.setNumeric("online_chk_qty", BigDecimal.ZERO);
		}
		//入库检测量
		if (0 == handoverType) {
			addWmsAuxLpn.setString("in_stock_chk", "y");
			addWmsAuxLpn.setNumeric("lpn_qty", backQty);
			addWmsAuxLpn.setString("in_stock_by", curUser);
			addWmsAuxLpn.setDate("in_stock_date", curDate);
		} else {
			addWmsAuxLpn.setString("in_stock_chk", "n");
			addWmsAuxLpn.setNumeric("lpn_qty", BigDecimal.ZERO);
		}

		// A new pack LPN takes precedence over the original-pack case for ext_lpn and is also
		// passed on in params.
		if (params.existsAndNotEmpty("new_pack_lpn")) {
			addWmsAuxLpn.setString("ext_lpn", params.getString("new_pack_lpn"));
			params.setString("ext_lpn", params.getString("new_pack_lpn"));//库存检查用到
		} else if (isPackLpn) {
			addWmsAuxLpn.setString("ext_lpn", lpn);
		}
		masterDaoHelper.insertTable("wms_aux_lpn", addWmsAuxLpn);

		//更新IMS嵌套MES的LPN树
		if (params.existsAndNotEmpty("new_pack_lpn")) {
			DataRow lpnParams = DataRowImpl.create();
			lpnParams.setString("org_code", orgCode);
			lpnParams.setString("ext_lpn", params.getString("new_pack_lpn"));
			bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(lpnParams);
		}

		//2)不良品质检查
		if (1 == handoverType) {
			//上线不良
			DataRow drMnLpnQc = checkHelper.checkData("bs_mn_lpn_qc", params, 0L);
			if (drMnLpnQc != null) {
				DataRow updateMnLpnQc = new DataRowImpl();
				updateMnLpnQc.setObject("old_mn_inc", mnInc);
				updateMnLpnQc.setObject("old_is_online_chk", drMnLpnQc.getObject("is_online_chk"));
				updateMnLpnQc.setObject("old_online_chk_qty", drMnLpnQc.getObject("online_chk_qty"));
				updateMnLpnQc.setObject("old_online_chk_qlty", drMnLpnQc.getObject("online_chk_qlty"));
				updateMnLpnQc.setObject("old_online_bad_reason", drMnLpnQc.getObject("online_bad_reason"));
				updateMnLpnQc.setObject("old_online_chk_by", drMnLpnQc.getObject("online_chk_by"));
				updateMnLpnQc.setObject("old_online_chk_date", drMnLpnQc.getObject("online_chk_date"));

				updateMnLpnQc.setObject("is_online_chk", "y");
				updateMnLpnQc.setObject("online_chk_qty", backQty);
				updateMnLpnQc.setObject("online_chk_qlty", 2);
				updateMnLpnQc.setObject("online_bad_reason", ngItemCode);
				updateMnLpnQc.setObject("online_chk_by", curUser);
				updateMnLpnQc.setObject("online_chk_date", curDate);
				masterDaoHelper.updateTable("bs_mn_lpn_qc", updateMnLpnQc);
			} else {
				DataRow addMnLpnQc = new DataRowImpl();
				addMnLpnQc.setLong("mn_inc", mnInc);
				addMnLpnQc.setInt("out_qc_stat", 0);

				addMnLpnQc.setObject("is_online_chk", "y");
				addMnLpnQc.setObject("online_chk_qty", backQty);
				addMnLpnQc.setObject("online_chk_qlty", 2);
				addMnLpnQc.setObject("online_bad_reason", ngItemCode);
				addMnLpnQc.setObject("online_chk_by", curUser);
				addMnLpnQc.setObject("online_chk_date", curDate);
				addMnLpnQc.setObject("in_qc_stat", 0);
				masterDaoHelper.insertTable("bs_mn_lpn_qc", addMnLpnQc);
			}

		}

		//3)更新单据物料提供应退料数量
		String queryWmsAuxMtrl = "select a.org_code, a.wms_aux_code, a.seq, a.audit_uncmp_qty, a.audit_cmp_qty \n" + //
				"from wms_aux_mtrl a \n" + //
				"where a.org_code = :org_code and a.wms_aux_code = :wms_aux_code and a.mtrl_code =:mtrl_code";
		// The returned quantity moves from uncompleted to completed on the bill line. Example:
		// uncompleted 10, completed 5 and back_qty 4 become 6 and 9.
		DataRow drAuxMtrl = masterDaoHelper.selectOne(queryWmsAuxMtrl, params);
		if (drAuxMtrl != null) {
			DataRow updateAuxMtrl = new DataRowImpl();
			updateAuxMtrl.setObject("old_org_code", drAuxMtrl.getObject("org_code"));
			updateAuxMtrl.setObject("old_wms_aux_code", drAuxMtrl.getObject("wms_aux_code"));
			updateAuxMtrl.setObject("old_seq", drAuxMtrl.getObject("seq"));
			updateAuxMtrl.setObject("old_audit_uncmp_qty", drAuxMtrl.getObject("audit_uncmp_qty"));
			updateAuxMtrl.setObject("old_audit_cmp_qty", drAuxMtrl.getObject("audit_cmp_qty"));

			updateAuxMtrl.setObject("audit_uncmp_qty", NumberUtils.subtract(drAuxMtrl.getNumeric("audit_uncmp_qty"), backQty));
			updateAuxMtrl.setObject("audit_cmp_qty", NumberUtils.add(drAuxMtrl.getNumeric("audit_cmp_qty"), backQty));
			masterDaoHelper.updateTable("wms_aux_mtrl", updateAuxMtrl);
		}

		//4)更新单据状态为完结
		String queryAllAuxMtrl = "select audit_uncmp_qty from wms_aux_mtrl where org_code = :org_code and wms_aux_code = :wms_aux_code";
		// The bill closes only when every line is exactly zero. An empty result also counts, since
		// allMatch is true on an empty stream.
		DataTable dsAuxMtrl = masterDaoHelper.select(queryAllAuxMtrl, params);
		boolean uncmpQtyEqZero = dsAuxMtrl.stream().allMatch(dataRow -> {
			return (NumberUtils.equal(dataRow.getNumeric("audit_uncmp_qty"), BigDecimal.ZERO));
		});
		//应退料数量都为0，则单据结束
		if (uncmpQtyEqZero) {
			DataRow updateWmsAux = new DataRowImpl();
			updateWmsAux.setObject("old_org_code", orgCode);
			updateWmsAux.setObject("old_wms_aux_code", wmsAuxCode);
			updateWmsAux.setObject("old_aux_stat", drWmsAux.getObject("aux_stat"));
			// handover_type 1 only moves the bill to aux_stat 3. Other types set aux_stat 5 and
			// record who closed it and when, keeping the previous values in old_ keys.
			if (1 == handoverType) {
				updateWmsAux.setObject("aux_stat", 3);
			} else {
				updateWmsAux.setObject("old_close_by", drWmsAux.getObject("close_by"));
				updateWmsAux.setObject("old_close_date", drWmsAux.getObject("close_date"));
				updateWmsAux.setObject("aux_stat", 5);
				updateWmsAux.setObject("close_by", curUser);
				updateWmsAux.setObject("close_date", curDate);
			}
			masterDaoHelper.updateTable("wms_aux", updateWmsAux);

			//SFCLog.wms_aux.不良退料.[mn_code]
			DataRow drMnLpn = checkHelper.checkData("bs_mn_lpn", params, 1L);

			BsLogDto bsLogDto = new BsLogDto();
			bsLogDto.getBody().setString("org_code", orgCode);
			bsLogDto.getBody().setString("doc_code", drMnLpn.getString("mn_code"));

			if (2 == mnSrcType) {
				//不良退料（制令关闭）
				bsLogDto.getBody().setString("evt_code", "EVT_WMS00060");
				bsLogDto.getBody().setInt("doc_src_type", 3);
			} else {
				//不良退料（工单关闭）
				bsLogDto.getBody().setString("evt_code", "EVT_WMS00026");
				bsLogDto.getBody().setInt("doc_src_type", 2);
			}

			// The log entry carries the same old and new values that were written to wms_aux.
			DataRow otherRow = bsLogDto.add("wms_aux");
			otherRow.addAll(updateWmsAux);
			bsService.insertBsDocLog(bsLogDto);
		}

		//不良退料汇串调用回传追溯引擎方法
		if (0 == handoverType) {
			if (2 == mnSrcType) {
				params.setString("aevt_code", "EVT_WMS00060");
				params.setString("evt_code", "EVT_WMS00060");
				params.setInt("opt_src_type", 44);
			} else {
				params.setString("aevt_code", "EVT_WMS00026");
				params.setString("evt_code", "EVT_WMS00026");
				params.setInt("opt_src_type", 21);
			}

			//追溯引擎取到事务处理前的单据信息
			wmsBackCommonService.setOldAttr(params);

			// The bill code serves as the reference transaction unless the caller has already
			// supplied one.
			if (params.existsAndNotEmpty("wms_aux_code") && params.notExistsOrIsEmpty("ref_trx_code")) {
				params.setString("ref_trx_code", params.getString("wms_aux_code"));
			}
			//不良退料-API调用IMS内部制令的按LPN追溯回传，外部制令的有独立的不良退料-按LPN
			if (isNotImsMo(params)) {
				wmsBackMtrlNotImsByLpnService.saveNotImsBackAndApi(params, 36);
			} else {
				wmsBackLpnCommonService.saveByLpnAndApi(params, 36);
			}
		}

	}

	//不良退料（无应退单）
	public void saveBadBackNoBill(DataRow params) {
		// The parent class's pre-save checks run first, and then the defect item is resolved when
		// one is given.
		super.checkBeforeSave(params);

		//不良项信息检查获取
		if (params.existsAndNotEmpty("ng_item_code")) {
			DataRow drNgItem = checkHelper.checkData("bs_ng_item", params, 9L);

			//获得aux相应的不良项目文本
			DataRow drNgText = DataRowImpl.create().setString(messageHelper.getColumn("ng_item_code"), drNgItem.getString("ng_item_code")).setString(messageHelper.getColumn("ng_item_name"), drNgItem.getString("ng_item_name"));
			params.setString("ang_text", CoreUtils.objectToJson(drNgText));
		}
		DataRow drBsMnLpn = checkHelper.checkData("bs_mn_lpn", params, 1L);
		// The route is chosen from the LPN's own mn_src_type because there is no bill to read it
		// from.
		if (2 == drBsMnLpn.getInt("mn_src_type")) {
			params.setString("aevt_code", "EVT_WMS00060");
			params.setString("evt_code", "EVT_WMS00060");
			params.setInt("opt_src_type", 44);

			DataRow drBsMo = new DataRowImpl();
			drBsMo.setString("org_code", params.getString("org_code"));
			drBsMo.setString("mo_code", drBsMnLpn.getString("mn_code"));
			drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
			int phaseType = drBsMo.getInt("phase_type");
			if (3 == phaseType) {
				// The early return stops the common service from also saving a non-IMS order.
				wmsBackMtrlNotImsByLpnService.saveNotImsBackAndApi(params, this.getMtrlMpTableSrc());
				return;
			}
		} else {
			params.setString("aevt_code", "EVT_WMS00026");
			params.setString("evt_code", "EVT_WMS00026");
			params.setInt("opt_src_type", 21);
		}
		wmsBackLpnCommonService.saveByLpnAndApi(params, this.getMtrlMpTableSrc());
	}

	//判断是否制造单据不良退料-外购的
	protected boolean isNotImsMo(DataRow params) {
		// The result is true only when mn_src_type is 2 and the referenced order's phase_type is
		// 3; any other source type returns false without a lookup.
		checkHelper.checkParams(params, new String[] { "org_code", "mn_src_type", "mn_code" }, 3L);

		int mnSrcType = params.getInt("mn_src_type");
		String mnCode = params.getString("mn_code");
		if (2 == mnSrcType) {
			DataRow drBsMo = new DataRowImpl();
			drBsMo.setString("org_code", params.getString("org_code"));
			drBsMo.setString("mo_code", mnCode);

			drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
			int phaseType = drBsMo.getInt("phase_type");
			return 3 == phaseType;
		}
		return false;
	}

	//校验当前操作人员有无组件退料权限
	protected void checkUserMtrlPower(DataRow params, List<String> mtrlCodes) {
		// With handover_type 1 the flag is removed, so isCheckMtrlPower below becomes false and no
		// power check is made.
		if (params.existsAndNotEmpty("handover_type")) {
			int handoverType = params.getInt("handover_type");
			if (1 == handoverType) {
				//不良组件退料不检查是否绑定并且不检查是否已经分配组件的退料权限
				params.setString("is_bind_storeloc", "n");
				params.remove("is_check_user_mtrl_power_by_back");//不良退料不检查是否已经分配组件的退料权限
			}
		}
		// Only the exact value "y" turns the check on. A missing flag or any other value skips it.
		boolean isCheckMtrlPower = params.existsAndNotEmpty("is_check_user_mtrl_power_by_back") && "y".equals(params.getString("is_check_user_mtrl_power_by_back"));

		//合格退默认需要和检查物料退料权限，不良退料不需要校验
		if (isCheckMtrlPower) {
			DataRow powerParams = DataRowImpl.create();
			powerParams.setString("aorg_code", params.getString("org_code"));
			powerParams.setObject("amtrl_codes", mtrlCodes);
			powerParams.setString("auser_code", requestHelper.getUser().getUserCode());
			powerParams.setObject("auser_ctl_item", 4);
			bsService.bsCheckMtrlUserPower(powerParams);
		}
	}

}
