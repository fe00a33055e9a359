package com.renvevex.ims.mes.model;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mes/mesMoTp")
public class MesMoTpModel extends MasterDataModel {

	@Autowired
	private BsService bsService;
	@Autowired
	private MesLbScanCheckService mesLbScanCheckService;

	/**
	 * Description：作业工序数据
	 */
	private void postTpwpData(UpdateRowEventObject event,LinkedHashMap customData, DataRow row){
		DataRow currentRow = event.getCurrentRow();
		// On update, the keys come from old_org_code and old_tp_code, so the row still points at
		// the key the record had before this edit rather than at any newly entered codes.
		if("update".equals(event.getUpdateType())){
			row.setString("org_code", currentRow.getString("old_org_code"));
			row.setString("tp_code", currentRow.getString("old_tp_code"));
		}else{
			row.setString("org_code", currentRow.getString("org_code"));
			row.setString("tp_code", currentRow.getString("tp_code"));
		}
		// par_wp_grp_type is in the required list below, so it is defaulted to 0 first; without
		// this, a missing or null value would make checkCustomData throw.
		if (!customData.containsKey("par_wp_grp_type") || null == customData.get("par_wp_grp_type")){
			customData.put("par_wp_grp_type",0);
		}
		checkCustomData(customData, new String[] {"tp_seq", "wp_code", "is_clct_wp", "is_ngdeal_wp", "is_bat_exec", "is_rex_bat", "is_tf_lb", "rnd_wp_nu", "rnd_wp_de", "rnd_ctl_type", "is_auto_rp", "bat_qc_rnd_type", "rnd_wp_type", "par_wp_grp_type", "cl_lev_type", "lbwp_dpart_type", "is_retest", "is_rnd_wp_type", "seq"} );
		// mo_tpwp_id is copied only when supplied, so a row without it carries no id.
		if( customData.containsKey("mo_tpwp_id") ){
			row.setObject("mo_tpwp_id", customData.get("mo_tpwp_id") );
		}
		row.setObject("wp_code", customData.get("wp_code") );
		row.setObject("tp_seq", customData.get("tp_seq") );
		row.setObject("seq", customData.get("seq") );
		row.setObject("is_clct_wp", customData.get("is_clct_wp"));
		row.setObject("is_ngdeal_wp", customData.get("is_ngdeal_wp"));
		row.setObject("is_bat_exec", customData.get("is_bat_exec"));
		row.setObject("is_rex_bat", customData.get("is_rex_bat"));
		row.setObject("is_tf_lb", customData.get("is_tf_lb"));
		row.setObject("is_bat_qc", customData.get("is_bat_qc"));
		row.setObject("cl_lev_type", customData.get("cl_lev_type"));
		row.setObject("lbwp_dpart_type", customData.get("lbwp_dpart_type"));
		row.setObject("is_retest", customData.get("is_retest"));
		row.setObject("rnd_wp_type", customData.get("rnd_wp_type"));
		row.setObject("is_rnd_wp_type", customData.get("is_rnd_wp_type"));
		row.setObject("rnd_wp_nu", customData.get("rnd_wp_nu"));
		row.setObject("rnd_wp_de", customData.get("rnd_wp_de"));
		row.setObject("rnd_ctl_type", customData.get("rnd_ctl_type"));
		row.setObject("is_auto_rp", customData.get("is_auto_rp"));
		row.setObject("bat_qc_rnd_type", customData.get("bat_qc_rnd_type"));
		row.setObject("wrule_code", customData.get("wrule_code"));
		row.setObject("par_wp_grp_type", customData.get("par_wp_grp_type"));
		row.setObject("par_wp_grp", customData.get("par_wp_grp"));
		row.setObject("is_auto_scrap",customData.get("is_auto_scrap"));
		row.setObject("rp_scrap_times",customData.get("rp_scrap_times"));
		// These defaults are written first, and the containsKey checks further down replace them.
		// A key present with a null value replaces the default with null.
		row.setObject("data_trans_type",1);
		row.setObject("smt_subqty_type",0);

		if (customData.containsKey("rework_tp_code")) {
			row.setObject("rework_tp_code", customData.get("rework_tp_code"));
		}

		// The three pspl_fst_* values are copied only when is_pspl_fst is present; on their own
		// they are ignored.
		if (customData.containsKey("is_pspl_fst")) {
			row.setObject("is_pspl_fst", customData.get("is_pspl_fst"));


			if (customData.containsKey("pspl_fst_pqty")) {
				row.setObject("pspl_fst_pqty", customData.get("pspl_fst_pqty"));
			}

			if (customData.containsKey("pspl_fst_rate")) {
				row.setObject("pspl_fst_rate", customData.get("pspl_fst_rate"));
			}

			if (customData.containsKey("pspl_fst_times")) {
				row.setObject("pspl_fst_times", customData.get("pspl_fst_times"));
			}

		}

		if (customData.containsKey("wp_work_type")) {
			row.setObject("wp_work_type", customData.get("wp_work_type"));
		}

		// This overrides the default of 1 set above whenever the key is present.
		if (customData.containsKey("data_trans_type")) {
			row.setObject("data_trans_type", customData.get("data_trans_type"));
		}

		if (customData.containsKey("smt_subqty_type")) {
			row.setObject("smt_subqty_type", customData.get("smt_subqty_type"));
		}

		if (customData.containsKey("lbwp_dpart_dtsrc")) {
			row.setObject("lbwp_dpart_dtsrc", customData.get("lbwp_dpart_dtsrc"));
		}

		if (customData.containsKey("lbwp_max_dpart")) {
			row.setObject("lbwp_max_dpart", customData.get("lbwp_max_dpart"));
		}

		if (customData.containsKey("lbwp_min_dpart")) {
			row.setObject("lbwp_min_dpart", customData.get("lbwp_min_dpart"));
		}

	}

