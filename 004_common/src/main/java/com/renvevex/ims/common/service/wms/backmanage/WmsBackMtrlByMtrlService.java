/*
 * Drives the return of material scanned by material code or lot number against a production order
 * or a return request. checkStepSelectOrgCodeByMtrl fixes mn_code from the bill type;
 * checkStepScanMtrlLotnoByMtrl resolves the back-material strategies, queries issued LPN rows from
 * the last 180 days, remarks each row, and either fills the return quantity from a single
 * returnable row or flags that the user must choose a row. checkSelectBackMtrlRow then takes the
 * chosen row and runs the LPN checks. The SCAN_INPUT_TYPE value written on aiParams by the scan
 * step decides which column the two private queries filter on, so the scan step must run before
 * them.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 按物料退料服务类
 */
public class WmsBackMtrlByMtrlService
		extends BaseWmsBackMtrlService {

	/**
	 * 退料LOT明细表
	 */
	public static final String WMS_BACK_MTRL_DETAIL = "wms_back_mtrl_detail";

	/**
	 * 扫码的类型物料条码
	 */
	public static final String SCAN_INPUT_TYPE = "scan_input_type";

	/**
	 * 是否展示库存选择
	 */
	public static final String SHOW_MTRL_DATA_TABLE = "show_mtrl_data_table";

	/**
	 * 校验供应点以及退料申请单或生产订单必填
	 */
	public void checkStepSelectOrgCodeByMtrl(DataRow aiParams) {
		// bill_type 0 takes mn_code from mo_code_selector and any other value from
		// doc_code_selector; the selector values are also copied to mo_code and doc_code when
		// present, and pmn_type mirrors bill_type.
		checkHelper.checkData("ims_org", aiParams, 3L);
		checkHelper.checkParams(aiParams, new String[]{"bill_type"}, 3L);
		if (aiParams.existsAndNotEmpty("mo_code_selector")) {
			aiParams.setString("mo_code", aiParams.getString("mo_code_selector"));
		}
		if (aiParams.existsAndNotEmpty("doc_code_selector")) {
			aiParams.setString("doc_code", aiParams.getString("doc_code_selector"));
		}
		// 单据类型(0=生产订单，1=退料申请单)
		String mnCode = "";
		int billType = aiParams.getInt("bill_type");
		if (0 == billType) {
			mnCode = aiParams.getString("mo_code_selector");
		} else {
			mnCode = aiParams.getString("doc_code_selector");
		}
		aiParams.setString("mn_code", mnCode);
		aiParams.setInt("pmn_type", aiParams.getInt("bill_type"));
	}


	/**
	 * 校验物料或者LOTNO是否可以退料 并进入最终退料画面
	 */
	public DataTable checkStepScanMtrlLotnoByMtrl(DataRow aiParams) {
		// ims_org,bill_type,mn_code,mtrl_code lotno
		checkHelper.checkParams(aiParams, new String[]{"org_code", "bill_type", "mn_code", "amcode"}, 3L);
		// The strategy element used for the allow check and the remarks depends on the bill: 1 for
		// a production order, 2 for a return request whose wms_mn row has a phase, otherwise that
		// row's pmn_type; the strategy strings come from the phase when there is one and from the
		// base settings otherwise.
		int billType = aiParams.getInt("bill_type");
		String orgCode = aiParams.getString("org_code");
		String amcode = aiParams.getString("amcode");
		String mnCode = aiParams.getString("mn_code");
		String ct = "";
		String cs = "";
		String ck = "";
		String phaseCode = "";
		DataRow drWmsMn = new DataRowImpl();
		// billType 单据类型(0=生产订单，1=退料申请单)
		if (0 == billType) {
			DataRow drBsMo = new DataRowImpl();
			drBsMo.setString("org_code", orgCode);
			drBsMo.setString("mo_code", mnCode);
			drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
			phaseCode = drBsMo.getString("phase_code");
			ct = wmsStrategyService.getPhasePrmAllowBackMtrlRangeStrategy(aiParams, orgCode, phaseCode);
			cs = wmsStrategyService.getPhasePrmBackMtrlConfirmRangeStrategy(aiParams, orgCode, phaseCode);
			ck = wmsStrategyService.getPhasePrmBackMtrlQcCheckRangeStrategy(aiParams, orgCode, phaseCode);
		} else {
			drWmsMn.setString("org_code", orgCode);
			drWmsMn.setString("pmn_code", mnCode);
			drWmsMn = checkHelper.checkData("wms_mn", drWmsMn, 1L);
			if (drWmsMn.existsAndNotEmpty("phase_code")) {
				phaseCode = drWmsMn.getString("phase_code");
				ct = wmsStrategyService.getPhasePrmAllowBackMtrlRangeStrategy(aiParams, orgCode, phaseCode);
				cs = wmsStrategyService.getPhasePrmBackMtrlConfirmRangeStrategy(aiParams, orgCode, phaseCode);
				ck = wmsStrategyService.getPhasePrmBackMtrlQcCheckRangeStrategy(aiParams, orgCode, phaseCode);
			} else {
				ct = wmsStrategyService.getBsPrmAllowBackMtrlRangeStrategy(aiParams, orgCode);
				cs = wmsStrategyService.getBsPrmBackMtrlConfirmRangeStrategy(aiParams, orgCode);
				ck = wmsStrategyService.getBsPrmBackMtrlQcCheckRangeStrategy(aiParams, orgCode);
			}
		}

		// 先判断是物料还是 lotno
		DataRow mtrlParams = DataRowImpl.create();
		mtrlParams.setString("org_code", orgCode);
		mtrlParams.setString("mtrl_code", amcode);
		// amcode counts as a material code when bs_mtrl has it for the org; anything else is
		// treated as a lot number and also copied to amocode.
		DataRow mtrlDataRow = checkHelper.checkData("bs_mtrl", mtrlParams, 0L);
		if (mtrlDataRow != null) {
			aiParams.setInt(SCAN_INPUT_TYPE, 1);
		} else {
			aiParams.setInt(SCAN_INPUT_TYPE, 0);
			aiParams.setString("amocode", amcode);
		}

		if(mtrlDataRow!=null) {
			// 检查物料管理类型
			checkHelper.checkStat(mtrlDataRow, "mtrl_code", "mg_type", new int[]{2, 3});
			checkHelper.checkData("bs_mtrl", mtrlParams, 9L);
		}

		// 查询可退用的库存
		Date dateStart = CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180);
		Date dateEnd = CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1);
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", orgCode);
		checkParams.setString("mn_code", mnCode);
		checkParams.setString("amcode", amcode);
		checkParams.setDate("date1", dateStart);
		checkParams.setDate("date2", dateEnd);
		DataTable dsMnTable = getMtrlDataDsMn(checkParams, aiParams);
		if (dsMnTable.isEmpty()) {
			// When no row matches, a second query without the lpn_out_stat and stock conditions
			// picks the message: nothing at all gives wms.msg.1383, while rows that exist outside
			// those conditions give wms.msg.1400 with the display name of lpn_out_stat 2.
			DataTable dsErrTable = getDataDsErr(checkParams, aiParams);
			// 自己在用或者不存在
			String inputTypeName = messageHelper.getColumn("mtrl_code");
			if (aiParams.existsAndNotEmpty(SCAN_INPUT_TYPE) && aiParams.getInt(SCAN_INPUT_TYPE) == 0) {
				inputTypeName = messageHelper.getColumn("lotno");
			}

			if (dsErrTable.isEmpty()) {
				String message = messageHelper.getAsFormat("wms.msg.1383",inputTypeName,amcode,mnCode);
				throw new BusinessException(message);
			} else {
				String message = messageHelper.getAsFormat("wms.msg.1400",inputTypeName,amcode,mnCode, columnMapHelper.getColumnValueName("lpn_out_stat", 2));
				throw new BusinessException(message);
			}
		}

		// The allow check runs only after stock was found, so a scan with no matching stock
		// reports the stock error even when returns are not allowed for this bill.
		if (0 == billType) {
			if (!BsUtils.includeElement(ct, 1)) {
				String message = messageHelper.getAsFormat("wms.msg.1123",mnCode);
				throw new BusinessException(message);
			}
		} else {
			if (drWmsMn.existsAndNotEmpty("phase_code")) {
				if (!BsUtils.includeElement(ct, 2)) {
					String message = messageHelper.getAsFormat("wms.msg.1123",mnCode);
					throw new BusinessException(message);
				}
			} else {
				int pmnType = drWmsMn.getInt("pmn_type");
				if (!BsUtils.includeElement(ct, pmnType)) {
					String message = messageHelper.getAsFormat("wms.msg.1123",mnCode);
					throw new BusinessException(message);
				}
			}
		}

		String finalCs = cs;
		String finalCk = ck;
		List<DataRowImpl> dsMnList = dsMnTable.getRows();
		String r1 = messageHelper.get("wms.msg.1095");
		// 根据提示需要处理在线点检的展示
		String r2 = messageHelper.get("wms.msg.1096");
		DataRow finalDrWmsMn = drWmsMn;
		// Same three mutually exclusive cases per row, using the element chosen above; with both
		// strategies, a row clears only under online check with in_qc_stat 1 or 2, y with another
		// status gives r2, and any other is_online_chk gives r1.
		dsMnList.forEach((DataRow dataRow) -> {
			String isOnlineChk = dataRow.getString("is_online_chk");
			int inQcStat = dataRow.getInt("in_qc_stat");
			boolean isRemarkNull = "y".equals(isOnlineChk) && (1 == inQcStat || 2 == inQcStat);

			if (0 == billType) {
				// 两个配置都在元素中
				if (BsUtils.includeElement(finalCs, 1) && BsUtils.includeElement(finalCk, 1)) {
					if (isRemarkNull) {
						dataRow.setNull("remark");
					} else {
						// 是在线点检中
						if ("y".equals(isOnlineChk)) {
							dataRow.setString("remark", r2);
						} else {
							// 共线模式点检中，不能退
							dataRow.setString("remark", r1);
						}
					}
				}

				// 退料要没有包括来源 退料配置要包括来源，做退料合格校验
				if (BsUtils.includeElement(finalCs, 1) && !BsUtils.includeElement(finalCk, 1)) {
					// 点检中没有备注且是共线退料
					if ("y".equals(isOnlineChk)) {
						dataRow.setNull("remark");
					} else {
						// 共线模式点检中，不能退
						dataRow.setString("remark", r1);
					}
				}
				// 不退料，退料合格校验要包括来源
				if (!BsUtils.includeElement(finalCs, 1) && BsUtils.includeElement(finalCk, 1)) {
					// 有些是合格的且是最开始对应的策略的，可以退，不需要能区分在线与共线退料的不同
					if (1 == inQcStat || 2 == inQcStat) {
						// 退料合格，合格不需要区分在线点检或共线点检
						dataRow.setNull("remark");
					} else {
						// 点检中，不能退
						dataRow.setString("remark", r2);
					}
				}
			} else {
				if (finalDrWmsMn.existsAndNotEmpty("phase_code")) {
					// 两个配置都在元素中
					if (BsUtils.includeElement(finalCs, 2) && BsUtils.includeElement(finalCk, 2)) {
						if (isRemarkNull) {
							dataRow.setNull("remark");
						} else {
							// 是在线点检中
							if ("y".equals(isOnlineChk)) {
								dataRow.setString("remark", r2);
							} else {
								// 共线模式点检中，不能退
								dataRow.setString("remark", r1);
							}
						}
					}

					// 退料要没有包括来源 退料配置要包括来源，做退料合格校验
					if (BsUtils.includeElement(finalCs, 2) && !BsUtils.includeElement(finalCk, 2)) {
						// 点检中没有备注且是共线退料
						if ("y".equals(isOnlineChk)) {
							dataRow.setNull("remark");
						} else {
							// 共线模式点检中，不能退
							dataRow.setString("remark", r1);
						}
					}
					// 不退料，退料合格校验要包括来源
					if (!BsUtils.includeElement(finalCs, 2) && BsUtils.includeElement(finalCk, 2)) {
						// 有些是合格的且是最开始对应的策略的，可以退，不需要能区分在线与共线退料的不同
						if (1 == inQcStat || 2 == inQcStat) {
							// 退料合格，合格不需要区分在线点检或共线点检
							dataRow.setNull("remark");
						} else {
							// 点检中，不能退
							dataRow.setString("remark", r2);
						}
					}
				} else {
					int pmnType = finalDrWmsMn.getInt("pmn_type");
					// 两个配置都在元素中
					if (BsUtils.includeElement(finalCs, pmnType) && BsUtils.includeElement(finalCk, pmnType)) {
						if (isRemarkNull) {
							dataRow.setNull("remark");
						} else {
							// 是在线点检中
							if ("y".equals(isOnlineChk)) {
								dataRow.setString("remark", r2);
							} else {
								// 共线模式点检中，不能退
								dataRow.setString("remark", r1);
							}
						}
					}

					// 退料要没有包括来源 退料配置要包括来源，做退料合格校验
					if (BsUtils.includeElement(finalCs, pmnType) && !BsUtils.includeElement(finalCk, pmnType)) {
						// 点检中没有备注且是共线退料
						if ("y".equals(isOnlineChk)) {
							dataRow.setNull("remark");
						} else {
							// 共线模式点检中，不能退
							dataRow.setString("remark", r1);
						}
					}
					// 不退料，退料合格校验要包括来源
					if (!BsUtils.includeElement(finalCs, pmnType) && BsUtils.includeElement(finalCk, pmnType)) {
						// 有些是合格的且是最开始对应的策略的，可以退，不需要能区分在线与共线退料的不同
						if (1 == inQcStat || 2 == inQcStat) {
							// 退料合格，合格不需要区分在线点检或共线点检
							dataRow.setNull("remark");
						} else {
							// 点检中，不能退
							dataRow.setString("remark", r2);
						}
					}
				}
			}
		});

		// 根据录入值可以直接构造拟退数量
		if (dsMnList.size() == 1 && StringUtils.isBlank(dsMnList.get(0).getString("remark"))) {
			// A single row with a blank remark is taken without asking the user: its LPN fields
			// are copied onto aiParams and, unless back_qty was already given, the quantity is
			// lpn_init_qty when lpn_mp_stat is 0 and remain_qty otherwise, e.g. lpn_mp_stat 1 with
			// remain_qty 40 proposes 40.
			DataRow checkDataRow = dsMnList.get(0);
			// 复制LPN明细
			BsUtils.copyNotBlankValue(checkDataRow, aiParams, new String[]{"mn_inc", "remain_qty", "lpn_init_qty", "lpn_mp_stat", "lpn_id", "mtrl_code", "mtrl_name", "mtrl_desc"});

			if (aiParams.notExistsOrIsEmpty("back_qty")) {
				if (0 == checkDataRow.getInt("lpn_mp_stat")) {
					aiParams.setNumeric("back_qty", checkDataRow.getNumeric("lpn_init_qty"));
				} else {
					aiParams.setNumeric("back_qty", checkDataRow.getNumeric("remain_qty"));
				}
			}
			// 扫描的是LOTNO时标记非物料编码
			if (aiParams.existsAndNotEmpty(SCAN_INPUT_TYPE) && aiParams.getInt(SCAN_INPUT_TYPE) == 0) {
				aiParams.setString("is_mtrl_code", "n");
			}
			aiParams.setString("is_back_by_mtrl", "y");
			wmsBackLpnCommonService.checkLpnForNotAnalysisQrCode(aiParams);
		} else {
			// Several rows, or a single remarked one, leave the choice to the user through
			// checkSelectBackMtrlRow.
			aiParams.setString(SHOW_MTRL_DATA_TABLE, "y");
		}


		// 初始化默认点检数量
		if (aiParams.existsAndNotEmpty("mn_inc")) {
			// mn_inc is on aiParams only after a row was copied or if the caller supplied it; when
			// its QC record is under online check, online_chk_qty becomes the default quantity.
			DataRow mnLpnQcRow = checkHelper.checkData("bs_mn_lpn_qc", aiParams, 0L);
			if (mnLpnQcRow != null && "y".equals(mnLpnQcRow.getString("is_online_chk"))) {
				aiParams.setNumeric("def_back_qty", mnLpnQcRow.getNumeric("online_chk_qty"));
			}
		}
		return dsMnTable;
	}

	/**
	 * 开始搜索
	 */
	public DataRow queryBackMtrlByMtrlDsMn(DataRow aiParams) {
		// Stores the remarked rows under WMS_BACK_MTRL_DETAIL; checkSelectBackMtrlRow later reads
		// the same key for the user's selection.
		DataTable dsMnTable = checkStepScanMtrlLotnoByMtrl(aiParams);
		aiParams.setObject(WMS_BACK_MTRL_DETAIL, dsMnTable);

		return aiParams;
	}

	/**
	 * 校验选中的库存行并带出退料信息
	 */
	public void checkSelectBackMtrlRow(DataRow aiParams) {
		// Only the first row of the selection is used, and an empty selection returns before the
		// flags and LPN checks below run. Unlike the single-row path of the scan step, back_qty is
		// always overwritten here and lotno is copied too.
		if (aiParams.existsAndNotEmpty(WMS_BACK_MTRL_DETAIL)) {
			aiParams.remove(SHOW_MTRL_DATA_TABLE);
			DataTable selectDt = aiParams.getObject(WMS_BACK_MTRL_DETAIL, DataTable.class);
			if (selectDt.isEmpty()) {
				return;
			}
			List<DataRowImpl> selectDataRows = selectDt.getRows();
			DataRow selectDataRow = selectDataRows.get(0);

			// 复制LPN明细
			BsUtils.copyNotBlankValue(selectDataRow, aiParams, new String[]{"mn_inc", "remain_qty", "lpn_init_qty", "lpn_mp_stat", "lpn_id", "mtrl_code", "mtrl_name", "mtrl_desc", "lotno"});

			if (0 == selectDataRow.getInt("lpn_mp_stat")) {
				aiParams.setNumeric("back_qty", selectDataRow.getNumeric("lpn_init_qty"));
			} else {
				aiParams.setNumeric("back_qty", selectDataRow.getNumeric("remain_qty"));
			}
		}
		// 扫描的是LOTNO时标记非物料编码
		if (aiParams.existsAndNotEmpty(SCAN_INPUT_TYPE) && aiParams.getInt(SCAN_INPUT_TYPE) == 0) {
			aiParams.setString("is_mtrl_code", "n");
		}
		aiParams.setString("is_back_by_mtrl", "y");
		wmsBackLpnCommonService.checkLpnForNotAnalysisQrCode(aiParams);
		// Runs after checkLpnForNotAnalysisQrCode, with the flags set just above already on
		// aiParams.
		wmsBackLpnCommonService.checkByLpnApi(aiParams, 32);
		// 初始化默认点检数量
		if (aiParams.existsAndNotEmpty("mn_inc")) {
			DataRow mnLpnQcRow = checkHelper.checkData("bs_mn_lpn_qc", aiParams, 0L);
			if (mnLpnQcRow != null && "y".equals(mnLpnQcRow.getString("is_online_chk"))) {
				aiParams.setNumeric("def_back_qty", mnLpnQcRow.getNumeric("online_chk_qty"));
			}
		}
	}

	private DataTable getMtrlDataDsMn(DataRow checkParams, DataRow aiParams) {
		StringBuilder query = new StringBuilder();
		query.append("select a.mtrl_code,a.lpn_id,a.mn_inc,a.lpn_mp_stat,a.remain_qty,a.lpn_init_qty, \n");
		// remark is selected as null so the scan step can fill it per row; the left join leaves
		// is_online_chk and in_qc_stat empty for LPNs without a QC record.
		query.append("a.lotno,b.sku_code,a.wp_code, a.wu_code,a.dev_code,c.mtrl_name,c.mtrl_desc,d.is_online_chk,d.in_qc_stat,null remark \n");
		query.append("from bs_mn_lpn a \n");
		query.append("inner join bs_lpn_stock b on a.lpn_id=b.lpn_id \n");
		query.append("inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code and c.mg_type in (2,3) \n");
		query.append("left join bs_mn_lpn_qc d on a.mn_inc=d.mn_inc \n");
		query.append("where \n");
		query.append("a.org_code=:org_code \n");
		query.append("and a.mn_code=:mn_code \n");
		// Only LPNs with lpn_out_stat 1, present in bs_lpn_stock and of mg_type 2 or 3 materials
		// are offered; the named parameters are bound from checkParams.
		query.append("and a.lpn_out_stat=1 \n");
		query.append("and a.mn_out_date between :date1 and :date2 \n");
		// 扫码的类型物料条码
		if(aiParams.getInt(SCAN_INPUT_TYPE) == 1){
			query.append("and a.mtrl_code=:amcode \n");
		} else {
			query.append("and a.lotno=:amcode");
		}
		return masterDaoHelper.select(query.toString(), checkParams);
	}


	/**
	 * Existence check used only to choose the error message; it keeps the org, bill, date and
	 * material or lot filters but drops the stock join and the lpn_out_stat condition.
	 */
	private DataTable getDataDsErr(DataRow checkParams, DataRow aiParams) {
		StringBuilder query = new StringBuilder();
		query.append("select 1 from bs_mn_lpn a \n");
		query.append("inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code and b.mg_type in (2,3) \n");
		query.append("where a.org_code=:org_code and a.mn_code=:mn_code \n");
		query.append("and a.mn_out_date between :date1 and :date2 \n");
		if(aiParams.getInt(SCAN_INPUT_TYPE) == 1){
			query.append("and a.mtrl_code=:amcode \n");
		} else {
			query.append("and a.lotno=:amcode");
		}
		return masterDaoHelper.select(query.toString(), checkParams);
	}

}
