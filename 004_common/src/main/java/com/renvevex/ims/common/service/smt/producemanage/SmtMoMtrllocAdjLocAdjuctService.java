/*
 * Relocates one material position of a production order (MO) on the SMT line from an old
 * device/sub/position to a new one. locAdjuct drives a fixed sequence: record the adjustment, back
 * up the MO's material positions, take the LPN that is on the old position offline, unbind its
 * feeders, rewrite bs_mo_mtrlloc and bs_mn_lpn to the new position, cancel pre-issue orders on
 * both rack positions, and finally call commonSave. Lookups made once in locAdjuct are shared with
 * the later private steps through an extParam row. The steps must run in this order, because
 * several read old-position rows that the updates later rewrite. queryMoMtrllocOfLocAdjuct is a
 * separate read that lists the materials at one position.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;

import org.apache.commons.compress.utils.Lists;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * 类描述：SMT站位调整
 */
public class SmtMoMtrllocAdjLocAdjuctService extends BaseService {
	/**
	 * Turns the numeric adj_type into its display name for the remark text in steps 9 and 10.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Used only in step 8 to write one event log per LPN that is moved.
	 */
	@Autowired
	private BsService bsService;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	/**
	 * Supplies every bs_mo_mtrlloc and bs_mn_lpn query used here and the closing commonSave.
	 */
	@Autowired
	private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;
	@Autowired
	private SmtMaterialCommonService smtMaterialCommonService;
	/**
	 * Unbinds feeders for each feeder-bound LPN in step 5.
	 */
	@Autowired
	private SmtEquipCommonService smtEquipCommonService;
	/**
	 * Runs the offline check and then the offline save for the newest LPN on the old position.
	 */
	@Autowired
	private MesLpnOfflineService mesLpnOfflineService;
	/**
	 * Cancels pre-issue orders on the old and new positions when they are rack positions.
	 */
	@Autowired
	private SmtRelieveCommonService smtRelieveCommonService;

