/*
 * Records outbound quality inspection (OQC) results against LPNs. checkBeforeInspect rejects LPNs
 * whose QC row already holds an out_qc_code. inspectOqcOfSingleMtrl reshapes the LPN rows for the
 * QC service, runs its check and then its save, and returns the table it produces.
 * saveByQcClAfterInspect takes that result, stamps its cl_code onto each LPN and calls
 * doSingleInspect, which inserts or updates the bs_mn_lpn_qc row and writes a BS log through
 * insertBsLog.
 */
package com.renvevex.ims.common.service.wms.oqcmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 【WMS】出货检验（OQC）公共Service
 */
public class WmsOutInspectService extends BaseService {
	
	@Autowired
	private BsService bsService;

	@Autowired
	private QcClCommonService qcClCommonService;

	/**
	 * 保存前检查检验
	 * @param params
	 * @param mtrlCode
	 * @param lpnList
	 */
	@MasterTransactional
	public void checkBeforeInspect(DataRow params, String mtrlCode, List<DataRow> lpnList) {
		for (DataRow lpnRow : lpnList) {
			// Level 0 lets a missing QC row through as null; only an existing row with a non-empty
			// out_qc_code blocks it.
			DataRow mnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", lpnRow, 0);
			boolean hasInspect = mnLpnQcDb != null && mnLpnQcDb.existsAndNotEmpty("out_qc_code");
			
			if(hasInspect) {
				// The first already-inspected LPN stops the loop with message wms.msg.1413 naming
				// that LPN.
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1413", lpnRow.getString("lpn")));
			}
		}
	}

    /**
     * 单物料LPN保存
     */
    @MasterTransactional
    public DataTable inspectOqcOfSingleMtrl(DataRow params, String mtrlCode, List<DataRow> lpnList) {
        checkHelper.checkDataRow(params, new String[]{
                "org_code", "out_chk_code"
		}, 3);

		DataRow oqcParams = DataRowImpl.create();
		oqcParams.setObject("org_code", params.getObject("org_code"));
		oqcParams.setObject("mtrl_code", mtrlCode);
		// The outbound check code is passed to the QC service as sd_trx_code.
		oqcParams.setObject("sd_trx_code", params.getObject("out_chk_code"));
		if(params.existsAndNotEmpty("cust_code")) {
		    oqcParams.setObject("cust_code", params.getObject("cust_code"));
		}

		DataTable lpns = new DataTable();
        for (DataRow lpnData : lpnList) {
			DataRowImpl lpnRow = new DataRowImpl();
            // Renames keys for the QC service: lpn_init_qty becomes lpn_qty and mn_inc becomes
            // ext_seq, which doSingleInspect later maps back to mn_inc.
            lpnRow.setObject("lpn_qty", lpnData.getObject("lpn_init_qty"));
            lpnRow.setObject("ext_seq", lpnData.getObject("mn_inc"));
			lpnRow.setObject("lpn_id", lpnData.getObject("lpn_id"));
			lpnRow.setObject("lpn", lpnData.getObject("lpn"));
            lpnRow.setObject("sku_code", lpnData.getObject("sku_code"));
            lpnRow.setObject("lotno", lpnData.getObject("lotno"));
            lpnRow.setObject("ext_lpn", lpnData.getObject("ext_lpn"));
            lpns.add(lpnRow);
        }

        oqcParams.setObject("lpns", lpns);

        // The check runs before the save within the same transaction.
        qcClCommonService.checkInspectByOutQc(oqcParams);

        return  qcClCommonService.saveInspectByOutQc(oqcParams);
    }

	@MasterTransactional
	public void invokePushQcResultAfterInspect(DataRow qcRetRow) {
		DataTable lpns = qcRetRow.getObject("lpns", DataTable.class);
		String clCode = qcRetRow.getString("cl_code");
		String isStsQc = qcRetRow.getString("is_sts_qc");
		String isAudit = qcRetRow.getString("is_audit");

		// The result is pushed only when both is_sts_qc and is_audit are "y".
		if("y".equals(isStsQc) && "y".equals(isAudit)) {
            qcClCommonService.pushQcResult(qcRetRow, 11, false);
        }
    }

