/*
 * Lists equipment-usage records from mes_mo_eam, enriched with the name and model of the item each
 * record refers to, and with order, product, customer, phase, line, device, user and organisation
 * details. temp_frock resolves eam_code against a different catalog for each eam_src: 2 uses
 * bs_mtool, 1 uses bs_dev and 3 uses bs_spare. Tool model types are shifted by 20, spare types by
 * 40, and device types are left unchanged. The outer select inner-joins on org, code and source,
 * so records with any other eam_src never appear. beforeSelect only supplies a default sort.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Read-only query model; all of its behaviour lies in the base SQL and the default ordering.
 */
@DataModel(value = "smt/smtFrockLogQuery")
public class SmtFrockLogQueryModel extends QueryDataModel {
    public SmtFrockLogQueryModel() {
        setModelCode("smt_frock_log_query");
        setTableName("mes_mo_eam");
        // The org, code and model filters are repeated in each branch, each against its own
        // catalog's model column, and the inner join carries them through to the result. The
        // branches left-join their catalogs, so an unmatched code still yields a row with null
        // name and model, unless the model filter is given, which then removes it. Distinct gives
        // one temp_frock row per org, code and source; for example, a tool whose model type is 3
        // is reported with eam_md_type 23.
        setBaseSelectSql("with temp_frock as (select distinct m.org_code ,m.eam_code eam_frock_code, m.eam_src,\n" +
                "mt.mtool_name eam_frock_name,\n" +
                "md.mmd_code eam_md_code,\n" +
                "md.mmd_name eam_md_name,\n" +
                "md.mmd_type + 20 eam_md_type\n" +
                "from mes_mo_eam m \n" +
                "left join bs_mtool mt on mt.org_code =m.org_code and mt.mtool_code =m.eam_code \n" +
                "left join bs_mtool_md md on md.org_code =mt.org_code and md.mmd_code =mt.mmd_code\n" +
                "where 1=1 and m.eam_src =2 \n" +
                "$[m.org_code=org_code]\n" +
                "$[m.eam_code=eam_frock_code]\n" +
                "$[md.mmd_code=eam_md_code]\n" +
                "union all\n" +
                "select distinct m.org_code ,m.eam_code eam_frock_code, m.eam_src,\n" +
                "mt.dev_name eam_frock_name,\n" +
                "md.dmd_code eam_md_code,\n" +
                "md.dmd_name eam_md_name,\n" +
                "md.dmd_type  eam_md_type\n" +
                "from mes_mo_eam m \n" +
                "left join bs_dev mt on mt.org_code =m.org_code and mt.dev_code =m.eam_code \n" +
                "left join bs_dev_md md on md.org_code =mt.org_code and md.dmd_code =mt.dmd_code\n" +
                "where 1=1 and m.eam_src =1 \n" +
                "$[m.org_code=org_code]\n" +
                "$[m.eam_code=eam_frock_code]\n" +
                "$[md.dmd_code=eam_md_code]\n" +
                "union all\n" +
                "select distinct m.org_code ,m.eam_code eam_frock_code, m.eam_src,\n" +
                "mt.spare_name eam_frock_name,\n" +
                "md.smd_code eam_md_code,\n" +
                "md.smd_name eam_md_name,\n" +
                "md.smd_type + 40 eam_md_type\n" +
                "from mes_mo_eam m \n" +
                "left join bs_spare mt on mt.org_code =m.org_code and mt.spare_code =m.eam_code \n" +
                "left join bs_spare_md md on md.org_code =mt.org_code and md.smd_code =mt.smd_code\n" +
                "where 1=1 and m.eam_src =3 \n" +
                "$[m.org_code=org_code]\n" +
                "$[m.eam_code=eam_frock_code]\n" +
                "$[md.smd_code=eam_md_code]\n" +
                ")\n" +
                "select m.*,\n" +
                " m.eam_src eam_frock_src,\n" +
                "f.eam_frock_code,\n" +
                "f.eam_frock_name,\n" +
                "f.eam_md_code,\n" +
                "f.eam_md_name,\n" +
                "f.eam_md_type,\n" +
                "pl.pl_name ,cs.cust_code ,cs.cust_name ,bp.phase_code ,bp.phase_name ,bp.phase_type ,\n" +
                "tf.mtool_tf_type ,dev.dev_name mes_rel_dev_name,\n" +
                "ru.user_name eam_rel_name,\n" +
                "uu.user_name eam_un_rel_name,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name ,prod.mtrl_code prod_code,prod.mtrl_name prod_name,prod.mtrl_desc prod_desc\n" +
                "from mes_mo_eam m \n" +
                "inner join temp_frock f on f.org_code =m.org_code and f.eam_frock_code = m.eam_code and f.eam_src = m.eam_src\n" +
                "left join bs_spare mt on mt.org_code =m.org_code and mt.spare_code =m.eam_code \n" +
                "left join bs_spare_md md on md.org_code =mt.org_code and md.smd_code =mt.smd_code\n" +
                "left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n" +
                "left join bs_mo mo on mo.org_code =m.org_code and mo.mo_code =m.mo_code \n" +
                "left join bs_mtrl prod on mo.org_code =prod.org_code and mo.prod_code =prod.mtrl_code \n" +
                "left join bs_cust cs on cs.cust_code =mo.cust_code \n" +
                "left join bs_phase bp on bp.org_code = mo.org_code and bp.phase_code =mo.phase_code \n" +
                "left join bs_mo_tf tf on tf.tf_code =m.tf_code \n" +
                "left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.rel_dev_code\n" +
                "left join ims_user ru on ru.user_code =m.rel_by \n" +
                "left join ims_user uu on uu.user_code =m.un_rel_by \n" +
                "left join ims_org r on r.org_code =m.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                "");
    }

    /**
     * Sorts by moeam_inc ascending only when the caller supplied no order.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("moeam_inc asc");
        }
    }
}