	/**
	 * Description：作业工序数据
	 */
	private void postTpwpData(LinkedHashMap customData,DataRow row){

		// This has the same default as in the event-based overload, for the same reason:
		// par_wp_grp_type is required.
		if (!customData.containsKey("par_wp_grp_type") || null == customData.get("par_wp_grp_type")){
			customData.put("par_wp_grp_type",0);
		}

		checkCustomData(customData, new String[] {"tp_seq", "wp_code", "is_clct_wp", "is_ngdeal_wp", "is_bat_exec", "is_rex_bat", "is_tf_lb", "rnd_wp_nu", "rnd_wp_de", "rnd_ctl_type", "is_auto_rp", "bat_qc_rnd_type", "rnd_wp_type", "par_wp_grp_type", "cl_lev_type", "lbwp_dpart_type", "is_retest", "is_rnd_wp_type", "seq"} );


		row.setObject("wp_code", customData.get("wp_code") );
		row.setObject("tp_seq", customData.get("tp_seq") );
		row.setObject("seq", customData.get("seq") );
		row.setObject("is_clct_wp", customData.get("is_clct_wp"));
		row.setObject("is_ngdeal_wp", customData.get("is_ngdeal_wp"));
		row.setObject("is_bat_exec", customData.get("is_bat_exec"));
		row.setObject("is_rex_bat", customData.get("is_rex_bat"));
		row.setObject("is_tf_lb", customData.get("is_tf_lb"));
		row.setObject("is_bat_qc", customData.get("is_bat_qc"));
		row.setObject("cl_lev_type", customData.get("cl_lev_type"));
		row.setObject("lbwp_dpart_type", customData.get("lbwp_dpart_type"));
		row.setObject("is_retest", customData.get("is_retest"));
		row.setObject("rnd_wp_type", customData.get("rnd_wp_type"));
		row.setObject("is_rnd_wp_type", customData.get("is_rnd_wp_type"));
		row.setObject("rnd_wp_nu", customData.get("rnd_wp_nu"));
		row.setObject("rnd_wp_de", customData.get("rnd_wp_de"));
		row.setObject("rnd_ctl_type", customData.get("rnd_ctl_type"));
		row.setObject("is_auto_rp", customData.get("is_auto_rp"));
		row.setObject("bat_qc_rnd_type", customData.get("bat_qc_rnd_type"));
		row.setObject("wrule_code", customData.get("wrule_code"));
		row.setObject("par_wp_grp_type", customData.get("par_wp_grp_type"));
		if (customData.containsKey("par_wp_grp")){
			// par_wp_grp is stored as its string form and is set only when the key is present.
			row.setObject("par_wp_grp", customData.get("par_wp_grp") + "");
		}

	}



