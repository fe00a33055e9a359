package com.renvevex.ims.mes.model;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsRoAndScfmForMesService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.util.CheckHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Data model for mes/mesMoSin. Submitting a sin validates it, attaches container data and hands it
 * to WMS or to bs_queue.
 */
@DataModel("mes/mesMoSin")
public class MesMoSinModel extends MasterDataModel implements SubmitOperation {

    @Autowired
    private BsService bsService;
    @Autowired
    private GrantHelper grantHelper;
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private WmsRoAndScfmForMesService wmsRoAndScfmForMesService;
    @Autowired
    private BsRcService bsRcService;
    //mes自定义接口
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * Submits one sin. Status must be 1, the work order must have no active record for it, and the
     * line checks must pass. It then sets status 2 or 3 and records the scfm code.
     */
    protected void submitRow(DataRow params, DataRow mesMoSin) {

        String orgCode = mesMoSin.getString("org_code");
        String sinCode = mesMoSin.getString("sin_code");
        String moCode = mesMoSin.getString("mo_code");

        //订单头信息
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", mesMoSin, 513L);
        DataRow bsMtrlDataRow = DataRowImpl.create();
        bsMtrlDataRow.setString("org_code", bsMoDataRow.getString("org_code"));
        bsMtrlDataRow.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
        bsMtrlDataRow = checkHelper.checkData("bs_mtrl", bsMtrlDataRow, 1L);
        //物料启用细码且工单无固定工作模式时，mo_sin必须指定prod_sku_code
        if ("y".equals(bsMtrlDataRow.getString("is_use_sku")) && "n".equals(bsMoDataRow.getString("exists_fixed_mpwork"))) {
            if (mesMoSin.existsAndIsEmpty("prod_sku_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1206", new Object[]{sinCode}));
            }
        }

