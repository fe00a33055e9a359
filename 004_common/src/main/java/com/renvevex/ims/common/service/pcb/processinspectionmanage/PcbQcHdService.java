/*
 * Manages PCB quality-check documents: headers in pcb_qc_hd and their check items in pcb_qc_prj.
 * It validates a header before insert or update. It moves a header through submit (cl_stat 0 to
 * 1), un-submit (back to 0, with the reason logged) and confirm (is_audit set to 'y'). It also
 * prepares new headers and item rows for a manufacturing order, which pcbSaveQc later inserts in
 * one master transaction. Each status change updates pcb_qc_hd, then writes a document log through
 * BsService.insertBsDocLog and an operation log through insertLog. Every item-list query prefers
 * items set for the exact product, version and layer, and adds layer-less items only for item
 * codes not already present.
 */
package com.renvevex.ims.common.service.pcb.processinspectionmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * checkHelper, messageHelper, masterDaoHelper and requestHelper are used here but not declared in
 * this class, so they come from BaseService; all validation, messages, SQL access and the current
 * user go through them.
 */
public class PcbQcHdService extends BaseService{
	/**
	 * Used for two things: new document numbers (createCode with the QC_CL_CODE rule) and the
	 * document event log (insertBsDocLog).
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Turns the cl_rs and spl_item_rs codes into display names, only for confirmRow's error
	 * messages.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * 校验数据
	 * @param currentRow
	 * @param qcType    1.入库检验 2.出货检验
	 */
	public void checkQcHd(DataRow currentRow, int qcType, String updateType) {
		// Objects.equals makes a null or unknown updateType count as none of the three. Such a
		// call still runs the shared order and machine checks, but skips both the audit check and
		// code generation.
		boolean isInsert = Objects.equals("insert", updateType);
		boolean isUpdate = Objects.equals("update", updateType);
		boolean isDelete = Objects.equals("delete", updateType);
		// Deletes skip every check in this method.
		if (isDelete) {
			return;
		}

		// org_code, mo_code and cl_code are read with getStringOrOld and written back as plain
		// columns, so the checkData calls below find the keys under their usual names.
		String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
		String moCode = DataRowUtils.getStringOrOld(currentRow, "mo_code");
		String clCode = DataRowUtils.getStringOrOld(currentRow, "cl_code");
		currentRow.setString("org_code", orgCode);
		currentRow.setString("cl_code", clCode);
		currentRow.setString("mo_code", moCode);

		// On update, the stored header must exist and must not be audited yet.
		if (isUpdate) {
			DataRow dataRowDb = this.checkHelper.checkData("pcb_qc_hd", currentRow, 1L);
			if (Objects.equals("y", dataRowDb.getString("is_audit"))) {
				/*物料清单:{0}已审核，不能修改！*/
				throw new BusinessException(messageHelper.getAsFormat("qc.msg.0115", new Object[]{dataRowDb.getString("cl_code")}));
			}
		}

		// Type 6 skips the order and machine checks entirely. Every other type requires the order
		// in bs_mo_pcb, and moData supplies its limits below.
		if (qcType != 6) {	//制令号+工艺路线必检	首样检验
			DataRow moData = this.checkHelper.checkData("bs_mo_pcb", currentRow, 9L);
			// check_qty is range-checked only when sent, between zero and the order's pcs_qty.
			if (currentRow.existsAndNotEmpty("check_qty")) { //检验数量>0
				this.checkHelper.checkNumberDataRow(currentRow, "check_qty", 65536L + 1L, BigDecimal.ZERO, moData.getNumeric("pcs_qty"));
			}

			if (currentRow.existsAndNotEmpty("dev_code")) {	//机台存在才需校验
				// The machine lookup row is built separately, so the process code comes from the
				// order's wp_code and not from the client row.
				DataRow devRow = new DataRowImpl();
				devRow.setString("org_code", currentRow.getString("org_code"));
				devRow.setString("dev_code", currentRow.getString("dev_code"));
				devRow.setString("wp_code", moData.getString("wp_code"));
				// component_type picks the lookups. Type 1 checks bs_dev only. Type 3 first checks
				// pl_code in bs_pl. Type 2 first checks dev_group_code in pcb_dev_group. Any other
				// value checks nothing about the machine.
				if (moData.getInt("component_type") == 1) {	//1.不使用组件
					this.checkHelper.checkData("bs_dev", devRow, 18014398509481993L);//存在标准机台，是生产机台 可选择
				} else if (moData.getInt("component_type") == 3) { //3.单站组件
					String plCode = DataRowUtils.getStringOrOld(currentRow, "pl_code");
					devRow.setString("pl_code", plCode);
					this.checkHelper.checkData("bs_pl", devRow, 3221225481L);// 存在有效的工序
					this.checkHelper.checkData("bs_dev", devRow, 72057594037927945L);//存在标准机台，是生产机台 可选择
				} else if (moData.getInt("component_type") == 2) {// 2:多站组件
					String devGroupCode = DataRowUtils.getStringOrOld(currentRow, "dev_group_code");
					devRow.setString("dev_group_code", devGroupCode);
					this.checkHelper.checkData("pcb_dev_group", devRow, 521L);
					this.checkHelper.checkData("bs_dev", devRow, 36028797018963977L);//存在标准机台，是生产机台 可选择
				}
			}
		}

		// On insert, cl_code is replaced by a new number from the QC_CL_CODE rule for the org,
		// overwriting the value copied above, and pcb_check_type is set to qcType.
		if (isInsert) {
			DataRow currentDataRow = new DataRowImpl();
			currentDataRow.setString("org_code", currentRow.getString("org_code"));
			currentDataRow.setString("dn_rule_code", "QC_CL_CODE");
			currentRow.setString("cl_code", this.bsService.createCode(currentDataRow));
			currentRow.setInt("pcb_check_type", qcType);

		}
	}