	/**
	 * Description：调整补报工序
	 *
	 * @param newBsMoTpwps
	 * @param newBsMoTpstrus
	 * @return void
	 */
	private void setReWpData(List<DataRowImpl> newBsMoTpwps, List<DataRowImpl> newBsMoTpstrus){
		// This returns early when either list is empty, because there is nothing to look up or
		// nothing to fill.
		if(newBsMoTpwps.size() == 0 || newBsMoTpstrus.size() == 0)
			return;
		//补报工序调整
		for(DataRow bsMoTpstru : newBsMoTpstrus){
			if(bsMoTpstru.existsAndNotEmpty("pre_tp_clct_seq")){
				long preTpClctSeq = bsMoTpstru.getLong("pre_tp_clct_seq");
				List<DataRow> bsMoTpwpList = newBsMoTpstrus.stream().filter(b -> preTpClctSeq == b.getLong("tp_seq")).collect(Collectors.toList());
				if(bsMoTpwpList.isEmpty())
					continue;
				bsMoTpstru.setObject("pre_clct_wp_code",bsMoTpwpList.get(0).getObject("wp_code"));
			}
			if(bsMoTpstru.existsAndNotEmpty("pre_tp_seq")){
				long preTpSeq = bsMoTpstru.getLong("pre_tp_seq");
				List<DataRow> bsMoTpwpList = newBsMoTpwps.stream().filter(b -> preTpSeq == b.getLong("tp_seq")).collect(Collectors.toList());
				if(bsMoTpwpList.isEmpty())
					continue;
				bsMoTpstru.setObject("pre_wp_code",bsMoTpwpList.get(0).getObject("wp_code"));
			}
		}
	}



	// Throws if any of the given keys is missing or blank in the custom data
	private void checkCustomData(LinkedHashMap customData, String[] datas){
		// A null map or an empty key list passes without any check.
		if (null==customData || datas.length==0){
			return;
		}
		for (String key:datas) {
			// Concatenation turns null into the text "null", which is not blank, so the separate
			// null test is what rejects null values. Empty or whitespace-only values are rejected
			// by isBlank.
			if (!customData.containsKey(key) || StringUtils.isBlank(customData.get(key)+"") || null == customData.get(key)) {
				throw new BusinessException(messageHelper.getAsFormat("common.detail.not.empty",
						new Object[]{messageHelper.getColumn(key)}));
			}
		}
	}

