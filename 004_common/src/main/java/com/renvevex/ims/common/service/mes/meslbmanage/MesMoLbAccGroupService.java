/*
 * Groups scanned codes from mes_mo_lb_acclb under a shared lb_grp value for one work order and
 * process step, and later removes them from their group. Limits come from two sources: each rule's
 * lb_cnt (per bs_mo_lb_stdacc_id) and the overall group size lb_group_num. The check methods work
 * on a params DataRow and a nested "row" DataRow, leaving mo_tpwp_hd, types_acc, accs, acclb_hd
 * and the ups/adds/up change sets in "row". The write methods, bindingLbCodesGrp,
 * unBindingLbCodesGrp and unBindingLbCodeGrp, only persist what a matching check call left in
 * "row", so each check call must run first with the same params. checkLbAccCodeGrp validates one
 * scan and, when scan is "bind_lb", builds the change sets and writes them in the same call.
 */
package com.renvevex.ims.common.service.mes.meslbmanage;

import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.common.service.mes.wpmanage.MesAccWpScanService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

//载具绑定（分组）
public class MesMoLbAccGroupService extends BaseService{

	@Autowired
	protected ColumnMapHelper columnMapHelper;
	
	/**
	 * Used only on the reading-rule path, to find which rule rows of the work order a new, unknown
	 * code fits.
	 */
	@Autowired
	private MesAccWpScanService mesAccWpScanService;

	
	
	/**
	 * 载具扫码分组（具有连续性）
	 */
	public DataRow checkLbAccCodeGrp(DataRow params) {
		// Besides checking the required keys, this creates "row" when it is missing and sets
		// auto_acc to "y", which makes checkAccLbGrpCnt run its extra scan-count and group-size
		// checks.
		checkLbAccCodeGrpParams(params);
		// Rejects the scan before any database work when the caller has already flagged the code
		// with is_exists = "y".
		checkPreAccGrp(params);
		
		// Leaves mo_tpwp_hd, types_acc and acclb_hd in row; checkLaterAccGrp below depends on
		// acclb_hd being set here.
		checkLbAccCodeGrpData(params);
		
		// Picks the scan record to return and, only for scan = "bind_lb", builds and writes the
		// bindings.
		checkLaterAccGrp(params);
		// The same params object is returned, now carrying row, scan_data and possibly result.
		return params;
	}

	//校验数据
	public void checkLbAccCodeGrpData(DataRow params) {
		//设置默认参数
		setAccGrpData(params);
		
		//获取工单代码和工序
		getBsMoTpwp(params);
		
		//非阅读规则工单校验
		checkLbAccGrpNotOlbrule(params);
		
		//阅读规则工单校验
		checkLbAccGrpIsOlbrule(params);
		
		//校验路径数量是否已超出分组数量
		checkAccLbGrpCnt(params);
	}
	
	/**
	 * 绑定分组
	 */
	@MasterTransactional
	public void bindingLbCodesGrp(DataRow params){
		// row must already hold both the "ups" and the "adds" table, as built by
		// ckBindLbAccGrpCkBinds through checkBindingLbCodesGrp.
		checkHelper.checkParams(params, new String[] { "org_code","mo_code","row"}, 3L);
		
		DataRow row = params.getObject("row" , DataRow.class);
		DataTable ups = row.getObject("ups" , DataTable.class);
		DataTable adds  = row.getObject("adds",DataTable.class);
		
		// maxTime becomes the latest lb_grp_date over both tables, and every written row gets that
		// one date. For example, if the latest time in ups is 10:00 and the latest in adds is
		// 10:05, all rows are stamped 10:05.
		Date maxTime = null;
		if(ups.isNotEmpty()) {
			// Sorting newest first puts the latest date at index 0.
			List<DataRowImpl> datas = ups.stream().sorted(Comparator.comparing(
	                j->j.getDate("lb_grp_date"),Comparator.reverseOrder())).collect(Collectors.toList());
			if(datas.size() > 0) {
				Date lbGrpDate  = datas.get(0).getDate("lb_grp_date");
				// maxTime is still null at this point, so the latest ups date is taken as is.
				if(null == maxTime) {
					maxTime = lbGrpDate;
				}
			}
		}
		
		if(adds.isNotEmpty()) {
			List<DataRowImpl> datas = adds.stream().sorted(Comparator.comparing(
	                j->j.getDate("lb_grp_date"),Comparator.reverseOrder())).collect(Collectors.toList());
			if(datas.size() > 0) {
				Date lbGrpDate  = datas.get(0).getDate("lb_grp_date");
				if(null == maxTime) {
					maxTime = lbGrpDate;
				}else {
					// Keeps the later of the ups maximum and the adds maximum.
					if(lbGrpDate.getTime() > maxTime.getTime()) {
						maxTime = lbGrpDate;
					}
				}
			}
		}

		// The stamp is applied before the update so that the whole group shares a single grouping
		// time.
		if(ups.isNotEmpty()) {
			for(DataRowImpl upsRow : ups.getRows()) {
				upsRow.setObject("lb_grp_date", maxTime);
			}
			// Each ups row carries old_* key columns next to the new lb_grp, lb_grp_user and
			// lb_grp_date values, as set in ckBindLbAccGrpCkBinds.
			masterDaoHelper.updateTable("mes_mo_lb_acclb", ups.getRows());
			
			// One log entry of type "m" is written per table, with the whole change set as data
			// and mo_code as the document code.
			DataRow logParams =  new DataRowImpl();
			logParams.setObject("log_type", "m");
			logParams.setObject("log_data", ups);
			logParams.setObject("doc_code", CoreUtils.getColumnValue(params, new String[] {"mo_code"}));
			masterDaoHelper.insertImsLog(logParams);
		}
		
		if(adds.isNotEmpty()) {
			for(DataRowImpl upsRow : adds.getRows()) {
				upsRow.setObject("lb_grp_date", maxTime);
			}
			// These rows carry new mo_acclb_id values from uuidHelper; they are inserted rather
			// than updated.
			masterDaoHelper.insertTable("mes_mo_lb_acclb",adds.getRows());
			
			DataRow logParams =  new DataRowImpl();
			logParams.setObject("log_type", "m");
			logParams.setObject("log_data", adds);
			logParams.setObject("doc_code", CoreUtils.getColumnValue(params, new String[] {"mo_code"}));
			masterDaoHelper.insertImsLog(logParams);
		}
		
		
	}
	
	public void checkBindingLbCodesGrp(DataRow params) {
		// The order matters. The parameter check creates row and sets auto_acc to "n". The next
		// step appends the scanned acclb_code to binds. The last step validates binds and turns it
		// into row.ups and row.adds.
		checkBindingLbCodesGrpParams(params);
		
		//绑定新增载具代码
		ckBindLbAccGrpAddBinds(params);
		
		//校验binds合法性
		ckBindLbAccGrpCkBinds(params);
	}
	
	//解绑
	public DataRow checkUnBindingLbCodesGrp(DataRow params){
		// Only builds row.ups for every code in the selected groups; nothing is written until
		// unBindingLbCodesGrp runs.
		unBindingMesMoLbsGrp(params);
		return params;
	}
	
