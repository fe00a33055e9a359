/*
 * Checks whether a scanned package can be returned to stock from a production line and records the
 * return. checkScanLpn resolves the QR code to an LPN, finds the last position it was mounted on,
 * and rejects the scan if the order, phase, material level, position or low-stock state forbid a
 * return. If every check passes, it writes the order and position fields back into the caller's
 * params. saveData reads those fields to insert a wms_hand_alarm row and a log entry, so it relies
 * on params that checkScanLpn has already filled. getIsMoOmtrl turns an order's mo_omtrl_type into
 * comma-separated lists of allowed and disallowed material levels.
 */
package com.renvevex.ims.common.service.mes.onlinelpnmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsStoreLowForMesService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsStoreLowForSmtService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Iterator;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * mes在线返不该料
 */
public class MesMoHandalarmService extends BaseService {


	/**
	 * Supplies the per-org, per-phase parameters wmsp0007 to wmsp0009 that getIsMoOmtrl reads when
	 * mo_omtrl_type is 0.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private BsLpnStockService bsLpnStockService;
	@Autowired
	private BsService bsService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	/**
	 * The two low-stock services are alternatives: checkScanLpn uses the SMT one when the order's
	 * phase_type is 2 and the MES one otherwise.
	 */
	@Autowired
	WmsStoreLowForMesService wmsStoreLowForMesService;
	@Autowired
	WmsStoreLowForSmtService wmsStoreLowForSmtService;
	@Autowired
	WmsMoCommonService wmsMoCommonService;

	/**
	 * 在线返不该料单据基础数据检查
	 *
	 * @param params
	 */
	public void checkImsOrgData(DataRow params) {
		//对于业务数据单据,基础数据需要检查/ims_org/
		checkHelper.checkData("ims_org", params, 9L);
	}


	/**
	 * 扫描二维码校验
	 */
	public void checkScanLpn(DataRow params) {

		// Reference data is validated before any lookup, so a bad org fails before the QR code is
		// resolved.
		checkImsOrgData(params);
		checkHelper.checkParams(params, "lpn_qrcode", 3L);

		//将二维码解析Lpn
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("lpn_qrcode", params.getString("lpn_qrcode"));
		checkParams.setString("org_code", params.getString("org_code"));
		// The LPN is resolved from params, which carry lpn_qrcode and org_code; checkParams is
		// only reused afterwards as scratch for later queries.
		String lpn = bsIdQrcodeService.getLpn(params);
		String org_code = params.getString("org_code");

		//判断Lpn是否存在于bs_lpn_stock
		String getBsLpnStock = "select 1 from bs_lpn_stock where lpn = :lpn";
		// checkParams is a shared scratch row and is cleared before each query, so keys left from
		// an earlier query are not bound to the next one.
		checkParams.clear();
		checkParams.setString("lpn", lpn);
		if (masterDaoHelper.hasData(getBsLpnStock, checkParams)) {
			//序列包装,缺失校验
			bsLpnCommonService.checkSeqLpn(lpn, org_code);

			DataRow checkLpnRegParams = DataRowImpl.create();
			checkLpnRegParams.setString("lpn", lpn);
			checkLpnRegParams.setString("model_code", "bs_lpn_stock");
			checkLpnRegParams.setString("org_code", org_code);
			checkLpnRegParams.setLong("check_type", 37889L);
			DataRow bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnRegParams);

			//获取Lpn最后一次上料信息
			DataRow bsParams = DataRowImpl.create();
			bsParams.setString("aorg_code", params.getString("org_code"));
			bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
			// The last mount record supplies the order, line, workplace, device, slot, position
			// and main codes that every later check keys on.
			DataRow dsLpnMnRow = bsService.bsGetLpnLastMnInfo(bsParams);
			if (dsLpnMnRow != null && !dsLpnMnRow.isEmpty()) {
				// wu_code is written into params at this point, before the remaining checks, so it
				// stays set even when a later check throws.
				params.setString("wu_code",dsLpnMnRow.getString("wu_code"));
				checkParams.clear();
				checkParams.setString("mo_code", dsLpnMnRow.getString("mn_code"));
				checkParams.setString("org_code", org_code);
				checkParams.setString("model_code", "bs_mo");
				checkParams.setLong("check_type", 0L);
				// check_type 0 makes checkData return null instead of failing, which is why the
				// null case is turned into mes.msg.0038 here.
				DataRow bsMoRow = checkHelper.checkData(checkParams);
				if (bsMoRow == null) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.1038", lpn, dsLpnMnRow.getString("mn_code"), org_code));
				} else {
					// Only orders whose mo_stat is 2 or 3 may take a return.
					checkHelper.checkStat(bsMoRow, "mo_code", "mo_stat", new int[]{2, 3});
				}

				// 检查工序
				checkParams.clear();
				checkParams.setString("phase_code", bsMoRow.getString("phase_code"));
				checkParams.setString("org_code", org_code);
				checkParams.setString("model_code", "bs_phase");
				checkParams.setLong("check_type", 1L);
				DataRow bsPhaseRow = checkHelper.checkData(checkParams);

				// 检查工序类型
				String moCode = bsMoRow.getString("mo_code");
				// Phase type 3 is refused outright. Type 2 selects the device-and-position wording
				// in later messages and the SMT low-stock service, and any other type uses the
				// workplace wording.
				if (3 == bsPhaseRow.getInt("phase_type")) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0336", lpn, moCode, columnMapHelper.getColumnValueName("phase_type", bsPhaseRow.getInt("phase_type"))));
				}

