/*
 * Moves turnover-container quantities of one container model from a source store to a target
 * store, with an optional target location. The check methods share one params row with the save.
 * checkStepScanCode or checkContMdCode puts "cont_md_row" into it, and checkStockMtrl puts
 * "default_value" into it, which checkTraQty then reads. checkBeforeSave and checkTraQty are
 * expected to run before saveData. saveData subtracts the quantity from the source stock row and
 * adds it to a target row, or inserts a new one. It then writes bs_queue rows and two
 * mas_cont_trans rows, one for the outgoing and one for the incoming movement.
 */
package com.renvevex.ims.common.service.mas.conttramanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

public class MasNotIdContTraNoDocService extends BaseService {

	/**
	 * Used for the user-to-store permission checks and for generating transaction codes from the
	 * BS_TRX_CODE rule.
	 */
	@Autowired
	private BsService bsService;

	/**
	 * Supplies the org-level "bsp082" value that decides how many bs_queue rows insertBsQueue
	 * writes.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	/**
	 * Turns a numeric cont_stat into its display name for the error message in checkStockMtrl.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	// 校验仓库代码
	public void checkStoreCode(DataRow params) {
		// All three codes must be present before any lookup runs.
		checkHelper.checkParams(params, new String[] { "org_code", "src_store_code", "to_store_code" }, 3l);
		// Both store lookups pass the source and target codes alongside store_code, so the check
		// can see both stores. Only store_code differs between the two lookups.
		DataRow src_storeParams = new DataRowImpl();
		src_storeParams.setString("model_code", "bs_store");
		src_storeParams.setString("org_code", params.getString("org_code"));
		src_storeParams.setString("store_code", params.getString("src_store_code"));
		src_storeParams.setString("src_store_code", params.getString("src_store_code"));
		src_storeParams.setString("to_store_code", params.getString("to_store_code"));
		src_storeParams.setLong("check_type", 536936457L);
		DataRow srcRow = checkHelper.checkData(src_storeParams);
		// The looked-up store names are written back into params for the caller to display.
		params.setString("src_store_name", srcRow.getString("store_name"));

		DataRow to_storeParams = new DataRowImpl();
		to_storeParams.setString("model_code", "bs_store");
		to_storeParams.setString("org_code", params.getString("org_code"));
		to_storeParams.setString("store_code", params.getString("to_store_code"));
		to_storeParams.setString("src_store_code", params.getString("src_store_code"));
		to_storeParams.setString("to_store_code", params.getString("to_store_code"));
		to_storeParams.setLong("check_type", 536936457L);
		DataRow toRow = checkHelper.checkData(to_storeParams);
		params.setString("to_store_name", toRow.getString("store_name"));
		// 交完所有必填的检查
		// 检查源仓库
		String orgCode = params.getString("org_code");
		String srcStoreCode = params.getString("src_store_code");
		DataRow paramsPower = DataRowImpl.create();
		paramsPower.setString("org_code", orgCode);
		paramsPower.setString("store_code", srcStoreCode);
		paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
		// The user must hold permission on both stores. bsCheckUserStorePower is called once per
		// store, source first.
		bsService.bsCheckUserStorePower(paramsPower);
		// 检查目的仓库
		String toStoreCode = params.getString("to_store_code");
		DataRow toPparamsPower = DataRowImpl.create();
		toPparamsPower.setString("org_code", orgCode);
		toPparamsPower.setString("store_code", toStoreCode);
		toPparamsPower.setString("user_code", requestHelper.getUser().getUserCode());
		bsService.bsCheckUserStorePower(toPparamsPower);
	}

	// 检查目的仓位
	public void checkToStoreloc(DataRow params) {
		checkHelper.checkParams(params, "to_storeloc_code", 3l);
		String toStorelocCode = params.getString("to_storeloc_code");
		DataRow pm = new DataRowImpl();
		pm.setString("org_code", params.getString("org_code"));
		pm.setString("store_code", params.getString("to_store_code"));
		pm.setString("storeloc_code", toStorelocCode);
		// The location is looked up under the target store, so a location code belonging to
		// another store does not pass.
		checkHelper.checkData("bs_storeloc", pm, 1545L);
	}

	// 保存前检查
	public void checkBeforeSave(DataRow params) {
		// 检查仓库，检查对接数据
		checkStoreCode(params);
		// 检查周转器型号代码
		checkContMdCode(params);
		// 检查目标仓位
		if (params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))) {
			// The target location is optional. It is validated only when "bind_storeloc" is "y"
			// and a code was actually supplied.
			if (params.existsAndNotEmpty("to_storeloc_code")) {
				checkToStoreloc(params);
			}
		}
		// 检查移出移入数据为空不允许保存
		checkStockMtrl(params);
	}

	// 检查周转器型号
	public void checkContMdCode(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "cont_md_code" }, 3l);
		DataRow masContParams = new DataRowImpl();
		// 检查周转器型号
		masContParams.setObject("org_code", params.getObject("org_code"));
		masContParams.setObject("cont_md_code", params.getObject("cont_md_code"));
		// The row read back from mas_cont_md is the source of the canonical cont_md_code. It is
		// also kept as "cont_md_row", which initBsQueue and addMasContTrans read during save.
		DataRow masContMd = checkHelper.checkData("mas_cont_md", masContParams, 1033L);
		params.setString("cont_md_code", masContMd.getString("cont_md_code"));
		params.setObject("cont_md_row", masContMd);

	}

	// 扫描一维码中的周转器型号
	public void checkContCode(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "cont_code" }, 3l);
		DataRow mtrlParams = new DataRowImpl();
		// Only materials whose bs_mtrl_mas row has mas_mtrl_type 1 count as containers. The
		// columns are aliased to cont_* names so the result can be copied straight into params.
		String sql = "select bs_mtrl.org_code,bs_mtrl.mtrl_code as cont_code,bs_mtrl.mtrl_name as cont_name,bs_mtrl.mtrl_desc as cont_desc,\n"
				+ "bs_mtrl.mtrl_spcl,bs_mtrl.is_valid,bs_mtrl_mas.mas_mtrl_type \n"
				+ "from bs_mtrl \n"
				+ "inner join bs_mtrl_mas on bs_mtrl.org_code =bs_mtrl_mas.org_code and bs_mtrl.mtrl_code =bs_mtrl_mas.mtrl_code \n"
				+ "where bs_mtrl.org_code =:org_code and bs_mtrl.mtrl_code =:mtrl_code and bs_mtrl_mas.mas_mtrl_type =1\n";
		mtrlParams.setString("org_code", params.getString("org_code"));
		mtrlParams.setString("mtrl_code", params.getString("cont_code"));
		DataRow mtrlRow = masterDaoHelper.selectOne(sql, mtrlParams);
		if (mtrlRow == null) {
			// Copies the code under "cont_code" so the not-defined message names the cont_code
			// column rather than mtrl_code.
			mtrlParams.setString("cont_code", mtrlParams.getString("mtrl_code"));
			String errMsg = checkHelper.getColumnUndefinedMsg(mtrlParams, new String[] { "org_code", "cont_code" });
			throw new BusinessException(errMsg);
		}
		// Any is_valid other than "y", including null, is rejected as not enabled.
		if (!"y".equals(mtrlRow.getString("is_valid"))) {
			String message = messageHelper.getAsFormat("common.multi.column.not.enabled",
					new Object[] { checkHelper.getColumnNameAndValue(mtrlRow, "cont_code") });
			throw new BusinessException(message);
		}
		params.setObject("cont_code", mtrlRow.getObject("cont_code"));
		params.setObject("cont_name", mtrlRow.getObject("cont_name"));
		params.setObject("cont_desc", mtrlRow.getObject("cont_desc"));
	}

	// 选中明细的数据
	public void checkStockMtrl(DataRow params) {
		// Only the first row of mas_cont_stock_table is used. An empty or absent table fails here
		// before any database check.
		DataTable selectMtrlDtTable = params.getObject("mas_cont_stock_table", DataTable.class);
		DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
		BigDecimal maxTraQty = selectMtrlDtRow.getNumeric("cont_qty");// 用于后面做校验数量
		// "default_value" becomes the upper limit that checkTraQty enforces on the entered
		// quantity.
		params.setNumeric("default_value", maxTraQty);// 默认值，用于做前台回显
		params.setNumeric("lpn_qty", selectMtrlDtRow.getNumeric("cont_qty"));
		params.setString("cont_md_code", selectMtrlDtRow.getString("cont_md_code"));
		if (selectMtrlDtRow.existsAndNotEmpty("storeloc_code")) {
			params.setString("storeloc_code", selectMtrlDtRow.getString("storeloc_code"));
		}

		// 校验周转器数量表
		DataRow masContNumStock = checkHelper.checkData("mas_cont_num_stock", selectMtrlDtRow, 1L);
		// A stored quantity of zero or less cannot be transferred. For example, cont_qty 0 throws
		// mas.msg.0875.
		if (NumberUtils.lessEqual(masContNumStock.getNumeric("cont_qty"), BigDecimal.ZERO)) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0875", new Object[] { BigDecimal.ZERO }));
		}
		// A row with cont_stat 1 is rejected. Rows with status 0, which selectFirstContStock looks
		// for and updateContStock inserts, pass.
		if (masContNumStock.getInt("cont_stat") == 1) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0876",
					new Object[] { columnMapHelper.getColumnValueName("cont_stat", masContNumStock.getInt("cont_stat")) }));
		}
	}

	// 给务器型号扫描代码设置值
	protected void setScanCodeTypeValue(DataRow params, String type, String value) {
		// Key is built from the type. For example, type "storeloc_code" writes
		// "scan_code_storeloc_code".
		params.setString("scan_code_" + type, value);
	}

	// 校验数量
	public void checkTraQty(DataRow params) {
		// When a quantity is entered, it is copied to cont_tra_qty and checked by the 33283 rule,
		// which per the inline comment allows positive numbers only.
		if (params.existsAndNotNull("input_cont_tra_qty")) {
			params.setNumeric("cont_tra_qty", params.getNumeric("input_cont_tra_qty"));
			//只允许正数且不能为0
			checkHelper.checkNumberDataRow(params, "cont_tra_qty", 33283L);
		}
		// Needs checkStockMtrl to have run first, since that is where "default_value" is set.
		BigDecimal maxTraQty = params.getNumeric("default_value");
		// 周转数量
		if (params.existsAndNotNull("input_cont_tra_qty")
				&& NumberUtils.greater(params.getNumeric("input_cont_tra_qty"), maxTraQty)) {
			DataRow contStock = params.getObject("mas_cont_stock_table", DataTable.class).get(0);
			throw new BusinessException(
					messageHelper.getAsFormat("mas.msg.0808", new Object[] { params.getString("input_cont_tra_qty"), contStock.getString("cont_qty") }));
		}
		params.setNumeric("cont_tra_qty", params.getNumeric("input_cont_tra_qty"));
	}

	@MasterTransactional
	public void saveData(DataRow params) {
		// 检查仓库
		checkHelper.checkParams(params, new String[] { "org_code", "src_store_code", "to_store_code",
				"cont_md_code", "cont_tra_qty" }, 3l);
		// Uses the same first stock row as checkStockMtrl. The checkParams above requires
		// cont_tra_qty, which checkTraQty fills.
		DataRow contStock = params.getObject("mas_cont_stock_table", DataTable.class).get(0);
		// 修改原周转器数量及所属目的仓库数据
		updateContStock(params, contStock);
		// 往队列表里插数据
		insertBsQueue(params);
	}

	//修改周转器数量及所属目的仓库数据
	private void updateContStock(DataRow params, DataRow contStock) {
		// 1.修改原周转器数量
		BigDecimal contQty = contStock.getNumeric("cont_qty");
		// The moved amount is read from "input_cont_tra_qty", not from "cont_tra_qty".
		BigDecimal contTraQty = params.getNumeric("input_cont_tra_qty");
		// Trace: source cont_qty 10 with input 4 leaves 6 in the source row.
		BigDecimal resQty = NumberUtils.subtract(contQty, contTraQty);
		DataRow param = DataRowImpl.create();
		param.setObject("cont_qty", resQty);
		// The update passes the row's id and the quantity as originally read, next to the new
		// cont_qty.
		param.setObject("old_num_stock_id", contStock.getObject("num_stock_id"));
		param.setObject("old_cont_qty", contStock.getObject("cont_qty"));
		masterDaoHelper.updateTable("mas_cont_num_stock", param);
		// 2.新增或更新目的周转器数量
		DataRow lpnStock = selectFirstContStock(params);// 查未用的周转器
		if (lpnStock == null) {
			// 2.1 新增目标仓库的周转器
			DataRow stockRow = new DataRowImpl();
			// A new stock row gets a fresh UUID, status 0 and exactly the moved quantity. For
			// example, moving 4 into an empty target creates a row with 4.
			stockRow.setString("num_stock_id", uuidHelper.next());
			stockRow.setString("org_code", params.getString("org_code"));
			stockRow.setString("cont_md_code", params.getString("cont_md_code"));
			stockRow.setString("store_code", params.getString("to_store_code"));
			if (params.existsAndNotEmpty("to_storeloc_code")) {
				stockRow.setObject("storeloc_code", params.getObject("to_storeloc_code"));
			}
			stockRow.setInt("cont_stat", 0);
			stockRow.setNumeric("cont_qty", contTraQty);
			masterDaoHelper.insertTable("mas_cont_num_stock", stockRow);
			// "new_mas_cont_stock" holds the target row after the move: the inserted row, or the
			// existing row as read before it was updated.
			params.setObject("new_mas_cont_stock", stockRow);
		} else {
			// 2.2更新目前所属仓库周转器数量
			DataRow stockUpParam = DataRowImpl.create();
			// Trace: an existing target row with 3 receiving 4 is updated to 7.
			BigDecimal qtys = NumberUtils.add(lpnStock.getNumeric("cont_qty"), contTraQty);
			stockUpParam.setObject("cont_qty", qtys);
			stockUpParam.setObject("old_num_stock_id", lpnStock.getObject("num_stock_id"));
			stockUpParam.setObject("old_cont_qty", lpnStock.getNumeric("cont_qty"));
			masterDaoHelper.updateTable("mas_cont_num_stock", stockUpParam);
			params.setObject("new_mas_cont_stock", lpnStock);
		}
	}

	public DataRow selectFirstContStock(DataRow params) {
		// 获取目的仓库中未使用的周转器
		checkHelper.checkParams(params, new String[] { "org_code", "to_store_code", "cont_md_code" }, 3l);
		// Only rows with cont_stat 0 qualify. selectOne returns null when no row matches, which
		// makes updateContStock insert instead.
		String sql = "select s.* from mas_cont_num_stock s \n" + "where s.org_code =:org_code\n"
				+ "and s.store_code=:store_code\n"
				+ "and s.cont_md_code =:cont_md_code\n" + "and s.cont_stat=0\n";
		// The location filter and its bind value are added under the same condition, so the SQL
		// and the parameters always agree.
		if (params.existsAndNotEmpty("to_storeloc_code")) {
			sql += " and s.storeloc_code=:storeloc_code";
		} else {
			sql += " and s.storeloc_code is null";
		}
		DataRow lpnStockParams = new DataRowImpl();
		lpnStockParams.setString("org_code", params.getString("org_code"));
		lpnStockParams.setString("store_code", params.getString("to_store_code"));
		lpnStockParams.setString("cont_md_code", params.getString("cont_md_code"));
		if (params.existsAndNotEmpty("to_storeloc_code")) {
			lpnStockParams.setString("storeloc_code", params.getString("to_storeloc_code"));
		}
		DataRow lpnStock = masterDaoHelper.selectOne(sql, lpnStockParams);
		return lpnStock;
	}

	/**
	 * 向mas_cont_trans和bs_queue表插数据
	 */
	private void insertBsQueue(DataRow dataRow) {
		// 取值
		BigDecimal quantity = dataRow.getNumeric("input_cont_tra_qty");
		// 根据org_code获取bsp082
		int bsp082Strategy = bsOrgPrmService.getInt(dataRow.getString("org_code"), "bsp082", true);
		// These stay empty unless strategy 2 fills them. With empty values, addMasContTrans
		// generates its own codes.
		String queueOutTrxCode = "";
		String queueInTrxCode = "";
		// Strategy 1 writes a single MAS0012 queue row that carries both stores. Strategy 2 writes
		// separate MAS0013 and MAS0014 rows. Any other value writes no queue rows at all.
		if (1 == bsp082Strategy) {
			// 往bs_queue表插入一条数据（MAS0012：周转器间转移）
			DataRow rowInit = initBsQueue(dataRow, quantity, "MAS0012", 512, 1);
			rowInit.setObject("store_code", dataRow.getString("src_store_code"));
			rowInit.setObject("to_store_code", dataRow.getString("to_store_code"));
			rowInit.setObject("to_org_code", dataRow.getString("org_code"));
			masterDaoHelper.insertTable("bs_queue", rowInit);
		} else if (2 == bsp082Strategy) {
			// 往bs_queue表插入两条数据（MAS0013:周转器出库和MAS0014:周转器入库trx_seq=1）
			DataRow rowSrcInit = initBsQueue(dataRow, quantity, "MAS0013", 513, 1);
			// The queue row's trx_code is kept so the matching mas_cont_trans row can reuse it
			// under strategy 2.
			queueOutTrxCode = rowSrcInit.getString("trx_code");
			rowSrcInit.setObject("store_code", dataRow.getString("src_store_code"));

			masterDaoHelper.insertTable("bs_queue", rowSrcInit);

			DataRow rowToInit = initBsQueue(dataRow, quantity, "MAS0014", 514, 1);
			queueInTrxCode = rowToInit.getString("trx_code");
			rowToInit.setObject("store_code", dataRow.getString("to_store_code"));
			masterDaoHelper.insertTable("bs_queue", rowToInit);
		}
		// 向周转器事务表写入数据
		addMasContTrans(dataRow, dataRow.getString("src_store_code"), bsp082Strategy, queueOutTrxCode, "MAS0013", 1, 2); // 周转器出库事务
		addMasContTrans(dataRow, dataRow.getString("to_store_code"), bsp082Strategy, queueInTrxCode, "MAS0014", 1, 1); // 周转器入库事务
	}

