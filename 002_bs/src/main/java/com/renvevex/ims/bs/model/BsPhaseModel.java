/*
 * Maintains process-phase master rows in bs_phase, with phase_resource stored in the parallel
 * table bs_phase_mas. The constructor sets up the base select, the default values and the
 * verification rules. beforeUpdateRow rejects invalid or blocked phase_type and cal_res_type
 * changes, and afterUpdateRow mirrors each insert, update or delete made by this model into
 * bs_phase_mas. afterUpdate and afterImport post a bs_phase_prm event stamped with the server time
 * so listeners for phase parameters can refresh.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工艺阶段
 **/
@DataModel("bs/bsPhase")
public class BsPhaseModel extends MasterDataModel {

    public BsPhaseModel() {
        setModelCode("bs_phase");
        // is_use is 'y' when any bs_mo row uses the phase, the same condition beforeUpdateRow uses
        // to block type changes; phase_resource is read from bs_phase_mas through a left join.
        setBaseSelectSql("select bs_phase.*, \n" +
                " bs_phase_mas.phase_resource, \n" +
                " case when exists ( \n" +
                " select 1 from bs_mo where bs_phase.org_code = bs_mo.org_code and bs_phase.phase_code = bs_mo.phase_code ) then 'y' else 'n' end is_use, \n" +
                " bs_lbtype.lbtype_name, \n" +
                " ims_org.org_name, \n" +
                " vi_created_name.created_name, \n" +
                " vi_updated_name.updated_name \n" +
                " from bs_phase \n" +
                " left join ims_org on bs_phase.org_code = ims_org.org_code \n" +
                " left join bs_lbtype on bs_phase.org_code = bs_lbtype.org_code \n" +
                " and bs_phase.lbtype_code = bs_lbtype.lbtype_code \n" +
                " left join vi_created_name on bs_phase.created_by=vi_created_name.user_code \n" +
                " left join vi_updated_name on bs_phase.updated_by=vi_updated_name.user_code \n" +
                " left join bs_phase_mas on bs_phase.org_code =bs_phase_mas.org_code and bs_phase_mas.phase_code =bs_phase.phase_code");
        // New rows start valid, with cal_res_type 1 and phase_resource 1; cal_res_type 1 also
        // satisfies the phase_type 2 rule in beforeUpdateRow.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("cal_res_type", 1);
            values.setInt("phase_resource", 1);
        });
        setParallelTables("bs_phase_mas");
        setUpdateWhereColumns("phase_type", "cal_res_type", "phase_resource");
        // A saved org_code and lbtype_code must reference ims_org and bs_lbtype rows, and a phase
        // cannot be deleted while bs_mtrl, bs_mo or bs_wp rows refer to it.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("lbtype_code", "bs_lbtype", CoreUtils.bitOr(9L)));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_mtrl"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_mo"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_wp"));
    }

    @Autowired
    private EventHelper eventHelper;

    /**
     * 保存更新之前检查
     *
     * @param event 更新事件
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        final boolean isInsert = "insert".equals(event.getUpdateType());
        final boolean isUpdate = "update".equals(event.getUpdateType());
        if (isInsert || isUpdate) {
            if (isInsert) {
                //阶段代码不能为.
                checkHelper.checkValueNotEqual(currentRow, "phase_code", ".");
                //未启用主数据时，阶段类型不能为5
                if ((grantHelper.enableMas() == false) && (5 == currentRow.getInt("phase_type"))) {
                    // Only inserts are tested against phase_type 5 while grantHelper reports
                    // master data disabled; updates do not pass through this branch.
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0764"));
                }
            }
            // Runs only when the submitted row carries phase_type or cal_res_type, so saves that
            // touch other columns skip the bs_mo lookup.
            if (currentRow.exists("phase_type") || currentRow.exists("cal_res_type")) {
                // 设置列名,值(若列新行有值，取新行的值，否则为旧行的值)
                DataRow checkRow = DataRowImpl.create();
                // checkRow takes each column's new value, or its old value when absent, so the
                // rule sees the resulting state; e.g. updating only cal_res_type to 3 on a phase
                // whose stored phase_type is 2 is rejected.
                BsUtils.setColumnCodeAndValueFromRowOrOld(checkRow, currentRow, "org_code", "phase_code", "phase_type", "cal_res_type");
                // 阶段类型为2时排程资源类型只能为1
                boolean isSmtPlFlag = (2 == checkRow.getInt("phase_type")) && (1 != checkRow.getInt("cal_res_type"));
                BusinessAssertion.isFalse(isSmtPlFlag, messageHelper.getAsFormat("common.column.condition.stat.not.opt",
                        checkHelper.getColumnNameAndValue(checkRow, "phase_type"), checkHelper.getColumnNameAndValue(checkRow, "cal_res_type")));
                // 该阶段已被bs_mo使用则不能修改 阶段类型,排程资源类型
                String queryMoSql = "select mo_code from bs_mo where org_code=:org_code and phase_code =:phase_code \n";
                // Any bs_mo row for the phase blocks the change. The mere presence of either
                // column in the submitted row counts as a change, even when its value is
                // unchanged.
                DataRow bsMoRow = masterDaoHelper.selectOne(queryMoSql, checkRow);
                if (bsMoRow != null) {
                    checkIfExistsThrowException(currentRow, "phase_type");
                    checkIfExistsThrowException(currentRow, "cal_res_type");

                }
            }
        }
    }

    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        final boolean isInsert = "insert".equals(event.getUpdateType());
        final boolean isUpdate = "update".equals(event.getUpdateType());
        final boolean isDelete = "delete".equals(event.getUpdateType());

        // Only events whose model is this instance are mirrored; events carrying another model are
        // ignored.
        if (event.getModel() == this) {
            if (isInsert || isUpdate) {
                insertOrUpdate("bs_phase_mas", currentRow);
            }
            if (isDelete) {
                existsAndDelete("bs_phase_mas", currentRow);
            }
        }
    }

    /**
     * 通知更新阶段参数列表
     *
     * @param dataTable 明细数据
     * @param result    主界面整行数据
     */
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
        // Posts a bs_phase_prm event with the server time after every save from the screen;
        // afterImport sends the same event after an import.
        Params eventData = Params.create();
        eventData.setString("event_type", "bs_phase_prm");
        eventData.setDate("updated_date", masterDaoHelper.getServerDateTime());
        eventHelper.post(eventData);
    }

    /**
     * 导入后通知更新阶段参数列表
     *
     * @param importParams 导入面板条件
     * @param result       导入成功后返回的对象
     */
    protected void afterImport(final DataRow importParams, final DataRow result) {
        Params eventData = Params.create();
        eventData.setString("event_type", "bs_phase_prm");
        eventData.setDate("updated_date", masterDaoHelper.getServerDateTime());
        eventHelper.post(eventData);
    }

    /**
     * 判断是否存在，若存在抛出异常
     *
     * @param dataRow 当前行
     * @param colum   列代码
     */
    private void checkIfExistsThrowException(DataRow dataRow, String colum) {
        // Presence of the column in the submitted row is enough to fail; the message names the
        // phase by its new or old code and gives the column's display label.
        if (dataRow.exists(colum)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0265", DataRowUtils.getStringOrOld(dataRow, "phase_code"), messageHelper.getColumn(colum)));
        }
    }
}
