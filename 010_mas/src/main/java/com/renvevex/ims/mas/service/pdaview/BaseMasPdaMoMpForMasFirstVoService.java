/*
 * Drives the PDA first-material preparation flow for machined work orders on top of the by-LPN
 * preparation service, and overrides its table, info, end and table-clear steps. The material
 * table step adds a show_all checkbox. At the end step, that value decides which completion flags
 * are read and whether finished rows are removed by process, by work unit, or through the MO-group
 * handler. getFirstMpMoMtrllocDtTable lists each location line once per scheduled work unit, and
 * getFirstMpMoCompareStr names the fields, wu_code among them, used to match those lines. The
 * table-clear step returns to bill selection and, for an MO group, can jump to the group's next MO
 * once confirm_next_mo is sent.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 机加类工单首料备料
 */
public class BaseMasPdaMoMpForMasFirstVoService extends BaseMasPdaMoMpForMasByLpnVoService {

	/**
	 * 结束之前
	 *
	 * @param params
	 * @param result
	 */
	@Override
	protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
		// Which completion flags count depends on show_all: "y" reads the *_old flags, otherwise
		// the current ones. Completion of either the process or the work unit triggers removal of
		// finished rows.
		boolean isSkip = false;
		// isShowAllOneMp answers true only for an exact "y", so a missing or unticked show_all
		// reads the current flags. Either flag on its own is enough to set isSkip.
		if(isShowAllOneMp(params)) {
			if(StringUtils.equals("y",params.getString("wp_fbl_cmp_old")) || StringUtils.equals("y",params.getString("wu_fbl_cmp_old"))) {//跳转
				isSkip = true;
			}
		}else {
			if(StringUtils.equals("y",params.getString("wp_fbl_cmp")) || StringUtils.equals("y",params.getString("wu_fbl_cmp"))) {//跳转
				isSkip = true;
			}
		}

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn";//默认为lpn
		String clearCode = "lpn_qrcode";
		// Non-LPN management scans material codes, so the dialog returns to scan_code and clears
		// that field instead.
		if(!isMgTypeForLpn()) {
			currentStep = "scan_code";
			clearCode = "scan_code";
		}
		vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");

		// The success dialog is built on every end, whether or not rows are removed below. Its
		// button returns to the scan step and empties the scan input, so the next barcode starts
		// from a blank field.
		vo.setDialogComponent(new DialogComponentHandler().build()
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
				.addClearComponent(new String[]{clearCode}));

		//是执行全部所有物料
		if(isSkip && isShowAllOneMp(params) && params.existsAndNotEmpty("mo_grp")){
			// With show_all ticked and an MO group, row removal goes to
			// setSkipComponentForFirstMpByOneMpAndMoGrp. Clearing isSkip keeps the key-based
			// delete below from also being set on vo.
			setSkipComponentForFirstMpByOneMpAndMoGrp(params,vo);
			isSkip = false;;//跳过后,后续的跳过单据提示,不需要执行了
		}

