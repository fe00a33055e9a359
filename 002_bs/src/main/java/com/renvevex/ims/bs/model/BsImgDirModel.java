/*
 * Maintains a tree of image directories in `bs_img_dir`, where each row may point to a parent
 * through `parent_dir_code`. The list query self-joins to show the parent's name. On insert it
 * assigns a UUID as `dir_code`. It then rejects a name already used by a directory under the same
 * parent.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

@DataModel("bs/bsImgDir")
public class BsImgDirModel extends MasterDataModel {

    public BsImgDirModel() {
        this.setModelCode("bs_img_dir");
        // Alias `b` is the parent directory; root directories get a null `parent_dir_name` from
        // the left join.
        this.setBaseSelectSql("""
                select bs_img_dir.*,b.dir_name parent_dir_name,
                vi_created_name.created_name,
                vi_updated_name.updated_name
                from bs_img_dir
                left join bs_img_dir b on b.dir_code = bs_img_dir.parent_dir_code
                left join vi_created_name on bs_img_dir.created_by=vi_created_name.user_code
                left join vi_updated_name on bs_img_dir.updated_by=vi_updated_name.user_code
                """);

        this.setCheckOrgAuthority("n");
        this.setAutoCodeColumns(new String[]{"dir_code"});// 设置自动生成UUID的字段
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        if (event.getModel() == this) {
            if ("insert".equals(event.getUpdateType())) {
                // Set before the duplicate check, so a caller-supplied `dir_code` on insert is
                // always replaced.
                event.getCurrentRow().setString("dir_code", uuidHelper.next());
                // 判断此目录下是否存在同名文件夹
                DataRow currentRow = event.getCurrentRow();
                StringBuilder builder = new StringBuilder("select 1 from bs_img_dir where dir_name =:dir_name \n");
                // The parent condition is added only when the new row names a parent. Without one,
                // the name is compared against every directory, whatever its parent.
                if (currentRow.existsAndNotEmpty("parent_dir_code")) {
                    builder.append("and parent_dir_code =:parent_dir_code \n");
                }
                // The current row itself supplies the `:dir_name` and `:parent_dir_code` bind
                // values.
                if (masterDaoHelper.hasData(builder.toString(), currentRow)) {
                    // The directory name fills the `bs.msg.1004` message.
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.1004", currentRow.getString("dir_name")));
                }
            }
        }
    }

}
