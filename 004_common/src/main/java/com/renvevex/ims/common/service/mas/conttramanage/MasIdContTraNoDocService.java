/*
 * Moves a single container, identified by its code, from a source store to a target store without
 * a transfer order. Callers are expected to run checkStoreCode, then checkToStoreloc or
 * checkToStorelocFrd, then checkContCode, and finally saveData. checkContCode leaves the container
 * row in params under cont_row, and saveData and its private helpers read it from there. saveData
 * updates the container's store and location, then writes bs_queue rows and two mas_cont_trans
 * rows. The organization parameter bsp082 decides how many queue rows are written and where the
 * transaction codes come from.
 */
package com.renvevex.ims.common.service.mas.conttramanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

public class MasIdContTraNoDocService extends BaseService {

	/**
	 * bsService is used for user store permission checks and for generating BS_TRX_CODE codes.
	 */
	@Autowired
	private BsService bsService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	/**
	 * 检查原仓库和对方仓库
	 * 
	 * params: org_code:组织代码;src_store_code:原仓库代码;to_store_code:对方仓库代码
	 */
	public void checkStoreCode(DataRow params) {
		// The three keys are checked before any lookup, so the getString calls below read supplied
		// values.
		checkHelper.checkParams(params, new String[] { "org_code", "src_store_code", "to_store_code" }, 3L);
		// 检查原仓库
		DataRow scrStoreParams = new DataRowImpl();
		// Both store checks send the same source and target codes under the same check_type; only
		// store_code differs between the two.
		scrStoreParams.setString("model_code", "bs_store");
		scrStoreParams.setString("org_code", params.getString("org_code"));
		scrStoreParams.setString("store_code", params.getString("src_store_code"));
		scrStoreParams.setString("src_store_code", params.getString("src_store_code"));
		scrStoreParams.setString("to_store_code", params.getString("to_store_code"));
		scrStoreParams.setLong("check_type", 536936457L);
		DataRow srcRow = checkHelper.checkData(scrStoreParams);
		// The store names are written back into the caller's params as a side effect.
		params.setString("src_store_name", srcRow.getString("store_name"));
		// 检查对方仓库
		DataRow toStoreParams = new DataRowImpl();
		toStoreParams.setString("model_code", "bs_store");
		toStoreParams.setString("org_code", params.getString("org_code"));
		toStoreParams.setString("store_code", params.getString("to_store_code"));
		toStoreParams.setString("src_store_code", params.getString("src_store_code"));
		toStoreParams.setString("to_store_code", params.getString("to_store_code"));
		toStoreParams.setLong("check_type", 536936457L);
		DataRow toRow = checkHelper.checkData(toStoreParams);
		params.setString("to_store_name", toRow.getString("store_name"));
		// 检查用户仓库权限
		String orgCode = params.getString("org_code");
		String srcStoreCode = params.getString("src_store_code");
		DataRow paramsPower = DataRowImpl.create();
		paramsPower.setString("org_code", orgCode);
		paramsPower.setString("store_code", srcStoreCode);
		paramsPower.setString("user_code", this.requestHelper.getUser().getUserCode());
		this.bsService.bsCheckUserStorePower(paramsPower);

		String toStoreCode = params.getString("to_store_code");
		DataRow toPparamsPower = DataRowImpl.create();
		toPparamsPower.setString("org_code", orgCode);
		toPparamsPower.setString("store_code", toStoreCode);
		toPparamsPower.setString("user_code", this.requestHelper.getUser().getUserCode());
		this.bsService.bsCheckUserStorePower(toPparamsPower);
	}

	/**
	 * 检查对方货位
	 * 
	 * params: to_storeloc_code:对方货位代码
	 */
	public void checkToStoreloc(DataRow params) {
		// This variant requires to_storeloc_code. Calling checkToStorelocFrd directly instead
		// accepts an empty target location.
		checkHelper.checkParams(params, "to_storeloc_code", 3L);
		checkToStorelocFrd(params);
	}

	/**
	 * 对方货位不为空时检查其在对方仓库中是否有效
	 */
	public void checkToStorelocFrd(DataRow params) {
		// The location is checked against to_store_code in params. That key is not verified here,
		// so this relies on the store checks having run first.
		if (params.existsAndNotEmpty("to_storeloc_code")) {
			String toStorelocCode = params.getString("to_storeloc_code");
			DataRow pm = new DataRowImpl();
			pm.setString("org_code", params.getString("org_code"));
			pm.setString("store_code", params.getString("to_store_code"));
			pm.setString("storeloc_code", toStorelocCode);
			checkHelper.checkData("bs_storeloc", pm, 1545L);
		}
	}

