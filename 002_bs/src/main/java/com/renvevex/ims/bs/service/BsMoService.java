/*
 * Creates manufacturing orders (bs_mo) together with their dependent rows, and moves an existing
 * order onto a new process route. The four save entry points (general, mas, non-IMS and SMT) share
 * one pipeline: settle mo_code, attach stores, build material and option rows, write the schedule
 * and progress headers, expand route steps per work unit, split planned quantity across multi-unit
 * steps, then update the plan status and write a document log. Materials and options come from the
 * plan, from the caller or from the BOM. Nearly every lookup and sub-step is delegated to
 * BsService, and values travel in DataRow and DataTable maps, while the request row itself grows
 * into the bs_mo header. The route change is split into three calls. A check call writes nothing
 * and throws on the first rule that fails; a prepare call computes the new values; a save call
 * replays prepare and then deletes and rebuilds the route-dependent tables in a fixed order.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import java.util.Collection;
import java.util.ArrayList;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Spring service built on BaseService, whose inherited helpers (checkHelper, masterDaoHelper,
 * messageHelper, uuidHelper, requestHelper, grantHelper) handle validation reads, SQL, message
 * texts, ids and the current user. Its own state is only the injected collaborators below, so
 * calls share nothing except the database work done inside the surrounding transaction.
 */
public class BsMoService extends BaseService {
  /**
   * Main collaborator. Code numbering, plan regrouping, material and option derivation, route
   * refresh, standard-cycle lookups, prewk creation and the document log all go through it,
   * usually with a DataRow of named inputs.
   */
  @Autowired
  private BsService bsService;

  /**
   * Phase-level parameter reader. Its getInt(org, phase, key, flag) supplies the masp0001,
   * masp0007, mespp0009, bsp0001 and mesp0077 switches that steer the branches in this class.
   */
  @Autowired
  private BsPhasePrmService bsPhasePrmService;

  /**
   * Turns a stored column value into its display name, for example for phase_resource,
   * anay_info_type and mtrl_spcl, so that error messages show readable text.
   */
  @Autowired
  private ColumnMapHelper columnMapHelper;

  /**
   * Organization-level parameter reader. Only bsp031 is read from it: this is the flow rule used
   * when a customer's fifo_rule is 0.
   */
  @Autowired
  private BsOrgPrmService bsOrgPrmService;

  /**
   * Receives the material quantity changes that aboutMoUseBsRefreshQueue builds, one
   * bsRefreshQueue call per material or per main-material group.
   */
  @Autowired
  private BsQueueCommonService bsQueueCommonService;

  /**
   * Custom hook called by every save. Its bsGetMoCodeApi may write new_mo_code into the out-row to
   * replace the generated order code before any row is stamped with it.
   */
  @Autowired
  BsServiceIntercept bsServiceIntercept;

  /**
   * 保存普通生产单
   *
   * @param param 生产单信息
   * @return 保存后的生产单(bs_mo)
   */
  @MasterTransactional
  public DataRow saveGeneralMo(DataRow param) {
    // Only bs_mo is returned. It is re-read at the end so the caller sees stored values. The param
    // row is changed throughout this method: header keys are added to it, it is inserted as the
    // bs_mo row, and all of it is copied into the document log.
    DataRow result = new DataRowImpl();

    // Example of the plan branch: wplan_code W100 and phase_code P1 give mo_code W100-P1. Either
    // result can still be replaced by the hook further down, so nothing is stamped with the code
    // until the hook has run.
    if (param.notExistsOrIsEmpty("wplan_code")) {
      // 未关联计划单时按编码规则生成生产单号
      DataRow params = new DataRowImpl();
      params.setString("org_code", param.getString("org_code"));
      params.setString("dn_rule_code", "BS_MO_CODE");
      param.setString("mo_code", bsService.createCode(params));
    } else {
      // 关联计划单时生产单号为 计划单号-阶段
      StringBuilder moCode = new StringBuilder();
      moCode.append(param.getString("wplan_code"));
      moCode.append("-");
      moCode.append(param.getString("phase_code"));
      param.setString("mo_code", moCode.toString());
    }

    // 自定义生产单号接口入参
    DataRow inParams = DataRowImpl.create();
    inParams.setString("aorg_code", param.getString("org_code"));
    inParams.setString("aphase_code", param.getString("phase_code"));
    inParams.setString("amo_code", param.getString("mo_code"));
    if (param.existsAndNotEmpty("wplan_code")) {
      inParams.setString("awplan_code", param.getString("wplan_code"));
    } else {
      inParams.setNull("awplan_code");
    }

    // 自定义生产单号接口出参
    DataRow outParams = DataRowImpl.create();

    checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.bsGetMoCodeApi(inParams, outParams));
    if (outParams.existsAndNotEmpty("new_mo_code")) {
      param.setString("mo_code", outParams.getString("new_mo_code"));
    }
    // From here moCode and orgCode are fixed locals. Every child row (stores, materials, schedule,
    // progress, steps) is stamped with them, so mo_code on param must not change after this point
    // or the header would disagree with its children.
    String moCode = param.getString("mo_code");
    String orgCode = param.getString("org_code");
    int moType = param.getInt("mo_type");
    String prodCode = param.getString("prod_code");
    // Validates the phase with check_type 9 and keeps the row. Its cal_res_type is copied onto the
    // header and decides, several times below, whether std_cy comes from the caller (value 1) or
    // from a lookup.
    DataRow phaseParam = new DataRowImpl();
    phaseParam.setString("model_code", "bs_phase");
    phaseParam.setLong("check_type", 9L);
    phaseParam.setString("org_code", param.getString("org_code"));
    phaseParam.setString("phase_code", param.getString("phase_code"));
    DataRow phaseRow = checkHelper.checkData(phaseParam);
    param.setInt("cal_res_type", phaseRow.getInt("cal_res_type"));

    // 用于生成料位的物料及sku数据
    DataTable dsMnMtrlForMtrlloc = new DataTable();
    DataTable dsOptsForMtrlloc = new DataTable();
    // These two tables collect every material and option row that is actually inserted, whether
    // supplied by the caller, derived from the plan or built from the BOM. They feed the
    // material-location step later, so each insert below also appends its rows here.
    if (param.existsAndNotEmpty("bs_mn_mtrl")) {
      dsMnMtrlForMtrlloc = param.getObject("bs_mn_mtrl", DataTable.class);
    }
    if (param.existsAndNotEmpty("bs_mn_opts")) {
      dsOptsForMtrlloc = param.getObject("bs_mn_opts", DataTable.class);
    }

    // 生产单仓库
    DataTable dsMnStore;
    // Stores: when the caller sends none, they come from querBsPtStore for the process type and
    // phase. A null result raises bs.msg.0578. An empty list raises bs.msg.2943 naming the plan
    // when one is linked, and bs.msg.0578 otherwise. Both branches stamp org_code and mn_code on
    // each store row before the insert.
    if (param.notExistsOrIsEmpty("bs_mn_store")) {
      Params storeParam = new Params();
      storeParam.setString("org_code", orgCode);
      storeParam.setString("pt_code", param.getString("pt_code"));
      storeParam.setString("phase_code", param.getString("phase_code"));
      DataRow dsMnStoreResult = bsService.querBsPtStore(storeParam);
      dsMnStore = new DataTable();
      if (dsMnStoreResult == null) {
        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0578"));
      } else {
        dsMnStore = dsMnStoreResult.getObject("bs_pt_store", DataTable.class);
      }
      if (dsMnStore == null || dsMnStore.isEmpty()) {
        if (param.existsAndNotEmpty("wplan_code")) {
          throw new BusinessException(messageHelper.getAsFormat("bs.msg.2943", param.getString("wplan_code")));
        }
        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0578"));
      }

      dsMnStore.forEach(row -> {
        row.setString("org_code", orgCode);
        row.setString("mn_code", moCode);
      });
      //　保存数据
      masterDaoHelper.insertTable("bs_mn_store", dsMnStore);
    } else {
      dsMnStore = param.getObject("bs_mn_store", DataTable.class);
      dsMnStore.forEach(row -> {
        row.setString("org_code", orgCode);
        row.setString("mn_code", moCode);
      });
      //　保存数据
      masterDaoHelper.insertTable("bs_mn_store", dsMnStore);
    }

    // Plan branch: regroupWplan splits the plan's material into tmp_mn and tmp_opts for this
    // order. An empty tmp_mn is an error only for mo_type 0. Types 1 and 2 continue and are
    // checked by judeMoTyeToBsMnMtrl instead.
    if (param.existsAndNotEmpty("wplan_code")) {
      //　重新分组计划单
      Params regroupWplanParam = new Params();
      regroupWplanParam.setString("org_code", orgCode);
      regroupWplanParam.setString("mo_code", moCode);
      regroupWplanParam.setString("wplan_code", param.getString("wplan_code"));
      regroupWplanParam.setString("phase_code", param.getString("phase_code"));
      regroupWplanParam.setInt("mo_type", param.getInt("mo_type"));
      DataRow dataRow = bsService.regroupWplan(regroupWplanParam);
      // 关联查询 bs_mn_mtrl, bs_mn_opts
      DataTable tmpMn = dataRow.getObject("tmp_mn", DataTable.class);
      DataTable dsOpts = dataRow.getObject("tmp_opts", DataTable.class);
      if (tmpMn.isEmpty() && 0 == param.getInt("mo_type")) {
        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
      }

      DataRow wplanParam = DataRowImpl.create();
      wplanParam.setString("org_code", param.getString("org_code"));
      wplanParam.setString("wplan_code", param.getString("wplan_code"));
      wplanParam.setString("model_code", "bs_wplan");
      // The plan row supplies bom_ver, and lot and SKU when they are present. is_complex_mo
      // becomes y unless is_vm_wplan is exactly n, so a missing flag also counts as complex.
      wplanParam.setLong("check_type", 20481L);
      DataRow wplanInfo = checkHelper.checkData(wplanParam);
      param.setString("bom_ver", wplanInfo.getString("bom_ver"));
      String isVmWplan = wplanInfo.getString("is_vm_wplan");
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

      // For mo_type 1 or 2 the plan materials go to judeMoTyeToBsMnMtrl together with the product
      // code. judgeMnMtrlWithMnOpts then checks materials against options. Both checks run before
      // the two inserts, so a rejected plan split inserts no material rows.
      if ((1 == moType) || (2 == moType)) {
        DataRow params5 = DataRowImpl.create();
        params5.setString("prod_code", prodCode);
        params5.setObject("bs_mn_mtrl", tmpMn);
        params5.setInt("mo_type", moType);
        bsService.judeMoTyeToBsMnMtrl(params5);
      }

      DataRow judgeParam = new DataRowImpl();
      judgeParam.setObject("bs_mn_mtrl", tmpMn);
      judgeParam.setObject("bs_mn_opts", dsOpts);
      bsService.judgeMnMtrlWithMnOpts(judgeParam);

      masterDaoHelper.insertTable("bs_mn_mtrl", tmpMn);
      masterDaoHelper.insertTable("bs_mn_opts", dsOpts);

      dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
      dsOptsForMtrlloc.addRows(dsOpts.getRows());
    }

    // No-plan branch: the header is marked non-complex. When the caller sent no materials, they
    // are generated from the BOM by createData. Caller materials are kept as given, and only
    // missing options are derived for them.
    if (param.notExistsOrIsEmpty("wplan_code")) {

      param.setString("is_complex_mo", "n");

      // --- > bs_mn_mtrl
      if (dsMnMtrlForMtrlloc.isEmpty()) {
        // createData also computes options through bsGetMoSkuTn. Each generated material row gets
        // the order code, the org, a fresh global_id and not_merge n before the checks below.
        DataRow createDataRow = createData(param);
        DataTable bsMnMtrl = createDataRow.getObject("bs_mn_mtrl", DataTable.class);
        DataTable bsMnOpts = createDataRow.getObject("bs_mn_opts", DataTable.class);

        for (int i = 0; i < bsMnMtrl.size(); i++) {
          bsMnMtrl.get(i).setString("mn_code", moCode);
          bsMnMtrl.get(i).setString("org_code", orgCode);
          bsMnMtrl.get(i).setString("global_id", uuidHelper.next());
          bsMnMtrl.get(i).setString("not_merge", "n");
        }
        if (bsMnMtrl.isEmpty() && 0 == param.getInt("mo_type")) {
          throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
        }

        // Generated materials are inserted only when there are some and the caller sent none. The
        // mo_type 1/2 check runs first, and the inserted rows are appended to the location input.
        if (bsMnMtrl.isNotEmpty() && param.notExistsOrIsEmpty("bs_mn_mtrl")) {

          if ((1 == moType) || (2 == moType)) {
            DataRow params = DataRowImpl.create();
            params.setString("prod_code", prodCode);
            params.setObject("bs_mn_mtrl", bsMnMtrl);
            params.setInt("mo_type", moType);
            bsService.judeMoTyeToBsMnMtrl(params);
          }

          masterDaoHelper.insertTable("bs_mn_mtrl", bsMnMtrl);
          dsMnMtrlForMtrlloc.addRows(bsMnMtrl.getRows());
        }

        // --- > bs_mn_opts
        if (bsMnOpts.isNotEmpty() && param.notExistsOrIsEmpty("bs_mn_opts")) {
          // Generated options are used when they are non-empty and the caller sent none. Otherwise
          // (the else branch) options are recomputed from all accumulated materials with
          // bsGetMoSkuTn, checked against the generated materials, inserted and appended.
          masterDaoHelper.insertTable("bs_mn_opts", bsMnOpts);
          dsOptsForMtrlloc.addRows(bsMnOpts.getRows());
        } else {
          Params params = new Params();
          params.setString("org_code", orgCode);
          params.setString("prod_code", prodCode);
          params.setString("phase_code", param.getString("phase_code"));
          params.setObject("ds_mn_mtrl", dsMnMtrlForMtrlloc);
          params.setString("tp_code", param.getString("tp_code"));
          params.setString("bom_ver", param.getString("bom_ver"));
          DataTable tmpOpts = bsService.bsGetMoSkuTn(params);

          DataRow judgeParam = new DataRowImpl();
          judgeParam.setObject("bs_mn_mtrl", bsMnMtrl);
          judgeParam.setObject("bs_mn_opts", tmpOpts);
          bsService.judgeMnMtrlWithMnOpts(judgeParam);
          masterDaoHelper.insertTable("bs_mn_opts", tmpOpts);
          dsOptsForMtrlloc.addRows(tmpOpts.getRows());
        }

      } else if (dsOptsForMtrlloc.isEmpty()) {
        // The caller supplied materials but no options. Options are derived from those materials
        // with bsGetMoSkuTn, checked against them and inserted. When the caller supplied both
        // tables and no plan is linked, neither table is inserted by this method.
        Params params = new Params();
        params.setString("org_code", orgCode);
        params.setString("prod_code", prodCode);
        params.setString("phase_code", param.getString("phase_code"));
        params.setObject("ds_mn_mtrl", dsMnMtrlForMtrlloc);
        params.setString("tp_code", param.getString("tp_code"));
        params.setString("bom_ver", param.getString("bom_ver"));
        DataTable tmpOpts = bsService.bsGetMoSkuTn(params);

        DataRow judgeParam = new DataRowImpl();
        judgeParam.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
        judgeParam.setObject("bs_mn_opts", tmpOpts);
        bsService.judgeMnMtrlWithMnOpts(judgeParam);
        masterDaoHelper.insertTable("bs_mn_opts", tmpOpts);
        dsOptsForMtrlloc.addRows(tmpOpts.getRows());

      }
    }

    // A product check with its own check_type copies the four first-article sampling settings
    // (pspl_fst_*) onto the header. Later they are forwarded to reFreshMoTpForMesMethod and
    // insertMoWithPsplFstType.
    DataRow prodParam = DataRowImpl.create();
    prodParam.setLong("check_type", 65545L);
    prodParam.setString("model_code", "vi_bs_prod");
    prodParam.setString("org_code", orgCode);
    prodParam.setString("prod_code", prodCode);
    DataRow prodRow = checkHelper.checkData(prodParam);

    param.setInt("pspl_fst_type", prodRow.getInt("pspl_fst_type"));
    param.setNumeric("pspl_fst_pqty", prodRow.getNumeric("pspl_fst_pqty"));
    param.setNumeric("pspl_fst_rate", prodRow.getNumeric("pspl_fst_rate"));
    param.setNumeric("pspl_fst_times", prodRow.getNumeric("pspl_fst_times"));

    // bs_mo_sched
    DataRow schedParam = DataRowImpl.create();
    // One schedule header per order. Planned dates come from init_pbdate and init_pedate,
    // person_num defaults to zero and is_slock is n. std_cy is the caller's value when the phase's
    // cal_res_type is 1; otherwise getMoCyForDiscrete computes it from product, route and phase.
    schedParam.setString("org_code", orgCode);
    schedParam.setString("mo_code", moCode);
    schedParam.setString("pl_code", param.getString("pl_code"));
    schedParam.setDate("pbdate", param.getDate("init_pbdate"));
    schedParam.setDate("pedate", param.getDate("init_pedate"));
    if (param.existsAndNotEmpty("person_num")) {
      schedParam.setNumeric("person_num", param.getNumeric("person_num"));
    } else {
      schedParam.setNumeric("person_num", BigDecimal.ZERO);
    }

    schedParam.setString("is_slock", "n");

    if (1 == phaseRow.getInt("cal_res_type")) {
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
    masterDaoHelper.insertTable("bs_mo_sched", schedParam);

    // For a complex plan, isComplexMo creates one child order per child plan, with its own
    // materials and options. Each child is linked back to this order through complex_mo_code.
    if ("y".equals(param.getString("is_complex_mo"))) {
      DataRow params = DataRowImpl.create();
      params.setString("org_code", orgCode);
      params.setString("mo_code", moCode);
      params.setString("wplan_code", param.getString("wplan_code"));
      params.setInt("mo_type", moType);
      params.setString("prod_code", prodCode);
      isComplexMo(params);
    }


    // Flow rule: 1 when there is no customer. A customer whose fifo_rule is 0 defers to the org
    // parameter bsp031, and any other fifo_rule is used as it is. Example: a customer with
    // fifo_rule 2 gives fl_rule 2.
    if (param.notExistsOrIsEmpty("cust_code")) {
      param.setInt("fl_rule", 1);
    } else {
      DataRow custParams = DataRowImpl.create();
      custParams.setString("model_code", "bs_cust");
      custParams.setLong("check_type", 1L);
      custParams.setString("cust_code", param.getString("cust_code"));
      DataRow custRow = checkHelper.checkData(custParams);
      if (0 == custRow.getInt("fifo_rule")) {
        param.setInt("fl_rule", bsOrgPrmService.getInt(param.getString("org_code"), "bsp031", true));
      } else {
        param.setInt("fl_rule", custRow.getInt("fifo_rule"));
      }
    }

    // 获取标签创建类型
    Params lbcreTypeParam = new Params();
    lbcreTypeParam.setString("org_code", param.getString("org_code"));
    lbcreTypeParam.setString("prod_code", param.getString("prod_code"));
    lbcreTypeParam.setString("tp_code", param.getString("tp_code"));
    lbcreTypeParam.setString("phase_code", param.getString("phase_code"));
    lbcreTypeParam.setString("cust_code", param.getString("cust_code"));
    // getLbcreTypeValue returns a map whose keys are candidate label creation types, together with
    // a ds_table of label settings. The decision below uses only the key set and the first table
    // row.
    DataRow lbcreTypeValue = bsService.getLbcreTypeValue(lbcreTypeParam);

    // 获取配置项的标签创建类型
    Map<Integer, String> lbcreType = lbcreTypeValue.getObject("lbcre_type", HashMap.class);
    Set<Integer> lbcreTypeKeySet = lbcreType.keySet();
    // A single key gives lbcre_type 10 with every label field cleared, even when that key is 0.
    // Several keys that include 0 give type 0, with settings copied from the first ds_table row.
    // Several keys without 0 fall back to 10. Example: keys {0,10} give 0, and keys {10,20} give
    // 10.
    if (lbcreTypeKeySet.size() == 1) {
      param.setInt("lbcre_type", 10);
      param.setNull("init_lbtype_code");
      param.setNumeric("lb_stdqty", BigDecimal.ZERO);
      param.setNull("lbrule_code");
      param.setNull("olbrule_code");
      param.setNull("label_temp_code");
    } else {
      DataTable dsTable = lbcreTypeValue.getObject("ds_table", DataTable.class);
      if (lbcreTypeKeySet.contains(0)) {
        param.setInt("lbcre_type", 0);
        param.setString("init_lbtype_code", dsTable.get(0).getString("lbtype_code"));
        param.setNumeric("lb_stdqty", dsTable.get(0).getNumeric("lb_stdqty"));
        param.setString("lbrule_code", dsTable.get(0).getString("lbrule_code"));
        param.setString("olbrule_code", dsTable.get(0).getString("olbrule_code"));
        param.setString("label_temp_code", dsTable.get(0).getString("label_temp_code"));
      } else {
        param.setInt("lbcre_type", 10);
        param.setNull("init_lbtype_code");
        param.setNumeric("lb_stdqty", BigDecimal.ZERO);
        param.setNull("lbrule_code");
        param.setNull("olbrule_code");
        param.setNull("label_temp_code");
      }
    }

    // insert bs_mo
    param.setString("is_over", "n");
    // Fixed initial flags: is_over, is_tf_lock, is_mtrlover and is_cancel are n, and mtrl_mp_stat
    // is 0. is_prochk starts as y here, whereas saveNotImsMo and saveSmtMo start it as n.
    param.setString("is_prochk", "y");
    param.setString("is_tf_lock", "n");
    param.setString("is_mtrlover", "n");
    param.setString("is_cancel", "n");
    param.setInt("mtrl_mp_stat", 0);
    // The whole param row is handed to insertTable as the header. Keys added to param afterwards
    // do not reach this insert, but they do reach the document log, which copies all of param at
    // the end.
    masterDaoHelper.insertTable("bs_mo", param);

    // insert bs_mo_prog
    DataRow moProdParam = DataRowImpl.create();
    // Progress header. std_cy is chosen the same way as for the schedule, which means a second
    // getMoCyForDiscrete call when cal_res_type is not 1. seq comes from getMaxSql, and every
    // counter starts at zero.
    moProdParam.setString("org_code", orgCode);
    moProdParam.setString("mo_code", moCode);
    moProdParam.setString("pl_code", param.getString("pl_code"));
    if (1 == phaseRow.getInt("cal_res_type")) {
      moProdParam.setNumeric("std_cy", param.getNumeric("std_cy"));
    } else {
      DataRow stdCyParam = DataRowImpl.create();
      stdCyParam.setString("org_code", orgCode);
      stdCyParam.setString("prod_code", param.getString("prod_code"));
      stdCyParam.setString("tp_code", param.getString("tp_code"));
      stdCyParam.setString("phase_code", param.getString("phase_code"));
      DataRow stdCyRow = bsService.getMoCyForDiscrete(stdCyParam);
      moProdParam.setNumeric("std_cy", stdCyRow.getNumeric("std_cy"));
    }

    // 生产单进度序号
    DataRow seqParam = DataRowImpl.create();
    seqParam.setString("org_code", orgCode);
    seqParam.setString("mo_code", moCode);
    // getMaxSql returns 1 for a new order, or max(seq)+1 when progress rows already exist for this
    // org and order.
    moProdParam.setLong("seq",
      getMaxSql("bs_mo_prog", new String[]{"org_code", "mo_code"}, seqParam));
    moProdParam.setNumeric("t_qty", BigDecimal.ZERO);
    moProdParam.setNumeric("top_t_qty", BigDecimal.ZERO);
    moProdParam.setNumeric("bot_t_qty", BigDecimal.ZERO);
    moProdParam.setNumeric("one_t_qty", BigDecimal.ZERO);
    moProdParam.setNumeric("two_t_qty", BigDecimal.ZERO);
    moProdParam.setNumeric("scrap_qty", BigDecimal.ZERO);
    moProdParam.setNumeric("ld_dpart", BigDecimal.ZERO);
    moProdParam.setNumeric("od_t_qty", BigDecimal.ZERO);
    moProdParam.setNumeric("od_top_t_qty", BigDecimal.ZERO);
    moProdParam.setNumeric("od_bot_t_qty", BigDecimal.ZERO);
    moProdParam.setNumeric("od_one_t_qty", BigDecimal.ZERO);
    moProdParam.setNumeric("od_two_t_qty", BigDecimal.ZERO);
    masterDaoHelper.insertTable("bs_mo_prog", moProdParam);


    // 生产单治具
    DataTable dsMtool = new DataTable();
    // Tooling comes from getMoMtoolTn for bom_side 0 with tn_flg y. The rows are stamped with the
    // order, the creating user and the server time, then inserted. dsMtool stays empty when
    // nothing comes back, which later gives every step a wp_mtld_stat of 10.
    DataRow mtoolParam = DataRowImpl.create();
    mtoolParam.setString("org_code", orgCode);
    mtoolParam.setString("mo_code", moCode);
    mtoolParam.setString("prod_code", param.getString("prod_code"));
    mtoolParam.setString("bom_ver", param.getString("bom_ver"));
    mtoolParam.setString("tp_code", param.getString("tp_code"));
    mtoolParam.setString("tn_flg", "y");
    mtoolParam.setInt("bom_side", 0);
    DataRow dsMtoolObject = bsService.getMoMtoolTn(mtoolParam);
    if (dsMtoolObject.existsAndNotEmpty("ds_mtool")) {
      dsMtool = dsMtoolObject.getObject("ds_mtool", DataTable.class);
      for (int i = 0; i < dsMtool.size(); i++) {
        DataRow dsMtoolRow = dsMtool.get(i);
        dsMtoolRow.setString("org_code", orgCode);
        dsMtoolRow.setString("mo_code", moCode);
        dsMtoolRow.setString("created_by", requestHelper.getUser().getUserCode());
        dsMtoolRow.setDate("created_date", masterDaoHelper.getServerDateTime());
        dsMtoolRow.setDate("created_date", masterDaoHelper.getServerDateTime());
      }
      masterDaoHelper.insertTable("bs_mo_mn_mtool", dsMtool);
    }

    // 生产单岗位
    DataTable dsPst = new DataTable();
    // Posts follow the same pattern through getMoPostTn. dsPst later decides wp_pstld_stat for
    // each step.
    DataRow postParam = DataRowImpl.create();
    postParam.setString("org_code", orgCode);
    postParam.setString("mo_code", moCode);
    postParam.setString("prod_code", param.getString("prod_code"));
    postParam.setString("bom_ver", param.getString("bom_ver"));
    postParam.setInt("bom_side", 0);
    postParam.setString("tp_code", param.getString("tp_code"));
    postParam.setString("tn_flg", "y");
    DataRow dsPstObject = bsService.getMoPostTn(postParam);
    if (dsPstObject.existsAndNotEmpty("ds_pst")) {
      dsPst = dsPstObject.getObject("ds_pst", DataTable.class);
      for (int i = 0; i < dsPst.size(); i++) {
        DataRow dsPstRow = dsPst.get(i);
        dsPstRow.setString("org_code", orgCode);
        dsPstRow.setString("mo_code", moCode);
      }
      masterDaoHelper.insertTable("bs_mo_mn_post", dsPst);
    }


    DataTable dsMtrlLoc = new DataTable();
    // Material locations are built only when include_pos is 1. The line name is added when a line
    // is given. Only accumulated material rows with tn_qty_s greater than zero are passed,
    // together with all accumulated options. The result is inserted into bs_mo_mtrlloc and kept in
    // dsMtrlLoc for the per-step load status.
    if (1 == param.getInt("include_pos")) {
      // 生成料位信息
      Params params5 = new Params();
      params5.setString("org_code", orgCode);
      params5.setString("mo_code", moCode);
      params5.setString("prod_code", param.getString("prod_code"));
      params5.setString("phase_code", param.getString("phase_code"));
      params5.setString("bom_ver", param.getString("bom_ver"));
      params5.setString("tp_code", param.getString("tp_code"));
      if (param.existsAndNotEmpty("pl_code")) {
        DataRow plParam = new DataRowImpl();
        plParam.setString("model_code", "bs_pl");
        plParam.setString("org_code", orgCode);
        plParam.setString("pl_code", param.getString("pl_code"));
        plParam.setLong("check_type", 1L);
        DataRow dsPl = checkHelper.checkData(plParam);
        params5.setString("pl_code", param.getString("pl_code"));
        params5.setString("pl_name", dsPl.getString("pl_name"));
      }

      DataTable dsMnMtrl = new DataTable();
      List<DataRowImpl> mnMtrlList = dsMnMtrlForMtrlloc.stream().filter(o -> NumberUtils.greater(o.getNumeric("tn_qty_s"), BigDecimal.ZERO)).collect(Collectors.toList());
      dsMnMtrl.addRows(mnMtrlList);
      params5.setObject("bs_mn_mtrl", dsMnMtrl);
      params5.setObject("bs_mn_opts", dsOptsForMtrlloc);

      dsMtrlLoc = bsService.getMoMtrlLocForMesMethod(params5).getObject("ds_mtrl_loc", DataTable.class);
      masterDaoHelper.insertTable("bs_mo_mtrlloc", dsMtrlLoc);
    }


    // 刷新生产单工艺工序
    Params paramsReFreshMoTpForMes = new Params();
    // reFreshMoTpForMesMethod rebuilds the order's route for the product, phase and customer.
    // bom_ver, tp_code and pspl_fst_type are passed only when present. Its ds_tp_wp (route steps
    // with mo_tpwp_id) and ds_wu (work units per wp_code, with a count cn) drive all the per-step
    // rows below.
    paramsReFreshMoTpForMes.setString("org_code", orgCode);
    paramsReFreshMoTpForMes.setString("mo_code", moCode);
    paramsReFreshMoTpForMes.setString("phase_code", param.getString("phase_code"));
    paramsReFreshMoTpForMes.setString("prod_code", param.getString("prod_code"));
    paramsReFreshMoTpForMes.setString("cust_code", param.getString("cust_code"));
    if (param.existsAndNotEmpty("bom_ver")) {
      paramsReFreshMoTpForMes.setString("bom_ver", param.getString("bom_ver"));
    }
    if (param.existsAndNotEmpty("tp_code")) {
      paramsReFreshMoTpForMes.setString("tp_code", param.getString("tp_code"));
    }
    if (param.existsAndNotEmpty("pspl_fst_type")) {
      paramsReFreshMoTpForMes.setInt("pspl_fst_type", param.getInt("pspl_fst_type"));
    }
    DataRow reFreshResult = bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);
    // insertMoWithPsplFstType runs after the route refresh and receives the full header row.
    bsService.insertMoWithPsplFstType(param);

    // 从reFreshResult中接取,ds_wu,ds_tp_wp 的值
    DataTable dsWpWu = new DataTable();
    DataTable dsWu = reFreshResult.getObject("ds_wu", DataTable.class);
    DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp", DataTable.class);

    // Expansion: each ds_tp_wp row is cloned once per work unit of the same wp_code, copying
    // wu_code and cn, and an empty wu_code becomes '-'. A step with no units yields one clone with
    // wu_code '-' and cn 0. Example: step A with units U1 and U2 (cn 2) and step B with none give
    // rows A/U1, A/U2 and B/-.
    Map<String, List<DataRowImpl>> dsWuMap = dsWu.stream().collect(Collectors.groupingBy(o -> o.getString("wp_code")));
    Set<String> dsWuKey = dsWuMap.keySet();

    for (int i = 0; i < dsTpWp.size(); i++) {
      DataRowImpl dsTpWpRow = (DataRowImpl) dsTpWp.get(i);
      // 同一工序下可能有多个工位，每个工位各生成一行
      if (dsWuKey.contains(dsTpWpRow.getString("wp_code"))) {
        List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
        for (int j = 0; j < dsWuList.size(); j++) {
          DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
          String wuCode = dsWuList.get(j).getString("wu_code");
          int cn = dsWuList.get(j).getInt("cn");
          dsWpWuRow.setString("wu_code", wuCode.isEmpty() ? "-" : wuCode);
          dsWpWuRow.setInt("cn", cn);
          dsWpWu.add(dsWpWuRow);
        }
      } else {
        DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
        String wuCode = "-";
        int cn = 0;
        dsWpWuRow.setString("wu_code", wuCode);
        dsWpWuRow.setInt("cn", cn);
        dsWpWu.add(dsWpWuRow);
      }
    }

