/*
 * Creates a check order for the phy tables. Inside one doMasterTransactionWrapper call it
 * generates a code for the org from rule PCB_PHY_CODE and inserts the header into pcb_phy_hd from
 * apcb_phy_check. It then inserts each row of apcb_phy_check_dt into pcb_phy_dt, numbered from 1.
 * mo_code, pcs_qty, prod_code, prod_ver and cycle_code are written to the header only when the
 * input has them with a non-null value. Item rows take their org_code from the header, and only a
 * fixed list of their columns is copied.
 */
package com.renvevex.ims.common.service.pcb.qcothermanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class PcbPhyHdService extends BaseService {

    @Autowired
    private BsService bsService;
	/**
	 * 表单-新理化开单
	 */
	public void pcbSavePhy(DataRow params){
		// The header insert and the detail inserts run inside one wrapper call.
		checkHelper.doMasterTransactionWrapper(() -> {
			DataRow pcbPhyCheckData = params.getObject("apcb_phy_check", DataRowImpl.class);
			DataTable pcbPhyCheckDtDatas = params.getObject("apcb_phy_check_dt", DataTable.class);
			
			DataRow addPhyHdData = new DataRowImpl();
			
			DataRow dnRuleCodeParams = new DataRowImpl();
			dnRuleCodeParams.setString("org_code", pcbPhyCheckData.getString("org_code"));
			dnRuleCodeParams.setString("dn_rule_code", "PCB_PHY_CODE");
			// The code is generated before the inserts because it keys both the header and its
			// detail rows.
			String phyHdCode = bsService.createCode(dnRuleCodeParams);
			
			addPhyHdData.setString("phy_hd_code", phyHdCode);
			addPhyHdData.setObject("org_code",pcbPhyCheckData.getObject("org_code"));
			addPhyHdData.setObject("check_code",pcbPhyCheckData.getObject("check_code"));
			// phy_start_type is always set to 1 here, whatever the input holds.
			addPhyHdData.setObject("phy_start_type",1);	
			
			// Fields that are absent or null are left out of the insert row instead of being set
			// to null.
			if(pcbPhyCheckData.existsAndNotNull("mo_code")) {
				addPhyHdData.setObject("mo_code",pcbPhyCheckData.getObject("mo_code"));		
			}
			if(pcbPhyCheckData.existsAndNotNull("pcs_qty")) {
				addPhyHdData.setObject("pcs_qty",pcbPhyCheckData.getObject("pcs_qty"));		
			}
			if(pcbPhyCheckData.existsAndNotNull("prod_code")) {
				addPhyHdData.setObject("prod_code",pcbPhyCheckData.getObject("prod_code"));	
			}
			if(pcbPhyCheckData.existsAndNotNull("prod_ver")) {
				addPhyHdData.setObject("prod_ver",pcbPhyCheckData.getObject("prod_ver"));		
			}
			if(pcbPhyCheckData.existsAndNotNull("cycle_code")) {
				addPhyHdData.setObject("cycle_code",pcbPhyCheckData.getObject("cycle_code"));		
			}
						
			masterDaoHelper.insertTable("pcb_phy_hd", addPhyHdData);
			
			// When the detail table is empty, only the header is written.
			if(pcbPhyCheckDtDatas.isNotEmpty()) {
				long seq = 1l;
				for(DataRow checkDt : (List<DataRow>) (List) pcbPhyCheckDtDatas.getRows()) {				
					DataRow addPhyDtData = new DataRowImpl();
					addPhyDtData.setObject("phy_hd_code",phyHdCode);
					// The org is copied from the header row so that every detail row belongs to
					// the same org.
					addPhyDtData.setObject("org_code",addPhyHdData.getObject("org_code"));
					// Numbering restarts at 1 for each order and follows the order of the input
					// rows.
					addPhyDtData.setObject("seq",seq);
					// Each detail row has its own check_code, taken from checkDt, separate from
					// the header's check_code. Keys not in this list are not copied.
					addPhyDtData.addAll(checkDt, new String[] {"spl_prj_code","check_code","spl_sch_code","val_src_type"
							,"spl_std","unit","is_ncn","is_hold","check_desc","remark"});
					
					masterDaoHelper.insertTable("pcb_phy_dt", addPhyDtData);
					
					seq++;					
				}				
			}			
		});
	}
	
	

}