	/**
	 * Description：作业工序流数据
	 */
	private void postTpstruData(UpdateRowEventObject event, LinkedHashMap customData, DataRow row){
		DataRow currentRow = event.getCurrentRow();
		if("update".equals(event.getUpdateType())){
			row.setString("org_code", currentRow.getString("old_org_code"));
			row.setString("tp_code", currentRow.getString("old_tp_code"));
		}else{
			row.setString("org_code", currentRow.getString("org_code"));
			row.setString("tp_code", currentRow.getString("tp_code"));
		}

		// Unlike postTpwpData, this method runs no required-field check; tp_seq and wp_code are
		// copied even if they are absent.
		row.setObject("tp_seq", customData.get("tp_seq"));
		row.setObject("wp_code", customData.get("wp_code") );

		// With no pre_tp_seq key, the row gets pre_tp_seq 0 and is_pre_pass "y", and pre_wp_code
		// is left unset.
		if(customData.containsKey("pre_tp_seq")){
			row.setObject("pre_tp_seq", customData.get("pre_tp_seq"));
			row.setObject("pre_wp_code", customData.get("pre_wp_code"));
			row.setObject("is_pre_pass", customData.get("is_pre_pass"));
		}else{
			row.setObject("pre_tp_seq", 0);
			row.setObject("is_pre_pass", "y");
		}
		// This uses the same default as pre_tp_seq: with no key, pre_tp_clct_seq is 0 and
		// is_pre_clct_pass is "y".
		if(customData.containsKey("pre_tp_clct_seq")){
			row.setObject("pre_tp_clct_seq", customData.get("pre_tp_clct_seq"));
			row.setObject("pre_clct_wp_code", customData.get("pre_clct_wp_code"));
			row.setObject("is_pre_clct_pass", customData.get("is_pre_clct_pass"));
		}else{
			row.setObject("pre_tp_clct_seq", 0);
			row.setObject("is_pre_clct_pass", "y");
		}
	}

	/**
	 * Description：获取阶段工艺
	 *
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="/getWpPhases",method = RequestMethod.POST)
	public DataTable getWpPhases(@RequestBody final Params params){
		checkHelper.checkParams(params, new String[] { "phase_code", "org_code", "prod_code" }, 5L );
		String sql = "select bw.global_id, bw.org_code, bw.wp_code, bw.wp_name, bw.phase_code, bw.is_ngdeal_wp, bw.is_clct_wp, bw.lbtype_code, bw.is_tf_lb, bw.new_lbtype_code, bw.lbtf_type, bw.is_bat_qc, bw.cl_lev_type, bw.lbwp_dpart_type, bw.is_pspl_fst, bw.is_valid, bw.remark, bw.wp_work_type, bw.ctn_ng_qty, bw.data_trans_type, bwm.wp_kind, bwm.wp_dt_type\n" +
				"from bs_wp bw\n" +
				"left join bs_wp_mas bwm on bw.org_code = bwm.org_code and bw.wp_code = bwm.wp_code \n" +
				"where bw.org_code =:org_code and bw.phase_code =:phase_code order by bw.wp_code";
		DataTable dataTable = masterDaoHelper.select(sql, params);
		//是否首抽
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", params.getString("org_code"));
		dataRow.setString("mtrl_code", params.getString("prod_code"));
		// The qc_mtrl lookup uses the request's prod_code as mtrl_code. A null result leaves every
		// row without pspl_fst_* values.
		dataRow = checkHelper.checkData("qc_mtrl", dataRow, 0L);
		// When a qc_mtrl row exists, the same three first-sample values are copied onto every
		// returned row.
		if (null != dataRow && dataTable.isNotEmpty()){
			for(DataRow bsWp : dataTable.getRows()){
				bsWp.setNumeric("pspl_fst_pqty", dataRow.getNumeric("pspl_fst_pqty"));
				bsWp.setNumeric("pspl_fst_rate", dataRow.getNumeric("pspl_fst_rate"));
				bsWp.setNumeric("pspl_fst_times", dataRow.getNumeric("pspl_fst_times"));
			}
		}
		return dataTable;
	}

	/**
	 * Description：作业流程编码校验
	 *
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="/checkTpCode",method = RequestMethod.POST)
	public DataRow checkTpCode(@RequestBody final Params params){
		checkHelper.checkParams(params, new String[] { "tp_code", "org_code" }, 5L );
		checkHelper.checkData("bs_tp", params, 1L );


		return DataRowImpl.create();
	}

	/**
	 * Description：获取标准配置
	 *
	 * @param params
	 * @return
	 */
	@IgnoreAuthorityCheck
	@ResponseBody
	@RequestMapping(value="/getStdTime",method = RequestMethod.POST)
	public DataRow getStdTime(@RequestBody final Params params){
		checkHelper.checkParams(params, new String[] { "mo_code", "org_code" }, 5L );
		// The result is written into the request params, which are then returned as the response.
		checkStdTime(params);
		return params;
	}