    // 暂存排单工序，用于修正多工位的计划数量
    DataTable bsMoSchedWpTmpl = new DataTable();
    // Two sequences run here. bs_mo_sched_wp seq counts from 1 in a local variable. bs_mo_prog_wp
    // seq is read once from getMaxSql and then post-incremented, so the rows get consecutive
    // numbers without a query per row.
    long seq = 1;
    DataRow moProdWpParam = DataRowImpl.create();
    moProdWpParam.setString("org_code", orgCode);
    moProdWpParam.setString("mo_code", moCode);
    long bsMoProgWpMaxSeq = getMaxSql("bs_mo_prog_wp", new String[]{"org_code", "mo_code"}, moProdWpParam);
    for (int i = 0; i < dsWpWu.size(); i++) {
      DataRow dsWpWuRow = dsWpWu.get(i);
      DataRow bsMoProdWpParam = DataRowImpl.create();

      bsMoProdWpParam.setString("org_code", orgCode);
      bsMoProdWpParam.setString("mo_code", moCode);
      bsMoProdWpParam.setLong("seq", bsMoProgWpMaxSeq++);
      bsMoProdWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
      bsMoProdWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));

      // Load status for each row: 10 when no locations were built. Otherwise it is 0 only if some
      // location for the same wp_code has nctl_ld n, and 10 if not. The tooling and post statuses
      // below use 0 when any of their rows shares the wp_code, and 10 otherwise.
      if (dsMtrlLoc.isEmpty()) {
        bsMoProdWpParam.setInt("wp_ld_stat", 10);
      } else {
        DataTable dsSubMtrlLoc = new DataTable();
        List<DataRowImpl> subMtrlLocList = dsMtrlLoc.stream().filter(o -> dsWpWuRow.getString("wp_code").equals(o.getString("wp_code"))).collect(Collectors.toList());
        dsSubMtrlLoc.addRows(subMtrlLocList);
        List<DataRowImpl> hasNctlLd = dsSubMtrlLoc.stream().filter(o -> "n".equals(o.getString("nctl_ld"))).collect(Collectors.toList());
        // 料位信息中的 nctl_ld 为'n'需要排单则bs_mo_prog_wp的wp_ld_stat的状态为0
        if (dsSubMtrlLoc.isNotEmpty() && hasNctlLd.size() > 0) {
          bsMoProdWpParam.setInt("wp_ld_stat", 0);
        } else {
          bsMoProdWpParam.setInt("wp_ld_stat", 10);
        }
      }

      if (dsMtool.isEmpty()) {
        bsMoProdWpParam.setInt("wp_mtld_stat", 10);
      } else {
        DataTable dsSubMtool = new DataTable();
        List<DataRowImpl> subMtoolList = dsMtool.stream().filter(o -> dsWpWuRow.getString("wp_code").equals(o.getString("wp_code"))).collect(Collectors.toList());
        dsSubMtool.addRows(subMtoolList);
        if (dsSubMtool.isNotEmpty()) {
          bsMoProdWpParam.setInt("wp_mtld_stat", 0);
        } else {
          bsMoProdWpParam.setInt("wp_mtld_stat", 10);
        }
      }

      if (dsPst.isEmpty()) {
        bsMoProdWpParam.setInt("wp_pstld_stat", 10);
      } else {
        DataTable dsSubPst = new DataTable();
        List<DataRowImpl> subPstList = dsPst.stream().filter(o -> dsWpWuRow.getString("wp_code").equals(o.getString("wp_code"))).collect(Collectors.toList());
        dsSubPst.addRows(subPstList);
        if (dsSubPst.isNotEmpty()) {
          bsMoProdWpParam.setInt("wp_pstld_stat", 0);
        } else {
          bsMoProdWpParam.setInt("wp_pstld_stat", 10);
        }
      }

      // std_cy per step: the header value when cal_res_type is 1. Otherwise bsGetStdCyDataSet is
      // asked with the line, person count, product, phase, step and unit, and the first returned
      // row is used, or zero when nothing is found.
      if (1 == phaseRow.getInt("cal_res_type")) {
        bsMoProdWpParam.setNumeric("std_cy", param.getNumeric("std_cy"));
      } else {

        // 按工序工位取标准周期
        DataRow rowParam = DataRowImpl.create();
        rowParam.setString("aorg_code", param.getString("org_code"));
        if (param.existsAndNotEmpty("pl_code")) {
          rowParam.setString("apl_code", param.getString("pl_code"));
        }
        if (param.existsAndNotEmpty("person_num")) {
          rowParam.setNumeric("acy_num", param.getNumeric("person_num"));
        }
        rowParam.setString("aprod_code", param.getString("prod_code"));
        rowParam.setString("aphase_code", param.getString("phase_code"));
        rowParam.setInt("abom_side", 0);
        rowParam.setString("awp_code", dsWpWuRow.getString("wp_code"));
        rowParam.setString("awu_code", dsWpWuRow.getString("wu_code"));
        DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);

        if (stdCyDataTable.isEmpty()) {
          bsMoProdWpParam.setNumeric("std_cy", BigDecimal.ZERO);
        } else {
          bsMoProdWpParam.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));
        }
      }
      // Every step row starts with wp_stat 1, is_cancel n and all quantity counters at zero.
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

      // Read back after the insert, so the schedule row carries the same std_cy as the progress
      // row. This value is also the weight for the quantity split below.
      BigDecimal stdCy = bsMoProdWpParam.getNumeric("std_cy");

      // Only steps with is_ngdeal_wp n get a schedule row. Every such row is collected in
      // bsMoSchedWpTmpl. Rows whose cn is 1 or less get the full order p_qty, and rows with cn
      // above 1 carry -1 and wait for the split.
      if ("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
        DataRow bsMoSchedWpParam = DataRowImpl.create();
        bsMoSchedWpParam.setString("org_code", orgCode);
        bsMoSchedWpParam.setString("mo_code", moCode);
        bsMoSchedWpParam.setLong("seq", seq++);
        bsMoSchedWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
        bsMoSchedWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));

        // 多工位的计划数量先以-1标记，后面按标准周期分摊
        if (dsWpWuRow.getInt("cn") > 1) {
          bsMoSchedWpParam.setNumeric("p_qty", new BigDecimal(-1));
        } else {
          bsMoSchedWpParam.setNumeric("p_qty", param.getNumeric("p_qty"));
        }

        bsMoSchedWpParam.setDate("wp_pbdate", param.getDate("init_pbdate"));
        bsMoSchedWpParam.setDate("wp_pedate", param.getDate("init_pedate"));

        bsMoSchedWpParam.setNumeric("std_cy", stdCy);
        if (param.existsAndNotEmpty("person_num")) {
          bsMoSchedWpParam.setNumeric("person_num", param.getNumeric("person_num"));
        }
        bsMoSchedWpParam.setString("is_cancel", "n");
        bsMoSchedWpTmpl.add((DataRowImpl) bsMoSchedWpParam);
        // A row is inserted now only when it does not carry the -1 marker. Marked rows are
        // inserted after their share has been assigned.
        if (NumberUtils.notEqual(new BigDecimal(-1), bsMoSchedWpParam.getNumeric("p_qty"))) {
          masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpParam);
        }
      }

    }

    // Split: marked rows are grouped by mo_tpwp_id and sorted by wu_code, so the remainder always
    // lands on the same unit. Every row except the last gets p_qty / sum(std_cy) * own std_cy,
    // truncated downward. The last row gets p_qty minus the others. Example: p_qty 100 with std_cy
    // 2, 3 and 5 gives tmpl 10, rows 20 and 30, and the last row 100 - 50 = 50.
    List<DataRowImpl> pQty = bsMoSchedWpTmpl.stream().filter(o -> NumberUtils.equal(new BigDecimal(-1), o.getNumeric("p_qty"))).collect(Collectors.toList());
    //从dstpwptmp中得到同一个mo_tpwp_id，多条数据，因为wu不一样，排单计划数量要进行修正；
    DataTable bsMoSchedWpFinal = new DataTable();
    Map<String, List<DataRowImpl>> moTpWpId = pQty.stream().collect(Collectors.groupingBy(o -> o.getString("mo_tpwp_id")));
    Set<String> moTpWpIdKey = moTpWpId.keySet();
    for (String key : moTpWpIdKey) {
      List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
      // 按工位排序
      moTpWpIdList = moTpWpIdList.stream().sorted(Comparator.comparing(o -> o.getString("wu_code"))).collect(Collectors.toList());
      //计算总和
      BigDecimal sumStdCy = moTpWpIdList.stream().map(o -> o.getNumeric("std_cy")).reduce(BigDecimal.ZERO, BigDecimal::add);
      //标记，记录之前所有重复层排单数量得和
      BigDecimal otherSumPqty = BigDecimal.ZERO;

      for (int i = 0; i < moTpWpIdList.size(); i++) {
        if (i == moTpWpIdList.size() - 1) { //最后一个p_qty= 总-之前
          moTpWpIdList.get(i).setNumeric("p_qty", NumberUtils.subtract(param.getNumeric("p_qty"), otherSumPqty));
        } else {//非最后一个，p_qty= std_cy/总std_cy *总p_qty
          BigDecimal tmpl = BigDecimal.ZERO;
          BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
          // When the std_cy sum is zero, the earlier rows get 0 and add nothing to
          // otherSumPqty, so the last row takes the whole p_qty.
          if (NumberUtils.notEqual(BigDecimal.ZERO, sumStdCy)) {   //防止下面分母为0
            tmpl = NumberUtils.divide(param.getNumeric("p_qty"), sumStdCy);
            // 整数按整数精度向下取，否则按数量精度向下取
            if (isIntValue(param.getNumeric("p_qty"))) {
              // Truncating downward keeps each earlier share at or below its computed value, so
              // any rounding leftover accumulates on the last row of the group. INT precision is
              // used when the order quantity is whole, and QTY precision otherwise.
              moTpWpIdPqty = NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"), tmpl).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
            } else {
              moTpWpIdPqty = NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"), tmpl).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
            }
          }
          moTpWpIdList.get(i).setNumeric("p_qty", moTpWpIdPqty);
          otherSumPqty = NumberUtils.add(otherSumPqty, moTpWpIdPqty);
        }
      }
      bsMoSchedWpFinal.addRows(moTpWpIdList);
    }


    // All redistributed rows go in one batch. Their seq values were assigned earlier in route
    // order, so the order of the batch does not change the numbering.
    masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpFinal);


    // update bs_wplan
    // 只要是传了关联的wplan得，wplan就需要提交状态
    if (param.existsAndNotEmpty("wplan_code")) {
      // The plan's new wplan_stat is 1. The old_ keys carry the org, the plan code and the
      // expected earlier status 0 alongside it. The same change is repeated in the bs_wplan
      // section of the log.
      DataRow wplanParam = DataRowImpl.create();
      wplanParam.setInt("wplan_stat", 1);//已排定
      wplanParam.setObject("old_wplan_stat", 0);//生成生产单
      wplanParam.setObject("old_org_code", param.getObject("org_code"));
      wplanParam.setObject("old_wplan_code", param.getObject("wplan_code"));
      masterDaoHelper.updateTable("bs_wplan", wplanParam);
    }
    // 单据日志
    BsLogDto bsLogDto = new BsLogDto();
    // Document log for event EVT_BS00016 with doc_src_type 3. The body names the org and order, a
    // bs_mo section copies the whole header row, and a bs_wplan section records the 0 to 1 status
    // change when a plan is linked.
    bsLogDto.getBody().setString("org_code", param.getString("org_code"));
    bsLogDto.getBody().setString("evt_code", "EVT_BS00016");
    bsLogDto.getBody().setString("doc_code", param.getString("mo_code"));
    bsLogDto.getBody().setInt("doc_src_type", 3);
    bsLogDto.add("bs_mo").addAll(param);
    if (param.existsAndNotEmpty("wplan_code")) {
      DataRow otherWpalnRow = bsLogDto.add("bs_wplan");
      otherWpalnRow.setObject("wplan_stat", 1);//已排定
      otherWpalnRow.setObject("old_wplan_stat", 0);//生成生产单
    }
    bsService.insertBsDocLog(bsLogDto);

    // Re-reads the saved header with check_type 1, so the returned bs_mo shows stored values
    // rather than the in-memory param.
    DataRow moParam = DataRowImpl.create();
    moParam.setString("model_code", "bs_mo");
    moParam.setString("mo_code", moCode);
    moParam.setString("org_code", orgCode);
    moParam.setLong("check_type", 1L);
    DataRow moRow = checkHelper.checkData(moParam);
    result.setObject("bs_mo", moRow);

    return result;
  }


	/**
	 * Saves an order for the mas variant. It follows the same code, store, material and scheduling
	 * pipeline as saveGeneralMo, and adds the fixed-route version, work-center or team resources,
	 * a bs_mo_mas copy of the header, prewk creation, mas route tables and a final re-validation
	 * of stored materials. Unlike saveGeneralMo it returns an empty result row, and it resolves
	 * the product and plan before any material is built.
	 */
	@MasterTransactional
	public DataRow saveMasMo(DataRow param) {
		DataRow result = new DataRowImpl();

		// Order code as in saveGeneralMo: BS_MO_CODE numbering without a plan, plan-phase with
		// one, and the hook may override either result.
		if(param.notExistsOrIsEmpty("wplan_code")) {
			DataRow params = new DataRowImpl();
			params.setString("org_code",param.getString("org_code"));
			params.setString("dn_rule_code","BS_MO_CODE");
			param.setString("mo_code",bsService.createCode(params));
		}else {
			StringBuilder moCode = new StringBuilder();
			moCode.append(param.getString("wplan_code"));
			moCode.append("-");
			moCode.append(param.getString("phase_code"));
			param.setString("mo_code",moCode.toString());

		}
		// 单据编号规则校验
		DataRow inParams = DataRowImpl.create();
		inParams.setString("aorg_code",param.getString("org_code"));
		inParams.setString("aphase_code",param.getString("phase_code"));
		inParams.setString("amo_code",param.getString("mo_code"));
		if(param.existsAndNotEmpty("wplan_code")){
			inParams.setString("awplan_code",param.getString("wplan_code"));
		}else {
			inParams.setNull("awplan_code");
		}
		DataRow outParams = DataRowImpl.create();
		checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.bsGetMoCodeApi(inParams, outParams));
		if (outParams.existsAndNotEmpty("new_mo_code")){
			param.setString("mo_code",outParams.getString("new_mo_code"));
		}
		DataTable dsMnMtrlForMtrlloc = new DataTable();
		DataTable dsOptsForMtrlloc = new DataTable();
		String moCode = param.getString("mo_code");
		String orgCode = param.getString("org_code");
		int moType = param.getInt("mo_type");
		String prodCode = param.getString("prod_code");
		DataRow phaseParam = new DataRowImpl();
		phaseParam.setString("model_code", "bs_phase");
		phaseParam.setLong("check_type", 9L);
		phaseParam.setString("org_code", param.getString("org_code"));
		phaseParam.setString("phase_code", param.getString("phase_code"));
		DataRow phaseRow = checkHelper.checkData(phaseParam);
		param.setInt("cal_res_type", phaseRow.getInt("cal_res_type"));

		// A product check with its own check_type copies draw_no and the pspl_fst_* sampling
		// settings onto the header before anything is inserted.
		DataRow prodParam = DataRowImpl.create();
		prodParam.setLong("check_type", 2162697L);
		prodParam.setString("model_code", "vi_bs_prod");
		prodParam.setString("org_code", orgCode);
		prodParam.setString("prod_code", prodCode);
		DataRow prodRow = checkHelper.checkData(prodParam);
		param.setString("draw_no",prodRow.getString("draw_no"));
		param.setInt("pspl_fst_type",prodRow.getInt("pspl_fst_type"));
		param.setNumeric("pspl_fst_pqty",prodRow.getNumeric("pspl_fst_pqty"));
		param.setNumeric("pspl_fst_rate",prodRow.getNumeric("pspl_fst_rate"));
		param.setNumeric("pspl_fst_times",prodRow.getNumeric("pspl_fst_times"));

		// 计划单编号
		if(param.existsAndNotEmpty("wplan_code")) {
			// The plan row supplies pro_code, and lot and SKU when present. Unlike saveGeneralMo,
			// bom_ver and is_complex_mo are not taken from the plan in this method.
			DataRow wplanParam = DataRowImpl.create();
			wplanParam.setLong("check_type", 151553L);
			wplanParam.setString("model_code", "bs_wplan");
			wplanParam.setString("org_code", orgCode);
			wplanParam.setString("wplan_code", param.getString("wplan_code"));
			DataRow wplanRow = checkHelper.checkData(wplanParam);
			param.setString("pro_code",wplanRow.getString("pro_code"));
			if(wplanRow.existsAndNotEmpty("prod_lotno")) {
				param.setString("prod_lotno",wplanRow.getString("prod_lotno"));
			}
			if(wplanRow.existsAndNotEmpty("prod_sku_code")) {
				param.setString("prod_sku_code",wplanRow.getString("prod_sku_code"));
			}
		}

		// 生产工单层次
		param.setInt("mo_level",3);

		// 制程使用调序
		int masp0001Value = bsPhasePrmService.getInt(orgCode,param.getString("phase_code"),"masp0001",true);
		// use_job is y only for a phase whose cal_res_type is not 1 and whose masp0001 is
		// non-zero. use_job_lb then needs use_job y, masp0007 equal to 1, and mo_type 0 or 3.
		// Example: mo_type 1 always gives use_job_lb n, whatever the parameters say.
		if((1 != phaseRow.getInt("cal_res_type")) && (0 != masp0001Value)) {
			param.setString("use_job","y");
		}else {
			param.setString("use_job","n");
		}
		// 制程调序允许利旧
		boolean judgeUseJobLb = "y".equals(param.getString("use_job")) && 1 == bsPhasePrmService.getInt(orgCode,param.getString("phase_code"),"masp0007",true)
				&& (0 == param.getInt("mo_type") || 3 == param.getInt("mo_type"));
		if(judgeUseJobLb) {
			param.setString("use_job_lb","y");
		}else {
			param.setString("use_job_lb","n");
		}

		// 获取固定工艺版本编号
		DataRow tpMoParam = new DataRowImpl();
		// The bs_tp_mo check with is_mas y and is_valid y resolves the fixed route for phase,
		// product, process type, route, mo_type and side 0. bom_ver and pl_code are set to null
		// when absent. prod_fixtp_ver is copied only when the column exists. The same row supplies
		// wc_code and team_code for the resource rules below.
		tpMoParam.setString("model_code", "bs_tp_mo");
		tpMoParam.setLong("check_type", 16393L);
		tpMoParam.setString("org_code", param.getString("org_code"));
		tpMoParam.setString("phase_code", param.getString("phase_code"));
		tpMoParam.setString("prod_code", param.getString("prod_code"));
		tpMoParam.setString("pt_code", param.getString("pt_code"));
		tpMoParam.setString("tp_code", param.getString("tp_code"));
		tpMoParam.setString("is_mas", "y");
		tpMoParam.setString("is_valid", "y");
		tpMoParam.setInt("mo_type", param.getInt("mo_type"));
		tpMoParam.setInt("bom_side", 0);
		if(param.existsAndNotEmpty("bom_ver")) {
			tpMoParam.setString("bom_ver", param.getString("bom_ver"));
		}else {
			tpMoParam.setNull("bom_ver");
		}
		if(param.existsAndNotEmpty("pl_code")) {
			tpMoParam.setString("pl_code", param.getString("pl_code"));
		}else {
			tpMoParam.setNull("pl_code");
		}
		DataRow tpMoRow = checkHelper.checkData(tpMoParam);
		if(tpMoRow.exists("prod_fixtp_ver")) {
			param.setString("prod_fixtp_ver",tpMoRow.getString("prod_fixtp_ver"));
		}

		//获取工艺档案 的资源信息
		String querySql = 	"select bm.team_code, \n" +
				"bm.wc_code, \n" +
				"x.tp_code, \n" +
				"x.org_code \n" +
				"from bs_fixtp x \n" +
				"left join bs_fixtp_mas bm on bm.prod_fixtp_code = x.prod_fixtp_code and bm.org_code = x.org_code\n" +
				"where x.tp_code = :tp_code \n" +
				"and x.org_code = :org_code";
		// Reads the route's team_code and wc_code from bs_fixtp joined to bs_fixtp_mas, and raises
		// bs.msg.2918 when there is no row. These two values appear only in the error texts below;
		// the resources actually stored on the header come from the bs_tp_mo row.
		DataRow queryParam = DataRowImpl.create();
		queryParam.setString("org_code",param.getString("org_code"));
		queryParam.setString("tp_code",param.getString("tp_code"));
		DataRow queryResult = masterDaoHelper.selectOne(querySql,queryParam);
		if(queryResult.isEmpty()){
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.2918",param.getString("mo_code"),param.getString("prod_code")));
		}

		String wcCode = queryResult.getString("wc_code");
		String teamCode = queryResult.getString("team_code");
		//工单资源
		if(2 == phaseRow.getInt("phase_resource")){
			if(tpMoRow.existsAndNotEmpty("wc_code")){
				param.setString("wc_code",tpMoRow.getString("wc_code"));
			}
			else if(tpMoRow.notExists("wc_code")){
				String wcName = columnMapHelper.getColumnValueName("phase_resource",2);
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.3067",wcName));
			}
			else if(tpMoRow.existsAndIsEmpty("wc_code")){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.3068",param.getString("pt_code"),wcCode));
			}
		}
		if(3 == phaseRow.getInt("phase_resource")){
			if(tpMoRow.existsAndNotEmpty("team_code")){
				param.setString("team_code",tpMoRow.getString("team_code"));
			}
			else if(tpMoRow.notExists("team_code")){
				String teamName = columnMapHelper.getColumnValueName("phase_resource",3);
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.3067",teamName));
			}
			else if(tpMoRow.existsAndIsEmpty("team_code")){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.3069",param.getString("pt_code"),teamCode));
			}
		}

		// 默认1 先进先出
		param.setInt("fl_rule",1);

		// fl_rule is set to 1 first and recomputed from the customer further down. is_mas y is
		// placed on the header row before materials are handled.
		param.setString("is_mas","y");
		// 工单主物料明细
		if(param.existsAndNotEmpty("bs_mn_mtrl")){
			 // Caller materials are checked with judeMoTyeToBsMnMtrl for mo_type 1 or 2 straight
			 // away and feed the location step. This method itself inserts only plan-derived or
			 // BOM-derived material rows.
			 dsMnMtrlForMtrlloc = param.getObject("bs_mn_mtrl",DataTable.class);
			if((1 == moType || 2 == moType)){
				DataRow params = DataRowImpl.create();
				params.setString("prod_code",prodCode);
				params.setObject("bs_mn_mtrl",dsMnMtrlForMtrlloc);
				params.setInt("mo_type",moType);
				bsService.judeMoTyeToBsMnMtrl(params);
			}

		}
		// 工单属性表
		if(param.existsAndNotEmpty("bs_mn_opts")){
			dsOptsForMtrlloc = param.getObject("bs_mn_opts",DataTable.class);
		}
		// 从制程单据规则维护库位档案取库位
		if(param.notExistsOrIsEmpty("bs_mn_store")){

			// Store handling matches saveGeneralMo. Derived stores need a non-null result with at
			// least one row; otherwise the error is bs.msg.2943 with a plan and bs.msg.0578
			// without one.
			Params storeParam = new Params();
			storeParam.setString("org_code",orgCode);
			storeParam.setString("pt_code",param.getString("pt_code"));
			storeParam.setString("phase_code",param.getString("phase_code"));
			DataRow dsMnStoreResult = bsService.querBsPtStore(storeParam);
			DataTable dsMnStore = new DataTable();
			if(dsMnStoreResult == null){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0578"));
			}
			dsMnStore = dsMnStoreResult.getObject("bs_pt_store",DataTable.class);
			if(dsMnStore == null || dsMnStore.isEmpty()){
				if(param.existsAndNotEmpty("wplan_code")){
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2943",param.getString("wplan_code")));
				}else {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0578"));
				}

			}
			dsMnStore.forEach(row -> {
				row.setString("org_code",orgCode);
				row.setString("mn_code",moCode);
			});
			masterDaoHelper.insertTable("bs_mn_store",dsMnStore);
		}else {
			DataTable dsMnStore = param.getObject("bs_mn_store",DataTable.class);
			dsMnStore.forEach(row -> {
				row.setString("org_code",orgCode);
				row.setString("mn_code",moCode);
			});
			masterDaoHelper.insertTable("bs_mn_store",dsMnStore);
		}
		if(param.existsAndNotEmpty("wplan_code")){
			// Plan branch as in saveGeneralMo, with one extra step: dealRegroupWplanTmpMn receives
			// tmp_mn together with the header row before the emptiness check.
			Params regroupWplanParam = new Params();
			regroupWplanParam.setString("org_code",orgCode);
			regroupWplanParam.setString("mo_code",moCode);
			regroupWplanParam.setString("wplan_code",param.getString("wplan_code"));
			regroupWplanParam.setString("phase_code",param.getString("phase_code"));
			regroupWplanParam.setInt("mo_type",param.getInt("mo_type"));
			DataRow dataRow = bsService.regroupWplan(regroupWplanParam);
			DataTable tmpMn = dataRow.getObject("tmp_mn",DataTable.class);
			DataTable dsOpts = dataRow.getObject("tmp_opts",DataTable.class);
			DataRow dealRegroupWplanTmpMnParam = DataRowImpl.create();
			dealRegroupWplanTmpMnParam.setObject("tmp_mn", tmpMn);
			dealRegroupWplanTmpMnParam.setObject("row",param);
			bsService.dealRegroupWplanTmpMn(dealRegroupWplanTmpMnParam);
			if(tmpMn.isEmpty() && (0 == param.getInt("mo_type"))){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
			}
			if((1 == moType || 2 == moType)){
				DataRow judgeMoParams = DataRowImpl.create();
				judgeMoParams.setString("prod_code",prodCode);
				judgeMoParams.setObject("bs_mn_mtrl",tmpMn);
				judgeMoParams.setInt("mo_type",moType);
				bsService.judeMoTyeToBsMnMtrl(judgeMoParams);
			}
			DataRow judgeParam = new DataRowImpl();
			judgeParam.setObject("bs_mn_mtrl",tmpMn);
			judgeParam.setObject("bs_mn_opts",dsOpts);
			bsService.judgeMnMtrlWithMnOpts(judgeParam);

			masterDaoHelper.insertTable("bs_mn_mtrl",tmpMn);
			masterDaoHelper.insertTable("bs_mn_opts",dsOpts);
			dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
			dsOptsForMtrlloc.addRows(dsOpts.getRows());

		}
		// 无计划单且未传入物料明细时，生成物料明细与属性
		if (param.notExistsOrIsEmpty("wplan_code") && param.notExistsOrIsEmpty("bs_mn_mtrl")) {
			// Reached only when there is neither a plan nor caller materials. createData builds
			// materials and options from the BOM, and each material row is stamped with the order,
			// org, a new global_id and not_merge n.
			if(dsMnMtrlForMtrlloc.isEmpty()) {
				DataRow createDataRow = createData(param);
				DataTable bsMnMtrl = createDataRow.getObject("bs_mn_mtrl", DataTable.class);
				DataTable bsMnOpts = createDataRow.getObject("bs_mn_opts", DataTable.class);
				for (int i = 0; i < bsMnMtrl.size(); i++) {
					bsMnMtrl.get(i).setString("mn_code", moCode);
					bsMnMtrl.get(i).setString("org_code", orgCode);
					bsMnMtrl.get(i).setString("global_id", uuidHelper.next());
					bsMnMtrl.get(i).setString("not_merge", "n");
				}
				if (bsMnMtrl.isEmpty() && (0 == param.getInt("mo_type"))) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
				}
				if (bsMnMtrl.isNotEmpty()) {
					if(param.notExists("bs_mn_mtrl") || param.existsAndIsEmpty("bs_mn_mtrl")) {
						if((1 == moType || 2 == moType)){
							DataRow params = DataRowImpl.create();
							params.setString("prod_code",prodCode);
							params.setObject("bs_mn_mtrl",bsMnMtrl);
							params.setInt("mo_type",moType);
							bsService.judeMoTyeToBsMnMtrl(params);
						}

						masterDaoHelper.insertTable("bs_mn_mtrl", bsMnMtrl);
						dsMnMtrlForMtrlloc.addRows(bsMnMtrl.getRows());
					}
				}
				// 计算节点属性
				if (bsMnOpts.isNotEmpty() && param.notExistsOrIsEmpty("bs_mn_opts")) {
					// Options follow the same rule as saveGeneralMo. Generated options are used
					// when non-empty and not supplied by the caller; otherwise options are
					// recomputed from the accumulated materials and checked before the insert.
					masterDaoHelper.insertTable("bs_mn_opts", bsMnOpts);
					dsOptsForMtrlloc.addRows(bsMnOpts.getRows());
				} else {
					Params params = new Params();
					params.setString("org_code", orgCode);
					params.setString("prod_code", prodCode);
					params.setString("phase_code", param.getString("phase_code"));
					params.setObject("ds_mn_mtrl", dsMnMtrlForMtrlloc);
					params.setString("tp_code", param.getString("tp_code"));
					params.setString("bom_ver", param.getString("bom_ver"));
					DataTable tmpOpts = bsService.bsGetMoSkuTn(params);

					DataRow judgeParam = new DataRowImpl();
					judgeParam.setObject("bs_mn_mtrl",bsMnMtrl);
					judgeParam.setObject("bs_mn_opts",tmpOpts);

					bsService.judgeMnMtrlWithMnOpts(judgeParam);

					masterDaoHelper.insertTable("bs_mn_opts", tmpOpts);
					dsOptsForMtrlloc.addRows(tmpOpts.getRows());
				}
			}
			else {

				if((1 == moType || 2 == moType)){
					DataRow params = DataRowImpl.create();
					params.setString("prod_code",prodCode);
					params.setObject("bs_mn_mtrl",dsMnMtrlForMtrlloc);
					params.setInt("mo_type",moType);
					bsService.judeMoTyeToBsMnMtrl(params);
				}

				if(dsOptsForMtrlloc.isEmpty()) {

					Params params = new Params();
					params.setString("org_code", orgCode);
					params.setString("prod_code", prodCode);
					params.setString("phase_code", param.getString("phase_code"));
					params.setObject("ds_mn_mtrl", dsMnMtrlForMtrlloc);
					params.setString("tp_code", param.getString("tp_code"));
					params.setString("bom_ver", param.getString("bom_ver"));
					DataTable tmpOpts = bsService.bsGetMoSkuTn(params);

					DataRow judgeParam = new DataRowImpl();
					judgeParam.setObject("bs_mn_mtrl",dsMnMtrlForMtrlloc);
					judgeParam.setObject("bs_mn_opts",tmpOpts);
					bsService.judgeMnMtrlWithMnOpts(judgeParam);

					masterDaoHelper.insertTable("bs_mn_opts",tmpOpts);
					dsOptsForMtrlloc.addRows(tmpOpts.getRows());
				}else {
					DataRow judgeParam = new DataRowImpl();
					judgeParam.setObject("bs_mn_mtrl",dsMnMtrlForMtrlloc);
					judgeParam.setObject("bs_mn_opts",dsOptsForMtrlloc);
					bsService.judgeMnMtrlWithMnOpts(judgeParam);
				}
			}
		}
		// 取流计规则 cust
		if(param.notExistsOrIsEmpty("cust_code")){
			// Flow rule as in saveGeneralMo. It replaces the preliminary 1 set earlier: 1 without
			// a customer, bsp031 for fifo_rule 0, and the customer's own rule otherwise.
			param.setInt("fl_rule",1);
		}else {
			DataRow custParams = DataRowImpl.create();
			custParams.setString("model_code","bs_cust");
			custParams.setLong("check_type",1L);
			custParams.setString("cust_code",param.getString("cust_code"));
			DataRow custRow = checkHelper.checkData(custParams);
			if(0 == custRow.getInt("fifo_rule")){
				param.setInt("fl_rule",bsOrgPrmService.getInt(param.getString("org_code"),"bsp031",true));
			}else {
				param.setInt("fl_rule",custRow.getInt("fifo_rule"));
			}
		}

		// 获取标签类型
		 Params lbcreTypeParam = new Params();
		// Label creation type uses the same decision table as saveGeneralMo. A single key gives
		// 10, and several keys including 0 give 0 with the settings from the first ds_table row.
		lbcreTypeParam.setString("org_code",param.getString("org_code"));
		lbcreTypeParam.setString("prod_code",param.getString("prod_code"));
		lbcreTypeParam.setString("tp_code",param.getString("tp_code"));
		lbcreTypeParam.setString("phase_code",param.getString("phase_code"));
		lbcreTypeParam.setString("cust_code",param.getString("cust_code"));
		DataRow lbcreTypeValue = bsService.getLbcreTypeValue(lbcreTypeParam);
		Map<Integer,String> lbcreType = (Map<Integer, String>) lbcreTypeValue.getObject("lbcre_type",HashMap.class);
		Set<Integer> lbcreTypeKeySet = lbcreType.keySet();
		if(lbcreTypeKeySet.size() == 1){
			param.setInt("lbcre_type",10);
			param.setNull("init_lbtype_code");
			param.setNumeric("lb_stdqty",BigDecimal.ZERO);
			param.setNull("lbrule_code");
			param.setNull("olbrule_code");
			param.setNull("label_temp_code");
		}else {
			DataTable dsTable = lbcreTypeValue.getObject("ds_table",DataTable.class);
			if(lbcreTypeKeySet.contains(0)){
				param.setInt("lbcre_type",0);
				param.setString("init_lbtype_code",dsTable.get(0).getString("lbtype_code"));
				param.setNumeric("lb_stdqty",dsTable.get(0).getNumeric("lb_stdqty"));
				param.setString("lbrule_code",dsTable.get(0).getString("lbrule_code"));
				param.setString("olbrule_code",dsTable.get(0).getString("olbrule_code"));
				param.setString("label_temp_code",dsTable.get(0).getString("label_temp_code"));

			}else {
				param.setInt("lbcre_type",10);
				param.setNull("init_lbtype_code");
				param.setNumeric("lb_stdqty",BigDecimal.ZERO);
				param.setNull("lbrule_code");
				param.setNull("olbrule_code");
				param.setNull("label_temp_code");
			}
		}


		// Same initial flags as saveGeneralMo. The header row is then inserted into both bs_mo and
		// bs_mo_mas.
		param.setString("is_over","n");
		param.setString("is_prochk","y");
		param.setString("is_tf_lock","n");
		param.setString("is_mtrlover","n");
		param.setString("is_cancel","n");
		param.setInt("mtrl_mp_stat",0);

		masterDaoHelper.insertTable("bs_mo", param);
		masterDaoHelper.insertTable("bs_mo_mas", param);

		// 工单排程表
		DataRow schedParam = DataRowImpl.create();
		// Schedule header as in saveGeneralMo. Here cal_res_type is read from param, which
		// received the phase's value at the start.
		schedParam.setString("org_code",orgCode);
		schedParam.setString("mo_code",moCode);
		schedParam.setString("pl_code",param.getString("pl_code"));
		schedParam.setDate("pbdate",param.getDate("init_pbdate"));
		schedParam.setDate("pedate",param.getDate("init_pedate"));
		if(param.existsAndNotEmpty("person_num")) {
			schedParam.setNumeric("person_num",param.getNumeric("person_num"));
		}else {
			schedParam.setNumeric("person_num",BigDecimal.ZERO);
		}
		schedParam.setString("is_slock","n");
		if(1 == (param.getInt("cal_res_type"))) {
			schedParam.setNumeric("std_cy",param.getNumeric("std_cy"));
		}else {
			DataRow moCyParam = DataRowImpl.create();
			moCyParam.setString("org_code",orgCode);
			moCyParam.setString("prod_code",param.getString("prod_code"));
			moCyParam.setString("tp_code",param.getString("tp_code"));
			moCyParam.setString("phase_code",param.getString("phase_code"));
			DataRow stdCyRow = bsService.getMoCyForDiscrete(moCyParam);
			schedParam.setNumeric("std_cy",stdCyRow.getNumeric("std_cy"));
		}
		masterDaoHelper.insertTable("bs_mo_sched",schedParam);

		// Complex handling receives the whole header row. This method does not set is_complex_mo
		// itself.
		if("y".equals(param.getString("is_complex_mo"))){
			isComplexMo(param);
		}

		// 工单进度表
		DataRow moProdParam = DataRowImpl.create();
		// Progress header as in saveGeneralMo. Right after its insert, bsCrtMoPrewk is called with
		// its org, order and seq.
		moProdParam.setString("org_code",orgCode);
		moProdParam.setString("mo_code",moCode);
		moProdParam.setString("pl_code",param.getString("pl_code"));
		if(1 == phaseRow.getInt("cal_res_type"))
			moProdParam.setNumeric("std_cy",param.getNumeric("std_cy"));
		else {
			DataRow stdCyParam = DataRowImpl.create();
			stdCyParam.setString("org_code",orgCode);
			stdCyParam.setString("prod_code",param.getString("prod_code"));
			stdCyParam.setString("tp_code",param.getString("tp_code"));
			stdCyParam.setString("phase_code",param.getString("phase_code"));
			DataRow stdCyRow = bsService.getMoCyForDiscrete(stdCyParam);
			moProdParam.setNumeric("std_cy",stdCyRow.getNumeric("std_cy"));
		}
		DataRow seqParam = DataRowImpl.create();
		seqParam.setString("org_code",orgCode);
		seqParam.setString("mo_code",moCode);
		moProdParam.setLong("seq",getMaxSql("bs_mo_prog",new String[]{"org_code","mo_code"},seqParam));
		moProdParam.setNumeric("t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("top_t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("bot_t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("one_t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("two_t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("scrap_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("ld_dpart",BigDecimal.ZERO);
		moProdParam.setNumeric("od_t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("od_top_t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("od_bot_t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("od_one_t_qty",BigDecimal.ZERO);
		moProdParam.setNumeric("od_two_t_qty",BigDecimal.ZERO);
		masterDaoHelper.insertTable("bs_mo_prog",moProdParam);

		DataRow bsCrtMoPrewkParam = DataRowImpl.create();
		bsCrtMoPrewkParam.setString("aorg_code",moProdParam.getString("org_code"));
		bsCrtMoPrewkParam.setString("amo_code",moProdParam.getString("mo_code"));
		bsCrtMoPrewkParam.setLong("aseq",moProdParam.getLong("seq"));
		bsService.bsCrtMoPrewk(bsCrtMoPrewkParam);

		// 生产需使用工装夹具 mtool
		DataTable dsMtool = new DataTable();
		// Tooling lookup as in saveGeneralMo, but it also passes is_mas y.
		DataRow mtoolParam = DataRowImpl.create();
		mtoolParam.setString("org_code",orgCode);
		mtoolParam.setString("mo_code",moCode);
		mtoolParam.setString("prod_code",param.getString("prod_code"));
		mtoolParam.setString("bom_ver",param.getString("bom_ver"));
		mtoolParam.setString("tp_code",param.getString("tp_code"));
		mtoolParam.setString("tn_flg","y");
		mtoolParam.setString("is_mas","y");
		mtoolParam.setInt("bom_side",0);
		DataRow dsMtoolObject = bsService.getMoMtoolTn(mtoolParam);

		if(dsMtoolObject.existsAndNotEmpty("ds_mtool")) {
			dsMtool = dsMtoolObject.getObject("ds_mtool",DataTable.class);
			for (int i = 0; i < dsMtool.size(); i++) {
				DataRow dsMtoolRow = dsMtool.get(i);
				dsMtoolRow.setString("org_code",orgCode);
				dsMtoolRow.setString("mo_code",moCode);
				dsMtoolRow.setString("created_by",requestHelper.getUser().getUserCode());
				dsMtoolRow.setDate("created_date",masterDaoHelper.getServerDateTime());
				dsMtoolRow.setDate("created_date",masterDaoHelper.getServerDateTime());
			}
			masterDaoHelper.insertTable("bs_mo_mn_mtool",dsMtool);

		}

		// 生产需使用治夹具 post
		DataTable dsPst = new DataTable();
		// Posts are derived and stamped as in saveGeneralMo. dsPst then drives wp_pstld_stat per
		// step.
		DataRow postParam = DataRowImpl.create();
		postParam.setString("org_code",orgCode);
		postParam.setString("mo_code",moCode);
		postParam.setString("prod_code",param.getString("prod_code"));
		postParam.setString("bom_ver",param.getString("bom_ver"));
		postParam.setInt("bom_side",0);
		postParam.setString("tp_code",param.getString("tp_code"));
		postParam.setString("tn_flg","y");
		DataRow dsPstObject = bsService.getMoPostTn(postParam);
		if (dsPstObject.existsAndNotEmpty("ds_pst")){
			dsPst = dsPstObject.getObject("ds_pst",DataTable.class);
			for (int i = 0; i < dsPst.size(); i++) {
				DataRow dsPstRow = dsPst.get(i);
				dsPstRow.setString("org_code",orgCode);
				dsPstRow.setString("mo_code",moCode);
			}
			masterDaoHelper.insertTable("bs_mo_mn_post",dsPst);

		}
		// 工单工艺工序
		Params paramsReFreshMoTpForMes = new Params();
		// Route refresh request with is_mas y and, when set, wc_code and team_code. The is_mas key
		// on this request is what later enables the mas route table step.
		paramsReFreshMoTpForMes.setString("org_code",orgCode);
		paramsReFreshMoTpForMes.setString("mo_code",moCode);
		paramsReFreshMoTpForMes.setString("phase_code",param.getString("phase_code"));
		paramsReFreshMoTpForMes.setString("prod_code",param.getString("prod_code"));
		paramsReFreshMoTpForMes.setString("cust_code",param.getString("cust_code"));
		paramsReFreshMoTpForMes.setString("is_mas","y");
		if(param.existsAndNotEmpty("wc_code")){
			paramsReFreshMoTpForMes.setString("wc_code",param.getString("wc_code"));
		}
		if(param.existsAndNotEmpty("team_code")){
			paramsReFreshMoTpForMes.setString("team_code",param.getString("team_code"));
		}
		if(param.existsAndNotEmpty("bom_ver")) {
			paramsReFreshMoTpForMes.setString("bom_ver",param.getString("bom_ver"));
		}
		if(param.existsAndNotEmpty("tp_code")) {
			paramsReFreshMoTpForMes.setString("tp_code",param.getString("tp_code"));
		}
		if(param.existsAndNotEmpty("pspl_fst_type")) {
			paramsReFreshMoTpForMes.setInt("pspl_fst_type",param.getInt("pspl_fst_type"));
		}
		DataRow reFreshResult = bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);
		bsService.insertMoWithPsplFstType(param);

		DataTable dsWpWu = new DataTable();
		DataTable dsWu = reFreshResult.getObject("ds_wu",DataTable.class);
		DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp",DataTable.class);
		// 工单物料库位
		DataTable dsMtrlLoc = new DataTable();
		// Locations: after getMoMtrlLocForMesMethod, the rows are adjusted in memory before both
		// inserts. Every location of a main_code whose stored materials include a non-main row
		// gets auto_mp n. A location whose step (the first ds_tp_wp row with the same wp_code) has
		// wp_work_type 2 gets nctl_ld y. Example: main M1 with a substitute S1 gives auto_mp n on
		// every M1 location.
		if(1 == param.getInt("include_pos")) {

			Params mtrlLocParams = new Params();
			mtrlLocParams.setString("org_code",orgCode);
			mtrlLocParams.setString("mo_code",moCode);
			mtrlLocParams.setString("prod_code",param.getString("prod_code"));
			mtrlLocParams.setString("phase_code",param.getString("phase_code"));
			mtrlLocParams.setString("bom_ver",param.getString("bom_ver"));
			mtrlLocParams.setString("tp_code",param.getString("tp_code"));
			mtrlLocParams.setString("pl_code",param.getString("pl_code"));
			DataTable dsMnMtrl = new DataTable();
			List<DataRowImpl> mnMtrlList = dsMnMtrlForMtrlloc.stream().filter(item -> NumberUtils.greater(item.getNumeric("tn_qty_s"),BigDecimal.ZERO)).collect(Collectors.toList());
			dsMnMtrl.addRows(mnMtrlList);
			mtrlLocParams.setObject("bs_mn_mtrl",dsMnMtrl);
			mtrlLocParams.setObject("bs_mn_opts",dsOptsForMtrlloc);
			dsMtrlLoc = bsService.getMoMtrlLocForMesMethod(mtrlLocParams).getObject("ds_mtrl_loc",DataTable.class);

			// Reads the stored material rows of this order, not the in-memory list, so the
			// substitute test sees exactly what was inserted above.
			String mnMtrlSql = "select mtrl_code, is_main, main_code from bs_mn_mtrl where org_code = :org_code and mn_code = :mn_code";
			DataRow mnMtrlParam = DataRowImpl.create();
			mnMtrlParam.setString("org_code",orgCode);
			mnMtrlParam.setString("mn_code",moCode);
			DataTable dsMnMtrlForJudge = masterDaoHelper.select(mnMtrlSql,mnMtrlParam);
			Map<String, List<DataRowImpl>> mainCodeMap = dsMtrlLoc.stream().collect(Collectors.groupingBy(item -> item.getString("main_code")));
			Set<String> mainCodeKeys = mainCodeMap.keySet();
			for (String mainCode:mainCodeKeys){
				boolean judge = dsMnMtrlForJudge.stream().anyMatch(row -> mainCode.equals(row.getString("main_code")) && "n".equals(row.getString("is_main")));
				if(judge){
					dsMtrlLoc.stream().filter(item -> mainCode.equals(item.getString("main_code"))).forEach(row -> {
						row.setString("auto_mp","n");
					});
				}
			}

			// A location whose wp_code matches no route step is left unchanged, because the test
			// requires a non-empty match list.
			dsMtrlLoc.forEach(row -> {
				List<DataRowImpl> dsTpWpList = dsTpWp.stream().filter(item -> row.getString("wp_code").equals(item.getString("wp_code"))).collect(Collectors.toList());
				if(!dsTpWpList.isEmpty() && 2 == dsTpWpList.get(0).getInt("wp_work_type")){
					row.setString("nctl_ld","y");
				}
			});

			masterDaoHelper.insertTable("bs_mo_mtrlloc",dsMtrlLoc);
			masterDaoHelper.insertTable("bs_mo_mtrlloc_mas",dsMtrlLoc);
		}

		// 按工序的工位展开工艺工序，无工位的记为"-"
		Map<String,List<DataRowImpl>> dsWuMap = dsWu.stream().collect(Collectors.groupingBy(item -> item.getString("wp_code")));
		Set<String> dsWuKey = dsWuMap.keySet();

		for (int i = 0; i < dsTpWp.size(); i++) {
			DataRowImpl dsTpWpRow = (DataRowImpl) dsTpWp.get(i);
			if(dsWuKey.contains(dsTpWpRow.getString("wp_code"))){
				List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
				for (int j = 0; j < dsWuList.size(); j++) {

					DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
					String wuCode = dsWuList.get(j).getString("wu_code");
					int cn = dsWuList.get(j).getInt("cn");
					dsWpWuRow.setString("wu_code",wuCode.isEmpty()?"-":wuCode);
					dsWpWuRow.setInt("cn",cn);
					dsWpWu.add(dsWpWuRow);
				}
			}else {
				DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
				String wuCode = "-";
				int cn = 0;
				dsWpWuRow.setString("wu_code",wuCode);
				dsWpWuRow.setInt("cn",cn);
				dsWpWu.add(dsWpWuRow);
			}
		}




		// Step rows. Unlike saveGeneralMo, the progress seq is re-read with getMaxSql for each
		// row. It advances because the previous row has already been inserted, so rows get 1, 2, 3
		// on a new order.
		DataTable bsMoSchedWpTmpl = new DataTable();
		long seq = 1L;
		// 工单制程工序进度
		for (int i = 0; i < dsWpWu.size(); i++) {
			DataRow dsWpWuRow = dsWpWu.get(i);
			DataRow bsMoProdWpParam = DataRowImpl.create();
			bsMoProdWpParam.setString("org_code",orgCode);
			bsMoProdWpParam.setString("mo_code",moCode);
			bsMoProdWpParam.setLong("seq",getMaxSql("bs_mo_prog_wp",new String[]{"org_code","mo_code"},bsMoProdWpParam));
			// 采集工序（非委外、非不良处理）在离散制程下必须有工位
			boolean judgeWpWu = "y".equals(dsWpWuRow.getString("is_clct_wp")) &&
						(2 != dsWpWuRow.getInt("wp_work_type")) && "n".equals(dsWpWuRow.getString("is_ngdeal_wp")) && 2 == DataRowUtils.getIntOrOld(param, "cal_res_type") &&
                        (dsWpWuRow.notExistsOrIsEmpty("wu_code") || "-".equals(dsWpWuRow.getString("wu_code")));
			// bs.msg.2907 names the step. The check runs before anything is written for that row.
			if(judgeWpWu) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2907",dsWpWuRow.getString("wp_code")));
			}
			bsMoProdWpParam.setString("mo_tpwp_id",dsWpWuRow.getString("mo_tpwp_id"));
			bsMoProdWpParam.setString("wu_code",dsWpWuRow.getString("wu_code"));
			if(dsMtrlLoc.isEmpty()){
				bsMoProdWpParam.setInt("wp_ld_stat",10);
			}else {
				DataTable dsSubMtrlLoc = new DataTable();
				List<DataRowImpl> subMtrlLocList = dsMtrlLoc.stream().filter(item -> dsWpWuRow.getString("wp_code").equals(item.getString("wp_code"))).collect(Collectors.toList());
				dsSubMtrlLoc.addRows(subMtrlLocList);
				List<DataRowImpl> hasNctlLd = dsSubMtrlLoc.stream().filter(item -> "n".equals(item.getString("nctl_ld"))).collect(Collectors.toList());
				if(dsSubMtrlLoc.isNotEmpty() && hasNctlLd.size() > 0){
					bsMoProdWpParam.setInt("wp_ld_stat",0);
				}else {
					bsMoProdWpParam.setInt("wp_ld_stat",10);
				}
			}
			if(dsMtool.isEmpty()){
				bsMoProdWpParam.setInt("wp_mtld_stat",10);
			}else {
				DataTable dsSubMtool = new DataTable();
				List<DataRowImpl> subMtoolList = dsMtool.stream().filter(it -> dsWpWuRow.getString("wp_code").equals(it.getString("wp_code"))).collect(Collectors.toList());
				dsSubMtool.addRows(subMtoolList);
				if(dsSubMtool.isNotEmpty()){
					bsMoProdWpParam.setInt("wp_mtld_stat",0);
				}else {
					bsMoProdWpParam.setInt("wp_mtld_stat",10);
				}
			}
			if(dsPst.isEmpty()){
				bsMoProdWpParam.setInt("wp_pstld_stat",10);
			}else {
				DataTable dsSubPst = new DataTable();
				List<DataRowImpl> subPstList = dsPst.stream().filter(it -> dsWpWuRow.getString("wp_code").equals(it.getString("wp_code"))).collect(Collectors.toList());
				dsSubPst.addRows(subPstList);
				if(dsSubPst.isNotEmpty()){
					bsMoProdWpParam.setInt("wp_pstld_stat",0);
				}else {
					bsMoProdWpParam.setInt("wp_pstld_stat",10);
				}
			}

			// std_cy depends on the step's wp_work_type. Type 1 takes the header value when
			// cal_res_type is 1; otherwise it takes the first bsGetStdCyDataSet row. That row is
			// mandatory (bs.msg.2399 with product and unit), except on is_ngdeal_wp steps, which
			// get 0. Every other work type gets 0.
			if(1 == dsWpWuRow.getInt("wp_work_type")){
				if(1 == param.getInt("cal_res_type")){
					bsMoProdWpParam.setNumeric("std_cy",param.getNumeric("std_cy"));
				}else {
					DataRow rowParam = DataRowImpl.create();
					rowParam.setString("aorg_code",param.getString("org_code"));
					if(param.existsAndNotEmpty("pl_code")){
						rowParam.setString("apl_code",param.getString("pl_code"));
					}
					if(param.existsAndNotEmpty("person_num")){
						rowParam.setNumeric("acy_num",param.getNumeric("person_num"));
					}
					rowParam.setString("aprod_code",param.getString("prod_code"));
					rowParam.setString("aphase_code",param.getString("phase_code"));
					rowParam.setInt("abom_side",0);
					rowParam.setString("awp_code",dsWpWuRow.getString("wp_code"));
					rowParam.setString("awu_code",dsWpWuRow.getString("wu_code"));
					DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
					if("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))){
						if(stdCyDataTable.isEmpty()){
							throw new BusinessException(messageHelper.getAsFormat("bs.msg.2399",prodCode,dsWpWuRow.getString("wu_code")));
						}
						bsMoProdWpParam.setNumeric("std_cy",stdCyDataTable.get(0).getNumeric("std_cy"));
					}else {
						bsMoProdWpParam.setNumeric("std_cy",BigDecimal.ZERO);
					}

				}
			}else {
				bsMoProdWpParam.setNumeric("std_cy",BigDecimal.ZERO);
			}


			bsMoProdWpParam.setInt("wp_stat",1);
			bsMoProdWpParam.setString("is_cancel","n");

			bsMoProdWpParam.setNumeric("wp_tqty",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_psqty",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_fpsqty",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_ngqty",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_ngqty_seq",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_scqty",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_rwqty",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_mjqty",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_flqty",BigDecimal.ZERO);
			bsMoProdWpParam.setNumeric("wp_clqty",BigDecimal.ZERO);

			masterDaoHelper.insertTable("bs_mo_prog_wp",bsMoProdWpParam);


			BigDecimal stdCy = bsMoProdWpParam.getNumeric("std_cy");
			// 工单排程工序单身
			if("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
				DataRow bsMoSchedWpParam = DataRowImpl.create();
				bsMoSchedWpParam.setString("org_code",orgCode);
				bsMoSchedWpParam.setString("mo_code",moCode);
				bsMoSchedWpParam.setLong("seq",seq++);
				bsMoSchedWpParam.setString("mo_tpwp_id",dsWpWuRow.getString("mo_tpwp_id"));
				bsMoSchedWpParam.setString("wu_code",dsWpWuRow.getString("wu_code"));
				if(dsWpWuRow.getInt("cn") > 1) {
					bsMoSchedWpParam.setNumeric("p_qty",new BigDecimal(-1));
				}else {
					bsMoSchedWpParam.setNumeric("p_qty",param.getNumeric("p_qty"));
				}
				bsMoSchedWpParam.setDate("wp_pbdate",param.getDate("init_pbdate"));
				bsMoSchedWpParam.setDate("wp_pedate",param.getDate("init_pedate"));
				bsMoSchedWpParam.setNumeric("std_cy",stdCy);
				if(param.existsAndNotEmpty("person_num")) {
					bsMoSchedWpParam.setNumeric("person_num",param.getNumeric("person_num"));
				}
				bsMoSchedWpParam.setString("is_cancel","n");
				// The schedule row records whether the step is work type 1 or anything else,
				// stored as 2. The split below branches on this value.
				if(1 == dsWpWuRow.getInt("wp_work_type")) {
					bsMoSchedWpParam.setInt("wp_work_type",1);
				}else {
					bsMoSchedWpParam.setInt("wp_work_type",2);
				}

				bsMoSchedWpTmpl.add((DataRowImpl) bsMoSchedWpParam);
				if(NumberUtils.notEqual(new BigDecimal(-1),bsMoSchedWpParam.getNumeric("p_qty"))) {
					masterDaoHelper.insertTable("bs_mo_sched_wp",bsMoSchedWpParam);
				}

			}

		}

		// This split handles row types separately within each mo_tpwp_id group. Type 1 rows share
		// by std_cy, computing std_cy * p_qty / sum before truncation. Type 2 rows share equally,
		// p_qty / outSize truncated, where outSize counts the type 2 rows in the group. The last
		// row, of either type, takes p_qty minus everything assigned before it.
		List<DataRowImpl> pQty = bsMoSchedWpTmpl.stream().filter(item -> NumberUtils.equal(new BigDecimal(-1),item.getNumeric("p_qty"))).collect(Collectors.toList());

		DataTable bsMoSchedWpFinal = new DataTable();
		Map<String,List<DataRowImpl>> moTpWpId = pQty.stream().collect(Collectors.groupingBy(item -> item.getString("mo_tpwp_id")));
		Set<String> moTpWpIdKey = moTpWpId.keySet();

		for(String key:moTpWpIdKey){
			List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
			moTpWpIdList = moTpWpIdList.stream().sorted(Comparator.comparing(v -> v.getString("wu_code"))).collect(Collectors.toList());
			BigDecimal sumStdCy = moTpWpIdList.stream().map(item -> item.getNumeric("std_cy")).reduce(BigDecimal.ZERO,BigDecimal::add);
			// Example: p_qty 90 with three type 2 rows gives outSize 3. The first two rows get 30
			// each, and the last gets 90 - 60 = 30.
			int outSize = (int) moTpWpIdList.stream().filter(item -> item.exists("wp_work_type") && 2 == item.getInt("wp_work_type")).count();
			BigDecimal otherSumPqty = BigDecimal.ZERO;
			for(int i=0;i<moTpWpIdList.size();i++){

				if(1 == moTpWpIdList.get(i).getInt("wp_work_type")){
					if(i == moTpWpIdList.size()-1) {
						moTpWpIdList.get(i).setNumeric("p_qty",NumberUtils.subtract(param.getNumeric("p_qty"),otherSumPqty));
					}else {
						BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
						// When the std_cy sum is zero, no share is computed. The earlier rows get
						// 0 and the last row takes the whole p_qty.
						if(NumberUtils.notEqual(BigDecimal.ZERO,sumStdCy)) {
							if(isIntValue(param.getNumeric("p_qty"))){
								// Multiplying before dividing avoids rounding a per-unit rate
								// first. For example, std_cy 2, p_qty 100 and sum 10 give 200 / 10
								// = 20.
								moTpWpIdPqty = NumberUtils.divide(NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"),param.getNumeric("p_qty")),sumStdCy)
									.setScale(ColumnDescDef.INT.getPrecision(),RoundingMode.DOWN);
							}else {
								moTpWpIdPqty = NumberUtils.divide(NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"),param.getNumeric("p_qty")),sumStdCy)
									.setScale(ColumnDescDef.QTY.getPrecision(),RoundingMode.DOWN);
							}
						}
						moTpWpIdList.get(i).setNumeric("p_qty",moTpWpIdPqty);
						otherSumPqty = NumberUtils.add(otherSumPqty,moTpWpIdPqty);
					}

				}else {
					if(i == moTpWpIdList.size()-1){
						moTpWpIdList.get(i).setNumeric("p_qty",NumberUtils.subtract(param.getNumeric("p_qty"),otherSumPqty));
					}else if(0 != outSize){
						if(isIntValue(param.getNumeric("p_qty"))){
							moTpWpIdList.get(i).setNumeric("p_qty",NumberUtils.divide(param.getNumeric("p_qty"),outSize)
								.setScale(ColumnDescDef.INT.getPrecision(),RoundingMode.DOWN));
							otherSumPqty = NumberUtils.add(otherSumPqty,moTpWpIdList.get(i).getNumeric("p_qty"));
						}else {
							moTpWpIdList.get(i).setNumeric("p_qty",NumberUtils.divide(param.getNumeric("p_qty"),outSize)
								.setScale(ColumnDescDef.QTY.getPrecision(),RoundingMode.DOWN));
							otherSumPqty = NumberUtils.add(otherSumPqty,moTpWpIdList.get(i).getNumeric("p_qty"));
						}

					}

				}
			}

			bsMoSchedWpFinal.addRows(moTpWpIdList);
		}

		masterDaoHelper.insertTable("bs_mo_sched_wp",bsMoSchedWpFinal);

		// 工单生产资源
		if(paramsReFreshMoTpForMes.exists("is_mas")) {
			// The inner query takes distinct (step id, work center) pairs reached from the order's
			// step rows through their work units in bs_wu_mas. The window count keeps a step only
			// when it has exactly one pair. Example: a step whose units are all in C1 keeps C1; a
			// step with units in C1 and C2 is dropped.
			String wcSql = "select x.mo_tpwp_id,x.wc_code from (select n.mo_tpwp_id,n.wc_code,count(n.mo_tpwp_id) over (partition by n.mo_tpwp_id) countnum from \n" +
					"(select distinct t.mo_tpwp_id ,bw.wc_code  from bs_mo_prog_wp bm \n" +
					"join bs_mo_tpwp t on t.mo_tpwp_id =bm.mo_tpwp_id \n" +
					"join bs_wu_mas bw on bm.wu_code=bw.wu_code and bm.org_code =bw.org_code \n" +
					"where bm.org_code =:org_code and bm.mo_code =:mo_code \n" +
					"and bw.wc_code is not null) n )x \n" +
					"where x.countnum=1 \n";
			DataRow wcParam = DataRowImpl.create();
			wcParam.setString("org_code",orgCode);
			wcParam.setString("mo_code",moCode);
			DataTable dsWc = masterDaoHelper.select(wcSql,wcParam);
			// Route rows of kept steps get that wc_code, and all other rows get null. When the
			// query found nothing at all, wc_code is left as the refresh returned it. team_code
			// from the request is copied onto every row before bs_mo_tpwp_mas is inserted and
			// saveForMoTpMas runs.
			dsTpWp.forEach(row -> {
				if(dsWc.isNotEmpty()) {
					List<DataRowImpl> someWcList = dsWc.stream().filter(item -> row.getString("mo_tpwp_id").equals(item.getString("mo_tpwp_id"))).collect(Collectors.toList());
					if(someWcList.isEmpty()){
						row.setNull("wc_code");
					}else {
						row.setString("wc_code",someWcList.get(0).getString("wc_code"));
					}
				}
				if(paramsReFreshMoTpForMes.existsAndNotEmpty("team_code")){
					row.setString("team_code",paramsReFreshMoTpForMes.getString("team_code"));
				}
			});
			masterDaoHelper.insertTable("bs_mo_tpwp_mas",dsTpWp);
			bsService.saveForMoTpMas(paramsReFreshMoTpForMes);
		}


		// checkWuCodeForWcCode runs once all step and mas route rows for the order are in place.
		DataRow checkWuParam = DataRowImpl.create();
		checkWuParam.setString("org_code",orgCode);
		checkWuParam.setString("mo_code",moCode);
		checkWuParam.setString("phase_code",param.getString("phase_code"));
		bsService.checkWuCodeForWcCode(checkWuParam);
		if(param.existsAndNotEmpty("wplan_code")){
			DataRow wplanParam = DataRowImpl.create();
			wplanParam.setInt("wplan_stat",1);
			wplanParam.setObject("old_wplan_stat",0);
			wplanParam.setObject("old_org_code",param.getObject("org_code"));
			wplanParam.setObject("old_wplan_code",param.getObject("wplan_code"));
			masterDaoHelper.updateTable("bs_wplan",wplanParam);
		}

		// Final re-validation reads back what was stored for this order. Options come through
		// getMnOptsSql, and materials are joined to bs_mtrl for their name, control and type
		// columns. Then judgeMnMtrlWithMnOpts runs and, when materials exist,
		// bsService.importVerification13 with isImport n.
		DataRow judgeParam = DataRowImpl.create();
		judgeParam.setString("org_code",orgCode);
		judgeParam.setString("mn_code",moCode);
		String mnOptsSql = (getMnOptsSql()+"where bs_mn_opts.org_code = :org_code  \n"
				+ "and bs_mn_opts.mn_code = :mn_code");

		String mnMtrlSql = "select bs_mn_mtrl.*,  \n" +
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

		DataTable dsMnOpts = masterDaoHelper.select(mnOptsSql,judgeParam);
		DataTable dsMnMtrl = masterDaoHelper.select(mnMtrlSql,judgeParam);
		DataRow judgeMnMtrlWithMnOpts = DataRowImpl.create();
		judgeMnMtrlWithMnOpts.setObject("bs_mn_mtrl",dsMnMtrl);
		judgeMnMtrlWithMnOpts.setObject("bs_mn_opts",dsMnOpts);
		bsService.judgeMnMtrlWithMnOpts(judgeMnMtrlWithMnOpts);
		if(dsMnMtrl.isNotEmpty()){
			bsService.importVerification13(dsMnMtrl,"n");
		}
		
		// Log as in saveGeneralMo, except that the bs_mo section copies param with _update_type_
		// removed.
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code",param.getString("org_code"));
		bsLogDto.getBody().setString("evt_code","EVT_BS00016");
		bsLogDto.getBody().setString("doc_code",param.getString("mo_code"));
		bsLogDto.getBody().setInt("doc_src_type",3);
		DataRow dataLog = DataRowImpl.create();
		dataLog.addAll(param);
		dataLog.remove("_update_type_");
		bsLogDto.add("bs_mo").addAll(dataLog);
		if(param.existsAndNotEmpty("wplan_code")){
			DataRow otherWpalnRow = bsLogDto.add("bs_wplan");
			otherWpalnRow.setObject("wplan_stat",1);
			otherWpalnRow.setObject("old_wplan_stat",0);
		}

		bsService.insertBsDocLog(bsLogDto);
		return result;
	}

	/**
	 * Saves a minimal order without route expansion: code, stores, materials, the schedule header
	 * and bs_mo only. No progress, tooling, post, location or step rows are written. A plan-linked
	 * code uses the suffix UD instead of the phase.
	 */
	@MasterTransactional
	public DataRow saveNotImsMo(DataRow param) {
		DataRow result = new DataRowImpl();

        // 如果没有设置计划单号。则按单号规则生成
        if (param.notExistsOrIsEmpty("wplan_code")) {
            DataRow params = new DataRowImpl();
            params.setString("org_code", param.getString("org_code"));
            params.setString("dn_rule_code", "BS_MO_CODE");
            param.setString("mo_code", bsService.createCode(params));
        }
        // 如果设置了计划单号。则 生成默认单号
        else {
            // Example: wplan W100 gives W100-UD. The hook may still override it.
            StringBuilder moCode = new StringBuilder();
            moCode.append(param.getString("wplan_code"))
                    .append("-")
                    .append("UD");

            param.setString("mo_code", moCode.toString());
        }
        
        // 生产工单号产生回调开始
        DataRow inParams = DataRowImpl.create();
        inParams.setString("aorg_code", param.getString("org_code"));
        inParams.setString("aphase_code", param.getString("phase_code"));
        inParams.setString("amo_code", param.getString("mo_code"));
        if(param.existsAndNotEmpty("wplan_code")) {
        	inParams.setString("awplan_code", param.getString("wplan_code"));
		} else {
			inParams.setNull("awplan_code");
		}
        
        DataRow outParams = DataRowImpl.create();
        checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.bsGetMoCodeApi(inParams,outParams));

        // 获取出参单号
        if(outParams.existsAndNotEmpty("new_mo_code")) {
	        param.setString("mo_code", outParams.getString("new_mo_code"));
        }
        // 生产工单号产生回调结束
                
        String moCode = param.getString("mo_code");
        String orgCode = param.getString("org_code");
        int moType = param.getInt("mo_type");
        String prodCode = param.getString("prod_code");
        DataTable dsMnMtrlForMtrlloc = new DataTable();
        DataTable dsOptsForMtrlloc = new DataTable();
        if (param.existsAndNotEmpty("bs_mn_mtrl")) {
            dsMnMtrlForMtrlloc = param.getObject("bs_mn_mtrl",DataTable.class);
        }
        if (param.existsAndNotEmpty("bs_mn_opts")) {
        	dsOptsForMtrlloc = param.getObject("bs_mn_opts",DataTable.class);
        }

        // 1、根据查询条件，获取bs_pt_store的table.并赋值生产工单和组织
        if (param.notExistsOrIsEmpty("bs_mn_store")) {
            // An empty derived store list raises bs.msg.0578 whether or not a plan is linked.
            // Caller stores are stamped with org and order and inserted as given.
            Params storeParam = new Params();
            storeParam.setString("org_code", orgCode);
            storeParam.setString("pt_code", param.getString("pt_code"));
            storeParam.setString("phase_code", param.getString("phase_code"));
            DataRow dsMnStoreResult = bsService.querBsPtStore(storeParam);
            DataTable dsMnStore = dsMnStoreResult.getObject("bs_pt_store",DataTable.class);
            if (dsMnStore.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0578"));
            }
            dsMnStore.forEach(row -> {
                row.setString("org_code", orgCode);
                row.setString("mn_code", moCode);
            });
            masterDaoHelper.insertTable("bs_mn_store", dsMnStore);
        } else {
        	DataTable dsMnStore = param.getObject("bs_mn_store",DataTable.class);
        	dsMnStore.forEach(row -> {
        		row.setString("org_code", orgCode);
        		row.setString("mn_code", moCode);
        	});
            masterDaoHelper.insertTable("bs_mn_store", dsMnStore);
        }

	
        // 若存在计划单
        if (param.existsAndNotEmpty("wplan_code")) {	
        	// 根据生产计划重新分组，获取bs_mn_mtrl和bs_mn_opts的table.并赋值生产工单和组织
    		Params regroupWplanParam = new Params();
    		// regroupWplanForNotIms returns its tables under tmpMn and dsOpts, unlike
    		// regroupWplan's tmp_mn and tmp_opts. mo_type is not passed to it, and no
    		// judgeMnMtrlWithMnOpts check runs anywhere on this path.
    		regroupWplanParam.setString("org_code", orgCode);
    		regroupWplanParam.setString("mo_code", moCode);
    		regroupWplanParam.setString("wplan_code", param.getString("wplan_code"));
    		regroupWplanParam.setString("phase_code", param.getString("phase_code"));
    		DataRow dataRow = bsService.regroupWplanForNotIms(regroupWplanParam);
    		DataTable tmpMn = dataRow.getObject("tmpMn",DataTable.class);
    		DataTable dsOpts = dataRow.getObject("dsOpts",DataTable.class);
        	
            // 根据计划单查询标识
            DataRow wplanParam = DataRowImpl.create();
            wplanParam.setString("org_code", param.getString("org_code"));
            wplanParam.setString("wplan_code", param.getString("wplan_code"));
            wplanParam.setString("model_code", "bs_wplan");
            wplanParam.setLong("check_type", 20481L);
            DataRow wplanInfo = checkHelper.checkData(wplanParam);
            param.setString("bom_ver", wplanInfo.getString("bom_ver"));
            String isVmWplan = wplanInfo.getString("is_vm_wplan");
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

            if (tmpMn.isEmpty() && 0==param.getInt("mo_type")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
            }
            if(1==moType || 2==moType) {
            	DataRow params = DataRowImpl.create();
            	params.setString("prod_code", prodCode);
            	params.setObject("bs_mn_mtrl", tmpMn);
            	params.setInt("mo_type", moType);
            	bsService.judeMoTyeToBsMnMtrl(params);
            }
            // 插入bs_mn_mtrl
            masterDaoHelper.insertTable("bs_mn_mtrl", tmpMn);
            // 插入bs_mn_opts
            masterDaoHelper.insertTable("bs_mn_opts", dsOpts);
            
            dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
            dsOptsForMtrlloc.addRows(dsOpts.getRows());
        }

        // 若不存在计划单
        if (param.notExistsOrIsEmpty("wplan_code")) {
            // Without a plan, BOM materials come from createDataForNotIms, which returns no
            // options. On this path options are therefore inserted only when they come from a
            // plan.
            param.setString("is_complex_mo", "n");
            
            if(dsMnMtrlForMtrlloc.isEmpty()) {
                // 调用createDataForNotIms 生成bs_mn_mtrl
            	DataRow createDataRow = createDataForNotIms(param);
            	DataTable bsMnMtrl = createDataRow.getObject("bs_mn_mtrl", DataTable.class);
            	for (int i = 0; i < bsMnMtrl.size(); i++) {
                	bsMnMtrl.get(i).setString("mn_code", moCode);
                	bsMnMtrl.get(i).setString("org_code", orgCode);
                	bsMnMtrl.get(i).setString("global_id", uuidHelper.next());
                	bsMnMtrl.get(i).setString("not_merge", "n");
                }
            	if (bsMnMtrl.isEmpty() && 0==param.getInt("mo_type")) {
            		throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));            	
            	}
            	if(bsMnMtrl.isNotEmpty()&&param.notExistsOrIsEmpty("bs_mn_mtrl")) {	
            		if(1==moType || 2==moType) {
            			DataRow params = DataRowImpl.create();
            			params.setString("prod_code", prodCode);
            			params.setObject("bs_mn_mtrl", bsMnMtrl);
            			params.setInt("mo_type", moType);
            			bsService.judeMoTyeToBsMnMtrl(params);
            		}
            		masterDaoHelper.insertTable("bs_mn_mtrl", bsMnMtrl);
            		dsMnMtrlForMtrlloc.addRows(bsMnMtrl.getRows());
            	}
            }
        }

        // --- 保存基础数据
         // bs_mo
         if (param.existsAndNotEmpty("wplan_code")) {
            // is_complex_mo is decided again from a check_type 1 plan read, replacing the earlier
            // value. It is y only when is_vm_wplan is exactly y, so here a missing flag counts as
            // non-complex.
            DataRow wplanParams = DataRowImpl.create();
            wplanParams.setString("model_code", "bs_wplan");
            wplanParams.setLong("check_type", 1L);
            wplanParams.setString("org_code", param.getString("org_code"));
            wplanParams.setString("wplan_code", param.getString("wplan_code"));
            DataRow dsWplanDt = checkHelper.checkData(wplanParams);
            if ("y".equals(dsWplanDt.getString("is_vm_wplan"))) {
                param.setString("is_complex_mo","y");
            } else {
            	param.setString("is_complex_mo","n");
            }
        } else {
        	param.setString("is_complex_mo","n");
        }

        // std_cy for the schedule comes from bsGetStdCyDataSet at phase level, without a step or
        // unit, whatever cal_res_type is. The first row is used, or zero when nothing is found.
        // person_num is always zero.
        DataRow schedParam = DataRowImpl.create();
        schedParam.setString("org_code", param.getString("org_code"));
        schedParam.setString("mo_code", moCode);
        schedParam.setString("pl_code", param.getString("pl_code"));
        schedParam.setDate("pbdate", param.getDate("init_pbdate"));
        schedParam.setDate("pedate", param.getDate("init_pedate"));
        schedParam.setNumeric("person_num", BigDecimal.ZERO);
        schedParam.setString("is_slock", "n");

        DataRow rowParam = DataRowImpl.create();
        rowParam.setString("aorg_code", param.getString("org_code"));
        if(param.existsAndNotEmpty("pl_code")){
            rowParam.setString("apl_code", param.getString("pl_code"));
        }
        rowParam.setString("aprod_code", param.getString("prod_code"));
        rowParam.setString("aphase_code", param.getString("phase_code"));
        rowParam.setInt("abom_side",0);
        DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
        if(stdCyDataTable.isEmpty()) {
            schedParam.setNumeric("std_cy", BigDecimal.ZERO);
        }
        else{
            schedParam.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));
        }

        masterDaoHelper.insertTable("bs_mo_sched", schedParam);
        
        // isComplexMo gets only org, order and plan here. mo_type and prod_code are not set on
        // this params row.
        if ("y".equals(param.getString("is_complex_mo"))) {
            // 更新计划子件信息
            DataRow params = DataRowImpl.create();
            params.setString("org_code", param.getString("org_code"));
            params.setString("mo_code", param.getString("mo_code"));
            params.setString("wplan_code", param.getString("wplan_code"));
            isComplexMo(params);
        }
        // Flags as in saveGeneralMo, except that is_prochk is n and have_paused is set to n
        // explicitly.
        param.setString("is_over", "n");
        param.setString("is_prochk", "n");
        param.setString("is_tf_lock", "n");
        param.setString("is_mtrlover", "n");
        param.setString("is_cancel", "n");
        param.setString("have_paused", "n");
        param.setInt("mtrl_mp_stat", 0);
        masterDaoHelper.insertTable("bs_mo", param);

        // The header is re-read before the plan update, so the returned row is this earlier read.
        DataRow moParam = DataRowImpl.create();
        moParam.setString("model_code", "bs_mo");
        moParam.setString("mo_code", moCode);
        moParam.setString("org_code", orgCode);
        moParam.setLong("check_type", 1L);
        DataRow moRow = checkHelper.checkData(moParam);
        
        if (param.existsAndNotEmpty("wplan_code")) {
            // 更新计划单状态
            DataRow wplanParam = DataRowImpl.create();
            wplanParam.setInt("wplan_stat", 1);
            wplanParam.setObject("old_wplan_stat", 0);
            wplanParam.setObject("old_org_code", param.getString("org_code"));
            wplanParam.setObject("old_wplan_code", param.getString("wplan_code"));
            masterDaoHelper.updateTable("bs_wplan", wplanParam);
        }

        // 写入单据日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code",param.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00016");
        bsLogDto.getBody().setString("doc_code", param.getString("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);

        bsLogDto.add("bs_mo").addAll(param);
        if(param.existsAndNotEmpty("wplan_code")) {
            DataRow otherWpalnRow = bsLogDto.add("bs_wplan");
            otherWpalnRow.setObject("wplan_stat",1);
            otherWpalnRow.setObject("old_wplan_stat",0);
        }

        bsService.insertBsDocLog(bsLogDto);

        result.setObject("bs_mo", moRow);
        return result;
    }

    /**
     * 保存表面贴装制令
     */
    @MasterTransactional
    public DataRow saveSmtMo(DataRow param) {
        // SMT orders work per board side: bom_side 0 is a whole board, and 1 and 2 are the two
        // sides. The side decides the order code suffix, which plan material is used,
        // twoway_whole_type and how the plan status advances.
        DataRow result = new DataRowImpl();
        DataTable dsMnMtrlForMtrlloc = new DataTable();
        DataTable dsOptsForMtrlloc = new DataTable();

        if (param.existsAndNotEmpty("bs_mn_mtrl")) {
            //根据param中bs_mn_mtrl
            dsMnMtrlForMtrlloc = param.getObject("bs_mn_mtrl", DataTable.class);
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
            // Example: W100, phase P1 and bom_side 1 give W100-P1-T; bom_side 2 gives W100-P1-B;
            // bom_side 0 adds no suffix.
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

        checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.bsGetMoCodeApi(inParams, outParams));

        if (outParams.existsAndNotEmpty("new_mo_code")) {
            param.setString("mo_code", outParams.getString("new_mo_code"));
        }
        String moCode = param.getString("mo_code");
        String orgCode = param.getString("org_code");
        int moType = param.getInt("mo_type");
        String prodCode = param.getString("prod_code");

        //对该制令分配库存地点，然后插入bs_mn_store表
        if (param.notExistsOrIsEmpty("bs_mn_store")) {
            // Stores as in saveNotImsMo: an empty derived list raises bs.msg.0578, and caller
            // stores are inserted after stamping.
            Params storeParam = new Params();
            storeParam.setString("org_code", orgCode);
            storeParam.setString("pt_code", param.getString("pt_code"));
            storeParam.setString("phase_code", param.getString("phase_code"));

            //通过服务接口：bsService.querBsPtStore方法查询
            DataRow dsMnStoreResult = bsService.querBsPtStore(storeParam);
            DataTable dsMnStore = dsMnStoreResult.getObject("bs_pt_store", DataTable.class);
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
            DataTable dsMnStore = param.getObject("bs_mn_store", DataTable.class);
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
            // The plan's wplan_stat picks the material source. Status 0 builds materials fresh
            // through bsCrtWplanMnForSmt. Status 2 on a side order reads that side's rows straight
            // from the plan tables. Any other combination inserts no plan material in this block.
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
                // A whole board (bomSide 0) uses the regrouped tmp_mn and tmp_opts as they are. A
                // side order keeps only the tmp_side_mn rows of its side, and keeps options whose
                // seq belongs to a kept material row. Example: side 1 keeps material seq 3 and 5,
                // so only options with seq 3 or 5 remain.
                DataRow dataRow = bsCrtWplanMnForSmt(crtWplanParam);

                //如果是单面板
                if (0 == bomSide) {
                    //取计划单生成的制令物料和替代料
                    DataTable tmpMn = dataRow.getObject("tmp_mn", DataTable.class);
                    DataTable tmpOpts = dataRow.getObject("tmp_opts", DataTable.class);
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
                    DataTable tmpSideMn = dataRow.getObject("tmp_side_mn", DataTable.class);
                    DataTable tmpSideOpts = dataRow.getObject("tmp_side_opts", DataTable.class);
                    DataTable tmpMn = new DataTable(); // 新建表
                    DataTable tmpOpts = new DataTable(); // 新建表
                    // Filtering is on each row's own bom_side, so a plan whose side tables hold
                    // both faces contributes only the face this order was opened for.
                    List<DataRowImpl> tmpSideMnList = tmpSideMn.stream()
                            .filter(o -> bomSide == o.getInt("bom_side"))
                            .collect(Collectors.toList());


                    //将list转成map k：seq v:datalist
                    Map<Long, List<DataRowImpl>> seqRowEqBomSideMap = tmpSideMnList.stream()
                            .collect(Collectors.groupingBy(o -> o.getLong("seq")));
                    //seqKeys:筛选之后tmpSideMnList的seq集合
                    Set<Long> seqKeys = seqRowEqBomSideMap.keySet();

                    List<DataRowImpl> tmpSideOptsList = tmpSideOpts.stream()
                            .filter(o -> seqKeys.contains(o.getLong("seq"))).collect(Collectors.toList());

                    //赋值，添加给table
                    tmpSideMnList.stream().forEach(o -> {
                        // Kept side rows are marked mn_src_type 2 and not_merge n, and their audit
                        // quantities are zeroed, matching the other plan-sourced rows.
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
                // The options query keeps only options whose material row (same org, plan and seq)
                // lies on the requested side, mirroring the bom_side filter of the material query.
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

                // These rows come straight from the plan tables, so each one is re-keyed to this
                // order (org, mn_code) and marked as plan-sourced with zeroed audit quantities
                // before the checks and inserts.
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
            // Without a plan, createSmtData builds materials and options from the BOM, with SMT
            // point filtering and a chain of validations. is_smt y is set on param first, and
            // createSmtData receives that row.
            param.setString("is_complex_mo", "n");
            param.setString("is_smt", "y");
            DataRow createDataRow = createSmtData(param);

            DataTable bsMnMtrl = createDataRow.getObject("bs_mn_mtrl", DataTable.class);
            DataTable bsMnOpts = createDataRow.getObject("bs_mn_opts", DataTable.class);
            for (int i = 0; i < bsMnMtrl.size(); i++) {
                bsMnMtrl.get(i).setString("mn_code", moCode);
                bsMnMtrl.get(i).setString("org_code", orgCode);
                bsMnMtrl.get(i).setString("global_id", uuidHelper.next());
                bsMnMtrl.get(i).setString("not_merge", "n");
            }

            if (bsMnMtrl.isEmpty() && 0 == param.getInt("mo_type")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
            }

            // Generated materials are inserted when there are some and the caller sent none, after
            // the point checks.
            if (bsMnMtrl.isNotEmpty() && param.notExistsOrIsEmpty("bs_mn_mtrl")) {
                // 如果制令是返修或者拆板，判断物料表中是否存在成品物料，如果存在，生成制令正常
                if (1 == moType || 2 == moType) {
                    DataRow params = DataRowImpl.create();
                    params.setString("prod_code", prodCode);
                    params.setObject("bs_mn_mtrl", bsMnMtrl);
                    params.setInt("mo_type", moType);
                    bsService.judeMoTyeToBsMnMtrl(params);
                }

                // judgeMnMtrlTablePointEq requires each substitute to carry its main's points.
                // judgeMnMtrlPoint checks validity, dosage against the point count, duplicate
                // points, points outside the CAD data and overlap between mains.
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
                    // Otherwise only the mo_type 1/2 check runs, against the caller's materials,
                    // and no generated material is inserted.
                    DataRow params = DataRowImpl.create();
                    params.setString("prod_code", prodCode);
                    params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
                    params.setInt("mo_type", moType);
                    bsService.judeMoTyeToBsMnMtrl(params);
                }
            }

            // Generated options are inserted only when non-empty and not supplied by the caller.
            // This path has no fallback that recomputes them.
            if (bsMnOpts.isNotEmpty() && param.notExistsOrIsEmpty("bs_mn_opts")) {
                masterDaoHelper.insertTable("bs_mn_opts", bsMnOpts);
                dsOptsForMtrlloc.addRows(bsMnOpts.getRows());
            }

        }

        //取产品首件抽查设定
        DataRow prodParam = DataRowImpl.create();
        // The product check copies the sampling settings as in saveGeneralMo.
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
        // Schedule header: person_num is always zero. std_cy follows param's cal_res_type, which
        // this method does not set itself.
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
            // twoway_whole_type on the header is 1 for a side order. For a whole board it is 0
            // when the line's bs_pl_smt row has is_twoway y and dev_model 1, and 2 otherwise. It
            // is computed again below for bs_mo_smt and copied back, so the header's final value
            // is the second result.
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

            boolean judeTwoWay = "y".equals(bsPlSmtRow.getString("is_twoway")) && 1 == bsPlSmtRow.getInt("dev_model");
            if (judeTwoWay) {
                param.setInt("twoway_whole_type", 0);
            } else {
                param.setInt("twoway_whole_type", 2);
            }
        }
        //添加bs_mo_smt
        DataRow moSmtParam = DataRowImpl.create();
        // The bs_mo_smt row holds the side, joined_board from the product's bs_mtrl_smt row (zero
        // when the check returns null), joined_type 0, joined_mult 1, t_qty_type 0, lbstat_type 1
        // and the remark.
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
            // This second line check also accepts a null row, which then gives 2.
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
        param.setInt("twoway_whole_type", moSmtParam.getInt("twoway_whole_type"));
        masterDaoHelper.insertTable("bs_mo_smt", moSmtParam);

        //检查制令物料中的PCB
        String mnMtrlSql = "select bs_mn_mtrl.* \n" +
                "from bs_mn_mtrl \n" +
                "where org_code = :org_code \n" +
                "and mn_code = :mn_code ";
        // The PCB check runs on the material rows now stored for this order, so plan-sourced and
        // generated rows are judged alike. See checkMnMtrlIsPcbOrIsPcbTnQtyIsZore for the rule.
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
            // Complex orders also pass phase and side. isComplexMo reads only org, order, plan,
            // mo_type and prod_code from this row.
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
        // Same initial flags as saveNotImsMo, including is_prochk n and have_paused n.
        param.setString("is_prochk", "n");
        param.setString("is_tf_lock", "n");// 锁定
        param.setString("is_mtrlover", "n"); // 超领超调
        param.setString("is_cancel", "n"); // 作废
        param.setString("have_paused", "n");
        param.setInt("mtrl_mp_stat", 0);
        masterDaoHelper.insertTable("bs_mo", param);

        //插入bs_mo_prog
        DataRow moProdParam = DataRowImpl.create();
        // Progress header. The later setNumeric of std_cy to zero, among the counters, is the
        // value that gets inserted.
        moProdParam.setString("org_code", orgCode);
        moProdParam.setString("mo_code", moCode);
        moProdParam.setString("pl_code", param.getString("pl_code"));
        if (param.notExistsOrIsEmpty("std_cy")) {
            moProdParam.setNumeric("std_cy", BigDecimal.ZERO);
        } else {
            moProdParam.setNumeric("std_cy", param.getNumeric("std_cy"));
        }
        DataRow seqParam = DataRowImpl.create();
        seqParam.setString("org_code", orgCode);
        seqParam.setString("mo_code", moCode);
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
        // Tooling and posts are derived only when the caller did not send bs_wpmtool_dt or
        // bs_mo_mn_post respectively. These lookups use the order's side instead of 0.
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
                dsMtool = dsMtoolObject.getObject("ds_mtool", DataTable.class);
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
            if (dsPstObject.existsAndNotEmpty("ds_pst")) {
                dsPst = dsPstObject.getObject("ds_pst", DataTable.class);
                for (int i = 0; i < dsPst.size(); i++) {
                    DataRow dsPstRow = dsPst.get(i);
                    dsPstRow.setString("org_code", orgCode);
                    dsPstRow.setString("mo_code", moCode);
                }
                masterDaoHelper.insertTable("bs_mo_mn_post", dsPst);
            }
        }

        DataTable bsMoStation = new DataTable();
        // Route refresh without is_mas. The same expansion into one row per work unit follows,
        // with '-' for steps that have no units.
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

        DataRow reFreshResult = bsService.reFreshMoTpForMesMethod(params);
        bsService.insertMoWithPsplFstType(param);
        DataTable dsWpWu = new DataTable();

        //执行refreshMoTp方法再将返回值的参数设值给下面变量
        DataTable dsWu = reFreshResult.getObject("ds_wu", DataTable.class);
        DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp", DataTable.class);

        Map<String, List<DataRowImpl>> dsWuMap = (Map) dsWu.stream().collect(Collectors.groupingBy(o -> o.getString("wp_code")));
        Set<String> dsWuKey = dsWuMap.keySet();

        //按工序展开工站，工序无工站时wu_code为"-"
        for (int i = 0; i < dsTpWp.size(); i++) {
            DataRowImpl dsTpWpRow = (DataRowImpl) dsTpWp.get(i);
            if (dsWuKey.contains(dsTpWpRow.getString("wp_code"))) {

                List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
                for (int j = 0; j < dsWuList.size(); j++) {
                    DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
                    String wuCode = dsWuList.get(j).getString("wu_code");
                    int cn = dsWuList.get(j).getInt("cn");

                    dsWpWuRow.setString("wu_code", wuCode.isEmpty() ? "-" : wuCode);
                    dsWpWuRow.setInt("cn", cn);
                    dsWpWu.add(dsWpWuRow);
                }
            } else {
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

        // Both sequences start from getMaxSql. The schedule seq is post-incremented, so its first
        // row gets the returned value. The progress seq is pre-incremented, so its first row gets
        // the returned value plus one. Example: a new order gets schedule seq 1, 2 and so on, and
        // progress seq 2, 3 and so on.
        DataRow getMaxSeqParam = DataRowImpl.create();
        getMaxSeqParam.setString("org_code", orgCode);
        getMaxSeqParam.setString("mo_code", moCode);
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
            bsMoProdWpParam.setLong("seq", seqBsMoProgWp += 1);
            bsMoProdWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
            bsMoProdWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
            // Load status is 0 on every step when include_pos is 1, without looking at locations,
            // because this method builds none.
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
                List<DataRowImpl> subMtoolList = dsMtool.stream()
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
                List<DataRowImpl> subPstList = dsPst.stream()
                        .filter(o -> dsWpWuRow.getString("wp_code").equals(o.getString("wp_code")))
                        .collect(Collectors.toList());
                dsSubPst.addRows(subPstList);
                if (dsSubPst.isNotEmpty()) {
                    bsMoProdWpParam.setInt("wp_pstld_stat", 0);
                } else {
                    bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                }
            }

            // std_cy as in saveMasMo for type 1, but applied to every step. Lookups use cy_num
            // (not person_num) as acy_num, and a missing result raises bs.msg.2399 unless the step
            // is an is_ngdeal_wp step.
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
                bsMoSchedWpParam.setLong("seq", seqBsMoSchedWp++);
                bsMoSchedWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                bsMoSchedWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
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

                if (NumberUtils.notEqual(new BigDecimal(-1), bsMoSchedWpParam.getNumeric("p_qty"))) {
                    masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpParam);
                }
            }
        }

        // Split as in saveGeneralMo, but earlier shares are always truncated at INT precision,
        // even when the order quantity has a fraction.
        List<DataRowImpl> pQty = bsMoSchedWpTmpl.stream()
                .filter(o -> NumberUtils.equal(new BigDecimal(-1), o.getNumeric("p_qty")))
                .collect(Collectors.toList());

        Map<String, List<DataRowImpl>> moTpWpId = pQty.stream()
                .collect(Collectors.groupingBy(o -> o.getString("mo_tpwp_id")));

        Set<String> moTpWpIdKey = moTpWpId.keySet();

        for (String key : moTpWpIdKey) {
            List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
            moTpWpIdList = moTpWpIdList.stream().sorted(Comparator.comparing(o -> o.getString("wu_code"))).collect(Collectors.toList());
            BigDecimal sumStdCy = moTpWpIdList.stream().map(o -> o.getNumeric("std_cy")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal otherSumPqty = BigDecimal.ZERO;
            for (int i = 0; i < moTpWpIdList.size(); i++) {
                if (i == moTpWpIdList.size() - 1) {
                    moTpWpIdList.get(i).setNumeric("p_qty", NumberUtils.subtract(param.getNumeric("p_qty"), otherSumPqty));
                } else {
                    //tmpl = p_qty / sum_std_cy
                    //p_qty = std_cy * tmpl
                    BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
                    if (NumberUtils.notEqual(BigDecimal.ZERO, sumStdCy)) {
                        BigDecimal tmpl = NumberUtils.divide(param.getNumeric("p_qty"), sumStdCy);
                        moTpWpIdPqty = NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"), tmpl).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                    }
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
        // Plan status: a whole-board order moves the plan from 0 to 1. For a side order, the sides
        // already ordered for this plan and phase are grouped, which includes the order just
        // inserted.
        if (param.existsAndNotEmpty("wplan_code")) {
            if (0 == param.getInt("bom_side")) {
                DataRow wplanParam = DataRowImpl.create();
                wplanParam.setInt("wplan_stat", 1);
                wplanParam.setObject("old_wplan_stat", 0);
                wplanParam.setObject("old_org_code", param.getString("org_code"));
                wplanParam.setObject("old_wplan_code", param.getString("wplan_code"));
                masterDaoHelper.updateTable("bs_wplan", wplanParam);
            } else {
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
                // Status 1 when a whole-board order exists or both sides 1 and 2 exist, otherwise
                // 2; the plan's current status is passed as old_wplan_stat. Example: the first
                // side order (sides {1}) gives 2, and the second side (sides {1,2}) gives 1.
                boolean bomSideJude = bomSideKeys.contains(0) || bomSideKeys.contains(1) && bomSideKeys.contains(2);
                DataRow wplanParam = DataRowImpl.create();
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


        // Re-validates the stored options against the materials read by the earlier plain
        // bs_mn_mtrl query. Then importVerification13 runs over materials joined to bs_mtrl.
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

        if (dsMnMtrljudge.isNotEmpty()) {
            bsService.importVerification13(dsMnMtrljudge, "n");
        }

        // Returns the stored header re-read with check_type 1, after the plan update.
        DataRow moParam = DataRowImpl.create();
        moParam.setString("model_code", "bs_mo");
        moParam.setString("mo_code", moCode);
        moParam.setString("org_code", orgCode);
        moParam.setLong("check_type", 1L);
        DataRow moRow = checkHelper.checkData(moParam);
        result.setObject("bs_mo", moRow);

        return result;
    }

    /**
     * Pre-check for a route change. It writes nothing and throws on the first rule that fails. The
     * new route must first pass the bs_tp check, then the order and each downstream table are
     * checked in turn; the order of the checks only decides which error is reported first.
     */
    public void bsCheckChangeTpForMoFor(DataRow param) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_tp");
        in.setObject("org_code", param.getObject("org_code"));
        in.setObject("tp_code", param.getObject("new_tp_code"));
        in.setLong("check_type", 9L);
        checkHelper.checkData(in);

        DataRow value = new DataRowImpl();
        // checkMo validates the order and its phase. The following checks each refuse the change
        // when labels, lpn rows, related eam rows, open post loads or any progress or step input
        // quantity exist. checkBsAnayInfo refuses while analysis records of type 1, 2 or 5 are in
        // state 1.
        checkMo(param);
        checkMesMoLb(param);
        checkBsMnLb(param);
        checkMesMoEam(param);
        checkMesMoPostLd(param);
        checkBsMoProg(param);
        checkBsMoProgWp(param);
        checkBsAnayInfo();
    }

    /**
     * Works out what the route change needs and returns it in one row. It does not touch the
     * order's own tables. The row holds the current order, materials, options and schedule; the
     * old and new std_cy; a new transfer code; tooling and posts for the new route; and,
     * optionally, new locations.
     */
    public DataRow bsChangeTpForMoForPrepare(DataRow param) {
        DataRow result = new DataRowImpl();
        // 工单单据信息
        DataRow moParam = new DataRowImpl();
        moParam.setString("model_code", "bs_mo");
        moParam.setLong("check_type", 1L);
        moParam.setString("org_code", param.getString("org_code"));
        moParam.setString("mo_code", param.getString("mo_code"));
        DataRow dsMo = checkHelper.checkData(moParam);

        String bsMnMtrlSql = "select \n" +
                "org_code, \n" +
                "mn_code, \n" +
                "seq, \n" +
                "mn_src_type, \n" +
                "mtrl_code, \n" +
                "dosage, \n" +
                "nn_qty, \n" +
                "tn_qty, \n" +
                "nn_qty_s, \n" +
                "tn_qty_s, \n" +
                "is_main, \n" +
                "main_code, \n" +
                "point_str, \n" +
                "fl_day, \n" +
                "third_rwn, \n" +
                "not_merge, \n" +
                "audit_uncmp_qty, \n" +
                "audit_cmp_qty \n" +
                "from bs_mn_mtrl \n" +
                "where org_code=:org_code and mn_code=:mo_code";
        String bsMnOptsSql = "select \n" +
                "org_code, \n" +
                "mn_code, \n" +
                "seq, \n" +
                "sub_seq, \n" +
                "mtrl_code, \n" +
                "lotno, \n" +
                "sku_code, \n" +
                "sku_grp_code, \n" +
                "sup_code, \n" +
                "sku_mn_qty, \n" +
                "audit_uncmp_qty, \n" +
                "audit_cmp_qty \n" +
                "from bs_mn_opts  \n" +
                "where org_code=:org_code and mn_code=:mo_code";
        String bsMoSchedSql = "select \n" +
                "org_code, \n" +
                "mo_code, \n" +
                "pl_code, \n" +
                "pbdate, \n" +
                "pedate, \n" +
                "std_cy, \n" +
                "person_num \n" +
                "from bs_mo_sched where org_code=:org_code and mo_code=:mo_code";
        // The three queries bind :org_code and :mo_code straight from param. Materials and options
        // are keyed by mn_code, which holds the order code.
        DataTable tmpMn = masterDaoHelper.select(bsMnMtrlSql, param);
        DataTable tmpOpts = masterDaoHelper.select(bsMnOptsSql, param);
        DataRow dsSched = masterDaoHelper.selectOne(bsMoSchedSql, param);
        // astd_cy keeps the schedule's current value. new_std_cy equals it unless the phase's
        // cal_res_type is 2, in which case getMoCyForDiscrete recomputes it for the new route.
        BigDecimal astdCy = dsSched.getNumeric("std_cy");
        BigDecimal newStdCy = dsSched.getNumeric("std_cy");

        DataRow phaseParam = new DataRowImpl();
        phaseParam.setString("model_code", "bs_phase");
        phaseParam.setLong("check_type", 9L);
        phaseParam.setString("org_code", param.getString("org_code"));
        phaseParam.setString("phase_code", dsMo.getString("phase_code"));
        DataRow phaseRow = checkHelper.checkData(phaseParam);
        if (2 == phaseRow.getInt("cal_res_type")) {
            DataRow getMoCyForDiscreteParam = DataRowImpl.create();
            getMoCyForDiscreteParam.setString("org_code", param.getString("org_code"));
            getMoCyForDiscreteParam.setString("prod_code", dsMo.getString("prod_code"));
            getMoCyForDiscreteParam.setString("tp_code", param.getString("new_tp_code"));
            getMoCyForDiscreteParam.setString("phase_code", dsMo.getString("phase_code"));
            // 获取CY数
            DataRow getCyRow = bsService.getMoCyForDiscrete(getMoCyForDiscreteParam);
            newStdCy = getCyRow.getNumeric("std_cy");
        }
        // 按BS_TF_CODE规则生成编码
        DataRow selParams = new DataRowImpl();
        selParams.setObject("org_code", param.getObject("org_code"));
        selParams.setObject("dn_rule_code", "BS_TF_CODE");
        // A BS_TF_CODE number is drawn every time prepare runs. bsSaveChangeTpForMoFor uses it to
        // stamp the progress rows that are still open.
        String atfCode = bsService.createCode(selParams);
        DataRow moMtoolTnParam = DataRowImpl.create();
        moMtoolTnParam.setString("org_code", dsMo.getString("org_code"));
        moMtoolTnParam.setString("mo_code", dsMo.getString("mo_code"));
        moMtoolTnParam.setString("prod_code", dsMo.getString("prod_code"));
        moMtoolTnParam.setString("bom_ver", dsMo.getString("bom_ver"));
        moMtoolTnParam.setString("tp_code", param.getString("new_tp_code"));
        moMtoolTnParam.setString("tn_flg", "y");
        // bom_side falls back to 0 when the order row has none. The same fallback is applied to
        // the post lookup below.
        if (dsMo.notExistsOrIsNull("bom_side")) {
            moMtoolTnParam.setInt("bom_side", 0);
        } else {
            moMtoolTnParam.setInt("bom_side", dsMo.getInt("bom_side"));
        }
        DataTable dsMtool = new DataTable();
        DataRow getMoMtoolTnRow = bsService.getMoMtoolTn(moMtoolTnParam);
        if (getMoMtoolTnRow.existsAndNotEmpty("ds_mtool")) {
            dsMtool = getMoMtoolTnRow.getObject("ds_mtool", DataTable.class);
        }
        DataRow moPostTnParam = DataRowImpl.create();
        moPostTnParam.setString("org_code", dsMo.getString("org_code"));
        moPostTnParam.setString("mo_code", dsMo.getString("mo_code"));
        moPostTnParam.setString("prod_code", dsMo.getString("prod_code"));
        moPostTnParam.setString("bom_ver", dsMo.getString("bom_ver"));
        moPostTnParam.setString("tp_code", param.getString("new_tp_code"));
        moPostTnParam.setString("tn_flg", "y");
        if (dsMo.notExistsOrIsNull("bom_side")) {
            moPostTnParam.setInt("bom_side", 0);
        } else {
            moPostTnParam.setInt("bom_side", dsMo.getInt("bom_side"));
        }
        DataTable dsPst = new DataTable();
        DataRow getmoPostTnRow = bsService.getMoPostTn(moPostTnParam);
        if (getmoPostTnRow.existsAndNotEmpty("ds_pst")) {
            dsPst = getmoPostTnRow.getObject("ds_pst", DataTable.class);
        }

        String reFreshMtrlLoc = "n";
        // Locations are refreshed only when include_pos is 1 and phase_type is not 2. The new set
        // is built from the full order row with the new tp_code and the current materials and
        // options.
        boolean judgeIsMtrlLoc = (1 == dsMo.getInt("include_pos")) &&
                2 != phaseRow.getInt("phase_type");
        if (judgeIsMtrlLoc) {
            reFreshMtrlLoc = "y";
        }
        // 刷新组件信息
        DataTable dsMtrlLoc = new DataTable();
        if ("y".equals(reFreshMtrlLoc)) {
            DataRow mtrlLocParam = DataRowImpl.create();
            mtrlLocParam.addAll(dsMo);
            mtrlLocParam.setString("tp_code", param.getString("new_tp_code"));
            mtrlLocParam.setObject("bs_mn_mtrl", tmpMn);
            mtrlLocParam.setObject("bs_mn_opts", tmpOpts);
            dsMtrlLoc = bsService.getMoMtrlLocForMesMethod(mtrlLocParam).getObject("ds_mtrl_loc", DataTable.class);
            result.setObject("ds_mtrl_loc", dsMtrlLoc);
        }
        result.setNumeric("astd_cy", astdCy);
        result.setNumeric("new_std_cy", newStdCy);
        result.setString("refresh_mtrlloc", reFreshMtrlLoc);
        result.setString("atf_code", atfCode);
        result.setObject("ds_mo", dsMo);
        result.setObject("ds_mn_mtrl", tmpMn);
        result.setObject("ds_mn_opts", tmpOpts);
        result.setObject("ds_mtool", dsMtool);
        result.setObject("ds_pst", dsPst);
        result.setObject("ds_sched", dsSched);
        return result;
    }

    /**
     * Applies the route change in a fixed order: header, schedule std_cy, closing open progress
     * rows, a new progress row, deletion of old route tables, route refresh, mas data for
     * phase_type 5, replacement of tooling, posts and locations, first-article rows, cancelling
     * the latest open step rows, then new step and schedule rows. The route must be refreshed
     * before anything that reads ds_tp_wp or bs_mo_tpwp.
     */
    @MasterTransactional
    public void bsSaveChangeTpForMoFor(DataRow param) {
        DataRow prepareResult = bsChangeTpForMoForPrepare(param);
        BigDecimal astdCy = prepareResult.getNumeric("astd_cy");
        BigDecimal newStdCy = prepareResult.getNumeric("new_std_cy");
        String atfCode = prepareResult.getString("atf_code");
        String reFreshMtrlLoc = prepareResult.getString("refresh_mtrlloc");

        DataRow dsMo = prepareResult.getObject("ds_mo", DataRow.class);
        DataTable dsMnMtrl = prepareResult.getObject("ds_mn_mtrl", DataTable.class);
        DataTable dsMnOpts = prepareResult.getObject("ds_mn_opts", DataTable.class);
        DataTable dsMtool = prepareResult.getObject("ds_mtool", DataTable.class);
        DataTable dsPst = prepareResult.getObject("ds_pst", DataTable.class);
        DataRow dsSched = prepareResult.getObject("ds_sched", DataRow.class);
        DataTable dsMtrlLoc = new DataTable();
        if (prepareResult.exists("ds_mtrl_loc")) {
            dsMtrlLoc = prepareResult.getObject("ds_mtrl_loc", DataTable.class);
        }
        // Tooling and posts from prepare are stamped with the org and order here before they are
        // inserted. Locations get only org_code.
        dsMtool.forEach(row -> {
            row.setString("org_code", param.getString("org_code"));
            row.setString("mo_code", param.getString("mo_code"));
        });
        dsPst.forEach(row -> {
            row.setString("org_code", param.getString("org_code"));
            row.setString("mo_code", param.getString("mo_code"));
        });
        dsMtrlLoc.forEach(row -> {
            row.setString("org_code", param.getString("org_code"));
        });

        // 更新单头表bs_mo
        updateDsMo(param, dsMo);
        // 更新计划组表bs_mo_sched
        updateBsMoSched(param, dsMo, astdCy, newStdCy);
        // 更新工单作业排程表bs_mo_prog
        updateBsMoProg(param, atfCode);
        // 新增工单生产作业排程bs_mo_prog
        addToBsMoProg(param, dsSched, newStdCy, dsMo);

        // 删除部分关联表数据
        deleteSomeTable(param, dsMo);

        // 预生成要用到的参数
        Params paramsReFreshMoTpForMes = new Params();
        // The refresh request is built from the stored order, with tp_code replaced by new_tp_code
        // and the stored pspl_fst_type passed on.
        paramsReFreshMoTpForMes.setString("org_code", param.getString("org_code"));
        paramsReFreshMoTpForMes.setString("mo_code", param.getString("mo_code"));
        paramsReFreshMoTpForMes.setString("phase_code", dsMo.getString("phase_code"));
        paramsReFreshMoTpForMes.setString("prod_code", dsMo.getString("prod_code"));
        paramsReFreshMoTpForMes.setString("cust_code", dsMo.getString("cust_code"));
        paramsReFreshMoTpForMes.setInt("pspl_fst_type", dsMo.getInt("pspl_fst_type"));
        if (dsMo.existsAndNotEmpty("bom_ver")) {
            paramsReFreshMoTpForMes.setString("bom_ver", dsMo.getString("bom_ver"));
        }
        paramsReFreshMoTpForMes.setString("tp_code", param.getString("new_tp_code"));
        DataRow reFreshResult = bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);
        DataTable dsWu = reFreshResult.getObject("ds_wu", DataTable.class);
        DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp", DataTable.class);
        // 刷新bs_mo_tpwp_mas
        if (5 == dsMo.getInt("phase_type")) {
            // 只取对应唯一一个工作中心的wc_code
            String wcSql = "select x.mo_tpwp_id,x.wc_code from " +
                    "(select n.mo_tpwp_id,n.wc_code,count(n.mo_tpwp_id) over (partition by n.mo_tpwp_id) countnum from \n" +
                    "(select distinct t.mo_tpwp_id ,bw.wc_code " +
                    " from bs_mo_prog_wp bm \n" +
                    "join bs_mo_tpwp t on t.mo_tpwp_id =bm.mo_tpwp_id \n" +
                    "join bs_wu_mas bw on bm.wu_code=bw.wu_code and bm.org_code =bw.org_code \n" +
                    "where bm.org_code =:org_code and bm.mo_code =:mo_code \n" +
                    "and bw.wc_code is not null) n )x \n" +
                    "where x.countnum=1 \n";
            // Same single-work-center rule as in saveMasMo. It reads the step rows as they stand
            // at this point, which is before circulationDsWpWu deletes and rebuilds them.
            DataRow wcParam = DataRowImpl.create();
            wcParam.setString("org_code", dsMo.getString("org_code"));
            wcParam.setString("mo_code", dsMo.getString("mo_code"));
            DataTable dsWc = masterDaoHelper.select(wcSql, wcParam);
            dsTpWp.forEach(row -> {
                if (dsWc.isNotEmpty()) {
                    List<DataRowImpl> someWcList = dsWc.stream()
                            .filter(item -> row.getString("mo_tpwp_id").equals(item.getString("mo_tpwp_id")))
                            .collect(Collectors.toList());
                    if (someWcList.isEmpty()) {
                        row.setNull("wc_code");
                    } else {
                        row.setString("wc_code", someWcList.get(0).getString("wc_code"));
                    }
                }
                if (paramsReFreshMoTpForMes.existsAndNotEmpty("team_code")) {
                    row.setString("team_code", paramsReFreshMoTpForMes.getString("team_code"));
                }
            });
            masterDaoHelper.insertTable("bs_mo_tpwp_mas", dsTpWp);
            bsService.saveForMoTpMas(paramsReFreshMoTpForMes);
        }

        // For phase_type 5 the new locations get the same auto_mp and nctl_ld adjustments as in
        // saveMasMo, before updatePostMtoolMtrlloc writes them.
        if (5 == dsMo.getInt("phase_type")) {
            String mnMtrlSql = "select mtrl_code, is_main, main_code from bs_mn_mtrl where org_code = :org_code and mn_code = :mn_code";
            DataRow mnMtrlParam = DataRowImpl.create();
            mnMtrlParam.setString("org_code", param.getString("org_code"));
            mnMtrlParam.setString("mn_code", param.getString("mo_code"));
            DataTable dsMnMtrlForJudge = masterDaoHelper.select(mnMtrlSql, mnMtrlParam);
            Map<String, List<DataRowImpl>> mainCodeMap = dsMtrlLoc.stream().collect(Collectors.groupingBy(item -> item.getString("main_code")));
            Set<String> mainCodeKeys = mainCodeMap.keySet();
            for (String mainCode : mainCodeKeys) {
                boolean judge = dsMnMtrlForJudge.stream().anyMatch(row -> mainCode.equals(row.getString("main_code")) && "n".equals(row.getString("is_main")));
                if (judge) {
                    dsMtrlLoc.stream().filter(item -> mainCode.equals(item.getString("main_code"))).forEach(row -> row.setString("auto_mp", "n"));
                }
            }
            dsMtrlLoc.forEach(row -> {
                List<DataRowImpl> dsTpWpList = dsTpWp.stream().filter(item -> row.getString("wp_code").equals(item.getString("wp_code"))).collect(Collectors.toList());
                if (!dsTpWpList.isEmpty() && 2 == dsTpWpList.get(0).getInt("wp_work_type")) {
                    row.setString("nctl_ld", "y");
                }
            });
        }

        // Replaces tooling and posts, and also locations when prepare chose to refresh them.
        updatePostMtoolMtrlloc(param, dsMo, dsMtool, dsPst, reFreshMtrlLoc, dsMtrlLoc);
        // Reads the refreshed route steps for the first-article rebuild. param supplies :org_code
        // and :mo_code.
        String dsMoTpWpSql = "select mo_tpwp_id, is_pspl_fst from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code";
        DataTable dsMoTpWp = masterDaoHelper.select(dsMoTpWpSql, param);
        // 工单第一工序处理
        dealAboutBsMoFst(param, dsMo, dsMoTpWp);
        // Cancels the latest open step progress row of each route step before the step rows are
        // regenerated.
        updateBsMoGropWp(param);
        // 按工序展开工作单元，无工作单元时记为"-"
        DataTable dsWpWu = new DataTable();
        Map<String, List<DataRowImpl>> dsWuMap = dsWu.stream().collect(Collectors.groupingBy(item -> item.getString("wp_code")));
        Set<String> dsWuKey = dsWuMap.keySet();
        for (int i = 0; i < dsTpWp.size(); i++) {
            DataRowImpl dsTpWpRow = (DataRowImpl) dsTpWp.get(i);
            if (dsWuKey.contains(dsTpWpRow.getString("wp_code"))) {
                List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
                for (int j = 0; j < dsWuList.size(); j++) {
                    DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
                    String wuCode = dsWuList.get(j).getString("wu_code");
                    int cn = dsWuList.get(j).getInt("cn");
                    dsWpWuRow.setString("wu_code", wuCode.isEmpty() ? "-" : wuCode);
                    dsWpWuRow.setInt("cn", cn);
                    dsWpWu.add(dsWpWuRow);
                }
            } else {
                DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
                String wuCode = "-";
                int cn = 0;
                dsWpWuRow.setString("wu_code", wuCode);
                dsWpWuRow.setInt("cn", cn);
                dsWpWu.add(dsWpWuRow);
            }
        }


        // circulationDsWpWu takes its inputs packed into one row. It deletes and rewrites
        // bs_mo_sched_wp and bs_mo_prog_wp.
        DataRow circulationParam = DataRowImpl.create();
        circulationParam.setObject("param", param);
        circulationParam.setObject("ds_mo", dsMo);
        circulationParam.setObject("ds_wp_wu", dsWpWu);
        circulationParam.setObject("ds_mtrlloc", dsMtrlLoc);
        circulationParam.setObject("ds_mtool", dsMtool);
        circulationParam.setObject("ds_pst", dsPst);
        circulationParam.setObject("ds_sched", dsSched);
        // 工单排程单身
        circulationDsWpWu(circulationParam, newStdCy, reFreshMtrlLoc);
    }

    // 更新单头表bs_mo
    private void updateDsMo(DataRow param, DataRow dsMo) {
        // Writes new_tp_code onto the header. The old_ entries carry the current tp_code, the
        // keys, is_over, is_cancel and mo_stat, as read by prepare.
        DataRow updateMoParam = DataRowImpl.create();
        updateMoParam.setString("tp_code", param.getString("new_tp_code"));
        updateMoParam.setObject("old_tp_code", dsMo.getObject("tp_code"));
        updateMoParam.setObject("old_org_code", param.getObject("org_code"));
        updateMoParam.setObject("old_mo_code", param.getObject("mo_code"));
        updateMoParam.setObject("old_is_over", dsMo.getObject("is_over"));
        updateMoParam.setObject("old_is_cancel", dsMo.getObject("is_cancel"));
        updateMoParam.setObject("old_mo_stat", dsMo.getObject("mo_stat"));
        masterDaoHelper.updateTable("bs_mo", updateMoParam);
    }

    // 更新计划组表bs_mo_sched
    private void updateBsMoSched(DataRow param, DataRow dsMo, BigDecimal astdCy, BigDecimal newStdCy) {
        // Runs only when std_cy changed. It then calls getMoCyForDiscrete again and writes that
        // value, with old_std_cy set to the previous one.
        if (NumberUtils.notEqual(astdCy, newStdCy)) {
            DataRow getMoCyForDiscreteParam = DataRowImpl.create();
            getMoCyForDiscreteParam.setString("org_code", param.getString("org_code"));
            getMoCyForDiscreteParam.setString("prod_code", dsMo.getString("prod_code"));
            getMoCyForDiscreteParam.setString("tp_code", param.getString("new_tp_code"));
            getMoCyForDiscreteParam.setString("phase_code", dsMo.getString("phase_code"));
            // 获取CY数
            DataRow getCyRow = bsService.getMoCyForDiscrete(getMoCyForDiscreteParam);
            BigDecimal stdCy = getCyRow.getNumeric("std_cy");
            DataRow dsMoSchedUpdateParam = DataRowImpl.create();
            dsMoSchedUpdateParam.setObject("std_cy", stdCy);
            dsMoSchedUpdateParam.setObject("old_std_cy", astdCy);
            dsMoSchedUpdateParam.setObject("old_org_code", param.getString("org_code"));
            dsMoSchedUpdateParam.setObject("old_mo_code", param.getString("mo_code"));
            masterDaoHelper.updateTable("bs_mo_sched", dsMoSchedUpdateParam);
        }
    }

    // 更新工单作业排程表bs_mo_prog
    private void updateBsMoProg(DataRow param, String atfCode) {
        // Stamps the transfer code, time and user on every progress row of the order whose tf_date
        // is still null. Rows stamped by an earlier change keep their values.
        String updateProgSql = "update bs_mo_prog set tf_code=:tf_code, tf_date=:tf_date, tf_user=:tf_user, updated_date=:updated_date, updated_by=:updated_by where org_code=:org_code and mo_code=:mo_code and tf_date is null";
        DataRow updateProgParam = DataRowImpl.create();
        updateProgParam.setObject("tf_code", atfCode);
        updateProgParam.setObject("tf_date", masterDaoHelper.getServerDateTime());
        updateProgParam.setObject("tf_user", requestHelper.getUser().getUserCode());
        updateProgParam.setObject("updated_date", masterDaoHelper.getServerDateTime());
        updateProgParam.setObject("updated_by", requestHelper.getUser().getUserCode());
        updateProgParam.setObject("org_code", param.getString("org_code"));
        updateProgParam.setObject("mo_code", param.getString("mo_code"));
        masterDaoHelper.update(updateProgSql, updateProgParam);
    }

    private void updatePostMtoolMtrlloc(DataRow param, DataRow dsMo,
                                        DataTable dsMtool, DataTable dsPst,
                                        String reFreshMtrlLoc, DataTable dsMtrlLoc) {
        // BS_MO_MN_MTOOL
        String deleteMtoolSql = "delete from bs_mo_mn_mtool where org_code=:org_code and mo_code=:mo_code";
        // Tooling and posts are replaced as a whole: every row of the order is deleted, then the
        // new lists are inserted.
        masterDaoHelper.update(deleteMtoolSql, param);

        masterDaoHelper.insertTable("bs_mo_mn_mtool", dsMtool);

        // BS_MO_MN_POST
        String deletePostSql = "delete from bs_mo_mn_post where org_code=:org_code and mo_code=:mo_code";
        masterDaoHelper.update(deletePostSql, param);

        masterDaoHelper.insertTable("bs_mo_mn_post", dsPst);

        //需修改先查询bs_mo_mtrlloc下mtrlloc_id，用于后续delete
        String mtrllocSql = "select mtrlloc_id from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code";
        // Location ids are read before the delete, so the matching bs_mo_mtrlloc_mas rows can be
        // removed by id afterwards.
        DataTable dsMtrllocMas = masterDaoHelper.select(mtrllocSql, param);

        // BS_MO_MTRLLOC
        if ("y".equals(reFreshMtrlLoc)) {
            // Locations are replaced only when prepare decided to refresh them; otherwise the
            // existing ones stay.
            String deleteMtrllocSql = "delete from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code";
            masterDaoHelper.update(deleteMtrllocSql, param);

            masterDaoHelper.insertTable("bs_mo_mtrlloc", dsMtrlLoc);

            if (5 == dsMo.getInt("phase_type")) {
                //将mtrlloc_id_list用作删除的条件
                List<String> mtrllocIdList = dsMtrllocMas.stream().map(o -> o.getString("mtrlloc_id")).collect(Collectors.toList());
                // An empty IN list is not valid SQL, so a single placeholder entry keeps the
                // delete statement well formed when the order had no locations before.
                if (mtrllocIdList.isEmpty()) {
                    mtrllocIdList.add("''");
                }
                DataRow delMtrllocMasParam = DataRowImpl.create();
                delMtrllocMasParam.setObject("mtrlloc_id_list", mtrllocIdList);
                String deleteMtrllocMasSql = "delete from bs_mo_mtrlloc_mas where mtrlloc_id in (:mtrlloc_id_list)";
                masterDaoHelper.update(deleteMtrllocMasSql, delMtrllocMasParam);

                masterDaoHelper.insertTable("bs_mo_mtrlloc_mas", dsMtrlLoc);
            }
        }
    }

    private void deleteSomeTable(DataRow param, DataRow dsMo) {
        // BS_MO_TP
        String deleteMoTpSql = "delete from bs_mo_tp where org_code=:org_code and mo_code=:mo_code";
        // BS_MO_TPSTRU
        String deleteMoTpstruSql = "delete from bs_mo_tpstru where org_code=:org_code and mo_code=:mo_code";
        // BS_MO_TPWP
        String deleteMoTpwpSql = "delete from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code";
        // BS_MO_LB_STDACC
        String deleteMoLbStdaccSql = "delete from bs_mo_lb_stdacc where org_code=:org_code and mo_code=:mo_code";

        // Removes the route, route structure, route step and label rows of the order. phase_type 5
        // also removes step attribute, step quality and mas route rows. The caller runs the route
        // refresh right after this.
        masterDaoHelper.update(deleteMoTpSql, param);
        masterDaoHelper.update(deleteMoTpstruSql, param);
        masterDaoHelper.update(deleteMoTpwpSql, param);
        masterDaoHelper.update(deleteMoLbStdaccSql, param);

        if (5 == dsMo.getInt("phase_type")) {
            String deleteMoTpWpAttrSql = "delete from bs_mo_tpwp_attr where org_code=:org_code and mo_code=:mo_code";
            String deleteMoTpWpQctpSql = "delete from bs_mo_tpwp_qctp where org_code=:org_code and mo_code=:mo_code";
            String deleteMoTpMasSql = "delete from bs_mo_tp_mas where org_code=:org_code and mo_code=:mo_code";

            masterDaoHelper.update(deleteMoTpWpAttrSql, param);
            masterDaoHelper.update(deleteMoTpWpQctpSql, param);
            masterDaoHelper.update(deleteMoTpMasSql, param);
        }
    }

    private void updateBsMoGropWp(DataRow param) {
        // 将各工序最新一条未转出且未取消的进度记录置为取消
        String updateSql =
                "update bs_mo_prog_wp \n" +
                        "set is_cancel=:is_cancel_y \n" +
                        "where org_code=:org_code \n" +
                        "and mo_code=:mo_code \n" +
                        "and seq in ( \n" +
                        "select max(seq) max_seq from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code group by mo_tpwp_id) \n" +
                        "and tf_date is null \n" +
                        "and is_cancel=:is_cancel_n \n";

        // Example: steps rows seq 1 and 4 for route step A and seq 2 for step B give max seqs {4,
        // 2}. Rows with those seqs that have no tf_date and is_cancel n become is_cancel y.
        DataRow updateParam = DataRowImpl.create();
        updateParam.setString("org_code", param.getString("org_code"));
        updateParam.setString("mo_code", param.getString("mo_code"));
        updateParam.setString("is_cancel_y", "y");
        updateParam.setString("is_cancel_n", "n");

        masterDaoHelper.update(updateSql, updateParam);
    }

    private void dealAboutBsMoFst(DataRow param, DataRow dsMo, DataTable dsMoTpWp) {
        DataRow dsSrcStd = new DataRowImpl();
        // Only orders with pspl_fst_type 1 are handled. Existing bs_mo_fst settings are reduced to
        // their minimum values. If all three come back empty and QC is enabled, the product's
        // qc_mtrl settings are used instead.
        if (1 == dsMo.getInt("pspl_fst_type")) {
            String dsSrcStdSql =
                    "select min(pspl_fst_pqty) pspl_fst_pqty, \n" +
                            "min(pspl_fst_rate) pspl_fst_rate, \n" +
                            "min(pspl_fst_times) pspl_fst_times \n" +
                            "from bs_mo_fst \n" +
                            "where org_code=:org_code \n" +
                            "and mo_code=:mo_code \n";
            dsSrcStd = masterDaoHelper.selectOne(dsSrcStdSql, param);
            boolean dsSrcStdIsNull = dsSrcStd.existsAndIsEmpty("pspl_fst_pqty") && dsSrcStd.existsAndIsEmpty("pspl_fst_rate") && dsSrcStd.existsAndIsEmpty("pspl_fst_times");
            // 若bs_mo_fst无对应数据，且已安装QC授权，则取qc_mtrl下的首检配置
            if (dsSrcStdIsNull && grantHelper.enableQc()) {
                String dsSrcStdSqlSecond =
                        "select pspl_fst_pqty,pspl_fst_rate,pspl_fst_times \n" +
                                "from qc_mtrl\n" +
                                "where org_code=:org_code \n" +
                                "and mtrl_code=:prod_code\n";
                DataRow dsSrcStdParamSecond = DataRowImpl.create();
                dsSrcStdParamSecond.setString("org_code", param.getString("org_code"));
                dsSrcStdParamSecond.setString("prod_code", dsMo.getString("prod_code"));
                dsSrcStd = masterDaoHelper.selectOne(dsSrcStdSqlSecond, dsSrcStdParamSecond);
            }

            // BS_MO_FST
            String deleteMoFstSql = "delete from bs_mo_fst where org_code=:org_code and mo_code=:mo_code";
            // The old rows are deleted after their minima were read. Then one row is created per
            // route step flagged is_pspl_fst y, with ref_code set to the step id and any missing
            // setting defaulting to zero.
            masterDaoHelper.update(deleteMoFstSql, param);

            DataTable dsFst = new DataTable();
            dsFst.addRows(dsMoTpWp.stream().filter(o -> "y".equals(o.getString("is_pspl_fst"))).collect(Collectors.toList()));
            // Copied into a final local because the lambda below needs an effectively final
            // reference.
            DataRow finalDsSrcStd = dsSrcStd;
            dsFst.forEach(row -> {
                row.setString("org_code", param.getString("org_code"));
                row.setString("mo_code", param.getString("mo_code"));
                row.setString("ref_code", row.getString("mo_tpwp_id"));

                if (finalDsSrcStd.existsAndNotEmpty("pspl_fst_pqty")) {
                    row.setNumeric("pspl_fst_pqty", finalDsSrcStd.getNumeric("pspl_fst_pqty"));
                } else {
                    row.setNumeric("pspl_fst_pqty", BigDecimal.ZERO);
                }
                if (finalDsSrcStd.existsAndNotEmpty("pspl_fst_rate")) {
                    row.setNumeric("pspl_fst_rate", finalDsSrcStd.getNumeric("pspl_fst_rate"));
                } else {
                    row.setNumeric("pspl_fst_rate", BigDecimal.ZERO);
                }
                if (finalDsSrcStd.existsAndNotEmpty("pspl_fst_times")) {
                    row.setNumeric("pspl_fst_times", finalDsSrcStd.getNumeric("pspl_fst_times"));
                } else {
                    row.setNumeric("pspl_fst_times", BigDecimal.ZERO);
                }
            });
            masterDaoHelper.insertTable("bs_mo_fst", dsFst);
        }
    }

    private void circulationDsWpWu(DataRow circulationParam, BigDecimal newStdCy, String reFreshMtrlLoc) {
        // Unpacks the inputs that bsSaveChangeTpForMoFor packed into one row. param still supplies
        // the org and order keys for the deletes.
        DataRow param = circulationParam.getObject("param", DataRow.class);
        DataRow dsMo = circulationParam.getObject("ds_mo", DataRow.class);
        DataRow dsSched = circulationParam.getObject("ds_sched", DataRow.class);
        DataTable dsWpWu = circulationParam.getObject("ds_wp_wu", DataTable.class);
        DataTable dsMtrlLoc = circulationParam.getObject("ds_mtrlloc", DataTable.class);
        DataTable dsMtool = circulationParam.getObject("ds_mtool", DataTable.class);
        DataTable dsPst = circulationParam.getObject("ds_pst", DataTable.class);

        // BS_MO_SCHED_WP
        String deleteBsMoSchedWpSql = "delete from bs_mo_sched_wp where org_code=:org_code and mo_code=:mo_code";
        // Both step tables are cleared first, so every row below gets a fresh seq. Progress seq
        // comes from getMaxSql for each row (1, 2 and so on), and schedule seq from a local
        // counter starting at 1.
        masterDaoHelper.update(deleteBsMoSchedWpSql, param);

        // BS_MO_PROG_WP
        String deleteMoProgWpSql = "delete from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code";
        masterDaoHelper.update(deleteMoProgWpSql, param);

        DataTable bsMoSchedWpTmpl = new DataTable();
        long seq = 1;
        for (int i = 0; i < dsWpWu.size(); i++) {
            DataRow dsWpWuRow = dsWpWu.get(i);
            DataRow bsMoProdWpParam = DataRowImpl.create();
            bsMoProdWpParam.setString("org_code", param.getString("org_code"));
            bsMoProdWpParam.setString("mo_code", param.getString("mo_code"));
            bsMoProdWpParam.setLong("seq", getMaxSql("bs_mo_prog_wp", new String[]{"org_code", "mo_code"}, bsMoProdWpParam));
            // For phase_type 5 the missing-unit check skips work type 2 steps; otherwise every
            // collection step is checked. Both checks use the order's cal_res_type, not the
            // phase's.
            if (5 == dsMo.getInt("phase_type")) {
                if (2 != dsWpWuRow.getInt("wp_work_type")) {
                    boolean judge = "y".equals(dsWpWuRow.getString("is_clct_wp")) &&
                            "n".equals(dsWpWuRow.getString("is_ngdeal_wp")) && 2 == dsMo.getInt("cal_res_type") &&
                            (dsWpWuRow.notExistsOrIsEmpty("wu_code") || "-".equals(dsWpWuRow.getString("wu_code")));
                    //采集工序、非不良处理工序且按执行机构计算产能时，wu_code不能为空或-
                    if (judge) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2907", new Object[]{dsWpWuRow.getString("wp_code")}));
                    }
                }
            } else {
                boolean judge = "y".equals(dsWpWuRow.getString("is_clct_wp")) &&
                        "n".equals(dsWpWuRow.getString("is_ngdeal_wp")) && 2 == dsMo.getInt("cal_res_type") &&
                        (dsWpWuRow.notExistsOrIsEmpty("wu_code") || "-".equals(dsWpWuRow.getString("wu_code")));
                //采集工序、非不良处理工序且按执行机构计算产能时，wu_code不能为空或-
                if (judge) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2907", new Object[]{dsWpWuRow.getString("wp_code")}));
                }
            }

            bsMoProdWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
            if (dsWpWuRow.notExistsOrIsEmpty("wu_code")) {
                bsMoProdWpParam.setString("wu_code", "-");
            } else {
                bsMoProdWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
            }

            // Load status: with refreshed locations it is decided per step as in saveGeneralMo.
            // Without them it is 0 only for an include_pos order in phase_type 2, and 10
            // otherwise.
            if ("y".equals(reFreshMtrlLoc)) {
                if (dsMtrlLoc.isEmpty()) {
                    bsMoProdWpParam.setInt("wp_ld_stat", 10);
                } else {
                    DataTable dsSubMtrlLoc = new DataTable();
                    List<DataRowImpl> subMtrlLocList = dsMtrlLoc.stream().filter(o -> dsWpWuRow.getString("wp_code").equals(o.getString("wp_code"))).collect(Collectors.toList());
                    dsSubMtrlLoc.addRows(subMtrlLocList);
                    List<DataRowImpl> hasNctlLd = dsSubMtrlLoc.stream().filter(o -> "n".equals(o.getString("nctl_ld"))).collect(Collectors.toList());
                    if (dsSubMtrlLoc.isNotEmpty() && !hasNctlLd.isEmpty()) {
                        bsMoProdWpParam.setInt("wp_ld_stat", 0);
                    } else {
                        bsMoProdWpParam.setInt("wp_ld_stat", 10);
                    }
                }
            } else {
                boolean judge = 1 == dsMo.getInt("include_pos") && 2 == dsMo.getInt("phase_type");
                if (judge) {
                    bsMoProdWpParam.setInt("wp_ld_stat", 0);
                } else {
                    bsMoProdWpParam.setInt("wp_ld_stat", 10);
                }
            }

            if (dsMtool.isEmpty()) {
                bsMoProdWpParam.setInt("wp_mtld_stat", 10);
            } else {
                DataTable dsSubMtool = new DataTable();
                List<DataRowImpl> subMtoolList = dsMtool.stream().filter(o -> dsWpWuRow.getString("wp_code").equals(o.getString("wp_code"))).collect(Collectors.toList());
                dsSubMtool.addRows(subMtoolList);
                if (dsSubMtool.isNotEmpty()) {
                    bsMoProdWpParam.setInt("wp_mtld_stat", 0);
                } else {
                    bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                }
            }

            if (dsPst.isEmpty()) {
                bsMoProdWpParam.setInt("wp_pstld_stat", 10);
            } else {
                DataTable dsSubPst = new DataTable();
                List<DataRowImpl> subPstList = dsPst.stream().filter(o -> dsWpWuRow.getString("wp_code").equals(o.getString("wp_code"))).collect(Collectors.toList());
                dsSubPst.addRows(subPstList);
                if (dsSubPst.isNotEmpty()) {
                    bsMoProdWpParam.setInt("wp_pstld_stat", 0);
                } else {
                    bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                }
            }

            // std_cy is the new order-level value when cal_res_type is 1. Otherwise it comes from
            // a per-step lookup using the schedule's line and person count, taking the first row
            // or zero.
            if (1 == dsMo.getInt("cal_res_type")) {
                bsMoProdWpParam.setNumeric("std_cy", newStdCy);
            } else {
                DataRow rowParam = DataRowImpl.create();
                rowParam.setString("aorg_code", dsMo.getString("org_code"));
                if (dsSched.existsAndNotEmpty("pl_code")) {
                    rowParam.setString("apl_code", dsSched.getString("pl_code"));
                }
                if (dsSched.existsAndNotEmpty("person_num")) {
                    rowParam.setNumeric("acy_num", dsSched.getNumeric("person_num"));
                }
                rowParam.setString("aprod_code", dsMo.getString("prod_code"));
                rowParam.setString("aphase_code", dsMo.getString("phase_code"));
                rowParam.setInt("abom_side", 0);
                rowParam.setString("awp_code", dsWpWuRow.getString("wp_code"));
                rowParam.setString("awu_code", dsWpWuRow.getString("wu_code"));

                DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
                if (stdCyDataTable.isEmpty()) {
                    bsMoProdWpParam.setNumeric("std_cy", BigDecimal.ZERO);
                } else {
                    bsMoProdWpParam.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));
                }
            }

            // wp_stat is 2, with tb_date and tb_user, when cal_res_type is 1 and mo_stat is 2 or
            // 3. cal_res_type 2 always resets it to 1. Example: cal_res_type 1 with mo_stat 3
            // gives 2; cal_res_type 2 with mo_stat 3 gives 1.
            boolean judgeMoStat = 2 == dsMo.getInt("mo_stat") || 3 == dsMo.getInt("mo_stat");
            if (1 == dsMo.getInt("cal_res_type") && judgeMoStat) {
                bsMoProdWpParam.setInt("wp_stat", 2);
                bsMoProdWpParam.setDate("tb_date", masterDaoHelper.getServerDateTime());
                bsMoProdWpParam.setString("tb_user", requestHelper.getUser().getUserCode());
            } else {
                bsMoProdWpParam.setInt("wp_stat", 1);
            }
            if (2 == dsMo.getInt("cal_res_type")) {
                bsMoProdWpParam.setInt("wp_stat", 1);
            }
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

            // newStdCy now holds this row's std_cy. For cal_res_type 1 it does not change; for the
            // other types it becomes the step's lookup, which is what the schedule row receives.
            newStdCy = bsMoProdWpParam.getNumeric("std_cy");

            if ("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
                //排产工序不包含不良处理工序
                DataRow bsMoSchedWpParam = DataRowImpl.create();
                bsMoSchedWpParam.setString("org_code", param.getString("org_code"));
                bsMoSchedWpParam.setString("mo_code", param.getString("mo_code"));
                bsMoSchedWpParam.setLong("seq", seq++);
                bsMoSchedWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                bsMoSchedWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));

                //工序下存在多个执行机构时先置为-1，稍后按标准产能分摊排产量
                if (dsWpWuRow.getInt("cn") > 1) {
                    bsMoSchedWpParam.setNumeric("p_qty", new BigDecimal(-1));
                } else {
                    bsMoSchedWpParam.setNumeric("p_qty", dsMo.getNumeric("p_qty"));
                }
                // Schedule rows take their dates, person_num and p_qty from the stored schedule
                // and order rather than from a request.
                bsMoSchedWpParam.setDate("wp_pbdate", dsSched.getDate("pbdate"));
                bsMoSchedWpParam.setDate("wp_pedate", dsSched.getDate("pedate"));
                bsMoSchedWpParam.setNumeric("std_cy", newStdCy);
                bsMoSchedWpParam.setNumeric("person_num", dsSched.getNumeric("person_num"));
                bsMoSchedWpParam.setString("is_cancel", "n");

                // 先在bsMoSchedWpTmpl中缓存，单独计算并填入为-1的工序
                bsMoSchedWpTmpl.add((DataRowImpl) bsMoSchedWpParam);

                if (NumberUtils.notEqual(new BigDecimal(-1), bsMoSchedWpParam.getNumeric("p_qty"))) {
                    //排产量不为-1，说明工序只有一个执行机构，直接使用工单排产量
                    masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpParam);
                }
            }
        }

        // 处理多个执行机构的工序
        List<DataRowImpl> pQty = bsMoSchedWpTmpl.stream().filter(o -> NumberUtils.equal(new BigDecimal(-1), o.getNumeric("p_qty"))).collect(Collectors.toList());
        // Same std_cy-weighted split as saveGeneralMo, using the order's stored p_qty. Example:
        // p_qty 60 with std_cy 1 and 2 gives tmpl 20; the first unit gets 20 and the last 60 - 20
        // = 40.
        DataTable bsMoSchedWpFinal = new DataTable();
        Map<String, List<DataRowImpl>> moTpWpId = pQty.stream().collect(Collectors.groupingBy(o -> o.getString("mo_tpwp_id")));
        Set<String> moTpWpIdKey = moTpWpId.keySet();
        for (String key : moTpWpIdKey) {
            List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
            moTpWpIdList = moTpWpIdList.stream().sorted(Comparator.comparing(o -> o.getString("wu_code"))).collect(Collectors.toList());    //保证结果稳定
            BigDecimal sumStdCy = moTpWpIdList.stream().map(o -> o.getNumeric("std_cy")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal otherSumPqty = BigDecimal.ZERO;

            for (int i = 0; i < moTpWpIdList.size(); i++) {
                if (i == moTpWpIdList.size() - 1) {
                    // 排产量 = 工单投产量 - 前面执行机构排产量之和
                    moTpWpIdList.get(i).setNumeric("p_qty", NumberUtils.subtract(dsMo.getNumeric("p_qty"), otherSumPqty));
                } else {
                    BigDecimal tmpl = BigDecimal.ZERO;
                    BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
                    // When every std_cy is zero, the non-last rows get 0 and add zero to
                    // otherSumPqty, so the last unit receives the whole order quantity.
                    if (NumberUtils.notEqual(BigDecimal.ZERO, sumStdCy)) {
                        // 排产量 = 工单投产量 / 工序下所有执行机构标准产能之和 * 执行机构标准产能
                        tmpl = NumberUtils.divide(dsMo.getNumeric("p_qty"), sumStdCy);
                        // 数值按配置精度截取
                        if (isIntValue(dsMo.getNumeric("p_qty"))) {
                            moTpWpIdPqty = NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"), tmpl).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                        } else {
                            moTpWpIdPqty = NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"), tmpl).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                        }
                    }
                    moTpWpIdList.get(i).setNumeric("p_qty", moTpWpIdPqty);
                    otherSumPqty = NumberUtils.add(otherSumPqty, moTpWpIdPqty);
                }
            }
            bsMoSchedWpFinal.addRows(moTpWpIdList);
        }
        masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpFinal);
    }

    /**
     * 写入bs_mo_prog
     * @param param
     * @param dsSched
     * @param newStdCy
     */
    private void addToBsMoProg(DataRow param, DataRow dsSched, BigDecimal newStdCy, DataRow dsMo) {
        // 写入bs_mo_prog
        long seq = 1;
        // Appends a progress row after the highest existing seq, or seq 1 when there is none, with
        // the new std_cy, the schedule's line and zero counters. Because updateBsMoProg has just
        // stamped the older open rows, at this point this new row is the one without tf_date.
        String qureySql = "select max(seq) seq from bs_mo_prog where org_code = :org_code and mo_code = :mo_code";
        DataRow maxSeqRow = this.masterDaoHelper.selectOne(qureySql, param);
        if (maxSeqRow != null && maxSeqRow.existsAndNotEmpty("seq"))
            seq = maxSeqRow.getLong("seq") + 1;
        DataRow insertParam = DataRowImpl.create();
        insertParam.setString("org_code", param.getString("org_code"));
        insertParam.setString("mo_code", param.getString("mo_code"));
        insertParam.setLong("seq", seq);
        insertParam.setString("pl_code", dsSched.getString("pl_code"));
        insertParam.setNumeric("std_cy", newStdCy);
        insertParam.setNumeric("t_qty", BigDecimal.ZERO);

        insertParam.setNumeric("top_t_qty", BigDecimal.ZERO);
        insertParam.setNumeric("bot_t_qty", BigDecimal.ZERO);
        insertParam.setNumeric("one_t_qty", BigDecimal.ZERO);
        insertParam.setNumeric("two_t_qty", BigDecimal.ZERO);
        insertParam.setNumeric("scrap_qty", BigDecimal.ZERO);
        insertParam.setNumeric("ld_dpart", BigDecimal.ZERO);
        insertParam.setNumeric("od_t_qty", BigDecimal.ZERO);
        insertParam.setNumeric("od_top_t_qty", BigDecimal.ZERO);
        insertParam.setNumeric("od_bot_t_qty", BigDecimal.ZERO);
        insertParam.setNumeric("od_one_t_qty", BigDecimal.ZERO);
        insertParam.setNumeric("od_two_t_qty", BigDecimal.ZERO);

        this.masterDaoHelper.insertTable("bs_mo_prog", insertParam);

        DataRow bsCrtMoPrewkParam = DataRowImpl.create();
        bsCrtMoPrewkParam.setString("aorg_code", insertParam.getString("org_code"));
        bsCrtMoPrewkParam.setString("amo_code", insertParam.getString("mo_code"));
        bsCrtMoPrewkParam.setLong("aseq", insertParam.getLong("seq"));

        DataRow phaseParam = new DataRowImpl();
        phaseParam.setString("model_code", "bs_phase");
        phaseParam.setLong("check_type", 9L);
        phaseParam.setString("org_code", dsMo.getString("org_code"));
        phaseParam.setString("phase_code", dsMo.getString("phase_code"));
        DataRow phaseRow = this.checkHelper.checkData(phaseParam);
        // 阶段为smt
        if (2 == phaseRow.getInt("phase_type")) {
            // For phase_type 2 the side comes from bs_mo_smt, defaulting to 0. Other phases send
            // no abom_side to bsCrtMoPrewk.
            DataRow moSmtParam = DataRowImpl.create();
            moSmtParam.setString("org_code", dsMo.getString("org_code"));
            moSmtParam.setString("mo_code", dsMo.getString("mo_code"));
            String bsMoSmtSql =
                    "select org_code, \n" +
                            "mo_code, \n" +
                            "bom_side \n" +
                            "from bs_mo_smt \n" +
                            "where org_code = :org_code \n" +
                            "and mo_code = :mo_code ";
            DataRow moSmtRow = this.masterDaoHelper.selectOne(bsMoSmtSql, moSmtParam);
            if (moSmtRow != null && moSmtRow.existsAndNotEmpty("bom_side")) {
                bsCrtMoPrewkParam.setInt("abom_side", moSmtRow.getInt("bom_side"));
            } else {
                bsCrtMoPrewkParam.setInt("abom_side", 0);
            }
        }
        bsService.bsCrtMoPrewk(bsCrtMoPrewkParam);
    }

    /**
     * 校验工单
     * @param param
     * @return
     */
    private DataRow checkMo(DataRow param) {
        // 制令单编号+组织代码校验制令单
        DataRow moParam = new DataRowImpl();
        // Fails unless the order passes check_type 1, the mo_stat check against 1 and a second
        // check with its own check_type. The phase must also pass checkStatNot against phase_type
        // 3. The returned row carries phase_type, but bsCheckChangeTpForMoFor does not use it.
        moParam.setString("model_code", "bs_mo");
        moParam.setLong("check_type", 1L);
        moParam.setString("org_code", param.getString("org_code"));
        moParam.setString("mo_code", param.getString("mo_code"));
        DataRow moRow = this.checkHelper.checkData(moParam);
        // 校验工单状态
        this.checkHelper.checkStat(moRow, "mo_code", "mo_stat", 1);

        DataRow moRowJudge = DataRowImpl.create();
        moRowJudge.setString("org_code", param.getString("org_code"));
        moRowJudge.setString("mo_code", param.getString("mo_code"));
        moRowJudge.setString("model_code", "bs_mo");
        moRowJudge.setLong("check_type", 6145L);
        this.checkHelper.checkData(moRowJudge);
        // 校验阶段类型
        DataRow phaseParam = new DataRowImpl();
        phaseParam.setString("model_code", "bs_phase");
        phaseParam.setLong("check_type", 9L);
        phaseParam.setString("org_code", param.getString("org_code"));
        phaseParam.setString("phase_code", moRow.getString("phase_code"));
        DataRow phaseRow = this.checkHelper.checkData(phaseParam);

        this.checkHelper.checkStatNot(phaseRow, "phase_code", "phase_type", 3);

        moRow.setInt("phase_type", phaseRow.getInt("phase_type"));
        return moRow;
    }

    private void checkMesMoLb(DataRow param) {
        // Each of these checks is an existence query on a related table for the order. Any row
        // found raises its own message naming the order.
        String sql = "select 1 from mes_mo_lb where org_code=:org_code and mo_code=:mo_code";
        if (this.masterDaoHelper.hasData(sql, param)) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2352", param.getString("mo_code")));
        }
    }

    private void checkBsMnLb(DataRow param) {
        // 存在投料lot时不允许投料
        String sql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code";
        // The query uses bs_mn_lpn keyed by mn_code, bound from param's mo_code.
        if (this.masterDaoHelper.hasData(sql, param)) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2353", param.getString("mo_code")));
        }
    }

    private void checkMesMoEam(DataRow param) {
        String sql = "select 1 from mes_mo_eam where org_code=:org_code and mo_code=:mo_code and is_rel_mo='y' and eam_src = 2";
        if (this.masterDaoHelper.hasData(sql, param)) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2354", param.getString("mo_code")));
        }
    }

    private void checkMesMoPostLd(DataRow param) {
        String sql = "select 1 from mes_mo_post_ld where org_code=:org_code and mo_code=:mo_code and pstld_stat = 1";
        if (this.masterDaoHelper.hasData(sql, param)) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2355", param.getString("mo_code")));
        }
    }

    private void checkBsMoProg(DataRow param) {
        // 检查MO是否存在工单进度，且投入数量大于0，不允许投料
        String sql = "select 1 from bs_mo_prog where org_code=:org_code and mo_code=:mo_code and t_qty > 0";
        if (this.masterDaoHelper.hasData(sql, param)) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2356", param.getString("mo_code")));
        }
    }

    private void checkBsMoProgWp(DataRow param) {
        // 检查MO是否存在工单进度，且投入数量大于0，不允许投料
        String sql = "select 1 from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and wp_tqty > 0";
        if (this.masterDaoHelper.hasData(sql, param)) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2356", param.getString("mo_code")));
        }
    }

    /**
     * 制令单分析异常检查
     */
    private void checkBsAnayInfo() {
        // A global check that is not tied to the order. The lowest active analysis type among 1, 2
        // and 5 is named in bs.msg.0753.
        String sql = "select min(anay_info_type) anay_info_type from bs_anay_info where anay_info_stat=1 and anay_info_type in (1,2,5)";
        DataRow dsAnaly = this.masterDaoHelper.selectOne(sql);
        if (dsAnaly != null && dsAnaly.existsAndNotEmpty("anay_info_type")) {
            String anayInfoType = this.columnMapHelper.getColumnValueName("anay_info_type", dsAnaly.getInt("anay_info_type"));
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0753", anayInfoType));
        }
    }

    //判断建立子工单对原料的处理
    private DataRow createData(DataRow row) {
        // Builds material and option rows from the product's BOM for orders without a plan.
        DataTable dsBomDt = new DataTable();
        DataTable moMnMtrl = new DataTable();
        DataRow result = new DataRowImpl();

        // 校验
        this.checkHelper.checkParams(row, "org_code", 5L);
        this.checkHelper.checkParams(row, "prod_code", 5L);
        // 查询物料BOM并处理
        StringBuilder querSql = new StringBuilder();
        // nn_qty and tn_qty are selected as literal zeros. The is_valid and version conditions are
        // bound from the request row itself.
        querSql.append("select a.is_valid, \n" +
                "b.*, \n" +
                "0 nn_qty, \n" +
                "0 tn_qty \n" +
                "from bs_bom a \n" +
                "left join bs_bom_mtrl b on a.bom_id=b.bom_id \n" +
                "where a.org_code=:org_code \n" +
                "and a.prod_code=:prod_code \n" +
                "and a.is_valid = :is_valid \n");
        String mtrlCode = row.getString("prod_code");
        String orgCode = row.getString("org_code");
        String phaseCode = row.getString("phase_code");
        String prodCode = row.getString("prod_code");
        String bomVer = row.getString("bom_ver");
        String tpCode = row.getString("tp_code");

        // 是否有效
        row.setString("is_valid", "y");
        // 物料控制
        DataRow mtrlParam = DataRowImpl.create();
        // is_valid y was written onto the caller's row to bind :is_valid, so it stays on that row
        // afterwards. The product's is_bomver_ctrl then decides whether the BOM must match bom_ver
        // or must have an empty version.
        mtrlParam.setString("mtrl_code", mtrlCode);
        mtrlParam.setString("org_code", orgCode);
        DataRow mtrlDt = this.getMtrlByMtrlCode(mtrlParam);
        // 物料启用版本控制
        if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
            querSql.append(" and a.bom_ver=:bom_ver ");
        } else {
            querSql.append(" and (a.bom_ver is null or a.bom_ver='') ");
        }
        dsBomDt = this.masterDaoHelper.select(querSql.toString(), row);
        System.out.println("dsBomDt查询出来的数据: " + dsBomDt.getRows());
        // Because of the left join, a BOM header without material rows yields one row with no
        // bom_id from bs_bom_mtrl. Such a row, or no rows at all, raises bs.msg.0707 (with
        // version) or bs.msg.0708.
        List<DataRowImpl> dsBomDtIsNullJude = dsBomDt.stream().filter(o -> o.notExistsOrIsEmpty("bom_id"))
                .collect(Collectors.toList());
        // BOM为空或存在无用料的行时报错
        if (dsBomDt.isEmpty() || dsBomDtIsNullJude.size() > 0) {
            if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0707", prodCode, bomVer, orgCode));
            } else {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0708", prodCode, orgCode));
            }
        }
        // 处理BomDt
        DataRow dealBomDtParam = DataRowImpl.create();
        // createDataForDsBomDt turns the BOM rows into material rows using the request row and the
        // product row. is_smt is passed on whenever the key exists on the request.
        dealBomDtParam.setObject("row", row);
        dealBomDtParam.setObject("ds_bom_dt", dsBomDt);
        dealBomDtParam.setObject("mtrl_dt", mtrlDt);

        if (row.exists("is_smt")) {
            dealBomDtParam.setString("is_smt", "y");
        }

        moMnMtrl = this.bsService.createDataForDsBomDt(dealBomDtParam);

        System.out.println("dsBomDt处理后的数据: " + moMnMtrl.getRows());
        result.setObject("bs_mn_mtrl", moMnMtrl);

        // 根据生成的用料计算sku信息
        Params params = new Params();
        // Options are derived from the generated materials with bsGetMoSkuTn for the same product,
        // phase, route and version.
        params.setString("org_code", orgCode);
        params.setString("prod_code", prodCode);
        params.setString("phase_code", phaseCode);
        params.setObject("ds_mn_mtrl", moMnMtrl);
        params.setString("tp_code", tpCode);
        params.setString("bom_ver", bomVer);

        DataTable tmpOpts = this.bsService.bsGetMoSkuTn(params);
        result.setObject("bs_mn_opts", tmpOpts);
        return result;
    }

    //判断建立子工单对原料的处理（更简化）
    private DataRow createDataForNotIms(DataRow row) {
        // Same BOM lookup as createData, but without the is_valid filter and without options; only
        // bs_mn_mtrl is returned.
        DataTable dsBomDt = new DataTable();
        DataTable dsMnMtrl = new DataTable();
        DataRow result = new DataRowImpl();


        // 校验
        this.checkHelper.checkParams(row, "org_code", 5L);
        this.checkHelper.checkParams(row, "prod_code", 5L);
        // 查询物料BOM并处理
        StringBuilder querSql = new StringBuilder();
        querSql.append("select a.is_valid, \n" +
                "b.*, \n" +
                "0 nn_qty, \n" +
                "0 tn_qty \n" +
                "from bs_bom a \n" +
                "left join bs_bom_mtrl b on a.bom_id=b.bom_id \n" +
                "where a.org_code=:org_code \n" +
                "and a.prod_code=:prod_code ");
        String mtrlCode = row.getString("prod_code");
        String orgCode = row.getString("org_code");
        String bomVer = row.getString("bom_ver");
        String prodCode = row.getString("prod_code");
        // 物料控制
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("mtrl_code", mtrlCode);
        mtrlParam.setString("org_code", orgCode);
        DataRow mtrlDt = this.getMtrlByMtrlCode(mtrlParam);
        // 物料启用版本控制
        if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
            querSql.append(" and a.bom_ver=:bom_ver ");
        } else {
            querSql.append(" and (a.bom_ver is null or a.bom_ver='') ");
        }
        dsBomDt = this.masterDaoHelper.select(querSql.toString(), row);
        List<DataRowImpl> dsBomDtIsNullJude = dsBomDt.stream().filter(o -> o.notExistsOrIsEmpty("bom_id"))
                .collect(Collectors.toList());
        // BOM为空或存在无用料的行时报错
        if (dsBomDt.isEmpty() || dsBomDtIsNullJude.size() > 0) {
            if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0707", prodCode, bomVer, orgCode));
            } else {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0708", prodCode, orgCode));
            }
        }
        // 处理BomDt
        DataRow dealBomDtParam = DataRowImpl.create();
        dealBomDtParam.setObject("row", row);
        dealBomDtParam.setObject("ds_bom_dt", dsBomDt);
        dealBomDtParam.setObject("mtrl_dt", mtrlDt);

        dsMnMtrl = this.bsService.createDataForDsBomDt(dealBomDtParam);

        result.setObject("bs_mn_mtrl", dsMnMtrl);
        return result;
    }

    private void isComplexMo(DataRow params) {
        // Creates the child orders of a complex plan.
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String wplanCode = params.getString("wplan_code");
        int moType = params.getInt("mo_type");
        String prodCode = params.getString("prod_code");
        DataRow wplanParam = DataRowImpl.create();
        wplanParam.setString("org_code", orgCode);
        wplanParam.setString("wplan_code", wplanCode);

        // Children are plans whose vm_wplan_code is this plan and whose own code differs. None
        // raises bs.msg.0540 and exactly one raises bs.msg.0541, so at least two children are
        // required.
        String sonWplanSql = "select * from bs_wplan where org_code= :org_code and vm_wplan_code= :wplan_code and wplan_code<> :wplan_code";
            // 筛选出vm_wplan_code字段等于输入排产计划的记录
        DataTable dsWplan = this.masterDaoHelper.select(sonWplanSql, wplanParam);

        if (dsWplan.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0540", wplanCode));
        }

        if (dsWplan.size() == 1) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0541", wplanCode));
        }

        // Materials (side 0 only) and options of all children are read in two queries, then
        // divided per child by wplan_code in memory.
        String dsMnSql = "select * from bs_wplan_mn_mtrl a where exists(select 1 from bs_wplan x " +
                "where a.org_code=x.org_code and a.wplan_code=x.wplan_code and x. org_code=:org_code and x.vm_wplan_code= :wplan_code and x.wplan_code<> :wplan_code) and bom_side=0";
        String dsOptsSql = "select * from bs_wplan_mn_mtrl_opts a where exists(select 1 from bs_wplan x " +
                "where a.org_code=x.org_code and a.wplan_code=x.wplan_code and x. org_code= :org_code and x.vm_wplan_code= :wplan_code and x.wplan_code<> :wplan_code)";

        DataTable dsMn = this.masterDaoHelper.select(dsMnSql, wplanParam);
        DataTable dsOpts = this.masterDaoHelper.select(dsOptsSql, wplanParam);
            // 遍历计划
        dsWplan.forEach(wplanRow -> {
                String wplanCodeRow = wplanRow.getString("wplan_code");
                DataTable dsSubMn = new DataTable();
                DataTable dsSubOpts = new DataTable();
            for (int i = 0; i < dsMn.size(); i++) {
                DataRow dsMnRow = dsMn.get(i);
                String wplanCodeMn = dsMnRow.getString("wplan_code");
                if (wplanCodeMn.equals(wplanCodeRow)) {
                    dsSubMn.add((DataRowImpl) dsMnRow);
                }
            }
            for (int i = 0; i < dsOpts.size(); i++) {
                DataRow dsOptsRow = dsOpts.get(i);
                    String wplanCodeOpts = dsOptsRow.getString("wplan_code");
                if (wplanCodeOpts.equals(wplanCodeRow)) {
                    dsSubOpts.add((DataRowImpl) dsOptsRow);
                }
            }

                // A child without material rows raises bs.msg.0542 with both plan codes.
                if (dsSubMn.isEmpty()) {
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0542", wplanCode, wplanCodeRow));
                }

                // 新增子工单
                DataRow bsMoParam = DataRowImpl.create();
                // Child order: code child-plan-phase (for example W101-P1), header fields copied
                // from the child plan, mtrl_mp_stat 0, is_cancel y and complex_mo_code pointing to
                // the parent order.
                bsMoParam.setString("mo_code",
                        new StringBuilder(wplanRow.getString("wplan_code"))
                                .append("-")
                                .append(wplanRow.getString("phase_code")).toString());
                bsMoParam.setString("org_code", wplanRow.getString("org_code"));
                bsMoParam.setString("phase_code", wplanRow.getString("phase_code"));
                bsMoParam.setString("wplan_code", wplanRow.getString("wplan_code"));
                bsMoParam.setString("erp_mo", wplanRow.getString("erp_mo"));
                bsMoParam.setInt("mo_type", wplanRow.getInt("mo_type"));
                bsMoParam.setString("prod_code", wplanRow.getString("prod_code"));
                bsMoParam.setString("cust_code", wplanRow.getString("cust_code"));
                bsMoParam.setNumeric("p_qty", wplanRow.getNumeric("p_qty"));
                bsMoParam.setDate("delivery_date", wplanRow.getDate("delivery_date"));
                bsMoParam.setString("is_outs", wplanRow.getString("is_outs"));
                bsMoParam.setString("sup_code", wplanRow.getString("sup_code"));
                bsMoParam.setString("bom_ver", wplanRow.getString("bom_ver"));
                bsMoParam.setString("prod_sku_code", wplanRow.getString("prod_sku_code"));
                bsMoParam.setString("prod_lotno", wplanRow.getString("prod_lotno"));
                bsMoParam.setString("mtrl_lotno", wplanRow.getString("mtrl_lotno"));
                bsMoParam.setInt("mtrl_mp_stat", 0);
                bsMoParam.setString("is_cancel", "y");
                bsMoParam.setString("complex_mo_code", moCode);
                this.masterDaoHelper.insertTable("bs_mo", bsMoParam);
                // 处理用料
            for (int i = 0; i < dsSubMn.size(); i++) {
                // Child materials are re-keyed to the child order with mn_src_type 3. The mo_type
                // 1/2 check uses the parent's mo_type and product.
                DataRow dsSubMnRow = dsSubMn.get(i);
                dsSubMnRow.setString("mn_code", bsMoParam.getString("mo_code"));
                dsSubMnRow.setInt("mn_src_type", 3);
            }
                if (1 == moType || 2 == moType) {
                    DataRow judeParams = DataRowImpl.create();
                    judeParams.setString("prod_code", prodCode);
                    judeParams.setObject("bs_mn_mtrl", dsSubMn);
                    judeParams.setInt("mo_type", moType);
                    this.bsService.judeMoTyeToBsMnMtrl(judeParams);
                }
                this.masterDaoHelper.insertTable("bs_mn_mtrl", dsSubMn);
            for (int i = 0; i < dsSubOpts.size(); i++) {
                DataRow dsSunOptsRow = dsSubOpts.get(i);
                dsSunOptsRow.setString("mn_code", bsMoParam.getString("mo_code"));
            }
                this.masterDaoHelper.insertTable("bs_mn_opts", dsSubOpts);

        });
    }

    /**
     * 获取seq字段最大值加一
     *
     * @param tableName 表名
     * @param refCodes  字段引用
     */
    private long getMaxSql(String tableName, String[] refCodes, DataRow param) {
        // Example: table bs_mo_prog with refCodes {org_code, mo_code} builds "select max(seq) seq
        // from bs_mo_prog where org_code= :org_code and mo_code= :mo_code", and the delete strips
        // the trailing 'and '. A max read as 0 returns 1; otherwise the result is max+1, so rows
        // seq 1 to 3 give 4.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select max(seq) seq from ").append(tableName).append(" where ");
        for (String refCode : refCodes) {
            sqlBuilder.append(refCode).append("= :").append(refCode).append(" and ");
        }
        // 去掉最后一个and
        sqlBuilder.delete(sqlBuilder.length() - 4, sqlBuilder.length());
        DataTable result = this.masterDaoHelper.select(sqlBuilder.toString(), param);
        if (0 == result.get(0).getLong("seq")) {
            return 1;
        } else {
            return result.get(0).getLong("seq") + 1L;
        }

    }

    /**
     * 通过物料编号获取物料
     *
     * @param params
     * @return
     */
    private DataRow getMtrlByMtrlCode(DataRow params) {
        // Validated material read with check_type 1. It is used both for the product and for
        // component lookups.
        DataRow mtrlParams = DataRowImpl.create();
        mtrlParams.setString("model_code", "bs_mtrl");
        mtrlParams.setLong("check_type", 1L);
        mtrlParams.setString("org_code", params.getString("org_code"));
        mtrlParams.setString("mtrl_code", params.getString("mtrl_code"));
        DataRow result = this.checkHelper.checkData(mtrlParams);
        return result;
    }

    /**
     * 判断数值是否为整数
     *
     * @param bs
     * @return
     */
    private boolean isIntValue(BigDecimal bs) {
        // True when truncating to the INT column precision leaves the value unchanged. Example: if
        // that precision has no decimals, 100 counts as whole and 100.5 does not.
        return NumberUtils.equal(bs.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN), bs);
    }

    /**
     * 通过wplancode获取所有信息
     */
    private DataRow getWplanInfo(DataRow params) {
        // Plan read with check_type 1, used to get wplan_stat for the SMT material decision.
        DataRow wplanParams = DataRowImpl.create();
        wplanParams.setString("model_code", "bs_wplan");
        wplanParams.setLong("check_type", 1L);
        wplanParams.setString("org_code" , params.getString("org_code"));
        wplanParams.setString("wplan_code" , params.getString("wplan_code"));
        DataRow result = this.checkHelper.checkData(wplanParams);
        return result;
    }

	/**
	 * 
	 * @Description 重新组装参数，尽量和传入的参数相同
	 * @Methond bsCrtWplanMnForSmt
	 * @param param
	 * @return DataRow
	 */
	private DataRow bsCrtWplanMnForSmt(DataRow param) {
		// Wraps regroupWplanForSmt and, for a side order, createBomSideWplan. The result always
		// holds four tables, and the side tables stay empty for bom_side 0.
		DataRow result = new DataRowImpl();
		DataTable tmpMn = new DataTable();
		DataTable tmpOpts = new DataTable();
		DataTable tmpSideMn = new DataTable();
		DataTable tmpSideOpts = new DataTable();
		// 拆分用料/子件时，传递给完工生产计划的数据
		DataRow regroupWplanResult = bsService.regroupWplanForSmt(param);

		tmpMn = regroupWplanResult.getObject("tmp_mn", DataTable.class);
		tmpOpts = regroupWplanResult.getObject("tmp_opts", DataTable.class);

		// bom_side 为 1 或 2 时另外生成对应面的数据
		if (1 == param.getInt("bom_side") || 2 == param.getInt("bom_side")) {
			// 将组装数量改为0
			tmpOpts.stream().forEach(row -> row.setNumeric("fp_qty", BigDecimal.ZERO));
			// Before the side split, fp_qty on every option is zeroed and both tables are put on
			// the caller's row, which is the row createBomSideWplan reads.
			param.setObject("bs_wplan_mn_mtrl", tmpMn);
			param.setObject("bs_wplan_mn_opts", tmpOpts);
			DataRow bomSideWplanResult = bsService.createBomSideWplan(param);
			// 对应单据物料
			tmpSideMn = bomSideWplanResult.getObject("tmp_side_mn", DataTable.class);
			// 对应单据完工计划
			tmpSideOpts = bomSideWplanResult.getObject("tmp_side_opts", DataTable.class);
		}

		result.setObject("tmp_mn", tmpMn);
		result.setObject("tmp_opts", tmpOpts);
		result.setObject("tmp_side_mn", tmpSideMn);
		result.setObject("tmp_side_opts", tmpSideOpts);
		return result;
	}

	/**
	 * 
	 * @Description 判断物料是否为pcb 并且检查标准用量
	 * @Methond checkMnMtrlIsPcbOrIsPcbTnQtyIsZore
	 * @param row bs_mn_mtrl org_code phase_code
	 */
	private void checkMnMtrlIsPcbOrIsPcbTnQtyIsZore(DataRow row) {
		// Rejects SMT materials based on mtrl_spcl 4 rows and the phase parameter mespp0009. No
		// material rows means there is nothing to check.
		DataTable bsMnMtrl = row.getObject("bs_mn_mtrl", DataTable.class);
		// 如果没有工单用量直接返回
		if (bsMnMtrl.isEmpty()) {
			return;
		}

		// Each material row is read one by one through getMtrlByMtrlCode, which means one
		// validated read per row.
		int mespp0009 = bsPhasePrmService.getInt(row.getString("org_code"), row.getString("phase_code"), "mespp0009", true);

		DataTable isPcbMtrlTable = new DataTable();

		for (int i = 0; i < bsMnMtrl.size(); i++) {
			DataRow mnMtrlRow = bsMnMtrl.get(i);
			DataRow mtrlParam = DataRowImpl.create();
			mtrlParam.setString("org_code", row.getString("org_code"));
			mtrlParam.setString("mtrl_code", mnMtrlRow.getString("mtrl_code"));
			DataRow mtrl = getMtrlByMtrlCode(mtrlParam);
			// 物料特性是pcb板
			if (4 == mtrl.getInt("mtrl_spcl")) {
				isPcbMtrlTable.add((DataRowImpl) mnMtrlRow);
			}
		}

		// 如果有pcb板那么检查标准用量
		boolean isPcb = isPcbMtrlTable.isEmpty();
		// bs.msg.0791 is raised only when mespp0009 is 0 and either no row has mtrl_spcl 4, or
		// some main_code group among those rows has both a main row and a non-main row with tn_qty
		// 0. Example: mespp0009 0 with no mtrl_spcl 4 row raises; mespp0009 1 never raises.
		boolean tnQtyIsZore = false;
		if (isPcbMtrlTable.isNotEmpty()) {
			// 同一mainCode下主料和替代料都有标准用量等于0的物料时标记
			Map<String, List<DataRowImpl>> mainCodeList = isPcbMtrlTable.stream().collect(Collectors.groupingBy(o -> o.getString("main_code")));
			Set<String> mainCodeKey = mainCodeList.keySet();
			for (String mainCode : mainCodeKey) {
				List<DataRowImpl> bsMnMtrlList = mainCodeList.get(mainCode);
				// is_main 是否是主料
				// tn_qty 标准用量
				int mainCodeTnQtyEqZore = bsMnMtrlList.stream().filter(o -> "y".equals(o.getString("is_main")) && NumberUtils.equal(BigDecimal.ZERO, o.getNumeric("tn_qty"))).collect(Collectors.toList()).size();
				int mtrlCodeTnQtyEqZore = bsMnMtrlList.stream().filter(o -> "n".equals(o.getString("is_main")) && NumberUtils.equal(BigDecimal.ZERO, o.getNumeric("tn_qty"))).collect(Collectors.toList()).size();
				if (mainCodeTnQtyEqZore > 0 && mtrlCodeTnQtyEqZore > 0) {
					tnQtyIsZore = true;
				}
			}
		}
		// bs 0791
		boolean hasPcb = 0 == mespp0009 && (isPcb || tnQtyIsZore);
		if (hasPcb) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0791"));
		}
	}

	/**
	 * 根据工单组装数量的变化刷新用料队列
	 */
	public void aboutMoUseBsRefreshQueue(DataRow moRow, BigDecimal pQty, BigDecimal newpQqty, int optSrcType) {
		// bsp0001 为0时按物料逐个刷新，否则按主料分组刷新
		int bsp0001 = bsPhasePrmService.getInt(moRow.getString("org_code"), moRow.getString("phase_code"), "bsp0001", true);
		// 查询当前工单下的用料
		String mnMtrlSql = getMnMtrlSql() + "where bs_mn_mtrl.org_code = :org_code  \nand bs_mn_mtrl.mn_code = :mn_code  \n";
		// Reads all material rows of the order; nothing is queued when there are none. Each change
		// row carries the current nn_qty and tn_qty and a diff of dosage * (newpQqty - pQty). The
		// diff is applied to nn_qty_diff or tn_qty_diff only when the matching current quantity is
		// non-zero. Example: dosage 2, quantity 100 to 120, nn_qty 200 and tn_qty 0 give
		// nn_qty_diff 40 and tn_qty_diff 0.
		DataRow mnParam = DataRowImpl.create();
		mnParam.setString("org_code", moRow.getString("org_code"));
		mnParam.setString("mn_code", moRow.getString("mo_code"));
		DataTable dsMnMtrl = masterDaoHelper.select(mnMtrlSql, mnParam);
		if (dsMnMtrl.isNotEmpty()) {
			if (0 == bsp0001) {
				// When bsp0001 is 0, one queue call is made per distinct mtrl_code, with all rows
				// of that material as ds_change and that material as amtrl_code.
				Map<String, List<DataRowImpl>> mtrlCodeMap = dsMnMtrl.stream().collect(Collectors.groupingBy(o -> o.getString("mtrl_code")));
				Set<String> mtrlCodeKeys = mtrlCodeMap.keySet();
				for (String mtrlCodeKey : mtrlCodeKeys) {
					DataRow queueParam = DataRowImpl.create();
					queueParam.setString("aorg_code", moRow.getString("org_code"));
					queueParam.setString("amo_code", moRow.getString("mo_code"));
					queueParam.setString("amtrl_code", mtrlCodeKey);
					List<DataRowImpl> dsChangeList = mtrlCodeMap.get(mtrlCodeKey);
					List<DataRowImpl> dsChangeParam = new ArrayList<DataRowImpl>(16);
					dsChangeList.forEach(row -> {
						DataRowImpl dsChangeParamRow = new DataRowImpl();
						dsChangeParamRow.setString("mo_code", moRow.getString("mo_code"));
						dsChangeParamRow.setString("main_code", row.getString("main_code"));
						dsChangeParamRow.setString("mtrl_code", row.getString("mtrl_code"));
						dsChangeParamRow.setNumeric("nn_qty", row.getNumeric("nn_qty"));
						dsChangeParamRow.setNumeric("tn_qty", row.getNumeric("tn_qty"));
						BigDecimal changeQty = NumberUtils.multiply(row.getNumeric("dosage"), NumberUtils.subtract(newpQqty, pQty));// (修改后的数量-修改前的数量)*用量
						if (NumberUtils.notEqual(row.getNumeric("nn_qty"), BigDecimal.ZERO)) {
							dsChangeParamRow.setNumeric("nn_qty_diff", changeQty);
						} else {
							dsChangeParamRow.setNumeric("nn_qty_diff", BigDecimal.ZERO);
						}
						if (NumberUtils.notEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
							dsChangeParamRow.setNumeric("tn_qty_diff", changeQty);
						} else {
							dsChangeParamRow.setNumeric("tn_qty_diff", BigDecimal.ZERO);
						}
						dsChangeParam.add(dsChangeParamRow);
					});
					queueParam.setObject("ds_change", dsChangeParam);
					queueParam.setObject("opt_src_type", optSrcType);
					bsQueueCommonService.bsRefreshQueue(queueParam);
				}


			} else {
				// Grouped mode: dealDsMnMtrl returns, for each main_code, a list of main codes
				// handled together. For each distinct main_code present in that result, rows of
				// every listed code are collected. Main rows of the other listed codes report zero
				// diff and their non-main rows the normal diff, while all rows of the current code
				// report the normal diff. One queue call is made per main_code.
				DataRow mainRow = this.bsService.dealDsMnMtrl(dsMnMtrl);

				List<String> dsMnMainCodeList = dsMnMtrl.stream().map(o -> o.getString("main_code")).distinct().collect(Collectors.toList());
				for (String mainCode : dsMnMainCodeList) {
					if (mainRow.exists(mainCode)) {
						List<String> mainCodeList = mainRow.getObject(mainCode, List.class);
						List<DataRowImpl> dsChangeList = new ArrayList<DataRowImpl>(16);
						List<DataRowImpl> dsChangeParam = new ArrayList<DataRowImpl>(16);
						for (String main : mainCodeList) {
							// 相同的main_code都找出来
							dsChangeList.addAll(dsMnMtrl.stream().filter(o -> main.equals(o.getString("main_code"))).collect(Collectors.toList())
							);
							// dsChangeList keeps growing across the listed codes, so each pass
							// filters it again by the code being handled and does not emit rows
							// twice.
							if (!main.equals(mainCode)) {
								// 将所有不相等的物料计算 subtract 主料为0
								dsChangeList.stream().filter(o -> main.equals(o.getString("main_code"))).forEach(row -> {
									DataRowImpl dsChangeParamRow = new DataRowImpl();

									dsChangeParamRow.setString("mo_code", moRow.getString("mo_code"));
									dsChangeParamRow.setString("main_code", row.getString("main_code"));
									dsChangeParamRow.setString("mtrl_code", row.getString("mtrl_code"));
									dsChangeParamRow.setNumeric("nn_qty", row.getNumeric("nn_qty"));
									dsChangeParamRow.setNumeric("tn_qty", row.getNumeric("tn_qty"));
									BigDecimal changeQty = NumberUtils.multiply(row.getNumeric("dosage"), NumberUtils.subtract(newpQqty, pQty));// (修改后的数量-修改前的数量)*用量
									if ("y".equals(row.getString("is_main"))) {
										dsChangeParamRow.setNumeric("nn_qty_diff", BigDecimal.ZERO);
										dsChangeParamRow.setNumeric("tn_qty_diff", BigDecimal.ZERO);
									} else {
										if (NumberUtils.notEqual(row.getNumeric("nn_qty"), BigDecimal.ZERO)) {
											dsChangeParamRow.setNumeric("nn_qty_diff", changeQty);
										} else {
											dsChangeParamRow.setNumeric("nn_qty_diff", BigDecimal.ZERO);
										}
										if (NumberUtils.notEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
											dsChangeParamRow.setNumeric("tn_qty_diff", changeQty);
										} else {
											dsChangeParamRow.setNumeric("tn_qty_diff", BigDecimal.ZERO);
										}
									}
									dsChangeParam.add(dsChangeParamRow);
								});
							} else {
								// 当前主料所在组全部按差值计算
								dsChangeList.stream().filter(o -> main.equals(o.getString("main_code"))).forEach(row -> {
									DataRowImpl dsChangeParamRow = new DataRowImpl();
									dsChangeParamRow.setString("mo_code", moRow.getString("mo_code"));
									dsChangeParamRow.setString("main_code", row.getString("main_code"));
									dsChangeParamRow.setString("mtrl_code", row.getString("mtrl_code"));
									dsChangeParamRow.setNumeric("nn_qty", row.getNumeric("nn_qty"));
									dsChangeParamRow.setNumeric("tn_qty", row.getNumeric("tn_qty"));
									BigDecimal changeQty = NumberUtils.multiply(row.getNumeric("dosage"), NumberUtils.subtract(newpQqty, pQty));// (修改后的数量-修改前的数量)*用量
									if (NumberUtils.notEqual(row.getNumeric("nn_qty"), BigDecimal.ZERO)) {
										dsChangeParamRow.setNumeric("nn_qty_diff", changeQty);
									} else {
										dsChangeParamRow.setNumeric("nn_qty_diff", BigDecimal.ZERO);
									}
									if (NumberUtils.notEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
										dsChangeParamRow.setNumeric("tn_qty_diff", changeQty);
									} else {
										dsChangeParamRow.setNumeric("tn_qty_diff", BigDecimal.ZERO);
									}
									dsChangeParam.add(dsChangeParamRow);
								});
							}
						}

						DataRow queueParam = DataRowImpl.create();
						queueParam.setString("aorg_code", moRow.getString("org_code"));
						queueParam.setString("amo_code", moRow.getString("mo_code"));
						queueParam.setString("amtrl_code", mainCode);

						queueParam.setObject("ds_change", dsChangeParam);
						queueParam.setObject("opt_src_type", optSrcType);
						bsQueueCommonService.bsRefreshQueue(queueParam);
					}
				}


			}
		}
	}

	/**
	 * 
	 * @Description 主要做贴片工单生成BS_MN_MTRL
	 * @Methond createSmtData
	 * @param row org_code prod_code phase_code bom_ver tp_code bom_side not_need_fl_rule p_qty
	 * @return bs_mn_mtrl bs_mn_opts
	 */
	private DataRow createSmtData(DataRow row) {
		// SMT variant of createData. BOM rows are joined to bs_mtrl for mtrl_spcl, filtered by CAD
		// points, converted with point filtering for the order's side, validated, and paired with
		// options from bsGetMoSkuTnForSmt.
		DataTable dsBomDt = new DataTable();
		DataTable moMnMtrl = new DataTable();
		DataRow result = new DataRowImpl();

		checkHelper.checkParams(row, "org_code", 5L);
		checkHelper.checkParams(row, "prod_code", 5L);

		StringBuilder querSql = new StringBuilder();
		// The inner join to bs_mtrl drops BOM rows whose component is not in bs_mtrl for the same
		// org. It also drops BOM headers that have no material rows, since their null component
		// code cannot match.
		querSql.append("select a.is_valid, \n" + "b.*, \n" + "c.mtrl_spcl, \n" + "0 nn_qty, \n" + "0 tn_qty \n" + "from bs_bom a \n" + "left join bs_bom_mtrl b on a.bom_id=b.bom_id \n"
				+ "inner join bs_mtrl c on a.org_code = c.org_code and b.mtrl_code = c.mtrl_code \n" + "where a.org_code=:org_code \n" + "and a.prod_code=:prod_code \n"
				// 只查询有效的BOM
				+ "and a.is_valid = :is_valid \n");
		// 保存一些参数
		String mtrlCode = row.getString("prod_code");
		String orgCode = row.getString("org_code");
		String phaseCode = row.getString("phase_code");
		String prodCode = row.getString("prod_code");
		String bomVer = row.getString("bom_ver");
		String tpCode = row.getString("tp_code");
		int bomSide = row.getInt("bom_side");

		// 强制用来查询有效的数据
		row.setString("is_valid", "y");
		DataRow mtrlParam = DataRowImpl.create();
		mtrlParam.setString("mtrl_code", mtrlCode);
		mtrlParam.setString("org_code", orgCode);
		DataRow mtrlDt = getMtrlByMtrlCode(mtrlParam);
		if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
			querSql.append(" and a.bom_ver=:bom_ver ");
		} else {
			querSql.append(" and (a.bom_ver is null or a.bom_ver='') ");
		}

		dsBomDt = masterDaoHelper.select(querSql.toString(), row);

		// 没有数据或有bom_id为空的数据时报错：有版本控制报 bs.msg.0707，否则报 bs.msg.0708
		// 过滤出bom_id为空的数据
		List<DataRowImpl> dsBomDtIsNullJude = dsBomDt.stream().filter(o -> o.notExistsOrIsEmpty("bom_id")).collect(Collectors.toList());
		// bom_id不为空中查出的有数据
		if (!dsBomDt.isEmpty() && dsBomDtIsNullJude.size() <= 0) {

			// dealDsBomDt edits dsBomDt in place, filtering points and removing rows, before the
			// conversion.
			DataRow dealBomDtFirstParam = DataRowImpl.create();
			dealBomDtFirstParam.setObject("row", row);
			dealBomDtFirstParam.setObject("ds_bom_dt", dsBomDt);
			dealDsBomDt(dealBomDtFirstParam);
			// 处理BOM数据生成需要数据
			DataRow dealBomDtParam = DataRowImpl.create();
			dealBomDtParam.setObject("row", row);
			dealBomDtParam.setObject("ds_bom_dt", dsBomDt);
			dealBomDtParam.setObject("mtrl_dt", mtrlDt);
			dealBomDtParam.setString("need_filter_point_str", "y");
			dealBomDtParam.setString("is_smt", "y");
			dealBomDtParam.setInt("bom_side", bomSide);

			// When not_need_fl_rule is present, the request row gets fl_rule 1 and mo_code '-',
			// and importVerification04 is skipped further down.
			if (row.existsAndNotEmpty("not_need_fl_rule")) {
				row.setInt("fl_rule", 1);
				row.setString("mo_code", "-");
			}
			moMnMtrl = this.bsService.createDataForDsBomDt(dealBomDtParam);
			moMnMtrl.forEach(o -> {
				o.setString("phase_code", row.getString("phase_code"));
				o.setString("prod_code", row.getString("prod_code"));
			});
			result.setObject("bs_mn_mtrl", moMnMtrl);
			// Validation chain on the generated rows. Most wrappers hide rows that already carry
			// _error_message_ from the BsService check and append them afterwards.
			// importVerification05 and importVerification13 apply their rules locally.
			importVerification02(moMnMtrl, "n");
			importVerification03(moMnMtrl, "n");
			importVerification06(moMnMtrl, "n");
			if (row.notExistsOrIsEmpty("not_need_fl_rule")) {
				importVerification04(moMnMtrl, "n");
			}
			importVerification05(moMnMtrl);
			importVerification07(moMnMtrl, "n");
			importVerification11(moMnMtrl, row.getNumeric("p_qty"), "n");
			importVerification13(moMnMtrl, "n");
			Params params = new Params();
			params.setString("org_code", orgCode);
			params.setString("prod_code", prodCode);
			params.setString("phase_code", phaseCode);
			params.setObject("ds_mn_mtrl", moMnMtrl);
			params.setString("tp_code", tpCode);
			params.setString("bom_ver", bomVer);
			DataTable tmpOpts = bsService.bsGetMoSkuTnForSmt(params);
			result.setObject("bs_mn_opts", tmpOpts);
			return result;
		} else {
			// No BOM rows, or rows without bom_id, give bs.msg.0707 when the product is
			// version-controlled and bs.msg.0708 otherwise.
			if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0707", prodCode, bomVer, orgCode));
			} else {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0708", prodCode, orgCode));
			}
		}
	}

    /**
     * 按产品CAD位点过滤组成中的位点, 并移除没有有效位点的组成.
     *
     * @param param row=单据明细数据, ds_bom_dt=单据组成
     */
    private void dealDsBomDt(DataRow param) {

        // Filters BOM rows in place against the product's CAD points for the order's side. Only
        // mtrl_spcl 1 rows are checked, and the rest are left as they are.
        DataTable dsBomDt = param.getObject("ds_bom_dt", DataTable.class);

        DataRow row = param.getObject("row", DataRow.class);
        String orgCode = row.getString("org_code");
        String prodCode = row.getString("prod_code");
        String phaseCode = row.getString("phase_code");
        int bomSide = row.getInt("bom_side");
        int mesp0077Value = bsPhasePrmService.getInt(orgCode,
            phaseCode,
            "mesp0077",
            false);

        // Whole-board orders (side 0) and phases whose mesp0077 is 0 skip the point filtering
        // entirely.
        if (0 == bomSide || 0 == mesp0077Value) {
            return;
        }

        // 同一位点处理.
        DataTable dsSubBom = new DataTable();
        // 筛选mtrl_spcl为1的组成
        dsSubBom.addRows(dsBomDt
            .stream()
            .filter((DataRow datarow) -> (1 == datarow.getInt("mtrl_spcl")))
            .collect(Collectors.toList()));
        // 子表为空就返回
        if (dsSubBom.isEmpty()) {
            return;
        }

        // CAD points of the product for this side; side_flag is bound to bom_side.
        String dsCadSql = "select point_loc \n"
            + "from bs_cad_point \n"
            + "where org_code=:org_code \n"
            + "and prod_code=:prod_code \n"
            + "and side_flag=:bom_side";
        DataRow dsCadParam = DataRowImpl.create();
        dsCadParam.setString("org_code", orgCode);
        dsCadParam.setString("prod_code", prodCode);
        dsCadParam.setInt("bom_side", bomSide);
        DataTable dsCad = masterDaoHelper.select(dsCadSql, dsCadParam);

        // CAD位点为空时的处理.
        if (dsCad.isEmpty()) {
            // 产品没有CAD数据时报错.
            String existCadSql = "select 1 \n"
                + "from bs_cad \n"
                + "where org_code=:org_code \n"
                + "and prod_code=:prod_code";
            // No points for the side: a product with no bs_cad row at all raises bs.msg.2383.
            // Otherwise every mtrl_spcl 1 row is removed by seq and the other rows stay.
            if (!masterDaoHelper.hasData(existCadSql, dsCadParam)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2383",
                    orgCode,
                    prodCode));
            }
            // 点位为空则删除子组成
            List<Long> subSeqList = dsSubBom
                .stream()
                .map((datarow) -> datarow.getLong("seq"))
                .collect(Collectors.toList());
            List<DataRowImpl> notEqSeq = dsBomDt
                .stream()
                .filter((datarow) -> !subSeqList.contains(datarow.getLong("seq")))
                .collect(Collectors.toList());
            dsBomDt.clear();
            dsBomDt.addRows(notEqSeq);

            return;
        }

        // 获取BOM所有子阶ds_sub物料信息.
        DataTable dsMtrl = new DataTable();
        // splitList cuts the component codes into groups of at most 500, one query per group, and
        // the results are appended together.
        List<String> mtrlCodeList = dsSubBom
            .stream()
            .map((datarow) -> datarow.getString("mtrl_code"))
            .collect(Collectors.toList());
        String mtrlSql =
            this.getMtrlSql() + " where org_code = :org_code and mtrl_code in (:mtrl_code_list)";
        // 数据库的IN 500为单位拆分
        List<List<String>> mtrlCodeListForLoop = BsUtils.splitList(mtrlCodeList, 500);
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", orgCode);
        for (List<String> mtrlCodeListGroup : mtrlCodeListForLoop) {
            mtrlParam.setObject("mtrl_code_list", mtrlCodeListGroup);
            DataTable dsMtrlGroup = masterDaoHelper.select(mtrlSql, mtrlParam);
            dsMtrl.addRows(dsMtrlGroup.getRows());
        }

        // 清理超出位点明细
        for (int i = 0; i < dsSubBom.size(); i++) {
            DataRow dsSubBomRow = dsSubBom.get(i);
            // Rows whose component is missing from bs_mtrl are skipped. An empty point_str raises
            // bs.msg.2385 when the component is version-controlled (with the order's bom_ver), and
            // bs.msg.2384 otherwise.
            boolean judge = dsMtrl
                .stream()
                .anyMatch((DataRow da) -> orgCode.equals(da.getString("org_code"))
                    && dsSubBomRow.getString("mtrl_code").equals(da.getString("mtrl_code")));
            if (judge) {
                DataRow mtrlDt = dsMtrl
                    .stream()
                    .filter((DataRow da) -> orgCode.equals(da.getString("org_code"))
                        && dsSubBomRow.getString("mtrl_code").equals(da.getString("mtrl_code")))
                    .collect(Collectors.toList())
                    .get(0);

                String pointStr = dsSubBomRow.getString("point_str");
                if (pointStr.isEmpty()) {
                    // 空子表点位信息则抛错
                    if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2385",
                            dsSubBomRow.getString("mtrl_code"),
                            prodCode,
                            row.getString("bom_ver")));
                    }
                    else {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2384",
                            dsSubBomRow.getString("mtrl_code"),
                            prodCode));
                    }
                }
                else {
                    // 解析位点数组
                    String[] pointArr = pointStr.split(",");
                    // Example: point_str R1,R2,R3 with CAD points {R1,R3} becomes R1,R3 with
                    // dosage 2. If no point remains, every BOM row with that seq is removed.
                    List<String> pointList = Arrays.asList(pointArr);
                    // 计算保留的位点信息
                    List<String> cadList = dsCad
                        .stream()
                        .map((DataRow d) -> d.getString("point_loc"))
                        .collect(Collectors.toList());
                    List<String> existDsCade = pointList
                        .stream()
                        .filter(cadList::contains)
                        .collect(Collectors.toList());
                    // 保留数组位点为空时，移除行数据
                    if (existDsCade.isEmpty()) {
                        List<DataRowImpl> notEqSeqResult = dsBomDt
                            .stream()
                            .filter((DataRow datarow) -> !(datarow.getLong("seq")
                                == dsSubBomRow.getLong("seq")))
                            .collect(Collectors.toList());
                        dsBomDt.clear();
                        dsBomDt.addRows(notEqSeqResult);
                    }
                    else {
                        String newStr = String.join(",", existDsCade);
                        dsBomDt
                            .stream()
                            .filter((DataRow datarow) -> dsSubBomRow.getLong("seq")
                                == datarow.getLong("seq"))
                            .forEach((DataRow row2) -> {
                                row2.setString("point_str", newStr);
                                row2.setNumeric("dosage", BigDecimal.valueOf(existDsCade.size()));
                            });
                    }
                }
            }
        }
    }

    /**
     * 非主转物点位相同.
     *
     * @param dataTable 导入数据DataTable
     */
    private void judgeMnMtrlTablePointEq(DataTable dataTable) {
        // 过滤出非主料且有点位的数据
        List<DataRowImpl> notMainList = dataTable
            .stream()
            .filter((DataRow datarow) -> "n".equals(datarow.getString("is_main"))
                && datarow.existsAndNotEmpty("point_str"))
            .collect(Collectors.toList());
        // Each substitute row with points must carry exactly the point string of its main row,
        // which is the row whose mtrl_code equals the substitute's main_code and whose is_main is
        // y. Example: main M1 with R1,R2 and substitute S1 with R1,R2 pass; S1 with R1 alone
        // raises bs.msg.0450. Without such a main row, get(0) on the empty list throws
        // IndexOutOfBoundsException.
        notMainList.forEach((DataRow row) -> {
            String mainCode = row.getString("main_code");
            DataRowImpl mainCodeRow = dataTable
                .stream()
                .filter((DataRow datarow) -> mainCode.equals(datarow.getString("mtrl_code"))
                    && "y".equals(datarow.getString("is_main")))
                .collect(Collectors.toList())
                .get(0);
            String pointCode = mainCodeRow.getString("point_str");
            // 如果本行点位为空而主料行点位不为空，或者点位值不等于主料行的点位，则抛出异常
            boolean jude = (row.notExistsOrIsEmpty("point_str")
                && mainCodeRow.existsAndNotEmpty("point_str"))
                || !row.getString("point_str").equals(pointCode);
            if (jude) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0450",
                    row.getString("mtrl_code"),
                    mainCodeRow.getString("mtrl_code")));
            }
        });
    }

    private void judgeMnMtrlPoint(DataTable dataTable, String prodCode, String orgCode) {
        // Validates generated SMT materials. Every material must exist and be valid. Main rows of
        // mtrl_spcl 1 that have points are checked for count, duplicates, CAD membership and
        // overlap with other mains.
        DataTable dsMtrl = new DataTable();
        String mtrlSql =
            "select org_code, \n" + "mtrl_code, \n" + "mtrl_spcl, \n" + "is_valid \n"
                + "from bs_mtrl \n" + "where org_code = :org_code \n"
                + "and mtrl_code in (:mtrl_code_list)";
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", orgCode);
        List<String> mtrlCodeList = dataTable
            .stream()
            .map((DataRow o) -> o.getString("mtrl_code"))
            .distinct()
            .collect(Collectors.toList());
        if (!mtrlCodeList.isEmpty()) {
            List<List<String>> mtrlCodeListForLoop = BsUtils.splitList(mtrlCodeList, 500);
            for (List<String> mtrlCodeListGroup : mtrlCodeListForLoop) {
                mtrlParam.setObject("mtrl_code_list", mtrlCodeListGroup);
                DataTable mtrlGroup = masterDaoHelper.select(mtrlSql, mtrlParam);
                dsMtrl.addRows(mtrlGroup.getRows());
            }
        }
        String cadSql =
            "select org_code,prod_code from bs_cad where org_code = :org_code and prod_code = :prod_code";
        DataRow bsCadParam = DataRowImpl.create();
        bsCadParam.setString("org_code", orgCode);
        bsCadParam.setString("prod_code", prodCode);
        // CAD points are loaded only when the product has a bs_cad row. Without one, the CAD
        // membership check below is skipped.
        DataRow bsCadDataRow = masterDaoHelper.selectOne(cadSql, bsCadParam);
        List<String> cadPointStrList = new ArrayList<>(16);
        if (bsCadDataRow != null) {
            String cadPointSql =
                this.getCadPointSql() + "where org_code =:org_code \n" + "and prod_code = :prod_code";
            DataTable result = masterDaoHelper.select(cadPointSql, bsCadParam);
            result.stream().forEach((DataRow o) -> {
                cadPointStrList.add(o.getString("point_loc"));
            });
        }
        Map<String, List<String>> locStrSplitMap = new HashMap<>(16);
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow row = dataTable.get(i);
            // org_code is written onto each row before the lookups, and the undefined and
            // not-enabled messages are built from that row.
            row.setString("org_code", orgCode);
            if (dsMtrl.stream().noneMatch((DataRow o) -> row.getString("mtrl_code").equals(o.getString(
                "mtrl_code")))) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(row,
                    "mtrl_code",
                    "org_code"));
            }
            DataRow mtrlRow = dsMtrl
                .stream()
                .filter((DataRow o) -> row.getString("mtrl_code").equals(o.getString("mtrl_code")))
                .collect(Collectors.toList())
                .get(0);
            // 物料必须有效
            boolean isValid = "y".equals(mtrlRow.getString("is_valid"));
            BusinessAssertion.isTrue(isValid, checkHelper.getColumnNotEnableMsg(mtrlRow,
                "mtrl_code",
                "org_code"));
            boolean flag = "y".equals(row.getString("is_main"))
                && 1 == mtrlRow.getInt("mtrl_spcl")
                && row.existsAndNotEmpty("point_str");
            if (flag) {
                // 解析位点信息, 计算位点数量和位点字符串
                DataRow pointParam = DataRowImpl.create();
                pointParam.setString("point_str", row.getString("point_str"));
                // 不指定分隔符和范围符
                pointParam.setString("split_char", null);
                pointParam.setString("range_char", null);

                // bsExplainPointStr with the default separators returns loc_num and an expanded
                // comma list loc_str. Dosage must equal loc_num; for example, dosage 3 with two
                // points raises bs.msg.0534.
                DataRow pointRow = bsService.bsExplainPointStr(pointParam);
                int locNum = pointRow.getInt("loc_num");
                String locStr = pointRow.getString("loc_str");
                // 1.点位数量与用量比较
                if (NumberUtils.notEqual(row.getNumeric("dosage"), new BigDecimal(locNum))) {
                    String errMsg = messageHelper.getAsFormat("bs.msg.0534",
                        row.getString("mtrl_code"),
                        row.getNumeric("dosage"),
                        locNum);
                    throw new BusinessException(errMsg);
                }
                // 2.点位字符串中是否有重复点位.
                StringBuilder str = new StringBuilder();
                String[] locStrSplit = locStr.split(",");
                // Counts each point. Any point seen more than once is listed, joined by the
                // stop-sign text, in bs.msg.0535. Example: R1,R2,R1 lists R1.
                List<String> collect = Arrays
                    .stream(locStrSplit)
                    .collect(Collectors.toMap(e -> e, e -> 1, Integer::sum))
                    .entrySet()
                    .stream()
                    .filter((Map.Entry<String, Integer> entry) -> entry.getValue() > 1)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    for (String isImport : collect) {
                        if (str.length() > 0) {
                            str.append(messageHelper.get("common.stopsign"));
                        }
                        str.append(isImport);
                    }
                    String errMsg = messageHelper.getAsFormat("bs.msg.0535",
                        row.getString("mtrl_code"),
                        str.toString());
                    throw new BusinessException(errMsg);
                }
                // 3.点位字符串是否不在CAD位点中
                if (!cadPointStrList.isEmpty()) {
                    // Points outside the CAD set do not throw. bs.msg.0537 is stored in
                    // _error_message_ on the main row and on substitutes of the same main_code
                    // whose mtrl_code differs from it, and only when the main row has no message
                    // yet.
                    StringBuilder notDefinStr = new StringBuilder();
                    Arrays
                        .asList(locStrSplit)
                        .forEach((String o) -> {
                            if (!cadPointStrList.contains(o)) {
                                if (notDefinStr.length() > 0) {
                                    notDefinStr.append(messageHelper.get("common.stopsign"));
                                }
                                notDefinStr.append(o);
                            }
                        });
                    if (notDefinStr.length() > 0
                        && !notDefinStr.toString().isEmpty()
                        && row.notExistsOrIsEmpty("_error_message_")) {
                        String errMsg = messageHelper.getAsFormat("bs.msg.0537",
                            row.getString("mtrl_code"),
                            notDefinStr.toString(),
                            prodCode);
                        dataTable
                            .stream()
                            .filter((DataRow o) -> row
                                .getString("main_code")
                                .equals(o.getString("main_code"))
                                && "n".equals(o.getString("is_main"))
                                && !o.getString("mtrl_code").equals(o.getString("main_code")))
                            .forEach((DataRow o) -> {
                                o.setString("_error_message_", errMsg);
                            });
                        row.setString("_error_message_", errMsg);
                    }
                }
                // Remembers the main's expanded points under its main_code for the overlap pass.
                locStrSplitMap.put(row.getString("main_code"), Arrays.asList(locStrSplit));
            }
        }
        // 4.各主料之间的点位是否重复
        for (int j = 0; j < dataTable.size(); j++) {
            // Overlap pass: for each qualifying main, its own entry is removed from the map and
            // its points are intersected with every remaining entry; any shared point raises
            // bs.msg.0536. Example: M1 with R1,R2 and M2 with R2,R3 raise on M1 naming R2. Because
            // entries are removed, each pair is compared once.
            DataRow rowJ = dataTable.get(j);
            rowJ.setString("org_code", orgCode);
            DataRow mtrlRowj = dsMtrl
                .stream()
                .filter((DataRow o) -> rowJ.getString("mtrl_code").equals(o.getString("mtrl_code")))
                .collect(Collectors.toList())
                .get(0);
            boolean flagj = "y".equals(rowJ.getString("is_main"))
                && 1 == mtrlRowj.getInt("mtrl_spcl")
                && rowJ.existsAndNotEmpty("point_str");
            StringBuilder str = new StringBuilder();
            if (flagj) {
                DataRow pointParamJ = DataRowImpl.create();
                pointParamJ.setString("split_char", null);
                pointParamJ.setString("range_char", null);
                pointParamJ.setString("point_str", rowJ.getString("point_str"));
                DataRow pointRowJ = bsService.bsExplainPointStr(pointParamJ);
                String locStrJ = pointRowJ.getString("loc_str");
                String[] locStrSplitJ = locStrJ.split(",");
                if (!locStrSplitMap.isEmpty()) {
                    locStrSplitMap.remove(rowJ.getString("main_code"));
                    Set<String> mainCodeKeys = locStrSplitMap.keySet();
                    for (String mainCodeKey : mainCodeKeys) {
                        // 获取交集
                        HashSet<String> set1 = new HashSet<>(locStrSplitMap.get(mainCodeKey));
                        HashSet<String> set2 = new HashSet<>(Arrays.asList(locStrSplitJ));
                        List<String>
                            collect2 =
                            set1.stream().filter(set2::contains).collect(Collectors.toList());
                        if (!collect2.isEmpty()) {
                            for (String isImport : collect2) {
                                if (str.length() > 0) {
                                    str.append(messageHelper.get("common.stopsign"));
                                }
                                str.append(isImport);
                            }
                            String errMsg = messageHelper.getAsFormat("bs.msg.0536",
                                rowJ.getString("mtrl_code"),
                                str.toString());
                            throw new BusinessException(errMsg);
                        }
                    }
                }
            }
        }

    }

    /**
     * 外部导入组成材料 - 组成材料规则校验2.
     *
     * @param dataTable dt_mn_mtrl
     * @param isImport  是否导入的标志
     */
    private void importVerification02(DataTable dataTable, String isImport) {

        // Rows that already carry _error_message_ are taken out, so the BsService rule sees only
        // clean rows. They are then appended at the end of the table, which changes their
        // position.
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable
            .stream()
            .filter((DataRow datarow) -> datarow.existsAndNotEmpty("_error_message_"))
            .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification02(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * Same hide, check and restore pattern as importVerification02.
     */
    private void importVerification03(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable
            .stream()
            .filter((DataRow datarow) -> datarow.existsAndNotEmpty("_error_message_"))
            .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification03(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * Same hide, check and restore pattern, calling the BsService rule numbered 06.
     */
    private void importVerification06(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable
            .stream()
            .filter((DataRow datarow) -> datarow.existsAndNotEmpty("_error_message_"))
            .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification06(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * Same pattern; the BsService call receives an extra y argument.
     */
    private void importVerification04(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable
            .stream()
            .filter((DataRow datarow) -> datarow.existsAndNotEmpty("_error_message_"))
            .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification04(dataTable, isImport, "y");

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 组成材料与主料组合重复校验.
     *
     * @param dataTable 导入数据DataTable
     */
    private void importVerification05(DataTable dataTable) {
        // 导入数据中同一组成材料与主料的组合出现多次时给出提示
        Map<String, Integer> mtrlCodeAndMainCodeMap = new HashMap<>(16);
        // 先把所有的组成材料和主料组合登记
        for (int i = 0; i < dataTable.getRows().size(); i++) {
            // The first pass registers every mtrl_code-main_code key at 0. The second pass counts
            // occurrences and throws bs.msg.0447 on the second one. Example: two rows S1-M1 raise
            // when the second is reached.
            DataRow row = dataTable.getRows().get(i);
            String key = row.getString("mtrl_code") + "-" + row.getString("main_code");
            mtrlCodeAndMainCodeMap.put(key, 0);
        }
        // 再遍历数据 重新put次数
        for (int i = 0; i < dataTable.getRows().size(); i++) {
            DataRow mnRow = dataTable.getRows().get(i);
            String key = mnRow.getString("mtrl_code") + "-" + mnRow.getString("main_code");
            // 循环中的判空
            if (mtrlCodeAndMainCodeMap.containsKey(key)) {
                // put+1
                Integer someCoutn = mtrlCodeAndMainCodeMap.get(key);
                mtrlCodeAndMainCodeMap.put(key, ++someCoutn);
            }
            // 等于0个或者1个直接跳过 大于一个就抛出异常 错误提示
            if (mtrlCodeAndMainCodeMap.get(key) > 1) {
                throw new BusinessException(messageHelper.getAsFormat(
                    "bs.msg.0447",
                    mnRow.getString("mtrl_code"),
                    mnRow.getString("main_code")));
            }
        }
    }

    /**
     * 外部导入组成材料 - 组成材料规则校验7.
     *
     * @param dataTable dt_mn_mtrl
     * @param isImport  是否导入的标志
     */
    private void importVerification07(DataTable dataTable, String isImport) {

        // Same hide, check and restore pattern, calling the BsService rule numbered 07.
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable
            .stream()
            .filter((DataRow datarow) -> datarow.existsAndNotEmpty("_error_message_"))
            .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification07(dataTable, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 外部导入组成材料 - 组成材料规则校验11.
     *
     * @param dataTable dt_mn_mtrl
     * @param pQty      单据母件数量
     * @param isImport  是否导入的标志
     */
    private void importVerification11(DataTable dataTable, BigDecimal pQty, String isImport) {

        // Same pattern, also passing the order's p_qty to the BsService rule.
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable
            .stream()
            .filter((DataRow datarow) -> datarow.existsAndNotEmpty("_error_message_"))
            .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        bsService.importVerification11(dataTable, pQty, isImport);

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 外部导入组成材料 - 组成材料规则校验13.
     *
     * @param dataTable 组成材料dt_mn_mtrl
     * @param isImport  是否导入的标志
     */
    private void importVerification13(DataTable dataTable, String isImport) {

        // Locally, every remaining row with mtrl_spcl 4 must have dosage 1. With isImport y the
        // message goes into _error_message_; otherwise it is thrown.
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable
            .stream()
            .filter((DataRow datarow) -> datarow.existsAndNotEmpty("_error_message_"))
            .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        dataTable.forEach((DataRow row) -> {
            if (4 == row.getInt("mtrl_spcl")
                && NumberUtils.notEqual(BigDecimal.ONE, row.getNumeric("dosage"))) {
                // mtrl_spcl为4的物料用量必须为1
                String mtrlSpclValue =
                    columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl"));
                if (!"y".equals(isImport)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2978",
                        row.getString("mtrl_code"),
                        mtrlSpclValue));
                }
                else {
                    row.setString("_error_message_",
                        messageHelper.getAsFormat("bs.msg.2978",
                            row.getString("mtrl_code"),
                            mtrlSpclValue));
                }
            }
        });

        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 工单组成材料信息语句.
     *
     * @return sql
     */
    public String getMnMtrlSql() {
        // Material column list ending with the table name and no where clause.
        // aboutMoUseBsRefreshQueue appends its own conditions.
        return "select \n"
            + "org_code, \n"
            + "mn_code, \n"
            + "seq, \n"
            + "mn_src_type, \n"
            + "mtrl_code, \n"
            + "dosage, \n"
            + "nn_qty, \n"
            + "tn_qty, \n"
            + "nn_qty_s, \n"
            + "tn_qty_s, \n"
            + "is_main, \n"
            + "main_code, \n"
            + "point_str, \n"
            + "fl_day, \n"
            + "third_rwn, \n"
            + "not_merge, \n"
            + "audit_uncmp_qty, \n"
            + "audit_cmp_qty \n"
            + "from bs_mn_mtrl \n";
    }

    /**
     * 工单组成可选.
     *
     * @return sql
     */
    public String getMnOptsSql() {
        // Option column list without a where clause. saveMasMo and saveSmtMo append conditions on
        // org_code and mn_code.
        return "select \n"
            + "org_code, \n"
            + "mn_code, \n"
            + "seq, \n"
            + "sub_seq, \n"
            + "mtrl_code, \n"
            + "lotno, \n"
            + "sku_code, \n"
            + "sku_grp_code, \n"
            + "sup_code, \n"
            + "sku_mn_qty, \n"
            + "audit_uncmp_qty, \n"
            + "audit_cmp_qty \n"
            + "from bs_mn_opts  \n";
    }

    /**
     * 工单可用仓库.
     *
     * @return sql
     */
    public String getMnStoreSql() {
        // Store column list ending after the table name, so a caller must append its own where
        // clause.
        return "select \n"
            + "org_code, \n"
            + "mn_code, \n"
            + "store_code \n"
            + "from bs_mn_store \n";
    }

    /**
     * 工艺流程卡方案组成查询.
     *
     * @return sql
     */
    public String getMoTpStruSql() {
        // Route structure column list, including the preceding-step columns, with no where clause.
        return "select \n"
            + "bs_mo_tpstru_id, \n"
            + "org_code, \n"
            + "mo_code, \n"
            + "tp_code, \n"
            + "tp_seq, \n"
            + "wp_code, \n"
            + "pre_tp_seq, \n"
            + "pre_wp_code, \n"
            + "is_pre_pass, \n"
            + "pre_tp_clct_seq, \n"
            + "pre_clct_wp_code, \n"
            + "is_pre_clct_pass \n"
            + "from bs_mo_tpstru \n";
    }

    /*
     *  生产工单
     */
    public String getBsMo(){
        // Header column list of bs_mo with no where clause; the caller adds its own conditions.
        String sql = "select \n"
                + "org_code, \n"
                + "mo_code, \n"
                + "phase_code, \n"
                + "wplan_code, \n"
                + "erp_mo, \n"
                + "mo_type, \n"
                + "prod_code, \n"
                + "cust_code, \n"
                + "p_qty, \n"
                + "init_pbdate, \n"
                + "init_pedate, \n"
                + "delivery_date, \n"
                + "is_outs, \n"
                + "sup_code, \n"
                + "bom_ver, \n"
                + "pt_code, \n"
                + "cal_res_type, \n"
                + "tp_code, \n"
                + "mo_stat, \n"
                + "mo_mp_stat, \n"
                + "mo_mp_bdate, \n"
                + "mo_mp_edate, \n"
                + "pm_dpart, \n"
                + "mtrl_mp_stat, \n"
                + "mo_omtrl_type, \n"
                + "is_over, \n"
                + "mo_grp, \n"
                + "mo_grp_type, \n"
                + "is_bonded, \n"
                + "is_prochk, \n"
                + "prochk_by, \n"
                + "prochk_date, \n"
                + "prod_sku_code, \n"
                + "prod_lotno, \n"
                + "sku_src, \n"
                + "mtrl_lotno, \n"
                + "is_cancel, \n"
                + "cancel_date, \n"
                + "cancel_user, \n"
                + "cancel_cause, \n"
                + "fl_rule, \n"
                + "rcv_type, \n"
                + "rcv_stat, \n"
                + "rcv_bdate, \n"
                + "rcv_edate, \n"
                + "include_pos, \n"
                + "is_tf_lock, \n"
                + "tf_lock_date, \n"
                + "is_complex_mo, \n"
                + "complex_mo_code, \n"
                + "vm_store_code, \n"
                + "have_paused, \n"
                + "is_mtrlover, \n"
                + "mo_code_src, \n"
                + "lbcre_type, \n"
                + "init_lbtype_code, \n"
                + "lb_stdqty, \n"
                + "lbrule_code, \n"
                + "olbrule_code, \n"
                + "label_temp_code, \n"
                + "pspl_fst_type \n"
                + "from bs_mo \n";
        return sql;
    }

    /*
     *  工单排程工序
     */
    public String getMoSchedWp(){
        // Step schedule column list of bs_mo_sched_wp with no where clause.
        String sql = "select \n"
                + "org_code, \n"
                + "mo_code, \n"
                + "seq, \n"
                + "mo_tpwp_id, \n"
                + "wu_code, \n"
                + "p_qty, \n"
                + "wp_pbdate, \n"
                + "wp_pedate, \n"
                + "std_cy, \n"
                + "person_num, \n"
                + "is_cancel \n"
                + "from bs_mo_sched_wp \n";
        return sql;
    }

    /*
     *  APS工单排程单身
     */
    public String getApsWpSchedDt(){
        // Column list of the APS step schedule detail table with no where clause.
        String sql = "select \n"
                + "global_id, \n"
                + "org_code, \n"
                + "aps_wp_code, \n"
                + "seq, \n"
                + "sub_seq, \n"
                + "is_thisnew, \n"
                + "mo_tpwp_id, \n"
                + "tp_code, \n"
                + "tp_seq, \n"
                + "wp_code, \n"
                + "wu_code, \n"
                + "p_qty, \n"
                + "remain_qty, \n"
                + "rem_minutes, \n"
                + "wp_pbdate, \n"
                + "wp_pedate, \n"
                + "std_cy, \n"
                + "person_num, \n"
                + "par_wp_grp, \n"
                + "par_wp_grp_type, \n"
                + "def_pbdate, \n"
                + "wp_work_type, \n"
                + "aps_pbdate, \n"
                + "aps_pedate \n"
                + "from bs_aps_wp_sched_dt \n";
        return sql;
    }

    /*
     *  APS工单排程单头
     */
    public String getApsWpSchedHd(){
        // Column list of the APS schedule header table with no where clause.
        String sql = "select \n"
                + "global_id, \n"
                + "org_code, \n"
                + "aps_wp_code, \n"
                + "seq, \n"
                + "mo_code, \n"
                + "mo_stat, \n"
                + "is_thisnew, \n"
                + "phase_code, \n"
                + "wplan_code, \n"
                + "wplan_code_par, \n"
                + "erp_mo, \n"
                + "mo_type, \n"
                + "mo_mp_stat, \n"
                + "prod_code, \n"
                + "cust_code, \n"
                + "pbdate, \n"
                + "pedate, \n"
                + "p_qty, \n"
                + "delivery_date, \n"
                + "tp_code, \n"
                + "pt_code, \n"
                + "pl_code, \n"
                + "bom_side, \n"
                + "vm_store_code, \n"
                + "def_pbdate, \n"
                + "aps_pbdate, \n"
                + "aps_pedate \n"
                + "from bs_aps_wp_sched_hd \n";
        return sql;
    }

    /*
     *  物料主档
     */
    public String getMtrlSql(){
        // Material master columns. dealDsBomDt appends a where clause with org_code and an IN
        // list.
        String sql = "select \n"
                + "org_code, \n"
                + "mtrl_code, \n"
                + "mtrl_name, \n"
                + "mtrl_desc, \n"
                + "erp_mtrl_code, \n"
                + "mtype_code, \n"
                + "mtrl_spcl, \n"
                + "mtrl_ptype, \n"
                + "phase_code, \n"
                + "prod_model, \n"
                + "pack_qty, \n"
                + "min_sk_qty, \n"
                + "max_sk_qty, \n"
                + "mtrl_lev, \n"
                + "mg_type, \n"
                + "is_use_sku, \n"
                + "munit, \n"
                + "pkg_cap, \n"
                + "is_msd, \n"
                + "is_led, \n"
                + "sl_code, \n"
                + "is_mtrl_crs, \n"
                + "is_bomver_ctrl, \n"
                + "nctl_ld, \n"
                + "std_warn_fpy, \n"
                + "std_warn_fr, \n"
                + "is_lb_mp, \n"
                + "is_ld_qc, \n"
                + "store_code, \n"
                + "domain_type, \n"
                + "is_sample_qc, \n"
                + "prewk_type_code, \n"
                + "is_valid \n"
                + "from bs_mtrl \n" ;
        return sql;
    }

    /*
     *  工单排投措施表
     */
    public String getMoSmt(){
        // bs_mo_smt column list, matching the fields saveSmtMo writes, with no where clause.
        String sql = "select \n"
                + "org_code, \n"
                + "mo_code, \n"
                + "bom_side, \n"
                + "joined_board, \n"
                + "joined_type, \n"
                + "joined_mult, \n"
                + "t_qty_type, \n"
                + "twoway_whole_type, \n"
                + "lbstat_type \n"
                + "from bs_mo_smt \n" ;
        return sql;
    }

    /*
     *  CAD坐标点
     */
    public String getCadPointSql(){
        // CAD point columns. judgeMnMtrlPoint appends its own where clause on org and product.
        String sql = "select \n"
                + "org_code, \n"
                + "prod_code, \n"
                + "point_loc, \n"
                + "side_flag, \n"
                + "x_point, \n"
                + "y_point, \n"
                + "r_point \n"
                + "from bs_cad_point \n";
        return sql;
    }

    /**
     *  生产工单工序信息
     */
    public String getMoTpSql(){
        // Order route header column list with no where clause.
        String sql = "select \n"
                + "org_code, \n"
                + "mo_code, \n"
                + "tp_code, \n"
                + "tp_name, \n"
                + "tpstru_info \n"
                + "from bs_mo_tp \n";
        return sql;
    }

    /**
     *  工单物料设置单身
     */
    public String getMoMtrlloc(){
        // Material location column list of bs_mo_mtrlloc with no where clause.
        String sql = "select \n"
                + "mtrlloc_id, \n"
                + "org_code, \n"
                + "mo_code, \n"
                + "wp_code, \n"
                + "pl_code, \n"
                + "dev_code, \n"
                + "sub_code, \n"
                + "pos_code, \n"
                + "mtrl_code, \n"
                + "is_main, \n"
                + "main_code, \n"
                + "dosage, \n"
                + "point_str, \n"
                + "sku_code, \n"
                + "pos_type, \n"
                + "fed_desc, \n"
                + "top_dosage, \n"
                + "bot_dosage, \n"
                + "fbl_cmp, \n"
                + "nctl_ld, \n"
                + "verb_code, \n"
                + "pole_value, \n"
                + "track_num, \n"
                + "is_mixed, \n"
                + "locgrp_flag, \n"
                + "prod_dosage \n"
                + "from bs_mo_mtrlloc \n";
        return sql;
    }

    /*
     *  生产工单RMA信息
     */
    public String getMoRma(){
        // Column list linking orders to RMA codes, with no where clause.
        String sql = "select \n"
                + "org_code, \n"
                + "mo_code, \n"
                + "rma_code \n"
                + "from bs_mo_rma \n";
        return sql;
    }

    /*
     *  生产工单标签设定
     */
    public String getMoLbStdacc(){
        // Label setting column list of bs_mo_lb_stdacc with no where clause.
        String sql = "select \n"
                + "bs_mo_lb_stdacc_id, \n"
                + "org_code, \n"
                + "mo_code, \n"
                + "mo_tpwp_id, \n"
                + "sub_lbtype_code, \n"
                + "sub_lbrule_code, \n"
                + "olbrule_code, \n"
                + "lb_cnt, \n"
                + "label_temp_code, \n"
                + "is_chk_ootime, \n"
                + "is_inside_lb, \n"
                + "is_chk_tfcmp, \n"
                + "cust_code, \n"
                + "mtrl_code \n"
                + "from bs_mo_lb_stdacc \n";
        return sql;
    }

    /*
     *  工单作业
     */
    public String getMasMoJob(){
        // Column list of mas_mo_job with no where clause.
        String sql = "select \n"
                + "org_code, \n"
                + "mo_job_code, \n"
                + "mo_code, \n"
                + "mo_job_type, \n"
                + "mo_job_stat, \n"
                + "job_audit_stat, \n"
                + "real_stime, \n"
                + "real_etime, \n"
                + "audit_by, \n"
                + "audit_date \n"
                + "from mas_mo_job \n";
        return sql;
    }

    /*
     *  排程单
     */
    public String getWplanSql(){
        // Plan column list, including the virtual-plan and parent-plan columns, with no where
        // clause.
        String sql = "select \n"
                + "org_code, \n"
                + "wplan_code, \n"
                + "erp_mo, \n"
                + "mo_type, \n"
                + "prod_code, \n"
                + "cust_code, \n"
                + "p_qty, \n"
                + "pbdate, \n"
                + "pedate, \n"
                + "bom_ver, \n"
                + "phase_code, \n"
                + "wplan_stat, \n"
                + "pt_code, \n"
                + "is_outs, \n"
                + "sup_code, \n"
                + "delivery_date, \n"
                + "is_bonded, \n"
                + "first_bom_side, \n"
                + "prod_sku_code, \n"
                + "prod_lotno, \n"
                + "mtrl_lotno, \n"
                + "is_vm_wplan, \n"
                + "vm_wplan_code, \n"
                + "wplan_code_par, \n"
                + "wplan_code_src, \n"
                + "wplan_code_org, \n"
                + "wplan_src_type \n"
                + "from bs_wplan \n";
        return sql;
    }

    /*
     *  排程单MP物料
     */
    public String getWplanMnMtrlSql(){
        // Plan material column list, including bom_side, with no where clause.
        String sql = "select \n"
                + "org_code, \n"
                + "wplan_code, \n"
                + "seq, \n"
                + "bom_side, \n"
                + "mtrl_code, \n"
                + "dosage, \n"
                + "nn_qty, \n"
                + "tn_qty, \n"
                + "nn_qty_s, \n"
                + "tn_qty_s, \n"
                + "is_main, \n"
                + "main_code, \n"
                + "point_str, \n"
                + "third_rwn \n"
                + "from bs_wplan_mn_mtrl \n"; 
        return sql;
    }

    /*
     *  排程单物料设置子档
     */
    public String getWplanMnMtrlOptsSql(){
        // Plan material option column list with no where clause.
        String sql = "select \n"
                + "org_code, \n"
                + "wplan_code, \n"
                + "seq, \n"
                + "sub_seq, \n"
                + "mtrl_code, \n"
                + "lotno, \n"
                + "sku_code, \n"
                + "sku_grp_code, \n"
                + "sup_code, \n"
                + "sku_mn_qty, \n"
                + "force_fp \n"
                + "from bs_wplan_mn_mtrl_opts \n";
        return sql;
    }

    /*
     *  委外厂商工单
     */
    public String getMasWpOut(){
        // Column list of mas_wp_out with no where clause.
        String sql = "select \n"
                + "org_code, \n"
                + "wp_out_code, \n"
                + "mo_job_dt_code, \n"
                + "sup_code, \n"
                + "dept_code, \n"
                + "wp_out_type, \n"
                + "plan_start_date, \n"
                + "out_status, \n"
                + "wp_out_stat, \n"
                + "mas_audit_stat, \n"
                + "mo_code, \n"
                + "wp_code, \n"
                + "mo_tpwp_id, \n"
                + "wc_code, \n"
                + "wp_out_qty, \n"
                + "ship_qty, \n"
                + "return_qty, \n"
                + "rcv_qty, \n"
                + "next_wp_out_code, \n"
                + "wp_out_source, \n"
                + "audit_by, \n"
                + "audit_date, \n"
                + "close_by, \n"
                + "close_date \n"
                + "from mas_wp_out \n";
        return sql;
    }

    public String getMoFst() {
        // First-article setting column list of bs_mo_fst with no where clause.
        String sql = "select \n"
            + "org_code, \n"
            + "mo_code, \n"
            + "ref_code, \n"
            + "pspl_fst_pqty, \n"
            + "pspl_fst_rate, \n"
            + "pspl_fst_times \n"
            + "from bs_mo_fst \n";
        return sql;
    }

    public String getMoMnMtool() {
        // Order tooling column list of bs_mo_mn_mtool with no where clause.
        String sql = "select \n"
            + "org_code, \n"
            + "mo_code, \n"
            + "seq, \n"
            + "wp_code, \n"
            + "mmd_code, \n"
            + "is_main_mmd, \n"
            + "main_mmd_code, \n"
            + "dosage \n"
            + "from bs_mo_mn_mtool \n";
        return sql;
    }

    public String getMoMnPost() {
        // Order post column list of bs_mo_mn_post with no where clause.
        String sql = "select \n"
            + "org_code, \n"
            + "mo_code, \n"
            + "seq, \n"
            + "wp_code, \n"
            + "ps_code, \n"
            + "gop_code, \n"
            + "std_pnum \n"
            + "from bs_mo_mn_post \n";
        return sql;
    }

    public String getMoTpWpSql() {
        // Route step column list of bs_mo_tpwp, including is_pspl_fst and wp_work_type, with no
        // where clause.
        String sql = "select \n"
            + "mo_tpwp_id, \n"
            + "org_code, \n"
            + "mo_code, \n"
            + "tp_code, \n"
            + "tp_seq, \n"
            + "wp_code, \n"
            + "seq, \n"
            + "is_clct_wp, \n"
            + "is_ngdeal_wp, \n"
            + "is_bat_exec, \n"
            + "is_rex_bat, \n"
            + "is_tf_lb, \n"
            + "is_bat_qc, \n"
            + "cl_lev_type, \n"
            + "lbwp_dpart_type, \n"
            + "is_retest, \n"
            + "is_rnd_wp_type, \n"
            + "rnd_wp_type, \n"
            + "rnd_wp_nu, \n"
            + "rnd_wp_de, \n"
            + "rnd_ctl_type, \n"
            + "is_auto_rp, \n"
            + "is_auto_scrap, \n"
            + "rp_scrap_times, \n"
            + "bat_qc_rnd_type, \n"
            + "wrule_code, \n"
            + "rework_tp_code, \n"
            + "par_wp_grp, \n"
            + "par_wp_grp_type, \n"
            + "lbcre_type, \n"
            + "new_lbtype_code, \n"
            + "lb_stdqty, \n"
            + "lbrule_code, \n"
            + "olbrule_code, \n"
            + "label_temp_code, \n"
            + "is_pspl_fst, \n"
            + "wp_work_type \n"
            + "from bs_mo_tpwp \n";
        return sql;
    }
}