	/**
	 * 检查码
	 * 
	 * params: org_code:组织代码;cont_qrcode:器具码;to_store_code:对方仓库代码;
	 * src_store_code:原仓库代码
	 */
	public void checkContCode(DataRow params) {
		// Store permission is checked only for the store codes that are present, so either code
		// may be left out.
		if (params.existsAndNotEmpty("src_store_code")) {
			DataRow storePowerParam = DataRowImpl.create();
			storePowerParam.setString("org_code", params.getString("org_code"));
			storePowerParam.setString("store_code", params.getString("src_store_code"));
			storePowerParam.setString("user_code", this.requestHelper.getUser().getUserCode());
			this.bsService.bsCheckUserStorePower(storePowerParam);
		}
		if (params.existsAndNotEmpty("to_store_code")) {
			DataRow storePowerParam = DataRowImpl.create();
			storePowerParam.setString("org_code", params.getString("org_code"));
			storePowerParam.setString("store_code", params.getString("to_store_code"));
			storePowerParam.setString("user_code", this.requestHelper.getUser().getUserCode());
			this.bsService.bsCheckUserStorePower(storePowerParam);
		}
		DataRow contParams = DataRowImpl.create();
		contParams.setString("org_code", params.getString("org_code"));
		// The scanned cont_qrcode is looked up as cont_code, together with the source store. The
		// returned row is stored as cont_row for saveData.
		contParams.setString("cont_code", params.getString("cont_qrcode"));
		contParams.setString("src_store_code", params.getString("src_store_code"));
		DataRow contInfo = checkHelper.checkData("mas_cont", contParams, 3593L);
		params.setObject("cont_row", contInfo);
		// The container row itself is passed as the parameters of the mas_cont_md check.
		checkHelper.checkData("mas_cont_md", contInfo, 9L);
	}

	/**
	 * 保存数据
	 * 
	 * params: cont_row:器具表;to_store_code:对方仓库代码;to_storeloc_code:对方货位代码;
	 * src_store_code:原仓库代码;org_code:组织代码
	 */
	@MasterTransactional
	public void saveData(DataRow params) {
		// 更新器具表
		updateMasCont(params);
		// 新增单据接口表和器具交易记录
		insertBsQueue(params);
	}

	/**
	 * The new store and location are set, and the container's current org, code, store and
	 * location are copied from cont_row under old_ names.
	 */
	private void updateMasCont(DataRow params) {
		DataRow contRow = params.getObject("cont_row", DataRow.class);
		DataRow upParam = DataRowImpl.create();
		
		upParam.setObject("store_code", params.getObject("to_store_code"));
		if (params.existsAndNotEmpty("to_storeloc_code"))
			upParam.setObject("storeloc_code", params.getObject("to_storeloc_code"));
		else {
			// null is set explicitly, so the container's location is cleared when no target
			// location is given.
			upParam.setObject("storeloc_code", null);
		}
		upParam.setObject("old_org_code", contRow.getObject("org_code"));
		upParam.setObject("old_cont_code", contRow.getObject("cont_code"));
		upParam.setObject("old_store_code", contRow.getObject("store_code"));
		upParam.setObject("old_storeloc_code", contRow.getObject("storeloc_code"));
		this.masterDaoHelper.updateTable("mas_cont", upParam);
	}

