/*
 * Creates a check order. Inside one doMasterTransactionWrapper call it generates a code for the
 * org from rule PCB_MEDIC_CODE and inserts the header into pcb_medic_hd from apcb_medic_check. It
 * then inserts each row of apcb_medic_check_dt into pcb_medic_prj under that code, numbered from 1
 * in table order. The item rows take their org_code from the header, and only a fixed list of item
 * columns is copied.
 */
package com.renvevex.ims.common.service.pcb.qcothermanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class PcbMedicHdService extends BaseService {

    @Autowired
    private BsService bsService;
	/**
	 * 表单-新电测开单
	 */
	public void pcbSaveMedic(DataRow params){
		// The header insert and the item inserts run inside one wrapper call.
		checkHelper.doMasterTransactionWrapper(() -> {
			DataRow pcbMedicCheckData = params.getObject("apcb_medic_check", DataRowImpl.class);
			DataTable pcbMedicCheckDtDatas = params.getObject("apcb_medic_check_dt", DataTable.class);
			
			DataRow addMedicHdData = new DataRowImpl();
			
			DataRow dnRuleCodeParams = new DataRowImpl();
			dnRuleCodeParams.setString("org_code", pcbMedicCheckData.getString("org_code"));
			dnRuleCodeParams.setString("dn_rule_code", "PCB_MEDIC_CODE");
			// The code is generated before any insert because it keys both the header and every
			// item row.
			String medicHdCode = bsService.createCode(dnRuleCodeParams);
			
			addMedicHdData.setString("medic_hd_code", medicHdCode);
			addMedicHdData.setObject("org_code",pcbMedicCheckData.getObject("org_code"));
			addMedicHdData.setObject("wp_code",pcbMedicCheckData.getObject("wp_code"));
			addMedicHdData.setObject("component_code",pcbMedicCheckData.getObject("component_code"));
			addMedicHdData.setObject("dev_code",pcbMedicCheckData.getObject("dev_code"));
			addMedicHdData.setObject("dept_type",1);
			addMedicHdData.setObject("start_type",pcbMedicCheckData.getObject("start_type"));
			addMedicHdData.setObject("remark",pcbMedicCheckData.getObject("remark"));
			masterDaoHelper.insertTable("pcb_medic_hd", addMedicHdData);
			
			// When the item table is empty, only the header is written.
			if(pcbMedicCheckDtDatas.isNotEmpty()) {
				long seq = 1l;
				for(DataRow checkDt : (List<DataRow>) (List) pcbMedicCheckDtDatas.getRows()) {				
					DataRow addMedicPrjData = new DataRowImpl();
					addMedicPrjData.setObject("medic_hd_code",medicHdCode);
					// The org is taken from the header row so that the items always match it,
					// whatever the input rows contain.
					addMedicPrjData.setObject("org_code",addMedicHdData.getObject("org_code"));
					// seq follows row order: the first item gets 1 and the third gets 3.
					addMedicPrjData.setObject("seq",seq);
					// Only these columns are copied from each input row; any other keys in checkDt
					// are ignored.
					addMedicPrjData.addAll(checkDt, new String[] {"spl_prj_code","vat_code","ctl_std","warn_std"
							,"calc_math","check_hour","is_ncn","is_mo_hold","is_dev_hold","remark"});
					
					masterDaoHelper.insertTable("pcb_medic_prj", addMedicPrjData);
					
					seq++;					
				}				
			}			
		});
	}
	
	

}
