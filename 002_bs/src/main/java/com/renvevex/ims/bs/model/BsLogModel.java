/*
 * Gives query access to log entries, each with its detail rows, and exposes two POST endpoints
 * that return LPN tree data. The select adds the org, event user, material and creator and updater
 * names to each log row. The bs_log_data sub model supplies detail rows per log. Both endpoints
 * copy the request parameters into a DataRowImpl and hand it to BsService, which builds the tree.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsLog")
public class BsLogModel extends QueryDataModel {

    /**
     * Injected by Spring; the two endpoints below have nothing else to work with.
     */
    @Autowired
    BsService bsService;

    public BsLogModel() {
        setModelCode("bs_log");

        // ims_user is joined on evt_by to show who performed the event. Materials are matched on
        // org_code plus mtrl_code, so a code only resolves within its own org.
        setBaseSelectSql("select bs_log.*,\n" +
                "ims_org.org_name,\n" +
                "ims_user.user_name,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_log\n" +
                "left join ims_org on bs_log.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_log.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_log.updated_by=vi_updated_name.user_code\n" +
                "left join ims_user on ims_user.user_code = bs_log.evt_by \n" +
                "left join bs_mtrl on bs_mtrl.org_code = bs_log.org_code and bs_mtrl.mtrl_code = bs_log.mtrl_code \n");

        // Detail rows come from bs_log_data and are filtered by the named parameter :bslog_inc.
        SubDataModel subDataModel = new SubDataModel("bs_log_data");
        subDataModel.setBaseSelectSql("select * from bs_log_data where bslog_inc=:bslog_inc");
        add(subDataModel);

    }

    @ResponseBody
    @RequestMapping(value = "/bsGetLpnSplitTree", method = RequestMethod.POST)
    public DataTable bsGetLpnSplitTree(@RequestBody Params params) {
        // The service takes a DataRow, so the request params are copied into a new row before the
        // call.
        DataRowImpl dataRow = new DataRowImpl();
        dataRow.addAll(params);
        return bsService.bsGetLpnSplitTree(dataRow);
    }

    @ResponseBody
    @RequestMapping(value = "/bsGetStoreLpnMergeTree", method = RequestMethod.POST)
    public DataTable bsGetStoreLpnMergeTree(@RequestBody Params params) {
        DataRowImpl dataRow = new DataRowImpl();
        dataRow.addAll(params);
        return bsService.bsGetStoreLpnMergeTree(dataRow);
    }


}