	/**
	 * 解绑组
	 */
	@MasterTransactional
	public DataRow unBindingLbCodesGrp(DataRow params){
		// row.ups is expected from unBindingMesMoLbsGrp, through checkUnBindingLbCodesGrp.
		checkHelper.checkParams(params, new String[] { "org_code","mo_code","row"}, 3L);
		
		DataRow row = params.getObject("row" , DataRow.class);
		DataTable ups = row.getObject("ups" , DataTable.class);
		
		// When ups is empty, nothing is updated or logged, but the row is still returned.
		if(ups.isNotEmpty()) {
			masterDaoHelper.updateTable("mes_mo_lb_acclb", ups.getRows());
			DataRow logParams =  new DataRowImpl();
			logParams.setObject("log_type", "m");
			logParams.setObject("log_data", ups);
			logParams.setObject("doc_code", CoreUtils.getColumnValue(params, new String[] {"mo_code"}));
			masterDaoHelper.insertImsLog(logParams);
		}
		// Unlike the other write methods, this returns the inner row and not params.
		return row;
	}
	
	/**
	 * 单个解绑组
	 */
	@MasterTransactional
	public DataRow unBindingLbCodeGrp(DataRow params){
		// row.up is expected from unBindingMesMoLb, through checkUnBindingLbCodeGrp.
		checkHelper.checkParams(params, new String[] { "org_code","mo_code","acclb_code","row"}, 3L);
		DataRow row = params.getObject("row" , DataRow.class);
		DataRow up = row.getObject("up" , DataRow.class);
		
		// up nulls the three group columns, and its old_* values identify the record.
		masterDaoHelper.updateTable("mes_mo_lb_acclb", up);
		//写入感知
		insertLog(params, up);
		
		return params;
	}
	
	public void checkUnBindingLbCodeGrp(DataRow params) {
		// Fills row.up and throws when the code is not in a group.
		unBindingMesMoLb(params);
		
	}
	
	//获取是否存在已分组的但未生码入库的原材料载具代码扫点基本数据
	public DataRow queryData(DataRow params) {
		// All three keys must be present. The result is a copy of up to four optional values taken
		// from the bs_wp check.
		checkHelper.checkDataRow(params, new String[] {"org_code","mo_code","wp_code"}, 3L);
		
		DataRow in = new DataRowImpl();
		in.setString("org_code", params.getString("org_code"));
		in.setString("mo_code", params.getString("mo_code"));
		in.setString("wp_code", params.getString("wp_code"));
		// Requests the bs_wp check with the stdacc-data and bind-type flags. Only the keys that
		// come back non-empty are copied, so absent ones stay unset on params instead of being
		// overwritten.
		BigInteger checkType = CoreUtils.bitOr(1L,BsCheckType.BsWp.WP_IS_STDACC_GETDATA,BsCheckType.BsWp.WP_IS_STDACC_GET_BIND_TYPE);
		DataRow dataRow = checkHelper.checkData("bs_wp", in, checkType);
		
		if(dataRow.existsAndNotEmpty("binds_dts")) {
			params.setObject("binds_dts", dataRow.getObject("binds_dts"));
		}
		
		if(dataRow.existsAndNotEmpty("not_binds_dts")) {
			params.setObject("not_binds_dts", dataRow.getObject("not_binds_dts"));
		}
		
		if(dataRow.existsAndNotEmpty("stdacc_types")) {
			params.setObject("stdacc_types", dataRow.getObject("stdacc_types"));
		}
		
		if(dataRow.existsAndNotEmpty("lb_group_num")) {
			params.setObject("lb_group_num", dataRow.getObject("lb_group_num"));
		}
		
		return params;
	}
	

