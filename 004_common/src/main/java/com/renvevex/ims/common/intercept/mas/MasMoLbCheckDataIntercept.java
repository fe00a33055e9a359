/*
 * Validates a lot row from mes_mo_lb, inner-joined with its mes_mo_lb_mas state and keyed by
 * org_code, mo_code and lb_code. check applies rules gated by check_type flags against the loaded
 * row and params: empty lb_grp, completed or changed lot, org, mo and wp mismatch, wp_rs, zero
 * quantity, and wp_flow_stat. Two flags re-read the mes_mo_lb_mas model through
 * checkHelper.checkData; one of them merges that data into the row. Flag 524288 runs outside the
 * null guard, using params only.
 */
package com.renvevex.ims.common.intercept.mas;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/** 批次检查拦截 */
public class MasMoLbCheckDataIntercept extends AbstractCheckDataIntercept {
	
	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	private MessageHelper messageHelper;
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	@Override
	public String getModelCode() {
		return "mes_mo_lb_mas";
	}
	public String[] getKeyColumns(final DataRow params) {
		// These key columns match the named binds in getSql.
		return new String[] { "org_code","mo_code","lb_code" };
	}
	@Override
	public String getSql(final DataRow params) {
		// Because of the inner join, a mes_mo_lb row with no mes_mo_lb_mas row yields no dataRow.
		return "select mb.*,mbm.heat_code ,mbm.heat_lotno ,mbm.wp_pass_qty ,mbm.lb_is_out ,mbm.scrap_type ,mbm.isrp_tpwp ,mbm.rp_code ,mbm.wp_flow_stat ,mbm.wp_flow_qty ,mbm.lb_stat  from mes_mo_lb mb\n"
				+ "join mes_mo_lb_mas mbm on mb.org_code =mbm.org_code and mb.mo_code =mbm.mo_code and mb.lb_code =mbm.lb_code \n"
				+ "where \n"
				+ " mb.org_code =:org_code\n"
				+ " and mb.mo_code =:mo_code\n"
				+ " and mb.lb_code = :lb_code\n";
	}
	public void check(DataRow params, DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		if (null != dataRow) {
			if(CoreUtils.bitIsSet(checkType, 512L)) {
				// This throws only when lb_grp is present but empty; a row without the column
				// passes.
				if(dataRow.existsAndIsEmpty("lb_grp")) {
					String msg = this.messageHelper.getAsFormat("mes.msg.0952", new Object[]{
							this.checkHelper.getColumnNameAndValue(dataRow, "lb_code"),this.messageHelper.getColumn("lb_grp")});
					throw new BusinessException(msg);
				}
			}
			if(CoreUtils.bitIsSet(checkType, 1024L)) {
				if("y".equals(dataRow.getString("is_wp_cmp"))) {
					String msg = this.messageHelper.getAsFormat("mes.msg.0953", new Object[]{this.checkHelper.getColumnNameAndValue(dataRow, "lb_code")});
					throw new BusinessException(msg);
				}
			}
			if(CoreUtils.bitIsSet(checkType, 2048L)) {
				if("y".equals(dataRow.getString("is_chg_lb"))) {
					String msg = this.messageHelper.getAsFormat("mes.msg.0954", new Object[]{this.checkHelper.getColumnNameAndValue(dataRow, "lb_code")});
					throw new BusinessException(msg);
				}
			}
			if(CoreUtils.bitIsSet(checkType, 4096L)) {
				if(params.existsAndNotEmpty("org_code")) {
					// The org check is skipped when params carry no org_code. The mo_code check
					// below follows the same pattern.
					if(!params.getString("org_code").equals(dataRow.getString("org_code"))) {
						throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "lb_code", "org_code"));
					}
				}
			}
			if(CoreUtils.bitIsSet(checkType, 8192L)) {
				if(params.existsAndNotEmpty("mo_code")) {
					if(!params.getString("mo_code").equals(dataRow.getString("mo_code"))) {
						throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "lb_code", "mo_code"));
					}
				}
			}
			if(CoreUtils.bitIsSet(checkType, 16384L)) {
				if(dataRow.existsAndNotEmpty("mo_tpwp_id")) {
					DataRow moTpwpParams = new DataRowImpl();
					moTpwpParams.setString("mo_tpwp_id",dataRow.getString("mo_tpwp_id"));
					String sql = "select bs_mo_tpwp.* from bs_mo_tpwp where mo_tpwp_id =:mo_tpwp_id ";
					DataTable moTpwpTable = this.masterDaoHelper.select(sql, moTpwpParams);
					if(moTpwpTable.isNotEmpty()) {
						if(params.existsAndNotEmpty("wp_code")) {
							// Only the first bs_mo_tpwp row is compared. On a mismatch, its
							// wp_code is written into dataRow before the message is built, so the
							// message shows the routing's wp_code.
							if(!params.getString("wp_code").equals(moTpwpTable.get(0).getString("wp_code"))) {
								dataRow.setString("wp_code", moTpwpTable.get(0).getString("wp_code"));
								throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "lb_code", "wp_code"));
							}
						}
					}
				}
			}
			if(CoreUtils.bitIsSet(checkType, 32768L)) {
				// Any wp_rs other than 1, including a missing value read as an int, is rejected.
				if(dataRow.getInt("wp_rs") != 1) {
					throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "lb_code", "wp_rs"));
				}
			}
			if(CoreUtils.bitIsSet(checkType, 65536L)) {
				// compareTo ignores scale, so 0.00 counts as zero here, unlike BigDecimal.equals.
				if(dataRow.getNumeric("lb_qty").compareTo(BigDecimal.ZERO) == 0) {
					throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2727", new Object[]{dataRow.getString("lb_code")}));
				}
			}
			// 判断工序的状态是否已经确认过了
			if(CoreUtils.bitIsSet(checkType, 131072L)) {
				// model_code selects the mes_mo_lb_mas model for checkData, and the keys are
				// copied from the loaded row rather than from params.
				DataRow moLbMasParams = new DataRowImpl();
				moLbMasParams.setString("org_code",dataRow.getString("org_code"));
				moLbMasParams.setString("mo_code",dataRow.getString("mo_code"));
				moLbMasParams.setString("lb_code",dataRow.getString("lb_code"));
				moLbMasParams.setString("model_code","mes_mo_lb_mas");
				// 只要没有空执就可以了, 这个方法会再次检查数据
				moLbMasParams.setLong("check_type",1L);
				DataRow moLbMasRow = this.checkHelper.checkData(moLbMasParams);
				// A missing mas row or a wp_flow_stat other than 1 both throw. When the row
				// exists, its actual status is copied into dataRow so the message reports it.
				if(moLbMasRow == null || 1 != moLbMasRow.getInt("wp_flow_stat") ) {
					if(moLbMasRow != null) {
						dataRow.setInt("wp_flow_stat",moLbMasRow.getInt("wp_flow_stat"));
					}
					throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "lb_code", "wp_flow_stat"));
				}
			}
			if(CoreUtils.bitIsSet(checkType, 262144L)) {
				DataRow moLbMasParams = new DataRowImpl();
				moLbMasParams.setString("org_code",dataRow.getString("org_code"));
				moLbMasParams.setString("mo_code",dataRow.getString("mo_code"));
				moLbMasParams.setString("lb_code",dataRow.getString("lb_code"));
				moLbMasParams.setString("model_code","mes_mo_lb_mas");
				// 只要没有空执就可以了, 这个方法会再次检查数据
				moLbMasParams.setLong("check_type",1L);
				DataRow moLbMasRow = this.checkHelper.checkData(moLbMasParams);
				// The mes_mo_lb_mas columns are merged into the loaded row for the caller.
				dataRow.addAll(moLbMasRow);
			}
		}
		// 检查批次是否在坏块列表中且坏块数量大于0
		if(CoreUtils.bitIsSet(checkType, 524288L)) {
			// This check does not depend on dataRow, so it also runs when no lot was loaded.
			DataRow lbParams = DataRowImpl.create();
			lbParams.setString("org_code", params.getString("org_code"));
			lbParams.setString("lb_code", params.getString("lb_code"));
			// Rows are ordered newest first by created_date, so the row selectOne returns is the
			// one matched against lbwp_lbs.
			String sql = "select * from mes_mo_lb where org_code =:org_code and lb_code =:lb_code order by created_date desc";
			DataRow lbData = this.masterDaoHelper.selectOne(sql, params);
			if(lbData == null) {
				// An unknown lot throws an undefined message naming lb_code and org_code.
				throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params, new String[] { "lb_code","org_code" }));
			}
			// Without lbwp_lbs, only the lot's existence is checked.
			if(params.existsAndNotNull("lbwp_lbs")) {
				DataTable lbwpBadLbs = params.getObject("lbwp_lbs",DataTable.class);
				// 在坏块表里没有
				long count = lbwpBadLbs.stream().filter(e -> e.getString("lb_code").equals(lbData.getString("lb_code"))).count();
				if(count == 0) {
					throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0736", new Object[]{params.getString("lb_code"),params.getString("heat_flow_code")}));
				}
				// 在坏块表里但是坏块数量为0
				long badQtyCount = lbwpBadLbs.stream().filter(e -> e.getString("lb_code").equals(lbData.getString("lb_code")) && NumberUtils.greater(e.getNumeric("lbwp_bad_qty"), BigDecimal.ZERO)).count();
				if(badQtyCount == 0) {
					throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0661", new Object[]{params.getString("lb_code")}));
				}
			}
		}
	}
}
