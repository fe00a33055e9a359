/*
 * Defines the data model for global parameters in bs_global_prm, showing each with its name and
 * description text in the current locale. Selects are limited to valid or unflagged rows, and
 * every update broadcasts an event through EventHelper.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "bs/bsGlobalPrm")
public class BsGlobalPrmModel extends MasterDataModel {

    @Autowired
    private EventHelper eventHelper;

    public BsGlobalPrmModel() {
        setModelCode("bs_global_prm");
        // Name and description come from ims_message by key and :current_locale_code, and a
        // missing translation leaves them null. Rows with a null is_valid are listed too.
        setBaseSelectSql("select\t" +
                "bs_global_prm.*,ims_message.msg_value as global_prm_name,ims_message1.msg_value as global_prm_desc\n" +
                "from bs_global_prm\n" +
                "left join ims_message on bs_global_prm.global_prm_name_key = ims_message.msg_key \n" +
                "and ims_message.locale_code = :current_locale_code\n" +
                "left join ims_message ims_message1 on bs_global_prm.global_prm_desc_key = ims_message1.msg_key\n" +
                "and ims_message1.locale_code = :current_locale_code\n" +
                "where ((bs_global_prm.is_valid is null) or (bs_global_prm.is_valid=:is_valid))\n");
        setCheckOrgAuthority("n");
    }

    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        // Fixing :is_valid to "y" means rows marked with any other value never appear.
        fixedParams.setString("is_valid", "y");
    }

    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
        // The event carries the type bs_global_prm and the server time of the update.
        Params event = Params.create();
        event.setString("event_type", "bs_global_prm");
        event.setDate("updated_date", masterDaoHelper.getServerDateTime());
        eventHelper.post(event);
    }
}