				// 物料是否包含在MO中 判断
				if (1 != bsMoRow.getInt("include_pos")) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0170", lpn, moCode));
				}

				//拿到对应物料
				checkParams.clear();
				checkParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
				checkParams.setString("org_code", org_code);
				checkParams.setString("model_code", "bs_mtrl");
				// 1 | 8 evaluates to 9, so both check flags are passed at once.
				checkParams.setLong("check_type", 1 | 8);
				DataRow bsMtrlRow = checkHelper.checkData(checkParams);

				//判断工单超领物料级别
				int moOmtrlType = bsMoRow.getInt("mo_omtrl_type");
				int mtrlLev = bsMtrlRow.getInt("mtrl_lev");

				checkParams.clear();
				checkParams.setString("org_code", org_code);
				checkParams.setInt("mo_omtrl_type", moOmtrlType);
				checkParams.setString("phase_code", bsMoRow.getString("phase_code"));
				checkParams.setInt("wave_ref_type", 10);
				DataRow isMoOmtrl = wmsMoCommonService.getOverAndNotMpMtrllev(checkParams);

				// isAllow is true when the material level is absent from the allow list, and true
				// raises the error. For example, if allow is "2,3" and mtrl_lev is 1, then
				// "2,3".contains("1") is false, isAllow is true, and mes.msg.0345 is thrown.
				boolean isAllow = !isMoOmtrl.getString("allow").contains(mtrlLev + "");
				if (isAllow) {
					throw new BusinessException(messageHelper.getAsFormat("mes.msg.0345", dsLpnMnRow.getString("mtrl_code")));
				}

				//判断是否已经在列表
				String isWmsHandAlarm =
						"select 1 from wms_hand_alarm \n" +
								"where org_code=:org_code and mo_code=:mo_code \n" +
								"and pl_code=:pl_code and wp_code=:wp_code\n" +
								"and dev_code=:dev_code and sub_code=:sub_code\n" +
								"and pos_code=:pos_code and main_code=:main_code";

				checkParams.clear();
				checkParams.setString("org_code", org_code);
				checkParams.setString("mo_code", dsLpnMnRow.getString("mn_code"));
				checkParams.setString("pl_code", dsLpnMnRow.getString("pl_code"));
				checkParams.setString("wp_code", dsLpnMnRow.getString("wp_code"));
				checkParams.setString("dev_code", dsLpnMnRow.getString("dev_code"));
				checkParams.setString("sub_code", dsLpnMnRow.getString("sub_code"));
				checkParams.setString("pos_code", dsLpnMnRow.getString("pos_code"));
				checkParams.setString("main_code", dsLpnMnRow.getString("main_code"));

				// A row in wms_hand_alarm with the same org, order and all seven position keys
				// means this position is already listed, so the scan is refused.
				if (masterDaoHelper.hasData(isWmsHandAlarm, checkParams)) {
					if (2 == bsPhaseRow.getInt("phase_type")) {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0337", dsLpnMnRow.getString("dev_code"), dsLpnMnRow.getString("pos_code")));
					} else {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0338", dsLpnMnRow.getString("wp_code")));
					}
				}

				String isBsMoMtrlloc =
						"select pl_code,wp_code,dev_code,sub_code,pos_code,pos_type,dosage,is_main,main_code from bs_mo_mtrlloc \n" +
								"where org_code=:org_code and mo_code=:mo_code \n" +
								"and pl_code=:pl_code and wp_code=:wp_code\n" +
								"and dev_code=:dev_code \n" +
								"and pos_code=:pos_code and main_code=:main_code";

				// The same checkParams are bound here, but the WHERE clause has no sub_code, so
				// the match uses six position keys. The sub_code written back later comes from
				// this row.
				DataRow bsMoMtrllocRow = masterDaoHelper.selectOne(isBsMoMtrlloc, checkParams);
				if (bsMoMtrllocRow == null) {
					if (2 == bsPhaseRow.getInt("phase_type")) {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0339", dsLpnMnRow.getString("dev_code"), dsLpnMnRow.getString("pos_code"), dsLpnMnRow.getString("mn_code")));
					} else {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0340", dsLpnMnRow.getString("wp_code"), dsLpnMnRow.getString("mtrl_code"), dsLpnMnRow.getString("mn_code")));
					}
				}
				//判断该料位是否存在lpn_mp_stat=1的上料记录
				String isBsMnLpn =
						"select 1 from bs_mn_lpn \n" +
								"where org_code=:org_code and mn_code=:mn_code \n" +
								"and pl_code=:pl_code and wp_code=:wp_code\n" +
								"and dev_code=:dev_code and sub_code=:sub_code\n" +
								"and pos_code=:pos_code and main_code=:main_code\n" +
								"and lpn_mp_stat= 1";

				// Named parameters are bound straight from the last mount row. The scan is refused
				// while that position still has a mount record with lpn_mp_stat 1.
				if (masterDaoHelper.hasData(isBsMnLpn, dsLpnMnRow)) {
					if (2 == bsPhaseRow.getInt("phase_type")) {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0341", dsLpnMnRow.getString("dev_code"), dsLpnMnRow.getString("pos_code"), dsLpnMnRow.getString("mn_code")));
					} else {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0342", dsLpnMnRow.getString("wp_code"), dsLpnMnRow.getString("mn_code")));
					}
				}

				//判断低位
				checkParams.clear();
				checkParams.setString("aorg_code", org_code);
				checkParams.setString("amo_code", dsLpnMnRow.getString("mn_code"));

				// The phase type is read again through a left join on the order, so a missing
				// order yields null and a missing phase gives no type 2. Either way the MES
				// low-stock result is used.
				String getPhaseType =
						"select b.phase_type from bs_mo a\n" +
								"left join bs_phase b on a.org_code =b.org_code and a.phase_code =b.phase_code \n" +
								"where a.org_code =:aorg_code and a.mo_code =:amo_code ";
				DataRow phaseType = masterDaoHelper.selectOne(getPhaseType, checkParams);
				boolean judge = false;
				// The MES service is always called first; for phase_type 2 its result is replaced
				// by the SMT one, which gets the same aorg_code and amo_code.
				DataRow wmsStoreLowerForMes = wmsStoreLowForMesService.wmsStoreLowerForMes(checkParams);
				if (phaseType != null && 2 == phaseType.getInt("phase_type")) {
					wmsStoreLowerForMes = wmsStoreLowForSmtService.wmsStoreLowerForSmt(checkParams);
				}
				if (wmsStoreLowerForMes != null) {
					DataTable storeLowerData = (DataTable) wmsStoreLowerForMes.getObject("store_lower_data");
					Iterator iterator = storeLowerData.getRows().iterator();
					while (iterator.hasNext()) {
						// A low-stock row matches only when all seven keys equal the mount row's.
						// The break keeps judge true on the first match, because otherwise the
						// next row would overwrite it.
						DataRow row = (DataRow) iterator.next();
						judge = row.getString("mo_code").equals(dsLpnMnRow.getString("mn_code"))
								&& row.getString("pl_code").equals(dsLpnMnRow.getString("pl_code"))
								&& row.getString("wp_code").equals(dsLpnMnRow.getString("wp_code"))
								&& row.getString("dev_code").equals(dsLpnMnRow.getString("dev_code"))
								&& row.getString("sub_code").equals(dsLpnMnRow.getString("sub_code"))
								&& row.getString("pos_code").equals(dsLpnMnRow.getString("pos_code"))
								&& row.getString("main_code").equals(dsLpnMnRow.getString("main_code"));
						if (judge) {
							break;
						}
					}
				}
				// 存在低位,提示不要返回
				if (judge) {
					// A position that is itself low on stock must not give material back, and the
					// message names either the device and position or the workplace.
					if (2 == bsPhaseRow.getInt("phase_type")) {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0343", dsLpnMnRow.getString("dev_code"), dsLpnMnRow.getString("pos_code"), dsLpnMnRow.getString("mn_code")));
					} else {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.0344", dsLpnMnRow.getString("wp_code"), dsLpnMnRow.getString("mn_code")));
					}
				}

				//把工单及料位信息回写到参数中
				params.setString("org_code", org_code);
				// Order and phase come from the checked rows, position data from bs_mo_mtrlloc and
				// mtrl_code from the last mount record. saveData reads exactly these keys.
				params.setString("mo_code", bsMoRow.getString("mo_code"));
				params.setString("pl_code", bsMoMtrllocRow.getString("pl_code"));
				params.setString("wp_code", bsMoMtrllocRow.getString("wp_code"));
				params.setString("dev_code", bsMoMtrllocRow.getString("dev_code"));
				params.setString("sub_code", bsMoMtrllocRow.getString("sub_code"));
				params.setString("pos_code", bsMoMtrllocRow.getString("pos_code"));
				params.setInt("pos_type", bsMoMtrllocRow.getInt("pos_type"));
				params.setNumeric("dosage", bsMoMtrllocRow.getNumeric("dosage"));
				params.setString("mtrl_code", dsLpnMnRow.getString("mtrl_code"));
				params.setString("is_main", bsMoMtrllocRow.getString("is_main"));
				params.setString("main_code", bsMoMtrllocRow.getString("main_code"));
				params.setInt("phase_type", bsPhaseRow.getInt("phase_type"));

			} else {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0335", lpn));
			}
		} else {
			//判断bs_lpn_reg的情况
			DataRow checkLpnRegParams = new DataRowImpl();
			checkLpnRegParams.setString("lpn", lpn);
			checkLpnRegParams.setString("model_code", "bs_lpn_reg");
			checkLpnRegParams.setLong("check_type", 1);
			DataRow bsLpnRegRow = checkHelper.checkData(checkLpnRegParams);

			checkHelper.checkStatNot(bsLpnRegRow, "lpn", "lpn_type", 2);

			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0334", lpn));
		}

	}


	/**
	 * 保存wms_hand_alarm记录并写日志
	 */
	public void saveData(DataRow params) {
		// A fresh id is generated per call, so calling this twice with the same params inserts two
		// rows.
		DataRow insertWmsHandAlarm = DataRowImpl.create();
		String uuid = uuidHelper.next();
		insertWmsHandAlarm.setString("hand_alarm_id", uuid);
		insertWmsHandAlarm.setString("org_code", params.getString("org_code"));
		insertWmsHandAlarm.setString("mo_code", params.getString("mo_code"));
		insertWmsHandAlarm.setString("pl_code", params.getString("pl_code"));
		insertWmsHandAlarm.setString("wp_code", params.getString("wp_code"));
		insertWmsHandAlarm.setString("dev_code", params.getString("dev_code"));
		insertWmsHandAlarm.setString("sub_code", params.getString("sub_code"));
		insertWmsHandAlarm.setString("pos_code", params.getString("pos_code"));
		insertWmsHandAlarm.setInt("pos_type", params.getInt("pos_type"));
		insertWmsHandAlarm.setNumeric("dosage", params.getNumeric("dosage"));
		insertWmsHandAlarm.setString("mtrl_code", params.getString("mtrl_code"));
		insertWmsHandAlarm.setString("is_main", params.getString("is_main"));
		insertWmsHandAlarm.setString("main_code", params.getString("main_code"));
		insertWmsHandAlarm.setString("wu_code", params.getString("wu_code"));
		// The log is written after the insert. Its doc_code reuses the row id, and log_data holds
		// the inserted row itself, which ties the log entry to the wms_hand_alarm record.
		masterDaoHelper.insertTable("wms_hand_alarm", insertWmsHandAlarm);
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "a");
		logParams.setObject("log_data", insertWmsHandAlarm);
		logParams.setString("doc_code", uuid);
		masterDaoHelper.insertImsLog(logParams);
	}

	/**
	 * 通过参数wmsp0007~9判断物料管理级别是否可放到wms_hand_alarm,
	 */
	public DataRow getIsMoOmtrl(DataRow dataRow) {
		// org_code, mo_omtrl_type and phase_code are all required. phase_code is only used when
		// mo_omtrl_type is 0.
		checkHelper.checkParams(dataRow, new String[]{"org_code", "mo_omtrl_type", "phase_code"}, 3L);
		int moOmtrlType = dataRow.getInt("mo_omtrl_type");
		String allow = "";
		String notAllow = "";
		// Type 0 takes levels 1, 2 and 3 from the phase parameters wmsp0007, wmsp0008 and wmsp0009
		// in that order.
		if (0 == moOmtrlType) {
			String wmsp0007 = "wmsp0007";
			String wmsp0008 = "wmsp0008";
			String wmsp0009 = "wmsp0009";
			String orgCode = dataRow.getString("org_code");
			String phaseCode = dataRow.getString("phase_code");
			String value7 = bsPhasePrmService.getString(orgCode, phaseCode, wmsp0007, false);
			String value8 = bsPhasePrmService.getString(orgCode, phaseCode, wmsp0008, false);
			String value9 = bsPhasePrmService.getString(orgCode, phaseCode, wmsp0009, false);

			// A level is allowed when its parameter value contains "1". The lists then start with
			// a comma: for example, values "1", "0", "1" give allow ",1,3" and not_allow ",2".
			if (value7.contains("1")) {
				allow += ",1";
			} else {
				notAllow += ",1";
			}
			if (value8.contains("1")) {
				allow += ",2";
			} else {
				notAllow += ",2";
			}
			if (value9.contains("1")) {
				allow += ",3";
			} else {
				notAllow += ",3";
			}
		} else if (1 == moOmtrlType) {
			// Type 1 allows no level, so every material level is refused.
			allow = "";
			notAllow = "1,2,3";
		} else {
			// Types 2, 3 and 4 use fixed lists: 2 allows level 1, 3 allows levels 2 and 3, and 4
			// allows all three.
			switch (moOmtrlType) {
				case 2:
					allow = "1";
					notAllow = "2,3";
					break;
				case 3:
					allow = "2,3";
					notAllow = "1";
					break;
				case 4:
					allow = "1,2,3";
					notAllow = "";
					break;
				// Any other type leaves both lists empty, so no level appears in allow.
				default:
			}
		}
		// The result carries only the allow and not_allow strings, as comma-separated level
		// numbers.
		DataRowImpl result = new DataRowImpl();
		result.setString("allow", allow);
		result.setString("not_allow", notAllow);
		return result;
	}
}