	/**
	 * bsMoDb is the caller's already-loaded MO row; only prod_code and pl_code are read from it
	 * here, when the adjustment record is written.
	 */
	public DataRow locAdjuct(DataRow params, DataRow bsMoDb) {

		// 1 参数校验
		checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "adj_type", "adj_code", "dev_code_old",
				"sub_code_old", "pos_code_old", "dev_code_new", "sub_code_new", "pos_code_new" }, 3L);
		// These three values are read once and reused; adj_code is also what the caller gets back.
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String adjCode = params.getString("adj_code");

		// 2 插入mes_mo_mtrlloc_adj
		this.insertMesMoMtrllocAdj(params, bsMoDb);

		// 3 插入bs_mo_mtrlloc_bak
		DataRow mtrllocParam = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, //
				new String[] { "org_code", "mo_code" });
		// The backup query filters only on org_code and mo_code, so every material position of the
		// MO is copied, not just the one being moved.
		DataTable moMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
		if (moMtrllocTable.isNotEmpty()) {
			for (DataRow moMtrlloc : moMtrllocTable.getRows()) {
				DataRow insertlocBakRow = DataRowImpl.create();
				// Each backup row is tagged with adj_code so the snapshot can be matched to this
				// adjustment; it is taken before step 7 changes any position.
				insertlocBakRow.setObject("adj_code", adjCode);
				insertlocBakRow.addAll(moMtrlloc);
				masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", insertlocBakRow);
			}
		}

		// 4 SMTLPN下线
		this.invokeLpnOffline(params);

		// 5 SMTfeeder解绑存储
		this.invokeFeederUnBind(params);

		// 6.1 为extParam提供mo_mtrlloc_table的DataTable表
		mtrllocParam.clear();
		// The reused parameter row is cleared and refilled with the old position. This query must
		// run before step 7, because once positions are rewritten nothing would match the old
		// dev/sub/pos.
		mtrllocParam.setString("org_code", orgCode);
		mtrllocParam.setString("mo_code", moCode);
		mtrllocParam.setString("dev_code", params.getString("dev_code_old"));
		mtrllocParam.setString("sub_code", params.getString("sub_code_old"));
		mtrllocParam.setString("pos_code", params.getString("pos_code_old"));
		DataTable bsMoMtrllocSingleMainTable = smtMoMtrllocAdjCommonService.queryMoMtrllocByMoDevSubPos(mtrllocParam);
		// 6.2 为extParam提供bs_dev_db
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("dev_code", params.getString("dev_code_new"));
		// The new device row is needed for its dmd_code, which with the new sub and pos codes keys
		// the bs_dev_md_pos lookup; both results are used below without a null check.
		DataRow bsDevDb = checkHelper.checkData("bs_dev", p, 3L);
		// 6.3 为extParam提供bs_dev_md_pos_db
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("dmd_code", bsDevDb.getString("dmd_code"));
		p.setString("sub_code", params.getString("sub_code_new"));
		p.setString("pos_code", params.getString("pos_code_new"));
		DataRow bsDevMdPosDb = checkHelper.checkData("bs_dev_md_pos", p, 3L);
		// 6.4 将6.1-6.3的结果放入extParam来传递
		DataRow extParam = DataRowImpl.create();
		// Steps 7 to 11 read these shared values instead of querying again, so all of them see the
		// old-position rows as they were before step 7.
		extParam.setObject("bs_mo_db", bsMoDb);
		extParam.setObject("bs_dev_db", bsDevDb);
		extParam.setObject("mo_mtrlloc_table", bsMoMtrllocSingleMainTable);
		extParam.setObject("bs_dev_md_pos_db", bsDevMdPosDb);

		// 7 BsMoMtrlloc更新站位
		this.updateMoMtrlloc(params, extParam);

		// 8 处理在盘中的物料bs_mn_lpn
		this.updateBsMnLpnOfMpStat(params, extParam);

		// 9 处理老的位置仓
		this.invokeSmtRemovePreSlOfAdjOld(params, extParam);

		// 10 处理新的位置仓
		this.invokeSmtRemovePreSlOfAdjNew(params, extParam);

		// 11 处理换料位的物料
		this.updateBsMnLpnOfStayChangeStat(params, extParam);
		// 12 "调整站位"-"和结束"（只有前面操作都没问题后才执行此步骤）
		smtMoMtrllocAdjCommonService.commonSave(params);
		// The caller gets back only the adjustment code.
		DataRow result = DataRowImpl.create();
		result.setString("adj_code", adjCode);
		return result;
	}

	/**
	 * extParam is accepted but not read. LPN rows found by the *_t position columns (with
	 * mn_code_t equal to the MO code) get new *_t values, and each update row also carries the
	 * row's current values and mn_inc as old_* fields.
	 */
	private void updateBsMnLpnOfStayChangeStat(DataRow params, DataRow extParam) {
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		// 11.1 查询旧站位上待换料的bs_mn_lpn
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mn_code_t", moCode);
		p.setObject("dev_code_t", params.getObject("dev_code_old"));
		p.setObject("sub_code_t", params.getObject("sub_code_old"));
		p.setObject("pos_code_t", params.getObject("pos_code_old"));
		DataTable stayChangeStatLpnTable = smtMoMtrllocAdjCommonService.queryBsMnLpnOfStayChangeStat(p);
		for (DataRow stayChangeStatLpn : stayChangeStatLpnTable.getRows()) {
			DataRow updateMnLpnRow = DataRowImpl.create();
			updateMnLpnRow.setObject("dev_code_t", params.getObject("dev_code_new"));
			updateMnLpnRow.setObject("pos_code_t", params.getObject("pos_code_new"));
			updateMnLpnRow.setObject("sub_code_t", params.getObject("sub_code_new"));
			updateMnLpnRow.setObject("old_dev_code_t", stayChangeStatLpn.getObject("dev_code_t"));
			updateMnLpnRow.setObject("old_pos_code_t", stayChangeStatLpn.getObject("pos_code_t"));
			updateMnLpnRow.setObject("old_sub_code_t", stayChangeStatLpn.getObject("sub_code_t"));
			updateMnLpnRow.setObject("old_mn_inc", stayChangeStatLpn.getObject("mn_inc"));
			masterDaoHelper.updateTable("bs_mn_lpn", updateMnLpnRow);

		}
	}

	/**
	 * Uses the new position's pos_type from bs_dev_md_pos; any pos_type other than 1 or 3 (for
	 * example 2) skips the cancellation.
	 */
	private void invokeSmtRemovePreSlOfAdjNew(DataRow params, DataRow extParam) {
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String adjCode = params.getString("adj_code");

		// 10.1 取新站位的位置类型
		DataRow bsDevMdPosDb = extParam.getObject("bs_dev_md_pos_db", DataRow.class);
		int newPosType = bsDevMdPosDb.getInt("pos_type");
		if (newPosType == 1 || newPosType == 3) {
			// 10.2 "料架仓位"-"取消预投放单"调用remove_tag=1
			DataRow p = DataRowImpl.create();
			p.setObject("aorg_code", orgCode);
			p.setObject("amo_code", moCode);
			p.setObject("remove_tag", 1);
			p.setObject("adev_code", params.getString("dev_code_new"));
			p.setObject("asub_code", params.getString("sub_code_new"));
			// The remark is message smt.msg.0419 filled with the adj_type display name and the
			// adj_code, so the cancelled pre-issue order can be traced to this adjustment.
			p.setObject("aremark", messageHelper.getAsFormat("smt.msg.0419", //
					columnMapHelper.getColumnValueName("adj_type", params.getInt("adj_type")), adjCode));
			smtRelieveCommonService.smtRemovePreSL(p);
		}
	}

	/**
	 * Same cancellation as for the new position, but applied to the old device and sub codes.
	 */
	private void invokeSmtRemovePreSlOfAdjOld(DataRow params, DataRow extParam) {
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String adjCode = params.getString("adj_code");

		// 9.1 取旧站位的位置类型，设备站位不存在时沿用工单站位上的类型
		DataTable bsMoMtrllocSingleMainTable = extParam.getObject("mo_mtrlloc_table", DataTable.class);

		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("dev_code", params.getString("dev_code_old"));
		DataRow bsDevOldDb = checkHelper.checkData("bs_dev", p, 3L);

		p.clear();
		p.setString("org_code", orgCode);
		p.setString("dmd_code", bsDevOldDb.getString("dmd_code"));
		p.setString("sub_code", params.getString("sub_code_old"));
		p.setString("pos_code", params.getString("pos_code_old"));
		// Unlike the lookup for the new position, this one passes 0L, and the code below allows a
		// null result when the old device has no such position.
		DataRow bsDevMdPosOldDb = checkHelper.checkData("bs_dev_md_pos", p, 0L);

		// The MO row's pos_type is the default, and a device position found above takes
		// precedence. Example: if the MO row has 2 and bs_dev_md_pos has 3, the old type is 3 and
		// cancellation runs; if the device row is missing, 2 stays and nothing is cancelled.
		int oldPosType = bsMoMtrllocSingleMainTable.get(0).getInt("pos_type");
		if (bsDevMdPosOldDb != null) {
			oldPosType = bsDevMdPosOldDb.getInt("pos_type");
		}

		if (oldPosType == 1 || oldPosType == 3) {
			// 9.2 "料架仓位"-"取消预投放单"调用remove_tag=1
			p.clear();
			p.setObject("aorg_code", orgCode);
			p.setObject("amo_code", moCode);
			p.setObject("remove_tag", 1);
			p.setObject("adev_code", params.getString("dev_code_old"));
			p.setObject("asub_code", params.getString("sub_code_old"));
			p.setObject("aremark", messageHelper.getAsFormat("smt.msg.0419", //
					columnMapHelper.getColumnValueName("adj_type", params.getInt("adj_type")), adjCode));
			smtRelieveCommonService.smtRemovePreSL(p);
		}

	}

	/**
	 * Moves the LPNs that are on the old position, as returned by queryBsMnLpnOfMpStat, and logs
	 * each move.
	 */
	private void updateBsMnLpnOfMpStat(DataRow params, DataRow extParam) {
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		DataTable bsMoMtrllocSingleMainTable = extParam.getObject("mo_mtrlloc_table", DataTable.class);
		DataRow bsDevMdPosDb = extParam.getObject("bs_dev_md_pos_db", DataRow.class);
		// 8.1 查询旧站位上的在盘bs_mn_lpn
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setObject("dev_code", params.getObject("dev_code_old"));
		p.setObject("sub_code", params.getObject("sub_code_old"));
		p.setObject("pos_code", params.getObject("pos_code_old"));
		// main_code comes from the first old-position MO row captured before step 7, so this query
		// still matches the old position.
		p.setString("main_code", bsMoMtrllocSingleMainTable.get(0).getString("main_code"));
		DataTable mpStatLpnTable = smtMoMtrllocAdjCommonService.queryBsMnLpnOfMpStat(p);
		for (DataRow mpStatLpn : mpStatLpnTable.getRows()) {
			// 8.2 更新到新站位
			DataRow updateMnLpnRow = DataRowImpl.create();
			updateMnLpnRow.setObject("dev_code", params.getObject("dev_code_new"));
			updateMnLpnRow.setObject("pos_code", params.getObject("pos_code_new"));
			updateMnLpnRow.setObject("sub_code", params.getObject("sub_code_new"));
			// pos_type is taken from the new device position, not copied from the LPN, so it can
			// change.
			updateMnLpnRow.setObject("pos_type", bsDevMdPosDb.getObject("pos_type"));
			updateMnLpnRow.setObject("old_dev_code", mpStatLpn.getObject("dev_code"));
			updateMnLpnRow.setObject("old_pos_code", mpStatLpn.getObject("pos_code"));
			updateMnLpnRow.setObject("old_sub_code", mpStatLpn.getObject("sub_code"));
			updateMnLpnRow.setObject("old_pos_type", mpStatLpn.getObject("pos_type"));
			updateMnLpnRow.setObject("old_mn_inc", mpStatLpn.getObject("mn_inc"));
			// Each update row carries the new values and old_* values plus mn_inc taken from the
			// row being moved.
			masterDaoHelper.updateTable("bs_mn_lpn", updateMnLpnRow);

			// 8.3 记录“站位调整”事务日志
			BsLogDto bsLogDto = new BsLogDto();
			DataRow logBody = bsLogDto.getBody();
			logBody.setObject("org_code", orgCode);
			// EVT_MES00009 is the same event code this class passes to the feeder unbind and
			// offline calls, so all records of one adjustment share it.
			logBody.setObject("evt_code", "EVT_MES00009");
			logBody.setObject("mtrl_code", mpStatLpn.getObject("mtrl_code"));
			logBody.setObject("lpn_id", mpStatLpn.getObject("lpn_id"));
			logBody.setObject("lpn", mpStatLpn.getObject("lpn"));
			logBody.setObject("mo_code", moCode);
			DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
			// The log detail row copies the four new and four old position columns from the update
			// row.
			BsUtils.setColumnCodeAndValueFromRow(otherBsLogRow, updateMnLpnRow, //
					new String[] { "dev_code", "sub_code", "pos_code", "pos_type", //
							"old_dev_code", "old_sub_code", "old_pos_code", "old_pos_type" });
			bsService.insertBsLog(bsLogDto);
		}
	}

	private void updateMoMtrlloc(DataRow params, DataRow extParam) {
		DataTable bsMoMtrllocSingleMainTable = extParam.getObject("mo_mtrlloc_table", DataTable.class);
		DataRow bsDevMdPosDb = extParam.getObject("bs_dev_md_pos_db", DataRow.class);

		// Writes one update per old-position MO row. New pos_type and track_num come from the new
		// bs_dev_md_pos row, and old_mtrlloc_id with the other old_* values carries each row's
		// current values.
		for (DataRow moMtrllocMainRow : bsMoMtrllocSingleMainTable.getRows()) {
			DataRow updateMoMtrllocRow = DataRowImpl.create();
			updateMoMtrllocRow.setObject("dev_code", params.getObject("dev_code_new"));
			updateMoMtrllocRow.setObject("sub_code", params.getObject("sub_code_new"));
			updateMoMtrllocRow.setObject("pos_code", params.getObject("pos_code_new"));
			updateMoMtrllocRow.setObject("pos_type", bsDevMdPosDb.getObject("pos_type"));
			updateMoMtrllocRow.setObject("track_num", bsDevMdPosDb.getObject("track_num"));
			updateMoMtrllocRow.setObject("old_dev_code", moMtrllocMainRow.getObject("dev_code"));
			updateMoMtrllocRow.setObject("old_sub_code", moMtrllocMainRow.getObject("sub_code"));
			updateMoMtrllocRow.setObject("old_pos_code", moMtrllocMainRow.getObject("pos_code"));
			updateMoMtrllocRow.setObject("old_pos_type", moMtrllocMainRow.getObject("pos_type"));
			updateMoMtrllocRow.setObject("old_track_num", moMtrllocMainRow.getObject("track_num"));
			updateMoMtrllocRow.setObject("old_mtrlloc_id", moMtrllocMainRow.getObject("mtrlloc_id"));
			masterDaoHelper.updateTable("bs_mo_mtrlloc", updateMoMtrllocRow);
		}
	}

	/**
	 * Only LPNs on the old position that match bind_feeder "y" are unbound; with none, the method
	 * returns without any call.
	 */
	private void invokeFeederUnBind(DataRow params) {
		// 5.1 查询旧站位上绑定了feeder的bs_mn_lpn
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "mo_code" });
		p.setObject("dev_code", params.getObject("dev_code_old"));
		p.setObject("sub_code", params.getObject("sub_code_old"));
		p.setObject("pos_code", params.getObject("pos_code_old"));
		p.setObject("bind_feeder", "y");
		DataTable dataTable = smtMoMtrllocAdjCommonService.queryBsMnLpn(p);
		if (dataTable.isEmpty()) {
			return;
		}
		// 5.2 feeder解绑
		dataTable.forEach(mnLpn -> {
			DataRow lpnRow = new DataRowImpl();
			lpnRow.setString("aorg_code", params.getString("org_code"));
			// The whole LPN row is passed as dr_mn_lpn, together with the org code and the shared
			// event code.
			lpnRow.setObject("dr_mn_lpn", mnLpn);
			lpnRow.setObject("evt_code", "EVT_MES00009");
			smtEquipCommonService.smtFeederUnBindByMnInc(lpnRow);
		});
	}

	/**
	 * Only the single newest on-position LPN of the old position is checked and taken offline, not
	 * all of them.
	 */
	private void invokeLpnOffline(DataRow params) {
		// 4.1 处于"未投放"的bs_mn_lpn不下线
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "mo_code" });
		p.setObject("dev_code", params.getObject("dev_code_old"));
		p.setObject("sub_code", params.getObject("sub_code_old"));
		p.setObject("pos_code", params.getObject("pos_code_old"));
		// 4.2 取在盘(2)
		p.setObject("lpn_mp_stat", 2);
		DataTable dataTable = smtMoMtrllocAdjCommonService.queryBsMnLpn(p);
		if (dataTable.isEmpty()) {
			return;
		}

		// 4.3 找到时间最新的行，来精确做校验（其他行不需要）
		List<DataRowImpl> samePosRackLpnList = dataTable.getRows();
		// Rows without ld_date are put first; the rest sort newest first. Example: dates of the
		// 3rd and 1st put the 3rd-dated row ahead.
		samePosRackLpnList.sort((e1, e2) -> {
			if (e1.notExistsOrIsEmpty("ld_date")) {
				return -1;
			}
			if (e2.notExistsOrIsEmpty("ld_date")) {
				return 1;
			}
			return e2.getDate("ld_date").compareTo(e1.getDate("ld_date"));
		});
		// Index 0 is safe here because the empty case returned above.
		DataRow samePosRackLpn = samePosRackLpnList.get(0);

		// 4.4 SMTmes下线切换料架增加判断
		DataRow lpnRow = new DataRowImpl();
		lpnRow.setObject("aorg_code", samePosRackLpn.getObject("org_code"));
		lpnRow.setObject("alpn_id", samePosRackLpn.getObject("lpn_id"));
		lpnRow.setObject("evt_code", "EVT_MES00009");
		DataRow lpnOffineDataRow = DataRowImpl.create();
		// The same lpnOffineDataRow instance goes to checkLpnOffline and then to saveLpnOffline,
		// so anything the check writes into it reaches the save; the check always runs first.
		mesLpnOfflineService.checkLpnOffline(lpnRow, lpnOffineDataRow);

		// 4.5 mesLpnOfflineService.saveLpnOffline
		mesLpnOfflineService.saveLpnOffline(lpnRow, lpnOffineDataRow);
	}

	/**
	 * Writes the adjustment header from the request and from the MO row before any other table is
	 * touched.
	 */
	private void insertMesMoMtrllocAdj(DataRow params, DataRow bsMoDb) {
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String adjCode = params.getString("adj_code");
		// 2.1 插入mes_mo_mtrlloc_adj
		DataRow insertAdjRow = DataRowImpl.create();
		insertAdjRow.setObject("org_code", orgCode);
		insertAdjRow.setObject("adj_code", adjCode);
		insertAdjRow.setObject("mo_code", moCode);
		insertAdjRow.setObject("adj_type", params.getObject("adj_type"));
		insertAdjRow.setObject("prod_code", bsMoDb.getObject("prod_code"));
		insertAdjRow.setObject("pl_code", bsMoDb.getObject("pl_code"));
		insertAdjRow.setObject("dev_code_old", params.getObject("dev_code_old"));
		insertAdjRow.setObject("dev_code_new", params.getObject("dev_code_new"));
		insertAdjRow.setObject("sub_code_old", params.getObject("sub_code_old"));
		insertAdjRow.setObject("sub_code_new", params.getObject("sub_code_new"));
		insertAdjRow.setObject("pos_code_old", params.getObject("pos_code_old"));
		insertAdjRow.setObject("pos_code_new", params.getObject("pos_code_new"));
		// adj_cause is written only when the request carries a non-empty value; otherwise the
		// column is left out of the insert.
		if (params.existsAndNotEmpty("adj_cause")) {
			insertAdjRow.setObject("adj_cause", params.getObject("adj_cause"));
		}
		// 未指定审核人时使用当前用户，并校验其确认权限
		String auditUser = requestHelper.getUser().getUserCode();
		if (params.existsAndNotEmpty("audit_user")) {
			auditUser = params.getString("audit_user");
		} else {
			authorityHelper.checkUrl("confirm", orgCode);
		}
		insertAdjRow.setObject("audit_user", auditUser);
		masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", insertAdjRow);
	}

	/**
	 * Returns an empty row with no mtrl_det key when nothing is at the given position; callers
	 * must allow for the key being absent.
	 */
	public DataRow queryMoMtrllocOfLocAdjuct(DataRow params) {

		// 1.1 参数校验
		checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "dev_code", "sub_code", "pos_code" }, 3L);
		DataRow result = DataRowImpl.create();
		// 1.2 查询bs_mo_mtrlloc
		DataTable dataTable = smtMoMtrllocAdjCommonService.queryMoMtrllocByMoDevSubPos(params);
		if (dataTable.isEmpty()) {
			return result;
		}
		// 1.3 组装物料明细
		List<DataRow> mtrlDetList = Lists.newArrayList();
		// Each material row is reduced to six columns, in query order.
		for (DataRow dataRow : dataTable.getRows()) {
			DataRow mtrlRow = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(mtrlRow, dataRow, new String[] { "global_id", "mtrl_code", "is_main",
					"mtrl_lev", "mtrl_name", "mtrl_desc" });
			mtrlDetList.add(mtrlRow);
		}
		result.setObject("mtrl_det", mtrlDetList);
		return result;
	}
}
