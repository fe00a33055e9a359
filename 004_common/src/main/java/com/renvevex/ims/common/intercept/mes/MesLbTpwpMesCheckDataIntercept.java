/*
 * Looks up one lb_tp_id and wp_code pair of mes_lb_tpwp and checks that process against the rules
 * picked by the caller. getKeyColumns and getSql give the keys and the lookup query; the query
 * also joins the process name from bs_wp through the parent's org_code. check reads a check_type
 * bitmask from params and tests each set bit in turn. It throws a BusinessException on the first
 * rule the row breaks, and returns normally when none is broken. Two bits run a separate query
 * against bs_mo_lb_stdacc using the caller's own params.
 */
package com.renvevex.ims.common.intercept.mes;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 检验信息是否符合要求拦截器
 */
public class MesLbTpwpMesCheckDataIntercept extends AbstractCheckDataIntercept {
	
	@Autowired
	protected CheckHelper checkHelper;
	
	@Autowired
	protected MessageHelper messageHelper;
	
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	
	public String getModelCode() {
		return "mes_lb_tpwp_mes";
	}

	public String[] getKeyColumns(final DataRow params) {
		String[] keyColumnArr=new String[] {
			"lb_tp_id",
			"wp_code"
		};
		return keyColumnArr;
	}

	public String getSql(final DataRow params) {
		return "select mes_lb_tpwp.*, bs_wp.wp_name from mes_lb_tpwp \n"
				+ "left join mes_lb_tp on mes_lb_tp.lb_tp_id = mes_lb_tpwp.lb_tp_id\n"
				+ "left join bs_wp on bs_wp.org_code = mes_lb_tp.org_code and bs_wp.wp_code = mes_lb_tpwp.wp_code \n"
				+ "left join ims_org on mes_lb_tp.org_code = ims_org.org_code\n"
				+ "where mes_lb_tpwp.lb_tp_id =:lb_tp_id and mes_lb_tpwp.wp_code =:wp_code";
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		// Each rule below tests one power of two. For example, a check_type of 1536 (512 + 1024)
		// runs only the is_clct_wp and is_bat_qc checks.
		BigInteger checkType=CoreUtils.getBigInteger(params,"check_type");
		String wpCode=params.getString("wp_code");
		String moCode=params.getString("mo_code");
		
		// A missing row always fails, with wp_code and mo_code from params as message arguments,
		// so every check below can read dataRow without a null guard.
		if(null==dataRow) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.1082",new Object[] {wpCode,moCode}));
		}
		
		// 批采集工序
		if(CoreUtils.bitIsSet(checkType,512L)&&
				"n".equals(dataRow.getString("is_clct_wp"))) {
			// Flags are compared with "n" and "y", so a null flag passes both this rule and any
			// rule that tests the opposite value.
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0941",new Object[] {wpCode}));
		}
		
		// 可以正常点收工序
		if(CoreUtils.bitIsSet(checkType,1024L)&&
				"y".equals(dataRow.getString("is_bat_qc"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0947",new Object[] {wpCode}));
		}
		// 逐片QC工序
		if(CoreUtils.bitIsSet(checkType,1048576L)&&
				"n".equals(dataRow.getString("is_bat_qc"))) {
			// This rule is the reverse of the 1024 rule. A caller that sets both bits rejects any
			// row whose is_bat_qc is either y or n.
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0969",new Object[] {wpCode}));
		}
		
		// 是否托盘点收工序
		if(CoreUtils.bitIsSet(checkType,16384L)&&
				"n".equals(dataRow.getString("is_tf_lb"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0940",new Object[] {wpCode}));
		}
		// 是拖工序
		if(CoreUtils.bitIsSet(checkType,2048L)&&
				"y".equals(dataRow.getString("is_tf_lb"))) {
			// The 16384 and 2048 rules are opposite tests on is_tf_lb, so only one of them should
			// be set for a given call.
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0946",new Object[] {wpCode}));
		}
		// 尾工序
		if(CoreUtils.bitIsSet(checkType,4096L)&&
				"y".equals(dataRow.getString("is_ngdeal_wp"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0942",new Object[] {wpCode}));
		}
		// 抽测工序
		if(CoreUtils.bitIsSet(checkType,8192L)&&
				2==dataRow.getInt("is_rnd_wp_type")) {
			// Here and in the next two rules the flag is read as an int and compared with a fixed
			// code, rather than compared as a y/n string.
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0949",new Object[] {wpCode}));
		}
		
		// 非点收
		if(CoreUtils.bitIsSet(checkType, 32768L)&&
				1 == dataRow.getInt("lbwp_dpart_type")) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0948",new Object[] {wpCode}));
		}
		// 拆零点收工序
		if(CoreUtils.bitIsSet(checkType,2097152L)&&
				0 == dataRow.getInt("lbwp_dpart_type")) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.1020",new Object[] {wpCode}));
		}
		
		// 包含转换规则
		if(CoreUtils.bitIsSet(checkType,65536L)&&
				dataRow.existsAndNotEmpty("wrule_code") ) {
			// Fails when wrule_code is present and non-empty. A row with no conversion rule
			// passes.
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.1015",new Object[] {wpCode}));
		}
		// 包含标准包装规则
		if(CoreUtils.bitIsSet(checkType,131072L)) {
			// Parameters are bound from params, so org_code, mo_code and wp_code come from the caller.
			String sql="select b.bs_mo_lb_stdacc_id from bs_mo_lb_stdacc b left join bs_mo_tpwp bmt on b.mo_tpwp_id = bmt.mo_tpwp_id\n"
					+" where b.org_code =:org_code and b.mo_code =:mo_code and bmt.wp_code =:wp_code";
			// Any row in the result, whatever it contains, counts as an existing standard packing
			// rule for this order and process.
			DataTable dataTable = masterDaoHelper.select(sql,params);
			if(dataTable.isNotEmpty()) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.1016",new Object[] {wpCode}));
			}
		}
		
		// 不包含标准包装规则
		if(CoreUtils.bitIsSet(checkType,262144L)) {
			String sql="select b.bs_mo_lb_stdacc_id from bs_mo_lb_stdacc b left join bs_mo_tpwp bmt on b.mo_tpwp_id = bmt.mo_tpwp_id\n"
					+" where b.org_code =:org_code and b.mo_code =:mo_code and bmt.wp_code =:wp_code";
			// This runs the same query as the 131072 rule but fails in the opposite case, when no
			// packing rule exists. Setting both bits therefore always throws.
			DataTable dataTable = masterDaoHelper.select(sql,params);
			if(dataTable.isEmpty()) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.1017",new Object[] {wpCode}));
			}
		}
		// 尾工序
		if (CoreUtils.bitIsSet(checkType, 524288L)) {
			// This is the reverse of the 4096 rule on is_ngdeal_wp: here the row must not be
			// flagged "n".
			if ("n".equals(dataRow.getString("is_ngdeal_wp"))) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.1018", new Object[] {wpCode}));
			}
		}
	}

}
