package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsInternalService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("mes/mesMoTp")
public class MesMoTpModel extends MasterDataModel {

    @Autowired
    private BsInternalService bsInternalService;
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    /**
     * Saves the new process-route layout of one MO. The old station and structure rows are
     * replaced wholesale by newBsMoTpwps and newBsMoTpstrus. Then first-article, setup, posting,
     * progress, schedule and label rows, the sampling groups and the output quantity are
     * reconciled. All changes are logged at the end. Rows in newBsMoTpwps are modified in place
     * (lbcre_type and related fields) before they are inserted.
     */
    private DataRow save(final DataRow dataRow, List<DataRowImpl> newBsMoTpstrus, List<DataRowImpl> newBsMoTpwps) {
        List<DataRow> addBsMoTpwpList = new ArrayList<>();
        List<DataRow> deleteBsMoTpwpList = new ArrayList<>();
        List<DataRow> updateBsMoTpwpList = new ArrayList<>();

        // The lists are placed on the request before check() fills them. Code that reads these
        // attributes sees the same list objects, including the removals made in the delete loop
        // below.
        requestHelper.setAttribute("add_bs_mo_tpwp_list", addBsMoTpwpList);
        requestHelper.setAttribute("delete_bs_mo_tpwp_list", deleteBsMoTpwpList);
        requestHelper.setAttribute("up_bs_mo_tpwp_list", updateBsMoTpwpList);
        requestHelper.setAttribute("up_tpstrus", newBsMoTpstrus);
        requestHelper.setAttribute("all_tpstrus", newBsMoTpwps);

        // check() fills the three lists above and returns params. Code further down reads
        // org_code, mo_code, now_last_clctwp, now_last_wps and old_last_clctwp from params, so
        // check() must always set them.
        DataRow params = check(dataRow, newBsMoTpstrus, newBsMoTpwps, addBsMoTpwpList, deleteBsMoTpwpList, updateBsMoTpwpList);
        if ("y".equals(dataRow.getString("is_mas_check_ng")))
        {
            masterDisposeMasDelWp(dataRow);
        }

        DataRow bsMoDataRow = new DataRowImpl();
        bsMoDataRow.setString("model_code", "bs_mo");
        bsMoDataRow.setString("org_code", params.getString("org_code"));
        bsMoDataRow.setString("mo_code", params.getString("mo_code"));
        bsMoDataRow.setLong("check_type", 6145);
        // This bs_mo row supplies bom_ver, prod_code, cust_code, created_date, cal_res_type,
        // mo_stat and the scheduling keys used throughout. It also serves as the parameter row for
        // the progress and schedule reads.
        bsMoDataRow = checkHelper.checkData(bsMoDataRow);
        params.setString("bom_ver", bsMoDataRow.getString("bom_ver"));
        //系列品目
        DataRow bsProdDataRow = new DataRowImpl();
        bsProdDataRow.setString("model_code", "vi_bs_prod");
        bsProdDataRow.setString("org_code", params.getString("org_code"));
        bsProdDataRow.setString("prod_code", bsMoDataRow.getString("prod_code"));
        bsProdDataRow.setLong("check_type", 9);
        bsProdDataRow = checkHelper.checkData(bsProdDataRow);
        //工单扫描工序工站表
        String sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n" +
                " from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code";
        // This snapshot of the old station rows must be read before the delete below. Every later
        // comparison with the previous layout depends on it: id reuse, is_clct_wp changes, copying
        // label settings and log doc_code lookup.
        DataTable bsMoTpwpDataTable = masterDaoHelper.select(sql, params);
        //工单工序工站构成表
        sql = "select  bs_mo_tpstru_id, org_code, mo_code, tp_code, tp_seq, wp_code, pre_tp_seq, pre_wp_code, is_pre_pass, pre_tp_clct_seq, pre_clct_wp_code, is_pre_clct_pass\n" +
                " from bs_mo_tpstru where org_code =:org_code and mo_code =:mo_code";
        // This snapshot of the old structure rows must also be taken before the delete below. The
        // NG-jump checks in the delete loop read only this copy.
        DataTable bsMoTpstruDataTable = masterDaoHelper.select(sql, params);

        DataRow updateDataRow;
        DataRow addDataRow;

        // These are the wp codes present in the new layout. They decide whether an old NG jump's
        // previous station still exists.
        List<String> wpCodeList = newBsMoTpwps.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
        // 需修改工序工站
        if (updateBsMoTpwpList.size() > 0) {
            // Updates are matched to the old rows by mo_tpwp_id. Only a single exact match is
            // registered, with op_type "modify".
            for (DataRow update : updateBsMoTpwpList) {
                List<DataRow> temp = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(update.getString("mo_tpwp_id"))).collect(Collectors.toList());
                if (temp.size() == 1) {
                    temp.get(0).setString("op_type", "modify");
                    update.setString("mo_tpwp_id", temp.get(0).getString("mo_tpwp_id"));
                    this.add(temp.get(0), 3);
                }
            }
        }
        // 需删除
        if (deleteBsMoTpwpList.size() > 0) {
            // An iterator is used so entries can be removed while looping. A deleted station whose
            // wp_code reappears among the adds becomes a modify that keeps its old mo_tpwp_id. It
            // is then removed from both the delete list and the add list, so it is neither deleted
            // nor added under a new id.
            for (Iterator<DataRow> iterator = deleteBsMoTpwpList.iterator(); iterator.hasNext(); ) {
                DataRow delete = iterator.next();
                List<DataRow> temp = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> bsMoTpwp.getString("wp_code").equals(delete.getString("wp_code")) && bsMoTpwp.getLong("tp_seq") == delete.getLong("tp_seq") && bsMoTpwp.getLong("seq") == delete.getLong("seq"))
                        .collect(Collectors.toList());
                if (temp.size() == 1) {
                    delete.setString("mo_tpwp_id", temp.get(0).getString("mo_tpwp_id"));
                    // This is rebuilt for every deleted row because addBsMoTpwpList shrinks inside
                    // this loop.
                    List<String> list = addBsMoTpwpList.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
                    if (list.contains(delete.getString("wp_code"))) {
                        // 1. 判断原不良跳转有没有生效
                        // 判断需删除的工序工站是不是不良处理工序工站
                        if ("y".equals(delete.getString("is_ngdeal_wp"))) {
                            //  2. 获取原不良跳转工序构成前工序是原工序集合
                            List<DataRow> prevBsMoTpStruList = bsMoTpstruDataTable.stream().filter(bsMoTpStru -> bsMoTpStru.getString("wp_code").equals(delete.getString("wp_code")) && bsMoTpStru.getLong("tp_seq") == (delete.getLong("tp_seq")))
                                    .collect(Collectors.toList());
                            if (bsMoTpstruDataTable.size() > 0) {
                                boolean find = false;
                                for (DataRow oldMoTpstru : prevBsMoTpStruList) {
                                    if (wpCodeList.contains(oldMoTpstru.getString("pre_wp_code"))) {  //存在
                                        //  3. 根据 (工程分类,前工站 ,工站)能在现行工序构成集合 找不到原不良跳转工序信息 现在的不良跳转就生效了
                                        List<DataRow> newBsMoTpStruList = newBsMoTpstrus.stream().filter(newBsMoTpStru -> newBsMoTpStru.getString("tp_code").equals(oldMoTpstru.getString("tp_code"))
                                                        && newBsMoTpStru.getString("pre_wp_code").equals(oldMoTpstru.getString("pre_wp_code")) && newBsMoTpStru.getString("wp_code").equals(oldMoTpstru.getString("wp_code")))
                                                .collect(Collectors.toList());
                                        // A new structure row with the same tp_code, pre_wp_code
                                        // and wp_code as the old jump means the jump target
                                        // survives. The NG station is then kept as a modify
                                        // instead of being deleted.
                                        if (newBsMoTpStruList.size() > 0) {
                                            for (DataRow newBsMoTpstru : newBsMoTpStruList) {
                                                List<DataRowImpl> ngWps = newBsMoTpwps.stream().filter(newBsMoTpwp -> newBsMoTpwp.getString("wp_code").equals(newBsMoTpstru.getString("wp_code")) && newBsMoTpwp.getLong("tp_seq") == newBsMoTpstru.getLong("tp_seq") && "y".equals(newBsMoTpwp.getString("is_ngdeal_wp")))
                                                        .collect(Collectors.toList());
                                                if (ngWps.size() > 0) {
                                                    DataRow newNgWp = ngWps.get(0);
                                                    // Only an NG station with the deleted row's own
                                                    // wp_code counts. The first match hands its old id
                                                    // to the matching add entry and ends both loops
                                                    // through find.
                                                    if (newNgWp.getString("wp_code").equals(delete.getString("wp_code"))) {
                                                        List<DataRow> addList = addBsMoTpwpList.stream()
                                                                .filter(bsMoTpwp -> bsMoTpwp.getString("wp_code").equals(newNgWp.getString("wp_code")) && bsMoTpwp.getLong("tp_seq") == newNgWp.getLong("tp_seq") && bsMoTpwp.getLong("seq") == newNgWp.getLong("seq"))
                                                                .collect(Collectors.toList());
                                                        if (addList.size() > 0) {
                                                            addList.get(0).setString("mo_tpwp_id", delete.getString("mo_tpwp_id"));
                                                            addBsMoTpwpList.remove(addList.get(0));
                                                            iterator.remove();
                                                        }
                                                        temp.get(0).setString("op_type", "modify");
                                                        this.add(temp.get(0), 3);
                                                        find = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (find) {
                                                break;
                                            }
                                        }
                                    }
                                }
                                // 4. 不良跳转能在现行工序构成集合 找到原不良跳转工序信息 并且原跳转点无变更，现在的不良跳转就不生效了，所以原不良跳转工序就不再扫描，直接删除就可以了
                                if (!find) {
                                    // No surviving jump was found, so the old NG station is
                                    // registered for deletion.
                                    temp.get(0).setString("op_type", "delete");
                                    this.add(temp.get(0), 2);
                                }
                            }
                        } else {
                            // 根据 原工站列表中找到 重开始工站列表中找到相同工序工站
                            List<DataRow> addList = addBsMoTpwpList.stream()
                                    .filter(bsMoTpwp -> bsMoTpwp.getString("wp_code").equals(delete.getString("wp_code"))).collect(Collectors.toList());
                            addList.get(0).setString("mo_tpwp_id", delete.getString("mo_tpwp_id"));
                            addBsMoTpwpList.remove(addList.get(0));
                            iterator.remove();
                            temp.get(0).setString("op_type", "modify");
                            this.add(temp.get(0), 3);
                        }
                    } else {
                        // The wp_code is not re-added anywhere, so this is a true delete.
                        temp.get(0).setString("op_type", "delete");
                        this.add(temp.get(0), 2);
                    }
                }
            }
        }
        List<String> addWpCodeList = new ArrayList<>();
        List<DataRow> addTpwpList = new ArrayList<>();
        // 需新增
        if (addBsMoTpwpList.size() > 0) {
            for (DataRow add : addBsMoTpwpList) {
                // The add entry is resolved to the full row in newBsMoTpwps. Only one exact match
                // on wp_code, tp_seq and seq proceeds. That row is what goes into addTpwpList and
                // is later inserted.
                List<DataRow> temp = newBsMoTpwps.stream()
                        .filter(bsMoTpwp -> bsMoTpwp.getString("wp_code").equals(add.getString("wp_code")) && bsMoTpwp.getLong("tp_seq") == add.getLong("tp_seq") && bsMoTpwp.getLong("seq") == add.getLong("seq"))
                        .collect(Collectors.toList());
                if (temp.size() == 1) {
                    // 4.1 处理需新增工序工站
                    addTpwpList.add(temp.get(0));
                    addWpCodeList.add(temp.get(0).getString("wp_code"));
                    if ("n".equals(add.getString("is_ngdeal_wp"))) {
                        // For non-NG stations, the newest alter record (created_date desc) for the
                        // same wp_code supplies the mo_tpwp_id. An earlier id for that station
                        // code is therefore carried over when one exists.
                        sql = "select mo_tpwp_id from bs_mo_tpwp_alter where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code order by created_date desc";
                        DataTable dataTable = masterDaoHelper.select(sql, add);
                        if (dataTable.isNotEmpty()) {
                            add.setString("mo_tpwp_id", dataTable.get(0).getString("mo_tpwp_id"));
                            dataTable.get(0).setString("mo_tpwp_id", dataTable.get(0).getString("mo_tpwp_id"));// 不能删除
                        }
                    }
                    add(temp.get(0), 1);
                }
            }
        }

        DataRow delDataRow = DataRowImpl.create();
        delDataRow.setObject("old_org_code", params.getObject("org_code"));
        delDataRow.setObject("old_mo_code", params.getObject("mo_code"));

        // 5.删除工单工序工站表相关数据
        masterDaoHelper.update("delete from bs_mo_tpwp where org_code=:old_org_code and mo_code=:old_mo_code", delDataRow);
        // 6.删除工单工序工站构成表相关数据
        masterDaoHelper.update("delete from bs_mo_tpstru where org_code=:old_org_code and mo_code=:old_mo_code", delDataRow);
        List<DataRow> toClcTpwpDataRowList = new ArrayList<>();
        List<DataRow> toNotClcTpwpDataRowList = new ArrayList<>();
        // is_clct_wp changes are found by wp_code alone. A wp_code that appears in several old
        // rows is compared with each of them. n to y goes into toClc and y to n goes into
        // toNotClc.
        for (DataRow tpwpDataRow : newBsMoTpwps) {
            for (DataRow oldTpwpDataRow : bsMoTpwpDataTable.getRows()) {
                if (tpwpDataRow.getString("wp_code").equals(oldTpwpDataRow.getString("wp_code"))) {
                    if (!tpwpDataRow.getString("is_clct_wp").equals(oldTpwpDataRow.getString("is_clct_wp"))) {
                        if ("n".equals(oldTpwpDataRow.getString("is_clct_wp"))) {
                            //非消退改变成消退
                            toClcTpwpDataRowList.add(tpwpDataRow);
                        } else {
                            //消退改变成非消退
                            toNotClcTpwpDataRowList.add(tpwpDataRow);
                        }
                    }
                }
            }
        }
        params.setString("cust_code", bsMoDataRow.getString("cust_code"));//客户区分
        params.setString("prod_code", bsMoDataRow.getString("prod_code"));
        // The window runs from MO creation to one day after the current server time. The extra day
        // keeps rows stamped later today inside the created_date between filter.
        dataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));//条码创建日期
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        //7.对应工序工站表数据
        for (DataRow bsMoTpwp : newBsMoTpwps) {
            // Only non-NG stations get label settings here. NG stations keep whatever values the
            // caller sent.
            if ("n".equals(bsMoTpwp.getString("is_ngdeal_wp"))) {
                List<DataRow> temp = bsMoTpwpDataTable.stream().filter(oldBsMoTpwp -> oldBsMoTpwp.getString("mo_tpwp_id").equals(bsMoTpwp.getString("mo_tpwp_id")) &&
                                oldBsMoTpwp.getString("is_clct_wp").equals(bsMoTpwp.getString("is_clct_wp")) &&
                                oldBsMoTpwp.getString("is_ngdeal_wp").equals(bsMoTpwp.getString("is_ngdeal_wp")) &&
                                oldBsMoTpwp.getString("is_tf_lb").equals(bsMoTpwp.getString("is_tf_lb")))
                        .collect(Collectors.toList());
                // Old label settings are carried over only when the id and the is_clct_wp,
                // is_ngdeal_wp and is_tf_lb flags are all unchanged. Otherwise creation falls back
                // to the defaults below.
                if (temp.size() > 0) {
                    bsMoTpwp.setInt("lbcre_type", temp.get(0).getInt("lbcre_type"));
                    bsMoTpwp.setString("new_lbtype_code", temp.get(0).getString("new_lbtype_code"));
                    bsMoTpwp.setNumeric("lb_stdqty", temp.get(0).getNumeric("lb_stdqty"));
                    bsMoTpwp.setString("lbrule_code", temp.get(0).getString("lbrule_code"));
                    bsMoTpwp.setString("olbrule_code", temp.get(0).getString("olbrule_code"));
                    bsMoTpwp.setString("label_temp_code", temp.get(0).getString("label_temp_code"));
                } else {
                    bsMoTpwp.setInt("lbcre_type", 10);  //10-创建新条码
                    if ("y".equals(bsMoTpwp.getString("is_tf_lb"))) { // 结转批不允许新建外形
                        bsMoTpwp.setInt("lbcre_type", 1); //1-原条码形态（前工序条码）
                    }
                }
            }
        }
        //8.刷新工单构成
        if (addBsMoTpwpList.size() > 0 || toClcTpwpDataRowList.size() > 0) {
            this.reFreshMoTpForMesMethod(params, addBsMoTpwpList, toClcTpwpDataRowList);
        }
        // 保存数据BS_MO_TPWP
        if (newBsMoTpwps.size() > 0) {
            // 保存前验证结转批类型
            List<DataRowImpl> tfMoTpwpList = newBsMoTpwps.stream()
                    .filter(newBsMoTpwp -> "y".equals(newBsMoTpwp.getString("is_tf_lb")) && newBsMoTpwp.existsAndNotEmpty("new_lbtype_code"))
                    .collect(Collectors.toList());
            if (tfMoTpwpList.size() > 0) {
                for (DataRowImpl tfMoTpwp : tfMoTpwpList) {
                    for (DataRowImpl target : tfMoTpwpList) {
                        // Comparing wp_code skips a row paired with itself and any rows that share
                        // one wp_code.
                        if (!tfMoTpwp.getString("wp_code").equals(target.getString("wp_code"))
                                && tfMoTpwp.getString("new_lbtype_code").equals(target.getString("new_lbtype_code"))) {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1108", new Object[]{tfMoTpwp.getString("wp_code"), target.getString("wp_code")}));
                        }
                    }
                }
            }
            masterDaoHelper.insertTable("bs_mo_tpwp", newBsMoTpwps);
        }
        if (newBsMoTpstrus.size() > 0) {
            masterDaoHelper.insertTable("bs_mo_tpstru", newBsMoTpstrus);
        }
        // 保存
        if (updateBsMoTpwpList.size() > 0) {
            // First-article rows are keyed by ref_code = mo_tpwp_id. If is_pspl_fst is y, the row
            // is updated or inserted. If it is n, an existing row is deleted. Missing quantity,
            // rate and times default to zero.
            for (DataRow updateRow : updateBsMoTpwpList) {
                sql = "select org_code, mo_code, ref_code, pspl_fst_pqty, pspl_fst_rate, pspl_fst_times from bs_mo_fst where org_code =:org_code and mo_code =:mo_code and ref_code =:mo_tpwp_id";
                DataRow bsMoFstDataRow = masterDaoHelper.selectOne(sql, updateRow);
                if (null != bsMoFstDataRow) {
                    if ("y".equals(updateRow.getString("is_pspl_fst"))) {
                        updateDataRow = DataRowImpl.create();
                        updateDataRow.setObject("old_org_code", bsMoFstDataRow.getObject("org_code"));
                        updateDataRow.setObject("old_mo_code", bsMoFstDataRow.getObject("mo_code"));
                        updateDataRow.setObject("old_ref_code", bsMoFstDataRow.getObject("ref_code"));
                        updateDataRow.setObject("old_pspl_fst_pqty", bsMoFstDataRow.getObject("pspl_fst_pqty"));
                        updateDataRow.setObject("old_pspl_fst_rate", bsMoFstDataRow.getObject("pspl_fst_rate"));
                        updateDataRow.setObject("old_pspl_fst_times", bsMoFstDataRow.getObject("pspl_fst_times"));

                        BigDecimal psplFstPqty = BigDecimal.ZERO;
                        if (updateRow.existsAndNotEmpty("pspl_fst_pqty")) {
                            psplFstPqty = updateRow.getNumeric("pspl_fst_pqty");
                        }
                        updateDataRow.setNumeric("pspl_fst_pqty", psplFstPqty);

                        BigDecimal psplFstRate = BigDecimal.ZERO;
                        if (updateRow.existsAndNotEmpty("pspl_fst_rate")) {
                            psplFstRate = updateRow.getNumeric("pspl_fst_rate");
                        }
                        updateDataRow.setNumeric("pspl_fst_rate", psplFstRate);

                        BigDecimal psplFstTimes = BigDecimal.ZERO;
                        if (updateRow.existsAndNotEmpty("pspl_fst_times")) {
                            psplFstTimes = updateRow.getNumeric("pspl_fst_times");
                        }
                        updateDataRow.setNumeric("pspl_fst_times", psplFstTimes);

                        masterDaoHelper.updateTable("bs_mo_fst", updateDataRow);
                    } else {
                        delDataRow = DataRowImpl.create();
                        delDataRow.setObject("old_org_code", updateRow.getObject("org_code"));
                        delDataRow.setObject("old_mo_code", updateRow.getObject("mo_code"));
                        delDataRow.setObject("old_mo_tpwp_id", updateRow.getObject("mo_tpwp_id"));
                        masterDaoHelper.update("delete from bs_mo_fst where org_code=:old_org_code and mo_code=:old_mo_code and ref_code=:old_mo_tpwp_id", delDataRow);
                    }
                } else {
                    if ("y".equals(updateRow.getString("is_pspl_fst"))) {
                        addDataRow = DataRowImpl.create();
                        addDataRow.setString("org_code", updateRow.getString("org_code"));
                        addDataRow.setString("mo_code", updateRow.getString("mo_code"));
                        addDataRow.setString("ref_code", updateRow.getString("mo_tpwp_id"));

                        BigDecimal psplFstPqty = BigDecimal.ZERO;
                        if (updateRow.existsAndNotEmpty("pspl_fst_pqty")) {
                            psplFstPqty = updateRow.getNumeric("pspl_fst_pqty");
                        }
                        addDataRow.setNumeric("pspl_fst_pqty", psplFstPqty);

                        BigDecimal psplFstRate = BigDecimal.ZERO;
                        if (updateRow.existsAndNotEmpty("pspl_fst_rate")) {
                            psplFstRate = updateRow.getNumeric("pspl_fst_rate");
                        }
                        addDataRow.setNumeric("pspl_fst_rate", psplFstRate);

                        BigDecimal psplFstTimes = BigDecimal.ZERO;
                        if (updateRow.existsAndNotEmpty("pspl_fst_times")) {
                            psplFstTimes = updateRow.getNumeric("pspl_fst_times");
                        }
                        addDataRow.setNumeric("pspl_fst_times", psplFstTimes);

                        masterDaoHelper.insertTable("bs_mo_fst", addDataRow);
                    }
                }
            }
        }