		if(isSkip) {
			// If the process is complete (current or old flag), rows are deleted by a key without
			// wu_code, so every work unit of that process goes. Otherwise wu_code narrows the key:
			// with P10 on U1 and U2, only U1 done removes only the U1 rows.
			boolean isWpFblCmp = StringUtils.equals("y",DataRowUtils.getStringOrDef(params, "wp_fbl_cmp", "n"))
							||StringUtils.equals("y",DataRowUtils.getStringOrDef(params, "wp_fbl_cmp_old", "n"));
			// Unlike the isSkip test, this reads both the current and the old process flag
			// regardless of show_all, and getStringOrDef makes a missing flag count as "n".
			// Example: wp_fbl_cmp "n" with wp_fbl_cmp_old "y" still removes rows by the
			// four-column key.
			if(isWpFblCmp){
				vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table")
						.addPrimaryKeys(new String[]{"mo_code","dev_code", "main_code","wp_code"}));
			}else{
				vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table")
						.addPrimaryKeys(new String[]{"mo_code","dev_code", "main_code","wp_code","wu_code"}));
			}

		}

		//设置扫描历史
		setHistoryInfoComponent(params,vo);

		// The conversion runs after the dialog, skip and history components are all on vo, and it
		// makes the scan step the active step of the result.
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}
	
	/***
	 * 首次领料时用于比较的字段
	 * @return
	 */
	@Override
	protected String[] getFirstMpMoCompareStr(){
		// These fields identify one first-prep line and match the columns returned by
		// getFirstMpMoMtrllocDtTable, wu_code included.
		return new String[]{"mo_code","dev_code", "wp_code","wu_code","main_code","mtrl_code"};
	}

	/***
	 * 查询工单的料站明细,并带出工序对应的作业单元(无则为'-')
	 * @param params
	 * @return
	 */
	@Override
	protected DataTable getFirstMpMoMtrllocDtTable(DataRow params){
		// tmp_wu lists the distinct work units of non-cancelled scheduled processes. The left join
		// keeps location rows with no schedule and shows them as '-'. A process scheduled on units
		// U1 and U2 yields two rows for one location line.
		String sql = "with tmp_wu as (\n"
						+ "    select distinct b.mo_code,b.wp_code,a.wu_code\n"
						+ "    from bs_mo_sched_wp a \n"
						+ "      inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n"
						+ "    where a.is_cancel='n' and b.org_code=:org_code and b.mo_code=:mo_code \n"
						+ ")\n"
						+ "select x.mo_code ,x.org_code ,x.wp_code ,x.dev_code ,x.main_code ,x.mtrl_code \n"
						+ ",case when tmp_wu.wu_code is null then N'-' else tmp_wu.wu_code end wu_code\n"
						+ "from bs_mo_mtrlloc x\n"
						+ "left join tmp_wu on x.wp_code=tmp_wu.wp_code and x.mo_code=tmp_wu.mo_code\n"
						+ "where x.org_code=:org_code and x.mo_code=:mo_code ";

		// Both :org_code and :mo_code bind from params, so params must carry both. Each result row
		// holds the six compare fields plus org_code.
		return masterDaoHelper.select(sql,params);
	}

	/**
	 * 查询物料表单前
	 *
	 * @param params
	 * @param formComponent
	 */
	@Override
	protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow params, TableComponent tableComponent,
			FormComponent formComponent) {
		// The show_all value later picks between the *_old and current completion flags when the
		// step ends.
		formComponent.addComponent(new CheckBoxComponentHandler().build()
				.setLabel("").setName("show_all")
				.setTrigger("click")
				.addParams("y", messageHelper.get("wms.msg.0589")));

		// first_loc_mn_qty is hidden in the table but shown in the scan info together with
		// total_loc_mn_qty.
		tableComponent.addColModel("wp_code", "n", null, null).addColModel("wu_code", "n", null, null)
		.addColModel("dev_code", "n", null, null)
		.addColModel("mtrl_code", "n", null, null).addColModel("main_code", "n", null, null)
		.addColModel("mn_qty", "n", null, null,messageHelper.get("wms.msg.0590"))
		.addColModel("total_mn_qty", "n", null, null,messageHelper.get("wms.msg.0591"))
		.addColModel("total_loc_mn_qty", "n", null, null,messageHelper.get("wms.msg.1277"))
		.addColModel("total_loc_out_qty", "n", null, null,messageHelper.get("wms.msg.1278"))//已出库数

		.addColModel("first_loc_mn_qty", "y", null, null,messageHelper.get("wms.msg.0577"))
		.addColModel("storeloc_code", "n", null, null)
		.addColModel("mtrl_name", "n", null, null).addColModel("mtrl_desc", "n", null, null)
		.addColModel("dosage", "n", null, null)
		.addColModel("sku_code", "y", null, null).addColModel("lotno", "y", null, null)
		.setNullTableNotToNext("y")
		.setUrl(getMpMnMtrlDtTableUrl());
	}
	
	/***
	 * 按照lpn或者物料扫描条码前,添加需要用mo_mp_id做区分的列
	 * @param params
	 * @param scanInfoComponent
	 */
	@Override
	protected void addMpInfoBefore(DataRow params,InfoComponent scanInfoComponent) {
		// org_code comes from params, while the MO, process, work unit, material and quantities
		// all come from the row selected in the material table.
		addInfo(scanInfoComponent, params, "org_code");
		DataRow selectRow=getSelectTableRow(params);

		scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), selectRow.getString("mo_code"),"mo_code");
		addSeqLpnSplitModelInfo(params,scanInfoComponent);
		// A cal_res_type of 1 adds the process code alone and with no key. Any other value joins
		// process and work unit in one entry keyed wp_and_wu_code.
		if(1==params.getInt("cal_res_type")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("wp_code"), selectRow.getString("wp_code"));
		}
		else{
			scanInfoComponent.addInfo(
					messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("bs.msg.0831"), messageHelper.get("ot_obj_type.3") ),
					messageHelper.getAsFormat("common.ui.pda.oneandother", selectRow.getString("wp_code"),selectRow.getString("wu_code")) ,"wp_and_wu_code");
		}
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), selectRow.getString("mtrl_code"),"mtrl_code");
		// The count row that updateInfoForMpAndSubQty returns is not used here; only the info
		// lines it adds matter.
		updateInfoForMpAndSubQty(params,scanInfoComponent);

		// Location demand and first-prep quantity share one info row keyed "pos_mn_and_low_qty".
		scanInfoComponent.addInfo(
				messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("wms.msg.1286"), messageHelper.get("wms.msg.0577") ),
				messageHelper.getAsFormat("common.ui.pda.oneandother", selectRow.getNumeric("total_loc_mn_qty"), selectRow.getNumeric("first_loc_mn_qty") ) ,"pos_mn_and_low_qty");

	}

	/**
	 * 是否展示所有物料的未完成
	 * @param params
	 * @return
	 */
	private boolean isShowAllOneMp(DataRow params){
		// getStringOrDefaultBlank turns a missing show_all into a blank, so only an exact
		// lowercase "y" gives true and "Y" gives false.
		if("y".equals(getStringOrDefaultBlank(params, "show_all"))){
			return true;
		}
		return false;
	}

	/***
	 * 清空页面返回第一步
	 * @param params
	 * @param result
	 */
	@Override
	protected void getPdaHtmlVoByStepTableClear(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_bill";
		// The clear step always targets select_bill, whichever dialog is chosen below.
		vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);

		boolean isSkipToNextMo=false;
		// A jump to the next MO needs a MO group and no process filter. A store filter blocks it
		// only under LPN management, while a sub-store filter or rework always blocks it.
		if(params.existsAndNotEmpty("mo_grp") && params.notExistsOrIsEmpty("wp_code")){
			boolean isConfirmNextMpMo=true;
			// Under LPN management, a chosen store keeps the operator on the current MO. Without
			// LPN management, the store filter has no effect on the jump.
			if(isMgTypeForLpn() && params.existsAndNotEmpty("store_code")){
				isConfirmNextMpMo=false;
			}

			if(isConfirmNextMpMo
					&& params.notExistsOrIsEmpty("storesub_code")
					&& "n".equals(DataRowUtils.getStringOrDef(params, "is_rework_mp", "n"))) {
				isSkipToNextMo=true;
			}

		}

		if(isSkipToNextMo) {
			//查询是否有相应的下一个工单
			String confirmCode="wms.msg.1303";
			// The next-MO lookup runs whenever the jump qualifies, before confirm_next_mo is
			// tested, with wms.msg.1303 as its confirm code. A blank result means the group has no
			// next MO.
			String nextMoCode=this.getMoGrpNextMo(params, confirmCode);

			// Without confirm_next_mo, the flow continues to the ordinary completion dialog below.
			if(params.existsAndNotEmpty("confirm_next_mo")) {//有"confirm_next_mo"参数,代表跳转到下一个工单
				if (StringUtils.isNotBlank(nextMoCode)) {//跳转下一个工单
					// The dialog itself goes back to select_bill. The stop step (scan_lpn or
					// scan_code by management type) goes to skip_to_next_mo_mp through tempData.
					String successMsg=messageHelper.getAsFormat("wms.msg.1304",nextMoCode);
					Params tempData = new Params();
					tempData.setString("next_mo_code", nextMoCode);
					tempData.setString("stop_step_name", "scan_lpn");
					if(!isMgTypeForLpn()) {
						tempData.setString("stop_step_name", "scan_code");
					}
					vo.setDialogComponent(new DialogComponentHandler().build().setMessage(successMsg)
							.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).setAfterDialogFn("skip_to_next_mo_mp").setTempData(tempData));
				} else {//没有下一个工单
					String successMsg=messageHelper.getAsFormat("wms.msg.1305");
					// When the group has no next MO, mo_code is cleared so the operator selects a
					// new bill.
					vo.setDialogComponent(new DialogComponentHandler().build().setMessage(successMsg)
							.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).addClearComponent(new String[]{"mo_code"}));//去除掉相应工单
				}

				PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

				// Returning here keeps the ordinary completion dialog below from overwriting the
				// next-MO dialog on vo.
				return;
			}
		}

		// The dialog is built without a message. The branch below picks the message and the inputs
		// to clear before setMessage is called.
		DialogComponent dialogComponent=new DialogComponentHandler().build()
				.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep);
		String successMsg="";

		// With a process selected, only wp_code is cleared, and mo_code is also cleared once the
		// MO's mo_mp_stat is 2.
		if (params.existsAndNotEmpty("wp_code") ) {//有选择工序,提示选择工序完成
			successMsg = messageHelper.getAsFormat("wms.msg.1291",params.getString("mo_code"),params.getString("wp_code"));
			dialogComponent.addClearComponent(new String[]{"wp_code"});//去除掉相应工序

			//查询MO的状态,mo_mp_stat为2时也需要去除掉相应mo_code
			DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1l);
			// checkData reads the bs_mo row that matches params. Example: with wp_code P10 chosen
			// and mo_mp_stat 2, both wp_code and mo_code are cleared. With any other status only
			// wp_code goes, and the same MO stays selected for another process.
			if (2 == bsMoRow.getInt("mo_mp_stat")) {
				dialogComponent.addClearComponent(new String[]{"mo_code"});//去除掉相应mo_code
			}
		} else {
			// Without a process filter, the MO is finished, so mo_code is cleared.
			successMsg = messageHelper.getAsFormat("wms.msg.1302",params.getString("mo_code"));
			dialogComponent.addClearComponent(new String[]{"mo_code"});//去除掉相应mo_code
		}

		dialogComponent.setMessage(successMsg);
		vo.setDialogComponent(dialogComponent);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

}
