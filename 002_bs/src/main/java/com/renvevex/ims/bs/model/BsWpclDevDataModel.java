/*
 * Defines the data model for bs_wpcl_dev_data. Its select joins in the collection name, the
 * analysis API's name, class and method, and the org name. Verification rules link org_code,
 * collect_code and analyze_api_code to their tables, and add a number rule on collect_code_seq.
 * beforeUpdateRow keeps at least one of dev_data_key or analyze_api_code non-empty on every insert
 * and update.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

@DataModel("bs/bsWpclDevData")
public class BsWpclDevDataModel extends MasterDataModel {
    public BsWpclDevDataModel() {
        setModelCode("bs_wpcl_dev_data");
        // api_name takes two joins: analyze_api_code leads to bs_wpcl_api, whose api_name_key is
        // looked up in ims_message for the current locale.
        setBaseSelectSql("select bs_wpcl_dev_data.*,\n" +
                "iot_collect.collect_name,\n" +
                "ims_message.msg_value api_name,bs_wpcl_api.api_class,bs_wpcl_api.api_method,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_wpcl_dev_data\n" +
                "left join iot_collect on bs_wpcl_dev_data.collect_code=iot_collect.collect_code\n" +
                "left join bs_wpcl_api on bs_wpcl_dev_data.analyze_api_code=bs_wpcl_api.api_code\n" +
                "left join ims_message on bs_wpcl_api.api_name_key = ims_message.msg_key\n" +
                "and ims_message.locale_code = :current_locale_code\n" +
                "left join ims_org on bs_wpcl_dev_data.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_wpcl_dev_data.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_wpcl_dev_data.updated_by=vi_updated_name.user_code\n");
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("collect_code", "iot_collect", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateNumberVerificationRule("collect_code_seq", 512L));
        // rowMap pairs bs_wpcl_api's api_code column with this table's analyze_api_code, since the
        // two columns are named differently.
        DataRowImpl rowMap = new DataRowImpl();
        rowMap.put("api_code", "analyze_api_code");
        addVerificationRule(new UpdateRelationVerificationRule("analyze_api_code", "bs_wpcl_api",CoreUtils.bitOr(1033L),rowMap));
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        DataRow currentRow = event.getCurrentRow();
        if (isInsert) {
            // An insert is rejected when both columns are missing or empty; either one alone is
            // enough.
            if (currentRow.notExistsOrIsEmpty("dev_data_key") && currentRow.notExistsOrIsEmpty("analyze_api_code")) {
                throw new BusinessException(messageHelper.get("bs.msg.1242"));
            }
        } else if (isUpdate) {
            // An update is checked only when it sets at least one of the two columns to empty.
            if (currentRow.existsAndIsEmpty("dev_data_key") || currentRow.existsAndIsEmpty("analyze_api_code")) {
                // If the other column is given a non-empty value in the same row, one value
                // remains. For example, clearing dev_data_key while setting analyze_api_code to
                // "X" returns here without error.
                if (currentRow.existsAndNotEmpty("dev_data_key") || currentRow.existsAndNotEmpty("analyze_api_code")) {
                    return;
                }
                // Otherwise the stored row is loaded by org_code and dev_data_code, from the
                // current or old values, to see which column it still holds.
                DataRow bsWpclDevData = DataRowImpl.create();
                String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
                String devDataCode = DataRowUtils.getStringOrOld(currentRow, "dev_data_code");
                bsWpclDevData.setString("org_code", orgCode);
                bsWpclDevData.setString("dev_data_code", devDataCode);
                bsWpclDevData = checkHelper.checkData("bs_wpcl_dev_data", bsWpclDevData, 1L);
                // There are three rejected cases: both columns emptied in the request;
                // dev_data_key emptied while the stored analyze_api_code is empty; or
                // analyze_api_code emptied while the stored dev_data_key is empty. A true
                // checkPass leads to the exception.
                boolean isEmptyCheck = currentRow.existsAndIsEmpty("dev_data_key") && currentRow.existsAndIsEmpty("analyze_api_code");
                boolean devDataKeyEmpty = currentRow.existsAndIsEmpty("dev_data_key") && bsWpclDevData.existsAndIsEmpty("analyze_api_code");
                boolean analyzeApiEmpty = currentRow.existsAndIsEmpty("analyze_api_code") && bsWpclDevData.existsAndIsEmpty("dev_data_key");
                boolean checkPass = (isEmptyCheck || devDataKeyEmpty || analyzeApiEmpty);
                if (checkPass) {
                    throw new BusinessException(messageHelper.get("bs.msg.1242"));
                }
            }
        }
    }
}
