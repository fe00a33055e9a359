/*
 * Handles material-based wave picking on top of BaseWmsWavePickService. It decides which stores a
 * wave may pick from, narrows wave material rows to management types 2 and 3, and checks a scanned
 * code against the wave's materials. Each check and each save is sent to a per-document service
 * picked by the wave reference type. The check and save dispatchers use the same type-to-service
 * mapping, so a pick that passed one service's check is saved by that same service's save method.
 * checkBeforeSave runs the six picking steps in a fixed order.
 */
package com.renvevex.ims.common.service.wms.wavemanage;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnBadByMtrlService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnCustomByMtrlService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnOtherByMtrlService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnProdByMtrlService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnProdShipByMtrlService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnScrapByMtrlService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnSupSrByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按料波次拣货
 * 
 */
public class WmsWavePickByMtrlService extends BaseWmsWavePickService {

	private static final Logger logger = LoggerFactory.getLogger(WmsWavePickByMtrlService.class);

	/**
	 * Document services for the pmn dispatch below, one per wave reference type 1–6 and 11; the
	 * work-order and auxiliary services used later come from BaseWmsWavePickService.
	 */
	@Autowired
	private WmsMnProdByMtrlService wmsMnProdByMtrlService;
	@Autowired
	private WmsMnOtherByMtrlService wmsMnOtherByMtrlService;
	@Autowired
	private WmsMnBadByMtrlService wmsMnBadByMtrlService;
	@Autowired
	private WmsMnSupSrByMtrlService wmsMnSupSrByMtrlService;
	@Autowired
	private WmsMnScrapByMtrlService wmsMnScrapByMtrlService;
	@Autowired
	private WmsMnCustomByMtrlService wmsMnCustomByMtrlService;
	@Autowired
	private WmsMnProdShipByMtrlService wmsMnProdShipByMtrlService;
	
	/**
	 * Mutates and returns the same params row, adding store_range. If no wave header row is found,
	 * the type list is empty and store_range falls to "by_wave_mn".
	 */
	public DataRow getStoreRangeByWaveCode(DataRow params) {
		checkHelper.checkParams(params, new String[] {"org_code", "wave_code"}, 3);
		
		//查询波次单头数据
		String queryWaveMn = "select wave_code, ref_code, wave_ref_type from " 
						+ "wms_wave_mn where org_code = :org_code and wave_code = :wave_code";
		DataTable dsWaveMn = masterDaoHelper.select(queryWaveMn, params);

		List<Integer> waveRefTypeList = dsWaveMn.stream().map(drWaveMn -> drWaveMn.getInt("wave_ref_type")).collect(Collectors.toList());
		
		List<Integer> allStoreType = Arrays.asList(3,4,5);
		// Any single header with type 3, 4 or 5 is enough; for example, types [1, 4] give "all",
		// while [1, 2] give "by_wave_mn".
		boolean isAllStore = waveRefTypeList.stream().anyMatch(allStoreType::contains); 
		if (isAllStore) {
			//所有库房
			params.setString("store_range", "all");
		} else {
			//波次相关单据库房
			params.setString("store_range", "by_wave_mn");
		}
		
		return params;
	}
	
	/**
	 * Filters the table in place, keeping only rows whose mg_type is 2 or 3. At most the first 50
	 * such rows are kept, in table order; with 80 matching rows, rows 51–80 are dropped.
	 */
	@Override
	protected void filterWaveMtrlTableByMgType(DataTable dsWaveMtrl) {
		//过滤出匹配的数据
		List<DataRowImpl> waveMtrlList = dsWaveMtrl.stream().filter(
						dataRow -> 2 == dataRow.getInt("mg_type") || 3 == dataRow.getInt("mg_type")
					).limit(50L).collect(Collectors.toList());
		
		//清空原有数据，并添加处理过滤后剩下的数据
		dsWaveMtrl.clearRows();
		// The kept rows are already gathered into a list before clearRows runs, so clearing the
		// table does not lose them before they are added back.
		dsWaveMtrl.addRows(waveMtrlList);
	}
	
	/**
	 * Uses the same two types that filterWaveMtrlTableByMgType keeps.
	 */
	@Override
	protected List<Integer> getCompareMgType() {
		//扫描/选择批次库存表中结存数量时，批次/序列类物料才需要作为判断条件来查询库存；其他物料查询的时候不区分批次物料。
		return Arrays.asList(2,3);
	}
	