        //获取单证信息，判断状态是否为新建状态
        DataRow in = DataRowImpl.create();
        in.setString("org_code", orgCode);
        in.setString("sin_code", sinCode);
        in.setDate("before_date", bsMoDataRow.getDate("created_date"));
        // Rows created before the work order, or more than one day after the current server time,
        // fall outside this window. The extra day keeps rows created moments ago inside the range.
        in.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        String sql = "select sin_code, org_code, mo_code, sin_lb_qty, store_code, sin_scfm_code, sin_stat, ro_type_code, prod_sku_code, prod_lotno, created_date\n" +
                " from mes_mo_sin where org_code =:org_code and sin_code =:sin_code and created_date between :before_date and :after_date";
        DataRow mesMoSinDataRow = masterDaoHelper.selectOne(sql, in);
        // The date window is copied onto the header row so it can be passed as the parameters of
        // the lb_qty sum and the wms_ro_type check further down. Those reads are limited to lines
        // created from this sin's own creation date until one day past the current server time.
        mesMoSinDataRow.setDate("before_date", mesMoSinDataRow.getDate("created_date"));
        mesMoSinDataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        //状态不为新建，则不予保存
        if (mesMoSinDataRow.getInt("sin_stat") != 1) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0126", new Object[]{sinCode}));
        }
        updateLackData(bsMoDataRow, mesMoSinDataRow);
        //记录是否已存在有效点收记录
        in = DataRowImpl.create();
        in.setString("org_code", orgCode);
        in.setString("rc_range_value", moCode);
        // An active record with rc_stat 1 and rc_type 0, whose range item 3 equals this work
        // order, blocks the submit. The first matching rc_code is named in the message.
        sql = "select bs_rc.rc_code from bs_rc\n" +
                " left join bs_rc_range on bs_rc.org_code = bs_rc_range.org_code and bs_rc.rc_code = bs_rc_range.rc_code\n" +
                " where bs_rc.org_code =:org_code and bs_rc.rc_stat = 1 and bs_rc.rc_type = 0  and bs_rc_range.rc_range_item = 3 and bs_rc_range.rc_range_value =:rc_range_value";
        DataTable bsRcDataTable = masterDaoHelper.select(sql, in);
        if (bsRcDataTable.isNotEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0127", new Object[]{moCode, bsRcDataTable.get(0).getString("rc_code")}));
        }

        //修改mes_mo_sin中的状态及sin_scfm_code
        DataRow update = DataRowImpl.create();
        update.setObject("old_org_code", mesMoSin.getObject("org_code"));
        update.setObject("old_sin_code", mesMoSin.getObject("sin_code"));
        update.setObject("old_sin_stat", mesMoSin.getObject("sin_stat"));
        // Status moves from 1 to 2, and a fresh uuid becomes the scfm code. Both may be replaced
        // after the WMS call.
        update.setInt("sin_stat", 2);
        update.setObject("old_sin_scfm_code", mesMoSin.getObject("sin_scfm_code"));
        update.setString("sin_scfm_code", uuidHelper.next());

        in = DataRowImpl.create();
        in.setString("org_code", mesMoSin.getString("org_code"));
        in.setString("sin_code", mesMoSin.getString("sin_code"));
        in.setDate("before_date", mesMoSinDataRow.getDate("created_date"));
        in.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        DataTable mesMoSinLbDataTable = null;
        // Phase type 5 also reads heat data and source and lack quantities for each container.
        if (bsMoDataRow.getInt("phase_type") == 5) {
            sql = "select mes_mo_sin_lb.sin_code, mes_mo_sin_lb.org_code, mes_mo_sin_lb.lb_code, mes_mo_sin_lb.lbtype_code, mes_mo_sin_lb.lb_lpn_type, mes_mo_sin_lb.lb_qty, mes_mo_sin_lb.ext_lb_code, mes_mo_sin_lb.extlb_lpn_type, mes_mo_sin_lb.extlbtype_code, mes_mo_sin_lb.pallet_code, mes_mo_sin_lb.sku_code, mes_mo_sin_lb.prod_lotno, mes_mo_sin_lb.wp_rs, mes_mo_sin_lb.label_temp_code, mes_mo_sin_lb.mo_code,\n" +
                    "mes_mo_lb_mas.heat_code, mes_mo_lb_mas.heat_lotno,mes_mo_sin_lb_mas.src_lb_qty ,mes_mo_sin_lb_mas.lack_qty \n" +
                    " from mes_mo_sin_lb  \n" +
                    "left join mes_mo_lb_mas on mes_mo_sin_lb.org_code = mes_mo_lb_mas.org_code and mes_mo_lb_mas.mo_code = mes_mo_sin_lb.mo_code \n" +
                    " and mes_mo_lb_mas.lb_code = mes_mo_sin_lb.lb_code\n" +
                    " left join mes_mo_sin_lb_mas on mes_mo_sin_lb_mas.org_code =mes_mo_sin_lb.org_code and mes_mo_sin_lb_mas.mo_code =mes_mo_sin_lb.mo_code\n" +
                    "and mes_mo_sin_lb_mas.sin_code =mes_mo_sin_lb.sin_code and mes_mo_sin_lb_mas.lb_code =mes_mo_sin_lb.lb_code\n" +
                    "where mes_mo_sin_lb.org_code =:org_code and mes_mo_sin_lb.sin_code =:sin_code and mes_mo_sin_lb.created_date between :before_date and :after_date\n";
            mesMoSinLbDataTable = masterDaoHelper.select(sql, in);
        } else {
            sql = "select sin_code, org_code, lb_code, lbtype_code, lb_lpn_type, lb_qty, ext_lb_code, extlb_lpn_type, extlbtype_code, pallet_code, sku_code, prod_lotno, wp_rs, label_temp_code, mo_code\n" +
                    " from mes_mo_sin_lb where org_code =:org_code and sin_code =:sin_code and created_date between :before_date and :after_date";
            mesMoSinLbDataTable = masterDaoHelper.select(sql, in);
        }


        // innerLb is true as soon as any line carries an extlbtype_code. In that case neither the
        // container detail query nor the outer-box handling runs.
        long count = mesMoSinLbDataTable.getRows().stream().filter(mesMoSinLb -> mesMoSinLb.existsAndNotEmpty("extlbtype_code")).count();
        boolean innerLb = false;
        if (count > 0) {
            innerLb = true;
        }
        boolean extLbIsBox=false;
        List<String> extLbList=new ArrayList<>();
        if(!innerLb){
            //外箱类型为0或2时，记录这些容器的lb_code，按外箱进行点收处理
            Set<String> extLbSet = mesMoSinLbDataTable.getRows().stream().filter(mesMoSinLb -> mesMoSinLb.existsAndNotEmpty("extlb_lpn_type") && (mesMoSinLb.getInt("extlb_lpn_type") == 2 || mesMoSinLb.getInt("extlb_lpn_type") == 0)).map(mesMoSinLb -> mesMoSinLb.getString("lb_code")).collect(Collectors.toSet());
            if(extLbSet.size()>0) {
                extLbIsBox=true;
                extLbList.addAll(extLbSet);
            }
        }

        //无内箱类型时，查询单证下的容器明细
        DataTable dataTable=new DataTable();
        if(!innerLb) {
            Params dataRow = Params.create();
            dataRow.setString("org_code", mesMoSin.getString("org_code"));
            dataRow.setString("mo_code", mesMoSin.getString("mo_code"));
            dataRow.setString("sin_code", mesMoSin.getString("sin_code"));
            dataRow.setString("type", "1");
            // When innerLb is true, dataTable stays empty, so innerLbGrpByMo below is empty too.
            dataTable = queryLb(dataRow);
        }
        if (mesMoSinLbDataTable.isNotEmpty()) {
            //按照工单分组
            Map<String, List<DataRowImpl>> curLbGrpByMo = mesMoSinLbDataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));
            //获取每个内箱不同工单下的所有内件
            Map<String, List<DataRowImpl>> innerLbGrpByMo = dataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));

            // ext_lb_code values come from all lines regardless of work order. They are appended
            // to the container list of every work order below.
            List<String> extLbCodeList = mesMoSinLbDataTable.stream().filter(e -> e.existsAndNotEmpty("ext_lb_code")).map(e -> e.getString("ext_lb_code")).collect(Collectors.toList());

            for (Map.Entry<String, List<DataRowImpl>> entry : curLbGrpByMo.entrySet()) {
                String curMoCode = entry.getKey();
                String custCode = bsMoDataRow.getString("cust_code");
                // A sin can hold lines of other work orders. For those, the customer is read from
                // that work order instead of the header work order.
                if (!bsMoDataRow.getString("mo_code").equals(curMoCode)) {
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
                    dataRow.setString("mo_code", curMoCode);
                    DataRow cpxMoDataRow = checkHelper.checkData("bs_mo", dataRow, 1L);
                    custCode = cpxMoDataRow.getString("cust_code");
                }
                //收集当前工单下的容器编码
                List<String> lbCodeList = entry.getValue().stream().map(mesMoSinLb -> mesMoSinLb.getString("lb_code")).collect(Collectors.toList());
                //加入该工单内箱下的容器编码
                if (innerLbGrpByMo.size() > 0 && innerLbGrpByMo.containsKey(curMoCode)) {
                    List<DataRowImpl> mesMoSinLbList = innerLbGrpByMo.get(curMoCode);
                    List<String> innerLpnList = mesMoSinLbList.stream().map(mesMoSinLb -> mesMoSinLb.getString("lb_code")).collect(Collectors.toList());
                    lbCodeList.addAll(innerLpnList);
                }
                if (extLbCodeList.size() > 0) {
                    lbCodeList.addAll(extLbCodeList);
                }
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("aorg_code", bsMoDataRow.getString("org_code"));
                dataRow.setString("amtrl_code", bsMoDataRow.getString("prod_code"));
                dataRow.setString("aprod_code", bsMoDataRow.getString("prod_code"));
                dataRow.setString("acust_code", custCode);
                dataRow.setString("amo_code", curMoCode);
                dataRow.setString("awp_code", null);
                dataRow.setObject("alpns", lbCodeList);

                // Called once per work order, with that work order's containers plus the inner and
                // outer container codes gathered above.
                bsRcService.bsGetMoreLpnsRcCodeForMes(dataRow);
            }
        }

        if(!innerLb  && dataTable.isNotEmpty() && extLbIsBox) {
            //校验是否满箱
            DataRow tfDataRow=dataTable.get(0);
            boolean isPack= false;
            if(NumberUtils.lessEqual(tfDataRow.getNumeric("lb_qty"),tfDataRow.getNumeric("lb_stdqty"))){
                isPack= true;
            }
            //按照外箱进行点收，外箱内部维护sn_list
            if (isPack) {
                Map<String, List<DataRowImpl>> sinLbGrp=dataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("ext_lb_code")));
                mesMoSinLbDataTable.forEach(mesMoSinLb -> {
                    if(extLbList.contains(mesMoSinLb.getString("lb_code"))) {
                            List<DataRowImpl> list = sinLbGrp.get(mesMoSinLb.getString("lb_code"));
                            // With more than one inner row under an outer box, only rows of the
                            // outer box's own work order are kept. A single row is kept whatever
                            // its mo_code.
                            if (null != list && list.size() > 1) {
                                list = list.stream().filter(innerMesMoSinLb -> (mesMoSinLb.getString("mo_code")).equals(innerMesMoSinLb.getString("mo_code"))).collect(Collectors.toList());
                            }
                            if (null != list) {
                                for (DataRowImpl snDataRow : list) {
                                    snDataRow.setString("sn", snDataRow.getString("lb_code"));
                                    snDataRow.setNumeric("sn_qty", snDataRow.getNumeric("lb_qty"));
                                    // Lot number precedence is the sin line, then the sin header,
                                    // then the inner detail row. A blank result leaves erp_lotno
                                    // and lotno unset.
                                    String prodLotno = null;
                                    if (mesMoSinLb.existsAndNotEmpty("prod_lotno")) {
                                        prodLotno = mesMoSinLb.getString("prod_lotno");
                                    } else if (mesMoSinDataRow.existsAndNotEmpty("prod_lotno")) {
                                        prodLotno = mesMoSinDataRow.getString("prod_lotno");
                                    } else if (snDataRow.existsAndNotEmpty("prod_lotno")) {
                                        prodLotno = snDataRow.getString("prod_lotno");
                                    }
                                    if (StringUtils.isNotBlank(prodLotno)) {
                                        snDataRow.setString("erp_lotno", prodLotno);
                                        snDataRow.setString("lotno", prodLotno);
                                    }
                                    if (mesMoSinDataRow.existsAndNotEmpty("prod_sku_code")) {
                                        snDataRow.setString("sku_code", mesMoSinDataRow.getString("prod_sku_code"));
                                    }
                                }
                            }
                            // sn_list is null when the outer box has no detail rows.
                            mesMoSinLb.setObject("sn_list", list);
                        }
                    });
                 }
        }


        // Container types are copied under lpn_type and ext_lpn_type, the field names the
        // downstream calls read.
        mesMoSinLbDataTable.forEach(mesMoSinLb -> {
            mesMoSinLb.setInt("lpn_type", mesMoSinLb.getInt("lb_lpn_type"));
            mesMoSinLb.setInt("ext_lpn_type", mesMoSinLb.getInt("extlb_lpn_type"));
        });

        if (bsMoDataRow.getInt("mo_type") == 2) {
            //按工单分类如果为返修单无mo_code只有rma_code需要查询出来
            Map<String, List<DataRowImpl>> moMesSinLbGrp = mesMoSinLbDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));
            for (Map.Entry<String, List<DataRowImpl>> entry : moMesSinLbGrp.entrySet()) {
                String rmaMoCode = entry.getKey();
                List<DataRowImpl> values = entry.getValue();
                List<String> lbCodeList = values.stream().map(mesMoSinLb -> mesMoSinLb.getString("lb_code")).collect(Collectors.toList());
                // Only the first line per lb_code receives rma_code.
                Map<String, List<DataRowImpl>> mesSinLbGrp = mesMoSinLbDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("lb_code")));
                // lb codes are queried in batches of at most 500. For example, 1,200 codes give
                // three queries of 500, 500 and 200.
                List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
                for (List<String> grp : grpList) {
                    DataRow temp = DataRowImpl.create();
                    temp.setString("org_code", mesMoSinDataRow.getString("org_code"));
                    temp.setString("mo_code", rmaMoCode);
                    temp.setObject("lb_code", grp);
                    //按所属工单的创建日期确定查询范围
                    if (rmaMoCode.equals(bsMoDataRow.getString("mo_code"))) {
                        temp.setDate("before_date", bsMoDataRow.getDate("created_date"));
                        temp.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                    } else {
                        // temp already holds org_code and mo_code, so it doubles as the key for
                        // reading the other work order's creation date.
                        DataRow otherMoDataRow = checkHelper.checkData("bs_mo", temp, 1L);
                        temp.setDate("before_date", otherMoDataRow.getDate("created_date"));
                        temp.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                    }
                    String sqlString = "select lb_code, rma_code from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code) and created_date between :before_date and :after_date";
                    // dataTable is not read after this point, so reusing it here does not affect
                    // the outer-box handling above.
                    dataTable = masterDaoHelper.select(sqlString, temp);
                    if (dataTable.isNotEmpty()) {
                        for (DataRowImpl mesMoLb : dataTable.getRows()) {
                            if (mesSinLbGrp.containsKey(mesMoLb.getString("lb_code"))) {
                                mesSinLbGrp.get(mesMoLb.getString("lb_code")).get(0).setString("rma_code", mesMoLb.getString("rma_code"));
                            }
                        }
                    }
                }
            }
        }

        //检查工单配比方式
        this.checkMoSinMode(mesMoSinDataRow, bsMoDataRow);

        //仓库类型不为2、3时，检查工单BOM
        DataRow bsStoreDataRow = DataRowImpl.create();
        bsStoreDataRow.setString("org_code", orgCode);
        bsStoreDataRow.setString("store_code", mesMoSinDataRow.getString("store_code"));
        bsStoreDataRow = checkHelper.checkData("bs_store", bsStoreDataRow, 1L);
        // Store types 2 and 3 skip the work order BOM check.
        if (!(bsStoreDataRow.getInt("store_type") == 2 || bsStoreDataRow.getInt("store_type") == 3)) {
            this.checkMoBomSide(bsMoDataRow);
        }

        // An effectively final copy is needed for use inside the lambdas.
        DataTable finalMesMoSinLbDataTable = mesMoSinLbDataTable;
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoSinSubmitCheckForApi(mesMoSinDataRow, finalMesMoSinLbDataTable));

        //更新容器信息
        updateSnUsedUp(orgCode, mesMoSinLbDataTable);

        if (grantHelper.enableWms()) {//启用WMS产品
            // ro_type_code is checked only when the field is present but empty.
            if (mesMoSinDataRow.existsAndIsEmpty("ro_type_code")) {
                checkHelper.checkDataRow(mesMoSinDataRow, "ro_type_code", 2L);
            }
            mesMoSinDataRow.setInt("phase_type", bsMoDataRow.getInt("phase_type"));
            checkHelper.checkData("wms_ro_type", mesMoSinDataRow, 1025L);
            //订单点收数量
            sql = "select sum(lb_qty) lb_qty from mes_mo_sin_lb where org_code =:org_code and sin_code =:sin_code and mo_code =:mo_code and created_date between :before_date and :after_date";
            DataRow sinLbQtyDataRow = masterDaoHelper.selectOne(sql, mesMoSinDataRow);

            // sin_lb_qty is replaced only when the sum is not null. With no matching lines, the
            // stored header value is kept.
            if (null != sinLbQtyDataRow && sinLbQtyDataRow.existsAndNotEmpty("lb_qty")) {
                mesMoSinDataRow.setNumeric("sin_lb_qty", sinLbQtyDataRow.getNumeric("lb_qty"));
            }

            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
            dataRow.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
            dataRow.setString("sin_code", mesMoSinDataRow.getString("sin_code"));
            dataRow.setString("ro_type_code", mesMoSinDataRow.getString("ro_type_code"));
            if(mesMoSinDataRow.existsAndNotEmpty("prod_sku_code")){
                // A header prod_sku_code overrides sku_code on every line sent to WMS.
                mesMoSinLbDataTable.forEach(mesMoSinLb -> mesMoSinLb.setString("sku_code", mesMoSinDataRow.getString("prod_sku_code")));
            }
            // Here lot number precedence is only the sin line, then the sin header. Inner detail
            // rows are not consulted.
            mesMoSinLbDataTable.forEach(mesMoSinLb -> {
                String prodLotno = null;
                if (mesMoSinLb.existsAndNotEmpty("prod_lotno")) {
                    prodLotno = mesMoSinLb.getString("prod_lotno");
                } else if (mesMoSinDataRow.existsAndNotEmpty("prod_lotno")) {
                    prodLotno = mesMoSinDataRow.getString("prod_lotno");
                }
                if (StringUtils.isNotBlank(prodLotno)) {
                    mesMoSinLb.setString("erp_lotno", prodLotno);
                    mesMoSinLb.setString("lotno", prodLotno);
                }
            });
            dataRow.setString("store_code", mesMoSinDataRow.getString("store_code"));
            // Store type 1 sends qlty_stat 2. Every other store type sends 3.
            if (1 == bsStoreDataRow.getInt("store_type")) {
                dataRow.setInt("qlty_stat", 2);
            } else {
                dataRow.setInt("qlty_stat", 3);
            }
            dataRow.setString("cust_code", bsMoDataRow.getString("cust_code"));
            dataRow.setObject("lpn_dt_list", mesMoSinLbDataTable.getRows());
            dataRow.setString("is_pull_qc_check_strategy", "y");
            DataRow wmsResult = wmsRoAndScfmForMesService.insertRoHdAndScfm(dataRow);

            // A scfm code returned by WMS replaces the uuid set above. Without one, the uuid stays
            // as sin_scfm_code.
            if (wmsResult.existsAndNotEmpty("scfm_code")) {
                update.setObject("old_sin_scfm_code", mesMoSin.getObject("sin_scfm_code"));
                update.setString("sin_scfm_code", wmsResult.getString("scfm_code"));
            }
            if(wmsResult.existsAndNotEmpty("is_scfm")&& "y".equals(wmsResult.getString("is_scfm"))){
                update.setObject("old_sin_stat", 3);
                update.setInt("sin_stat", 3);
            }
        } else if ("n".equals(bsMoDataRow.getString("is_complex_mo"))) {
            //不启用WMS,插入BS_QUEUE表
            DataRow bsCodeHd = new DataRowImpl();
            bsCodeHd.setString("org_code", mesMoSinDataRow.getString("org_code"));
            bsCodeHd.setString("dn_rule_code", "BS_TRX_CODE");
            String trxCode = bsService.createCode(bsCodeHd);
            DataRow bsQueueDataRow = DataRowImpl.create();
            bsQueueDataRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            bsQueueDataRow.setString("org_code", mesMoSinDataRow.getString("org_code"));
            bsQueueDataRow.setString("trx_code", trxCode);
            bsQueueDataRow.setLong("trx_seq", 1L);
            bsQueueDataRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
            bsQueueDataRow.setString("trx_by", requestHelper.getUser().getUserCode());
            bsQueueDataRow.setString("trx_type", "MES0005");
            bsQueueDataRow.setInt("o_inf_type", 1);
            bsQueueDataRow.setObject("ref_trx_seq", 124);
            bsQueueDataRow.setString("ref_trx_code", mesMoSinDataRow.getString("sin_code"));
            bsQueueDataRow.setString("trx_post", "n");
            bsQueueDataRow.setLong("post_num", 0L);
            bsQueueDataRow.setString("is_del", "n");
            bsQueueDataRow.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
            // Without WMS, the quantity is the sin_lb_qty stored on the header, since the lb_qty
            // sum runs only in the WMS branch.
            bsQueueDataRow.setNumeric("quantity", mesMoSinDataRow.getNumeric("sin_lb_qty"));
            bsQueueDataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
            bsQueueDataRow.setString("erp_mo", bsMoDataRow.getString("erp_mo"));
            masterDaoHelper.insertTable("bs_queue", bsQueueDataRow);
        } else { //复合工单
            // A complex work order takes sin_lb_qty from the submitted row, not from the row read
            // back from mes_mo_sin.
            this.insertBsQueueWithComplexMo(bsMoDataRow, mesMoSinDataRow.getString("sin_code"), mesMoSin.getNumeric("sin_lb_qty"));
        }

        // The status and scfm code are written only after every check and the WMS or queue call
        // have returned. Any exception thrown earlier leaves sin_stat untouched by this method.
        masterDaoHelper.updateTable("mes_mo_sin", update);
        // The save hook runs after the status update, with the same header and lines given to the
        // submit check.
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoSinSubmitSaveForApi(mesMoSinDataRow, finalMesMoSinLbDataTable));
    }

}
