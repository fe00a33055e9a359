package com.renvevex.ims.mes.model;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.util.CheckHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Data model under "mes/mesMoSin". queryLb lists label rows for an MO, either to pick for a sin
 * or, with sin_code, those already on it.
 */
@DataModel("mes/mesMoSin")
public class MesMoSinModel extends MasterDataModel implements SubmitOperation {

    @Autowired
    private CheckHelper checkHelper;

   /**
     * query lb list
     *
     * @param params condition field {type = '0' to query zb list type = '1' to query zzb list}
     * @return table data
     */
    @SuppressWarnings("unchecked")
    @ResponseBody
    @RequestMapping(value = {"/queryLb"}, method = RequestMethod.POST)
    public DataTable queryLb(@RequestBody final Params params) {
        // mo_code, org_code and type are required before any look-up.
        checkHelper.checkParams(params, new String[]{"mo_code", "org_code", "type"}, 3L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String type = params.getString("type");
        String sql;

        //mo
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1L);
        // Label queries are limited to rows created between the MO's creation and one day past the
        // current server time. The extra day keeps rows stamped up to now inside the inclusive
        // between.
        params.setDate("before_date", bsMoDataRow.getDate("created_date"));
        params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        if(params.existsAndNotEmpty("sin_code")) {
            DataRow mesMoSinDataRow = checkHelper.checkData("mes_mo_sin", params, 1L);
            // With a sin_code, the mes_mo_sin row must exist, and sin line look-ups use a window
            // from that sin's creation instead of the MO's.
            params.setDate("sin_before_date", mesMoSinDataRow.getDate("created_date"));
            params.setDate("sin_after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        }

        DataTable mesMoLbDataTable;
        // Switching on a null String throws NullPointerException. Any type other than "0" or "1"
        // returns null.
        switch (type) {
            case "0":
                // Finished labels of this MO (wp_rs = 1, is_wp_cmp = 'y', not transferred, sdcl or
                // changed, non-zero quantity) that are not yet on any sin line. A match on lb_code
                // or ext_lb_code counts, and for is_cpx_pack = 'y' so does a sin line of any MO.
                // Labels in bs_rc_lpn without a bs_rc_pass row are excluded. So are labels that
                // another MO has with the same is_cpx_pack and is_wp_cmp = 'n'. The null ext
                // columns give the rows the same columns as type 1.
                sql = "select mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, mml.wp_rs, mml.lb_qty, mml.pallet_code, mml.sku_code, mml.prod_lotno, mml.lbtype_code, bl.lbtype_name, bl.lpn_type as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type \n" +
                        "from mes_mo_lb mml\n" +
                        " left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n" +
                        "where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.is_tf_lb = 'n' and  mml.wp_rs = 1 and mml.is_wp_cmp = 'y' and mml.is_sdcl = 'n' and mml.is_chg_lb = 'n' and mml.lb_qty <> 0 and mml.created_date between :before_date and :after_date\n" +
                        "and not exists\n" +
                        " (select mmsl.lb_code from mes_mo_sin_lb mmsl where mmsl.org_code = mml.org_code and (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code) and (mmsl.mo_code = mml.mo_code or mml.is_cpx_pack = 'y') and mmsl.created_date between :before_date and :after_date) and not exists\n" +
                        " (select brl.lpn from bs_rc_lpn brl where brl.lpn = mml.lb_code and brl.org_code = mml.org_code and not exists\n" +
                        " (select brp.lpn from bs_rc_pass brp where brp.lpn = brl.lpn and brp.org_code = brl.org_code )) and not exists (select 1 from mes_mo_lb x where x.org_code = mml.org_code and x.mo_code <> mml.mo_code and x.lb_code = mml.lb_code and x.is_cpx_pack = mml.is_cpx_pack and x.is_wp_cmp = 'n')";
                // With a sin_code the list is turned around: only labels already on that sin's
                // lines, inside the sin's window, are returned.
                if (params.existsAndNotEmpty("sin_code")) {
                    sql = "select mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, mml.wp_rs, mml.lb_qty, mml.pallet_code, mml.sku_code, mml.prod_lotno, mml.lbtype_code, bl.lbtype_name, bl.lpn_type as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type \n" +
                            "from mes_mo_lb mml\n" +
                            " left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n" +
                            "where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.is_tf_lb = 'n' and  mml.wp_rs = 1 and mml.is_wp_cmp = 'y' and mml.is_sdcl = 'n' and mml.is_chg_lb = 'n' and mml.lb_qty <> 0 and mml.created_date between :before_date and :after_date\n" +
                            "and exists\n" +
                            " (select mmsl.lb_code from mes_mo_sin_lb mmsl where mmsl.org_code = mml.org_code and (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code) and (mmsl.mo_code = mml.mo_code or mml.is_cpx_pack = 'y') and mmsl.sin_code =:sin_code and mmsl.created_date between :sin_before_date and :sin_after_date)";
                }
                // This check runs after the sin_code choice above and replaces whichever query was
                // picked, so phase_type 5 keeps its own pair of queries. They match the pair above
                // but also return heat_code and heat_lotno from mes_mo_lb_mas. A change to the
                // filters above must be repeated here.
                if (5 == bsMoDataRow.getInt("phase_type")) {
                    sql = "select mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, mml.wp_rs, mml.lb_qty, mml.pallet_code, mml.sku_code, mml.prod_lotno, mml.lbtype_code, bl.lbtype_name, bl.lpn_type as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type, mes_mo_lb_mas.heat_code, mes_mo_lb_mas.heat_lotno \n" +
                            "from mes_mo_lb mml\n" +
                            " left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n"+
                            "left join mes_mo_lb_mas on mml.org_code = mes_mo_lb_mas.org_code and mes_mo_lb_mas.mo_code = mml.mo_code \n" +
                            " and mes_mo_lb_mas.lb_code = mml.lb_code \n" +
                            "where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.is_tf_lb = 'n' and  mml.wp_rs = 1 and mml.is_wp_cmp = 'y' and mml.is_sdcl = 'n' and mml.is_chg_lb = 'n' and mml.lb_qty <> 0 and mml.created_date between :before_date and :after_date\n" +
                            "and not exists\n" +
                            " (select mmsl.lb_code from mes_mo_sin_lb mmsl where mmsl.org_code = mml.org_code and (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code) and (mmsl.mo_code = mml.mo_code or mml.is_cpx_pack = 'y') and mmsl.created_date between :before_date and :after_date) and not exists\n" +
                            " (select brl.lpn from bs_rc_lpn brl where brl.lpn = mml.lb_code and brl.org_code = mml.org_code and not exists\n" +
                            " (select brp.lpn from bs_rc_pass brp where brp.lpn = brl.lpn and brp.org_code = brl.org_code ))  and not exists (select 1 from mes_mo_lb x where x.org_code = mml.org_code and x.mo_code <> mml.mo_code and x.lb_code = mml.lb_code and x.is_cpx_pack = mml.is_cpx_pack and x.is_wp_cmp = 'n')";
                    if (params.existsAndNotEmpty("sin_code")) {
                        sql = "select mml.org_code, mml.mo_code, mml.is_cpx_pack, mml.lb_code, mml.wp_rs, mml.lb_qty, mml.pallet_code, mml.sku_code, mml.prod_lotno, mml.lbtype_code, bl.lbtype_name, bl.lpn_type as lb_lpn_type, null ext_lb_code, null extlbtype_code, null extlb_lpn_type , mes_mo_lb_mas.heat_code, mes_mo_lb_mas.heat_lotno \n" +
                                "from mes_mo_lb mml\n" +
                                " left join bs_lbtype bl on bl.org_code = mml.org_code and bl.lbtype_code = mml.lbtype_code\n"+
                                "left join mes_mo_lb_mas on mml.org_code = mes_mo_lb_mas.org_code and mes_mo_lb_mas.mo_code = mml.mo_code \n" +
                                " and mes_mo_lb_mas.lb_code = mml.lb_code \n" +
                                "where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.is_tf_lb = 'n' and  mml.wp_rs = 1 and mml.is_wp_cmp = 'y' and mml.is_sdcl = 'n' and mml.is_chg_lb = 'n' and mml.lb_qty <> 0 and mml.created_date between :before_date and :after_date\n" +
                                "and exists\n" +
                                " (select mmsl.lb_code from mes_mo_sin_lb mmsl where mmsl.org_code = mml.org_code and (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code) and (mmsl.mo_code = mml.mo_code or mml.is_cpx_pack = 'y') and mmsl.sin_code =:sin_code and mmsl.created_date between :sin_before_date and :sin_after_date)";
                    }
                }
                mesMoLbDataTable = masterDaoHelper.select(sql, params);
                // An empty result is returned before any enrichment, so no sku or lot fields are
                // added.
                if(mesMoLbDataTable.isEmpty()){
                    return mesMoLbDataTable;
                }
                if (params.existsAndNotEmpty("sin_code")) {
                    sql = "select org_code, mo_code, lb_code, sku_code, pallet_code, prod_lotno from mes_mo_sin_lb where org_code =:org_code and sin_code =:sin_code and created_date between :sin_before_date and :sin_after_date";
                    DataTable mesMoSinLbDataTable = masterDaoHelper.select(sql, params);
                    if (mesMoSinLbDataTable.isNotEmpty()) {
                        // Sin lines are matched to labels first by mo_code, then by lb_code. When
                        // a label has several sin lines, the first one's sku_code, pallet_code and
                        // prod_lotno are used. is_exists marks the rows that were overlaid.
                        Map<String, List<DataRow>> mesMoSinLbByMoCode = mesMoSinLbDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));
                        Map<String, List<DataRow>> mesMoLbByMoCode = mesMoLbDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));
                        if (mesMoSinLbByMoCode.size() > 0) {
                            for (Map.Entry<String, List<DataRow>> entry : mesMoLbByMoCode.entrySet()) {
                                String key = entry.getKey();
                                List<DataRow> mesMoLbList = entry.getValue();
                                if (mesMoSinLbByMoCode.containsKey(key)) {
                                    List<DataRow> mesMoSinLbList = mesMoSinLbByMoCode.get(key);
                                    Map<String, List<DataRow>> mesMoSinLbByLbCode = mesMoSinLbList.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
                                    for (DataRow mesMoLb : mesMoLbList) {
                                        if (mesMoSinLbByLbCode.containsKey(mesMoLb.getString("lb_code"))) {
                                            List<DataRow> curMesMoSinLbList = mesMoSinLbByLbCode.get(mesMoLb.getString("lb_code"));
                                            if (curMesMoSinLbList.size() > 0) {
                                                DataRow mesMoSinLb = curMesMoSinLbList.get(0);
                                                mesMoLb.setString("sku_code", mesMoSinLb.getString("sku_code"));
                                                mesMoLb.setString("pallet_code", mesMoSinLb.getString("pallet_code"));
                                                mesMoLb.setString("prod_lotno", mesMoSinLb.getString("prod_lotno"));
                                                mesMoLb.setString("is_exists", "y");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Rows with no sin line keep their own values. Only a sku_code column that is
                    // present but empty falls back to the MO's prod_sku_code. A missing column is
                    // left as is.
                    for (DataRow mesMoLb : mesMoLbDataTable.getRows()) {
                        if (mesMoLb.notExistsOrIsEmpty("is_exists")) {
                            if(mesMoLb.existsAndIsEmpty("sku_code")){
                                mesMoLb.setString("sku_code", bsMoDataRow.getString("prod_sku_code"));
                            }
                        }
                    }
                } else {
                    // The table returned by mesMoSinLbNewList replaces the query result, and
                    // findSkuCode runs on the replacement.
                    mesMoLbDataTable = mesMoSinLbNewList(mesMoLbDataTable, params);
                    this.findSkuCode(orgCode, moCode, mesMoLbDataTable);
                }

                // This runs after the overlay, so lb_prod_lotno carries the sin line's lot number
                // when one matched.
                for (DataRow mesMoLb : mesMoLbDataTable.getRows()) {
                    if (mesMoLb.existsAndNotEmpty("prod_lotno")) {//old = prod_lotno
                        mesMoLb.setString("lb_prod_lotno", mesMoLb.getString("prod_lotno"));//new = lb_prod_lotno
                    }
                }

                return mesMoLbDataTable;
            case "1":

                // Transfer rows of this MO whose label type changed and whose old label is not on
                // a sin line of this MO. The old label must not be held in bs_rc_lpn without a
                // bs_rc_pass row. The new label must be an eligible finished mes_mo_lb label of
                // this MO that is itself not yet on a sin line or held.
                sql = "select l.org_code, l.mo_code, l.mo_tpwp_id, l.lb_code, l.new_lb_code ext_lb_code, l.lbtype_code, l.new_lbtype_code extlbtype_code, b.lbtype_name, b.lpn_type lb_lpn_type, e.lpn_type extlb_lpn_type\n" +
                        "from mes_mo_tflb l left join bs_lbtype b on b.org_code = l.org_code and b.lbtype_code = l.lbtype_code\n" +
                        " left join bs_lbtype e on e.org_code = l.org_code and e.lbtype_code = l.new_lbtype_code\n" +
                        " where l.org_code =:org_code and l.mo_code =:mo_code and l.created_date between :before_date and :after_date and l.lbtype_code <> l.new_lbtype_code and not exists( select 1 from mes_mo_sin_lb mmsl where mmsl.org_code =:org_code and mmsl.mo_code =:mo_code and mmsl.lb_code = l.lb_code and l.created_date between :before_date and :after_date) " +
                        " and not exists\n" +
                        " (select brl.lpn from bs_rc_lpn brl where brl.lpn = l.lb_code and brl.org_code = l.org_code\n" +
                        " and not exists\n" +
                        " (select brp.lpn from bs_rc_pass brp where brp.lpn = brl.lpn and brp.org_code = brl.org_code ))\n" +
                        " and exists\n" +
                        " (select 1 from mes_mo_lb mml where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.is_tf_lb = 'n' and mml.wp_rs = 1 and mml.is_wp_cmp = 'y' and mml.is_sdcl = 'n' and mml.is_chg_lb = 'n' and mml.lb_qty <> 0 and l.new_lb_code = mml.lb_code and l.new_lbtype_code = mml.lbtype_code and mml.created_date between :before_date and :after_date and not exists\n" +
                        " (select 1 from mes_mo_sin_lb mmsl where mmsl.org_code = mml.org_code and mmsl.created_date between :before_date and :after_date and  (mmsl.lb_code = mml.lb_code or mmsl.ext_lb_code = mml.lb_code) and (mmsl.mo_code = mml.mo_code or mml.is_cpx_pack = 'y')) and not exists\n" +
                        " (select brl.lpn from bs_rc_lpn brl where brl.lpn = mml.lb_code and brl.org_code = mml.org_code and not exists\n" +
                        " (select brp.lpn from bs_rc_pass brp where brp.lpn = brl.lpn and brp.org_code = brl.org_code ))) ";

                if(params.existsAndNotEmpty("sin_code")) {
                    // With a sin_code: transfer rows of this MO whose old or new label is on that
                    // sin's lines, with both mes_mo_sin and mes_mo_sin_lb inside the sin's window.
                    sql = "select l.org_code, l.mo_code, l.lb_code, l.mo_tpwp_id, l.new_lb_code ext_lb_code, l.lbtype_code, l.new_lbtype_code extlbtype_code, b.lbtype_name, b.lpn_type lb_lpn_type, e.lpn_type extlb_lpn_type\n" +
                            " from mes_mo_tflb l left join bs_lbtype b on b.org_code = l.org_code and b.lbtype_code = l.lbtype_code\n" +
                            " left join bs_lbtype e on e.org_code = l.org_code and e.lbtype_code = l.new_lbtype_code\n" +
                            " where l.org_code =:org_code and l.mo_code =:mo_code and l.created_date between :before_date and :after_date and l.lbtype_code <> l.new_lbtype_code and exists (select 1 from mes_mo_sin mms inner join mes_mo_sin_lb mmsl on mms.org_code = mmsl.org_code and mms.sin_code = mmsl.sin_code where mms.org_code =:org_code and mms.mo_code =:mo_code and (mmsl.lb_code = l.new_lb_code or mmsl.lb_code = l.lb_code) and mms.sin_code = :sin_code and mms.created_date between :sin_before_date and :sin_after_date and mmsl.created_date between :sin_before_date and :sin_after_date)";

                }

                DataTable tfDataTable = masterDaoHelper.select(sql, params);
                if(tfDataTable.isNotEmpty()) {

                    Set<String> set;
                    DataRow dataRow;
                    DataRow bsMoTpwpDataRow;
                    Map<String, List<DataRowImpl>> tfLbGrp;
                    List<List<String>> grpList;
                    List<DataRowImpl> mesMoLbList;

                    set = tfDataTable.stream().map(mesMoLbtf -> mesMoLbtf.getString("mo_tpwp_id")).collect(Collectors.toSet());
                    dataRow = DataRowImpl.create();
                    // The bs_mo_tpwp look-up uses one mo_tpwp_id taken from the set. Its
                    // label_temp_code and lb_stdqty are copied to every transfer row, even when
                    // the rows carry more than one id. If no bs_mo_tpwp row is found, neither
                    // field is set.
                    dataRow.setString("mo_tpwp_id", new ArrayList<>(set).get(0));

                    sql = "select label_temp_code, lb_stdqty from bs_mo_tpwp where mo_tpwp_id =:mo_tpwp_id";
                    bsMoTpwpDataRow = masterDaoHelper.selectOne(sql, dataRow);
                    if(null != bsMoTpwpDataRow) {
                        tfDataTable.forEach(mesMoTfLb -> {
                            mesMoTfLb.setString("label_temp_code", bsMoTpwpDataRow.getString("label_temp_code"));
                            mesMoTfLb.setNumeric("lb_stdqty", bsMoTpwpDataRow.getNumeric("lb_stdqty"));
                        });
                    }

                    set = tfDataTable.stream().map(mesMoLbtf -> mesMoLbtf.getString("lb_code")).collect(Collectors.toSet());
                    tfLbGrp = tfDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
                    // lb_code values go into the IN list in groups built by BsUtils.splitList with
                    // size 500, one query per group.
                    grpList = BsUtils.splitList(new ArrayList<>(set), 500);
                    mesMoLbList = new ArrayList<>(set.size());
                    sql = "select m.org_code, m.mo_code, m.lb_code, m.wp_rs, m.lb_qty, m.is_cpx_pack, m.sku_code, m.prod_lotno, m.pallet_code from mes_mo_lb m where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code) and m.created_date between :before_date and :after_date";
                    for (List<String> grp : grpList) {
                        params.setObject("lb_code", grp);
                        DataTable mesMoLbDataTbale = masterDaoHelper.select(sql, params);
                        mesMoLbList.addAll(mesMoLbDataTbale.getRows());
                    }

                    // The old label's mes_mo_lb columns (wp_rs, lb_qty, is_cpx_pack, sku_code,
                    // prod_lotno, pallet_code) are copied into every transfer row with that
                    // lb_code.
                    for (DataRowImpl mesMoLb : mesMoLbList) {
                        if(tfLbGrp.containsKey(mesMoLb.getString("lb_code"))) {
                            List<DataRowImpl> tfDataList = tfLbGrp.get(mesMoLb.getString("lb_code"));
                            if(null != tfDataList) {
                                for (DataRow tfData : tfDataList) {
                                    tfData.addAll(mesMoLb);
                                }
                            }
                        }
                    }

                    if(params.existsAndNotEmpty("sin_code")) {
                        // Unlike type 0, this sin line query is limited to this MO and matched on
                        // lb_code only. The first line per label wins.
                        sql = "select org_code, mo_code, lb_code, sku_code, pallet_code, prod_lotno from mes_mo_sin_lb where org_code =:org_code and sin_code =:sin_code and mo_code =:mo_code and created_date between :sin_before_date and :sin_after_date";
                        DataTable mesMoSinLbDataTable = masterDaoHelper.select(sql, params);
                        if (mesMoSinLbDataTable.isNotEmpty()) {
                            Map<String, List<DataRow>> mesMoSinLbByLBCode = mesMoSinLbDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
                            if (mesMoSinLbByLBCode.size() > 0) {
                                for (DataRow tfData : tfDataTable.getRows()) {
                                    if (mesMoSinLbByLBCode.containsKey(tfData.getString("lb_code"))) {
                                        List<DataRow> mesMoSinLbList = mesMoSinLbByLBCode.get(tfData.getString("lb_code"));
                                        if (mesMoSinLbList.size() > 0) {
                                            DataRow mesMoSinLb = mesMoSinLbList.get(0);
                                            tfData.setString("sku_code", mesMoSinLb.getString("sku_code"));
                                            tfData.setString("pallet_code", mesMoSinLb.getString("pallet_code"));
                                            tfData.setString("prod_lotno", mesMoSinLb.getString("prod_lotno"));
                                            tfData.setString("is_exists", "y");
                                        }
                                    }
                                }
                            }
                        }
                        // Unmatched rows with an empty sku_code fall back to the request MO's
                        // prod_sku_code.
                        for(DataRow tfData : tfDataTable.getRows()) {
                            if (tfData.notExistsOrIsEmpty("is_exists")) {
                                if (tfData.existsAndIsEmpty("sku_code")) {
                                    tfData.setString("sku_code", bsMoDataRow.getString("prod_sku_code"));
                                }
                            }
                        }
                    }
                    if(params.notExistsOrIsEmpty("sin_code")) {
                        this.findSkuCode(orgCode, moCode, tfDataTable);
                    }

                    for(DataRow tfData : tfDataTable.getRows()) {
                        if (tfData.existsAndNotEmpty("prod_lotno")) {//old = prod_lotno
                            tfData.setString("lb_prod_lotno", tfData.getString("prod_lotno"));//new = lb_prod_lotno
                        }
                    }

                    List<DataRow> temp;

                    // Only transfer rows whose old label is a cpx pack lead to the search for
                    // other MOs. Without any, the table is returned as built.
                    temp = tfDataTable.stream().filter(sinLb -> sinLb.existsAndNotEmpty("is_cpx_pack") &&  "y".equals(sinLb.getString("is_cpx_pack"))).collect(Collectors.toList());
                    if(temp.size() == 0) {
                        return tfDataTable;
                    }

                    DataTable otherCpxDataTable;
                    DataTable otherDataTable;

                    Set<String> extLbCodeSet = temp.stream().map(tfLb -> tfLb.getString("ext_lb_code")).collect(Collectors.toSet());
                    Set<String> extlbtypeCodeSet = temp.stream().map(tfLb -> tfLb.getString("extlbtype_code")).collect(Collectors.toSet());
                    params.setObject("lb_code", new ArrayList<>(extLbCodeSet));
                    // Only one lbtype_code taken from the set of new label types is used.
                    // Candidate labels of other MOs must have that type.
                    params.setString("lbtype_code", new ArrayList<>(extlbtypeCodeSet).get(0));
                    // Other MOs holding an eligible finished cpx-pack label with the same code as
                    // one of the new labels. Those MOs' transfer rows are then added to the
                    // result.
                    String mesMoLbSql = "select org_code, mo_code, lb_code\n" +
                            " from mes_mo_lb\n" +
                            " where org_code =:org_code and mo_code <>:mo_code and lb_code in (:lb_code) and lbtype_code =:lbtype_code and wp_rs = 1 and is_wp_cmp = 'y' and is_cpx_pack = 'y' and is_tf_lb = 'n' and is_sdcl = 'n' and is_chg_lb = 'n' and lb_qty <> 0 and created_date between :before_date and :after_date";
                    otherCpxDataTable = masterDaoHelper.select(mesMoLbSql, params);
                    if(otherCpxDataTable.isNotEmpty()) {
                        Set<String> cpxMoList = otherCpxDataTable.stream().map(otherCpx -> otherCpx.getString("mo_code")).collect(Collectors.toSet());
                        if(cpxMoList.size() > 0) {
                            // mo_code in params changes from the request's single code to a list
                            // of the other MO codes. otherSql depends on this for its in
                            // (:mo_code) filters.
                            params.setObject("mo_code", new ArrayList<>(cpxMoList));
                            // Transfer rows of those MOs onto the same new labels, with template
                            // values joined directly from bs_mo_tpwp. The sin_code variant below
                            // drops the bs_rc_lpn hold filter and checks sin lines against the
                            // sin's window.
                            String otherSql = "select l.org_code, l.mo_code, l.lb_code, l.new_lb_code ext_lb_code, l.lbtype_code, l.new_lbtype_code extlbtype_code, b.lbtype_name, b.lpn_type lb_lpn_type, e.lpn_type extlb_lpn_type, t.label_temp_code, t.lb_stdqty\n" +
                                    "from mes_mo_tflb l left join bs_lbtype b on b.org_code = l.org_code and b.lbtype_code = l.lbtype_code\n" +
                                    " left join bs_lbtype e on e.org_code = l.org_code and e.lbtype_code = l.new_lbtype_code\n" +
                                    " left join bs_mo_tpwp t on t.mo_tpwp_id = l.mo_tpwp_id\n" +
                                    "where l.org_code =:org_code and l.mo_code in (:mo_code) and l.new_lb_code in (:lb_code) and l.lbtype_code <> l.new_lbtype_code\n" +
                                    "and not exists(select 1 from mes_mo_sin_lb mmsl  where mmsl.org_code =:org_code and mmsl.mo_code in (:mo_code) and mmsl.lb_code = l.lb_code and mmsl.created_date between :before_date and :after_date) and not exists\n" +
                                    " (select brl.lpn from bs_rc_lpn brl where brl.lpn = l.lb_code and brl.org_code = l.org_code\n" +
                                    " and not exists\n" +
                                    " (select brp.lpn from bs_rc_pass brp where brp.lpn = brl.lpn and brp.org_code = brl.org_code ))\n";
                            if(params.existsAndNotEmpty("sin_code")) {
                                otherSql = "select l.org_code, l.mo_code, l.lb_code, l.new_lb_code ext_lb_code, l.lbtype_code, l.new_lbtype_code extlbtype_code, b.lbtype_name, b.lpn_type lb_lpn_type, e.lpn_type extlb_lpn_type, t.label_temp_code, t.lb_stdqty\n" +
                                        "from mes_mo_tflb l left join bs_lbtype b on b.org_code = l.org_code and b.lbtype_code = l.lbtype_code\n" +
                                        " left join bs_lbtype e on e.org_code = l.org_code and e.lbtype_code = l.new_lbtype_code\n" +
                                        " left join bs_mo_tpwp t on t.mo_tpwp_id = l.mo_tpwp_id\n" +
                                        "where l.org_code =:org_code and l.mo_code in (:mo_code) and l.new_lb_code in (:lb_code) and l.lbtype_code <> l.new_lbtype_code\n" +
                                        "and not exists(select 1 from mes_mo_sin_lb mmsl  where mmsl.org_code =:org_code and mmsl.mo_code in (:mo_code) and mmsl.lb_code = l.lb_code and mmsl.created_date between :sin_before_date and :sin_after_date) ";
                            }

                            otherDataTable = masterDaoHelper.select(otherSql, params);
                            if(null != otherDataTable) {
                                Map<String, List<DataRowImpl>> tfLbByMo = otherDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));
                                // tfLbGrp is rebuilt from the other MOs' transfer rows, grouped by
                                // old lb_code across all of those MOs. The per-MO loop below
                                // merges through it.
                                tfLbGrp = otherDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));

                                if (tfLbByMo.size() > 0) {
                                    for (Map.Entry<String, List<DataRowImpl>> entry : tfLbByMo.entrySet()) {
                                        String cpxMoCode = entry.getKey();
                                        List<DataRowImpl> values = entry.getValue();

                                        set = values.stream().map(mesMoLbtf -> mesMoLbtf.getString("lb_code")).collect(Collectors.toSet());

                                        grpList = BsUtils.splitList(new ArrayList<>(set), 500);

                                        mesMoLbList = new ArrayList<>(values.size());

                                        sql = "select m.org_code, m.mo_code, m.lb_code, m.wp_rs, m.lb_qty, m.is_cpx_pack, m.sku_code, m.prod_lotno, m.pallet_code\n" +
                                                " from mes_mo_lb m\n" +
                                                " where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code) and m.created_date between :before_date and :after_date";


                                        dataRow = DataRowImpl.create();
                                        dataRow.setString("org_code", params.getString("org_code"));
                                        dataRow.setString("mo_code", cpxMoCode);

                                        // Each other MO must exist in bs_mo. Its own created_date
                                        // starts the window for its label look-ups.
                                        DataRow otherMoDataRow = checkHelper.checkData("bs_mo", dataRow, 1L);
                                        // From here params is changed for the rest of the request:
                                        // mo_code becomes this other MO's code (replacing the list
                                        // set above) and before_date/after_date become its window.
                                        // Later queries in this iteration, including the sin_code
                                        // overlay, run against the other MO, not the one in the
                                        // request.
                                        params.setString("mo_code", cpxMoCode);
                                        params.setDate("before_date", otherMoDataRow.getDate("created_date"));
                                        params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));


                                        for (List<String> grp : grpList) {
                                            params.setObject("lb_code", grp);
                                            DataTable mesMoLbDataTbale = masterDaoHelper.select(sql, params);
                                            mesMoLbList.addAll(mesMoLbDataTbale.getRows());
                                        }

                                        // Each other MO's mes_mo_lb columns are merged into its
                                        // transfer rows by old lb_code, as done above for the
                                        // request MO.
                                        for (DataRowImpl mesMoLb : mesMoLbList) {
                                            if (tfLbGrp.containsKey(mesMoLb.getString("lb_code"))) {
                                                List<DataRowImpl> otherTfDataList = tfLbGrp.get(mesMoLb.getString("lb_code"));
                                                if (null != otherTfDataList) {
                                                    for (DataRow otherTfData : otherTfDataList) {
                                                        otherTfData.addAll(mesMoLb);
                                                    }
                                                }
                                            }
                                        }

                                        // The sin overlay for this MO uses the sin_code with this
                                        // MO's mo_code. Rows left empty take this MO's
                                        // prod_sku_code, not the request MO's.
                                        if (params.existsAndNotEmpty("sin_code")) {
                                            sql = "select org_code, mo_code, lb_code, sku_code, pallet_code, prod_lotno from mes_mo_sin_lb where org_code =:org_code and sin_code =:sin_code and mo_code =:mo_code and created_date between :sin_before_date and :sin_after_date";
                                            DataTable mesMoSinLbDataTable = masterDaoHelper.select(sql, params);
                                            if (mesMoSinLbDataTable.isNotEmpty()) {
                                                Map<String, List<DataRow>> mesMoSinLbByLBCode = mesMoSinLbDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
                                                if (mesMoSinLbByLBCode.size() > 0) {
                                                    for (DataRow otherTfData : values) {
                                                        if (mesMoSinLbByLBCode.containsKey(otherTfData.getString("lb_code"))) {
                                                            List<DataRow> mesMoSinLbList = mesMoSinLbByLBCode.get(otherTfData.getString("lb_code"));
                                                            if (mesMoSinLbList.size() > 0) {
                                                                DataRow mesMoSinLb = mesMoSinLbList.get(0);
                                                                otherTfData.setString("sku_code", mesMoSinLb.getString("sku_code"));
                                                                otherTfData.setString("pallet_code", mesMoSinLb.getString("pallet_code"));
                                                                otherTfData.setString("prod_lotno", mesMoSinLb.getString("prod_lotno"));
                                                                otherTfData.setString("is_exists", "y");
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            for (DataRow otherTfData : values) {
                                                if (otherTfData.notExistsOrIsEmpty("is_exists")) {
                                                    if(otherTfData.existsAndIsEmpty("sku_code")){
                                                        otherTfData.setString("sku_code", otherMoDataRow.getString("prod_sku_code"));
                                                    }
                                                }
                                            }
                                        }
                                        // Without a sin_code, an empty sku_code of another MO's
                                        // row takes that MO's prod_sku_code directly; findSkuCode
                                        // is not called for these rows.
                                        if (params.notExistsOrIsEmpty("sin_code")) {
                                            for (DataRow otherTfData : values) {
                                                if(otherTfData.existsAndIsEmpty("sku_code")){
                                                    otherTfData.setString("sku_code", otherMoDataRow.getString("prod_sku_code"));
                                                }
                                            }
                                        }
                                        for (DataRow otherTfData : values) {
                                            if (otherTfData.existsAndNotEmpty("prod_lotno")) {//old = prod_lotno
                                                otherTfData.setString("lb_prod_lotno", otherTfData.getString("prod_lotno"));//new = lb_prod_lotno
                                            }
                                        }
                                        // This MO's transfer rows are added to the rows of
                                        // tfDataTable, so the returned table can hold rows for
                                        // several mo_code values.
                                        tfDataTable.getRows().addAll(values);
                                    }
                                }
                            }
                        }
                    }
                }
                // Type 1 returns tfDataTable even when no transfer rows matched.
                return tfDataTable;
            default:
                return null;
        }
    }
}
