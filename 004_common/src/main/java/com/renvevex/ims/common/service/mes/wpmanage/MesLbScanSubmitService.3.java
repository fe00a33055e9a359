package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * 科目码检验
     */
    public DataRow accLbCheck(DataRow params) {
        //参数检验
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code",
                "oacclb_code", "nacclb_code", "lb_code"}, 3L);

        // Finds the rows currently holding the old code for this label. If there are none, there
        // is nothing to replace and the scan is rejected.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("mo_code", params.getString("mo_code"));
        dataRow.setString("lb_code", params.getString("lb_code"));
        dataRow.setString("acclb_code", params.getString("oacclb_code"));
        String acclbSql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date\n" +
                " from mes_mo_lb_acclb\n" +
                "  where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and acclb_code =:acclb_code";
        DataTable dataTable = masterDaoHelper.select(acclbSql, dataRow);
        if( dataTable.isEmpty() ){
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow,
                    new String[]{"org_code", "mo_code", "acclb_code"}));
        }
        // Every row holding the old code is checked. A failure on any one of them aborts the whole
        // scan.
        for (DataRow mesMoLbAcclbDataRow : dataTable.getRows() ) {
            DataRow accLb = DataRowImpl.create();
            accLb.setString("org_code", params.getString("org_code"));
            accLb.setString("acclb_code", params.getString("nacclb_code"));
            accLb.setString("bs_mo_lb_stdacc_id", mesMoLbAcclbDataRow.getString("bs_mo_lb_stdacc_id"));
            String sql = "select blt.label_temp_name, blt.prt_tool_type, wp.wp_code chk_wp_code, wp.wp_name chk_wp_name, o.olbrule_name, l.lbtype_name sub_lbtype_name, l.lb_crt_type, r.lbrule_name sub_lbrule_name, c.mtrl_name, b.bs_mo_lb_stdacc_id, b.org_code, b.mo_code, b.mo_tpwp_id, b.sub_lbtype_code, b.sub_lbrule_code, b.olbrule_code, b.lb_cnt, b.label_temp_code, b.is_chk_ootime, b.is_inside_lb, b.is_chk_tfcmp, b.cust_code, b.mtrl_code\n" +
                    " from bs_mo_lb_stdacc b\n" +
                    " left join bs_lbtype l on l.org_code = b.org_code and l.lbtype_code = b.sub_lbtype_code\n" +
                    " left join bs_lbrule r on r.org_code = b.org_code and r.lbrule_code = b.sub_lbrule_code\n" +
                    " left join bs_mtrl c on c.org_code = b.org_code and c.mtrl_code = b.mtrl_code\n" +
                    " left join bs_olbrule o on o.org_code = b.org_code and o.olbrule_code = b.olbrule_code\n" +
                    " left join bs_label_temp blt on blt.label_temp_code = b.label_temp_code\n" +
                    " left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = b.mo_tpwp_id\n" +
                    " left join bs_wp wp on bmt.org_code = wp.org_code and bmt.wp_code = wp.wp_code\n" +
                    "where b.org_code =:org_code and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id and bs_mo_lb_stdacc_id =:bs_mo_lb_stdacc_id";
            // The parameters come from the existing acclb row, so mo_code, mo_tpwp_id and
            // bs_mo_lb_stdacc_id are the old code's values, not the new code's.
            DataTable bsMoLbStdaccDataTable = masterDaoHelper.select(sql, mesMoLbAcclbDataRow);
            if( bsMoLbStdaccDataTable.isEmpty() ){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1117", new Object[]{params.getString("nacclb_code")}));
            }
            if( bsMoLbStdaccDataTable.isNotEmpty() ){
                // Each configuration row gets the order's phase_code because the single-row check
                // reads it to look up the mesp0125 phase parameter.
                DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);
                for (DataRow bsMoLbStdAcclb : bsMoLbStdaccDataTable.getRows() ) {
                    bsMoLbStdAcclb.setString("phase_code", moInfo.getString("phase_code"));
                }

                List<String> errorMsgs = new ArrayList<>();
                List<DataRowImpl> bsMoLbStdaccDataRows = checkBsMoLbStdacc(bsMoLbStdaccDataTable.getRows(), accLb, errorMsgs);
                // Fails only when no configuration row accepted the new code. The first collected
                // message is thrown, and if any row passed, the other rows' errors are dropped.
                if( bsMoLbStdaccDataRows.size() == 0 && errorMsgs.size() > 0 ){
                    throw new BusinessException(errorMsgs.get(0));
                }
            }
        }

        DataRow returnRow = DataRowImpl.create();
        // The result is the old code's rows as read, not the filtered configuration rows.
        returnRow.setObject("mes_mo_lb_acclb", dataTable);
        return returnRow;
    }

    /**
     * Returns the configuration rows that accept the code in accLb. Failure messages are appended
     * to errorMsgs only in the multi-row case.
     */
    public List<DataRowImpl> checkBsMoLbStdacc(List<DataRowImpl> bsMoLbStdaccDataRows, DataRow accLb, List<String> errorMsgs) {
        List<DataRowImpl> bsMoLbStdaccFormList = new ArrayList<>();
        // With exactly one configuration row, its check runs uncaught, so the row's own error
        // reaches the caller and errorMsgs stays empty. With several rows, each failure is
        // collected and only the passing rows are returned.
        if( bsMoLbStdaccDataRows.size() == 1 ){
            DataRow bsMoLbStdaccForm = bsMoLbStdaccDataRows.get(0);
            checkBsMoLbStdacc(bsMoLbStdaccForm, accLb);
            return bsMoLbStdaccDataRows;
        }
        for (DataRowImpl bsMoLbStdaccDataRow : bsMoLbStdaccDataRows ) {
            boolean check = true;
            try{
                checkBsMoLbStdacc(bsMoLbStdaccDataRow, accLb);
            }catch (Exception e){
                check = false;
                errorMsgs.add(e.getMessage());
            }
            if( check ){
                bsMoLbStdaccFormList.add(bsMoLbStdaccDataRow);
            }
        }
        return bsMoLbStdaccFormList;
    }

    /**
     * Validates one scanned code against one configuration row and throws on the first failed
     * rule. It also fills mtrl_code and mtrl_name on accLb when a product or material is found.
     */
    private void checkBsMoLbStdacc(DataRow bsMoLbStdaccDataRow, DataRow accLb) {
        // accLb is shared by every configuration row in the caller's loop. Its org_code and
        // mo_code are overwritten here and feed the query at 155, and the mtrl fields set further
        // down carry over to the next row.
        accLb.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
        accLb.setString("mo_code", bsMoLbStdaccDataRow.getString("mo_code"));
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
        dataRow.setString("lb_code", accLb.getString("acclb_code"));
        // Sorted newest first, so get(0) below is the latest label record for the scanned code.
        String sql = "select m.org_code, m.mo_code, m.lb_code, b.prod_code, t.prod_name, m.new_lb_code, m.is_wp_cmp " +
                " from mes_mo_lb m\n" +
                " left join bs_mo b on m.org_code = b.org_code and m.mo_code = b.mo_code\n" +
                " left join vi_bs_prod t on b.prod_code = t.prod_code and b.org_code = t.org_code\n" +
                " where m.org_code =:org_code and m.lb_code =:lb_code order by m.created_date desc, m.global_id desc";
        DataTable dataTable =  masterDaoHelper.select(sql, dataRow);
        String isInsideLb = bsMoLbStdaccDataRow.getString("is_inside_lb");
        // An inside label with lb_crt_type 3 must already exist as a label record in this
        // organization.
        if( "y".equals(isInsideLb) && bsMoLbStdaccDataRow.getInt("lb_crt_type") == 3 && dataTable.isEmpty() ){
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "lb_code"}));
        }
        //是否检查拖放完毕
        String isChkTfcmp = bsMoLbStdaccDataRow.getString("is_chk_tfcmp");
        // A transfer-complete check needs the latest label record to exist, not be marked
        // is_wp_cmp 'n', and not have been replaced by a new_lb_code. If the configuration names a
        // material, that record's product must equal it.
        if( "y".equals(isChkTfcmp) ){
            if( !dataTable.isNotEmpty() ){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1072", new Object[]{accLb.getString("acclb_code")}));
            }
            DataRow existAccLbForm = dataTable.get(0);
            if( "n".equals(existAccLbForm.getString("is_wp_cmp")) ){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0876", new Object[]{existAccLbForm.getString("lb_code")}));
            }
            if( existAccLbForm.existsAndNotEmpty("new_lb_code") ){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0877", new Object[]{existAccLbForm.getString("lb_code")}));
            }
            if( bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code") ){
                if( !existAccLbForm.getString("prod_code").equals( bsMoLbStdaccDataRow.getString("mtrl_code") ) ){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0878", new Object[]{existAccLbForm.getString("lb_code")}));
                }
            }
        }
        // Type 3 codes are checked only against the outer label rule, and only when one is
        // configured. Every other type must already be an acclb of this order.
        if( bsMoLbStdaccDataRow.getInt("lb_crt_type") == 3 ){
            if( bsMoLbStdaccDataRow.existsAndNotEmpty("olbrule_code") ){
                dataRow = DataRowImpl.create();
                dataRow.setString("aorg_code", bsMoLbStdaccDataRow.getString("org_code") );
                dataRow.setString("aolbrule_code", bsMoLbStdaccDataRow.getString("olbrule_code"));
                dataRow.setString("alabel_id", accLb.getString("acclb_code"));
                bsService.bsCheckOllabel(dataRow);
            }
        }else{
            //检查科目码
            String acclbSql = "select m.*, b.sub_lbtype_code, b.mo_tpwp_id acc_mo_tpwp_id from mes_mo_lb_acclb m\n" +
                    "left join bs_mo_lb_stdacc b on m.bs_mo_lb_stdacc_id = b.bs_mo_lb_stdacc_id\n" +
                    " where m.org_code =:org_code and m.mo_code =:mo_code and m.acclb_code =:acclb_code";
            DataRow mesMoLbAcclbDataRow  = masterDaoHelper.selectOne(acclbSql, accLb);
            if( null == mesMoLbAcclbDataRow ){
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(accLb, new String[]{"org_code", "mo_code", "acclb_code"}));
            }
            //生成主标签类型改正相等
            if( !mesMoLbAcclbDataRow.getString("sub_lbtype_code").equals(bsMoLbStdaccDataRow.getString("sub_lbtype_code") ) ){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0879",
                        new Object[]{mesMoLbAcclbDataRow.getString("acclb_code"), mesMoLbAcclbDataRow.getString("sub_lbtype_code")}));
            }

            int mesp0125 = bsPhasePrmService.getInt(bsMoLbStdaccDataRow.getString("org_code"), bsMoLbStdaccDataRow.getString("phase_code"), "mesp0125", false);
            // With phase parameter 2, the code must also belong to the same work procedure and the
            // same configuration row.
            if( mesp0125 == 2 ){
                if( !bsMoLbStdaccDataRow.getString("mo_tpwp_id").equals(mesMoLbAcclbDataRow.getString("acc_mo_tpwp_id")) ){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1210",  new Object[]{mesMoLbAcclbDataRow.getString("acclb_code"), bsMoLbStdaccDataRow.getString("chk_wp_code")}));
                }
                if( !mesMoLbAcclbDataRow.getString("bs_mo_lb_stdacc_id").equals(bsMoLbStdaccDataRow.getString("bs_mo_lb_stdacc_id")) ){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1129",  new Object[]{mesMoLbAcclbDataRow.getString("acclb_code")}));
                }
            }
        }

        //检查拖放异常
        String isChkOotime = bsMoLbStdaccDataRow.getString("is_chk_ootime");
        // The new code is looked up across all orders in the organization. If any copy is already
        // bound to a label, the code is rejected and the first bound label is reported.
        if( "y".equals(isChkOotime) ){
            DataTable mesMoLbAcclbDataTable = getAcclbInfo(
                    bsMoLbStdaccDataRow.getString("org_code"),
                    accLb.getString("acclb_code")
            );
            // Finding no acclb record is allowed only for lb_crt_type 3, which passes the earlier
            // branch without such a record.
            if( mesMoLbAcclbDataTable.isEmpty() && bsMoLbStdaccDataRow.getInt("lb_crt_type") != 3 ){
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(accLb, new String[]{"org_code", "acclb_code"}));
            }

            if( mesMoLbAcclbDataTable.isNotEmpty() ){
                List<String> lbCodeList = mesMoLbAcclbDataTable.stream().filter(mesMoLbAcclb -> mesMoLbAcclb.existsAndNotEmpty("lb_code")).map(
                        mesMoLbAcclb -> mesMoLbAcclb.getString("lb_code")
                ).collect(Collectors.toList());
                if( lbCodeList.size() > 0 ){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1237",  new Object[]{accLb.getString("acclb_code"), lbCodeList.get(0)}));
                }
            }
        }

        // The material is matched in order: the product on any label record for the code, then the
        // LPN stock record, then the parent/child tree. The first match stops the search.
        if( "y".equals(isInsideLb) ){
            if( bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code") ){
                boolean checkMtrl = false;
                List<DataRowImpl> list = dataTable.stream().filter(data -> data.getString("prod_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code"))).collect(Collectors.toList());
                if( list.size() > 0 ){
                    checkMtrl = true;
                }else{
                    dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
                    dataRow.setString("lpn", accLb.getString("acclb_code"));
                    // A missing stock record comes back as null here and is treated as no match,
                    // which falls through to the tree lookup.
                    DataRow bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", dataRow, 0L);
                    if( null != bsLpnStockDataRow
                            && bsLpnStockDataRow.getString("mtrl_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code")) ){
                        checkMtrl = true;
                    }else{
                        //查看是否是父母件
                        sql = "select b.mtrl_code from bs_mn_sn_tree a\n" +
                                " left join bs_mn_lpn b on a.mn_inc = b.mn_inc" +
                                " where a.lpn =:lpn and b.org_code =:org_code";
                        // This replaces dataTable, so the fill at 231 reads these tree rows
                        // whenever this lookup ran.
                        dataTable = masterDaoHelper.select(sql, dataRow);
                        if( dataTable.isNotEmpty() ){
                            boolean anyMatch = dataTable.stream().anyMatch(obj -> obj.getString("mtrl_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code")));
                            if( anyMatch ){
                                checkMtrl = true;
                            }
                        }
                    }
                }
                if( !checkMtrl ){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0881",  new Object[]{accLb.getString("acclb_code"), bsMoLbStdaccDataRow.getString("mtrl_code")}));
                }
            }
        }

        // dataTable is the latest label query result, or the tree query result if the lookup at
        // 216 ran. Its first row supplies the product shown for the code.
        if( dataTable.isNotEmpty() ){
            DataRow existAccLbForm = dataTable.get(0);
            if( null != existAccLbForm ){
                accLb.setString("mtrl_code", existAccLbForm.getString("prod_code"));
                accLb.setString("mtrl_name", existAccLbForm.getString("prod_name"));
            }
        }

        if( accLb.notExistsOrIsEmpty("prod_code") && accLb.notExistsOrIsEmpty("prod_name") ){
            if( bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code") ){
                DataRow bsMtrlDataRow = checkHelper.checkData("bs_mtrl", bsMoLbStdaccDataRow, 1L);
                accLb.setString("mtrl_code", bsMtrlDataRow.getString("mtrl_code"));
                accLb.setString("mtrl_name", bsMtrlDataRow.getString("mtrl_name"));
            }
        }
    }

    /**
     * Unlike the lookup in accLbCheck, this has no order filter, so rows from every order in the
     * organization are returned.
     */
    private DataTable getAcclbInfo( String orgCode, String acclbCode ){
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("acclb_code", acclbCode);
        String acclbSql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date\n" +
                " from mes_mo_lb_acclb\n" +
                "  where org_code =:org_code and acclb_code =:acclb_code";
        return masterDaoHelper.select(acclbSql, dataRow);
    }

    private void acclbUpdated(DataRow params, DataTable mesMoLbAcclbDataTable) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String lbwpId = params.getString("lbwp_id");
        String nacclbCode = params.getString("nacclb_code");
        List<DataRow> mesMoLbwpAcclbList = new ArrayList<>();
        //历史科目改成空
        long seq = 0;
        for (DataRow mesMoLbAcclbDataRow : mesMoLbAcclbDataTable.getRows() ) {
            seq ++;
            DataRow mesMoLbwpAcclb = DataRowImpl.create();
            mesMoLbwpAcclb.addAll(mesMoLbAcclbDataRow);
            mesMoLbwpAcclb.setString("lbwp_id", lbwpId);
            mesMoLbwpAcclb.setLong("seq", seq);
            mesMoLbwpAcclb.setString("acclb_code", nacclbCode);
            mesMoLbwpAcclbList.add( mesMoLbwpAcclb );

            String sql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date, remark\n" +
                    " from mes_mo_lb_acclb\n" +
                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code and acclb_code <>:acclb_code ";
            DataTable dataTable = masterDaoHelper.select(sql, mesMoLbAcclbDataRow);
            if (dataTable.isNotEmpty()) {
                for (DataRow otherMesMoLbwpAcclb : dataTable.getRows()) {
                    seq ++;
                    DataRow addMesMoLbwpAcclb = DataRowImpl.create();
                    addMesMoLbwpAcclb.addAll(otherMesMoLbwpAcclb);
                    addMesMoLbwpAcclb.setString("lbwp_id", lbwpId);
                    addMesMoLbwpAcclb.setLong("seq", seq);
                    mesMoLbwpAcclbList.add( addMesMoLbwpAcclb );
                }
            }
            DataRow update = DataRowImpl.create();
            update.setObject("old_mo_acclb_id", mesMoLbAcclbDataRow.getObject("mo_acclb_id"));
            update.setObject("old_lb_code", mesMoLbAcclbDataRow.getObject("lb_code"));
            update.setObject("old_mo_tpwp_id", mesMoLbAcclbDataRow.getObject("mo_tpwp_id"));
            update.setObject("old_is_use", mesMoLbAcclbDataRow.getObject("is_use"));
            update.setString("lb_code", null);
            update.setString("mo_tpwp_id", null);
            update.setString("is_use", "n");
            masterDaoHelper.updateTable("mes_mo_lb_acclb", update);
        }

        //新的科目改成原来
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("acclb_code", nacclbCode);
        String acclbSql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date, remark\n" +
                " from mes_mo_lb_acclb \n" +
                "  where org_code =:org_code and mo_code =:mo_code and acclb_code =:acclb_code and lb_code is null and is_use = 'n'";
        DataTable dataTable = masterDaoHelper.select(acclbSql, dataRow);
        for (DataRow mesMoLbAcclbDataRow : mesMoLbAcclbDataTable.getRows() ) {
            if (dataTable.isNotEmpty()) {
                DataRow newMesMoLbAcclb = dataTable.remove(0);
                DataRow update = DataRowImpl.create();
                update.setObject("old_mo_acclb_id", newMesMoLbAcclb.getObject("mo_acclb_id"));
                update.setObject("old_lb_code", newMesMoLbAcclb.getObject("lb_code"));
                update.setObject("old_mo_tpwp_id", newMesMoLbAcclb.getObject("mo_tpwp_id"));
                update.setObject("old_is_use", newMesMoLbAcclb.getObject("is_use"));
                update.setString("lb_code", mesMoLbAcclbDataRow.getString("lb_code"));
                update.setString("mo_tpwp_id", mesMoLbAcclbDataRow.getString("mo_tpwp_id"));
                update.setString("is_use", "y");
                masterDaoHelper.updateTable("mes_mo_lb_acclb", update);
            } else {
                //需要新增
                DataRow add = DataRowImpl.create();
                add.setString("mo_acclb_id", uuidHelper.next());
                add.setString("org_code", mesMoLbAcclbDataRow.getString("org_code"));
                add.setString("mo_code", mesMoLbAcclbDataRow.getString("mo_code"));
                add.setString("acclb_code", nacclbCode);
                add.setString("bs_mo_lb_stdacc_id", mesMoLbAcclbDataRow.getString("bs_mo_lb_stdacc_id") );
                add.setString("lb_code", mesMoLbAcclbDataRow.getString("lb_code"));
                add.setString("mo_tpwp_id", mesMoLbAcclbDataRow.getString("mo_tpwp_id"));
                add.setString("is_use", "y");
                add.setString("is_print", "n");
                masterDaoHelper.insertTable("mes_mo_lb_acclb", add);
            }
        }
        if( mesMoLbwpAcclbList.size() > 0 ){
            masterDaoHelper.insertTable("mes_mo_lbwp_acclb", mesMoLbwpAcclbList);
        }
    }
}