	/**
	 * 提交
	 * @param dataRow
	 */
	@MasterTransactional
	public void submitRow(DataRow dataRow, int qcType) {
		// The stored row must exist. The status check reads cl_stat from the incoming row, which
		// must be 0 (not yet submitted), while the audit flag is read from the stored row.
		DataRow dataRowDb = this.checkHelper.checkData("pcb_qc_hd", dataRow, 1L);
		this.checkHelper.checkStat(dataRow, "cl_code", "cl_stat", 0);
		if (Objects.equals("y", dataRowDb.getString("is_audit"))) {
			/*物料清单:{0}已审核，不能修改！*/
			throw new BusinessException(messageHelper.getAsFormat("qc.msg.0115", new Object[]{dataRowDb.getString("cl_code")}));
		}
		// check_qty is checked for every type except 6, matching checkQcHd's rule.
		if (qcType != 6) {
			this.checkHelper.checkNumberDataRow(dataRow, "check_qty", 512L + 1L);
		}
		// The update row holds the new cl_stat, sd_user and sd_date, plus old_ copies of the key
		// and of the values as read from the incoming row.
		DataRow updateParams = new DataRowImpl();
		updateParams.setObject("cl_stat", 1);
		// requireNonNull throws before any write if the request has no user.
		updateParams.setObject("sd_user", Objects.requireNonNull(this.requestHelper.getUser()).getUserCode());
		updateParams.setObject("sd_date", this.masterDaoHelper.getServerDateTime());
		updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
		updateParams.setObject("old_cl_code", dataRow.getObject("cl_code"));
		updateParams.setObject("old_cl_stat", dataRow.getObject("cl_stat"));
		updateParams.setObject("old_sd_user", dataRow.getObject("sd_user"));
		this.masterDaoHelper.updateTable("pcb_qc_hd", updateParams);

		// The document log records event EVT_BS00034 with doc_src_type 9, and before and after
		// values of cl_stat, sd_user and sd_date.
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", dataRow.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", "EVT_BS00034"); // 提交
		bsLogDto.getBody().setDate("evt_date", this.masterDaoHelper.getServerDateTime());
		bsLogDto.getBody().setString("doc_code", dataRow.getString("cl_code"));
		bsLogDto.getBody().setInt("doc_src_type", 9);
		DataRow otherRow = bsLogDto.add("pcb_qc_hd");
		otherRow.setObject("cl_stat", updateParams.getObject("cl_stat"));
		otherRow.setObject("old_cl_stat", dataRow.getObject("cl_stat"));
		otherRow.setObject("sd_user", updateParams.getObject("sd_user"));
		otherRow.setObject("old_sd_user", dataRow.getObject("sd_user"));
		otherRow.setObject("sd_date", updateParams.getObject("sd_date"));
		otherRow.setObject("old_sd_date", dataRow.getObject("sd_date"));
		this.bsService.insertBsDocLog(bsLogDto);
		 /*提交*/
		this.insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
	}

	/**
	 * 退审
	 * @param dataRow
	 */
	@MasterTransactional
	public void unSubmitRow(DataRow params, DataRow dataRow) {
		// Unlike submitRow, the status check uses the stored row, which must have cl_stat 1
		// (submitted).
		DataRow dataRowDb = this.checkHelper.checkData("pcb_qc_hd", dataRow, 1L);
		this.checkHelper.checkStat(dataRowDb, "cl_code", "cl_stat", new int[]{1});
		if (Objects.equals("y", dataRowDb.getString("is_audit"))) {
			/*物料清单:{0}已审核，不能修改！*/
			throw new BusinessException(messageHelper.getAsFormat("qc.msg.0115", new Object[]{dataRowDb.getString("cl_code")}));
		}
		// The reason is not checked here. It is stored as unapply_info in bs_unapply_log below.
		String reason = params.getString("reason");
		this.checkHelper.checkData("pcb_qc_hd", dataRow, 1L);

		DataRow updateParams = new DataRowImpl();
		// Returning to draft also resets the check result cl_rs to 0 and clears the submitter and
		// submit time.
		updateParams.setObject("cl_stat", 0);
		updateParams.setObject("cl_rs", 0); //检验结果同时重置为0
		updateParams.setNull(new String[]{"sd_user", "sd_date"});
		updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
		updateParams.setObject("old_cl_code", dataRow.getObject("cl_code"));
		updateParams.setObject("old_cl_stat", dataRow.getObject("cl_stat"));
		updateParams.setObject("old_cl_rs", dataRow.getObject("cl_rs"));
		updateParams.setObject("old_sd_user", dataRow.getObject("sd_user"));
		updateParams.setObject("old_sd_date", dataRow.getObject("sd_date"));
		this.masterDaoHelper.updateTable("pcb_qc_hd", updateParams);

		// Event EVT_BS00031 logs the same three fields as submitRow, so submit and un-submit
		// entries can be compared.
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", dataRow.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", "EVT_BS00031"); // 退审
		bsLogDto.getBody().setDate("evt_date", this.masterDaoHelper.getServerDateTime());
		bsLogDto.getBody().setString("doc_code", dataRow.getString("cl_code"));
		bsLogDto.getBody().setInt("doc_src_type", 9);
		DataRow otherRow = bsLogDto.add("pcb_qc_hd");
		otherRow.setObject("cl_stat", updateParams.getObject("cl_stat"));
		otherRow.setObject("old_cl_stat", dataRow.getObject("cl_stat"));
		otherRow.setObject("sd_user", updateParams.getObject("sd_user"));
		otherRow.setObject("old_sd_user", dataRow.getObject("sd_user"));
		otherRow.setObject("sd_date", updateParams.getObject("sd_date"));
		otherRow.setObject("old_sd_date", dataRow.getObject("sd_date"));
		this.bsService.insertBsDocLog(bsLogDto);

		// Each un-submit adds a bs_unapply_log row, keyed by a new unapplylog_inc sequence value
		// and tied to the header through its global_id.
		DataRow insertUnapplyLog = DataRowImpl.create();
		insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
		insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
		insertUnapplyLog.setObject("unapply_info", reason);
		this.masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
		 /*退审*/
		this.insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.unsubmit"));
	}

	/**
	 * 确认检验
	 *
	 * @param dataRow
	 */
	@MasterTransactional
	public void confirmRow(DataRow params, DataRow dataRow) {
		// Confirmation requires cl_stat 3 on the incoming row. The audit flag is also read from
		// the incoming row, but the result cl_rs further down is taken from the stored row.
		DataRow dataRowDb = this.checkHelper.checkData("pcb_qc_hd", dataRow, 1L);
		this.checkHelper.checkStat(dataRow, "cl_code", "cl_stat", 3);
		if (Objects.equals("y", dataRow.getString("is_audit"))) {
			/*物料清单:{0}已审核，不能修改！*/
			throw new BusinessException(messageHelper.getAsFormat("qc.msg.0115", new Object[]{dataRow.getString("cl_code")}));
		}

		// Only NG items (spl_item_rs = 2) of this document are selected; the stream filter below
		// repeats the same condition on the result.
		String sql = "select spl_prj_code, spl_item_rs,is_ncn,is_mo_hold from pcb_qc_prj where org_code=:org_code and cl_code=:cl_code and spl_item_rs=:spl_item_rs";
		DataRow inParam = new DataRowImpl();
		inParam.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
		inParam.setString("cl_code", DataRowUtils.getStringOrOld(dataRow, "cl_code"));
		inParam.setInt("spl_item_rs", 2);
		DataTable prjData = this.masterDaoHelper.select(sql, inParam);
		List<DataRowImpl> ngDatas = prjData.getRows().stream().filter(item -> item.getInt("spl_item_rs") == 2).collect(Collectors.toList());
		// The header result must agree with the items. With cl_rs 1 (OK), any NG item stops
		// confirmation, and the message names the first NG item. With cl_rs 2 (NG), at least one
		// NG item is required. Any other cl_rs value passes with no item check.
		if (dataRowDb.getInt("cl_rs") == 1) {//OK
			if (!ngDatas.isEmpty()) {
				/*物料清单:{0}已做过{1}，检验项目：{2}已做过{3}，无法确认！*/
				throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0303", new Object[]{dataRowDb.getString("cl_code"),columnMapHelper.getColumnValueName("cl_rs",dataRowDb.getString("cl_rs")),ngDatas.get(0).getString("spl_prj_code"),columnMapHelper.getColumnValueName("spl_item_rs",ngDatas.get(0).getString("spl_item_rs"))}));
			}
		} else if (dataRowDb.getInt("cl_rs") == 2) {//NG
			if (ngDatas.isEmpty()) {
				/*物料清单:{0}未做过{1}，无法确认！*/
				throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0304", new Object[]{dataRow.getString("cl_code"),columnMapHelper.getColumnValueName("cl_rs",dataRow.getString("cl_rs"))}));
			}
			List<DataRowImpl> ncnDatas = prjData.getRows().stream().filter(item -> item.getInt("spl_item_rs") == 2 && item.getString("is_ncn").equals("y")).collect(Collectors.toList());
            if (!ncnDatas.isEmpty()) {
                //不允生产的项目暂不处理
            }
			List<DataRowImpl> moDatas = prjData.getRows().stream().filter(item -> item.getInt("spl_item_rs") == 2 && item.getString("is_mo_hold").equals("y")).collect(Collectors.toList());
			if (!moDatas.isEmpty()) {
                //制令暂停的项目暂不处理
            }
		}
		// Confirmation only sets is_audit, audit_user and audit_date; cl_stat is left as it was.
		// After this, every path in this class that checks is_audit refuses the row.
		DataRow updateParams = new DataRowImpl();
		updateParams.setObject("is_audit", "y");
		updateParams.setObject("audit_user", Objects.requireNonNull(this.requestHelper.getUser()).getUserCode());
		updateParams.setObject("audit_date", this.masterDaoHelper.getServerDateTime());
		updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
		updateParams.setObject("old_cl_code", dataRow.getObject("cl_code"));
		updateParams.setObject("old_cl_stat", dataRow.getObject("cl_stat"));
		updateParams.setObject("old_is_audit", dataRow.getObject("is_audit"));
		updateParams.setObject("old_audit_user", dataRow.getObject("audit_user"));
		this.masterDaoHelper.updateTable("pcb_qc_hd", updateParams);

		// Event EVT_BS00035 logs before and after values of the three audit fields.
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", dataRow.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", "EVT_BS00035"); // 确认
		bsLogDto.getBody().setDate("evt_date", this.masterDaoHelper.getServerDateTime());
		bsLogDto.getBody().setString("doc_code", dataRow.getString("cl_code"));
		bsLogDto.getBody().setInt("doc_src_type", 9);
		DataRow otherRow = bsLogDto.add("pcb_qc_hd");
		otherRow.setObject("is_audit", updateParams.getObject("is_audit"));
		otherRow.setObject("old_is_audit", dataRow.getObject("is_audit"));
		otherRow.setObject("audit_user", updateParams.getObject("audit_user"));
		otherRow.setObject("old_audit_user", dataRow.getObject("audit_user"));
		otherRow.setObject("audit_date", updateParams.getObject("audit_date"));
		otherRow.setObject("old_audit_date", dataRow.getObject("audit_date"));
		this.bsService.insertBsDocLog(bsLogDto);
		 /**
		 * 确认
		 */
		this.insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
	}


	/**
	 * 获取检验当前站检验项目
	 * @param params
	 * @param qcType 1.入库检验 2.出货检验
	 * @return
	 */
	public DataRow selectQcClData(DataRow params, int qcType) {
		DataRow resultRow = new DataRowImpl();
		// tem_prj collects valid check items for the org and process. params must supply is_valid,
		// org_code and wp_code, and also the usage flag added next.
		String sql = "with tem_prj as (\n" +
				"select a.org_code,a.prod_code,a.prod_ver,a.prod_layer,a.wp_code," +
				"b.spl_prj_code,b.spl_sch_code,b.val_src_type,b.spl_std,b.unit,b.check_desc," +
				"b.is_ncn,b.is_mo_hold,b.remark,pr.spl_prj_name,q.spl_sch_name,bm.munit_name \n" +
				"from pcb_wp_check a \ninner join pcb_wp_check_prj b on a.wp_check_id=b.wp_check_id\n" +
				"left join bs_spl_prj pr on pr.org_code = a.org_code and pr.spl_prj_code = b.spl_prj_code \n" +
				"left join qc_spl_sch q on q.org_code = a.org_code and q.spl_sch_code = b.spl_sch_code\n" +
				"left join vi_bs_munit bm on bm.org_code = a.org_code and bm.munit = b.unit\n" +
				"where a.is_valid=:is_valid and a.org_code=:org_code and a.wp_code=:wp_code \n";
		// qcType picks the usage flag. 1 is us_in, 2 is us_uq, 3 is pcb_us_fq, 4 is pcb_us_lq and
		// 5 is pcb_us_fqc. Any other value returns null without querying.
		if (qcType == 1) {
			sql += "and b.us_in=:us_in),\n";
		} else if (qcType == 2) {
			sql += "and b.us_uq=:us_uq),\n";
		} else if (qcType == 3) {
			sql += "and b.pcb_us_fq=:pcb_us_fq),\n";
		} else if (qcType == 4) {
			sql += "and b.pcb_us_lq=:pcb_us_lq),\n";
		} else if (qcType == 5) {
			sql += "and b.pcb_us_fqc=:pcb_us_fqc),\n";
		} else {
			return null;
		}
		// prod_prj keeps items for the exact prod_code, prod_ver and prod_layer. Layer-less items
		// are added only when their spl_prj_code is not in prod_prj for the same org. For example,
		// product items A and B plus generic items B and C give A, product B, and C.
		sql += "prod_prj as (\n" +
				"select c.* from tem_prj c\n" +
				"where c.prod_code=:prod_code and c.prod_ver=:prod_ver and c.prod_layer=:prod_layer\n" +
				")\n" +
				"select d.* from prod_prj d\n" +
				"union all\n" +
				"select e.* from tem_prj e where e.prod_layer is null\n" +
				"and not exists (select 1 from prod_prj r where e.org_code = r.org_code and e.spl_prj_code = r.spl_prj_code)";
		DataTable prjs = masterDaoHelper.select(sql, params);
		// qcType is already limited to 1 through 5 at this point, so every empty result throws.
		// The message names the org, order and process, plus the type-specific setting.
		if (prjs.isEmpty()) {
			String msg = checkHelper.getColumnNameAndValue(params, new String[]{"org_code", "mo_code", "wp_code"});
			if (qcType == 1) {
				/*未找到{0}未设定{1},请检查相关资料*/
				String message = messageHelper.getAsFormat("bs.msg.0643", new Object[]{msg, messageHelper.get("pcb.msg.0244")});
				throw new BusinessException(message);
			} else if (qcType == 2) {
				/*未找到{0}未设定{1},请检查相关资料*/
				String message = messageHelper.getAsFormat("bs.msg.0643",new Object[]{msg,messageHelper.get("pcb.msg.0211")});
				throw new BusinessException(message);
			} else if (qcType == 3) {
				/*未找到{0}未设定{1},请检查相关资料*/
				String message = messageHelper.getAsFormat("bs.msg.0643",new Object[]{msg,messageHelper.get("pcb.msg.0227")});
				throw new BusinessException(message);
			} else if (qcType == 4) {
				/*未找到{0}未设定{1},请检查相关资料*/
				String message = messageHelper.getAsFormat("bs.msg.0643",new Object[]{msg,messageHelper.get("pcb.msg.0228")});
				throw new BusinessException(message);
			} else if (qcType == 5) {
				/*未找到{0}未设定{1},请检查相关资料*/
				String message = messageHelper.getAsFormat("bs.msg.0643",new Object[]{msg,messageHelper.get("pcb.msg.0231")});
				throw new BusinessException(message);
			}

		}
		// The item table is returned under "prjs", the only key in the result.
		resultRow.setObject("prjs", prjs);
		return resultRow;
	}


	/**
	 * 独立检验-取消
	 * @param params
	 * @return
	 */
	@MasterTransactional
	public DataRow editQcData(DataRow params) {
		// check_type must be present, and the header must exist with cl_stat other than 0, so
		// drafts cannot be edited here.
		checkHelper.checkParams(params, "check_type", 3L);	//检验类型
		DataRow hdRow = checkHelper.checkData("pcb_qc_hd", params, 1 + 8);
		checkHelper.checkStatNot(hdRow, "cl_code", "cl_stat", 0);
		if (hdRow.getString("is_audit").equals("y")) {
			throw new BusinessException(messageHelper.getAsFormat("qc.msg.0115", new Object[]{hdRow.getString("cl_code")}));//物料清单:{0}已审核，不能修改！
		}
		// cl_stat 1 or 2 clears cl_user and cl_date. cl_stat 3 stamps the current user and server
		// time. Both branches record old_cl_user. params itself is the update row, so its other
		// columns are written too.
		if (params.existsAndNotEmpty("cl_stat")) {//检验状态
			if (params.getInt("cl_stat") == 1 || params.getInt("cl_stat") == 2) {
				params.setNull(new String[]{"cl_user", "cl_date"});
				params.setObject("old_cl_user", hdRow.getObject("cl_user"));
			} else if (params.getInt("cl_stat") == 3) {
				params.setObject("old_cl_user", hdRow.getObject("cl_user"));
				params.setObject("cl_user", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
				params.setObject("cl_date", masterDaoHelper.getServerDateTime());
			}
			masterDaoHelper.updateTable("pcb_qc_hd", params);
		}

		// The spl_ngqty values of all items that have one are summed (items without it add
		// nothing). The sum is checked against the range zero to the header's exam_qty, e.g. items
		// of 3 and 5 are checked as 8.
		if (params.existsAndNotEmpty("pcb_qc_prj")) {
			DataTable qcPrjTable = params.getObject("pcb_qc_prj", DataTable.class);
			DataRow scrapData = new DataRowImpl();
			scrapData.setLong("spl_ngqty", qcPrjTable.stream()
					.filter(e -> e.existsAndNotEmpty("spl_ngqty"))
					.mapToLong(e -> {
						return e.getLong("spl_ngqty");
					}).sum());
			checkHelper.checkNumberDataRow(scrapData, "spl_ngqty", 2048L, BigDecimal.ZERO, hdRow.getNumeric("exam_qty"));
			// Items naming an NG reason get org_code and wp_code from the header before the
			// bs_ng_item lookup, so the reason is validated for the header's org and process.
			qcPrjTable.forEach(qcPrjRow -> {
				if (qcPrjRow.existsAndNotEmpty("ng_item_code")) {
					qcPrjRow.setString("org_code", hdRow.getString("org_code"));
					qcPrjRow.setString("wp_code", hdRow.getString("wp_code"));
					checkHelper.checkData("bs_ng_item", qcPrjRow, 521L);
				}
			});
			// All item rows are updated, whether or not they carry an NG reason.
			masterDaoHelper.updateTable("pcb_qc_prj", qcPrjTable.getRows());
		}
		return params;
	}


	/**
	 *  检验作业-出货检验|入库检验
	 * @param inParams
	 * @return
	 */
	public DataRow pcbCheckInAndOutQc(DataRow inParams) {
		// The inputs arrive with an 'a' prefix and are copied to plain org_code and mo_code, which
		// checkData and the SQL below use.
		checkHelper.checkParams(inParams, new String[]{"aorg_code", "amo_code", "apcb_check_type"}, 1L + 4L);
		DataRow result = new DataRowImpl();
		int apcbCheckType = inParams.getInt("apcb_check_type");
		//查找制令号信息
		inParams.setString("org_code", inParams.getString("aorg_code"));
		inParams.setString("mo_code", inParams.getString("amo_code"));
		inParams.setObject("_stat_values_in_mo_stat", 2);
		inParams.setObject("_stat_values_in_phase_type", 4);   //4是PCB封装制程
		DataRow moData = this.checkHelper.checkData("bs_mo_pcb", inParams, 2048L + 512L + 32L + 1L); //只能pcb生产业务BS_MO_PCB中获取数据，生命周期应在生效期间内、
		// The order must be in mo_stat 2.
		checkHelper.checkStat(moData, "mo_code", "mo_stat", 2); //不能为开立、终止、关闭、undefined的状态

		DataTable pcbQcPrj = null;
		// This query and the item query take their parameters from moData, so wp_code, prod_code,
		// prod_ver and prod_layer come from the order. apcb_check_type is copied into moData
		// first.
		String inOrOutSql = "select 1 from pcb_qc_hd where pcb_check_type=:apcb_check_type and org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code";
		moData.setObject("apcb_check_type", apcbCheckType);
		// If a header of this check type already exists for the org, order and process, an empty
		// result is returned and nothing is built.
		if (masterDaoHelper.hasData(inOrOutSql, moData)) { //同类检验只能存在一笔
			return result;
		}

		//获取绑定工艺路线中的检验标准
		String prjSql = "with tem_prj as (\n" +
				"select a.org_code,a.prod_code,a.prod_ver,a.prod_layer,a.wp_code," +
				"b.spl_prj_code,b.spl_sch_code,b.val_src_type,b.spl_std," +
				"b.unit,b.check_desc,b.is_ncn,b.is_mo_hold,b.remark \n" +
				"from pcb_wp_check a \n" +
				"inner join pcb_wp_check_prj b on a.wp_check_id=b.wp_check_id \n" +
				"where a.is_valid = 'y' and a.org_code=:org_code and a.wp_code=:wp_code and \n";
		// Type 1 filters items by us_in and type 2 by us_uq.
		if (apcbCheckType == 1) {
			//入库检验
			prjSql += "b.us_in='y'),\n";
		} else if (apcbCheckType == 2) {
			//出货检验
			prjSql += "b.us_uq='y'),\n";
		}
		prjSql += "prod_prj as (select c.* from tem_prj c \n" +
				"where c.prod_code=:prod_code and c.prod_ver=:prod_ver and c.prod_layer=:prod_layer) \n" +
				"select d.* from prod_prj d \n" +
				"union all select e.* from tem_prj e \n" +
				"where e.prod_layer is null and not exists (select 1 from prod_prj r where e.org_code = r.org_code and e.spl_prj_code = r.spl_prj_code)";

		pcbQcPrj = this.masterDaoHelper.select(prjSql, moData);
		// An empty item list throws only for types 1 and 2.
		if (pcbQcPrj.isEmpty()) {
			if (apcbCheckType == 1) {
				String msg = checkHelper.getColumnNameAndValue(moData, new String[]{"org_code", "mo_code", "wp_code"});
				/*未找到{0}未设定{1},请检查相关资料*/
				String message = messageHelper.getAsFormat("bs.msg.0643",new Object[]{msg,messageHelper.get("pcb.msg.0244")});
				throw new BusinessException(message);
			}
			if (apcbCheckType == 2) {
				String msg = checkHelper.getColumnNameAndValue(moData, new String[]{"org_code", "mo_code", "wp_code"});
				/*未找到{0}未设定{1},请检查相关资料*/
				String message = messageHelper.getAsFormat("bs.msg.0643",new Object[]{msg,messageHelper.get("pcb.msg.0211")});
				throw new BusinessException(message);
			}
		}

		//生成检验单号
		DataRow codeParam = new DataRowImpl();
		codeParam.setString("org_code", moData.getString("org_code"));
		codeParam.setString("dn_rule_code", "QC_CL_CODE");
		String clCode = this.bsService.createCode(codeParam);
		DataRow hdRow = new DataRowImpl();
		hdRow.setObject("org_code", moData.getObject("org_code"));
		hdRow.setObject("mo_code", moData.getObject("mo_code"));
		hdRow.setString("cl_code", clCode);
		hdRow.setObject("prod_code", moData.getObject("prod_code")); //显示成品代码，而非成品版本
		hdRow.setObject("prod_ver", moData.getObject("prod_ver"));
		hdRow.setObject("prod_layer", moData.getObject("prod_layer"));
		hdRow.setObject("wp_code", moData.getObject("wp_code"));
		hdRow.setObject("exam_qty", moData.getObject("pcs_qty"));
		hdRow.setObject("qc_hd_src", 1); //来源于工单
		hdRow.setObject("pcb_check_type", apcbCheckType);
		result.setObject("apcb_qc_hd", hdRow);

		// 获取检验项目
		List<DataRowImpl> rows = pcbQcPrj.getRows();
		// Items are numbered from 1 in query order, e.g. three items get seq 1, 2 and 3, and each
		// is tied to the new cl_code.
		long seq = 1;
		for (DataRow dataRow : rows) {
			dataRow.setObject("org_code", inParams.getObject("org_code"));
			dataRow.setObject("cl_code", clCode);
			dataRow.setObject("seq", seq++);
		}

		// The caller gets apcb_qc_hd and apcb_qc_prj, the keys pcbSaveQc expects.
		result.setObject("apcb_qc_prj", rows);
		return result;
	}

	/**
	 *  工单首件检验- 首件个数检验
	 * @param inParams [org_code, mo_code, qc_hd_src, dev_code, lb_count]
	 * @return
	 */
	public DataRow pcbCheckFirstQc(DataRow inParams) {
		DataRow result = new DataRowImpl();
		// The row returned by removeColumnCodePrefixA replaces inParams, and every lookup below
		// reads it by the plain names.
		checkHelper.checkParams(inParams, new String[]{"aorg_code", "amo_code", "aqc_hd_src", "adev_code", "alb_count"}, 4 + 1);
		inParams = BsUtils.removeColumnCodePrefixA(inParams, new String[]{"org_code", "mo_code", "qc_hd_src", "dev_code", "lb_count"});

		this.checkHelper.checkDataRow(inParams, "org_code", 9L);
		DataRow moData = this.checkHelper.checkData("bs_mo_pcb", inParams, 2048L + 1);
		// The order must be in mo_stat 2 and its phase in phase_type 4.
		checkHelper.checkStat(moData, "mo_code", "mo_stat", 2);
		checkHelper.checkStat(moData, "phase_code", "phase_type", 4);

        // 制令是否勾选首件检验
		if (moData.getString("is_pspl_fst").equals("n")) {
            if (inParams.getInt("qc_hd_src") == 0) { //0：工艺路线 非首件检验
				/*制令号:{0},工艺路线:{1},没有勾选首件检验！*/
				throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0229",
						new Object[]{checkHelper.getColumnNameAndValue(inParams, new String[]{"org_code", "mo_code", "ble_wp_code"})}));
			}
            return result;
        }

		// The machine must exist with dev_stat 1 (valid) or 2 (frozen).
		inParams.setString("dev_code", inParams.getString("adev_code"));
		DataRow devData = this.checkHelper.checkData("bs_dev", inParams, 9);
		checkHelper.checkStat(devData, "dev_code", "dev_stat", new int[]{1, 2});   //有效和冻结状态  1 有效,2 冻结

		// With first_type 1, an unaudited first-article header (type 3) must already exist for
		// this org, order, process and machine.
		if (moData.getInt("first_type") == 1) {
			String pcbFirstSql = "select 1 from pcb_qc_hd where pcb_check_type=3 and is_audit = 'n' and org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code and dev_code =:dev_code";
			if (!this.masterDaoHelper.hasData(pcbFirstSql, inParams)) {
            /*制令号:{0},工艺路线:{1},机台:{2}没有检验首件检验数据！*/
				throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0230",
						new Object[]{checkHelper.getColumnNameAndValue(inParams, new String[]{"org_code", "mo_code", "ble_wp_code", "log_dev_code"})}));
			}
		}

		// Only source 1 (order) goes on to build first-article data; any other source returns the
		// empty result.
		if (inParams.getInt("qc_hd_src") != 1) {     //qc_hd_src 来源分别是： 0.工艺路线   1.工单
			return result;
		}

		// With a positive first_lb_count, data is built only when it equals alb_count, e.g. 5 and
		// 5 builds, but 5 and 4 returns inParams unchanged. With a count of 0 or less,
		// first_create_way decides. Way 1 builds only if no type-3 header exists for the order and
		// process. Way 2 builds only if none exists for the product, version, layer and process.
		if (moData.getInt("first_lb_count") > 0) {       //首件设定数量
			if (moData.getInt("first_lb_count") == inParams.getInt("alb_count")) {   //检验数相等
				DataRow pcbQcLb = new DataRowImpl();
				inParams.setObject("pcbQcLb", pcbQcLb);
				selectFstData(inParams);
			}
		} else {
			if (moData.getInt("first_create_way") == 1) {	//子工单
				String moFirstSql = "select 1 from pcb_qc_hd where pcb_check_type=3 and org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code";
				if (!this.masterDaoHelper.hasData(moFirstSql, inParams)) {
					selectFstData(inParams);
				}
			} else if (moData.getInt("first_create_way") == 2) {		//工艺族群
				String prodFirstSql = "select 1 from pcb_qc_hd where pcb_check_type=3 and org_code =:org_code and prod_code=:prod_code and prod_ver=:prod_ver and prod_layer=:prod_layer and wp_code =:wp_code";
				if (!this.masterDaoHelper.hasData(prodFirstSql, inParams)) {
					selectFstData(inParams);
				}
			}
		}
		// The result is inParams, which holds apcb_qc_hd and apcb_qc_prj only when selectFstData
		// ran.
		return inParams;
	}

	/**
	 * 保存检验单及检验项目
	 * @param params
	 */
	public void pcbSaveQc(DataRow params) {
		// Header and items are both required. The optional label (apcb_qc_lb) and order
		// (apcb_qc_mo) tables are inserted too when present. All four inserts run inside
		// doMasterTransactionWrapper.
		checkHelper.checkParams(params, new String[]{"apcb_qc_hd", "apcb_qc_prj"}, 1L + 4L);
		this.checkHelper.doMasterTransactionWrapper(() -> {
			if (params.existsAndNotEmpty("apcb_qc_hd")) {
				this.masterDaoHelper.insertTable("pcb_qc_hd",
						(DataRow) params.getObject("apcb_qc_hd", DataRowImpl.class));
			}
			if (params.existsAndNotEmpty("apcb_qc_prj")) {
				this.masterDaoHelper.insertTable("pcb_qc_prj",
						params.getObject("apcb_qc_prj", DataTable.class));
			}
			if (params.existsAndNotEmpty("apcb_qc_lb")) {
				this.masterDaoHelper.insertTable("pcb_qc_lb",
						params.getObject("apcb_qc_lb", DataTable.class));
			}
			if (params.existsAndNotEmpty("apcb_qc_mo")) {
				this.masterDaoHelper.insertTable("pcb_qc_mo",
						params.getObject("apcb_qc_mo", DataTable.class));
			}
		});

	}

	/**
	 * Builds an unsaved first-article document (pcb_check_type 3) from inParams. Items use the
	 * pcb_us_fq flag and the same product-first merge as the other item queries, and an empty list
	 * throws. The header and items are written back into inParams as apcb_qc_hd and apcb_qc_prj.
	 */
	private void selectFstData(DataRow inParams) {
		//查找首件检验项目——系统封装新建检验时，检验项目从“制令号+工艺路线：单条件”中获取数据
		String sql = "with tem_prj as (" +
				"select a.org_code,a.prod_code,a.prod_ver,a.prod_layer,a.wp_code," +
				"b.spl_prj_code,b.spl_sch_code,b.val_src_type,b.spl_std," +
				"b.unit,b.check_desc,b.is_ncn,b.is_mo_hold,b.remark \n" +
				"from pcb_wp_check a \n" +
				"inner join pcb_wp_check_prj b on a.wp_check_id=b.wp_check_id \n" +
				"where a.is_valid = 'y' and a.org_code=:org_code and a.wp_code=:wp_code and b.pcb_us_fq='y'),\n" +
				"prod_prj as \n" +
				"(select c.* from tem_prj c \n" +
				"where c.prod_code=:prod_code and c.prod_ver=:prod_ver and c.prod_layer=:prod_layer) \n" +
				"select d.* from prod_prj d \n" +
				"union all \n" +
				"select e.* from tem_prj e \n" +
				"where e.prod_layer is null and not exists (select 1 from prod_prj r " +
				"where e.org_code = r.org_code and e.spl_prj_code = r.spl_prj_code)";
		DataTable pcbQcPrj = this.masterDaoHelper.select(sql, inParams);
		if (pcbQcPrj.isEmpty()) {
			/*未找到{0}未设定{1},请检查相关资料*/
			String msg = checkHelper.getColumnNameAndValue(inParams, new String[]{"org_code", "mo_code", "wp_code"});
			String message = messageHelper.getAsFormat("bs.msg.0643",new Object[]{msg,messageHelper.get("pcb.msg.0227")});
			throw new BusinessException(message);
		}

		// 生成检验单号
		DataRow codeParam = new DataRowImpl();
		codeParam.setString("org_code", inParams.getString("org_code"));
		codeParam.setString("dn_rule_code", "QC_CL_CODE");
		String clCode = this.bsService.createCode(codeParam);
		DataRow hdRow = new DataRowImpl();
		hdRow.setObject("org_code", inParams.getObject("org_code"));
		hdRow.setObject("mo_code", inParams.getObject("mo_code"));
		hdRow.setString("cl_code", clCode);
		hdRow.setObject("prod_code", inParams.getObject("prod_code"));
		hdRow.setObject("prod_ver", inParams.getObject("prod_ver"));
		hdRow.setObject("prod_layer", inParams.getObject("prod_layer"));
		hdRow.setObject("wp_code", inParams.getObject("wp_code"));
		// exam_qty is taken from inParams, not from an order row.
		hdRow.setObject("exam_qty", inParams.getObject("exam_qty"));
		hdRow.setObject("qc_hd_src", 1); //来源于工单
		hdRow.setObject("pcb_check_type", 3);
		inParams.setObject("apcb_qc_hd", hdRow);

		// Items here are numbered from 0, e.g. three items get seq 0, 1 and 2.
		long seq = 0L;
		for (DataRow prj : pcbQcPrj.getRows()) {
			prj.setObject("org_code", inParams.getObject("org_code"));
			prj.setObject("cl_code", clCode);
			prj.setObject("seq", seq++);
		}
		inParams.setObject("apcb_qc_prj", pcbQcPrj.getRows());
	}

	/**
	 * Writes one operation log of type "m". The update row is the log data, cl_code is the
	 * document, and the localized button label is the remark.
	 */
	private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateParams);
		logParams.setString("doc_code", dataRow.getString("cl_code"));
		logParams.setString("remark", remark);
		this.masterDaoHelper.insertImsLog(logParams);
	}
}
