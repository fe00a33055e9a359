/*
 * Takes a steel mesh (mmd_type 2) offline in two steps. scanSteelMeshCodeLogic checks the scanned
 * tool, refuses it if an MO it is linked to is technically frozen or the user lacks line rights,
 * and returns a preview row. saveInternal takes that row, clears the tool's location and unlinks
 * its mes_mo_eam records. The preview row's keys (aorg_code, agw_code, dseam, bs_mtool_row) are
 * the ones saveInternal expects. The enableEam flag picks whether the tool is checked and updated
 * through the EAM common service or by direct bs_mtool queries, and each entry point ends with a
 * custom interface hook.
 */
package com.renvevex.ims.common.service.smt.equipmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Holds no state of its own between calls; the scan result is carried to the save only by the
 * caller passing the returned row back in.
 */
public class SmtSteelMeshOfflineService extends BaseService {
	@Autowired
	private BsService bsService;
	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private EamMtoolCommonService	eamMtoolCommonService;

	@Autowired
	private SmtServiceIntercept smtServiceIntercept;

	//提交进入预览页面
	public DataRow scanSteelMeshCodeLogic(DataRow params) {
		// Copy of the input taken before any work, passed to the custom hook alongside params.
		DataRow custInParams = DataRowImpl.create();
		custInParams.addAll(params);

		DataRow bsMtoolRow = null;
		// With EAM on, the tool row comes from the "dsmtool" entry of the EAM check, and ammd_type
		// 2 mirrors the local mmd_type 2 rule; otherwise the four local checks in
		// checkSteelMeshWithMtool apply.
		if (enableEam()) {
			DataRow p = DataRowImpl.create();
			p.setString("aorg_code", params.getString("org_code"));
			p.setString("amtool_code", params.getString("mtool_code"));
			p.setInt("ammd_type", 2);
			DataRow resultRow = eamMtoolCommonService.eamCheckMtoolForOffline(p);
			bsMtoolRow = resultRow.getObject("dsmtool",DataRow.class);
		}else {
		//step1:檢查綱板編碼
		 bsMtoolRow = checkSteelMeshWithMtool(params);
		}
		// Codes are read from the stored tool row rather than from params, so later queries use
		// the values held in bs_mtool.
		String orgCode = bsMtoolRow.getString("org_code");
		String mtoolCode = bsMtoolRow.getString("mtool_code");
		//step2:獲取關聯mo的eam
		DataTable dsEamTable = getDsEam(orgCode, mtoolCode);
		//校驗綱板已經下機
		if (dsEamTable.isEmpty()) {
			// No active link (is_rel_mo 'y') means the mesh is not on any MO, so there is nothing
			// to take offline.
			throw new BusinessException(messageHelper.getAsFormat("smt.msg.0200",
					messageHelper.get("column.stencil_code"), mtoolCode));
		}
		List<DataRowImpl> dsEamRows = dsEamTable.getRows();
		//step3:根据eam获取mo，判断mo是否锁在技术冻结
		checkMoIsTfLock(orgCode, dsEamRows);

		// Runs after the freeze check, so a frozen MO is reported before any line-rights error.
		invokeBsCheckUserPlPower(orgCode, dsEamRows);

		// This row is the input that saveInternal reads back.
		DataRow rParam = DataRowImpl.create();
		rParam.setString("aorg_code", orgCode);
		rParam.setString("agw_code", mtoolCode);
		rParam.setObject("dseam", dsEamRows);
		rParam.setObject("bs_mtool_row", bsMtoolRow);
		//客制化接口逻辑
		checkHelper.checkCustomInterfaceCall(
				() -> smtServiceIntercept.smtStencilOffLineCheckForApi(custInParams, params)
		);
		return rParam;

	}

	private void checkMoIsTfLock(String orgCode, List<DataRowImpl> dsEamRows) {
		// Collecting into a set fetches each MO once even when several links share it; links with
		// an empty mo_code are skipped.
		Set<String> moCodeSet = dsEamRows.stream()
				.filter(x -> StringUtils.isNotEmpty(x.getString("mo_code")))
				.map(x -> x.getString("mo_code"))
				.collect(Collectors.toSet());
		moCodeSet.forEach(x -> {
			// The first MO with is_tf_lock "y" throws, and MOs after it are not looked at.
			DataRow moRow = getMo(orgCode, x );
			String isTfLock = moRow.getString("is_tf_lock");
			if(StringUtils.equals(isTfLock,"y")){
				String errMsg = messageHelper.getAsFormat("bs.msg.0689" ,x);
				throw new BusinessException(errMsg);
			}
		});
	}

