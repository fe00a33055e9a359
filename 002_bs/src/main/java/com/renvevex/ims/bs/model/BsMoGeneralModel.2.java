package com.renvevex.ims.bs.model;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Data model for MO headers and their store, material and option child rows.
 */
@DataModel(value = "bs/bsMoGeneral", supportAtt = true)
public class BsMoGeneralModel extends MasterDataModel {
    @Autowired
    private BsService bsService;

    @Autowired
    BsServiceIntercept bsServiceIntercept;

    private DataRow result;

    /**
     * Called before each row is saved. It fills generated or derived columns and rejects invalid
     * rows with BusinessException, which aborts the save.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Only rows of this model being inserted.
        if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
            // A new MO code is generated from rule BS_MO_CODE only when no wplan_code is given.
            // With a wplan_code, the supplied mo_code is kept.
            if (event.getCurrentRow().notExistsOrIsEmpty("wplan_code")) {
                DataRow params = new DataRowImpl();
                params.setString("org_code", event.getCurrentRow().getString("org_code"));
                params.setString("dn_rule_code", "BS_MO_CODE");
                event.getCurrentRow().setString("mo_code", bsService.createCode(params));
            }

            DataRow inParams = DataRowImpl.create();
            inParams.setString("aorg_code", event.getCurrentRow().getString("org_code"));
            inParams.setString("aphase_code", event.getCurrentRow().getString("phase_code"));
            inParams.setString("amo_code", event.getCurrentRow().getString("mo_code"));
            if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                inParams.setString("awplan_code", event.getCurrentRow().getString("wplan_code"));
            } else {
                // awplan_code is always present in the call, null when there is no plan.
                inParams.setNull("awplan_code");
            }
            DataRow outParams = DataRowImpl.create();
            // A custom interface may return new_mo_code. It runs after code generation, so its
            // value wins.
            this.checkHelper.checkCustomInterfaceCall(() -> this.bsServiceIntercept.bsGetMoCodeApi(inParams, outParams));

            if (outParams.existsAndNotEmpty("new_mo_code")) {
                // 自定义接口返回的工单号优先
                event.getCurrentRow().setString("mo_code", outParams.getString("new_mo_code"));
            }
        }

        // Insert defaults: is_prochk is always y, and is_complex_mo is y only when the referenced
        // plan has is_vm_wplan y.
        if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
            event.getCurrentRow().setString("is_prochk", "y");
            if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                DataRow wplanParams = DataRowImpl.create();
                wplanParams.setString("model_code", "bs_wplan");
                wplanParams.setLong("check_type", 1L);
                wplanParams.setString("org_code", event.getCurrentRow().getString("org_code"));
                wplanParams.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                DataRow dsWplanDt = this.checkHelper.checkData(wplanParams);
                if ("y".equals(dsWplanDt.getString("is_vm_wplan"))) {
                    event.getCurrentRow().setString("is_complex_mo", "y");
                } else {
                    event.getCurrentRow().setString("is_complex_mo", "n");
                }
            } else {
                event.getCurrentRow().setString("is_complex_mo", "n");
            }
        }

        // Runs for every event, whatever the model or update type.
        this.checkBomVer(event);
        // Store rows take the parent's mo_code: mn_code on insert, old_mn_code on update and
        // delete.
        if (event.getModel() == this.getModel("bs_mn_store")) {
            DataRow dataRow = event.getParentRow();

            if ("insert".equals(event.getUpdateType())) {
                String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
                event.getCurrentRow().setString("mn_code", moCode);
            }
            if ("update".equals(event.getUpdateType())) {
                String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
                event.getCurrentRow().setString("old_mn_code", moCode);
            }
            if ("delete".equals(event.getUpdateType())) {
                String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
                event.getCurrentRow().setString("old_mn_code", moCode);
            }
        }

        if (event.getModel() == this.getModel("bs_mn_mtrl")) {
            DataRow dataRow = event.getParentRow();

            if ("insert".equals(event.getUpdateType())) {
                String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
                event.getCurrentRow().setString("mn_code", moCode);
            }
            if ("update".equals(event.getUpdateType())) {
                String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
                String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
                event.getCurrentRow().setString("old_mn_code", moCode);
                // A changed fl_day on a material row lets checkMoForChangeFlDay reject the save
                // for this MO.
                if (event.getCurrentRow().existsAndNotEmpty("fl_day")) {
                    DataRow checkParam = DataRowImpl.create();
                    checkParam.setString("org_code", orgCode);
                    checkParam.setString("mo_code", moCode);
                    this.bsService.checkMoForChangeFlDay(checkParam);
                }
            }
            if ("delete".equals(event.getUpdateType())) {
                String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
                event.getCurrentRow().setString("old_mn_code", moCode);
            }
        }

        if (event.getModel() == this.getModel("bs_mn_opts")) {
            // Unlike store and material rows, option rows get mn_code for all three update types,
            // never old_mn_code.
            boolean jude = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType()) || "delete".equals(event.getUpdateType());
            DataRow dataRow = event.getParentRow();
            if (jude) {
                String moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
                event.getCurrentRow().setString("mn_code", moCode);
            }
        }

        if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
            // For cal_res_type 1, a planned start at or before server time is moved to server time
            // plus 3 minutes, and the end is recomputed from that start with p_qty and std_cy. For
            // example, server 10:00 and init_pbdate 09:30 give a start of 10:03 and an end from
            // getPeDateForMo.
            if (1 == event.getCurrentRow().getInt("cal_res_type")) {
                if (DateTimeUtils.lessEqual(event.getCurrentRow().getDate("init_pbdate"), this.masterDaoHelper.getServerDateTime())) {
                    Params getPeDateParam = new Params();
                    getPeDateParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                    getPeDateParam.setString("pt_code", event.getCurrentRow().getString("pt_code"));
                    if (event.getCurrentRow().existsAndNotEmpty("pl_code")) {
                        getPeDateParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                    }
                    getPeDateParam.setDate("init_pbdate", DateTimeUtils.addMinutes(this.masterDaoHelper.getServerDateTime(), 3));
                    getPeDateParam.setNumeric("p_qty", event.getCurrentRow().getNumeric("p_qty"));
                    getPeDateParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));

                    DataRow result = this.getPeDateForMo(getPeDateParam);

                    // reset pbDate
                    event.getCurrentRow().setDate("init_pedate", result.getDate("init_pedate"));
                    event.getCurrentRow().setDate("init_pbdate", DateTimeUtils.addMinutes(this.masterDaoHelper.getServerDateTime(), 3));
                }
            } else {
                // For other cal_res_type values, any supplied init_pbdate is replaced by server
                // time plus 3 minutes before the check, so a client-chosen start is never kept.
                if (event.getCurrentRow().existsAndNotNull("init_pbdate")) {
                    event.getCurrentRow().setDate("init_pbdate", DateTimeUtils.addMinutes(this.masterDaoHelper.getServerDateTime(), 3));
                    this.checkHelper.checkDateDataRow(event.getCurrentRow(), "init_pbdate", 16389L, this.masterDaoHelper.getServerDateTime());
                }
            }

            // initPeDate
            if (event.getCurrentRow().existsAndNotNull("init_pedate")) {
                // Checked against the final init_pbdate, so this must stay after both branches
                // that rewrite the start.
                this.checkHelper.checkDateDataRow(event.getCurrentRow(), "init_pedate", 4101L, event.getCurrentRow().getDate("init_pbdate"));
            }

            String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
            String phaseCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code");

            DataRow phasParams = DataRowImpl.create();
            phasParams.setString("model_code", "bs_phase");
            phasParams.setLong("check_type", 1L);
            phasParams.setString("org_code", orgCode);
            phasParams.setString("phase_code", phaseCode);
            DataRow phaseRow = this.checkHelper.checkData(phasParams);

            int phaseType = phaseRow.getInt("phase_type");
            // Only phase type 2 checks p_qty with flag 33280.
            if (2 == phaseType) {
                this.checkHelper.checkNumberDataRow(event.getCurrentRow(), "p_qty", 33280L);
            }

            if (2 != phaseType) {
                // 工序类型不为2时，先板面置为0
                event.getCurrentRow().setInt("first_bom_side", 0);
            }

            // Types 1 and 2 need at least one of pspl_fst_pqty, pspl_fst_rate or pspl_fst_times
            // above zero. Otherwise the row is rejected with bs.msg.3036, naming the type.
            if (1 == event.getCurrentRow().getInt("pspl_fst_type") || 2 == event.getCurrentRow().getInt("pspl_fst_type")) {
                boolean leZeroForPsplFstPqty = NumberUtils.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_pqty"), BigDecimal.ZERO);
                boolean leZeroForPsplFstRate = NumberUtils.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_rate"), BigDecimal.ZERO);
                boolean leZeroForPsplFstTimes = NumberUtils.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_times"), BigDecimal.ZERO);
                if ((leZeroForPsplFstPqty && leZeroForPsplFstRate) && leZeroForPsplFstTimes) {
                    String psplFstTypeName = this.columnMapHelper.getColumnValueName("pspl_fst_type", event.getCurrentRow().getInt("pspl_fst_type"));
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.3036", new Object[]{psplFstTypeName}));
                }
            }
        }

        if (event.getModel() == this && "update".equals(event.getUpdateType())) {
            // The type changed in this row, so check it against the new or existing quantities.
            if (event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")) {
                if (1 == event.getCurrentRow().getInt("pspl_fst_type") || 2 == event.getCurrentRow().getInt("pspl_fst_type")) {

                    boolean leZeroForPsplFstPqty = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_pqty"), BigDecimal.ZERO);
                    boolean leZeroForPsplFstRate = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_rate"), BigDecimal.ZERO);
                    boolean leZeroForPsplFstTimes = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_times"), BigDecimal.ZERO);
                    if ((leZeroForPsplFstPqty && leZeroForPsplFstRate) && leZeroForPsplFstTimes) {
                        String psplFstTypeName = this.columnMapHelper.getColumnValueName("pspl_fst_type", event.getCurrentRow().getInt("pspl_fst_type"));
                        throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.3036", new Object[]{psplFstTypeName}));
                    }
                }
            } else {
                // Only the quantities changed while the type did not, so the stored type is read
                // from the saved MO. For example, a stored type 2 with pqty and times already 0
                // rejects an edit that sets rate to 0.
                boolean needJudge = event.getCurrentRow().existsAndNotEmpty("pspl_fst_pqty") || event.getCurrentRow().existsAndNotEmpty("pspl_fst_rate") || event.getCurrentRow().existsAndNotEmpty("pspl_fst_times");
                if (needJudge) {
                    DataRow moParam = DataRowImpl.create();
                    moParam.setString("model_code", "bs_mo");
                    moParam.setLong("check_type", 1L);
                    moParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    moParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    DataRow moRow = this.checkHelper.checkData(moParam);
                    int psplFstType = moRow.getInt("pspl_fst_type");
                    if (1 == psplFstType || 2 == psplFstType) {
                        boolean leZeroForPsplFstPqty = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_pqty"), BigDecimal.ZERO);
                        boolean leZeroForPsplFstRate = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_rate"), BigDecimal.ZERO);
                        boolean leZeroForPsplFstTimes = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_times"), BigDecimal.ZERO);
                        if ((leZeroForPsplFstPqty && leZeroForPsplFstRate) && leZeroForPsplFstTimes) {
                            String psplFstTypeName = this.columnMapHelper.getColumnValueName("pspl_fst_type", psplFstType);
                            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.3036", new Object[]{psplFstTypeName}));
                        }
                    }
                }
            }

        }

    }

}
