/*
 * Supports receiving goods back from an outsourced process order: it validates the order and its
 * label codes, suggests the next label to receive, records a receipt, and sends received labels to
 * inspection. All methods read and write one shared DataRow params, which carries state between
 * calls. checkWpOutCode or refreshWpOutCode store wp_out_info and is_rcv_end, and checkLbCode
 * stores lb_dt_info and select_lb_code. So both must run before saveLbInfo, which reads those two
 * keys. saveLbInfo updates the order and label quantities, inserts a receipt row and inserts a
 * stock queue row under @MasterTransactional.
 */
package com.renvevex.ims.common.service.mas.wpoutmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.MasCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 外协出库收货Service
 */
public class MasWpOutReceiveService extends BaseService {

	/**
	 * Supplies the inspection rows for an order and the send-check and send steps used by the
	 * three inspection methods.
	 */
	@Autowired
	private MasWpOutCodeService masWpOutCodeService;

	@Autowired
	private BsService bsService;

	@Autowired
	private MasCommonService masCommonService;

	@Autowired
	private MasWpOutCommonService masWpOutCommonService;

	@Autowired
	protected ColumnMapHelper columnMapHelper;

	/**
	 * 验证条码信息
	 * @param params
	 * params.wp_out_code
	 * params.lb_code
	 * return params.select_lb_code 当前扫码的lb
	 */
	public void checkLbCode(DataRow params) {
		// All three keys must be present before any lookup runs.
		this.checkHelper.checkParams(params, new String[]{"org_code","lb_code","wp_out_code"}, 3L);
		// 验证条码
		DataRow lbCheck = new DataRowImpl();
		lbCheck.setString("org_code", params.getString("org_code"));
		lbCheck.setString("lb_code", params.getString("lb_code"));
		lbCheck.setString("no_check_stat", "y");
		lbCheck.setString("lb_is_out","y");
		// The label must first pass the shared label check; its result is kept in params as
		// lb_info for the caller.
		DataRow lbInfo = this.masCommonService.masCommonLbCheck(lbCheck);
		params.setObject("lb_info", lbInfo);

		// 查询外协单条码信息
		String sql = "select dt.*,rcv.is_send \n" +
					"from mas_wp_out_dt dt left join mas_out_rcv rcv on dt.wp_out_dt_id = rcv.wp_out_dt_id\n" +
					" where dt.lb_code =:lb_code and dt.org_code =:org_code and dt.created_date = \n" +
					"(select max(created_date) from mas_wp_out_dt where \n" +
					"lb_code =:lb_code and org_code =:org_code) and dt.wp_out_code=:wp_out_code";
		// Matches this label's detail row on the given order only when its created_date equals the
		// label's newest created_date in the org, so a label whose latest detail belongs to
		// another order gives no row and raises mas.msg.0078.
		DataRow dtRow = this.masterDaoHelper.selectOne(sql, params);
		if(dtRow == null){
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0078", new Object[]{params.getString("lb_code")}));
		}
		// is_send comes from the left-joined receipt; only "n" or empty passes, so a label whose
		// receipt has already been sent to inspection is refused.
		if(!dtRow.getString("is_send").equals("n") && !"".equals(dtRow.getString("is_send"))){
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0037", new Object[]{params.getString("lb_code")}));
		}
		// out_lb_stat must be 2 or 3; 3 is then refused below because saveLbInfo writes 3 after
		// receiving, so a label cannot be received twice here.
		this.checkHelper.checkStat(dtRow, "lb_code", "out_lb_stat", new int[]{2, 3});
		if(3 == dtRow.getInt("out_lb_stat")){
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0090", new Object[]{params.getString("lb_code")}));
		}
		// ic_qty is shipped minus returned, e.g. out_dt_qty 100 and return_qty 5 give 95, the same
		// amount saveLbInfo records as received.
		params.setNumeric("ic_qty",NumberUtils.subtract(dtRow.getNumeric("out_dt_qty"),dtRow.getNumeric("return_qty")));
		// saveLbInfo reads this row back as lb_dt_info, so the caller must keep params between the
		// two calls.
		params.setObject("lb_dt_info", dtRow);
		//取出某条码
		String streamSql = "select dt.lb_code,b.mo_code,b.wp_code,c.wp_name,d.prod_code ,e.mtrl_name prod_name,e.mtrl_desc,\n" +
				"dt.out_dt_qty,dt.rcv_qty,dt.return_qty, dt.out_dt_qty - dt.rcv_qty - dt.return_qty as can_rcv_qty,dt.remark \n" +
				"from mas_wp_out_dt dt \n" +
				"left join mas_wp_out b on dt.wp_out_code = b.wp_out_code and dt.org_code = b.org_code \n" +
				"left join bs_wp c on b.wp_code = c.wp_code and b.org_code = c.org_code \n" +
				"left join bs_mo d on b.mo_code = d.mo_code and b.org_code = d.org_code \n" +
				"left join bs_mtrl e on d.prod_code = e.mtrl_code and d.org_code = e.org_code \n" +
				" where dt.wp_out_code=:wp_out_code and dt.org_code =:org_code \n" +
				"and dt.out_dt_qty >dt.rcv_qty+dt.return_qty and lb_code <>:lb_code";
		// Finds other labels on the same order that still have quantity left, excluding the one
		// just scanned; the query has no ordering, so the suggested label is whichever row the
		// database returns first.
		DataTable dataTable= this.masterDaoHelper.select(streamSql,params);
		if(!dataTable.isEmpty()){
			// 存在未收货的下一条条码,取第一个条码
			params.setString("select_lb_code",dataTable.get(0).getString("lb_code"));
		}else {
			// 不存在第二条
			params.setString("select_lb_code",null);
		}
	}

