/*
 * Handles a generic workstation scan: checkLb hands the context to the shared scan check service,
 * and submitLb runs that check first and then passes the context to the shared submit service,
 * returning the submit result.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 工作枱扫描(通用)
 */

@Service
public class MasCurrencyWpScanService extends BaseService {

	@Autowired(required = true)
	private MasLbScanCheckService masLbScanCheckService;
	@Autowired(required = true)
	private MasLbScanSubmitService masLbScanSubmitService;

	/**
	 * 批次扫描校验
	 */
	public DataRow checkLb(DataRow mesWpContext) {

		return masLbScanCheckService.check(mesWpContext);
	}

	/**
	 * 批次扫描接口(批次扫描业务处理)
	 * @param mesWpContext 作为中转参数
	 * @return 作为返回值
	 */
	public DataRow submitLb(DataRow mesWpContext) {
		//校验
		checkLb(mesWpContext);
		// The value returned by checkLb is not used here; submit receives the same mesWpContext
		// reference that was passed in.
		return masLbScanSubmitService.submit(mesWpContext);
	}

}
