/*
 * Lists mes_mo_eam rows together with the tool and model data of their eam_code and with order,
 * customer, phase, line, device and user names. A CTE first gathers the distinct eam_src 2 entries
 * with their tool and model data, and the outer query inner joins back to it. beforeSelect only
 * supplies a default sort.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("mes/mesMnMtoolLogQuery")
public class MesMnMtoolLogQueryModel extends QueryDataModel {

  @Autowired
  private MasterDaoHelper masterDaoHelper;

  public MesMnMtoolLogQueryModel() {
    setModelCode("mes_mn_mtool_log_query");
    setTableName("mes_mo_eam");
    // Any conditions the $[...] fragments add act inside the CTE, so they narrow temp_frock and,
    // through the inner join on org_code and eam_code, the outer rows too. Outer rows are not
    // tested on eam_src themselves: they only need an org and eam_code that also appear on an
    // eam_src 2 row. eam_md_type_two is mmd_type plus 20.
    this.setBaseSelectSql("with temp_frock as (\n"
        + "select distinct m.org_code ,m.eam_code eam_frock_code,\n"
        + "mt.mtool_name eam_frock_name,\n"
        + "md.mmd_code eam_md_code,\n"
        + "md.mmd_name eam_md_name,\n"
        + "md.mmd_type + 20 eam_md_type_two\n"
        + "from mes_mo_eam m \n"
        + "left join bs_mtool mt on mt.org_code =m.org_code and mt.mtool_code =m.eam_code \n"
        + "left join bs_mtool_md md on md.org_code =mt.org_code and md.mmd_code =mt.mmd_code\n"
        + "where 1=1 and m.eam_src =2 \n"
        + "$[m.org_code=org_code]\n"
        + "$[m.eam_code=eam_frock_code]\n"
        + "$[md.mmd_code=eam_md_code]\n"
        + ")\n"
        + "select m.*,\n"
        + " m.eam_src eam_frock_src,\n"
        + "f.eam_frock_code,\n"
        + "f.eam_frock_name,\n"
        + "f.eam_md_code,\n"
        + "f.eam_md_name,\n"
        + "f.eam_md_type_two,\n"
        + "pl.pl_name ,cs.cust_code ,cs.cust_name ,bp.phase_code ,bp.phase_name ,bp.phase_type ,\n"
        + "tf.mtool_tf_type ,dev.dev_name mes_rel_dev_name,\n"
        + "ru.user_name eam_rel_name,\n"
        + "uu.user_name eam_un_rel_name,\n"
        + "vbp.prod_code,vbp.prod_name,mo.mo_stat, \n"
        + "r.org_name ,vcn.created_name,vun.updated_name\n"
        + "from mes_mo_eam m \n"
        + "inner join temp_frock f on f.org_code =m.org_code and f.eam_frock_code = m.eam_code\n"
        + "left join bs_pl pl on pl.org_code =m.org_code and pl.pl_code =m.pl_code \n"
        + "left join bs_mo mo on mo.org_code =m.org_code and mo.mo_code =m.mo_code \n"
        + "left join bs_cust cs on cs.cust_code =mo.cust_code \n"
        + "left join bs_phase bp on bp.org_code = mo.org_code and bp.phase_code =mo.phase_code \n"
        + "left join bs_mo_tf tf on tf.tf_code =m.tf_code \n"
        + "left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.rel_dev_code\n"
        + "left join vi_bs_prod vbp on vbp.org_code=mo.org_code and vbp.prod_code = mo.prod_code\n"
        + "left join ims_user ru on ru.user_code =m.rel_by \n"
        + "left join ims_user uu on uu.user_code =m.un_rel_by \n"
        + "left join ims_org r on r.org_code =m.org_code \n"
        + "left join vi_created_name vcn on vcn.user_code = m.created_by \n"
        + "left join vi_updated_name vun on vun.user_code = m.updated_by \n");
  }

  @Override
  protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
    // A caller-supplied sort is left as is; only an empty or null order falls back to moeam_inc
    // descending.
    if (StringUtils.isEmpty(selectParams.getOrderBy())) {
      selectParams.setOrderBy("moeam_inc desc");
    }
  }

}