	/**
	 * Runs the base scan check first, then requires scan_code to exactly equal one mtrl_code of
	 * the wave. If the wave has no material rows, every scan is rejected.
	 */
	@Override
	protected void checkStepScanCodeForMtrlCode(DataRow params) {
		//步骤4-扫描条码、物料、库存部分
		//物料码、长度可变码扫描

		super.checkStepScanCodeForMtrlCode(params);
		
		//查询波次段落物料明细表
		String queryWaveMtrl = "select mtrl_code from wms_wave_mtrl where org_code = :org_code and wave_code = :wave_code";
		DataTable dsWaveMtrl = masterDaoHelper.select(queryWaveMtrl, params);
		
		//当前扫描物料是否存在于当前波次段落中
		String mtrlCode = params.getString("scan_code");
		
		boolean isExistMtrl = dsWaveMtrl.stream().anyMatch(
						drWaveMtrl -> mtrlCode.equals(drWaveMtrl.getString("mtrl_code"))
					);
		if (!isExistMtrl) {
			// The message is formatted with the scanned code and the wave code, in that order.
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.2047", mtrlCode, params.getString("wave_code")));
		}
	}
	
	/**
	 * Steps run in order, and each one gets the same params row. Step 3 is skipped when ext_lpn is
	 * absent or empty.
	 */
	@Override
	public void checkBeforeSave(DataRow params) { 
		//波次拣货步骤1-勾选待配数据
		checkStepSelectMoCode(params);
		
		//波次拣货步骤2-带出物料列表
		checkStepSelectMtrlTable(params);
		
		//波次拣货步骤3-选择容器、序列、字符、自定义类物料
		if (params.existsAndNotEmpty("ext_lpn")) {
			checkStepScanExtLpn(params);
		}
		
		//波次拣货步骤4-扫描条码、物料、库存
		checkStepScanCode(params);
		
		//波次拣货步骤5-选择、拆分配货(自定义类)
		checkStepSelectLpnStockTable(params);
		
		//波次拣货步骤6-扫描/选择配货数量
		checkStepScanSelectOutQty(params);
	}
	
	/**
	 * Types 1–6 and 11 each go to their own service. Any other type returns a new, empty
	 * DataRowImpl without calling any service.
	 */
	@Override
	protected DataRow checkLpnByPmnWaveRefType(DataRow mpParams, int waveRefType) {
		DataRow result = new DataRowImpl();
		
		if (1 == waveRefType) {
			result = wmsMnProdByMtrlService.checkByMtrlForThird(mpParams);
		}
		if (2 == waveRefType) {
			result = wmsMnOtherByMtrlService.checkByMtrlForThird(mpParams);
		}
		if (3 == waveRefType) {
			result = wmsMnBadByMtrlService.checkByMtrlForThird(mpParams);
		}
		if (4 == waveRefType) {
			result = wmsMnSupSrByMtrlService.checkByMtrlForThird(mpParams);
		}
		if (5 == waveRefType) {
			result = wmsMnScrapByMtrlService.checkByMtrlForThird(mpParams);
		}
		if (6 == waveRefType) {
			result = wmsMnCustomByMtrlService.checkByMtrlForThird(mpParams);
		}
		if (11 == waveRefType) {
			//查询有无rma_code
			String queryRma = "select b.mtrl_code, w.rma_code  \n"
					        + "from bs_mn_mtrl b \n"
					        + "left join wms_mn_mtrl w on w.org_code = b.org_code and b.mn_code = w.mn_code and b.seq = w.seq \n"
					        + "where b.org_code = :org_code and b.mn_code = :pmn_code \n"
					        + "and b.mtrl_code = :mtrl_code and b.main_code = :main_code";
			// The left join keeps the document line even when it has no wms_mn_mtrl row, so
			// rma_code may be null. check_rma_code is set only when a line matches pmn_code,
			// mtrl_code and main_code.
			DataRow drWmsMnMtrl = masterDaoHelper.selectOne(queryRma, mpParams);
			if (drWmsMnMtrl != null) {
				mpParams.setString("check_rma_code", drWmsMnMtrl.getString("rma_code"));
			}
	
			result = wmsMnProdShipByMtrlService.checkByMtrlForThird(mpParams);
		}
		
		return result;
	}
	
