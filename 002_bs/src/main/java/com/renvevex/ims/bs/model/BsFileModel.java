/*
 * Defines the data model for stored files in bs_file, with attachments handled by an
 * ImsAttsDataModel child. The query pulls attachment data from ims_atts by matching global_id to
 * att_ref_id, and adds the directory name. Inserts get a generated file_code and must carry a
 * dir_code. A POST download endpoint hands its request to AttHelper.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.AttHelper;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "bs/bsFile", supportAtt = true)
public class BsFileModel extends MasterDataModel {

    @Autowired
    private AttHelper attHelper;

    public BsFileModel() {
        setModelCode("bs_file");

        // ims_atts.att_size is renamed file_size. A file whose global_id is referenced by several
        // attachment rows appears once for each attachment.
        setBaseSelectSql("select bs_file.*,\n" +
                "ims_atts.att_code,\n" +
                "ims_atts.att_st_type,\n" +
                "ims_atts.att_size file_size,\n" +
                "ims_atts.att_spec,\n" +
                "bs_file_dir.dir_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_file\n" +
                "left join ims_atts on bs_file.global_id = ims_atts.att_ref_id \n" +
                "left join bs_file_dir on bs_file.dir_code = bs_file_dir.dir_code \n" +
                "left join vi_created_name on bs_file.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_file.updated_by=vi_updated_name.user_code\n");

        setAutoCodeColumns(new String[]{"file_code"});
        setCheckOrgAuthority("n");
        add(new ImsAttsDataModel());

    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
            DataRow currentRow = event.getCurrentRow();
            // On insert, file_code always comes from uuidHelper and overwrites anything supplied;
            // dir_code is then checked with checkParams.
            currentRow.setString("file_code", uuidHelper.next());
            checkHelper.checkParams(currentRow, "dir_code", 3L);
        }
    }

    /**
     * Marked IgnoreAuthorityCheck, so the framework's authority check is skipped for this mapping.
     * attHelper.downLoad writes the file named by params to the response.
     */
    @ResponseBody
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/downLoadAttSkipCheck", method = RequestMethod.POST)
    public void downLoadAttSkipCheck(@RequestBody final Params params, final HttpServletResponse response) {
        attHelper.downLoad(params, response);
    }

}