	/**
	 * 下拉选择条码传入
	 * @param params
	 * params.mas_wp_out_dt_table
	 * return params.select_lb_code 当前扫码的lb
	 */
	public void checkOutLbInfo(DataRow params) {
		// Only the first row of the selected table is used; an empty table raises
		// common.not.data.operator.
		this.checkHelper.checkParams(params, new String[]{"mas_wp_out_dt_table"}, 1L);
		DataTable selectLbTable = params.getObject("mas_wp_out_dt_table",DataTable.class);
		if(selectLbTable.isEmpty()){
			throw new BusinessException(this.messageHelper.get("common.not.data.operator"));
		}
		DataRow row = selectLbTable.getRows().get(0);
		params.setString("select_lb_code",row.getString("lb_code"));
	}

	/**
	 * 下拉选择行信息
	 * @param params
	 * params.wp_out_code
	 * params.select_lb_code
	 * return params.select_lb_code 当前扫码的lb
	 */
	public void getSelectLbInfo(DataRow params) {
		this.checkHelper.checkParams(params, new String[]{"org_code","wp_out_code","select_lb_code"}, 3L);
		//判断是否存在当前条码
		String streamSql = "select 1 \n" +
				"from mas_wp_out_dt dt \n" +
				" where dt.wp_out_code=:wp_out_code and dt.org_code =:org_code \n" +
				"and dt.out_dt_qty >dt.rcv_qty+dt.return_qty and dt.lb_code=:select_lb_code";
		// The chosen label is kept only if it still has quantity left (out_dt_qty greater than
		// rcv_qty plus return_qty).
		if(!this.masterDaoHelper.hasData(streamSql, params)){
			// 不存在
			String newLbSql = "select dt.lb_code \n" +
					"from mas_wp_out_dt dt \n" +
					" where dt.wp_out_code=:wp_out_code and dt.org_code =:org_code \n" +
					"and dt.out_dt_qty >dt.rcv_qty+dt.return_qty \n" +
					" order by dt.out_dt_qty - dt.rcv_qty - dt.return_qty desc ";
			// Otherwise the label with the largest remaining quantity replaces it, e.g. remaining
			// 30 is picked over 10; if nothing remains an error is raised.
			DataRow newLb = this.masterDaoHelper.selectOne(newLbSql, params);
			if(null == newLb){
				throw new BusinessException(this.messageHelper.get("common.not.data.operator"));
			}else {
				params.setString("select_lb_code",newLb.getString("lb_code"));
			}
		}
	}

	/**
	 * 验证外协出库单
	 * @param params
	 * params.wp_out_code
	 */
	public void checkWpOutCode(DataRow params) {
		this.checkHelper.checkParams(params, new String[]{"org_code","wp_out_code"}, 3L);
		// wpOutCheck also writes is_heat into params for the page.
		DataRow outRow = this.wpOutCheck(params);
		//返回本页面所需的公共参数
		DataTable table = new DataTable();
		// Wrapped in a one-row table because getEndType and saveLbInfo read wp_out_info as a
		// DataTable and take row 0.
		table.add(((DataRowImpl) outRow));
		params.setObject("wp_out_info", table);
		this.getEndType(params);
	}

