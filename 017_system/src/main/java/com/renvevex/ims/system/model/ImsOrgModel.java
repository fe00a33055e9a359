/*
 * Serves the ims_org table as a data model, showing each organisation with its parent's name and
 * the names of its linked bs_wechat, bs_ding and bs_wecom apps. The constructor sets defaults for
 * new rows and registers reference checks: a row's parent and app keys must exist, and an
 * organisation still used by ims_dept or ims_user cannot be deleted. beforeUpdateRow rejects an
 * organisation as its own parent, any parent assignment that would close a loop, and deletion of
 * an organisation that has children. afterUpdateRow enforces the granted maximum number of valid
 * organisations, and afterUpdate and afterImport post ims_org events.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 机构数据模型
 */
@DataModel("system/imsOrg")
public class ImsOrgModel extends MasterDataModel {

    @Autowired
    private EventHelper eventHelper;

    /**
     * Supplies the grant state and the maximum valid-organisation count checked in afterUpdateRow.
     */
    @Autowired
    private GrantHelper grantHelper;

    public ImsOrgModel() {
        setModelCode("ims_org");

        // The pre self-join provides parent_org_name. Left joins keep organisations that have no
        // parent or no linked apps.
        setBaseSelectSql("select ims_org.*,\n"
                         + "pre.org_name as parent_org_name,\n"
                         + "bs_wechat.wechat_name,\n"
                         + "bs_ding.ding_name,bs_wecom.wecom_name,\n"
                         + "vi_created_name.created_name,\n"
                         + "vi_updated_name.updated_name\n"
                         + "from ims_org\n"
                         + "left join ims_org pre on ims_org.parent_org_code = pre.org_code\n"
                         + "left join vi_created_name on ims_org.created_by=vi_created_name.user_code\n"
                         + "left join vi_updated_name on ims_org.updated_by=vi_updated_name.user_code\n"
                         + "left join bs_wechat on ims_org.wechat_app_id=bs_wechat.app_id\n"
                         + "left join bs_ding on ims_org.ding_app_key=bs_ding.app_key\n"
                         + "left join bs_wecom on ims_org.wecom_app_key=bs_wecom.app_key\n");

        setCheckOrgAuthority("n");

        // Rows created through this model start as valid with org_type "p".
        setDefaultValueProvider(values -> {
            // 设置默认值
            values.setString("is_valid", "y");
            values.setString("org_type", "p");
        });

        // 上级机构关联检查
        DataRow parentColumnMap = new DataRowImpl();
        // Maps org_code in ims_org to this row's parent_org_code, so the parent reference is
        // checked against existing organisations.
        parentColumnMap.setString("org_code", "parent_org_code");
        addVerificationRule(new UpdateRelationVerificationRule("parent_org_code",
                                                               "ims_org",
                                                               CoreUtils.bitOr(9L),
                                                               parentColumnMap));

        // 如果机构已作为部门所属机构存在时，不能被删除
        addVerificationRule(new DeleteReferenceVerificationRule("ims_dept"));

        // 如果机构已作为用户机构存在时，不能被删除
        addVerificationRule(new DeleteReferenceVerificationRule("ims_user"));

        // 微信应用关联检查
        DataRow wechatColumnMap = new DataRowImpl();
        // Same pattern as the parent check, with app_id in bs_wechat mapped to this row's
        // wechat_app_id; the two rules below do the same for the ding and wecom keys.
        wechatColumnMap.setString("app_id", "wechat_app_id");
        addVerificationRule(new UpdateRelationVerificationRule("wechat_app_id",
                                                               "bs_wechat",
                                                               CoreUtils.bitOr(9L),
                                                               wechatColumnMap));

        // 钉钉应用关联检查
        DataRow dingColumnMap = new DataRowImpl();
        dingColumnMap.setString("app_key", "ding_app_key");
        addVerificationRule(new UpdateRelationVerificationRule("ding_app_key",
                                                               "bs_ding",
                                                               CoreUtils.bitOr(9L),
                                                               dingColumnMap));

        // 企微应用关联检查
        DataRow wecomColumnMap = new DataRowImpl();
        wecomColumnMap.setString("app_key", "wecom_app_key");
        addVerificationRule(new UpdateRelationVerificationRule("wecom_app_key",
                                                               "bs_wecom",
                                                               CoreUtils.bitOr(9L),
                                                               wecomColumnMap));
    }

