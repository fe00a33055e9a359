/*
 * Builds and runs a material stock-age report over bs_lpn_stock in three SQL stages. The first
 * stage computes each LPN row's age in days against a server date. The second groups rows by org,
 * material, store and customer and sums quantities into age ranges and quality buckets. The final
 * select joins material, org, store, unit, type and customer names. beforeSelect fills the fixed
 * parameters the SQL needs (org list, date1 as yyyyMMdd, the sum-level string) and strips two
 * filter groups so they are not applied as column conditions.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.BaseSelectSqlEventObject;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description 物料库龄查询数据模型类
 */
@DataModel("wms/wmsMtrlStoreAgeQuery")
public class WmsMtrlStoreAgeQueryModel extends QueryDataModel {
    /**
     * Key under which beforeSelect passes the concatenated wms_store_comparison values to the SQL
     * provider through the fixed parameters.
     */
    private final String SUM_LEVEL_= "__sum_level__";
    @Autowired
    private QueryDaoHelper queryDaoHelper;
    public WmsMtrlStoreAgeQueryModel(){
        setModelCode("wms_mtrl_store_age");
        setTableName("bs_lpn_stock");
        setCheckOrgAuthority("n");
        setBaseSelectSqlProvider(eventObject -> {
            // When the key is absent the level is empty, so the age is measured from ro_date.
            String sumLevel = eventObject.getFixedParams().exists(SUM_LEVEL_) ? eventObject.getFixedParams().getString(SUM_LEVEL_) : "";
            String date = "a.ro_date";
            // A '1' anywhere in the concatenated level switches the age base to fifo_date, so "1",
            // "01" and "12" all select fifo_date.
            if(sumLevel.contains("1")){
                date = "a.fifo_date";
            }
            // Age is the day difference between :date1 and the chosen date, or created_date when
            // that date is null; both sides are cut to whole days first. If date1 is ten days
            // after the row's date, wms_store_age is 10. Only rows with lpn_qty above zero in the
            // permitted orgs enter. Ranges are half-open: an age of 200 adds to wms_store_age_180,
            // and a negative age adds to stock_qty but to no range. A row with is_scrap 'y' and
            // qlty_stat 1 is counted in both the ng and unknown sums. Left joins keep groups that
            // have no master data.
            StringBuilder stringBuilder = new StringBuilder()
                    .append("with tmp_stock as (\n")
                    .append("select a.global_id,a.org_code,a.mtrl_code,a.store_code,a.lpn_qty,a.storeloc_code,a.cust_code,\n")
                    .append("a.ro_date,a.fifo_date,a.qlty_stat,a.is_scrap,\n")
                    .append("extract (day from to_timestamp(:date1,'yyyymmdd') - \n")
                    .append("to_timestamp(to_char(case when ").append(date).append(" is null then a.created_date else ").append(date).append(" end,'yyyymmdd'),'yyyymmdd'))  wms_store_age\n")
                    .append("from bs_lpn_stock a\n")
                    .append("where a.lpn_qty>0\n")
                    .append("and a.org_code in (:").append("org_power_list").append(")\n")
                    .append("$[a.org_code=org_code]$[a.lpn_id=lpn_id]$[a.lpn=lpn]$[a.lpn_type=lpn_type]$[a.mtrl_code=mtrl_code]$[a.init_lqty=init_lqty]$[a.lpn_qty=lpn_qty]$[a.loc_stat=loc_stat]")
                    .append("$[a.qlty_stat=qlty_stat]$[a.store_code=store_code]$[a.po_code=po_code]$[a.asn=asn]$[a.storeloc_code=storeloc_code]$[a.sup_code=sup_code]")
                    .append("$[a.sup_mtrl_code=sup_mtrl_code]$[a.lotno=lotno]$[a.erp_lotno=erp_lotno]$[a.dc=dc]$[a.mf_date=mf_date]")
                    .append("$[a.mf_code=mf_code]$[a.mf_mtrl_code=mf_mtrl_code]$[a.fifo_date=fifo_date]$[a.exp_date=exp_date]$[a.ro_date=ro_date]")
                    .append("$[a.cust_code=cust_code]$[a.cust_mtrl_code=cust_mtrl_code]$[a.is_scrap=is_scrap]$[a.is_return=is_return]")
                    .append("$[a.is_useup=is_useup]$[a.msd_stat=msd_stat]$[a.sp_stat=sp_stat]$[a.scfm_code=scfm_code]")
                    .append("$[a.ext_lpn=ext_lpn]$[a.review_times=review_times]$[a.is_rc=is_rc]$[a.lpn_lock_type=lpn_lock_type]")
                    .append("$[a.ref_lock_code=ref_lock_code]$[a.sku_code=sku_code]$[a.country_code=country_code]")
                    .append("$[a.last_rt_date=last_rt_date]$[a.remark=remark]")
                    .append("$[a.created_by=created_by]$[a.created_date=created_date]$[a.updated_by=updated_by]$[a.updated_date=updated_date]")
                    .append("),\n")
            .append("tmp_mtrl_stock as (\n")
            .append("select max(v.global_id) global_id,v.org_code,v.mtrl_code,v.store_code,max(v.storeloc_code) storeloc_code,v.cust_code,\n")
            .append("sum(v.lpn_qty) stock_qty , \n")
            .append("sum(case when v.wms_store_age>=365 then v.lpn_qty else 0 end) wms_store_age_365 ,\n")
            .append("sum(case when v.wms_store_age>=180 and v.wms_store_age<365 then v.lpn_qty else 0 end) wms_store_age_180 ,\n")
            .append("sum(case when v.wms_store_age>=150 and v.wms_store_age<180 then v.lpn_qty else 0 end) wms_store_age_150 ,\n")
            .append("sum(case when v.wms_store_age>=120 and v.wms_store_age<150 then v.lpn_qty else 0 end) wms_store_age_120 ,\n")
            .append("sum(case when v.wms_store_age>=90 and v.wms_store_age<120 then v.lpn_qty  else 0 end) wms_store_age_90 ,\n")
            .append("sum(case when v.wms_store_age>=60 and v.wms_store_age<90 then v.lpn_qty   else 0 end) wms_store_age_60 ,\n")
            .append("sum(case when v.wms_store_age>=30 and v.wms_store_age<60 then v.lpn_qty   else 0 end) wms_store_age_30 ,\n")
            .append("sum(case when v.wms_store_age>=0 and v.wms_store_age<30 then v.lpn_qty    else 0 end) wms_store_age_00 ,\n")
            .append("sum(case when v.is_scrap = 'n' and v.qlty_stat=2 then v.lpn_qty else 0 end) bs_lpn_stock_lpn_ok_qty ,\n")
            .append("sum(case when v.is_scrap = 'y' or v.qlty_stat=3 then v.lpn_qty else 0 end) bs_lpn_stock_lpn_ng_qty, \n")
            .append("sum(case when v.qlty_stat=1 then v.lpn_qty else 0 end) wms_stock_unknown \n")
            .append("from tmp_stock v\n")
            .append("where 1=1\n")
            .append("$[v.wms_store_age=wms_store_age]")
            .append("group by v.org_code,v.mtrl_code,v.store_code,v.cust_code\n")
            .append(")\n")
            .append("select v.*,b.mtrl_name,b.mtrl_desc,b.mtrl_spcl,b.min_sk_qty,b.max_sk_qty,\n")
            .append("b.munit,f.munit_name,d.store_name,g.cust_name,e.mtype_code,e.mtype_name,c.org_name\n")
            .append("from tmp_mtrl_stock v\n")
            .append("left join bs_mtrl b on v.org_code=b.org_code and v.mtrl_code=b.mtrl_code\n")
            .append("left join ims_org c on v.org_code=c.org_code\n")
            .append("left join bs_store d on v.org_code=d.org_code and v.store_code=d.store_code\n")
            .append("left join bs_mtrl_type e on b.org_code=e.org_code and b.mtype_code = e.mtype_code\n")
            .append("left join vi_bs_munit f on f.org_code=b.org_code and f.munit=b.munit\n")
            .append("left join bs_cust g on v.cust_code=g.cust_code\n");

            return stringBuilder.toString();

        });





    }

