/*
 * Validates station (wp_code) references for the vi_pcb_wp model. The lookup fetches the station
 * by org_code and wp_code. check then runs one independent rule for each flag set in check_type,
 * each rule querying the database, and the first failing rule throws a BusinessException. The
 * rules cover the station's phase, sub-station binding, links to a mo_code, use in pcb_ws_dt or
 * pcb_wp_factor, and the bs_tpwp link. Flag 131072 also copies component_type into the found row,
 * and no rule runs when the station row is null.
 */
package com.renvevex.ims.common.intercept.pcb;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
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
 * 工位校验拦截器
 * 
 */
public class ViPcbWpCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	private MessageHelper messageHelper;
	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	private MasterDaoHelper masterDaoHelper;
	@Override
	public String getModelCode() {
		return "vi_pcb_wp";
	}
	@Override
	public String[] getKeyColumns(final DataRow params) {
		return new String[] {"org_code", "wp_code"};
	}

	@Override
	public String getSql(final DataRow params){
		String sql =  "select vi_pcb_wp.*\n" +
					  "from vi_pcb_wp\n" +
					  "where vi_pcb_wp.org_code=:org_code and vi_pcb_wp.wp_code=:wp_code";

		return sql;
	}
	@Override
	public void check(DataRow params, DataRow dataRow) {
		BigInteger checkType =  CoreUtils.getBigInteger(params, "check_type");
		// Every rule is skipped when the station lookup returned nothing, so a missing station
		// produces no error here.
		if(null != dataRow){
			//验证阶段是否为研发阶段
			if(CoreUtils.bitIsSet(checkType, 512) && dataRow.existsAndNotEmpty("phase_code")){
				String orgCode = dataRow.getString("org_code");
				// A separate request for the bs_phase model with check_type 1 is built, so that
				// CheckHelper validates the phase code as a bs_phase record and returns its row.
				DataRow phaseParams = DataRowImpl.create();
				phaseParams.setString("model_code","bs_phase");
				phaseParams.setLong("check_type", 1);
				phaseParams.setString("org_code", orgCode);
				phaseParams.setString("phase_code", dataRow.getString("phase_code"));
				//通过接口调用校验阶段
				DataRow result = this.checkHelper.checkData(phaseParams);
				// The station is rejected unless the returned phase row has phase_type 4, and the
				// message is built from that phase row.
				if(4 != result.getInt("phase_type")){
					throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(result, "phase_code", "phase_type"));
				}
			}
			//工位绑定时，不允许与查看的工位互绑  
			if(CoreUtils.bitIsSet(checkType, 1024) && params.getString("wp_code").equals(params.getString("view_wp_code"))){
			    // The first argument is the label found under "column." plus self_name, so the
			    // message names the field that self_name points to.
			    String msg = this.messageHelper.getAsFormat("pcb.msg.0215",this.messageHelper.get("column."+params.getString("self_name")),dataRow.getString("wp_code"),params.getString("view_wp_code"));
				throw new BusinessException(msg);
			}
			if(CoreUtils.bitIsSet(checkType, 2048)){
				//验证工位步序是否存在
				if(dataRow.getString("is_wp_step").equals("n")){
					throw new BusinessException(this.messageHelper.getAsFormat("pcb.msg.0229", dataRow.getString("wp_code"), this.messageHelper.getColumn("is_wp_step")));
				}
				DataRow in = new DataRowImpl();
				//验证步序工位是否已绑定
				String sql = "select wp_code, sub_wp_code, org_code from pcb_sub_wp where org_code=:org_code and wp_code<>:wp_code and sub_wp_code=:sub_wp_code  ";
				// Note the swap: view_wp_code fills :wp_code, and the request's wp_code fills
				// :sub_wp_code.
				in.setString("wp_code", params.getString("view_wp_code"));
				in.setString("sub_wp_code", params.getString("wp_code"));
				in.setString("org_code", dataRow.getString("org_code"));
				DataRow stepData = this.masterDaoHelper.selectOne(sql, in);
				if(stepData != null){
					// If the existing parent equals the requested wp_code itself, pcb.msg.0215 is
					// used. Any other parent gets pcb.msg.0237 naming that parent.
					if(stepData.getString("wp_code").equals(params.getString("wp_code"))){
						String msg = this.messageHelper.getAsFormat("pcb.msg.0215",this.messageHelper.get("column."+params.getString("self_name")),dataRow.getString("wp_code"),stepData.getString("wp_code"));
						throw new BusinessException(msg);
					}
					throw new BusinessException(this.messageHelper.getAsFormat("pcb.msg.0237",params.getString("wp_code"),dataRow.getString("org_code"),stepData.getString("wp_code")));
				}
			}
			if(CoreUtils.bitIsSet(checkType, 4096)){
				// This rule applies only when an order code was supplied and the station row
				// carries wp_code.
				if(params.existsAndNotEmpty("mo_code") && dataRow.existsAndNotEmpty("wp_code")){
					String orgCode = dataRow.getString("org_code");
					DataRow wpParams = DataRowImpl.create();
					// The station must appear in bs_mo_tpwp for that org and mo_code, with the org
					// bound from the stored station row and not from params.
					String sql  = "select wp_code, org_code \n"
							+" from vi_pcb_wp \n"
							+" where exists (select 1 from bs_mo_tpwp b where b.wp_code = vi_pcb_wp.wp_code and b.org_code =:org_code and b.mo_code =:mo_code) and vi_pcb_wp.wp_code =:wp_code ";
					wpParams.setString("wp_code", params.getString("wp_code"));
					wpParams.setString("mo_code", params.getString("mo_code"));
					wpParams.setString("org_code", dataRow.getString("org_code"));
					DataRow wpData = masterDaoHelper.selectOne(sql,wpParams);
					if(wpData == null){
						// The third argument joins the org code with the mo_code label and value
						// using "、", so both appear in one placeholder.
						String msg = this.messageHelper.getAsFormat("common.undefined.with.org",this.messageHelper.getColumn("wp_code"),params.getString("wp_code"),orgCode+"、"+checkHelper.getColumnNameAndValue(wpParams, "mo_code"));
						throw new BusinessException(msg);
					}
				}
			}
			if(CoreUtils.bitIsSet(checkType, 8192)){
				if(params.existsAndNotEmpty("mo_code")){
					String orgCode = dataRow.getString("org_code");
					DataRow wpParams = DataRowImpl.create();
					// The query returns the station only when no bs_mo_tpwp row for it is linked
					// through bs_mo_pcb to this org and order. A null result means the station is
					// missing or already linked.
					String sql  =  "select wp_code, org_code  \n"
							+" from vi_pcb_wp \n"
							+" where vi_pcb_wp.wp_code  =:wp_code and \n"
							+" not exists (select 1 from bs_mo_tpwp c inner join bs_mo_pcb d on c.mo_tpwp_id = d.ble_mo_tpwp_id where c.wp_code = vi_pcb_wp.wp_code and d.org_code =:org_code and d.mo_code =:mo_code)  ";
					wpParams.setString("wp_code", params.getString("wp_code"));
					wpParams.setString("mo_code", params.getString("mo_code"));
					wpParams.setString("org_code", dataRow.getString("org_code"));
					DataRow wpData = masterDaoHelper.selectOne(sql,wpParams);
					if(wpData == null){
						String msg = this.messageHelper.getAsFormat("pcb.msg.0334",params.getString("wp_code"),dataRow.getString("org_code"),params.getString("mo_code"));
						throw new BusinessException(msg);
					}
				}
			}
			if(CoreUtils.bitIsSet(checkType,16384)){
				// params is bound directly, so org_code and wp_code must be present in the
				// request. The ws_code of one pcb_ws_dt row found is named in the error.
				String sql = "select ws_code from pcb_ws_dt p \n"
				+"where p.org_code=:org_code and p.wp_code = :wp_code";
				DataRow drPcbWsDt = masterDaoHelper.selectOne(sql,params);
				if(drPcbWsDt != null){
						DataRow errorDr = new DataRowImpl();
						errorDr.setString("org_code", params.getString("org_code"));
						errorDr.setString("wp_code", params.getString("wp_code"));
						errorDr.setString("ws_code", drPcbWsDt.getString("ws_code"));
					throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0052",params.getString("wp_code"),params.getString("org_code"),drPcbWsDt.getString("ws_code")));
				}
			}
			if(CoreUtils.bitIsSet(checkType,32768)){
				// Any pcb_wp_factor row for this org and station blocks the request.
				String sql = "select 1 from pcb_wp_factor p \n"
				+"where p.org_code=:org_code and p.wp_code = :wp_code";
				DataRow drPcbWsDt = masterDaoHelper.selectOne(sql,params);
				if(drPcbWsDt != null){
					throw new BusinessException(checkHelper.getColumnExistsMsg(params,"wp_code"));
				}
			}
			
			if(CoreUtils.bitIsSet(checkType,65536)){
				// The request's tp_code must be linked to the station in bs_tpwp, so tp_code has
				// to be in params.
				String sql = "select 1 \n"
				+ "from bs_tpwp \n"
				+ "where org_code =:org_code and wp_code =:wp_code and tp_code =:tp_code";
				DataRow bsWpPcbDr = masterDaoHelper.selectOne(sql,params);
				if(bsWpPcbDr == null){
					throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0054",params.getString("org_code"),params.getString("wp_code"),params.getString("tp_code")));
				}
			}
			if(CoreUtils.bitIsSet(checkType,131072)){
				String sql = "select component_type from bs_wp_pcb\n"
							+ "where org_code=:org_code and wp_code=:wp_code";
				DataRow bsWpPcbDr = masterDaoHelper.selectOne(sql,params);
				if(bsWpPcbDr == null){
					throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0047",params.getString("org_code"),params.getString("wp_code")));
				}
				// On success, component_type from bs_wp_pcb is written into the station row so the
				// result carries it.
				dataRow.setInt("component_type", bsWpPcbDr.getInt("component_type"));
			}
			//验证工位是否属于该工单
			if(CoreUtils.bitIsSet(checkType, 262144)){
				// Unlike the flag 4096 rule, this query ties the order to the station view's own
				// org_code instead of a bound org, and it does not first test whether mo_code was
				// supplied.
				String sql = "select 1 from vi_pcb_wp \n" +
						"where vi_pcb_wp.wp_code = :wp_code \n" +
						"and exists ( select 1 from bs_mo_tpwp b \n" +
						"where b.wp_code = vi_pcb_wp.wp_code and b.org_code = vi_pcb_wp.org_code and b.mo_code =:mo_code )\n";
				if (!masterDaoHelper.hasData(sql,params)) {
					String message = messageHelper.getAsFormat("pcb.msg.0402",params.getString("wp_code"),params.getString("org_code"),params.getString("mo_code"));
					throw new BusinessException(message);
				}
			}
		}
	}
}