	/**
	 * The four check flags are set to "y" on mpParams for every type, before dispatch. Types other
	 * than 10, 7 and 9 return an empty row.
	 */
	@Override
	protected DataRow checkLpnByMoWaveRefType(DataRow mpParams, int waveRefType) {
		DataRow result = new DataRowImpl();
		
		String orgCode = mpParams.getString("org_code");
		String mnCode = mpParams.getString("mn_code");
		
		//先进先出检测
		mpParams.setString("is_check_fifo", "y");
		//批号容差
		mpParams.setString("is_check_bulk", "y");
		//msd检测
		mpParams.setString("is_check_msd", "y");
		//转序锁检测
		mpParams.setString("is_check_ts_lock", "y");
		
		if (10 == waveRefType) {
			//工单
			mpParams.setString("mo_code", mnCode);

			DataRow drBsMo = new DataRowImpl();
			drBsMo.setString("org_code", orgCode);
			drBsMo.setString("mo_code", mnCode);
			
			// The row returned by checkData replaces the key-only row, and its phase_type,
			// phase_code, include_pos and mo_type drive the branches below.
			drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1);
			
			int phaseType = drBsMo.getInt("phase_type");
			String phaseCode = drBsMo.getString("phase_code");
			mpParams.setString("phase_code", phaseCode);
			boolean includePos = 1 == drBsMo.getInt("include_pos");
			
			DataRow mtrlLocParams = new DataRowImpl();
			mtrlLocParams.setString("org_code", orgCode);
			mtrlLocParams.setString("mo_code", mnCode);
			mtrlLocParams.setString("mtrl_code", mpParams.getString("mtrl_code"));
			mtrlLocParams.setString("main_code", mpParams.getString("main_code"));
			
			// Phase type 3 returns at once; otherwise include_pos = 1 tries each location, and
			// anything else goes by mo_type.
			if (3 == phaseType) {
				//非IMS
				result = wmsNotImsMpSaveService.checkByMtrlForThird(mpParams);
				return result;
			} else if (includePos) {
				// i counts the locations tried, so an error is rethrown only on the last one. With
				// three locations where the first fails and the second passes, the second's result
				// is kept and the loop breaks. If all three fail, the third one's exception is
				// thrown. With no locations, the result stays an empty row.
				int i = 0;
				if (2 == phaseType) {
					DataTable dsMtrlLoc = wmsWaveCommonService.getMtrlLocForSmt(mtrlLocParams);
					Iterator iterator = dsMtrlLoc.getRows().iterator();
					while (iterator.hasNext()) {
						DataRowImpl drMtrlLoc = (DataRowImpl) iterator.next();
						i++;
						
						// These sel_ fields are overwritten on each pass, so after the loop
						// mpParams holds the last location tried.
						mpParams.setString("pl_code", drMtrlLoc.getString("pl_code"));
						mpParams.setString("sel_wp_code", drMtrlLoc.getString("wp_code"));
						mpParams.setString("sel_dev_code", drMtrlLoc.getString("dev_code"));
						mpParams.setString("sel_sub_code", drMtrlLoc.getString("sub_code"));
						mpParams.setString("sel_pos_code", drMtrlLoc.getString("pos_code"));
						mpParams.setString("sel_sku_code", drMtrlLoc.getString("sku_code"));
						
						try {
							// Each attempt passes a new row built from mpParams to the service,
							// not mpParams itself.
							DataRow checkMpParams = DataRowImpl.create().addAll(mpParams);
							result = wmsSmtMpSaveService.checkByMtrlForThird(checkMpParams);
							break;
						} catch (ClientConfirmException confirmException) {
							// A confirmation request is passed on at once, without trying the
							// remaining locations.
							throw confirmException;
						} catch (Exception e) {
							//最后一个站位仍校验失败时才抛出异常
							if (i == dsMtrlLoc.size()) {
								throw e;
							}
						}
					}
				} else {
					// Same retry rule as the type-2 branch, but with MES locations; it sets
					// wu_code instead of pl, sub and pos codes.
					DataTable dsMtrlLoc = wmsWaveCommonService.getMtrlLocForMes(mtrlLocParams);
					Iterator iterator = dsMtrlLoc.getRows().iterator();
					while (iterator.hasNext()) {
						DataRowImpl drMtrlLoc = (DataRowImpl) iterator.next();
						i++;
						
						mpParams.setString("sel_dev_code", drMtrlLoc.getString("dev_code"));
						mpParams.setString("sel_wp_code", drMtrlLoc.getString("wp_code"));
						mpParams.setString("sel_wu_code", drMtrlLoc.getString("wu_code"));
						mpParams.setString("sel_sku_code", drMtrlLoc.getString("sku_code"));
	
						try {
							DataRow checkMpParams = DataRowImpl.create().addAll(mpParams);
							result = wmsUniversalMpSaveService.checkByMtrlForThird(checkMpParams);
							break;
						} catch (ClientConfirmException confirmException) {
							throw confirmException;
						} catch (Exception e) {
							//最后一个位置仍校验失败时才抛出异常
							if (i == dsMtrlLoc.size()) {
								throw e;
							}
						}
					}
				}
			} else {
				int moType = drBsMo.getInt("mo_type");
				if (1 == moType || 2 == moType) {
					//返工
					result = wmsReturnBackMpSaveService.checkByMtrlForThird(mpParams);
				} else {
					//试产
					result = wmsTrialProduceMpSaveService.checkByMtrlForThird(mpParams);
				}
			}
		}
		
