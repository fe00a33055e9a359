package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工单管理表（父表） 业务模型.
 *
 */
@DataModel(value = "bs/bsMoMas", supportAtt = true)
public class BsMoMasModel extends MasterDataModel {

    /** 生产主数据service. */
    @Autowired
    private BsService bsService;

    /** 生产MOservice. */
    @Autowired
    private BsMoService bsMoService;

    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        // Only events raised for this model itself are handled; events that reach this hook for
        // any other model fall through untouched.
        if (event.getModel() == this) {
            if ("insert".equals(event.getUpdateType())) {
                //moCode
                String moCode = event.getCurrentRow().getString("mo_code");
                //orgCode
                String orgCode = event.getCurrentRow().getString("org_code");
                //生产模式
                int moType = event.getCurrentRow().getInt("mo_type");
                //物料编码
                String prodCode = event.getCurrentRow().getString("prod_code");
                // These two tables collect the BOM and SKU rows from every source used below: rows
                // passed in, rows regrouped from the work plan, and generated rows. The location
                // step and the substitute checks later read from them. They start empty, never
                // null.
                DataTable dsMnMtrlForMtrlloc = new DataTable();
                DataTable dsOptsForMtrlloc = new DataTable();
                //保存工单管理表（父表）
                insertOrUpdate("bs_mo_mas", event.getCurrentRow());
                //如果物料清单表不为空 考虑组装清单和分解清单的情况
                if (event.getCurrentRow().existsAndNotEmpty("bs_mn_mtrl")) {
                    //获取参数物料清单list
                    dsMnMtrlForMtrlloc = event.getCurrentRow().getObject("bs_mn_mtrl", DataTable.class);
                    //当生产模式为组装或分解时，同样的仓库批号只能存在一行
                    if (1 == moType || 2 == moType) {
                        //计算主副产状态
                        DataRow params = DataRowImpl.create();
                        params.setString("prod_code", prodCode);
                        params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
                        params.setInt("mo_type", moType);
                        bsService.judeMoTyeToBsMnMtrl(params);
                    }
                }
                if (event.getCurrentRow().existsAndNotEmpty("bs_mn_opts")) {
                    //获取参数物料清单SKU list
                    dsOptsForMtrlloc = event.getCurrentRow().getObject("bs_mn_opts", DataTable.class);
                }
                // An order cannot be inserted without warehouse rows. The update branch enforces
                // the same rule against the database instead of the row.
                if (event.getCurrentRow().notExistsOrIsEmpty("bs_mn_store")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0578"));
                }
                // A work plan code makes the plan the BOM source. Its rows are added to whatever
                // was passed in, not used in place of it.
                if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                    //重新组合清单获取dsMnMtrl和dsOpts
                    Params param = new Params();
                    param.setString("org_code", orgCode);
                    param.setString("mo_code", moCode);
                    param.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                    param.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                    param.setInt("mo_type", event.getCurrentRow().getInt("mo_type"));
                    //获取tmpMnMtrl
                    DataRow dataRow = bsService.regroupWplan(param);
                    //tmpMnMtrl
                    DataTable tmpMn = dataRow.getObject("tmp_mn", DataTable.class);
                    //tmpOpts
                    DataTable dsOpts = dataRow.getObject("tmp_opts", DataTable.class);
                    //将排产单数据赋值到清单
                    DataRow dealRegroupWplanTmpMnParam = DataRowImpl.create();
                    // dealRegroupWplanTmpMn receives both tmpMn and the current row. It runs
                    // before the emptiness test, so it sees the table even when that test then
                    // throws.
                    dealRegroupWplanTmpMnParam.setObject("tmp_mn", tmpMn);
                    dealRegroupWplanTmpMnParam.setObject("row", event.getCurrentRow());
                    bsService.dealRegroupWplanTmpMn(dealRegroupWplanTmpMnParam);
                    // An empty regrouped BOM is rejected only for mo_type 0. For types 1 and 2 an
                    // empty BOM is allowed and the checks and inserts below run on empty tables.
                    if (tmpMn.isEmpty() && 0 == event.getCurrentRow().getInt("mo_type")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
                    } else {
                        //当生产模式为组装或分解时，同样的仓库批号只能存在一行
                        if (1 == moType || 2 == moType) {
                            //计算主副产状态
                            DataRow moTypeParams = DataRowImpl.create();
                            moTypeParams.setString("prod_code", prodCode);
                            moTypeParams.setObject("bs_mn_mtrl", tmpMn);
                            moTypeParams.setInt("mo_type", moType);
                            bsService.judeMoTyeToBsMnMtrl(moTypeParams);
                        }
                        //校验子料和替代料的数据
                        DataRow judgeParam = new DataRowImpl();
                        judgeParam.setObject("bs_mn_mtrl", tmpMn);
                        judgeParam.setObject("bs_mn_opts", dsOpts);
                        bsService.judgeMnMtrlWithMnOpts(judgeParam);
                        //保存物料清单表
                        masterDaoHelper.insertTable("bs_mn_mtrl", tmpMn);
                        //保存SKU相关物料清单
                        masterDaoHelper.insertTable("bs_mn_opts", dsOpts);
                        //物料仓位对应表赋值
                        dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
                        dsOptsForMtrlloc.addRows(dsOpts.getRows());
                    }
                }
                // BOM generation runs only when neither a work plan nor a BOM was supplied.
                if (event.getCurrentRow().notExistsOrIsEmpty("wplan_code") && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_mtrl")) {
                    if (dsMnMtrlForMtrlloc.isEmpty()) {
                        //生成生产工单数据
                        DataRow createDataRow = createData(event.getCurrentRow());
                        DataTable bsMnMtrl = createDataRow.getObject("bs_mn_mtrl", DataTable.class);
                        DataTable bsMnOpts = createDataRow.getObject("bs_mn_opts", DataTable.class);
                        // Generated rows are keyed to this order: mn_code is the order code, each
                        // row gets a fresh global_id, and not_merge is "n".
                        for (int i = 0; i < bsMnMtrl.size(); i++) {
                            //生产工单编码
                            bsMnMtrl.get(i).setString("mn_code", moCode);
                            //自定义机构
                            bsMnMtrl.get(i).setString("org_code", orgCode);
                            //全局ID
                            bsMnMtrl.get(i).setString("global_id", uuidHelper.next());
                            //是否不合并
                            bsMnMtrl.get(i).setString("not_merge", "n");
                        }
                        // As with the plan path, an empty generated BOM is an error only for
                        // mo_type 0.
                        if (bsMnMtrl.isEmpty() && 0 == event.getCurrentRow().getInt("mo_type")) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
                        }
                        if (bsMnMtrl.isNotEmpty() && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_mtrl")) {
                            //当生产模式为组装或分解时，同样的仓库批号只能存在一行
                            if (1 == moType || 2 == moType) {
                                //计算主副产状态
                                DataRow params = DataRowImpl.create();
                                params.setString("prod_code", prodCode);
                                params.setObject("bs_mn_mtrl", bsMnMtrl);
                                params.setInt("mo_type", moType);
                                bsService.judeMoTyeToBsMnMtrl(params);
                            }
                            //保存物料清单表
                            masterDaoHelper.insertTable("bs_mn_mtrl", bsMnMtrl);
                            // This must come before the SKU lookup below, which reads
                            // dsMnMtrlForMtrlloc and would otherwise see no generated rows.
                            dsMnMtrlForMtrlloc.addRows(bsMnMtrl.getRows());
                        }
                        // Generated SKU rows are used only when there are any and none were passed
                        // in. In every other case the SKU rows come from bsGetMoSkuTn, built from
                        // the collected BOM, the route and the BOM version.
                        if (bsMnOpts.isNotEmpty() && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_opts")) {
                            //保存SKU相关物料清单
                            masterDaoHelper.insertTable("bs_mn_opts", bsMnOpts);
                            dsOptsForMtrlloc.addRows(bsMnOpts.getRows());
                        } else {
                            //获取物料SKU
                            Params params = new Params();
                            //机构编码
                            params.setString("org_code", orgCode);
                            //物料编码
                            params.setString("prod_code", prodCode);
                            //phaseCode
                            params.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                            //dsMnMtrl
                            params.setObject("ds_mn_mtrl", dsMnMtrlForMtrlloc);
                            //工艺路线编码
                            params.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                            //BOM版本
                            params.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                            DataTable tmpOpts = bsService.bsGetMoSkuTn(params);
                            //校验子料和替代料的数据
                            DataRow judgeParam = new DataRowImpl();
                            judgeParam.setObject("bs_mn_mtrl", bsMnMtrl);
                            judgeParam.setObject("bs_mn_opts", tmpOpts);
                            //子料主副子
                            bsService.judgeMnMtrlWithMnOpts(judgeParam);
                            //保存物料SKU清单表
                            masterDaoHelper.insertTable("bs_mn_opts", tmpOpts);
                            dsOptsForMtrlloc.addRows(tmpOpts.getRows());
                        }
                    } else {
                        //当生产模式为组装或分解时，同样的仓库批号只能存在一行
                        if (1 == moType || 2 == moType) {
                            //计算主副产状态
                            DataRow params = DataRowImpl.create();
                            params.setString("prod_code", prodCode);
                            params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
                            params.setInt("mo_type", moType);
                            bsService.judeMoTyeToBsMnMtrl(params);
                        }
                        //如果物料SKU为空
                        if (dsOptsForMtrlloc.isEmpty()) {
                            //获取物料SKU
                            Params params = new Params();
                            //机构编码
                            params.setString("org_code", orgCode);
                            //物料编码
                            params.setString("prod_code", prodCode);
                            //phaseCode
                            params.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                            //dsMnMtrl
                            params.setObject("ds_mn_mtrl", dsMnMtrlForMtrlloc);
                            //工艺路线编码
                            params.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                            //BOM版本
                            params.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                            DataTable tmpOpts = bsService.bsGetMoSkuTn(params);
                            //校验子料和替代料的数据
                            DataRow judgeParam = new DataRowImpl();
                            judgeParam.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
                            judgeParam.setObject("bs_mn_opts", tmpOpts);
                            //子料主副子
                            bsService.judgeMnMtrlWithMnOpts(judgeParam);
                            //保存物料SKU清单表
                            masterDaoHelper.insertTable("bs_mn_opts", tmpOpts);
                            dsOptsForMtrlloc.addRows(tmpOpts.getRows());
                        } else {
                            //校验子料和替代料的数据
                            DataRow judgeParam = new DataRowImpl();
                            judgeParam.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
                            judgeParam.setObject("bs_mn_opts", dsOptsForMtrlloc);
                            //子料主副子
                            bsService.judgeMnMtrlWithMnOpts(judgeParam);
                        }
                    }
                }
                //2. 保存生产排产表
                //保存排产表参数
                DataRow schedParam = DataRowImpl.create();
                //机构编码
                schedParam.setString("org_code", orgCode);
                //生产工单编码
                schedParam.setString("mo_code", moCode);
                //生产线编码
                schedParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                //计划开始日期
                schedParam.setDate("pbdate", event.getCurrentRow().getDate("init_pbdate"));
                //计划结束日期
                schedParam.setDate("pedate", event.getCurrentRow().getDate("init_pedate"));
                //排产人数
                if (event.getCurrentRow().existsAndNotEmpty("person_num")) {
                    // A missing head count is stored as zero, not null.
                    schedParam.setNumeric("person_num", event.getCurrentRow().getNumeric("person_num"));
                } else {
                    schedParam.setNumeric("person_num", BigDecimal.ZERO);
                }
                //是否存在等产线锁
                schedParam.setString("is_slock", "n");
                // When cal_res_type is 1 the header's std_cy is used as is. Otherwise it is
                // computed from product, route and batch, and a zero result stops the insert with
                // the product and route in the message.
                if (1 == event.getCurrentRow().getInt("cal_res_type")) {
                    //前台传入工单管理方式是：工单，取主表中的标准人力
                    schedParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));
                } else {
                    //后台计算生产工单表中的标准人力
                    DataRow param = DataRowImpl.create();
                    param.setString("org_code", orgCode);
                    param.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                    param.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                    param.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                    DataRow stdCyRow = bsService.getMoCyForDiscrete(param);
                    if (NumberUtils.equal(BigDecimal.ZERO, stdCyRow.getNumeric("std_cy"))) {
                        //标准人力为零，抛出异常
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.3076", new Object[] {
                            event.getCurrentRow().getString("prod_code"), event.getCurrentRow().getString("tp_code")
                        }));
                    }
                    schedParam.setNumeric("std_cy", stdCyRow.getNumeric("std_cy"));
                }
                //保存工单排产表
                masterDaoHelper.insertTable("bs_mo_sched", schedParam);
                //是否复杂工单
                if ("y".equals(event.getCurrentRow().getString("is_complex_mo"))) {
                    //是否复杂工单逻辑
                    isComplexMo(event.getCurrentRow());
                }
                //3.保存生产工单生产表
                DataRow moProdParam = DataRowImpl.create();
                //机构
                moProdParam.setString("org_code", orgCode);
                //生产工单编码
                moProdParam.setString("mo_code", moCode);
                //生产线编码
                moProdParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                if (1 == event.getCurrentRow().getInt("cal_res_type")) {
                    //前台传入工单管理方式是：工单，取主表中的标准人力
                    moProdParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));
                } else {
                    //获取生产工单表中的标准人力
                    //后台计算生产工单表中的标准人力
                    DataRow param = DataRowImpl.create();
                    param.setString("org_code", orgCode);
                    //产品编码
                    param.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                    //产品批号
                    param.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                    //工艺路线编码
                    param.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                    // Same four inputs as the lookup for the schedule row, so a zero result has
                    // already been rejected there.
                    DataRow stdCyRow = bsService.getMoCyForDiscrete(param);
                    moProdParam.setNumeric("std_cy", stdCyRow.getNumeric("std_cy"));
                }
                DataRow seqParam = DataRowImpl.create();
                seqParam.setString("org_code", orgCode);
                seqParam.setString("mo_code", moCode);
                //序号
                moProdParam.setLong("seq",
                    getMaxSql("bs_mo_prog", new String[] {
                        "org_code", "mo_code"
                    }, seqParam));
                //接收总数量
                moProdParam.setNumeric("t_qty", BigDecimal.ZERO);
                // All received and over-received totals start at zero for a new order.
                moProdParam.setNumeric("top_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("bot_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("one_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("two_t_qty", BigDecimal.ZERO);
                //报废总数量
                moProdParam.setNumeric("scrap_qty", BigDecimal.ZERO);
                //领料短装数量
                moProdParam.setNumeric("ld_dpart", BigDecimal.ZERO);
                //已超接总量
                moProdParam.setNumeric("od_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("od_top_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("od_bot_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("od_one_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("od_two_t_qty", BigDecimal.ZERO);
                //保存生产工单生产表
                masterDaoHelper.insertTable("bs_mo_prog", moProdParam);
                // 4.添加生产工单预消
                DataRow bsCrtMoPrewkParam = DataRowImpl.create();
                //params赋值
                bsCrtMoPrewkParam.setString("aorg_code", moProdParam.getString("org_code"));
                // The values are read back from moProdParam, so this call must stay after seq is
                // set and the bs_mo_prog row is inserted.
                bsCrtMoPrewkParam.setString("amo_code", moProdParam.getString("mo_code"));
                bsCrtMoPrewkParam.setLong("aseq", moProdParam.getLong("seq"));
                bsService.bsCrtMoPrewk(bsCrtMoPrewkParam);
                //5.添加生产工具计算表(bs_mo_mn_mtool)
                //5.1.生产工具计算表参数
                DataTable dsMtool = new DataTable();
                DataRow mtoolParam = DataRowImpl.create();
                mtoolParam.setString("org_code", orgCode);
                mtoolParam.setString("mo_code", moCode);
                mtoolParam.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                mtoolParam.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                mtoolParam.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                mtoolParam.setString("tn_flg", "y");
                mtoolParam.setString("is_mas", "y");

                mtoolParam.setInt("bom_side",
                    0);
                //5.2.调用生产计算成工具数据集
                DataRow dsMtoolObject = bsService.getMoMtoolTn(mtoolParam);
                // Without tool data dsMtool stays empty, and every process later gets wp_mtld_stat
                // 10.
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
                    //5.3.添加生产工具计算表(bs_mo_mn_mtool)
                    masterDaoHelper.insertTable("bs_mo_mn_mtool", dsMtool);
                }
                //6.添加生产工单计算表(bs_mo_mn_post)
                //6.1.生产工单计算表参数
                DataTable dsPst = new DataTable();
                DataRow postParam = DataRowImpl.create();
                postParam.setString("org_code", orgCode);
                postParam.setString("mo_code", moCode);
                postParam.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                postParam.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                postParam.setInt("bom_side", 0);
                postParam.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                postParam.setString("tn_flg", "y");
                //6.2.产生工单计算表参与数据集
                DataRow dsPstObject = bsService.getMoPostTn(postParam);
                // Without fixed-consumption data dsPst stays empty, and every process later gets
                // wp_pstld_stat 10.
                if (dsPstObject.existsAndNotEmpty("ds_pst")) {
                    dsPst = dsPstObject.getObject("ds_pst", DataTable.class);
                    for (int i = 0; i < dsPst.size(); i++) {
                        DataRow dsPstRow = dsPst.get(i);
                        dsPstRow.setString("org_code", orgCode);
                        dsPstRow.setString("mo_code", moCode);
                    }
                    //6.3.添加工单计算表
                    masterDaoHelper.insertTable("bs_mo_mn_post", dsPst);
                }
                //7.获取生产工单工艺工序 ds_tp_wp
                Params paramsReFreshMoTpForMes = new Params();
                paramsReFreshMoTpForMes.setString("org_code", orgCode);
                paramsReFreshMoTpForMes.setString("mo_code", moCode);
                paramsReFreshMoTpForMes.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                paramsReFreshMoTpForMes.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                paramsReFreshMoTpForMes.setString("cust_code", event.getCurrentRow().getString("cust_code"));
                paramsReFreshMoTpForMes.setString("is_mas", "y");
                // Optional keys are added only when the header has a value, so the refresh sees an
                // absent key rather than an empty one.
                if (event.getCurrentRow().existsAndNotEmpty("wc_code")) {
                    paramsReFreshMoTpForMes.setString("wc_code", event.getCurrentRow().getString("wc_code"));
                }
                if (event.getCurrentRow().existsAndNotEmpty("team_code")) {
                    paramsReFreshMoTpForMes.setString("team_code", event.getCurrentRow().getString("team_code"));
                }
                if (event.getCurrentRow().existsAndNotEmpty("bom_ver")) {
                    paramsReFreshMoTpForMes.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                }

                if (event.getCurrentRow().existsAndNotEmpty("tp_code")) {
                    paramsReFreshMoTpForMes.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                }
                if (event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")) {
                    paramsReFreshMoTpForMes.setInt("pspl_fst_type", event.getCurrentRow().getInt("pspl_fst_type"));
                }
                // 重新更新工单工艺和数据数据
                DataRow reFreshResult = bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);

                bsService.insertMoWithPsplFstType(event.getCurrentRow());
                // 用于存放铺底后的数据
                DataTable dsWpWu = new DataTable();
                // 工艺工序作业对应表
                DataTable dsWu = reFreshResult.getObject("ds_wu", DataTable.class);
                DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp", DataTable.class);

                DataTable dsMtrlLoc = new DataTable();
                // 铺仓位
                if (1 == event.getCurrentRow().getInt("include_pos")) {
                    Params mtrlLocParams = new Params();
                    mtrlLocParams.setString("org_code", orgCode);
                    mtrlLocParams.setString("mo_code", moCode);
                    mtrlLocParams.setString("prod_code",
                        event.getCurrentRow().getString("prod_code"));
                    mtrlLocParams.setString("phase_code",
                        event.getCurrentRow().getString("phase_code"));
                    mtrlLocParams.setString("bom_ver",
                        event.getCurrentRow().getString("bom_ver"));
                    mtrlLocParams.setString("tp_code",
                        event.getCurrentRow().getString("tp_code"));
                    mtrlLocParams.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                    mtrlLocParams.setString("pl_name", event.getCurrentRow().getString("pl_name"));
                    DataTable dsMnMtrl = new DataTable();
                    // 除去用量为0的数据
                    List<DataRowImpl> mnMtrlList = dsMnMtrlForMtrlloc.stream()
                        .filter(item -> NumberUtils.greater(item.getNumeric("tn_qty_s"),
                            BigDecimal.ZERO))
                        .collect(Collectors.toList());
                    dsMnMtrl.addRows(mnMtrlList);
                    mtrlLocParams.setObject("bs_mn_mtrl", dsMnMtrl);
                    mtrlLocParams.setObject("bs_mn_opts", dsOptsForMtrlloc);
                    dsMtrlLoc = bsService.getMoMtrlLocForMesMethod(mtrlLocParams)
                        .getObject("ds_mtrl_loc", DataTable.class);
                    // 工单物料变动主副，需要重新获取主子料
                    // 获取工单的主子料数据情况
                    String mnMtrlSql = "select mtrl_code, is_main, main_code from bs_mn_mtrl where org_code = :org_code and mn_code = :mn_code";
                    DataRow mnMtrlParam = DataRowImpl.create();
                    mnMtrlParam.setString("org_code", orgCode);
                    mnMtrlParam.setString("mn_code", moCode);
                    DataTable dsMnMtrlForJudge = masterDaoHelper.select(mnMtrlSql, mnMtrlParam);
                    // Location rows are grouped by main_code. If the stored BOM has a non-main row
                    // (is_main "n") under that main_code, every location row in the group gets
                    // auto_mp "n". The BOM is read from the database, so the BOM inserts earlier
                    // in this method must already have happened. groupingBy needs a non-null
                    // main_code on every location row.
                    Map<String, List<DataRowImpl>> mainCodeMap = dsMtrlLoc.stream()
                        .collect(Collectors.groupingBy(item -> item.getString("main_code")));
                    Set<String> mainCodeKeys = mainCodeMap.keySet();
                    for (String mainCode : mainCodeKeys) {
                        boolean judge = dsMnMtrlForJudge.stream()
                            .anyMatch(row -> mainCode.equals(row.getString("main_code"))
                                && "n".equals(row.getString("is_main")));
                        if (judge) {
                            dsMtrlLoc.stream()
                                .filter(item -> mainCode.equals(item.getString("main_code")))
                                .forEach(row -> row.setString("auto_mp", "n"));
                        }
                    }
                    // A location whose process's first matching dsTpWp row has wp_work_type 2 is
                    // marked nctl_ld "y". Such rows are then ignored when wp_ld_stat is derived
                    // below, because that check counts only rows with nctl_ld "n".
                    dsMtrlLoc.forEach(row -> {
                        List<DataRowImpl> dsTpWpList = dsTpWp.stream()
                            .filter(item -> row.getString("wp_code").equals(item.getString("wp_code")))
                            .collect(Collectors.toList());
                        // 「外发转」直接写死委外装卸
                        if (!dsTpWpList.isEmpty() && 2 == dsTpWpList.get(0).getInt("wp_work_type")) {
                            row.setString("nctl_ld", "y");
                        }
                    });
                    // 保存仓位数据
                    masterDaoHelper.insertTable("bs_mo_mtrlloc", dsMtrlLoc);
                    masterDaoHelper.insertTable("bs_mo_mtrlloc_mas", dsMtrlLoc);
                }
                //垫底 运算出工单生产进度跟踪表
                // 最终确定的生产工单工艺组（如果有作业就按照n*p存工序作业，没有的话直接按照作业这一列给工序作业默认赋值0）
                // 生产工单跟踪工序和作业的对应关系
                // 最终要输出的生产工单工序和对应的组
                Map<String, List<DataRowImpl>> dsWuMap = dsWu.stream()
                    .collect(Collectors.groupingBy(item -> item.getString("wp_code")));
                Set<String> dsWuKey = dsWuMap.keySet();
                // 生产工单跟踪表，循环生成生产工单跟踪表的数据以及生产工单调度表的数据
                for (int i = 0; i < dsTpWp.size(); i++) {
                    DataRowImpl dsTpWpRow = (DataRowImpl)dsTpWp.get(i);
                    if (dsWuKey.contains(dsTpWpRow.getString("wp_code"))) {
                        List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
                        for (int j = 0; j < dsWuList.size(); j++) {
                            // The row is cloned so that dsTpWp itself keeps one row per process;
                            // dsTpWp is later written unchanged in shape to bs_mo_tpwp_mas.
                            DataRowImpl dsWpWuRow = (DataRowImpl)dsTpWpRow.clone();
                            String wuCode = dsWuList.get(j).getString("wu_code");
                            int cn = dsWuList.get(j).getInt("cn");
                            dsWpWuRow.setString("wu_code", wuCode.isEmpty() ? "-" : wuCode);
                            dsWpWuRow.setInt("cn", cn);
                            dsWpWu.add(dsWpWuRow);
                        }
                    } else {
                        DataRowImpl dsWpWuRow = (DataRowImpl)dsTpWpRow.clone();
                        String wuCode = "-";
                        int cn = 0;
                        dsWpWuRow.setString("wu_code", wuCode);
                        dsWpWuRow.setInt("cn", cn);
                        dsWpWu.add(dsWpWuRow);
                    }
                }
                // 用于暂存这个dsWpWu累加的结果，用于后续计算工序作业计划量
                DataTable bsMoSchedWpTmpl = new DataTable();
                // 插入工序作业排产表
                long seq = 1;
                for (int i = 0; i < dsWpWu.size(); i++) {
                    DataRow dsWpWuRow = dsWpWu.get(i);
                    //获取序列号
                    DataRow bsMoProdWpParam = DataRowImpl.create();
                    bsMoProdWpParam.setString("org_code", orgCode);
                    bsMoProdWpParam.setString("mo_code", moCode);
                    // The seq is looked up again for every row. This works only because each
                    // bs_mo_prog_wp row is inserted at the end of the same iteration, before the
                    // next lookup. Moving the insert out of the loop would give every row the same
                    // value.
                    bsMoProdWpParam.setLong("seq", getMaxSql("bs_mo_prog_wp",
                        new String[] {
                            "org_code", "mo_code"
                        }, bsMoProdWpParam));
                    // 采集工序（非外发、非不良处理）且管理方式为工序时，作业编码必输
                    boolean judgeWpWu = "y".equals(dsWpWuRow.getString("is_clct_wp"))
                        && 2 != dsWpWuRow.getInt("wp_work_type")
                        && "n".equals(dsWpWuRow.getString("is_ngdeal_wp"))
                        && 2 == DataRowUtils.getIntOrOld(event.getCurrentRow(), "cal_res_type")
                        && (dsWpWuRow.notExistsOrIsEmpty("wu_code")
                            || "-".equals(dsWpWuRow.getString("wu_code")));
                    if (judgeWpWu) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2907",
                            new Object[] {
                                dsWpWuRow.getString("wp_code")
                            }));
                    }
                    bsMoProdWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                    // 工序作业编码
                    bsMoProdWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
                    //是否领作业齐套
                    if (dsMtrlLoc.isEmpty()) {
                        // 领料表为空则领作业为NA
                        bsMoProdWpParam.setInt("wp_ld_stat", 10);
                    } else {
                        // 取出工序作业，用于计算数量
                        DataTable dsSubMtrlLoc = new DataTable();
                        // wp_ld_stat is 0 only when this process has at least one location row
                        // with nctl_ld "n". It is 10 when the order has no locations at all or
                        // this process has none that need picking.
                        List<DataRowImpl> subMtrlLocList = dsMtrlLoc.stream()
                            .filter(item -> dsWpWuRow.getString("wp_code").equals(item.getString("wp_code")))
                            .collect(Collectors.toList());
                        dsSubMtrlLoc.addRows(subMtrlLocList);
                        List<DataRowImpl> hasNctlLd = dsSubMtrlLoc.stream()
                            .filter(item -> "n".equals(item.getString("nctl_ld")))
                            .collect(Collectors.toList());
                        if (dsSubMtrlLoc.isNotEmpty() && hasNctlLd.size() > 0) {
                            bsMoProdWpParam.setInt("wp_ld_stat", 0);
                        } else {
                            bsMoProdWpParam.setInt("wp_ld_stat", 10);
                        }
                    }
                    //是否有生产工具
                    if (dsMtool.isEmpty()) {
                        bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                    } else {
                        DataTable dsSubMtool = new DataTable();
                        List<DataRowImpl> subMtoolList = dsMtool.stream()
                            .filter(item -> dsWpWuRow.getString("wp_code").equals(item.getString("wp_code")))
                            .collect(Collectors.toList());
                        dsSubMtool.addRows(subMtoolList);
                        if (dsSubMtool.isNotEmpty()) {
                            bsMoProdWpParam.setInt("wp_mtld_stat", 0);
                        } else {
                            bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                        }
                    }
                    //是否有固定消耗
                    if (dsPst.isEmpty()) {
                        bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                    } else {
                        DataTable dsSubPst = new DataTable();
                        List<DataRowImpl> subPstList = dsPst.stream()
                            .filter(item -> dsWpWuRow.getString("wp_code").equals(item.getString("wp_code")))
                            .collect(Collectors.toList());
                        dsSubPst.addRows(subPstList);
                        if (dsSubPst.isNotEmpty()) {
                            bsMoProdWpParam.setInt("wp_pstld_stat", 0);
                        } else {
                            bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                        }
                    }
                    // Only in-house rows (wp_work_type 1) get manpower. With cal_res_type 1 it
                    // comes from the header. Otherwise it comes from the first row of
                    // bsGetStdCyDataSet. A defect-handling process gets zero instead of failing
                    // when nothing is found. Every other work type gets zero.
                    if (1 == dsWpWuRow.getInt("wp_work_type")) {
                        if (1 == event.getCurrentRow().getInt("cal_res_type")) {
                            // 前台传入工单管理方式是：工单，取主表中的标准人力
                            bsMoProdWpParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));
                        } else {
                            // 后台取新工单的标准人力到生产工单调度表
                            DataRow rowParam = DataRowImpl.create();
                            //机构编码
                            rowParam.setString("aorg_code", event.getCurrentRow().getString("org_code"));
                            // 生产线
                            if (event.getCurrentRow().existsAndNotEmpty("pl_code")) {
                                rowParam.setString("apl_code", event.getCurrentRow().getString("pl_code"));
                            }
                            // 人数
                            if (event.getCurrentRow().existsAndNotEmpty("person_num")) {
                                rowParam.setNumeric("acy_num", event.getCurrentRow().getNumeric("person_num"));
                            }
                            // 产品编码prod_code
                            rowParam.setString("aprod_code", event.getCurrentRow().getString("prod_code"));
                            //产品批号phase_codes
                            rowParam.setString("aphase_code", event.getCurrentRow().getString("phase_code"));
                            //BOM方
                            rowParam.setInt("abom_side", 0);
                            //工序作业编码
                            rowParam.setString("awp_code", dsWpWuRow.getString("wp_code"));
                            //工作作业编码wuCode
                            rowParam.setString("awu_code", dsWpWuRow.getString("wu_code"));
                            DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
                            if ("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
                                if (stdCyDataTable.isEmpty()) {
                                    //查不到该作业标准人力则报错
                                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2399", new Object[] {
                                        prodCode, dsWpWuRow.getString("wu_code")
                                    }));
                                } else {
                                    bsMoProdWpParam.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));
                                }
                            } else {
                                bsMoProdWpParam.setNumeric("std_cy", BigDecimal.ZERO);
                            }
                        }
                    } else {
                        bsMoProdWpParam.setNumeric("std_cy", BigDecimal.ZERO);
                    }
                    // 工单状态
                    bsMoProdWpParam.setInt("wp_stat", 1);
                    // 作废状态
                    bsMoProdWpParam.setString("is_cancel", "n");
                    // 接收总数量
                    bsMoProdWpParam.setNumeric("wp_tqty", BigDecimal.ZERO);
                    // 完成总数量
                    bsMoProdWpParam.setNumeric("wp_psqty", BigDecimal.ZERO);
                    // 工单完成总数量
                    bsMoProdWpParam.setNumeric("wp_fpsqty", BigDecimal.ZERO);
                    // 报废总数量
                    bsMoProdWpParam.setNumeric("wp_ngqty", BigDecimal.ZERO);
                    // 段报废总数量
                    bsMoProdWpParam.setNumeric("wp_ngqty_seq", BigDecimal.ZERO);
                    // 报废／返修中
                    bsMoProdWpParam.setNumeric("wp_scqty", BigDecimal.ZERO);
                    // 返修成品
                    bsMoProdWpParam.setNumeric("wp_rwqty", BigDecimal.ZERO);
                    // midjob总数量
                    bsMoProdWpParam.setNumeric("wp_mjqty", BigDecimal.ZERO);
                    // 流失数量
                    bsMoProdWpParam.setNumeric("wp_flqty", BigDecimal.ZERO);
                    // 抽样／封样数量
                    bsMoProdWpParam.setNumeric("wp_clqty", BigDecimal.ZERO);
                    // 保存生产工单跟踪表
                    masterDaoHelper.insertTable("bs_mo_prog_wp", bsMoProdWpParam);
                    // std_cy is read back from the progress row so that the schedule row carries
                    // exactly the manpower just stored for the same process and work unit.
                    BigDecimal stdCy = bsMoProdWpParam.getNumeric("std_cy");
                    // Defect-handling processes get a progress row but never a schedule row, and
                    // they do not advance seq.
                    if ("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
                        DataRow bsMoSchedWpParam = DataRowImpl.create();
                        //机构编码
                        bsMoSchedWpParam.setString("org_code", orgCode);
                        //生产工单编码
                        bsMoSchedWpParam.setString("mo_code", moCode);
                        //序列号
                        bsMoSchedWpParam.setLong("seq", seq++);
                        // 生产工单工艺工序id
                        bsMoSchedWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                        // 工序作业编码
                        bsMoSchedWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
                        // Sentinel. When cn is above 1, p_qty is set to -1 so that the row is
                        // neither inserted below nor treated as final. The real split is done
                        // after the loop. Because -1 marks "still to be calculated", a genuine
                        // order quantity of -1 could not be told apart from the sentinel.
                        if (dsWpWuRow.getInt("cn") > 1) {
                            // 工序作业对应多个作业则初始的工单数量写-1,代表后面要重新计算
                            bsMoSchedWpParam.setNumeric("p_qty", new BigDecimal(-1));
                        } else {
                            // 计划数量（先默认等于工单管理传过来的数量，下面有更新逻辑）
                            bsMoSchedWpParam.setNumeric("p_qty", event.getCurrentRow().getNumeric("p_qty"));
                        }
                        //计划开始日期
                        bsMoSchedWpParam.setDate("wp_pbdate", event.getCurrentRow().getDate("init_pbdate"));
                        //计划结束日期
                        bsMoSchedWpParam.setDate("wp_pedate", event.getCurrentRow().getDate("init_pedate"));
                        //标准人力
                        bsMoSchedWpParam.setNumeric("std_cy", stdCy);
                        //排产人数如果存在
                        if (event.getCurrentRow().existsAndNotEmpty("person_num")) {
                            bsMoSchedWpParam.setNumeric("person_num", event.getCurrentRow().getNumeric("person_num"));
                        }
                        //作废标志
                        bsMoSchedWpParam.setString("is_cancel", "n");
                        //内外发状态
                        if (1 == dsWpWuRow.getInt("wp_work_type")) {
                            bsMoSchedWpParam.setInt("wp_work_type", 1);
                        } else {
                            bsMoSchedWpParam.setInt("wp_work_type", 2);
                        }
                        // The template keeps every scheduled row, inserted or not. The filter
                        // after the loop picks out only the -1 rows.
                        bsMoSchedWpTmpl.add((DataRowImpl)bsMoSchedWpParam);
                        // 只有工单数量不为-1才能插入生产调度表，后面补充
                        if (NumberUtils.notEqual(new BigDecimal(-1), bsMoSchedWpParam.getNumeric("p_qty"))) {
                            //保存工单排产工序
                            masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpParam);
                        }
                    }
                }
                // 重新计算工单数量为-1的工序作业排产数量（同一工单工艺工序对应多个作业）
                List<DataRowImpl> pQty = bsMoSchedWpTmpl.stream()
                    .filter(item -> NumberUtils.equal(new BigDecimal(-1), item.getNumeric("p_qty")))
                    .collect(Collectors.toList());
                DataTable bsMoSchedWpFinal = new DataTable();
                // Allocation for operations with several work units. Only rows still holding -1
                // are grouped here, by mo_tpwp_id. A row of the same mo_tpwp_id with cn 0 or 1 was
                // already inserted with the full p_qty and does not take part.
                // Collectors.groupingBy rejects a null key, so every row must carry mo_tpwp_id.
                Map<String, List<DataRowImpl>> moTpWpId = pQty.stream().collect(Collectors.groupingBy(item -> {
                    return item.getString("mo_tpwp_id");
                }));
                Set<String> moTpWpIdKey = moTpWpId.keySet();
                for (String key : moTpWpIdKey) {
                    List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
                    // 对于这个模板进行升序，并且计算总的标准人力
                    moTpWpIdList = moTpWpIdList.stream()
                        .sorted(Comparator.comparing(item -> item.getString("wu_code")))
                        .collect(Collectors.toList());
                    // The sum covers every row in the group, including outsourced rows, whose
                    // std_cy was set to zero above, so they add nothing to it.
                    BigDecimal sumStdCy = moTpWpIdList.stream()
                        .map(item -> item.getNumeric("std_cy"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                    int outSize = (int)moTpWpIdList.stream()
                        .filter(
                            item -> item.exists("wp_work_type") && 2 == item.getInt("wp_work_type"))
                        .count();
                    // 统计其它单位除最后一个之外的p_qty总计
                    BigDecimal otherSumPqty = BigDecimal.ZERO;
                    // Every row except the last gets a rounded-down share, and the last row gets
                    // p_qty minus the shares already handed out, so the group always adds up to
                    // p_qty. For example, with p_qty 100, three in-house rows with std_cy 1, 1 and
                    // 1, and a whole-number scale, the shares are 33 and 33, and the last row gets
                    // 100 - 66 = 34.
                    for (int i = 0; i < moTpWpIdList.size(); i++) {
                        // 如果不是外发，就按照标准人力进行分配
                        if (1 == moTpWpIdList.get(i).getInt("wp_work_type")) {
                            if (i == moTpWpIdList.size() - 1) {
                                // 如果i是最后一个，则直接用工单数量减去前面各个单位p_qty的总计
                                moTpWpIdList.get(i)
                                    .setNumeric("p_qty",
                                        NumberUtils.subtract(event.getCurrentRow().getNumeric("p_qty"), otherSumPqty));
                            } else {
                                BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
                                // When sumStdCy is zero the division is skipped, so no
                                // divide-by-zero occurs, and this row adds zero to otherSumPqty.
                                if (NumberUtils.notEqual(BigDecimal.ZERO, sumStdCy)) {
                                    // When isIntValue accepts the order quantity, the share is cut
                                    // to the INT column scale. Otherwise it is cut to the QTY
                                    // scale. Both round down, so the shares never exceed p_qty and
                                    // the last row absorbs the difference.
                                    if (isIntValue(event.getCurrentRow().getNumeric("p_qty"))) {
                                        moTpWpIdPqty = NumberUtils
                                            .divide(
                                                NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"),
                                                    event.getCurrentRow().getNumeric("p_qty")),
                                                sumStdCy)
                                            .setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                                    } else {
                                        moTpWpIdPqty = NumberUtils
                                            .divide(
                                                NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"),
                                                    event.getCurrentRow().getNumeric("p_qty")),
                                                sumStdCy)
                                            .setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                                    }
                                    moTpWpIdList.get(i).setNumeric("p_qty", moTpWpIdPqty);
                                }
                                // 累计moTpWpIdPqty
                                otherSumPqty = NumberUtils.add(otherSumPqty, moTpWpIdPqty);
                            }
                        } else {
                            // 若是外发
                            if (i == moTpWpIdList.size() - 1) {
                                // 如果i是最后一个，则直接用工单数量减去前面各个单位p_qty的总计
                                moTpWpIdList.get(i)
                                    .setNumeric("p_qty",
                                        NumberUtils.subtract(event.getCurrentRow().getNumeric("p_qty"), otherSumPqty));
                            } else if (0 != outSize) {
                                if (isIntValue(event.getCurrentRow().getNumeric("p_qty"))) {
                                    moTpWpIdList.get(i)
                                        .setNumeric("p_qty",
                                            NumberUtils
                                                .divide(event.getCurrentRow().getNumeric("p_qty"), outSize)
                                                .setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN));
                                    // 累计moTpWpIdPqty
                                    otherSumPqty =
                                        NumberUtils.add(otherSumPqty, moTpWpIdList.get(i).getNumeric("p_qty"));
                                } else {
                                    moTpWpIdList.get(i)
                                        .setNumeric("p_qty",
                                            NumberUtils
                                                .divide(event.getCurrentRow().getNumeric("p_qty"), outSize)
                                                .setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN));
                                    // 累计moTpWpIdPqty
                                    otherSumPqty =
                                        NumberUtils.add(otherSumPqty, moTpWpIdList.get(i).getNumeric("p_qty"));
                                }
                            }
                        }
                    }
                    bsMoSchedWpFinal.addRows(moTpWpIdList);
                }
                // 保存工单排产工序
                masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpFinal);
                // is_mas is always set to "y" when this parameter set is built, so this block
                // always runs on insert.
                if (paramsReFreshMoTpForMes.exists("is_mas")) {
                    // 将维护好的数据插入到工单工艺工序维护表中
                    // 工单工艺工序设置工作中心
                    String wcSql =
                        "select x.mo_tpwp_id,x.wc_code from (select n.mo_tpwp_id,n.wc_code,count(n.mo_tpwp_id) over (partition by n.mo_tpwp_id) countnum from \n"
                            + "(select distinct t.mo_tpwp_id ,bw.wc_code  from bs_mo_prog_wp bm \n"
                            + "join bs_mo_tpwp t on t.mo_tpwp_id =bm.mo_tpwp_id \n"
                            + "join bs_wu_mas bw on bm.wu_code=bw.wu_code and bm.org_code =bw.org_code \n"
                            + "where bm.org_code =:org_code and bm.mo_code =:mo_code \n"
                            + "and bw.wc_code is not null) n )x \n" + "where x.countnum=1 \n";
                    DataRow wcParam = DataRowImpl.create();
                    wcParam.setString("org_code", orgCode);
                    wcParam.setString("mo_code", moCode);
                    DataTable dsWc = masterDaoHelper.select(wcSql, wcParam);
                    dsTpWp.forEach(row -> {
                        // When the query returns nothing at all, the wc_code values from
                        // reFreshMoTpForMesMethod are kept. When it returns anything, each process
                        // without a single matching centre is set to null.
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
                        // 班组有值的情况下更新至工艺工序
                        if (paramsReFreshMoTpForMes.existsAndNotEmpty("team_code")) {
                            row.setString("team_code", paramsReFreshMoTpForMes.getString("team_code"));
                        }
                    });
                    // 把查询结果插入到bs_mo_tpwp_mas中
                    masterDaoHelper.insertTable("bs_mo_tpwp_mas", dsTpWp);
                    // 工艺组装完之后，插入物料工序和产品关系
                    bsService.saveForMoTpMas(paramsReFreshMoTpForMes);
                }
                // 验证工序作业中的wc_code是否取到，如果没有取到则工单排产不能成功
                DataRow checkWuParam = DataRowImpl.create();
                // 自定义机构
                checkWuParam.setString("org_code", orgCode);
                // 工单编码
                checkWuParam.setString("mo_code", moCode);
                // 产品批号
                checkWuParam.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                // Runs after bs_mo_tpwp_mas is written, so it sees the work centres just assigned.
                bsService.checkWuCodeForWcCode(checkWuParam);
                //8.更新关联生产计划
                if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                    // 更新生产计划状态
                    DataRow wplanParam = DataRowImpl.create();
                    // Moves the linked work plan's wplan_stat from 0 to 1. The plan row is
                    // identified by the header's org_code and wplan_code passed as the old_
                    // values. The log entry below records the same change.
                    wplanParam.setInt("wplan_stat", 1);
                    wplanParam.setObject("old_wplan_stat", 0);
                    wplanParam.setObject("old_org_code", event.getCurrentRow().getObject("org_code"));
                    wplanParam.setObject("old_wplan_code", event.getCurrentRow().getObject("wplan_code"));
                    masterDaoHelper.updateTable("bs_wplan", wplanParam);
                }
                /*
                 * 自定义校验子料和替代料
                 */
                // 参数赋值
                DataRow judgeParam = DataRowImpl.create();
                // 自定义机构
                judgeParam.setString("org_code", orgCode);
                // 单据号
                judgeParam.setString("mn_code", moCode);
                // 获取SKU物料sql
                String mnOptsSql = bsMoService.getMnOptsSql();
                // SKU物料SQL条件
                String mnOptsSqlFilter =
                    "where bs_mn_opts.org_code = :org_code " + " \nand bs_mn_opts.mn_code = :mn_code";
                // The filter is appended to the SQL from getMnOptsSql, so that SQL must end where
                // a WHERE clause can follow.
                mnOptsSql = mnOptsSql + mnOptsSqlFilter;
                //获取主子料sql
                String mnMtrlSql = "select bs_mn_mtrl.*, " + " \nbs_mtrl.mtrl_name," + " \nbs_mtrl.mtrl_desc,"
                    + " \nbs_mtrl.mtrl_spcl," + " \nbs_mtrl.mtrl_lev," + " \nbs_mtrl.munit,"
                    + " \nbs_mtrl.is_use_sku," + " \nbs_mtrl.is_bomver_ctrl," + " \nbs_mtrl.mg_type,"
                    + " \nbs_mtrl.is_led" + " \nfrom bs_mn_mtrl " + " \nleft " + "join bs_mtrl on "
                    + " bs_mn_mtrl.org_code = bs_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code" + " \nwhere "
                    + "bs_mn_mtrl.org_code = :org_code " + " \nand bs_mn_mtrl.mn_code = :mn_code  ";
                // sku物料清单对象
                DataTable dsMnOpts = masterDaoHelper.select(mnOptsSql, judgeParam);
                // 主子料对象
                DataTable dsMnMtrl = masterDaoHelper.select(mnMtrlSql, judgeParam);
                DataRow judgeMnMtrlWithMnOpts = DataRowImpl.create();
                judgeMnMtrlWithMnOpts.setObject("bs_mn_mtrl", dsMnMtrl);
                judgeMnMtrlWithMnOpts.setObject("bs_mn_opts", dsMnOpts);
                // 补充料件参照组不能为空的校验
                bsService.judgeMnMtrlWithMnOpts(judgeMnMtrlWithMnOpts);
                // importVerification13 runs only when the order has stored BOM rows.
                if (dsMnMtrl.isNotEmpty()) {
                    bsService.importVerification13(dsMnMtrl, "n");
                }
                // The log is written last, after every check, under the order-creation event code.
                BsLogDto bsLogDto = new BsLogDto();
                //机构编码
                bsLogDto.getBody().setString("org_code", event.getCurrentRow().getString("org_code"));
                //事件id  工单新增事件
                bsLogDto.getBody().setString("evt_code", "EVT_BS00016");
                //单号
                bsLogDto.getBody().setString("doc_code", event.getCurrentRow().getString("mo_code"));
                //单据来源类型
                bsLogDto.getBody().setInt("doc_src_type", 3);
                //日志详细存放
                DataRow dataLog = DataRowImpl.create();
                // The framework's _update_type_ marker is removed so that the log stores only the
                // order's own fields.
                dataLog.addAll(event.getCurrentRow());
                dataLog.remove("_update_type_");
                //工单管理表
                bsLogDto.add("bs_mo").addAll(dataLog);
                // The work plan status change is logged only when the order came from a plan,
                // matching the update of bs_wplan above.
                if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                    //生产计划表
                    DataRow otherWpalnRow = bsLogDto.add("bs_wplan");
                    //生产计划状态
                    otherWpalnRow.setObject("wplan_stat", 1);
                    //原生产计划状态
                    otherWpalnRow.setObject("old_wplan_stat", 0);
                }
                bsService.insertBsDocLog(bsLogDto);
            }
            if ("update".equals(event.getUpdateType())) {
                // On update the header is saved first. The warehouse check then reads the
                // database, because the row itself need not carry warehouse rows.
                insertOrUpdate("bs_mo_mas", event.getCurrentRow());
                // 检查新的BsDoc是否有关联仓库,若没有，则抛出异常
                String mnStoreSql =
                    "select 1 " + "\nfrom bs_mn_store " + "\nwhere org_code = :org_code " + "\nand mn_code = :mn_code";
                DataRow mnStoreParam = DataRowImpl.create();
                mnStoreParam.setString("org_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                mnStoreParam.setString("mn_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                if (!masterDaoHelper.hasData(mnStoreSql, mnStoreParam)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0578"));
                }
                // 工单生产线被改变
                boolean plCodeRealChange =
                    event.getCurrentRow().exists("old_pl_code") && event.getCurrentRow().exists("pl_code");
                if (plCodeRealChange) {
                    // Clearing the line removes the scheduling data. Locations, progress and
                    // schedule rows are matched on the old pl_code, while process schedule and
                    // progress rows are removed for the whole order.
                    if (event.getCurrentRow().existsAndIsEmpty("pl_code")) {
                        // 清空生产线
                        String moMtrllocSql = "delete from bs_mo_mtrlloc " + "where org_code = :org_code "
                            + "and mo_code = :mo_code " + "and pl_code = :pl_code";
                        String moSchedWpSql = "delete from bs_mo_sched_wp " + "where org_code = :org_code "
                            + "and mo_code = :mo_code";
                        String moProgWpSql = "delete from bs_mo_prog_wp " + "where org_code = :org_code "
                            + "and mo_code = :mo_code";
                        String moProgSql = "delete from bs_mo_prog " + "where org_code = :org_code "
                            + "and mo_code = :mo_code " + "and pl_code = :pl_code";
                        String moSchedSql = "delete from bs_mo_sched " + "where org_code = :org_code "
                            + "and mo_code = :mo_code " + "and pl_code = :pl_code";
                        DataRow delParam = DataRowImpl.create();
                        delParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        delParam.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        delParam.setString("pl_code", event.getCurrentRow().getString("old_pl_code"));
                        masterDaoHelper.update(moMtrllocSql, delParam);
                        masterDaoHelper.update(moSchedWpSql, delParam);
                        masterDaoHelper.update(moProgWpSql, delParam);
                        masterDaoHelper.update(moProgSql, delParam);
                        masterDaoHelper.update(moSchedSql, delParam);
                    } else {
                        // 改变生产线
                        Params changePlCodeParam = new Params();
                        changePlCodeParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        changePlCodeParam.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        changePlCodeParam.setString("old_pl_code",
                            event.getCurrentRow().getString("old_pl_code"));
                        changePlCodeParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                        changePlCodeParam.setDate("pbdate",
                            DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pbdate"));
                        changePlCodeParam.setDate("pedate",
                            DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pedate"));
                        DataRow plParam = DataRowImpl.create();
                        plParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        plParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                        // 查询生产线
                        DataRow plDt = getPlDt(plParam);
                        // Only a line with pl_type 1 keeps a head count, taken from the new value
                        // or else the stored one. Any other line type gets a head count of zero,
                        // and its manpower lookup uses acy_num zero.
                        if (1 == plDt.getInt("pl_type")) {
                            if (event.getCurrentRow().existsAndNotEmpty("person_num")) {
                                changePlCodeParam.setNumeric("person_num",
                                    event.getCurrentRow().getNumeric("person_num"));
                            } else {
                                changePlCodeParam.setNumeric("person_num",
                                    DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                            }
                        } else {
                            changePlCodeParam.setNumeric("person_num", BigDecimal.ZERO);
                        }
                        changePlCodeParam.setString("is_slock", "n");
                        // 工单工作方式是工单，取主表中的标准人力。若自动工序，取生产线产能表中的标准人力。若手工工序，取生产工序能力表中的标准人力
                        DataRow rowParam = DataRowImpl.create();
                        //机构编码
                        rowParam.setString("aorg_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        // 生产线
                        rowParam.setString("apl_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));
                        // 产品编码prod_code
                        rowParam.setString("aprod_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                        //生产批号phase_code
                        rowParam.setString("aphase_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                        //BOM方
                        rowParam.setInt("abom_side", 0);
                        // 产能
                        if (1 == plDt.getInt("pl_type")) {
                            rowParam.setNumeric("acy_num",
                                DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                        } else {
                            rowParam.setNumeric("acy_num", BigDecimal.ZERO);
                        }
                        DataTable stdCyTable = bsService.bsGetStdCyDataSet(rowParam);
                        // The lookup must return at least one row, because get(0) on an empty
                        // table fails before any of the change updates run.
                        changePlCodeParam.setNumeric("std_cy", stdCyTable.get(0).getNumeric("std_cy"));
                        // The new line, dates, head count and std_cy are pushed to the material,
                        // progress, process progress and process schedule tables. The order
                        // schedule is updated last.
                        updateBsMoMtrlIfChangePlCode(changePlCodeParam);
                        updateBsMoProgIfChangePlCode(changePlCodeParam);
                        updateBsMoProgWpIfChangePlCode(changePlCodeParam);
                        updateBsMoSchedWpIfChangePlCode(changePlCodeParam);
                        bsService.changePlCodeForMoSched(changePlCodeParam);
                    }
                }
                // 排产人数有改变
                boolean personNumRealChange = event.getCurrentRow().notExists("pl_code")
                    && event.getCurrentRow().existsAndNotEmpty("person_num");
                if (personNumRealChange) {
                    Params changePersonNumParam = new Params();
                    changePersonNumParam.setString("org_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    changePersonNumParam.setString("mo_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    changePersonNumParam.setString("pl_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));
                    changePersonNumParam.setNumeric("old_person_num",
                        event.getCurrentRow().getNumeric("old_person_num"));
                    changePersonNumParam.setNumeric("person_num",
                        event.getCurrentRow().getNumeric("person_num"));
                    changePersonNumParam.setDate("pbdate",
                        DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pbdate"));
                    changePersonNumParam.setDate("pedate",
                        DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pedate"));
                    changePersonNumParam.setString("is_slock", "n");
                    DataRow rowParam = DataRowImpl.create();
                    //机构编码
                    rowParam.setString("aorg_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    // 生产线
                    rowParam.setString("apl_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));
                    // 产品编码prod_code
                    rowParam.setString("aprod_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    //生产批号phase_code
                    rowParam.setString("aphase_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                    //BOM方
                    rowParam.setInt("abom_side", 0);
                    // 产能
                    rowParam.setNumeric("acy_num",
                        DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                    DataTable stdCyTable = bsService.bsGetStdCyDataSet(rowParam);
                    // As with the line change, at least one manpower row must be found, or get(0)
                    // fails.
                    changePersonNumParam.setNumeric("std_cy", stdCyTable.get(0).getNumeric("std_cy"));
                    bsService.changePersonNumForMoSched(changePersonNumParam);
                }
                // 工艺路线改变
                if (event.getCurrentRow().existsAndNotEmpty("tp_code")
                    && event.getCurrentRow().existsAndNotEmpty("old_tp_code")) {
                    //1.1 查询mo_tpwp_id
                    String queryTpWpSql = "select mo_tpwp_id from bs_mo_tpwp where org_code = :org_code and mo_code = :mo_code ";
                    DataRow queryParam = DataRowImpl.create();
                    queryParam.setString("org_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    queryParam.setString("mo_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    // The process ids are read from bs_mo_tpwp before that table is deleted below.
                    // Reversing the order would leave nothing to match bs_mo_tpwp_mas against.
                    DataTable dsMoTpWp = masterDaoHelper.select(queryTpWpSql, queryParam);
                    List<DataRowImpl> delList = new ArrayList<>();
                    dsMoTpWp.forEach(row -> {
                        // Each id is copied to old_mo_tpwp_id for deleteTable, which gets only
                        // these rows.
                        row.setString("old_mo_tpwp_id", row.getString("mo_tpwp_id"));
                        delList.add(row);
                    });
                    // 1.2 删除bs_mo_tpwp_mas中对应的数据
                    if (dsMoTpWp.isNotEmpty()) {
                        masterDaoHelper.deleteTable("bs_mo_tpwp_mas", delList);
                    }
                    String moTpSql = "delete from bs_mo_tp " + "where org_code = :org_code "
                        + "and mo_code = :mo_code " + "and tp_code = :tp_code";
                    String moTpMasSql = "delete from bs_mo_tp_mas " + "where org_code = :org_code "
                        + "and mo_code = :mo_code " + "and tp_code = :tp_code";
                    String moTpStruSql = "delete from bs_mo_tpstru " + "where org_code = :org_code "
                        + "and mo_code = :mo_code " + "and tp_code = :tp_code";
                    String moLbStdAccSql = "delete from bs_mo_lb_stdacc " + "where org_code = :org_code "
                        + "and mo_code = :mo_code ";
                    String moTpWpSql = "delete from bs_mo_tpwp " + "where org_code = :org_code " + "and mo_code = :mo_code ";
                    String moMnMtoolSql =
                        "delete from bs_mo_mn_mtool " + "where org_code = :org_code " + "and mo_code = :mo_code ";
                    String moMnPostSql =
                        "delete from bs_mo_mn_post " + "where org_code = :org_code " + "and mo_code = :mo_code ";
                    String moMtrllocSql =
                        "delete from bs_mo_mtrlloc " + "where org_code = :org_code " + "and mo_code = :mo_code ";
                    String moSchedWpSql =
                        "delete from bs_mo_sched_wp " + "where org_code = :org_code " + "and mo_code = :mo_code ";
                    String moProgWpSql =
                        "delete from bs_mo_prog_wp " + "where org_code = :org_code " + "and mo_code = :mo_code ";
                    DataRow delParam = DataRowImpl.create();
                    delParam.setString("org_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    delParam.setString("mo_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    // Route, structure and route header rows are matched on the old route code.
                    // The other deletes ignore tp_code and clear the whole order.
                    delParam.setString("tp_code", event.getCurrentRow().getString("old_tp_code"));
                    masterDaoHelper.update(moTpSql, delParam);
                    masterDaoHelper.update(moTpStruSql, delParam);
                    masterDaoHelper.update(moLbStdAccSql, delParam);
                    masterDaoHelper.update(moTpWpSql, delParam);
                    // 删除生产工具
                    masterDaoHelper.update(moMnMtoolSql, delParam);
                    //删除生产工单计算表
                    masterDaoHelper.update(moMnPostSql, delParam);
                    // 删除生产物料仓位
                    masterDaoHelper.update(moMtrllocSql, delParam);
                    // 工单排产工序
                    masterDaoHelper.update(moSchedWpSql, delParam);
                    // 生产工单生产跟踪参数
                    masterDaoHelper.update(moProgWpSql, delParam);
                    //3.删除主表主键改变前的数据为脏数据，不做逻辑删除
                    masterDaoHelper.update(moTpMasSql, delParam);
                    // 铺生产工具，当生产工具为空的情况不更新生产工具
                    DataTable dsMtool = new DataTable();
                    DataRow mtoolParam = DataRowImpl.create();
                    mtoolParam.setString("org_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    mtoolParam.setString("mo_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    mtoolParam.setString("prod_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    mtoolParam.setString("bom_ver",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "bom_ver"));
                    mtoolParam.setString("tp_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "tp_code"));
                    mtoolParam.setString("tn_flg", "y");
                    mtoolParam.setInt("bom_side", 0);
                    mtoolParam.setString("is_mas", "y");
                    // 调用生产工具数据方法
                    DataRow dsMtoolObject = bsService.getMoMtoolTn(mtoolParam);
                    if (dsMtoolObject.existsAndNotEmpty("ds_mtool")) {
                        dsMtool = dsMtoolObject.getObject("ds_mtool", DataTable.class);
                        for (int i = 0; i < dsMtool.size(); i++) {
                            DataRow dsMtoolRow = dsMtool.get(i);
                            dsMtoolRow.setString("org_code",
                                DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                            dsMtoolRow.setString("mo_code",
                                DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                            dsMtoolRow.setString("created_by",
                                requestHelper.getUser().getUserCode());
                            dsMtoolRow.setDate("created_date", masterDaoHelper.getServerDateTime());
                        }
                        // 添加工单封装后数据
                        masterDaoHelper.insertTable("bs_mo_mn_mtool", dsMtool);
                    }
                    // 铺固定消耗,当固定消耗为空的情况，不更新固定消耗
                    DataTable dsPst = new DataTable();
                    DataRow postParam = DataRowImpl.create();
                    postParam.setString("org_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    postParam.setString("mo_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    postParam.setString("prod_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    postParam.setString("bom_ver",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "bom_ver"));
                    postParam.setInt("bom_side", 0);
                    postParam.setString("tp_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "tp_code"));
                    postParam.setString("tn_flg", "y");

                    // 调用生产计算消耗方法
                    DataRow dsPstObject = bsService.getMoPostTn(postParam);
                    if (dsPstObject.existsAndNotEmpty("ds_pst")) {
                        dsPst = dsPstObject.getObject("ds_pst", DataTable.class);
                        for (int i = 0; i < dsPst.size(); i++) {
                            DataRow dsPstRow = dsPst.get(i);
                            dsPstRow.setString("org_code",
                                DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                            dsPstRow.setString("mo_code",
                                DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        }
                        masterDaoHelper.insertTable("bs_mo_mn_post", dsPst);
                    }
                    DataTable dsMtrlLoc = new DataTable();
                    // 铺仓位
                    if (1 == DataRowUtils.getIntOrOld(event.getCurrentRow(), "include_pos")) {
                        // 重新铺仓位
                        Params params = new Params();
                        params.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        params.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        params.setString("prod_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                        params.setString("phase_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                        params.setString("bom_ver",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "bom_ver"));
                        params.setString("tp_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "tp_code"));
                        params.setString("pl_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));
                        params.setString("pl_name",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_name"));
                        // getMnMtrlSql and getMnOptsSql must end where a WHERE clause can be
                        // appended.
                        String dsMnMtrlSql = bsMoService.getMnMtrlSql();
                        String dsMnMtrlSqlFilter =
                            "where org_code = :org_code" + " \nand mn_code = :mn_code";
                        dsMnMtrlSql = dsMnMtrlSql + dsMnMtrlSqlFilter;
                        DataRow dsMnMtrlAndOptsParam = DataRowImpl.create();
                        dsMnMtrlAndOptsParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        dsMnMtrlAndOptsParam.setString("mn_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        DataTable dsMnMtrlForMtrlloc = masterDaoHelper.select(dsMnMtrlSql,
                            dsMnMtrlAndOptsParam);
                        String dsOptsSql = bsMoService.getMnOptsSql();
                        String dsOptsSqlFilter =
                            "where org_code = :org_code" + " \nand mn_code = :mn_code ";
                        dsOptsSql = dsOptsSql + dsOptsSqlFilter;
                        DataTable dsOptsForMtrlloc =
                            masterDaoHelper.select(dsOptsSql, dsMnMtrlAndOptsParam);
                        DataTable dsMnMtrl = new DataTable();
                        // As on insert, only BOM rows with tn_qty_s above zero reach the location
                        // builder.
                        List<DataRowImpl> mnMtrlList = dsMnMtrlForMtrlloc.stream()
                            .filter(item -> NumberUtils.greater(item.getNumeric("tn_qty_s"),
                                BigDecimal.ZERO))
                            .collect(Collectors.toList());
                        dsMnMtrl.addRows(mnMtrlList);
                        params.setObject("bs_mn_mtrl", dsMnMtrl);
                        params.setObject("bs_mn_opts", dsOptsForMtrlloc);
                        dsMtrlLoc = bsService.getMoMtrlLocForMesMethod(params)
                            .getObject("ds_mtrl_loc", DataTable.class);
                        // 工单物料变动主副，需要重新获取主子料
                        // 获取工单的主子料数据情况
                        String mnMtrlSql =
                            "select mtrl_code, is_main, main_code from bs_mn_mtrl where org_code = :org_code and mn_code = :mn_code";
                        DataRow mnMtrlParam = DataRowImpl.create();
                        mnMtrlParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        mnMtrlParam.setString("mn_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        // Same auto_mp rule as on insert, using the stored BOM for this order.
                        DataTable dsMnMtrlForJudge = masterDaoHelper.select(mnMtrlSql, mnMtrlParam);
                        Map<String, List<DataRowImpl>> mainCodeMap = dsMtrlLoc.stream()
                            .collect(Collectors.groupingBy(item -> item.getString("main_code")));
                        Set<String> mainCodeKeys = mainCodeMap.keySet();
                        for (String mainCode : mainCodeKeys) {
                            boolean judge = dsMnMtrlForJudge.stream()
                                .anyMatch(row -> mainCode.equals(row.getString("main_code"))
                                    && "n".equals(row.getString("is_main")));
                            if (judge) {
                                dsMtrlLoc.stream()
                                    .filter(item -> mainCode.equals(item.getString("main_code")))
                                    .forEach(row -> row.setString("auto_mp", "n"));
                            }
                        }
                        // 保存仓位数据
                        masterDaoHelper.insertTable("bs_mo_mtrlloc", dsMtrlLoc);
                        masterDaoHelper.insertTable("bs_mo_mtrlloc_mas", dsMtrlLoc);
                    }
                    // 添加生产工单工艺
                    //1. 添加生产工单工艺
                    // 参数赋值
                    Params paramsReFreshMoTpForMes = new Params();
                    // 自定义机构
                    paramsReFreshMoTpForMes.setString("org_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    // 工单编码
                    paramsReFreshMoTpForMes.setString("mo_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    // 产品批号
                    paramsReFreshMoTpForMes.setString("phase_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                    // 产品编码
                    paramsReFreshMoTpForMes.setString("prod_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    // 客户编码
                    paramsReFreshMoTpForMes.setString("cust_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "cust_code"));
                    // BOM版本
                    paramsReFreshMoTpForMes.setString("bom_ver",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "bom_ver"));
                    // 工艺路线
                    paramsReFreshMoTpForMes.setString("tp_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "tp_code"));
                    // 工艺编码是工单工艺还是工单流程标识
                    paramsReFreshMoTpForMes.setString("is_mas", "y");
                    // 工作中心
                    paramsReFreshMoTpForMes.setString("wc_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "wc_code"));
                    // 班组
                    paramsReFreshMoTpForMes.setString("team_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "team_code"));
                    // pspl_fst_type comes from the row when given. Otherwise it is read through
                    // checkHelper, model bs_mo, check_type 1.
                    if (event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")) {
                        paramsReFreshMoTpForMes.setInt("pspl_fst_type", event.getCurrentRow().getInt("pspl_fst_type"));
                    } else {
                        // 校验数据
                        DataRow moParam = DataRowImpl.create();
                        moParam.setString("model_code", "bs_mo");
                        moParam.setLong("check_type", 1L);
                        moParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        moParam.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        DataRow moRow = checkHelper.checkData(moParam);
                        // 是否优先工艺路线
                        int psplFstType = moRow.getInt("pspl_fst_type");
                        paramsReFreshMoTpForMes.setInt("pspl_fst_type", psplFstType);
                    }
                    // 重新更新工单工艺和工艺数据
                    DataRow reFreshResult = bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);
                    // 用于存放铺底后的数据
                    DataTable dsWpWu = new DataTable();
                    // 工艺工序作业对应表
                    DataTable dsWu = reFreshResult.getObject("ds_wu", DataTable.class);
                    DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp", DataTable.class);
                    //垫底 运算出工单生产进度跟踪表
                    // 最终确定的生产工单工艺组（如果有作业就按照n*p存工序作业，没有的话直接按照作业这一列给工序作业默认赋值0）
                    // 生产工单跟踪工序和作业的对应关系
                    // 最终要输出的生产工单工序和对应的组
                    Map<String, List<DataRowImpl>> dsWuMap = dsWu.stream()
                        .collect(Collectors.groupingBy(item -> item.getString("wp_code")));
                    Set<String> dsWuKey = dsWuMap.keySet();
                    // 生产工单跟踪表，循环生成生产工单跟踪表的数据以及生产工单调度表的数据
                    for (int i = 0; i < dsTpWp.size(); i++) {
                        DataRowImpl dsTpWpRow = (DataRowImpl)dsTpWp.get(i);
                        if (dsWuKey.contains(dsTpWpRow.getString("wp_code"))) {
                            List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
                            for (int j = 0; j < dsWuList.size(); j++) {
                                DataRowImpl dsWpWuRow = (DataRowImpl)dsTpWpRow.clone();
                                String wuCode = dsWuList.get(j).getString("wu_code");
                                int cn = dsWuList.get(j).getInt("cn");
                                dsWpWuRow.setString("wu_code", wuCode.isEmpty() ? "-" : wuCode);
                                dsWpWuRow.setInt("cn", cn);
                                dsWpWu.add(dsWpWuRow);
                            }
                        } else {
                            DataRowImpl dsWpWuRow = (DataRowImpl)dsTpWpRow.clone();
                            String wuCode = "-";
                            int cn = 0;
                            dsWpWuRow.setString("wu_code", wuCode);
                            dsWpWuRow.setInt("cn", cn);
                            dsWpWu.add(dsWpWuRow);
                        }
                    }
                    // 获取工单行判断制造中工单，标志是，反审状态，可变更工艺路线
                    DataRow moParam = DataRowImpl.create();
                    moParam.setString("model_code", "bs_mo");
                    moParam.setLong("check_type", 1L);
                    moParam.setString("org_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    moParam.setString("mo_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    // The order row is read once, before the loop. Its mo_stat and cal_res_type
                    // decide wp_stat for every rebuilt process.
                    DataRow moRow = checkHelper.checkData(moParam);
                    // 用于暂存这个dsWpWu累加的结果，用于后续计算工序作业计划量
                    DataTable bsMoSchedWpTmpl = new DataTable();
                    // 插入工序作业排产表
                    long seq = 1;
                    for (int i = 0; i < dsWpWu.size(); i++) {
                        DataRow dsWpWuRow = dsWpWu.get(i);
                        //获取序列号
                        DataRow bsMoProdWpParam = DataRowImpl.create();
                        bsMoProdWpParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        bsMoProdWpParam.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        bsMoProdWpParam.setLong("seq", getMaxSql("bs_mo_prog_wp",
                            new String[] {
                                "org_code", "mo_code"
                            }, bsMoProdWpParam));
                        // 采集工序（非外发、非不良处理）且管理方式为工序时，作业编码必输
                        boolean judgeWpWu = "y".equals(dsWpWuRow.getString("is_clct_wp"))
                            && 2 != dsWpWuRow.getInt("wp_work_type")
                            && "n".equals(dsWpWuRow.getString("is_ngdeal_wp"))
                            && 2 == DataRowUtils.getIntOrOld(event.getCurrentRow(), "cal_res_type")
                            && (dsWpWuRow.notExistsOrIsEmpty("wu_code")
                                || "-".equals(dsWpWuRow.getString("wu_code")));
                        if (judgeWpWu) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2907",
                                new Object[] {
                                    dsWpWuRow.getString("wp_code")
                                }));
                        }
                        bsMoProdWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                        // 工序作业编码
                        bsMoProdWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
                        //是否领作业齐套
                        if (dsMtrlLoc.isEmpty()) {
                            // 领料表为空则领作业为NA
                            bsMoProdWpParam.setInt("wp_ld_stat", 10);
                        } else {
                            // 取出工序作业，用于计算数量
                            DataTable dsSubMtrlLoc = new DataTable();
                            List<DataRowImpl> subMtrlLocList = dsMtrlLoc.stream()
                                .filter(item -> dsWpWuRow.getString("wp_code")
                                    .equals(item.getString("wp_code")))
                                .collect(Collectors.toList());
                            dsSubMtrlLoc.addRows(subMtrlLocList);
                            List<DataRowImpl> hasNctlLd = dsSubMtrlLoc.stream()
                                .filter(item -> "n".equals(item.getString("nctl_ld")))
                                .collect(Collectors.toList());
                            if (dsSubMtrlLoc.isNotEmpty() && hasNctlLd.size() > 0) {
                                bsMoProdWpParam.setInt("wp_ld_stat", 0);
                            } else {
                                bsMoProdWpParam.setInt("wp_ld_stat", 10);
                            }
                        }
                        //是否有生产工具
                        if (dsMtool.isEmpty()) {
                            bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                        } else {
                            DataTable dsSubMtool = new DataTable();
                            List<DataRowImpl> subMtoolList = dsMtool.stream()
                                .filter(item -> dsWpWuRow.getString("wp_code")
                                    .equals(item.getString("wp_code")))
                                .collect(Collectors.toList());
                            dsSubMtool.addRows(subMtoolList);
                            if (dsSubMtool.isNotEmpty()) {
                                bsMoProdWpParam.setInt("wp_mtld_stat", 0);
                            } else {
                                bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                            }
                        }
                        //是否有固定消耗
                        if (dsPst.isEmpty()) {
                            bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                        } else {
                            DataTable dsSubPst = new DataTable();
                            List<DataRowImpl> subPstList = dsPst.stream()
                                .filter(item -> dsWpWuRow.getString("wp_code")
                                    .equals(item.getString("wp_code")))
                                .collect(Collectors.toList());
                            dsSubPst.addRows(subPstList);
                            if (dsSubPst.isNotEmpty()) {
                                bsMoProdWpParam.setInt("wp_pstld_stat", 0);
                            } else {
                                bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                            }
                        }
                        if (1 == dsWpWuRow.getInt("wp_work_type")) {
                            if (1 == DataRowUtils.getIntOrOld(event.getCurrentRow(), "cal_res_type")) {
                                // 前台传入工单管理方式是：工单，取主表中的标准人力
                                bsMoProdWpParam.setNumeric("std_cy",
                                    DataRowUtils.getNumericOrOld(event.getCurrentRow(), "std_cy"));
                            } else {
                                // 后台取新工单的标准人力到生产工单调度表
                                DataRow rowParam = DataRowImpl.create();
                                //机构编码
                                rowParam.setString("aorg_code",
                                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                                // 生产线
                                if (event.getCurrentRow().existsAndNotEmpty("old_pl_code")) {
                                    rowParam.setString("apl_code",
                                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));
                                }
                                // 人数
                                if (event.getCurrentRow().existsAndNotEmpty("old_person_num")) {
                                    rowParam.setNumeric("acy_num",
                                        DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                                }
                                // 产品编码prod_code
                                rowParam.setString("aprod_code",
                                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                                //产品批号phase_code
                                rowParam.setString("aphase_code",
                                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                                //BOM方
                                rowParam.setInt("abom_side", 0);
                                //工序作业编码
                                rowParam.setString("awp_code", dsWpWuRow.getString("wp_code"));
                                //工作作业编码wuCode
                                rowParam.setString("awu_code", dsWpWuRow.getString("wu_code"));
                                DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
                                if (stdCyDataTable.isEmpty()) {
                                    //查不到该作业标准人力则报错
                                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2399",
                                        new Object[] {
                                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"),
                                            dsWpWuRow.getString("wu_code")
                                        }));
                                } else {
                                    bsMoProdWpParam.setNumeric("std_cy",
                                        stdCyDataTable.get(0).getNumeric("std_cy"));
                                }
                            }
                        } else {
                            bsMoProdWpParam.setNumeric("std_cy", BigDecimal.ZERO);
                        }
                        // With cal_res_type 1 and mo_stat 2 or 3, rebuilt processes start at
                        // wp_stat 2 with tb_date and tb_user filled in. cal_res_type 2 always
                        // gives 1, and so does every other case.
                        boolean judgeMoStat = 2 == moRow.getInt("mo_stat")
                            || 3 == moRow.getInt("mo_stat");
                        if (1 == moRow.getInt("cal_res_type") && judgeMoStat) {
                            // 工单状态(管理方式是：工单且工单状态为2或3)
                            bsMoProdWpParam.setInt("wp_stat", 2);
                            bsMoProdWpParam.setDate("tb_date", masterDaoHelper.getServerDateTime());
                            bsMoProdWpParam.setString("tb_user", requestHelper.getUser().getUserCode());
                        } else {
                            // 工单状态(其它情况)
                            bsMoProdWpParam.setInt("wp_stat", 1);
                        }
                        if (2 == moRow.getInt("cal_res_type")) {
                            // 工单状态(管理方式是：工序)
                            bsMoProdWpParam.setInt("wp_stat", 1);
                        }
                        // 作废状态
                        bsMoProdWpParam.setString("is_cancel", "n");
                        // 接收总数量
                        bsMoProdWpParam.setNumeric("wp_tqty", BigDecimal.ZERO);
                        // 完成总数量
                        bsMoProdWpParam.setNumeric("wp_psqty", BigDecimal.ZERO);
                        // 工单完成总数量
                        bsMoProdWpParam.setNumeric("wp_fpsqty", BigDecimal.ZERO);
                        // 报废总数量
                        bsMoProdWpParam.setNumeric("wp_ngqty", BigDecimal.ZERO);
                        // 段报废总数量
                        bsMoProdWpParam.setNumeric("wp_ngqty_seq", BigDecimal.ZERO);
                        // 报废／返修中
                        bsMoProdWpParam.setNumeric("wp_scqty", BigDecimal.ZERO);
                        // 返修成品
                        bsMoProdWpParam.setNumeric("wp_rwqty", BigDecimal.ZERO);
                        // midjob总数量
                        bsMoProdWpParam.setNumeric("wp_mjqty", BigDecimal.ZERO);
                        // 流失数量
                        bsMoProdWpParam.setNumeric("wp_flqty", BigDecimal.ZERO);
                        // 抽样／封样数量
                        bsMoProdWpParam.setNumeric("wp_clqty", BigDecimal.ZERO);
                        // 保存生产工单跟踪表
                        masterDaoHelper.insertTable("bs_mo_prog_wp", bsMoProdWpParam);
                        BigDecimal stdCy = bsMoProdWpParam.getNumeric("std_cy");
                        if ("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
                            DataRow bsMoSchedWpParam = DataRowImpl.create();
                            //机构编码
                            bsMoSchedWpParam.setString("org_code",
                                DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                            //生产工单编码
                            bsMoSchedWpParam.setString("mo_code",
                                DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                            //序列号
                            bsMoSchedWpParam.setLong("seq", seq++);
                            // 生产工单工艺工序id
                            bsMoSchedWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                            // 工序作业编码
                            bsMoSchedWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
                            // Same -1 sentinel as on insert. These rows get their share in the
                            // allocation after the loop.
                            if (dsWpWuRow.getInt("cn") > 1) {
                                // 工序作业对应多个作业则初始的工单数量写-1,代表后面要重新计算
                                bsMoSchedWpParam.setNumeric("p_qty", new BigDecimal(-1));
                            } else {
                                // 计划数量（先默认等于工单管理传过来的数量，下面有更新逻辑）
                                bsMoSchedWpParam.setNumeric("p_qty",
                                    DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty"));
                            }
                            //计划开始日期
                            bsMoSchedWpParam.setDate("wp_pbdate",
                                DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pbdate"));
                            //计划结束日期
                            bsMoSchedWpParam.setDate("wp_pedate",
                                DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pedate"));
                            //标准人力
                            bsMoSchedWpParam.setNumeric("std_cy", stdCy);
                            //排产人数如果存在
                            if (event.getCurrentRow().existsAndNotEmpty("person_num")) {
                                bsMoSchedWpParam.setNumeric("person_num",
                                    DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                            }
                            //作废标志
                            bsMoSchedWpParam.setString("is_cancel", "n");
                            //内外发状态
                            if (1 == dsWpWuRow.getInt("wp_work_type")) {
                                bsMoSchedWpParam.setInt("wp_work_type", 1);
                            } else {
                                bsMoSchedWpParam.setInt("wp_work_type", 2);
                            }
                            bsMoSchedWpTmpl.add((DataRowImpl)bsMoSchedWpParam);
                            // 只有工单数量不为-1才能插入生产调度表，后面补充
                            if (NumberUtils.notEqual(new BigDecimal(-1), bsMoSchedWpParam.getNumeric("p_qty"))) {
                                //保存工单排产工序
                                masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpParam);
                            }
                        }
                    }
                    // 重新计算工单数量为-1的工序作业排产数量（同一工单工艺工序对应多个作业）
                    List<DataRowImpl> pQty = bsMoSchedWpTmpl.stream()
                        .filter(item -> NumberUtils.equal(new BigDecimal(-1), item.getNumeric("p_qty")))
                        .collect(Collectors.toList());
                    DataTable bsMoSchedWpFinal = new DataTable();
                    Map<String, List<DataRowImpl>> moTpWpId = pQty.stream().collect(Collectors.groupingBy(item -> {
                        return item.getString("mo_tpwp_id");
                    }));
                    Set<String> moTpWpIdKey = moTpWpId.keySet();
                    for (String key : moTpWpIdKey) {
                        List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
                        // 对于这个模板进行升序，并且计算总的标准人力
                        moTpWpIdList = moTpWpIdList.stream()
                            .sorted(Comparator.comparing(item -> item.getString("wu_code")))
                            .collect(Collectors.toList());
                        BigDecimal sumStdCy = moTpWpIdList.stream()
                            .map(item -> item.getNumeric("std_cy"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                        int outSize = (int)moTpWpIdList.stream()
                            .filter(item -> item.exists("wp_work_type")
                                && 2 == item.getInt("wp_work_type"))
                            .count();
                        // 统计其它单位除最后一个之外的p_qty总计
                        BigDecimal otherSumPqty = BigDecimal.ZERO;
                        // Same allocation as on insert, based on the row's p_qty or else the
                        // stored one: shares are rounded down and the last row takes the
                        // remainder.
                        for (int i = 0; i < moTpWpIdList.size(); i++) {
                            // 如果不是外发，就按照标准人力进行分配
                            if (1 == moTpWpIdList.get(i).getInt("wp_work_type")) {
                                if (i == moTpWpIdList.size() - 1) {
                                    // 如果i是最后一个，则直接用工单数量减去前面各个单位p_qty的总计
                                    moTpWpIdList.get(i)
                                        .setNumeric("p_qty",
                                            NumberUtils.subtract(
                                                DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty"),
                                                otherSumPqty));
                                } else {
                                    BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
                                    if (NumberUtils.notEqual(BigDecimal.ZERO, sumStdCy)) {
                                        if (isIntValue(
                                            DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty"))) {
                                            moTpWpIdPqty = NumberUtils.divide(NumberUtils
                                                .multiply(moTpWpIdList.get(i).getNumeric("std_cy"),
                                                    DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty")),
                                                sumStdCy).setScale(ColumnDescDef.INT.getPrecision(),
                                                    RoundingMode.DOWN);
                                        } else {
                                            moTpWpIdPqty = NumberUtils.divide(NumberUtils
                                                .multiply(moTpWpIdList.get(i).getNumeric("std_cy"),
                                                    DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty")),
                                                sumStdCy).setScale(ColumnDescDef.QTY.getPrecision(),
                                                    RoundingMode.DOWN);
                                        }
                                        moTpWpIdList.get(i).setNumeric("p_qty", moTpWpIdPqty);
                                    }
                                    // 累计moTpWpIdPqty
                                    otherSumPqty = NumberUtils.add(otherSumPqty, moTpWpIdPqty);
                                }
                            } else {
                                // 若是外发
                                if (i == moTpWpIdList.size() - 1) {
                                    // 如果i是最后一个，则直接用工单数量减去前面各个单位p_qty的总计
                                    moTpWpIdList.get(i)
                                        .setNumeric("p_qty",
                                            NumberUtils.subtract(
                                                DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty"),
                                                otherSumPqty));
                                } else if (0 != outSize) {
                                    if (isIntValue(
                                        DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty"))) {
                                        moTpWpIdList.get(i)
                                            .setNumeric("p_qty",
                                                NumberUtils
                                                    .divide(DataRowUtils.getNumericOrOld(event.getCurrentRow(),
                                                        "p_qty"), outSize)
                                                    .setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN));
                                        // 累计moTpWpIdPqty
                                        otherSumPqty = NumberUtils.add(otherSumPqty,
                                            moTpWpIdList.get(i).getNumeric("p_qty"));
                                    } else {
                                        moTpWpIdList.get(i)
                                            .setNumeric("p_qty",
                                                NumberUtils
                                                    .divide(DataRowUtils.getNumericOrOld(event.getCurrentRow(),
                                                        "p_qty"), outSize)
                                                    .setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN));
                                        // 累计moTpWpIdPqty
                                        otherSumPqty = NumberUtils.add(otherSumPqty,
                                            moTpWpIdList.get(i).getNumeric("p_qty"));
                                    }
                                }
                            }
                        }
                        bsMoSchedWpFinal.addRows(moTpWpIdList);
                    }
                    // 保存工单排产工序
                    masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpFinal);
                    // is_mas is always set to "y" just above, so the work centres are always
                    // reassigned after a route change.
                    if (paramsReFreshMoTpForMes.exists("is_mas")) {
                        // 将维护好的数据插入到工单工艺工序维护表中
                        // 工单工艺工序设置工作中心
                        String wcSql =
                            "select x.mo_tpwp_id,x.wc_code from (select n.mo_tpwp_id,n.wc_code,count(n.mo_tpwp_id) over (partition by n.mo_tpwp_id) countnum \n"
                                + "from (select distinct t.mo_tpwp_id ,bw.wc_code  from bs_mo_prog_wp bm \n"
                                + "join bs_mo_tpwp t on t.mo_tpwp_id =bm.mo_tpwp_id \n"
                                + "join bs_wu_mas bw on bm.wu_code=bw.wu_code and bm.org_code =bw.org_code \n"
                                + "where bm.org_code =:org_code and bm.mo_code =:mo_code \n"
                                + "and bw.wc_code is not null) n )x \n" + "where x.countnum=1 \n";
                        DataRow wcParam = DataRowImpl.create();
                        wcParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        wcParam.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        DataTable dsWc = masterDaoHelper.select(wcSql, wcParam);
                        dsTpWp.forEach(row -> {
                            if (dsWc.isNotEmpty()) {
                                List<DataRowImpl> someWcList = dsWc.stream()
                                    .filter(item -> row.getString("mo_tpwp_id")
                                        .equals(item.getString("mo_tpwp_id")))
                                    .collect(Collectors.toList());
                                if (someWcList.isEmpty()) {
                                    row.setNull("wc_code");
                                } else {
                                    row.setString("wc_code", someWcList.get(0).getString("wc_code"));
                                }
                            }
                            // 班组有值的情况下更新至工艺工序
                            if (paramsReFreshMoTpForMes.existsAndNotEmpty("team_code")) {
                                row.setString("team_code", paramsReFreshMoTpForMes.getString("team_code"));
                            }
                        });
                        // 把查询结果插入到bs_mo_tpwp_mas中
                        masterDaoHelper.insertTable("bs_mo_tpwp_mas", dsTpWp);
                        // 工艺组装完之后，插入物料工序和产品关系
                        bsService.saveForMoTpMas(paramsReFreshMoTpForMes);
                    }
                }
                // 工单班组有变动，需要更新至生产工单工艺维护表中
                if (event.getCurrentRow().existsAndNotEmpty("team_code")
                    && event.getCurrentRow().exists("old_team_code")) {
                    DataRow moTpWpMasParam = DataRowImpl.create();
                    moTpWpMasParam.setString("org_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    moTpWpMasParam.setString("mo_code",
                        DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    moTpWpMasParam.setString("team_code", event.getCurrentRow().getString("team_code"));
                    moTpWpMasParam.setString("updated_by", requestHelper.getUser().getUserCode());
                    moTpWpMasParam.setDate("updated_date", masterDaoHelper.getServerDateTime());
                    String updateSql = "update bs_mo_tpwp_mas " + "\nset team_code = :team_code , "
                        + "\nupdated_by = :updated_by , " + "\nupdated_date = :updated_date"
                        + "\nwhere mo_tpwp_id in (select mo_tpwp_id from bs_mo_tpwp where org_code = :org_code and mo_code = :mo_code)";
                    masterDaoHelper.update(updateSql, moTpWpMasParam);
                }
                // Runs after the route rebuild, so both calls and the work centre check below see
                // the new process rows.
                bsService.updateMoWithPsplFstTypeOrPsplColum(event.getCurrentRow());
                // 更新初始计划开始/结束日期
                bsService.updateInitPbdateOrInitPedate(event.getCurrentRow());
                // 验证工序作业中的wc_code是否取到，如果没有取到则工单排产不能成功
                DataRow checkWuParam = DataRowImpl.create();
                // 自定义机构
                checkWuParam.setString("org_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                // 工单编码
                checkWuParam.setString("mo_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                // 产品批号
                checkWuParam.setString("phase_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                bsService.checkWuCodeForWcCode(checkWuParam);
                // The change is logged after every update step, under the order-change event code.
                BsLogDto bsLogDto = new BsLogDto();
                //机构编码
                bsLogDto.getBody().setString("org_code", event.getCurrentRow().getString("old_org_code"));
                //事件id 工单改变事件
                bsLogDto.getBody().setString("evt_code", "EVT_BS00017");
                //单号
                bsLogDto.getBody().setString("doc_code", event.getCurrentRow().getString("old_mo_code"));
                //单据来源类型
                bsLogDto.getBody().setInt("doc_src_type", 3);
                //日志详细存放
                DataRow dataLog = DataRowImpl.create();
                dataLog.addAll(event.getCurrentRow());
                dataLog.remove("_update_type_");
                //工单管理表
                bsLogDto.add("bs_mo").addAll(dataLog);
                bsService.insertBsDocLog(bsLogDto);
            }
            // Both insert and update end with the bonded-warehouse check on the header.
            boolean insertOrUpdate = "insert".equals(event.getUpdateType())
                || "update".equals(event.getUpdateType());
            if (insertOrUpdate) {
                bsService.checkMoShouldEqMnStoreIsBonded(event.getCurrentRow());
            }
            // The stored BOM is read only when is_bonded is present and non-empty. The query binds
            // the order code as :mo_code against the mn_code column.
            if (insertOrUpdate && event.getCurrentRow().existsAndNotEmpty("is_bonded")) {
                // 获取对应单据的主子料清单
                String mnMtrlSql = bsMoService.getMnMtrlSql();
                String mnMtrlSqlWhere =
                    "where org_code = :org_code" + " \nand mn_code = :mo_code ";
                mnMtrlSql = mnMtrlSql + mnMtrlSqlWhere;
                DataRow mnMtrlParam = DataRowImpl.create();
                mnMtrlParam.setString("org_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                mnMtrlParam.setString("mo_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                // An order without stored BOM rows skips the batch parameter check.
                DataTable dsMnMtrl = masterDaoHelper.select(mnMtrlSql, mnMtrlParam);
                // 如果存在子料，则进入检验
                if (dsMnMtrl.isNotEmpty()) {
                    // The stored BOM is put on the event row itself, because
                    // checkMnMtrlTableForPhasePrm takes only the row. Later readers of the row see
                    // this table under bs_mn_mtrl.
                    event.getCurrentRow().setObject("bs_mn_mtrl", dsMnMtrl);
                    bsService.checkMnMtrlTableForPhasePrm(event.getCurrentRow());
                }
            }
        }
    }
}