	/**
	 * Needs "cont_md_row" in dataRow, put there by checkContMdCode or checkStepScanCode.
	 */
	private void addMasContTrans(DataRow dataRow, String storeCode, int bsp082Strategy, String queueTrxCode, String trxType,
			int trxSeq, int ioType) {
		DataRow contMdRow = dataRow.getObject("cont_md_row", DataRow.class);
		String trxCode = "";
		// Under strategy 2 the transaction shares the queue row's code. Otherwise a new code is
		// drawn from the BS_TRX_CODE rule, so the out and in rows get different codes.
		if (2 == bsp082Strategy) {
			trxCode = queueTrxCode;
		} else {
			DataRow codeParams = DataRowImpl.create();
			codeParams.setString("org_code", dataRow.getString("org_code"));
			codeParams.setString("dn_rule_code", "BS_TRX_CODE");
			trxCode = bsService.createCode(codeParams);
		}

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", dataRow.getObject("org_code"));
		p.setObject("trx_code", trxCode);
		p.setObject("trx_seq", trxSeq);
		p.setObject("trx_type", trxType);
		p.setObject("trx_date", masterDaoHelper.getServerDateTime());
		p.setObject("cont_md_code", contMdRow.getString("cont_md_code"));
		p.setObject("io_type", ioType);
		p.setObject("store_code", storeCode);
		// Both rows record the same quantity, the entered input_cont_tra_qty, and their direction
		// is told apart by io_type.
		p.setObject("qty", dataRow.getNumeric("input_cont_tra_qty"));// 周转器出库数量
		masterDaoHelper.insertTable("mas_cont_trans", p);
	}

