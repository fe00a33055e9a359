package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 生产制令Service
 */
public class BsMoService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    BsServiceIntercept bsServiceIntercept;

    /**
     * 保存表面贴装制令
     */
    @MasterTransactional
    public DataRow saveSmtMo(DataRow param) {
        // Creates an SMT order in this order: code, stores, materials and substitutes, schedule,
        // SMT data, header, progress, tools, posts and per-step rows. It then updates the plan
        // status and re-validates the materials. Any BusinessException stops the save. The result
        // holds only the re-read bs_mo row.
        DataRow result = new DataRowImpl();
        DataTable dsMnMtrlForMtrlloc = new DataTable();
        DataTable dsOptsForMtrlloc = new DataTable();

        if (param.existsAndNotEmpty("bs_mn_mtrl")) {
            //根据param中bs_mn_mtrl
            dsMnMtrlForMtrlloc = (DataTable) param.getObject("bs_mn_mtrl", DataTable.class);
        }
        if (param.existsAndNotEmpty("bs_mn_opts")) {
            //根据param中bs_mn_opts
            dsOptsForMtrlloc = (DataTable) param.getObject("bs_mn_opts");
        }
        int bomSide = param.getInt("bom_side");
        if (param.notExistsOrIsEmpty("wplan_code")) {
            //未选计划单时，按单据编码规则生成制令代码
            DataRow params = new DataRowImpl();
            params.setString("org_code", param.getString("org_code"));
            params.setString("dn_rule_code", "BS_MO_CODE");
            param.setString("mo_code", bsService.createCode(params));
        } else {
            //有计划单时，制令代码=计划单号-阶段代码，bom_side=1加-T，bom_side=2加-B
            StringBuilder moCode = new StringBuilder();
            moCode.append(param.getString("wplan_code"));
            moCode.append("-");
            moCode.append(param.getString("phase_code"));
            if (1 == bomSide) {
                moCode.append("-T");
            }
            if (2 == bomSide) {
                moCode.append("-B");
            }
            param.setString("mo_code", moCode.toString());
        }

        //调用自定义接口，接口可返回新的制令代码
        DataRow inParams = DataRowImpl.create();
        inParams.setString("aorg_code", param.getString("org_code"));
        inParams.setString("aphase_code", param.getString("phase_code"));
        inParams.setString("amo_code", param.getString("mo_code"));
        if (param.existsAndNotEmpty("wplan_code"))
            inParams.setString("awplan_code", param.getString("wplan_code"));
        else
            inParams.setNull("awplan_code");
        DataRow outParams = DataRowImpl.create();

        // The interface receives the generated code as amo_code. A non-empty new_mo_code in
        // outParams replaces it.
        checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.bsGetMoCodeApi(inParams, outParams));

        if (outParams.existsAndNotEmpty("new_mo_code")) {
            param.setString("mo_code", outParams.getString("new_mo_code"));
        }
        // moCode is read only after the custom interface may have replaced mo_code. Every child
        // row below is keyed by this value: stores, materials, schedules, progress, tools, posts
        // and the log. The lambdas also capture it, so it must be fixed here and not reassigned.
        String moCode = param.getString("mo_code");
        String orgCode = param.getString("org_code");
        int moType = param.getInt("mo_type");
        String prodCode = param.getString("prod_code");

        //对该制令分配库存地点，然后插入bs_mn_store表
        if (param.notExistsOrIsEmpty("bs_mn_store")) {
            Params storeParam = new Params();
            storeParam.setString("org_code", orgCode);
            storeParam.setString("pt_code", param.getString("pt_code"));
            storeParam.setString("phase_code", param.getString("phase_code"));

            //通过服务接口：bsService.querBsPtStore方法查询
            DataRow dsMnStoreResult = bsService.querBsPtStore(storeParam);
            DataTable dsMnStore = (DataTable) dsMnStoreResult.getObject("bs_pt_store", DataTable.class);
            if (dsMnStore.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0578"));
            }
            dsMnStore.forEach(row -> {
                row.setString("org_code", orgCode);
                row.setString("mn_code", moCode);
            });
            //使用新增数据方法DaoHelper.insertTable
            masterDaoHelper.insertTable("bs_mn_store", dsMnStore);
        } else {
            //获得param中bs_mn_store录表，并新增数据
            DataTable dsMnStore = (DataTable) param.getObject("bs_mn_store", DataTable.class);
            dsMnStore.forEach(row -> {
                row.setString("org_code", orgCode);
                row.setString("mn_code", moCode);
            });
            masterDaoHelper.insertTable("bs_mn_store", dsMnStore);
        }
        //存在计划单号wplan_code
        if (param.existsAndNotEmpty("wplan_code")) {
            //判断前台计划单号是否存在于生产计划表(bs_wplan)中
            DataRow wplanParam = DataRowImpl.create();
            wplanParam.setString("org_code", param.getString("org_code"));
            wplanParam.setString("wplan_code", param.getString("wplan_code"));
            wplanParam.setString("model_code", "bs_wplan");
            wplanParam.setLong("check_type", 20481L);
            DataRow wplanInfo = checkHelper.checkData(wplanParam);
            //按bs_wplan.is_vm_wplan设置is_complex_mo
            param.setString("bom_ver", wplanInfo.getString("bom_ver"));
            String isVmWplan = wplanInfo.getString("is_vm_wplan");
            // Any value other than "n", including a missing or empty is_vm_wplan, marks the order
            // as complex.
            if ("n".equals(isVmWplan)) {
                param.setString("is_complex_mo", "n");
            } else {
                param.setString("is_complex_mo", "y");
            }
            if (wplanInfo.existsAndNotEmpty("prod_lotno")) {
                param.setString("prod_lotno", wplanInfo.getString("prod_lotno"));
            }
            if (wplanInfo.existsAndNotEmpty("prod_sku_code")) {
                param.setString("prod_sku_code", wplanInfo.getString("prod_sku_code"));
            }
            //查询计划单状态
            DataRow wplanParams = DataRowImpl.create();
            wplanParams.setString("org_code", orgCode);
            wplanParams.setString("wplan_code", param.getString("wplan_code"));
            DataRow dsWplanDt = getWplanInfo(wplanParams);

            //该计划单单号为wplan_code的状态为未产生制令
            if (0 == dsWplanDt.getInt("wplan_stat")) {
                DataRow crtWplanParam = new DataRowImpl();
                crtWplanParam.setString("org_code", orgCode);
                crtWplanParam.setString("mn_code", moCode);
                crtWplanParam.setString("prod_code", param.getString("prod_code"));
                crtWplanParam.setString("wplan_code", param.getString("wplan_code"));
                crtWplanParam.setString("phase_code", param.getString("phase_code"));
                crtWplanParam.setNumeric("p_qty", param.getNumeric("p_qty"));
                crtWplanParam.setInt("mo_type", param.getInt("mo_type"));
                crtWplanParam.setInt("bom_side", param.getInt("bom_side"));
                crtWplanParam.setString("tp_code", param.getString("tp_code"));
                crtWplanParam.setString("bom_ver", param.getString("bom_ver"));
                DataRow dataRow = bsCrtWplanMnForSmt(crtWplanParam);

                //如果是单面板
                if (0 == bomSide) {
                    //取计划单生成的制令物料和替代料
                    DataTable tmpMn = (DataTable) dataRow.getObject("tmp_mn", DataTable.class);
                    DataTable tmpOpts = (DataTable) dataRow.getObject("tmp_opts", DataTable.class);
                    // An empty material list is an error only for mo_type 0. For mo_type 1 or 2 it
                    // is allowed, and judeMoTyeToBsMnMtrl is called instead.
                    if (tmpMn.isEmpty() && 0 == param.getInt("mo_type")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
                    }
                    // 如果制令是返修或者拆板，判断物料表中是否存在成品物料，如果存在，生成制令正常
                    if (1 == moType || 2 == moType) {
                        DataRow params = DataRowImpl.create();
                        params.setString("prod_code", prodCode);
                        params.setObject("bs_mn_mtrl", tmpMn);
                        params.setInt("mo_type", moType);
                        bsService.judeMoTyeToBsMnMtrl(params);
                    }
                    DataRow judgeParam = new DataRowImpl();
                    judgeParam.setObject("bs_mn_mtrl", tmpMn);
                    judgeParam.setObject("bs_mn_opts", tmpOpts);
                    bsService.judgeMnMtrlWithMnOpts(judgeParam);
                    //插入bs_mn_mtrl、bs_mn_opts

                    masterDaoHelper.insertTable("bs_mn_mtrl", tmpMn);
                    masterDaoHelper.insertTable("bs_mn_opts", tmpOpts);
                    dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
                    dsOptsForMtrlloc.addRows(tmpOpts.getRows());
                } else {
                    //双面板
                    //只取当前面(bom_side)的物料及其替代料
                    DataTable tmpSideMn = (DataTable) dataRow.getObject("tmp_side_mn", DataTable.class);
                    DataTable tmpSideOpts = (DataTable) dataRow.getObject("tmp_side_opts", DataTable.class);
                    DataTable tmpMn = new DataTable(); // 新建表
                    DataTable tmpOpts = new DataTable(); // 新建表
                    List<DataRowImpl> tmpSideMnList = (List) tmpSideMn.stream()
                            .filter(o -> bomSide == o.getInt("bom_side"))
                            .collect(Collectors.toList());


                    //将list转成map k：seq v:datalist
                    Map<Long, List<DataRowImpl>> seqRowEqBomSideMap = tmpSideMnList.stream()
                            .collect(Collectors.groupingBy(o -> o.getLong("seq")));
                    //seqKeys:筛选之后tmpSideMnList的seq集合
                    Set<Long> seqKeys = seqRowEqBomSideMap.keySet();

                    // A substitute is kept only when its seq matches a kept material row. Example:
                    // kept material seqs {1, 3} keep substitutes with seq 1 or 3 and drop those
                    // with seq 2.
                    List<DataRowImpl> tmpSideOptsList = (List) tmpSideOpts.stream()
                            .filter(o -> seqKeys.contains(o.getLong("seq"))).collect(Collectors.toList());

                    //赋值，添加给table
                    tmpSideMnList.stream().forEach(o -> {
                        o.setInt("mn_src_type", 2);
                        o.setString("not_merge", "n");
                        o.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                        o.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                    });

                    tmpSideOptsList.stream().forEach(o -> {
                        o.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                        o.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                    });

                    tmpMn.addRows(tmpSideMnList);
                    tmpOpts.addRows(tmpSideOptsList);

                    //如果是返修或者拆板、判断物料表中是否存在成品物料，如果存在，生成制令正常
                    if (1 == moType || 2 == moType) {
                        DataRow params = DataRowImpl.create();
                        params.setString("prod_code", prodCode);
                        params.setObject("bs_mn_mtrl", tmpMn);
                        params.setInt("mo_type", moType);
                        bsService.judeMoTyeToBsMnMtrl(params);
                    }
                    DataRow judgeParam = new DataRowImpl();
                    judgeParam.setObject("bs_mn_mtrl", tmpMn);
                    judgeParam.setObject("bs_mn_opts", tmpOpts);
                    bsService.judgeMnMtrlWithMnOpts(judgeParam);
                    //插入bs_mn_mtrl、bs_mn_opts
                    masterDaoHelper.insertTable("bs_mn_mtrl", tmpMn);
                    masterDaoHelper.insertTable("bs_mn_opts", tmpOpts);
                    dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
                    dsOptsForMtrlloc.addRows(tmpOpts.getRows());
                }
            }
            //计划单已部分产生制令且为双面板
            if (2 == dsWplanDt.getInt("wplan_stat") && 0 != bomSide) {
                //获取同一张计划单双面板数据中当前面的部分，在制令中单独生成
                String tmpSideMnSql =
                        "select bs_wplan_mn_mtrl.* \n" +
                                "from bs_wplan_mn_mtrl \n" +
                                "where org_code=:org_code \n" +
                                "and wplan_code=:wplan_code \n" +
                                "and bom_side=:bom_side";
                String tmpSideMnOptsSql = " select bs_wplan_mn_mtrl_opts.* \n" +
                        "from bs_wplan_mn_mtrl_opts \n" +
                        "where org_code=:org_code \n" +
                        "and wplan_code=:wplan_code \n" +
                        "and exists(select bs_wplan_mn_mtrl.* \n" +
                        "from bs_wplan_mn_mtrl \n" +
                        "where bs_wplan_mn_mtrl_opts.org_code=bs_wplan_mn_mtrl.org_code \n" +
                        "and bs_wplan_mn_mtrl_opts.wplan_code=bs_wplan_mn_mtrl.wplan_code \n" +
                        "and bs_wplan_mn_mtrl_opts.seq=bs_wplan_mn_mtrl.seq \n" +
                        "and bs_wplan_mn_mtrl.bom_side=:bom_side)";
                DataRow sideParam = DataRowImpl.create();
                sideParam.setString("org_code", param.getString("org_code"));
                sideParam.setString("wplan_code", param.getString("wplan_code"));
                sideParam.setInt("bom_side", bomSide);
                DataTable tmpSideMn = masterDaoHelper.select(tmpSideMnSql, sideParam);
                DataTable tmpSideMnOpts = masterDaoHelper.select(tmpSideMnOptsSql, sideParam);

                // Rows read from the plan tables get this order's org_code and mn_code, source
                // type 2, and zeroed audit quantities before they are inserted.
                tmpSideMn.stream().forEach(o -> {
                    o.setString("org_code", orgCode);
                    o.setString("mn_code", param.getString("mo_code"));
                    o.setInt("mn_src_type", 2); //计划单制令物料来源=2
                    o.setString("not_merge", "n");
                    o.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                    o.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                });

                tmpSideMnOpts.stream().forEach(o -> {
                    o.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                    o.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                });

                //如果是返修或者拆板、判断物料表中是否存在成品物料，如果存在，生成制令正常
                if (1 == moType || 2 == moType) {
                    DataRow params = DataRowImpl.create();
                    params.setString("prod_code", prodCode);
                    params.setObject("bs_mn_mtrl", tmpSideMn);
                    params.setInt("mo_type", moType);
                    bsService.judeMoTyeToBsMnMtrl(params);
                }

                //插入bs_mn_mtrl、bs_mn_opts
                DataRow judgeParam = new DataRowImpl();
                judgeParam.setObject("bs_mn_mtrl", tmpSideMn);
                judgeParam.setObject("bs_mn_opts", tmpSideMnOpts);
                bsService.judgeMnMtrlWithMnOpts(judgeParam);

                masterDaoHelper.insertTable("bs_mn_mtrl", tmpSideMn);
                masterDaoHelper.insertTable("bs_mn_opts", tmpSideMnOpts);
                dsMnMtrlForMtrlloc.addRows(tmpSideMn.getRows());
                dsOptsForMtrlloc.addRows(tmpSideMnOpts.getRows());
            }
        }

        //未选计划单时，由产品资料生成制令物料
        if (param.notExistsOrIsEmpty("wplan_code")) {
            // Without a plan the order is never complex, so complex-order handling runs only for
            // plan-based orders.
            param.setString("is_complex_mo", "n");
            param.setString("is_smt", "y");
            DataRow createDataRow = createSmtData(param);

            DataTable bsMnMtrl = (DataTable) createDataRow.getObject("bs_mn_mtrl", DataTable.class);
            DataTable bsMnOpts = (DataTable) createDataRow.getObject("bs_mn_opts", DataTable.class);
            for (int i = 0; i < bsMnMtrl.size(); i++) {
                bsMnMtrl.get(i).setString("mn_code", moCode);
                bsMnMtrl.get(i).setString("org_code", orgCode);
                bsMnMtrl.get(i).setString("global_id", uuidHelper.next());
                bsMnMtrl.get(i).setString("not_merge", "n");
            }

            if (bsMnMtrl.isEmpty() && 0 == param.getInt("mo_type")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
            }

            // Generated materials are inserted only when the caller sent no bs_mn_mtrl. Otherwise
            // the finished-product check in the else branch runs against the caller's rows.
            if (bsMnMtrl.isNotEmpty() && param.notExistsOrIsEmpty("bs_mn_mtrl")) {
                // 如果制令是返修或者拆板，判断物料表中是否存在成品物料，如果存在，生成制令正常
                if (1 == moType || 2 == moType) {
                    DataRow params = DataRowImpl.create();
                    params.setString("prod_code", prodCode);
                    params.setObject("bs_mn_mtrl", bsMnMtrl);
                    params.setInt("mo_type", moType);
                    bsService.judeMoTyeToBsMnMtrl(params);
                }

                judgeMnMtrlTablePointEq(bsMnMtrl);
                judgeMnMtrlPoint(bsMnMtrl, param.getString("prod_code"), param.getString("org_code"));

                DataRow judgeParam = new DataRowImpl();
                judgeParam.setObject("bs_mn_mtrl", bsMnMtrl);
                judgeParam.setObject("bs_mn_opts", bsMnOpts);
                // 验证MN
                bsService.judgeMnMtrlWithMnOpts(judgeParam);

                masterDaoHelper.insertTable("bs_mn_mtrl", bsMnMtrl);
                dsMnMtrlForMtrlloc.addRows(bsMnMtrl.getRows());
            } else {
                // 如果制令是返修或者拆板，判断物料表中是否存在成品物料，如果存在，生成制令正常
                if (1 == moType || 2 == moType) {
                    // Here dsMnMtrlForMtrlloc holds only what the caller sent in bs_mn_mtrl,
                    // possibly nothing, since no plan rows were added on this path.
                    DataRow params = DataRowImpl.create();
                    params.setString("prod_code", prodCode);
                    params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
                    params.setInt("mo_type", moType);
                    bsService.judeMoTyeToBsMnMtrl(params);
                }
            }

            // Substitutes are decided on their own. If the caller sent bs_mn_opts, the generated
            // substitutes are dropped even when the generated materials were inserted.
            if (bsMnOpts.isNotEmpty() && param.notExistsOrIsEmpty("bs_mn_opts")) {
                masterDaoHelper.insertTable("bs_mn_opts", bsMnOpts);
                dsOptsForMtrlloc.addRows(bsMnOpts.getRows());
            }

        }

        //取产品首件抽查设定
        DataRow prodParam = DataRowImpl.create();
        prodParam.setLong("check_type", 65545L);
        prodParam.setString("model_code", "vi_bs_prod");
        prodParam.setString("org_code", orgCode);
        prodParam.setString("prod_code", prodCode);

        //通过check检测vi_bs_prod
        DataRow prodRow = checkHelper.checkData(prodParam);
        param.setInt("pspl_fst_type", prodRow.getInt("pspl_fst_type"));//首批抽查
        param.setNumeric("pspl_fst_pqty", prodRow.getNumeric("pspl_fst_pqty"));//首件抽查数
        param.setNumeric("pspl_fst_rate", prodRow.getNumeric("pspl_fst_rate"));//首件抽查率
        param.setNumeric("pspl_fst_times", prodRow.getNumeric("pspl_fst_times"));//首件抽查次
        //插入制令预排表格 bs_mo_sched
        DataRow schedParam = DataRowImpl.create();
        schedParam.setString("org_code", orgCode);
        schedParam.setString("mo_code", moCode);
        schedParam.setString("pl_code", param.getString("pl_code"));
        schedParam.setDate("pbdate", param.getDate("init_pbdate"));//预计开始日期
        schedParam.setDate("pedate", param.getDate("init_pedate"));//预计完成日期
        schedParam.setNumeric("person_num", BigDecimal.ZERO);//人力
        schedParam.setString("is_slock", "n");

        //cal_res_type为1时取param中的std_cy，否则按产品工艺计算
        if (1 == param.getInt("cal_res_type")) {
            schedParam.setNumeric("std_cy", param.getNumeric("std_cy"));
        } else {
            DataRow stdCyParam = DataRowImpl.create();
            stdCyParam.setString("org_code", orgCode);
            stdCyParam.setString("prod_code", param.getString("prod_code"));
            stdCyParam.setString("tp_code", param.getString("tp_code"));
            stdCyParam.setString("phase_code", param.getString("phase_code"));
            DataRow stdCyRow = bsService.getMoCyForDiscrete(stdCyParam);
            schedParam.setNumeric("std_cy", stdCyRow.getNumeric("std_cy"));
        }

        //使用新增数据方法DaoHelper.insertTable
        masterDaoHelper.insertTable("bs_mo_sched", schedParam);

        //取得双面板整板类型
        if (1 == bomSide || 2 == bomSide) {
            param.setInt("twoway_whole_type", 1);
        }
        if (0 == bomSide) {
            //如果为单面板
            DataRow bsPlSmtParams = DataRowImpl.create();
            bsPlSmtParams.setString("model_code", "bs_pl_smt");
            bsPlSmtParams.setLong("check_type", 1L);
            bsPlSmtParams.setString("org_code", orgCode);
            bsPlSmtParams.setString("pl_code", param.getString("pl_code"));
            DataRow bsPlSmtRow = checkHelper.checkData(bsPlSmtParams);//生产线SMT线体制程能力

            // A single-sided order gets 0 when the line's is_twoway is "y" and dev_model is 1, and
            // 2 otherwise.
            boolean judeTwoWay = "y".equals(bsPlSmtRow.getString("is_twoway")) && 1 == bsPlSmtRow.getInt("dev_model");
            if (judeTwoWay) {
                param.setInt("twoway_whole_type", 0);
            } else {
                param.setInt("twoway_whole_type", 2);
            }
        }
        //添加bs_mo_smt
        DataRow moSmtParam = DataRowImpl.create();
        moSmtParam.setString("org_code", param.getString("org_code"));
        moSmtParam.setString("mo_code", param.getString("mo_code"));
        moSmtParam.setInt("bom_side", param.getInt("bom_side"));

        //添加joined_board、处理bs_mtrl_smt
        DataRow prodParams = DataRowImpl.create();
        prodParams.setString("model_code", "bs_mtrl_smt"); //物料表面贴装信息
        prodParams.setLong("check_type", 0);
        prodParams.setString("org_code", param.getString("org_code"));
        prodParams.setString("mtrl_code", param.getString("prod_code"));

        DataRow mtrlSmtRow = checkHelper.checkData(prodParams);
        // If the product has no bs_mtrl_smt row, joined_board is 0.
        if (mtrlSmtRow != null) {
            param.setNumeric("joined_board", mtrlSmtRow.getNumeric("joined_board"));
        } else {
            param.setNumeric("joined_board", BigDecimal.ZERO);
        }

        moSmtParam.setNumeric("joined_board", param.getNumeric("joined_board"));
        moSmtParam.setInt("joined_type", 0);//联板类型
        moSmtParam.setNumeric("joined_mult", BigDecimal.ONE); //联板系数
        moSmtParam.setInt("t_qty_type", 0);
        //如果是双面板
        if (1 == param.getInt("bom_side") || 2 == param.getInt("bom_side")) {
            //双面板整板类型
            moSmtParam.setInt("twoway_whole_type", 1);
        }
        //如果为单面板
        if (0 == param.getInt("bom_side")) {
            DataRow plParam = new DataRowImpl();
            plParam.setString("model_code", "bs_pl_smt");
            plParam.setString("org_code", param.getString("org_code"));
            plParam.setString("pl_code", param.getString("pl_code"));
            plParam.setLong("check_type", 0);
            DataRow plRow = checkHelper.checkData(plParam);

            //根据生产线SMT线体制程能力判断是否为双面板 is_twoway='y'
            boolean exist = plRow != null && "y".equals(plRow.getString("is_twoway"))
                    && 1 == plRow.getInt("dev_model");
            if (exist) {
                moSmtParam.setInt("twoway_whole_type", 0);
            } else {
                moSmtParam.setInt("twoway_whole_type", 2);
            }
        }
        moSmtParam.setInt("lbstat_type", 1);
        moSmtParam.setString("remark", param.getString("remark"));
        // This overwrites the twoway_whole_type set on param earlier, so bs_mo and bs_mo_smt store
        // the same value.
        param.setInt("twoway_whole_type", moSmtParam.getInt("twoway_whole_type"));
        masterDaoHelper.insertTable("bs_mo_smt", moSmtParam);

        //检查制令物料中的PCB
        String mnMtrlSql = "select bs_mn_mtrl.* \n" +
                "from bs_mn_mtrl \n" +
                "where org_code = :org_code \n" +
                "and mn_code = :mn_code ";
        DataRow mnMtrlParam = DataRowImpl.create();
        mnMtrlParam.setString("org_code", param.getString("org_code"));
        mnMtrlParam.setString("mn_code", param.getString("mo_code"));
        DataTable bsMnMtrlTable = masterDaoHelper.select(mnMtrlSql, mnMtrlParam);
        DataRow checkParam = DataRowImpl.create();
        checkParam.setString("org_code", param.getString("org_code"));
        checkParam.setString("phase_code", param.getString("phase_code"));
        checkParam.setObject("bs_mn_mtrl", bsMnMtrlTable);
        checkMnMtrlIsPcbOrIsPcbTnQtyIsZore(checkParam);

        //复合制令的处理
        if ("y".equals(param.getString("is_complex_mo"))) {
            DataRow params = DataRowImpl.create();
            params.setString("org_code", orgCode);
            params.setString("mo_code", moCode);
            params.setString("prod_code", param.getString("prod_code"));
            params.setString("wplan_code", param.getString("wplan_code"));
            params.setString("phase_code", param.getString("phase_code"));
            params.setInt("mo_type", param.getInt("mo_type"));
            params.setInt("bom_side", param.getInt("bom_side"));
            isComplexMo(params);
        }

        //主档生产制令bs_mo
        param.setString("is_over", "n"); // 完工结案
        param.setString("is_prochk", "n");
        param.setString("is_tf_lock", "n");// 锁定
        param.setString("is_mtrlover", "n"); // 超领超调
        param.setString("is_cancel", "n"); // 作废
        param.setString("have_paused", "n");
        param.setInt("mtrl_mp_stat", 0);
        masterDaoHelper.insertTable("bs_mo", param);

        //插入bs_mo_prog
        DataRow moProdParam = DataRowImpl.create();
        moProdParam.setString("org_code", orgCode);
        moProdParam.setString("mo_code", moCode);
        moProdParam.setString("pl_code", param.getString("pl_code"));
        // Note that std_cy is set to zero again further down, before the insert.
        if (param.notExistsOrIsEmpty("std_cy")) {
            moProdParam.setNumeric("std_cy", BigDecimal.ZERO);
        } else {
            moProdParam.setNumeric("std_cy", param.getNumeric("std_cy"));
        }
        DataRow seqParam = DataRowImpl.create();
        seqParam.setString("org_code", orgCode);
        seqParam.setString("mo_code", moCode);
        // seq comes from getMaxSql over org_code and mo_code for bs_mo_prog.
        moProdParam.setLong("seq", getMaxSql("bs_mo_prog", new String[]{"org_code", "mo_code"}, seqParam));
        moProdParam.setNumeric("t_qty", BigDecimal.ZERO);
        moProdParam.setNumeric("top_t_qty", BigDecimal.ZERO);
        moProdParam.setNumeric("bot_t_qty", BigDecimal.ZERO);
        moProdParam.setNumeric("one_t_qty", BigDecimal.ZERO);
        moProdParam.setNumeric("two_t_qty", BigDecimal.ZERO);
        moProdParam.setNumeric("scrap_qty", BigDecimal.ZERO);
        moProdParam.setNumeric("ld_dpart", BigDecimal.ZERO);
        moProdParam.setNumeric("std_cy", BigDecimal.ZERO);
        moProdParam.setNumeric("od_t_qty", BigDecimal.ZERO);
        moProdParam.setNumeric("od_top_t_qty", BigDecimal.ZERO);
        moProdParam.setNumeric("od_bot_t_qty", BigDecimal.ZERO);
        moProdParam.setNumeric("od_one_t_qty", BigDecimal.ZERO);
        moProdParam.setNumeric("od_two_t_qty", BigDecimal.ZERO);

        masterDaoHelper.insertTable("bs_mo_prog", moProdParam);

        //对该制令分配工治具，然后插入bs_mo_mn_mtool表
        DataTable dsMtool = new DataTable();
        // Tools are fetched only when the caller sent no bs_wpmtool_dt. If the caller sent it,
        // dsMtool stays empty and every step below gets wp_mtld_stat 10.
        if (param.notExistsOrIsEmpty("bs_wpmtool_dt")) {
            DataRow mtoolParam = DataRowImpl.create();
            mtoolParam.setString("org_code", orgCode);
            mtoolParam.setString("mo_code", moCode);
            mtoolParam.setString("prod_code", param.getString("prod_code"));
            mtoolParam.setString("bom_ver", param.getString("bom_ver"));
            mtoolParam.setInt("bom_side", param.getInt("bom_side"));
            mtoolParam.setString("tp_code", param.getString("tp_code"));
            mtoolParam.setString("tn_flg", "y");

            DataRow dsMtoolObject = bsService.getMoMtoolTn(mtoolParam);
            if (dsMtoolObject.existsAndNotEmpty("ds_mtool")) {
                dsMtool = (DataTable) dsMtoolObject.getObject("ds_mtool", DataTable.class);
                for (int i = 0; i < dsMtool.size(); i++) {
                    DataRow dsMtoolRow = dsMtool.get(i);
                    dsMtoolRow.setString("org_code", orgCode);
                    dsMtoolRow.setString("mo_code", moCode);
                    dsMtoolRow.setString("created_by", requestHelper.getUser().getUserCode());
                    dsMtoolRow.setDate("created_date", masterDaoHelper.getServerDateTime());
                }
                masterDaoHelper.insertTable("bs_mo_mn_mtool", dsMtool);
            }
        }

        //对该制令分配post资料，然后插入bs_mo_mn_post表
        DataTable dsPst = new DataTable();
        // As with tools: if the caller sent bs_mo_mn_post, dsPst stays empty and every step gets
        // wp_pstld_stat 10.
        if (param.notExistsOrIsEmpty("bs_mo_mn_post")) {
            DataRow postParam = DataRowImpl.create();
            postParam.setString("org_code", orgCode);
            postParam.setString("mo_code", moCode);
            postParam.setString("prod_code", param.getString("prod_code"));
            postParam.setString("bom_ver", param.getString("bom_ver"));
            postParam.setInt("bom_side", param.getInt("bom_side"));
            postParam.setString("tp_code", param.getString("tp_code"));
            postParam.setString("tn_flg", "y");

            DataRow dsPstObject = bsService.getMoPostTn(postParam);
            if (dsPstObject.existsAndNotEmpty("dsPst")) {
                dsPst = (DataTable) dsPstObject.getObject("dsPst", DataTable.class);
                for (int i = 0; i < dsPst.size(); i++) {
                    DataRow dsPstRow = dsPst.get(i);
                    dsPstRow.setString("org_code", orgCode);
                    dsPstRow.setString("mo_code", moCode);
                }
                masterDaoHelper.insertTable("bs_mo_mn_post", dsPst);
            }
        }

        DataTable bsMoStation = new DataTable();
        Params params = new Params();
        params.setString("org_code", orgCode);
        params.setString("mo_code", moCode);
        params.setString("phase_code", param.getString("phase_code"));
        params.setString("prod_code", param.getString("prod_code"));
        params.setString("cust_code", param.getString("cust_code"));
        if (param.existsAndNotEmpty("bom_ver")) {
            params.setString("bom_ver", param.getString("bom_ver"));
        }
        if (param.existsAndNotEmpty("tp_code")) {
            params.setString("tp_code", param.getString("tp_code"));
        }
        if (param.existsAndNotEmpty("pspl_fst_type")) {
            params.setInt("pspl_fst_type", param.getInt("pspl_fst_type"));
        }

        // ds_wu and ds_tp_wp, which drive the per-step rows below, come from this refresh. It runs
        // with the pspl_fst_type copied from the product.
        DataRow reFreshResult = bsService.reFreshMoTpForMesMethod(params);
        bsService.insertMoWithPsplFstType(param);
        DataTable dsWpWu = new DataTable();

        //执行refreshMoTp方法再将返回值的参数设值给下面变量
        DataTable dsWu = (DataTable) reFreshResult.getObject("ds_wu", DataTable.class);
        DataTable dsTpWp = (DataTable) reFreshResult.getObject("ds_tp_wp", DataTable.class);

        // Collectors.groupingBy throws NullPointerException for a null key, so a ds_wu row with a
        // null wp_code stops the save.
        Map<String, List<DataRowImpl>> dsWuMap = (Map) dsWu.stream().collect(Collectors.groupingBy(o -> o.getString("wp_code")));
        Set<String> dsWuKey = dsWuMap.keySet();

        //按工序展开工站，工序无工站时wu_code为"-"
        for (int i = 0; i < dsTpWp.size(); i++) {
            DataRowImpl dsTpWpRow = (DataRowImpl) dsTpWp.get(i);
            if (dsWuKey.contains(dsTpWpRow.getString("wp_code"))) {

                List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
                for (int j = 0; j < dsWuList.size(); j++) {
                    // Each workstation gets its own clone of the step row, so setting wu_code and
                    // cn changes neither dsTpWp nor the other copies.
                    DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
                    String wuCode = dsWuList.get(j).getString("wu_code");
                    int cn = dsWuList.get(j).getInt("cn");

                    // An empty wu_code is stored as "-", the same marker used for steps without
                    // workstations.
                    dsWpWuRow.setString("wu_code", wuCode.isEmpty() ? "-" : wuCode);
                    dsWpWuRow.setInt("cn", cn);
                    dsWpWu.add(dsWpWuRow);
                }
            } else {
                // A step with no workstation rows still yields one row, with wu_code "-" and cn 0.
                // It therefore gets a progress row, and a schedule row if it is a normal step.
                DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
                String wuCode = "-";
                int cn = 0;
                dsWpWuRow.setString("wu_code", wuCode);
                dsWpWuRow.setInt("cn", cn);
                dsWpWu.add(dsWpWuRow);
            }
        }

        DataTable bsMoSchedWpTmpl = new DataTable();
        DataTable bsMoSchedWpFinal = new DataTable();

        DataRow getMaxSeqParam = DataRowImpl.create();
        getMaxSeqParam.setString("org_code", orgCode);
        getMaxSeqParam.setString("mo_code", moCode);
        // This counter uses post-increment, while the bs_mo_prog_wp counter below uses
        // pre-increment.
        long seqBsMoSchedWp = getMaxSql("bs_mo_sched_wp", new String[]{"org_code", "mo_code"}, getMaxSeqParam);


        DataRow getMoProgMaxSeqParam = DataRowImpl.create();
        getMoProgMaxSeqParam.setString("org_code", orgCode);
        getMoProgMaxSeqParam.setString("mo_code", moCode);
        long seqBsMoProgWp = getMaxSql("bs_mo_prog_wp", new String[]{"org_code", "mo_code"}, getMoProgMaxSeqParam);

        for (int i = 0; i < dsWpWu.size(); i++) {
            DataRow dsWpWuRow = dsWpWu.get(i);
            DataRow bsMoProdWpParam = DataRowImpl.create();
            bsMoProdWpParam.setString("org_code", orgCode);
            bsMoProdWpParam.setString("mo_code", moCode);
            // Pre-increment: the first row gets the value returned by getMaxSql plus one.
            bsMoProdWpParam.setLong("seq", seqBsMoProgWp += 1);
            bsMoProdWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
            bsMoProdWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
            // include_pos 1 gives wp_ld_stat 0. Any other value gives 10.
            if (1 == param.getInt("include_pos")) {
                bsMoProdWpParam.setInt("wp_ld_stat", 0);
            } else {
                bsMoProdWpParam.setInt("wp_ld_stat", 10);
            }

            //判断该工序是否领工治具
            if (dsMtool.isEmpty()) {
                bsMoProdWpParam.setInt("wp_mtld_stat", 10);
            } else {
                DataTable dsSubMtool = new DataTable();
                List<DataRowImpl> subMtoolList = (List) dsMtool.stream()
                        .filter(o -> dsWpWuRow.getString("wp_code").equals(o.getString("wp_code")))
                        .collect(Collectors.toList());
                dsSubMtool.addRows(subMtoolList);
                if (dsSubMtool.isNotEmpty()) {
                    bsMoProdWpParam.setInt("wp_mtld_stat", 0);
                } else {
                    bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                }
            }

            //判断该工序是否有post资料
            if (dsPst.isEmpty()) {
                bsMoProdWpParam.setInt("wp_pstld_stat", 10);
            } else {
                DataTable dsSubPst = new DataTable();
                List<DataRowImpl> subPstList = (List) dsPst.stream()
                        .filter(o -> dsWpWuRow.getString("wp_code").equals(o.getString("wp_code")))
                        .collect(Collectors.toList());
                dsSubPst.addRows(subPstList);
                if (dsSubPst.isNotEmpty()) {
                    bsMoProdWpParam.setInt("wp_pstld_stat", 0);
                } else {
                    bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                }
            }

            // With cal_res_type 1, the caller's std_cy is used for every step. Otherwise std_cy is
            // looked up per step and workstation.
            if (1 == param.getInt("cal_res_type")) {
                bsMoProdWpParam.setNumeric("std_cy", param.getNumeric("std_cy"));
            } else {
                DataRow rowParam = DataRowImpl.create();
                rowParam.setString("aorg_code", param.getString("org_code"));
                if (param.existsAndNotEmpty("pl_code")) {
                    rowParam.setString("apl_code", param.getString("pl_code"));
                }
                if (param.existsAndNotEmpty("cy_num")) {
                    rowParam.setNumeric("acy_num", param.getNumeric("cy_num"));
                }
                rowParam.setString("aprod_code", param.getString("prod_code"));
                rowParam.setString("aphase_code", param.getString("phase_code"));
                rowParam.setInt("abom_side", 0);

                rowParam.setString("awp_code", dsWpWuRow.getString("wp_code"));
                rowParam.setString("awu_code", dsWpWuRow.getString("wu_code"));

                DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);

                // A normal step with no std_cy raises bs.msg.2399, naming the product and
                // workstation. When several rows come back, only the first is used.
                if ("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
                    if (stdCyDataTable.isEmpty()) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2399", prodCode, dsWpWuRow.getString("wu_code")));
                    } else {
                        bsMoProdWpParam.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));
                    }
                } else {
                    bsMoProdWpParam.setNumeric("std_cy", BigDecimal.ZERO);
                }
            }

            bsMoProdWpParam.setInt("wp_stat", 1);
            bsMoProdWpParam.setString("is_cancel", "n");
            bsMoProdWpParam.setNumeric("wp_tqty", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_psqty", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_fpsqty", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_ngqty", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_ngqty_seq", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_scqty", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_rwqty", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_mjqty", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_flqty", BigDecimal.ZERO);
            bsMoProdWpParam.setNumeric("wp_clqty", BigDecimal.ZERO);


            masterDaoHelper.insertTable("bs_mo_prog_wp", bsMoProdWpParam);
            BigDecimal stdCy = bsMoProdWpParam.getNumeric("std_cy");

            //多工站的工序先以-1占位，之后按std_cy分摊p_qty
            if ("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
                DataRowImpl bsMoSchedWpParam = new DataRowImpl();
                bsMoSchedWpParam.setString("org_code", orgCode);
                bsMoSchedWpParam.setString("mo_code", moCode);
                // Post-increment: the first row takes the value returned by getMaxSql unchanged.
                bsMoSchedWpParam.setLong("seq", seqBsMoSchedWp++);
                bsMoSchedWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                bsMoSchedWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
                // A step with more than one workstation (cn > 1) gets -1 as a placeholder p_qty.
                // These rows wait in bsMoSchedWpTmpl and are written only in the batch insert
                // after the split. Single-workstation steps take the full p_qty and are written at
                // once.
                if (dsWpWuRow.getInt("cn") > 1) {
                    bsMoSchedWpParam.setNumeric("p_qty", new BigDecimal(-1));
                } else {
                    bsMoSchedWpParam.setNumeric("p_qty", param.getNumeric("p_qty"));
                }
                bsMoSchedWpParam.setDate("wp_pbdate", param.getDate("init_pbdate"));
                bsMoSchedWpParam.setDate("wp_pedate", param.getDate("init_pedate"));
                bsMoSchedWpParam.setNumeric("std_cy", stdCy);
                bsMoSchedWpParam.setString("is_cancel", "n");

                bsMoSchedWpTmpl.add(bsMoSchedWpParam);

                // Placeholder rows are skipped here. Inserting them now would duplicate the rows
                // written after the split.
                if (NumberUtils.notEqual(new BigDecimal(-1), bsMoSchedWpParam.getNumeric("p_qty"))) {
                    masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpParam);
                }
            }
        }

        List<DataRowImpl> pQty = (List) bsMoSchedWpTmpl.stream()
                .filter(o -> NumberUtils.equal(new BigDecimal(-1), o.getNumeric("p_qty")))
                .collect(Collectors.toList());

        Map<String, List<DataRowImpl>> moTpWpId = pQty.stream()
                .collect(Collectors.groupingBy(o -> o.getString("mo_tpwp_id")));

        Set<String> moTpWpIdKey = moTpWpId.keySet();

        // For each step that runs on several workstations, the order quantity is shared in
        // proportion to std_cy. Every row but the last is truncated, and the last row takes what
        // is left, so the shares always add up to p_qty exactly. Example with a scale of 0: p_qty
        // 100 and std_cy 10, 20 and 30 give 16, 33 and 100 - 49 = 51.
        for (String key : moTpWpIdKey) {
            List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
            // Sorting by wu_code fixes which workstation takes the remainder: the one with the
            // greatest wu_code.
            moTpWpIdList = moTpWpIdList.stream().sorted(Comparator.comparing(o -> o.getString("wu_code"))).collect(Collectors.toList());
            BigDecimal sumStdCy = moTpWpIdList.stream().map(o -> o.getNumeric("std_cy")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal otherSumPqty = BigDecimal.ZERO;
            for (int i = 0; i < moTpWpIdList.size(); i++) {
                if (i == moTpWpIdList.size() - 1) {
                    moTpWpIdList.get(i).setNumeric("p_qty", NumberUtils.subtract(param.getNumeric("p_qty"), otherSumPqty));
                } else {
                    //tmpl = p_qty / sum_std_cy
                    //p_qty = std_cy * tmpl
                    BigDecimal tmpl = NumberUtils.divide(param.getNumeric("p_qty"), sumStdCy);
                    // RoundingMode.DOWN truncates the product toward zero, so no share before the
                    // last is rounded up.
                    BigDecimal moTpWpIdPqty = NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"), tmpl).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                    moTpWpIdList.get(i).setNumeric("p_qty", moTpWpIdPqty);
                    otherSumPqty = NumberUtils.add(otherSumPqty, moTpWpIdPqty);
                }
            }
            bsMoSchedWpFinal.addRows(moTpWpIdList);
        }
        masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpFinal);

        //BS00016  制令开立
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", param.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00016"); //制令开立
        bsLogDto.getBody().setString("doc_code", param.getString("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        bsLogDto.add("bs_mo").addAll(param);
        if (param.existsAndNotEmpty("wplan_code")) {
            DataRow otherWpalnRow = bsLogDto.add("bs_wplan");
            otherWpalnRow.setObject("wplan_stat", 1);
            otherWpalnRow.setObject("old_wplan_stat", 0);
        }
        bsService.insertBsDocLog(bsLogDto);
        // A whole-board order sets the plan status straight to 1. A side order picks 1 or 2 from
        // the sides already ordered for the plan and phase.
        if (param.existsAndNotEmpty("wplan_code")) {
            if (0 == param.getInt("bom_side")) {
                DataRow wplanParam = DataRowImpl.create();
                wplanParam.setInt("wplan_stat", 1);
                wplanParam.setObject("old_wplan_stat", 0);
                wplanParam.setObject("old_org_code", param.getString("org_code"));
                wplanParam.setObject("old_wplan_code", param.getString("wplan_code"));
                masterDaoHelper.updateTable("bs_wplan", wplanParam);
            } else {
                // This query runs after this order's bs_mo and bs_mo_smt rows were inserted, so
                // the side being saved is already counted. Run earlier, it would leave the plan at
                // status 2 after the second side is saved.
                String bomSideSql = "select bs_mo_smt.bom_side \n" +
                        "from bs_mo \n" +
                        "left join bs_mo_smt on bs_mo.org_code=bs_mo_smt.org_code and bs_mo.mo_code=bs_mo_smt.mo_code \n" +
                        "where bs_mo.org_code=:org_code \n" +
                        "and bs_mo.wplan_code=:wplan_code \n" +
                        "and bs_mo.phase_code=:phase_code \n" +
                        "group by bs_mo_smt.bom_side";
                DataRow bomSideParam = DataRowImpl.create();
                bomSideParam.setString("org_code", param.getString("org_code"));
                bomSideParam.setString("wplan_code", param.getString("wplan_code"));
                bomSideParam.setString("phase_code", param.getString("phase_code"));
                DataTable dsBomSide = masterDaoHelper.select(bomSideSql, bomSideParam);
                DataRow wplanRowParam = DataRowImpl.create();
                wplanRowParam.setString("model_code", "bs_wplan");
                wplanRowParam.setLong("check_type", 1);
                wplanRowParam.setString("org_code", param.getString("org_code"));
                wplanRowParam.setString("wplan_code", param.getString("wplan_code"));
                DataRow wpalnRow = checkHelper.checkData(wplanRowParam);
                //已有整板制令或两面都已产生制令时计划单状态为1，否则为2
                Map<Integer, List<DataRowImpl>> bomSideMap = (Map) dsBomSide.stream().collect(Collectors.groupingBy(o -> o.getInt("bom_side")));
                Set<Integer> bomSideKeys = bomSideMap.keySet();
                // && binds tighter than ||, so this reads contains(0) || (contains(1) &&
                // contains(2)). Sides {1} give plan status 2. Sides {1, 2}, or any set containing
                // 0, give status 1.
                boolean bomSideJude = bomSideKeys.contains(0) || bomSideKeys.contains(1) && bomSideKeys.contains(2);
                DataRow wplanParam = DataRowImpl.create();
                // The status read just before the update is passed as old_wplan_stat.
                wplanParam.setObject("old_wplan_stat", wpalnRow.getInt("wplan_stat"));
                wplanParam.setObject("old_org_code", param.getString("org_code"));
                wplanParam.setObject("old_wplan_code", param.getString("wplan_code"));
                if (bomSideJude) {
                    wplanParam.setInt("wplan_stat", 1);
                } else {
                    wplanParam.setInt("wplan_stat", 2);
                }
                masterDaoHelper.updateTable("bs_wplan", wplanParam);
            }
        }
        //重新检查制令物料与替代料

        DataRow judgeParam = DataRowImpl.create();
        judgeParam.setString("org_code", orgCode);
        judgeParam.setString("mn_code", moCode);


        String mnOptsSql = getMnOptsSql() + "where bs_mn_opts.org_code = :org_code  \n" +
                "and bs_mn_opts.mn_code = :mn_code";
        DataTable dsMnOpts = masterDaoHelper.select(mnOptsSql, judgeParam);

        DataTable dsMnMtrl = masterDaoHelper.select(mnMtrlSql, judgeParam);

        DataRow judgeMnMtrlWithMnOpts = DataRowImpl.create();
        judgeMnMtrlWithMnOpts.setObject("bs_mn_mtrl", dsMnMtrl);
        judgeMnMtrlWithMnOpts.setObject("bs_mn_opts", dsMnOpts);
        bsService.judgeMnMtrlWithMnOpts(judgeMnMtrlWithMnOpts);


        String mnMtrlJudgeSql = "select bs_mn_mtrl.*,  \n" +
                "bs_mtrl.mtrl_name, \n" +
                "bs_mtrl.mtrl_desc, \n" +
                "bs_mtrl.mtrl_spcl, \n" +
                "bs_mtrl.mtrl_lev, \n" +
                "bs_mtrl.munit, \n" +
                "bs_mtrl.is_use_sku, \n" +
                "bs_mtrl.is_bomver_ctrl, \n" +
                "bs_mtrl.mg_type, \n" +
                "bs_mtrl.is_led \n" +
                "from bs_mn_mtrl  \n" +
                "left join bs_mtrl on  bs_mn_mtrl.org_code = bs_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" +
                "where bs_mn_mtrl.org_code = :org_code  \n" +
                "and bs_mn_mtrl.mn_code = :mn_code  ";
        DataTable dsMnMtrljudge = masterDaoHelper.select(mnMtrlJudgeSql, judgeParam);

        // importVerification13 runs only when the order has at least one material row.
        if (dsMnMtrljudge.isNotEmpty()) {
            bsService.importVerification13(dsMnMtrljudge, "n");
        }

        DataRow moParam = DataRowImpl.create();
        moParam.setString("model_code", "bs_mo");
        moParam.setString("mo_code", moCode);
        moParam.setString("org_code", orgCode);
        moParam.setLong("check_type", 1L);
        // The returned bs_mo is re-read through checkData, so it reflects the stored row rather
        // than param.
        DataRow moRow = checkHelper.checkData(moParam);
        result.setObject("bs_mo", moRow);

        return result;
    }
}
