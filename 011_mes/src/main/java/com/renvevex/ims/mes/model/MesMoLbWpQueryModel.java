/*
 * Runs the batch query screen over mes_mo_lbwp. The select joins product, phase, line, wp, device,
 * lbcl and audit names, pages inside the temp_lbwp CTE with Oracle, PostgreSQL or DM syntax, and
 * keeps only organisations from the user's select authority. The constructor registers the base
 * SQL, a provider that completes it, and detail sub-models for transfer, quality, rework,
 * material, tp_attr and ims_mes_atts rows. internalSelect runs a page query and a look-ahead query
 * that decides whether more records exist. When is_bl_rel is "y" and a lb_code condition is given,
 * it gathers batches linked through mes_mo_tflb transfers, using getTree and two mutually
 * recursive walkers. In complete mode setSubTable loads the detail tables into each row.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.ConditionMapDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.SqlParserUtils;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsMesAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "mes/mesMoLbWpQuery", supportAtt = true)
public class MesMoLbWpQueryModel extends QueryDataModel {

    /**
     * Runs every hand-built statement in this class with DataRow named parameters: the look-ahead
     * count, the relation lookups, the tree walks and the detail loads.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    /**
     * Only sets the model code and main table and configures the SQL and sub-models; nothing here
     * touches the database, so the SQL dialect is chosen later, when the provider or
     * internalSelect runs.
     */
    public MesMoLbWpQueryModel() {
        this.setModelCode("mes_mo_lb_wp_query");
        this.setTableName("mes_mo_lbwp");
        // The base SQL opens the temp_lbwp CTE and stops inside it. The paging fragment, the
        // closing parenthesis, tmpp_acc and the outer select are appended by the provider below
        // and again by internalSelect, so this string must stay a prefix that both can extend. The
        // acclb_code filter sits in an exists subquery, so a matching material row keeps a batch
        // without adding extra rows for it.
        this.setBaseSelectSql("with temp_lbwp as (\n" +
                                                             "select m.*,mo.prod_code,mo.phase_code\n" +
                                                             "  from mes_mo_lbwp m\n"+
                                                             "left join bs_mo_tpwp tpwp on tpwp.mo_tpwp_id =m.mo_tpwp_id and tpwp.mo_code =m.mo_code\n    "+
                                                             "left join bs_mo mo on mo.org_code =m.org_code and mo.mo_code =m.mo_code \n"+
                                                             "where 1=1  \n" +
                " $[m.created_date = created_date]\n"+
                " $[m.mo_code = mo_code]\n"+
                " $[m.lbwp_id = lbwp_id]\n"+
                " $[m.lb_code = lb_code]\n"+
                " $[m.dev_code = dev_code]\n"+
                " $[m.lbwp_pedate = lbwp_pedate]\n"+
                " $[m.wp_rs = wp_rs]\n"+
                " $[m.org_code = org_code]\n"+
                " $[tpwp.wp_code  = wp_code]\n"+
                " $[mo.prod_code  = prod_code]\n"+       
                " $@and exists(select 1 from mes_mo_lbwp_acclb x where m.lbwp_id =x.lbwp_id $[x.acclb_code = acclb_code])#\n" +
        "");
        // Completes the base SQL for the configured database. Paging goes inside temp_lbwp, so the
        // limit applies to mes_mo_lbwp rows before the outer joins. tmpp_acc collapses each
        // batch's mes_mo_lbwp_acclb rows into comma-joined acclb_code and mtrl_code lists, so its
        // join adds at most one row per lbwp_id.
        this.setBaseSelectSqlProvider(eventObject -> {
            StringBuilder stringBuilder = new StringBuilder(getBaseSelectSql());
            if (this.configHelper.getDatabaseType() == DatabaseType.ORACLE) {
                // Two alternative fragments: internalSelect sets t_first for page 1 and t_now with
                // t_size for later pages, so each request fills the parameters of only one of
                // them.
                stringBuilder.append("${ fetch next :t_first rows only }\n" +       //oracle分页
                        "${offset :t_now rows fetch next :t_size rows only }\n");
            } else if (this.configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
                // PostgreSQL form of the same pair, written with limit and offset instead of
                // fetch.
                stringBuilder.append("${ limit :t_first }${ limit :t_size offset :t_now}\n ");
            }else if(this.configHelper.getDatabaseType() == DatabaseType.DM){
                // DM uses the same fetch and offset syntax as Oracle, so this text matches the
                // Oracle branch.
                stringBuilder.append("${ fetch next :t_first rows only }\n" +       //dm
                        "${ offset :t_now rows fetch next :t_size rows only }\n");
            }else{
                // Only Oracle, PostgreSQL and DM are handled; the same three-way check is repeated
                // in every dialect switch in this class.
                throw new UnsupportedDbException(this.configHelper.getDatabaseType());
            }
            stringBuilder.append("),\n"+
                                                                         "tmpp_acc as (\n"+
                                                                         "select lbwp_id, \n");
            if (this.configHelper.getDatabaseType() == DatabaseType.ORACLE) {
                // Both lists use the same order clause, created_date then acclb_code, so the codes
                // appear in one fixed order instead of in storage order.
                stringBuilder.append("listagg(a.acclb_code ,',')within group(order by a.created_date,a.acclb_code ) acclb_code,\n"+
                                                                             "listagg(a.mtrl_code ,',')within group(order by a.created_date,a.acclb_code ) mtrl_code \n");
            } else if (this.configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
                // string_agg has no order clause here, so PostgreSQL joins the codes in whatever
                // order it reads the rows.
                stringBuilder.append(" string_agg(a.acclb_code,',') acclb_code,\n" +
                                                                             "string_agg(a.mtrl_code,',') mtrl_code \n");
            } else if(this.configHelper.getDatabaseType() == DatabaseType.DM){
                stringBuilder.append("listagg(a.acclb_code ,',')within group(order by a.created_date,a.acclb_code ) acclb_code,\n"+
                "listagg(a.mtrl_code ,',')within group(order by a.created_date,a.acclb_code ) mtrl_code \n");
            }else {
                throw new UnsupportedDbException(this.configHelper.getDatabaseType());
            }
            // The acclb_code and mtrl_code filters are repeated inside tmpp_acc, so when they are
            // applied the aggregated lists hold only matching material rows. The outer where
            // clause binds org_power_list, which internalSelect fills before any query runs.
            stringBuilder.append(" from mes_mo_lbwp_acclb a \n"+
                                                                         "  where exists(select 1 from temp_lbwp x where a.lbwp_id =x.lbwp_id)\n"+
                                                                         "  $[a.acclb_code = acclb_code]\n"+
                                                                         "  $[a.mtrl_code = mtrl_code]\n"+
                                                                         "  group by lbwp_id\n"+
                                                                         ")\n"+
                                                                         "select m.*,prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,\n"+
                                                                         "pl.pl_name ,bp.phase_name,wp.wp_name ,dev.dev_name ,c.acclb_code,c.mtrl_code,\n"+
                                                                         "(case when cd.updated_by is null then 'n' else 'y' end) mes_is_lbcl,\n"+
                                                                         "cu.user_code mes_lbcl_user_code,\n"+
                                                                         "cu.user_name mes_lbcl_user_name,\n"+
                                                                         "r.org_name ,vcn.created_name,vun.updated_name\n"+
                                                                         "from temp_lbwp m\n"+
                                                                         "left join tmpp_acc c on c.lbwp_id=m.lbwp_id\n"+
                                                                         "left join bs_mtrl prod on prod.org_code =m.org_code and prod.mtrl_code =m.prod_code \n"+
                                                                         "left join bs_mo_sched s on s.org_code =m.org_code and s.mo_code =m.mo_code \n"+
                                                                         "left join bs_phase bp on bp.org_code =m.org_code and bp.phase_code =m.phase_code \n"+
                                                                         "left join bs_pl pl on pl.org_code =s.org_code and pl.pl_code =s.pl_code \n"+
                                                                         "left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n"+
                                                                         "left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n"+
                                                                         "left join mes_mo_lbcl_dt cd on cd.lbwp_id =m.lbwp_id \n"+
                                                                         "left join ims_user cu on cu.user_code =cd.created_by \n"+
                                                                         "left join ims_org r on r.org_code =m.org_code \n"+
                                                                         "left join vi_created_name vcn on vcn.user_code = m.created_by \n"+
                                                                         "left join vi_updated_name vun on vun.user_code = m.updated_by \n"+
                                                                         "where 1=1 and m.org_code in (:org_power_list) \n");

            return stringBuilder.toString();
        });

        /**
         * 批次转出批次信息
         */
        SubDataModel mesMoLbwpTflbModel = new SubDataModel("mes_mo_lbwp_tflb");
        // Transfer rows join their mes_mo_lbwp row through bat_lbwp_id, while the filter still
        // binds :lbwp_id on that row. m.lb_qty is selected twice, the second time as old_lb_qty.
        mesMoLbwpTflbModel.setBaseSelectSql("select m.global_id,m.bat_lbwp_id,m.seq,m.lb_code,m.lbtype_code,\n"+
                                                        "m.mo_tpwp_id,m.lb_qty,m.new_lb_code,m.new_lbtype_code,m.new_lb_qty,\n"+
                                                        "m.pallet_code,m.remark,m.created_by,m.created_date,m.updated_by,\n"+
                                                        "m.updated_date,bl.lbtype_name ,bnl.lbtype_name mes_new_lbtype_name,\n"+
                                                        "ml.lbwp_pbdate,ml.lbwp_pedate ,ml.mo_code ,m.lb_qty old_lb_qty,\n"+
                                                        "r.org_name ,vcn.created_name,vun.updated_name\n" +
                                                        "from mes_mo_lbwp_tflb m\n" +
                                                        "inner join mes_mo_lbwp ml on ml.bat_lbwp_id =m.bat_lbwp_id\n"+
                                                        "left join bs_lbtype bl on bl.org_code =ml.org_code and bl.lbtype_code =m.lbtype_code\n"+
                                                        "left join bs_lbtype bnl on bnl.org_code =ml.org_code and bnl.lbtype_code =m.new_lbtype_code\n" +
                                                        "left join ims_org r on r.org_code =ml.org_code \n" +
                                                        "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                                                        "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                                                        "where ml.lbwp_id =:lbwp_id\n");
        // Every sub-model sorts by seq except the tp_attr one. setSubTable repeats these
        // statements with the order by written into the SQL.
        mesMoLbwpTflbModel.setOrderBy("seq asc");

        // Each SubDataModel registered here is a detail model of this query whose SQL binds
        // :lbwp_id, or :global_id and :bat_lbwp_id for ims_mes_atts, from a parent row.
        this.add(mesMoLbwpTflbModel);

        /**
         * 批次品质信息
         */
        SubDataModel mesMoLbwpQcModel = new SubDataModel("mes_mo_lbwp_qc");
        // Quality rows join back to mes_mo_lbwp only to borrow its org_code for the bs_ng_item and
        // bs_spl_prj name lookups.
        mesMoLbwpQcModel.setBaseSelectSql("select m.*,n.ng_item_name ,p.spl_prj_name,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from mes_mo_lbwp_qc m\n" +
                "inner join mes_mo_lbwp ml on ml.lbwp_id =m.lbwp_id\n" +
                "left join bs_ng_item n on n.org_code =ml.org_code and n.ng_item_code =m.ng_item_code \n" +
                "left join bs_spl_prj p on p.org_code =ml.org_code and p.spl_prj_code =m.spl_prj_code \n" +
                "left join ims_org r on r.org_code =ml.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                "where m.lbwp_id =:lbwp_id\n" +
                "\n");
        mesMoLbwpQcModel.setOrderBy("seq asc");
        this.add(mesMoLbwpQcModel);

        /**
         * 返工记录信息
         */
        SubDataModel mesMoLbwpRpModel = new SubDataModel("mes_mo_lbwp_rp");
        // Rework rows resolve both opart_mtrl_code and npart_mtrl_code through two aliases of
        // bs_mtrl, exposed as the mes_opart_* and mes_npart_* columns.
        mesMoLbwpRpModel.setBaseSelectSql("select m.*,n.ng_item_name ,\n" +
                "vm.rp_meth_name,vt.rp_tool_name,\n" +
                "om.mtrl_name mes_opart_mtrl_name,\n" +
                "om.mtrl_desc mes_opart_mtrl_desc,\n" +
                "nm.mtrl_name mes_npart_mtrl_name,\n" +
                "nm.mtrl_desc mes_npart_mtrl_desc,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from mes_mo_lbwp_rp m\n" +
                "inner join mes_mo_lbwp ml on ml.lbwp_id =m.lbwp_id\n" +
                "left join bs_ng_item n on n.org_code =ml.org_code and n.ng_item_code =m.ng_item_code \n" +
                "left join vi_bs_rp_meth vm on vm.org_code=ml.org_code and vm.rp_meth_code=m.rp_meth_code\n" +
                "left join vi_bs_rp_tool vt on vt.org_code=ml.org_code and vt.rp_tool_code= m.rp_tool_code\n" +
                "left join bs_mtrl om on om.org_code =ml.org_code and om .mtrl_code =m.opart_mtrl_code \n" +
                "left join bs_mtrl nm on nm.org_code =ml.org_code and nm .mtrl_code =m.npart_mtrl_code \n" +
                "left join ims_org r on r.org_code =ml.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                "where m.lbwp_id =:lbwp_id\n" +
                "");
        mesMoLbwpRpModel.setOrderBy("seq asc");
        this.add(mesMoLbwpRpModel);

        /**
         * 物料使用明细信息
         */
        SubDataModel mesMoLbwpAcclbModel = new SubDataModel("mes_mo_lbwp_acclb");
        // sub_lbtype_code is reached through the bs_mo_lb_stdacc row the material line points at,
        // and its name is then read from bs_lbtype. bl2 and bm join on the material row's own
        // org_code, not on the parent's.
        mesMoLbwpAcclbModel.setBaseSelectSql("select m.*,bl.sub_lbtype_code,bl2.lbtype_name sub_lbtype_name,\n" +
                "bm.mtrl_name,bm.mtrl_desc,r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from mes_mo_lbwp_acclb m\n" +
                "inner join mes_mo_lbwp ml on ml.lbwp_id =m.lbwp_id\n" +
                "left join bs_mo_lb_stdacc bl on bl.bs_mo_lb_stdacc_id =m.bs_mo_lb_stdacc_id \n" +
                "left join bs_lbtype bl2 on bl2.org_code =m.org_code and bl2.lbtype_code =bl.sub_lbtype_code \n" +
                "left join bs_mtrl bm on m.org_code=bm.org_code and m.mtrl_code=bm.mtrl_code \n" +
                "left join ims_org r on r.org_code =ml.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                "where m.lbwp_id =:lbwp_id ");
        mesMoLbwpAcclbModel.setOrderBy("seq asc");
        this.add(mesMoLbwpAcclbModel);
        /*
         *品种特殊工序参数
         */
        SubDataModel mesMoLbTpAttrModel = new SubDataModel("mes_mo_lb_tp_attr");
        // Written with full table names instead of aliases, and ordered by global_id because this
        // table is not sorted by seq here.
        mesMoLbTpAttrModel.setBaseSelectSql("select mes_mo_lb_tp_attr.*, \n" +
                "bs_wp.wp_name, \n" +
                "ims_org.org_name, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name \n" +
                "from mes_mo_lb_tp_attr \n" +
                "left join bs_wp on bs_wp.org_code = mes_mo_lb_tp_attr.org_code and bs_wp.wp_code = mes_mo_lb_tp_attr.wp_code \n" +
                "left join ims_org on mes_mo_lb_tp_attr.org_code = ims_org.org_code \n" +
                "left join vi_created_name on mes_mo_lb_tp_attr.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on mes_mo_lb_tp_attr.updated_by=vi_updated_name.user_code \n" +
                "where mes_mo_lb_tp_attr.lbwp_id = :lbwp_id \n");
        mesMoLbTpAttrModel.setOrderBy("global_id");
        this.add(mesMoLbTpAttrModel);

        // Added without SQL in this class; setSubTable fills the same ims_mes_atts key by matching
        // att_ref_id against global_id or bat_lbwp_id.
        this.add(new ImsMesAttsDataModel());
    }

    /**
     * Handles three cases. Metadata requests go straight to the parent class. Otherwise
     * selectParams with fixedParams fetches the current page, and the copy pageSelectParams with
     * pageFixedParams probes the next page; its count decides moreRecords in place of a full
     * total. If a lb_code condition comes with is_bl_rel "y", the result becomes the batches
     * linked to the matches through transfers, with totals computed in memory. Complete mode
     * attaches detail tables to each returned row.
     */
    @Override
    protected DataTable internalSelect(SelectParams selectParams, DataRow fixedParams) {
        // Set before the metadata branch returns, so both paths carry the org list that the in
        // (:org_power_list) filter binds.
        fixedParams.setObject("org_power_list", this.authorityHelper.getWhereOrgList("select"));
        if ("metadata".equals(selectParams.getSelectModel())) {
            return super.internalSelect(selectParams, fixedParams);
        }
        // Copied after org_power_list is set and before any paging value, so the two parameter
        // maps differ only in t_first, t_now and t_size.
        DataRow pageFixedParams = DataRowImpl.create(); //分页查询条数参数
        pageFixedParams.addAll(fixedParams);
        // Mirrors the conditions, page configs and settings of the request, so the look-ahead
        // query keeps the requested page number after selectParams is changed below.
        SelectParams pageSelectParams = new SelectParams();
        Collection<ConditionGroup> conditionGroups = selectParams.getConditionGroups();
        for (ConditionGroup c : conditionGroups) {
            pageSelectParams.add(c);
        }
        Collection<PageConfig> pageConfigs = selectParams.getPageConfigs();
        for (PageConfig c : pageConfigs) {
            pageSelectParams.addPageConfig(c);
        }
        /* 设置其余变量 */
        pageSelectParams.setOrderBy(selectParams.getOrderBy());
        pageSelectParams.setSelectModel(selectParams.getSelectModel());
        pageSelectParams.setIncludeTotal(selectParams.getIncludeTotal());
        pageSelectParams.setMenuCode(selectParams.getMenuCode());
        pageSelectParams.setModelCode(selectParams.getModelCode());
        pageSelectParams.setEnableColumnMap(selectParams.getEnableColumnMap());
        pageSelectParams.setPageNo(selectParams.getPageNo());
        pageSelectParams.setPageSize(selectParams.getPageSize());
        int pageNo = selectParams.getPageNo();
        int pageSize = selectParams.getPageSize();
        // Worked example: pageNo 3 and pageSize 20 give the page query t_now 40 and t_size 20
        // (rows 41 to 60), and the look-ahead t_now 60 and t_size 20 (rows 61 to 80). A pageNo
        // below 1 sets no paging value on fixedParams.
        if (this.configHelper.getDatabaseType() == DatabaseType.ORACLE) {
            // Page 1 uses only t_first, so the offset fragment's parameters stay unset for that
            // request.
            if (pageNo == 1) {
                fixedParams.setInt("t_first", pageSize);
            } else if (pageNo > 1) {
                fixedParams.setInt("t_now", (pageNo - 1) * pageSize);
                fixedParams.setInt("t_size", pageSize);
            }
            // The look-ahead never sets t_first, so it always reads the offset form: pageNo 1 and
            // pageSize 20 look at rows 21 to 40.
            pageFixedParams.setInt("t_now", pageNo * pageSize);
            pageFixedParams.setInt("t_size", pageSize);
        } else if (this.configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
            // Same values as the Oracle branch; only the SQL fragments they feed differ.
            if (pageNo == 1) {
                fixedParams.setInt("t_first", pageSize);
            } else if (pageNo > 1) {
                fixedParams.setInt("t_now", (pageNo - 1) * pageSize);
                fixedParams.setInt("t_size", pageSize);
            }
            pageFixedParams.setInt("t_now", pageNo * pageSize);
            pageFixedParams.setInt("t_size", pageSize);
        } else if(this.configHelper.getDatabaseType() == DatabaseType.DM){
            // Same values again, used by the DM fetch and offset fragments.
            if (pageNo == 1) {
                fixedParams.setInt("t_first", pageSize);
            } else if (pageNo > 1) {
                fixedParams.setInt("t_now", (pageNo - 1) * pageSize);
                fixedParams.setInt("t_size", pageSize);
            }
            pageFixedParams.setInt("t_now", pageNo * pageSize);
            pageFixedParams.setInt("t_size", pageSize);
        }else {
            throw new UnsupportedDbException(this.configHelper.getDatabaseType());
        }
        // From here selectParams reports page 1 to the SQL conversion, while the page window is
        // carried by the t_* parameters inside temp_lbwp; the requested page number survives in
        // pageSelectParams.
        selectParams.setPageNo(1);  
        // Collects the relation-mode rows, and is later given the page query's column attributes.
        DataTable resultTable = new DataTable();    
        /*关系批次判断*/
        Collection<ConditionDto> isBlRelConditions = selectParams.getConditionDto("is_bl_rel");
        Collection<ConditionDto> lbCodeConditions = selectParams.getConditionDto("lb_code");
        // Without a lb_code condition the is_bl_rel group is dropped at once. The block below also
        // drops it whenever is_bl_rel is present, so no is_bl_rel condition stays in selectParams.
        // Removing the group removes any other conditions in that group too.
        if(lbCodeConditions.isEmpty() && !isBlRelConditions.isEmpty()){
            selectParams.remove(CoreUtils.getAnyOne(isBlRelConditions).getGroup());
        }
        // judge takes the first non-empty is_bl_rel value. That value must be a String, or the
        // cast throws ClassCastException.
        String judge = "";
        if(!isBlRelConditions.isEmpty()){
            for(ConditionDto conditionDto : isBlRelConditions){
                Object value = conditionDto.getCondition().getValue();  
                if(value != null && StringUtils.isNotEmpty(value.toString())){
                    judge = (String)value;
                    break;
                }
            }
            selectParams.remove(CoreUtils.getAnyOne(isBlRelConditions).getGroup());
        }
        Collection<ConditionDto> pageIsBlRelConditions = pageSelectParams.getConditionDto("is_bl_rel");
        Collection<ConditionDto> pageLbCodeConditions = pageSelectParams.getConditionDto("lb_code");
        // The look-ahead copy loses its is_bl_rel group by the same rules, so both queries run
        // with the same conditions.
        if(pageLbCodeConditions.isEmpty() && !pageIsBlRelConditions.isEmpty()){
            pageSelectParams.remove(CoreUtils.getAnyOne(pageIsBlRelConditions).getGroup());
        }
        if(!pageIsBlRelConditions.isEmpty()){
            for(ConditionDto conditionDto : pageIsBlRelConditions){
                Object value = conditionDto.getCondition().getValue();  
                if(value != null && StringUtils.isNotEmpty(value.toString())){
                    break;
                }
            }
            pageSelectParams.remove(CoreUtils.getAnyOne(pageIsBlRelConditions).getGroup());
        }
        // The fixed values, the org list and the page query's t_* values, are copied into the
        // request parameters that the SQL template binds.
        DataRow params = selectParams.getParams();
        if (null != fixedParams) {
            fixedParams.forEach((k, v) -> params.setObject(k, v));
        }
        // The look-ahead's t_now and t_size reach the parameters bound to the count query through
        // this copy.
        DataRow pageParams = selectParams.getParams();
        if (null != pageFixedParams) {
            pageFixedParams.forEach((k, v) -> pageParams.setObject(k, v));
        }
        // The page and count SQL are built from the same pieces as the constructor's provider; a
        // change to the columns or joins must be made there, here and in rsLbwpSql below.
        StringBuilder stringBuilder = new StringBuilder(getBaseSelectSql());
        StringBuilder stringBuilderCountSql = new StringBuilder(getBaseSelectSql());//分页查询条数
        if (this.configHelper.getDatabaseType() == DatabaseType.ORACLE) {
            String sql = "${ fetch next :t_first rows only }\n" +
                    "${ offset :t_now rows fetch next :t_size rows only }\n";
            stringBuilder.append(sql);
            stringBuilderCountSql.append(sql);
        } else if (this.configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
            String sql = " ${ limit :t_first}\n" +
                    "${ limit :t_size offset :t_now} \n";
            stringBuilder.append(sql);
            stringBuilderCountSql.append(sql);
        }  else if (this.configHelper.getDatabaseType() == DatabaseType.DM) {
            String sql = "${ fetch next :t_first rows only }\n" +
                    "${ offset :t_now rows fetch next :t_size rows only }\n";
            stringBuilder.append(sql);
            stringBuilderCountSql.append(sql);
        } else {
            throw new UnsupportedDbException(this.configHelper.getDatabaseType());
        }
        // Closes temp_lbwp and opens tmpp_acc in both builders, in the same order as the provider.
        stringBuilder.append("),\n" +
                "tmpp_acc as (\n" +
                "select lbwp_id, \n");
        stringBuilderCountSql.append("),\n" +
                "tmpp_acc as (\n" +
                "select lbwp_id, \n");

        if (this.configHelper.getDatabaseType() == DatabaseType.ORACLE) {
            String sql = " listagg(a.acclb_code ,',')within group(order by a.created_date,a.acclb_code ) acclb_code,\n" +
                    "listagg(a.mtrl_code ,',')within group(order by a.created_date,a.acclb_code ) mtrl_code \n";
            stringBuilder.append(sql);
            stringBuilderCountSql.append(sql);
        } else if (this.configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
            String sql =" string_agg(a.acclb_code,',') acclb_code,\n" +
                    "string_agg(a.mtrl_code,',') mtrl_code \n";
            stringBuilder.append(sql);
            stringBuilderCountSql.append(sql);
        } else if (this.configHelper.getDatabaseType() == DatabaseType.DM) {
            String sql =" listagg(a.acclb_code ,',')within group(order by a.created_date,a.acclb_code ) acclb_code,\n" +
                "listagg(a.mtrl_code ,',')within group(order by a.created_date,a.acclb_code ) mtrl_code \n";
            stringBuilder.append(sql);
            stringBuilderCountSql.append(sql);
        } else {
            throw new UnsupportedDbException(this.configHelper.getDatabaseType());
        }
        // Shared tail: tmpp_acc's filters and group by, then the outer select with its joins and
        // org_power_list filter, identical to the provider's text.
        String sqlEnd = " from mes_mo_lbwp_acclb a \n" +
                "  where exists(select 1 from temp_lbwp x where a.lbwp_id =x.lbwp_id)\n" +
                "  $[a.acclb_code = acclb_code]\n" +
                "  $[a.mtrl_code = mtrl_code]\n" +
                "  group by lbwp_id\n" +
                ")\n" +
                "select m.*,prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,\n" +
                "pl.pl_name ,bp.phase_name,wp.wp_name ,dev.dev_name ,c.acclb_code,c.mtrl_code,\n" +
                "(case when cd.updated_by is null then 'n' else 'y' end) mes_is_lbcl,\n" +
                "cu.user_code mes_lbcl_user_code,\n" +
                "cu.user_name mes_lbcl_user_name,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from temp_lbwp m\n" +
                "left join tmpp_acc c on c.lbwp_id=m.lbwp_id\n" +
                "left join bs_mtrl prod on prod.org_code =m.org_code and prod.mtrl_code =m.prod_code \n" +
                "left join bs_mo_sched s on s.org_code =m.org_code and s.mo_code =m.mo_code \n" +
                "left join bs_phase bp on bp.org_code =m.org_code and bp.phase_code =m.phase_code \n" +
                "left join bs_pl pl on pl.org_code =s.org_code and pl.pl_code =s.pl_code \n" +
                "left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n" +
                "left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n" +
                "left join mes_mo_lbcl_dt cd on cd.lbwp_id =m.lbwp_id \n" +
                "left join ims_user cu on cu.user_code =cd.created_by \n" +
                "left join ims_org r on r.org_code =m.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by \n" +
                "where 1=1 and m.org_code in (:org_power_list) \n";
        stringBuilder.append(sqlEnd);
        stringBuilderCountSql.append(sqlEnd);
        //添加条件后的查询sql
        String mSql = stringBuilder.toString();
        // The template is resolved against params, the request's condition SQL is merged in, and
        // the condition maps read from the resolved SQL go to sqlConvertHelper with it to build
        // the final select.
        String fBaseSql = SqlParserUtils.getSql(mSql, params);	 
        String baseSql = SqlParserUtils.getEmSql(fBaseSql, selectParams.getConditionSql(getDatabaseType())); 
        Collection<ConditionMapDto> conditionMapList = SqlParserUtils.getConditionMaps(fBaseSql);
        String sql = this.sqlConvertHelper.getSelectSql(getDatabaseType(), baseSql, selectParams, conditionMapList); //查询sql
        /**
         * 数据总条数
         */
        String cSql = stringBuilderCountSql.toString();
        // The count query goes through the same three steps with pageParams and pageSelectParams,
        // and getRowCountSql turns it into a row count, so selectOne yields one row whose f1
        // column is read at the end.
        String cBaseSql = SqlParserUtils.getSql(cSql, pageParams);
        String contBaseSql = SqlParserUtils.getEmSql(cBaseSql, pageSelectParams.getConditionSql(getDatabaseType()));
        //获取排除 $提交的条件id 封装成map
        Collection<ConditionMapDto> conditionMapListCount = SqlParserUtils.getConditionMaps(cBaseSql);
        String getCountSqlPage = this.sqlConvertHelper.getRowCountSql(getDatabaseType(), contBaseSql, pageSelectParams, conditionMapListCount); //查询sql
        // Runs before the page query on every non-metadata path; its f1 value is only read on the
        // normal path, since the relation branches return before that point.
        DataRow countDatePage =  this.masterDaoHelper.selectOne(getCountSqlPage, pageParams);//总的条数
        //查询结果集
        DataTable dataTable = this.masterDaoHelper.select(sql, params);
        // Gives resultTable the page result's column attributes, so rows added in relation mode
        // are described by the same columns.
        resultTable.assignedColumnAttribute(dataTable);
        /*若存在关系批次查询条件，且为查询关系批次，则需要判断是否查询时获取同关系代码的批次信息*/
        if(!lbCodeConditions.isEmpty() && "y".equals(judge)){
            // Relation mode: reached only with a lb_code condition and judge "y". lbCodeParams
            // carries the entered code to the mes_mo_lb_acclb lookup.
            DataRow lbCodeParams = DataRowImpl.create();
                String isBlRel = "";
                String lbCode = "";
                // The first non-empty is_bl_rel and lb_code values are taken; both must be Strings
                // for the casts.
                for(ConditionDto conditionDto : isBlRelConditions){
                    Object value = conditionDto.getCondition().getValue();  
                    if(value != null && StringUtils.isNotEmpty(value.toString())){
                        isBlRel = (String)value;
                        break;
                    }
                }
                for(ConditionDto conditionDto : lbCodeConditions){
                    Object value = conditionDto.getCondition().getValue();  
                    if(value != null && StringUtils.isNotEmpty(value.toString())){
                        lbCode = (String)value;
                        break;
                    }
                }
                if("y".equals(isBlRel) && !lbCode.isEmpty()){
                    // rsLbwpSql loads full batch rows for a list of lb_codes within one org_code
                    // and mo_code, with the page query's columns so the rows fit resultTable. The
                    // inner joins with temp_acc, bs_mo and bs_mtrl keep only batches that have
                    // mes_mo_lbwp_acclb rows and a product material; temp_acc aggregates every
                    // material row of that mo_code without the request's filters.
                    StringBuilder rsLbwpSql = new StringBuilder("with temp_acc as(\n" +
                            "select  lbwp_id,\n");
                    if (this.configHelper.getDatabaseType() == DatabaseType.ORACLE) {
                        rsLbwpSql.append(" listagg(a.acclb_code ,',')within group(order by a.created_date,a.acclb_code ) acclb_code,\n" +
                                "listagg(a.mtrl_code ,',')within group(order by a.created_date,a.acclb_code ) mtrl_code \n");
                    } else if (this.configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
                        rsLbwpSql.append(" string_agg(a.acclb_code,',') acclb_code,\n" +
                                "string_agg(a.mtrl_code,',') mtrl_code \n");
                    } else if(this.configHelper.getDatabaseType() == DatabaseType.DM){
                        rsLbwpSql.append(" listagg(a.acclb_code ,',')within group(order by a.created_date,a.acclb_code ) acclb_code,\n"+
                                "listagg(a.mtrl_code ,',')within group(order by a.created_date,a.acclb_code ) mtrl_code  \n");
                    }else {
                        throw new UnsupportedDbException(this.configHelper.getDatabaseType());
                    }
                    // Every bind comes from the row passed with the query: org_code and mo_code
                    // from the lookup or group row, lb_codes from the chunk set just before each
                    // call.
                    rsLbwpSql.append("from mes_mo_lbwp_acclb a\n"+
                            "where a.org_code=:org_code and a.mo_code =:mo_code\n" +
                            " group by lbwp_id\n" +
                            "),\n" +
                            "temp_lbwp as(\n" +
                            " select m.*\n" +
                            " from mes_mo_lbwp m\n"+
                            " where 1=1  and m.org_code=:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_codes)\n" +
                            ")\n" +
                            "select m.*,prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,pl.pl_name ,bp.phase_name,\n" +
                            "wp.wp_name ,dev.dev_name ,c.acclb_code,c.mtrl_code,\n" +
                            "(case when cd.updated_by is null then 'n' else 'y' end) mes_is_lbcl,\n" +
                            "cu.user_code mes_lbcl_user_code,\n" +
                            "cu.user_name mes_lbcl_user_name,\n" +
                            "r.org_name ,vcn.created_name,vun.updated_name\n" +
                            "from temp_lbwp m\n" +
                            "inner join temp_acc c on c.lbwp_id=m.lbwp_id\n" +
                            "inner join bs_mo mo on mo.org_code =m.org_code and mo.mo_code =m.mo_code \n" +
                            "inner join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" +
                            "left join bs_mo_sched s on s.org_code =m.org_code and s.mo_code =m.mo_code \n" +
                            "left join bs_phase bp on bp.org_code =mo.org_code and bp.phase_code =mo.phase_code \n" +
                            "left join bs_pl pl on pl.org_code =s.org_code and pl.pl_code =s.pl_code \n" +
                            "left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n" +
                            "left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n" +
                            "left join mes_mo_lbcl_dt cd on cd.lbwp_id =m.lbwp_id \n" +
                            "left join ims_user cu on cu.user_code =cd.created_by \n" +
                            "left join ims_org r on r.org_code =m.org_code \n" +
                            "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                            "left join vi_updated_name vun on vun.user_code = m.updated_by ");
                        // The entered code matched nothing directly, so it is looked up as an
                        // acclb_code in mes_mo_lb_acclb. Each matching row supplies the org_code,
                        // mo_code and lb_code a relation walk starts from.
                        if(dataTable.isEmpty()){//当前关键字搜索不到数据(本厂或子厂)
                            //查找对应客户关联代码、工单
                            String dsAcclbSql = "select m.org_code,m.lb_code,m.mo_code  from mes_mo_lb_acclb m\n"+
                                            "where m.lb_code is not null and m.acclb_code =:lb_code  ";
                            lbCodeParams.setString("lb_code",lbCode);
                            DataTable dsAcclbDB = this.masterDaoHelper.select(dsAcclbSql,lbCodeParams);
                            // With no mes_mo_lb_acclb match the else branch returns the empty
                            // resultTable, with no paging fields set.
                            if(dsAcclbDB.isNotEmpty()){
                                //根据目标工单获取当前所有属于该关系代码的lb_code
                                Set<String> seenCodes = new HashSet<>(16);
                                // Each lookup row starts its own tree walk. seenCodes spans all
                                // rows, so a batch reached from two lookup rows with the same
                                // org_code and mo_code is queried only once.
                                for(int j=0;j<dsAcclbDB.size();j++){
                                    DataRow paramsRow = dsAcclbDB.get(j);
                                    List<String> codeList = new ArrayList<>();
                                    DataRow treeParams = params;
                                    treeParams.addAll(dsAcclbDB.get(j));  
                                    // The walk starts from the lookup row's org_code, mo_code and
                                    // lb_code, merged into params.
                                    List<String> codes = getTree(treeParams,new DataTable());
                                    for(String code : codes){
                                        // The key joins org_code, mo_code and the batch code with
                                        // a bar, e.g. A|MO1|L1, so equal codes under different
                                        // org_code or mo_code stay distinct.
                                        if(seenCodes.add(paramsRow.getString("org_code") + "|" + paramsRow.getString("mo_code") + "|" + code)){
                                            codeList.add(code);
                                        }
                                    }
                                // in 条件按每 1000 个分批查询
                                int num = 0;
                                // Oracle rejects in lists longer than 1000 items, so codes are
                                // sent in chunks. 2350 codes give num = (2350 + 999) / 1000 = 3,
                                // covering indexes 0-999, 1000-1999 and 2000-2349. 1 to 1000 codes
                                // give one call with the whole list; an empty list gives none.
                                if(codeList.size() > 1000){   
                                    num = (codeList.size() + 999)/1000;
                                }else if(codeList.size()>0){
                                    num = 1;
                                }
                                for(int i=0;i<num;i++){
                                        if(num == 1){
                                            paramsRow.setObject("lb_codes", codeList);
                                        }else if(i == (num-1)){
                                            // The last chunk ends at codeList.size(), so it can be
                                            // shorter than 1000.
                                            paramsRow.setObject("lb_codes", codeList.subList(i*1000,codeList.size() ));
                                        }else{
                                            paramsRow.setObject("lb_codes", codeList.subList(i*1000,(i+1)*1000 ));
                                        }
                                        // Each chunk's batch rows are merged into resultTable.
                                        resultTable.mergeDataTable(this.masterDaoHelper.select(rsLbwpSql.toString(), paramsRow));
                                    }
                                }
                                // This path returns without total or page fields on resultTable;
                                // only complete mode adds the detail tables.
                                if("complete".equals(selectParams.getSelectModel())){
                                    setSubTable(resultTable);
                                }
                                return resultTable; 
                            }else{
                                if("complete".equals(selectParams.getSelectModel())){
                                    setSubTable(resultTable);
                                }
                                return resultTable; 
                            }
                        }else{
                            //按 org_code、mo_code、lb_code 分组
                            Map<String, List<DataRowImpl>> rows = dataTable.stream()
                                                                                                .collect(Collectors.groupingBy(lbRow -> BsUtils.getKey(lbRow,
                                                                                                                                                                    new String[]{"org_code","mo_code", "lb_code"})));
                            // The matched page rows are grouped by org_code, mo_code and lb_code,
                            // and the first row of each group seeds a walk.
                            List<String> codeList = new ArrayList<>();
                            Set<String> keySet = rows.keySet();    
                            for(String key : keySet){
                                DataRow groupRow = rows.get(key).get(0);
                                // getTree overwrites lb_code while it walks, so it is given a copy
                                // of groupRow and the matched row keeps its own code.
                                DataRow treeRow = DataRowImpl.create();
                                treeRow.addAll(groupRow);
                                List<String> codes = getTree(treeRow,new DataTable());
                                codeList.addAll(codes);
                                /* 将lb_code查到的表数据放到resultTable结果集中(与关系批次相关) */
                                resultTable.add(rows.get(key).get(0));
                                // in 条件按每 1000 个分批查询
                                int num = 0;
                                // Same 1000-item chunking as above, bound on groupRow this time.
                                if(codeList.size() > 1000){   
                                    num = (codeList.size() + 999)/1000;
                                }else if(codeList.size()>0){
                                    num = 1;
                                }
                                for(int i=0;i<num;i++){
                                        if(num == 1){
                                            groupRow.setObject("lb_codes", codeList);
                                        }else if(i == (num-1)){
                                            groupRow.setObject("lb_codes", codeList.subList(i*1000,codeList.size() ));
                                        }else{
                                            groupRow.setObject("lb_codes", codeList.subList(i*1000,(i+1)*1000 ));
                                        }
                                        resultTable.mergeDataTable(this.masterDaoHelper.select(rsLbwpSql.toString(), groupRow));
                                    }
                                
                            }
                            // Totals count every gathered row, which is returned unpaged. For
                            // example, 45 rows at page size 20 give 45 / 20 = 2, plus 1 for the
                            // remainder 5, so 3 pages. The page size must not be zero, or the
                            // division throws ArithmeticException.
                            int totalPage = resultTable.size()/selectParams.getPageSize();
                            totalPage =  resultTable.size()%selectParams.getPageSize()>0?totalPage+1:totalPage;
                            resultTable.setTotalSize((long)resultTable.size());
                            resultTable.setTotalPage((long)totalPage);
                            resultTable.setPageSize(selectParams.getPageSize());
                            // selectParams was reset to page 1 earlier, so this reports page 1.
                            resultTable.setPageNo(selectParams.getPageNo());
                            if("complete".equals(selectParams.getSelectModel())){
                                setSubTable(resultTable);
                            }
                            return resultTable;
                        }
                    }
                }
                else{
                    // Outside relation mode the result is the page query's rows, with its own
                    // paging.
                    resultTable = this.masterDaoHelper.select(sql, params);   //执行查询  
                }
        // moreRecords is "n" only when the look-ahead window holds no rows, e.g. f1 = 0 for rows
        // 61 to 80 on page 3 with size 20.
        String moreRecords = "y";
        if (NumberUtils.equal(countDatePage.getNumeric("f1"), BigDecimal.ZERO)) {
            moreRecords = "n";
        }
        resultTable.setMoreRecords(moreRecords);
        // -1 marks both totals as not computed; on this path only moreRecords tells whether
        // another page exists.
        resultTable.setTotalPage(-1L);
        resultTable.setTotalSize(-1L);
        resultTable.setTotalSize(-1L);
        // Reports the requested page from pageSelectParams, because selectParams now holds 1.
        resultTable.setPageNo(pageSelectParams.getPageNo());
        resultTable.setPageSize(selectParams.getPageSize());
        // Complete mode attaches the detail tables to each returned row.
        if("complete".equals(selectParams.getSelectModel())){
            setSubTable(resultTable);
        }
        return resultTable;
    }

    
    /**
     * Loads six detail tables for each row, with queries bound to that row's own lbwp_id,
     * global_id and bat_lbwp_id columns, and stores each DataTable in the row under the matching
     * sub-model name. A page of n rows therefore costs 6n selects. The statements copy the
     * constructor's sub-model SQL with the order by written in, and must be kept in step with it.
     */
    private void setSubTable(DataTable table) {
        String getSql1 = "select m.global_id,m.bat_lbwp_id,m.seq,m.lb_code,m.lbtype_code,\n" +
                "m.mo_tpwp_id,m.lb_qty,m.new_lb_code,m.new_lbtype_code,m.new_lb_qty,\n" +
                "m.pallet_code,m.remark,m.created_by,m.created_date,m.updated_by,\n" +
                "m.updated_date,bl.lbtype_name ,bnl.lbtype_name mes_new_lbtype_name,\n" +
                "ml.lbwp_pbdate,ml.lbwp_pedate ,ml.mo_code ,m.lb_qty old_lb_qty,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from mes_mo_lbwp_tflb m\n" +
                "inner join mes_mo_lbwp ml on ml.bat_lbwp_id =m.bat_lbwp_id\n" +
                "left join bs_lbtype bl on bl.org_code =ml.org_code and bl.lbtype_code =m.lbtype_code\n" +
                "left join bs_lbtype bnl on bnl.org_code =ml.org_code and bnl.lbtype_code =m.new_lbtype_code\n" +
                "left join ims_org r on r.org_code =ml.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                "where ml.lbwp_id =:lbwp_id \n" +
                "order by m.seq asc";
        String getSql2 = "select m.*,n.ng_item_name ,p.spl_prj_name,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from mes_mo_lbwp_qc m\n" +
                "inner join mes_mo_lbwp ml on ml.lbwp_id =m.lbwp_id\n" +
                "left join bs_ng_item n on n.org_code =ml.org_code and n.ng_item_code =m.ng_item_code \n" +
                "left join bs_spl_prj p on p.org_code =ml.org_code and p.spl_prj_code =m.spl_prj_code \n" +
                "left join ims_org r on r.org_code =ml.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                "where m.lbwp_id =:lbwp_id\n" +
        "order by m.seq asc";
        String getSql3 = "select m.*,n.ng_item_name ,\n" +
                "vm.rp_meth_name,vt.rp_tool_name,\n" +
                "om.mtrl_name mes_opart_mtrl_name,\n" +
                "om.mtrl_desc mes_opart_mtrl_desc,\n" +
                "nm.mtrl_name mes_npart_mtrl_name,\n" +
                "nm.mtrl_desc mes_npart_mtrl_desc,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from mes_mo_lbwp_rp m\n" +
                "inner join mes_mo_lbwp ml on ml.lbwp_id =m.lbwp_id\n" +
                "left join bs_ng_item n on n.org_code =ml.org_code and n.ng_item_code =m.ng_item_code \n" +
                "left join vi_bs_rp_meth vm on vm.org_code=ml.org_code and vm.rp_meth_code=m.rp_meth_code\n" +
                "left join vi_bs_rp_tool vt on vt.org_code=ml.org_code and vt.rp_tool_code= m.rp_tool_code\n" +
                "left join bs_mtrl om on om.org_code =ml.org_code and om .mtrl_code =m.opart_mtrl_code \n" +
                "left join bs_mtrl nm on nm.org_code =ml.org_code and nm .mtrl_code =m.npart_mtrl_code \n" +
                "left join ims_org r on r.org_code =ml.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                "where m.lbwp_id =:lbwp_id\n" +
        "order by m.seq asc";
        String getSql4 = "select m.*,bl.sub_lbtype_code,bl2.lbtype_name sub_lbtype_name,\n" +
                "bm.mtrl_name,bm.mtrl_desc,r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from mes_mo_lbwp_acclb m\n" +
                "inner join mes_mo_lbwp ml on ml.lbwp_id =m.lbwp_id\n" +
                "left join bs_mo_lb_stdacc bl on bl.bs_mo_lb_stdacc_id =m.bs_mo_lb_stdacc_id \n" +
                "left join bs_lbtype bl2 on bl2.org_code =m.org_code and bl2.lbtype_code =bl.sub_lbtype_code \n" +
                "left join bs_mtrl bm on m.org_code=bm.org_code and m.mtrl_code=bm.mtrl_code \n" +
                "left join ims_org r on r.org_code =ml.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by\n" +
                "where m.lbwp_id =:lbwp_id order by m.seq asc";
        // ims_mes_atts rows match when att_ref_id equals either the row's global_id or its
        // bat_lbwp_id.
        String getSql5 = "select * from ims_mes_atts \n" +
                "where att_ref_id = :global_id or att_ref_id = :bat_lbwp_id ";
        String getSql6 = "select mes_mo_lb_tp_attr.*, \n" +
                "bs_wp.wp_name, \n" +
                "ims_org.org_name, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name \n" +
                "from mes_mo_lb_tp_attr \n" +
                "left join bs_wp on bs_wp.org_code = mes_mo_lb_tp_attr.org_code and bs_wp.wp_code = mes_mo_lb_tp_attr.wp_code \n" +
                "left join ims_org on mes_mo_lb_tp_attr.org_code = ims_org.org_code \n" +
                "left join vi_created_name on mes_mo_lb_tp_attr.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on mes_mo_lb_tp_attr.updated_by=vi_updated_name.user_code \n" +
                "where mes_mo_lb_tp_attr.lbwp_id = :lbwp_id \n" +
                "order by mes_mo_lb_tp_attr.global_id asc\n";

        // Each row is both the parameter source for its six queries and the target that receives
        // their results.
        for (DataRow row : table.getRows()) {
            row.setObject("mes_mo_lbwp_tflb",masterDaoHelper.select(getSql1, row));
            row.setObject("mes_mo_lbwp_qc",masterDaoHelper.select(getSql2, row));
            row.setObject("mes_mo_lbwp_rp",masterDaoHelper.select(getSql3, row));
            row.setObject("mes_mo_lbwp_acclb",masterDaoHelper.select(getSql4, row));
            row.setObject("ims_mes_atts",masterDaoHelper.select(getSql5, row));
            row.setObject("mes_mo_lb_tp_attr",masterDaoHelper.select(getSql6, row));
        }
    }
    
    /*
     * 递归查询批次关系
     */
    private List<String> getTree(DataRow params,DataTable rsLbInfo){
        // 记录已获取过的上级节点
            Set<String> existRightLbs = new HashSet<>(16);
            // 记录已获取过的下级节点
            Set<String> existLeftLbs = new HashSet<>(16);
            // 初始化parentLbCodes 存放上级批次
            Set<String> parentLbCodes = new HashSet<>(16);

            // Walks the transfer graph in mes_mo_tflb from the batch in params and returns the
            // codes found. existRightLbs holds codes whose own mes_mo_lb row was read, and
            // existLeftLbs holds codes whose transferred-in batches were read. Both sets are
            // shared by the whole walk, so a code already read in one direction is not read there
            // again, which stops cycles. params acts as the cursor: its lb_code changes at each
            // step, while org_code and mo_code stay fixed.
            collectParentLbs(params,rsLbInfo,existRightLbs,existLeftLbs,parentLbCodes);

            collectChildLbs(params,rsLbInfo,existRightLbs,existLeftLbs,parentLbCodes);

            //干掉重复数据
            return distinctLbCodes(params,rsLbInfo); 
            
    }

    /**
     * Reads the batch named by params' lb_code from mes_mo_lb, with parent_lb_code being the
     * new_lb_code of its mes_mo_tflb transfer row. It adds the rows to rsLbInfo and collects
     * non-empty parent codes in parentLbCodes. With exactly one parent it explores that parent
     * both ways; with several it only climbs from each.
     */
    private void collectParentLbs(DataRow params, DataTable rsLbInfo, Set<String> existRightLbs, Set<String> existLeftLbs, Set<String> parentLbCodes) {
        DataTable lbInfo = new DataTable();
        // A code already in existRightLbs is not read again, which ends the climb when transfer
        // data loops back.
        if(!existRightLbs.contains(params.getString("lb_code"))){  
            String getLbInfo = "select m.*,\n" +
                    "tflb.new_lb_code parent_lb_code,\n" +
                    "N'y' is_main_lb_code,\n" +
                    "lbtype.lbtype_name \n"+
                    "from mes_mo_lb m\n"+
                    "left join bs_lbtype lbtype on lbtype.org_code =m.org_code and lbtype.lbtype_code =m.lbtype_code \n"+
                    "left join mes_mo_tflb tflb on tflb.org_code =m.org_code and tflb.mo_code =m.mo_code and tflb.lb_code =m.lb_code \n"+
                    "where m.org_code=:org_code and m.mo_code=:mo_code and m.lb_code=:lb_code\n";
            lbInfo = this.masterDaoHelper.select(getLbInfo, params);
            // A lb_code with no mes_mo_lb row for this org_code and mo_code ends the branch before
            // it is recorded.
            if(lbInfo.isEmpty()){
                return;
            }
            // 获取其上级节点
            existRightLbs.add(lbInfo.get(0).getString("lb_code"));
            // A batch with several transfer rows returns one row per new_lb_code here, so it can
            // have several parents.
            for(DataRow r : lbInfo.getRows()){
                if(r.existsAndNotEmpty("parent_lb_code")){
                    parentLbCodes.add(r.getString("parent_lb_code"));
                }
            }
            // Duplicate rows for the same lb_code and parent_lb_code pair are collapsed later in
            // distinctLbCodes.
            rsLbInfo.mergeDataTable(lbInfo); //聚合数据
        }
        // 存在上级批次时继续回溯，否则合并当前批次信息
        if(!parentLbCodes.isEmpty()){
            // With one parent, the parent's other transferred-in batches are collected first and
            // the climb then continues from the parent. lb_code is set again before the second
            // call because the first call moves it.
            if(parentLbCodes.size() == 1){
                for(String lbCode : parentLbCodes){
                    params.setString("lb_code",lbCode);
                    Set<String> newParentLbCodes = new HashSet<>(16);
                    collectChildLbs(params, rsLbInfo, existRightLbs, existLeftLbs, newParentLbCodes);
                    params.setString("lb_code",lbCode);
                    Set<String> newParentLbCodes2 = new HashSet<>(16);
                    collectParentLbs(params, rsLbInfo, existRightLbs, existLeftLbs, newParentLbCodes2);
                }
            }else{
                // With several parents only the upward direction is followed from each. lb_code is
                // set anew per parent because each recursive call leaves params pointing
                // elsewhere.
                for(String lbCode : parentLbCodes){
                    params.setString("lb_code",lbCode);
                    Set<String> newParentLbCodes = new HashSet<>(16);
                    collectParentLbs(params, rsLbInfo, existRightLbs, existLeftLbs, newParentLbCodes);
                }
            }
        }else{
             if(!lbInfo.isEmpty()){
                rsLbInfo.mergeDataTable(lbInfo);
            }
        }
    }

    /**
     * Finds the batches transferred into the batch named by params' lb_code, that is, mes_mo_lb
     * rows whose mes_mo_tflb new_lb_code equals it. A single such batch is walked both ways.
     * Several are merged into rsLbInfo and each is followed further down only.
     */
    private void collectChildLbs(DataRow params, DataTable rsLbInfo, Set<String> existRightLbs, Set<String> existLeftLbs, Set<String> parentLbCodes) {
        //获取当前批次子批次信息
        DataTable oldLbInfo = new DataTable();
        if(!existLeftLbs.contains(params.getString("lb_code"))){
            String getOldLbInfo = "select m.*,\n"+
                    "tflb.new_lb_code parent_lb_code,\n"+
                    " N'y' is_main_lb_code,\n"+
                    "lbtype.lbtype_name \n"+
                    "from mes_mo_lb m\n"+
                    "left join bs_lbtype lbtype on lbtype.org_code =m.org_code and lbtype.lbtype_code =m.lbtype_code \n"+
                    "left join mes_mo_tflb tflb on tflb.org_code =m.org_code and tflb.mo_code =m.mo_code and tflb.lb_code =m.lb_code \n"+
                    "where m.org_code=:org_code and m.mo_code=:mo_code and tflb.new_lb_code=:lb_code\n"+
    "";
            oldLbInfo = this.masterDaoHelper.select(getOldLbInfo, params);
            // Recorded whether or not rows came back, so each code is searched for transferred-in
            // batches at most once.
            existLeftLbs.add(params.getString("lb_code"));
        }
        if(oldLbInfo.isNotEmpty()){
            // A single child is not merged here; it reaches rsLbInfo through collectParentLbs,
            // which reads its own mes_mo_lb row.
            if(1 == oldLbInfo.size()){
                //递归查找其下级批次信息
                params.setString("lb_code",oldLbInfo.get(0).getString("lb_code")); 
                Set<String> newParentLbCodes =  new HashSet<>(16);
                collectParentLbs(params, rsLbInfo, existRightLbs, existLeftLbs, newParentLbCodes);
                params.setString("lb_code",oldLbInfo.get(0).getString("lb_code"));
                Set<String> newParentLbCodes2 =  new HashSet<>(16);
                collectChildLbs(params, rsLbInfo, existRightLbs, existLeftLbs, newParentLbCodes2);
            }else{
                // 子批次信息聚合
                rsLbInfo.mergeDataTable(oldLbInfo);
                // Each child code is put into params before its call, since the previous recursive
                // call leaves lb_code changed.
                for(DataRow row : oldLbInfo.getRows()){
                    params.setString("lb_code",row.getString("lb_code"));
                    Set<String> newParentLbCodes = new HashSet<>(16);
                    collectChildLbs(params, rsLbInfo, existRightLbs, existLeftLbs, newParentLbCodes);
                }
            }
        }
    }

    /**
     * Returns the distinct lb_code values of rsLbInfo in HashSet order, so the list has no defined
     * order; an empty rsLbInfo gives an empty list. It also rewrites rsLbInfo to keep one row per
     * lb_code and parent_lb_code key.
     */
    private List<String> distinctLbCodes(DataRow params, DataTable rsLbInfo) {
        Set<String> rsLbCode = new HashSet<>(16);
        ArrayList<String> rsLbCodes = new ArrayList<>(16);
        if(rsLbInfo.isNotEmpty()){
                for(DataRow row : rsLbInfo.getRows()){
                    rsLbCode.add(row.getString("lb_code"));
                }
                //rsLbInfo批次去重
                Map<String, List<DataRowImpl>>  map = rsLbInfo.stream()
                                                                .collect(Collectors.groupingBy(e -> BsUtils.getKey(e, new String[]{"lb_code","parent_lb_code"})));
                Set<String> keySet = map.keySet();
                // The rows are cleared only after the grouping map is built, so the grouped rows
                // survive and are added back, one per key.
                rsLbInfo.clearRows();
                for(String k : keySet){
                    rsLbInfo.add(map.get(k).get(0));
                }
            rsLbCodes.addAll(rsLbCode);
            return rsLbCodes;
          }
        return rsLbCodes;
    }

    // 递归查找当前批次是否具有对应关联关系的批次
    private DataTable getDsRelationLbwp(DataTable dataTable, DataRow params,String sql,SelectParams selectParams,AtomicInteger level){
        // Expands dataTable with batches linked through mes_mo_tflb in either direction. For each
        // row it reads the codes it was transferred into and the codes transferred into it, runs
        // sql with org_code, mo_code and lb_code filters for each distinct link, and recurses on
        // the rows found. These rows are merged into dataTable, which is returned. An empty
        // dataTable is returned at once without touching level.
        if(dataTable.isNotEmpty()){
                // level grows by one per non-empty call. Call k sets it to k and recurses only
                // while k <= 200, so at most 201 nested calls run.
                level.getAndIncrement();
               // 根据当前批次查找其是否存在父子关系批次信息
                String getMesMoTflb  = "select m.org_code ,m.mo_code ,m.new_lb_code lb_code\n"+
                                                    "from mes_mo_tflb  m \n"+
                                                    "where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code =:lb_code\n";
                // The two reads cover both directions: getMesMoTflb returns new_lb_code as lb_code
                // and getMesMoTflbNew returns the source lb_code, so every dsLbInfo row has
                // org_code, mo_code and lb_code.
                String getMesMoTflbNew  = "select m.org_code ,m.mo_code ,m.lb_code \n"+
                                                        "from mes_mo_tflb  m \n"+
                                                        "where m.org_code =:org_code and m.mo_code =:mo_code and m.new_lb_code =:lb_code\n";
                DataTable dsLbInfo = new DataTable();
                for(DataRow row : dataTable.getRows()){
                    DataTable dsNewLb = this.masterDaoHelper.select(getMesMoTflb, row);
                    dsLbInfo.mergeDataTable(dsNewLb);
                    DataTable dsOldLb = this.masterDaoHelper.select(getMesMoTflbNew,row);
                    dsLbInfo.mergeDataTable(dsOldLb);
                }
                //根据上一层次中转出批次去根据工单号找到对应关系的批次信息
                List<DataRowImpl> rows =  dsLbInfo.stream().distinct().collect(Collectors.toList()); //去重

                //根据工单号、当前上一层次关系批次查找对应关系的批次
                String mSql = sql + "\n" +
                              " and m.org_code=:org_code and m.mo_code=:mo_code and m.lb_code=:lb_code ";
                // The extra filters are appended after sql, so sql must end in a where clause that
                // accepts further and terms.
                String fBaseSql1 = SqlParserUtils.getSql(mSql, params);	 
                String baseSql1 = SqlParserUtils.getEmSql(fBaseSql1, selectParams.getConditionSql(getDatabaseType())); 
                //获取排除 $提交的条件id 封装成map
                Collection<ConditionMapDto> relConditionMapList = SqlParserUtils.getConditionMaps(baseSql1);
                String queryLbwpSql = this.sqlConvertHelper.getSelectSql(getDatabaseType(), baseSql1, selectParams, relConditionMapList); //查询sql
                DataTable dsRelationLbwp = new DataTable();
                for(int i = 0;i<rows.size();i++){
                    DataRow relParams = params;
                    // Each link's org_code, mo_code and lb_code are added to params before its
                    // query runs.
                    relParams.addAll(rows.get(i));
                    DataTable relationTable = this.masterDaoHelper.select(queryLbwpSql, relParams);
                    dsRelationLbwp.mergeDataTable(relationTable);
                }
                // 递归查找与当前数据行同关系的数据对象中是否存在上下级关系
                if(level.get() <= 200 && dsRelationLbwp.isNotEmpty()){
                    // The rows just found become the next call's input, and what that call returns
                    // is merged into dataTable.
                    dataTable.mergeDataTable(getDsRelationLbwp(dsRelationLbwp, params, sql, selectParams, level));
                }
        }
        return dataTable;
    }

}