	/**
	 * Builds but does not insert the row. The caller adds store columns and then inserts it.
	 */
	private DataRow initBsQueue(DataRow dataRow, BigDecimal quantity, String trxType, int optSrcType, int trxSeq) {
		DataRow contRow = dataRow.getObject("cont_md_row", DataRow.class);
		DataRow insertRow = DataRowImpl.create();
		DataRow codeParams = DataRowImpl.create();
		codeParams.setString("org_code", dataRow.getString("org_code"));
		codeParams.setString("dn_rule_code", "BS_TRX_CODE");
		// Each queue row gets its own generated trx_code, so under strategy 2 the MAS0013 and
		// MAS0014 rows have different codes.
		String trxCode = bsService.createCode(codeParams);
		// 取值、 赋值
		insertRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
		insertRow.setObject("org_code", dataRow.getString("org_code"));
		insertRow.setObject("trx_code", trxCode);
		insertRow.setObject("trx_seq", trxSeq);
		insertRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
		insertRow.setObject("trx_by", requestHelper.getUser().getUserCode());
		insertRow.setObject("trx_type", trxType);
		// The container model code is stored in the generic mtrl_code column.
		insertRow.setObject("mtrl_code", contRow.getString("cont_md_code"));// 物料编码(周转器型号)
		insertRow.setObject("quantity", quantity);// 数量
		insertRow.setObject("opt_src_type", optSrcType);
		insertRow.setObject("o_inf_type", 1);
		// New queue rows start with trx_post and is_del both "n".
		insertRow.setObject("trx_post", "n");
		insertRow.setObject("is_del", "n");

		return insertRow;
	}

