/*
 * Maintains the records that bind an LPN category to a storage location (bs_agv_lpn_storeloc). The
 * constructor sets the model code, a select that joins the location, its sub-area, device, roadway
 * and device model, and the org rule. The deleteBind endpoint unbinds a batch of rows and reports
 * how many succeeded and failed.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsAgvCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *  LPN与货位绑定
 */
@DataModel("bs/bsAgvLpnStoreloc")
public class BsAgvLpnStorelocModel extends MasterDataModel {

    /**
     * Does the actual unbinding for each row that deleteBind processes.
     */
    @Autowired
    private BsAgvCommonService bsAgvCommonService;

    /**
     * Sets the model code, the base select and the verification rules that the inherited
     * MasterDataModel operations use.
     */
    public BsAgvLpnStorelocModel() {
        setModelCode("bs_agv_lpn_storeloc");
        // Only the store and the location are joined directly. The sub-area and device come
        // through bs_storeloc, and the roadway and device model come through bs_swh_dev, so a
        // location with no device leaves all device, roadway and model columns null.
        setBaseSelectSql("select bs_agv_lpn_storeloc.*,\n"
                + "bs_store.store_name,bs_agv_lpn_md.lpn_md_name,\n"
                + "bs_storeloc.swh_devlayer_no,bs_storeloc.swh_loc_no,bs_storesub.storesub_code,bs_storesub.storesub_name,\n"
                + "bs_swh_dev.swh_dev_code,bs_swh_dev.swh_dev_name,bs_swh_roadway.swh_roadway_code,bs_swh_roadway.swh_roadway_name,\n"
                + "bs_swh_dmd.swh_dmd_code,bs_swh_dmd.swh_dmd_name,bs_swh_dmd.swh_dmd_type,\n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from bs_agv_lpn_storeloc\n"
                + "left join bs_store on bs_store.store_code = bs_agv_lpn_storeloc.store_code and bs_store.org_code = bs_agv_lpn_storeloc.org_code\n"
                + "left join bs_storeloc on bs_storeloc.storeloc_code = bs_agv_lpn_storeloc.storeloc_code and bs_storeloc.store_code = bs_agv_lpn_storeloc.store_code and bs_storeloc.org_code = bs_agv_lpn_storeloc.org_code\n"
                + "left join bs_storesub on bs_storesub.storesub_code = bs_storeloc.storesub_code and bs_storesub.store_code = bs_storeloc.store_code and bs_storesub.org_code = bs_storeloc.org_code\n"
                + "left join bs_swh_dev on bs_swh_dev.swh_dev_code = bs_storeloc.swh_dev_code\n"
                + "left join bs_swh_roadway on bs_swh_roadway.swh_roadway_code = bs_swh_dev.swh_roadway_code and bs_swh_roadway.org_code = bs_swh_dev.org_code\n"
                + "left join bs_swh_dmd on bs_swh_dmd.swh_dmd_code = bs_swh_dev.swh_dmd_code\n"
                + "left join bs_agv_lpn_md on bs_agv_lpn_md.lpn_md_code = bs_agv_lpn_storeloc.lpn_md_code and bs_agv_lpn_md.org_code = bs_agv_lpn_storeloc.org_code\n"
                + "left join ims_org on ims_org.org_code = bs_agv_lpn_storeloc.org_code\n"
                + "left join vi_created_name on vi_created_name.user_code = bs_agv_lpn_storeloc.created_by\n"
                + "left join vi_updated_name on vi_updated_name.user_code = bs_agv_lpn_storeloc.updated_by\n");

        // Rows that are inserted or updated must name an org_code that has a match in ims_org.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
    }

    /**
     * 解绑货位
     */
    @ResponseBody
    @RequestMapping(value = "/deleteBind", method = RequestMethod.POST)
    public DataRow deleteBind(@RequestBody final DataTable dataTable) {
        // Unbinds each row on its own and returns a summary row holding result_message,
        // total_count, total_success_count and total_error_count.
        DataRow result = DataRowImpl.create();

        //空记录判断
        if (dataTable.isEmpty()) {
            // An empty batch is rejected before any permission check or unbind runs.
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }

        List<DataRowImpl> rows = dataTable.getRows();

        //记录成功和失败个数
        StringBuilder sBuilder = new StringBuilder();  //保存错误信息（前三条）
        int errorCount = 0;       // 保存失败的数量

        // Each row gets its own try block, so a failed permission check or unbind is counted and
        // the loop goes on to the next row.
        for (DataRowImpl row : rows) {
            try {
                //1权限判断
                authorityHelper.checkUrl("delete", row.getString("org_code"));

                //2 移除绑定关系
                bsAgvCommonService.deleteLpnStorelocBind(row);

            } catch (Exception ex) {
                // The full exception is logged for every failure, even though only the first three
                // messages are returned to the caller.
                logger.error(ex.getMessage(), ex);
                errorCount++;
                //最多保存前三条
                if (errorCount <= 3) {
                    // The newline goes before each message after the first, so the text has no
                    // leading or trailing separator.
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }

        //返回message
        String message = "";
        // The two message keys get the same arguments: total, successes and errors. Example: 5
        // rows with 2 failures gives the error template with (5, 3, 2), then a newline and both
        // error messages.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{dataTable.size(), dataTable.size() - errorCount, errorCount});
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{dataTable.size(), dataTable.size() - errorCount, errorCount}) + "\n" + sBuilder;
        }

        // The counts are also returned as separate fields, so a caller does not need to parse the
        // message.
        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", dataTable.size() - errorCount);
        result.setInt("total_error_count", errorCount);

        return result;
    }
}
