/*
 * Checks a manufacturing order for the bs_mo_pcb model. getSql builds a query for one order by
 * org_code and mo_code, left-joining its PCB record, the process step named by ble_mo_tpwp_id,
 * that step's PCB flags, the work process and its PCB record, phase, product material and
 * organisation. check reads a check_type bitmask from params and runs each selected test in a
 * fixed order, throwing a BusinessException with a formatted message at the first failure, so
 * later tests are not reached. Several branches write wp_code into the row as ble_wp_code before
 * building the message, so the caller's row is changed when a check fails.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsMoPcbCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	private MessageHelper messageHelper;
	@Autowired
	private CheckHelper checkHelper; 

	@Override
	public String getModelCode() {
		return "bs_mo_pcb";
	}
	
 
	@Override
	public String getSql(final DataRow params) {	
		// Every join is a left join, so an order with no PCB record, step or work process still
		// yields a row with those columns null; aliases such as pcb_mo_code, pcb_wp_code and
		// pcb_mo_tpwp_id keep the joined keys apart so checkInWpPcb can tell which record is
		// absent.
		return	
			"select bs_mo.*,bs_mo.bom_ver prod_ver,bs_mtrl.mtrl_name prod_name,bs_mo_pcb.mo_code pcb_mo_code,bs_mo_pcb.prod_layer, bs_mo_pcb.pcs_qty, bs_mo_pcb.set_qty, bs_mo_pcb.pnl_qty, bs_mo_pcb.pnl_pcs_qty, bs_mo_pcb.set_pcs_qty,\n" + 
			"bs_mo_pcb.pnl_set_qty,bs_mo_pcb.is_urgent,bs_mo_pcb.init_pcs_qty,bs_mo_pcb.init_set_qty,\n" + 
			"bs_mo_pcb.ble_mo_tpwp_id,bs_mo_pcb.scrap_pcs_qty,bs_mo_pcb.scrap_set_qty,bs_mo_pcb.scrap_pnl_qty,\n" + 
			"bs_mo_tpwp.is_pspl_fst ,bs_mo_tpwp_pcb.mo_tpwp_id pcb_mo_tpwp_id, bs_mo_tpwp_pcb.is_in_wp,\n" + 
			"bs_mo_tpwp_pcb.is_out_wp,bs_mo_tpwp_pcb.is_pcb_last,bs_mo_tpwp_pcb.is_pcb_fqc,bs_mo_tpwp_pcb.fqc_create_way,\n" + 
			"bs_mo_tpwp.mo_tpwp_id ,bs_mo_tpwp_pcb.is_pcb_ol,\n" + 
			"bs_mtrl.mtrl_desc prod_desc,bs_wp.wp_code,bs_wp.wp_name,bs_phase.phase_type,\n" + 
			"bs_mo_tpwp_pcb.first_create_way, bs_mo_tpwp_pcb.first_type, bs_mo_tpwp_pcb.first_lb_count, \n" + 
			"bs_wp_pcb.component_type ,bs_wp_pcb.wp_code pcb_wp_code, ims_org.org_name\n" + 
			"from bs_mo \n" + 
			"left join bs_mo_pcb on bs_mo.org_code = bs_mo_pcb.org_code and bs_mo.mo_code = bs_mo_pcb.mo_code\n" + 
			"left join bs_mo_tpwp on bs_mo_tpwp.mo_tpwp_id = bs_mo_pcb.ble_mo_tpwp_id and bs_mo_tpwp.org_code=bs_mo.org_code and bs_mo_tpwp.mo_code =bs_mo.mo_code\n" + 
			"left join bs_mo_tpwp_pcb on bs_mo_tpwp.mo_tpwp_id = bs_mo_tpwp_pcb.mo_tpwp_id\n" + 
			"left join bs_wp on bs_mo.org_code = bs_wp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n" + 
			"left join bs_wp_pcb on bs_wp.org_code = bs_wp_pcb.org_code and bs_wp.wp_code = bs_wp_pcb.wp_code\n" + 
			"left join bs_phase on bs_phase.phase_code = bs_mo.phase_code and bs_phase.org_code = bs_mo.org_code\n" + 
			"left join bs_mtrl on bs_mtrl.org_code = bs_mo.org_code and bs_mtrl.mtrl_code = bs_mo.prod_code \n" + 
			"left join ims_org on ims_org.org_code = bs_mo.org_code\n" + 
			"where bs_mo.org_code =:org_code and bs_mo.mo_code =:mo_code ";
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		// check_type is read before the null test; each bit is tested with CoreUtils.bitIsSet,
		// e.g. a value of 0x600 selects both the 0x200 and the 0x400 test.
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		// With no row there is nothing to test, so every selected check is skipped without error.
		if (dataRow == null) {
			return;
		}
		
		if (CoreUtils.bitIsSet(checkType, 0x200) && "y".equals(dataRow.getString("is_cancel"))) {
			String message = messageHelper.getAsFormat("bs.msg.0544", dataRow.getObject("mo_code"));
			throw new BusinessException(message);
		}
		
		if (CoreUtils.bitIsSet(checkType, 0x400) && 4 == dataRow.getInt("mo_stat")) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.2323", dataRow.getObject("mo_code")));
		}
		
		// Delegates to checkInWpPcb, which throws when any of the joined PCB or step records is
		// missing.
		if (CoreUtils.bitIsSet(checkType, 0x800)) {
			this.checkInWpPcb(params, dataRow);
		}
		
		// Only an explicit "n" fails; a null or empty is_pspl_fst, as when no step joined, passes.
		if (CoreUtils.bitIsSet(checkType, 0x1000) && ("n".equals(dataRow.getString("is_pspl_fst")))) {
			// Copying wp_code to ble_wp_code lets getColumnNameAndValue report the work process
			// under that column name; the copy stays on the row after the exception.
			dataRow.setString("ble_wp_code", dataRow.getString("wp_code"));
			throw new BusinessException(
					messageHelper.getAsFormat("bs.msg.4101",
							checkHelper.getColumnNameAndValue(dataRow,"org_code","mo_code","ble_wp_code"),
							messageHelper.getColumn("is_pspl_fst")
					)
			);
		}
		
		// Unlike the neighbouring flag tests, this one requires exactly "y", so a null is_in_wp
		// from a missing bs_mo_tpwp_pcb row also fails.
		if (CoreUtils.bitIsSet(checkType, 0x2000) && !("y".equals(dataRow.getString("is_in_wp")))) {
			dataRow.setString("ble_wp_code", dataRow.getString("wp_code"));
			throw new BusinessException(
					messageHelper.getAsFormat("bs.msg.4101",
							checkHelper.getColumnNameAndValue(dataRow,"org_code","mo_code","ble_wp_code"),
							messageHelper.getColumn("is_in_wp")
					)
			);
		}
		
		if (CoreUtils.bitIsSet(checkType, 0x4000) && ("n".equals(dataRow.getString("is_out_wp")))) {
			dataRow.setString("ble_wp_code", dataRow.getString("wp_code"));
			throw new BusinessException(
					messageHelper.getAsFormat("bs.msg.4101",
							checkHelper.getColumnNameAndValue(dataRow,"org_code","mo_code","ble_wp_code"),
							messageHelper.getColumn("is_out_wp")
					)
			);
		}
		
		// Same pattern: check_type 0x8000 with is_pcb_last "n" throws bs.msg.4101 naming
		// is_pcb_last, while null or "y" passes.
		if (CoreUtils.bitIsSet(checkType, 0x8000) && ("n".equals(dataRow.getString("is_pcb_last")))) {
			dataRow.setString("ble_wp_code", dataRow.getString("wp_code"));
			throw new BusinessException(
					messageHelper.getAsFormat("bs.msg.4101",
							checkHelper.getColumnNameAndValue(dataRow,"org_code","mo_code","ble_wp_code"),
							messageHelper.getColumn("is_pcb_last")
					)
			);
		}
		
		if (CoreUtils.bitIsSet(checkType, 0x20000) && ("n".equals(dataRow.getString("is_pcb_fqc")))) {
			dataRow.setString("ble_wp_code", dataRow.getString("wp_code"));
			throw new BusinessException(
					messageHelper.getAsFormat("bs.msg.4101",
							checkHelper.getColumnNameAndValue(dataRow,"org_code","mo_code","ble_wp_code"),
							messageHelper.getColumn("is_pcb_fqc")
					)
			);
		}
		
		if (CoreUtils.bitIsSet(checkType, 0x40000) && ("n".equals(dataRow.getString("is_pcb_ol")))) {
			dataRow.setString("ble_wp_code", dataRow.getString("wp_code"));
			throw new BusinessException(
					messageHelper.getAsFormat("bs.msg.4101",
							checkHelper.getColumnNameAndValue(dataRow,"org_code","mo_code","ble_wp_code"),
							messageHelper.getColumn("is_pcb_ol")
					)
			);
		}
		
		if (CoreUtils.bitIsSet(checkType, 0x10000)) {
			// checkStat receives mo_code, mo_stat and the value 2, and runs only when mo_stat
			// holds a value.
			if(dataRow != null && dataRow.existsAndNotEmpty("mo_stat")) {
				this.checkHelper.checkStat(dataRow, "mo_code", "mo_stat", 2);
			}
			
			// Compares only when both the row and params carry wp_code, e.g. row "A" with params
			// "B" throws bs.msg.4102 built from the params values; if either is empty the match is
			// skipped.
			if(dataRow != null && dataRow.existsAndNotEmpty("wp_code") && params.existsAndNotEmpty("wp_code")) {
				if(!(dataRow.getObject("wp_code").equals(params.getObject("wp_code")))) {
					throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.4102", 
							params.getObject("org_code"),params.getObject("mo_code"),params.getObject("wp_code")));
				}
			}
		}
		
    }
	/**
	 * Checks, in join order, that the PCB record, the step, the work process, its PCB record and
	 * the step's PCB record all exist, throwing at the first gap.
	 */
	private void checkInWpPcb(DataRow params,DataRow dataRow) {
		
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		
		
		// The first message takes org_code and mo_code from params, not from the row.
		DataRow inParams = new DataRowImpl();
		inParams.setString("org_code", orgCode);
		inParams.setString("mo_code", moCode);
		
		// 0643	该{?1}拼板加工未在工序组（{?2}）中定义，请查实维护 
		if(dataRow.notExistsOrIsEmpty("pcb_mo_code")) {
			String msg = this.checkHelper.getColumnNameAndValue(inParams, "org_code","mo_code");
			String message = messageHelper.getAsFormat("bs.msg.0643",msg,messageHelper.get("bs.msg.4104"));
			throw new BusinessException(message);
		}
		
		// mo_tpwp_id is empty when no bs_mo_tpwp row matched ble_mo_tpwp_id for this order;
		// getColumnUndefinedMsg builds the message from org_code, mo_code and ble_mo_tpwp_id.
		if(dataRow.notExistsOrIsEmpty("mo_tpwp_id")) {
			String errMsg = this.checkHelper.getColumnUndefinedMsg(dataRow, 
					"org_code", "mo_code", "ble_mo_tpwp_id");
			throw new BusinessException(errMsg);
		}
		
		if(dataRow.notExistsOrIsEmpty("wp_code") ) {
			String msg = this.checkHelper.getColumnNameAndValue(dataRow, "org_code","mo_code");
			String message = messageHelper.getAsFormat("bs.msg.0643",msg,messageHelper.get("bs.msg.4103"));
			throw new BusinessException(message);
		}
		
		// pcb_wp_code is empty when the work process has no bs_wp_pcb row; wp_code is copied to
		// ble_wp_code so the message names it.
		if(dataRow.notExistsOrIsEmpty("pcb_wp_code") ) {
			dataRow.setString("ble_wp_code", dataRow.getString("wp_code"));
			String msg = this.checkHelper.getColumnNameAndValue(dataRow, "org_code","ble_wp_code");
			String message = messageHelper.getAsFormat("bs.msg.0643",msg,messageHelper.get("bs.msg.4104"));
			throw new BusinessException(message);
		}
		
		// pcb_mo_tpwp_id is empty when the step has no bs_mo_tpwp_pcb row.
		if(dataRow.notExistsOrIsEmpty("pcb_mo_tpwp_id") ) {
			String msg = this.checkHelper.getColumnNameAndValue(dataRow, "org_code","ble_mo_tpwp_id");
			String message = messageHelper.getAsFormat("bs.msg.0643",msg,messageHelper.get("bs.msg.4104"));
			throw new BusinessException(message);
		}
			
	}
}
