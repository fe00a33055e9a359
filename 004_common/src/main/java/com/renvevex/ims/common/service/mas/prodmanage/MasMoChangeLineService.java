package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 改线相关信息
 */
public class MasMoChangeLineService extends BaseService {
    /**
     * bsService supplies the standard-capacity and SKU-difference lookups, material location
     * building, code generation and document logging used below; bsMoService rebuilds the order's
     * data for a changed tp.
     */
    @Autowired
    private BsService bsService;
    @Autowired
    private BsMoService bsMoService;
    /**
     * columnMapHelper turns phase_type and cal_res_type values into display names for the phase
     * error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * mesServiceIntercept hooks are run through checkHelper.checkCustomInterfaceCall before
     * checking, after checking and after saving.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * Works out, for each LPN currently loaded for the order, where it would sit on the new line,
     * leaving the result as ds_result. The first five steps validate input, reject orders with
     * lpn_mp_stat 6 rows, load mo_hd into row, and confirm the new line has a standard capacity;
     * ckAlEqTpY then handles an unchanged tp by reading ds_result straight onto params and setting
     * the end marker.
     */
    public void checkAnalyse(final DataRow params) {
        this.ckAlParams(params);
        this.ckAlCn(params);
        this.ckAlSetData(params);
        this.ckAlNewPl(params);
        this.ckAlEqTpY(params);
        // The end marker is removed before returning so a later analysis on the same params is not
        // cut short; in this case ds_result sits on params, not on row.
        if (params.exists("end")) {
            params.remove("end");
            return;
        }
        // Changed tp: build candidate rows (ds_wp_mtrl) for the new tp, reset a_lst and load the
        // order's LPNs into row.ds_result, then match each LPN; the order matters because the
        // matching reads all three.
        this.ckAlDsTpGetDsWpMtrl(params);
        this.ckAlDsTpSetData(params);
        this.ckAlDsResult(params);
    }

    /**
     * 查询工单累计完工数
     */
    public DataRow queryMoSumQty(DataRow params) {
        // Adds up t_qty over each bs_mo_prog row of the order. SQL SUM yields one row with a null
        // sum when nothing matches, so that case, like a missing row, is answered with a fresh row
        // holding sum_qty 0; e.g. progress rows with t_qty 30 and 20 give sum_qty 50.
        this.checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3);

