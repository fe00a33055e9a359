/*
 * Changes the lock type of one LPN stock row and records the change, and checks whether an LPN is
 * held by a stock-take lock. savelpnLock reads the current stock row and lock code from par. It
 * updates bs_lpn_stock and writes an ims_log entry through upBsLpnStockLpnLockType, then writes a
 * bs_log entry. The update step stores the resulting ref_lock_code back into par, and the bs_log
 * step reads it from there, so the two must run in that order. ckLpnLock asks the stock-take
 * service for the LPN's lock info and throws a BusinessException when it is locked.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsBsLpnStockLockService extends BaseService {
	@Autowired
	private BsService bsService;
	@Autowired
	private WmsTsHdCustomService wmsTsHdCustomService;
	@Autowired
	private FormatHelper formatHelper;

	/**
	 * 保存库存锁定信息
	 * 
	 * @param par
	 */
	@MasterTransactional
	public void savelpnLock(DataRow par) {
		// bsLpnStock is the stock row as read before the change; its values become the old_ values
		// in both logs.
		DataRow bsLpnStock = par.getObject("bsLpnStock", DataRow.class);// 当前行库存数据
		String alockCode = par.getString("alockCode");// 锁定单据代码参数
		// 更新bs_lpn_stock库存状态
		upBsLpnStockLpnLockType(alockCode, bsLpnStock, par);
		// 保存bs_log
		this.addBsLpnStockBsLog(par, bsLpnStock);
	}

	/**
	 * 检查能否解锁/锁定当前LPN
	 * 
	 * @param par
	 */
	public void ckLpnLock(DataRow par) {
		// 检查能否锁定LPN库存
		this.stockLockCkLpnLock(par);
	}

	/**
	 * 保存bs_lpn_stock的bs_log
	 * 
	 * @param par
	 * @param bsLpnStock
	 */
	private void addBsLpnStockBsLog(DataRow par, DataRow bsLpnStock) {
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", par.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", par.getObject("evt_code"));
		bsLogDto.getBody().setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", bsLpnStock.getObject("lpn"));
		bsLogDto.getBody().setObject("remark", par.getString("remark"));

		// The added bs_lpn_stock row pairs before and after values: the old ones come from the
		// stock row, the new ones from par.
		DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
		otherBsLogRow.setObject("old_lpn_lock_type", bsLpnStock.getObject("lpn_lock_type"));
		otherBsLogRow.setObject("lpn_lock_type", par.getObject("lpn_lock_type"));
		otherBsLogRow.setObject("old_ref_lock_code", bsLpnStock.getObject("ref_lock_code"));
		// par's ref_lock_code was set by upBsLpnStockLpnLockType, so this holds the code actually
		// written, or the empty string after an unlock.
		otherBsLogRow.setObject("ref_lock_code", par.getObject("ref_lock_code"));// 锁定单据代码
		bsService.insertBsLog(bsLogDto);

	}

	/**
	 * 修改bs_lpn_stock库存状态
	 */
	private void upBsLpnStockLpnLockType(String alockCode, DataRow bsLpnStock, DataRow par) {
		DataRow in = new DataRowImpl();
		in.setObject("lpn_lock_type", par.getObject("lpn_lock_type"));// 锁定类型
		// A lock type of 0 means unlock and clears the reference code. Any other value, for
		// example 1, stores alockCode as the reference.
		if (0 == par.getInt("lpn_lock_type")) {
			in.setObject("ref_lock_code", "");// 解锁，将锁定单据代码设为空
		} else {
			in.setObject("ref_lock_code", alockCode);// 锁定单据代码
		}
		// Must happen before addBsLpnStockBsLog, which takes the new reference code from par.
		par.setString("ref_lock_code", in.getString("ref_lock_code"));// 保存更新后的锁定单据代码
		// The old_ values are copied from the stock row as it was read before this update.
		in.setObject("old_lpn_lock_type", bsLpnStock.getObject("lpn_lock_type"));
		in.setObject("old_ref_lock_code", bsLpnStock.getObject("ref_lock_code"));

		in.setObject("old_lpn_qty", bsLpnStock.getObject("lpn_qty"));
		in.setObject("old_qlty_stat", bsLpnStock.getObject("qlty_stat"));
		in.setObject("old_lpn_lock_type", bsLpnStock.getObject("lpn_lock_type"));

		// The organisation and LPN id also come from the current stock row.
		in.setObject("old_org_code", bsLpnStock.getObject("org_code"));
		in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		masterDaoHelper.updateTable("bs_lpn_stock", in);// 修改bs_lpn_stock库存状态

		// 当前行库存数据
		insertLog(in, bsLpnStock);
	}

	/**
	 * @param updateParams
	 *            更新参数
	 * @param bsLpnStock
	 *            当前行库存数据
	 */
	private void insertLog(DataRow updateParams, DataRow bsLpnStock) {
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		// log_data is the whole update row, so the log keeps both the new and the old_ values.
		logParams.setObject("log_data", updateParams);
		// doc_code is set only when the stock row has an lpn key.
		if (bsLpnStock.exists("lpn")) {
			logParams.setObject("doc_code", bsLpnStock.getObject("lpn"));
		}
		masterDaoHelper.insertImsLog(logParams);
	}

	/**
	 * 检查能否锁定LPN库存
	 * 
	 * @param params
	 */
	private void stockLockCkLpnLock(DataRow params) {
		// 检查当前LPN是否被盘点锁定
		DataRow in = new DataRowImpl();
		in.setObject("aorg_code", params.getObject("org_code"));
		in.setObject("alpn_id", params.getObject("lpn_id"));
		// 根据用户输入的LPN标签，返回锁定状态的标签
		DataRow lpnLockInfo = wmsTsHdCustomService.getLpnLockInfo(in);
		// Only "y" blocks the operation; any other value, including null, lets it pass. The
		// message gets the LPN, the stock-take code and the formatted lock date.
		if ("y".equals(lpnLockInfo.getString("is_lock"))) {
			// 0247 标签{0}已被盘点单{1}于日期{2}进行锁定，不可执行本操作。
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0247",
					new Object[] { params.getString("lpn"), lpnLockInfo.getString("ts_code"),
							formatHelper.formatDateTime(lpnLockInfo.getDate("ts_lock_date")) }));
		}
	}
}