	/**
	 * 外协单公用验证
	 * @param params
	 * @return 外协单信息
	 */
	private DataRow wpOutCheck(DataRow params) {
		DataRow outParams = new DataRowImpl();
		// Lists of accepted status values given to checkData: audit status 2, out status 1 or 2,
		// order status 1 or 2.
		outParams.setObject("_stat_values_in_mas_audit_stat",
				Collections.singletonList(2));
		outParams.setObject("_stat_values_in_out_status",
				Arrays.asList(2, 1));
		outParams.setObject("_stat_values_in_wp_out_stat",
				Arrays.asList(1, 2));

		outParams.setString("model_code", "mas_wp_out");
		outParams.setLong("check_type", 4641L);
		outParams.setString("wp_out_code", params.getString("wp_out_code"));
		outParams.setString("org_code", params.getString("org_code"));
		// sup_code is passed as it is found in params, so it may be absent; selectOutInfoByLbCode
		// sets it when the caller supplies a supplier.
		outParams.setString("sup_code",params.getString("sup_code"));
		DataRow outRow = this.checkHelper.checkData(outParams);

		//外协工单检查
		this.masWpOutCommonService.wpOutMoCheck(outRow);

		// 判断工序类型,是否热处理
		DataRow reWpParams = new DataRowImpl();
		reWpParams.setString("wp_code",outRow.getString("wp_code"));
		reWpParams.setString("model_code", "bs_mo_tpwp_mas");
		reWpParams.setLong("check_type", 1L);
		reWpParams.setString("mo_code",outRow.getString("mo_code"));
		reWpParams.setString("org_code",params.getString("org_code"));
		// The process row is looked up by the order's wp_code and mo_code.
		DataRow wpRow = this.checkHelper.checkData(reWpParams);
		// is_heat is reset to "n" first so a "y" left in params by an earlier call does not carry
		// over; only wp_kind 2 sets "y".
		params.setString("is_heat","n");
		if(wpRow.getInt("wp_kind") == 2){
			params.setString("is_heat","y");
		}
		return outRow;
	}

	/**
	 * 判断外协出库单是否收货结束
	 * params.wp_out_info
	 * return params.is_rcv_end 是否结束
	 */
	private void getEndType(DataRow params) {
		// Remaining quantity is ship_qty minus return_qty minus rcv_qty.
		DataRow outRow = params.getObject("wp_out_info",DataTable.class).get(0);
		BigDecimal shipQty = outRow.getNumeric("ship_qty");
		BigDecimal returnQty = outRow.getNumeric("return_qty");
		BigDecimal rcvQty = outRow.getNumeric("rcv_qty");
		BigDecimal canRcvQty = NumberUtils.subtract(NumberUtils.subtract(shipQty, returnQty),rcvQty);
		// Only an exact zero ends receiving, e.g. 100 − 10 − 90 = 0 sets is_rcv_end "y" and clears
		// select_lb_code so no label is suggested; any other value sets "n".
		if(NumberUtils.equal(canRcvQty,BigDecimal.ZERO)){
			//收货结束
			params.setObject("is_rcv_end","y");
			//清空条码
			params.setString("select_lb_code",null);
		}else {
			params.setObject("is_rcv_end","n");
		}
	}

	/**
	 * 刷新外协出库单参数
	 * @param params
	 * params.org_code
	 * params.wp_out_code
	 */
	public void refreshWpOutCode(DataRow params) {
		this.checkHelper.checkParams(params, new String[]{"org_code","wp_out_code"}, 3L);
		DataRow outParams = new DataRowImpl();
		outParams.setString("model_code", "mas_wp_out");
		// Unlike wpOutCheck, this reloads the order with a different check_type and skips the work
		// order and heat checks, so it only refreshes quantities and the end flag, for example
		// after a save.
		outParams.setLong("check_type", 513L);
		outParams.setString("wp_out_code", params.getString("wp_out_code"));
		outParams.setString("org_code", params.getString("org_code"));
		DataRow outRow = this.checkHelper.checkData(outParams);
		DataTable table = new DataTable();
		table.add(((DataRowImpl) outRow));
		params.setObject("wp_out_info", table);
		this.getEndType(params);
	}

