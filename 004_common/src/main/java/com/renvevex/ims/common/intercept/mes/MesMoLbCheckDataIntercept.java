/*
 * Checks one mes_mo_lb row, found by org_code, mo_code and lb_code, against rules picked by the
 * check_type bitmask in params. A missing row passes quietly. A rule that fails throws a
 * BusinessException, and the message is mostly built by checkHelper from lb_code and the column at
 * fault. Some bits call other lookups: bs_mo_tpwp through masterDaoHelper, and the mes_mo_lb_mas
 * model through checkHelper.checkData. Bit 262144 and the wp_code and wp_flow_stat failure paths
 * also write values into dataRow.
 */
package com.renvevex.ims.common.intercept.mes;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 检验信息是否符合要求拦截器
 */
public class MesMoLbCheckDataIntercept extends AbstractCheckDataIntercept {
	
	@Autowired
	private CheckHelper checkHelper;
	
	@Autowired
	private MessageHelper messageHelper;
	
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	
	public String getModelCode() {
		return "mes_mo_lb";
	}

	public String[] getKeyColumns(final DataRow params) {
		String[] keyColumnArr=new String[] {
			"org_code",
			"mo_code",
			"lb_code"
		};
		return keyColumnArr;
	}

	public String getSql(final DataRow params) {
		return "select * from mes_mo_lb x where \n"
				+ " x.org_code =:org_code\n"
				+ " and x.mo_code =:mo_code\n"
				+ " and x.lb_code = :lb_code";
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		BigInteger checkType=CoreUtils.getBigInteger(params,"check_type");
		// With no row, no rule is checked at all, even if check_type asks for some.
		if(null==dataRow) {
			return;
		}
		
		// 批次收货
		if(CoreUtils.bitIsSet(checkType,512L)&&dataRow.existsAndIsEmpty("lb_grp")) {
			// Fails only when lb_grp is present but empty. A row that has no lb_grp column at all
			// passes.
			String msg=messageHelper.getAsFormat("mes.msg.0952"
					,new Object[] {checkHelper.getColumnNameAndValue(dataRow,"lb_code")
					,messageHelper.getColumn("lb_grp")});
			throw new BusinessException(msg);
		}
		
		// 半成品点收
		if(CoreUtils.bitIsSet(checkType,1024L)&&
				"y".equals(dataRow.getString("is_wp_cmp"))) {
			String msg=messageHelper.getAsFormat("mes.msg.0953",new Object[] {checkHelper.getColumnNameAndValue(dataRow,"lb_code")});
			throw new BusinessException(msg);
		}
		
		// 非改号
		if(CoreUtils.bitIsSet(checkType,2048L)&&
				"y".equals(dataRow.getString("is_chg_lb"))) {
			String msg=messageHelper.getAsFormat("mes.msg.0954",new Object[] {checkHelper.getColumnNameAndValue(dataRow,"lb_code")});
			throw new BusinessException(msg);
		}
		
		// 组织一致性检验
		if(CoreUtils.bitIsSet(checkType,4096L)) {
			// The org_code rule applies only when the caller supplies an org_code. An absent or
			// empty org_code in params skips it.
			if(params.existsAndNotEmpty("org_code")&&
					!params.getString("org_code").equals(dataRow.getString("org_code"))) {
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow,"lb_code", "org_code"));
			}
		}
		// 制令单一致性检验
		if(CoreUtils.bitIsSet(checkType,8192L)) {
			if(params.existsAndNotEmpty("mo_code")&&
					!params.getString("mo_code").equals(dataRow.getString("mo_code"))) {
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow,"lb_code", "mo_code"));
			}
		}
		// 制令制程料件与工序一致性检验
		if(CoreUtils.bitIsSet(checkType, 16384L)) {
			// 没有MO_TPWP_ID时直接跳过
			if(dataRow.existsAndNotEmpty("mo_tpwp_id")) {
				// The lookup takes a fresh parameter row holding only mo_tpwp_id, so nothing else
				// from the caller's params is bound.
				DataRow moTpwpParams=new DataRowImpl();
				moTpwpParams.setString("mo_tpwp_id", dataRow.getString("mo_tpwp_id"));
				String sql="select bs_mo_tpwp.* from bs_mo_tpwp where mo_tpwp_id =:mo_tpwp_id ";
				DataTable moTpwpTable=masterDaoHelper.select(sql, moTpwpParams);
				if(moTpwpTable.isNotEmpty()) {
					if(params.existsAndNotEmpty("wp_code")&&
							!params.getString("wp_code").equals(moTpwpTable.get(0).getString("wp_code"))) {
						// wp_code is copied into dataRow before the message is built, so the
						// message shows the row's actual process rather than the one the caller
						// asked for.
						dataRow.setString("wp_code",moTpwpTable.get(0).getString("wp_code"));
						throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow,"lb_code", "wp_code"));
					}
				}
			}
		}
		
		// 状态一致性检验
		if(CoreUtils.bitIsSet(checkType,32768L)&&
				1!=dataRow.getInt("wp_rs")) {
			// Any wp_rs other than 1 fails, including 0 and 2.
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "lb_code","wp_rs"));
		}
		
		// 非空箱判断
		if(CoreUtils.bitIsSet(checkType,65536L)) {
			// Only a quantity equal to zero fails. compareTo is used so that a value such as 0.00
			// also counts as zero.
			if(dataRow.getNumeric("lb_qty").compareTo(BigDecimal.ZERO)==0) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2727",new Object[] {dataRow.getString("lb_code")}));
			}
		}
		// 工序在线点收流程状态
		if(CoreUtils.bitIsSet(checkType,131072L)) {
			// A nested check is built for model mes_mo_lb_mas. The key is copied from the row
			// found, not from params, and check_type is 1.
			DataRow moLbMasParams=new DataRowImpl();
			moLbMasParams.setString("org_code",dataRow.getString("org_code"));
			moLbMasParams.setString("mo_code",dataRow.getString("mo_code"));
			moLbMasParams.setString("lb_code",dataRow.getString("lb_code"));
			moLbMasParams.setString("model_code","mes_mo_lb_mas");
			moLbMasParams.setLong("check_type",1L);
			DataRow moLbMasRow=checkHelper.checkData(moLbMasParams);
			// Fails when no mes_mo_lb_mas row exists or its wp_flow_stat is not 1.
			if(moLbMasRow==null||1!=moLbMasRow.getInt("wp_flow_stat")) {
				if(moLbMasRow!=null) {
					// The status is copied into dataRow so the message can show it. When no row
					// exists, dataRow's own value, if it has one, is used instead.
					dataRow.setInt("wp_flow_stat",moLbMasRow.getInt("wp_flow_stat"));
				}
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "lb_code","wp_flow_stat"));
			}
		}
		// 获取mo_lb_mas数据
		if(CoreUtils.bitIsSet(checkType,262144L)) {
			DataRow moLbMasParams=new DataRowImpl();
			moLbMasParams.setString("org_code",dataRow.getString("org_code"));
			moLbMasParams.setString("mo_code",dataRow.getString("mo_code"));
			moLbMasParams.setString("lb_code",dataRow.getString("lb_code"));
			moLbMasParams.setString("model_code","mes_mo_lb_mas");
			moLbMasParams.setLong("check_type",1L);
			DataRow moLbMasRow=checkHelper.checkData(moLbMasParams);
			// The columns of the mes_mo_lb_mas row are merged into dataRow so the caller receives
			// both sets. Unlike the 131072 rule, the status is not checked here.
			dataRow.addAll(moLbMasRow);
		}
		
		// 是否属于报废清单
		if(CoreUtils.bitIsSet(checkType,524288L)&&
				params.existsAndNotNull("lbwp_bad_lbs")) {
			DataTable lbwpBadLbs=params.getObject("lbwp_bad_lbs",DataTable.class);
			// Counts the entries in the caller's lbwp_bad_lbs table whose lb_code matches this
			// row. If there are none, the label is not on the list and the check fails.
			long count=lbwpBadLbs.stream().filter(e->e.getString("lb_code").equals(dataRow.getString("lb_code"))).count();
			if(count==0) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0661",new Object[] {dataRow.getString("lb_code")}));
			}
		}
	}

}
