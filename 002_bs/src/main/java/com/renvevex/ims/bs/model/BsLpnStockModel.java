/*
 * Serves LPN stock records as a master data model and adds web endpoints around them. The base
 * query joins each bs_lpn_stock row with material, storage location, partner, user-name and LPN
 * attribute data. A child model returns a node tree for the selected parent row, and its SQL is
 * chosen per request. The endpoints hand split and merge tree lookups to BsService and return the
 * selected LPN rows with an aprint_code taken from organization parameters. Others build print
 * data for the first selected row and write one log entry per row when print data is reported.
 * masterDaoHelper, messageHelper, checkHelper, requestHelper and logger are not declared here, so
 * they come from MasterDataModel.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.BaseSelectSqlEventObject;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Master model with model code bs_lpn_stock. The constructor fixes both the header query and the
 * child tree query, and the request methods below read and write through the inherited helpers.
 */
@DataModel("bs/bsLpnStock")
public class BsLpnStockModel extends MasterDataModel {

    /**
     * The child SubDataModel is fully configured, with its SQL and SQL provider, before add
     * registers it. The provider lambda captures that local variable to fall back on its default
     * SQL.
     */
    public BsLpnStockModel() {
        super();
        setModelCode("bs_lpn_stock");
        // Every join is a left join, so a stock row still appears when its material, location,
        // partner or user record is missing, and those columns are then null. is_rma is 'y' only
        // when a bs_lpn_attr row of type 1 exists, and rma_code is that row's value. mo_code comes
        // from the type 3 attribute. Supplier, manufacturer, customer and country are matched on
        // code alone, while material, store, location and SKU also match org_code.
        setBaseSelectSql("select bs_lpn_stock.*,case when b.lpn_id is null then N'n' else N'y' end is_rma, b.lpnattr_value rma_code,\n"
                + "ims_org.org_name,\n"
                + "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.mtrl_lev,bs_mtrl.mtrl_spcl,bs_mtrl.mtrl_ptype,\n"
                + "bs_mtrl.erp_mtrl_code,bs_mtrl.mtype_code,bs_mtrl.phase_code,bs_mtrl.prod_model,\n"
                + "bs_mtrl.pack_qty,bs_mtrl.min_sk_qty,bs_mtrl.max_sk_qty,bs_mtrl.mg_type,bs_mtrl.is_use_sku,bs_mtrl.munit,\n"
                + "bs_mtrl.pkg_cap,bs_mtrl.is_msd,bs_mtrl.is_led,bs_mtrl.sl_code,bs_mtrl.is_mtrl_crs,bs_mtrl.is_bomver_ctrl,\n"
                + "bs_mtrl.nctl_ld,bs_mtrl.std_warn_fpy,bs_mtrl.std_warn_fr,bs_mtrl.is_lb_mp,bs_mtrl.is_ld_qc,\n"
                + "bs_mtrl.domain_type,bs_mtrl.is_sample_qc,bs_mtrl.prewk_type_code,bs_mtrl.is_esd,bs_mtrl.specs_code,\n"
                + "g.lpnattr_value mo_code,f.munit_name,\n"
                + "bs_store.store_name,\n"
                + "bs_sup.sup_name,\n"
                + "bs_mf.mf_name,\n"
                + "bs_cust.cust_name,\n"
                + "bs_mtrl_sku_hd.sku_name,\n"
                + "bs_country.country_name,\n"
                + "bs_storeloc.storesub_code,bs_storeloc.is_swh_loc,bs_storeloc.swh_dev_code,\n"
                + "bs_storeloc.storerack_code,bs_storerack.storerack_name,bs_storesub.storesub_name,\n"
                + "bs_swh_dev.swh_dev_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name,\n"
                + "bs_lpn_stock_mas.heat_code,bs_lpn_stock_mas.heat_lotno,bs_lpn_stock_mas.cast_no,bs_lpn_stock_mas.frgd_lotno\n"
                + "from bs_lpn_stock \n"
                + "left join bs_lpn_attr b on bs_lpn_stock.lpn_id=b.lpn_id and b.lpnattr_type=1 \n"
                + "left join bs_mtrl on bs_mtrl.mtrl_code=bs_lpn_stock.mtrl_code and bs_lpn_stock.org_code = bs_mtrl.org_code\n"
                + "left join bs_storeloc on bs_storeloc.storeloc_code=bs_lpn_stock.storeloc_code and bs_lpn_stock.org_code = bs_storeloc.org_code and bs_lpn_stock.store_code = bs_storeloc.store_code\n"
                + "left join bs_swh_dev on bs_storeloc.swh_dev_code=bs_swh_dev.swh_dev_code \n"
                + "left join bs_store on bs_store.store_code=bs_lpn_stock.store_code and bs_lpn_stock.org_code = bs_store.org_code\n"
                + "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.sku_code=bs_lpn_stock.sku_code and bs_mtrl_sku_hd.mtrl_code=bs_lpn_stock.mtrl_code and bs_lpn_stock.org_code = bs_mtrl_sku_hd.org_code\n"
                + "left join ims_org on bs_lpn_stock.org_code = ims_org.org_code\n"
                + "left join bs_sup on bs_sup.sup_code=bs_lpn_stock.sup_code \n"
                + "left join bs_mf on bs_mf.mf_code=bs_lpn_stock.mf_code \n"
                + "left join bs_cust on bs_cust.cust_code=bs_lpn_stock.cust_code \n"
                + "left join bs_country on bs_country.country_code=bs_lpn_stock.country_code \n"
                + "left join vi_created_name on bs_lpn_stock.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_lpn_stock.updated_by=vi_updated_name.user_code\n"
                + "left join bs_lpn_stock_mas on bs_lpn_stock_mas.lpn_id=bs_lpn_stock.lpn_id\n"
                + "left join vi_bs_munit f on bs_mtrl.org_code=f.org_code and bs_mtrl.munit=f.munit\n"
                + "left join bs_lpn_attr g on bs_lpn_stock.lpn_id=g.lpn_id and g.lpnattr_type=3\n"
                + "left join bs_storerack on bs_storeloc.org_code=bs_storerack.org_code and bs_storerack.store_code=bs_storeloc.store_code  and bs_storeloc.storerack_code=bs_storerack.storerack_code\n"
                + "left join bs_storesub on bs_storeloc.org_code=bs_storesub.org_code and bs_storesub.store_code=bs_storeloc.store_code and bs_storeloc.storesub_code=bs_storesub.storesub_code\n"
        );
        // Default child query with two branches. The first returns the LPN itself, with ext_lpn as
        // its parent node and its material name. The second returns the bs_sn_tree entries whose
        // ext_lpn equals this LPN, with lpn_id and material columns left null. Both branches bind
        // the named parameters :org_code and :lpn_id.
        SubDataModel bsLpnStockModel = new SubDataModel("bs_lpn_stock");
        bsLpnStockModel.setBaseSelectSql(
                "select b.global_id,b.lpn tree_node,ext_lpn parent_tree_node,b.lpn_id,b.lpn,b.lpn_type,b.mtrl_code,c.mtrl_name,c.mtrl_desc \n"
                + "from bs_lpn_stock b \n"
                + "inner join bs_mtrl c on b.org_code =c.org_code and b.mtrl_code =c.mtrl_code \n"
                + "where b.org_code=:org_code \n"
                + "and b.lpn_id =:lpn_id \n"
                + "union all \n"
                + "select d.global_id ,d.lpn tree_node,d.ext_lpn parent_tree_node,null lpn_id,d.lpn,b.lpn_type,null mtrl_code,null  mtrl_name,null mtrl_desc\n"
                + "from bs_lpn_stock b \n"
                + "inner join bs_mtrl c on b.org_code =c.org_code and b.mtrl_code =c.mtrl_code \n"
                + "inner join bs_sn_tree d on b.org_code =d.org_code and b.lpn =d.ext_lpn \n"
                + "where b.org_code=:org_code \n"
                + "and b.lpn_id=:lpn_id \n"
        );
        // Picks the child SQL for each select. The default query is used when there is no parent
        // row, when the parent's ext_lpn is null, or when no bs_lpn_tree row exists for that
        // ext_lpn. Only when all three hold does it switch to the wider tree query built below.
        bsLpnStockModel.setBaseSelectSqlProvider(e -> {
            DataRow parentRow = e.getParentRow();
            if (parentRow == null || e.getParentRow().isNotNull("ext_lpn") == false) {
                return bsLpnStockModel.getBaseSelectSql();
            }
            // Looks up the stored path of the parent's outer LPN (ext_lpn) in the same
            // organization. The parent row supplies both :org_code and :ext_lpn.
            String getBsLpnTree = "select node_path from bs_lpn_tree where org_code=:org_code and lpn=:ext_lpn";
            DataRow dsTree = masterDaoHelper.selectOne(getBsLpnTree, parentRow);
            if (dsTree == null) {
                return bsLpnStockModel.getBaseSelectSql();
            }
            String nodePath = dsTree.getString("node_path");
            // Keeps node_path up to and including its second dot, which gives the top two levels
            // of the path. For example, "A.B.C.D" has dots at indexes 1 and 3, so substring(0, 4)
            // yields "A.B.". With a single dot, the second indexOf returns -1, so the end index is
            // 0 and the prefix is empty. The LIKE pattern then becomes just "%".
            String apath = nodePath.substring(0, nodePath.indexOf(".", nodePath.indexOf(".") + 1) + 1);
            DataRow fixedParamsRow = e.getFixedParams();
            // The prefix is written into the fixed parameters so that :apath in the returned SQL
            // binds to it. Because "%" is appended, the LIKE matches every tree node whose path
            // starts with those two levels, including nodes outside the parent's own branch.
            fixedParamsRow.setString("apath", apath + "%");

            //重新构造参数数据
            BaseSelectSqlEventObject eventObject = new BaseSelectSqlEventObject(e.getSelectParams(), parentRow, e.getFixedParams());
            // Three union branches share the path filter. The first lists the tree nodes
            // themselves, with lpn_type fixed to 2 and no material. The second lists the stock
            // LPNs whose ext_lpn is one of those nodes, with material name and description. The
            // third lists the bs_sn_tree entries under those stock LPNs. tree_node and
            // parent_tree_node let the caller link rows into a hierarchy.
            String subBaseSelectSql = "select a.global_id ,a.lpn tree_node,ext_lpn parent_tree_node,null lpn_id,a.lpn, 2 lpn_type,null mtrl_code,null mtrl_name ,null mtrl_desc\n"
                    + "from bs_lpn_tree a\n"
                    + "where a.org_code=:org_code \n"
                    + "and a.node_path like :apath\n"
                    + "union all \n"
                    + "select b.global_id ,b.lpn tree_node,b.ext_lpn parent_tree_node,b.lpn_id,b.lpn,b.lpn_type,b.mtrl_code,c.mtrl_name ,c.mtrl_desc  \n"
                    + "from bs_lpn_tree a\n"
                    + "inner join bs_lpn_stock b on a.lpn =b.ext_lpn and a.org_code=b.org_code \n"
                    + "inner join bs_mtrl c on a.org_code =c.org_code  and b.mtrl_code =c.mtrl_code \n"
                    + "where a.org_code=:org_code \n"
                    + "and a.node_path like :apath\n"
                    + "union all \n"
                    + "select d.global_id ,d.lpn tree_node,d.ext_lpn parent_tree_node,null lpn_id,d.lpn,b.lpn_type,null mtrl_code,null mtrl_name ,null mtrl_desc  \n"
                    + "from bs_lpn_tree a\n"
                    + "inner join bs_lpn_stock b on a.lpn =b.ext_lpn and a.org_code=b.org_code \n"
                    + "inner join bs_sn_tree d on a.org_code =d.org_code  and b.lpn =d.ext_lpn \n"
                    + "where a.org_code=:org_code \n"
                    + "and a.node_path like :apath";
            return subBaseSelectSql;
        });
        add(bsLpnStockModel);
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
    }
    /**
     * Service behind the split tree and merge tree endpoints.
     */
    @Autowired
    BsService bsService;

