/*
 * Serves the PCB first-article inspection records in pcb_qc_hd, which the base select limits to
 * pcb_check_type 3, as a master data model with four detail models: inspection items from
 * pcb_qc_prj, lot rows from pcb_qc_lb, attachments, and the unapply log. The constructor sets up
 * the SQL, the update-where columns, cl_code auto-numbering and the field rules. The save, submit,
 * unsubmit and confirm hooks, plus both POST endpoints, delegate to PcbQcHdService, and every call
 * that takes a check type passes 3, the value the SQL filter uses.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.pcb.processinspectionmanage.PcbQcHdService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/*******************************************************************************
 * 制造品質管理(PCB) 制程檢驗作業(FQC) 主檔的 Model 類別
 */
@DataModel(value = "pcb/pcbQcHdFqc", supportAtt = true)
public class PcbQcHdFqcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

    @Autowired
    private BsService bsService;

	/**
	 * Spring injects this field after the constructor has run, so it is null while the constructor
	 * configures the model. Only the hooks and endpoints that run later may use it.
	 */
	@Autowired
	private PcbQcHdService pcbQcHdService;

    /**
     * The main select joins order, product, work-process, device, production-line, device-group
     * and user tables, each on org_code. component_name is the device-group name when
     * component_type is 2, the production-line name when it is 3, and null otherwise, because the
     * CASE has no ELSE.
     */
    public PcbQcHdFqcModel() {
        // 設定 Model Code ( 使用於 Json web service )
        setModelCode("pcb_qc_hd_fqc");

        // 設定 table name
        setTableName("pcb_qc_hd");

        // 設定原始查詢資料語法
        setBaseSelectSql("select pcb_qc_hd.*, bs_mtrl.mtrl_name prod_name,bs_mtrl.mtrl_desc prod_desc,\n" +
                "ims_org.org_name,bs_wp.wp_name,bs_wp_pcb.component_type,bs_mo_pcb.pcs_qty,\n" +
                "vi_created_name.created_name,bs_pl.pl_code,bs_pl.pl_name,pcb_dev_group.dev_group_code,\n" +
                "vi_updated_name.updated_name,bs_dev.dev_name,pcb_dev_group.dev_group_name,\n" +
                "case when bs_wp_pcb.component_type = 2 then pcb_dev_group.dev_group_name \n" +
                "when bs_wp_pcb.component_type = 3 then bs_pl.pl_name end component_name,\n" +
                "au_user.user_name audit_user_name,sd_user.user_name sd_user_name, cl_user.user_name cl_user_name\n" +
                "from pcb_qc_hd\n" +
                "left join ims_org on pcb_qc_hd.org_code = ims_org.org_code\n" +
                "left join bs_mo on bs_mo.org_code = pcb_qc_hd.org_code and pcb_qc_hd.mo_code = bs_mo.mo_code\n" +
                "left join bs_mo_pcb on bs_mo_pcb.org_code = pcb_qc_hd.org_code and bs_mo_pcb.mo_code = bs_mo.mo_code\n" +
                "left join bs_mtrl on bs_mtrl.org_code = pcb_qc_hd.org_code and bs_mtrl.mtrl_code = bs_mo.prod_code\n" +
                "left join bs_wp on bs_wp.org_code = pcb_qc_hd.org_code and bs_wp.wp_code = pcb_qc_hd.wp_code\n" +
                "left join bs_wp_pcb on bs_wp_pcb.org_code = pcb_qc_hd.org_code and bs_wp_pcb.wp_code = pcb_qc_hd.wp_code\n" +
                "left join bs_pl on bs_pl.org_code = pcb_qc_hd.org_code and bs_pl.pl_code = pcb_qc_hd.component_code\n" +
                "left join bs_dev on bs_dev.org_code = pcb_qc_hd.org_code and bs_dev.dev_code = pcb_qc_hd.dev_code\n" +
                "left join pcb_dev_group on pcb_dev_group.org_code = pcb_qc_hd.org_code and pcb_dev_group.dev_group_code = pcb_qc_hd.component_code\n" +
                "left join vi_created_name on pcb_qc_hd.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on pcb_qc_hd.updated_by=vi_updated_name.user_code\n" +
                "left join ims_user au_user on pcb_qc_hd.audit_user = au_user.user_code and pcb_qc_hd.org_code = au_user.org_code\n" +
                "left join ims_user cl_user on pcb_qc_hd.cl_user = cl_user.user_code and pcb_qc_hd.org_code = cl_user.org_code\n" +
                "left join ims_user sd_user on pcb_qc_hd.sd_user = sd_user.user_code and pcb_qc_hd.org_code = sd_user.org_code\n" +
                " where pcb_qc_hd.pcb_check_type = 5");

        // 設定更新 row 時使用的 where 條件欄位
        setUpdateWhereColumns(new String[]{
                "cl_stat", "cl_rs",
                "exam_qty", "check_qty",
				"mo_code", "dev_code", "dev_group_code", "pl_code"
        });

        // 設定自動編號欄位資訊
        setAutoCodeColumns(new String[]{ "cl_code" });

        // --- 以下設定各個資料欄位的資料規則 ---
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(
				9L)));

		// 與bs_mo_pcb建檔關聯
		DataRow params1 = DataRowImpl.create();
		// These two lists are extra parameters for the mo_code relation rule below, under the keys
		// for mo_stat and phase_type.
		params1.setObject("_stat_values_in_mo_stat", Arrays.asList(1, 2));
		params1.setObject("_stat_values_in_phase_type", Arrays.asList(4));
		// mo_code is checked against bs_mo_pcb with the params1 lists and the columns
		// component_type, pcs_qty and wp_code attached. This rule passes a different flag value
		// through bitOr than the matching rule in PcbQcHdFstModel.
		addVerificationRule(new UpdateRelationVerificationRule("mo_code", "bs_mo_pcb",
				CoreUtils.bitOr(133665L),
				new String[] { "component_type", "pcs_qty", "wp_code" }, params1));


        // check_qty is given the bounds BigDecimal.ZERO to DbConstants.INT_MAX_VALUE, so a
        // negative count falls outside the range this rule states.
        addVerificationRule(new UpdateNumberVerificationRule("check_qty", 98307L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

        // --- 子資料模型 ---
        // 單身的資料模型
        SubDataModel prjModel = new SubDataModel("pcb_qc_prj");
        // Item rows are tied to a header only through both named parameters, :org_code and
        // :cl_code. The joins add display names for the sampling project, defect item, unit and
        // sampling scheme.
        prjModel.setBaseSelectSql("select pcb_qc_prj.*,\n" +
                "ims_org.org_name,bs_spl_prj.spl_prj_name,bs_ng_item.ng_item_name,vi_bs_munit.munit_name,\n" +
                "vi_created_name.created_name,qc_spl_sch.spl_sch_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from pcb_qc_prj\n" +
                "left join bs_spl_prj on pcb_qc_prj.org_code = bs_spl_prj.org_code and bs_spl_prj.spl_prj_code = pcb_qc_prj.spl_prj_code\n" +
                "left join bs_ng_item on pcb_qc_prj.org_code = bs_ng_item.org_code and pcb_qc_prj.ng_item_code = bs_ng_item.ng_item_code\n" +
                "left join vi_bs_munit on vi_bs_munit.org_code = pcb_qc_prj.org_code and vi_bs_munit.munit = pcb_qc_prj.unit\n" +
                "left join qc_spl_sch on qc_spl_sch.org_code=pcb_qc_prj.org_code and qc_spl_sch.spl_sch_code=pcb_qc_prj.spl_sch_code\n" +
                "left join ims_org on pcb_qc_prj.org_code = ims_org.org_code\n" +
                "left join vi_created_name on pcb_qc_prj.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on pcb_qc_prj.updated_by=vi_updated_name.user_code\n" +
                "where pcb_qc_prj.org_code=:org_code and pcb_qc_prj.cl_code=:cl_code");
        // 加入此 detail
        add(prjModel);

        // 由於支援 附件, 因此必須加上此模型  ( 會自動以 相同的 modelCode + _atts 的名稱加入此 detail model )
        add(new ImsAttsDataModel());

        //---代結案原因---
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        // Unlike the item detail, this log is linked through the header's :global_id rather than
        // through cl_code.
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        // Sorting on unapplylog_inc descending puts the entry with the highest increment first.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);

    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // A delete returns here before any check, so checkQcHd never runs for a delete in this
        // model. The inherited beforeUpdateRow is not called either.
        final boolean isDelete = Objects.equals("delete", event.getUpdateType());
        if (isDelete) {
        	return;
		}
        // The check runs only when the event's model reports this model's code; an event from a
        // model with any other code skips it. Type 5 matches the base select's filter on
        // pcb_check_type.
        if (Objects.equals("pcb_qc_hd_fqc", event.getModel().getModelCode())) {
			pcbQcHdService.checkQcHd(event.getCurrentRow(), 5, event.getUpdateType());
		}
    }

    @Override
    protected void submitRow(final DataRow params, final DataRow dataRow) {
        // Submission gives the service only the row and check type 5. The params row is not
        // forwarded.
        pcbQcHdService.submitRow(dataRow, 5);
    }

    @Override
    protected void unSubmitRow(final DataRow params, final DataRow dataRow) {
		// Reopening passes params and row as given, with no check type.
		pcbQcHdService.unSubmitRow(params, dataRow);
    }

    @Override
    protected void confirmRow(final DataRow params, final DataRow dataRow) {
		// Confirmation likewise forwards params and row unchanged, with no check type.
		pcbQcHdService.confirmRow(params, dataRow);
    }

    // ---------------------------------------------------------------------
    // Control Methods
    // ---------------------------------------------------------------------
    /**
     * 簽核功能
     *
     * @param params
     * @return
     */
    public DataRow confirm(Params params) {
        // Wraps the inherited internalConfirm and adds no checks of its own.
        return internalConfirm(params);
    }

    /**
     * 繳件功能
     *
     * @param params
     * @return
     */
    public DataRow submit(Params params) {
        // Wraps the inherited internalSubmit and adds no checks of its own.
        return internalSubmit(params);
    }

    /**
     * 重新開啟功能
     *
     * @param params
     * @return
     */
    public DataRow unSubmit(Params params) {
        // Wraps the inherited internalUnSubmit and adds no checks of its own.
        return internalUnSubmit(params);
    }

    // ---------------------------------------------------------------------
    // Web Methods
    // ---------------------------------------------------------------------

	@ResponseBody
	@RequestMapping(value = "/selectQcPrjData", method = RequestMethod.POST)
	public DataRow selectQcClData(@RequestBody Params params) {
		// The service is asked for data on records with check type 5, the same type the base
		// select keeps. The path says QcPrj while the method name says QcCl.
		return pcbQcHdService.selectQcClData(params, 5);
	}

	@ResponseBody
	@RequestMapping(value = "/editQcData", method = RequestMethod.POST)
	public DataRow editQcData(@RequestBody Params params) {
		// The body is bound as Params and passed through without a check type.
		return pcbQcHdService.editQcData(params);
	}

    // ---------------------------------------------------------------------
    // Protected and Private Methods
    // ---------------------------------------------------------------------
    /**
     * 書入一筆 Log 資訊
     *
     * @param dataRow
     * @param updateParams 異動資料
     * @param remark
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        // Builds one log entry of type m, keyed by the row's cl_code. The entry stores the change
        // set as log_data together with the caller's remark. masterDaoHelper is not declared here,
        // so it comes from the base model.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", dataRow.getString("cl_code"));
        logParams.setString("remark", remark);

        masterDaoHelper.insertImsLog(logParams);
    }


}
