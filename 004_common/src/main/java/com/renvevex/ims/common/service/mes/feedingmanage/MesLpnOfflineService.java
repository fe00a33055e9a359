/*
 * Takes a material label off a production order's feeding position and closes out its load
 * records. The check entry points resolve the scanned code or id to one stock row, then validate
 * its latest order link and its load records. They store the stock, material and link rows in the
 * caller's row, and the save entry points read those rows back, so row must come from a check.
 * Saving branches on the order's phase_type: type 2 closes all ld_stat 1 records at the position
 * in ld_inc order, and the highest keeps the remainder while any excess is split into
 * mes_mo_lpn_mix rows. Types 1, 4 and 5 close each record with one quantity, ask the client to
 * confirm when several match, and then recompute the process-step load status. Each path updates
 * mes_mo_mtrl_ld, bs_mn_lpn and bs_lpn_stock and writes business and IMS logs, with interceptor
 * hooks before and after the check and after a save.
 */
package com.renvevex.ims.common.service.mes.feedingmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no mutable fields of its own; per-call data travels only in the params and row DataRows
 * passed from method to method.
 */
public class MesLpnOfflineService extends BaseService {

    /**
     * Turns a scanned lpn_qrcode into the lpn value that checkLpn looks up.
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /**
     * Loads and validates a stock row by lpn_id or by lpn; used during the check and again for
     * each record that a save closes.
     */
    @Autowired
    private BsLpnStockService bsLpnStockService;

    /**
     * Used only on the phase_type 2 path, for packet handling of earlier labels that get closed.
     */
    @Autowired
    private WmsMsdManageService wmsMsdManageService;

    /**
     * Turns status codes such as loc_stat, lpn_out_stat and lpn_mp_stat into display names for
     * error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Supplies the latest bs_mn_lpn link of a label, looked up with the alpn_id key, and writes
     * business logs.
     */
    @Autowired
    private BsService bsService;

    /**
     * Interceptor hooks: one before the check, one after the check has filled row, and one at the
     * end of a save.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * Parameter key for the client's answer to the multi-record confirmation on the common path: n
     * limits the save to records of the checked lpn_id, any other non-empty value closes all
     * matching records, and a missing key raises the confirmation when several records match.
     */
    public static final String LPN_OFFLINE_ALL = "lpn_offline_all";

    /**
     * <p>检查条码是否存在</p>
     *
     * @param params [org_code, lpn_qrcode]
     * @param row    [org_code, mo_code, bs_mn_lpn, bs_lpn_stock, bs_mtrl, lpn, lpn_id, mtrl_code, mtrl_name]
     * @see #checkLpn(DataRow, DataRow)
     */
    public void checkLpnQrcode(DataRow params, DataRow row) {
        // Both org_code and lpn_qrcode are required; the resolved lpn is written into params so
        // checkLpn loads the stock by lpn, unless params also carries an lpn_id, which takes
        // precedence there.
        this.checkHelper.checkParams(params, new String[]{"org_code", "lpn_qrcode"}, 0x3);

        // 检查并获得 lpn
        params.setString("lpn", this.bsIdQrcodeService.getLpn(params));

        this.checkLpn(params, row);
    }

    /**
     * <p>保存</p>
     *
     * @param params [org_code, lpn_id, lpn, type, rq, wastage_t, is_batch, lpn_offline_all]
     * @param row    [org_code, mo_code, bs_mn_lpn, bs_lpn_stock]
     * @see #saveLpnOffline(DataRow, DataRow)
     */
    @MasterTransactional
    public void saveLpnQrcode(DataRow params, DataRow row) {
        // These are the keys checkLpn writes into row; org_code and mo_code here are those of the
        // first load record the check found.
        this.checkHelper.checkParams(row, new String[]{"org_code", "mo_code", "bs_mn_lpn", "bs_lpn_stock"}, 0x3);
        String orgCode = row.getString("org_code");
        String moCode = row.getString("mo_code");

        // Loads the order row for row's org_code and mo_code; its pl_code and phase_code are
        // copied into row and its phase_type picks the save path.
        DataRow bsMoDataRow = this.checkHelper.checkData("bs_mo", row, 0x1);
        row.setString("pl_code", bsMoDataRow.getString("pl_code"));

        // 2:SMT, 1:普通
        row.setString("phase_code", bsMoDataRow.getString("phase_code"));
        // phase_type 2 takes the per-record path; 1, 5 and 4 take the common path followed by the
        // process-step status update; any other value writes nothing.
        if (bsMoDataRow.getInt("phase_type") == 2) {
            this.doOffLineGetMesMoMtrlLdWithSmt(params, row);
        } else if (bsMoDataRow.getInt("phase_type") == 1
                || bsMoDataRow.getInt("phase_type") == 5
                || bsMoDataRow.getInt("phase_type") == 0x4) {
            // 普通、回焊炉、波峰焊
            this.doOffLineGetMesMoMtrlLdWithCommon(params, row);

            // The label's latest order link, stored by checkLpn, supplies the wp_code and wu_code
            // whose step load status is recomputed, together with row's org_code and mo_code.
            DataRow lastBsMnLpnDataRow = row.getObject("bs_mn_lpn", DataRow.class);

            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", orgCode);
            dataRow.setString("mo_code", moCode);
            dataRow.setString("wp_code", lastBsMnLpnDataRow.getString("wp_code"));
            dataRow.setString("wu_code", lastBsMnLpnDataRow.getString("wu_code"));

            // With is_batch missing, empty or n the step status is recomputed now; any other
            // value, for example y, leaves bs_mo_prog_wp untouched on this call.
            if (!params.notExistsOrIsEmpty("is_batch")
                    && !"n".equals(params.getString("is_batch"))) {
                // 从标签投批且是否是最后一个标签下料 先不处理 bsMoProgWp
            } else {
                this.dealBsMoProgWp(dataRow);
            }
        } else {
            // Returning here also skips the after-save hook, so an unhandled phase_type produces
            // neither writes nor a hook call.
            return;
        }

        // Runs after all table updates of either handled path, with the params as the save saw
        // them.
        this.checkHelper.checkCustomInterfaceCall(() -> this.mesServiceIntercept.mesSaveLpnForMtrlOffLineApi(params));
    }

    /**
     * <p>检查离线下料</p>
     *
     * @param params [aorg_code, alpn_id]
     * @param row    [org_code, mo_code, bs_mn_lpn, bs_lpn_stock, bs_mtrl, lpn, lpn_id, mtrl_code, mtrl_name]
     * @see #checkLpn(DataRow, DataRow)
     */
    public void checkLpnOffline(DataRow params, DataRow row) {
        // This entry receives a-prefixed keys such as aorg_code and alpn_id; the helper is given
        // the unprefixed names checkLpn reads, and its returned row replaces params for the rest
        // of the call.
        this.checkHelper.checkParams(params, new String[]{"aorg_code", "alpn_id"}, 0x3);

        String[] keys = new String[]{
                "org_code",
                "lpn_id",
                "type",
        };
        params = BsUtils.removeColumnCodePrefixA(params, keys);

        this.checkLpn(params, row);
    }

    /**
     * <p>离线下料</p>
     *
     * @param params [org_code, lpn_id, type, rq, wastage_t, is_batch]
     * @param row    [org_code, mo_code, bs_mn_lpn, bs_lpn_stock]
     * @see #saveLpnQrcode(DataRow, DataRow)
     */
    public void saveLpnOffline(DataRow params, DataRow row) {
        // Same a-prefixed input as checkLpnOffline, plus the names the save path reads: rq,
        // wastage_t and is_batch.
        this.checkHelper.checkParams(params, new String[]{"aorg_code", "alpn_id"}, 0x3);

        String[] keys = new String[]{
                "org_code",
                "lpn_id",
                "type",
                "rq",
                "wastage_t",
                "is_batch"
        };
        params = BsUtils.removeColumnCodePrefixA(params, keys);
        // Forcing n means the common path never raises the multi-record confirmation; when several
        // records match, only those whose lpn_id equals the checked label's are closed.
        params.setString(MesLpnOfflineService.LPN_OFFLINE_ALL, "n");
        this.saveLpnQrcode(params, row);
    }

    /**
     * <p>检查工厂编码</p>
     *
     * @param params
     */
    public void checkStepOrgCode(DataRow params) {
        // Validates the org_code in params against ims_org with check mode 0x3; nothing is
        // returned or stored.
        this.checkHelper.checkData("ims_org", params, 0x3);
    }