    @ResponseBody
    @RequestMapping(value = "/bsGetLpnSplitTree", method = RequestMethod.POST)
    public DataTable bsGetLpnSplitTree(@RequestBody final Params params) {
        // The request parameters are copied into a DataRowImpl because the service methods take a
        // DataRow. The DataTable they return is written as the response body.
        DataRowImpl dataRow = new DataRowImpl();
        dataRow.addAll(params);
        return bsService.bsGetLpnSplitTree(dataRow);
    }

    @ResponseBody
    @RequestMapping(value = "/bsGetStoreLpnMergeTree", method = RequestMethod.POST)
    public DataTable bsGetStoreLpnMergeTree(@RequestBody final Params params) {
        // Same parameter copy as the split tree endpoint. Only the service method called differs.
        DataRowImpl dataRow = new DataRowImpl();
        dataRow.addAll(params);
        return bsService.bsGetStoreLpnMergeTree(dataRow);
    }

    /**
     * Expects "data_rows" to hold a table of rows, each with an lpn_id. Returns the accepted rows
     * together with batch counts and a message.
     */
    @ResponseBody
    @RequestMapping(value = "/setLpn", method = RequestMethod.POST)
    public DataRow setLpn(@RequestBody final Params params) {
        return modifyLpnMethod(params);
    }
    /**
     * Reloads each requested LPN from the database and keeps only rows whose mg_type is 1. Kept
     * rows without a label template also receive an aprint_code from organization parameters. Any
     * other row, or any row whose parameter lookup throws, counts as an error. The rows sent in
     * are used only for their lpn_id values and for the totals.
     */
    private DataRow modifyLpnMethod(DataRow params) {
        Params result = new Params();
        DataTable dataRows = new DataTable();
        List<String> lpnList = new ArrayList<>();
        DataTable dataTable = params.getObject("data_rows", DataTable.class);
        // An empty request table stops the batch with a localized error before any query runs.
        if (dataTable.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }
        StringBuilder sBuilder = new StringBuilder();
        int errorCount = 0;
        // A repeated lpn_id still yields a single stock row, because the IN clause matches each
        // bs_lpn_stock row at most once.
        for (DataRow row : dataTable.getRows()) {
            lpnList.add(row.getString("lpn_id"));
        }
        DataRow paramsCheckRow = DataRowImpl.create();
        paramsCheckRow.setObject("lpn_id_list", lpnList);
        // The subquery pivots bs_lpn_attr into one row per lpn_id: type 1 becomes rma_code, type 2
        // label_temp_code and type 3 mo_code, with max picking one value per type. bs_mo is joined
        // through that mo_code. store_code falls back to the material's store, phase_code prefers
        // the MO's, and sup_code takes the MO's when present. cust_code takes the MO's value
        // whenever an MO row matched, even if that value is null. Several columns are also
        // repeated under label-oriented aliases such as lb_code, prod_code and lb_qty.
        String getDsLpn = "select\n"
                + "a.global_id,\n"
                + "a.lpn lb_code,\n"
                + "a.mtrl_code prod_code,\n"
                + "a.lpn_id,\n"
                + "a.org_code,\n"
                + "a.lpn,\n"
                + "a.lpn_type,\n"
                + "a.mtrl_code,\n"
                + "a.init_lqty,\n"
                + "a.lpn_qty,\n"
                + "a.lpn_qty lb_qty,\n"
                + "a.lpn_qty ext_lb_qty,\n"
                + "a.loc_stat,\n"
                + "a.qlty_stat,\n"
                + "a.po_code,\n"
                + "a.asn,\n"
                + "a.storeloc_code,\n"
                + "a.lotno,\n"
                + "a.erp_lotno,\n"
                + "a.dc,\n"
                + "a.mf_date,\n"
                + "a.mf_code,\n"
                + "a.mf_mtrl_code,\n"
                + "a.fifo_date,\n"
                + "a.exp_date,\n"
                + "a.ro_date,\n"
                + "a.cust_mtrl_code,\n"
                + "a.is_scrap,\n"
                + "a.is_return,\n"
                + "a.is_useup,\n"
                + "a.msd_stat,\n"
                + "a.sp_stat,\n"
                + "a.scfm_code,\n"
                + "a.ext_lpn,\n"
                + "a.review_times,\n"
                + "a.is_rc,\n"
                + "a.lpn_lock_type,\n"
                + "a.ref_lock_code,\n"
                + "a.sku_code,\n"
                + "a.country_code,\n"
                + "a.remark,\n"
                + "a.created_by,\n"
                + "a.created_date,\n"
                + "a.updated_by,\n"
                + "a.updated_date,\n"
                + "b.mtrl_name,\n"
                + "b.mtrl_desc,\n"
                + "b.erp_mtrl_code,\n"
                + "b.mtype_code,\n"
                + "b.mtrl_spcl,\n"
                + "b.mtrl_ptype,\n"
                + "b.prod_model,\n"
                + "b.pack_qty,\n"
                + "b.min_sk_qty,\n"
                + "b.max_sk_qty,\n"
                + "b.mtrl_lev,\n"
                + "b.mg_type,\n"
                + "b.is_use_sku,\n"
                + "b.munit,\n"
                + "b.pkg_cap,\n"
                + "b.is_msd,\n"
                + "b.is_led,\n"
                + "b.sl_code,\n"
                + "b.is_mtrl_crs,\n"
                + "b.is_bomver_ctrl,\n"
                + "b.nctl_ld,\n"
                + "b.std_warn_fpy,\n"
                + "b.std_warn_fr,\n"
                + "b.is_valid,\n"
                + "b.is_lb_mp,\n"
                + "c.rma_code,\n"
                + "c.label_temp_code,\n"
                + "c.mo_code,\n"
                + "d.wplan_code,\n"
                + "d.erp_mo,\n"
                + "d.mo_type,\n"
                + "b.mtrl_name prod_name,\n"
                + "b.mtrl_desc prod_desc,\n"
                + "d.p_qty,\n"
                + "d.init_pbdate,\n"
                + "d.init_pedate,\n"
                + "d.delivery_date,\n"
                + "d.is_outs,\n"
                + "d.bom_ver,\n"
                + "d.pt_code,\n"
                + "d.cal_res_type,\n"
                + "d.tp_code,\n"
                + "d.mo_stat,\n"
                + "d.mo_mp_stat,\n"
                + "d.mo_mp_bdate,\n"
                + "d.mo_mp_edate,\n"
                + "d.pm_dpart,\n"
                + "d.mtrl_mp_stat,\n"
                + "d.mo_omtrl_type,\n"
                + "d.is_over,\n"
                + "d.mo_grp,\n"
                + "d.is_bonded,\n"
                + "d.is_prochk,\n"
                + "d.prochk_by,\n"
                + "d.prochk_date,\n"
                + "d.prod_sku_code,\n"
                + "d.prod_lotno,\n"
                + "d.sku_src,\n"
                + "d.mtrl_lotno,\n"
                + "d.is_cancel,\n"
                + "d.cancel_date,\n"
                + "d.cancel_user,\n"
                + "d.cancel_cause,\n"
                + "d.fl_rule,\n"
                + "d.rcv_type,\n"
                + "d.rcv_stat,\n"
                + "d.rcv_bdate,\n"
                + "d.rcv_edate,\n"
                + "d.include_pos,\n"
                + "d.is_tf_lock,\n"
                + "d.tf_lock_date,\n"
                + "d.is_complex_mo,\n"
                + "d.complex_mo_code,\n"
                + "d.vm_store_code,\n"
                + "d.have_paused,\n"
                + "d.is_mtrlover,\n"
                + "d.mo_code_src,\n"
                + "d.init_lbtype_code,\n"
                + "d.lb_stdqty,\n"
                + "d.lbrule_code,\n"
                + "d.olbrule_code,\n"
                + "d.pspl_fst_type,\n"
                + "d.label_temp_code,\n"
                + "(case when a.store_code is null then b.store_code else a.store_code end) store_code,\n"
                + "(case when d.phase_code is null then b.phase_code else d.phase_code end) phase_code,\n"
                + "(case when d.mo_code is null then a.cust_code else d.cust_code end) cust_code,\n"
                + "(case when d.sup_code is null then a.sup_code else d.sup_code end) sup_code\n"
                + "from bs_lpn_stock a \n"
                + "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n"
                + "left join (\n"
                + "select lpn_id,max(case when lpnattr_type=1 then lpnattr_value else null end) rma_code,\n"
                + "max(case when lpnattr_type=2 then lpnattr_value else null end) label_temp_code,\n"
                + "max(case when lpnattr_type=3 then lpnattr_value else null end) mo_code\n"
                + "from bs_lpn_attr \n"
                + "group by lpn_id\n"
                + ") c on a.lpn_id=c.lpn_id \n"
                + "left join bs_mo d on a.org_code=d.org_code and c.mo_code=d.mo_code\n"
                + "where a.lpn_id in(:lpn_id_list)";
        // The result follows the database order, not the order of the request rows.
        DataTable dsLpn = masterDaoHelper.select(getDsLpn, paramsCheckRow);
        DataRow aprintCodes = DataRowImpl.create();
        String aprintCode = null;
        for (int i = 0; i < dsLpn.size(); i++) {
            DataRow dataRow = dsLpn.get(i);
            // Any mg_type other than 1 adds a localized message naming the row's mtrl_code and
            // mg_type. The row is counted as an error and left out of the returned data_rows.
            if (1 == dataRow.getInt("mg_type")) {
                // A row that already carries a label_temp_code attribute is passed through as is,
                // with no aprint_code added.
                if (dataRow.isNull("label_temp_code")) {
                    //未存在标签模板
                    //获取组织机构参数
                    try {
                        // For mtrl_ptype 2 or 3, org parameter bsp003 is read first and bsp014
                        // only when bsp003 gives null. Other types read bsp014 directly. Both
                        // kinds of rows get aprint_code set.
                        if (2 == dataRow.getInt("mtrl_ptype") || 3 == dataRow.getInt("mtrl_ptype")) {
                            // The organization code of the row is the key for both the
                            // per-organization map and the parameter service. The lookup is
                            // therefore repeated for each row of the same organization unless the
                            // map already holds it.
                            if (aprintCodes.exists(dataRow.getString("org_code"))) {
                                aprintCode = aprintCodes.getString(dataRow.getString("org_code"));
                            } else {
                                aprintCode = bsOrgPrmService.getString(dataRow.getString("org_code"), "bsp003", false);
                                if (aprintCode == null) {
                                    aprintCode = bsOrgPrmService.getString(dataRow.getString("org_code"), "bsp014", true);
                                }
                            }
                            dataRow.setString("aprint_code", aprintCode);
                        } else {
                            if (aprintCodes.exists(dataRow.getString("org_code"))) {
                                aprintCode = aprintCodes.getString(dataRow.getString("org_code"));
                            } else {
                                aprintCode = bsOrgPrmService.getString(dataRow.getString("org_code"), "bsp014", true);
                            }
                            dataRow.setString("aprint_code", aprintCode);
                        }
                        // A row is added only after its lookup has succeeded. When the service
                        // throws, the row is dropped and handled as an error in the catch block.
                        dataRows.add((DataRowImpl) dataRow);
                    } catch (Exception ex) {
                        // The full stack trace is logged for every failure. Only the first three
                        // messages are kept for the user, separated by newlines.
                        this.logger.error(ex.getMessage(), ex);
                        // The pre-increment counts every error, even past the third. For example,
                        // five failures give errorCount 5 but only three message lines.
                        if(++errorCount <= 3) {
                            if (sBuilder.length() > 0) {
                                sBuilder.append("\n");
                            }
                            sBuilder.append(ex.getMessage());
                        }
                    }
                } else {
                    dataRows.add((DataRowImpl) dataRow);
                }
            }else{
                if(++errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(checkHelper.getColumnStatNotOptMsg(dataRow, "mtrl_code", "mg_type"));
                }
            }
        }
        // Only the accepted rows are returned, in query order, each with its extra aprint_code
        // where one was looked up.
        result.setObject("data_rows", dataRows);
        //构造返回的消息内容
        String message = "";
        if (errorCount == 0) {
            // The three format arguments are the request row count, the successes and the errors.
            // For example, 4 request rows with 1 error give {4, 3, 1}. The error variant also
            // appends the kept messages below the summary line.
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{dataTable.size(), dataTable.size() - errorCount, errorCount});
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{dataTable.size(), dataTable.size() - errorCount, errorCount})
                    + "\n" + sBuilder.toString();
        }
        result.setString("result_message", message);
        // The numeric totals repeat the figures used in the message, so the caller can use them
        // without parsing text.
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", dataTable.size() - errorCount);
        result.setInt("total_error_count", errorCount);
        return result;
    }

    /**
     * Field injection works here even though these fields are declared after the methods that use
     * them. Spring fills them before any request is handled.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    @Autowired
    private FormatHelper formatHelper;
    @Autowired
    private BsServiceIntercept bsServiceIntercept;

    /**
     * 獲取打印資料
     *
     * @param params 輸入參數
     * @return 輸出參數
     */
    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        // Both print_method and select_data must be present before anything else runs.
        checkHelper.checkParams(params, new String[]{"print_method", "select_data"}, 3L);
        DataTable selectData = params.getObject("select_data", DataTable.class);
        // Only the first selected row is used, both to resolve the label template and to build the
        // print data. A row without a resolvable label_temp_code fails the check that follows.
        DataRow lpnLabelTempRow = bsLpnStockService.printStockLpnNew(selectData.get(0));
        checkHelper.checkDataRow(lpnLabelTempRow, "label_temp_code", 3L);
        params.setString("label_temp_code", lpnLabelTempRow.getString("label_temp_code"));
        // The template check returns the result row that is sent back. Its prt_tool_type decides
        // the date handling below.
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        // The list only ever holds the first row's lpn_id. The initial capacity of 16 has no
        // effect on the result.
        List<String> lpnIdList = new ArrayList<>(16);
        lpnIdList.add(selectData.get(0).getString("lpn_id"));

        DataTable printDataTable = bsLpnStockService.getStockPrintDataTable(params,lpnIdList);

        checkHelper.translationColumnMap(printDataTable);

        // Only when prt_tool_type is 3 are the listed date columns replaced with formatted
        // date-time strings. Other tool types receive the values unchanged. Keys that are missing
        // or empty are skipped, so a null date is never formatted.
        if (result.getInt("prt_tool_type") == 3) {
            //打印工具类型为3时，转换日期格式
            List<String> dateAttrKeyList = Arrays.asList("mf_date", "used_date", "created_date",
                    "updated_date");
            for (DataRow dataRow : printDataTable.getRows()) {
                for (String key : dateAttrKeyList) {
                    if (dataRow.existsAndNotEmpty(key)) {
                        dataRow.setString(key, formatHelper.formatDateTime(dataRow.getDate(key)));
                    }
                }
            }
        }
        // The print rows are named after the stock table and placed under "print_datas" in the
        // same result row that came from the template check.
        printDataTable.setTableName("bs_lpn_stock");
        result.setObject("print_datas", printDataTable);

        // Both intercept hooks receive the same params and result row, and they run in this order.
        // cur_uri is added to params only after the first hook, so only the second hook sees the
        // request URI.
        checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.getPrintDataOfLpnStock(params, result));
        params.setObject("cur_uri",requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.bsGetWebPrintDataApi(params, result));
        return result;
    }

    /**
     * 更新打印資料
     *
     * @param params 輸入參數
     * @return 輸出參數
     */
    @ResponseBody
    @PostMapping("/updatePrintData")
    @MasterTransactional
    public DataRow updatePrintData(@RequestBody final Params params) {

        // select_data is required. Each of its rows becomes one log entry.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);


        // Each entry has log_type "m", holds the whole selected row as log_data, uses the row's
        // lpn as doc_code and carries a localized remark.
        for (DataRow dataRow : selectData.getRows()) {
            //新增日志数据
            DataRow logParams = new DataRowImpl();
            logParams.setString("log_type", "m");
            logParams.setObject("log_data", dataRow);
            logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "lpn"));
            logParams.setString("remark", messageHelper.get("bs.msg.0495"));
            masterDaoHelper.insertImsLog(logParams);
        }

        // The only writes are the log rows, and the caller gets back an empty row.
        DataRow result = DataRowImpl.create();
        return result;
    }
}
