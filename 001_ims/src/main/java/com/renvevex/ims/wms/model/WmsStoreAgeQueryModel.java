/*
 * Builds the stock-age query over bs_lpn_stock. beforeSelect prepares the fixed parameters: the
 * permitted org list, today's date as yyyyMMdd, and a sum-level string gathered from the
 * wms_store_comparison condition. It also strips those pseudo-conditions from the select. The SQL
 * provider then reads the sum level to choose which date age is measured from. For each LPN with
 * positive quantity it computes the age, the days past expiry and an expired flag, then joins the
 * name columns.
 */
package com.renvevex.ims.wms.model;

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
 * 库存账龄查询DataModel
 */
@DataModel(value = "wms/wmsStoreAgeQuery")
public class WmsStoreAgeQueryModel extends QueryDataModel {

    /**
     * Key under which beforeSelect stores the concatenated comparison values in fixedParams, for
     * the SQL provider to read.
     */
    private final String SUM_LEVEL_ = "__sum_level__";

    @Autowired
    private QueryDaoHelper queryDaoHelper;

    public WmsStoreAgeQueryModel() {
        setModelCode("wms_store_age");
        setTableName("bs_lpn_stock");

        // Org filtering happens inside the SQL instead, through the org_power_list parameter.
        setCheckOrgAuthority("n");
        // The SQL is built per query because the age column depends on the sum level in the fixed
        // parameters; an absent key counts as an empty string.
        setBaseSelectSqlProvider((BaseSelectSqlEventObject eventObject) -> {
            String sumLevel = eventObject.getFixedParams().exists(SUM_LEVEL_) ?
                    eventObject.getFixedParams().getString(SUM_LEVEL_) : "";
            String date = "a.ro_date";
            // Any sum level that contains the character 1, such as "1" or "21", measures age from
            // fifo_date; otherwise ro_date is used.
            if (sumLevel.contains("1")) {
                date = "a.fifo_date";
            }
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("select v.*,h.sup_name,b.mtrl_name,b.mtrl_desc,d.store_name,g.cust_name,e.mtype_code,e.mtype_name,f.sku_name ,c.org_name,vi_updated_name.updated_name\n");
            stringBuilder.append("from (\n");
            stringBuilder.append("select a.*,\n");
            // Age is the whole-day difference between :date1 and the chosen date, both cut to the
            // day through yyyymmdd. A null chosen date falls back to created_date. A row dated
            // three days before :date1 gets wms_store_age 3.
            stringBuilder.append("  extract (day from to_timestamp(:date1,'yyyymmdd') - \n");
            stringBuilder.append("  to_timestamp(to_char(case when ").append(date).append(" is null then a.created_date else ").append(date).append(" end,'yyyymmdd'),'yyyymmdd'))  wms_store_age,\n");
            // wms_exp_days is 0 when there is no expiry date. Otherwise it is positive once :date1
            // is past expiry and negative before it.
            stringBuilder.append("  case when a.exp_date is null then 0 else \n");
            stringBuilder.append("    extract (day from to_timestamp(:date1,'yyyymmdd') - \n");
            stringBuilder.append("  to_timestamp(to_char(a.exp_date,'yyyymmdd'),'yyyymmdd')) end  wms_exp_days,\n");
            // With a null exp_date the comparison is null, so the case falls to else and the row
            // is marked 'n'.
            stringBuilder.append("  case when extract (day from to_timestamp(:date1,'yyyymmdd') - \n");
            stringBuilder.append("  to_timestamp(to_char(a.exp_date,'yyyymmdd'),'yyyymmdd'))>0 then 'y' else 'n' end wms_is_expired\n");
            stringBuilder.append("from bs_lpn_stock a\n");
            stringBuilder.append("where a.lpn_qty>0\n");
            stringBuilder.append("    and a.org_code in (:").append("org_power_list").append(")\n");
            // These fragments sit inside the inner select, before the alias v closes, so they
            // refer to bs_lpn_stock columns through alias a rather than to joined columns.
            stringBuilder.append("$[a.org_code=org_code]$[a.lpn_id=lpn_id]$[a.lpn=lpn]$[a.lpn_type=lpn_type]$[a.mtrl_code=mtrl_code]$[a.init_lqty=init_lqty]$[a.lpn_qty=lpn_qty]"
                    + "$[a.loc_stat=loc_stat]$[a.qlty_stat=qlty_stat]$[a.store_code=store_code]$[a.po_code=po_code]$[a.asn=asn]$[a.storeloc_code=storeloc_code]$[a.sup_code=sup_code]"
                    + "$[a.sup_mtrl_code=sup_mtrl_code]$[a.lotno=lotno]$[a.erp_lotno=erp_lotno]$[a.dc=dc]$[a.mf_date=mf_date]$[a.mf_code=mf_code]$[a.mf_mtrl_code=mf_mtrl_code]$[a.fifo_date=fifo_date]"
                    + "$[a.exp_date=exp_date]$[a.ro_date=ro_date]$[a.cust_code=cust_code]$[a.cust_mtrl_code=cust_mtrl_code]"
                    + "$[a.is_scrap=is_scrap]$[a.is_return=is_return]$[a.is_useup=is_useup]$[a.msd_stat=msd_stat]$[a.sp_stat=sp_stat]$[a.scfm_code=scfm_code]$[a.ext_lpn=ext_lpn]$[a.review_times=review_times]"
                    + "$[a.is_rc=is_rc]$[a.lpn_lock_type=lpn_lock_type]$[a.ref_lock_code=ref_lock_code]$[a.sku_code=sku_code]$[a.country_code=country_code]"
                    + "$[a.last_rt_date=last_rt_date]$[a.remark=remark]$[a.created_by=created_by]$[a.created_date=created_date]$[a.updated_by=updated_by]$[a.updated_date=updated_date])"
                    + " v\n");
            stringBuilder.append("  left join bs_mtrl b on v.org_code=b.org_code and v.mtrl_code=b.mtrl_code\n");
            stringBuilder.append("  left join ims_org c on v.org_code=c.org_code\n");
            stringBuilder.append("  left join bs_store d on v.org_code=d.org_code and v.store_code=d.store_code\n");
            // Material type joins on b.mtype_code, so it stays null whenever the material join
            // found nothing.
            stringBuilder.append("  left join bs_mtrl_type e on v.org_code=e.org_code and b.mtype_code = e.mtype_code\n");
            stringBuilder.append("  left join bs_mtrl_sku_hd f on v.org_code=f.org_code and v.sku_code =f.sku_code  and f.mtrl_code = v.mtrl_code \n");
            stringBuilder.append("  left join vi_updated_name on v.updated_by=vi_updated_name.user_code\n");
            stringBuilder.append("left join bs_cust g on v.cust_code=g.cust_code\n");
            stringBuilder.append("left join bs_sup h on v.sup_code=h.sup_code \n");

            return stringBuilder.toString();
        });


    }

    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("org_code,mtrl_code,store_code");
        }
        // The value bound here becomes the org_power_list used in the provider's in clause.
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        // The date comes from queryDaoHelper.getServerDateTime and is formatted yyyyMMdd to match
        // the 'yyyymmdd' pattern that to_timestamp uses for :date1.
        Date now = queryDaoHelper.getServerDateTime();
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
        fixedParams.setString("date1", sf.format(now));
        // Starting from an empty string gives the loop below something to append to and guarantees
        // the key exists for the provider.
        fixedParams.setString(SUM_LEVEL_, "");

        Collection<ConditionDto> conditionDtos = selectParams.getConditionDto("wms_store_comparison");
        final Collection<ConditionDto> isStoreInfo = selectParams.getConditionDto("is_store_info");
        // The is_store_info condition group is removed, and its value is not used here.
        if (!isStoreInfo.isEmpty()) {
            selectParams.remove(CoreUtils.getAnyOne(isStoreInfo).getGroup());
        }

        // Every non-empty comparison value is appended in order, so values "1" and "2" give "12",
        // which selects fifo_date.
        for (ConditionDto conditionDto : conditionDtos) {
            Object value = conditionDto.getCondition().getValue();
            if (value != null && StringUtils.isNotEmpty(value.toString())) {
                fixedParams.setString(SUM_LEVEL_, fixedParams.getString(SUM_LEVEL_) + value.toString());
            }
        }
        // The comparison group is removed once its values are captured, so it survives only as
        // sum-level text.
        if (!conditionDtos.isEmpty()) {
            selectParams.remove(CoreUtils.getAnyOne(conditionDtos).getGroup());
        }
    }

}