	private void insertBsQueue(DataRow dataRow) {
		// Each move handles one container, so the quantity is fixed at 1.
		BigDecimal quantity = new BigDecimal(1);
		// With bsp082 = 1, one MAS0012 queue row carries both stores. With 2, a MAS0013 row for
		// the source and a MAS0014 row for the target are written. Any other value writes no queue
		// row.
		int bsp082Strategy = this.bsOrgPrmService.getInt(dataRow.getString("org_code"), "bsp082", true);
		String queueOutTrxCode = "";
		String queueInTrxCode = "";
		if (1 == bsp082Strategy) {
			DataRow rowInit = initBsQueue(dataRow, quantity, "MAS0012", 512, 1);
			rowInit.setObject("store_code", dataRow.getString("src_store_code"));
			rowInit.setObject("to_store_code", dataRow.getString("to_store_code"));
			rowInit.setObject("to_org_code", dataRow.getString("org_code"));
			this.masterDaoHelper.insertTable("bs_queue", rowInit);
		} else if (2 == bsp082Strategy) {
			DataRow rowSrcInit = initBsQueue(dataRow, quantity, "MAS0013", 513, 1);
			// Under strategy 2, the queue codes are kept so the transaction rows can reuse them.
			queueOutTrxCode = rowSrcInit.getString("trx_code");
			rowSrcInit.setObject("store_code", dataRow.getString("src_store_code"));
			this.masterDaoHelper.insertTable("bs_queue", rowSrcInit);
			DataRow rowToInit = initBsQueue(dataRow, quantity, "MAS0014", 514, 1);
			queueInTrxCode = rowToInit.getString("trx_code");
			rowToInit.setObject("store_code", dataRow.getString("to_store_code"));
			this.masterDaoHelper.insertTable("bs_queue", rowToInit);
		}
		// Two transaction rows are written whatever the strategy: MAS0013 out of the source store
		// with io_type 2, and MAS0014 into the target store with io_type 1.
		addMasContTrans(dataRow, dataRow.getString("src_store_code"), bsp082Strategy, queueOutTrxCode, "MAS0013", 1, 2);
		addMasContTrans(dataRow, dataRow.getString("to_store_code"), bsp082Strategy, queueInTrxCode, "MAS0014", 1, 1);
	}

	private void addMasContTrans(DataRow dataRow, String storeCode, int bsp082Strategy, String queueTrxCode, String trxType, int trxSeq, int ioType) {
		DataRow contRow = dataRow.getObject("cont_row", DataRow.class);
		String trxCode = "";
		// Under strategy 2, the MAS0013 transaction gets the same trx_code as the MAS0013 queue
		// row. Under strategy 1 or any other value, a fresh code is generated, unrelated to any
		// queue row.
		if (2 == bsp082Strategy) {
			trxCode = queueTrxCode;
		} else {
			DataRow codeParams = DataRowImpl.create();
			codeParams.setString("org_code", dataRow.getString("org_code"));
			codeParams.setString("dn_rule_code", "BS_TRX_CODE");
			trxCode = this.bsService.createCode(codeParams);
		}
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", dataRow.getObject("org_code"));
		p.setObject("trx_code", trxCode);
		p.setObject("trx_seq", Integer.valueOf(trxSeq));
		p.setObject("trx_type", trxType);
		p.setObject("trx_date", this.masterDaoHelper.getServerDateTime());
		p.setObject("cont_md_code", contRow.getString("cont_md_code"));
		p.setObject("cont_code", contRow.getString("cont_code"));
		p.setObject("io_type", Integer.valueOf(ioType));
		p.setObject("store_code", storeCode);
		p.setObject("qty", Integer.valueOf(1));
		this.masterDaoHelper.insertTable("mas_cont_trans", p);
	}

	/**
	 * The queue row is built but not inserted; callers add the store fields and then insert it.
	 * Each call draws a new BS_TRX_CODE code and a new queue_inc sequence value.
	 */
	private DataRow initBsQueue(DataRow dataRow, BigDecimal quantity, String trxType, int optSrcType, int trxSeq) {
		DataRow contRow = dataRow.getObject("cont_row", DataRow.class);
		DataRow insertRow = DataRowImpl.create();
		DataRow codeParams = DataRowImpl.create();
		codeParams.setString("org_code", dataRow.getString("org_code"));
		codeParams.setString("dn_rule_code", "BS_TRX_CODE");
		String trxCode = this.bsService.createCode(codeParams);
		insertRow.setLong("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
		insertRow.setObject("org_code", dataRow.getString("org_code"));
		insertRow.setObject("trx_code", trxCode);
		insertRow.setObject("trx_seq", Integer.valueOf(trxSeq));
		insertRow.setObject("trx_date", this.masterDaoHelper.getServerDateTime());
		insertRow.setObject("trx_by", this.requestHelper.getUser().getUserCode());
		insertRow.setObject("trx_type", trxType);
		// The container's model code goes into mtrl_code, and its container code into lpn.
		insertRow.setObject("mtrl_code", contRow.getString("cont_md_code"));
		insertRow.setObject("quantity", quantity);
		insertRow.setObject("opt_src_type", Integer.valueOf(optSrcType));
		insertRow.setObject("o_inf_type", Integer.valueOf(1));
		insertRow.setObject("trx_post", "n");
		insertRow.setObject("is_del", "n");
		insertRow.setObject("lpn", contRow.getString("cont_code"));
		return insertRow;
	}
}
