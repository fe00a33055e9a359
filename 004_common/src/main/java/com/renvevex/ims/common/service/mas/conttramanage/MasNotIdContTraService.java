/*
 * Moves a quantity of container material from a source store to a target store under a transfer
 * order, as a series of check calls that fill one shared params row followed by one transactional
 * save. The check methods validate the stores and the user's rights, the order and its first
 * detail row, the scanned code, the chosen stock row and the entered quantity. They write derived
 * values such as default_value, cont_md_row and mas_cont_tra_row back into params. saveData reads
 * those keys to shift stock, advance the order detail and header, and write queue and transaction
 * rows, so the checks must have run on the same params first.
 */
package com.renvevex.ims.common.service.mas.conttramanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 不使用UHF扫描移库
 */
public class MasNotIdContTraService extends BaseService {

	/**
	 * Checks the current user's right to a store, creates transaction codes, and writes document
	 * event logs.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Supplies the organization parameter bsp082 that decides how queue rows are written.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	/**
	 * Reloads the order detail rows when the displayed detail row has to be replaced.
	 */
	@Autowired
	private MasContTraService masContTraService;
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Each store is validated with its own parameter row carrying both store codes, so the same
	 * check type sees the pair. The found names are written back as src_store_name and
	 * to_store_name. The user's store right is then checked for the source store before the target
	 * store.
	 */
	public void checkStoreCode(DataRow params) {
		// 检查参数
		checkHelper.checkParams(params, new String[] { "org_code", "src_store_code", "to_store_code" }, 3);
		DataRow scrStoreParams = new DataRowImpl();
		scrStoreParams.setString("model_code", "bs_store");
		scrStoreParams.setString("org_code", params.getString("org_code"));
		scrStoreParams.setString("store_code", params.getString("src_store_code"));
		scrStoreParams.setString("src_store_code", params.getString("src_store_code"));
		scrStoreParams.setString("to_store_code", params.getString("to_store_code"));
		scrStoreParams.setLong("check_type", 0x20010009L);
		DataRow srcRow = checkHelper.checkData(scrStoreParams);
		params.setString("src_store_name", srcRow.getString("store_name"));
		// 目标库仓
		DataRow toStoreParams = new DataRowImpl();
		toStoreParams.setString("model_code", "bs_store");
		toStoreParams.setString("org_code", params.getString("org_code"));
		toStoreParams.setString("store_code", params.getString("to_store_code"));
		toStoreParams.setString("src_store_code", params.getString("src_store_code"));
		toStoreParams.setString("to_store_code", params.getString("to_store_code"));
		toStoreParams.setLong("check_type", 0x20010009L);
		DataRow toRow = checkHelper.checkData(toStoreParams);
		params.setString("to_store_name", toRow.getString("store_name"));

		String orgCode = params.getString("org_code");
		String srcStoreCode = params.getString("src_store_code");
		DataRow paramsPower = DataRowImpl.create();
		paramsPower.setString("org_code", orgCode);
		paramsPower.setString("store_code", srcStoreCode);
		paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
		bsService.bsCheckUserStorePower(paramsPower);
		String toStoreCode = params.getString("to_store_code");
		DataRow toPparamsPower = DataRowImpl.create();
		toPparamsPower.setString("org_code", orgCode);
		toPparamsPower.setString("store_code", toStoreCode);
		toPparamsPower.setString("user_code", requestHelper.getUser().getUserCode());
		bsService.bsCheckUserStorePower(toPparamsPower);
	}

	/**
	 * Requires org_code and cont_tra_code, then validates the order header row keyed by them.
	 */
	public void checkContTra(DataRow params) {
		// 检查参数
		checkHelper.checkParams(params, new String[] { "org_code", "cont_tra_code" }, 3);
		checkHelper.checkData("mas_cont_tra", params, 0x3a401);
	}