	/**
	 * 盘库送检验证
	 * @param params
	 * sup_code
	 * wp_out_code
	 */
	public void checkSendWpOut(DataRow params) {
		this.checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code"}, 3L);
		// Validation only: an order with no rows ready for inspection raises mas.msg.0026, and
		// nothing is sent.
		DataTable sendData = this.masWpOutCodeService.getInspectMtrlDtDataTable(params);
		if(sendData.isEmpty()){
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0026",
					new Object[]{params.getString("wp_out_code")}));
		}
	}

	/**
	 * 盘库送检审核
	 * @param params
	 * sup_code
	 * wp_out_code
	 */
	public void sendWpOut(DataRow params) {
		this.checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code"}, 3L);
		// 提交的数据审核
		DataTable sendData = this.masWpOutCodeService.getInspectMtrlDtDataTable(params);
		if(sendData.isEmpty()){
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0026",
					new Object[]{params.getString("wp_out_code")}));
		}
		// The inspection rows are passed as lb_list to the send check and then to the send itself.
		params.setObject("lb_list",sendData);
		this.masWpOutCodeService.wpOutSendCheck(params);
		this.masWpOutCodeService.wpOutSend(params);
	}

	/**
	 * 盘库送检审核 --》 扫码命令送检
	 * @param params
	 * sup_code
	 * wp_out_code
	 * save_data
	 */
	public void sendWpOutCheck(DataRow params) {
		this.checkHelper.checkParams(params, new String[]{"org_code", "wp_out_code"}, 3L);
		// 提交的数据审核
		DataTable sendData = this.masWpOutCodeService.getInspectMtrlDtDataTable(params);
		if(sendData.isEmpty()){
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0026",
					new Object[]{params.getString("wp_out_code")}));
		}
		params.setObject("lb_list",sendData);
		this.masWpOutCodeService.wpOutSendCheck(params);
		// save_data "y" performs the send; any other value runs only the check.
		if(params.getString("save_data").equals("y")){
			this.masWpOutCodeService.wpOutSend(params);
		}

	}

	/**
	 * 存储收货信息
	 * @param params
	 * mas_wp_out rcv_qty 更新
	 * mas_wp_out_dt out_lb_stat 更新 rcv_qty 更新
	 * mas_out_rcv 插入收货信息
	 * bs_queue 插入外协入库信息
	 */
	@MasterTransactional
	public void saveLbInfo(DataRow params) {
		// Key fields must be non-empty, and lb_dt_info and wp_out_info must already be in params
		// from checkLbCode and checkWpOutCode.
		this.checkHelper.checkParams(params, new String[]{"org_code","wp_out_code","lb_code"}, 3L);
		this.checkHelper.checkParams(params,new String[]{"lb_dt_info","wp_out_info"},1L);
		DataRow lbInfo = params.getObject("lb_dt_info",DataRow.class);
		DataRow outInfo = params.getObject("wp_out_info",DataTable.class).get(0);
		// The full label quantity less returns is received at once, e.g. 100 shipped and 5
		// returned give receiveQty 95; the label's existing rcv_qty is not subtracted.
		BigDecimal receiveQty = NumberUtils.subtract(lbInfo.getNumeric("out_dt_qty"),lbInfo.getNumeric("return_qty"));
		DataRow outParams = DataRowImpl.create();
		// The order's new rcv_qty is its value as read plus receiveQty; the old_ entries carry the
		// values read earlier, together with the key fields, to updateTable.
		outParams.setObject("rcv_qty", NumberUtils.add(outInfo.getNumeric("rcv_qty"), receiveQty));
		outParams.setObject("old_rcv_qty",outInfo.getObject("rcv_qty"));
		outParams.setObject("old_org_code",outInfo.getObject("org_code"));
		outParams.setObject("old_wp_out_code",outInfo.getObject("wp_out_code"));
		this.masterDaoHelper.updateTable("mas_wp_out", outParams);

		DataRow outLbParams = DataRowImpl.create();
		outLbParams.setObject("rcv_qty",NumberUtils.add(lbInfo.getNumeric("rcv_qty"),receiveQty));
		// Marks the label as received; checkLbCode refuses status 3, which blocks a second receipt
		// of the same label.
		outLbParams.setObject("out_lb_stat",3);
		outLbParams.setObject("old_out_lb_stat",lbInfo.getObject("out_lb_stat"));
		outLbParams.setObject("old_rcv_qty",lbInfo.getObject("rcv_qty"));
		outLbParams.setObject("old_org_code",lbInfo.getObject("org_code"));
		outLbParams.setObject("old_wp_out_code",lbInfo.getObject("wp_out_code"));
		outLbParams.setObject("old_lb_code",lbInfo.getObject("lb_code"));
		outLbParams.setObject("old_wp_out_dt_id",lbInfo.getObject("wp_out_dt_id"));
		this.masterDaoHelper.updateTable("mas_wp_out_dt", outLbParams);

		// 插入收货信息
		// 生成随机id
		String uuid = this.uuidHelper.next();
		DataRow rcvParams = DataRowImpl.create();
		rcvParams.setObject("out_rcv_id", uuid);
		rcvParams.setObject("wp_out_code", outInfo.getObject("wp_out_code"));
		rcvParams.setObject("org_code", outInfo.getObject("org_code"));
		rcvParams.setObject("lb_code", lbInfo.getObject("lb_code"));
		// A new receipt starts with quality status 1, not confirmed, not sent, and with every
		// inspection quantity at zero.
		rcvParams.setObject("qlty_stat", 1);
		rcvParams.setObject("is_rcv_cfm", "n");
		// Heat code and lot number are copied only when the caller supplied heat_code.
		if(params.exists("heat_code")){
			rcvParams.setObject("heat_code", params.getObject("heat_code"));
			rcvParams.setObject("heat_lotno", params.getObject("heat_lotno"));
		}

		// ic_qty matches the quantity added to the order and the label above.
		rcvParams.setObject("ic_qty",receiveQty);
		rcvParams.setObject("is_send", "n");
		rcvParams.setObject("iw_qty", 0);
		rcvParams.setObject("pw_qty", 0);
		rcvParams.setObject("qc_qty", 0);
		rcvParams.setObject("pass_qty", 0);
		rcvParams.setObject("bad_qty", 0);
		rcvParams.setObject("wp_out_dt_id",lbInfo.getObject("wp_out_dt_id"));

		this.masterDaoHelper.insertTable("mas_out_rcv", rcvParams);

		// 插入外协入库消息队列
		DataRow bsQueueParam = DataRowImpl.create();
		bsQueueParam.setObject("org_code", params.getObject("org_code"));

		// 生成trx_code
		DataRow codeParams = DataRowImpl.create();
		codeParams.setObject("org_code",  params.getObject("org_code"));
		codeParams.setObject("dn_rule_code", "BS_TRX_CODE");
		// A new transaction code is generated from the BS_TRX_CODE rule for each receipt.
		String trxCode = this.bsService.createCode(codeParams);
		// queue_inc is taken from a database sequence, so each queue row gets its own value.
		bsQueueParam.setLong("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
		bsQueueParam.setObject("trx_code", trxCode);// 交易编码
		bsQueueParam.setObject("trx_seq", 1);// 交易项
		bsQueueParam.setObject("trx_date", this.masterDaoHelper.getServerDateTime());// 交易时间
		bsQueueParam.setObject("trx_by", this.requestHelper.getUser().getUserCode());// 交易人
		bsQueueParam.setObject("trx_type", "MAS0007");// 交易类别
		bsQueueParam.setObject("o_inf_type", 1);// 出入库方式
		bsQueueParam.setObject("quantity", receiveQty);// 交易数量
		bsQueueParam.setObject("opt_src_type", 507);// 来源功能类型
		bsQueueParam.setObject("ref_trx_code", outInfo.getObject("wp_out_code"));// 相关单号参照
		bsQueueParam.setObject("mo_code", outInfo.getObject("mo_code"));// 工单
		bsQueueParam.setObject("mtrl_code", outInfo.getObject("prod_code"));// 物料
		// The label code is stored as the LPN of the stock transaction.
		bsQueueParam.setObject("lpn", lbInfo.getObject("lb_code"));// LPN //必输
		bsQueueParam.setObject("post_num", 0);
		bsQueueParam.setObject("trx_post", "n");
		bsQueueParam.setObject("is_del", "n");
		bsQueueParam.setObject("third_rwn", uuid);


		// All four writes run in the transaction marked on this method, so they are applied
		// together or not at all.
		this.masterDaoHelper.insertTable("bs_queue", bsQueueParam);
	}

	/**
	 *查找外协单所有条码
	 * @param params
	 * params.org_code
	 * params.wp_out_code
	 * @return params.mas_wp_out_dt_table 条码信息
	 */
	public DataRow selectOutLbByOutCode(DataRow params) {
		this.checkHelper.checkParams(params, new String[]{"org_code","wp_out_code"}, 3L);
		//取出所有符合条件的条码
		String streamSql = "select dt.wp_out_dt_id,dt.lb_code,b.mo_code,b.wp_code,c.wp_name,d.prod_code ,e.mtrl_name prod_name,e.mtrl_desc prod_desc,\n" +
				"dt.out_dt_qty,dt.rcv_qty,dt.return_qty, dt.out_dt_qty - dt.rcv_qty - dt.return_qty as can_rcv_qty,dt.remark \n" +
				"from mas_wp_out_dt dt \n" +
				"left join mas_wp_out b on dt.wp_out_code = b.wp_out_code and dt.org_code = b.org_code \n" +
				"left join bs_wp c on b.wp_code = c.wp_code and b.org_code = c.org_code \n" +
				"left join bs_mo d on b.mo_code = d.mo_code and b.org_code = d.org_code \n" +
				"left join bs_mtrl e on d.prod_code = e.mtrl_code and d.org_code = e.org_code \n" +
				" where dt.wp_out_code=:wp_out_code and dt.org_code =:org_code \n" +
				"and dt.out_dt_qty >dt.rcv_qty+dt.return_qty order by dt.out_dt_qty - dt.rcv_qty - dt.return_qty desc \n";
		// At most 50 labels with quantity left are returned, largest remaining quantity first.
		DataTable dataTable= this.masterDaoHelper.selectTop(streamSql,params,50);
		DataRow result = DataRowImpl.create();
		result.setObject("mas_wp_out_dt_table",dataTable);
		return result;
	}

	/**
	 * 查询条码出库信息
	 * @param params
	 * params.lb_code
	 * @return 条码出库信息
	 */
	public DataRow selectOutInfoByLbCode(DataRow params) {
		this.checkHelper.checkParams(params, new String[]{"org_code","scan_lb_code_find_out_info"}, 3L);
		// 验证条码
		DataRow lbCheck = new DataRowImpl();
		lbCheck.setString("org_code", params.getString("org_code"));
		lbCheck.setString("lb_code", params.getString("lb_code"));
		lbCheck.setString("no_check_stat", "y");
		lbCheck.setString("lb_is_out","y");
		this.masCommonService.masCommonLbCheck(lbCheck);

		// Rows are ordered by created_date descending, so the label's most recent detail rows come
		// first.
		String sql = "select a.global_id,a.wp_out_dt_id,a.org_code,a.wp_out_code,a.lb_code,a.out_dt_qty,\n" +
				" a.out_lb_stat,a.rcv_qty,a.return_qty,a.out_cmp_date,a.remark,a.created_by,\n" +
				" a.created_date,a.updated_by,a.updated_date,b.sup_code,c.sup_name from mas_wp_out_dt a\n" +
				"left join mas_wp_out b on a.wp_out_code =b.wp_out_code and a.org_code = b.org_code \n" +
				"left join bs_sup c on c.sup_code =b.sup_code\n" +
				"where a.lb_code =:lb_code and a.org_code =:org_code order by a.created_date desc";
		DataRow dtRow = this.masterDaoHelper.selectOne(sql, params);
		// No detail row for the label raises mas.msg.0240.
		if(dtRow == null){
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0240", new Object[]{params.getString("lb_code")}));
		}
		// Only status 2 passes; any other status is converted to its display name by
		// columnMapHelper and reported in mas.msg.2044.
		if(2 != dtRow.getInt("out_lb_stat")){
			String value = this.columnMapHelper.getColumnValueName("out_lb_stat", dtRow.getInt("out_lb_stat"));
			String msg = this.messageHelper.getAsFormat("mas.msg.2044", new Object[]{dtRow.getString("lb_code"), value});
			throw new BusinessException(msg);
		}
		// 传入供应商进行验证
		if(params.existsAndNotEmpty("sup_code")){
			dtRow.setString("sup_code",params.getString("sup_code"));
		}
		//外协信息验证
		this.wpOutCheck(dtRow);
		return dtRow;
	}

}
