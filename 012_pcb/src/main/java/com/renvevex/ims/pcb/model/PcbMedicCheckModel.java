/*
 * Maintains pcb_medic_check header rows and their pcb_medic_check_dt item rows, which are matched
 * by organization, wp_code and dev_code. The constructor sets the select SQL and the relation and
 * number rules for both levels. afterSelect fills a display component_name for list queries.
 * beforeVirtualImportRow and beforeUpdateRow validate rows on import and on insert or update. Both
 * validation paths call verifyValue on the standards and formula, and both require a week day and
 * an HH:mm check time when check_hz is 3.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.pcb.PcbCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 药液监控
 */
@DataModel("pcb/pcbMedicCheck")
public class PcbMedicCheckModel extends MasterDataModel {

    @Autowired
    private PcbCommonService pcbCommonService;
    @Autowired
    private BsService bsService;

    public PcbMedicCheckModel() {
        setModelCode("pcb_medic_check");
        // component_code is selected twice, as pl_code and as dev_group_code, and is joined to
        // both bs_pl and pcb_dev_group. A row therefore gets a product name or a device group
        // name, depending on which table the code matches. component_type from bs_wp_pcb later
        // picks one of them. There is no where clause, so every header row is eligible.
        setBaseSelectSql("select pcb_medic_check.*,\n"
                +"ims_org.org_name,\n"
                +"vi_pcb_wp.wp_name,\n"
                +"pcb_medic_check.component_code pl_code,\n"
                +"bs_pl.pl_name,\n"
                +"pcb_medic_check.component_code dev_group_code,\n"
                +"pcb_dev_group.dev_group_name,\n"
                +"bs_dev.dev_name,\n"
                +"bs_wp_pcb.component_type,\n"
                +"vi_created_name.created_name,\n"
                +"vi_updated_name.updated_name\n"
                +"from pcb_medic_check\n"
                +"left join vi_pcb_wp on pcb_medic_check.org_code=vi_pcb_wp.org_code and pcb_medic_check.wp_code=vi_pcb_wp.wp_code\n"
                +"left join bs_pl on pcb_medic_check.org_code=bs_pl.org_code and pcb_medic_check.component_code=bs_pl.pl_code\n"
                +"left join bs_dev on pcb_medic_check.org_code=bs_dev.org_code and pcb_medic_check.dev_code=bs_dev.dev_code\n"
                +"left join pcb_dev_group on pcb_medic_check.org_code=pcb_dev_group.org_code and pcb_medic_check.component_code=pcb_dev_group.dev_group_code\n"
                +"left join bs_wp_pcb on pcb_medic_check.org_code=bs_wp_pcb.org_code and pcb_medic_check.wp_code=bs_wp_pcb.wp_code\n"
                +"left join ims_org on pcb_medic_check.org_code = ims_org.org_code\n"
                +"left join vi_created_name on pcb_medic_check.created_by=vi_created_name.user_code\n"
                +"left join vi_updated_name on pcb_medic_check.updated_by=vi_updated_name.user_code\n");
        // Header org_code must refer to an ims_org row, checked with the flags in the mask built
        // by CoreUtils.bitOr.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

        SubDataModel pcbMedicCheckDtModel = new SubDataModel("pcb_medic_check_dt");
        // The three placeholders restrict the item query to rows with one organization, wp_code
        // and dev_code, the same codes that identify a header.
        pcbMedicCheckDtModel.setBaseSelectSql("select pcb_medic_check_dt.*,\n"
                +"bs_spl_prj.spl_prj_name,\n"
                +"pcb_vat.vat_name,\n"
                +"pcb_vat.vat_ml,\n"
                +"pcb_vat.unit,\n"
                +"ims_org.org_name,\n"
                +"vi_created_name.created_name,\n"
                +"vi_updated_name.updated_name\n"
                +"from pcb_medic_check_dt\n"
                +"left join bs_spl_prj on pcb_medic_check_dt.org_code=bs_spl_prj.org_code and pcb_medic_check_dt.spl_prj_code=bs_spl_prj.spl_prj_code\n"
                +"left join pcb_vat on pcb_medic_check_dt.org_code=pcb_vat.org_code and pcb_medic_check_dt.vat_code=pcb_vat.vat_code\n"
                +"left join ims_org on pcb_medic_check_dt.org_code = ims_org.org_code\n"
                +"left join vi_created_name on pcb_medic_check_dt.created_by=vi_created_name.user_code\n"
                +"left join vi_updated_name on pcb_medic_check_dt.updated_by=vi_updated_name.user_code\n"
                +"where pcb_medic_check_dt.org_code=:org_code and wp_code=:wp_code and dev_code=:dev_code");
        // seq is filled automatically from base 1, and items are returned in seq order, so lists
        // follow the numbering.
        pcbMedicCheckDtModel.setAutoIncColumnCode("seq");
        pcbMedicCheckDtModel.setAutoIncBaseNum(1);
        pcbMedicCheckDtModel.setOrderBy("seq asc");
        // spl_prj_code must exist in bs_spl_prj and vat_code in pcb_vat; each rule also names the
        // referenced table's name column.
        pcbMedicCheckDtModel.addVerificationRule(new UpdateRelationVerificationRule("spl_prj_code", "bs_spl_prj",
                CoreUtils.bitOr(2057L), new String[]{"spl_prj_name"}));
        pcbMedicCheckDtModel.addVerificationRule(new UpdateRelationVerificationRule("vat_code", "pcb_vat", CoreUtils.bitOr(9L),
                new String[]{"vat_name"}));
        // check_hour must lie between zero and DbConstants.QTY_MAX_VALUE.
        pcbMedicCheckDtModel.addVerificationRule( new UpdateNumberVerificationRule("check_hour", 65536L,
                BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        // check_hz and week_day are registered as update-where columns; beforeUpdateRow also reads
        // this same pair through getIntOrOld.
        pcbMedicCheckDtModel.setUpdateWhereColumns(new String[]{"check_hz","week_day"});
        // Registers the item model as pcb_medic_check_dt, the name that beforeUpdateRow passes to
        // getModel to tell item events from header events.
        add(pcbMedicCheckDtModel);
    }

    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        super.afterSelect(selectParams, fixedParams, dataTable);
        // Only the mainlist select fills component_name. A component_type of 3 copies pl_name and
        // 2 copies dev_group_name; any other type, such as 1, leaves it unset. Example:
        // component_type 2 with dev_group_name G1 gives component_name G1.
        String selectModel = selectParams.getSelectModel();
        if ("mainlist".equals(selectModel)) {
            dataTable.stream().forEach(dataRow -> {
                int componentType = dataRow.getInt("component_type");
                if (componentType == 3) {
                    dataRow.setString("component_name", dataRow.getString("pl_name"));
                } else if (componentType == 2) {
                    dataRow.setString("component_name", dataRow.getString("dev_group_name"));
                }
            });
        }
    }

    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        super.beforeVirtualImportRow(event);

        checkVirtualImportRow(event);

        DataRow currentRow = event.getCurrentRow();
        // Standards and formula are validated before the frequency rules, so a bad ctl_std fails
        // the row whatever its check_hz.
        verifyValue(currentRow);
        if (currentRow.getInt("check_hz") == 3) {
            //检验类型为每周检一次时,检验日期,检验时间必需要填相关信息
            checkHelper.checkParams(currentRow, new String[]{"week_day", "check_time"}, 3L);
            // A week_day of 0 is rejected separately with pcb.msg.0024, which is given the display
            // names of check_hz 3 and week_day 0.
            if (currentRow.getInt("week_day") == 0) {
                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0024",
                        columnMapHelper.getColumnValueName("check_hz", 3),
                        columnMapHelper.getColumnValueName("week_day", 0)));
            }