	// 第一步：扫描来源仓位或扫周转器型号
	public void checkStepScanCode(DataRow params) {
		// 必填检查
		String scanCode = checkHelper.checkParamsAndGetValue(params, "scan_code", 3L, String.class);
		// Store permissions are checked only for the stores already supplied. Either store may be
		// missing at this step.
		if (params.existsAndNotEmpty("src_store_code")) {
			//检查来源仓库和用户仓库的权限
			DataRow storePowerParam = DataRowImpl.create();
			storePowerParam.setString("org_code", params.getString("org_code"));
			storePowerParam.setString("store_code", params.getString("src_store_code"));
			storePowerParam.setString("user_code", requestHelper.getUser().getUserCode());
			bsService.bsCheckUserStorePower(storePowerParam);
		}
		if (params.existsAndNotEmpty("to_store_code")) {
			//检查目标仓库和用户仓库的权限
			DataRow storePowerParam = DataRowImpl.create();
			storePowerParam.setString("org_code", params.getString("org_code"));
			storePowerParam.setString("store_code", params.getString("to_store_code"));
			storePowerParam.setString("user_code", requestHelper.getUser().getUserCode());
			bsService.bsCheckUserStorePower(storePowerParam);
		}

		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", params.getString("org_code"));
		// The scanned value is put in both cont_md_code and storeloc_code, so one parameter row
		// can be tried against either table.
		checkParams.setString("cont_md_code", scanCode);
		// The location lookup uses params "store_code", not src_store_code or to_store_code.
		checkParams.setString("store_code", params.getString("store_code"));
		checkParams.setString("storeloc_code", scanCode);
		// 查询仓库表的数据(来源仓位)
		DataRow oneRow = checkHelper.checkData("bs_storeloc", checkParams, 0L);
		if (oneRow != null) {
			// 仓位有效性检查：bs_messages.id:9
			checkHelper.checkData("bs_storeloc", checkParams, 9L);
			setScanCodeTypeValue(params, "storeloc_code", params.getString("scan_code"));
		} else {

			//查询周转器型号表数据
			DataRow masContMd = checkHelper.checkData("mas_cont_md", checkParams, 0L);
			// 校验周转器型号存在性
			if (masContMd == null) {
				// A code that matches neither a location nor a model fails here, and the message
				// names the scanned value and the org.
				String msg = messageHelper.getAsFormat("common.undefined.with.org",
						new Object[] { messageHelper.get("mas.msg.0787"), params.getString("scan_code"),
								params.getString("org_code") });
				throw new BusinessException(msg);
			}

			// 校验周转器型号的有效性
			checkHelper.checkData("mas_cont_md", masContMd, 1032l);

			// The model code stored here is the one read from mas_cont_md, not the raw scanned
			// text.
			setScanCodeTypeValue(params, "cont_md_code", masContMd.getString("cont_md_code"));
			params.setObject("cont_md_row", masContMd);
			// 以下为下一步用到的key值，已经有的话，会重新赋值
			params.setString("cont_md_code", masContMd.getString("cont_md_code"));
		}
	}

}
