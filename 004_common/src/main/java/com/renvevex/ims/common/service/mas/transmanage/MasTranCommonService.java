/*
 * Creates transport tasks, each a mas_tra_task header plus one mas_tra_lb line per pick list (lb),
 * through two entry points. wpOutTraTaskCreate first calls traTaskCheck. That method resolves the
 * source and target points in mas_tra_pos, requires exactly one enabled mas_tra_path between them,
 * validates each pick list and writes its stored lb_qty back into the caller's alb_list rows. The
 * create method then inserts rows using that path and those quantities. createTranTask takes an
 * explicit tra_path_code, validates everything itself, then hands off to saveData, which generates
 * the code, inserts header and lines and logs through insertLog.
 */
package com.renvevex.ims.common.service.mas.transmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>文件名称：MasTranCommonService.java </p>
 *
 * <p>功能描述：运输通用Service</p>
 *
 */
public class MasTranCommonService extends BaseService {
    /**
     * Used only for createCode with the MAS_TRA_TASK_CODE rule, which yields the new tra_task_code
     * in both wpOutTraTaskCreate and saveData.
     */
    @Autowired
    private BsService bsService;

    /**
     * Supplies getLbNextWp, which traTaskCheck uses to find the process under which existing
     * transport tasks are searched for a duplicate of each pick list.
     */
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;

    /**
     * <p>功能描述：工序移出任务创建</p>
     *
     * @param params 必传: aorg_code，amo_code，awp_code，alb_list，awp_out_code
     *               asrc_sup_code String 提供工序 / asrc_wait_loc_code String 移出待料位，二选一
     *               ato_sup_code String 收货工序 / ato_wait_loc_code String 移入待料位，二选一
     *               alb_list DataTable 捡点单集合
     *               amo_code   String  工单
     *               awp_code   String  用来检查捡点单的流转状态
     *               last_wp_code String  跳序工序，可选
     *               awp_out_code String 当前工序
     */
    @MasterTransactional
    public void wpOutTraTaskCreate(DataRow params) {
        // The 3L flag is passed to checkParams unchanged, as in every other checkParams call here.
        checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code", "awp_code", "alb_list", "awp_out_code"}, 3L);
        // All validation runs before any code is generated or row built, so a rejected request
        // throws with nothing inserted. The call also overwrites lb_qty on each alb_list row, and
        // the line loop below depends on that.
        DataRow traPathInfo = traTaskCheck(params);
        DataRow msgParams1 = new DataRowImpl();
        msgParams1.setString("org_code", params.getString("aorg_code"));
        msgParams1.setString("dn_rule_code", "MAS_TRA_TASK_CODE");
        // One task code is generated per call and shared by the header and every line inserted
        // below.
        String taskCode = bsService.createCode(msgParams1);
        DataRow traTaskParams = new DataRowImpl();
        traTaskParams.setObject("org_code", params.getString("aorg_code"));
        traTaskParams.setObject("tra_task_code", taskCode);
        // New headers start with tra_task_status 1 and mas_audit_stat 2, the same values saveData
        // uses. Here audit_by and audit_date are stored on the header itself, whereas saveData
        // only puts them into the log.
        traTaskParams.setObject("tra_task_status", 1);
        traTaskParams.setObject("mas_audit_stat", 2);
        traTaskParams.setObject("wp_out_code", params.getString("awp_out_code"));
        traTaskParams.setObject("mo_code", params.getString("amo_code"));
        traTaskParams.setObject("wp_code", params.getString("awp_code"));
        //跳序修改wp_code
        if (params.existsAndNotEmpty("last_wp_code")) {
            // last_wp_code, when present and not empty, replaces awp_code as the stored wp_code.
            // For example, awp_code "A" with last_wp_code "B" stores "B"; without last_wp_code,
            // "A" is stored.
            traTaskParams.setString("wp_code", params.getString("last_wp_code"));
        }
        traTaskParams.setObject("audit_by", requestHelper.getUser().getUserCode());
        traTaskParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        // traPathInfo is the one enabled path row returned by traTaskCheck, so tra_path_code is
        // never chosen by the caller here.
        traTaskParams.setObject("tra_path_code", traPathInfo.getString("tra_path_code"));

        DataTable lbList = params.getObject("alb_list", DataTable.class);
        DataTable traLbTable = new DataTable();
        // tra_qty comes from lb_qty that traTaskCheck copied from the stored mes_mo_lb row. For
        // example, if the caller sends lb_qty 0 but the record holds 50, the line gets 50.
        for (DataRowImpl row : lbList.getRows()) {
            DataRowImpl traLbParams = new DataRowImpl();
            traLbParams.setObject("org_code", params.getString("aorg_code"));
            traLbParams.setObject("tra_task_code", taskCode);
            traLbParams.setObject("lb_code", row.getString("lb_code"));
            traLbParams.setObject("tra_qty", row.getNumeric("lb_qty"));
            traLbParams.setObject("tra_lb_status", 1);
            traLbTable.add(traLbParams);
        }
        // The header is inserted before its lines; both carry the same org_code and tra_task_code.
        masterDaoHelper.insertTable("mas_tra_task", traTaskParams);
        masterDaoHelper.insertTable("mas_tra_lb", traLbTable);
    }