            // SimpleDateFormat is lenient by default and parse reads only a leading match. So
            // 08:30 and 25:99 both pass, while 8.30, an empty string or null throws. Catching
            // Exception turns each of these failures into bs.msg.0713 with the localized
            // check_time column name.
            SimpleDateFormat sp = new SimpleDateFormat("HH:mm");
            String checkTimeColumn = messageHelper.get("column.check_time");
            try {
                sp.parse(currentRow.getString("check_time"));
            } catch (Exception e) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0713", checkTimeColumn));
            }
        } else {
            //在非每周检一时，不需要处理检验日期
            if (currentRow.existsAndNotEmpty("week_day")) {
                // week_day and check_time are reset only when supplied, so a non-weekly imported
                // row never stores a day or time.
                currentRow.setInt("week_day", 0);
            }
            if (currentRow.existsAndNotEmpty("check_time")) {
                currentRow.setString("check_time", "");
            }
        }

        // Reached only after every check above has passed; any BusinessException leaves the event
        // unapplied.
        event.setApplied(true);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);

        DataRow currentRow = event.getCurrentRow();
        final String updateType = event.getUpdateType();

        // Import rows carry _import_type_ set to y; the flag only decides whether an empty
        // component_code is reported below.
        boolean isImport = currentRow.exists("_import_type_") && "y".equals(currentRow.getString("_import_type_"));

        // Header and item updates both arrive here; comparing event.getModel() by identity with
        // this and with getModel picks the branch.
        if (event.getModel() == this) {
            if ("insert".equals(updateType)) {
                // Both codes are checked first. The row is then copied into params so that pl_code
                // or dev_group_code can be added for lookups without being written to the saved
                // row.
                checkHelper.checkParams(currentRow, new String[]{"component_code", "dev_code"}, 1L);
                DataRow params = new DataRowImpl();
                params.addAll(currentRow);

                DataRow bsWpDr = checkHelper.checkData("vi_pcb_wp", params,
                        CoreUtils.bitOr(9L, 512L, 131072L));
                // component_type comes from the vi_pcb_wp row returned for these params and
                // decides which table component_code must exist in.
                final int componentType = bsWpDr.getInt("component_type");
                // Type 3 validates component_code as a bs_pl pl_code, and type 2 as a
                // pcb_dev_group dev_group_code. Each type then checks bs_dev with its own mask.
                if (componentType == 3) {
                    //组件是产品
                    if (isImport && params.existsAndIsEmpty("component_code")) {
                        throw new BusinessException(checkHelper.getColumnValueEmptyMsg(params, "component_code"));
                    }
                    params.setString("pl_code", params.getString("component_code"));
                    checkHelper.checkData("bs_pl", params,
                            CoreUtils.bitOr(3221225481L));
                    checkHelper.checkData("bs_dev", params,
                            CoreUtils.bitOr(72057594037927945L));
                }
                if (componentType == 2) {
                    //组件是设备机组
                    if (isImport && params.existsAndIsEmpty("component_code")) {
                        throw new BusinessException(checkHelper.getColumnValueEmptyMsg(params, "component_code"));
                    }
                    params.setString("dev_group_code", params.getString("component_code"));
                    checkHelper.checkData("pcb_dev_group", params,
                            CoreUtils.bitOr(521L));
                    checkHelper.checkData("bs_dev", params,
                            CoreUtils.bitOr(36028797018963977L));
                }
                if (componentType == 1) {
                    //组件是天
                    currentRow.setString("component_code", null);
                    checkHelper.checkData("bs_dev", params,
                            CoreUtils.bitOr(18014398509481993L));
                }
            }
            if ("update".equals(updateType)) {
                // Any update that carries component_code fails with pcb.msg.0031, even when the
                // value is unchanged, so the code can be set only at insert.
                if(currentRow.exists("component_code")) {
                    //修改时，不让修改组件编码
                    throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0031", checkHelper.getColumnNameAndValue(currentRow, "component_code")));
                }
            }
        }

        if (event.getModel() == getModel("pcb_medic_check_dt")) {
            // Only imported item inserts check that the header exists and that the spl_prj_code is
            // not already used for the same organization, device and wp_code. Example: importing a
            // second item with the same spl_prj_code under one header raises the column-exists
            // message.
            if ("insert".equals(updateType)
                    && event.getCurrentRow().exists("_import_type_")) {
                //检查表头
                checkHelper.checkData("pcb_medic_check", currentRow, CoreUtils.bitOr(9L));

                //检查组件明细
                String sql = "select 1 from pcb_medic_check_dt\n"
                        + "where org_code=:org_code and dev_code=:dev_code and wp_code=:wp_code and spl_prj_code=:spl_prj_code";
                if (masterDaoHelper.hasData(sql, currentRow)) {
                    throw new BusinessException(checkHelper.getColumnExistsMsg(currentRow, new String[]{"spl_prj_code"}));
                }
            }

            if ("update".equals(updateType)
                    || "insert".equals(updateType)) {
                DataRow checkParams = new DataRowImpl();
                // getStringOrOld supplies the stored value when an update omits a key column, so
                // the bs_spl_prj check still receives all three codes.
                checkParams.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                checkParams.setString("wp_code", DataRowUtils.getStringOrOld(currentRow, "wp_code"));
                checkParams.setString("dev_code", DataRowUtils.getStringOrOld(currentRow, "dev_code"));
                if(currentRow.exists("spl_prj_code")) {
                    checkParams.setString("spl_prj_code", currentRow.getString("spl_prj_code"));
                    checkHelper.checkData("bs_spl_prj", checkParams, CoreUtils.bitOr(6153L));
                }

                verifyValue(currentRow);

                if( currentRow.exists("check_hz") || currentRow.exists("week_day") ) {
                    // Both values are read as new-or-old, so changing either one alone is still
                    // tested against the other. Example: setting check_hz to 3 while the stored
                    // week_day is 0 raises pcb.msg.0024. Setting check_hz to 1 resets week_day to
                    // 0.
                    final int checkHz = DataRowUtils.getIntOrOld(currentRow, "check_hz");
                    final int weekDay = DataRowUtils.getIntOrOld(currentRow, "week_day");
                    if( checkHz == 3 && weekDay == 0 ) {
                        throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0024",
                                columnMapHelper.getColumnValueName("check_hz", 3),
                                columnMapHelper.getColumnValueName("week_day", 0)));
                    }
                    if( checkHz != 3 ) {
                        currentRow.setInt("week_day", 0);
                    }
                }
                if (currentRow.exists("check_time")) {
                    final int checkHz = DataRowUtils.getIntOrOld(currentRow, "check_hz");
                    // check_time is parsed only when it is sent and the effective check_hz is 3.
                    // Changing check_hz to 3 without sending check_time leaves the stored time
                    // unparsed.
                    if (checkHz == 3) {
                        SimpleDateFormat sp = new SimpleDateFormat("HH:mm");
                        final String checkTimeColumn = messageHelper.get("column.check_time");
                        try {
                            sp.parse(currentRow.getString("check_time"));
                        } catch (Exception e) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0713", checkTimeColumn));
                        }
                    }
                }
            }
        }
    }

    //验证数值
    private void verifyValue(DataRow dataRow) {
        // ctl_std and warn_std are each sent as astdvalue with acompvalue 0 to
        // valueWithInStdRange. The return value is ignored, so a standard is rejected only if that
        // service throws.
        if( dataRow.exists("ctl_std") ) {
            DataRow params = new DataRowImpl();
            params.setString("astdvalue", dataRow.getString("ctl_std"));
            params.setInt("acompvalue", 0);
            bsService.valueWithInStdRange(params);
        }

        if( dataRow.exists("warn_std") ) {
            DataRow params = new DataRowImpl();
            params.setString("astdvalue", dataRow.getString("warn_std"));
            params.setInt("acompvalue", 0);
            bsService.valueWithInStdRange(params);
        }

        // calc_math goes to formulaRule only when present and not null, whereas either standard is
        // checked whenever its key exists, even with a null value.
        if( dataRow.existsAndNotNull("calc_math") ) {
            DataRow params = new DataRowImpl();
            params.setString("astdvalue", dataRow.getString("calc_math"));
            pcbCommonService.formulaRule(params);
        }
    }
}