	private void invokeBsCheckUserPlPower(String orgCode, List<DataRowImpl> dsEamRows) {
		// Unlike the MO check, pl_code values are not de-duplicated, so a line shared by two links
		// is checked twice for the current user.
		List<DataRowImpl> tmpList = dsEamRows.stream()
				.filter(x -> StringUtils.isNotEmpty(x.getString("pl_code")))
				.collect(Collectors.toList()
				);
		tmpList.forEach(x -> {
			DataRow p = DataRowImpl.create();
			p.setString("org_code",orgCode);
			p.setString("pl_code",x.getString("pl_code"));
			p.setString("user_code",requestHelper.getUser().getUserCode());
			bsService.bsCheckUserPlPower( p);
		});
	}

	private DataRow getMo(String orgcode, String moCode) {
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgcode);
		p.setString("mo_code", moCode);
		return checkHelper.checkData("bs_mo" , p  , 9L);
	}



    //保存邏輯
    @MasterTransactional
	public void saveInternal(DataRow param) {
    	String 	orgCode, mtoolCode;

		// aorg_code, agw_code and dseam must all be present before any update runs.
		checkHelper.checkDataRow(param, "aorg_code",
                3L);

		checkHelper.checkDataRow(param, "agw_code",
				3L);

		checkHelper.checkDataRow(param, "dseam",
				3L);

		DataRow custInParams = DataRowImpl.create();
		custInParams.addAll(param);
		orgCode = param.getString("aorg_code");
		// dseam may arrive as one DataRow (wrapped into a one-element list), a List (used as the
		// same list) or a DataTable (its rows copied); any other type leaves the list empty.
		Object dseamObj = param.getObject("dseam");
		List<DataRow> mesMoEamRows = new ArrayList<DataRow>();
		if(dseamObj instanceof DataRow){
			mesMoEamRows.add((DataRow)dseamObj);
		}
		if(dseamObj instanceof List){
			mesMoEamRows = (List<DataRow>)dseamObj;
		}
		if(dseamObj instanceof DataTable){
			mesMoEamRows.addAll(((DataTable)dseamObj).getRows());
		}
		//step1:獲取綱板
		DataRow row1 = null;
		// Reuses the tool row from the scan when present, avoiding a second lookup; otherwise the
		// row is read again by agw_code.
		if(param.existsAndNotEmpty("bs_mtool_row")) {
			row1 = param.getObject("bs_mtool_row", DataRow.class);
		}else{
			mtoolCode = param.getString("agw_code");
			row1 = getSteelMesh(orgCode, mtoolCode);
		}

		//step2：设置tf_code
		if(param.existsAndNotEmpty("atf_code")){
			row1.setObject("tf_code",param.getString("atf_code"));
		}
		// pl_code and wp_code come from the first link only, and updateBsMtool receives a null
		// dev_code.
		DataRow dsEamRow = mesMoEamRows.get(0);
		String plCode = dsEamRow.getString("pl_code");
		String wpCode = dsEamRow.getString("wp_code");
		updateBsMtool(orgCode, plCode,null,wpCode, row1);
		updateMesMoEam(row1, mesMoEamRows);

		//根据WO获取出产品编码
		String moCode = mesMoEamRows.get(0).getString("mo_code");
		DataRow p = DataRowImpl.create();
		p.setString("org_code",orgCode);
		p.setString("mo_code",moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo" , p  , 5L);
		param.setString("prod_code" , bsMoRow.getString("prod_code"));
		// 客制化接口逻辑
		checkHelper.checkCustomInterfaceCall(
				() -> smtServiceIntercept.smtStencilOffLineSaveForApi(custInParams, param)
		);
	}

	//更新綱板位置状态,启用EAM时交由EAM处理
	private void updateBsMtool(String orgCode, String plCode, String devCode, String wpCode,DataRow bsMtoolRow) {
		// In the local path the scan accepted only loc_stat 2, and this update moves the tool to 1
		// with pl_code and wp_code set to null.
		String mtoolCode;
		DataRow updatedFileDataRow = DataRowImpl.create();
		if(enableEam()){
			invokeEamSaveMtoolForOffline(orgCode,plCode,devCode,wpCode,bsMtoolRow);
		}else{
			mtoolCode = bsMtoolRow.getString("mtool_code");
			DataRow p = DataRowImpl.create();
			p.setInt("loc_stat", 1);
			p.setNull("pl_code","wp_code");
			// The old_ keys carry the values read earlier for the tool and its org, paired with
			// the new values above.
			p.setObject("old_pl_code",bsMtoolRow.getObject("pl_code"));
			p.setObject("old_wp_code", bsMtoolRow.getObject("wp_code"));
			p.setObject("old_org_code" , orgCode);
			p.setObject("old_mtool_code" , mtoolCode);
			p.setInt("old_loc_stat", bsMtoolRow.getInt("loc_stat"));
			masterDaoHelper.updateTable("bs_mtool",p);
			// Before/after pairs, e.g. old_loc_stat 2 and loc_stat 1, form the change record for
			// the EAM log.
			updatedFileDataRow.setInt("old_loc_stat", bsMtoolRow.getInt("loc_stat"));
			updatedFileDataRow.setInt("loc_stat", p.getInt("loc_stat"));
			updatedFileDataRow.setString("old_pl_code", bsMtoolRow.getString("pl_code"));
			updatedFileDataRow.setString("pl_code", p.getString("pl_code"));
			updatedFileDataRow.setString("old_wp_code", bsMtoolRow.getString("wp_code"));
			updatedFileDataRow.setString("wp_code", p.getString("wp_code"));
			insertBsEamLog(bsMtoolRow, updatedFileDataRow);
			insertImsLog(bsMtoolRow.getString("mtool_code") , p);
		}
	}

	private void invokeEamSaveMtoolForOffline(String orgCode, String plCode, String devCode, String wpCode,DataRow bsMtoolRow) {
		DataRow tmp = DataRowImpl.create();
		tmp.setString("org_code",orgCode);
		tmp.setString("mtool_code",bsMtoolRow.getString("mtool_code"));
		DataRow p = DataRowImpl.create();
		// aorg_code is taken from the tool row, and the whole tool row is passed on as dsMtool
		// together with the line, device and work position.
		p.setString("aorg_code",bsMtoolRow.getString("org_code"));
		p.setString("amtool_code",bsMtoolRow.getString("mtool_code"));
		p.setObject("dsMtool",bsMtoolRow);
		p.setObject("apl_code",plCode);
		p.setObject("adev_code",devCode);
		p.setObject("awp_code",wpCode);
		eamMtoolCommonService.eamSaveMtoolForOffline(p);
	}

	//更新eam
	private void updateMesMoEam(DataRow row,List<DataRow> mesMoEamRows){
		// Each link is unlinked: is_rel_mo becomes "n" and un_rel_by and un_rel_date are set to
		// the current user and server time. old_moeam_inc carries each row's own moeam_inc.
		if(!CollectionUtils.isEmpty(mesMoEamRows)){
			mesMoEamRows.forEach(
					x -> {
						DataRow p = DataRowImpl.create();
						p.setString("is_rel_mo","n");
						p.setObject("old_is_rel_mo",x.getObject("is_rel_mo"));
						// tf_code is written only when the tool row holds one, that is when
						// atf_code was given to saveInternal.
						if(row.exists("tf_code")){
							p.setString("tf_code",row.getString("tf_code"));
							p.setObject("old_tf_code",x.getObject("tf_code"));
						}
						p.setString("un_rel_by",requestHelper.getUser().getUserCode());
						p.setObject("old_un_rel_by",x.getObject("un_rel_by"));
						p.setDate("un_rel_date",masterDaoHelper.getServerDateTime());
						p.setObject("old_moeam_inc",x.getObject("moeam_inc"));
						masterDaoHelper.updateTable("mes_mo_eam",p);
					}
			);
		}
	}


	private void insertBsEamLog(DataRow row, DataRow updatedFielDataRow) {
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", row.getString("org_code"));
		// The event code and eam_model_src 2 are fixed for this operation, and the bs_mtool
		// section holds the before/after pairs.
		bsLogDto.getBody().setString("evt_code", "EVT_EAM000004");
		bsLogDto.getBody().setString("eam_code", row.getString("mtool_code"));
		bsLogDto.getBody().setString("eam_model_code", row.getString("mmd_code"));
		bsLogDto.getBody().setInt("eam_model_src", 2);
		bsLogDto.add("bs_mtool").addAll(updatedFielDataRow);
		bsService.insertBsEamLog(bsLogDto);
	}

	/**
	 * ims通用记录日志方法
	 *
	 * @param docCode 主键编码
	 * @param sParam 参数
	 */
	private void insertImsLog(String docCode, DataRow sParam) {
		// Stores the whole update parameter row as log_data with log_type "m", keyed by the tool
		// code.
		DataRow p = DataRowImpl.create();
		p.setString("log_type", "m");
		p.setObject("log_data", sParam);
		p.setString("doc_code", docCode);
		masterDaoHelper.insertImsLog(p);
	}

	/**
	 * Checks run in order and the first failure throws: the tool must exist, is_valid must not be
	 * "n" (null passes), mmd_type must be 2 and loc_stat must be 2; e.g. loc_stat 1 fails with
	 * that value's display name from columnMapHelper.
	 */
	private DataRow checkSteelMeshWithMtool(DataRow params) {
		//step1:獲取綱板,未獲取到綱板
		String orgCode = params.getString("org_code");
		String mtoolCode = params.getString("mtool_code");
		DataRow row = getSteelMesh(orgCode, mtoolCode);
		if (null == row) {
			throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
					messageHelper.get("column.stencil_code"),
					mtoolCode,
					orgCode));
		}
		//step2:校驗是否啟用
		if (Objects.equals("n", row.getString("is_valid"))) {
			throw new BusinessException(messageHelper.getAsFormat("common.not.enabled.with.org",
					messageHelper.get("column.stencil_code"),
					mtoolCode,
					orgCode));
		}
		//step3:校驗綱板類型
		int mmdType = row.getInt("mmd_type");
		if (2 != mmdType) {
			String columMtoolCode = messageHelper.get("column.stencil_code");
			String columnMmdType = messageHelper.get("column.mmd_type");
			String columnValueName = columnMapHelper.getColumnValueName("mmd_type", mmdType);
			String message = messageHelper.getAsFormat("common.column.stat.not.opt", columMtoolCode, mtoolCode, columnMmdType, columnValueName);
			throw new BusinessException(message);
		}
		//step4:校驗狀態類型
		int locStat = row.getInt("loc_stat");
		if (2 != locStat) {
			String columMtoolCode = messageHelper.get("column.stencil_code");
			String locStatMsg = messageHelper.get("column.loc_stat");
			String locStatValueName = columnMapHelper.getColumnValueName("loc_stat", locStat);
			String message = messageHelper.getAsFormat("common.column.stat.not.opt", columMtoolCode, mtoolCode, locStatMsg, locStatValueName);
			throw new BusinessException(message);
		}
		return row;

	}

	private DataTable getDsEam(String orgCode, String mtoolCode) {
		// Only active links (is_rel_mo 'y', eam_src 2) whose tool model has mmd_type 2 are
		// returned.
		String sql = "select a.* \n" +
				"from mes_mo_eam a \n" +
				"inner join bs_mtool b on a.org_code =b.org_code and a.eam_code =b.mtool_code \n" +
				"inner join bs_mtool_md c on a.org_code =c.org_code and b.mmd_code =c.mmd_code \n" +
				"where a.org_code=:org_code and a.eam_code=:gw_code \n" +
				"and a.is_rel_mo ='y' \n" +
				"and a.eam_src =2 and c.mmd_type =2";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("gw_code", mtoolCode);
		return masterDaoHelper.select(sql, p);
	}

	private DataRow getSteelMesh(String orgCode, String mtoolCode) {
		// The left join still finds a tool that has no matching model row; mmd_type is then empty.
		String sql = "select mtool.*, md.mmd_type  \n" +
				"from bs_mtool mtool \n" +
				"left join bs_mtool_md md \n" +
				"on mtool.org_code =md.org_code  and mtool.mmd_code =md.mmd_code \n" +
				"where mtool.org_code=:org_code and mtool.mtool_code=:mtool_code";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mtool_code", mtoolCode);
		return masterDaoHelper.selectOne(sql, p);
	}

	private boolean enableEam() {
		// EAM mode is read from grantHelper on each call, so scan and save may take different
		// paths if it changes between them.
		boolean r = grantHelper.enableEam();
		return r;
	}
}
