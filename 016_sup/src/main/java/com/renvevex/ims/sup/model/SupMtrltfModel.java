/*
 * Maintains supplier–material records in bs_sup_mtrltf. beforeSelect stores the org permission
 * list and a supplier-user marker in the fixed params; the select SQL provider reads the marker
 * and limits a supplier account to its own suppliers. beforeUpdateRow checks the supplier and
 * material for every change made on this model, and on insert fills an empty sup_mtrl_code from
 * mtrl_code.
 */
package com.renvevex.ims.sup.model;

import com.renvevex.ims.common.service.sup.SupUtilService;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.sup.service.SupService;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "sup/supMtrltf")
public class SupMtrltfModel extends MasterDataModel {
    @Autowired
    private SupUtilService supUtilService;
    @Autowired
    private SupService supService;
    /**
     * Marker key in the fixed params, written by beforeSelect and read by the select SQL provider.
     */
    private final String USER_NAME_ = "__user_name__";

    public SupMtrltfModel() {
        setModelCode("bs_sup_mtrltf");
        // sup_user is 'y' only when bs_sup_acc links the row's supplier to :current_user_code. The
        // SQL has no WHERE clause, so the provider adds its filter with "where".
        setBaseSelectSql("select bs_sup_mtrltf.*,\n" +
                "ims_org.org_name,\n" +
                "bs_sup.sup_name,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "(case when bs_sup_acc.user_code is not null then N'y' else N'n' end) as sup_user,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_sup_mtrltf\n" +
                "left join ims_org on bs_sup_mtrltf.org_code = ims_org.org_code\n" +
                "left join bs_sup on bs_sup_mtrltf.sup_code = bs_sup.sup_code\n" +
                "left join bs_mtrl on bs_sup_mtrltf.mtrl_code = bs_mtrl.mtrl_code and bs_sup_mtrltf.org_code = bs_mtrl.org_code \n" +
                "left join vi_created_name on bs_sup_mtrltf.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_sup_mtrltf.updated_by=vi_updated_name.user_code\n" +
                "left join bs_sup_acc on bs_sup_mtrltf.sup_code = bs_sup_acc.sup_code and bs_sup_acc.user_code =:current_user_code");
        // Only an empty marker skips the filter, because the test is length, not blankness; a
        // missing key counts as empty.
        this.setBaseSelectSqlProvider(eventObject -> {
            String userName;
            if (eventObject.getFixedParams().exists(USER_NAME_)) {
                userName = eventObject.getFixedParams().getString(USER_NAME_);
            } else {
                userName = "";
            }

            StringBuilder stringBuilder = new StringBuilder(this.getBaseSelectSql());
            if (userName.length() > 0) {
                stringBuilder.append(" where exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code= bs_sup_mtrltf.sup_code and bs_sup_acc.user_code=:current_user_code)");
                return stringBuilder.toString();
            } else {
                return this.getBaseSelectSql();
            }
        });
        // New rows get sup_user from supService.checkUserSupPower.
        this.setDefaultValueProvider(values -> values.setString("sup_user", supService.checkUserSupPower().getString("sup_user")));
        // org_code and mtrl_code must refer to existing ims_org and bs_mtrl rows, and pack_qty has
        // its own number rule.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateNumberVerificationRule("pack_qty", 4096L));
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));

        // The marker gets current_user_code only when supUtilService.getUser returns a row;
        // otherwise it is empty and the select is not filtered.
        DataRow dataRow = supUtilService.getUser();
        if (dataRow == null) {
            fixedParams.setString(USER_NAME_, "");
        } else {
            fixedParams.setString(USER_NAME_, fixedParams.getString("current_user_code"));
        }
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Base checks run first. paramsRow is reused, so it is cleared before each check to keep
        // the supplier keys out of the material check.
        super.beforeUpdateRow(event);
        String userCode = requestHelper.getUser().getUserCode();
        if (event.getModel() == this) {
            DataRow paramsRow = DataRowImpl.create();
            DataRow currentRow = event.getCurrentRow();
            paramsRow.clear();
            paramsRow.setString("user_code", userCode);
            // The supplier code is read with getStringOrOld, then checked against bs_sup for the
            // current user with check type 1033 and passed to checkSupUser.
            paramsRow.setString("sup_code", DataRowUtils.getStringOrOld(currentRow, "sup_code"));
            paramsRow.setString("model_code", "bs_sup");
            paramsRow.setLong("check_type", 1033L);
            checkHelper.checkData(paramsRow);
            supUtilService.checkSupUser(DataRowUtils.getStringOrOld(currentRow, "sup_code"));
            // The material is checked only when the row carries mtrl_code. On insert, an empty
            // sup_mtrl_code takes the material code; for example, mtrl_code A1 gives sup_mtrl_code
            // A1.
            if (currentRow.exists("mtrl_code")) {
                paramsRow.clear();
                paramsRow.setString("mtrl_code", currentRow.getString("mtrl_code"));
                paramsRow.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                paramsRow.setString("model_code", "bs_mtrl");
                paramsRow.setLong("check_type", 9L);
                checkHelper.checkData(paramsRow);
                if("insert".equals(event.getUpdateType()) && currentRow.notExistsOrIsEmpty("sup_mtrl_code")){
                    currentRow.setString("sup_mtrl_code", currentRow.getString("mtrl_code"));
                }
            }
        }
    }
}
