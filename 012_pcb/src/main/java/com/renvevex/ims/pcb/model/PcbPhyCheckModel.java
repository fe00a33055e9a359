/*
 * Defines the pcb_phy_check master model with a pcb_phy_check_prj detail model, and validates
 * their rows on import, save and delete. Selecting in "complete" mode adds a 01- prefix to
 * single-sample times. On delete, beforeUpdateRow strips that prefix from the old value again, so
 * the two methods must stay in step. On insert or update, the master row is checked for a unique
 * check_code, a unique work process per check type, and a sample time whose format depends on
 * phy_sample_type. Detail rows are checked for a unique spl_prj_code per check and for a valid
 * spl_std through verifyValue.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("pcb/pcbPhyCheck")
public class PcbPhyCheckModel extends MasterDataModel {



    /**
     * Turns the phy_sample_type and week_day codes into display names for the missing-weekday
     * error message.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Used only by verifyValue to test spl_std.
     */
    @Autowired
    private BsService bsService;



    public PcbPhyCheckModel() {
        setModelCode("pcb_phy_check");

        // The left joins keep a check row even when its work process, org or user names cannot be
        // found; those name columns then come back null.
        setBaseSelectSql("""
                select pcb_phy_check.*,
                vi_pcb_wp.wp_name,
                ims_org.org_name,
                vi_created_name.created_name,
                vi_updated_name.updated_name
                from pcb_phy_check
                left join vi_pcb_wp on vi_pcb_wp.org_code=pcb_phy_check.org_code and vi_pcb_wp.wp_code=pcb_phy_check.wp_code
                left join ims_org on pcb_phy_check.org_code = ims_org.org_code
                left join vi_created_name on pcb_phy_check.created_by=vi_created_name.user_code
                left join vi_updated_name on pcb_phy_check.updated_by=vi_updated_name.user_code
                """);

        // New master rows start as check type 1 with sample type 0 and week_day 0. Under the save
        // rules they therefore need a wp_code, while any week_day sent is reset to 0 and any
        // phy_sample_time sent is cleared.
        setDefaultValueProvider(values -> {
            values.setInt("phy_check_type", 1);
            values.setInt("phy_sample_type", 0);
            values.setInt("week_day", 0);//星期几
        });

        // 精确更新
        setUpdateWhereColumns(new String[]{"phy_check_type", "wp_code", "phy_sample_type", "week_day", "phy_sample_time"});

        // org_code must match a row in ims_org, checked with the rule flags from
        // CoreUtils.bitOr(9L).
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));

        // Detail rows live in pcb_phy_check_prj and are read per parent through the :org_code and
        // :check_code parameters in their select.
        SubDataModel pcbPhyCheckPrjModel = new SubDataModel("pcb_phy_check_prj");


        pcbPhyCheckPrjModel.setBaseSelectSql("""
                select pcb_phy_check_prj.*,
                vi_bs_munit.munit_name,
                bs_spl_prj.spl_prj_name,
                qc_spl_sch.spl_sch_name,
                ims_org.org_name,
                vi_created_name.created_name,
                vi_updated_name.updated_name
                from pcb_phy_check_prj
                left join ims_org on pcb_phy_check_prj.org_code = ims_org.org_code
                left join bs_spl_prj on bs_spl_prj.org_code=pcb_phy_check_prj.org_code and bs_spl_prj.spl_prj_code=pcb_phy_check_prj.spl_prj_code
                left join qc_spl_sch on qc_spl_sch.org_code=pcb_phy_check_prj.org_code and qc_spl_sch.spl_sch_code=pcb_phy_check_prj.spl_sch_code
                left join vi_bs_munit on vi_bs_munit.org_code=pcb_phy_check_prj.org_code and vi_bs_munit.munit=pcb_phy_check_prj.unit
                left join vi_created_name on pcb_phy_check_prj.created_by=vi_created_name.user_code
                left join vi_updated_name on pcb_phy_check_prj.updated_by=vi_updated_name.user_code
                where pcb_phy_check_prj.org_code=:org_code and check_code=:check_code""");
        pcbPhyCheckPrjModel.setDefaultValueProvider(values -> {
            values.setInt("val_src_type", 1);
            values.setString("is_ncn", "n");
            values.setString("is_hold", "n");
        });

        // seq is filled automatically for each new detail row, counting from 1.
        pcbPhyCheckPrjModel.setAutoIncColumnCode("seq");
        pcbPhyCheckPrjModel.setAutoIncBaseNum(1);

        pcbPhyCheckPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_prj_code", "bs_spl_prj",
                CoreUtils.bitOr(9L),
                new String[]{"spl_prj_name"}));
        pcbPhyCheckPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_sch_code", "qc_spl_sch",
                CoreUtils.bitOr(9L),
                new String[]{"spl_sch_name"}));
        // The detail column is named unit but vi_bs_munit calls it munit, so this map pairs the
        // two names for the relation check.
        DataRow unitColumnMap = new DataRowImpl();
        unitColumnMap.setString("munit", "unit");
        pcbPhyCheckPrjModel.addVerificationRule(
                new UpdateRelationVerificationRule("unit", "vi_bs_munit",
                        CoreUtils.bitOr(9L),
                        unitColumnMap));

        // Registering the detail model here is what lets getModel("pcb_phy_check_prj") in
        // beforeUpdateRow find it.
        add(pcbPhyCheckPrjModel);
    }



    /**
     * Only the "complete" select mode is changed; other modes return sample times as stored. For
     * example, a single-sample row (phy_sample_type 1) stored as "15 08:30" is returned as "01-15
     * 08:30".
     */
    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        super.afterSelect(selectParams, fixedParams, dataTable);

        if ("complete".equals(selectParams.getSelectModel())) {
            // 单次抽检时，给抽检时间补上固定的 01- 前缀
            for (DataRowImpl row : dataTable.getRows()) {
                if (row.getInt("phy_sample_type") == 1) {
                    String phySampleTime = row.getString("phy_sample_time");
                    row.setString("phy_sample_time", "01-" + phySampleTime);
                }
            }
        }
    }

    /**
     * Runs the base checks, then the spl_std range check, then the unit check, which copies the
     * unit name into munit_name. The event is marked applied only after all of these return
     * without throwing.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        super.beforeVirtualImportRow(event);
        // 检查基本信息是否存在
        checkVirtualImportRow(event);

        DataRow currentRow = event.getCurrentRow();
        DataRow parentRow = event.getParentRow();
        //检验值是否符合要求
        verifyValue(currentRow);

        // 校验单位并带出单位名称
        if (currentRow.existsAndNotEmpty("unit")) {
            // The unit is looked up under the parent row's org_code, not under the current row's.
            DataRow params = DataRowImpl.create();
            params.setObject("org_code", parentRow.getObject("org_code"));
            params.setObject("munit", currentRow.getObject("unit"));
            DataRow dataRow = checkHelper.checkData("vi_bs_munit", params, CoreUtils.bitOr(9L));
            currentRow.setString("munit_name", dataRow.getString("munit_name"));
        }
        event.setApplied(true);
    }

    /**
     * Runs for every imported row but acts only on detail rows. A missing or empty org_code is
     * taken from the current user's org. org_code and check_code must then be present and match a
     * pcb_phy_check row.
     */
    @Override
    protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
        super.beforeImportRow(model, modelDto, dataRow);
        if ("pcb_phy_check_prj".equals(model.getModelCode())) {
            if (dataRow.notExists("org_code") || dataRow.existsAndIsEmpty("org_code")) {
                dataRow.setString("org_code", Objects.requireNonNull(requestHelper.getUser()).getOrgCode());
            }
            checkHelper.checkParams(dataRow, new String[]{"org_code", "check_code"}, 3L);
            checkHelper.checkData("pcb_phy_check", dataRow, CoreUtils.bitOr(9L));
        }
    }

    /**
     * 保存前校验
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        DataRow currentRow = event.getCurrentRow();
        DataRow parentRow = event.getParentRow();
        String updateType = event.getUpdateType();
        String insert = "insert";
        String update = "update";
        String delete = "delete";
        // The reference comparison with this limits the step to master rows, so detail deletes
        // skip it.
        if (delete.equals(updateType) && event.getModel() ==  this) {
            int phySampleType = DataRowUtils.getIntOrOld(currentRow, "phy_sample_type");
            if(phySampleType == 1){
                boolean isDayTime = true;
                DateTimeFormatter sp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
                try {
                    // The old value here still carries the 01- prefix added by afterSelect, so
                    // prepending a year gives a full date: "01-15 08:30" becomes "2025-01-15
                    // 08:30" and parses. A value without the prefix, such as "15 08:30", gives
                    // "2025-15 08:30", which fails, so it is left as it is.
                    sp.parse("2025-" + currentRow.getString("old_phy_sample_time"));
                } catch (Exception e) {
                    isDayTime = false;
                }
                if(isDayTime){
                    //去掉查询时补上的月份前缀，MM-dd HH:mm 截取为 dd HH:mm
                    String hourAndMinute = currentRow.getString("old_phy_sample_time").substring(3);
                    currentRow.setObject("old_phy_sample_time",hourAndMinute);
                }
            }
        }

        if (insert.equals(updateType) || update.equals(updateType)) {

            if (event.getModel() == this) {

                // 1.check_code必须不存在
                if (currentRow.exists("check_code")) {
                    // Runs whenever the row carries check_code, on updates as well as inserts, and
                    // rejects a code already used in the same org.
                    String sql = """
                            select 1 from pcb_phy_check
                            where check_code=:check_code
                            and org_code=:org_code
                            """;
                    DataRow checkParams = new DataRowImpl();
                    checkParams.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                    checkParams.setString("check_code", currentRow.getString("check_code"));
                    if (masterDaoHelper.hasData(sql, checkParams)) {
                        throw new BusinessException(checkHelper.getColumnExistsMsg(currentRow, new String[]{"check_code"}));
                    }
                }

                // 2.相同类型只能存在一条工序或站点
                if (currentRow.exists("wp_code") || currentRow.exists("phy_check_type")) {
                    String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
                    String checkCode = DataRowUtils.getStringOrOld(currentRow, "check_code");
                    int phyCheckType = DataRowUtils.getIntOrOld(currentRow, "phy_check_type");
                    // Only check type 1 is tied to a work process. wp_code is required on insert,
                    // but on update it is checked only when the row supplies it.
                    if (1 == phyCheckType) {
                        if (insert.equals(updateType)) {
                            checkHelper.checkParams(currentRow, "wp_code", 3L);
                        } else {
                            if (currentRow.exists("wp_code")) {
                                checkHelper.checkParams(currentRow, "wp_code", 3L);
                            }
                        }
                        DataRow checkParams = new DataRowImpl();
                        checkParams.setString("org_code", orgCode);
                        checkParams.setString("check_code", checkCode);
                        checkParams.setString("wp_code", DataRowUtils.getStringOrOld(currentRow, "wp_code"));
                        checkParams.setInt("phy_check_type", phyCheckType);
                        // The work process must be found in vi_pcb_wp. The same checkParams row
                        // then feeds the duplicate query below.
                        checkHelper.checkData("vi_pcb_wp", checkParams, 521L);
                        // check_code<> leaves out the check being saved, so each org allows one
                        // type-1 check per work process. A second check_code with the same wp_code
                        // and type raises the exists message.
                        String sql = """
                                select 1 from pcb_phy_check
                                where org_code=:org_code and check_code<>:check_code and wp_code=:wp_code and phy_check_type=:phy_check_type""";
                        if (masterDaoHelper.hasData(sql, checkParams)) {
                            throw new BusinessException(checkHelper.getColumnExistsMsg(checkParams, new String[]{"org_code", "check_code", "phy_check_type", "wp_code"}));
                        }
                    } else {
                        // Any other check type drops wp_code, so no work process stays attached to
                        // it.
                        currentRow.setNull("wp_code");
                    }
                }

                // 3. 抽检间隔/星期/时间校验
                if (currentRow.exists("phy_sample_type") || currentRow.exists("week_day") || currentRow.exists("phy_sample_time")) {
                    // These two values drive both rules below. Type 2 needs a non-zero week_day,
                    // and other types have a sent week_day reset to 0. Types 1 to 3 need a time,
                    // and any other type clears a sent phy_sample_time.
                    int phySampleType = DataRowUtils.getIntOrOld(currentRow, "phy_sample_type");
                    int weekDay = DataRowUtils.getIntOrOld(currentRow, "week_day");
                    //星期校验
                    if (phySampleType == 2) {
                        if (weekDay == 0) {
                            throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0016", new Object[]{columnMapHelper.getColumnValueName("phy_sample_type", phySampleType),
                                    columnMapHelper.getColumnValueName("week_day", weekDay)}));
                        }
                    } else {
                        if (currentRow.exists("week_day")) {
                            currentRow.setInt("week_day", 0);
                        }
                    }
                    //时间校验
                    if (phySampleType == 1 || phySampleType == 2 || phySampleType == 3) {
                        if (phySampleType == 1) {
                            DateTimeFormatter sp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
                            String phySampleTimeColumn = messageHelper.get("column.phy_sample_time");
                            try {
                                // Single samples give only a day and a time, so a fixed year and
                                // January are prepended for the pattern to parse. For example, "15
                                // 08:30" becomes "2025-01-15 08:30" and passes. "32 08:30" fails
                                // because January has 31 days, and "01-15 08:30" fails as well.
                                sp.parse("2025-01-" + DataRowUtils.getStringOrOld(currentRow, "phy_sample_time"));
                            } catch (Exception e) {
                                // 单次的抽检时间必须是 dd HH:mm 格式
                                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0014", new Object[]{phySampleTimeColumn}), e);
                            }
                        } else {
                            SimpleDateFormat sp = new SimpleDateFormat("HH:mm");
                            String phySampleTimeColumn = messageHelper.get("column.phy_sample_time");
                            try {
                                // Types 2 and 3 need an hour and a minute, for example "08:30".
                                sp.parse(DataRowUtils.getStringOrOld(currentRow, "phy_sample_time"));
                            } catch (Exception e) {
                                //其他间隔的抽检时间必须是 HH:mm 格式
                                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0017", new Object[]{phySampleTimeColumn}), e);
                            }
                        }
                    } else {
                        if (currentRow.exists("phy_sample_time")) {
                            // Types outside 1 to 3 keep no sample time.
                            currentRow.setNull("phy_sample_time");
                        }
                    }

                }
            }

            // Detail rows are recognised by reference to the registered sub model.
            if (event.getModel() == getModel("pcb_phy_check_prj")) {
                // 1.相同的spl_prj_code不可重复
                if (currentRow.exists("spl_prj_code")) {
                    // Looks for the same spl_prj_code under the parent check. The org and check
                    // keys come from the parent row, because detail rows are scoped by it.
                    String sql = """
                            select 1 from pcb_phy_check_prj
                            where check_code=:check_code
                            and org_code=:org_code
                            and spl_prj_code=:spl_prj_code""";
                    DataRow checkParams = new DataRowImpl();
                    checkParams.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
                    checkParams.setString("check_code", DataRowUtils.getStringOrOld(parentRow, "check_code"));
                    checkParams.setString("spl_prj_code", currentRow.getString("spl_prj_code"));
                    if (masterDaoHelper.hasData(sql, checkParams)) {
                        throw new BusinessException(checkHelper.getColumnExistsMsg(currentRow, new String[]{"spl_prj_code"}));
                    }
                }

                //2.检验匹配合理值区间
                if(currentRow.existsAndNotEmpty("spl_std")){
                    // Runs only when spl_std is non-empty, the same condition that verifyValue
                    // tests itself.
                    verifyValue(currentRow);
                }

            }
        }

    }

    //检验值在合理区间
    private void verifyValue(DataRow dataRow){
        // Passes spl_std as astdvalue and 0 as acompvalue to BsService.valueWithInStdRange. The
        // return value is ignored here, so the call affects an import or save only by throwing.
        if(dataRow.existsAndNotEmpty("spl_std")){
            DataRow params = new DataRowImpl();
            params.setString("astdvalue", dataRow.getString("spl_std"));
            params.setInt("acompvalue", 0);//0 在范围内
            bsService.valueWithInStdRange(params);
        }
    }
}
