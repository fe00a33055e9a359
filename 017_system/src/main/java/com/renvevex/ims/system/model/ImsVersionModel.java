/*
 * Registers the ims_version table as the data model at "system/imsVersion" with model code
 * "ims_version". Every query selects version rows with their locale name and creator and updater
 * names. The "mainlist" select model gets a fixed list of columns, and every other select model
 * gets the full base query. The model turns off the org authority check and gives each new row a
 * version_type of "c".
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

@DataModel("system/imsVersion")
public class ImsVersionModel extends MasterDataModel {

    public ImsVersionModel() {
        this.setModelCode("ims_version");

        // Left joins keep version rows whose locale or user codes have no match; the joined name
        // columns are then null.
        this.setBaseSelectSql("select ims_version.*,\n" +
                "ims_locale.locale_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from ims_version\n" +
                "left join ims_locale on ims_version.locale_code=ims_locale.locale_code\n" +
                "left join vi_created_name on ims_version.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_version.updated_by=vi_updated_name.user_code\n");
        this.setBaseSelectSqlProvider(eventObject -> {
            // Calling equals on the literal avoids a NullPointerException when the select model is
            // null; a null select model falls through to the base query.
            if ("mainlist".equals(eventObject.getSelectParams().getSelectModel())) {
                // Same tables and joins as the base query, but with an explicit column list in
                // place of ims_version.*.
                String sql = "select\n" +
                        "ims_version.global_id,ims_version.version_no,ims_version.locale_code,ims_locale.locale_name,\n" +
                        "ims_version.version_date,ims_version.version_type,\n" +
                        "ims_version.remark,ims_version.created_by,ims_version.created_date,ims_version.updated_by,ims_version.updated_date,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from ims_version\n" +
                        "left join ims_locale on ims_version.locale_code=ims_locale.locale_code\n" +
                        "left join vi_created_name on ims_version.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on ims_version.updated_by=vi_updated_name.user_code\n";
                return sql;
            }
            // Reads the base SQL when the provider runs, so it returns the query set above.
            return getBaseSelectSql();
        });

        this.setCheckOrgAuthority("n");

        // Each new record's values start with version_type "c"; other fields are left as supplied.
        this.setDefaultValueProvider(values -> values.setString("version_type", "c"));

    }

}
