/*
 * Lists bs_lpn_stock rows that are expired or due to expire soon, adding org, store, material,
 * material type and shelf-life names through left joins. A provider builds the SQL on each query,
 * choosing a days-to-expiry expression for Oracle, PostgreSQL or DM. beforeSelect then binds the
 * :now, :now_day and :org_power_list parameters that SQL uses. A caller's qc_exceed_days filter is
 * not applied as a column condition; instead it moves the :now_day end of the near-expiry window.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.util.Collection;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("qc/qcExceedMtrlBoard")
public class QcExceedMtrlBoardModel extends QueryDataModel {

    /**
     * Source of the server date-time that is bound as :now and used as the base of the expiry
     * window.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    public QcExceedMtrlBoardModel() {
        super();
        //模型编码
        this.setModelCode("qc_exceed_mtrl_board");
        this.setTableName("bs_lpn_stock");
        //要获取的查询sql
        this.setBaseSelectSqlProvider(eventObject -> {
            StringBuilder stringBuilder = new StringBuilder(
                    "select\n" +
                    "bs_lpn_stock.*,\n" +
                    "ims_org.org_name ,\n" +
                    "vi_created_name.created_name,\n" +
                    "vi_updated_name.updated_name,\n" +
                    "bs_store.store_name ,\n" +
                    "bs_mtrl.mtrl_name ,\n" +
                    "bs_mtrl.mtrl_desc,\n" +
                    "bs_mtrl.mg_type ,\n" +
                    "bs_mtrl.munit,\n" +
                    "bs_mtrl.sl_code,\n" +
                    "bs_sl.sl_name ,\n" +
                    "bs_sl.shelf_life,\n"  +
                    "bs_sl.max_review_times,\n" +
                    "bs_mtrl.mtype_code ,\n" +
                    "bs_mtrl_type.mtype_name,\n");
            // qc_exceed_days is the number of days from :now to exp_date. Oracle and PostgreSQL
            // first cut both values to whole dates, so the time of day is ignored: stock that
            // expired yesterday shows -1, and stock expiring in 3 days shows 3. Oracle formats
            // :now through to_char, while PostgreSQL parses the bound value directly.
            if (this.configHelper.getDatabaseType() == DatabaseType.ORACLE) {
                stringBuilder.append("extract (day from to_timestamp(to_char(bs_lpn_stock.exp_date,'yyyy-MM-dd'),'yyyy-MM-dd') - "
                        + "to_timestamp(to_char(:now,'yyyy-MM-dd'),'yyyy-MM-dd')) qc_exceed_days,\n");
            } else if (this.configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
                stringBuilder.append("extract (day from to_timestamp(to_char(bs_lpn_stock.exp_date,'yyyy-MM-dd'),'yyyy-MM-dd') "
                        + "- to_timestamp(:now,'yyyy-MM-dd')) qc_exceed_days,\n");
            } else if (this.configHelper.getDatabaseType() == DatabaseType.DM) {
                stringBuilder.append("datediff(day, :now, bs_lpn_stock.exp_date) qc_exceed_days,\n");
            } else {
                // Any other database type fails while the SQL text is built, before a query runs.
                throw new UnsupportedDbException(this.configHelper.getDatabaseType());
            }
            // qc_exceed_stat is 4 when the stock is expired and review_times has reached
            // max_review_times, 1 when it is otherwise expired, 2 when exp_date is after :now and
            // no later than :now_day, and 3 otherwise. For example, with now on day 10 and now_day
            // on day 25, an exp_date of day 12 gives 2. The where clause keeps only expired or
            // in-window rows that also have loc_stat 1, a positive lpn_qty, qlty_stat other than
            // 1, lpn_lock_type 0 and is_scrap 'n'.
            stringBuilder.append("case when bs_lpn_stock.exp_date <= :now and bs_lpn_stock.review_times >= bs_sl.max_review_times then 4 " +
                    "when bs_lpn_stock.exp_date <= :now then 1 when bs_lpn_stock.exp_date > :now " +
                    "and bs_lpn_stock.exp_date <= :now_day then 2 else 3 end " +
                    "qc_exceed_stat\n" +
                    "from bs_lpn_stock\n" +
                    "left join ims_org on ims_org.org_code = bs_lpn_stock.org_code\n" +
                    "left join vi_created_name on bs_lpn_stock.created_by = vi_created_name.user_code\n" +
                    "left join vi_updated_name on bs_lpn_stock.updated_by = vi_updated_name.user_code\n" +
                    "left join bs_store on bs_lpn_stock.org_code = bs_store.org_code and bs_lpn_stock.store_code = bs_store.store_code\n" +
                    "left join bs_mtrl on bs_lpn_stock.org_code = bs_mtrl.org_code and bs_lpn_stock.mtrl_code = bs_mtrl.mtrl_code\n" +
                    "left join bs_mtrl_type on bs_lpn_stock.org_code = bs_mtrl_type.org_code and bs_mtrl_type.mtype_code = bs_mtrl.mtype_code\n" +
                    "left join bs_sl on bs_lpn_stock.org_code = bs_sl.org_code and bs_mtrl.sl_code = bs_sl.sl_code \n" +
                    "where bs_lpn_stock.org_code in (:org_power_list) and bs_lpn_stock.loc_stat = 1 and bs_lpn_stock.lpn_qty > 0 \n" +
                    "and bs_lpn_stock.qlty_stat != 1 and bs_lpn_stock.lpn_lock_type = 0 and bs_lpn_stock.is_scrap ='n'\n" +
                    "and (bs_lpn_stock.exp_date <= :now or (bs_lpn_stock.exp_date > :now and bs_lpn_stock.exp_date <= :now_day))");
            return stringBuilder.toString();
        });
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
        String orderBy = selectParams.getOrderBy();
        // The default sort (store, material, expiry date and location, all descending) applies
        // only when the caller sends no order.
        if (orderBy.isEmpty()) {
            selectParams.setOrderBy("store_code desc,mtrl_code desc,exp_date desc,storeloc_code desc");
        }
        Date now = this.masterDaoHelper.getServerDateTime();
        // By default the near-expiry window ends at afterOfDay(now, 15).
        Date nowDay = CoreUtils.afterOfDay(now, 15);
        // Restricts rows to the organisations the current user may select.
        fixedParams.setObject("org_power_list", this.authorityHelper.getWhereOrgList("select"));
        fixedParams.setDate("now_day", nowDay);
        fixedParams.setDate("now", now);
        // A qc_exceed_days condition is turned into the window length. For example, value "30"
        // makes now_day afterOfDay(now, 30). Its condition group is then removed, so the computed
        // column is not filtered as well. If several such conditions exist, only one is used. A
        // non-numeric value makes Integer.parseInt throw.
        Collection<ConditionDto> aList = selectParams.getConditionDto("qc_exceed_days");
        if (!aList.isEmpty()) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
            String timeDay = conditionDto.getCondition().getValue().toString();
            Date nowAddDay = CoreUtils.afterOfDay(now, Integer.parseInt(timeDay));
            fixedParams.setObject("now_day", nowAddDay);
            selectParams.remove(conditionDto.getGroup());
        }
    }
}
