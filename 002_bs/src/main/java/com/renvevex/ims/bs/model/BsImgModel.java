/*
 * Defines the image model `bs_img`, with attachment support switched on and an `ImsAttsDataModel`
 * child for stored files. The list query joins attachment and directory data onto each image. On
 * insert it assigns a UUID `img_code` and checks the `dir_code` parameter. A POST endpoint hands
 * image requests to `AttHelper`.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.AttHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = {"bs/bsImg"}, supportAtt = true)
public class BsImgModel extends MasterDataModel {
    @Autowired
    private AttHelper attHelper;

    public BsImgModel() {
        this.setModelCode("bs_img");
        this.setBaseSelectSql("""
                select bs_img.*,
                ims_atts.att_code,
                ims_atts.att_st_type,
                ims_atts.att_size,
                bs_img_dir.dir_name,
                vi_created_name.created_name,
                vi_updated_name.updated_name
                from bs_img
                left join ims_atts on bs_img.global_id = ims_atts.att_ref_id\s
                left join bs_img_dir on bs_img.dir_code = bs_img_dir.dir_code\s
                left join vi_created_name on bs_img.created_by=vi_created_name.user_code
                left join vi_updated_name on bs_img.updated_by=vi_updated_name.user_code
                """);

        this.setAutoCodeColumns(new String[]{"img_code"});
        this.setCheckOrgAuthority("n");
        // Registers the attachment rows as a child model, so they go through the same save as the
        // image.
        add(new ImsAttsDataModel());
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // No call to the parent hook here; only this model's insert rows are handled.
        if (event.getModel() == this) {
            if ("insert".equals(event.getUpdateType())) {
                DataRow currentRow = event.getCurrentRow();
                // 设置uuid值
                currentRow.setString("img_code", uuidHelper.next());
                // 检查dir_code是否存在
                checkHelper.checkParams(currentRow, "dir_code", 3);
            }
        }
    }

    // Returns the attachment data `AttHelper` builds for the given parameters.
    @ResponseBody
    @RequestMapping(value = {"/getImg"}, method = {RequestMethod.POST})
    public DataRow getImg(@RequestBody Params params) {
        // Defaults `fetch_all_data` to 'y' only when the caller did not send the key; an explicit
        // value, even 'n', is kept.
        if(params.notExists("fetch_all_data")){
            params.setString("fetch_all_data","y");
        }
        return attHelper.getData(params);
    }
}