	public DataRow checkLbGrp(DataRow params) {
		
		// Confirms that at least one record of the given group exists for the work order, and
		// throws otherwise.
		checkLbGrpParams(params);
		
		// A left join cannot remove rows from a, so existence depends on mes_mo_lb_acclb alone.
		String sql = "select 1 from mes_mo_lb_acclb a\n"
				+ "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n"
				+ "and a.mo_tpwp_id = b.mo_tpwp_id \n"
				+ "where a.org_code =:org_code and a.mo_code =:mo_code \n"
				+ " and a.lb_grp =:lb_grp ";
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] {"org_code","mo_code","lb_grp"});
		if(!masterDaoHelper.hasData(sql, temp)) {
			throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",checkHelper.getColumnNameAndValue(temp, new String[] {"mo_code","lb_grp"})));
		}
		return params;
	}
	
	/**
	 * 设置默认参数
	 */
	private void setAccGrpData(DataRow params) {
		// With the default "n", pending scan counts are added to the limits; the bind path sets
		// "y" on each per-code check so they are ignored there.
		if(params.notExistsOrIsEmpty("is_skip_scan_cont")) {
			params.setString("is_skip_scan_cont", "n");
		}
	}
	
	/**
	 * 获取工单代码和工序
	 */
	private void getBsMoTpwp(DataRow params) {
		// Resolves the work order's step row for wp_code; the first row found becomes mo_tpwp_hd,
		// whose mo_tpwp_id later queries and matches use.
		String sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq from bs_mo_tpwp \n"
				+ "where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code ";
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] {"org_code","mo_code","wp_code"});
		DataTable dts = masterDaoHelper.select(sql, temp);
		
		DataRow row1 = params.getObject("row" , DataRow.class);
		row1.setObject("mo_tpwp_hd", dts.get(0));
	}
	
	
	/**
	 * 阅读规则工单校验
	 */
	private void checkLbAccGrpIsOlbrule(DataRow params) {
		// checkAccGrpOlbRule also stores types_acc in row. The rest of this method runs only when
		// some rule type has an olbrule_code.
		boolean isOlbRule = checkAccGrpOlbRule(params);
		if(!isOlbRule) {
			return;
		}
		
		//存在分组
		checkLbAccGrpIs(params);
		
		//不存在分组
		checkLbAccGrpNot(params);
	}
	
	/**
	 *  不存在分组
	 */
	@SuppressWarnings("unchecked")
	private void checkLbAccGrpNot(DataRow params) {
		// isAccLb also caches the code's existing records in row.accs. A code already on record is
		// left to checkLbAccGrpIs, so this method handles only codes with no record.
		boolean isAccLb = isAccLb(params);
		if(isAccLb) {
			return;
		}
		
		// These are the candidate rule rows for this work order and step, with names joined in.
		DataTable accTypes = getAccTypes(params);
		
		DataRow row = params.getObject("row" , DataRow.class);
		// types_acc holds the stdacc types with bind_num and lb_cnt, which checkAccGrpOlbRule
		// stored.
		DataTable typesAcc = row.getObject("types_acc" , DataTable.class);
		
		DataRow tempAcc = new DataRowImpl();
		tempAcc.setObject("acclb_code",params.getObject("acclb_code"));
		
		List<String> errorMsgs = new ArrayList<String>();
		// The work order's phase_code is copied onto every candidate before matching.
		DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);
		for(DataRow bsMoLbStdAcclb : accTypes.getRows()) {
			bsMoLbStdAcclb.setString("phase_code", moInfo.getString("phase_code"));
		}
		
		// This fails with 1781 only when no rule fits and errors were collected. An empty result
		// without errors continues and later fails at the acclb_hd check below, with 1764.
		List<DataRowImpl> dataRows = mesAccWpScanService.checkBsMoLbStdacc(accTypes.getRows(), tempAcc,errorMsgs);
		if(dataRows.isEmpty() && !errorMsgs.isEmpty()) {
			String msg = messageHelper.getAsFormat("mes.msg.1781", params.getObject("acclb_code"));
			throw new BusinessException(msg);
		
		}
		
		if(typesAcc.isNotEmpty()) {
			// acclb_hd is attached to row while still empty. The loop fills it from the accepted
			// rules, and later accepted rules overwrite earlier ones.
			DataRow acclbHd = new DataRowImpl();
			row.setObject("acclb_hd", acclbHd);
			
			DataRow errorAcclbHd= new DataRowImpl();
			// Each matched rule is looked up in types_acc to get its bind_num and lb_cnt; a rule
			// without an entry there is skipped.
			for(DataRowImpl dataRow : dataRows) {
				String bsMoLbStdaccId = dataRow.getString("bs_mo_lb_stdacc_id");
					
				List<DataRowImpl> list = typesAcc.stream().filter(b->{
						return bsMoLbStdaccId.equals(b.getString("bs_mo_lb_stdacc_id"));
					}).collect(Collectors.toList());
				if(list.isEmpty()) {
					continue;
				}
				
				DataRowImpl listData = list.get(0);
				// Keeps the last examined rule so that the 1764 message can name a type and limit.
				errorAcclbHd.addAll(listData);
				
				long bindNum = listData.getLong("bind_num");
				BigDecimal lbCnt = listData.getNumeric("lb_cnt");
				
				long scanCnt = 0l;
				// Scan counts apply only when scan_cnts is given and is_skip_scan_cont is "n". A
				// rule that is already full is skipped: for example, bind_num 3 plus 1 pending
				// scan with lb_cnt 4 gives 4 >= 4, so the rule is skipped.
				if(params.existsAndNotEmpty("scan_cnts") && "n".equals(params.getString("is_skip_scan_cont"))) {
					
					DataTable scanCnts = params.getObject("scan_cnts" ,DataTable.class);
					if(scanCnts.isNotEmpty()) {
					
						List<DataRowImpl> scanCntList = scanCnts.stream().filter(b->{
							return bsMoLbStdaccId.equals(b.getString("bs_mo_lb_stdacc_id"));
						}).collect(Collectors.toList());
						
						scanCnt =scanCntList.size();
						
						if(NumberUtils.greaterEqual(BigDecimal.valueOf(bindNum+scanCnt), lbCnt)) {
							continue;
						}
					}
				}
				
				
				// When scan counts are skipped, scanCnt stays 0, so a rule with bind_num 4 and
				// lb_cnt 4 is still accepted.
				if(NumberUtils.greaterEqual(lbCnt, BigDecimal.valueOf(bindNum+scanCnt))) {
					acclbHd.addAll(dataRow);
				}
				
			}
			
			// If no rule was accepted, the error names the last examined rule's sub_lbtype_code
			// and lb_cnt.
			if(acclbHd.notExistsOrIsEmpty("bs_mo_lb_stdacc_id")) {
				String subLbtypeCode = errorAcclbHd.getString("sub_lbtype_code");
				String msg = messageHelper.getAsFormat("mes.msg.1764", subLbtypeCode,errorAcclbHd.getString("lb_cnt"));
				throw new BusinessException(msg);
			}
			
			// The group total sums bind_num over all types plus all pending scans, not only those
			// of the accepted rule.
			long bindNum = 0;
			for(DataRowImpl typesAccRow : typesAcc.getRows()) {
				bindNum =bindNum+typesAccRow.getLong("bind_num");
			}
			
			if(params.existsAndNotEmpty("scan_cnts") && "n".equals(params.getString("is_skip_scan_cont"))) {       //非跳过扫点次数
				DataTable scanCnts = params.getObject("scan_cnts" ,DataTable.class);
				bindNum = bindNum+scanCnts.size();
			}
			
			BigDecimal lbGroupNum =params.getNumeric("lb_group_num");
			// Uses >=, so the new code needs free room: for example, binds of 2 plus 1 scan
			// against lb_group_num 3 already fails.
			if(NumberUtils.greaterEqual(BigDecimal.valueOf(bindNum), lbGroupNum)) {
				String msg = messageHelper.getAsFormat("mes.msg.2207", params.getObject("acclb_code"),params.getString("lb_group_num"));
				throw new BusinessException(msg);      //分组载具代码‘{acclb_code}’可分组数量已达到规则设置的数量
			}
			
			// Puts the scanned code onto acclb_hd for the later steps.
			acclbHd.setObject("acclb_code", params.getObject("acclb_code"));
		}
		
	}

	/**
	 * 阅读规则工单校验时，不存在分组然后获取类型
	 */
	private DataTable getAccTypes(DataRow params) {
		// Depends on mo_tpwp_hd from getBsMoTpwp; the left joins only add display names and do not
		// filter rule rows.
		DataRow row = params.getObject("row" , DataRow.class);
		DataRow moTpwpHd = row.getObject("mo_tpwp_hd" , DataRow.class);
		DataRow dataRow  = DataRowImpl.create();
		dataRow.setString("org_code",params.getString("org_code"));
		dataRow.setString("mo_code",params.getString("mo_code"));
		dataRow.setString("mo_tpwp_id",moTpwpHd.getString("mo_tpwp_id"));
		
		String sql = "select blt.label_temp_name, blt.prt_tool_type, wp.wp_code chk_wp_code, wp.wp_name chk_wp_name, o.olbrule_name, l.lbtype_name sub_lbtype_name, l.lb_crt_type, r.lbrule_name sub_lbrule_name, c.mtrl_name, b.* from bs_mo_lb_stdacc b\n"
				+ " left join bs_lbtype l on l.org_code = b.org_code and l.lbtype_code = b.sub_lbtype_code\n"
				+ " left join bs_lbrule r on r.org_code = b.org_code and r.lbrule_code = b.sub_lbrule_code\n"
				+ " left join bs_mtrl c on c.org_code = b.org_code and c.mtrl_code = b.mtrl_code\n"
				+ " left join bs_olbrule o on o.org_code = b.org_code and o.olbrule_code = b.olbrule_code\n"
				+ " left join bs_label_temp blt on blt.label_temp_code = b.label_temp_code\n"
				+ " left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = b.mo_tpwp_id\n"
				+ " left join bs_wp wp on bmt.org_code = wp.org_code and bmt.wp_code = wp.wp_code\n"
				+ "where b.org_code =:org_code and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id";
		DataTable dataTable = masterDaoHelper.select(sql, dataRow);
		return dataTable;
	}

	private void checkLbAccGrpIs(DataRow params) {
		// The counterpart of checkLbAccGrpNot. A code with existing records goes through the same
		// record and group checks as in the non-reading-rule path.
		boolean isAccLb = isAccLb(params);
		if(!isAccLb) {
			return;
		}
		
		checkAccLb(params);
		
		checkAccLbGrp(params);
	}
	
	private boolean isAccLb(DataRow params) {
		DataRow row = params.getObject("row" , DataRow.class);
		// Searches every work order of the organisation for the code, and stores the result in
		// row.accs even when it is empty.
		String sql = "select a.*,b.wp_code,stdacc.sub_lbtype_code  from mes_mo_lb_acclb a\n"
				+ "left join bs_mo_tpwp b on a.org_code = b.org_code \n"
				+ "and a.mo_code =b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n"
				+ "left join bs_mo_lb_stdacc stdacc on stdacc.org_code = a.org_code and stdacc.bs_mo_lb_stdacc_id = a.bs_mo_lb_stdacc_id \n"
				+ " where a.org_code =:org_code and a.acclb_code =:acclb_code ";
		
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] {"org_code","acclb_code"});
		DataTable dts = masterDaoHelper.select(sql, temp);
		row.setObject("accs", dts);
		if(dts.isNotEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * 非阅读规则工单校验
	 */
	private void checkLbAccGrpNotOlbrule(DataRow params) {
		// Without a reading rule, every code must already exist as a record; checkAccLb throws
		// otherwise.
		boolean isOlbRule = checkAccGrpOlbRule(params);
		if(isOlbRule) {
			return;
		}
		
		checkAccLb(params);
		
		checkAccLbGrp(params);
	}
	
	private void checkLbGrpParams(DataRow params) {
		// All four keys are required before checkLbGrp queries by them.
		checkHelper.checkDataRow(params, new String[] { "org_code","mo_code","wp_code","lb_grp"}, 3L);
	}

	/**
	 * 是否使用阅读规则工单
	 */
	private boolean checkAccGrpOlbRule(DataRow params) {
		DataRow row = params.getObject("row" , DataRow.class);
		DataRow in = new DataRowImpl();
		in.setString("org_code", params.getString("org_code"));
		in.setString("mo_code", params.getString("mo_code"));
		in.setString("wp_code", params.getString("wp_code"));
		
		// The three flags are ORed into a single check type for the bs_wp check.
		BigInteger checkType = CoreUtils.bitOr(1L,8589934592L,BsCheckType.BsWp.WP_IS_STDACC_GET_BIND_TYPE);
		DataRow dataRow = checkHelper.checkData("bs_wp", in, checkType);
		
		// types_acc is set only when stdacc_types comes back non-empty; the result is true when at
		// least one type has an olbrule_code.
		if(dataRow.existsAndNotEmpty("stdacc_types")) {
			
			DataTable typeDts = dataRow.getObject("stdacc_types", DataTable.class);
			row.setObject("types_acc", typeDts);
			List<DataRowImpl> list = typeDts.stream().filter(b->{
				return b.existsAndNotEmpty("olbrule_code");
			}).collect(Collectors.toList());
			
			if(list.size() > 0) {
				return true;
			}
		}
		
		return false;
	}

	
	/**
	 * 校验{加入绑定分组}绑定参数
	 */
	private void checkBindingLbCodesGrpParams(DataRow params) {
		// binds is mandatory. auto_acc "n" makes checkAccLbGrpCnt return right after the lb_cnt
		// check, so the scan-count and group-size checks are skipped for each bind.
		checkHelper.checkDataRow(params, new String[] { "org_code","mo_code","wp_code"}, 3L);
		checkHelper.checkParams(params, new String[] { "binds"}, 3L);
		
		if(params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
		
		params.setObject("auto_acc", "n");
	}
	
	//校验binds合法性
	@SuppressWarnings("unchecked")
	private void ckBindLbAccGrpCkBinds(DataRow params) {
		DataRow row = params.getObject("row" , DataRow.class);
		DataTable binds = params.getObject("binds" , DataTable.class);
		
		//校验路径数量是否已超出分组数量
		checkAccLbGrpBinds(params);
		
		DataTable ups = new DataTable();
		DataTable adds = new DataTable();

		row.setObject("ups", ups);
		row .setObject("adds", adds);
		
		if(binds.isNotEmpty()) {
			
			// Each bind is checked on a copy of params with its own acclb_code and with scan
			// counts skipped, so that pending scans do not count twice.
			binds.forEach(b->{
				DataRowImpl up = new DataRowImpl();
				
				//加入校验 载具代码是否已存在(未组)
				DataRow temp = new DataRowImpl();
				temp.addAll(params);
				temp.setObject("acclb_code", b.getObject("acclb_code"));
				temp.setString("is_skip_scan_cont", "y");                       //跳过扫点次数
				checkLbAccCodeGrpData(temp);
				
				DataRow acclbHd  = row.getObject("acclb_hd",DataRow.class);
				// When acclb_hd has lb_crt_type 3, the code becomes a newly inserted record.
				// Otherwise the code's first unused record is updated.
				if(acclbHd.existsAndNotEmpty("lb_crt_type") && 3 == acclbHd.getInt("lb_crt_type")) {
					
					DataRowImpl add = new DataRowImpl();
					adds.add(add);
					add.setObject("mo_acclb_id", uuidHelper.next());
					add.addAll(params, new String[] {"org_code","mo_code"});
					add.setObject("acclb_code", b.getString("acclb_code"));
					// The bind's own rule id wins; the rule resolved by the check is only a
					// fallback.
					if(b.existsAndNotEmpty("bs_mo_lb_stdacc_id")) {
						add.setObject("bs_mo_lb_stdacc_id", b.getString("bs_mo_lb_stdacc_id"));
					}else {
						add.setObject("bs_mo_lb_stdacc_id", acclbHd.getString("bs_mo_lb_stdacc_id"));
					}
					
					add.addAll(b, new String[]{"lb_grp","lb_grp_user","lb_grp_date"});
				}else {
					
					ups.add(up);
					// org_code and mo_code are added to the bind itself because getUnBindingLb
					// reads them from its argument.
					b.addAll(params, new String[] {"org_code","mo_code"});
					DataRow unBindingLb = getUnBindingLb(b);
					up.setObject("old_mo_acclb_id" , unBindingLb.getObject("mo_acclb_id"));
					up.setObject("old_org_code" ,params.getObject("org_code"));
					up.setObject("old_mo_code" ,params.getObject("mo_code"));
					up.setObject("old_acclb_code" ,b.getObject("acclb_code"));
					// The old group fields are recorded as null, the state of a code that is not
					// yet grouped.
					up.setNull("old_lb_grp");
					up.setNull("old_lb_grp_user");
					up.setNull("old_lb_grp_date");
					// The new group, user and date come from the bind; bindingLbCodesGrp later
					// replaces the date with the batch's latest one.
					up.addAll(b,new String[] {"lb_grp","lb_grp_user","lb_grp_date"});
				}
				
			});
		}
	}
	
	/**
	 * 校验路径数量是否已超出分组数量
	 */
	private void checkAccLbGrpBinds(DataRow params) {
		// The first bind's lb_grp is taken as the group of the whole batch.
		if(params.notExistsOrIsEmpty("binds")) {
			return;
		}
		DataTable binds = params.getObject("binds" , DataTable.class);
		DataRow dataRow = binds.get(0);
		
		String sql = "select count(1) qty  from mes_mo_lb_acclb\n"
				+ "where org_code =:org_code and mo_code =:mo_code and lb_grp =:lb_grp ";
		DataRow temp  = new DataRowImpl();
		temp.addAll(params, new String[] {"org_code","mo_code"});
		temp.setObject("lb_grp", dataRow.getObject("lb_grp"));
		
		DataRow grpRow = masterDaoHelper.selectOne(sql, temp);
		long qty = grpRow.getLong("qty");
		// Existing members plus the whole batch must not exceed lb_group_num (strictly greater
		// fails). For example, 2 existing and 2 binds against 3 gives 4 > 3, which throws, while
		// exactly 3 passes.
		long bindNum = qty + binds.size();
		
		BigDecimal lbGroupNum = params.getNumeric("lb_group_num");
		if(NumberUtils.greater(BigDecimal.valueOf(bindNum), lbGroupNum)) {
			String msg = messageHelper.getAsFormat("mes.msg.2207", dataRow.getObject("lb_grp"),params.getString("lb_group_num"));
			throw new BusinessException(msg);   //分组载具代码‘{acclb_code}’可分组数量已达到规则设置的数量
		}
		
		// Makes sure each rule id is counted only once per batch.
		List<String> reStdaccId = new ArrayList<String>();
		DataRow in = new DataRowImpl();
		in.setString("org_code", params.getString("org_code"));
		in.setString("mo_code", params.getString("mo_code"));
		in.setString("wp_code", params.getString("wp_code"));
		BigInteger checkType = CoreUtils.bitOr(1L,BsCheckType.BsWp.WP_IS_STDACC_GET_BIND_TYPE);
		DataRow dataRow1 = checkHelper.checkData("bs_wp", in, checkType);
		
		if(dataRow1.existsAndNotEmpty("stdacc_types")) {
			for(DataRowImpl acclbHd : binds.getRows()) {          //绑定基本规则,bs_mo_lb_stdacc_id
				if(acclbHd.notExistsOrIsEmpty("bs_mo_lb_stdacc_id")){
					continue;
				}
				String bsMoLbStdaccId = acclbHd.getString("bs_mo_lb_stdacc_id");
				if(reStdaccId.contains(bsMoLbStdaccId)) {
					continue;
				}
				reStdaccId.add(bsMoLbStdaccId);
				DataTable dts = dataRow1.getObject("stdacc_types", DataTable.class);
				List<DataRowImpl> list = dts.stream().filter(b->{
					return bsMoLbStdaccId.equals(b.getString("bs_mo_lb_stdacc_id"));
				}).collect(Collectors.toList());
				
				if(list.size() > 0) {
					DataRowImpl listData = list.get(0);
					String subLbtypeCode = listData.getString("sub_lbtype_code");
					
					// Counts the binds in the batch that name this rule.
					long bindNum1 = binds.stream().filter(b->{
						return b.existsAndNotEmpty("bs_mo_lb_stdacc_id") && bsMoLbStdaccId.equals(b.getString("bs_mo_lb_stdacc_id"));
					}).collect(Collectors.toList()).size();
					BigDecimal lbCnt = listData.getNumeric("lb_cnt");
					
					// This reads lb_grp from params, not from the binds. It also leaves
					// bs_mo_lb_stdacc_id on params, which narrows getAccGrpQty to this rule.
					if(params.existsAndNotEmpty("lb_grp")) {
						params.setObject("bs_mo_lb_stdacc_id", bsMoLbStdaccId);
						long lbGrpQty = getAccGrpQty(params);
						bindNum1 = bindNum1+lbGrpQty;
					}
					
					// Batch binds plus existing members of this rule may equal lb_cnt but not
					// exceed it.
					if(NumberUtils.greater(BigDecimal.valueOf(bindNum1), lbCnt)) {
						String msg = messageHelper.getAsFormat("mes.msg.1764", subLbtypeCode,listData.getString("lb_cnt"));
						throw new BusinessException(msg);
					}
				}
			}
		}
	}

	/**
	 * 绑定新增载具代码
	 */
	private void ckBindLbAccGrpAddBinds(DataRow params) {
		// A scanned acclb_code is appended as an extra bind. It joins the first bind's group, or
		// starts a group named after itself when binds is empty.
		DataTable binds = params.getObject("binds" , DataTable.class);
		if(params.existsAndNotEmpty("acclb_code")) {
			DataRowImpl temp = new DataRowImpl();
			temp.setObject("acclb_code", params.getString("acclb_code"));
			if(binds.isEmpty()) {
				temp.setObject("lb_grp", params.getString("acclb_code"));
			}else {
				temp.setObject("lb_grp", binds.get(0).getObject("lb_grp"));
			}
			binds.add(temp);
			
			// The user and server time are set on the appended bind only; the other binds must
			// bring their own.
			temp.setObject("lb_grp_user", requestHelper.getUser().getUserCode());
			temp.setObject("lb_grp_date", masterDaoHelper.getServerDateTime());
		}
	}


	
	/**
	 * 校验当前载具代码是否已存在
	 */
	private void checkPreAccGrp(DataRow params) {
		checkPreAccGrpExists(params);      //校验当前载具代码是否已存在
		
	}
	
	/**
	 * 校验当前载具代码是否已存在
	 */
	private void checkPreAccGrpExists(DataRow params) {
		// Only the exact value "y" blocks the scan.
		if(params.existsAndNotEmpty("is_exists") && "y".equals(params.getString("is_exists"))) {
			String msg = messageHelper.getAsFormat("common.record.multi.column.exists",checkHelper.getColumnNameAndValue(params, new String[] {"acclb_code"}));
			throw new BusinessException(msg);
		}
	}



	/**
	 * 设置扫点数据：优先取已扫点未入库的记录，否则取acclb_hd
	 */
	private void setLbAccData(DataRow params) {
		// acclb_hd must already have been set by the data checks, because it is the fallback scan
		// record.
		DataRow row = params.getObject("row",DataRow.class);
		
		DataRow acclbHd = row.getObject("acclb_hd" , DataRow.class);
		
		DataRow in = new DataRowImpl();
		in.setString("org_code", params.getString("org_code"));
		in.setString("mo_code", params.getString("mo_code"));
		in.setString("wp_code", params.getString("wp_code"));
		BigInteger checkType = CoreUtils.bitOr(1L,BsCheckType.BsWp.WP_IS_STDACC_GETDATA);
		DataRow dataRow = checkHelper.checkData("bs_wp", in, checkType);
		
		//存在已扫点未入库
		if(dataRow.existsAndNotEmpty("not_binds_dts")) {
			DataTable notBindsDts = dataRow.getObject("not_binds_dts" , DataTable.class);
			String acclbCode = params.getString("acclb_code");
			
			List<DataRowImpl> list = notBindsDts.stream().filter(b->{
				return acclbCode.equals(b.getString("acclb_code"));
			}).collect(Collectors.toList());
			
			if(!list.isEmpty()) {
				DataRowImpl scanData = list.get(0);
				params.setObject("scan_data", scanData);
				
				// The current user and server time are stamped onto whichever record becomes
				// scan_data.
				scanData.setObject("lb_grp_user", requestHelper.getUser().getUserCode());
				scanData.setObject("lb_grp_date", masterDaoHelper.getServerDateTime());
			}
		}
		
		
		if(params.notExistsOrIsEmpty("scan_data")) {
			params.setObject("scan_data", acclbHd);
			
			acclbHd.setObject("lb_grp_user", requestHelper.getUser().getUserCode());
			acclbHd.setObject("lb_grp_date", masterDaoHelper.getServerDateTime());
		}
	}
	
	/**
	 * 自动分组
	 */
	private void checkLaterAccGrp(DataRow params) {
		
		// setLbAccData must run first so that scan_data exists before any binding.
		setLbAccData(params);		
		
		autoAccLbBind(params);
		
	}
	
	//自动绑定分组
	private void autoAccLbBind(DataRow params) {
		// Binding happens only when scan is "bind_lb"; both the binds check and the write run
		// within this call, and result_bind "y" reports it.
		if("bind_lb".equals(params.getString("scan"))) {
			checkBindingLbCodesGrp(params);
			bindingLbCodesGrp(params);
			
			DataRow result = new DataRowImpl();
			result.setObject("result_bind", "y");
			params.setObject("result", result);
			
		}
	}
	
	/**
	 * 校验路径数量是否已超出分组数量
	 */
	private void checkAccLbGrpCnt(DataRow params) {
		DataRow row = params.getObject("row" , DataRow.class);
		DataRow in = new DataRowImpl();
		in.setString("org_code", params.getString("org_code"));
		in.setString("mo_code", params.getString("mo_code"));
		in.setString("wp_code", params.getString("wp_code"));
		// The check runs only when the bs_wp check returns stdacc_types, and it returns early when
		// acclb_hd has no rule id.
		BigInteger checkType = CoreUtils.bitOr(1L,BsCheckType.BsWp.WP_IS_STDACC_GET_BIND_TYPE);
		DataRow dataRow = checkHelper.checkData("bs_wp", in, checkType);
		
		if(dataRow.existsAndNotEmpty("stdacc_types")) {
			DataRow acclbHd = row.getObject("acclb_hd" , DataRow.class);
			if(acclbHd.notExistsOrIsEmpty("bs_mo_lb_stdacc_id")) {
				return;
			}
			String bsMoLbStdaccId = acclbHd.getString("bs_mo_lb_stdacc_id");
			DataTable dts = dataRow.getObject("stdacc_types", DataTable.class);
			List<DataRowImpl> list = dts.stream().filter(b->{
				return bsMoLbStdaccId.equals(b.getString("bs_mo_lb_stdacc_id"));
			}).collect(Collectors.toList());
			
			if(list.size() > 0) {
				DataRowImpl listData = list.get(0);
				String subLbtypeCode = listData.getString("sub_lbtype_code");
				// bind_num from the type list is increased by the group's current members of the
				// same rule. For example, 2 plus 1 against lb_cnt 3 passes, because only greater
				// fails.
				long bindNum = listData.getLong("bind_num");
				BigDecimal lbCnt = listData.getNumeric("lb_cnt");
				
				if(params.existsAndNotEmpty("lb_grp")) {
					params.setObject("bs_mo_lb_stdacc_id", bsMoLbStdaccId);
					long lbGrpQty = getAccGrpQty(params);
					bindNum = bindNum+lbGrpQty;
				}
				
				if(NumberUtils.greater(BigDecimal.valueOf(bindNum), lbCnt)) {
					String msg = messageHelper.getAsFormat("mes.msg.1764", subLbtypeCode,listData.getString("lb_cnt"));
					throw new BusinessException(msg);
				}
				
				//非自动分组时不再校验
				if(params.notExistsOrIsEmpty("auto_acc") || "n".equals(params.getString("auto_acc"))) {
					return;
				}
				
				if(params.existsAndNotEmpty("scan_cnts") && "n".equals(params.getString("is_skip_scan_cont"))) {       //非跳过扫点次数
					DataTable scanCnts = params.getObject("scan_cnts" ,DataTable.class);
					if(scanCnts.isNotEmpty()) {
						
						List<DataRowImpl> scanCntList = scanCnts.stream().filter(b->{
							return bsMoLbStdaccId.equals(b.getString("bs_mo_lb_stdacc_id"));
						}).collect(Collectors.toList());
						
						long scanCnt = scanCntList.size();
						
						// Here >= is used: pending scans of this rule plus bindNum must stay below
						// lb_cnt.
						if(NumberUtils.greaterEqual(BigDecimal.valueOf(bindNum+scanCnt), lbCnt)) {
							String msg = messageHelper.getAsFormat("mes.msg.1764", subLbtypeCode,listData.getString("lb_cnt"));
							throw new BusinessException(msg);
						}
					}
					
					BigDecimal lbGroupNum = params.getNumeric("lb_group_num");
					// Counts every pending scan plus this code against the group size. For
					// example, 2 scans + 1 = 3 against 3 passes, and 4 fails.
					if(NumberUtils.greater(BigDecimal.valueOf(scanCnts.size()+1), lbGroupNum)) {
						String msg = messageHelper.getAsFormat("mes.msg.2207", params.getString("acclb_code"),params.getString("lb_group_num"));
						throw new BusinessException(msg);
					}
				}
				
				BigDecimal lbGroupNum = params.getNumeric("lb_group_num");
				// Uses the per-rule bindNum, and reaching lb_group_num already fails.
				if(NumberUtils.greaterEqual(BigDecimal.valueOf(bindNum), lbGroupNum)) {
					String msg = messageHelper.getAsFormat("mes.msg.2207", params.getString("acclb_code"),params.getString("lb_group_num"));
					throw new BusinessException(msg);      //分组载具代码‘{acclb_code}’可分组数量已达到规则设置的数量
				}
			}
		}
	}
	
	private long getAccGrpQty(DataRow params) {
		// Without lb_grp there is nothing to count, so 0 is returned without a query.
		if(params.notExistsOrIsEmpty("lb_grp")) {
			return 0;
		}
		
		String sql = "select count(1) qty  from mes_mo_lb_acclb\n"
				+ "where org_code =:org_code and mo_code =:mo_code and lb_grp =:lb_grp ";
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] {"org_code","mo_code","lb_grp"});
		
		// Narrows the count to one rule when params carries bs_mo_lb_stdacc_id, as the callers set
		// just before.
		if(params.existsAndNotEmpty("bs_mo_lb_stdacc_id")) {
			temp.setObject("bs_mo_lb_stdacc_id", params.getObject("bs_mo_lb_stdacc_id"));
			sql =sql+" and bs_mo_lb_stdacc_id =:bs_mo_lb_stdacc_id";
		}
		
		DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
		return dataRow.getLong("qty");
	}

	/**
	 * 校验acclb_code已分组过(未组)
	 */
	private void checkAccLbGrp(DataRow params) {
		DataRow row = params.getObject("row" , DataRow.class);
		DataRow acclbHd  = row.getObject("acclb_hd" , DataRow.class);
		
		// A code that already has a group cannot be scanned into another one; the message names
		// the current group.
		if(acclbHd.existsAndNotEmpty("lb_grp")) {
			String msg = messageHelper.getAsFormat("mes.msg.1707", messageHelper.getColumn("acclb_code"),params.getString("acclb_code"),acclbHd.getString("lb_grp"));
			throw new BusinessException(msg);
		}
	}

	/**
	 * 工单载具校验
	 */
	private void checkAccLb(DataRow params) {
		DataRow row = params.getObject("row" , DataRow.class);
		DataRow moTpwpHd = row.getObject("mo_tpwp_hd",DataRow.class);
		
		String sql1 = "select a.*,b.wp_code,stdacc.sub_lbtype_code   from mes_mo_lb_acclb a\n"
				+ " left join bs_mo_tpwp b on a.org_code = b.org_code \n"
				+ " and a.mo_code =b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n"
				+ " left join bs_mo_lb_stdacc stdacc on stdacc.org_code = a.org_code and stdacc.bs_mo_lb_stdacc_id = a.bs_mo_lb_stdacc_id \n"
				+ "where a.org_code =:org_code and a.acclb_code =:acclb_code  ";

		
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] {"org_code","acclb_code"});
		
		DataTable dts = null;
		// Reuses the records cached by isAccLb when they are present, and queries otherwise.
		if(row.notExistsOrIsEmpty("accs")) {
			dts = masterDaoHelper.select(sql1, temp);
		}else {
			dts = row.getObject("accs", DataTable.class);
		}
		
		// The checks go from broad to narrow: the code must exist in the organisation, then in
		// this work order, then fit the step, then be unused.
		if(dts.isEmpty()) {
			String msg = messageHelper.getAsFormat("common.undefined.with.org", messageHelper.getColumn("acclb_code"),params.getString("acclb_code"),params.getString("org_code"));
			throw new BusinessException(msg);
		}
		
		List<DataRowImpl> listMo = dts.stream().filter(b->{
			return params.getString("mo_code").equals(b.getString("mo_code"));
		}).collect(Collectors.toList());
		if(listMo.isEmpty()) {
			String msg = messageHelper.getAsFormat("bs.msg.2549", messageHelper.getColumn("acclb_code"),params.getString("acclb_code"),params.getString("mo_code"));
			throw new BusinessException(msg);
		}
		
		//校验工位
		List<DataRowImpl> wpNotList = listMo.stream().filter(b->{
			return b.existsAndNotEmpty("mo_tpwp_id");
		}).collect(Collectors.toList());
		
		List<DataRowImpl> listWp = listMo.stream().filter(b->{
			return moTpwpHd.getString("mo_tpwp_id").equals(b.getString("mo_tpwp_id"));
		}).collect(Collectors.toList());
		
		if(!wpNotList.isEmpty() && listWp.isEmpty()) {
			String msg = messageHelper.getAsFormat("mes.msg.1763", messageHelper.getColumn("acclb_code"),params.getString("acclb_code"),params.getString("wp_code"));
			throw new BusinessException(msg);
		}
		
		// When no record is tied to a step, all of the work order's records count as candidates.
		if(listWp.isEmpty()) {
			listWp = listMo;
		}
		
		
		// Only records with is_use "n" can be grouped; 1777 is raised when none remain.
		List<DataRowImpl> list = listWp.stream().filter(b->{
			return "n".equals(b.getString("is_use"));
		}).collect(Collectors.toList());

		if(list.isEmpty()) {
			String msg = messageHelper.getAsFormat("mes.msg.1777", temp.getString("acclb_code"));
			throw new BusinessException(msg);
		}
		
			
		//获取该载具代码工单可分配信息
		DataRow tempAcc = new DataRowImpl();
		DataTable typesAccs = row.getObject("types_acc",DataTable.class);
		
		// Every unused record whose rule is among types_acc is merged into tempAcc. If none
		// matches, tempAcc stays empty and checkAccLbRevo throws 1763.
		list.forEach(b->{
			String bsMoLbStdaccId = b.getString("bs_mo_lb_stdacc_id");
			List<DataRowImpl> isEx = typesAccs.stream().filter(k->{
				return k.getString("bs_mo_lb_stdacc_id").equals(bsMoLbStdaccId);
			}).collect(Collectors.toList());
			
			if(isEx.isEmpty()) {
				return;
			}
			
			tempAcc.addAll(b);
			
		});

		//校验重扫
		checkAccLbRevo(tempAcc,params);
		
		
		// The first unused row whose rule is in types_acc overwrites the merged ones, so acclb_hd
		// carries that row's values. The rule check above ran on the merged values before this.
		DataRowImpl firstRow = list.stream().filter(b->{
			return typesAccs.stream().anyMatch(k->k.getString("bs_mo_lb_stdacc_id").equals(b.getString("bs_mo_lb_stdacc_id")));
		}).findFirst().orElse(list.get(0));
		tempAcc.addAll(firstRow);
		
		// acclb_hd now drives the group check, setLbAccData and the later count checks.
		row.setObject("acclb_hd", tempAcc);
		
		
	}

	/**
	 * 校验重扫
	 */
	private void checkAccLbRevo(DataRow tempAcc, DataRow params) {
		// An empty rule id means that no candidate record fitted this step's rules.
		if(tempAcc.notExistsOrIsEmpty("bs_mo_lb_stdacc_id")) {
			String msg = messageHelper.getAsFormat("mes.msg.1763", messageHelper.getColumn("acclb_code"),params.getString("acclb_code"),params.getString("wp_code"));
			throw new BusinessException(msg);
		}
		
		DataRow row = params.getObject("row" , DataRow.class);
		DataRow moTpwpHd = row.getObject("mo_tpwp_hd", DataRow.class);
		
		String moTpwpId = moTpwpHd.getString("mo_tpwp_id");
		String bsMoLbStdaccId = tempAcc.getString("bs_mo_lb_stdacc_id");
		
		// The rule must belong to this work order and this exact step.
		String sql = "select 1 from bs_mo_lb_stdacc \n"
				+ "where org_code =:org_code and mo_code =:mo_code \n"
				+ "and mo_tpwp_id =:mo_tpwp_id and bs_mo_lb_stdacc_id=:bs_mo_lb_stdacc_id";
		
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[]{"org_code","mo_code"});
		temp.setObject("mo_tpwp_id", moTpwpId);
		temp.setObject("bs_mo_lb_stdacc_id", bsMoLbStdaccId);
		
		if(!masterDaoHelper.hasData(sql, temp)) {
			String msg = messageHelper.getAsFormat("mes.msg.1763", messageHelper.getColumn("acclb_code"),params.getString("acclb_code"),params.getString("wp_code"));
			throw new BusinessException(msg);
		}
		
	}

	/**
	 * 校验{载具代码扫码分组（具有连续性）}入参
	 */
	private void checkLbAccCodeGrpParams(DataRow params) {
		// lb_group_num and last_acclb_code must be present; the checks below and checkAccLbGrpCnt
		// read lb_group_num.
		checkHelper.checkDataRow(params, new String[] {"org_code","mo_code","wp_code","acclb_code"}, 3L);
		checkHelper.checkParams(params, new String[] {"lb_group_num","last_acclb_code"}, 3L);
		
		if(params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
		
		params.setString("auto_acc", "y");
	}
	
	
	private void unBindingMesMoLb(DataRow params) {
		
		// Builds a single-record unbind in a fresh row, replacing any row given by the caller.
		checkHelper.checkParams(params, new String[] {"org_code","mo_code","acclb_code"}, 3L);
		
		DataRow row = new DataRowImpl();
		params .setObject("row", row);
		
		DataRow one = getUnBindingLb(params);
		// Only a code that currently has a group can be unbound; otherwise 1730 is raised.
		if(one.notExistsOrIsEmpty("lb_grp")) {
			String msg = messageHelper.getAsFormat("mes.msg.1730", messageHelper.getColumn("acclb_code"),params.getString("acclb_code"));
			throw new BusinessException(msg);
		}
		
		DataRow up = new DataRowImpl();
		
		
		// The new values clear the group, while the old_* values identify the record and its
		// previous group and user.
		up.setNull("lb_grp");
		up.setNull("lb_grp_user");
		up.setNull("lb_grp_date");		
		
		up.setObject("old_mo_acclb_id" , one.getObject("mo_acclb_id"));
		up.setObject("old_org_code" ,params.getObject("org_code"));
		up.setObject("old_mo_code" ,params.getObject("mo_code"));
		up.setObject("old_acclb_code" ,params.getObject("acclb_code"));
		up.setObject("old_lb_grp" ,one.getObject("lb_grp"));
		up.setObject("old_lb_grp_user" ,one.getObject("lb_grp_user"));

		row.setObject("up", up);
		
	}

	private DataRow getUnBindingLb(DataRow params) {
		// Picks the first unused record of the code in this work order. It throws "undefined" when
		// there is no record and 1777 when every record is used. Without ORDER BY, which unused
		// record comes first is not fixed.
		DataRow in = new DataRowImpl();   
		in .setString("org_code" , params.getString("org_code"));
	    in .setString("mo_code" , params.getString("mo_code"));
		in .setString("acclb_code" , params.getString("acclb_code"));
		String sql = " select mo_acclb_id, org_code, mo_code, acclb_code,\n"
				+ "bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print,\n"
				+ "print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date \n"
				+ "from mes_mo_lb_acclb \n"
				+ "where org_code =:org_code and mo_code =:mo_code \n"
				+ "and acclb_code =:acclb_code ";
		DataTable dts = masterDaoHelper.select(sql, in);
		if(dts.isEmpty()) {
			String msg = messageHelper.getAsFormat("common.multi.column.undefined", checkHelper.getColumnNameAndValue(in, new String [] {"acclb_code"}));
			throw new BusinessException(msg);
		}
		
		List<DataRowImpl> list = dts.stream().filter(b->{
			return "n".equals(b.getString("is_use"));
		}).collect(Collectors.toList());
		
		if(list.isEmpty()) {
			String msg = messageHelper.getAsFormat("mes.msg.1777", in.getString("acclb_code"));
			throw new BusinessException(msg);
		}
		
		DataRowImpl dataRow = list.get(0);
		return dataRow;
	}
	
	/**
	 * 写入感知
	 */
	private void insertLog(DataRow dataRow, DataRow updateParams) {
		// Writes a type "m" log entry with the changed values, keyed by the work order's mo_code.
		DataRow logParams =  new DataRowImpl();
		logParams.setObject("log_type", "m");
		logParams.setObject("log_data", updateParams);
		logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, new String[] {"mo_code"}));
		masterDaoHelper.insertImsLog(logParams);
	}

	/**
	 * 同载具分组解绑
	 */
	private void unBindingMesMoLbsGrp(DataRow params) {
		// Collects the distinct groups of lbs and loads every record of those groups. Each record
		// is resolved again through getUnBindingLb, so a single code without an unused record
		// aborts the whole batch.
		checkHelper.checkParams(params, new String[] {"org_code","mo_code","lbs"}, 3L);
		
		DataRow row = new DataRowImpl();
		params .setObject("row", row);
		List<String> lbGrps = new ArrayList<String>();
		
		DataTable lbs = params.getObject("lbs",DataTable.class);
		
		lbs.forEach(b->{
			// Removes duplicate groups; for example, two lbs entries in group G1 give the list
			// [G1].
			if(!lbGrps.contains(b.getString("lb_grp"))) {
				lbGrps.add(b.getString("lb_grp"));
			}
		});
		
		DataRow t = new DataRowImpl();
		t .addAll(params, new String[] {"org_code","mo_code"});
		// The list is bound to the IN clause.
		t .setObject("lb_grps", lbGrps);
		String sql = "select mo_acclb_id,org_code,mo_code,acclb_code,lb_grp,lb_grp_user \n"
				+ "from mes_mo_lb_acclb \n"
				+ "where org_code =:org_code and mo_code =:mo_code and lb_grp in(:lb_grps) ";
		
	
		DataTable dataTable = masterDaoHelper.select(sql, t);
		if(dataTable.isEmpty()) {
			String msg = messageHelper.getAsFormat("mes.msg.1730", messageHelper.getColumn("acclb_code"),params.getString("acclb_code"));
			throw new BusinessException(msg);
		}
		
		DataTable ups  = new DataTable() ;
		row .setObject("ups", ups);
		for(int i=0; i<dataTable.size(); i++) {
			DataRow one = dataTable.get(i);
			one.addAll(params, new String[] {"org_code","mo_code"});
			// The record is replaced by the code's first unused record, and the lb_grp check
			// applies to that record.
			one = getUnBindingLb(one);
			if(one.notExistsOrIsEmpty("lb_grp")) {
				String msg = messageHelper.getAsFormat("mes.msg.1730", messageHelper.getColumn("acclb_code"),params.getString("acclb_code"));
				throw new BusinessException(msg);
			}
			
			DataRowImpl up = new DataRowImpl();
			ups.add(up);
			up.setNull("lb_grp");
			up.setNull("lb_grp_user");
			up.setNull("lb_grp_date");		
			
			up.setObject("old_mo_acclb_id" , one.getObject("mo_acclb_id"));
			up.setObject("old_org_code" ,params.getObject("org_code"));
			up.setObject("old_mo_code" ,params.getObject("mo_code"));
			up.setObject("old_acclb_code" ,one.getObject("acclb_code"));
			up.setObject("old_lb_grp" ,one.getObject("lb_grp"));
			up.setObject("old_lb_grp_user" ,one.getObject("lb_grp_user"));
			// Unlike the single unbind, each update here also records old_lb_code.
			up.setObject("old_lb_code" ,one.getObject("lb_code"));
			
			
		}
		
	}
	


}
