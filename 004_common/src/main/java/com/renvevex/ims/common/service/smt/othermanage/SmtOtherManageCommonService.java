/*
 * Front door for SMT material borrowing and for logging material-check failures. Each borrow
 * method checks that its listed parameters are present, then hands off to the part-LPN or
 * whole-LPN borrow service. The validation calls pass a copied row. The whole-LPN save changes the
 * caller's row in place. The remaining methods write a failed-scan record, raise at most one
 * pending exception per org, order, device and sub-device, and move a material head's stored LPN
 * position.
 */
package com.renvevex.ims.common.service.smt.othermanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *  贴片其他模块的公用接口Service
 */
public class SmtOtherManageCommonService extends BaseService {
	
	@Autowired
	private SmtPartLpnBorrowService smtPartLpnBorrowService;

	@Autowired
	private SmtWholeLpnBorrowService smtWholeLpnBorrowService;
	
	
	/**
	 * 贴片部分借料保存
	 * @param params pl_code_t:产线位置 mo_code_t：机种   dev_code_t：主设备 sub_code_t：随机设备 lpn:所借包装条码   qty:所借数量 new_lpn：绑定包装条码
	 */
	@MasterTransactional
	public void partLpnBorrowSave(DataRow params) {
		// All nine keys are checked before the borrow is saved. qty is the amount borrowed and
		// new_lpn is the barcode it is bound to.
		checkHelper.checkParams(params, "org_code,pl_code_t,mo_code_t,dev_code_t,sub_code_t,pos_code_t,lpn,qty,new_lpn".split(","), 5);
		smtPartLpnBorrowService.save(params);
	}
	
	/**
	 * 贴片整包借料验证包装
	 * @param params mo_code_t：机种   pl_code_t：产线位置 dev_code_t：主设备 sub_code_t：随机设备 lpn:所借包装条码
	 */
	public void wholeLpnBorrowValidateLpn(DataRow params) {
		checkHelper.checkParams(params, "org_code,pl_code_t,mo_code_t,dev_code_t,sub_code_t,pos_code_t,lpn".split(","), 5);
		// A fresh row is filled so that adding lpn_qrcode below leaves the caller's params
		// unchanged.
		DataRow p = DataRowImpl.create();
		p.addAll(params);
		// The scanned barcode is passed on a second time under the key lpn_qrcode.
		p.setObject("lpn_qrcode", params.getObject("lpn"));
		smtWholeLpnBorrowService.scanLpnToValidate(p);
	}
	
	/**
	 * 贴片整包借料验证数量
	 * @param params   数量  qty  组合码  mn_inc 机种 mo_code_t
	 */
	public void wholeLpnBorrowValidateQty(DataRow params) {
		checkHelper.checkParams(params, "org_code,mo_code_t,qty,mn_inc".split(","), 5);
		// This is a copy, as in the LPN check, even though no key is added here.
		DataRow p = DataRowImpl.create();
		p.addAll(params);
		smtWholeLpnBorrowService.inputQtyToVaidate(p);
	}
	
    /**
     * 贴片整包借料保存
     * @param params pl_code_t:产线位置 mo_code_t：机种  dev_code_t：主设备 sub_code_t：随机设备
     */
	@MasterTransactional
	public void wholeLpnBorrowSave(DataRow params) {
		checkHelper.checkParams(params, "org_code,pl_code_t,mo_code_t,dev_code_t,sub_code_t,pos_code_t,lpn,qty,mn_inc".split(","), 5);
		// If the caller already set is_batch, that value is kept. Otherwise it defaults to "n".
		// Unlike the validation methods, these keys are written into the caller's own params.
		if (params.notExistsOrIsEmpty("is_batch")) {
			params.setObject("is_batch", "n"); //不是跨机种借料
		}
		params.setObject("is_external_invoke", "y"); //外部调用
		smtWholeLpnBorrowService.save(params);
	}
	
	/**
	 * 插入贴片机发料/借料批次站位与扫描数据线别表mes_mo_scan_list----公共方法
	 */
	@MasterTransactional
	public void insertMesMoScanListOfMtrllocIpqc(DataRow params) {
		DataRow insertRow = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(insertRow, params, "org_code,mo_code,wp_code,dev_code,sub_code".split(","));
		// Each call gets a new moscan_id, so repeated failures on the same position add separate
		// rows.
		insertRow.setString("moscan_id", uuidHelper.next());
		insertRow.setString("err_pos_code", params.getString("pos_code"));
		insertRow.setString("remark", params.getString("err_msg"));
		// The record is always written as a failed scan. err_lpn_id is only filled when lpn_id is
		// present and not empty.
		insertRow.setString("is_scan_pass", "n");
		if (params.existsAndNotEmpty("lpn_id")) {
			insertRow.setString("err_lpn_id", params.getString("lpn_id"));
		}
		
		masterDaoHelper.insertTable("mes_mo_scan_list", insertRow);
	}
	
	/**
	 * 插入贴片机异常处理单表bs_exce_handle----公共方法
	 */
	@MasterTransactional
	public void insertBsExceHandleOfMtrllocIpqc(DataRow params) {
		// The work order is matched through doc_code. If an exception with status 0 already exists
		// for the same org, order, device and sub-device, the method returns without inserting, so
		// repeated errors leave only one pending record.
		String sql = "select 1 from bs_exce_handle where org_code=:org_code and doc_code=:mo_code and dev_code=:dev_code and sub_code=:sub_code and exce_hand_stat=0 ";
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, "org_code,mo_code,dev_code,sub_code".split(","));
		boolean hasData = masterDaoHelper.hasData(sql, p);
		if (hasData) {
			return;
		}
		
		DataRow insertRow = DataRowImpl.create();
		// The key comes from the database sequence exce_hand_inc rather than a UUID.
		insertRow.setObject("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
		BsUtils.setColumnCodeAndValueFromRow(insertRow, params, "org_code,pl_code,wp_code,dev_code,sub_code,pos_code".split(","));
		insertRow.setString("doc_code", params.getString("mo_code"));
		insertRow.setString("exce_info", params.getString("err_msg"));
		insertRow.setString("exce_code", "exce_030");//程序异常
		insertRow.setInt("exce_hand_stat", 0);//待处理状态
		insertRow.setInt("exce_src", 0);//异常产生来源手工创建
		// lpn, lpn_id and mtrl_code are optional and only copied when present and not empty.
		if (params.existsAndNotEmpty("lpn")) {
			insertRow.setString("lpn", params.getString("lpn"));
		}
		if (params.existsAndNotEmpty("lpn_id")) {
			insertRow.setString("lpn_id", params.getString("lpn_id"));
		}
		if (params.existsAndNotEmpty("mtrl_code")) {
			insertRow.setString("mtrl_code", params.getString("mtrl_code"));
		}
		
		masterDaoHelper.insertTable("bs_exce_handle", insertRow);
	}
	
	/**
	 * NPMO第一次发料更新机头最后一次使用包装位置---公共方法
	 */
	@MasterTransactional
	public void updateBsMnLpnPosOfNpmoFirstFeeding(DataRow params, DataRow lastMnLpnRow) {
		// The new line, device, sub-device and position come from params. The old_ values,
		// including mn_inc, come from lastMnLpnRow, so the row last read is the one whose position
		// is moved.
		DataRow updateParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(updateParams, params, "pl_code,dev_code,sub_code,pos_code".split(","));
		BsUtils.setOldColumnCodeAndValueFromRow(updateParams, lastMnLpnRow, "mn_inc,pl_code,dev_code,sub_code,pos_code".split(","));
		masterDaoHelper.updateTable("bs_mn_lpn", updateParams);
	}
}
