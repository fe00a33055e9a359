/*
 * Reads the detail rows of a container change order from mas_cont_change_dt, joined to its header
 * and to bs_mtrl for name and description. Only rows with uncmp_qty above zero are kept, in seq
 * order. Both methods run the same query except for the bs_mtrl mg_type filter (1 in one, 2 or 3
 * in the other). Both return the table under the same key, mas_cont_change_dt_table.
 */
package com.renvevex.ims.common.service.mas.contchangemanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

/**
 * 容器转移服务
 */
public class MasContChangeService extends BaseService {

    /**
     * 根据容器转移单获取表体容器数据
     *
     * @param params:
     *                 org_code          : 组织
     *                 cont_change_code  : 容器转移单
     *                 max_top           : 限制最大取值行数
     * @return:
     *                 mas_cont_change_dt_table: 所有的容器数据
     */
    public DataRow getContChangeDtLpn(DataRow params) {
        // The inner join on mas_cont_change drops detail rows whose header is absent. cont_name
        // and cont_desc are the bs_mtrl name and description of cont_code.
        String sql =
                "select d.*,b.mtrl_name cont_name,b.mtrl_desc cont_desc\n" +
                "from mas_cont_change_dt d \n" +
                "join mas_cont_change a on a.cont_change_code =d.cont_change_code and a.org_code =d.org_code \n" +
                "inner join bs_mtrl b on d.org_code=b.org_code and d.cont_code=b.mtrl_code\n" +
                "where d.org_code=:org_code \n" +
                "and d.cont_change_code =:cont_change_code\n" +
                "and d.uncmp_qty>0\n" +
                "and b.mg_type=1 \n" +
                "order by d.seq\n";
        DataTable dataTable;
        // 判断是否有最大值，区分使用查询方式
        if (params.existsAndNotNull("max_top")) {
            // max_top is used only when present and not null. For example, max_top 20 returns at
            // most the first 20 rows by seq; without it every matching row is read.
            dataTable = masterDaoHelper.selectTop(sql , params , params.getInt("max_top"));
        }else {
            dataTable = masterDaoHelper.select(sql , params);
        }
        // 设置返回数据
        DataRow result = DataRowImpl.create();
        result.setObject("mas_cont_change_dt_table", dataTable);
        return result;
    }

    /**
     * 根据容器转移单获取表体容器的物料明细数据
     *
     * @param params: org_code : 组织编码
     *                cont_change_code : 容器转移单编码
     *                max_top: 限制最大取值行数
     * @return: mas_cont_change_dt_table 物料容器的信息
     */
    public DataRow getContChangeDtMtrl(DataRow params) {
        // Identical to the query in getContChangeDtLpn except that mg_type must be 2 or 3, so the
        // two methods return disjoint sets of rows for the same order.
        String sql =
                "select d.*,b.mtrl_name cont_name,b.mtrl_desc cont_desc\n" +
                "from mas_cont_change_dt d \n" +
                "join mas_cont_change a on a.cont_change_code =d.cont_change_code and a.org_code =d.org_code \n" +
                "inner join bs_mtrl b on d.org_code=b.org_code and d.cont_code=b.mtrl_code\n" +
                "where d.org_code=:org_code \n" +
                "and d.cont_change_code =:cont_change_code\n" +
                "and d.uncmp_qty>0\n" +
                "and b.mg_type in (2,3)\n" +
                "order by d.seq\n";
        DataTable dataTable;
        // 判断是否有最大值，区分使用查询方式
        if (params.existsAndNotNull("max_top")) {
            // The same max_top rule applies here: a non-null max_top limits the rows through
            // selectTop, otherwise select reads them all.
            dataTable = masterDaoHelper.selectTop(sql , params , params.getInt("max_top"));
        }else {
            dataTable = masterDaoHelper.select(sql , params);
        }
        // 设置返回数据
        DataRow result = DataRowImpl.create();
        result.setObject("mas_cont_change_dt_table", dataTable);
        return result;
    }
}