        // 删除下列工单工序工站相关数据
        if (deleteBsMoTpwpList.size() > 0) {
            // Cleanup for each truly deleted station. mtool and post rows go by wp_code, so every
            // row of that code in the MO is removed whatever its tp_seq. The other tables go by
            // mo_tpwp_id.
            for (DataRow bsMoTpwp : deleteBsMoTpwpList) {
                bsMoTpwp.setString("org_code", params.getString("org_code"));
                bsMoTpwp.setString("mo_code", params.getString("mo_code"));
                masterDaoHelper.update("delete from bs_mo_mn_mtool where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code", bsMoTpwp);
                masterDaoHelper.update("delete from bs_mo_mn_post where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code", bsMoTpwp);
                masterDaoHelper.update("delete from bs_mo_fst where org_code=:org_code and mo_code=:mo_code and ref_code=:mo_tpwp_id", bsMoTpwp);
                masterDaoHelper.update("delete from bs_mo_lb_stdacc where org_code=:org_code and mo_code=:mo_code and mo_tpwp_id=:mo_tpwp_id", bsMoTpwp);
                masterDaoHelper.update("delete from mes_mo_rndlb where org_code=:org_code and mo_code=:mo_code and mo_tpwp_id=:mo_tpwp_id", bsMoTpwp);
                masterDaoHelper.update("delete from mes_mo_lbwp_uno where org_code=:org_code and mo_code=:mo_code and mo_tpwp_id=:mo_tpwp_id", bsMoTpwp);
            }
        }
        // 9.新增工序工站的首品表登录
        if (addTpwpList.size() > 0) {
            // Added stations get first-article rows with values copied as given. Unlike the update
            // path above, no zero defaults are applied.
            List<DataRow> bsMoFstList = new ArrayList<>();
            for (DataRow add : addTpwpList) {
                if ("y".equals(add.getString("is_pspl_fst"))) {
                    addDataRow = DataRowImpl.create();
                    addDataRow.setString("org_code", add.getString("org_code"));
                    addDataRow.setString("mo_code", add.getString("mo_code"));
                    addDataRow.setString("ref_code", add.getString("mo_tpwp_id"));
                    addDataRow.setNumeric("pspl_fst_pqty", add.getNumeric("pspl_fst_pqty"));
                    addDataRow.setString("pspl_fst_rate", add.getString("pspl_fst_rate"));
                    addDataRow.setString("pspl_fst_times", add.getString("pspl_fst_times"));
                    bsMoFstList.add(addDataRow);
                }
            }
            if (bsMoFstList.size() > 0) {
                masterDaoHelper.insertTable("bs_mo_fst", bsMoFstList);
            }
        }
        //10.刷新工单段取
        sql = "select wp_mrmlps_code from (\n" +
                "select wp_mrmlps_code, row_number() over(order by case when tp_code =:tp_code then 0 else 1 end) rw\n" +
                "from bs_wpmtool  where org_code=:org_code and prod_code=:prod_code\n" +
                "  and (tp_code=:tp_code or tp_code is null)\n" +
                ("y".equals(bsProdDataRow.getString("is_bomver_ctrl")) ? " and bom_ver=:bom_ver" : " and bom_ver is null ") + ") x where rw = 1";
        DataRow tempDataRow = masterDaoHelper.selectOne(sql, params);
        String wpMtoolCode = null;
        if (null != tempDataRow && tempDataRow.existsAndNotEmpty("wp_mrmlps_code")) {
            wpMtoolCode = tempDataRow.getString("wp_mrmlps_code");
        }
        //11.刷新过账点
        sql = "select wp_mrmlps_code from (\n" +
                "select wp_mrmlps_code,row_number() over(order by case when tp_code =:tp_code then 0 else 1 end) rw\n" +
                "from bs_wppost  where org_code =:org_code and prod_code =:prod_code\n" +
                "  and (tp_code=:tp_code or tp_code is null)\n" +
                ("y".equals(bsProdDataRow.getString("is_bomver_ctrl")) ? " and bom_ver=:bom_ver" : " and bom_ver is null") + ") x where rw = 1";
        tempDataRow = masterDaoHelper.selectOne(sql, params);
        String wpPostCode = null;
        if (null != tempDataRow && tempDataRow.existsAndNotEmpty("wp_mrmlps_code")) {
            wpPostCode = tempDataRow.getString("wp_mrmlps_code");
        }
        // 新增工单工序工站 || 非消退改变为消退
        if (addTpwpList.size() > 0 || toClcTpwpDataRowList.size() > 0) {
            // 需段取新增工序 or 非消退改变为消退 并且原段取不在
            List<String> mtoolWpCodeList = new ArrayList<>();
            List<String> postWpCodeList = new ArrayList<>();
            // Stations switched to clct get setup and posting generated only where the MO has none
            // for that wp_code yet. Each table is checked on its own.
            if (toClcTpwpDataRowList.size() > 0) {
                List<String> list = toClcTpwpDataRowList.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
                params.setObject("wp_code", list);
                sql = "select wp_code from bs_mo_mn_mtool where org_code =:org_code and mo_code=:mo_code and wp_code in (:wp_code) group by wp_code";
                DataTable dataTable = masterDaoHelper.select(sql, params);
                if (dataTable.isNotEmpty()) {
                    List<String> existsWpCodeList = dataTable.stream()
                            .map(bsMoMnMtool -> bsMoMnMtool.getString("wp_code")).collect(Collectors.toList());
                    list.removeAll(existsWpCodeList);
                }
                mtoolWpCodeList.addAll(list);
                // The list is rebuilt because removeAll above changed the first copy.
                list = toClcTpwpDataRowList.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
                params.setObject("wp_code", list);
                sql = "select wp_code from bs_mo_mn_post where org_code =:org_code and mo_code=:mo_code and wp_code in (:wp_code) group by wp_code";
                dataTable = masterDaoHelper.select(sql, params);
                if (dataTable.isNotEmpty()) {
                    List<String> existsWpCodeList = dataTable.stream()
                            .map(bsMoMnMtool -> bsMoMnMtool.getString("wp_code")).collect(Collectors.toList());
                    list.removeAll(existsWpCodeList);
                }
                postWpCodeList.addAll(list);
            }
            // Added stations always get setup and posting generated, with no existence check.
            mtoolWpCodeList.addAll(addWpCodeList);
            postWpCodeList.addAll(addWpCodeList);
            // 12.自动段取信息生成(工单工序工站段取表)
            if (mtoolWpCodeList.size() > 0) {
                params.setString("wp_mrmlps_code", wpMtoolCode);
                params.setObject("wp_code", mtoolWpCodeList);
                sql = "select wp_mrmlps_code, seq, wp_code, mmd_code, is_main_mmd, main_mmd_code, dosage from bs_wpmtool_dt where wp_mrmlps_code=:wp_mrmlps_code and wp_code in (:wp_code)";
                DataTable bsWpMtoolDtDataTable = masterDaoHelper.select(sql, params);
                if (bsWpMtoolDtDataTable.isNotEmpty()) {
                    sql = "select max(seq) seq from bs_mo_mn_mtool where org_code =:org_code and mo_code =:mo_code";
                    final DataRow maxSeqDataRow = masterDaoHelper.selectOne(sql, params);
                    long seq = maxSeqDataRow.getLong("seq");
                    for (DataRowImpl bsWpMtoolDtDataRow : bsWpMtoolDtDataTable.getRows()) {
                        seq++;
                        bsWpMtoolDtDataRow.setString("org_code", params.getString("org_code"));
                        bsWpMtoolDtDataRow.setString("mo_code", params.getString("mo_code"));
                        bsWpMtoolDtDataRow.setLong("seq", seq + 1);
                    }
                    masterDaoHelper.insertTable("bs_mo_mn_mtool", bsWpMtoolDtDataTable);
                }
            }
            // 13.自动过账信息生成(工单工序工站过账表)
            if (postWpCodeList.size() > 0) {
                params.setString("wp_mrmlps_code", wpPostCode);
                params.setObject("wp_code", postWpCodeList);
                sql = "select wp_mrmlps_code, seq, wp_code, ps_code, gop_code, std_pnum from bs_wppost_dt where wp_mrmlps_code=:wp_mrmlps_code and wp_code in (:wp_code)";
                DataTable bsWpPostDtDataTable = masterDaoHelper.select(sql, params);
                if (bsWpPostDtDataTable.isNotEmpty()) {
                    sql = "select max(seq) seq from bs_mo_mn_post where org_code =:org_code and mo_code =:mo_code";
                    final DataRow maxSeqDataRow = masterDaoHelper.selectOne(sql, params);
                    long seq = maxSeqDataRow.getLong("seq");
                    for (DataRowImpl bsWpPostDtDataRow : bsWpPostDtDataTable.getRows()) {
                        seq++;
                        bsWpPostDtDataRow.setString("org_code", params.getString("org_code"));
                        bsWpPostDtDataRow.setString("mo_code", params.getString("mo_code"));
                        bsWpPostDtDataRow.setLong("seq", seq + 1);
                    }
                    masterDaoHelper.insertTable("bs_mo_mn_post", bsWpPostDtDataTable);
                }
            }
        }
        // This is the newest progress row (seq desc), or null when the MO has none. The
        // cal_res_type 1 insert path and the t_qty update read it.
        final DataRow bsMoProgDataRow;
        sql = "select org_code, mo_code, seq, pl_code, t_qty, top_t_qty, bot_t_qty, one_t_qty, two_t_qty, scrap_qty, tb_date, tb_user, ld_edate, ld_dpart, tse_date, tse_user, tf_date, tf_user, tf_code, fw_bdate, fw_edate, lw_bdate, lw_edate, std_cy, od_t_qty, od_top_t_qty, od_bot_t_qty, od_one_t_qty, od_two_t_qty, pspl_fst_rs\n" +
                " from bs_mo_prog where org_code =:org_code and mo_code =:mo_code order by seq desc";
        DataTable bsMoProgDataTable = masterDaoHelper.select(sql, bsMoDataRow);
        if (bsMoProgDataTable.isNotEmpty()) {
            bsMoProgDataRow = bsMoProgDataTable.get(0);
        } else {
            bsMoProgDataRow = null;
        }
        DataRow bsMoSchedDataRow;
        // 14.对应工单日程构成工单工序工站表
        sql = "select org_code, mo_code, pl_code, pbdate, pedate, std_cy, person_num, is_slock, slock_user, slock_date\n" +
                " from bs_mo_sched where org_code =:org_code and mo_code =:mo_code";
        bsMoSchedDataRow = masterDaoHelper.selectOne(sql, bsMoDataRow);
        // The progress seq continues from the current maximum for the MO.
        sql = "select max(seq) seq from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code";
        DataRow maxSeqDataRow = masterDaoHelper.selectOne(sql, params);
        long seq = maxSeqDataRow.getLong("seq");
        for (DataRow addTpwp : addTpwpList) {
            // 14.2 对应工单工序工站表
            sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat, wp_mtld_stat, wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate, wp_tedate, wp_tqty, wp_psqty, wp_fpsqty, wp_ngqty, wp_ngqty_seq, wp_scqty, wp_rwqty, wp_mjqty, wp_flqty, wp_clqty, tb_date, tb_user, tf_date, tf_user, tf_code, pspl_fst_rs\n" +
                    " from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
            // A reused mo_tpwp_id may already have progress rows. Cancelled ones are reactivated
            // instead of inserting a duplicate. When cal_res_type is 2, std_cy is refreshed from
            // the row whose wu_code matches.
            DataTable dataTable = masterDaoHelper.select(sql, addTpwp);
            if (dataTable.isNotEmpty()) {
                final List<DataRow> updateList = new ArrayList<>();
                for (DataRowImpl bsMoProgWp : dataTable.getRows()) {
                    if ("y".equals(bsMoProgWp.getString("is_cancel"))) {
                        updateDataRow = DataRowImpl.create();
                        updateDataRow.setObject("old_org_code", bsMoProgWp.getObject("org_code"));
                        updateDataRow.setObject("old_mo_code", bsMoProgWp.getObject("mo_code"));
                        updateDataRow.setObject("old_seq", bsMoProgWp.getObject("seq"));
                        updateDataRow.setObject("old_is_cancel", bsMoProgWp.getObject("is_cancel"));
                        updateDataRow.setString("is_cancel", "n");
                        if (bsMoDataRow.getInt("cal_res_type") == 2) {
                            DataRow in = DataRowImpl.create();
                            in.setString("aorg_code", bsMoDataRow.getString("org_code"));
                            in.setString("aprod_code", bsMoDataRow.getString("prod_code"));
                            in.setInt("abom_side", bsMoDataRow.getInt("bom_side"));
                            in.setString("aphase_code", bsMoDataRow.getString("phase_code"));
                            in.setString("awp_code", addTpwp.getString("wp_code"));
                            DataTable wuStdDataTable = bsInternalService.bsGetStdCyDataSet(in);
                            if (wuStdDataTable.isNotEmpty()) {
                                List<DataRowImpl> list = wuStdDataTable.stream().filter(wuStd -> bsMoProgWp.getString("wu_code").equals(wuStd.getString("wu_code"))).collect(Collectors.toList());
                                if (list.size() > 0) {
                                    updateDataRow.setObject("old_std_cy", bsMoProgWp.getObject("std_cy"));
                                    updateDataRow.setNumeric("std_cy", list.get(0).getNumeric("std_cy"));
                                }
                            }
                        }
                        updateList.add(updateDataRow);
                    }
                }
                this.masterDaoHelper.updateTable("bs_mo_prog_wp", updateList);
            } else {
                seq++;
                DataRow bsMoProgWpDataRow = DataRowImpl.create();
                bsMoProgWpDataRow.setString("org_code", params.getString("org_code"));
                bsMoProgWpDataRow.setString("mo_code", params.getString("mo_code"));
                bsMoProgWpDataRow.setLong("seq", seq);
                bsMoProgWpDataRow.setString("mo_tpwp_id", addTpwp.getString("mo_tpwp_id"));
                // When cal_res_type is 1, the new station takes the MO status. If that status is
                // not 1, it also takes tb_date and tb_user from the newest progress row.
                if (bsMoDataRow.getInt("cal_res_type") == 1) {  //计划安排结果来源类型
                    // 新建工序取当前MO状态
                    bsMoProgWpDataRow.setInt("wp_stat", bsMoDataRow.getInt("mo_stat"));
                    if (bsMoDataRow.getInt("mo_stat") != 1) {
                        bsMoProgWpDataRow.setDate("tb_date", bsMoProgDataRow.getDate("tb_date"));
                        bsMoProgWpDataRow.setString("tb_user", bsMoProgDataRow.getString("tb_user"));
                    }
                } else {
                    bsMoProgWpDataRow.setInt("wp_stat", 1);
                }
                // When cal_res_type is 1, wu_code is fixed to "-" and std_cy comes from the MO
                // schedule row, which must exist on this path.
                if (bsMoDataRow.getInt("cal_res_type") == 1) {  //计划安排结果来源类型
                    bsMoProgWpDataRow.setString("wu_code", "-");  //值固定为：-号
                    bsMoProgWpDataRow.setNumeric("std_cy", bsMoSchedDataRow.getNumeric("std_cy"));
                } else {
                    DataRow wuCodeAndStdCy = this.getWuCodeStdCy(bsMoDataRow, addTpwp);
                    bsMoProgWpDataRow.setString("wu_code", wuCodeAndStdCy.getString("wu_code"));
                    bsMoProgWpDataRow.setNumeric("std_cy", wuCodeAndStdCy.getNumeric("std_cy"));
                }
                bsMoProgWpDataRow.setInt("wp_ld_stat", 10);
                // 确认工序工站段取状态
                params.setString("wp_code", addTpwp.getString("wp_code"));
                params.setString("wp_mrmlps_code", wpMtoolCode);
                sql = "select 1 from bs_wpmtool_dt a where wp_mrmlps_code=:wp_mrmlps_code  and wp_code =:wp_code";
                // The status is 0 when the chosen header has detail rows for this station and 10
                // when it has none. The posting status below follows the same rule.
                if (this.masterDaoHelper.hasData(sql, params)) {
                    bsMoProgWpDataRow.setInt("wp_mtld_stat", 0); // 生产物段取状态
                } else {
                    bsMoProgWpDataRow.setInt("wp_mtld_stat", 10); // 生产物段取状态
                }
                // 确认工序工站过账状态
                params.setString("wp_mrmlps_code", wpPostCode);
                sql = "select 1 from bs_wppost_dt a where wp_mrmlps_code=:wp_mrmlps_code  and wp_code =:wp_code";
                if (this.masterDaoHelper.hasData(sql, params)) {
                    bsMoProgWpDataRow.setInt("wp_pstld_stat", 0);
                } else {
                    bsMoProgWpDataRow.setInt("wp_pstld_stat", 10);
                }
                bsMoProgWpDataRow.setString("is_cancel", "n");
                this.masterDaoHelper.insertTable("bs_mo_prog_wp", bsMoProgWpDataRow);
            }
        }

