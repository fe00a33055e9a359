/*
 * Read-only balance query listing stocktake material rows whose difference quantity is not zero,
 * from headers whose ts_stat is 3 or 4. A CTE first totals posted LPN detail rows per
 * organisation, stocktake, material and store, and the outer query joins those totals onto
 * wms_ts_mtrl_dt along with plan, header, store, material and user names. beforeSelect supplies a
 * date window and a default sort before each select. getMtrlDiff is a separate endpoint that
 * summarises posted differences for one stocktake by material level and by sign.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("wms/wmsTsHdBalanceQuery")
public class WmsTsHdBalanceQueryModel extends QueryDataModel {
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    /**
     * The model code differs from the table name; wms_ts_mtrl_dt is the table this query reads
     * from.
     */
    public WmsTsHdBalanceQueryModel() {
        setModelCode("wms_ts_hd_balance_query");
        setTableName("wms_ts_mtrl_dt");
        // The inner join to temp_lpn keeps only material rows with at least one posted LPN row,
        // and the where test on h.ts_stat drops rows without a header, so that header left join
        // works as an inner join. wms_un_ts_qty sums sys_qty only for LPN rows whose ts_lpn_stat
        // is 0, while sys_qty, fact_qty and snd_fact_qty sum every posted row. The $[...]
        // fragments tie created_date, ts_code and org_code conditions to the query parameters.
        setBaseSelectSql("with temp_lpn as (\n"
                + "select d.org_code ,d.ts_code ,d.mtrl_code,d.store_code  ,max(d.fact_by )fact_by,max(d.snd_fact_by )snd_fact_by,\n"
                + "sum(case when d.ts_lpn_stat =0 then d.sys_qty else 0 end) wms_un_ts_qty,\n"
                + "sum(d.sys_qty) sys_qty,sum(d.fact_qty) fact_qty,sum(d.snd_fact_qty) snd_fact_qty\n"
                + "from wms_ts_lpn_dt d\n"
                + "where d.is_post ='y' \n"
                + "$[d.created_date=created_date]\n"
                + "$[d.ts_code=ts_code]\n"
                + "$[d.org_code=org_code]\n"
                + "group by d.org_code ,d.ts_code ,d.mtrl_code,d.store_code  \n"
                + ")\n"
                + "select l.*,d.global_id ,d.is_bts,d.created_by ,d.created_date ,d.updated_by,d.updated_date,d.remark,h.ts_name ,ts.tss_code ,ts.tss_name ,m.mtrl_name ,m.mtrl_desc ,m.mtrl_lev ,s.store_name ,d.ts_fact_qty,d.diff_qty, \n"
                + "uf.user_name fact_by_name,\n"
                + "us.user_name snd_fact_by_name,\n"
                + "r.org_name ,vcn.created_name,vun.updated_name\n"
                + "from wms_ts_mtrl_dt d\n"
                + "left join wms_ts_hd h on h.org_code =d.org_code and h.ts_code =d.ts_code \n"
                + "left join wms_ts_sch ts on ts.org_code =h.org_code and ts.tss_code =h.tss_code \n"
                + "inner join temp_lpn l on l.org_code=d.org_code and l.ts_code=d.ts_code and l.mtrl_code=d.mtrl_code \n"
                + "and l.store_code=d.store_code \n"
                + "left join bs_store s on s.org_code =d.org_code and s.store_code =d.store_code \n"
                + "left join bs_mtrl m on m.org_code =d.org_code and m.mtrl_code =d.mtrl_code \n"
                + "left join ims_user uf on uf.user_code =l.fact_by \n"
                + "left join ims_user us on us.user_code =l.snd_fact_by \n"
                + "left join ims_org r on r.org_code =d.org_code \n"
                + "left join vi_created_name vcn on vcn.user_code = d.created_by \n"
                + "left join vi_updated_name vun on vun.user_code = d.updated_by\n"
                + "where 1=1 and h.ts_stat in (3,4) and d.diff_qty<>0 \n"
                + "$[d.created_date=created_date]\n");
    }

    /**
     * Runs before each select and changes only fixed parameters and ordering; caller filters are
     * left as they are.
     */
    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        // start is 180 days before the server time via beforeOfDay, and end is the server time
        // plus one day.
        fixedParams.setDate("start", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        fixedParams.setDate("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        // A caller's own ORDER BY is kept; only an empty one is replaced by organisation
        // ascending, newest stocktake code first.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("org_code asc,ts_code desc");
        }

    }

    @ResponseBody
    @RequestMapping(value = "/getMtrlDiff", method = RequestMethod.POST)
    public DataTable getMtrlDiff(@RequestBody final Params params) {
        // temp_mtrl nets diff_qty per material for posted rows with ts_lpn_stat 1; temp_qty then
        // groups materials by level and sign, with a positive net as type 1 and zero or negative
        // as type 0, and stores the absolute total and a material count. temp_one yields a row
        // only when the header exists, and temp_df doubles it into types 0 and 1, so the result is
        // two rows, or none if the header is absent. Example: level 1 nets +3 and -2 and level 2
        // nets -5, so type 1 has qty_a 3 and count_a 1, and type 0 has qty_a 2 and qty_b 5, each
        // with count 1, with empty cells set to 0.
        String getTable = "with temp_mtrl as (\n"
                + "select d.mtrl_code,m.mtrl_lev , sum( d.diff_qty) diff_qty\n"
                + "from wms_ts_lpn_dt d \n"
                + "left join bs_mtrl m on m.org_code =d.org_code and m.mtrl_code =d.mtrl_code \n"
                + "where d.is_post ='y' and d.ts_lpn_stat =1 \n"
                + " and d.org_code=:org_code and d.ts_code =:ts_code\n"
                + "and d.created_date = :created_date \n"
                + "group by d.mtrl_code,m.mtrl_lev \n"
                + "),temp_qty as (\n"
                + "select mtrl_lev ,abs(sum(diff_qty)) diff_qty ,count(1) wms_mtrl_count, \n"
                + "case when diff_qty > 0 then 1 else 0 end diff_type \n"
                + "from temp_mtrl t group by mtrl_lev ,case when diff_qty >0 then 1 else 0 end\n"
                + "),\n"
                + "temp_one as (\n"
                + "select 1 from wms_ts_hd h  where 1=1 and h.org_code=:org_code and h.ts_code =:ts_code\n"
                + "),\n"
                + "temp_df as(\n"
                + "select 0 diff_type from temp_one\n"
                + "union all\n"
                + "select 1 diff_type from temp_one \n"
                + ")\n"
                + "select d.diff_type global_id,\n"
                + "t.wms_lev_a, \n"
                + "t.wms_lev_b, \n"
                + "t.wms_lev_c, \n"
                + "d.diff_type wms_diff_type, \n"
                + "case when a.diff_qty is null then 0 else a.diff_qty end wms_diff_qty_a, \n"
                + "case when b.diff_qty is null then 0 else b.diff_qty end wms_diff_qty_b, \n"
                + "case when c.diff_qty is null then 0 else c.diff_qty end wms_diff_qty_c,  \n"
                + "case when a.wms_mtrl_count is null then 0 else a.wms_mtrl_count end wms_mtrl_count_a, \n"
                + "case when b.wms_mtrl_count is null then 0 else b.wms_mtrl_count end wms_mtrl_count_b, \n"
                + "case when c.wms_mtrl_count is null then 0 else c.wms_mtrl_count end wms_mtrl_count_c  \n"
                + "from temp_df d \n"
                + "inner join (select 1 wms_lev_a ,2 wms_lev_b,3 wms_lev_c from temp_one) t on 1=1\n"
                + "left join temp_qty a on a.mtrl_lev=t.wms_lev_a and a.diff_type=d.diff_type\n"
                + "left join temp_qty b on b.mtrl_lev=t.wms_lev_b and b.diff_type=d.diff_type\n"
                + "left join temp_qty c on c.mtrl_lev=t.wms_lev_c and c.diff_type=d.diff_type\n";
        // org_code, ts_code and created_date are bound from the request parameters, and diff_type
        // doubles as global_id so the two rows have distinct ids.
        return masterDaoHelper.select(getTable, params);
    }

}
