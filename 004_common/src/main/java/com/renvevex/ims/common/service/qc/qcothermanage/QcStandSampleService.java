/*
 * Records sample quantities against a batch's LPN rows in the qc_cl_lpn table. checkBeforeSave
 * runs getSamQtySum, checkLpn, checkStepReload and checkInputQty in that order, and each writes
 * keys into the shared params row that the later steps read. checkLpn stores the matched rows
 * under qccllpndatatable, checkStepReload takes its first row and derives qc_cl_lpn_lpn_qty, and
 * checkInputQty validates sam_qty against that value. insertDb then reads sam_qty and
 * qccllpndatatable from the same params to rewrite the row's sample fields and its remaining LPN
 * quantity.
 */
package com.renvevex.ims.common.service.qc.qcothermanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 户标样记录
 * 
 */
public class QcStandSampleService extends BaseService {

	/**
	 * Turns the scanned code passed as tspl_lpn into the LPN value that checkLpn searches for.
	 */
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;

	/**
	 * 加载标样数据
	 * 
	 * @param params
	 *            org_code cl_code
	 * @return qccllpntable 标样表
	 */
	public DataRow selectStandLpnDetail(DataRow params) {
		// Returns only the rows of the batch that already carry a sample quantity, because the
		// query keeps rows with sam_qty > 0.
		DataRow result = DataRowImpl.create();
		// 标样表
		String sql = "select cl_code,lpn,sam_qty,sam_user,sam_date "
				+ "from qc_cl_lpn where cl_code = :cl_code and org_code = :org_code and sam_qty > 0";
		DataTable dataTable = this.masterDaoHelper.select(sql, params);

		result.setObject("qccllpntable", dataTable);
		return result;
	}

	/**
	 * 计算总数
	 * 
	 * @param params
	 *            org_code cl_code
	 * @return sam_qty_sum 标样数合计
	 */
	public void getSamQtySum(DataRow params) {
		// The case expression returns 0 instead of null when the batch has no rows, so sam_qty_sum
		// is always a number.
		String sql = "select case when sum(sam_qty) is null then 0 else sum(sam_qty) end sam_qty_sum  "
				+ "from qc_cl_lpn where org_code = :org_code and cl_code = :cl_code";
		DataRow dataRow = this.masterDaoHelper.selectOne(sql, params);
		params.setObject("sam_qty_sum", dataRow.getObject("sam_qty_sum"));
	}

	/**
	 * 校验LPN是否存在
	 * 
	 * @param params
	 *            org_code tspl_lpn cl_code
	 * @return lpn 标签
	 */
	public void checkLpn(DataRow params) {
		// 业务组织
		String orgCode = this.checkHelper.checkParamsAndGetValue(params,
				"org_code", 3L, String.class);

		// 内部批号
		String tsplLpn = this.checkHelper.checkParamsAndGetValue(params,
				"tspl_lpn", 3L, String.class);
		// 批号
		String clCode = this.checkHelper.checkParamsAndGetValue(params,
				"cl_code", 3L, String.class);

		// 通过策略接口获取lpn
		DataRow strategyDataRow = DataRowImpl.create();
		strategyDataRow.setString("org_code", orgCode);
		strategyDataRow.setString("lpn_qrcode", tsplLpn);
		// The code in tspl_lpn is resolved through the strategy service first, and the resolved
		// value is what the queries below match as lpn.
		String lpn = this.bsIdQrcodeService.getLpn(strategyDataRow);
		params.setString("lpn", lpn);

		// 根据lpn查询标样批号表
		String sql = "select org_code,cl_code,seq,sam_qty,lpn,sam_user,sam_date,\n" +
				"  init_lqty,scrap_qty,sng_qty,lpn_qty,tspl_qty\n" +
				"from qc_cl_lpn\n" +
				"where lpn =:lpn and cl_code =:cl_code and org_code = :org_code";
		DataTable dataTable = this.masterDaoHelper.select(sql, params);

		// 如果按lpn查询为空则通过外部批号查询
		if (dataTable.isEmpty()) {
			// Fallback lookup: when no row's lpn matches, the same value is tried against ext_lpn.
			sql = "select org_code,cl_code,seq,sam_qty,lpn,sam_user,sam_date,\n" +
					"  init_lqty,scrap_qty,sng_qty,lpn_qty,tspl_qty\n" +
					"from qc_cl_lpn\n" +
					"where ext_lpn =:lpn and cl_code =:cl_code and org_code = :org_code";
			dataTable = this.masterDaoHelper.select(sql, params);
		}

		// 查询结果为空不让操作
		BusinessAssertion.isFalse(dataTable.isEmpty(),
				this.messageHelper.getAsFormat("qc.msg.0099", new Object[] { lpn, clCode }));

		// is_list is "y" when the value matches more than one row of the batch, otherwise "n";
		// only the first row is used by checkStepReload and insertDb.
		if (dataTable.size() > 1) {
			params.setObject("is_list", "y");
		} else {
			params.setObject("is_list", "n");
		}
		
		// 存标样批号表
		params.setObject("qccllpndatatable", dataTable);
	}