		if (7 == waveRefType) {
			//辅助领料申请
			mpParams.setString("wms_aux_code", mnCode);
			
			result = wmsAuxRcvMpSaveService.checkByMtrlForThird(mpParams);
		}
		if (9 == waveRefType) {
			//辅助供应申请单
			mpParams.setString("wms_aux_code", mnCode);
			
			result = wmsAuxSupplyMpSaveService.checkByMtrlForThird(mpParams);
		}
		
		return result;
	}
	
	/**
	 * Uses the same type-to-service mapping as checkLpnByPmnWaveRefType; any other type saves
	 * nothing.
	 */
	@Override
	protected void savePickAndAllocByPmnWaveRefType(DataRow saveParams, int waveRefType) {
		if (1 == waveRefType) {
			wmsMnProdByMtrlService.saveByMtrlForThird(saveParams);
		}
		if (2 == waveRefType) {
			wmsMnOtherByMtrlService.saveByMtrlForThird(saveParams);
		}
		if (3 == waveRefType) {
			wmsMnBadByMtrlService.saveByMtrlForThird(saveParams);
		}
		if (4 == waveRefType) {
			wmsMnSupSrByMtrlService.saveByMtrlForThird(saveParams);
		}
		if (5 == waveRefType) {
			wmsMnScrapByMtrlService.saveByMtrlForThird(saveParams);
		}
		if (6 == waveRefType) {
			wmsMnCustomByMtrlService.saveByMtrlForThird(saveParams);
		}
		if (11 == waveRefType) {
			wmsMnProdShipByMtrlService.saveByMtrlForThird(saveParams);
		}
	}
	
	/**
	 * For type 10, the work order is loaded again and mo_code, phase_code, is_update_mo = "y" and
	 * is_mes = "n" are set before any branch, so the non-IMS save gets them too. Unlike the check
	 * path, there is no per-location loop here.
	 */
	@Override
	protected void savePickAndAllocByMoWaveRefType(DataRow saveParams, int waveRefType) {
		if (10 == waveRefType) {
			//工单
			DataRow drBsMo = new DataRowImpl();
			drBsMo.setString("org_code", saveParams.getString("org_code"));
			drBsMo.setString("mo_code", saveParams.getString("mn_code"));
			
			drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1);
			saveParams.setString("mo_code", drBsMo.getString("mo_code"));
			saveParams.setString("phase_code", drBsMo.getString("phase_code"));

			saveParams.setString("is_update_mo", "y");
			saveParams.setString("is_mes", "n");
			
			int phaseType = drBsMo.getInt("phase_type");
			boolean includePos = 1 == drBsMo.getInt("include_pos");
			if (3 == phaseType) {
				//非IMS
				wmsNotImsMpSaveService.saveByMtrlForThird(saveParams);
				// Returning early has no effect on the type 7 and 9 branches, because waveRefType
				// is 10 on this path.
				return;
			} else if (includePos) {
				if (2 == phaseType) {
					wmsSmtMpSaveService.saveByMtrlForThird(saveParams);
				} else {
					wmsUniversalMpSaveService.saveByMtrlForThird(saveParams);
				}
			} else {
				int moType = drBsMo.getInt("mo_type");
				if (1 == moType || 2 == moType) {
					//返工
					wmsReturnBackMpSaveService.saveByMtrlForThird(saveParams);
				} else {
					//试产
					wmsTrialProduceMpSaveService.saveByMtrlForThird(saveParams);
				}
			}
		}
		
		if (7 == waveRefType) {
			//辅助领料申请
			wmsAuxRcvMpSaveService.saveByMtrlForThird(saveParams);
		}
		if (9 == waveRefType) {
			//辅助供应申请单
			wmsAuxSupplyMpSaveService.saveByMtrlForThird(saveParams);
		}
	}
	
	/**
	 * Only when an ext_lpn was chosen: the stock row's current lpn, lpn_type and ext_lpn are kept
	 * as old_ values, then lpn is cleared, lpn_type is set to 0 and ext_lpn is set to the chosen
	 * code. Otherwise updateLpnStock is left untouched.
	 */
	@Override
	protected void updateLpnStockByMtrl(DataRow params, DataRow drLpnStock, DataRow updateLpnStock) {
		//检查是否选择外部容器码，只支持按料波次
		if (params.existsAndNotEmpty("ext_lpn")) {
			String extLpn = params.getString("ext_lpn");
			updateLpnStock.setObject("old_lpn", drLpnStock.getObject("lpn"));
			updateLpnStock.setObject("old_lpn_type", drLpnStock.getObject("lpn_type"));
			updateLpnStock.setObject("old_ext_lpn", drLpnStock.getObject("ext_lpn"));
			updateLpnStock.setObject("lpn", null);
			updateLpnStock.setObject("lpn_type", 0);
			updateLpnStock.setObject("ext_lpn", extLpn);
		}
	}
	
}