	private void checkStdTime(DataRow params){
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mo");
		in.setString("org_code", params.getString("org_code"));
		in.setString("mo_code", params.getString("mo_code"));
		in.setLong("check_type", 1L);
		DataRow mo = checkHelper.checkData(in);
		in = DataRowImpl.create();
		in.setString("model_code", "bs_fixtp_mas");
		// The fixture process is looked up by the work order's prod_code.
		in.setString("prod_fixtp_code", mo.getString("prod_code"));
		in.setLong("check_type", 0L);
		DataRow fixtpRow = checkHelper.checkData(in);
		// When no bs_fixtp_mas row exists, std_time is reported as 0.
		if(null == fixtpRow){
			params.setObject("std_time", 0);
		}else {
			params.setObject("std_time", fixtpRow.getObject("std_time"));
		}
	}

	/**
	 * Description：获取工单作业工序
	 *
	 * @param params
	 * @return
	 */
	@IgnoreAuthorityCheck
	@ResponseBody
	@RequestMapping(value="/queryBsMoTp",method = RequestMethod.POST)
	public DataTable queryBsMoTp(@RequestBody final Params params){
		checkHelper.checkParams(params, new String[]{"org_code","mo_code"},5L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		List<DataRowImpl> list = mesLbScanCheckService.getWpList(orgCode,moCode);

		DataTable dataTable = new DataTable();
		dataTable.addRows(list);
		return dataTable;

	}

	/**
	 * Description： 获取工单下该阶段数据
	 *
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="/queryMoLbMas",method = RequestMethod.POST)
	public DataTable queryMoLbMas(@RequestBody final Params params){
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code" }, 5L );
		// Because the WHERE clause filters on c.wp_code, lot rows with no matching bs_mo_tpwp row
		// are dropped even though that join is a LEFT JOIN. Only rows with wp_flow_stat = 0 are
		// returned.
		String sql = "select org_code, mo_code, lb_code, heat_code, heat_lotno, wp_flow_qty, wp_pass_qty, lb_is_out, scrap_type, isrp_tpwp, rp_code, wp_flow_stat, lb_stat, wp_code, created_by, created_date, updated_by, updated_date from mes_mo_lb_mas m \n" +
				" join mes_mo_lb lb on lb.lb_code =m.lb_code and lb.mo_code =m.mo_code \n" +
				" and lb.org_code =m.org_code \n" +
				" left join bs_mo_tpwp c on lb.org_code = c.org_code and lb.mo_code = c.mo_code and \n" +
				" c.mo_tpwp_id = lb.mo_tpwp_id \n" +
				" where m.org_code =:org_code and m.mo_code =:mo_code and \n" +
				" c.wp_code =:wp_code and m.wp_flow_stat = 0 ";
		DataRow temp = new DataRowImpl();
		// Only these three keys are copied into the bind row, so other request fields never reach
		// the query.
		temp.addAll(params, new String[] { "org_code", "mo_code", "wp_code" });
		DataTable dts = masterDaoHelper.select(sql, temp);
		return dts;
	}

	/**
	 * Description：校验产线权限
	 *
	 * @param params
	 */
	@ResponseBody
	@RequestMapping(value="/checkPlPower",method = RequestMethod.POST)
	public void checkPlPower(@RequestBody final Params params){

		checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);

		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mo");
		in.setString("org_code", params.getString("org_code"));
		in.setString("mo_code", params.getString("mo_code"));
		in.setLong("check_type", 14345L);
		DataRow bsMoDataRow = checkHelper.checkData(in);
		// The user's line permission is checked only when the work order has a pl_code; without
		// one, the method returns without any check.
		if (bsMoDataRow.existsAndNotEmpty("pl_code")) {
			DataRow paramsPower = DataRowImpl.create();
			paramsPower.setString("org_code", params.getString("org_code"));
			paramsPower.setString("pl_code", bsMoDataRow.getString("pl_code"));
			paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
			bsService.bsCheckUserPlPower(paramsPower);
		}
	}