	/**
	 * 步骤重做校验
	 * 
	 * @param params
	 *            qccllpndatatable
	 * @return reload 是否需要重做
	 * @return lpn_qty_sam_qty 计算抽样数和原lpn数
	 */
	public void checkStepReload(DataRow params) {
		// Relies on checkLpn having stored at least one row under qccllpndatatable, which its
		// non-empty assertion ensures.
		DataTable dataTable = params.getObject("qccllpndatatable", DataTable.class);

		// 判断已登记标样数
		DataRow dataRow = dataTable.get(0);
		BigDecimal samQty = dataRow.getNumeric("sam_qty");
		// 标样表标样数
		params.setObject("qc_cl_lpn_sam_qty", samQty);
		// 标样表原LPN数
		params.setObject("qc_cl_lpn_lpn_qty", dataRow.getObject("lpn_qty"));
		// 标样表IQC批号数
		params.setObject("qc_cl_lpn_tspl_qty", dataRow.getObject("tspl_qty"));
		
		// lpn
		params.setObject("lpn", dataRow.getObject("lpn"));
		// Overwrites tspl_lpn with the resolved LPN, so a later checkLpn on the same params
		// resolves from that value.
		params.setObject("tspl_lpn", dataRow.getString("lpn"));
		
		// 存查询结果数据
		params.setObject("qccllpndatatable", dataTable);
		// 判断标样数是否为0,是重做
		if (NumberUtils.greater(samQty, BigDecimal.ZERO)) {
			// A row whose sam_qty is zero or less has no sample recorded yet, so reload is "y";
			// any positive value gives "n".
			params.setString("reload", "n");
		} else {
			params.setString("reload", "y");
		}
		
		// 保存原lpn数和抽样数总和
		params.setObject("lpn_qty_sam_qty", NumberUtils.add(dataRow.getNumeric("lpn_qty"), dataRow.getNumeric("sam_qty")));
	}

