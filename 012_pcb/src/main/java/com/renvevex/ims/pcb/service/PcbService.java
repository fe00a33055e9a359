/*
 * Looks up the valid phase of type 4 for the org_code in params from bs_phase and returns its
 * code, name and type.
 */
package com.renvevex.ims.pcb.service;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import javax.annotation.PostConstruct;

public class PcbService extends BaseService {


	@PostConstruct
	public void init() {
	}


	/**
	 * 获取工序信息
	 */
	public DataRow getPhaseCode(DataRow params) {
		String getPhase = "select phase_code,phase_name,phase_type from bs_phase \n" +
				"where bs_phase.org_code=:org_code and bs_phase.is_valid = 'y' and bs_phase.phase_type=4";
		DataTable select = masterDaoHelper.select(getPhase,params);
		// Only an exact single match is returned, so zero rows and several rows both give null.
		if (select.size()==1){
			return select.get(0);
		}
		return null;
	}

}
