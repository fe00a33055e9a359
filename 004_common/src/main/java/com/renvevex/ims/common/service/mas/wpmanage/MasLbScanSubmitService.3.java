package com.renvevex.ims.common.service.mas.wpmanage;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanSubmitService extends BaseService {
	@Autowired
	private BsService bsService;

	@Autowired
	private MasLbScanCheckService masLbScanCheckService;

	@Autowired
	private BsPhasePrmService bsPhasePrmService;
    /**
     * Rebinds the lots on the old carrier to nacclb_code and records every affected row in
     * mes_mo_lbwp_acclb under lbwp_id. A single seq counter runs across both the scanned rows and
     * their sibling rows, so seq values never repeat within one call.
     */
    private void acclbUpdated(DataRow params, DataTable mesMoLbAcclbDataTable) {
		String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
		String lbwpId = params.getString("lbwp_id");
        String nacclbCode = params.getString("nacclb_code");
		List<DataRow> mesMoLbwpAcclbList = new ArrayList<DataRow>();
		long seq=0;
        for (DataRow mesMoLbAcclbDataRow : mesMoLbAcclbDataTable.getRows()) {
			seq = seq+1;
			DataRow mesMoLbwpAcclb = DataRowImpl.create();
			mesMoLbwpAcclb.addAll(mesMoLbAcclbDataRow);
			mesMoLbwpAcclb.setString("lbwp_id", lbwpId);
			mesMoLbwpAcclb.setLong("seq", seq);
			// Only the scanned rows are logged with the new carrier code. Sibling rows added below
			// keep their own acclb_code.
			mesMoLbwpAcclb.setString("acclb_code", nacclbCode);
			mesMoLbwpAcclbList.add(mesMoLbwpAcclb);


			String sql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date, remark\n" +
					" from mes_mo_lb_acclb\n" +
					" where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code and acclb_code <>:acclb_code ";
			// The scanned row itself supplies the bind values, so this finds rows for the same lot
			// and process that sit on carriers other than this row's own.
			DataTable  dataTable = masterDaoHelper.select(sql, mesMoLbAcclbDataRow);
			//如果新旧不同，则移库
			if (dataTable.isNotEmpty()) {//获取新旧不一致的acclb关联的其他lbcode
				for (DataRow otherMesMoLbwpAcclb : dataTable.getRows()) {
					seq = seq + 1;
					DataRow addMesMoLbwpAcclb = DataRowImpl.create();
					addMesMoLbwpAcclb.addAll(otherMesMoLbwpAcclb);
					addMesMoLbwpAcclb.setString("lbwp_id", lbwpId);
					addMesMoLbwpAcclb.setLong("seq", seq);
					mesMoLbwpAcclbList.add(addMesMoLbwpAcclb);
				}
			}

			// Unbinds the old carrier row by clearing lb_code and mo_tpwp_id and setting is_use to
			// n. The old_ fields hold the values as they were read.
			DataRow update = DataRowImpl.create();
			update.setObject("old_mo_acclb_id", mesMoLbAcclbDataRow.getObject("mo_acclb_id"));
			update.setObject("old_lb_code", mesMoLbAcclbDataRow.getObject("lb_code"));
			update.setObject("old_mo_tpwp_id", mesMoLbAcclbDataRow.getObject("mo_tpwp_id"));
			update.setObject("old_is_use", mesMoLbAcclbDataRow.getObject("is_use"));
			update.setString("lb_code", null);
			update.setString("mo_tpwp_id", null);
			update.setString("is_use", "n");
			masterDaoHelper.updateTable("mes_mo_lb_acclb", update);
		}





		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", orgCode);
		dataRow.setString("mo_code", moCode);
		dataRow.setString("acclb_code", nacclbCode);
		String acclbSql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date, remark\n" +
				" from mes_mo_lb_acclb \n" +
				"  where org_code =:org_code and mo_code =:mo_code and acclb_code =:acclb_code and lb_code is null and is_use = 'n'";
		// This runs after the unbind loop. It picks up idle rows of the new carrier code (no lot,
		// is_use n) so they can be reused before any new row is inserted.
		DataTable dataTable = masterDaoHelper.select(acclbSql, dataRow);

		for (DataRow mesMoLbAcclbDataRow : mesMoLbAcclbDataTable.getRows()) {
			if (dataTable.isNotEmpty()){//可重复利用旧条码绑定
				// remove(0) consumes the idle row, so each one is rebound at most once. Once the
				// idle rows run out, the remaining lots fall through to inserts.
				DataRow newMesMoLbAcclb = dataTable.remove(0);

				DataRow update = DataRowImpl.create();
				update.setObject("old_mo_acclb_id", newMesMoLbAcclb.getObject("mo_acclb_id"));
				update.setObject("old_lb_code", newMesMoLbAcclb.getObject("lb_code"));
				update.setObject("old_mo_tpwp_id", newMesMoLbAcclb.getObject("mo_tpwp_id"));
				update.setObject("old_is_use", newMesMoLbAcclb.getObject("is_use"));
				update.setString("lb_code", mesMoLbAcclbDataRow.getString("lb_code"));
				update.setString("mo_tpwp_id", mesMoLbAcclbDataRow.getString("mo_tpwp_id"));
				update.setString("is_use", "y");
				masterDaoHelper.updateTable("mes_mo_lb_acclb", update);
			}
			else {//新创建acclb
				DataRow add = DataRowImpl.create();
				add.setString("mo_acclb_id", uuidHelper.next());
				add.setString("org_code", mesMoLbAcclbDataRow.getString("org_code"));
				add.setString("mo_code", mesMoLbAcclbDataRow.getString("mo_code"));
				add.setString("acclb_code", nacclbCode);
				add.setString("bs_mo_lb_stdacc_id", mesMoLbAcclbDataRow.getString("bs_mo_lb_stdacc_id"));
				add.setString("lb_code", mesMoLbAcclbDataRow.getString("lb_code"));
				add.setString("mo_tpwp_id", mesMoLbAcclbDataRow.getString("mo_tpwp_id"));
				add.setString("is_use", "y");
				add.setString("is_print", "n");
				masterDaoHelper.insertTable("mes_mo_lb_acclb", add);
			}
		}

		// If the table had no rows, the list is empty and the batch insert is skipped.
		if (mesMoLbwpAcclbList.size() > 0) {
			masterDaoHelper.insertTable("mes_mo_lbwp_acclb", mesMoLbwpAcclbList);
		}
	}
    /**
     * The start code is always added before the query, so the list holds at least that code even
     * when no rows match. Each returned code is then expanded the same way, depth first.
     */
    private void getTflbByStartLb(String orgCode, String moCode, String startLbCode,
			List<String> tfLbCodes) {
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", orgCode);
		dataRow.setString("mo_code", moCode);
		dataRow.setString("lb_code", startLbCode);
		tfLbCodes.add(startLbCode);
		String sql = "select lb_code from mes_mo_tflb where org_code =:org_code and mo_code =:mo_code and lb_code =:new_lb_code";
		DataTable dataTable = masterDaoHelper.select(sql, dataRow);
		if (dataTable.isNotEmpty()) {
			for (DataRowImpl mesMoTflb : dataTable.getRows()) {
				String lbCode = mesMoTflb.getString("lb_code");
				getTflbByStartLb(orgCode, moCode, lbCode, tfLbCodes);
			}
		}
	}
    /**
     * Rejects a new carrier code when the old carrier is missing, when the new code breaks the old
     * carrier type's label rule, or when the code is already used and is_chk_ootime is y. Returns
     * the old carrier row.
     */
    private DataRow checkNewAcclbCode(DataRow mesWpContext) {
		// 检查新载具编码
		checkHelper.checkParams(mesWpContext, new String[] { "org_code", "mo_code", "oacclb_code", "nacclb_code", "lb_code" }, 3L);
		// 1.判断旧载具是否存在，如果存在，取出旧载具rule
		String sql = "select a.*, lt.olbrule_code from mes_mo_lb_acclb a\n" +
				" left join bs_lbtype lt on a.acclbtype_code = lt.lbtype_code and a.org_code = lt.org_code\n" +
				" where a.org_code =:org_code and a.mo_code =:mo_code and a.acclb_code =:oacclb_code";
		DataRow mesMoLbAcclbDataRow = masterDaoHelper.selectOne(sql, mesWpContext);
		if (null == mesMoLbAcclbDataRow) {
			throw new BusinessException(
					checkHelper.getColumnUndefinedMsg(mesWpContext, new String[] { "org_code", "mo_code", "oacclb_code" }));
		}
		// The label rule is checked only when the old carrier's type has an olbrule_code.
		if (mesMoLbAcclbDataRow.existsAndNotEmpty("olbrule_code")) {// 判断旧载具是否设置规则
			// 3.判断新载具编码是否符合旧载具的规则
			DataRow dataRow = DataRowImpl.create();
			dataRow.setString("aorg_code", mesMoLbAcclbDataRow.getString("org_code"));
			dataRow.setString("aolbrule_code", mesMoLbAcclbDataRow.getString("olbrule_code"));
			dataRow.setString("alabel_id", mesWpContext.getString("nacclb_code"));
			bsService.bsCheckOllabel(dataRow);
		}
		// 4.检查新载具编号是否被使用
		String queryForNewLb = "select * from mes_mo_lb_acclb\n" +
				" where org_code =:org_code and acclb_code =:nacclb_code ";
		DataTable dataTable = masterDaoHelper.select(queryForNewLb, mesWpContext);
		if (dataTable.isNotEmpty()) {// 若是否检查出站时间为Y，则新载具不可使用已使用过的载具
			// Only the first existing row decides the is_chk_ootime setting. isChkOotime throws if
			// no bs_mo_lb_stdacc row matches.
			DataRow mesMoLbAcclbExist = dataTable.get(0);
			String isChkOotime = isChkOotime(mesMoLbAcclbExist.getString("org_code"), mesMoLbAcclbExist.getString("mo_code"),
					mesMoLbAcclbExist.getString("acclbtype_code"));
			if ("y".equals(isChkOotime) && null != mesMoLbAcclbExist) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0512", new Object[] { mesWpContext.getString("nacclb_code"), mesMoLbAcclbExist.getString("lb_code") }));
			}
		}
		return mesMoLbAcclbDataRow;
	}
    /**
     * Any check_type other than "old", including null, runs the new-carrier check.
     */
    public DataRow acclbCodeCheck(DataRow mesWpContext) {
		String checkType = mesWpContext.getString("check_type");
		if ("old".equals(checkType)) {
			return checkOldAcclbCode(mesWpContext);
		}
		else {
			return checkNewAcclbCode(mesWpContext);
		}
	}
    private DataRow checkOldAcclbCode(DataRow mesWpContext) {
		// 检查载具编码
		checkHelper.checkParams(mesWpContext, new String[] { "org_code", "mo_code", "oacclb_code", "lb_code" }, 3L);
		// 1.检查旧载具编号是否存在
		String sql = "select * from mes_mo_lb_acclb\n" +
				" where org_code =:org_code and mo_code =:mo_code and acclb_code =:oacclb_code ";
		DataRow mesMoLbAcclbDataRow = masterDaoHelper.selectOne(sql, mesWpContext);
		if (null == mesMoLbAcclbDataRow) {
			throw new BusinessException(
					checkHelper.getColumnUndefinedMsg(mesWpContext, new String[] { "org_code", "mo_code", "oacclb_code" }));
		}
		// 2.载具绑定的批次与当前批次一致时通过
		if (mesWpContext.getString("lb_code").equals(mesMoLbAcclbDataRow.getString("lb_code"))) {
			return mesMoLbAcclbDataRow;
		}
		// 3.否则根据载具绑定的批次取得转换批次，判断当前批次是否在其中
		List<String> tfLbCodes = new ArrayList<String>();
		getTflbByStartLb(mesMoLbAcclbDataRow.getString("lb_code"), tfLbCodes);
		// The scanned lot also passes when it appears in the transformation list built from the
		// carrier's bound lot.
		if (tfLbCodes.contains(mesWpContext.getString("lb_code"))) {
			return mesMoLbAcclbDataRow;
		}
		throw new BusinessException(messageHelper.getAsFormat("mes.msg.0513", new Object[] { mesWpContext.getString("oacclb_code"), mesWpContext.getString("lb_code") }));
	}
    private void getTflbByStartLb(String startLbCode, List<String> tfLbCodes) {
	}
    private String isChkOotime(String orgCode, String moCode, String acclbtypeCode) {
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", orgCode);
		dataRow.setString("mo_code", moCode);
		dataRow.setString("sub_lbtype_code", acclbtypeCode);
		String sql = "select is_chk_ootime from bs_mo_lb_stdacc\n" +
				" where org_code =:org_code and mo_code =:mo_code and sub_lbtype_code =:sub_lbtype_code";
		DataRow bsMoLbStdaccDataRow = masterDaoHelper.selectOne(sql, dataRow);
		if (null == bsMoLbStdaccDataRow) {
			throw new BusinessException(
					checkHelper.getColumnUndefinedMsg(dataRow, new String[] { "org_code", "mo_code", "sub_lbtype_code" }));
		}
		return bsMoLbStdaccDataRow.getString("is_chk_ootime");
	}
    /**
     * Raises an exce_025 alarm once this process's NG count reaches the threshold. Nothing happens
     * unless ctn_ng_qty or mesp0110 is above zero.
     */
    private void monitorNg(DataRow mesWpContext) {
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
		BigDecimal mesP0110 = bsPhasePrmService.getNumeric(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0110", false);
		if (NumberUtils.greater(mesP0110, BigDecimal.ZERO) || NumberUtils.greater(wpInfo.getNumeric("ctn_ng_qty"), BigDecimal.ZERO)) {
			DataRow oldBsMoProgWpDataRow = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
			String sql = "select wp_ngqty_seq from bs_mo_prog_wp\n" +
					" where org_code =:org_code and mo_code =:mo_code and seq =:seq";
			DataRow bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, oldBsMoProgWpDataRow);
			// 获取NG数
			BigDecimal maxCount = BigDecimal.ZERO;
			// ctn_ng_qty takes precedence over mesp0110. For example, with ctn_ng_qty 3 and
			// mesp0110 5 the threshold is 3, so wp_ngqty_seq 3 raises the alarm. With ctn_ng_qty 0
			// the threshold is 5.
			if (NumberUtils.greater(wpInfo.getNumeric("ctn_ng_qty"), BigDecimal.ZERO)) {// 网点工序刷材包报废NG数判断
				maxCount = wpInfo.getNumeric("ctn_ng_qty");
			}
			else {// mesp0110 NG报警阀值
				maxCount = mesP0110;
			}
			// 达到NG数产生报警信息
			if (NumberUtils.greaterEqual(bsMoProgWpDataRow.getNumeric("wp_ngqty_seq"), maxCount)) {
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("org_code", mesWpContext.getString("org_code"));
				dataRow.setString("exce_code", "exce_025");
				
				sql = "select 1 from bs_exce where org_code =:org_code and exce_code =:exce_code";
				// The alarm is skipped when exce_025 is not defined for the org.
				if(!masterDaoHelper.hasData(sql, dataRow)) {
					return; 
				}
				
				dataRow.setString("doc_code", moInfo.getString("mo_code"));
				dataRow.setString("wp_code", wpInfo.getString("wp_code"));
				dataRow.setInt("exce_hand_stat", 0);
				sql = "select 1 from bs_exce_handle\n" + 
						" where org_code =:org_code and doc_code =:doc_code and wp_code =:wp_code and exce_code =:exce_code and exce_hand_stat =:exce_hand_stat";
				// An open handling row (exce_hand_stat 0) for the same mo, process and exception
				// blocks a duplicate alarm.
				if (masterDaoHelper.hasData(sql, dataRow)) {
					return;
				}
				DataRow bsExceHandleDto = DataRowImpl.create();
				bsExceHandleDto.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
				bsExceHandleDto.setString("org_code", mesWpContext.getString("org_code"));
				bsExceHandleDto.setString("doc_code", moInfo.getString("mo_code"));
				bsExceHandleDto.setString("exce_code", "exce_025");
				bsExceHandleDto.setString("wp_code", wpInfo.getString("wp_code"));

				bsExceHandleDto.setString("pl_code", moInfo.getString("pl_code"));
				bsExceHandleDto.setString("wu_code", mesWpContext.getString("wu_code"));
				bsExceHandleDto.setString("dev_code", mesWpContext.getString("dev_code"));

				bsExceHandleDto.setInt("exce_hand_stat", 0);
				bsExceHandleDto.setNumeric("exce_hand_value", bsMoProgWpDataRow.getNumeric("wp_ngqty_seq"));
				bsExceHandleDto.setString("mtrl_code", moInfo.getString("prod_code"));
				bsExceHandleDto.setInt("exce_src", 0);
				bsExceHandleDto.setString("exce_info",messageHelper.getAsFormat("mes.msg.1107", new Object[] { maxCount }));
				masterDaoHelper.insertTable("bs_exce_handle", bsExceHandleDto);
			}
		}
	}
    /**
     * Routes unfinished NG lots to the NG disposal station by building a context with wp_rs 1 and
     * submitting it. Processes set to auto-dispose or auto-scrap are left alone.
     */
    private void autoRp(DataRow mesWpContext) {
		DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		
		if("y".equals(wpInfo.getString("is_ngdeal_wp"))) {//该工位设置自动处置
			return;
		}
		
		if("y".equals(wpInfo.getString("is_auto_scrap"))) {//该设置自动报废
			return;
		}
		
		List<DataRow> finalLbList = mesWpContext.getObject("final_lb_list", List.class);
		
		// A lot qualifies only when final_rs is 0, it is not process-complete, its quantity is
		// above zero and it is not marked for auto-scrap.
		List<DataRow> ngLbs = finalLbList.stream() .filter(l -> (l.getInt("final_rs")==0 && 
													"n".equals(l.getString("is_wp_cmp")) && NumberUtils.greater(l.getNumeric("lb_qty"), BigDecimal.ZERO)&&
													"n".equals(l.getString("ng_is_auto_scrap")))).collect(Collectors.toList());
		
		if(ngLbs.size() < 1) {//没有NG及未制程完成的产品批不处置
			return;
		}

		List<DataRowImpl> bsMoTpwps = masLbScanCheckService.getNextLbwps(0, wpInfo.getString("wp_code"), "n", mesWpContext);
		// Failing to find an NG station is an error, whereas failing to find the step after it
		// (below) only returns.
		if (bsMoTpwps == null || bsMoTpwps.size() < 1) {// 获取不到下一站工位时报错
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0862", new Object[] { ngLbs.get(0).getString("lb_code") }));
		}
		
		DataRow ngWp = bsMoTpwps.get(0);
		// pre_tp_seq carries the current step's sequence into the query. The first branch finds
		// earlier steps (tp_seq not above it), the second finds the first later collection step.
		ngWp.setLong("pre_tp_seq", wpInfo.getLong("tp_seq"));
		
		String sql = "select a.wp_code, b.wp_name, 0 rw from bs_mo_tpstru a\n" + 
				" left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n" + 
				" where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq <=:pre_tp_seq and a.is_pre_pass = 'y'\n" + 
				"union all \n" + 
				"select wp_code, wp_name, rw from (\n" + 
				"select a.wp_code, b.wp_name, row_number() over (order by pre_tp_seq) rw from bs_mo_tpstru a\n" + 
				"  left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code\n" + 
				" where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq >:pre_tp_seq and a.tp_seq = (select bmt1.tp_seq from bs_mo_tpstru bmt1\n" + 
				" left join bs_mo_tpwp bmt2 on bmt1.org_code = bmt2.org_code and bmt1.mo_code = bmt2.mo_code and bmt1.tp_code = bmt2.tp_code and bmt1.wp_code = bmt2.wp_code\n" + 
				" where bmt1.org_code =:org_code and bmt1.mo_code =:mo_code and bmt1.pre_tp_clct_seq =:pre_tp_seq and bmt1.is_pre_pass = 'y' and bmt2.is_clct_wp = 'y')\n" + 
				") x where rw = 1";
		DataTable nextWpDataTable = masterDaoHelper.select(sql, ngWp);
		// 检查下一站工位
		bsMoTpwps = nextWpDataTable.getRows();
		// With several candidates, only the one whose wp_code equals the current process is kept.
		if(bsMoTpwps.size() > 1) {
			bsMoTpwps = nextWpDataTable.stream()
					.filter(bsMoTpwp -> wpInfo.getString("wp_code").equals(bsMoTpwp.getString("wp_code"))).collect(Collectors.toList());
			
		}
		// Without exactly one next process, nothing is disposed and no error is raised.
		if (bsMoTpwps == null || bsMoTpwps.size() != 1) {
			return; // 未获取到唯一的下一站工位时不处理
		}
		
		DataRow ngNextWp = bsMoTpwps.get(0);
		
		DataRow rpContext = DataRowImpl.create();
		rpContext.setString("org_code", mesWpContext.getString("org_code"));
		rpContext.setString("mo_code", mesWpContext.getString("mo_code"));
		rpContext.setString("is_lbwp_by_grp", mesWpContext.getString("is_lbwp_by_grp"));
		rpContext.setInt("wp_rs", 1);
		rpContext.setString("wp_code", ngWp.getString("wp_code"));
		rpContext.setString("next_tpwp_code", ngNextWp.getString("wp_code"));
		
		if(mesWpContext.existsAndNotEmpty("cl_code")) {//夹具信息
			rpContext.setString("cl_code", mesWpContext.getString("cl_code"));
		}

        DataTable dataTable = new DataTable();
		for(DataRow curLb : ngLbs) {
			if(curLb.getInt("final_rs")==0) {
				DataRowImpl rpLb = new DataRowImpl();
				rpLb.addAll(curLb);
				rpLb.setInt("cur_rs", rpContext.getInt("wp_rs"));
				rpLb.setInt("final_rs", rpContext.getInt("wp_rs"));
				
				// The judge type defaults to 1 when the lot has none, and the whole lb_qty is
				// judged.
				if(curLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
					rpLb.setInt("lbwp_ng_judge_type", curLb.getInt("lbwp_ng_judge_type"));
				}else {
					rpLb.setInt("lbwp_ng_judge_type", 1);
				}
				
				rpLb.setNumeric("lbwp_ng_judge_qty", curLb.getNumeric("lb_qty"));
				dataTable.add(rpLb);
			}
		}
		
		rpContext.setObject("cur_lbs", dataTable);
		if(mesWpContext.existsAndNotEmpty("lbwp_qcs")) {
			rpContext.setObject("lbwp_rps", mesWpContext.getObject("lbwp_qcs"));
		}
		this.submit(rpContext);
	}
    private void nextWpNeedMesToSmt(DataRow mesWpContext) {
	}
}