    /**
     * <p>功能描述：工序移出任务创建 校验移动路线</p>
     *
     * @param params 必传: aorg_code , amo_code , awp_code , alb_list，asrc_sup_code String 提供工序 ,asrc_wait_loc_code String 移出待料位 须有一个
     *               ato_sup_code String 收货工序 ,ato_wait_loc_code String 移入待料位 须有一个
     * @return 启用的移动路线
     */
    public DataRow traTaskCheck(DataRow params) {
        //移出对应标识[提供工序/待料]   移入对应标识[收货工序/待料] 二选一
        checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code", "awp_code", "alb_list"}, 3L);
        if (params.notExistsOrIsEmpty("asrc_sup_code") && params.notExistsOrIsEmpty("asrc_wait_loc_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0696"));
        }

        if (params.existsAndNotEmpty("asrc_sup_code") && params.existsAndNotEmpty("asrc_wait_loc_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0697"));
        }
        if (params.notExistsOrIsEmpty("ato_sup_code") && params.notExistsOrIsEmpty("ato_wait_loc_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0698"));
        }

        if (params.existsAndNotEmpty("ato_sup_code") && params.existsAndNotEmpty("ato_wait_loc_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0699"));
        }
        // Only like-for-like pairs are compared. A sup code on one end and a wait-location code on
        // the other are never checked against each other.
        if (params.existsAndNotEmpty("asrc_sup_code") && params.existsAndNotEmpty("ato_sup_code")) {
            if (params.getString("asrc_sup_code").equals(params.getString("ato_sup_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0800", messageHelper.getColumn("src_sup_code"), params.getString("asrc_sup_code"),
                        messageHelper.getColumn("to_sup_code"), params.getString("ato_sup_code")));
                //提供工序【%1%】【%2】与收货工序【%3%】【%4】相同,不能运输
            }
        }
        if (params.existsAndNotEmpty("asrc_wait_loc_code") && params.existsAndNotEmpty("ato_wait_loc_code")) {
            if (params.getString("asrc_wait_loc_code").equals(params.getString("ato_wait_loc_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0800", messageHelper.getColumn("src_wait_loc_code"), params.getString("asrc_wait_loc_code"),
                        messageHelper.getColumn("to_wait_loc_code"), params.getString("ato_wait_loc_code")));
                //待料位【%1%】【%2】与待料位【%3%】【%4】相同,不能运输
            }
        }

        // The SQL gains only the filter for whichever source code was given. Its named parameters
        // bind straight from params, so asrc_sup_code or asrc_wait_loc_code is used as sent.
        String srcPosSql = "select p.* from mas_tra_pos p\n" +
                "where p.org_code =:aorg_code\n";
        if (params.existsAndNotEmpty("asrc_sup_code")) {
            srcPosSql += "and p.sup_code =:asrc_sup_code\n";
        }
        if (params.existsAndNotEmpty("asrc_wait_loc_code")) {
            srcPosSql += "and p.wait_loc_code =:asrc_wait_loc_code\n";
        }
        DataRow srcPosInfo = masterDaoHelper.selectOne(srcPosSql, params);
        // After the checks above, one source code is always present, so a null result always ends
        // in 0701 naming that code and the org.
        if (srcPosInfo == null) {
            if (params.existsAndNotEmpty("asrc_sup_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0701", messageHelper.getColumn("src_sup_code"),
                        params.getString("asrc_sup_code"), params.getString("aorg_code")));
                //物流运输点设置中，不存在%1%[%2%]。          组织：%3%
            } else if (params.existsAndNotEmpty("asrc_wait_loc_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0701", messageHelper.getColumn("src_wait_loc_code"),
                        params.getString("asrc_wait_loc_code"), params.getString("aorg_code")));
                //物流运输点设置中，不存在%1%[%2%]。          组织：%3%
            }
        }
        // "y".equals treats a null is_valid, or any value other than "y", as not enabled, which
        // gives 0702.
        if (!"y".equals(srcPosInfo.getString("is_valid"))) {
            if (params.existsAndNotEmpty("asrc_sup_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0702", messageHelper.getColumn("src_sup_code"),
                        params.getString("asrc_sup_code"), params.getString("aorg_code")));
                //物流运输点设置中，%1%[%2%]未启用。          组织：%3%
            } else if (params.existsAndNotEmpty("asrc_wait_loc_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0702", messageHelper.getColumn("src_wait_loc_code"),
                        params.getString("asrc_wait_loc_code"), params.getString("aorg_code")));
                //物流运输点设置中，%1%[%2%]未启用。          组织：%3%
            }
        }

        // Same steps as for the source point, using the ato_ codes and the to_ column labels in
        // messages.
        String toPosSql = "select p.* from mas_tra_pos p\n" +
                "where p.org_code =:aorg_code\n";
        if (params.existsAndNotEmpty("ato_sup_code")) {
            toPosSql += "and p.sup_code =:ato_sup_code\n";
        }
        if (params.existsAndNotEmpty("ato_wait_loc_code")) {
            toPosSql += "and p.wait_loc_code =:ato_wait_loc_code\n";
        }
        DataRow toPosInfo = masterDaoHelper.selectOne(toPosSql, params);
        if (toPosInfo == null) {
            if (params.existsAndNotEmpty("ato_sup_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0701", messageHelper.getColumn("to_sup_code"),
                        params.getString("ato_sup_code"), params.getString("aorg_code")));
                //物流运输点设置中，不存在%1%[%2%]。          组织：%3%
            } else if (params.existsAndNotEmpty("ato_wait_loc_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0701", messageHelper.getColumn("to_wait_loc_code"),
                        params.getString("ato_wait_loc_code"), params.getString("aorg_code")));
                //物流运输点设置中，不存在%1%[%2%]。          组织：%3%
            }
        }
        if (!"y".equals(toPosInfo.getString("is_valid"))) {
            if (params.existsAndNotEmpty("ato_sup_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0702", messageHelper.getColumn("to_sup_code"),
                        params.getString("ato_sup_code"), params.getString("aorg_code")));
                //物流运输点设置中，%1%[%2%]未启用。          组织：%3%
            } else if (params.existsAndNotEmpty("ato_wait_loc_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0702", messageHelper.getColumn("to_wait_loc_code"),
                        params.getString("ato_wait_loc_code"), params.getString("aorg_code")));
                //物流运输点设置中，%1%[%2%]未启用。          组织：%3%
            }
        }


        //检查移动路线
        String traPathSql = "select p.* from mas_tra_path p\n" +
                "where p.org_code =:org_code\n" +
                "and p.src_pos_code =:src_pos_code\n" +
                "and p.to_pos_code =:to_pos_code\n" +
                "and p.is_valid='y'\n";
        // Paths are matched on the tra_pos_code of the two resolved points, not on the sup or
        // wait-location codes. Only paths with is_valid 'y' are returned.
        DataRow traPathParams = new DataRowImpl();
        traPathParams.setString("org_code", params.getString("aorg_code"));
        traPathParams.setString("src_pos_code", srcPosInfo.getString("tra_pos_code"));
        traPathParams.setString("to_pos_code", toPosInfo.getString("tra_pos_code"));
        DataTable pathList = masterDaoHelper.select(traPathSql, traPathParams);
        // When no enabled path exists, a second query without the is_valid filter tells two cases
        // apart: no path at all gives 0703, and only disabled paths gives 0704. Every branch
        // throws, so after this block pathList holds at least one row. The four-way nesting only
        // picks the column labels and values for whichever source and target codes were given.
        if (pathList == null || pathList.isEmpty()) {
            // 无启用的移动路线时，再查是否存在未启用的移动路线
            String pathSql = "select p.* from mas_tra_path p\n" +
                    "where p.org_code =:org_code\n" +
                    "and p.src_pos_code =:src_pos_code\n" +
                    "and p.to_pos_code =:to_pos_code\n";
            DataRow pathParams = new DataRowImpl();
            pathParams.setString("org_code", params.getString("aorg_code"));
            pathParams.setString("src_pos_code", srcPosInfo.getString("tra_pos_code"));
            pathParams.setString("to_pos_code", toPosInfo.getString("tra_pos_code"));
            DataTable pathList1 = masterDaoHelper.select(pathSql, pathParams);
            if (pathList1 == null || pathList1.isEmpty()) {
                if (params.existsAndNotEmpty("asrc_sup_code")) {
                    if (params.existsAndNotEmpty("ato_sup_code")) {
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0703", messageHelper.getColumn("src_sup_code"),
                                params.getString("asrc_sup_code"), messageHelper.getColumn("to_sup_code"), params.getString("ato_sup_code"), params.getString("aorg_code")));
                        //从%1%[%2%]到%3%[%4%] 间未设置运输路线。                            组织：%5%
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0703", messageHelper.getColumn("src_sup_code"),
                                params.getString("asrc_sup_code"), messageHelper.getColumn("to_wait_loc_code"), params.getString("ato_wait_loc_code"), params.getString("aorg_code")));
                        //从%1%[%2%]到%3%[%4%] 间未设置运输路线。  　                          组织：%5%
                    }
                } else {
                    if (params.existsAndNotEmpty("ato_sup_code")) {
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0703", messageHelper.getColumn("src_wait_loc_code"),
                                params.getString("asrc_wait_loc_code"), messageHelper.getColumn("to_sup_code"), params.getString("ato_sup_code"), params.getString("aorg_code")));
                        //从%1%[%2%]到%3%[%4%] 间未设置运输路线。                            组织：%5%
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0703", messageHelper.getColumn("src_wait_loc_code"),
                                params.getString("asrc_wait_loc_code"), messageHelper.getColumn("to_wait_loc_code"), params.getString("ato_wait_loc_code"), params.getString("aorg_code")));
                        //从%1%[%2%]到%3%[%4%] 间未设置运输路线。  　                          组织：%5%
                    }
                }
            } else {
                // 存在移动路线但均未启用
                if (params.existsAndNotEmpty("asrc_sup_code")) {
                    if (params.existsAndNotEmpty("ato_sup_code")) {
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0704", messageHelper.getColumn("src_sup_code"),
                                params.getString("asrc_sup_code"), messageHelper.getColumn("to_sup_code"), params.getString("ato_sup_code"), params.getString("aorg_code")));
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0704", messageHelper.getColumn("src_sup_code"),
                                params.getString("asrc_sup_code"), messageHelper.getColumn("to_wait_loc_code"), params.getString("ato_wait_loc_code"), params.getString("aorg_code")));
                    }
                } else {
                    if (params.existsAndNotEmpty("ato_sup_code")) {
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0704", messageHelper.getColumn("src_wait_loc_code"),
                                params.getString("asrc_wait_loc_code"), messageHelper.getColumn("to_sup_code"), params.getString("ato_sup_code"), params.getString("aorg_code")));
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0704", messageHelper.getColumn("src_wait_loc_code"),
                                params.getString("asrc_wait_loc_code"), messageHelper.getColumn("to_wait_loc_code"), params.getString("ato_wait_loc_code"), params.getString("aorg_code")));
                    }
                }
            }

        }
        if (pathList != null && pathList.size() > 1) {
            if (params.existsAndNotEmpty("asrc_sup_code")) {
                if (params.existsAndNotEmpty("ato_sup_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0954", messageHelper.getColumn("src_sup_code"),
                            params.getString("asrc_sup_code"), messageHelper.getColumn("to_sup_code"), params.getString("ato_sup_code")));
                    //移动路线重复，从%1%[%2%]到%3%[%4%]的移动路线重复
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0954", messageHelper.getColumn("src_sup_code"),
                            params.getString("asrc_sup_code"), messageHelper.getColumn("to_wait_loc_code"), params.getString("ato_wait_loc_code")));
                    //移动路线重复，从%1%[%2%]到%3%[%4%]的移动路线重复
                }
            } else {
                if (params.existsAndNotEmpty("ato_sup_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0954", messageHelper.getColumn("src_wait_loc_code"),
                            params.getString("asrc_wait_loc_code"), messageHelper.getColumn("to_sup_code"), params.getString("ato_sup_code")));
                    //移动路线重复，从%1%[%2%]到%3%[%4%]的移动路线重复
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0954", messageHelper.getColumn("src_wait_loc_code"),
                            params.getString("asrc_wait_loc_code"), messageHelper.getColumn("to_wait_loc_code"), params.getString("ato_wait_loc_code")));
                    //移动路线重复，从%1%[%2%]到%3%[%4%]的移动路线重复
                }
            }
        }
        DataRow traPathInfo = pathList.get(0);
        DataTable lbList = params.getObject("alb_list", DataTable.class);
        // The loop changes the caller's rows: it sets org_code and mo_code so checkData can find
        // the mes_mo_lb record by lb_code, then overwrites lb_qty with the stored value.
        for (DataRowImpl lbRow : lbList.getRows()) {
            lbRow.setString("org_code", params.getString("aorg_code"));
            lbRow.setString("mo_code", params.getString("amo_code"));
            // The 262145L flag is passed to checkData unchanged; lbInfo is the stored row used for
            // every check below.
            DataRow lbInfo = checkHelper.checkData("mes_mo_lb", lbRow, 262145L);
            lbRow.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
            // checkStat with 1 requires the pick list's wp_flow_stat to be 1 before it can be
            // moved.
            checkHelper.checkStat(lbInfo, "lb_code", "wp_flow_stat", 1);
            // A stored quantity of zero gives bs.msg.2727 naming the lb_code.
            if (NumberUtils.equal(lbInfo.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2727", lbInfo.getString("lb_code")));
            }
            // Only wp_rs 0 is rejected here, while createTranTask requires wp_rs to be exactly 1.
            if (0 == lbInfo.getInt("wp_rs")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(lbInfo, "lb_code", "wp_rs"));
            }
            // The duplicate search below uses the wp_code returned by getLbNextWp for this pick
            // list and awp_code, not awp_code itself.
            DataRow wpInfo = masReportWorkPublicFunService.getLbNextWp(lbInfo, params.getString("awp_code"));
            // AND binds before OR, so the filter reads (audit 3 and line status not 1) or audit
            // not 3. Only a line whose task has audit 3 and whose own status is 1 is ignored. For
            // example, a task with audit 2 matches, and so does audit 3 with line status 2; audit
            // 3 with status 1 does not.
            String traLbSql = "select lb.tra_task_code from mas_tra_task m\n" +
                    "join mas_tra_lb lb on m.tra_task_code =lb.tra_task_code and m.org_code =lb.org_code  \n" +
                    "where (m.mas_audit_stat =3 and lb.tra_lb_status <>1 or m.mas_audit_stat <>3)\n" +
                    "and m.mo_code =:mo_code\n" +
                    "and m.wp_code =:wp_code\n" +
                    "and lb.lb_code=:lb_code\n" +
                    "and m.org_code =:org_code\n";
            DataRow traLbParams = new DataRowImpl();
            traLbParams.setString("mo_code", lbInfo.getString("mo_code"));
            traLbParams.setString("wp_code", wpInfo.getString("wp_code"));
            traLbParams.setString("lb_code", lbInfo.getString("lb_code"));
            traLbParams.setString("org_code", lbInfo.getString("org_code"));
            // Any matching row gives 0707, reporting the task code of the row selectOne returned.
            DataRow traInfo = masterDaoHelper.selectOne(traLbSql, traLbParams);
            if (traInfo != null) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0707", lbInfo.getString("mo_code"), wpInfo.getString("wp_code"), lbInfo.getString("lb_code"), traInfo.getString("tra_task_code")));
                //当前工单【%1%】，工序【%2%】，捡点单【%3%】已经创建过运输任务，运输任务号为【%4%】
            }
        }

        return traPathInfo;
    }

    /**
     * <p>功能描述：手动创建运输任务</p>
     * 1.校验 工单，工序，移动路线，捡点单
     * 需要校验 捡点单 所表示的工序还没有运输过
     * 2.创建运输任务主档
     * 3.创建运输任务捡点单
     */
    @MasterTransactional
    public void createTranTask(DataRow params) {
        // The 3L flag is passed unchanged. Unlike wpOutTraTaskCreate, the path is given directly
        // as tra_path_code rather than derived from transport points.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "tra_path_code", "lb_codes"}, 3L);

        // The work order is checked against model bs_mo with check_type 1. The process and the
        // path use check_type 9; the values are passed through as they stand.
        DataRow moParams = new DataRowImpl();
        moParams.setString("org_code", params.getString("org_code"));
        moParams.setString("mo_code", params.getString("mo_code"));
        moParams.setString("model_code", "bs_mo");
        moParams.setLong("check_type", 1L);
        checkHelper.checkData(moParams);
        DataRow wpParams = new DataRowImpl();
        wpParams.setString("org_code", params.getString("org_code"));
        wpParams.setString("wp_code", params.getString("wp_code"));
        wpParams.setString("model_code", "bs_wp");
        wpParams.setLong("check_type", 9L);
        checkHelper.checkData(wpParams);
        DataRow traPathParams = new DataRowImpl();
        traPathParams.setString("org_code", params.getString("org_code"));
        traPathParams.setString("tra_path_code", params.getString("tra_path_code"));
        traPathParams.setString("model_code", "mas_tra_path");
        traPathParams.setLong("check_type", 9L);
        checkHelper.checkData(traPathParams);
        DataTable lbCodes = params.getObject("lb_codes", DataTable.class);
        // Every pick list is validated before saveData runs, so a failure on any one throws before
        // a code is generated or anything is inserted.
        lbCodes.forEach(row -> {
            DataRow lbParams = new DataRowImpl();
            lbParams.setString("org_code", params.getString("org_code"));
            lbParams.setString("mo_code", params.getString("mo_code"));
            lbParams.setString("lb_code", row.getString("lb_code"));
            lbParams.setString("model_code", "mes_mo_lb");
            lbParams.setLong("check_type", 1L);
            DataRow lbRow = checkHelper.checkData(lbParams);
            // When the pick list is tied to a bs_mo_tpwp row, its process must equal the requested
            // wp_code.
            if (lbRow.existsAndNotEmpty("mo_tpwp_id")) {
                DataRow moTpwpParams = new DataRowImpl();
                moTpwpParams.setString("mo_tpwp_id", lbRow.getString("mo_tpwp_id"));
                String moTpwpSql = "select bs_mo_tpwp.* from bs_mo_tpwp where mo_tpwp_id =:mo_tpwp_id ";
                DataTable moTpwpTable = masterDaoHelper.select(moTpwpSql, moTpwpParams);
                // On a mismatch, the actual wp_code is copied onto lbRow so the message shows it.
                // For example, a request for X against a bs_mo_tpwp row with Y puts Y into lbRow
                // before throwing.
                if (moTpwpTable.isNotEmpty() && params.existsAndNotEmpty("wp_code") && !params.getString("wp_code").equals(moTpwpTable.get(0).getString("wp_code"))) {
                    lbRow.setString("wp_code", moTpwpTable.get(0).getString("wp_code"));
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(lbRow, "lb_code", "wp_code"));
                }
            }
            // wp_rs must be exactly 1; any other value, including 0, is rejected.
            if (lbRow.getInt("wp_rs") != 1) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(lbRow, "lb_code", "wp_rs"));
            }
            // compareTo ignores scale, so 0 and 0.00 both count as zero and are refused.
            if (lbRow.getNumeric("lb_qty").compareTo(BigDecimal.ZERO) == 0) {
                //捡点单数量为0，不能运输
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2727", lbRow.getString("lb_code")));
            }
            DataRow moLbMasParams = new DataRowImpl();
            moLbMasParams.setString("org_code", lbRow.getString("org_code"));
            moLbMasParams.setString("mo_code", lbRow.getString("mo_code"));
            moLbMasParams.setString("lb_code", lbRow.getString("lb_code"));
            moLbMasParams.setString("model_code", "mes_mo_lb_mas");
            moLbMasParams.setLong("check_type", 1L);
            // Here the flow status is read from mes_mo_lb_mas, not from mes_mo_lb as traTaskCheck
            // does.
            DataRow moLbMasRow = checkHelper.checkData(moLbMasParams);
            if (moLbMasRow == null || 1 != moLbMasRow.getInt("wp_flow_stat")) {
                // 捡点单[%1%] 流转状态为[%2%] 的不能创建运输任务
                lbRow.setInt("wp_flow_stat", moLbMasRow.getInt("wp_flow_stat"));
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(lbRow, "lb_code", "wp_flow_stat"));
            }

            // 校验 捡点单 所属 工序 还没有创建移出
            String traTaskSql = "select mas_tra_lb.*,mas_tra_task.tra_task_status ,mas_tra_task.mas_audit_stat ,mas_tra_task.mo_code ,mas_tra_task.wp_code ,mas_tra_task.tra_path_code  \n" +
                    "from mas_tra_lb\n" +
                    "left join mas_tra_task on mas_tra_lb.org_code =mas_tra_task.org_code and mas_tra_lb.tra_task_code =mas_tra_task.tra_task_code \n" +
                    "where (mas_tra_task.mas_audit_stat <>3 or mas_tra_lb.tra_lb_status <>1)\n" +
                    "and mas_tra_lb.org_code =:org_code \n" +
                    "and mas_tra_task.mo_code =:mo_code \n" +
                    "and mas_tra_task.wp_code =:wp_code \n" +
                    "and mas_tra_lb.lb_code =:lb_code\n";
            // The duplicate check here binds the requested wp_code directly. Its WHERE clause uses
            // the same rule as traTaskCheck: a row matches when audit is not 3 or the line status
            // is not 1.
            DataRow traLbParams = new DataRowImpl();
            traLbParams.setString("mo_code", params.getString("mo_code"));
            traLbParams.setString("wp_code", params.getString("wp_code"));
            traLbParams.setString("lb_code", lbRow.getString("lb_code"));
            traLbParams.setString("org_code", params.getString("org_code"));
            DataRow traLbRow = masterDaoHelper.selectOne(traTaskSql, traLbParams);
            if (traLbRow != null) {
                // The two ifs mirror the two halves of the WHERE clause. Any returned row meets
                // one of them, and each throws 0507 with the existing task code.
                if (traLbRow.getInt("mas_audit_stat") != 3) {
                    String msg = messageHelper.getAsFormat("mas.msg.0507", traLbRow.getString("mo_code"), traLbRow.getString("wp_code"), traLbRow.getString("lb_code"), traLbRow.getString("tra_task_code"));
                    throw new BusinessException(msg);
                }
                if (traLbRow.getInt("mas_audit_stat") == 3 && traLbRow.getInt("tra_lb_status") != 1) {
                    String msg = messageHelper.getAsFormat("mas.msg.0507", traLbRow.getString("mo_code"), traLbRow.getString("wp_code"), traLbRow.getString("lb_code"), traLbRow.getString("tra_task_code"));
                    throw new BusinessException(msg);
                }
            }
        });
        // saveData receives the original lb_codes table, not the validated lbRow values, and reads
        // each pick list again.
        saveData(params, lbCodes);
    }

    /**
     * <p>功能描述：保存运输任务及捡点单并记录日志</p>
     *
     * @param params  org_code , mo_code , wp_code，tra_path_code，lb_codes
     * @param lbCodes 捡点单数据
     */
    @MasterTransactional
    private void saveData(DataRow params, DataTable lbCodes) {
        // The task code is generated only here, after createTranTask has finished all validation.
        DataRow msgParams1 = new DataRowImpl();
        msgParams1.setString("org_code", params.getString("org_code"));
        msgParams1.setString("dn_rule_code", "MAS_TRA_TASK_CODE");
        String taskCode = bsService.createCode(msgParams1);
        DataRow traTaskParams = new DataRowImpl();
        traTaskParams.setObject("org_code", params.getString("org_code"));
        traTaskParams.setObject("tra_task_code", taskCode);
        traTaskParams.setObject("tra_task_status", 1);
        traTaskParams.setObject("mas_audit_stat", 2);
        traTaskParams.setObject("mo_code", params.getString("mo_code"));
        traTaskParams.setObject("wp_code", params.getString("wp_code"));
        traTaskParams.setObject("tra_path_code", params.getString("tra_path_code"));
        // The header row has no audit_by or audit_date; those values go only into the log entry
        // built below.
        masterDaoHelper.insertTable("mas_tra_task", traTaskParams);
        DataTable traLbTable = new DataTable();
        // Each pick list is read again through checkData because the rows validated in
        // createTranTask were not kept. tra_qty is taken from that fresh lb_qty.
        lbCodes.forEach(row -> {
            DataRow lbParams = new DataRowImpl();
            lbParams.setString("org_code", params.getString("org_code"));
            lbParams.setString("mo_code", params.getString("mo_code"));
            lbParams.setString("lb_code", row.getString("lb_code"));
            lbParams.setString("model_code", "mes_mo_lb");
            lbParams.setLong("check_type", 1L);
            DataRow lbRow = checkHelper.checkData(lbParams);
            DataRowImpl traLbParams = new DataRowImpl();
            traLbParams.setObject("org_code", params.getString("org_code"));
            traLbParams.setObject("tra_task_code", taskCode);
            traLbParams.setObject("lb_code", lbRow.getString("lb_code"));
            traLbParams.setObject("tra_qty", lbRow.getNumeric("lb_qty"));
            traLbParams.setObject("tra_lb_status", 1);
            traLbTable.add(traLbParams);
        });
        // All lines are inserted together, after the header already exists with the same
        // tra_task_code.
        masterDaoHelper.insertTable("mas_tra_lb", traLbTable);
        // updateParams is not written to any table; it serves only as the log payload. audit_by
        // falls back to null when requestHelper has no current user.
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("mas_audit_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        // The remark is the message text for common.ui.button.confirm, and the log is keyed by the
        // new task's code.
        insertLog(traTaskParams, updateParams, messageHelper.get("common.ui.button.confirm"));
    }

    /**
     * <p>功能描述：插入日志</p>
     *
     * @param dataRow      原数据
     * @param updateParams 更新参数
     * @param remark       备注
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        // The log entry gets type "m", the whole updateParams row as log_data, and doc_code taken
        // from dataRow's tra_task_code through CoreUtils.getColumnValue.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"tra_task_code"}));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }
}