        String sql = "select sum(t_qty) sum_qty from bs_mo_prog where org_code=:org_code and mo_code=:mo_code";
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, params);
        if (null != dataRow && !dataRow.existsAndIsNull("sum_qty")) {
            return dataRow;
        } else {
            DataRow temp = new DataRowImpl();
            temp.setObject("sum_qty", 0);
            return temp;
        }
    }

    /*获取改线后标准产能*/
    public void getMoChangeLineCy(final DataRow params){
        // Expects the a-prefixed keys bsGetStdCyDataSet reads (the error message uses aprod_code
        // and apl_code). Only the first capacity row is kept, under "cy"; when none exists
        // bs.msg.0598 is raised naming product and line.
        DataTable stdCyDataTable = this.bsService.bsGetStdCyDataSet(params);
        if (stdCyDataTable.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0598",
                new Object[]{params.getObject("aprod_code"), params.getObject("apl_code")}));
        } else {
            params.setObject("cy", stdCyDataTable.get(0));
        }

    }

    /**
     * 根据产品和线体查询标准的人员数量
     *
     * @param params org_code、prod_code、pl_code
     * @return person_num: 去重后的标准产能行（cy_pnum、std_cy）
     */
    public DataRow getPersonNum(final DataRow params){
        // Reads cy_pnum and std_cy from bs_std_cy for the product on the line, restricted to
        // bom_side 0.
        DataRow result=new DataRowImpl();
        this.checkHelper.checkDataRow(params,new String[]{"org_code","prod_code","pl_code"},3);
        String sql="select cy_pnum,std_cy\n" +
            "from bs_std_cy \n" +
            "where org_code=:org_code \n" +
            "  and prod_code=:prod_code\n" +
            "  and bom_side=0\n" +
            "  and pl_code=:pl_code\n";
        DataTable dataTable=this.masterDaoHelper.select(sql,params);
        DataTable temps=new DataTable();
        // Stream distinct compares rows with DataRowImpl's equals; with no match person_num still
        // gets an empty DataTable, never null.
        if (dataTable.isNotEmpty()){
            //去重
            List<DataRowImpl> list=dataTable.stream().distinct().collect(Collectors.toList());
            temps.addRows(list);
        }
        result.setObject("person_num",temps);
        return result;
    }
    /**
     * 改线检查
     * 1.检查工单、新线体、上料及工序状态
     * 2.查原工单物料站位，分析lpn改线结果
     * 3.查工单产量行、mo_lpn_mix 关联的mn_lpn、未完成的流转卡
     */
    public void checkChangeLine(final DataRow params) {
        // The before-check hook runs ahead of all validation, so it sees params as the caller
        // passed them, before row is created.
        this.checkHelper.checkCustomInterfaceCall(() -> {
            MasMoChangeLineService.this.mesServiceIntercept.mesMoChangeLineBeforeCheckForApi(params);
        });
        // Order is required: saveChangeLineParams creates row; ckSaveChangeLineMo stores mo_hd and
        // mo_sched, which ckSaveChangeLineNewPl and the save steps read; the loading and
        // process-state checks then block the change; bs_mo_mtrlloc is snapshotted before anything
        // is rewritten.
        this.saveChangeLineParams(params);
        this.ckSaveChangeLineMo(params);
        this.ckSaveChangeLineNewPl(params);
        this.ckSaveChangeLineMmml(params);
        this.ckSaveChangeLineBmpw(params);
        this.disScLineBsMtrlLocOld(params);
        // disScLineDsResult runs checkAnalyse, which reloads mo_hd through getMo, and leaves
        // ds_result on row; queryMesMoLpnMix must come after it because it intersects with that
        // ds_result.
        this.disScLineDsResult(params);
        // queryBsMoProg supplies bs_mo_prog_dts for the save and, when the order has no progress
        // rows, a prog_seq of 0.
        this.queryBsMoProg(params);
        this.queryMesMoLpnMix(params);
        this.checkDsNotComLbRow(params);
        this.checkHelper.checkCustomInterfaceCall(() -> {
            MasMoChangeLineService.this.mesServiceIntercept.mesMoChangeLineCheckForApi(params);
        });

    }

    /**
     * Acts only when both tp codes are present and differ: collects the order's mes_mo_lb rows
     * with is_wp_cmp 'n', is_chg_lb 'n', a mo_tpwp_id, and either wp_rs 1 or a cur_wvalue, for
     * disDsNotCmpLb to flag later. With equal tp codes row.ds_not_cmp_lb stays unset and nothing
     * is flagged.
     */
    private void checkDsNotComLbRow(DataRow params) {
        if (params.existsAndNotEmpty("tp_code") && params.existsAndNotEmpty("new_tp_code")) {
            if (!params.getString("tp_code").equals(params.getString("new_tp_code"))) {
                DataRow row = params.getObject("row", DataRow.class);
                String sql = "select org_code,mo_code,lb_code \n" +
                        "from mes_mo_lb where 1=1 and is_wp_cmp ='n'\n" +
                        "and (wp_rs =1 or cur_wvalue is not null ) and is_chg_lb ='n'\n" +
                        "and mo_tpwp_id is not null and org_code =:org_code and mo_code =:mo_code  ";
                DataRow t = new DataRowImpl();
                // The public checkDsNotComLb runs the same filter without the tp condition.
                t.addAll(params, new String[]{"org_code", "mo_code"});
                DataTable dts = this.masterDaoHelper.select(sql, t);
                row.setObject("ds_not_cmp_lb", dts);

            }
        }
    }

    /**
     * 改线保存
     */
    public void saveChangeLine(final DataRow params) {
        // disSaveChangeLine depends on the row entries filled here (mo_hd, mo_sched, ds_result,
        // bs_mtrl_loc_old, bs_mo_prog_dts, prog_seq), so the check has to run first on the same
        // params.
        this.checkChangeLine(params);
        this.disSaveChangeLine(params);
    }

    @MasterTransactional
    public void disSaveChangeLine(DataRow params) {
        this.disScLineAddBmmb(params);
        this.disScLinedelData(params);
        this.disScLineMtrlLoc(params);
        this.disSclineBml(params);
        this.disSclineIsWms(params);
        this.dissclineMo(params);
        this.checkHelper.checkCustomInterfaceCall(() -> {
            MasMoChangeLineService.this.mesServiceIntercept.mesMoChangeLineSaveForApi(params);
        });

    }

    /**
     * Finds LPNs linked through mes_mo_lpn_mix to LPNs in the analysed ds_result and stores their
     * bs_mn_lpn rows as update_lpn_mns. Each early return (no mix rows, empty ds_result, no common
     * keys) leaves update_lpn_mns unset, which disSclineBmlMix treats as nothing to move.
     */
    private void queryMesMoLpnMix(final DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        String sql = "select sub_lpn_id,sub_mn_inc,mn_inc from mes_mo_lpn_mix " +
                " where org_code=:org_code and mo_code=:mo_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        DataTable dts = this.masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            return;
        }
        // ds_result on row was set by disScLineDsResult just before this runs.
        DataTable dsResult = row.getObject("ds_result", DataTable.class);
        if (dsResult.isEmpty()) {
            return;
        }
        // BsUtils.commonKeys is given both tables, the key column mn_inc and the first mix row's
        // mn_inc; the sub_mn_inc of each row it returns is collected for the lookup below.
        DataTable temps = BsUtils.commonKeys(dts, dsResult, "mn_inc", dts.get(0).getLong("mn_inc"));
        if (temps.isEmpty()) {
            return;
        }
        List<Long> ls = new ArrayList<>();
        temps.forEach(b -> {
            ls.add(b.getLong("sub_mn_inc"));
        });
        sql = "select mn_inc,mn_code,mtrl_code,lpn_id,lpn,pl_code\n" +
                " from bs_mn_lpn\n" +
                " where org_code =:org_code and mn_code =:mo_code\n" +
                " and mn_inc in(:ls) ";
        // The parameter row is cleared and refilled so ls is the only extra binding for the IN
        // clause; ls has at least one entry because temps was checked above.
        temp.clear();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        temp.setObject("ls", ls);
        DataTable tempLs = this.masterDaoHelper.select(sql, temp);
        row.setObject("update_lpn_mns", tempLs);
    }


    /**
     * Confirms the new line and the order through checkData with check_type 1, then asks
     * bsGetStdCyDataSet for a standard capacity of the order's product and phase on the new line,
     * bom side 0. The result only serves to reject a line with no capacity (bs.msg.0598); the
     * std_cy written later comes from params, not from here.
     */
    private void ckAlNewPl(final DataRow params) {
        DataRow inPl = new DataRowImpl();
        inPl.setString("model_code", "bs_pl");
        inPl.setObject("org_code", params.getObject("org_code"));
        inPl.setObject("pl_code", params.getObject("new_pl_code"));
        inPl.setLong("check_type", 1);
        this.checkHelper.checkData(inPl);

        DataRow inMo = new DataRowImpl();
        inMo.setString("model_code", "bs_mo");
        inMo.setObject("org_code", params.getObject("org_code"));
        inMo.setObject("mo_code", params.getObject("mo_code"));
        inMo.setLong("check_type", 1);
        DataRow dataRow = this.checkHelper.checkData(inMo);

        DataRow temp = new DataRowImpl();
        // 默认是0，不是0的话，就是自己填写的
        temp.setNumeric("acy_num", params.getNumeric("new_person_num"));
        temp.setObject("aorg_code", params.getObject("org_code"));
        temp.setObject("apl_code", params.getObject("new_pl_code"));
        temp.setObject("aprod_code", dataRow.getObject("prod_code"));
        temp.setObject("aphase_code", dataRow.getObject("phase_code"));
        temp.setObject("abom_side", 0);
        DataTable stdCyDataTable = this.bsService.bsGetStdCyDataSet(temp);

        if (stdCyDataTable.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0598",
                    new Object[]{dataRow.getObject("prod_code"), params.getObject("new_pl_code")}));
        }
    }

    /**
     * Counts bs_mn_lpn rows whose mn_code_t is this order and whose lpn_mp_stat is 6. Any such row
     * blocks the analysis with mes.msg.0262, built from the count and the order; e.g. three rows
     * give a message carrying 3 and mo_code.
     */
    private void ckAlCn(DataRow params) {
        String sql = "select count(1) cn from bs_mn_lpn where org_code=:org_code and mn_code_t=:mo_code and lpn_mp_stat=:lpn_mp_stat";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        temp.setObject("lpn_mp_stat", 6);
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, temp);
        long cn = dataRow.getLong("cn");
        if (cn > 0) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0262", new Object[]{cn, params.getString("mo_code")});
            throw new BusinessException(msg);
        }
    }

    /**
     * Matches each tp-changed ds_result row to a ds_wp_mtrl row with the same mtrl_code. A row
     * that gets no match keeps chpl_stat 1 and an errmsg, and disScLineDsResult later refuses the
     * save when any such row remains.
     */
    private void ckAlDsResult(final DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsResult = row.getObject("ds_result", DataTable.class);
        if (dsResult.isEmpty()) {
            return;
        }


        // A return inside this lambda ends the current LPN and moves on to the next one.
        dsResult.forEach(b -> {
            String mtrlCode = b.getString("mtrl_code");
            DataTable dsWpMtrl = row.getObject("ds_wp_mtrl", DataTable.class);
            // No candidate rows at all, or none for this material, both give mes.msg.0368 naming
            // the material.
            if (dsWpMtrl.isEmpty()) {
                b.setObject("errmsg", this.messageHelper.getAsFormat("mes.msg.0368", new Object[]{mtrlCode}));
                return;
            }

            List<DataRowImpl> subDsWpMtrl = dsWpMtrl.stream().filter(k -> mtrlCode.equals(k.getString("mtrl_code"))).collect(Collectors.toList());
            if (subDsWpMtrl.isEmpty()) {
                b.setObject("errmsg", this.messageHelper.getAsFormat("mes.msg.0368", new Object[]{mtrlCode}));
                return;
            }
            for (int i = 0; i < subDsWpMtrl.size(); i++) {
                DataRow j = subDsWpMtrl.get(i);
                String wpCode = j.getString("wp_code");
                String aLpnSku = b.getString("sku_code");
                String aWpSku = j.getString("sku_code");
                List<String> aLst = row.getObject("a_lst", List.class);
                boolean flag = false;
                // LPN without SKU: the first candidate wp_code not yet in a_lst is taken, and if
                // all are taken the last candidate is used anyway. E.g. candidates A, B with a_lst
                // [A]: A is passed over at i=0 and B chosen at i=1; with a_lst [A, B], B is still
                // chosen as the last one.
                if (StringUtils.isEmpty(aLpnSku)) {
                    // 满足了物料，再找另一个要料点
                    boolean empty = aLst.stream().filter(l -> wpCode.equals(l)).collect(Collectors.toList()).isEmpty();
                    if (empty) {
                        flag = true;
                    } else {
                        if (i == subDsWpMtrl.size() - 1) {
                            flag = true;
                        }
                    }
                } else {
                    // LPN with SKU: the candidate is accepted when bsGetDiffSkuValue returns no
                    // rows for the LPN SKU as afm_sku_code and the candidate SKU as ato_sku_code;
                    // a_lst is not consulted here, so several such LPNs may get the same wp_code.
                    DataRow inParams=DataRowImpl.create();
                    inParams.setString("aorg_code",params.getString("org_code"));
                    inParams.setString("amtrl_code",b.getString("mtrl_code"));
                    inParams.setString("ato_sku_code",aWpSku);
                    inParams.setString("afm_sku_code",aLpnSku);
                    DataTable dataTable=this.bsService.bsGetDiffSkuValue(inParams);
                    if (dataTable.isEmpty()){
                        flag=true;
                    }

                }

                // On acceptance the wp_code is recorded in a_lst and the target columns are
                // filled: chpl_stat 0, lpn_mp_stat_d 1, wp_code and SKU from the candidate,
                // dev_code '-', and the new line; disSclineBmlTpNotEq writes these into bs_mn_lpn.
                if (flag) {
                    aLst.add(wpCode);
                    b.setObject("chpl_stat", 0);
                    b.setObject("lpn_mp_stat_d", 1);
                    b.setObject("wp_code_d", j.getObject("wp_code"));
                    b.setObject("dev_code_d", "-");
                    b.setObject("sku_code_d", j.getObject("sku_code"));
                    b.setObject("pl_code_d", params.getObject("new_pl_code"));
                    return;
                }

            }
            // Reached after every candidate was rejected, which can happen only on the SKU branch
            // since the SKU-less branch accepts the last candidate; the message carries the LPN's
            // SKU.
            b.setObject("errmsg", this.messageHelper.getAsFormat("mes.msg.0369", new Object[]{b.getObject("sku_code")}));


        });
        // Copies row.ds_result to params when params has none, so callers reading params.ds_result
        // also see the tp-changed result.
        if (params.notExistsOrIsEmpty("ds_result")) {
            if (row.existsAndNotEmpty("ds_result")) {
                params.setObject("ds_result", row.getObject("ds_result"));
            }

        }
    }

    /**
     * a_lst is reset before ds_result is loaded and matched, so wp_codes taken in an earlier
     * analysis on the same row do not stay blocked.
     */
    private void ckAlDsTpSetData(DataRow params) {
        this.ckAlDsTpSetDataLst(params);
        this.ckAlDsTpSetDataDsResult(params);

    }

    /**
     * Loads the order's LPNs with lpn_mp_stat 1 into row.ds_result with placeholders: chpl_stat 1
     * until ckAlDsResult assigns a match, lpn_mp_stat_d 4, and null target wp_code, dev_code, SKU
     * and line. bs_lpn_stock is left joined, so LPNs without a stock row are included, unlike the
     * inner join in ckAlEqTpY.
     */
    private void ckAlDsTpSetDataDsResult(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        String sql = "select a.mn_code,a.global_id,a.mn_inc, 1 as chpl_stat, null errmsg,null pl_code_d,null wp_code_d,a.pl_code,a.wp_code,\n" +
                "a.mtrl_code,b.mtrl_name,b.mtrl_desc,b.munit,b.mtrl_spcl,\n" +
                "a.lpn,a.lpn_id, 4 lpn_mp_stat_d,a.dosage,a.is_main,a.main_code,\n" +
                "a.remain_qty,a.dev_code,null dev_code_d,a.sku_code ,null sku_code_d \n" +
                "from bs_mn_lpn a \n" +
                "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code = b.mtrl_code\n" +
                "  left join bs_lpn_stock f on a.org_code=f.org_code and a.lpn_id=f.lpn_id\n" +
                "where a.org_code=:org_code and a.mn_code=:mo_code and a.lpn_mp_stat=1";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        DataTable dts = this.masterDaoHelper.select(sql, temp);
        row.setObject("ds_result", dts);
    }


    /**
     * A fresh list per analysis holds the wp_codes already given to SKU-less LPNs.
     */
    private void ckAlDsTpSetDataLst(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("a_lst", new ArrayList<>());
    }

    private void ckAlDsTpN(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsTp = row.getObject("ds_tp", DataTable.class);
        if (dsTp.isNotEmpty()) {
            String newTpCode = params.getString("new_tp_code");
            List<DataRowImpl> tps = dsTp.stream().filter(b -> newTpCode.equals(b.getString("tp_code"))).collect(Collectors.toList());
            String aBomVer = row.getString("a_bom_ver");
            if (tps.size() > 0) {
                List<DataRowImpl> tpBovs = dsTp.stream().filter(b -> (newTpCode + aBomVer).equals(b.getString("tp_code") + b.getString("bom_ver"))).collect(Collectors.toList());
                if (tpBovs.size() > 0) {
                    row.setObject("a_wp_mtrl_code", tpBovs.get(0).getObject("wp_mrmlps_code"));
                }
                this.ckAlDsTpGetDsWpMtrl(params);
                return;
            }
            DataTable tpBovs = new DataTable();
            dsTp.forEach(b -> {
                if (b.existsAndIsEmpty("tp_code")) {
                    if (b.existsAndNotEmpty("bom_ver")) {
                        if (aBomVer.equals(b.getString("bom_ver"))) {
                            tpBovs.add(b);
                        }
                    }
                }
            });
            if (tpBovs.isNotEmpty()) {
                row.setObject("a_wp_mtrl_code", tpBovs.get(0).getObject("wp_mrmlps_code"));
                this.ckAlDsTpGetDsWpMtrl(params);
                return;
            }

            dsTp.forEach(b -> {
                if (b.existsAndIsEmpty("tp_code")) {
                    if (b.existsAndIsEmpty("bom_ver")) {
                        tpBovs.add(b);
                    }
                }
            });
            if (tpBovs.isNotEmpty()) {
                row.setObject("a_wp_mtrl_code", tpBovs.get(0).getObject("wp_mrmlps_code"));
                this.ckAlDsTpGetDsWpMtrl(params);
                return;
            }
        }

    }

    private void ckAlDsTpY(final DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsTp = row.getObject("ds_tp", DataTable.class);
        if (dsTp.isEmpty()) {
            this.ckAlDsTpGetDsWpMtrl(params);
        }
    }

    /**
     * Builds candidate rows for the new tp once per row: a non-empty ds_wp_mtrl is reused. Input
     * is the order header fields, new_tp_code and the order's material and option rows; the
     * ds_mtrl_loc table returned by getMoMtrlLocForMesMethod becomes ds_wp_mtrl, or an empty table
     * when absent, which ckAlDsResult turns into mes.msg.0368 per LPN.
     */
    private void ckAlDsTpGetDsWpMtrl(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        if (row.existsAndNotEmpty("ds_wp_mtrl")) {
            return;
        }

        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow t = new DataRowImpl();
        // Must run before bs_mn_mtrls and bs_mn_optss are read a few lines below.
        this.queryBsMnDatas(params);
        t.addAll(moHd, new String[]{"org_code", "mo_code", "prod_code", "bom_ver", "phase_code"});

        t.setObject("tp_code", params.getObject("new_tp_code"));
        t.setObject("bs_mn_mtrl", row.getObject("bs_mn_mtrls"));
        t.setObject("bs_mn_opts", row.getObject("bs_mn_optss"));
        DataRow ts = this.bsService.getMoMtrlLocForMesMethod(t);
        if (ts.existsAndNotEmpty("ds_mtrl_loc")) {
            row.setObject("ds_wp_mtrl", ts.getObject("ds_mtrl_loc"));
        } else {
            row.setObject("ds_wp_mtrl", new DataTable());
        }
    }

    /**
     * Loads the order's bs_mn_mtrl rows with tn_qty_s > 0 and all its bs_mn_opts rows into row,
     * each query skipped when row already holds a non-empty table under that key.
     */
    private void queryBsMnDatas(final DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String sql = "select org_code, mn_code, seq, mn_src_type, mtrl_code, dosage, nn_qty, tn_qty, nn_qty_s, tn_qty_s, is_main, main_code, point_str, fl_day, third_rwn, not_merge, audit_uncmp_qty, audit_cmp_qty, sts_trx_data from bs_mn_mtrl where org_code =:org_code and mn_code =:mo_code and tn_qty_s > 0 ";
        DataRow t = new DataRowImpl();
        t.addAll(moHd, new String[]{"org_code", "mo_code"});
        if (row.notExistsOrIsEmpty("bs_mn_mtrls")) {
            DataTable bsMnMtrls = this.masterDaoHelper.select(sql, t);
            row.setObject("bs_mn_mtrls", bsMnMtrls);
        }

        sql = "select org_code, mn_code, seq, sub_seq, mtrl_code, lotno, sku_code, sku_grp_code, sup_code, sku_mn_qty, audit_uncmp_qty, audit_cmp_qty, remark from bs_mn_opts where org_code =:org_code and mn_code =:mo_code ";
        if (row.notExistsOrIsEmpty("bs_mn_optss")) {
            DataTable bsMnOpts = this.masterDaoHelper.select(sql, t);
            row.setObject("bs_mn_optss", bsMnOpts);
        }

    }

    private void ckAlEqTpN(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String aWpMtrlCode = "";

        row.setObject("a_wp_mtrl_code", aWpMtrlCode);
        row.setObject("a_prod_code", moHd.getObject("prod_code"));
        row.setObject("a_bom_ver", moHd.getObject("bom_ver"));

        String sql = "select wp_mrmlps_code,bom_ver,tp_code from bs_wpmtrl \n" +
                "where org_code=:org_code and prod_code=:prod_code and is_valid = 'y'";
        DataRow temp = new DataRowImpl();
        temp.addAll(moHd, new String[]{"org_code", "prod_code"});
        DataTable dts = this.masterDaoHelper.select(sql, temp);
        row.setObject("ds_tp", dts);
    }

    /**
     * Handles an unchanged tp (StringUtils.equals also treats two nulls as equal). Each returned
     * LPN keeps its wp_code, dev_code, lpn_mp_stat and SKU as targets, gets the new line as
     * pl_code_d and chpl_stat 0, so none can fail the later chpl_stat check. The inner join on
     * bs_lpn_stock limits the result to LPNs with a stock row.
     */
    private void ckAlEqTpY(DataRow params) {
        String tpCode = params.getString("tp_code");
        String newTpCode = params.getString("new_tp_code");
        if (StringUtils.equals(tpCode, newTpCode)) {
            String sql = "select a.mn_code,a.global_id,a.mn_inc, 0 as chpl_stat, null errmsg,:new_pl_code pl_code_d,a.wp_code wp_code_d,a.pl_code,a.wp_code, \n" +
                    "a.mtrl_code,b.mtrl_name,b.mtrl_desc,b.munit,b.mtrl_spcl,\n" +
                    "a.lpn,a.lpn_id, a.lpn_mp_stat lpn_mp_stat_d,a.dosage,a.is_main,a.main_code,\n" +
                    "a.remain_qty,a.dev_code,a.dev_code dev_code_d,a.sku_code,a.sku_code sku_code_d \n" +
                    "from bs_mn_lpn a \n" +
                    "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code = b.mtrl_code \n" +
                    "  inner join bs_lpn_stock f on a.org_code=f.org_code and a.lpn_id=f.lpn_id \n" +
                    "where a.org_code=:org_code  and a.mn_code=:mo_code and a.lpn_mp_stat= 1 ";
            DataRow temp = new DataRowImpl();
            temp.addAll(params, new String[]{"org_code", "mo_code", "new_pl_code"});
            DataTable dts = this.masterDaoHelper.select(sql, temp);
            // The result goes on params, not row, and end tells checkAnalyse to skip the matching;
            // disScLineDsResult reads it from params in this case.
            params.setObject("ds_result", dts);
            params.setObject("end", "y");
            return;

        }

    }

    /**
     * Creates row only when the key is absent, unlike saveChangeLineParams, which also replaces an
     * empty one; then loads the order header.
     */
    private void ckAlSetData(final DataRow params) {
        if (params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }

        this.getMo(params);
    }

    /**
     * Stores the bs_mo row from checkData (check_type 1) as row.mo_hd, replacing any header stored
     * earlier by ckSaveChangeLineMo.
     */
    private void getMo(final DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1);
        DataRow dataRow = this.checkHelper.checkData(in);
        DataRow row4 = params.getObject("row", DataRow.class);
        row4.setObject("mo_hd", dataRow);
    }

    /**
     * Requires org_code, mo_code, tp_code and new_pl_code; a missing or empty new_person_num
     * becomes BigDecimal.ZERO before ckAlNewPl passes it on as acy_num.
     */
    private void ckAlParams(final DataRow params) {
        this.checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "tp_code", "new_pl_code"}, 3);
        if (params.notExistsOrIsEmpty("new_person_num")) {
            params.setNumeric("new_person_num", BigDecimal.ZERO);
        }

    }

    /**
     * Order matters: dissclineBsMo and dissclineBsMoSched leave bs_mo_log, bs_mo_pt_log and
     * bs_mo_sched_log for dissclineBdl, and dissclineBsMoProg sets prog_seq before
     * dissclineAddBsMoProg inserts at it. The two progress writers exclude each other: the Max
     * step acts on a changed tp, the Add step on an unchanged one.
     */
    private void dissclineMo(DataRow params) {
        this.dissclineBsMo(params);
        this.dissclineBsMoSched(params);
        this.dissclineBsMoProg(params);
        this.dissclineAddBsMoProgMax(params);
        this.dissclineAddBsMoProg(params);
        this.dissclineBdl(params);
        this.disDsNotCmpLb(params);

    }

    /**
     * Marks each unfinished lb row collected by checkDsNotComLbRow as is_wp_cmp 'y'; both the
     * missing-key and empty-table cases return without writing.
     */
    private void disDsNotCmpLb(final DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("ds_not_cmp_lb")) {
            return;
        }
        DataTable dsNotCmpLb = row.getObject("ds_not_cmp_lb", DataTable.class);
        if (dsNotCmpLb.isEmpty()) {
            return;
        }
        DataTable ups = new DataTable();
        dsNotCmpLb.forEach(b -> {
            // Each update row pairs old_ keys holding the read key values and the old is_wp_cmp
            // 'n' with the new is_wp_cmp, and is also written to the ims log with lb_code as
            // document; the table update is one batch after the loop.
            DataRowImpl t = new DataRowImpl();
            ups.add(t);
            t.setObject("old_org_code", b.getObject("org_code"));
            t.setObject("old_mo_code", b.getObject("mo_code"));
            t.setObject("old_lb_code", b.getObject("lb_code"));
            t.setObject("old_is_wp_cmp", "n");
            t.setObject("is_wp_cmp", "y");

            DataRow logParams = new DataRowImpl();
            logParams.setString("log_type", "m");
            logParams.setObject("log_data", t);
            logParams.setString("doc_code", b.getString("lb_code"));
            this.masterDaoHelper.insertImsLog(logParams);

        });
        if (ups.isNotEmpty()) {
            this.masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
        }

    }

    private void disBsSaveChangeTpForMo(DataRow params) {
        if (params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("new_tp_code") || params.notExistsOrIsEmpty("tp_code")) {
            return;
        }
        // bs_mo_change_tp
        if (!(params.getString("tp_code").equals(params.getString("new_tp_code")))) {
            if (params.existsAndNotEmpty("new_tp_code")) {
                DataRow temp = new DataRowImpl();
                temp.addAll(params, new String[]{"org_code", "mo_code", "new_tp_code"});
                this.bsMoService.bsSaveChangeTpForMoFor(temp);
            }
        }
    }

    /**
     * Writes one document log (event EVT_MES00026, doc_src_type 3) for the order holding only the
     * fields that changed, then an ims log. The bs_mo_sched change row is created lazily by the
     * first difference found, so an unchanged schedule adds no such row.
     */
    private void dissclineBdl(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        // 	工单修改信息
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00026");
        bsLogDto.getBody().setObject("doc_code", params.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);
        bsLogDto.getBody().setObject("remark", params.getObject("remark"));
        // old_pl_code pl_code old_std_cy std_cy old_pbdate pbdate old_pedate pedate old_person_num person_num
        if (row.existsAndNotEmpty("bs_mo_sched_log")) {
            DataRow bsMoSchedLog = row.getObject("bs_mo_sched_log", DataRow.class);
            DataRow otherRow = null;
            if (!(bsMoSchedLog.getString("old_pl_code").equals(bsMoSchedLog.getString("pl_code")))) {
                if (null == otherRow) {
                    otherRow = bsLogDto.add("bs_mo_sched");
                }
                otherRow.addAll(bsMoSchedLog, new String[]{"old_pl_code", "pl_code"});
            }

            // Person count is logged only when the caller gave new_person_num, the old value
            // existed, and the two differ numerically.
            if (params.existsAndNotEmpty("new_person_num")) {
                if (bsMoSchedLog.existsAndNotEmpty("old_person_num")) {
                    if (NumberUtils.notEqual(bsMoSchedLog.getNumeric("old_person_num"), bsMoSchedLog.getNumeric("person_num"))) {
                        if (null == otherRow) {
                            otherRow = bsLogDto.add("bs_mo_sched");
                        }
                        otherRow.addAll(bsMoSchedLog, new String[]{"old_person_num", "person_num"});
                    }
                }
            }

            if (bsMoSchedLog.existsAndNotEmpty("old_std_cy")) {
                if (NumberUtils.notEqual(bsMoSchedLog.getNumeric("old_std_cy"), bsMoSchedLog.getNumeric("std_cy"))) {
                    if (null == otherRow) {
                        otherRow = bsLogDto.add("bs_mo_sched");
                    }
                    otherRow.addAll(bsMoSchedLog, new String[]{"old_std_cy", "std_cy"});
                }
            }

            // Re-reads the schedule after the update so pbdate reflects the server time just
            // written; dates are compared as epoch milliseconds, e.g. old and new pbdate one
            // second apart differ by 1000 and are logged.
            DataRow sched = this.queryBsMoSched(params);
            long pbdate1 = bsMoSchedLog.getDate("old_pbdate").getTime();
            long pbdate2 = sched.getDate("pbdate").getTime();
            if (pbdate1 != pbdate2) {
                if (null == otherRow) {
                    otherRow = bsLogDto.add("bs_mo_sched");
                }
                otherRow.setObject("old_pbdate", bsMoSchedLog.getDate("old_pbdate"));
                otherRow.setObject("pbdate", sched.getDate("pbdate"));
            }

            // dissclineBsMoSched does not set pedate, so it is logged only when the stored value
            // no longer matches the snapshot.
            long pedate1 = bsMoSchedLog.getDate("old_pedate").getTime();
            long pedate2 = sched.getDate("pedate").getTime();
            if (pedate1 != pedate2) {
                if (null == otherRow) {
                    otherRow = bsLogDto.add("bs_mo_sched");
                }
                otherRow.setObject("old_pedate", bsMoSchedLog.getDate("old_pedate"));
                otherRow.setObject("pedate", sched.getDate("pedate"));
            }


        }

        // old_pt_code,pt_code

        if (row.existsAndNotEmpty("bs_mo_pt_log")) {
            // The pt change row exists only when dissclineBsMo found differing pt codes; its
            // columns are copied when the new pt_code is non-empty.
            DataRow bsMoPtLog = row.getObject("bs_mo_pt_log", DataRow.class);
            DataRow otherRow = bsLogDto.add("bs_mo");
            if (bsMoPtLog.existsAndNotEmpty("pt_code")) {
                otherRow.addAll(bsMoPtLog, new String[]{"old_pt_code", "pt_code"});
            }

        }
        // insertBsDocLog runs even when no change row was added, so the event body is logged on
        // each save.
        this.bsService.insertBsDocLog(bsLogDto);

        // The ims log is written in every case; log_data is set only when dissclineBsMo stored
        // bs_mo_log, which happens for mo_stat 5.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        if (row.existsAndNotEmpty("bs_mo_log")) {
            DataRow moLog = row.getObject("bs_mo_log", DataRow.class);
            logParams.setObject("log_data", moLog);
        }

        logParams.setObject("doc_code", params.getObject("mo_code"));
        logParams.setObject("remark", params.getObject("remark"));
        this.masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Reads the current bs_mo_sched row through checkData with check_type 1.
     */
    private DataRow queryBsMoSched(final DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo_sched");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setLong("check_type", 1);
        return this.checkHelper.checkData(in);
    }

    /**
     * Changed tp only: retargets the latest progress row, the one with the highest seq, to the new
     * line and the std_cy from params. E.g. rows with seq 0, 1, 2 make seq 2 get new_pl_code; no
     * rows means no update.
     */
    private void dissclineAddBsMoProgMax(DataRow params) {
        if (params.notExistsOrIsEmpty("new_tp_code") || params.notExistsOrIsEmpty("tp_code")) {
            return;
        }
        String newTpCode = params.getString("new_tp_code");
        String tpCode = params.getString("tp_code");
        if (newTpCode.equals(tpCode)) {
            return;
        }
        String sql = "select pl_code,std_cy,seq from bs_mo_prog where org_code=:org_code and mo_code=:mo_code order by seq desc ";
        DataRow t = new DataRowImpl();
        t.setObject("org_code", params.getObject("org_code"));
        t.setObject("mo_code", params.getObject("mo_code"));
        DataTable dts = this.masterDaoHelper.select(sql, t);
        if (dts.isEmpty()) {
            return;
        }
        DataRow dataRow = dts.get(0);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_mo_code", params.getObject("mo_code"));
        up.setObject("old_seq", dataRow.getObject("seq"));
        // old_pl_code pl_code
        up.setObject("old_pl_code", dataRow.getObject("pl_code"));
        up.setObject("old_std_cy", dataRow.getObject("std_cy"));
        up.setObject("pl_code", params.getObject("new_pl_code"));
        up.setObject("std_cy", params.getObject("std_cy"));
        this.masterDaoHelper.updateTable("bs_mo_prog", up);


    }

    /**
     * Unchanged tp only: inserts a progress row at row.prog_seq on the new line with std_cy from
     * params and every quantity counter zeroed, then calls bsCrtMoPrewk with the a-prefixed org,
     * order and seq.
     */
    private void dissclineAddBsMoProg(DataRow params) {
        if (params.notExistsOrIsEmpty("new_tp_code") || params.notExistsOrIsEmpty("tp_code")) {
            return;
        }
        String newTpCode = params.getString("new_tp_code");
        String tpCode = params.getString("tp_code");
        if (!newTpCode.equals(tpCode)) {
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        DataRow t = new DataRowImpl();
        t.setObject("aorg_code", params.getObject("org_code"));
        t.setObject("amo_code", params.getObject("mo_code"));
        // prog_seq comes from dissclineBsMoProg or, when the order had no progress rows, from the
        // 0 set by queryBsMoProg.
        t.setObject("aseq", row.getObject("prog_seq"));
        DataRow add = new DataRowImpl();
        add.addAll(params, new String[]{"org_code", "mo_code"});
        add.setObject("seq", row.getObject("prog_seq"));
        add.setObject("pl_code", params.getObject("new_pl_code"));
        add.setObject("std_cy", params.getObject("std_cy"));
        add.setObject("t_qty", BigDecimal.ZERO);
        add.setObject("top_t_qty", BigDecimal.ZERO);
        add.setObject("bot_t_qty", BigDecimal.ZERO);
        add.setObject("one_t_qty", BigDecimal.ZERO);
        add.setObject("two_t_qty", BigDecimal.ZERO);
        add.setObject("scrap_qty", BigDecimal.ZERO);
        add.setObject("ld_dpart", BigDecimal.ZERO);
        add.setObject("od_t_qty", BigDecimal.ZERO);
        add.setObject("od_top_t_qty", BigDecimal.ZERO);
        add.setObject("od_bot_t_qty", BigDecimal.ZERO);
        add.setObject("od_one_t_qty", BigDecimal.ZERO);
        add.setObject("od_two_t_qty", BigDecimal.ZERO);
        this.masterDaoHelper.insertTable("bs_mo_prog", add);

        this.bsService.bsCrtMoPrewk(t);

    }

    /* tp不变时：取seq最大且未转移(tf_code为空)的产量行，写入转移日期、转移人，tf_code='-'，
       并把下一个seq记为新产量行的prog_seq
    */
    private void dissclineBsMoProg(DataRow params) {
        // bs_mo_prog_dts was loaded during the check; with no rows prog_seq is already 0 and
        // nothing is stamped.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dts = row.getObject("bs_mo_prog_dts", DataTable.class);
        if (dts.isEmpty()) {
            return;
        }
        if (params.notExistsOrIsEmpty("new_tp_code") || params.notExistsOrIsEmpty("tp_code")) {
            return;
        }

        String newTpCode = params.getString("new_tp_code");
        String tpCode = params.getString("tp_code");
        if (!newTpCode.equals(tpCode)) {
            return;
        }


        // Sorting by seq descending makes list.get(0) the highest-seq row without tf_code. E.g.
        // seq 0 with tf_code set and seq 1 without: seq 1 is stamped and prog_seq becomes 2; if
        // every row has a tf_code, prog_seq is the highest seq plus 1 and nothing is updated.
        List<DataRowImpl> datas = dts.stream().sorted(Comparator.comparing(j -> j.getLong("seq"), Comparator.reverseOrder())).collect(Collectors.toList());
        List<DataRowImpl> list = datas.stream().filter(b -> b.notExistsOrIsEmpty("tf_code")).collect(Collectors.toList());
        if (list.isEmpty()) {
            row.setObject("prog_seq", datas.get(0).getLong("seq") + 1);
            return;
        }
        DataRowImpl dataRow = list.get(0);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", dataRow.getObject("org_code"));
        up.setObject("old_mo_code", dataRow.getObject("mo_code"));
        up.setObject("old_seq", dataRow.getObject("seq"));
        up.setObject("old_tf_date", dataRow.getObject("tf_date"));
        up.setObject("tf_date", this.masterDaoHelper.getServerDateTime());
        up.setObject("old_tf_user", dataRow.getObject("tf_user"));
        up.setObject("tf_user", this.requestHelper.getUser().getUserCode());
        up.setObject("old_tf_code", dataRow.getObject("tf_code"));
        up.setObject("tf_code", "-");
        this.masterDaoHelper.updateTable("bs_mo_prog", up);
        row.setObject("prog_seq", dataRow.getLong("seq") + 1);

    }

    /**
     * Loads each progress row of the order for dissclineBsMoProg.
     */
    private void queryBsMoProg(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        String sql = "select org_code, mo_code, seq, pl_code,  tb_date,\n" +
                "tb_user, ld_edate, ld_dpart, tse_date, tse_user,\n" +
                "tf_date, tf_user, tf_code, std_cy\n" +
                "from bs_mo_prog where org_code =:org_code and mo_code =:mo_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        DataTable dts = this.masterDaoHelper.select(sql, temp);
        row.setObject("bs_mo_prog_dts", dts);
        if (dts.isEmpty()) {
            row.setObject("prog_seq", 0);
        }


    }

    /* 1.更新工单排产的线体、开始时间，有传入时更新标准产能和人员数
     2.把工单的排产信息 日志存储
    */
    private void dissclineBsMoSched(DataRow params) {
        // mo_sched is the snapshot taken by ckSaveChangeLineMo before any write, so its values
        // serve as the old_ columns.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moSched = row.getObject("mo_sched", DataRow.class);

        DataRow up = new DataRowImpl();
        up.setObject("org_code", moSched.getObject("org_code"));
        up.setObject("mo_code", moSched.getObject("mo_code"));
        up.setObject("pl_code", params.getObject("new_pl_code"));
        up.setObject("pbdate", this.masterDaoHelper.getServerDateTime());
        up.setObject("updated_by", this.requestHelper.getUser().getUserCode());
        up.setObject("updated_date", this.masterDaoHelper.getServerDateTime());
        String upSql = "update bs_mo_sched set pl_code =:pl_code ,pbdate=:pbdate , updated_by=:updated_by,updated_date =:updated_date";
        // std_cy is set whenever the key exists, even with a null value; person_num only when
        // new_person_num is non-empty.
        if (params.exists("std_cy")) {
            upSql += ",std_cy =:std_cy ";
            up.setObject("std_cy", params.getObject("std_cy"));
            up.setObject("old_std_cy", moSched.getObject("std_cy"));
        }
        if (params.existsAndNotEmpty("new_person_num")) {
            upSql += ",person_num = :person_num ";
            up.setObject("person_num", params.getObject("new_person_num"));
            up.setObject("old_person_num", moSched.getObject("person_num"));
        }

        upSql += " where org_code=:org_code and mo_code=:mo_code ";
        this.masterDaoHelper.update(upSql, up);
        // pl_code pbdate pedate std_cy person_num
        up.setObject("old_pl_code", moSched.getObject("pl_code"));
        up.setObject("old_pbdate", moSched.getObject("pbdate"));
        up.setObject("old_pedate", moSched.getObject("pedate"));
        row.setObject("bs_mo_sched_log", up);

    }

    /* 1.新线体的pt_code与工单不同时更新工单的pt_code
     2.工单状态为5时 have_paused='y'
     3.记录对应日志信息
    */
    private void dissclineBsMo(DataRow params) {
        // mo_hd here is the header reloaded by getMo during the analysis; new_pl_hd comes from
        // ckSaveChangeLineNewPl.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        // f records whether any column changed; the one up row collects each change, and both
        // bs_mo_log and bs_mo_pt_log point to it, so either log sees all changes.
        boolean f = false;
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", moHd.getObject("org_code"));
        up.setObject("old_mo_code", moHd.getObject("mo_code"));

        if (5 == moHd.getInt("mo_stat")) {
            up.setObject("old_have_paused", moHd.getObject("have_paused"));
            up.setObject("have_paused", "y");
            row.setObject("bs_mo_log", up);
            f = true;
        }

        if (row.existsAndNotEmpty("new_pl_hd")) {
            DataRow pl = row.getObject("new_pl_hd", DataRow.class);
            String ptCodeNew = pl.getString("pt_code");
            String ptCode = moHd.getString("pt_code");
            if (!(StringUtils.equals(ptCode, ptCodeNew))) {
                up.setObject("old_pt_code", ptCode);
                up.setObject("pt_code", ptCodeNew);
                row.setObject("bs_mo_pt_log", up);
                f = true;
            }
        }

        if (f) {
            this.masterDaoHelper.updateTable("bs_mo", up);
        }
    }

    /**
     * Clears the order's wms_hand_alarm rows, but only when grantHelper.enableWms() is true.
     */
    private void disSclineIsWms(DataRow params) {
        boolean enableWms = this.grantHelper.enableWms();
        if (enableWms) {
            String delSql = "delete from wms_hand_alarm where org_code=:org_code and mo_code=:mo_code";
            DataRow del = new DataRowImpl();
            del.addAll(params, new String[]{"org_code", "mo_code"});
            this.masterDaoHelper.update(delSql, del);
        }
    }

    /**
     * The two steps test opposite tp conditions, so exactly one of them writes.
     */
    private void disSclineBml(DataRow params) {
        this.disSclineBmlTpIsEq(params);
        this.disSclineBmlTpNotEq(params);

    }

    /**
     * Moves each mix-linked LPN found by queryMesMoLpnMix to the new line, changing only pl_code,
     * with one document log per LPN under event EVT_MES00026.
     */
    private void disSclineBmlMix(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("update_lpn_mns")) {
            return;
        }
        DataTable lpnMns = row.getObject("update_lpn_mns", DataTable.class);
        lpnMns.forEach(b -> {
            DataRow up = new DataRowImpl();
            up.setObject("old_mn_inc", b.getObject("mn_inc"));
            up.setObject("old_lpn_id", b.getObject("lpn_id"));
            up.setObject("old_pl_code", b.getObject("pl_code"));
            up.setObject("pl_code", params.getObject("new_pl_code"));
            this.masterDaoHelper.updateTable("bs_mn_lpn", up);
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
            bsLogDto.getBody().setObject("evt_code", "EVT_MES00026");
            bsLogDto.getBody().setObject("mo_code", b.getObject("mn_code"));
            bsLogDto.getBody().setObject("mtrl_code", b.getObject("mtrl_code"));
            bsLogDto.getBody().setObject("pl_code", params.getObject("new_pl_code"));
            bsLogDto.getBody().setObject("lpn", b.getObject("lpn"));
            bsLogDto.getBody().setObject("lpn_id", b.getObject("lpn_id"));

            DataRow otherRow = bsLogDto.add("bs_mn_lpn");
            otherRow.setObject("old_pl_code", b.getObject("pl_code"));
            otherRow.setObject("pl_code", params.getObject("new_pl_code"));
            this.bsService.insertBsLog(bsLogDto);
        });


    }

    /**
     * Changed tp: for each analysed LPN, re-reads its current bs_mn_lpn row by mn_inc for the old_
     * values, then writes the target wp_code, dev_code, lpn_mp_stat and new line computed by
     * ckAlDsResult, with pos_code and sub_code reset to '-', and logs the same values. Rows
     * reaching here all have chpl_stat 0, since disScLineDsResult refused the rest.
     */
    private void disSclineBmlTpNotEq(final DataRow params) {
        String newTpCode = params.getString("new_tp_code");
        String tpCode = params.getString("tp_code");
        if (!tpCode.equals(newTpCode)) {
            DataRow row = params.getObject("row", DataRow.class);
            DataTable dsResult = row.getObject("ds_result", DataTable.class);
            dsResult.forEach(b -> {
                DataRow in = new DataRowImpl();
                in.setString("model_code", "bs_mn_lpn");
                in.setObject("mn_inc", b.getObject("mn_inc"));
                in.setLong("check_type", 1);
                DataRow old = this.checkHelper.checkData(in);

                DataRow up = new DataRowImpl();
                up.setObject("old_mn_inc", old.getObject("mn_inc"));
                up.setObject("old_lpn_id", old.getObject("lpn_id"));
                up.setObject("old_pl_code", old.getObject("pl_code"));
                up.setObject("pl_code", params.getObject("new_pl_code"));
                // old_wp_code wp_code
                up.setObject("old_wp_code", old.getObject("wp_code"));
                up.setObject("wp_code", b.getObject("wp_code_d"));

                // old_dev_code dev_code
                up.setObject("old_dev_code", old.getObject("dev_code"));
                up.setObject("dev_code", b.getObject("dev_code_d"));
                //    old_pos_code pos_code
                //    old_sub_code sub_code
                //    old_lpn_mp_stat lpn_mp_stat

                up.setObject("old_pos_code", old.getObject("pos_code"));
                up.setObject("pos_code", "-");
                up.setObject("old_sub_code", old.getObject("sub_code"));
                up.setObject("sub_code", "-");
                up.setObject("old_lpn_mp_stat", old.getObject("lpn_mp_stat"));
                up.setObject("lpn_mp_stat", b.getObject("lpn_mp_stat_d"));
                this.masterDaoHelper.updateTable("bs_mn_lpn", up);

                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
                bsLogDto.getBody().setObject("evt_code", "EVT_MES00026");
                bsLogDto.getBody().setObject("lpn", b.getObject("lpn"));
                bsLogDto.getBody().setObject("lpn_id", b.getObject("lpn_id"));
                bsLogDto.getBody().setObject("mtrl_code", b.getObject("mtrl_code"));
                bsLogDto.getBody().setObject("mo_code", b.getObject("mn_code"));
                bsLogDto.getBody().setObject("pl_code", params.getObject("new_pl_code"));
                bsLogDto.getBody().setObject("wp_code", b.getObject("wp_code_d"));
                bsLogDto.getBody().setObject("dev_code", b.getObject("dev_code_d"));
                bsLogDto.getBody().setObject("pos_code", "-");
                bsLogDto.getBody().setObject("sub_code", "-");
                bsLogDto.getBody().setObject("lpn_mp_stat", b.getObject("lpn_mp_stat_d"));
                this.bsService.insertBsLog(bsLogDto);


            });
        }
    }

    /**
     * Unchanged tp: only pl_code of each analysed LPN moves to the new line, using the values read
     * during analysis as old_ values; mix-linked LPNs are moved afterwards by disSclineBmlMix.
     */
    private void disSclineBmlTpIsEq(DataRow params) {
        String newTpCode = params.getString("new_tp_code");
        String tpCode = params.getString("tp_code");
        if (tpCode.equals(newTpCode)) {
            DataRow row = params.getObject("row", DataRow.class);
            DataTable dsResult = row.getObject("ds_result", DataTable.class);
            dsResult.forEach(b -> {
                DataRow up = new DataRowImpl();
                up.setObject("old_mn_inc", b.getObject("mn_inc"));
                up.setObject("old_lpn_id", b.getObject("lpn_id"));
                up.setObject("old_pl_code", b.getObject("pl_code"));
                up.setObject("pl_code", params.getObject("new_pl_code"));
                this.masterDaoHelper.updateTable("bs_mn_lpn", up);

                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
                bsLogDto.getBody().setObject("evt_code", "EVT_MES00026");
                bsLogDto.getBody().setObject("mo_code", b.getObject("mn_code"));
                bsLogDto.getBody().setObject("mtrl_code", b.getObject("mtrl_code"));
                bsLogDto.getBody().setObject("pl_code", params.getObject("new_pl_code"));
                bsLogDto.getBody().setObject("lpn", b.getObject("lpn"));
                bsLogDto.getBody().setObject("lpn_id", b.getObject("lpn_id"));

                DataRow otherRow = bsLogDto.add("bs_mn_lpn");
                otherRow.setObject("old_pl_code", b.getObject("pl_code"));
                otherRow.setObject("pl_code", params.getObject("new_pl_code"));
                this.bsService.insertBsLog(bsLogDto);
            });

            this.disSclineBmlMix(params);
        }
    }

    /**
     * 1.tp不变时，按新线体重新写入原工单物料站位数据
     * 2.tp变化时，按新tp处理工单
     */
    private void disScLineMtrlLoc(DataRow params) {
        // Runs after disScLinedelData emptied bs_mo_mtrlloc for the order; each sub-step acts on
        // one tp case.
        this.disScLineMtrlLocBmml(params);
        this.disScLineMtrlLocDsWpMtrl(params);


    }

    /**
     * Changed tp: hands org_code, mo_code and new_tp_code to bsSaveChangeTpForMoFor to rebuild the
     * order's data for the new tp.
     */
    private void disScLineMtrlLocDsWpMtrl(final DataRow params) {
        String newTpCode = params.getString("new_tp_code");
        String tpCode = params.getString("tp_code");
        if (!tpCode.equals(newTpCode)) {
            DataRow temp = new DataRowImpl();
            temp.addAll(params, new String[]{"org_code", "mo_code", "new_tp_code"});
            this.bsMoService.bsSaveChangeTpForMoFor(temp);
            return;
        }
    }

    /**
     * Unchanged tp: reinserts every snapshot row, mtrlloc_id included, with pl_code replaced by
     * the new line; an empty snapshot inserts nothing.
     */
    private void disScLineMtrlLocBmml(DataRow params) {
        String newTpCode = params.getString("new_tp_code");
        String tpCode = params.getString("tp_code");
        if (tpCode.equals(newTpCode)) {
            DataRow row = params.getObject("row", DataRow.class);
            DataTable bsMtrlLocOld = row.getObject("bs_mtrl_loc_old", DataTable.class);
            bsMtrlLocOld.forEach(b -> {
                DataRow add = new DataRowImpl();
                add.addAll(b);
                add.setObject("pl_code", params.getObject("new_pl_code"));
                this.masterDaoHelper.insertTable("bs_mo_mtrlloc", add);
            });

        }
    }

    /**
     * Deletes the order's sub-scan, tray-scan and material location rows; the backup in
     * disScLineAddBmmb has to run first since the location rows are gone afterwards.
     */
    private void disScLinedelData(DataRow params) {
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        String del1 = "delete from mes_mo_sub_scan where org_code=:org_code and mo_code=:mo_code";
        String del2 = "delete from mes_mo_tray_scan where org_code=:org_code and mo_code=:mo_code";
        String del3 = "delete from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code";
        this.masterDaoHelper.update(del1, temp);
        this.masterDaoHelper.update(del2, temp);
        this.masterDaoHelper.update(del3, temp);
    }

    /**
     * Copies every snapshot row into bs_mo_mtrlloc_bak under one adjustment code created from rule
     * MES_ADJ_CODE, so all rows of one save share that code. The code is created even when the
     * snapshot is empty, but the insert is skipped then.
     */
    private void disScLineAddBmmb(DataRow params) {
        DataRow row=params.getObject("row",DataRow.class);
        DataTable bsMtrlLocOld = row.getObject("bs_mtrl_loc_old", DataTable.class);

        DataRow adjCodeParams = new DataRowImpl();
        adjCodeParams.setString("org_code", "");
        adjCodeParams.setObject("dn_rule_code", "MES_ADJ_CODE");
        String bsAdjCode = this.bsService.createCode(adjCodeParams);
        DataTable adds = new DataTable();
        bsMtrlLocOld.forEach(b -> {
            DataRowImpl add = new DataRowImpl();
            adds.add(add);
            add.addAll(b);
            add.setObject("adj_code", bsAdjCode);
        });
        if (adds.isNotEmpty()) {
            this.masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", adds);
        }


    }

    /**
     * Runs the analysis and puts the result on row.ds_result whichever branch produced it: a
     * changed tp leaves it on row, an unchanged tp on params.
     */
    private void disScLineDsResult(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        this.checkAnalyse(params);
        DataTable dsResult = null;
        if (!StringUtils.equals(params.getString("tp_code"), params.getString("new_tp_code"))) {
            dsResult = row.getObject("ds_result", DataTable.class);
        } else {
            dsResult = params.getObject("ds_result", DataTable.class);
        }
        row.setObject("ds_result", dsResult);

        if (dsResult.isEmpty()) {
            return;
        }

        // Any row still at chpl_stat 1 had no match assigned, and the whole change is refused with
        // mes.msg.0374; e.g. three LPNs where one got errmsg mes.msg.0369 stop the save.
        List<DataRowImpl> ds = dsResult.stream().filter(b -> 1 == b.getInt("chpl_stat")).collect(Collectors.toList());
        if (!ds.isEmpty()) {
            throw new BusinessException(this.messageHelper.get("mes.msg.0374"));
        }


    }

    /**
     * Snapshot of the order's bs_mo_mtrlloc rows taken during the check, before any write, for the
     * backup and the unchanged-tp reinsertion.
     */
    private void disScLineBsMtrlLocOld(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        String sql = "select mtrlloc_id, org_code, mo_code, wp_code, pl_code, dev_code,\n" +
                "sub_code, pos_code, mtrl_code, is_main, main_code, dosage,\n" +
                "point_str, sku_code, pos_type, fed_desc, top_dosage, bot_dosage,\n" +
                "fbl_cmp, nctl_ld, verb_code, pole_value, track_num, is_mixed,\n" +
                "locgrp_flag, prod_dosage\n" +
                "from bs_mo_mtrlloc where org_code =:org_code and mo_code =:mo_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        DataTable dts = this.masterDaoHelper.select(sql, temp);
        row.setObject("bs_mtrl_loc_old", dts);

    }

    /**
     * Refuses the change while any bs_mo_prog_wp row with tf_code null has wp_mtld_stat 1 or 2
     * (mes.msg.0378) or wp_pstld_stat 1 or 2 (mes.msg.0379); the first check wins when both hold.
     */
    private void ckSaveChangeLineBmpw(DataRow params) {
        String sql1 = "select 1 from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and wp_mtld_stat in (1,2) and tf_code is null ";
        // 处于可以修改旧工序状态，则不能让修改信息
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        if (this.masterDaoHelper.hasData(sql1, temp)) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0378", new Object[]{params.getObject("mo_code")});
            throw new BusinessException(msg);
        }

        String sql2 = "select 1 from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and wp_pstld_stat in (1,2) and tf_code is null ";
        if (this.masterDaoHelper.hasData(sql2, temp)) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0379", new Object[]{params.getObject("mo_code")});
            throw new BusinessException(msg);
        }


    }

    /**
     * 检查工单上料信息
     * 1.mes_mo_mtrl_ld 存在 ld_stat=1 的数据，则不允许修改线别
     */
    private void ckSaveChangeLineMmml(DataRow params) {
        // The order code fills the mes.msg.0377 message.
        String sql = "select 1 from mes_mo_mtrl_ld where org_code=:org_code and mo_code=:mo_code and ld_stat=1";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        if (this.masterDaoHelper.hasData(sql, temp)) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0377", new Object[]{params.getObject("mo_code")});
            throw new BusinessException(msg);
        }
    }

    /**
     * 检查new_pl_code
     * 1.查bs_pl
     * 2.与工单的phase_code比较，不等则报错
     */
    private void ckSaveChangeLineNewPl(DataRow params) {
        // With check_type 0 a null result is handled here with common.undefined.with.org; the line
        // row is kept as new_pl_hd for the pt_code comparison in dissclineBsMo.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_pl");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("pl_code", params.getObject("new_pl_code"));
        in.setLong("check_type", 0);
        DataRow dataRow = this.checkHelper.checkData(in);
        if (null == dataRow) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.undefined.with.org",
                    new Object[]{this.messageHelper.get("mes.msg.0370"), params.getObject("new_pl_code"), params.getObject("org_code")}));
        }

        row.setObject("new_pl_hd", dataRow);


        // A line of another phase is refused with mes.msg.0376 naming the line and its phase.
        String phaseCodeMo = moHd.getString("phase_code");
        String phaseCodePl = dataRow.getString("phase_code");
        if (!phaseCodeMo.equals(phaseCodePl)) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0376", new Object[]{params.getObject("new_pl_code"), phaseCodePl});
            throw new BusinessException(msg);
        }
    }

    /**
     * 检查mo_code
     * 1.工单状态mo_stat is 1 or 5
     * 2.工序的phase_type==5
     * 3.工序的cal_res_type==1
     * 4.查工单排产信息
     *
     * @param params org_code, mo_code
     */
    private void ckSaveChangeLineMo(DataRow params) {
        // checkData receives the allowed mo_stat values as _stat_values_in_mo_stat with check_type
        // 33; the phase errors show the type values by their column names via columnMapHelper.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("_stat_values_in_mo_stat", Arrays.asList(5, 1));
        in.setLong("check_type", 33);
        DataRow dataRow = this.checkHelper.checkData(in);


        DataRow inPhase = new DataRowImpl();
        inPhase.setObject("model_code", "bs_phase");
        inPhase.setObject("org_code", params.getObject("org_code"));
        inPhase.setObject("phase_code", dataRow.getObject("phase_code"));
        inPhase.setLong("check_type", 0);
        DataRow dataRowPhase = this.checkHelper.checkData(inPhase);
        if (null == dataRowPhase) {
            String msg = this.messageHelper.getAsFormat("bs.msg.2509",
                    new Object[]{dataRow.getObject("mo_code"), dataRow.getObject("phase_code"), dataRow.getObject("org_code")});
            throw new BusinessException(msg);
        }
        if (!(5 == dataRowPhase.getInt("phase_type"))) {
            String message = this.messageHelper.getAsFormat("bs.msg.1132",
                    new Object[]{params.getString("mo_code"),
                            dataRow.getString("phase_code"),
                            this.columnMapHelper.getColumnValueName("phase_type", dataRowPhase.getInt("phase_type"))});
            throw new BusinessException(message);
        }
        if (!(1 == dataRowPhase.getInt("cal_res_type"))) {
            String message = this.messageHelper.getAsFormat("bs.msg.2566",
                    new Object[]{params.getString("mo_code"), dataRow.getString("phase_code"), this.columnMapHelper.getColumnValueName("cal_res_type", dataRowPhase.getInt("cal_res_type"))});
            throw new BusinessException(message);
        }

        // mo_hd, phase_hd and the schedule snapshot mo_sched are stored only after all phase
        // checks pass; mo_sched supplies the old_ values written by dissclineBsMoSched.
        row.setObject("mo_hd", dataRow);
        row.setObject("phase_hd", dataRowPhase);

        DataRow inMoSched = new DataRowImpl();
        inMoSched.setString("model_code", "bs_mo_sched");
        inMoSched.setObject("org_code", params.getObject("org_code"));
        inMoSched.setObject("mo_code", params.getObject("mo_code"));
        inMoSched.setLong("check_type", 1);
        DataRow moSchedRow = this.checkHelper.checkData(inMoSched);
        row.setObject("mo_sched", moSchedRow);


    }

    /**
     * 检查传参
     *
     * @param params org_code,mo_code,tp_code,new_pl_code
     */
    private void saveChangeLineParams(DataRow params) {
        // row is created when missing or empty; a non-empty row passed in is kept, so cached
        // entries such as ds_wp_mtrl, bs_mn_mtrls and bs_mn_optss in it are reused by the
        // analysis.
        this.checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "tp_code", "new_pl_code"}, 3);
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    /**
     * Standalone form of the unfinished-lb query: requires org_code and mo_code, applies the same
     * filters as checkDsNotComLbRow regardless of tp codes, and returns params itself with the
     * result at top level as ds_not_cmp_lb rather than on row.
     */
    public DataRow checkDsNotComLb(DataRow params) {
        this.checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3);
        String sql = " select org_code,mo_code,lb_code \n" +
                "from mes_mo_lb where 1=1 and is_wp_cmp ='n'\n" +
                "and (wp_rs =1 or cur_wvalue is not null ) and is_chg_lb ='n'\n" +
                "and mo_tpwp_id is not null and org_code =:org_code and mo_code =:mo_code  ";
        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "mo_code"});
        DataTable dts = this.masterDaoHelper.select(sql, t);
        params.setObject("ds_not_cmp_lb", dts);
        return params;
    }

}
