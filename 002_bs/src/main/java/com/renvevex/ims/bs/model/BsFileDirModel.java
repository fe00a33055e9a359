/*
 * Defines the data model for file directories in bs_file_dir, a tree in which each row may name a
 * parent through parent_dir_code. The query self-joins the table to show the parent's name.
 * Organization authority checks are off, and beforeUpdateRow assigns codes on insert, rejects
 * duplicate names and guards deletes.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

@DataModel(value = "bs/bsFileDir")
public class BsFileDirModel extends MasterDataModel {

    public BsFileDirModel() {
        setModelCode("bs_file_dir");

        // Alias b is the parent row, so a root directory gets a null parent_dir_name.
        setBaseSelectSql("select bs_file_dir.*,b.dir_name parent_dir_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_file_dir\n" +
                "left join bs_file_dir b on b.dir_code = bs_file_dir.parent_dir_code\n" +
                "left join vi_created_name on bs_file_dir.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_file_dir.updated_by=vi_updated_name.user_code\n");
        setCheckOrgAuthority("n");
        setAutoCodeColumns(new String[]{"dir_code"});
    }


    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // The inherited checks run first; the rest applies only to rows of this model itself.
        super.beforeUpdateRow(event);
        if (event.getModel() == this) {
            DataRow currentRow = event.getCurrentRow();
            if ("insert".equals(event.getUpdateType())) {
                // Any dir_code sent by the caller is replaced with a fresh uuidHelper value.
                event.getCurrentRow().setString("dir_code", uuidHelper.next());
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("dir_name", currentRow.getString("dir_name"));
                StringBuilder hasDataSql = new StringBuilder(" select 1 from bs_file_dir where bs_file_dir.dir_name=:dir_name ");
                // With a parent, the name only has to be unique among its siblings. Without one,
                // it is compared with every directory: a root named Docs fails if any directory
                // anywhere is already named Docs.
                if (currentRow.existsAndNotEmpty("parent_dir_code")) {
                    checkParams.setString("parent_dir_code", currentRow.getString("parent_dir_code"));
                    hasDataSql.append(" and bs_file_dir.parent_dir_code=:parent_dir_code ");
                }
                boolean hasData = masterDaoHelper.hasData(hasDataSql.toString(), checkParams);
                if (hasData) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.1004", currentRow.getString("dir_name")));
                }

            }
            if ("delete".equals(event.getUpdateType())) {
                String message = "";
                // On delete the key is read from old_dir_code and copied into dir_code, so the
                // :dir_code bindings below use the stored key.
                currentRow.setString("dir_code", currentRow.getString("old_dir_code"));
                DataTable dtBsFile = masterDaoHelper.select("select 1 from bs_file where bs_file.dir_code=:dir_code", currentRow);
                if (dtBsFile.isNotEmpty()) {
                    message = messageHelper.getAsFormat("bs.msg.1217");
                    throw new BusinessException(message);
                }
                // Both files in the directory and child directories block the delete, with the
                // same bs.msg.1217 message.
                DataTable dtChildDir = masterDaoHelper.select("select 1 from bs_file_dir where bs_file_dir.parent_dir_code=:dir_code", currentRow);
                if (dtChildDir.isNotEmpty()) {
                    message = messageHelper.getAsFormat("bs.msg.1217");
                    throw new BusinessException(message);
                }
                // Only after those checks is the stored row loaded through checkHelper.checkData.
                // A preset directory ("y") is refused with a SystemException rather than a
                // BusinessException.
                DataRow bsFileDirDataRow = checkHelper.checkData("bs_file_dir", currentRow, 1L);
                if ("y".equals(bsFileDirDataRow.getString("is_preset"))) {
                    throw new SystemException(messageHelper.get("common.delete.preset.error"));
                }
            }
        }
    }
}