	/**
	 * Only the first row of mas_cont_tra_dt_table is used; it keys both the header and the detail
	 * check. The material lookup takes org_code from params but the material code from the stored
	 * detail. It publishes mas_cont_tra_row and cont_md_row, which saveData needs later.
	 * cmp_and_uncmp_qty joins completed and open amounts, e.g. cmp 3 and uncmp 7 give "3/7".
	 */
	public void checkContTraAndDt(DataRow params) {
		DataRow masContTraDtRow = params.getObject("mas_cont_tra_dt_table", DataTable.class).get(0);

		// 检查母单
		DataRow masContTra = checkHelper.checkData("mas_cont_tra", masContTraDtRow, 0x01);
		// 检查母单明细
		DataRow masContTraDt = checkHelper.checkData("mas_cont_tra_dt", masContTraDtRow, 0x01);
		// 检查物料
		DataRow contMdParams = new DataRowImpl();
		contMdParams.setString("org_code", params.getString("org_code"));
		contMdParams.setString("cont_md_code", masContTraDt.getString("cont_md_code"));
		DataRow contMdRow = checkHelper.checkData("mas_cont_md", contMdParams, 0x09);

		params.setObject("cont_md_code", contMdRow.getObject("cont_md_code"));
		params.setObject("cont_md_name", contMdRow.getObject("cont_md_name"));
		params.setObject("cont_md_type", contMdRow.getObject("cont_md_type"));
		params.setObject("cont_tra_qty", masContTraDt.getObject("cont_tra_qty"));
		params.setObject("mas_cont_tra_row", masContTra);
		params.setObject("cont_md_row", contMdRow);
		params.setObject("cmp_and_uncmp_qty", masContTraDt.getString("cmp_qty") + "/" + masContTraDt.getString("uncmp_qty"));
	}

