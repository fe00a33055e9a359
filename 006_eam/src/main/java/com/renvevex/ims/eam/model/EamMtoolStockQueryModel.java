/*
 * Lists each valid tool in bs_mtool with status 0, 1, 4 or 5 and a valid model, restricted to the
 * organisations the user may query. Each row carries its model's stock limits, the count of such
 * tools per organisation and model, and the days since the tool came into stock. beforeSelect
 * fills in the organisation list and the current date that the SQL binds, and sets a default
 * order.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * eam_mtool_stock
 * 资产库龄查询
 */
@DataModel("eam/eamMtoolStockQuery")
public class EamMtoolStockQueryModel extends QueryDataModel {

        /**
         * Supplies the server time used as the current date for the age calculation.
         */
        @Autowired
        private MasterDaoHelper masterDaoHelper;

        public EamMtoolStockQueryModel(){

            setModelCode("eam_mtool_stock");

            setTableName("bs_mtool");
            // temp_mt picks one price per tool: a matching purchase detail price unless it is null
            // or zero, otherwise the model price. row_number keeps one row per tool, the first by
            // descending detail price, when a tool matches several detail lines. temp_ps counts
            // those tools and sums their prices per organisation and model. eam_indays subtracts
            // in_date, or created_date when in_date is null, from :current_date at day precision,
            // so a tool that came in three days ago gives 3.
            setBaseSelectSql("with temp_mt as (\n" +
                    "  select md.org_code ,mt.mtool_code ,mt.mmd_code ,md.mmd_name ,md.min_sk_qty ,\n" +
                    "md.max_sk_qty ,mt.store_code,\n" +
                    "   case when pd.price is null or pd.price=0 then md.price else pd.price end price,\n" +
                    "   row_number() over(partition by mt.org_code,mt.mtool_code,mt.mmd_code order by pd.price desc)rn\n" +
                    "   from bs_mtool mt \n" +
                    "   left join bs_mtool_md md on mt.org_code =md.org_code and mt.mmd_code =md.mmd_code \n" +
                    "   left join eam_po_dt pd on pd.org_code =mt.org_code and pd.po_code =mt.po_code and pd.eam_model_code=mt.mmd_code \n" +
                    "   where mt.is_valid ='y' and md.is_valid ='y' and mt.mtool_stat in(0,1,4,5) \n" +
                    "and mt.org_code in(:org_power_list) \n" +
                    "$[mt.org_code=org_code]\n" +
                    "$[mt.mtool_code=mtool_code]\n" +
                    "$[mt.mmd_code=mmd_code]\n" +
                    "$[mt.store_code=store_code]\n" +
                    "  ),\n" +
                    "temp_ps as (\n" +
                    "  select org_code,mmd_code,sum(1) eam_type_total_qty,\n" +
                    "  sum (price) eam_stock_prices \n" +
                    "  from temp_mt where rn=1\n" +
                    "  group by org_code, mmd_code\n" +
                    " )\n" +
                    "select mt.*,p.eam_type_total_qty,m.mmd_name ,m.min_sk_qty ,m.max_sk_qty ,r.org_name,vcn.created_name,vun.updated_name,bs.store_name,\n" +
                    "extract (day from to_timestamp(:current_date,'yyyymmdd') - to_timestamp(to_char(case when mt.in_date is null then mt.created_date else mt.in_date end,'yyyymmdd'),'yyyymmdd')) eam_indays\n" +
                    "from bs_mtool mt \n" +
                    "  inner join temp_mt m on mt.org_code =m.org_code and m.mtool_code=mt.mtool_code and m.rn=1 \n" +
                    "  left join temp_ps p on m.org_code=p.org_code and m.mmd_code=p.mmd_code\n" +
                    "  left join ims_org r on r.org_code =m.org_code\n" +
                    "  left join vi_created_name vcn on vcn.user_code = mt.created_by \n" +
                    "  left join vi_updated_name vun on vun.user_code = mt.updated_by\n" +
                    "  left join bs_store bs on mt.org_code =bs.org_code and mt.store_code =bs.store_code");

            // Organisation limits come from :org_power_list in the SQL.
            setCheckOrgAuthority("n");
        }

        @Override
        protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
            // Both parameters are bound into the SQL; current_date is formatted as yyyyMMdd to
            // match the to_timestamp pattern.
            fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
            fixedParams.setObject("current_date",DateTimeUtils.format(masterDaoHelper.getServerDateTime(),"yyyyMMdd"));
            // Without a requested order, rows sort by organisation, then by most recently updated
            // first.
            if(StringUtils.isEmpty(selectParams.getOrderBy())){
                selectParams.setOrderBy("org_code asc,updated_date desc");
            }
        }


}
