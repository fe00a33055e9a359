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

/**
 * Creates production orders together with their stores, materials, options, schedule, progress,
 * tools, posts, material locations and per-step rows.
 */
public class BsMoService extends BaseService {
  @Autowired
  private BsService bsService;

  @Autowired
  private BsPhasePrmService bsPhasePrmService;

  @Autowired
  private ColumnMapHelper columnMapHelper;

  @Autowired
  private BsOrgPrmService bsOrgPrmService;

  @Autowired
  private BsQueueCommonService bsQueueCommonService;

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
    // Runs in one master transaction, so any BusinessException thrown below undoes every insert
    // made before it.
    DataRow result = new DataRowImpl();

    // Without a plan the number comes from the BS_MO_CODE rule. With a plan it is plan code, "-",
    // phase code, e.g. WP01 and SMT give WP01-SMT.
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

    // The custom interface may return new_mo_code and replace the generated number. This must
    // happen before moCode is read at 90, because every child row below is stamped with that
    // value.
    checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.bsGetMoCodeApi(inParams, outParams));
    if (outParams.existsAndNotEmpty("new_mo_code")) {
      param.setString("mo_code", outParams.getString("new_mo_code"));
    }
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
    // cal_res_type is copied onto param so it is stored with bs_mo.
    param.setInt("cal_res_type", phaseRow.getInt("cal_res_type"));

    // 用于生成料位的物料及sku数据
    DataTable dsMnMtrlForMtrlloc = new DataTable();
    DataTable dsOptsForMtrlloc = new DataTable();
    if (param.existsAndNotEmpty("bs_mn_mtrl")) {
      dsMnMtrlForMtrlloc = param.getObject("bs_mn_mtrl", DataTable.class);
    }
    if (param.existsAndNotEmpty("bs_mn_opts")) {
      dsOptsForMtrlloc = param.getObject("bs_mn_opts", DataTable.class);
    }

    // 生产单仓库
    DataTable dsMnStore;
    // When the request has no stores, they come from the product route and phase. No result or an
    // empty list fails the save, naming the plan when one is linked.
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

      // Both branches stamp org_code and mn_code on every store row, so rows supplied by the
      // caller are re-keyed to this order.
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
      // For mo_type 0 a linked plan must yield at least one material row. Other types may have
      // none.
      if (tmpMn.isEmpty() && 0 == param.getInt("mo_type")) {
        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
      }

      DataRow wplanParam = DataRowImpl.create();
      wplanParam.setString("org_code", param.getString("org_code"));
      wplanParam.setString("wplan_code", param.getString("wplan_code"));
      wplanParam.setString("model_code", "bs_wplan");
      wplanParam.setLong("check_type", 20481L);
      DataRow wplanInfo = checkHelper.checkData(wplanParam);
      param.setString("bom_ver", wplanInfo.getString("bom_ver"));
      String isVmWplan = wplanInfo.getString("is_vm_wplan");
      // Only is_vm_wplan exactly "n" gives a simple order. Any other value, including null, makes
      // it complex and triggers the extra step at 323.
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

      // The material adjustment by order type runs only for mo_type 1 or 2, and before the
      // materials are checked against options.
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
      // Materials and options are checked together before either table is inserted, so a failed
      // check stores neither.
      bsService.judgeMnMtrlWithMnOpts(judgeParam);

      masterDaoHelper.insertTable("bs_mn_mtrl", tmpMn);
      masterDaoHelper.insertTable("bs_mn_opts", dsOpts);

      dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
      dsOptsForMtrlloc.addRows(dsOpts.getRows());
    }

    if (param.notExistsOrIsEmpty("wplan_code")) {

      // Without a plan the order is never complex.
      param.setString("is_complex_mo", "n");

      // --- > bs_mn_mtrl
      if (dsMnMtrlForMtrlloc.isEmpty()) {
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

    // The product's first-piece settings are copied onto param here so they are stored with bs_mo
    // and passed to the route refresh at 525.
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
    schedParam.setString("org_code", orgCode);
    schedParam.setString("mo_code", moCode);
    schedParam.setString("pl_code", param.getString("pl_code"));
    schedParam.setDate("pbdate", param.getDate("init_pbdate"));
    schedParam.setDate("pedate", param.getDate("init_pedate"));
    // person_num defaults to 0 on the schedule header when the request has none.
    if (param.existsAndNotEmpty("person_num")) {
      schedParam.setNumeric("person_num", param.getNumeric("person_num"));
    } else {
      schedParam.setNumeric("person_num", BigDecimal.ZERO);
    }

    schedParam.setString("is_slock", "n");

    // cal_res_type 1 takes std_cy from the request. Any other value looks it up by product, route
    // and phase. The same choice is repeated for bs_mo_prog and per step.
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

    if ("y".equals(param.getString("is_complex_mo"))) {
      DataRow params = DataRowImpl.create();
      params.setString("org_code", orgCode);
      params.setString("mo_code", moCode);
      params.setString("wplan_code", param.getString("wplan_code"));
      params.setInt("mo_type", moType);
      params.setString("prod_code", prodCode);
      isComplexMo(params);
    }


    // fl_rule is 1 when there is no customer. A customer fifo_rule of 0 falls back to the org
    // parameter bsp031; any other value is used as is.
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
    DataRow lbcreTypeValue = bsService.getLbcreTypeValue(lbcreTypeParam);

    // 获取配置项的标签创建类型
    Map<Integer, String> lbcreType = lbcreTypeValue.getObject("lbcre_type", HashMap.class);
    Set<Integer> lbcreTypeKeySet = lbcreType.keySet();
    // With a single creation type configured, or none including 0, lbcre_type is 10 and all label
    // fields are cleared. Type 0 takes its settings from the first ds_table row, which must then
    // exist.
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
    param.setString("is_prochk", "y");
    param.setString("is_tf_lock", "n");
    param.setString("is_mtrlover", "n");
    param.setString("is_cancel", "n");
    param.setInt("mtrl_mp_stat", 0);
    masterDaoHelper.insertTable("bs_mo", param);

    // insert bs_mo_prog
    DataRow moProdParam = DataRowImpl.create();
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
    // Material locations are built only when include_pos is 1. Only materials with tn_qty_s
    // greater than 0 take part.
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

      dsMtrlLoc = (DataTable) bsService.getMoMtrlLocForMesMethod(params5).getObject("ds_mtrl_loc", DataTable.class);
      masterDaoHelper.insertTable("bs_mo_mtrlloc", dsMtrlLoc);
    }


    // 刷新生产单工艺工序
    Params paramsReFreshMoTpForMes = new Params();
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
    // The route refresh must run before ds_wu and ds_tp_wp are read below, since they come from
    // its result.
    DataRow reFreshResult = bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);
    bsService.insertMoWithPsplFstType(param);

    // 从reFreshResult中接取,ds_wu,ds_tp_wp 的值
    DataTable dsWpWu = new DataTable();
    DataTable dsWu = reFreshResult.getObject("ds_wu", DataTable.class);
    DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp", DataTable.class);

    // Stations are grouped by wp_code so each route step can be expanded into one row per station.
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
          // A blank station code is stored as "-". A step with no stations gets one row with "-"
          // and cn 0, so every step yields at least one row.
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
    // Two counters are used here. Schedule rows are numbered from 1 in this call, while progress
    // rows continue from the value getMaxSql returns for this org and order.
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

      // wp_ld_stat is 0 only when some material location of this step has nctl_ld "n"; otherwise,
      // including when no locations exist, it is 10.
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

      // Tool and post states follow the same rule: 0 when the step has at least one row, 10 when
      // it has none.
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

        // With no standard cycle found for this step and station, std_cy is 0. That 0 also feeds
        // the split below.
        if (stdCyDataTable.isEmpty()) {
          bsMoProdWpParam.setNumeric("std_cy", BigDecimal.ZERO);
        } else {
          bsMoProdWpParam.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));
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

      // Only steps whose is_ngdeal_wp is "n" get schedule rows. Other steps still get a
      // bs_mo_prog_wp row above.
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
        // Rows marked -1 are kept in bsMoSchedWpTmpl only and are inserted at 730 once their share
        // is known. Inserting them here would store the marker.
        if (NumberUtils.notEqual(new BigDecimal(-1), bsMoSchedWpParam.getNumeric("p_qty"))) {
          masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpParam);
        }
      }

    }

    // Stations of one multi-station step were held back with p_qty -1 and are grouped here by
    // mo_tpwp_id. Each group splits the order's p_qty by its std_cy share, so the group's total
    // equals p_qty.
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

      // Every row but the last gets p_qty / sum(std_cy) * its std_cy, rounded down. The last row
      // takes p_qty minus what the others got, so rounding loss lands on it. Example: p_qty 100
      // with std_cy 1, 2, 3 (sum 6) gives 16, 33 and then 100 - 49 = 51.
      for (int i = 0; i < moTpWpIdList.size(); i++) {
        if (i == moTpWpIdList.size() - 1) { //最后一个p_qty= 总-之前
          moTpWpIdList.get(i).setNumeric("p_qty", NumberUtils.subtract(param.getNumeric("p_qty"), otherSumPqty));
        } else {//非最后一个，p_qty= std_cy/总std_cy *总p_qty
          BigDecimal tmpl = BigDecimal.ZERO;
          BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
          // When the std_cy sum is zero, the earlier rows keep p_qty -1 and add nothing to
          // otherSumPqty, so the last row takes the whole p_qty.
          if (NumberUtils.notEqual(BigDecimal.ZERO, sumStdCy)) {   //防止下面分母为0
            tmpl = NumberUtils.divide(param.getNumeric("p_qty"), sumStdCy);
            // 整数按整数精度向下取，否则按数量精度向下取
            if (isIntValue(param.getNumeric("p_qty"))) {
              moTpWpIdPqty = NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"), tmpl).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
            } else {
              moTpWpIdPqty = NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"), tmpl).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
            }
            moTpWpIdList.get(i).setNumeric("p_qty", moTpWpIdPqty);
          }
          otherSumPqty = NumberUtils.add(otherSumPqty, moTpWpIdPqty);
        }
      }
      bsMoSchedWpFinal.addRows(moTpWpIdList);
    }


    masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpFinal);


    // update bs_wplan
    // 只要是传了关联的wplan得，wplan就需要提交状态
    if (param.existsAndNotEmpty("wplan_code")) {
      DataRow wplanParam = DataRowImpl.create();
      wplanParam.setInt("wplan_stat", 1);//已排定
      wplanParam.setObject("old_wplan_stat", 0);//生成生产单
      wplanParam.setObject("old_org_code", param.getObject("org_code"));
      wplanParam.setObject("old_wplan_code", param.getObject("wplan_code"));
      masterDaoHelper.updateTable("bs_wplan", wplanParam);
    }
    // 单据日志
    BsLogDto bsLogDto = new BsLogDto();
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

    // The stored bs_mo row is read back so the caller gets the saved values rather than the
    // request.
    DataRow moParam = DataRowImpl.create();
    moParam.setString("model_code", "bs_mo");
    moParam.setString("mo_code", moCode);
    moParam.setString("org_code", orgCode);
    moParam.setLong("check_type", 1L);
    DataRow moRow = checkHelper.checkData(moParam);
    result.setObject("bs_mo", moRow);

    return result;
  }

}