	/**
	 * Needs default_value, which checkStockMtrl sets, so it must run after that. Example:
	 * uncmp_qty 10 and stock cont_qty 8 give default_value 8. Input 9 exceeds 8, and because 8 <
	 * 10 the stock is the limit, so mas.msg.0808 reports 9 and 8. With cont_qty 12 the default is
	 * 10, and input 11 instead raises mas.msg.0798 naming the open quantity 10.
	 */
	public void checkTraQty(DataRow params) {
		// 输入的数量检查
		if (params.existsAndNotNull("input_cont_tra_qty")) {
			params.setNumeric("cont_tra_qty", params.getNumeric("input_cont_tra_qty"));
			checkHelper.checkNumberDataRow(params, "cont_tra_qty", 0x8203);
		}
		// 最大上架数量
		BigDecimal maxTraQty = params.getNumeric("default_value");
		DataRow masContTraDt = params.getObject("mas_cont_tra_dt_table", DataTable.class).get(0);
		// 输入的数量与前端带来的数量做比较
		if (params.existsAndNotNull("input_cont_tra_qty") && NumberUtils.greater(params.getNumeric("input_cont_tra_qty"), maxTraQty)) {
			DataRow contStock = params.getObject("mas_cont_stock_table", DataTable.class).get(0);
			if (NumberUtils.less(contStock.getNumeric("cont_qty"), masContTraDt.getNumeric("uncmp_qty"))) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0808", new Object[] { params.getString("input_cont_tra_qty"), contStock.getString("cont_qty") }));
			} else {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0798",
					new Object[] { params.getString("input_cont_tra_qty"), params.getString("cont_md_code"), masContTraDt.getString("uncmp_qty") }));
			}
		} else {
			// When no input is given, cont_tra_qty is set from the absent input key as well.
			params.setNumeric("cont_tra_qty", params.getNumeric("input_cont_tra_qty"));
		}

	}

	/**
	 * The location must belong to the target store, not the source store.
	 */
	public void checkToStoreloc(DataRow params) {
		checkHelper.checkParams(params, "to_storeloc_code", 3);
		// 检查货位
		String toStorelocCode = params.getString("to_storeloc_code");
		DataRow pm = new DataRowImpl();
		pm.setString("org_code", params.getString("org_code"));
		pm.setString("store_code", params.getString("to_store_code"));
		pm.setString("storeloc_code", toStorelocCode);
		checkHelper.checkData("bs_storeloc", pm, 0x609);
	}

	/**
	 * Runs the checks in the order later steps rely on: stores, then order and detail (which set
	 * cont_md_row), then material, then stock. The target location is checked only when
	 * bind_storeloc is "y" and a location code is present; otherwise the move is stored without a
	 * location.
	 */
	public void checkBeforeSave(DataRow params) {
		checkStoreCode(params);
		// 检查 表单
		checkContTraAndDt(params);
		// 检查 扫描的是否为物料
		checkContMdCode(params);
		if (params.existsAndNotEmpty("bind_storeloc") && ("y".equals(params.getString("bind_storeloc")))) {
			if (params.existsAndNotEmpty("to_storeloc_code")) {
				// 检查货位
				checkToStoreloc(params);
			}
		}
		// 检查 库存
		checkStockMtrl(params);
	}

	/**
	 * Uses the first row of mas_cont_stock_table as the stock row being moved from.
	 */
	public void checkTraNumber(DataRow params) {
		checkHelper.checkParams(params, "cont_tra_qty", 3);
		DataTable selectMtrlDtTable = params.getObject("mas_cont_stock_table", DataTable.class);
		DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
		checkTraNumber(params, selectMtrlDtRow);
	}

	/**
	 * The quantity must not exceed the stock row's cont_qty (mas.msg.0808) nor its uncmp_qty
	 * (mas.msg.0806). Example: quantity 7 against cont_qty 5 fails on the first test. When both
	 * pass, the stock row is kept as mas_cont_stock.
	 */
	protected void checkTraNumber(DataRow params, DataRow stockMtrlDtRow) {
		// 检查上架数字段
		checkHelper.checkNumberDataRow(params, "cont_tra_qty", 0x8203);
		// 选择LPN 数量
		BigDecimal traQty = params.getNumeric("cont_tra_qty");
		BigDecimal lpnQty = stockMtrlDtRow.getNumeric("cont_qty");
		// 上架数量不能 大于 卡板上数量
		if (NumberUtils.greater(traQty, lpnQty)) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0808", new Object[] { traQty, lpnQty }));
		}
		// 上架数量 不能大于 未完成数量
		BigDecimal unCmpQty = stockMtrlDtRow.getNumeric("uncmp_qty");
		if (NumberUtils.greater(traQty, unCmpQty)) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0806", new Object[] { traQty, unCmpQty }));
		}
		params.setObject("mas_cont_stock", stockMtrlDtRow);
	}

	/**
	 * Validates the material and replaces cont_md_code in params with the value read from the
	 * stored row.
	 */
	public void checkContMdCode(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "cont_md_code" }, 3);
		DataRow masContMdParams = new DataRowImpl();
		masContMdParams.setObject("org_code", params.getObject("org_code"));
		masContMdParams.setObject("cont_md_code", params.getObject("cont_md_code"));
		DataRow masContMd = checkHelper.checkData("mas_cont_md", masContMdParams, 0x409);
		params.setString("cont_md_code", masContMd.getString("cont_md_code"));
	}

	/**
	 * Sets default_value to the smaller of the detail's open quantity and the chosen stock row's
	 * quantity. Example: uncmp_qty 10 and cont_qty 6 give 6. cont_md_code is overwritten with the
	 * stock row's material.
	 */
	public void checkStockMtrl(DataRow params) {
		// 选择LPN行
		DataTable selectMtrlDtTable = params.getObject("mas_cont_stock_table", DataTable.class);
		DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
		// 第一条清单数据
		DataRow masContTraDt = params.getObject("mas_cont_tra_dt_table", DataTable.class).get(0);
		BigDecimal maxTraQty = masContTraDt.getNumeric("uncmp_qty");
		if (NumberUtils.less(selectMtrlDtRow.getNumeric("cont_qty"), maxTraQty)) {
			maxTraQty = selectMtrlDtRow.getNumeric("cont_qty");
		}
		params.setNumeric("default_value", maxTraQty);// 默认最大上面数量
		params.setNumeric("lpn_qty", selectMtrlDtRow.getNumeric("cont_qty"));// 卡板数量
		params.setString("cont_md_code", selectMtrlDtRow.getString("cont_md_code"));
		// 检查LPN
		DataRow masContNumStock = checkHelper.checkData("mas_cont_num_stock", selectMtrlDtRow, 1);
		// 数量检查
		if (NumberUtils.lessEqual(masContNumStock.getNumeric("cont_qty"), BigDecimal.ZERO)) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0875", new Object[] { BigDecimal.ZERO }));
		}
		// Rows with cont_stat 1 are rejected, and the message shows the status name resolved
		// through columnMapHelper.
		if (masContNumStock.getInt("cont_stat") == 1) {
			throw new BusinessException(
				messageHelper.getAsFormat("mas.msg.0876", new Object[] { columnMapHelper.getColumnValueName("cont_stat", masContNumStock.getInt("cont_stat")) }));
		}
	}

	/**
	 * Stores a scanned value under "scan_code_" plus the type, e.g. scan_code_storeloc_code.
	 */
	protected void setScanCodeTypeValue(DataRow params, String type, String value) {
		params.setString("scan_code_" + type, value);
	}

	/**
	 * All three writes share one transaction, so a failure in the order update or queue insert
	 * also undoes the stock changes. Besides the checked keys, it reads mas_cont_stock_table,
	 * mas_cont_tra_row, mas_cont_tra_dt_table, cont_md_row and input_cont_tra_qty, which the
	 * earlier check calls provide.
	 */
	@MasterTransactional
	public void saveData(DataRow params) {
		// 检查参数
		checkHelper.checkParams(params, new String[] { "org_code", "src_store_code", "to_store_code", "cont_md_code", "cont_tra_qty" }, 3);
		// 库存
		DataRow contStock = params.getObject("mas_cont_stock_table", DataTable.class).get(0);
		// 更新库存
		updateContStock(params, contStock);
		// 更新母单
		updateContTra(params);
		// 插入QUEUE
		insertBsQueue(params);
	}

	/**
	 * Works from the detail and header rows read during the checks. Those rows' old values go into
	 * the updates beside the new ones, so the detail and header must still match the earlier read.
	 */
	private void updateContTra(DataRow params) {
		DataRow masContTraRow = params.getObject("mas_cont_tra_row", DataRow.class);
		DataRow masContTraDtRow = params.getObject("mas_cont_tra_dt_table", DataTable.class).get(0);
		DataRow contStock = params.getObject("mas_cont_stock_table", DataTable.class).get(0);
		DataRow contMdRow = params.getObject("cont_md_row", DataRow.class);

		// Every written quantity comes from input_cont_tra_qty, not from cont_tra_qty.
		BigDecimal traQty = params.getNumeric("input_cont_tra_qty");
		// 插入MAS_TRA_CONT_LPN
		DataRow contTraLpnParams = new DataRowImpl();
		contTraLpnParams.setObject("tra_lpn_id", uuidHelper.next());
		contTraLpnParams.setObject("org_code", masContTraDtRow.getObject("org_code"));
		contTraLpnParams.setObject("cont_tra_code", masContTraDtRow.getObject("cont_tra_code"));
		contTraLpnParams.setObject("cont_md_code", contMdRow.getObject("cont_md_code"));
		contTraLpnParams.setObject("storeloc_code", contStock.getObject("storeloc_code"));
		contTraLpnParams.setObject("cont_qty", traQty);
		masterDaoHelper.insertTable("mas_cont_tra_lpn", contTraLpnParams);
		// 更新 Dtl 未上架数以及已上架数
		DataRow contTraDtUpParam = DataRowImpl.create();
		// Example: uncmp_qty 10, cmp_qty 0 and quantity 4 give uncmp 6, cmp 4 and a display of
		// "4/6".
		contTraDtUpParam.setObject("uncmp_qty", NumberUtils.subtract(masContTraDtRow.getNumeric("uncmp_qty"), traQty));
		contTraDtUpParam.setObject("cmp_qty", NumberUtils.add(masContTraDtRow.getNumeric("cmp_qty"), traQty));
		contTraDtUpParam.setObject("old_org_code", masContTraDtRow.getObject("org_code"));
		contTraDtUpParam.setObject("old_cont_tra_code", masContTraDtRow.getObject("cont_tra_code"));
		contTraDtUpParam.setObject("old_cont_md_code", masContTraDtRow.getObject("cont_md_code"));

		contTraDtUpParam.setObject("old_uncmp_qty", masContTraDtRow.getObject("uncmp_qty"));
		contTraDtUpParam.setObject("old_cmp_qty", masContTraDtRow.getObject("cmp_qty"));
		masterDaoHelper.updateTable("mas_cont_tra_dt", contTraDtUpParam);
        params.setObject("cmp_and_uncmp_qty", contTraDtUpParam.getString("cmp_qty") + "/" + contTraDtUpParam.getString("uncmp_qty"));
		// 更新主单
		if (NumberUtils.equal(contTraDtUpParam.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
			params.setString("uncmp_qty_is_zero", "y");
		}
		// 重新检查Dt
		DataRow dtDataRow = checkHelper.checkData("mas_cont_tra_dt", masContTraDtRow, 0x01);
		params.setObject("mas_cont_tra_dt_row", dtDataRow);
		// 检查该Dt 有未上架的
		DataRow contTraUpParam = DataRowImpl.create();
		// The query runs after the detail update, so the just-moved detail is judged by its new
		// open quantity. Any detail of the same order still open keeps the header at status 2.
		// Otherwise the header gets status 3, audit status 3 and the closing user and time.
		String sql = "select 1 from mas_cont_tra_dt where org_code=:org_code and cont_tra_code=:cont_tra_code and uncmp_qty>0 ";
		if (masterDaoHelper.hasData(sql, masContTraDtRow)) {
			contTraUpParam.setInt("cont_tra_stat", 0x02);
		} else {
			contTraUpParam.setInt("cont_tra_stat", 0x03);
			contTraUpParam.setInt("cont_tra_audit_stat", 3);
			//关闭人
            contTraUpParam.setObject("close_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
            //关闭日期
            contTraUpParam.setObject("close_date", masterDaoHelper.getServerDateTime());
            contTraUpParam.setObject("old_cont_tra_audit_stat", masContTraRow.getObject("cont_tra_audit_stat"));
            contTraUpParam.setObject("old_close_by", masContTraRow.getObject("close_by"));
            contTraUpParam.setObject("old_close_date", masContTraRow.getObject("close_date"));
		}
		contTraUpParam.setObject("old_org_code", masContTraRow.getObject("org_code"));
		contTraUpParam.setObject("old_cont_tra_code", masContTraRow.getObject("cont_tra_code"));
		contTraUpParam.setObject("old_cont_tra_stat", masContTraRow.getObject("cont_tra_stat"));
		masterDaoHelper.updateTable("mas_cont_tra", contTraUpParam);
        // The version log and the EVT_MAS0012 event are written only when the header status
        // actually changes, e.g. from 2 to 3 when the last open detail is finished.
        if (masContTraRow.getInt("cont_tra_stat") != contTraUpParam.getInt("cont_tra_stat")) {
        	//保存主版本
            insertLog(masContTraRow, contTraUpParam, "m");
            //插入事件
            insertBsDocLog(contTraUpParam, "EVT_MAS0012");
        }
	}

    /**
     * The update row holds the organization and order codes only as old_org_code and
     * old_cont_tra_code, so both are read through getStringOrOld. The whole update row is attached
     * under mas_cont_tra.
     */
    private void insertBsDocLog(DataRow updateParams, String evtCode) {
        BsLogDto bsLogDto = new BsLogDto();
        //组织。必填
        bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
        //事件。必填
        bsLogDto.getBody().setString("evt_code", evtCode);
        //事件时间。非必填。默认数据库时间
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        //事件人。非必填。默认当前用户
        bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "cont_tra_code"));//单据编号
        bsLogDto.getBody().setInt("doc_src_type", 2);//单据来源。页面0，任务1，交易2。非必选。默认2
        bsLogDto.add("mas_cont_tra").addAll(updateParams);

        //文档日志
        bsService.insertBsDocLog(bsLogDto);
    }

	/**
	 * Example: source stock 20 and input 5 leave 15 on the source row. The target gets 5 more on a
	 * matching available row, e.g. 3 becomes 8, or a new row holding 5. The moved-to row is kept
	 * as new_mas_cont_stock.
	 */
	private void updateContStock(DataRow params, DataRow contStock) {

		BigDecimal contQty = contStock.getNumeric("cont_qty");// 卡板物料
		BigDecimal contTraQty = params.getNumeric("input_cont_tra_qty");// 输入数量
		BigDecimal resQty = NumberUtils.subtract(contQty, contTraQty);
		// 更新源LPN数量
		DataRow param = DataRowImpl.create();
		param.setObject("cont_qty", resQty);
		param.setObject("old_num_stock_id", contStock.getObject("num_stock_id"));
		param.setObject("old_cont_qty", contStock.getObject("cont_qty"));
		// The update carries the source row's id and quantity as read, together with the reduced
		// quantity.
		masterDaoHelper.updateTable("mas_cont_num_stock", param);

		DataRow lpnStock = selectFirstContStock(params);
		if (lpnStock == null) {
			// 插入行
			DataRow stockRow = new DataRowImpl();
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
			params.setObject("new_mas_cont_stock", stockRow);
		} else {
			DataRow stockUpParam = DataRowImpl.create();
			// The old values sent with this update come from the row just selected.
			BigDecimal qtys = NumberUtils.add(lpnStock.getNumeric("cont_qty"), contTraQty);
			stockUpParam.setObject("cont_qty", qtys);
			stockUpParam.setObject("old_num_stock_id", lpnStock.getObject("num_stock_id"));
			stockUpParam.setObject("old_cont_qty", lpnStock.getNumeric("cont_qty"));
			masterDaoHelper.updateTable("mas_cont_num_stock", stockUpParam);
			params.setObject("new_mas_cont_stock", lpnStock);
		}
	}

	/**
	 * Finds an available (cont_stat 0) stock row for the material in the target store. With no
	 * target location it matches only rows whose location is null, so stock kept at a location is
	 * not mixed with stock kept at store level. If several rows match, selectOne decides which is
	 * returned.
	 */
	public DataRow selectFirstContStock(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "to_store_code", "cont_md_code" }, 3);
		String sql = "select s.* from mas_cont_num_stock s \n" + "where s.org_code =:org_code\n" + "and s.store_code=:store_code\n" + "and s.cont_md_code =:cont_md_code\n"
			+ "and s.cont_stat=0 \n";
		if (params.existsAndNotEmpty("to_storeloc_code")) {
			sql = sql + " and s.storeloc_code=:storeloc_code";
		} else {
			sql = sql + " and s.storeloc_code is null";
		}
		// 查询可用的
		DataRow lpnStockParams = new DataRowImpl();
		lpnStockParams.setString("org_code", params.getString("org_code"));
		lpnStockParams.setString("store_code", params.getString("to_store_code"));
		lpnStockParams.setString("cont_md_code", params.getString("cont_md_code"));
		if (params.existsAndNotEmpty("to_storeloc_code")) {
			lpnStockParams.setString("storeloc_code", params.getString("to_storeloc_code"));
		}
		// 已存在该物料的库存
		DataRow lpnStock = masterDaoHelper.selectOne(sql, lpnStockParams);
		return lpnStock;
	}

	/**
	 * bsp082 chooses the queue layout. With 1, one MAS0012 row carries both stores. With 2,
	 * separate MAS0013 (source) and MAS0014 (target) rows are written and their codes are reused
	 * by the transaction rows. With any other value no queue row is written. In every case two
	 * mas_cont_trans rows follow, an outgoing one (io_type 2) and an incoming one (io_type 1).
	 */
	private void insertBsQueue(DataRow dataRow) {
		BigDecimal quantity = dataRow.getNumeric("input_cont_tra_qty");
		// bsp082 Queue 生成策略
		int bsp082Strategy = bsOrgPrmService.getInt(dataRow.getString("org_code"), "bsp082", true);
		String queueOutTrxCode = "";
		String queueInTrxCode = "";
		if (1 == bsp082Strategy) {
			// 库仓移出砍转成移入
            DataRow rowInit = initBsQueue(dataRow, quantity, "MAS0012", 512, 1);
			rowInit.setObject("store_code", dataRow.getString("src_store_code"));
			rowInit.setObject("to_store_code", dataRow.getString("to_store_code"));
			rowInit.setObject("to_org_code", dataRow.getString("org_code"));

			masterDaoHelper.insertTable("bs_queue", rowInit);

        } else if (2 == bsp082Strategy) {
            // 移出砍点
            DataRow rowSrcInit = initBsQueue(dataRow, quantity, "MAS0013", 513, 1);
            queueOutTrxCode = rowSrcInit.getString("trx_code");
            rowSrcInit.setObject("store_code", dataRow.getString("src_store_code"));
            masterDaoHelper.insertTable("bs_queue", rowSrcInit);
            // 移入砍点
            DataRow rowToInit = initBsQueue(dataRow, quantity, "MAS0014", 514, 1);
            queueInTrxCode = rowToInit.getString("trx_code");
            rowToInit.setObject("store_code", dataRow.getString("to_store_code"));
            masterDaoHelper.insertTable("bs_queue", rowToInit);
        }

        // masContTrans 数据插入

        addMasContTrans(dataRow, bsp082Strategy, queueOutTrxCode, "MAS0013", 1, 2);
        addMasContTrans(dataRow, bsp082Strategy, queueInTrxCode, "MAS0014", 1, 1);

    }

    /**
     * Builds, without inserting, a queue row with a new BS_TRX_CODE transaction code, the next
     * queue_inc sequence value, the server time, the current user and the order code as reference.
     * Callers add store fields and insert it.
     */
    private DataRow initBsQueue(DataRow dataRow, BigDecimal quantity, String trxType, int optSrcType, int trxSeq) {
        DataRow contRow = dataRow.getObject("cont_md_row", DataRow.class);
        DataRow masContTraDtRow = dataRow.getObject("mas_cont_tra_dt_table", DataTable.class).get(0);

        DataRow insertRow = DataRowImpl.create();
        // 获取trx_code
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", dataRow.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        String trxCode = bsService.createCode(codeParams);
        // insert
        insertRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        insertRow.setObject("org_code", dataRow.getString("org_code"));
        insertRow.setObject("trx_code", trxCode);
        insertRow.setObject("trx_seq", trxSeq);
        insertRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
        insertRow.setObject("trx_by", requestHelper.getUser().getUserCode());
        insertRow.setObject("trx_type", trxType);
        insertRow.setObject("mtrl_code", contRow.getString("cont_md_code"));
        insertRow.setObject("quantity", quantity);
        insertRow.setObject("opt_src_type", optSrcType);
        insertRow.setObject("o_inf_type", 1);
        insertRow.setObject("trx_post", "n");
        insertRow.setObject("is_del", "n");
        insertRow.setObject("ref_trx_code", masContTraDtRow.getString("cont_tra_code"));
        return insertRow;
    }

    /**
     * Under strategy 2 the passed queue code is reused; otherwise each call creates its own code,
     * so the outgoing and incoming rows get different codes. The store is taken from the order
     * header row, the source store for MAS0013 and the target store for anything else.
     */
    private void addMasContTrans(DataRow dataRow, int bsp082Strategy, String queueTrxCode, String trxType, int trxSeq, int ioType) {
        DataRow contMdRow = dataRow.getObject("cont_md_row", DataRow.class);
        DataRow masContTraRow = dataRow.getObject("mas_cont_tra_row", DataRow.class);
        String trxCode = "";
        if (2 == bsp082Strategy) {
            trxCode = queueTrxCode;
        } else {
            // 获取trx_code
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
        if ("MAS0013".equals(trxType)) {
            p.setObject("store_code", masContTraRow.getObject("src_store_code"));
        } else {
            p.setObject("store_code", masContTraRow.getObject("to_store_code"));
        }

        p.setObject("qty", dataRow.getNumeric("input_cont_tra_qty"));
        p.setObject("src_trx_code", masContTraRow.getObject("cont_tra_code"));
        masterDaoHelper.insertTable("mas_cont_trans", p);
    }

    /**
     * The user's right is checked only for those stores the order header actually names. The
     * scanned code is tried first as a location in params' store_code and, if none is found, as a
     * material code. A location match is then validated more strictly and recorded as
     * scan_code_storeloc_code.
     */
    public void checkStepScanCode(DataRow params) {
        String scanCode = checkHelper.checkParamsAndGetValue(params, "scan_code", 3, String.class);
        DataRow masContTraRow = params.getObject("mas_cont_tra_row", DataRow.class);
        //源仓
        if (masContTraRow.existsAndNotEmpty("src_store_code")) {
            DataRow storePowerParam = DataRowImpl.create();
            storePowerParam.setString("org_code", masContTraRow.getString("org_code"));
            storePowerParam.setString("store_code", masContTraRow.getString("src_store_code"));
            storePowerParam.setString("user_code", requestHelper.getUser().getUserCode());
            bsService.bsCheckUserStorePower(storePowerParam);
        }
        //目标仓
        if (masContTraRow.existsAndNotEmpty("to_store_code")) {
            DataRow storePowerParam = DataRowImpl.create();
            storePowerParam.setString("org_code", masContTraRow.getString("org_code"));
            storePowerParam.setString("store_code", masContTraRow.getString("to_store_code"));
            storePowerParam.setString("user_code", requestHelper.getUser().getUserCode());
            bsService.bsCheckUserStorePower(storePowerParam);
        }
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("cont_md_code", scanCode);
        checkParams.setString("store_code", params.getString("store_code"));
        checkParams.setString("storeloc_code", scanCode);
        // Check type 0 returns null rather than failing when nothing is found, which lets the code
        // fall through to the material lookup.
        DataRow oneRow = checkHelper.checkData("bs_storeloc", checkParams, 0);
        if (oneRow != null) {
            checkHelper.checkData("bs_storeloc", checkParams, 9);
            setScanCodeTypeValue(params, "storeloc_code", params.getString("scan_code"));
        } else {
            // A code that is neither a location nor a material raises common.undefined.with.org
            // with the code and organization.
            DataRow masContMd = checkHelper.checkData("mas_cont_md", checkParams, 0);
            if (masContMd == null) {
                String msg = messageHelper.getAsFormat("common.undefined.with.org",
                        new Object[]{messageHelper.get("mas.msg.0787"), params.getString("scan_code"), params.getString("org_code")});
                throw new BusinessException(msg);
            }
            // A material match sets cont_md_row and cont_md_code, then may replace the shown
            // detail row.
            checkHelper.checkData("mas_cont_md", masContMd, 0x408);
            setScanCodeTypeValue(params, "cont_md_code", masContMd.getString("cont_md_code"));
            params.setObject("cont_md_row", masContMd);
            params.setString("cont_md_code", masContMd.getString("cont_md_code"));
            // 获取显示的数据
            getShowInfo(params);
        }
    }


    /**
     * Stores the update row as log data, keyed by the order code of the row read before the
     * update.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String logType) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", logType);
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"cont_tra_code"}));
        masterDaoHelper.insertImsLog(logParams);
    }


    /**
     * Leaves the table alone if its first row already has the scanned material. Otherwise it
     * reloads every detail of the order, fails if there are none, and swaps in the first detail
     * with that material, stamping rownum with its position. Example: a match at the third
     * returned row gets rownum "2". If no detail matches, the table is left unchanged.
     */
    private void getShowInfo(DataRow params) {
        // 查询母单明细未出库数量
        DataTable moMtrlLdTable = params.getObject("mas_cont_tra_dt_table", DataTable.class);
        DataRow selMnDtRow = moMtrlLdTable.get(0);
        if (selMnDtRow.getString("cont_md_code").equals(params.getString("cont_md_code"))) {
            return;
        }
        DataRow result = masContTraService.getContTraDtQty(params);
        DataTable dataTable = result.getObject("mas_cont_tra_dt_table", DataTable.class);
        BusinessAssertion.isFalse(dataTable.isEmpty(), messageHelper.get("common.not.data.operator"));
        int rownum = 0;
        for (DataRowImpl row : dataTable.getRows()) {
            if (row.getString("cont_md_code").equals(params.getString("cont_md_code"))) {
                moMtrlLdTable.remove(0);
                row.setString("rownum", String.valueOf(rownum));
                moMtrlLdTable.add(row);
                break;
            }
            rownum++;
        }
    }

	/**
	 * Runs only after a save that finished a detail (uncmp_qty_is_zero "y") and when
	 * doc_mtrl_is_comp is absent or "n". The first reloaded detail replaces the shown one, and its
	 * cont_code is looked up in bs_mtrl to fill cont_code, cont_name and cont_desc.
	 */
	public void unCmpQtyIsZero(DataRow params) {
		if (params.existsAndNotEmpty("uncmp_qty_is_zero") && "y".equals(params.getString("uncmp_qty_is_zero"))) {
			if (params.notExists("doc_mtrl_is_comp") || "n".equals(params.getString("doc_mtrl_is_comp"))) {
				DataRow result = masContTraService.getContTraDtQty(params);
				DataTable dataTable = result.getObject("mas_cont_tra_dt_table", DataTable.class);
				BusinessAssertion.isFalse(dataTable.isEmpty(), messageHelper.get("common.not.data.operator"));
				// 查询母单明细未出库数量
				DataTable moMtrlLdTable = params.getObject("mas_cont_tra_dt_table", DataTable.class);
				DataRow firstRow = dataTable.get(0);
				moMtrlLdTable.remove(0);
				moMtrlLdTable.add((DataRowImpl) firstRow);
				// 获取materiel_code
				DataRow contDtRow = moMtrlLdTable.get(0);
				DataRow mtrParam = new DataRowImpl();
				mtrParam.setString("org_code", contDtRow.getString("org_code"));
				mtrParam.setString("mtrl_code", contDtRow.getString("cont_code"));
				DataRow mtrlRow = checkHelper.checkData("bs_mtrl", mtrParam, 9);
				params.setObject("cont_code", mtrlRow.getObject("mtrl_code"));
				params.setObject("cont_name", mtrlRow.getObject("mtrl_name"));
				params.setObject("cont_desc", mtrlRow.getObject("mtrl_desc"));
				// Example: cont_tra_qty 12 and uncmp_qty 5 give "12/5".
				params.setObject("tra_and_uncmp_qty", contDtRow.getString("cont_tra_qty") + "/" + contDtRow.getString("uncmp_qty"));
			}
		}
	}

}