	/**
	 * 校验输入数量是否合理
	 * 
	 * @param params
	 *            sam_qty
	 */
	public void checkInputQty(DataRow params) {
		BigDecimal samQty = this.checkHelper.checkParamsAndGetValue(params, "sam_qty", 3L,
				BigDecimal.class);
		// Rejects zero and negative input before the scale and range checks.
		if (NumberUtils.lessEqual(samQty, BigDecimal.ZERO)) {
			throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.greater.zero",
					new Object[] { this.messageHelper.get("column.sam_qty") + this.messageHelper.get("common.colon")
							+ NumberUtils.toStr(samQty) }));
		}
		// 判断精度
		if (samQty.scale() > ColumnDescDef.QTY.getPrecision()) {
			throw new SystemException(this.messageHelper.getAsFormat("common.column.value.decimal.overflow",
					new Object[] { this.messageHelper.getColumn("sam_qty") + this.messageHelper.get("common.colon")
							+ NumberUtils.toStr(samQty), ColumnDescDef.QTY.getPrecision() }));
		}
		// 判断输入数不超过原lpn数
		BigDecimal qcClLpnLpnQty = params.getNumeric("qc_cl_lpn_lpn_qty");
		// Accepts values in the range (0, lpn_qty], so with lpn_qty 50 an input of 50 passes and
		// 51 is rejected.
		boolean flag = NumberUtils.greater(samQty, BigDecimal.ZERO) && NumberUtils.lessEqual(samQty, qcClLpnLpnQty);
		if (!flag) {
			String mess = this.messageHelper.get("column.sam_qty") + this.messageHelper.get("common.colon")
					+ NumberUtils.toStr(samQty);
			throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.range.error.2",
					new Object[] { mess, BigDecimal.ZERO, qcClLpnLpnQty }));
		}

		DataRow qcCl = this.checkHelper.checkData("qc_cl", params, 1L);
		// When the batch's tspl_ctrl is 1, the input is refused unless tspl_stat is 2.
		if ((1 == qcCl.getInt("tspl_ctrl")) && (qcCl.getInt("tspl_stat") != 2)) {
			throw new BusinessException(this.messageHelper.getAsFormat("qc.msg.0418", new Object[] { params.getString("cl_code") }));
		}
		
		// 取lpn数合计
		String sql = "select case when sum(lpn_qty) is null then 0 else sum(lpn_qty) end lpn_qty_sum from qc_cl_lpn where org_code =:org_code and cl_code =:cl_code";
		DataRow dataRow = this.masterDaoHelper.selectOne(sql, params);
		
		// lpn数总和
		BigDecimal lpnQtySum = dataRow.getNumeric("lpn_qty_sum");
		// 取最大抽样数
		sql = "select case when max(spl_sqty) is null then 0 else max(spl_sqty) end spl_sqty_max from qc_cl_prj where org_code =:org_code and cl_code =:cl_code";
		DataRow clPrjRow = this.masterDaoHelper.selectOne(sql, params);

		BigDecimal splSqtyMax = clPrjRow.getNumeric("spl_sqty_max");
		// 差值
		BigDecimal subtract = NumberUtils.subtract(lpnQtySum, splSqtyMax);
		
		// 输入数大于差值
		if (!NumberUtils.lessEqual(samQty, subtract)) {
			throw new BusinessException(this.messageHelper.getAsFormat("qc.msg.0417", new Object[] {
					NumberUtils.toStr(samQty), NumberUtils.toStr(subtract) }));
		}
	}

	/**
	 * 保存前台校验
	 * 
	 * @param params
	 */
	public void checkBeforeSave(DataRow params) {
		// The order matters because each step reads keys that the step before it writes into
		// params.
		this.getSamQtySum(params);
		this.checkLpn(params);
		this.checkStepReload(params);
		this.checkInputQty(params);
	}

	/**
	 * 更新数据库
	 * 
	 * @param params
	 */
	@MasterTransactional
	public void insertDb(DataRow params) {
		// 输入数量
		BigDecimal samQty = params.getNumeric("sam_qty");
		
		// 加载标样表数据
		DataTable qcClLpnDataTable = params.getObject("qccllpndatatable", DataTable.class);
		// Updates only the first matched row, the same one checkStepReload used.
		DataRow qcClLpnDataRow = qcClLpnDataTable.get(0);
		// 历史数据
		DataRow dataRow = DataRowImpl.create();
		// 业务组织
		dataRow.setObject("old_org_code", qcClLpnDataRow.getObject("org_code"));
		// 批号
		dataRow.setObject("old_cl_code", qcClLpnDataRow.getObject("cl_code"));
		// seq
		dataRow.setObject("old_seq", qcClLpnDataRow.getObject("seq"));
		// 原标样数量
		dataRow.setObject("old_sam_qty", qcClLpnDataRow.getObject("sam_qty"));
		// 原标样员工
		dataRow.setObject("old_sam_user", qcClLpnDataRow.getObject("sam_user"));
		// 原标样日期
		dataRow.setObject("old_sam_date", qcClLpnDataRow.getObject("sam_date"));
		// 原lpn数
		dataRow.setObject("old_lpn_qty", qcClLpnDataRow.getObject("lpn_qty"));
		// 本次标样数量
		dataRow.setObject("sam_qty", samQty);
		
		// 初始数量减去抽样数
		BigDecimal initLqty = NumberUtils.subtract(qcClLpnDataRow.getNumeric("init_lqty"), samQty);
		// 减报废数
		BigDecimal scrapQty = NumberUtils.subtract(initLqty, qcClLpnDataRow.getNumeric("scrap_qty"));
		// 减sng_qty
		BigDecimal sngQty = NumberUtils.subtract(scrapQty, qcClLpnDataRow.getNumeric("sng_qty"));
		// 新LPN数
		dataRow.setObject("lpn_qty", sngQty);
		// 标样人员
		dataRow.setObject("sam_user", this.requestHelper.getUser().getUserCode());
		// 标样日期
		dataRow.setObject("sam_date", this.masterDaoHelper.getServerDateTime());

		// 更新qc_cl_lpn
		this.masterDaoHelper.updateTable("qc_cl_lpn", dataRow);
		// 保存更新后的lpn数
		params.setObject("qc_cl_lpn_lpn_qty", sngQty);
	}

	/**
	 * 加载标样数据
	 * 
	 * @param params
	 * @return qccllpndatatable 标样表
	 */
	public DataRow selectStandQcClLpnTable(Params params) {
		// Runs the same lpn-then-ext_lpn lookup as checkLpn, but it uses the lpn parameter as
		// given, without resolving it through the qrcode service.
		DataRow result = DataRowImpl.create();
		// 标样表
		String sql = "select org_code,cl_code,seq,sam_qty,lpn,sam_user,sam_date,\n" +
				"  init_lqty,scrap_qty,sng_qty,lpn_qty,tspl_qty\n" +
				"from qc_cl_lpn\n" +
				"where lpn =:lpn and cl_code =:cl_code and org_code = :org_code";
		DataTable dataTable = this.masterDaoHelper.select(sql, params);

		if (dataTable.isEmpty()) {
			sql = "select org_code,cl_code,seq,sam_qty,lpn,sam_user,sam_date,\n" +
					"init_lqty,scrap_qty,sng_qty,lpn_qty,tspl_qty\n" +
					"from qc_cl_lpn\n" +
					"where ext_lpn =:lpn and cl_code =:cl_code and org_code = :org_code";
			dataTable = this.masterDaoHelper.select(sql, params);
		}

		// Fails with qc.msg.0099 when neither lookup finds a row.
		BusinessAssertion.isFalse(dataTable.isEmpty(),
				this.messageHelper.getAsFormat("qc.msg.0099",
						new Object[] { params.getString("lpn"), params.getString("cl_code") }));

		// 存标样表
		result.setObject("qccllpndatatable", dataTable);
		return result;
	}

	/**
	 * 校验前台传过来必填字段是否存在
	 * 
	 * @param params
	 */
	public void checkParams(DataRow params) {
		// 业务组织
		this.checkHelper.checkDataRowAndGetValue(params, "org_code", 3L, String.class);
		// 群检批号
		this.checkHelper.checkDataRowAndGetValue(params, "cl_code", 3L, String.class);
	}

}
