/*
 * Query model over mes_mo_post_ld, joined to employee, procedure, line, post, device, work unit,
 * gop and organization names. beforeSelect supplies a default newest-first order, and afterSelect
 * then fills the computed duration column for each returned row.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>Description: 上料数据查询</p>
 */
@DataModel("mes/mesPstldQuery")
public class MesPstldQueryModel extends QueryDataModel {
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    public MesPstldQueryModel() {
        setModelCode("mes_pstld_query");
        // mes_pstld_time is selected as a constant 0 placeholder; its real value is written in
        // afterSelect.
        setBaseSelectSql("select m.*,e.em_code ,e.em_name,e.em_ename ,\n"
                + "se.em_name mes_skd_pstld_user_name,\n"
                + "se.em_ename mes_skd_pstld_user_ename,\n"
                + "0 mes_pstld_time,\n"
                + "wp.wp_name ,pl.pl_name ,post.ps_name ,dev.dev_name ,wu.wu_name ,gop.gop_name ,\n"
                + "r.org_name ,vcn.created_name,vun.updated_name\n" + "from mes_mo_post_ld m \n"
                + "left join bs_emp e on e.em_code =m.pstld_user \n"
                + "left join bs_emp se on se.em_code =m.skd_pstld_user \n"
                + "left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n"
                + "left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n"
                + "left join bs_post post on post.org_code =m.org_code and post.ps_code =m.ps_code \n"
                + "left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n"
                + "left join bs_wu wu on wu.org_code =m.org_code and wu.wu_code =m.wu_code \n"
                + "left join bs_gop gop on gop.org_code =m.org_code and gop.gop_code =m.gop_code \n"
                + "left join ims_org r on r.org_code =m.org_code \n"
                + "left join vi_created_name vcn on vcn.user_code = m.created_by \n"
                + "left join vi_updated_name vun on vun.user_code = m.updated_by  \n");
        setTableName("mes_mo_post_ld");
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // A caller-supplied order wins; only an empty order falls back to post_ld_id descending.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("post_ld_id desc");
        }
    }

    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // Metadata requests need no duration values, so the loop is skipped.
        if ("metadata".equals(selectParams.getSelectModel())) {
            return;
        }
        for (DataRow row : dataTable.getRows()) {
            // With ptud_date set, the duration ends there; otherwise it runs to the server's
            // current time, fetched again for each open row. Milliseconds divided by 1000 then 60
            // give whole minutes, truncated toward zero: 08:00 to 09:30:45 is 5,445,000 ms, 5445
            // s, 90 minutes.
            if (row.isNotNull("ptud_date")) {
                long pstldDate = row.getDate("pstld_date").getTime();
                long ptudDate = row.getDate("ptud_date").getTime();
                long time = (ptudDate - pstldDate) / 1000 / 60;
                row.setLong("mes_pstld_time", time);
            } else {
                long pstldDate = row.getDate("pstld_date").getTime();
                long currentTime = masterDaoHelper.getServerDateTime().getTime();
                long time = (currentTime - pstldDate) / 1000 / 60;
                row.setLong("mes_pstld_time", time);
            }

        }
    }
}
