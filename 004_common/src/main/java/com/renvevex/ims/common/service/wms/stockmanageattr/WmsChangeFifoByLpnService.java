/*
 * Moves one LPN's FIFO date to the earliest FIFO date found among matching available stock, in two
 * steps. checkStepScanLpn turns the scanned code into an LPN, checks that the LPN is a continuous
 * container and that its stock allows the change, then loads its stock attributes. It then queries
 * the earliest FIFO date for the same material and store. It fills params with the new and old
 * dates, the material fields and the LPN stock fields. saveChangeFifoByLpnStepEnd expects params
 * filled this way. It updates bs_lpn_stock, writes a bs_log entry holding the old and new dates,
 * and writes an ims_log entry. checkStepOrgCode checks the organisation code against ims_org.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsChangeFifoByLpnService extends BaseService {

	@Autowired
	private BsLpnStockService bsLpnStockService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	@Autowired
	private BsService bsService;

	@MasterTransactional
	public void saveChangeFifoByLpnStepEnd(DataRow params) {
		// 更新bs_lpn_stock行的FIFO日期
		Date fifoDate = params.getDate("fifo_date");
		// old_fifo_date and qlty_stat are put into params by checkStepScanLpn.
		Date oldFifoDate = params.getDate("old_fifo_date");
		String lpnId = params.getString("lpn_id");
		String orgCode = params.getString("org_code");
		String lpn = params.getString("lpn");
		String mtrlCode = params.getString("mtrl_code");
		// The old_ values name the stock row as read during the scan step; only fifo_date is given
		// a new value.
		DataRow updateParams = DataRowImpl.create();
		updateParams.setObject("fifo_date", fifoDate);
		updateParams.setObject("old_org_code", params.getObject("org_code"));
		updateParams.setObject("old_lpn_id", lpnId);
		updateParams.setObject("old_lpn", params.getObject("lpn"));
		updateParams.setObject("old_qlty_stat", params.getObject("qlty_stat"));
		masterDaoHelper.updateTable("bs_lpn_stock", updateParams);

		// 保存bs_log
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", orgCode);
		bsLogDto.getBody().setString("evt_code", "EVT_WMS00040");
		bsLogDto.getBody().setString("lpn", lpn);
		bsLogDto.getBody().setString("lpn_id", lpnId);
		bsLogDto.getBody().setString("mtrl_code", mtrlCode);
		DataRow otherRow = bsLogDto.add("bs_lpn_stock");
		otherRow.setObject("old_fifo_date", oldFifoDate);
		otherRow.setObject("fifo_date", fifoDate);
		bsService.insertBsLog(bsLogDto);

		// 保存ims_log
		DataRow imsLogInsertParams = DataRowImpl.create();
		imsLogInsertParams.setString("log_type", "m");
		imsLogInsertParams.setString("doc_code", lpn);
		masterDaoHelper.insertImsLog(imsLogInsertParams);
	}

	public void checkStepScanLpn(DataRow params) {
		checkHelper.checkParams(params, "lpn_qrcode", 3L);
		String lpnQrcode = params.getString("lpn_qrcode");
		String orgCode = params.getString("org_code");
		// 获取LPN标签条码->换为实际LPN
		DataRow strategyDataRow = DataRowImpl.create();
		strategyDataRow.setString("org_code", orgCode);
		strategyDataRow.setString("lpn_qrcode", lpnQrcode);
		// The resolved LPN replaces the scanned code for every later step and is stored in params.
		String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
		params.setString("lpn", lpn);

		// 检查当前LPN是否为连续容器
		bsLpnCommonService.checkSeqLpn(lpn, params.getString("org_code"));
		
		// 检查当前LPN允许更改FIFO时间
		DataRow lpnStockCheckDataRow = DataRowImpl.create();
		lpnStockCheckDataRow.setString("lpn", lpn);
		lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
		lpnStockCheckDataRow.setObject("auser_ctl_item", 2);
		lpnStockCheckDataRow.setLong("check_type", 2322177152144385l);
		// dataRow holds the scanned LPN's stock row; its mtrl_code and store_code bind the named
		// parameters of the query below.
		DataRow dataRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
		
		// The query keeps only stock with quantity, a positive quality status, loc_stat 1 and no
		// lock, for the same material and store. It orders by fifo_date so the earliest date comes
		// first.
		String queryFifoSql = "select bls.fifo_date,bm.mtrl_code,bm.mtrl_name,bm.mtrl_desc\n"
				+ "from bs_lpn_stock bls\n" 
				+ "left join bs_mtrl bm on bm.mtrl_code=bls.mtrl_code and bm.org_code=bls.org_code \n"
				+ "where bls.org_code =:org_code\n"
				+ "and bls.lpn_qty >0 and bls.qlty_stat >0 and bls.loc_stat=1 and bls.lpn_lock_type=0 \n"
				+ "and bls.mtrl_code=:mtrl_code\n" 
				+ "and bls.store_code =:store_code\n"
				+ "order by fifo_date\n";
		DataRow topDataRow = masterDaoHelper.selectOne(queryFifoSql, dataRow);
		// null means no matching stock exists, which gives message 0107 with the LPN.
		if (topDataRow == null) {
			// 0107 当前库存中没有更靠前的符合条件的物料。
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0107", new Object[] { lpn }));
		}
		Date topFifoDate = topDataRow.getDate("fifo_date");
		Date curLpnFifoDate = dataRow.getDate("fifo_date");
		// If the scanned LPN already has the earliest date, there is nothing to move forward, so
		// the same 0107 message is used.
		if (curLpnFifoDate.equals(topFifoDate)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0107", new Object[] { lpn }));
		}
		
		// The new date is the earliest one, and the old date is the scanned LPN's own date. The
		// material fields come from the top row, whose mtrl_code equals the scanned one because of
		// the query filter.
		params.setDate("fifo_date",topFifoDate);
		params.setDate("old_fifo_date",dataRow.getDate("fifo_date"));
		params.setString("mtrl_code",topDataRow.getString("mtrl_code"));
		params.setString("mtrl_name",topDataRow.getString("mtrl_name"));
		params.setString("mtrl_desc",topDataRow.getString("mtrl_desc"));
		params.setString("lpn_id",dataRow.getString("lpn_id"));
		params.setObject("lpn_qty",dataRow.getObject("lpn_qty"));
		params.setObject("qlty_stat",dataRow.getObject("qlty_stat"));
	}

	public void checkStepOrgCode(DataRow params) {
		checkHelper.checkData("ims_org", params, 3L);// 组织代码

	}
}
