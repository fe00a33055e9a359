/*
 * Maintains device records with their model, industry, type and brand codes and names, each name
 * resolved in the request locale. Two child lists, states and warnings, are loaded by the same
 * org_code and iot_dev_code pair. After each select, every row that ClientMonitorHelper reports
 * online gets dev_on_stat 1. A delete of an online device is refused with message iot.msg.2010.
 * Both checks key a device by its organization code plus device code.
 */
package com.renvevex.ims.iot.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.ClientMonitorHelper;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("iot/iotDev")
public class IotDevModel extends MasterDataModel {

    /**
     * Queried once per selected row and once per deleted row to learn whether a device is
     * currently online.
     */
    @Autowired
    private ClientMonitorHelper clientMonitorHelper;

    public IotDevModel() {
        this.setModelCode("iot_dev");
        // dev_on_stat is selected as a constant 0 and raised only by afterSelect. The industry,
        // type and brand codes come through the device's model, so they are null when the model is
        // missing.
        this.setBaseSelectSql(
                "select iot_dev.*,\n" +
                        "0 as dev_on_stat,\n" +
                        "iot_industry.industry_code,\n" +
                        "iot_dev_type.dev_type_code,\n" +
                        "iot_dev_brand.dev_brand_code,\n" +
                        "devm_msg.msg_value as dev_model_name,\n" +
                        "industry_msg.msg_value as industry_name,\n" +
                        "dev_type_msg.msg_value as dev_type_name,\n" +
                        "dev_brand_msg.msg_value as dev_brand_name,\n" +
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from iot_dev\n" +
                        "left join iot_dev_model on iot_dev.dev_model_code=iot_dev_model.dev_model_code\n" +
                        "left join iot_industry  on iot_dev_model.industry_code=iot_industry.industry_code\n" +
                        "left join iot_dev_type on iot_dev_model.dev_type_code=iot_dev_type.dev_type_code\n" +
                        "left join iot_dev_brand on iot_dev_model.dev_brand_code=iot_dev_brand.dev_brand_code\n" +
                        "left join ims_message devm_msg on iot_dev_model.dev_model_name_key = devm_msg.msg_key\n" +
                        "and devm_msg.locale_code = :current_locale_code\n" +
                        "left join ims_message industry_msg on iot_industry.industry_name_key = industry_msg.msg_key\n" +
                        "and industry_msg.locale_code = :current_locale_code\n" +
                        "left join ims_message dev_type_msg on iot_dev_type.dev_type_name_key = dev_type_msg.msg_key\n" +
                        "and dev_type_msg.locale_code = :current_locale_code\n" +
                        "left join ims_message dev_brand_msg on iot_dev_brand.dev_brand_name_key = dev_brand_msg.msg_key\n" +
                        "and dev_brand_msg.locale_code = :current_locale_code\n" +
                        "left join ims_org on iot_dev.org_code=ims_org.org_code\n" +
                        "left join vi_created_name on iot_dev.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on iot_dev.updated_by=vi_updated_name.user_code"
        );
        // The organization and device-model codes are checked against ims_org and iot_dev_model,
        // each with the flag value CoreUtils.bitOr(9L).
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("dev_model_code", "iot_dev_model", CoreUtils.bitOr(9L)));
        // Deleting a device is checked against rows in iot_collect_dev that still reference it.
        this.addVerificationRule(new DeleteReferenceVerificationRule("iot_collect_dev"));
        // States are filtered by both org_code and iot_dev_code because a device code is paired
        // with its organization throughout this model.
        SubDataModel iotDevState = new SubDataModel("iot_dev_state");
        iotDevState.setBaseSelectSql("select iot_dev_state.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from iot_dev_state\n" +
                "left join vi_created_name on iot_dev_state.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on iot_dev_state.updated_by=vi_updated_name.user_code\n" +
                "where iot_dev_state.org_code=:org_code and iot_dev_state.iot_dev_code=:iot_dev_code");
        this.add(iotDevState);
        // Warnings use the same organization and device filter as the states list.
        SubDataModel iotDevWarning = new SubDataModel("iot_dev_warning");
        iotDevWarning.setBaseSelectSql("select iot_dev_warning.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from iot_dev_warning\n" +
                "left join vi_created_name on iot_dev_warning.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on iot_dev_warning.updated_by=vi_updated_name.user_code\n" +
                "where iot_dev_warning.org_code=:org_code and iot_dev_warning.iot_dev_code=:iot_dev_code");
        this.add(iotDevWarning);
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // 只处理自己
        if (event.getModel() != this) {
            // Events from the state and warning sub-models are ignored.
            return;
        }
        // Only deletes are checked; inserts and updates pass through unchanged.
        if ("delete".equals(event.getUpdateType())) {
            DataRow dataRow = event.getCurrentRow();
            // A row being deleted is identified by its old_org_code and old_iot_dev_code values.
            if (clientMonitorHelper.devOnline(dataRow.getString("old_org_code"), dataRow.getString("old_iot_dev_code"))) {
                // Throwing here aborts the delete while the device is online, with the device code
                // formatted into the message.
                throw new BusinessException(messageHelper.getAsFormat("iot.msg.2010", dataRow.getString("old_iot_dev_code")));
            }
        }
    }

    @Override
    protected void afterSelect(final SelectParams selectParams, final DataRow fixedParams, final DataTable dataTable) {
        // Rows without an iot_dev_code column keep the 0 from the select. Others get 1 only when
        // the monitor reports the organization and device pair online.
        dataTable.forEach(dataRow -> {
            if (dataRow.exists("iot_dev_code")) {
                boolean online = clientMonitorHelper.devOnline(dataRow.getString("org_code"), dataRow.getString("iot_dev_code"));
                if (online) {
                    dataRow.setInt("dev_on_stat", 1);

                }
            }
        });
    }
}
