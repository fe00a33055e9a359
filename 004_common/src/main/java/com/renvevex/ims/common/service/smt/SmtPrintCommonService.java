/*
 * Builds label print data for the PDA. getPdaPrintData requires the template, method and nested
 * pda_print_data, and validates the template. Bits in check_type then choose which builders fill
 * print_datas in the result. Bit 512 prints the stock rows of a list of LPNs. Bit 1024 prints the
 * old and new LPN of a borrow, with quantities taken from each LPN's last transaction. If both
 * bits are set, the borrow builder runs last and its print_datas replaces the first table. A
 * custom interception hook runs at the end.
 */
package com.renvevex.ims.common.service.smt;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * SMT 打印服务
 */
public class SmtPrintCommonService extends BaseService {
	@Autowired
	private BsLabelPrintService bsLabelPrintService;
	@Autowired
	private SmtServiceIntercept smtServiceIntercept;
	@Autowired
	private SmtInternalService smtInternalService;

	/**
	 * 获取PDA打印数据
	 * 
	 * @param params
	 * @return
	 */
	public DataRow getPdaPrintData(DataRow params) {
		// All three keys must be present before the template check or any builder runs.
		checkHelper.checkParams(params, new String[] { "label_temp_code", "print_method", "pda_print_data" }, 3L);
		DataRow result = bsLabelPrintService.checkLabelTempData(params);
		DataRow pdaPrintParams = params.getObject("pda_print_data", DataRow.class);
		
		long checkType = pdaPrintParams.getLong("check_type");
		// Each bit is tested on its own; for example, a check_type of 1536 sets both 512 and 1024,
		// so both builders run.
		if (CoreUtils.bitIsSet(checkType, 512L)) {
			getPdaPrintDataForPartMixLpnSplit(pdaPrintParams, result);
		}
		if (CoreUtils.bitIsSet(checkType, 1024L)) {
			getPdaPrintDataForSmtPartLpnBorrow(pdaPrintParams, result);
		}

		// Interface Custom for custom implementation.
		checkHelper.checkCustomInterfaceCall(() -> {
			smtServiceIntercept.smtGetPdaPrintData(params, result);
		});
		return result;
	}

	
	/* 库存异动-SLP拆分功能：PDA打印数据 */
	private void getPdaPrintDataForPartMixLpnSplit(DataRow pdaPrintParams, DataRow result) {
		DataTable printDataTable = new DataTable();
		String slpList = pdaPrintParams.getString("slp_list");
		// The list is split only on the full-width comma "，", so a list separated by ASCII commas
		// stays a single LPN.
		String[] split = slpList.split("，");
		for (String lpn : split) {
			DataRow checkDataRow = DataRowImpl.create();
			checkDataRow.setString("lpn", lpn);
			
			// Only the newest stock row by created_date is used; an LPN with no stock row is
			// skipped and adds no label.
			String sql = "select * from bs_lpn_stock where lpn = :lpn order by created_date desc";
			DataRow dataRow = masterDaoHelper.selectOne(sql,checkDataRow);
			if (dataRow != null) {
				printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(dataRow));
			}
		}
		result.setObject("print_datas", printDataTable);
	}

	/* 库存异动-SLP异动-SMT借用散料前端打印 */
	private void getPdaPrintDataForSmtPartLpnBorrow(DataRow pdaPrintParams, DataRow result) {
		DataTable printDataTable = new DataTable();
		/* 旧 LPN 标签 */
		if (pdaPrintParams.existsAndNotEmpty("old_lpn_id")) {
			DataRow checkDataRow = DataRowImpl.create();
			checkDataRow.setString("lpn_id", pdaPrintParams.getString("old_lpn_id"));
			DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkDataRow, 0x05L);

			// The org code and lpn_id passed to the transaction lookup come from the stock row,
			// not from the request.
			String orgCode = oldBsLpnStockRow.getString("org_code");
			String lpnId = oldBsLpnStockRow.getString("lpn_id");
			DataRow oldBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
			
			// 返回格式化的基本属性数据
			DataRowImpl oldBsLpnInfoRow = bsLabelPrintService.setLpnStockOtherAttr(oldBsLpnStockRow);
			// The printed quantity is the remain_qty of the LPN's last transaction, written over
			// any lpn_qty from the formatted stock attributes.
			oldBsLpnInfoRow.setObject("lpn_qty", oldBsMnLpnRow.getObject("remain_qty"));
			printDataTable.add(oldBsLpnInfoRow);
		}

		/* 新 LPN 标签 */
		if (pdaPrintParams.existsAndNotEmpty("new_lpn_id")) {
			DataRow checkDataRow = DataRowImpl.create();
			checkDataRow.setObject("lpn_id", pdaPrintParams.getString("new_lpn_id"));
			DataRow newBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkDataRow, 0x05L);
			
			String orgCode = newBsLpnStockRow.getString("org_code");
			String lpnId = newBsLpnStockRow.getString("lpn_id");
			DataRow newBsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
			
			// 返回格式化的基本属性数据
			DataRowImpl newBsLpnInfoRow = bsLabelPrintService.setLpnStockOtherAttr(newBsLpnStockRow);
			newBsLpnInfoRow.setObject("lpn_qty", newBsMnLpnRow.getObject("remain_qty"));
			printDataTable.add(newBsLpnInfoRow);
		}
		// print_datas is set even when neither id is given, leaving an empty table.
		result.setObject("print_datas", printDataTable);
	}

}