    /**
     * Resolves the label to one stock row, validates it, and fills row with org_code, mo_code,
     * bs_mn_lpn, bs_lpn_stock, bs_mtrl, lpn, lpn_id, mtrl_code and mtrl_name. Failures raise
     * BusinessException; under type 2 most messages name the material or lot according to mg_type,
     * otherwise they name the label. params may gain an lpn_id when the scanned lpn leads to a
     * single candidate.
     */
    private void checkLpn(DataRow params, DataRow row) {
        // The pre-check hook sees params before any lookup or lpn_id resolution.
        this.checkHelper.checkCustomInterfaceCall(() -> this.mesServiceIntercept.mesBeforeCheckLpnForMtrlOffLineApi(params));

        // 如果存在lpn_id 那么以lpn_id为准，如果存在lpn 那么以lpn为准
        // 另外需要验证下当前lpn的lpn_type 如果是2的话 那么执行其下子节点中
        // lpn_type为2的那一个节点
        DataRow bsLpnStockDataRow = DataRowImpl.create();
        // type 2 goes straight to the stock lookup with check_type 1; any other type first tries
        // to turn an lpn into an lpn_id and then uses check_type 0x8401.
        bsLpnStockDataRow.setString("org_code", params.getString("org_code"));
        if (params.existsAndNotEmpty("type")
                && params.getInt("type") == 2) {
            bsLpnStockDataRow.setLong("check_type", 1L);
        } else {
            // Without an lpn nothing is resolved here and the stock lookup below depends on lpn_id
            // alone.
            if (params.existsAndNotEmpty("lpn")) {
                String sql = "select org_code, lpn, lpn_type from bs_lpn_reg where org_code =:org_code and lpn =:lpn";
                // Reads the registry type of the scanned lpn; when no registry row exists the tree
                // branch is skipped.
                DataRow bsLpnRegDataRow = this.masterDaoHelper.selectOne(sql, params);
                // lpn_type 2 in bs_lpn_reg sends the scan through the label tree: the registry row
                // is re-checked with mode 0x8201, and its tree node_path must exist, else
                // bs.msg.0501.
                if (null != bsLpnRegDataRow
                        && bsLpnRegDataRow.getInt("lpn_type") == 2) {
                    // 指定lpn模式下 扫描的在条码档案里存在的类型为虚拟的条码，那么需要进一步操作
                    bsLpnRegDataRow = this.checkHelper.checkData("bs_lpn_reg", params, 0x8201);
                    sql = "select node_path from bs_lpn_tree where org_code =:org_code and lpn =:lpn";
                    DataRow bsLpnTreeDataRow = this.masterDaoHelper.selectOne(sql, bsLpnRegDataRow);
                    if (null == bsLpnTreeDataRow || !bsLpnTreeDataRow.existsAndNotEmpty("node_path")) {
                        throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0501", new Object[]{bsLpnRegDataRow.getString("lpn")}));
                    }
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", bsLpnRegDataRow.getString("org_code"));
                    dataRow.setString("lpn", bsLpnRegDataRow.getString("lpn"));
                    // The trailing % turns node_path into a prefix match, so stock rows bound to
                    // this node and to every node stored beneath it are gathered; for example
                    // node_path N1 becomes N1%.
                    dataRow.setString("node_path", bsLpnTreeDataRow.getString("node_path") + "%");
                    // 检查虚拟条码下绑定的条码里是否只有type为2的
                    sql = "with tmp_lpn as (select a.lpn_id, a.lpn_type from bs_lpn_stock a\n" +
                            " inner join bs_lpn_tree b on a.org_code = b.org_code and a.ext_lpn = b.lpn\n" +
                            " where a.org_code =:org_code and b.node_path like :node_path"
                            + " group by a.lpn_id, a.lpn_type) "
                            + "select count(1) cn,"
                            + " max(case when b.lpn_type = 2 then 0 else 1 end) flg,"
                            + " max(b.lpn_id) lpn_id"
                            + " from bs_mn_lpn a"
                            + " inner join tmp_lpn b on a.lpn_id = b.lpn_id "
                            + " where a.lpn_mp_stat in (1,2,4,6)"
                            + " and a.org_code =:org_code";
                    // Counts bs_mn_lpn rows with lpn_mp_stat 1, 2, 4 or 6 among those stock rows;
                    // flg is 0 only when each counted row has lpn_type 2, and lpn_id is the
                    // largest id, meaningful when one row is counted. Counting is per bs_mn_lpn
                    // row, so one label with two such links gives cn 2.
                    dataRow = this.masterDaoHelper.selectOne(sql, dataRow);
                    // No row or cn 0 gives bs.msg.0501, cn above 1 gives mes.msg.0559, and with cn
                    // 1 an empty flg gives mes.msg.0562 and flg 1 gives mes.msg.0560; cn 1 with
                    // flg 0 continues and its lpn_id is stored in params.
                    if (null == dataRow || dataRow.getInt("cn") == 0) {
                        throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0501", new Object[]{bsLpnRegDataRow.getString("lpn")}));
                    } else if (dataRow.getInt("cn") != 1) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0559", new Object[]{bsLpnRegDataRow.getString("lpn")}));
                    } else if (dataRow.getInt("flg") != 0) {
                        if (dataRow.existsAndIsEmpty("flg")) {
                            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0562", new Object[]{bsLpnRegDataRow.getString("lpn")}));
                        } else if (dataRow.getInt("flg") == 1) {
                            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0560", new Object[]{bsLpnRegDataRow.getString("lpn")}));
                        }
                    }
                    // 执行到这里后lpn_id就是我们需要的了
                    params.setString("lpn_id", dataRow.getString("lpn_id"));
                }
                // If lpn_id is still empty, bs_lpn_stock is searched by lpn: no row raises the
                // undefined-column message, a single row of lpn_type 2 supplies lpn_id, and a
                // single row of another type or several rows leave lpn_id unset so the stock is
                // loaded by lpn below.
                if (params.notExistsOrIsEmpty("lpn_id")) {
                    sql = "select lpn_id, lpn_type from bs_lpn_stock where org_code =:org_code and lpn =:lpn";
                    DataTable dataTable = this.masterDaoHelper.select(sql, params);
                    if (dataTable.isEmpty()) {
                        throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params, new String[]{"org_code", "lpn"}));
                    } else if (dataTable.size() == 1) {
                        DataRow dataRow = dataTable.get(0);
                        if (dataRow.getInt("lpn_type") == 2) {
                            params.setString("lpn_id", dataRow.getString("lpn_id"));
                        }
                    }
                }
            }
            bsLpnStockDataRow.setLong("check_type", 0x8401);
        }
        // lpn_id wins over lpn; if params holds neither, no service call runs and the bare request
        // row is what the material check below receives.
        if (params.existsAndNotEmpty("lpn_id")) {
            bsLpnStockDataRow.setString("lpn_id", params.getString("lpn_id"));
            bsLpnStockDataRow = this.bsLpnStockService.checkBsLpnStockAttributeByMtrl(bsLpnStockDataRow);
        } else if (params.existsAndNotEmpty("lpn")) {
            bsLpnStockDataRow.setString("lpn", params.getString("lpn"));
            bsLpnStockDataRow = this.bsLpnStockService.checkBsLpnStockAttributeByLpn(bsLpnStockDataRow);
        }

        // The material row is looked up from the stock row returned above; its mg_type picks the
        // type 2 error messages that follow.
        DataRow bsMtrlDataRow = this.checkHelper.checkData("bs_mtrl", bsLpnStockDataRow, 0x1);

        // type:number, 1:投料 2虚拟条码
        if (params.existsAndNotEmpty("type")
                && params.getInt("type") == 2) {
            // For type 2 the stock must belong to the requested org_code, and loc_stat must be 2
            // for materials of mg_type 2 or 3; other mg_type values skip the loc_stat rule.
            if (!bsLpnStockDataRow.getString("org_code").equals(params.getString("org_code"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{
                        this.messageHelper.getColumn("lpn_id"),
                        params.getString("lpn_id"),
                        this.messageHelper.getColumn("org_code"),
                        bsLpnStockDataRow.getString("org_code")
                }));
            }
            if (bsLpnStockDataRow.getInt("loc_stat") != 2) {
                if (bsMtrlDataRow.getInt("mg_type") == 2) {
                    //2561 物料{1}: {2} 状态不允许操作
                    throw new BusinessException(this.messageHelper.getAsFormat("common.column.stat.not.opt",
                            new Object[]{
                                    this.messageHelper.getColumn("mtrl_code"),
                                    bsLpnStockDataRow.getString("mtrl_code"),
                                    this.messageHelper.getColumn("loc_stat"),
                                    this.columnMapHelper.getColumnValueName("loc_stat", bsLpnStockDataRow.getInt("loc_stat"))
                            }));
                } else if (bsMtrlDataRow.getInt("mg_type") == 3) {
                    //物料{0}批次{1} {2}{3},不允许操作", itemName, lotNo, mgTypeName, statusName
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0883",
                            new Object[]{
                                    bsLpnStockDataRow.getString("mtrl_code"),
                                    bsLpnStockDataRow.getString("lotno"),
                                    this.messageHelper.getColumn("loc_stat"),
                                    this.columnMapHelper.getColumnValueName("loc_stat", bsLpnStockDataRow.getInt("loc_stat"))
                            }));
                }
            }
        }

        // Latest order link of the resolved stock id; every branch of the null case throws, so
        // bsMnLpnDataRow is non-null past this block.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("alpn_id", bsLpnStockDataRow.getString("lpn_id"));
        DataRow bsMnLpnDataRow = this.bsService.bsGetLpnLastMnInfo(dataRow);
        if (null == bsMnLpnDataRow) {
            if (!params.existsAndNotEmpty("type")
                    || params.getInt("type") != 2) {
                //115 条码[{0}]不在下料区
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0115", new Object[]{bsLpnStockDataRow.getString("lpn")}));
            } else {
                if (bsMtrlDataRow.getInt("mg_type") == 2) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0884",
                            new Object[]{
                                    bsLpnStockDataRow.getString("mtrl_code"),
                                    this.columnMapHelper.getColumnValueName("loc_stat", 2)
                            }));
                } else if (bsMtrlDataRow.getInt("mg_type") == 3) {
                    //物料[{0}]批号[{1}]未在{2}",
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0885",
                            new Object[]{
                                    bsLpnStockDataRow.getString("mtrl_code"),
                                    bsLpnStockDataRow.getString("lotno"),
                                    this.columnMapHelper.getColumnValueName("loc_stat", 2)
                            }));
                } else {
                    //115 条码[{0}]不在下料区
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0115", new Object[]{bsLpnStockDataRow.getString("lpn")}));
                }
            }
        }

        // lpn_out_stat 2 is refused; under type 2 only mg_type 2 and 3 throw, so other materials
        // continue.
        int lpnOutStat = bsMnLpnDataRow.getInt("lpn_out_stat");
        if (lpnOutStat == 2) {
            if (!params.existsAndNotEmpty("type")
                    || params.getInt("type") != 2) {
                //135	条码 {0} 出站状态为 {1}， 不允许操作。
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0135",
                        new Object[]{
                                bsLpnStockDataRow.getString("lpn"),
                                this.columnMapHelper.getColumnValueName("lpn_out_stat", lpnOutStat)
                        }));
            } else {
                if (bsMtrlDataRow.getInt("mg_type") == 2) {
                    //2561	物料 {1}:{2} 状态不允许操作。
                    throw new BusinessException(this.messageHelper.getAsFormat("common.column.stat.not.opt",
                            new Object[]{
                                    this.messageHelper.getColumn("mtrl_code"),
                                    bsLpnStockDataRow.getString("mtrl_code"),
                                    this.messageHelper.getColumn("lpn_out_stat"),
                                    this.columnMapHelper.getColumnValueName("lpn_out_stat", lpnOutStat)
                            }));
                } else if (bsMtrlDataRow.getInt("mg_type") == 3) {
                    //物料{0}批次{1} {2}{3},不允许操作", itemName, lotNo, mgTypeName, statusName
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0883",
                            new Object[]{
                                    bsLpnStockDataRow.getString("mtrl_code"),
                                    bsLpnStockDataRow.getString("lotno"),
                                    this.messageHelper.getColumn("lpn_out_stat"),
                                    this.columnMapHelper.getColumnValueName("lpn_out_stat", lpnOutStat)
                            }));
                }
            }
        }

        // The link must have lpn_mp_stat 2; the type 2 handling mirrors the lpn_out_stat check
        // above.
        int lpnMpStat = bsMnLpnDataRow.getInt("lpn_mp_stat");
        if (lpnMpStat != 2) {
            if (!params.existsAndNotEmpty("type")
                    || params.getInt("type") != 2) {
                //290	条码{0}所在单据状态为{1}，不允许执行操作
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0290",
                        new Object[]{
                                bsLpnStockDataRow.getString("lpn"),
                                this.columnMapHelper.getColumnValueName("lpn_mp_stat", lpnMpStat)
                        }));
            } else {
                if (bsMtrlDataRow.getInt("mg_type") == 2) {
                    //2561	物料 {1}:{2} 状态不允许操作。
                    throw new BusinessException(this.messageHelper.getAsFormat("common.column.stat.not.opt",
                            new Object[]{
                                    this.messageHelper.getColumn("mtrl_code"),
                                    bsLpnStockDataRow.getString("mtrl_code"),
                                    this.messageHelper.getColumn("lpn_mp_stat"),
                                    this.columnMapHelper.getColumnValueName("lpn_mp_stat", lpnMpStat)
                            }));
                } else if (bsMtrlDataRow.getInt("mg_type") == 3) {
                    //物料{0}批次{1} {2}{3},不允许操作", itemName, lotNo, mgTypeName, statusName
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0883",
                            new Object[]{
                                    bsLpnStockDataRow.getString("mtrl_code"),
                                    bsLpnStockDataRow.getString("lotno"),
                                    this.messageHelper.getColumn("lpn_mp_stat"),
                                    this.columnMapHelper.getColumnValueName("lpn_mp_stat", lpnMpStat)
                            }));
                }
            }
        }

        // The link's mn_code serves as the order code and mn_inc pins the load records to this
        // link; ld_stat is not filtered, so records in any state count here.
        dataRow = DataRowImpl.create();
        dataRow.setString("org_code", bsMnLpnDataRow.getString("org_code"));
        dataRow.setString("mo_code", bsMnLpnDataRow.getString("mn_code"));
        dataRow.setLong("mn_inc", bsMnLpnDataRow.getLong("mn_inc"));
        String sql = "select ld_inc, org_code, mn_inc, mo_code, prod_code, wp_code, pl_code, dev_code, wu_code, sub_code, pos_code, pos_type, mtrl_code, mtrl_spcl, dosage, is_main, main_code, lpn_id, lpn, ld_stat, feeder_code, ld_qty, ld_by, ld_date, used_qty, loss_qty, remain_qty, suck_qty, ud_by, ud_date, tf_code, tf_m_stat, tf_mod_qty, mod_used_qty, is_ld_qc, ld_qc_code, ld_qc_qlty, sku_code, chkqty_stat\n"
                + " from mes_mo_mtrl_ld where org_code =:org_code and mo_code =:mo_code and mn_inc =:mn_inc";
        DataTable mesMoMtrlLdDataTable = this.masterDaoHelper.select(sql, dataRow);
        // Without type 2 an empty result raises mes.msg.0136; under type 2, mg_type 2 and 3 get
        // material or lot messages.
        if (mesMoMtrlLdDataTable.isEmpty()) {
            if (!params.existsAndNotEmpty("type")
                    || params.getInt("type") != 2) {
                //	136	条码[{0}]不允许下料
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0136", new Object[]{bsLpnStockDataRow.getString("lpn")}));
            } else {
                if (bsMtrlDataRow.getInt("mg_type") == 2) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0884",
                            new Object[]{
                                    bsLpnStockDataRow.getString("mtrl_code"),
                                    this.columnMapHelper.getColumnValueName("lpn_mp_stat", 2)
                            }));
                } else if (bsMtrlDataRow.getInt("mg_type") == 3) {
                    //物料[{0}]批号[{1}]未在{2}",
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0885",
                            new Object[]{
                                    bsLpnStockDataRow.getString("mtrl_code"),
                                    bsLpnStockDataRow.getString("lotno"),
                                    this.columnMapHelper.getColumnValueName("lpn_mp_stat", 2)
                            }));
                }
            }
        }

        // row takes org_code and mo_code from the first load record, and the stored bs_mn_lpn,
        // bs_lpn_stock and bs_mtrl rows are what the save paths read back instead of querying
        // again.
        DataRow mesMoMtrlLdDataRow = mesMoMtrlLdDataTable.get(0);
        row.setString("org_code", mesMoMtrlLdDataRow.getString("org_code"));
        row.setString("mo_code", mesMoMtrlLdDataRow.getString("mo_code"));
        row.setObject("bs_mn_lpn", bsMnLpnDataRow);
        row.setObject("bs_lpn_stock", bsLpnStockDataRow);
        row.setObject("bs_mtrl", bsMtrlDataRow);
        row.setString("lpn", bsLpnStockDataRow.getString("lpn"));
        row.setString("lpn_id", bsLpnStockDataRow.getString("lpn_id"));
        row.setString("mtrl_code", bsMtrlDataRow.getString("mtrl_code"));
        row.setString("mtrl_name", bsMtrlDataRow.getString("mtrl_name"));
        // The post-check hook runs only after every validation passed and row is filled.
        this.checkHelper.checkCustomInterfaceCall(() -> this.mesServiceIntercept.mesCheckLpnForMtrlOffLineApi(params));
    }

    /**
     * 根据工序备料的投料情况更新 bs_mo_prog_wp 的 wp_ld_stat
     */
    @MasterTransactional
    public void dealBsMoProgWp(DataRow dataRow) {
        // 获取投料状态为1、2的工单工序
        String sql = "select b.org_code, b.mo_code, b.seq, b.wp_ld_stat\n" +
                "from bs_mo_tpwp a \n" +
                "  inner join bs_mo_prog_wp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id and b.tf_code is null\n" +
                "  inner join bs_mo c on a.org_code = c.org_code and a.mo_code = c.mo_code\n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code and a.wp_code =:wp_code and b.wp_ld_stat in (1, 2)\n" +
                " and b.wp_stat in (1,2,3,5) and c.mo_stat in (1,2,3,5)";
        // The query selects the order's progress rows for wp_code with wp_ld_stat 1 or 2, no
        // tf_code, and order and step status in 1, 2, 3 or 5. A wu_code that is empty or - adds no
        // work-unit filter; the same test guards each wu_code clause below, so all three queries
        // cover the same scope.
        if (dataRow.existsAndNotEmpty("wu_code")
                && !"-".equals(dataRow.getString("wu_code"))) {
            sql += " and b.wu_code =:wu_code";
        }

        DataTable bsMoProgWpDataTable = this.masterDaoHelper.select(sql, dataRow);
        // With no matching progress row nothing further is queried or updated.
        if (bsMoProgWpDataTable.isNotEmpty()) {
            // 查询 是否还有同机台的未投料的备料
            dataRow.setDate("before_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
            // Loads count only when ld_date lies between 180 days before and 1 day after the
            // server time; both dates are added to the caller's dataRow as bind values.
            dataRow.setDate("after_date", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
            // cn counts material locations of this order and step with mtrl_spcl 1, 4 or 5 and
            // nctl_ld n, null or empty that have no ld_stat 1 load record on the same main_code,
            // dev_code and pos_code inside that window.
            sql = " select count(1) cn from bs_mo_mtrlloc a\n" +
                    " inner join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code\n" +
                    " left join bs_mo_tpwp c on a.org_code = c.org_code and a.mo_code = c.mo_code and a.wp_code = c.wp_code\n" +
                    " left join bs_mo_sched_wp d on c.org_code = d.org_code and c.mo_code = d.mo_code and c.mo_tpwp_id = d.mo_tpwp_id\n" +
                    " where a.mo_code =:mo_code and a.org_code =:org_code and a.wp_code =:wp_code and b.mtrl_spcl in (1,4,5)  and (a.nctl_ld = 'n' or a.nctl_ld is null or a.nctl_ld = '')";
            if (dataRow.existsAndNotEmpty("wu_code")
                    && !"-".equals(dataRow.getString("wu_code"))) {
                sql += " and d.wu_code =:wu_code\n";
            }
            sql += " and not exists (select 1 from mes_mo_mtrl_ld x where a.org_code = x.org_code and a.mo_code = x.mo_code and a.main_code = x.main_code and a.wp_code = x.wp_code and x.ld_stat = 1 and a.dev_code = x.dev_code and a.pos_code = x.pos_code and x.ld_date between :before_date and :after_date";
            if (dataRow.existsAndNotEmpty("wu_code")
                    && !"-".equals(dataRow.getString("wu_code"))) {
                sql += " and x.wu_code = d.wu_code\n";
            }
            // Closes the NOT EXISTS subquery after its optional work-unit clause.
            sql += ")";

            DataRow oneDataRow = this.masterDaoHelper.selectOne(sql, dataRow);
            // cn 0 means every counted location has a load record, and then the progress rows keep
            // their current wp_ld_stat.
            if (oneDataRow.getInt("cn") > 0) {
                // 如果存在未投料备料 那么比较未投料的备料数量是否小于备料总数量，如果小于则更新为2，否则更新为0
                int cn = oneDataRow.getInt("cn");
                // wp_cn counts the same locations without the load test, giving the total that cn
                // is compared with.
                sql = "select count(1) wp_cn \n" +
                        "from bs_mo_mtrlloc a \n" +
                        "  inner join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code\n" +
                        "  left join bs_mo_tpwp c on a.org_code = c.org_code and a.mo_code = c.mo_code and a.wp_code = c.wp_code\n" +
                        "  left join bs_mo_sched_wp d on c.org_code = d.org_code and c.mo_code = d.mo_code and c.mo_tpwp_id = d.mo_tpwp_id\n" +
                        "where a.mo_code=:mo_code and a.org_code=:org_code and a.wp_code=:wp_code and b.mtrl_spcl in (1,4,5) and (a.nctl_ld = 'n' or a.nctl_ld is null or a.nctl_ld = '')\n";
                if (dataRow.existsAndNotEmpty("wu_code")
                        && !"-".equals(dataRow.getString("wu_code"))) {
                    sql += " and d.wu_code =:wu_code\n";
                }
                DataRow allDataRow = this.masterDaoHelper.selectOne(sql, dataRow);

                int wpCn = allDataRow.getInt("wp_cn");
                List<DataRowImpl> bsMoProgWpDataRowList = bsMoProgWpDataTable.getRows();
                List<DataRow> updateList = new ArrayList<>(bsMoProgWpDataRowList.size());
                for (DataRowImpl bsMoProgWpDataRow : bsMoProgWpDataRowList) {
                    int updateWpLdStat = bsMoProgWpDataRow.getInt("wp_ld_stat");
                    // cn below wp_cn means some locations are loaded and gives 2; cn equal to or
                    // above wp_cn gives 0. Example: cn 3 of wp_cn 5 sets 2, cn 5 of 5 sets 0.
                    if (cn < wpCn) {
                        updateWpLdStat = 2;
                    } else {
                        updateWpLdStat = 0;
                    }

                    // Only rows whose status changes are written; the old_ keys carry the selected
                    // row's org_code, mo_code, seq and prior wp_ld_stat.
                    if (bsMoProgWpDataRow.getInt("wp_ld_stat") != updateWpLdStat) {
                        DataRow update = DataRowImpl.create();
                        update.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
                        update.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
                        update.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
                        update.setObject("old_wp_ld_stat", bsMoProgWpDataRow.getObject("wp_ld_stat"));
                        update.setInt("wp_ld_stat", updateWpLdStat);
                        updateList.add(update);
                    }
                }
                if (updateList.size() > 0) {
                    // One batched update, skipped when no status changed.
                    this.masterDaoHelper.updateTable("bs_mo_prog_wp", updateList);
                }
            }
        }
    }

    /**
     * Finds the ld_stat 1 records matching the latest link's org_code, order, wp_code, dev_code,
     * sub_code, pos_code and main_code, and hands them to saveOffLineWithSmt in ld_inc order.
     */
    private void doOffLineGetMesMoMtrlLdWithSmt(DataRow params, DataRow row) {
        DataRow lastBsMnLpnDataRow = row.getObject("bs_mn_lpn", DataRow.class);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", lastBsMnLpnDataRow.getString("org_code"));
        dataRow.setString("mo_code", lastBsMnLpnDataRow.getString("mn_code"));
        dataRow.setString("wp_code", lastBsMnLpnDataRow.getString("wp_code"));
        dataRow.setString("dev_code", lastBsMnLpnDataRow.getString("dev_code"));
        dataRow.setString("sub_code", lastBsMnLpnDataRow.getString("sub_code"));
        dataRow.setString("pos_code", lastBsMnLpnDataRow.getString("pos_code"));
        dataRow.setInt("pos_type", lastBsMnLpnDataRow.getInt("pos_type"));
        dataRow.setString("main_code", lastBsMnLpnDataRow.getString("main_code"));
        dataRow.setInt("ld_stat", 1);

        // row also receives the link's wp_code, dev_code and pos_code.
        row.setString("wp_code", lastBsMnLpnDataRow.getString("wp_code"));
        row.setString("dev_code", lastBsMnLpnDataRow.getString("dev_code"));
        row.setString("pos_code", lastBsMnLpnDataRow.getString("pos_code"));

        DataTable mesMoMtrlLdDataTable = this.getAndSortMesMoMtrlLdData(dataRow);
        // An empty result is refused with the same messages as the load-record check in checkLpn.
        if (mesMoMtrlLdDataTable.isEmpty()) {
            DataRow bsLpnStockDataRow = row.getObject("bs_lpn_stock", DataRow.class);
            DataRow bsMtrlDataRow = row.getObject("bs_mtrl", DataRow.class);
            if (!params.existsAndNotEmpty("type")
                    || params.getInt("type") != 2) {
                //	136	条码[{0}]不允许下料
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0136", new Object[]{bsLpnStockDataRow.getString("lpn")}));
            } else {
                if (bsMtrlDataRow.getInt("mg_type") == 2) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0884",
                            new Object[]{
                                    bsLpnStockDataRow.getString("mtrl_code"),
                                    this.columnMapHelper.getColumnValueName("lpn_mp_stat", 2)
                            }));
                } else if (bsMtrlDataRow.getInt("mg_type") == 3) {
                    //物料[{0}]批号[{1}]未在{2}",
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0885",
                            new Object[]{
                                    bsLpnStockDataRow.getString("mtrl_code"),
                                    bsLpnStockDataRow.getString("lotno"),
                                    this.columnMapHelper.getColumnValueName("lpn_mp_stat", 2)
                            }));
                }
            }
        }

        this.saveOffLineWithSmt(params, row, mesMoMtrlLdDataTable);
    }

    /**
     * Builds the query from whichever keys dataRow carries; org_code and mo_code are always bound.
     * pos_code applies only when pos_type is present and not 2, so pos_type 2 matches all
     * positions and the common path, which sets no pos_type, never filters by pos_code.
     */
    private DataTable getAndSortMesMoMtrlLdData(DataRow dataRow) {
        String sql = "select ld_inc, org_code, mn_inc, mo_code, prod_code, wp_code, pl_code, dev_code, wu_code, sub_code, pos_code, pos_type, mtrl_code, mtrl_spcl, dosage, is_main, main_code, lpn_id, lpn, ld_stat, feeder_code, ld_qty, ld_by, ld_date, used_qty, loss_qty, remain_qty, suck_qty, ud_by, ud_date, tf_code, tf_m_stat, tf_mod_qty, mod_used_qty, is_ld_qc, ld_qc_code, ld_qc_qlty, sku_code, chkqty_stat\n"
                + " from mes_mo_mtrl_ld\n"
                + " where org_code =:org_code and mo_code =:mo_code ";
        if (dataRow.existsAndNotEmpty("wp_code")) {
            sql += " and wp_code =:wp_code ";
        }
        if (dataRow.existsAndNotEmpty("dev_code")) {
            sql += " and dev_code =:dev_code ";
        }
        if (dataRow.existsAndNotEmpty("sub_code")) {
            sql += " and sub_code =:sub_code ";
        }
        if (dataRow.existsAndNotEmpty("pos_type")
                && dataRow.getInt("pos_type") != 2
                && dataRow.existsAndNotEmpty("pos_code")) {
            sql += " and pos_code =:pos_code ";
        }
        if (dataRow.existsAndNotEmpty("main_code")) {
            sql += " and main_code =:main_code ";
        }
        if (dataRow.existsAndNotEmpty("ld_stat")) {
            sql += " and ld_stat =:ld_stat ";
        }
        // Ascending ld_inc puts the highest ld_inc last, and saveOffLineWithSmt treats that last
        // row as the one that keeps the remainder.
        sql += "order by ld_inc asc ";

        return this.masterDaoHelper.select(sql, dataRow);
    }

    /**
     * Every record before the last is closed as fully used; the last keeps the sum of all
     * remain_qty values, or params rq when given, optionally adjusted by wastage_t and rounded,
     * and that final value is written to row as ud_qty.
     */
    private void saveOffLineWithSmt(DataRow params, DataRow row, DataTable mesMoMtrlLdDataTable) {
        // Nothing to close; ud_qty is then not set on row.
        if (mesMoMtrlLdDataTable.isEmpty()) {
            return;
        }
        DataTable dataTable = mesMoMtrlLdDataTable;

        DataRow bsMtrlDataRow = row.getObject("bs_mtrl", DataRow.class);

        // index counts from 1, so index equal to totalSize marks the last record.
        int totalSize = mesMoMtrlLdDataTable.size();
        int index = 1;
        // totalSuckQty sums suck_qty of records with a feeder_code and rq sums remain_qty of all
        // records, both as running totals; remain_qty 10, 20 and 5 give rq 35 when the last record
        // is reached.
        BigDecimal totalSuckQty = BigDecimal.ZERO;
        BigDecimal rq = BigDecimal.ZERO;

        for (DataRowImpl mesMoMtrlLdDataRow : mesMoMtrlLdDataTable.getRows()) {
            DataRow mesMoMtrlLdUpdate = null;

            if (mesMoMtrlLdDataRow.existsAndNotEmpty("feeder_code")) {
                totalSuckQty = NumberUtils.add(totalSuckQty, mesMoMtrlLdDataRow.getNumeric("suck_qty"));
            }

            rq = NumberUtils.add(rq, mesMoMtrlLdDataRow.getNumeric("remain_qty"));

            // Records before the last get used_qty equal to ld_qty, remain_qty 0 and ld_stat 2;
            // their link gets lpn_mp_stat 3 with zero remain_qty and lud_qty, and their stock is
            // flagged is_useup y.
            if (totalSize != index) {
                DataRow bsLogData = DataRowImpl.create();

                // 更新工单下料数据
                mesMoMtrlLdUpdate = this.updateMesMoMtrlLdWithSmt(mesMoMtrlLdDataRow, mesMoMtrlLdDataRow.getNumeric("ld_qty"), BigDecimal.ZERO, 2);
                bsLogData.setObject("mes_mo_mtrl_ld", mesMoMtrlLdUpdate);

                // 更新标签关联状态
                DataRow bsMnLpnUpdate = this.updateBsMnLpnWithSmt(mesMoMtrlLdDataRow, BigDecimal.ZERO, BigDecimal.ZERO, 3);
                bsLogData.setObject("bs_mn_lpn", bsMnLpnUpdate);

                // 更新标签库存
                DataRow bsLpnStockDataRow = DataRowImpl.create();
                bsLpnStockDataRow.setString("org_code", mesMoMtrlLdDataRow.getString("org_code"));
                bsLpnStockDataRow.setLong("check_type", 1L);
                // The choice between id and lpn follows params, but the value comes from the
                // record itself, so each earlier label resolves its own stock row.
                if (params.existsAndNotEmpty("lpn_id")) {
                    bsLpnStockDataRow.setString("lpn_id", mesMoMtrlLdDataRow.getString("lpn_id"));
                    bsLpnStockDataRow = this.bsLpnStockService.checkBsLpnStockAttributeByMtrl(bsLpnStockDataRow);
                } else if (params.existsAndNotEmpty("lpn")) {
                    bsLpnStockDataRow.setString("lpn", mesMoMtrlLdDataRow.getString("lpn"));
                    bsLpnStockDataRow = this.bsLpnStockService.checkBsLpnStockAttributeByLpn(bsLpnStockDataRow);
                }

                DataRow bsLpnStockDataRowUpadte = this.updateBsLpnStockWithSmtSingle(bsLpnStockDataRow);
                bsLogData.setObject("bs_lpn_stock", bsLpnStockDataRowUpadte);

                //msd管控信息处理
                if (this.isLpnMsdStatIsUnPacking(bsLpnStockDataRow, bsMtrlDataRow)) {
                    // When the material's is_msd is y and the stock's msd_stat is 1, the record's
                    // lpn is passed as lpn_qrcode to check and then save its packet.
                    DataRow wmsDataRow = DataRowImpl.create();
                    wmsDataRow.setString("org_code", params.getString("org_code"));
                    wmsDataRow.setString("lpn_qrcode", mesMoMtrlLdDataRow.getString("lpn"));
                    this.wmsMsdManageService.disposeCheckPacketLpn(wmsDataRow);
                    this.wmsMsdManageService.disposeSaveLpnPacket(wmsDataRow);

                }

                // 插入日志
                this.insertBsLog(mesMoMtrlLdDataRow, "EVT_MES00006", bsLogData);
            } else {
                // The last record: params rq, when present, replaces the summed remain_qty.
                DataRow bsLogData = DataRowImpl.create();

                if (params.existsAndNotEmpty("rq")
                        ) {
                    rq = params.getNumeric("rq");
                }

                // 按损耗率折算剩余数量，再按数量精度取整
                if (params.existsAndNotEmpty("wastage_t")) {
                    // A negative rq is multiplied by 1 + t and a positive one by 1 − t, while 0
                    // stays 0. Example: t 0.02 turns rq 100 into 98 and rq −10 into −10.2.
                    BigDecimal t = params.getNumeric("wastage_t");
                    if (NumberUtils.less(rq, BigDecimal.ZERO)) {
                        //rq负数
                        t = NumberUtils.add(BigDecimal.ONE, t);
                        rq = NumberUtils.multiply(rq, t);
                    } else if (NumberUtils.greater(rq, BigDecimal.ZERO)) {
                        t = NumberUtils.subtract(BigDecimal.ONE, t);
                        rq = NumberUtils.multiply(rq, t);
                    } else {
                        rq = BigDecimal.ZERO;
                    }
                    // temp is rq truncated toward zero and toll the fraction left over; rq 98.5
                    // gives temp 98 and toll 0.5, while a whole rq skips all rounding below.
                    BigDecimal temp = rq.setScale(0, RoundingMode.DOWN);
                    BigDecimal toll = NumberUtils.subtract(rq, temp);
                    tollRounding:
                    if (!NumberUtils.equal(toll, BigDecimal.ZERO)) {
                        // Rounding needs the order's p_qty and the bs_mn_mtrl row for the record's
                        // main_code with is_main y.
                        DataRow bsMoDataRow = this.checkHelper.checkData("bs_mo", mesMoMtrlLdDataRow, 0x1);
                        String mnMtrlSql = "select tn_qty, dosage \n"
                                + "from bs_mn_mtrl  \n"
                                + "where bs_mn_mtrl.org_code = :org_code  \n"
                                + "and bs_mn_mtrl.mn_code = :mn_code  \n"
                                + "and bs_mn_mtrl.mtrl_code = :mtrl_code  \n"
                                + "and bs_mn_mtrl.is_main = :is_main ";
                        DataRow mnMtrlParam = DataRowImpl.create();
                        mnMtrlParam.setString("org_code", mesMoMtrlLdDataRow.getString("org_code"));
                        mnMtrlParam.setString("mn_code", mesMoMtrlLdDataRow.getString("mo_code"));
                        mnMtrlParam.setString("mtrl_code", mesMoMtrlLdDataRow.getString("main_code"));
                        mnMtrlParam.setString("is_main", "y");
                        DataRow mnMtrlRow = this.masterDaoHelper.selectOne(mnMtrlSql, mnMtrlParam);
                        // With no main-material row, only the rounding is skipped. The last
                        // record is still updated with the wastage-adjusted rq without rounding.
                        if (null == mnMtrlRow) {
                            break tollRounding;
                        }
                        BigDecimal pQty = bsMoDataRow.getNumeric("p_qty");
                        BigDecimal tnQty = mnMtrlRow.getNumeric("tn_qty");
                        BigDecimal dosage = mnMtrlRow.getNumeric("dosage");
                        // Each flag is true when its value has no fractional part, since HALF_DOWN
                        // rounding to scale 0 leaves a whole number unchanged: 12.0 gives
                        // difference 0, 12.5 rounds to 12 and gives 0.5.
                        boolean result1 = NumberUtils.equal(NumberUtils.subtract(pQty, pQty.setScale(0, RoundingMode.HALF_DOWN)), BigDecimal.ZERO);
                        boolean result2 = NumberUtils.equal(NumberUtils.subtract(tnQty, tnQty.setScale(0, RoundingMode.HALF_DOWN)), BigDecimal.ZERO);
                        boolean result3 = NumberUtils.equal(NumberUtils.subtract(dosage, dosage.setScale(0, RoundingMode.HALF_DOWN)), BigDecimal.ZERO);
                        // With p_qty, tn_qty and dosage all whole, rq is made whole: positive
                        // values truncated, as 98.5 to 98, negative values floored, as −10.2 to
                        // −11. Otherwise rq is cut to the QTY column precision, again down or
                        // toward negative infinity, so rounding never raises rq.
                        if (result1
                                && result2
                                && result3
                                ) {
                            //说明小数部分是0
                            if (NumberUtils.greater(rq, BigDecimal.ZERO)) {
                                rq = temp;
                            } else {
                                rq = rq.setScale(0, RoundingMode.FLOOR);
                            }
                        } else {
                            if (NumberUtils.greater(rq, BigDecimal.ZERO)) {
                                rq = rq.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);  //不能出现超下料就好
                            } else {
                                rq = rq.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.FLOOR);
                            }
                        }
                    }
                }

                //更新标签损耗数量
                BigDecimal uq = NumberUtils.subtract(mesMoMtrlLdDataRow.getNumeric("ld_qty"), rq);
                // used_qty is ld_qty minus the final rq and ld_stat becomes 3; ld_qty 500 with rq
                // 98 records 402 used.
                mesMoMtrlLdUpdate = this.updateMesMoMtrlLdWithSmt(mesMoMtrlLdDataRow, uq, rq, 3);
                bsLogData.setObject("mes_mo_mtrl_ld", mesMoMtrlLdUpdate);

                // The last label's link goes back to lpn_mp_stat 1 with remain_qty and lud_qty
                // both set to rq.
                DataRow bsMnLpnUpdate = this.updateBsMnLpnWithSmt(mesMoMtrlLdDataRow, rq, rq, 1);
                bsLogData.setObject("bs_mn_lpn", bsMnLpnUpdate);

                this.insertBsLog(mesMoMtrlLdDataRow, "EVT_MES00020", bsLogData);

                // Only a positive remainder is set against the other records through
                // mes_mo_lpn_mix.
                if (NumberUtils.greater(rq, BigDecimal.ZERO)) {
                    this.addMesMoLpnMixWithSmt(mesMoMtrlLdDataRow.getLong("ld_inc"), mesMoMtrlLdDataTable, rq);
                }
            }

            // Each record with a feeder_code adds totalSuckQty, as accumulated up to and including
            // that record, to the bs_spare named by that feeder_code, re-reading the spare row
            // through checkData each time.
            if (mesMoMtrlLdDataRow.existsAndNotEmpty("feeder_code")
                    && NumberUtils.greater(totalSuckQty, BigDecimal.ZERO)) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesMoMtrlLdDataRow.getString("org_code"));
                dataRow.setString("spare_code", mesMoMtrlLdDataRow.getString("feeder_code"));
                dataRow = this.checkHelper.checkData("bs_spare", dataRow, 0x1);
                this.updateBsSpareWithSmt(dataRow, totalSuckQty);
            }

            // One IMS log per record holds its mes_mo_mtrl_ld update, keyed by lpn or, when that
            // is empty, by lpn_id.
            DataRow imsLogDataRow = DataRowImpl.create();
            imsLogDataRow.setString("log_type", "m");
            imsLogDataRow.setObject("log_data", mesMoMtrlLdUpdate);
            if (mesMoMtrlLdDataRow.existsAndNotEmpty("lpn")) {
                imsLogDataRow.setString("doc_code", mesMoMtrlLdDataRow.getString("lpn"));
            } else {
                imsLogDataRow.setString("doc_code", mesMoMtrlLdDataRow.getString("lpn_id"));
            }

            this.masterDaoHelper.insertImsLog(imsLogDataRow);

            index++;
        }

        // ud_qty is the last record's final rq after override, wastage and rounding.
        row.setNumeric("ud_qty", rq);
    }

    /**
     * Runs once the record with lastLdInc was closed with rq. It sets new_remain_qty on the
     * in-memory rows: 0 for every other record and, for the last, its remain_qty plus their summed
     * remain_qty. The remain_qty values read here are the ones loaded before the updates, since
     * each update was built as a separate row.
     */
    private void addMesMoLpnMixWithSmt(long lastLdInc, DataTable mesMoMtrlLdDataTable, BigDecimal rq) {
        // 更新新的最后一个下料记录的 new_remain_qty
        List<DataRowImpl> usingMesMoMtrlLdList = mesMoMtrlLdDataTable.stream()
                .filter(mesMoMtrlLd -> lastLdInc != mesMoMtrlLd.getLong("ld_inc"))
                .collect(Collectors.toList());
        BigDecimal allRemainQty = BigDecimal.ZERO;
        for (DataRow mesMoMtrlLd : usingMesMoMtrlLdList) {
            mesMoMtrlLd.setNumeric("new_remain_qty", BigDecimal.ZERO);
            allRemainQty = NumberUtils.add(allRemainQty, mesMoMtrlLd.getNumeric("remain_qty"));
        }
        DataRow lastMesMoMtrlLd = null;
        for (DataRow dataRow : mesMoMtrlLdDataTable.getRows()) {
            if (lastLdInc == dataRow.getLong("ld_inc")) {
                dataRow.setNumeric("new_remain_qty", NumberUtils.add(dataRow.getNumeric("remain_qty"), allRemainQty));
                lastMesMoMtrlLd = dataRow;
                break;
            }
        }
        // 最后一条下料记录的剩余数量足够时无需拆分
        if (NumberUtils.lessEqual(rq, lastMesMoMtrlLd.getNumeric("remain_qty"))) {
            // When rq fits within the last record's own remain_qty no mix rows are written;
            // lastMesMoMtrlLd is always found because lastLdInc came from this table.
            return;
        }
        // 超出最后一条记录剩余数量的部分，需要拆分为 mix_qty
        BigDecimal mixTotalQty = NumberUtils.subtract(rq, lastMesMoMtrlLd.getNumeric("remain_qty"));

        // 如果能执行到这里说明这个数量第一个不够
        usingMesMoMtrlLdList = usingMesMoMtrlLdList.stream()
                .sorted(Comparator.comparing(j -> j.getLong("ld_inc"), Comparator.reverseOrder()))
                .collect(Collectors.toList());

        // The excess rq minus the last remain_qty is drawn from the other records, highest ld_inc
        // first, each giving at most the absolute value of its remain_qty. Example: last
        // remain_qty 20 and rq 50 leave 30; records with remain 10 and 25 give mix_qty 10 and 20,
        // and any further record gets 0.
        for (DataRow mesMoMtrlLd : usingMesMoMtrlLdList) {
            BigDecimal mixQty = BigDecimal.ZERO;
            if (NumberUtils.greater(mixTotalQty, BigDecimal.ZERO)) {
                BigDecimal remainQty = mesMoMtrlLd.getNumeric("remain_qty");
                if (NumberUtils.less(remainQty, BigDecimal.ZERO)) {
                    remainQty = remainQty.abs();
                }
                if (NumberUtils.greaterEqual(mixTotalQty, remainQty)) {
                    mixTotalQty = NumberUtils.subtract(mixTotalQty, remainQty);
                    mixQty = remainQty;
                } else {
                    mixQty = mixTotalQty;
                    mixTotalQty = BigDecimal.ZERO;
                }
            }
            mesMoMtrlLd.setNumeric("mix_qty", mixQty);
        }

        // Records that contributed nothing are dropped before inserting.
        usingMesMoMtrlLdList = usingMesMoMtrlLdList.stream()
                .filter(mesMoMtrlLd -> NumberUtils.greater(mesMoMtrlLd.getNumeric("mix_qty"), BigDecimal.ZERO))
                .collect(Collectors.toList());

        if (usingMesMoMtrlLdList.size() > 0) {
            // temp holds the last record, whose mn_inc every mix row carries, while sub_mn_inc and
            // sub_lpn_id name the contributing record; mix_seq counts from 1 in
            // highest-ld_inc-first order and remain_qty starts equal to mix_qty.
            List<DataRowImpl> temp = mesMoMtrlLdDataTable.stream()
                    .filter(mesMoMtrlLd -> lastLdInc == mesMoMtrlLd.getLong("ld_inc"))
                    .collect(Collectors.toList());
            List<DataRow> mixList = new ArrayList<>(usingMesMoMtrlLdList.size());
            // 插入 mes_mo_lpn_mix
            long mixSeq = 0;
            for (DataRow mesMoMtrlLd : usingMesMoMtrlLdList) {
                mixSeq = mixSeq + 1;

                DataRow mesMoLpnMixDataRow = DataRowImpl.create();
                mesMoLpnMixDataRow.setString("lpnmix_id", this.uuidHelper.next());
                mesMoLpnMixDataRow.setString("org_code", mesMoMtrlLd.getString("org_code"));
                mesMoLpnMixDataRow.setString("mo_code", mesMoMtrlLd.getString("mo_code"));
                mesMoLpnMixDataRow.setLong("mn_inc", temp.get(0).getLong("mn_inc"));
                mesMoLpnMixDataRow.setLong("mix_seq", mixSeq);
                mesMoLpnMixDataRow.setLong("sub_mn_inc", mesMoMtrlLd.getLong("mn_inc"));
                mesMoLpnMixDataRow.setString("sub_lpn_id", mesMoMtrlLd.getString("lpn_id"));
                mesMoLpnMixDataRow.setNumeric("mix_qty", mesMoMtrlLd.getNumeric("mix_qty"));
                mesMoLpnMixDataRow.setNumeric("used_qty", mesMoMtrlLd.getNumeric("used_qty"));
                mesMoLpnMixDataRow.setNumeric("loss_qty", mesMoMtrlLd.getNumeric("loss_qty"));
                mesMoLpnMixDataRow.setNumeric("remain_qty", mesMoMtrlLd.getNumeric("mix_qty"));

                mixList.add(mesMoLpnMixDataRow);
            }

            if (mixList.size() > 0) {
                this.masterDaoHelper.insertTable("mes_mo_lpn_mix", mixList);
            }
        }
    }

    /**
     * True only when the material's is_msd is y and the stock row's msd_stat is 1.
     */
    private boolean isLpnMsdStatIsUnPacking(DataRow bsLpnStockDataRow, DataRow bsMtrlDataRow) {
        return Objects.equals(bsMtrlDataRow.getString("is_msd"), "y")
                && Objects.equals(bsLpnStockDataRow.getInt("msd_stat"), 1);
    }

    /**
     * Writes one mes_mo_mtrl_ld change identified by the record's org_code, mo_code and ld_inc,
     * with the given used_qty, remain_qty and ld_stat, stamped with the current user and server
     * time; the returned row goes into the business log.
     */
    private DataRow updateMesMoMtrlLdWithSmt(DataRow mesMoMtrlLdDataRow, BigDecimal uq, BigDecimal rq, int ldStat) {
        DataRow update = DataRowImpl.create();
        update.setObject("old_org_code", mesMoMtrlLdDataRow.getObject("org_code"));
        update.setObject("old_mo_code", mesMoMtrlLdDataRow.getObject("mo_code"));
        update.setObject("old_ld_inc", mesMoMtrlLdDataRow.getObject("ld_inc"));
        update.setObject("old_ld_stat", mesMoMtrlLdDataRow.getObject("ld_stat"));
        update.setObject("old_used_qty", mesMoMtrlLdDataRow.getObject("used_qty"));
        update.setObject("old_remain_qty", mesMoMtrlLdDataRow.getObject("remain_qty"));
        update.setObject("old_ud_by", mesMoMtrlLdDataRow.getObject("ud_by"));
        update.setInt("ld_stat", ldStat);
        update.setNumeric("used_qty", uq);
        update.setNumeric("remain_qty", rq);
        update.setString("ud_by", this.requestHelper.getUser().getUserCode());
        update.setDate("ud_date", this.masterDaoHelper.getServerDateTime());
        this.masterDaoHelper.updateTable("mes_mo_mtrl_ld", update);
        return update;
    }

    /**
     * Re-reads the latest link of the record's own lpn_id, which on this path may belong to an
     * earlier label rather than the scanned one. Setting lpn_mp_stat 3 on a link with is_bind y
     * also sets is_bind n and records who unbound it and when.
     */
    private DataRow updateBsMnLpnWithSmt(DataRow mesMoMtrlLdDataRow, BigDecimal remainQty, BigDecimal ludQty, int lpnMpStat) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("alpn_id", mesMoMtrlLdDataRow.getString("lpn_id"));
        DataRow bsMnLpnDataRow = this.bsService.bsGetLpnLastMnInfo(dataRow);

        DataRow update = DataRowImpl.create();
        update.setObject("old_org_code", bsMnLpnDataRow.getObject("org_code"));
        update.setObject("old_mn_code", bsMnLpnDataRow.getObject("mn_code"));
        update.setObject("old_mn_inc", bsMnLpnDataRow.getObject("mn_inc"));
        update.setObject("old_lpn_mp_stat", bsMnLpnDataRow.getObject("lpn_mp_stat"));
        update.setObject("old_remain_qty", bsMnLpnDataRow.getObject("remain_qty"));
        update.setObject("old_lud_qty", bsMnLpnDataRow.getObject("lud_qty"));
        update.setObject("old_ud_by", bsMnLpnDataRow.getObject("ud_by"));
        update.setInt("lpn_mp_stat", lpnMpStat);
        update.setNumeric("remain_qty", remainQty);
        update.setNumeric("lud_qty", ludQty);
        update.setString("ud_by", this.requestHelper.getUser().getUserCode());
        update.setDate("ud_date", this.masterDaoHelper.getServerDateTime());
        if (lpnMpStat == 3 && "y".equals(bsMnLpnDataRow.getString("is_bind"))) {
            update.setObject("old_is_bind", bsMnLpnDataRow.getObject("is_bind"));
            update.setObject("old_unbind_by", bsMnLpnDataRow.getObject("unbind_by"));
            update.setString("is_bind", "n");
            update.setString("unbind_by", this.requestHelper.getUser().getUserCode());
            update.setDate("unbind_date", this.masterDaoHelper.getServerDateTime());
        }
        this.masterDaoHelper.updateTable("bs_mn_lpn", update);

        return update;
    }

    /**
     * Flags the stock row is_useup y whatever its current value, keeping the old value in the
     * update row for the log.
     */
    private DataRow updateBsLpnStockWithSmtSingle(DataRow bsLpnStockDataRow) {
        DataRow update = DataRowImpl.create();
        update.setObject("old_org_code", bsLpnStockDataRow.getObject("org_code"));
        update.setObject("old_lpn_id", bsLpnStockDataRow.getObject("lpn_id"));
        update.setObject("old_is_useup", bsLpnStockDataRow.getObject("is_useup"));
        update.setString("is_useup", "y");
        this.masterDaoHelper.updateTable("bs_lpn_stock", update);

        return update;
    }

    /**
     * The log header comes from the load record and the current user; the entries of bsLogData,
     * update rows keyed by table name, go into the other section.
     */
    private void insertBsLog(DataRow mesMoMtrlLdDataRow, String evtCode, DataRow bsLogData) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", mesMoMtrlLdDataRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setString("evt_by", this.requestHelper.getUser().getUserCode());
        bsLogDto.getBody().setString("mo_code", mesMoMtrlLdDataRow.getString("mo_code"));
        bsLogDto.getBody().setString("mtrl_code", mesMoMtrlLdDataRow.getString("mtrl_code"));
        bsLogDto.getBody().setString("lpn", mesMoMtrlLdDataRow.getString("lpn"));
        bsLogDto.getBody().setString("lpn_id", mesMoMtrlLdDataRow.getString("lpn_id"));
        bsLogDto.getBody().setDate("evt_date", this.masterDaoHelper.getServerDateTime());
        bsLogDto.getOther().addAll(bsLogData);
        this.bsService.insertBsLog(bsLogDto);
    }

    /**
     * Adds the same quantity to both usage counters; uk_used_times 100 and tot_used_times 5000
     * with sumSuckQty 8 become 108 and 5008.
     */
    private void updateBsSpareWithSmt(DataRow bsSpareDataRow, BigDecimal sumSuckQty) {
        DataRow update = DataRowImpl.create();
        update.setObject("old_org_code", bsSpareDataRow.getObject("org_code"));
        update.setObject("old_spare_code", bsSpareDataRow.getObject("spare_code"));
        update.setObject("old_uk_used_times", bsSpareDataRow.getObject("uk_used_times"));
        update.setObject("old_tot_used_times", bsSpareDataRow.getObject("tot_used_times"));

        update.setNumeric("uk_used_times", NumberUtils.add(bsSpareDataRow.getNumeric("uk_used_times"), sumSuckQty));
        update.setNumeric("tot_used_times", NumberUtils.add(bsSpareDataRow.getNumeric("tot_used_times"), sumSuckQty));
        this.masterDaoHelper.updateTable("bs_spare", update);
    }

    /**
     * Same lookup as the type 2 path but without sub_code and pos_type, so records are matched on
     * wp_code, dev_code and main_code only.
     */
    private void doOffLineGetMesMoMtrlLdWithCommon(DataRow params, DataRow row) {
        DataRow lastBsMnLpnDataRow = row.getObject("bs_mn_lpn", DataRow.class);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", lastBsMnLpnDataRow.getString("org_code"));
        dataRow.setString("mo_code", lastBsMnLpnDataRow.getString("mn_code"));
        dataRow.setString("wp_code", lastBsMnLpnDataRow.getString("wp_code"));
        dataRow.setString("dev_code", lastBsMnLpnDataRow.getString("dev_code"));
        dataRow.setString("pos_code", lastBsMnLpnDataRow.getString("pos_code"));
        dataRow.setString("main_code", lastBsMnLpnDataRow.getString("main_code"));
        dataRow.setInt("ld_stat", 1);

        row.setString("wp_code", lastBsMnLpnDataRow.getString("wp_code"));
        row.setString("dev_code", lastBsMnLpnDataRow.getString("dev_code"));
        row.setString("pos_code", lastBsMnLpnDataRow.getString("pos_code"));

        DataTable mesMoMtrlLdDataTable = this.getAndSortMesMoMtrlLdData(dataRow);
        if (mesMoMtrlLdDataTable.isEmpty()) {
            DataRow bsLpnStockDataRow = row.getObject("bs_lpn_stock", DataRow.class);
            DataRow bsMtrlDataRow = row.getObject("bs_mtrl", DataRow.class);
            if (!params.existsAndNotEmpty("type")
                    || params.getInt("type") != 2) {
                //	136	条码[{0}]不允许下料
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0136", new Object[]{bsLpnStockDataRow.getString("lpn")}));
            } else {
                if (bsMtrlDataRow.getInt("mg_type") == 2) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0884",
                            new Object[]{
                                    bsLpnStockDataRow.getString("mtrl_code"),
                                    this.columnMapHelper.getColumnValueName("lpn_mp_stat", 2)
                            }));
                } else if (bsMtrlDataRow.getInt("mg_type") == 3) {
                    //物料[{0}]批号[{1}]未在{2}",
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0885",
                            new Object[]{
                                    bsLpnStockDataRow.getString("mtrl_code"),
                                    bsLpnStockDataRow.getString("lotno"),
                                    this.columnMapHelper.getColumnValueName("lpn_mp_stat", 2)
                            }));
                }
            }
        }

        // Several matching records go through the confirmation step; a single record is closed
        // directly.
        if (mesMoMtrlLdDataTable.size() > 1) {
            this.doOffLineResponseToConfirmWithCommon(params, row, mesMoMtrlLdDataTable);
        } else {
            // 仅一条数据的情况下
            this.saveOffLineWithCommon(params, row, mesMoMtrlLdDataTable);
        }
    }

    /**
     * With LPN_OFFLINE_ALL present, n narrows the records to the checked label and any other value
     * keeps all of them; without it the client is asked first and nothing is written on this call.
     */
    private void doOffLineResponseToConfirmWithCommon(DataRow params, DataRow row, DataTable mesMoMtrlLdDataTable) {
        if (params.existsAndNotEmpty(MesLpnOfflineService.LPN_OFFLINE_ALL)) {
            if ("n".equals(params.getString(MesLpnOfflineService.LPN_OFFLINE_ALL))) {
                List<DataRowImpl> mesMoMtrlLdDataRowList = mesMoMtrlLdDataTable.stream().filter(mesMoMtrlLdDataRow -> mesMoMtrlLdDataRow.getString("lpn_id").equals(row.getString("lpn_id"))).collect(Collectors.toList());
                // The table is cleared and refilled in place, so saveOffLineWithCommon sees only
                // the filtered rows.
                mesMoMtrlLdDataTable.clear();
                mesMoMtrlLdDataTable.addRows(mesMoMtrlLdDataRowList);
            }
            this.saveOffLineWithCommon(params, row, mesMoMtrlLdDataTable);
        } else {
            this.confirm(mesMoMtrlLdDataTable.size());
        }
    }

    /**
     * Always throws, so the caller never continues; the exception carries the LPN_OFFLINE_ALL key
     * and the record count for the prompt text.
     */
    private void confirm(Integer size) {
        //	公共消息：当前物料对应{0}条下料记录，是否需要一次性下料该物料所有下料记录？
        throw new ClientConfirmException(MesLpnOfflineService.LPN_OFFLINE_ALL, this.messageHelper.getAsFormat("mes.msg.0463", new Object[]{size}));
    }

    /**
     * Each record gets the same rq from params when present, else its own remain_qty, and udQty
     * sums them. Example: records with remain_qty 30 and 20 and no rq give ud_qty 50; with rq 5
     * each keeps 5 and ud_qty is 10.
     */
    private void saveOffLineWithCommon(DataRow params, DataRow row, DataTable mesMoMtrlLdDataTable) {
        BigDecimal udQty = BigDecimal.ZERO;
        for (DataRow mesMoMtrlLdDataRow : mesMoMtrlLdDataTable.getRows()) {
            DataRow bsLogData = DataRowImpl.create();

            // 默认情况下 rq 为下料记录的剩余数量
            BigDecimal rq = BigDecimal.ZERO;

            // 通过参数获取修改的数量 如果不存在则以剩余数量为准
            if (params.existsAndNotEmpty("rq")) {
                rq = params.getNumeric("rq");
            } else {
                rq = mesMoMtrlLdDataRow.getNumeric("remain_qty");
            }

            // 更新工单下料数据
            DataRow mesMoMtrlLdUpdate = this.updateMesMoMtrlLdWithCommon(mesMoMtrlLdDataRow, rq);
            bsLogData.setObject("mes_mo_mtrl_ld", mesMoMtrlLdUpdate);

            // 更新标签关联状态
            DataRow bsMnLpnDataRow = this.updateBsMnLpnWithCommon(mesMoMtrlLdDataRow, rq);
            bsLogData.setObject("bs_mn_lpn", bsMnLpnDataRow);

            // 更新标签库存状态
            DataRow bsLpnStockUpdate = this.updateBsLpnStockWithCommon(mesMoMtrlLdDataRow, rq);
            // The stock update appears in the log only when one was made, that is when rq is 0 or
            // negative.
            if (null != bsLpnStockUpdate) {
                bsLogData.setObject("bs_lpn_stock", bsLpnStockUpdate);
            }

            String evtCode = "";
            // A non-positive rq logs EVT_MES00006, the code the type 2 path uses for fully used
            // records; a positive rq logs EVT_MES00020.
            if (NumberUtils.lessEqual(rq, BigDecimal.ZERO)) {
                evtCode = "EVT_MES00006";
            } else {
                evtCode = "EVT_MES00020";
            }
            this.insertBsLog(mesMoMtrlLdDataRow, evtCode, bsLogData);

            udQty = NumberUtils.add(udQty, rq);

            // Same per-record IMS log as the type 2 path.
            DataRow imsLogDataRow = DataRowImpl.create();
            imsLogDataRow.setString("log_type", "m");
            imsLogDataRow.setObject("log_data", mesMoMtrlLdUpdate);
            if (mesMoMtrlLdDataRow.existsAndNotEmpty("lpn")) {
                imsLogDataRow.setString("doc_code", mesMoMtrlLdDataRow.getString("lpn"));
            } else {
                imsLogDataRow.setString("doc_code", mesMoMtrlLdDataRow.getString("lpn_id"));
            }

            this.masterDaoHelper.insertImsLog(imsLogDataRow);
        }

        row.setNumeric("ud_qty", udQty);
    }

    /**
     * ld_stat starts at 3 and drops to 2 when rq is 0 or less, and used_qty is ld_qty minus rq.
     * Example: ld_qty 100 with rq 40 gives used 60 and ld_stat 3, rq 0 gives used 100 and ld_stat
     * 2, and rq −5 gives used 105.
     */
    private DataRow updateMesMoMtrlLdWithCommon(DataRow mesMoMtrlLdDataRow, BigDecimal rq) {
        DataRow update = DataRowImpl.create();
        update.setObject("old_ld_inc", mesMoMtrlLdDataRow.getObject("ld_inc"));
        update.setObject("old_mo_code", mesMoMtrlLdDataRow.getObject("mo_code"));
        update.setObject("old_ld_stat", mesMoMtrlLdDataRow.getObject("ld_stat"));
        update.setObject("old_used_qty", mesMoMtrlLdDataRow.getObject("used_qty"));
        update.setObject("old_remain_qty", mesMoMtrlLdDataRow.getObject("remain_qty"));
        update.setObject("old_ud_by", mesMoMtrlLdDataRow.getObject("ud_by"));
        update.setInt("ld_stat", 3);
        update.setNumeric("used_qty", NumberUtils.subtract(mesMoMtrlLdDataRow.getNumeric("ld_qty"), rq));
        update.setNumeric("remain_qty", rq);
        if (NumberUtils.lessEqual(rq, BigDecimal.ZERO)) {
            update.setInt("ld_stat", 2);
        }
        update.setString("ud_by", this.requestHelper.getUser().getUserCode());
        update.setDate("ud_date", this.masterDaoHelper.getServerDateTime());
        this.masterDaoHelper.updateTable("mes_mo_mtrl_ld", update);
        return update;
    }

    /**
     * The link's lpn_mp_stat becomes 1 with remain_qty and lud_qty equal to rq, or 3 when rq is 0
     * or less; unlike the type 2 path, a link with is_bind y is unbound whatever rq is.
     */
    private DataRow updateBsMnLpnWithCommon(DataRow mesMoMtrlLdDataRow, BigDecimal rq) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("alpn_id", mesMoMtrlLdDataRow.getString("lpn_id"));
        DataRow bsMnLpnDataRow = this.bsService.bsGetLpnLastMnInfo(dataRow);

        DataRow update = DataRowImpl.create();
        update.setObject("old_org_code", bsMnLpnDataRow.getObject("org_code"));
        update.setObject("old_mn_code", bsMnLpnDataRow.getObject("mn_code"));
        update.setObject("old_mn_inc", bsMnLpnDataRow.getObject("mn_inc"));
        update.setObject("old_lpn_mp_stat", bsMnLpnDataRow.getObject("lpn_mp_stat"));
        update.setObject("old_remain_qty", bsMnLpnDataRow.getObject("remain_qty"));
        update.setObject("old_lud_qty", bsMnLpnDataRow.getObject("lud_qty"));
        update.setObject("old_ud_by", bsMnLpnDataRow.getObject("ud_by"));
        update.setInt("lpn_mp_stat", 1);
        update.setNumeric("remain_qty", rq);
        update.setNumeric("lud_qty", rq);
        update.setString("ud_by", this.requestHelper.getUser().getUserCode());
        update.setDate("ud_date", this.masterDaoHelper.getServerDateTime());
        if ("y".equals(bsMnLpnDataRow.getObject("is_bind"))) {
            update.setObject("old_is_bind", bsMnLpnDataRow.getObject("is_bind"));
            update.setObject("old_unbind_by", bsMnLpnDataRow.getObject("unbind_by"));
            update.setString("is_bind", "n");
            update.setString("unbind_by", this.requestHelper.getUser().getUserCode());
            update.setDate("unbind_date", this.masterDaoHelper.getServerDateTime());
        }

        if (NumberUtils.lessEqual(rq, BigDecimal.ZERO)) {
            update.setInt("lpn_mp_stat", 3);
        }
        this.masterDaoHelper.updateTable("bs_mn_lpn", update);

        return update;
    }


    /**
     * The stock attribute check runs for every record, even when rq is positive and nothing is
     * written; null is returned in that case so the caller leaves bs_lpn_stock out of the log.
     */
    private DataRow updateBsLpnStockWithCommon(DataRow mesMoMtrlLdDataRow, BigDecimal rq) {
        DataRow bsLpnStockDataRow = DataRowImpl.create();
        bsLpnStockDataRow.setString("org_code", mesMoMtrlLdDataRow.getString("org_code"));
        bsLpnStockDataRow.setLong("check_type", 1L);

        if (mesMoMtrlLdDataRow.existsAndNotEmpty("lpn_id")) {
            bsLpnStockDataRow.setString("lpn_id", mesMoMtrlLdDataRow.getString("lpn_id"));
            bsLpnStockDataRow = this.bsLpnStockService.checkBsLpnStockAttributeByMtrl(bsLpnStockDataRow);
        } else if (mesMoMtrlLdDataRow.existsAndNotEmpty("lpn")) {
            bsLpnStockDataRow.setString("lpn", mesMoMtrlLdDataRow.getString("lpn"));
            bsLpnStockDataRow = this.bsLpnStockService.checkBsLpnStockAttributeByLpn(bsLpnStockDataRow);
        }

        if (NumberUtils.lessEqual(rq, BigDecimal.ZERO)) {
            DataRow update = DataRowImpl.create();
            update.setObject("old_org_code", bsLpnStockDataRow.getObject("org_code"));
            update.setObject("old_lpn_id", bsLpnStockDataRow.getObject("lpn_id"));
            update.setObject("old_is_useup", bsLpnStockDataRow.getObject("is_useup"));
            update.setString("is_useup", "y");
            this.masterDaoHelper.updateTable("bs_lpn_stock", update);

            return update;
        }

        return null;
    }
}