    @MasterTransactional
    public void saveByQcClAfterInspect(DataRow qcRetRow, DataRow params) {

        DataTable lpns = qcRetRow.getObject("lpns", DataTable.class);
        String clCode = qcRetRow.getString("cl_code");
        String isStsQc = qcRetRow.getString("is_sts_qc");
        String isAudit = qcRetRow.getString("is_audit");

        // Every LPN in the QC result gets that result's cl_code as its out_qc_code with status 0
        // before being saved one by one.
        for(DataRow dataRow : lpns.getRows()) {
            dataRow.setString("out_qc_code", clCode);
            dataRow.setInt("out_qc_stat", 0);
            doSingleInspect(dataRow, params);
        }
    }

	/**
	 * 单个LPN出货检验
	 * @param dataRow
	 * @param params
	 */
	@MasterTransactional
	public void doSingleInspect(DataRow dataRow, DataRow params) {

		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
		// ext_seq, set from mn_inc when the LPN table was built, is copied back to mn_inc so the
		// lookups below find the LPN.
		long mnInc = checkHelper.checkDataRowAndGetValue(dataRow, "ext_seq", 3, Long.class);

		dataRow.setObject("mn_inc", mnInc);
		// The LPN row must exist at level 1, while the QC row may be missing at level 0.
		DataRow mnlpnDb = checkHelper.checkData("bs_mn_lpn", dataRow, 1);//检查lpn
		DataRow mnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", dataRow, 0);
		Integer outQcStat = dataRow.getInt("out_qc_stat");

		DataRow saveRow = DataRowImpl.create();
		saveRow.setObject("out_qc_stat", outQcStat);
		saveRow.setObject("out_qc_code", dataRow.getObject("out_qc_code"));
		// With no QC row, a new one is inserted with inbound and online-check fields zeroed and
		// the outbound inspector and date left null.
		if (mnLpnQcDb == null) {
			saveRow.setObject("out_qc_by", null);
			saveRow.setObject("out_qc_date", null);
			saveRow.setObject("mn_inc", mnInc);
			saveRow.setObject("in_qc_stat", 0);
			saveRow.setObject("is_online_chk", "n");
			saveRow.setObject("online_chk_qty", BigDecimal.ZERO);
			saveRow.setObject("online_chk_qlty", 0);

			masterDaoHelper.insertTable("bs_mn_lpn_qc", saveRow);
		} else {
			// The update passes the previous code and status as old_ values, with old_mn_inc equal
			// to mn_inc.
			saveRow.setObject("old_out_qc_code", mnLpnQcDb.getObject("out_qc_code"));
			saveRow.setObject("old_out_qc_stat", mnLpnQcDb.getObject("out_qc_stat"));
			saveRow.setObject("old_mn_inc", mnInc);

			masterDaoHelper.updateTable("bs_mn_lpn_qc", saveRow);
        }

        // A log entry is written for both the insert and the update.
        insertBsLog(mnlpnDb, mnLpnQcDb, saveRow);
    }

	/**
	 * 记录BS日志
	 * @param mnlpnDb
	 * @param mnLpnQcDb
	 * @param saveRow
	 */
	private void insertBsLog(DataRow mnlpnDb, DataRow mnLpnQcDb, DataRow saveRow) {
		String orgCode = checkHelper.checkDataRowAndGetValue(mnlpnDb, "org_code", 3, String.class);
		
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", orgCode);
		bsLogDto.getBody().setObject("evt_code", "EVT_WMS00055");
		bsLogDto.getBody().setObject("mtrl_code", mnlpnDb.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("lpn_id", mnlpnDb.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", mnlpnDb.getObject("lpn"));
		
		// On insert the whole saved row is logged; on update only the new and old out_qc_code pair
		// is recorded.
		DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn_qc");
		if (mnLpnQcDb == null) {
			otherBsLogRow.addAll(saveRow);
		} else {
			BsUtils.setColumnCodeAndValueFromRow(otherBsLogRow, saveRow, new String[]{"out_qc_code", "old_out_qc_code"});
		}

		bsService.insertBsLog(bsLogDto);
	}
}
