/*
 * Defines the PCB WP check master model: a header row in pcb_wp_check identified by org, product
 * code, version, layer and WP code, with a pcb_wp_check_prj child model of check items linked by
 * wp_check_id. The constructor sets up the select SQL, key columns and relation rules, and the
 * framework then calls the overridden hooks. beforeImportRow finds each imported item's
 * wp_check_id from the header key. beforeVirtualImportRow validates imported rows against their
 * parent's org_code. beforeUpdateRow assigns header ids, enforces header and item uniqueness and
 * checks master data, and verifyValue is shared by the import and update paths to pass spl_std to
 * BsService.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * PCB WP检查点主数据模型.
 */
@DataModel("pcb/pcbWpCheck")
public class PcbWpCheckModel extends MasterDataModel {
    /** uuid服务类. */
    @Autowired
    private UuidHelper uuidHelper;
    /** 基础数据服务. */
    @Autowired
    private BsService bsService;
    /**
     * 构造函数.
     */
    public PcbWpCheckModel() {
        setModelCode("pcb_wp_check");
        // The header query adds product, WP, org and user names through left joins. The
        // temp_bs_fixtp CTE pairs bs_fixtp with bs_fixtp_layer_pcb by prod_fixtp_code, so tp_code
        // and tp_name can be matched on org, product, layer, and prod_ver against bom_ver.
        setBaseSelectSql("with temp_bs_fixtp as(\n"
            + "select * \n"
            + "from bs_fixtp\n"
            + "inner join bs_fixtp_layer_pcb on bs_fixtp_layer_pcb.prod_fixtp_code=bs_fixtp.prod_fixtp_code\n"
            + ")\n"
            + "select pcb_wp_check.*,bs_tp.tp_code,bs_tp.tp_name,\n"
            + "vi_pcb_prod.prod_name,vi_pcb_prod.prod_desc,\n"
            + "bs_wp.wp_name,\n"
            + "ims_org.org_name,\n"
            + "vi_created_name.created_name,\n"
            + "vi_updated_name.updated_name\n"
            + "from pcb_wp_check\n"
            + "left join vi_pcb_prod on vi_pcb_prod.org_code=pcb_wp_check.org_code and vi_pcb_prod.prod_code=pcb_wp_check.prod_code\n"
            + "left join bs_wp on bs_wp.org_code=pcb_wp_check.org_code and bs_wp.wp_code=pcb_wp_check.wp_code\n"
            + "left join temp_bs_fixtp on temp_bs_fixtp.org_code=pcb_wp_check.org_code \n"
            + "and temp_bs_fixtp.prod_code=pcb_wp_check.prod_code  \n"
            + "and temp_bs_fixtp.bom_ver=pcb_wp_check.prod_ver \n"
            + "and temp_bs_fixtp.prod_layer =pcb_wp_check.prod_layer \n"
            + "left join bs_tp on bs_tp.org_code = temp_bs_fixtp.org_code and bs_tp.tp_code = temp_bs_fixtp.tp_code \n"
            + "left join ims_org on pcb_wp_check.org_code = ims_org.org_code\n"
            + "left join vi_created_name on pcb_wp_check.created_by=vi_created_name.user_code\n"
            + "left join vi_updated_name on pcb_wp_check.updated_by=vi_updated_name.user_code");
        setAutoCodeColumns(new String[] {"prod_mi_id"});
        // Updates find the header by this five-column business key, not by wp_check_id; the same
        // five columns make up the uniqueness check in beforeUpdateRow.
        setUpdateWhereColumns(new String[] {"prod_code", "prod_ver", "prod_layer", "org_code", "wp_code"});

        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // The wp_code rule ORs BsCheckType.BsWp.PHASE_TYPE_IS_PCB into the 9L flags that the
        // org_code rule uses alone.
        addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp", CoreUtils.bitOr(9L, BsCheckType.BsWp.PHASE_TYPE_IS_PCB)));
        // 子模型
        SubDataModel pcbWpCheckPrjModel = new SubDataModel("pcb_wp_check_prj");
        // Items are loaded per header through :wp_check_id, and their project, scheme and unit
        // names are looked up with the header's org_code, reached by joining the item back to
        // pcb_wp_check.
        pcbWpCheckPrjModel.setBaseSelectSql("select pcb_wp_check_prj.global_id,pcb_wp_check_prj.wp_check_id,\n"
            + "pcb_wp_check_prj.seq,pcb_wp_check_prj.spl_prj_code,pcb_wp_check_prj.spl_sch_code,\n"
            + "pcb_wp_check_prj.val_src_type,pcb_wp_check_prj.spl_std,pcb_wp_check_prj.unit,\n"
            + "pcb_wp_check_prj.check_desc,pcb_wp_check_prj.pcb_us_fq,pcb_wp_check_prj.pcb_us_lq,\n"
            + "pcb_wp_check_prj.pcb_us_ol,pcb_wp_check_prj.pcb_us_fqc,pcb_wp_check_prj.us_in,\n"
            + "pcb_wp_check_prj.us_uq,pcb_wp_check_prj.is_ncn,pcb_wp_check_prj.is_mo_hold,\n"
            + "pcb_wp_check_prj.remark,pcb_wp_check_prj.created_by,pcb_wp_check_prj.created_date,\n"
            + "pcb_wp_check_prj.updated_by,pcb_wp_check_prj.updated_date,\n"
            + "N'' wp_code,N'' prod_code,N'' prod_ver,N'' prod_layer,\n"
            + "bs_spl_prj.spl_prj_name,\n"
            + "qc_spl_sch.spl_sch_name,\n"
            + "vi_bs_munit.munit_name,\n"
            + "vi_created_name.created_name,\n"
            + "vi_updated_name.updated_name\n"
            + "from pcb_wp_check_prj\n"
            + "left join pcb_wp_check on pcb_wp_check_prj.wp_check_id = pcb_wp_check.wp_check_id \n"
            + "left join bs_spl_prj on bs_spl_prj.org_code=pcb_wp_check.org_code and bs_spl_prj.spl_prj_code=pcb_wp_check_prj.spl_prj_code\n"
            + "left join qc_spl_sch on qc_spl_sch.org_code=pcb_wp_check.org_code and qc_spl_sch.spl_sch_code=pcb_wp_check_prj.spl_sch_code\n"
            + "left join vi_bs_munit on pcb_wp_check.org_code=vi_bs_munit.org_code and pcb_wp_check_prj.unit=vi_bs_munit.munit\n"
            + "left join vi_created_name on pcb_wp_check_prj.created_by=vi_created_name.user_code\n"
            + "left join vi_updated_name on pcb_wp_check_prj.updated_by=vi_updated_name.user_code\n"
            + "where pcb_wp_check_prj.wp_check_id=:wp_check_id");
        // seq is numbered automatically for each new item, starting from 1.
        pcbWpCheckPrjModel.setAutoIncColumnCode("seq");
        pcbWpCheckPrjModel.setAutoIncBaseNum(1);
        // Besides checking that the code exists, each of these rules names spl_prj_name or
        // spl_sch_name as the column to take from the matched row.
        pcbWpCheckPrjModel.addVerificationRule(
            new UpdateRelationVerificationRule("spl_prj_code", "bs_spl_prj", CoreUtils.bitOr(9L),
                new String[] { "spl_prj_name" }));
        pcbWpCheckPrjModel.addVerificationRule(
                new UpdateRelationVerificationRule("spl_sch_code", "qc_spl_sch", CoreUtils.bitOr(9L),
                    new String[] { "spl_sch_name" }));
        // vi_bs_munit calls its column munit while items store unit, so this map tells the rule
        // which view column the unit value is matched against.
        DataRow unitColumnMap = new DataRowImpl();
        unitColumnMap.setString("munit", "unit");
        pcbWpCheckPrjModel.addVerificationRule(new UpdateRelationVerificationRule("unit", "vi_bs_munit", CoreUtils.bitOr(9L), unitColumnMap));
        // 将子模型添加到主模型中
        this.add(pcbWpCheckPrjModel);
    }
    /**
     * (use)导入事件处理.
     *
     * @param event 事件对象
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // The base handling and checkVirtualImportRow run before the field checks below.
        super.beforeVirtualImportRow(event);
        checkVirtualImportRow(event);

        // Item fields come from the current row, while org_code for the unit lookup is read from
        // the parent row.
        DataRow headerDr = event.getCurrentRow();
        DataRow parentDr = event.getParentRow();
        // 验证检验标准值
        verifyValue(headerDr);
        // 验证单位
        if (headerDr.existsAndNotEmpty("unit")) {
            // The unit is looked up in vi_bs_munit by the parent's org_code and munit, and the
            // matched munit_name is copied onto the imported row.
            DataRow vi_bs_munitParamDr = DataRowImpl.create();
            vi_bs_munitParamDr.setObject("org_code", parentDr.getObject("org_code"));
            vi_bs_munitParamDr.setObject("munit", headerDr.getObject("unit"));
            DataRow vi_bs_munitDr = checkHelper.checkData("vi_bs_munit", vi_bs_munitParamDr, CoreUtils.bitOr(9L));

            headerDr.setString("munit_name", vi_bs_munitDr.getString("munit_name"));
        }

        // The event is flagged applied only after every check above has returned.
        event.setApplied(true);
    }
    /**
     * (use)导入前的事件处理.
     *
     * @param model 模型接口
     * @param dto   模型Dto
     * @param dr    数据行
     */
    @Override
    protected void beforeImportRow(AbstractModel model, ModelDto dto, DataRow dr) {
        super.beforeImportRow(model, dto, dr);
        // 检验项目子模型
        if ("pcb_wp_check_prj".equals(model.getModelCode())) {
            // org_code
            dr.setString("org_code", Objects.requireNonNull(requestHelper.getUser()).getOrgCode());
            // wp_check_id
            String sql = "select wp_check_id from pcb_wp_check\n"
                + "where org_code=:org_code\n"
                + "and prod_code=:prod_code\n"
                + "and prod_ver=:prod_ver\n"
                + "and prod_layer=:prod_layer\n"
                + "and wp_code=:wp_code";
            DataRow paramsDr = new DataRowImpl();
            // When prod_code, prod_ver and prod_layer are all empty, the query matches them as
            // null. For example, a row with only wp_code set finds the header for that org and WP
            // whose product columns are all null.
            if (!dr.existsAndNotEmpty("prod_code") && !dr.existsAndNotEmpty("prod_ver") && !dr.existsAndNotEmpty("prod_layer")) {
                sql = "select wp_check_id from pcb_wp_check\n"
                    + "where org_code=:org_code\n"
                    + "and prod_code is null\n"
                    + "and prod_ver is null\n"
                    + "and prod_layer is null\n"
                    + "and wp_code=:wp_code";
            } else {
                // Here at least one product column is set, so all three go through checkParams
                // with 3L before being bound.
                checkHelper.checkParams(dr, new String[] {"prod_code", "prod_ver", "prod_layer"}, 3L);
                paramsDr.setString("prod_code", dr.getString("prod_code"));
                paramsDr.setString("prod_ver", dr.getString("prod_ver"));
                paramsDr.setString("prod_layer", dr.getString("prod_layer"));
            }
            paramsDr.setString("org_code", dr.getString("org_code"));
            paramsDr.setString("wp_code", dr.getString("wp_code"));
            // selectOne supplies the header's wp_check_id; a null result means no header has this
            // key in the user's org.
            DataRow temp = masterDaoHelper.selectOne(sql, paramsDr);
            if (temp == null) {
                // The message receives product code, version, layer, WP code and org in that
                // order; the product values are null in the no-product case.
                throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org", paramsDr.getString("prod_code"),
                    paramsDr.getString("prod_ver"), paramsDr.getString("prod_layer"), paramsDr.getString("wp_code"), paramsDr.getString("org_code")));
            } else {
                dr.setString("wp_check_id", temp.getString("wp_check_id"));
            }
        }
    }
    /**
     * (use)更新事件处理.
     *
     * @param event 事件对象
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        DataRow currentDr = event.getCurrentRow();
        // Only the insert and update types lead to the checks below; any other update type skips
        // all of them.
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        // 主模型
        if (event.getModel() == this) {
            if (isInsert) {
                // Only inserts get a new id from uuidHelper; updates keep the stored wp_check_id
                // that item rows refer to.
                currentDr.setString("wp_check_id", uuidHelper.next());
            }
            // 关键字段
            if (isInsert || isUpdate) {
                DataRow paramsDr = new DataRowImpl();
                // 条件字段
                paramsDr.setObject("org_code", DataRowUtils.getObjectOrOld(currentDr, "org_code"));
                paramsDr.setObject("prod_code", DataRowUtils.getObjectOrOld(currentDr, "prod_code"));
                paramsDr.setObject("prod_ver", DataRowUtils.getObjectOrOld(currentDr, "prod_ver"));
                paramsDr.setObject("prod_layer", DataRowUtils.getObjectOrOld(currentDr, "prod_layer"));
                paramsDr.setObject("wp_code", DataRowUtils.getObjectOrOld(currentDr, "wp_code"));
                // 1. 验证唯一性
                if (currentDr.exists("prod_code") || currentDr.exists("prod_ver") || currentDr.exists("prod_layer") || currentDr.exists("org_code")
                    || currentDr.exists("wp_code")) {
                    StringBuilder daoUnique = new StringBuilder("select 1 from pcb_wp_check\n");
                    daoUnique.append("where org_code=:org_code\n");
                    daoUnique.append("and wp_code=:wp_code\n");
                    // Only prod_code decides how the product part is matched. An empty prod_code
                    // adds is null tests for all three columns; otherwise all three are bound as
                    // parameters.
                    if (!paramsDr.existsAndNotEmpty("prod_code")) {
                        daoUnique.append("and prod_code is null\nand prod_ver is null\nand prod_layer is null\n");
                    } else {
                        daoUnique.append("and prod_code=:prod_code\n");
                        daoUnique.append("and prod_ver=:prod_ver\n");
                        daoUnique.append("and prod_layer=:prod_layer\n");
                    }
                    // Any matching row counts as a clash. pcb.msg.0063 reports the full product
                    // key, and pcb.msg.0069 reports only the org and WP.
                    if (masterDaoHelper.hasData(daoUnique.toString(), paramsDr)) {
                        if (paramsDr.existsAndNotEmpty("prod_code")) {
                            throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0063", paramsDr.getString("org_code"),
                                paramsDr.getString("prod_code"), paramsDr.getString("prod_ver"), paramsDr.getString("prod_layer"), paramsDr.getString("wp_code")));
                        } else {
                            throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0069", paramsDr.getString("org_code"), paramsDr.getString("wp_code")));
                        }
                    }
                }
                // 2. 验证主数据
                if (currentDr.existsAndNotEmpty("prod_code") || currentDr.existsAndNotEmpty("prod_ver") || currentDr.existsAndNotEmpty("prod_layer")) {
                    // PCB 机种
                    DataRow viPcbProdDr = checkHelper.checkData("vi_pcb_prod", paramsDr, CoreUtils.bitOr(9L));
                    checkHelper.checkStat(viPcbProdDr, "prod_code", "phase_type", 4);
                    // PCB 机种版本
                    checkHelper.checkData("vi_pcb_prod_ver", paramsDr, CoreUtils.bitOr(9L));
                    // PCB 机种层次
                    checkHelper.checkData("vi_pcb_prod_layer", paramsDr, CoreUtils.bitOr(9L));
                }
                // 制程
                if (currentDr.exists("wp_code") && (currentDr.existsAndNotEmpty("prod_layer") || currentDr.existsAndNotEmpty("old_prod_layer"))) {
                    DataRow viPcbProdLayerDr = checkHelper.checkData("vi_pcb_prod_layer", paramsDr, CoreUtils.bitOr(521L));
                    // addAll merges the matched layer row into paramsDr, so the vi_pcb_wp check
                    // sees those extra columns, while the earlier checks used only the five key
                    // columns.
                    paramsDr.addAll(viPcbProdLayerDr);
                    checkHelper.checkData("vi_pcb_wp", paramsDr, CoreUtils.bitOr(9L, 512L, 65536L));
                }
            }
        }
        // 检验项目子模型
        if (event.getModel() == getModel("pcb_wp_check_prj")) {
            if (isInsert || isUpdate) {
                if (currentDr.exists("spl_prj_code")) {
                    // An item may not repeat spl_prj_code within one header, with wp_check_id
                    // taken from the row or its old value. For example, adding a second item with
                    // the same project code to a header throws the column-exists message.
                    String exists = "select 1 from pcb_wp_check_prj\n"
                        + "where wp_check_id=:wp_check_id\n"
                        + "and spl_prj_code=:spl_prj_code";
                    DataRow paramsDr = new DataRowImpl();
                    paramsDr.setString("wp_check_id", DataRowUtils.getStringOrOld(currentDr, "wp_check_id"));
                    paramsDr.setString("spl_prj_code", currentDr.getString("spl_prj_code"));
                    if (masterDaoHelper.hasData(exists, paramsDr)) {
                        throw new BusinessException(checkHelper.getColumnExistsMsg(currentDr, new String[] { "spl_prj_code" }));
                    }
                 }
            // spl_std is validated on both insert and update, through the same verifyValue that
            // virtual import uses.
            if (currentDr.existsAndNotEmpty("spl_std")) {
                    verifyValue(currentDr);
                }
            }
        }
    }
    /**
     * 验证检验标准值.
     *
     * @param dr 数据行
     */
    private void verifyValue(DataRow dr) {
        // Rows without spl_std are skipped. Otherwise spl_std is sent as astdvalue with acompvalue
        // 0 to BsService.valueWithInStdRange, and the outcome rests on that service.
        if (dr.existsAndNotEmpty("spl_std")) {
            // 验证标准值范围
            DataRow paramsDr = new DataRowImpl();
            paramsDr.setString("astdvalue", dr.getString("spl_std"));
            paramsDr.setInt("acompvalue", 0);
            bsService.valueWithInStdRange(paramsDr);
        }
    }
}
