package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Data model for production orders. After each insert or update it maintains the order's material
 * lines, schedule rows, plan status and document log.
 */
@DataModel(value = "bs/bsMoNotIms", supportAtt = true)
public class BsMoNotImsModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    @Autowired
    private BsMoService bsMoService;

    /**
     * Acts only on events raised by this model. Events from other models pass through with no
     * effect.
     */
    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {

        // 若是该模型触发的动作
        if (event.getModel() == this) {
            // 若是insert
            if ("insert".equals(event.getUpdateType())) {

                String moCode = event.getCurrentRow().getString("mo_code");

                String orgCode = event.getCurrentRow().getString("org_code");

                int moType = event.getCurrentRow().getInt("mo_type");

                String prodCode = event.getCurrentRow().getString("prod_code");

                // Start empty so addRows below works when the order brings no lines. They gather
                // child lines, regrouped lines and generated lines for later use.
                DataTable dsMnMtrlForMtrlloc = new DataTable();

                DataTable dsOptsForMtrlloc = new DataTable();

                // 若S表中有料件
                if (event.getCurrentRow().existsAndNotEmpty("bs_mn_mtrl")) {

                    // 获取S表的行项目
                    dsMnMtrlForMtrlloc = (DataTable) event.getCurrentRow().getObject("bs_mn_mtrl", DataTable.class);

                    // 判断mo_type是否满足数据源
                    if (1 == moType || 2 == moType) {
                        DataRow params = DataRowImpl.create();

                        params.setString("prod_code", prodCode);

                        params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);

                        params.setInt("mo_type", moType);

                        bsService.judeMoTyeToBsMnMtrl(params);
                    }
                }

                // 获取S表的选项
                if (event.getCurrentRow().existsAndNotEmpty("bs_mn_opts")) {
                    dsOptsForMtrlloc = (DataTable) event.getCurrentRow().getObject("bs_mn_opts", DataTable.class);
                }

                // 若存储地点为空,则报错‘bs.msg.0578-存储地点不能为空’
                if (event.getCurrentRow().notExistsOrIsEmpty("bs_mn_store")) {
                    // Runs before this method writes any rows, so a missing store location stops
                    // the insert before any material, schedule or plan updates.
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0578"));// "存储地点不能为空"
                }

                // 按工单重分配
                // 排产表中有生产计划则按工单重分配料件选项的分配
                if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {

                    Params param = new Params();
                    param.setString("org_code", orgCode);
                    param.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                    param.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                    param.setString("mo_code", event.getCurrentRow().getString("mo_code"));

                    DataRow dataRow = bsService.regroupWplanForNotIms(param);

                    DataTable tmpMn = (DataTable) dataRow.getObject("tmpMn", DataTable.class);
                    DataTable dsOpts = (DataTable) dataRow.getObject("dsOpts", DataTable.class);

                    DataRow dealRegroupWplanTmpMnParam = DataRowImpl.create();
                    dealRegroupWplanTmpMnParam.setObject("tmp_mn", tmpMn);
                    dealRegroupWplanTmpMnParam.setObject("row", event.getCurrentRow());
                    this.bsService.dealRegroupWplanTmpMn(dealRegroupWplanTmpMnParam);

                    // An empty regrouped material list only blocks saving when mo_type is 0. For
                    // other types the order saves without material lines.
                    if (tmpMn.isEmpty() && 0 == event.getCurrentRow().getInt("mo_type")) {
                        throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0599"));// "未按工单重新分配生产料件BOM,不允许保存单据"
                    }

                    // 判断mo_type是否满足数据源
                    if (1 == moType || 2 == moType) {
                        DataRow params = DataRowImpl.create();

                        params.setString("prod_code", prodCode);

                        params.setObject("bs_mn_mtrl", tmpMn);

                        params.setInt("mo_type", moType);

                        bsService.judeMoTyeToBsMnMtrl(params);
                    }

                    DataRow judgeParam = new DataRowImpl();
                    judgeParam.setObject("bs_mn_mtrl", tmpMn);
                    judgeParam.setObject("bs_mn_opts", dsOpts);
                    bsService.judgeMnMtrlWithMnOpts(judgeParam);

                    // Inserted only after judgeMnMtrlWithMnOpts has checked the regrouped lines
                    // against the regrouped options.
                    this.masterDaoHelper.insertTable("bs_mn_mtrl", tmpMn);
                    this.masterDaoHelper.insertTable("bs_mn_opts", dsOpts);

                    // Appends the regrouped rows to whatever lines came with the order, so both
                    // sets stay available together.
                    dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
                    dsOptsForMtrlloc.addRows(dsOpts.getRows());

                }

                // 排产表中没有生产计划且单据中料件表中没有数据，则按MO_CODE重生成料件

                // 排产表中没有生产计划且料件表中有数据的情况下，不按工单生成料件
                if (event.getCurrentRow().notExistsOrIsEmpty("wplan_code")
                        && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_mtrl")) {

                    // 获取S表的行项目为空时
                    if (dsMnMtrlForMtrlloc.isEmpty()) {
                        DataRow createDataRow = createData(event.getCurrentRow());

                        // 获取到返回值
                        DataTable bsMnMtrl = (DataTable) createDataRow.getObject("bs_mn_mtrl", DataTable.class);

                        // Each generated line is tied to this order and org and gets a new
                        // global_id. not_merge is set to "n".
                        for (int i = 0; i < bsMnMtrl.size(); i++) {
                            bsMnMtrl.get(i).setString("mn_code", moCode);
                            bsMnMtrl.get(i).setString("org_code", orgCode);
                            bsMnMtrl.get(i).setString("global_id", this.uuidHelper.next());
                            bsMnMtrl.get(i).setString("not_merge", "n");
                        }

                        // Same rule as the plan branch: with mo_type 0, an order that yields no
                        // material lines cannot be saved.
                        if (bsMnMtrl.isEmpty() && 0 == event.getCurrentRow().getInt("mo_type")) {
                            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0599"));// "未按工单重新分配生产料件BOM,不允许保存单据"
                        }

                        // 判断生产料件表是否有值
                        if (bsMnMtrl.isNotEmpty()) {

                            if (event.getCurrentRow().notExistsOrIsEmpty("bs_mn_mtrl")) {

                                if (1 == moType || 2 == moType) {
                                    DataRow params = DataRowImpl.create();

                                    params.setString("prod_code", prodCode);

                                    params.setObject("bs_mn_mtrl", bsMnMtrl);

                                    params.setInt("mo_type", moType);

                                    bsService.judeMoTyeToBsMnMtrl(params);
                                }

                                this.masterDaoHelper.insertTable("bs_mn_mtrl", bsMnMtrl);
                                dsMnMtrlForMtrlloc.addRows(bsMnMtrl.getRows());
                            }

                        }
                    } else { // 排产表中没有生产计划，料件表中已有数据的情况下

                        // 判断mo_type是否满足数据源
                        if (1 == moType || 2 == moType) {
                            DataRow params = DataRowImpl.create();

                            params.setString("prod_code", prodCode);

                            params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);

                            params.setInt("mo_type", moType);

                            bsService.judeMoTyeToBsMnMtrl(params);
                        }
                    }

                }

                // 插入排产表数据
                DataRow schedParam = DataRowImpl.create();
                schedParam.setString("org_code", event.getCurrentRow().getString("org_code"));// 公司代码
                schedParam.setString("mo_code", moCode);// 生产工单代码
                schedParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));// 生产工段代码
                schedParam.setDate("pbdate", event.getCurrentRow().getDate("init_pbdate"));// 初始计划开工日
                schedParam.setDate("pedate", event.getCurrentRow().getDate("init_pedate"));// 初始计划完工日
                // A new schedule row always starts with zero persons and is_slock "n".
                schedParam.setNumeric("person_num", BigDecimal.ZERO);// 投入人数
                schedParam.setString("is_slock", "n");// 齐料
                // 获取标准产能
                DataRow rowParam = DataRowImpl.create();
                rowParam.setString("aorg_code", event.getCurrentRow().getString("org_code"));// 公司代码

                // apl_code is left out of the lookup when pl_code is empty, rather than being set
                // to an empty value.
                if (event.getCurrentRow().existsAndNotEmpty("pl_code")) {
                    rowParam.setString("apl_code", event.getCurrentRow().getString("pl_code"));// 生产工段代码
                }
                rowParam.setString("aprod_code", event.getCurrentRow().getString("prod_code"));// 成品代码
                rowParam.setString("aphase_code", event.getCurrentRow().getString("phase_code"));// 制程代码
                rowParam.setInt("abom_side", 0);// 工艺BOM共用侧

                // 如果产品料号是非料件，就没有标准产能，不报错，把标准产能设置为0
                try {
                    DataTable stdCyDataTable = this.bsService.bsGetStdCyDataSet(rowParam);
                    if (stdCyDataTable.isEmpty()) {
                        schedParam.setNumeric("std_cy", BigDecimal.ZERO);// 标准产能
                    } else {
                        schedParam.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));// 标准产能
                    }
                } catch (Exception e) {
                    if (this.messageHelper.getAsFormat("bs.msg.0127", prodCode).equals(e.getMessage())) {
                        schedParam.setNumeric("std_cy", BigDecimal.ZERO);// 标准产能
                    }
                }

                // One schedule row is inserted per new order, even when pl_code is empty. In that
                // case the update path later deletes and re-inserts it.
                this.masterDaoHelper.insertTable("bs_mo_sched", schedParam);

                // 判断是否联产品生成
                if ("y".equals(event.getCurrentRow().getString("is_complex_mo"))) {
                    DataRow params = DataRowImpl.create();
                    params.setString("org_code", event.getCurrentRow().getString("org_code"));
                    params.setString("mo_code", event.getCurrentRow().getString("mo_code"));
                    params.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                    params.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                    params.setDate("init_pbdate", event.getCurrentRow().getDate("init_pbdate"));
                    params.setDate("init_pedate", event.getCurrentRow().getDate("init_pedate"));
                    params.setInt("mo_type", event.getCurrentRow().getInt("mo_type"));

                    isComplexMo(params);
                }

                // 若非空在更新生产计划状态
                if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                    // Moves the production plan from status 0 to 1. The old_ entries give its key
                    // and the expected prior status.
                    DataRow wplanParam = DataRowImpl.create();
                    wplanParam.setInt("wplan_stat", 1);
                    wplanParam.setObject("old_wplan_stat", 0);
                    wplanParam.setObject("old_org_code", event.getCurrentRow().getString("org_code"));
                    wplanParam.setObject("old_wplan_code", event.getCurrentRow().getString("wplan_code"));
                    this.masterDaoHelper.updateTable("bs_wplan", wplanParam);
                }

                DataRow judgeParam = DataRowImpl.create();
                judgeParam.setString("org_code", orgCode);
                judgeParam.setString("mn_code", moCode);

                // 生成数据源
                String mnOptsSql = bsMoService.getMnOptsSql() + "where bs_mn_opts.org_code = :org_code  \n"
                        + "and bs_mn_opts.mn_code = :mn_code";

                // 获取数据源
                String mnMtrlSql = "select bs_mn_mtrl.*,  \n"
                        + "bs_mtrl.mtrl_name, \n" + "bs_mtrl.mtrl_desc, \n" + "bs_mtrl.mtrl_spcl, \n"
                        + "bs_mtrl.mtrl_lev, \n" + "bs_mtrl.munit, \n" + "bs_mtrl.is_use_sku, \n"
                        + "bs_mtrl.is_bomver_ctrl, \n" + "bs_mtrl.mg_type, \n" + "bs_mtrl.is_led \n"
                        + "from bs_mn_mtrl  \n"
                        + "left join bs_mtrl on  bs_mn_mtrl.org_code = bs_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n"
                        + "where bs_mn_mtrl.org_code = :org_code  \n"
                        + "and bs_mn_mtrl.mn_code = :mn_code  ";

                // 根据取数sql获取D/S表中的行
                DataTable dsMnOpts = this.masterDaoHelper.select(mnOptsSql, judgeParam);
                DataTable dsMnMtrl = this.masterDaoHelper.select(mnMtrlSql, judgeParam);

                // 判断料件与选项的一致性
                DataRow judgeMnMtrlWithMnOpts = DataRowImpl.create();
                judgeMnMtrlWithMnOpts.setObject("bs_mn_mtrl", dsMnMtrl);
                judgeMnMtrlWithMnOpts.setObject("bs_mn_opts", dsMnOpts);

                this.bsService.judgeMnMtrlWithMnOpts(judgeMnMtrlWithMnOpts);

                // 统一的料件校验
                if (dsMnMtrl.isNotEmpty()) {
                    bsService.importVerification13(dsMnMtrl, "n");
                }

                // 生成日志
                BsLogDto bsLogDto = new BsLogDto();
                // 组织代码
                bsLogDto.getBody().setString("org_code", event.getCurrentRow().getString("org_code"));
                // 事件类型（EVT_BS00016，生产工单新增）
                bsLogDto.getBody().setString("evt_code", "EVT_BS00016");
                // 单号
                bsLogDto.getBody().setString("doc_code", event.getCurrentRow().getString("mo_code"));
                // 单据来源类型
                bsLogDto.getBody().setInt("doc_src_type", 3);
                // Copies the row and drops the _update_type_ marker so it is not written into the
                // log body.
                DataRow dataLog = DataRowImpl.create();
                dataLog.addAll(event.getCurrentRow());
                dataLog.remove("_update_type_");
                bsLogDto.add("bs_mo").addAll(dataLog);
                // 如果更新了生产计划，在这里添加
                if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                    // Records the same status 0 to 1 change made to bs_wplan above.
                    DataRow otherWpalnRow = bsLogDto.add("bs_wplan");
                    otherWpalnRow.setObject("wplan_stat", 1);
                    otherWpalnRow.setObject("old_wplan_stat", 0);
                }
                // 写日志
                this.bsService.insertBsDocLog(bsLogDto);

            }

            if ("update".equals(event.getUpdateType())) {
                // 校验存储地点是否存在
                String mnStoreSql = "select 1 \n" + "from bs_mn_store \n" + "where org_code = :org_code \n"
                        + "and mn_code = :mn_code";
                DataRow mnStoreParam = DataRowImpl.create();
                mnStoreParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                mnStoreParam.setString("mn_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                // An update is rejected when no bs_mn_store row exists for the order's org and
                // code.
                if (!this.masterDaoHelper.hasData(mnStoreSql, mnStoreParam)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0578"));// "存储地点不能为空"
                }

                // 原来有PL_CODE
                // 若编辑后为空则删除排产表

                boolean plCodeChangeButEmpty = event.getCurrentRow().existsAndIsEmpty("pl_code")
                        && event.getCurrentRow().existsAndNotEmpty("old_pl_code");
                if (plCodeChangeButEmpty) {
                    // 删除排产表数据
                    String moSchedSql = "delete from bs_mo_sched where org_code = :org_code and mo_code = :mo_code and pl_code = :pl_code ";
                    DataRow moSchedParam = DataRowImpl.create();
                    moSchedParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    moSchedParam.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    moSchedParam.setString("pl_code", event.getCurrentRow().getString("old_pl_code"));
                    this.masterDaoHelper.update(moSchedSql, moSchedParam);
                }

                // 原来有PL_CODE
                // 若编辑后有pl_code,则将所有原来old_pl_code的载工更新为新的pl_code
                boolean plCodeChange = event.getCurrentRow().existsAndNotEmpty("pl_code")
                        && event.getCurrentRow().existsAndNotEmpty("old_pl_code");
                // Also true when pl_code is resent unchanged; the schedule move then runs with the
                // same line.
                if (plCodeChange) {
                    Params changePlCodeParam = new Params();
                    changePlCodeParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    changePlCodeParam.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    changePlCodeParam.setString("old_pl_code", event.getCurrentRow().getString("old_pl_code"));
                    changePlCodeParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                    changePlCodeParam.setDate("pbdate",
                            DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pbdate"));
                    changePlCodeParam.setDate("pedate",
                            DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pedate"));
                    changePlCodeParam.setNumeric("person_num", BigDecimal.ZERO);
                    changePlCodeParam.setString("is_slock", "n");
                    // 获取标准产能
                    DataRow rowParam = DataRowImpl.create();
                    rowParam.setString("aorg_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    rowParam.setString("apl_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));
                    rowParam.setString("aprod_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    rowParam.setString("aphase_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                    rowParam.setInt("abom_side", 0);

                    // Any exception from the lookup or from reading its first row gives std_cy 0.
                    // This is broader than the insert path, which only zeroes on bs.msg.0127.
                    try {
                        DataTable stdCyTable = this.bsService.bsGetStdCyDataSet(rowParam);
                        changePlCodeParam.setNumeric("std_cy", stdCyTable.get(0).getNumeric("std_cy"));
                    } catch (Exception e) {
                        changePlCodeParam.setNumeric("std_cy", BigDecimal.ZERO);
                    }

                    this.bsService.changePlCodeForMoSched(changePlCodeParam);
                }

                // 若原来没有PL_CODE(之前为空值)但这次更新的单据不为'',则插入
                // bs_mo_sched(生产管理单据)
                boolean oldPlCodeIsEmpty = event.getCurrentRow().existsAndNotEmpty("pl_code")
                        && event.getCurrentRow().existsAndIsEmpty("old_pl_code");
                if (oldPlCodeIsEmpty) {
                    // 删除排产表数据
                    String moSchedSql = "delete from bs_mo_sched where org_code = :org_code and mo_code = :mo_code ";
                    DataRow moSchedParam = DataRowImpl.create();
                    moSchedParam.setObject("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));// 公司代码
                    moSchedParam.setObject("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));// 生产工单代码
                    this.masterDaoHelper.update(moSchedSql, moSchedParam);

                    DataRow changePlCodeParam = new DataRowImpl();
                    changePlCodeParam.setString("org_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));// 公司代码
                    changePlCodeParam.setString("mo_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));// 生产工单代码
                    changePlCodeParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));// 生产工段代码
                    changePlCodeParam.setDate("pbdate",
                            DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pbdate"));// 初始计划开工日
                    changePlCodeParam.setDate("pedate",
                            DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pedate"));// 初始计划完工日
                    changePlCodeParam.setNumeric("person_num", BigDecimal.ZERO);// 投入人数
                    changePlCodeParam.setString("is_slock", "n");// 齐料
                    // 获取标准产能
                    DataRow rowParam = DataRowImpl.create();
                    rowParam.setString("aorg_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));// 公司代码
                    rowParam.setString("apl_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));// 生产工段代码
                    rowParam.setString("aprod_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));// 成品代码
                    rowParam.setString("aphase_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));// 制程代码
                    rowParam.setInt("abom_side", 0);// 工艺BOM共用侧

                    try {
                        DataTable stdCyTable = this.bsService.bsGetStdCyDataSet(rowParam);
                        changePlCodeParam.setNumeric("std_cy", stdCyTable.get(0).getNumeric("std_cy"));// 标准产能
                    } catch (Exception e) {
                        changePlCodeParam.setNumeric("std_cy", BigDecimal.ZERO);// 标准产能
                    }
                    // 插入排产表数据
                    this.masterDaoHelper.insertTable("bs_mo_sched", changePlCodeParam);
                }

                // 初始排程更新
                this.bsService.updateInitPbdateOrInitPedate(event.getCurrentRow());

                // 生成日志
                BsLogDto bsLogDto = new BsLogDto();
                // 组织代码
                bsLogDto.getBody().setString("org_code", event.getCurrentRow().getString("old_org_code"));
                // 事件类型（EVT_BS00017，生产工单修改）
                bsLogDto.getBody().setString("evt_code", "EVT_BS00017");
                // 单号
                bsLogDto.getBody().setString("doc_code", event.getCurrentRow().getString("old_mo_code"));
                // 单据来源类型
                bsLogDto.getBody().setInt("doc_src_type", 3);

                DataRow dataLog = DataRowImpl.create();
                dataLog.addAll(event.getCurrentRow());
                dataLog.remove("_update_type_");
                bsLogDto.add("bs_mo").addAll(dataLog);
                this.bsService.insertBsDocLog(bsLogDto);
            }

            // 如果是insert和update
            boolean insertOrUpdate = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType());

            // Runs for both inserts and updates, after the type-specific steps above have
            // finished.
            if (insertOrUpdate) {
                bsService.checkMoShouldEqMnStoreIsBonded(event.getCurrentRow());
            }

            // 保税标识有值时校验料件表的制程权限
            if (insertOrUpdate && event.getCurrentRow().existsAndNotEmpty("is_bonded")) {

                // 获取生产料件表数据
                String mnMtrlSql = bsMoService.getMnMtrlSql() + "where org_code = :org_code \n"
                        + "and mn_code = :mo_code ";

                DataRow mnMtrlParam = DataRowImpl.create();
                mnMtrlParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                mnMtrlParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));

                // 根据mnMtrlSql的语句取出数据
                DataTable dsMnMtrl = this.masterDaoHelper.select(mnMtrlSql, mnMtrlParam);
                // 如果有数据进入方法调用
                if (dsMnMtrl.isNotEmpty()) {
                    // 料件行项目 = 数据源
                    event.getCurrentRow().setObject("bs_mn_mtrl", dsMnMtrl);

                    bsService.checkMnMtrlTableForPhasePrm(event.getCurrentRow());
                }
            }
        }
    }

}
