/*
 * Declares view vi_bs_cont. It presents container materials from bs_mtrl under cont_ column names,
 * together with their organisation and is_valid flag.
 */
package com.renvevex.ims.bs.dbinit.view;

import com.renvevex.ims.fa.core.dbinit.View;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 实体容器视图：机加物料类型为实体容器(bs_mtrl_mas.mas_mtrl_type = 1)的物料
 */
@DbMetaData
public class ViBsContView extends View {

    public ViBsContView() {
        super("vi_bs_cont", "实体容器视图");
        // The inner join on both org_code and mtrl_code keeps organisations apart and drops
        // materials that have no bs_mtrl_mas row.
        setBody("select bs_mtrl.org_code,bs_mtrl.mtrl_code as cont_code,bs_mtrl.mtrl_name as cont_name,bs_mtrl.mtrl_desc as cont_desc,bs_mtrl.is_valid\n"
                + "from bs_mtrl inner join bs_mtrl_mas on bs_mtrl.org_code = bs_mtrl_mas.org_code and bs_mtrl.mtrl_code = bs_mtrl_mas.mtrl_code\n"
                + "where bs_mtrl_mas.mas_mtrl_type = 1");
    }
}
