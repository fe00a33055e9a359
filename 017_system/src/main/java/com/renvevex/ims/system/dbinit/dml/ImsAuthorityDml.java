/*
 * Seeds the operation authority rows in its constructor, each an action code, a number, a y or n
 * flag and a Chinese label, passed to the inherited add of BaseImsAuthorityDml.
 */
package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsAuthorityDml;

/**
 * 数据库初始化设置: 操作权限
 *
 */
@DbMetaData
public class ImsAuthorityDml extends BaseImsAuthorityDml {
    public ImsAuthorityDml() {
        add("show", 1, "n", "显示");
        add("select", 2, "y", "查询");
        add("add", 3, "y", "添加");
        add("modify", 4, "y", "编辑");
        add("delete", 5, "y", "删除");
        add("import", 5, "y", "导入");
        add("export", 7, "n", "导出");
        add("submit", 16, "y", "提交");
        add("unsubmit", 17, "y", "退单");
        add("confirm", 20, "y", "审核");
        add("closedoc", 21, "y", "关单");
        add("reportma", 25, "n", "报表维护");
    }
}
