/*
 * Runs the IoT device production-data clear as a job step, with is_return_exce set to y; any
 * exception is logged and recorded in the returned DataRow instead of being thrown.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.common.service.smt.iotclearmanage.SmtIotClearDevService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtClearDevProdDataService extends BaseExcService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	protected String getExceCode() {
		return null;
	}
	
	@Autowired
	private SmtIotClearDevService smtIotClearDevService;

	@Override
	public DataRow excute() {
		DataRow result = DataRowImpl.create();
		try {
			
			DataRow params = DataRowImpl.create();
			params.setObject("is_return_exce", "y");
			smtIotClearDevService.smtClearDevPrdData(params);
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// On success the result row stays empty, so callers see failures only through what
			// addException puts into it.
			addException(result, e);
		}
		return result;
	}

}
