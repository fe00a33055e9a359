/*
 * Lists spare feeders whose model row has smd_type 2, with load, pick and loss totals broken down
 * per device and mounting position, plus a loss rate per thousand picks. The temp_ld CTE groups
 * mes_mo_mtrl_ld rows by org, feeder, device, position, position type, device name, model and
 * serial, joining bs_spare and bs_dev. The outer query left-joins it to bs_spare and adds model,
 * org and user names. Because the grouping includes device and position, a feeder used at several
 * positions yields one row per position. beforeSelect only fills a default sort.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("smt/smtSpareFeederQualityQuery")
public class SmtSpareFeederQualityQueryModel extends QueryDataModel {
    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    public SmtSpareFeederQualityQueryModel() {
        setModelCode("smt_spare_feeder_quality_query");
        setTableName("bs_spare");

        // Both CTE joins require the load date to be on or after the creation date of the spare
        // and of the device, so loads dated before either record existed are left out. As an
        // example of the rate, 3 lost of 2000 picked gives round(3*1000.0/2000,3) = 1.5, and a
        // zero pick sum gives 0. A feeder with no matching loads keeps a single row with null
        // device and position columns and zero counts from the CASE expressions.
        setBaseSelectSql("with temp_ld as (\n" +
                "select ld.org_code ,ld.feeder_code ,ld.dev_code ,ld.pos_code ,ld.pos_type ,dev.dev_name ,\n" +
                "sp.smd_code ,sp.mf_dev_sn ,\n" +
                "sum(ld.ld_qty ) as ld_qty,\n" +
                "sum(ld.suck_qty ) as suck_qty,\n" +
                "sum(ld.loss_qty) as loss_qty,\n" +
                "case when sum(ld.suck_qty)=0 then 0 else round(sum(ld.loss_qty)*1000.0/sum(ld.suck_qty),3) end mes_loss_rate\n" +
                "from mes_mo_mtrl_ld ld\n" +
                "inner join bs_spare sp on ld.org_code =sp.org_code and ld.feeder_code =sp.spare_code and ld.ld_date >= sp.created_date\n" +
                "inner join bs_dev dev on dev.org_code =ld.org_code and dev.dev_code =ld.dev_code and ld.ld_date >=dev.created_date\n" +
                "where 1=1\n" +
                "$[ld.ld_date=ld_date]\n" +
                "$[ld.feeder_code=feeder_code]\n" +
                "$[sp.smd_code=bs_feeder_smd_code]\n" +
                "$[sp.mf_dev_sn=mf_dev_sn]\n" +
                "$[ld.dev_code=dev_code]\n" +
                "$[ld.pos_code=pos_code]\n" +
                "group by ld.org_code ,ld.feeder_code ,ld.dev_code ,ld.pos_code ,ld.pos_type ,dev.dev_name ,\n" +
                "sp.smd_code ,sp.mf_dev_sn \n" +
                ")\n" +
                "select sp.global_id,sp.org_code,sp.smd_code,sp.spare_code,\n" +
                "sp.spare_name,sp.mf_dev_sn,sp.sup_code,sp.mf_code,sp.asset_code,\n" +
                "sp.loc_stat,sp.spare_stat,sp.store_code,sp.storeloc_code,\n" +
                "sp.fed_bind_flg,sp.scrap_time,sp.mf_date,sp.pur_date,sp.last_uk_date,\n" +
                "sp.uk_used_times,sp.tot_used_times,sp.wp_code,sp.pl_code,sp.po_code,\n" +
                "sp.in_date,sp.is_sick,sp.mdt_pas_stat,sp.spare_src_type,sp.is_valid,\n" +
                "sp.remark,sp.created_by,sp.created_date,sp.updated_by,sp.updated_date,\n" +
                "sp.spare_code feeder_code,sp.spare_name bs_feeder_name,\n" +
                "sp.smd_code bs_feeder_smd_code,\n" +
                "md.smd_name bs_feeder_smd_name,\n" +
                "ld.dev_code ,ld.dev_name,ld.pos_code ,ld.pos_type ,\n" +
                "case when ld.ld_qty is null then 0 else ld.ld_qty end as ld_qty,\n" +
                "case when ld.suck_qty is null then 0 else ld.suck_qty end as suck_qty,\n" +
                "case when ld.loss_qty is null then 0 else ld.loss_qty end as loss_qty,\n" +
                "case when ld.mes_loss_rate is null then 0 else ld.mes_loss_rate end as mes_loss_rate,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from bs_spare sp\n" +
                "left join temp_ld ld on ld.org_code =sp.org_code and ld.feeder_code =sp.spare_code\n" +
                "inner join bs_spare_md md on md.org_code =sp.org_code and md.smd_code =sp.smd_code and md.smd_type =2\n" +
                "left join ims_org r on r.org_code =sp.org_code\n" +
                "left join vi_created_name vcn on vcn.user_code = sp.created_by\n" +
                "left join vi_updated_name vun on vun.user_code = sp.updated_by\n" +
                "where 1=1\n" +
                "$[sp.spare_code=feeder_code]\n" +
                "$[sp.smd_code=bs_feeder_smd_code]\n" +
                "$[sp.mf_dev_sn=mf_dev_sn]\n" +
                "$[ld.dev_code=dev_code]\n" +
                "$[ld.pos_code=pos_code] \n");
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Used only when the request carries no orderBy; the default sorts by org, feeder model,
        // device and position type, all ascending.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("org_code asc,bs_feeder_smd_code asc,dev_code asc,pos_type asc");
        }
    }
}