	/**
	 * Description： 根据老的code，获取新的wp_code
	 *
	 * @param curWpCode
	 * @param newBsMoTpstrus
	 * @param newBsMoTpwps
	 * @param addWpCodes
	 * @return java.lang.String
	 */

	private String getAfterOldWp(String curWpCode, List<DataRowImpl> newBsMoTpstrus, List<DataRowImpl> newBsMoTpwps, List<String> addWpCodes){
		// Looks for the step that follows curWpCode through pre_wp_code links and returns its
		// wp_code. Returns null when there is no successor or no qualifying one.
		List<DataRow> bsMoTpstruList = newBsMoTpstrus.stream()
				.filter(newBsMoTpstru -> newBsMoTpstru.getString("pre_wp_code").equals(curWpCode))
				.collect(Collectors.toList());
		if(bsMoTpstruList.size() > 0){
			List<String> wpCodes = bsMoTpstruList.stream()
					.map(bsMoTpstru -> bsMoTpstru.getString("wp_code"))
					.collect(Collectors.toList());
			// Only steps whose is_ngdeal_wp is exactly "n" qualify. The first one in newBsMoTpwps
			// order is taken, not the first in link order.
			List<DataRow> bsMoTpwps = newBsMoTpwps.stream()
					.filter(bsMoTpwp -> "n".equals(bsMoTpwp.getString("is_ngdeal_wp"))
							&& wpCodes.contains(bsMoTpwp.getString("wp_code")))
					.collect(Collectors.toList());
			if(bsMoTpwps.size() > 0){
				String afterWpCode = bsMoTpwps.get(0).getString("wp_code");
				if(!addWpCodes.contains(afterWpCode)){
					return afterWpCode;
				}else{
					// A successor listed in addWpCodes is skipped, and the walk continues from
					// that successor until a step not in addWpCodes is found.
					return getAfterOldWp(afterWpCode,newBsMoTpstrus,newBsMoTpwps,addWpCodes);
				}
			}
		}
		return null;
	}


	/**
	 * Description： 关联获取bsMoTpwp
	 *
	 * @param bsMoTpstruDataTable
	 * @param bsMoTpwpDataTable
	 * @return void
	 */
	private void loadBsMoTpwp(DataTable bsMoTpstruDataTable,DataTable bsMoTpwpDataTable){
		for (DataRow bsMoTpstruDataRow:bsMoTpstruDataTable.getRows()) {

			// A row matches only when both wp_code and tp_seq agree; if several rows match, only
			// the first is attached as bs_mo_tpwp.
			List<DataRow> curBsMoTpwpForms = (List) bsMoTpwpDataTable.stream().filter(b -> b.getString("wp_code").equals(bsMoTpstruDataRow.getString("wp_code"))
					&&b.getLong("tp_seq") == bsMoTpstruDataRow.getLong("tp_seq")).collect(Collectors.toList());
			if (curBsMoTpwpForms.size() > 0){
				bsMoTpstruDataRow.setObject("bs_mo_tpwp",curBsMoTpwpForms.get(0));
			}
			// The previous step is matched on pre_wp_code together with pre_tp_seq, and only when
			// pre_wp_code is present and non-empty.
			if ( bsMoTpstruDataRow.existsAndNotEmpty("pre_wp_code") ){
				List<DataRow> prevBsMoTpwpForms = (List) bsMoTpwpDataTable
						.stream().filter(b -> b.getString("wp_code").equals(bsMoTpstruDataRow.getString("pre_wp_code"))
								&&b.getLong("tp_seq") == bsMoTpstruDataRow.getLong("pre_tp_seq")).collect(Collectors.toList());
				if (prevBsMoTpwpForms.size() > 0){
					bsMoTpstruDataRow.setObject("prev_bs_mo_tpwp",prevBsMoTpwpForms.get(0));
				}
			}
		}
	}

}