    /**
     * Runs before each query, so every value the SQL provider reads is set fresh here.
     */
    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        // The default order matches the grouping keys, so results come sorted by org, material and
        // store unless the caller chose an order.
        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            selectParams.setOrderBy("org_code,mtrl_code,store_code");
        }
        // Bound to :org_power_list, which limits stock rows to orgs the user may select.
        fixedParams.setObject("org_power_list",authorityHelper.getWhereOrgList("select"));
        // Server time is used rather than the local clock, so ages are counted against the same
        // day the server reports.
        Date now = queryDaoHelper.getServerDateTime();
        SimpleDateFormat sf=new SimpleDateFormat("yyyyMMdd");
        fixedParams.setString("date1",sf.format(now));
        // Starts the level empty so that only this call's comparison values are appended below.
        fixedParams.setString(SUM_LEVEL_,"");
        Collection<ConditionDto> conditionDtos = selectParams.getConditionDto("wms_store_comparison");
        Collection<ConditionDto> isStoreInfo = selectParams.getConditionDto("is_store_info");
        // Removes the whole group that holds the is_store_info condition; the SQL has no
        // placeholder for it.
        if(!isStoreInfo.isEmpty()){
            selectParams.remove(CoreUtils.getAnyOne(isStoreInfo).getGroup());
        }
        // Non-empty values are appended in iteration order; the values "1" and "2" give the level
        // "12".
        for (ConditionDto conditionDto : conditionDtos) {
            Object value = conditionDto.getCondition().getValue();
            if(value != null && StringUtils.isNotEmpty(value.toString())){
                fixedParams.setString(SUM_LEVEL_, fixedParams.getString(SUM_LEVEL_) + value.toString());
            }
        }
        // The group is removed only after its values have been read, so wms_store_comparison
        // changes the age base instead of acting as a row filter.
        if(!conditionDtos.isEmpty()) {
            selectParams.remove(CoreUtils.getAnyOne(conditionDtos).getGroup());
        }
    }

    /**
     * Keeps the parent's post-processing and also writes the result table to standard output.
     */
    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        super.afterSelect(selectParams, fixedParams, dataTable);
        System.out.println(dataTable);
    }


}