    /**
     * 更新前检查
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Row events for other models also reach this hook, so they are ignored here.
        if (event.getModel() != this) {
            return;
        }

        String updateType = event.getUpdateType();
        DataRow dataRow = event.getCurrentRow();

        if ("insert".equals(updateType) || "update".equals(updateType)) {
            // The "." check applies only on insert.
            if ("insert".equals(updateType)) {
                // 机构编号检查
                checkHelper.checkValueNotEqual(dataRow, "org_code", ".");
            }

            // The parent checks run only when parent_org_code is present and non-empty, so
            // top-level organisations skip them.
            if (dataRow.existsAndNotEmpty("parent_org_code")) {
                // 上级机构编号检查
                String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
                String orgCodeColumn = dataRow.exists("org_code") ? "org_code" : "old_org_code";
                // Setting X as the parent of X is refused here, before any query runs.
                if (dataRow.getString("parent_org_code").equals(orgCode)) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.not.eq",
                                                                          checkHelper.getColumnNameAndValue(dataRow,
                                                                                                            "parent_org_code"),
                                                                          checkHelper.getColumnNameAndValue(dataRow,
                                                                                                            orgCodeColumn)));
                }

                // 是否做为上级机构
                String sql = "select org_code from ims_org\n" + "where org_code =:parent_org_code and parent_org_code =:org_code";
                // A loop of any length is refused: setting A's parent to B fails when A is already
                // B's parent or a further ancestor of B.
                DataRow params = new DataRowImpl();
                params.setObject("parent_org_code", dataRow.getObject("parent_org_code"));
                params.setObject("org_code", orgCode);
                // The query catches a two-node loop, where the new parent's own parent is this
                // organisation. isDeeperDescendant catches longer loops further up the chain.
                if (masterDaoHelper.hasData(sql, params) || isDeeperDescendant(params)) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.parent.rel",
                                                                          checkHelper.getColumnNameAndValue(dataRow,
                                                                                                            "parent_org_code"),
                                                                          checkHelper.getColumnNameAndValue(dataRow,
                                                                                                            orgCodeColumn)));
                }
            }
        }
        else if ("delete".equals(updateType)) {
            // 下级机构检查
            String sql = "select org_code from ims_org\n" + "where parent_org_code=:old_org_code";
            // Deletion is refused while any organisation still names old_org_code as its parent.
            if (masterDaoHelper.hasData(sql, dataRow)) {
                throw new BusinessException(messageHelper.getAsFormat("common.sub.data.not.delete",
                                                                      checkHelper.getColumnNameAndValue(dataRow,
                                                                                                        "old_org_code")));
            }
        }
    }

    /**
     * 更新后检查
     */
    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        // 是否需要检查有效机构数量上限
        boolean checked = grantHelper.isOk() && !"d".equals(grantHelper.getAuthType()) && event.getModel() == this;
        // The count limit is checked only for this model's events, when the grant is valid and the
        // auth type is not "d".
        if (!checked) {
            return;
        }

        if (!checkHelper.isInsertOrUpdateValid(event.getCurrentRow())) {
            return;
        }

        // Counts valid organisations after the row is written. The count may equal getMaxOrgCount;
        // with a maximum of 10, an 11th valid organisation throws.
        String sql = "select count(*) as f1 from ims_org where is_valid=:is_valid";
        DataRow dataRow = new DataRowImpl();
        dataRow.setString("is_valid", "y");
        DataRow selectRow = masterDaoHelper.selectOne(sql, dataRow);
        if (selectRow.getInt("f1") > grantHelper.getMaxOrgCount()) {
            SystemException systemException = new SystemException(
                    messageHelper.getAsFormat("sys.msg.0360", grantHelper.getMaxOrgCount()));
            systemException.setSupportLog(false);
            throw systemException;
        }
    }

    /**
     * 机构更新后发布消息
     */
    @Override
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
        // One event per update call, whatever the row count, flagged with grantObject "y".
        Params eventData = Params.create();
        eventData.setString("event_type", "ims_org");
        eventData.setString("grantObject", "y");
        eventHelper.post(eventData);
    }

    /**
     * 数据导入后处理
     */
    @Override
    protected void afterImport(final DataRow importParams, final DataRow result) {
        // Import posts the same event type without the grantObject flag.
        Params eventData = Params.create();
        eventData.setString("event_type", "ims_org");
        eventHelper.post(eventData);
    }

    /**
     * Walks up the ancestors of parent_org_code and tells whether org_code is among them beyond
     * the direct parent. Each step only follows organisations not yet visited.
     */
    private boolean isDeeperDescendant(final DataRow params) {
        // Step n adds alias o<n> as the parent of o<n-1>, with o0 being the new parent. It also
        // requires o<n> to differ from every earlier alias, so an existing loop higher up ends the
        // walk instead of repeating. If no chain of depth n exists, the answer is false; if o<n>'s
        // parent is org_code, it is true. Each step needs a new distinct organisation, so the
        // depth never exceeds the row count. With B→C→A and A's parent being set to B, step 1
        // finds C, whose parent is A, and returns true.
        StringBuilder sql = new StringBuilder("select o0.org_code from ims_org o0\n");
        StringBuilder where = new StringBuilder("where o0.org_code=:parent_org_code");
        for (int n = 1; ; n++) {
            sql.append("join ims_org o").append(n).append(" on o").append(n).append(".org_code=o").append(n - 1)
                    .append(".parent_org_code\n");
            for (int j = 0; j < n; j++) {
                where.append(" and o").append(n).append(".org_code<>o").append(j).append(".org_code");
            }
            if (!masterDaoHelper.hasData(sql.toString() + where, params)) {
                return false;
            }
            if (masterDaoHelper.hasData(sql.toString() + where + " and o" + n + ".parent_org_code=:org_code", params)) {
                return true;
            }
        }
    }
}