        // Schedule rows are handled for added stations and for stations switched to clct. NG
        // stations are skipped.
        List<DataRow> list = new ArrayList<>();
        list.addAll(addTpwpList);
        list.addAll(toClcTpwpDataRowList);

        // The schedule seq continues from the current maximum for the MO.
        sql = "select max(seq) seq from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code";
        maxSeqDataRow = masterDaoHelper.selectOne(sql, params);
        seq = maxSeqDataRow.getLong("seq");
        for (DataRow rsTpwp : list) {// 不良跳转工序不进行安排
            if ("y".equals(rsTpwp.getString("is_ngdeal_wp"))) {
                continue;
            }
            //日程工序工站进度实绩构成表
            sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, p_qty, wp_pbdate, wp_pedate, std_cy, person_num, is_cancel from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
            final DataTable dataTable = masterDaoHelper.select(sql, rsTpwp);
            // As with progress rows, cancelled schedule rows of a reused id are reactivated.
            // std_cy and person_num are refreshed from the matching wu_code.
            if (dataTable.isNotEmpty()) {
                final List<DataRow> updateList = new ArrayList<>();
                for (DataRowImpl bsMoSchedWp : dataTable.getRows()) {
                    if ("y".equals(bsMoSchedWp.getString("is_cancel"))) {
                        updateDataRow = DataRowImpl.create();
                        updateDataRow.setObject("old_org_code", bsMoSchedWp.getObject("org_code"));
                        updateDataRow.setObject("old_mo_code", bsMoSchedWp.getObject("mo_code"));
                        updateDataRow.setObject("old_seq", bsMoSchedWp.getObject("seq"));
                        updateDataRow.setObject("old_is_cancel", bsMoSchedWp.getObject("is_cancel"));
                        updateDataRow.setString("is_cancel", "n");
                        final DataRow in = DataRowImpl.create();
                        in.setString("aorg_code", bsMoDataRow.getString("org_code"));
                        in.setString("aprod_code", bsMoDataRow.getString("prod_code"));
                        in.setInt("abom_side", bsMoDataRow.getInt("bom_side"));
                        in.setString("aphase_code", bsMoDataRow.getString("phase_code"));
                        in.setString("awp_code", rsTpwp.getString("wp_code"));
                        final DataTable wuStdDataTable = bsInternalService.bsGetStdCyDataSet(in);
                        if (wuStdDataTable.isNotEmpty()) {
                            final List<DataRowImpl> wuStdList = wuStdDataTable.stream().filter(wuStd -> bsMoSchedWp.getString("wu_code").equals(wuStd.getString("wu_code"))).collect(Collectors.toList());
                            if (wuStdList.size() > 0) {
                                updateDataRow.setObject("old_std_cy", bsMoSchedWp.getObject("std_cy"));
                                updateDataRow.setObject("old_person_num", bsMoSchedWp.getObject("person_num"));
                                updateDataRow.setNumeric("std_cy", wuStdList.get(0).getNumeric("std_cy"));
                                updateDataRow.setNumeric("person_num", wuStdList.get(0).getNumeric("cy_pnum"));
                            }
                        }
                        BigDecimal pdtTimes = BigDecimal.ZERO;
                        // The end date is recomputed only when a positive std_cy was refreshed.
                        // quantity / std_cy is treated as hours. Example: p_qty 100 and std_cy 40
                        // give 2.5 × 60 = 150 minutes after wp_pbdate. intValue() drops any
                        // fraction.
                        if (updateDataRow.existsAndNotEmpty("std_cy") && NumberUtils.greater(updateDataRow.getNumeric("std_cy"), BigDecimal.ZERO)) {//大于0才计算时间
                            BigDecimal pQty = bsMoSchedWp.getNumeric("p_qty");
                            BigDecimal stdCy = updateDataRow.getNumeric("std_cy");
                            BigDecimal mid = NumberUtils.divide(pQty, stdCy);
                            pdtTimes = NumberUtils.multiply(mid, new BigDecimal(60)).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);//转为分钟需乘60
                            Date wpPedate = DateTimeUtils.addMinutes(bsMoSchedWp.getDate("wp_pbdate"), pdtTimes.intValue());
                            updateDataRow.setDate("wp_pedate", wpPedate);
                        }
                        updateList.add(updateDataRow);
                    }
                }
                this.masterDaoHelper.updateTable("bs_mo_sched_wp", updateList);
            } else {
                seq++;
                final DataRow add = DataRowImpl.create();
                add.setString("org_code", bsMoDataRow.getString("org_code"));
                add.setString("mo_code", bsMoDataRow.getString("mo_code"));
                add.setNumeric("p_qty", bsMoDataRow.getNumeric("p_qty"));
                add.setLong("seq", seq);
                add.setString("mo_tpwp_id", rsTpwp.getString("mo_tpwp_id"));
                // When cal_res_type is 2, wu_code, std_cy and person_num come from getWuCodeStdCy.
                // Otherwise wu_code is "-" and the first standard row is used, or zeros when there
                // is none.
                if (bsMoDataRow.getInt("cal_res_type") == 2) {//安排
                    final DataRow wuCodeAndStdCy = this.getWuCodeStdCy(bsMoDataRow, rsTpwp);
                    add.setString("wu_code", wuCodeAndStdCy.getString("wu_code"));
                    add.setNumeric("std_cy", wuCodeAndStdCy.getNumeric("std_cy"));
                    add.setNumeric("person_num", wuCodeAndStdCy.getNumeric("cy_pnum"));
                } else {
                    add.setString("wu_code", "-");
                    final DataRow in = DataRowImpl.create();
                    in.setString("aorg_code", bsMoDataRow.getString("org_code"));
                    in.setString("aprod_code", bsMoDataRow.getString("prod_code"));
                    in.setInt("abom_side", bsMoDataRow.getInt("bom_side"));
                    in.setString("aphase_code", bsMoDataRow.getString("phase_code"));
                    in.setString("awp_code", rsTpwp.getString("wp_code"));
                    final DataTable stdDataTable = bsInternalService.bsGetStdCyDataSet(in);
                    if (stdDataTable.isNotEmpty()) {
                        final DataRow stdDataRow = stdDataTable.get(0);
                        add.setNumeric("std_cy", stdDataRow.getNumeric("std_cy"));
                        add.setNumeric("person_num", stdDataRow.getNumeric("cy_pnum"));
                    } else {
                        add.setNumeric("std_cy", BigDecimal.ZERO);
                        add.setNumeric("person_num", BigDecimal.ZERO);
                    }
                }
                params.setString("wp_code", rsTpwp.getString("wp_code"));
                // This joins the rewritten bs_mo_tpwp and bs_mo_tpstru, so it must stay after the
                // inserts. It takes the latest planned end among schedule rows of the stations
                // that precede this one as its pre_clct_wp_code. max() over no rows still returns
                // one row with a null value, which sends control to the init_pbdate fallback.
                sql = "select max(s.wp_pedate) wp_pedate from bs_mo_sched_wp s\n" +
                        " left join bs_mo_tpwp t on t.mo_tpwp_id = s.mo_tpwp_id\n" +
                        " left join bs_mo_tpstru r on r.org_code = t.org_code and r.mo_code = t.mo_code and r.pre_clct_wp_code = t.wp_code where s.org_code =:org_code and s.mo_code =:mo_code and r.wp_code =:wp_code";
                DataRow wpPbdateDataRow = masterDaoHelper.selectOne(sql, params);
                if (wpPbdateDataRow.existsAndNotEmpty("wp_pedate")) {
                    add.setDate("wp_pbdate", wpPbdateDataRow.getDate("wp_pedate"));
                } else {
                    //  对于前工站为空的情况，直接用工单表中初始计划开始日
                    add.setDate("wp_pbdate", bsMoDataRow.getDate("init_pbdate"));
                }
                BigDecimal pdtTimes = BigDecimal.ZERO;
                // With std_cy zero or empty, pdtTimes stays 0 and the planned end equals the
                // planned start.
                if (NumberUtils.greater(add.getNumeric("std_cy"), BigDecimal.ZERO)) {
                    BigDecimal pQty = bsMoDataRow.getNumeric("p_qty");
                    BigDecimal stdCy = add.getNumeric("std_cy");
                    BigDecimal mid = NumberUtils.divide(pQty, stdCy);
                    pdtTimes = NumberUtils.multiply(mid, new BigDecimal(60)).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);//转为分钟需乘60
                }
                Date wpPedate = DateTimeUtils.addMinutes(add.getDate("wp_pbdate"), pdtTimes.intValue());
                add.setDate("wp_pedate", wpPedate);  //预计完成日期
                add.setString("is_cancel", "n");
                this.masterDaoHelper.insertTable("bs_mo_sched_wp", add);
            }
        }
        List<DataRow> imsLogList = new ArrayList<>();

        // 15.修改工单日程信息
        if (bsMoDataRow.getInt("cal_res_type") == 2) {  //计划安排结果来源类型
            BigDecimal stdCy = BigDecimal.ZERO;
            // 15.1 重新计算工单标准CT值
            DataRow in = DataRowImpl.create();
            in.setString("aorg_code", bsMoDataRow.getString("org_code"));
            in.setString("aprod_code", bsMoDataRow.getString("prod_code"));
            in.setInt("abom_side", bsMoDataRow.getInt("bom_side"));
            in.setString("aphase_code", bsMoDataRow.getString("phase_code"));
            in.setString("apl_code", bsMoDataRow.getString("pl_code"));
            DataTable dataTable = bsInternalService.bsGetStdCyDataSet(in);
            if (dataTable.isNotEmpty()) {
                stdCy = dataTable.get(0).getNumeric("std_cy");
            }
            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("old_org_code", params.getObject("org_code"));
            updateRow.setObject("old_mo_code", params.getObject("mo_code"));
            updateRow.setObject("old_std_cy", bsMoSchedDataRow.getObject("std_cy"));
            updateRow.setNumeric("std_cy", stdCy);
            this.masterDaoHelper.updateTable("bs_mo_sched", updateRow);
            DataRow imsLogDataRow = DataRowImpl.create();
            imsLogDataRow.setString("log_type", "m");
            imsLogDataRow.setObject("log_data", updateRow);
            imsLogDataRow.setString("doc_code", bsMoDataRow.getString("mo_code"));
            imsLogList.add(imsLogDataRow);
        }


        // Deleted stations are cancelled (is_cancel = y) in progress and schedule rather than
        // removed. These queries filter by mo_tpwp_id only.
        List<String> delMoTpwpIdList = new ArrayList<>();
        List<String> delList1 = deleteBsMoTpwpList.stream().map(delMoTpwpDataRow -> delMoTpwpDataRow.getString("mo_tpwp_id")).collect(Collectors.toList());
        delMoTpwpIdList.addAll(delList1);
        // 22.1 BS_MO_PROG_WP-工序工站表
        if (delMoTpwpIdList.size() > 0) {
            params.setObject("mo_tpwp_id", delMoTpwpIdList);
            sql = "select org_code, mo_code, seq, mo_tpwp_id, is_cancel  from bs_mo_prog_wp where mo_tpwp_id in (:mo_tpwp_id)";
            DataTable dataTable = masterDaoHelper.select(sql, params);
            if (dataTable.isNotEmpty()) {
                final List<DataRow> updateList = new ArrayList<>(dataTable.size());
                dataTable.forEach(bsMoProgWp -> {
                    final DataRow updateRow = DataRowImpl.create();
                    updateRow.setObject("old_org_code", bsMoProgWp.getObject("org_code"));
                    updateRow.setObject("old_mo_code", bsMoProgWp.getObject("mo_code"));
                    updateRow.setObject("old_seq", bsMoProgWp.getObject("seq"));
                    updateRow.setObject("old_is_cancel", bsMoProgWp.getObject("is_cancel"));
                    updateRow.setString("is_cancel", "y");
                    updateList.add(updateRow);
                    final List<DataRow> bsMoTpwpList = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(bsMoProgWp.getString("mo_tpwp_id"))).collect(Collectors.toList());
                    DataRow imsLogDataRow = DataRowImpl.create();
                    imsLogDataRow.setString("log_type", "d");
                    imsLogDataRow.setObject("log_data", updateRow);
                    imsLogDataRow.setString("doc_code", bsMoTpwpList.get(0).getString("wp_code"));
                    imsLogList.add(imsLogDataRow);
                });
                this.masterDaoHelper.updateTable("bs_mo_prog_wp", updateList);
            }
        }
        // 22.2 BS_MO_SCHED_WP-工序工站日程表
        if (delList1.size() > 0) {
            params.setObject("mo_tpwp_id", delList1);
            sql = "select org_code, mo_code, seq, mo_tpwp_id, is_cancel  from bs_mo_sched_wp where mo_tpwp_id in (:mo_tpwp_id)";
            DataTable dataTable = masterDaoHelper.select(sql, params);
            if (dataTable.isNotEmpty()) {
                final List<DataRow> updateList = new ArrayList<>(dataTable.size());
                dataTable.forEach(bsMoSchedWp -> {
                    final DataRow updateRow = DataRowImpl.create();
                    updateRow.setObject("old_org_code", bsMoSchedWp.getObject("org_code"));
                    updateRow.setObject("old_mo_code", bsMoSchedWp.getObject("mo_code"));
                    updateRow.setObject("old_seq", bsMoSchedWp.getObject("seq"));
                    updateRow.setObject("old_is_cancel", bsMoSchedWp.getObject("is_cancel"));
                    updateRow.setString("is_cancel", "y");
                    updateList.add(updateRow);
                    final List<DataRow> bsMoTpwpList = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(bsMoSchedWp.getString("mo_tpwp_id"))).collect(Collectors.toList());
                    DataRow imsLogDataRow = DataRowImpl.create();
                    imsLogDataRow.setString("log_type", "d");
                    imsLogDataRow.setObject("log_data", updateRow);
                    imsLogDataRow.setString("doc_code", bsMoTpwpList.get(0).getString("wp_code"));
                    imsLogList.add(imsLogDataRow);
                });
                this.masterDaoHelper.updateTable("bs_mo_sched_wp", updateList);
            }
        }
        // 22.消退改变为非消退
        List<String> delList2 = toNotClcTpwpDataRowList.stream().map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
        //-->删除[消退改变工序]工序工站日程表
        delMoTpwpIdList.addAll(delList2);
        if (delList2.size() > 0) {
            params.setObject("mo_tpwp_id", delList2);
            sql = "select org_code, mo_code, seq, mo_tpwp_id  from bs_mo_sched_wp where mo_tpwp_id in (:mo_tpwp_id)";
            DataTable dataTable = masterDaoHelper.select(sql, params);
            if (dataTable.isNotEmpty()) {
                // Schedule rows of stations switched from clct to non-clct are physically deleted,
                // not cancelled.
                dataTable.forEach(bsMoSchedWp -> {
                    final DataRow deleteRow = DataRowImpl.create();
                    deleteRow.setObject("old_org_code", bsMoSchedWp.getObject("org_code"));
                    deleteRow.setObject("old_mo_code", bsMoSchedWp.getObject("mo_code"));
                    deleteRow.setObject("old_seq", bsMoSchedWp.getObject("seq"));
                    this.masterDaoHelper.deleteTable("bs_mo_sched_wp", deleteRow);
                    final List<DataRow> bsMoTpwpList = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(bsMoSchedWp.getString("mo_tpwp_id"))).collect(Collectors.toList());
                    DataRow imsLogDataRow = DataRowImpl.create();
                    imsLogDataRow.setString("log_type", "d");
                    imsLogDataRow.setObject("log_data", deleteRow);
                    imsLogDataRow.setString("doc_code", bsMoTpwpList.get(0).getString("wp_code"));
                    imsLogList.add(imsLogDataRow);
                });
            }
        }
        if (delMoTpwpIdList.size() > 0) {
            // 23.对所有需要删除的工序 逻辑删除处理（批、条码）
            params.setObject("mo_tpwp_id", delMoTpwpIdList);
            // The left join keeps only labels whose next station id no longer exists in the
            // rewritten bs_mo_tpwp. An id that survived the rewrite is filtered out here.
            sql = "select l.org_code, l.mo_code, l.lb_code, l.mo_tpwp_id, l.wp_rs, l.wu_code, l.dev_code, l.ng_judge_type, l.lbwp_id, l.bat_lbwp_id, l.next_mo_tpwp_id from mes_mo_lb l\n" +
                    " left join bs_mo_tpwp t on l.next_mo_tpwp_id = t.mo_tpwp_id" +
                    "  where t.mo_tpwp_id is null and l.org_code =:org_code and l.mo_code =:mo_code and l.next_mo_tpwp_id in (:mo_tpwp_id) and l.created_date between :before_date and :after_date";
            final DataTable dsDelOrToNotClcNextWpLb = masterDaoHelper.select(sql, params);
            if (dsDelOrToNotClcNextWpLb.isNotEmpty()) {
                List<String> lbCodeList = dsDelOrToNotClcNextWpLb.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
                // This finds the latest scan (highest lbwp_id) per label on a station that still
                // exists and is not NG. The labels are queried in chunks of 500 to bound the IN
                // list. Example: 1,201 labels become three queries of 500, 500 and 201.
                String sqlStr = "select * from (select l.org_code, l.mo_code, l.lb_code, l.mo_tpwp_id, l.wp_rs, l.dev_code, l.wu_code, l.lbwp_pbdate, l.lbwp_pedate, l.ng_judge_type, l.lbwp_id, l.bat_lbwp_id, row_number() over(partition by l.lb_code order by l.lbwp_id desc ) rw \n" +
                        "from mes_mo_lbwp l left join bs_mo_tpwp t on l.org_code = t.org_code and l.mo_code = t.mo_code and l.mo_tpwp_id = t.mo_tpwp_id \n" +
                        "where l.org_code =:org_code and l.mo_code =:mo_code and l.lb_code in (:lb_code) and t.mo_tpwp_id is not null and t.is_ngdeal_wp = 'n' and l.created_date between :before_date and :after_date ) a where rw = 1\n";
                DataTable mesMoLbwpdataTable = new DataTable();
                List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
                for (List<String> grp : grpList) {
                    DataRow tempParams = DataRowImpl.create();
                    tempParams.setString("org_code", params.getString("org_code"));
                    tempParams.setString("mo_code", params.getString("mo_code"));
                    tempParams.setObject("lb_code", grp);
                    tempParams.setDate("before_date", bsMoDataRow.getDate("created_date"));
                    tempParams.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                    DataTable temp = masterDaoHelper.select(sqlStr, tempParams);
                    mesMoLbwpdataTable.addRows(temp.getRows());
                }
                final List<DataRow> updateList = new ArrayList<>(dsDelOrToNotClcNextWpLb.size());
                dsDelOrToNotClcNextWpLb.forEach(lb -> {
                    final List<DataRowImpl> rsMoLbwpList = mesMoLbwpdataTable.stream().filter(mesMoLbwp -> mesMoLbwp.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList());
                    final DataRow updateRow = DataRowImpl.create();
                    updateRow.setObject("old_org_code", lb.getObject("org_code"));
                    updateRow.setObject("old_mo_code", lb.getObject("mo_code"));
                    updateRow.setObject("old_lb_code", lb.getObject("lb_code"));
                    updateRow.setObject("old_mo_tpwp_id", lb.getObject("mo_tpwp_id"));
                    updateRow.setObject("old_wp_rs", lb.getObject("wp_rs"));
                    updateRow.setObject("old_dev_code", lb.getObject("dev_code"));
                    updateRow.setObject("old_wu_code", lb.getObject("wu_code"));
                    updateRow.setObject("old_ng_judge_type", lb.getObject("ng_judge_type"));
                    updateRow.setObject("old_lbwp_id", lb.getObject("lbwp_id"));
                    updateRow.setObject("old_bat_lbwp_id", lb.getObject("bat_lbwp_id"));
                    updateRow.setObject("old_next_mo_tpwp_id", lb.getObject("next_mo_tpwp_id"));
                    // With no earlier valid scan, the label is reset to wp_rs 99 and its position
                    // fields are cleared. Otherwise it rolls back to that scan. next_mo_tpwp_id is
                    // cleared in both cases.
                    if (rsMoLbwpList.size() == 0) {
                        updateRow.setString("mo_tpwp_id", null);
                        updateRow.setString("dev_code", null);
                        updateRow.setString("wu_code", null);
                        updateRow.setInt("wp_rs", 99);
                        updateRow.setDate("lbwp_pbdate", null);
                        updateRow.setDate("lbwp_pedate", null);
                        updateRow.setInt("ng_judge_type", 0);
                        updateRow.setString("lbwp_id", null);
                        updateRow.setString("bat_lbwp_id", null);
                        updateRow.setString("next_mo_tpwp_id", null);
                    } else {
                        DataRow rsMoLbwp = rsMoLbwpList.get(0);
                        updateRow.setObject("wp_rs", rsMoLbwp.getInt("wp_rs"));
                        updateRow.setString("mo_tpwp_id", rsMoLbwp.getString("mo_tpwp_id"));
                        updateRow.setString("dev_code", rsMoLbwp.getString("dev_code"));
                        updateRow.setString("wu_code", rsMoLbwp.getString("wu_code"));
                        updateRow.setDate("lbwp_pbdate", rsMoLbwp.getDate("lbwp_pbdate"));
                        updateRow.setDate("lbwp_pedate", rsMoLbwp.getDate("lbwp_pedate"));
                        updateRow.setInt("ng_judge_type", rsMoLbwp.getInt("ng_judge_type"));
                        updateRow.setString("lbwp_id", rsMoLbwp.getString("lbwp_id"));
                        updateRow.setString("bat_lbwp_id", rsMoLbwp.getString("bat_lbwp_id"));
                        updateRow.setString("next_mo_tpwp_id", null);
                    }
                    updateList.add(updateRow);

                    DataRow imsLogDataRow = DataRowImpl.create();
                    imsLogDataRow.setString("log_type", "m");
                    imsLogDataRow.setObject("log_data", updateRow);
                    imsLogDataRow.setString("doc_code", lb.getString("lb_code"));
                    imsLogList.add(imsLogDataRow);
                });
                this.masterDaoHelper.updateTable("mes_mo_lb", updateList);
            }
        }

        // This is the same rollback for labels whose current station id vanished in the rewrite.
        // Here next_mo_tpwp_id is left as it was.
        sql = "select l.org_code, l.mo_code, l.lb_code, l.mo_tpwp_id, l.wp_rs, l.wu_code, l.dev_code, l.ng_judge_type, l.lbwp_id, l.bat_lbwp_id, l.next_mo_tpwp_id from mes_mo_lb l\n" +
                " left join bs_mo_tpwp t on l.mo_tpwp_id = t.mo_tpwp_id" +
                "  where t.mo_tpwp_id is null " +
                " and l.org_code =:org_code and l.mo_code =:mo_code and l.mo_tpwp_id is not null and l.created_date between :before_date and :after_date";
        final DataTable dsDelWpLb = masterDaoHelper.select(sql, params);
        if (dsDelWpLb.isNotEmpty()) {
            List<String> lbCodeList = dsDelWpLb.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
            String sqlStr = "select * from (select l.org_code, l.mo_code, l.lb_code, l.mo_tpwp_id, l.wp_rs, l.dev_code, l.wu_code, l.lbwp_pbdate, l.lbwp_pedate, l.ng_judge_type, l.lbwp_id, l.bat_lbwp_id, row_number() over(partition by l.lb_code order by l.lbwp_id desc ) rw \n" +
                    "from mes_mo_lbwp l left join bs_mo_tpwp t on l.org_code = t.org_code and l.mo_code = t.mo_code and l.mo_tpwp_id = t.mo_tpwp_id \n" +
                    "where l.org_code =:org_code and l.mo_code =:mo_code and l.lb_code in (:lb_code) and t.mo_tpwp_id is not null and t.is_ngdeal_wp = 'n' and l.created_date between :before_date and :after_date) a where rw = 1\n";
            DataTable dataTable = new DataTable();
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
            for (List<String> grp : grpList) {
                DataRow tempParams = DataRowImpl.create();
                tempParams.setString("org_code", params.getString("org_code"));
                tempParams.setString("mo_code", params.getString("mo_code"));
                tempParams.setObject("lb_code", grp);
                tempParams.setDate("before_date", bsMoDataRow.getDate("created_date"));
                tempParams.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                DataTable temp = masterDaoHelper.select(sqlStr, tempParams);
                dataTable.addRows(temp.getRows());
            }

            final List<DataRow> updateList = new ArrayList<>(dsDelWpLb.size());
            dsDelWpLb.forEach(rsDelWpLb -> {
                final List<DataRowImpl> rsMoLbwpList = dataTable.stream().filter(mesMoLbwp -> mesMoLbwp.getString("lb_code").equals(rsDelWpLb.getString("lb_code"))).collect(Collectors.toList());
                final DataRow updateRow = DataRowImpl.create();
                updateRow.setObject("old_org_code", rsDelWpLb.getObject("org_code"));
                updateRow.setObject("old_mo_code", rsDelWpLb.getObject("mo_code"));
                updateRow.setObject("old_lb_code", rsDelWpLb.getObject("lb_code"));
                updateRow.setObject("old_mo_tpwp_id", rsDelWpLb.getObject("mo_tpwp_id"));
                updateRow.setObject("old_wp_rs", rsDelWpLb.getObject("wp_rs"));
                updateRow.setObject("old_dev_code", rsDelWpLb.getObject("dev_code"));
                updateRow.setObject("old_wu_code", rsDelWpLb.getObject("wu_code"));
                updateRow.setObject("old_ng_judge_type", rsDelWpLb.getObject("ng_judge_type"));
                updateRow.setObject("old_lbwp_id", rsDelWpLb.getObject("lbwp_id"));
                updateRow.setObject("old_bat_lbwp_id", rsDelWpLb.getObject("bat_lbwp_id"));
                if (rsMoLbwpList.size() == 0) {
                    updateRow.setString("mo_tpwp_id", null);
                    updateRow.setString("dev_code", null);
                    updateRow.setString("wu_code", null);
                    updateRow.setInt("wp_rs", 99);
                    updateRow.setDate("lbwp_pbdate", null);
                    updateRow.setDate("lbwp_pedate", null);
                    updateRow.setInt("ng_judge_type", 0);
                    updateRow.setString("lbwp_id", null);
                    updateRow.setString("bat_lbwp_id", null);
                } else {
                    DataRow rsMoLbwp = rsMoLbwpList.get(0);
                    updateRow.setObject("wp_rs", rsMoLbwp.getInt("wp_rs"));
                    updateRow.setString("mo_tpwp_id", rsMoLbwp.getString("mo_tpwp_id"));
                    updateRow.setString("dev_code", rsMoLbwp.getString("dev_code"));
                    updateRow.setString("wu_code", rsMoLbwp.getString("wu_code"));
                    updateRow.setDate("lbwp_pbdate", rsMoLbwp.getDate("lbwp_pbdate"));
                    updateRow.setDate("lbwp_pedate", rsMoLbwp.getDate("lbwp_pedate"));
                    updateRow.setInt("ng_judge_type", rsMoLbwp.getInt("ng_judge_type"));
                    updateRow.setString("lbwp_id", rsMoLbwp.getString("lbwp_id"));
                    updateRow.setString("bat_lbwp_id", rsMoLbwp.getString("bat_lbwp_id"));
                }
                updateList.add(updateRow);

                DataRow imsLogDataRow = DataRowImpl.create();
                imsLogDataRow.setString("log_type", "m");
                imsLogDataRow.setObject("log_data", updateRow);
                imsLogDataRow.setString("doc_code", rsDelWpLb.getString("lb_code"));
                imsLogList.add(imsLogDataRow);
            });
            this.masterDaoHelper.updateTable("mes_mo_lb", updateList);
        }

        // 最后消退工序处理
        List<String> endMoTpwpIdList = new ArrayList<>();
        // These are set by check() and cast unchecked. The comparison below dereferences them, so
        // both last clct stations must be present.
        final DataRow nowLastClctWp = (DataRow) params.getObject("now_last_clctwp", DataRow.class);
        List<DataRow> nowLastClctWps = (List<DataRow>) params.getObject("now_last_wps", List.class);
        final DataRow oldLastClctWp = (DataRow) params.getObject("old_last_clctwp", DataRow.class);

        List<String> oldWpCodeList = bsMoTpwpDataTable.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
        DataTable dataTable;
        // 当前最后消退工序和变更前最后消退工序不一致即可统计
        if (!nowLastClctWp.getString("wp_code").equals(oldLastClctWp.getString("wp_code"))) {
            dataTable = new DataTable();
            BigDecimal tQty = BigDecimal.ZERO;
            if (nowLastClctWp.getInt("is_rnd_wp_type") == 2) {// 末消轮次工序抽检方式为批 按分组里随机品目条码批统计
                // The stations are sorted by seq descending before the passed labels are counted.
                nowLastClctWps = nowLastClctWps.stream().sorted(Comparator.comparing(bsMoTpwp -> ((DataRow) bsMoTpwp).getLong("seq"), Comparator.reverseOrder())).collect(Collectors.toList());

                // If the station already existed, passed labels are counted directly. A new
                // station first needs sampling groups registered for its new sampling stations.
                if (oldWpCodeList.contains(nowLastClctWp.getString("wp_code"))) {
                    final List<DataRowImpl> passLbList = this.getPassLb(params, nowLastClctWps);
                    dataTable.addRows(passLbList);
                } else {
                    // 新工序有抽检工序时登录抽检分组
                    for (DataRow bsMoTpwp : nowLastClctWps) {
                        if (bsMoTpwp.getInt("is_rnd_wp_type") == 2 && !oldWpCodeList.contains(nowLastClctWp.getString("wp_code"))) {
                            // 取得前序最近的消退工序
                            List<DataRowImpl> prevWpList = mesLbScanCheckService.getPrevClctWps(0, bsMoTpwp.getString("mo_code"), bsMoTpwp.getString("wp_code"), "y", newBsMoTpstrus);
                            prevWpList = prevWpList.stream().filter(prevClctWp -> "n".equals(prevClctWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
                            if (prevWpList.size() > 0) {
                                DataRow prevWp = prevWpList.get(0);
                                if (addWpCodeList.contains(prevWp.getString("wp_code"))) {
                                    continue;// 新增工序 也为新增前工序不处理
                                }
                            }
                            if (bsMoTpwp.getInt("rnd_wp_type") == 1 || bsMoTpwp.getInt("rnd_wp_type") == 2) {
                                DataRow prevDataRow = DataRowImpl.create();
                                prevDataRow.setString("org_code", params.getString("org_code"));
                                prevDataRow.setString("mo_code", params.getString("mo_code"));
                                List<DataRow> prevWps = new ArrayList<>();
                                // The previous stations exclude added ones. If one of them belongs
                                // to a parallel group, the group's other members from the new
                                // layout are added too, so their labels are included.
                                this.getPrevClctWpsNoAdd(bsMoTpwp, newBsMoTpstrus, addWpCodeList, prevWps);
                                List<DataRow> parWpGrpList = prevWps.stream().filter(prevWp -> prevWp.existsAndNotEmpty("par_wp_grp")).collect(Collectors.toList());
                                if (parWpGrpList.size() > 0) {
                                    // 该条码所在工序是平行工序
                                    String parWpGrp = parWpGrpList.get(0).getString("par_wp_grp");
                                    String wpCode = parWpGrpList.get(0).getString("wp_code");
                                    parWpGrpList = newBsMoTpwps.stream().filter(newBsMoTpwp -> newBsMoTpwp.getString("par_wp_grp").equals(parWpGrp) && !newBsMoTpwp.getString("wp_code").equals(wpCode)).collect(Collectors.toList());
                                    prevWps.addAll(parWpGrpList);
                                }
                                prevDataRow.setObject("mo_tpwp_id", prevWps.stream().map(prevWp -> prevWp.getString("mo_tpwp_id")).collect(Collectors.toList()));
                                prevDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
                                prevDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                                // 取得前工序的条码
                                sql = "select lb_code, lb_qty from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id in (:mo_tpwp_id) and created_date between :before_date and :after_date";
                                List<DataRowImpl> rndLbList = masterDaoHelper.select(sql, prevDataRow).getRows();
                                List<DataRowImpl> mesMoRndlbDtoList = new ArrayList<>();
                                BigDecimal rndGrpQtys = BigDecimal.ZERO;
                                for (DataRow mesMoLb : rndLbList) {
                                    DataRow rndDataRow = DataRowImpl.create();
                                    rndDataRow.setString("org_code", params.getString("org_code"));
                                    rndDataRow.setString("mo_code", params.getString("mo_code"));
                                    rndDataRow.setString("lb_code", mesMoLb.getString("lb_code"));
                                    rndDataRow.setString("rnd_grp", bsMoTpwp.getString("wp_code"));
                                    rndDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));//条码创建日期
                                    rndDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                                    // 该条码是否已有抽检分组
                                    sql = "select rndlb_id, org_code, mo_code, lb_code, lb_qty, mo_tpwp_id, is_rnd_cmp, rnd_grp, is_skip_rnd, is_rndgrp_cmp\n" +
                                            " from mes_mo_rndlb\n" +
                                            " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and created_date between :before_date and :after_date and rnd_grp like '%:rnd_grp%'";
                                    dataTable = masterDaoHelper.select(sql, rndDataRow);
                                    if (dataTable.isNotEmpty()) {
                                        // 已有分组 修改抽检标识为未抽检
                                        List<DataRowImpl> rndlbList = dataTable.getRows();
                                        DataRow mesMoRndlbDto = rndlbList.get(0);
                                        DataRow updateDto = DataRowImpl.create();
                                        updateDto.setObject("old_rndlb_id", mesMoRndlbDto.getObject("rndlb_id"));
                                        updateDto.setObject("old_is_rnd_cmp", mesMoRndlbDto.getObject("is_rnd_cmp"));
                                        updateDto.setObject("old_is_skip_rnd", mesMoRndlbDto.getObject("is_skip_rnd"));
                                        updateDto.setObject("old_is_rndgrp_cmp", mesMoRndlbDto.getObject("is_rndgrp_cmp"));
                                        updateDto.setString("is_rnd_cmp", "n");
                                        updateDto.setString("is_skip_rnd", "n");
                                        updateDto.setString("is_rndgrp_cmp", "n");
                                        this.masterDaoHelper.updateTable("mes_mo_rndlb", updateDto);
                                        //  原分组标识为未定
                                        DataRow updateAllByGrp = DataRowImpl.create();
                                        updateAllByGrp.setObject("old_org_code", bsMoTpwp.getObject("org_code"));
                                        updateAllByGrp.setObject("old_mo_code", bsMoTpwp.getObject("mo_code"));
                                        updateAllByGrp.setObject("old_mo_tpwp_id", bsMoTpwp.getObject("mo_tpwp_id"));
                                        updateAllByGrp.setObject("old_rnd_grp", mesMoRndlbDto.getObject("rnd_grp"));
                                        updateAllByGrp.setString("is_rndgrp_cmp", "n");
                                        this.masterDaoHelper.updateTable("mes_mo_rndlb", updateAllByGrp);
                                    } else {
                                        String rndGrp = mesMoLb.getString("lb_code") + "%" + bsMoTpwp.getString("wp_code") + "%" + System.currentTimeMillis();

                                        // Labels handled earlier in this pass that are not yet
                                        // flushed share their first group.
                                        if (mesMoRndlbDtoList.size() > 0) {
                                            rndGrp = mesMoRndlbDtoList.get(0).getString("rnd_grp");
                                        }
                                        BigDecimal lastRndGrpQty = BigDecimal.ZERO;
                                        String lastIsRndGrpCmp = "n";
                                        // rnd_wp_type 2 uses one group per MO and station.
                                        // Otherwise the label joins the smallest existing group
                                        // whose quantity is still below rnd_wp_de. Example:
                                        // rnd_wp_de 100 and a smallest group of 60 means joining
                                        // it with lastRndGrpQty 60.
                                        if (bsMoTpwp.getInt("rnd_wp_type") == 2) {
                                            // 1工单一组
                                            rndGrp = bsMoTpwp.getString("mo_code") + "%" + bsMoTpwp.getString("wp_code");
                                        } else {
                                            params.setString("mo_tpwp_id", bsMoTpwp.getString("mo_tpwp_id"));
                                            // 查询该工站数量最小的分组
                                            sql = "select m.rnd_grp, sum(m.lb_qty) rnd_grp_count, max(is_rndgrp_cmp) is_rndgrp_cmp from mes_mo_rndlb m\n" +
                                                    " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.created_date between :before_date and :after_date group by m.rnd_grp order by rnd_grp_count asc";
                                            dataTable = masterDaoHelper.select(sql, params);
                                            BigDecimal rndWpDe = bsMoTpwp.getNumeric("rnd_wp_de");// 抽检分母
                                            if (dataTable.isNotEmpty() && NumberUtils.less(dataTable.get(0).getNumeric("rnd_grp_count"), rndWpDe)) {// 分组数量未超过分母
                                                rndGrp = dataTable.get(0).getString("rnd_grp");
                                                lastRndGrpQty = dataTable.get(0).getNumeric("rnd_grp_count");
                                                lastIsRndGrpCmp = dataTable.get(0).getString("is_rndgrp_cmp");
                                            }
                                        }
                                        // 本次条码新建抽检分组
                                        DataRowImpl mesMoRndlb = new DataRowImpl();
                                        mesMoRndlb.setString("rndlb_id", uuidHelper.next());
                                        mesMoRndlb.setString("org_code", bsMoTpwp.getString("org_code"));
                                        mesMoRndlb.setString("mo_code", bsMoTpwp.getString("mo_code"));
                                        mesMoRndlb.setString("mo_tpwp_id", bsMoTpwp.getString("mo_tpwp_id"));
                                        mesMoRndlb.setString("rnd_grp", rndGrp);
                                        mesMoRndlb.setString("lb_code", mesMoLb.getString("lb_code"));
                                        mesMoRndlb.setNumeric("lb_qty", mesMoLb.getNumeric("lb_qty"));
                                        mesMoRndlb.setString("is_rnd_cmp", "n");
                                        mesMoRndlb.setString("is_skip_rnd", "n");
                                        mesMoRndlb.setString("is_rndgrp_cmp", lastIsRndGrpCmp);
                                        rndGrpQtys = NumberUtils.add(rndGrpQtys, mesMoLb.getNumeric("lb_qty"));
                                        mesMoRndlbDtoList.add(mesMoRndlb);
                                        // 抽检类型为批且该分组数量>=分母 保存信息并分组归零
                                        if (bsMoTpwp.getInt("rnd_wp_type") == 1 && NumberUtils.greaterEqual(NumberUtils.add(rndGrpQtys, lastRndGrpQty), bsMoTpwp.getNumeric("rnd_wp_de"))) {
                                            rndGrpQtys = BigDecimal.ZERO;// 重新计数
                                            this.masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                                            // A fresh list makes the next label start a new group
                                            // and keeps flushed rows from being inserted twice.
                                            mesMoRndlbDtoList = Lists.newArrayList();
                                        }
                                    }
                                }
                                // 保存剩余抽检分组信息条码
                                if (mesMoRndlbDtoList.size() > 0) {
                                    this.masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                                    mesMoRndlbDtoList.clear();
                                }
                            }
                        }
                    }

                    final List<DataRowImpl> passLbList = this.getPassLb(params, nowLastClctWps);
                    dataTable.addRows(passLbList);
                }
            } else if (nowLastClctWp.existsAndNotEmpty("par_wp_grp")) {// 有平行工序
                String parWpGrp = nowLastClctWp.getString("par_wp_grp");
                endMoTpwpIdList = nowLastClctWps.stream().filter(bsMoTpwp -> parWpGrp.equals(bsMoTpwp.getString("par_wp_grp"))).map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
                params.setObject("mo_tpwp_id", endMoTpwpIdList);
                //** 取得平行多工站出口合计(批)数
                sql = "select org_code, mo_code, lb_code, lb_qty, is_wp_cmp from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id in (:mo_tpwp_id) and is_tf_lb = 'n' and is_wp_cmp = 'y' and wp_rs = 1" +
                        " and created_date between :before_date and :after_date";
                dataTable.addRows(masterDaoHelper.select(sql, params).getRows());
            } else {
                //** 取得最后消退工序(无平行时)出口(批)数
                endMoTpwpIdList.add(nowLastClctWp.getString("mo_tpwp_id"));
                params.setObject("mo_tpwp_id", endMoTpwpIdList);
                String sql2 = "select org_code, mo_code, lb_code, lb_qty, is_wp_cmp from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id in (:mo_tpwp_id) and is_tf_lb = 'n' and wp_rs = 1" +
                        " and created_date between :before_date and :after_date";
                dataTable.addRows(masterDaoHelper.select(sql2, params).getRows());
            }
            if (dataTable.isNotEmpty()) {
                // Counted labels not yet marked complete are set to is_wp_cmp = y.
                final List<DataRowImpl> mesMoLbList = dataTable.stream().filter(mesMoLb -> "n".equals(mesMoLb.getString("is_wp_cmp"))).collect(Collectors.toList());
                if (mesMoLbList.size() > 0) {
                    final List<DataRow> updateList = new ArrayList<>(mesMoLbList.size());
                    for (DataRow mesMoLb : mesMoLbList) {
                        //a.修改条码消退完成附属信息
                        final DataRow updateRow = DataRowImpl.create();
                        updateRow.setObject("old_org_code", mesMoLb.getObject("org_code"));
                        updateRow.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                        updateRow.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                        updateRow.setObject("old_is_wp_cmp", mesMoLb.getObject("is_wp_cmp"));
                        updateRow.setString("is_wp_cmp", "y");
                        updateList.add(updateRow);

                        DataRow imsLogDataRow = DataRowImpl.create();
                        imsLogDataRow.setString("log_type", "m");
                        imsLogDataRow.setObject("log_data", updateRow);
                        imsLogDataRow.setString("doc_code", mesMoLb.getString("lb_code"));
                        imsLogList.add(imsLogDataRow);
                    }
                    this.masterDaoHelper.updateTable("mes_mo_lb", updateList);
                }

                // tQty sums every selected label, including those just marked complete.
                for (DataRow mesMoLb : dataTable.getRows()) {
                    tQty = NumberUtils.add(tQty, mesMoLb.getNumeric("lb_qty"));
                }
            }

            sql = "select l.org_code, l.mo_code, l.lb_code, l.lb_qty from mes_mo_lb l" +
                    " where l.org_code =:org_code and l.mo_code =:mo_code and l.mo_tpwp_id not in (:mo_tpwp_id) and l.is_wp_cmp = 'y' and l.is_tf_lb = 'n' and l.wp_rs = 1" +
                    " and l.created_date between :before_date and :after_date";
            dataTable = masterDaoHelper.select(sql, params);
            // 反消退及消退修正，条码信息及状态恢复
            if (dataTable.isNotEmpty() && dataRow.existsAndNotEmpty("add_confirm") && "y".equals(dataRow.getString("add_confirm"))) {
                sql = "select l.org_code, l.mo_code, l.lb_code, l.lb_qty, l.is_wp_cmp from mes_mo_lb l" +
                        " left join mes_mo_sin_lb sl on l.org_code = sl.org_code and l.mo_code = sl.mo_code and l.lb_code = sl.lb_code" +
                        " where l.org_code =:org_code and l.mo_code =:mo_code and l.mo_tpwp_id not in (:mo_tpwp_id) and l.is_wp_cmp = 'y' and l.is_tf_lb = 'n' and l.wp_rs = 1 and sl.sin_code is null" +
                        " and l.created_date between :before_date and :after_date";
                dataTable = masterDaoHelper.select(sql, params);
                if (dataTable.isNotEmpty()) {
                    final List<DataRow> updateList = new ArrayList<>(dataTable.size());
                    for (DataRow mesMoLb : dataTable.getRows()) {
                        //a.修改条码消退完成附属信息
                        final DataRow updateRow = DataRowImpl.create();
                        updateRow.setObject("old_org_code", mesMoLb.getObject("org_code"));
                        updateRow.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                        updateRow.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                        updateRow.setObject("old_is_wp_cmp", mesMoLb.getObject("is_wp_cmp"));
                        updateRow.setString("is_wp_cmp", "n");
                        updateList.add(updateRow);

                        DataRow imsLogDataRow = DataRowImpl.create();
                        imsLogDataRow.setString("log_type", "m");
                        imsLogDataRow.setObject("log_data", updateRow);
                        imsLogDataRow.setString("doc_code", mesMoLb.getString("lb_code"));
                        imsLogList.add(imsLogDataRow);
                    }
                    this.masterDaoHelper.updateTable("mes_mo_lb", updateList);
                }
                sql = "select sum(l.lb_qty) lb_qty from mes_mo_lb l" +
                        " left join mes_mo_sin_lb sl on l.org_code = sl.org_code and l.mo_code = sl.mo_code and l.lb_code = sl.lb_code" +
                        " where l.org_code =:org_code and l.mo_code =:mo_code and l.mo_tpwp_id not in (:mo_tpwp_id) and l.is_wp_cmp = 'y' and l.is_tf_lb = 'n' and l.wp_rs = 1 and sl.sin_code is not null" +
                        " and l.created_date between :before_date and :after_date";
                DataRow temp = masterDaoHelper.selectOne(sql, params);
                tQty = NumberUtils.add(tQty, temp.getNumeric("lb_qty"));
            } else if (dataTable.isNotEmpty() && dataRow.existsAndNotEmpty("add_confirm") && "n".equals(dataRow.getString("add_confirm"))) {
                for (DataRow mesMoLb : dataTable.getRows()) {
                    tQty = NumberUtils.add(tQty, mesMoLb.getNumeric("lb_qty"));
                }
            } else if (dataTable.isNotEmpty() && dataRow.existsAndNotEmpty("delete_confirm") && "y".equals(dataRow.getString("delete_confirm"))) {
                for (DataRow mesMoLb : dataTable.getRows()) {
                    tQty = NumberUtils.add(tQty, mesMoLb.getNumeric("lb_qty"));
                }
            }
            // MO status 4 or 5 blocks the t_qty update when phase_type is 2.
            List<Integer> moStats = new ArrayList<>(2);
            moStats.add(4);
            moStats.add(5);

            // && binds tighter than ||. So phase_type != 2 alone is enough. Otherwise both the
            // SMT/include_pos test and a mo_stat outside 4 and 5 must hold. In every case t_qty
            // must differ from the recount. This path reads bsMoProgDataRow, so a progress row
            // must exist.
            if ((bsMoDataRow.getInt("phase_type") != 2 || (this.checkSmtDevBjoint(bsMoDataRow)
                    || bsMoDataRow.getInt("include_pos") == 0) && !moStats.contains(bsMoDataRow.getInt("mo_stat")))
                    && NumberUtils.notEqual(bsMoProgDataRow.getNumeric("t_qty"), tQty)) {
                DataRow updateRow = DataRowImpl.create();
                updateRow.setObject("old_org_code", bsMoProgDataRow.getObject("org_code"));
                updateRow.setObject("old_mo_code", bsMoProgDataRow.getObject("mo_code"));
                updateRow.setObject("old_seq", bsMoProgDataRow.getObject("seq"));
                updateRow.setObject("old_t_qty", bsMoProgDataRow.getObject("t_qty"));
                updateRow.setNumeric("t_qty", tQty);
                this.masterDaoHelper.updateTable("bs_mo_prog", updateRow);

                DataRow imsLogDataRow = DataRowImpl.create();
                imsLogDataRow.setString("log_type", "m");
                imsLogDataRow.setObject("log_data", updateRow);
                imsLogDataRow.setString("doc_code", bsMoProgDataRow.getString("mo_code"));
                imsLogList.add(imsLogDataRow);
            }
        } else if (oldLastClctWp.getInt("is_rnd_wp_type") == 1 && nowLastClctWp.getInt("is_rnd_wp_type") == 2
                || oldLastClctWp.getInt("is_rnd_wp_type") != 2 || nowLastClctWp.getInt("is_rnd_wp_type") == 1) {
        }

        // Log rows are collected across all steps and written in one call, and only when there is
        // something to write.
        if (imsLogList.size() > 0) {
            masterDaoHelper.insertImsLog(imsLogList);
        }
        // The caller always gets an empty row back.
        return DataRowImpl.create();
    }
}
