/*
 * Handles wave picking by LPN: it finds the wave for a scanned document, checks each scanned LPN
 * against that wave, and passes checks and saves on to a per-document service chosen by the wave
 * reference type. Scans enter through checkStepScanLpn, which selects the material table, parses
 * the LPN QR code and then takes either the pack-LPN path or the common path. checkByLpnForThird
 * and saveByLpnForThird are direct entry points that take a parameter row. A single DataRow
 * carries inputs and results through each call chain, and the methods write keys such as
 * wave_code, is_save and selected location codes into it. The save entry runs inside a master
 * transaction.
 */
package com.renvevex.ims.common.service.wms.wavemanage;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnBadByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnCustomByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnOtherByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnProdByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnProdShipByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnScrapByLpnService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnSupSrByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsWavePickByLpnService extends BaseWmsWavePickService {

    private static final Logger logger = LoggerFactory.getLogger(WmsWavePickByLpnService.class);

    /**
     * These seven per-document services serve wave reference types 1 to 6 and 11 in the two Pmn
     * dispatch methods below.
     */
    @Autowired
    private WmsMnProdByLpnService wmsMnProdByLpnService;

    @Autowired
    private WmsMnOtherByLpnService wmsMnOtherByLpnService;

    @Autowired
    private WmsMnBadByLpnService wmsMnBadByLpnService;

    @Autowired
    private WmsMnSupSrByLpnService wmsMnSupSrByLpnService;

    @Autowired
    private WmsMnScrapByLpnService wmsMnScrapByLpnService;

    @Autowired
    private WmsMnCustomByLpnService wmsMnCustomByLpnService;

    @Autowired
    private WmsMnProdShipByLpnService wmsMnProdShipByLpnService;

    /**
     * Finds the wave to pick for a document code, writes it into params as wave_code and returns
     * that same row; any failed filter throws a BusinessException.
     */
    public DataRow scanDocCodeFindWaveCode(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "doc_code"}, 3L);
        UserDto userDto = requestHelper.getUser();
        Date currentDate = masterDaoHelper.getServerDateTime();
        String message = "";
        String docCode = params.getString("doc_code");
        DataRow queryParams = new DataRowImpl();
        queryParams.addAll(params, new String[]{"org_code", "doc_code"});
        queryParams.setString("user_code", userDto.getUserCode());
        // Only waves updated between 180 days before and 1 day after the server time are searched.
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(currentDate, 180));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(currentDate, 1));
        // The CASE nulls wave_code when the wave has employee rows and the current user is not the
        // assigned picker, so waves picked by others still show up but carry no code.
        String queryWave = "select distinct case when c.org_code is null or c.ptask_by=:user_code \n" +
                " then a.wave_code else null end wave_code,\n" +
                " a.wave_stat,a.pick_stat   \n" +
                "from wms_wave a \n" +
                "inner join wms_wave_mn b on a.org_code=b.org_code and a.wave_code=b.wave_code \n" +
                "left join wms_wave_emp c on a.org_code=c.org_code and a.wave_code=c.wave_code \n" +
                "where a.org_code=:org_code and b.ref_code=:doc_code    \n" +
                "and a.updated_date between :before_date and :after_date \n" +
                "order by wave_code";
        DataTable dsWave = masterDaoHelper.select(queryWave, queryParams);
        // No row at all means no wave in the time window refers to this document.
        if (dsWave.isEmpty()) {
            message = messageHelper.getAsFormat("wms.msg.1151", docCode, params.getString("org_code"));
            throw new BusinessException(message);
        }
        // If every row has a null code, all matching waves are assigned to other users, and the
        // message names the current user.
        List<DataRow> waveList = dsWave.stream().filter(drWave -> drWave.existsAndNotEmpty("wave_code")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(waveList)) {
            message = messageHelper.getAsFormat("wms.msg.1152", userDto.getUserCode(), userDto.getUserName(), docCode);
            throw new BusinessException(message);
        }
        // The first code is kept only so the next error message can name a wave.
        String txtCode = waveList.get(0).getString("wave_code");
        // Drops waves whose wave_stat is 0.
        waveList = waveList.stream().filter(drWave -> 0 != drWave.getInt("wave_stat")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(waveList)) {
            message = messageHelper.getAsFormat("wms.msg.1153", docCode, txtCode);
            throw new BusinessException(message);
        }
        txtCode = waveList.get(0).getString("wave_code");
        // Drops waves whose pick_stat is 2.
        waveList = waveList.stream().filter(drWave -> 2 != drWave.getInt("pick_stat")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(waveList)) {
            message = messageHelper.getAsFormat("wms.msg.1154", docCode, txtCode);
            throw new BusinessException(message);
        }
        // The rows are ordered by wave_code, so the last remaining row is the highest-sorting
        // code; for example, if W002 and W003 survive the filters, W003 is chosen.
        String waveCode = waveList.get(waveList.size() - 1).getString("wave_code");
        params.setString("wave_code", waveCode);
        return params;
    }

    @Override
    protected void filterWaveMtrlTableByMgType(DataTable dsWaveMtrl) {
        // Keeps only rows with mg_type 1 and at most the first 50 of them, then replaces the
        // table's rows in place; for example, 80 rows with 60 of mg_type 1 leave 50.
        List<DataRowImpl> waveMtrlList = dsWaveMtrl.stream().filter(dataRow -> 1 == dataRow.getInt("mg_type"))
                .limit(50).collect(Collectors.toList());
        dsWaveMtrl.clearRows();
        dsWaveMtrl.addRows(waveMtrlList);
    }

    /**
     * 分批次检查物料和LPN
     *
     * @param params 检验条件
     */
    @Override
    public void checkStepScanLpn(DataRow params) {
        // The QR parse must run before the branch, because the branch reads scan_lpn_type after
        // parsing.
        checkStepSelectMtrlTable(params);
        analysisLpnQrcode(params);
        // A scan_lpn_type of 2 takes the pack-LPN path, and any other value takes the common path.
        if (2 == params.getInt("scan_lpn_type")) {
            checkStepScanLpnForPackLpn(params);
        } else {
            checkStepScanLpnCommon(params);
        }
    }

    private void checkStepScanLpnForPackLpn(DataRow params) {
        DataTable lpnStockTable = checkStepScanLpnForPackLpnCommon(params);
        // The stock table is stored and is_save is set to "y" only when isAllSeqLpn holds;
        // otherwise params is left unchanged.
        if (isAllSeqLpn(params)) {
            params.setObject("bs_lpn_stock_table", lpnStockTable);
            params.setString("is_save", "y");
        }
    }

    /**
     * Returns the pack LPN's sequence table when that table is non-empty and isAllSeqLpn holds.
     * Otherwise it checks that at least one of the table's materials is an mg_type 1 material on
     * the wave, and throws if none is.
     */
    private DataTable checkStepScanLpnForPackLpnCommon(DataRow params) {
        String lpn = params.getString("scan_lpn");
        DataTable dataTable = getAllSeqLpnForPackLpn(params);
        if (dataTable.isNotEmpty() && isAllSeqLpn(params)) {
            return dataTable;
        }
        // The case-sensitive row serves as a set of material codes, each mapped to "y".
        DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("wave_code", params.getString("wave_code"));
        DataTable mnMtrlTable = getWmsWaveMtrlDt(checkParams);
        mnMtrlTable.forEach(row -> {
            if (1 == row.getInt("mg_type")) {
                mnMtrlMap.setString(row.getString("mtrl_code"), "y");
            }
        });
        DataRow hasMtrlRow = dataTable.stream().filter(row -> mnMtrlMap.exists(row.getString("mtrl_code"))).findAny().orElse(null);
        // This also throws when the sequence table is empty, because no row can then match.
        if (hasMtrlRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0955", lpn,
                    messageHelper.getColumn("wave_code"), params.getString("wave_code")));
        }
        // An empty table tells the caller that there is no full sequence stock to save.
        return new DataTable();
    }

    /**
     * The ifs test distinct values, so at most one service runs; an unlisted type returns an empty
     * row.
     */
    @Override
    protected DataRow checkLpnByPmnWaveRefType(DataRow mpParams, int waveRefType) {
        DataRow result = new DataRowImpl();
        if (1 == waveRefType) {
            result = wmsMnProdByLpnService.checkByLpnForThird(mpParams);
        }
        if (2 == waveRefType) {
            result = wmsMnOtherByLpnService.checkByLpnForThird(mpParams);
        }
        if (3 == waveRefType) {
            result = wmsMnBadByLpnService.checkByLpnForThird(mpParams);
        }
        if (4 == waveRefType) {
            result = wmsMnSupSrByLpnService.checkByLpnForThird(mpParams);
        }
        if (5 == waveRefType) {
            result = wmsMnScrapByLpnService.checkByLpnForThird(mpParams);
        }
        if (6 == waveRefType) {
            result = wmsMnCustomByLpnService.checkByLpnForThird(mpParams);
        }
        if (11 == waveRefType) {
            result = wmsMnProdShipByLpnService.checkByLpnForThird(mpParams);
        }
        return result;
    }

    /**
     * Sets the FIFO, bulk, MSD and ts-lock check flags on the caller's mpParams itself before
     * dispatching, so the caller sees these keys afterwards.
     */
    @Override
    protected DataRow checkLpnByMoWaveRefType(DataRow mpParams, int waveRefType) {
        DataRow result = new DataRowImpl();
        String orgCode = mpParams.getString("org_code");
        String mnCode = mpParams.getString("mn_code");
        mpParams.setString("is_check_fifo", "y");
        mpParams.setString("is_check_bulk", "y");
        mpParams.setString("is_check_msd", "y");
        mpParams.setString("is_check_ts_lock", "y");
        if (10 == waveRefType) {
            mpParams.setString("mo_code", mnCode);
            //工单类型
            DataRow drBsMo = new DataRowImpl();
            drBsMo.setString("org_code", orgCode);
            drBsMo.setString("mo_code", mnCode);
            // checkData loads the bs_mo row by org and mo code, and its result replaces drBsMo.
            drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
            int phaseType = drBsMo.getInt("phase_type");
            String phaseCode = drBsMo.getString("phase_code");
            mpParams.setString("phase_code", phaseCode);
            boolean includePos = 1 == drBsMo.getInt("include_pos");
            DataRow mtrlLocParams = new DataRowImpl();
            mtrlLocParams.setString("org_code", orgCode);
            mtrlLocParams.setString("mo_code", mnCode);
            mtrlLocParams.setString("mtrl_code", mpParams.getString("mtrl_code"));
            mtrlLocParams.setString("main_code", mpParams.getString("main_code"));
            DataTable dsMtrlLoc;

            // Phase type 3 goes to the not-IMS service whether or not positions are included.
            if (3 == phaseType) {
                result = wmsNotImsMpSaveService.checkByLpnForThird(mpParams);
            } else {
                if (includePos) {
                    int i = 0;
                    if (2 == phaseType) {
                        dsMtrlLoc = wmsWaveCommonService.getMtrlLocForSmt(mtrlLocParams);
                        // Tries each material location in order and passes a copy of mpParams, so
                        // a failing check cannot change mpParams. The first success ends the loop.
                        // A ClientConfirmException is rethrown at once so the confirmation is not
                        // lost by trying the next location. Other errors are ignored until the
                        // last location, whose error is rethrown. For example, with three
                        // locations where the first two fail, the third one's result is used; if
                        // all three fail, the third one's exception is thrown.
                        for (DataRowImpl drMtrlLoc : dsMtrlLoc.getRows()) {
                            i++;
                            mpParams.setString("pl_code", drMtrlLoc.getString("pl_code"));
                            mpParams.setString("sel_wp_code", drMtrlLoc.getString("wp_code"));
                            mpParams.setString("sel_dev_code", drMtrlLoc.getString("dev_code"));
                            mpParams.setString("sel_sub_code", drMtrlLoc.getString("sub_code"));
                            mpParams.setString("sel_pos_code", drMtrlLoc.getString("pos_code"));
                            mpParams.setString("sel_sku_code", drMtrlLoc.getString("sku_code"));
                            try {
                                DataRow checkMpParams = DataRowImpl.create().addAll(mpParams);
                                result = wmsSmtMpSaveService.checkByLpnForThird(checkMpParams);
                                break;
                            } catch (ClientConfirmException confirmException) {
                                throw confirmException;
                            } catch (Exception e) {
                                if (i == dsMtrlLoc.size()) {
                                    throw e;
                                }
                            }
                        }
                    } else {
                        // Uses the same try-each-location pattern as the SMT branch, but reads MES
                        // locations, sets sel_wu_code instead of pl_code and the sub and pos
                        // codes, and calls the universal service.
                        dsMtrlLoc = wmsWaveCommonService.getMtrlLocForMes(mtrlLocParams);
                        for (DataRowImpl drMtrlLoc : dsMtrlLoc.getRows()) {
                            i++;
                            mpParams.setString("sel_dev_code", drMtrlLoc.getString("dev_code"));
                            mpParams.setString("sel_wp_code", drMtrlLoc.getString("wp_code"));
                            mpParams.setString("sel_wu_code", drMtrlLoc.getString("wu_code"));
                            mpParams.setString("sel_sku_code", drMtrlLoc.getString("sku_code"));
                            try {
                                DataRow checkMpParams = DataRowImpl.create().addAll(mpParams);
                                result = wmsUniversalMpSaveService.checkByLpnForThird(checkMpParams);
                                break;
                            } catch (ClientConfirmException confirmException) {
                                throw confirmException;
                            } catch (Exception e) {
                                if (i == dsMtrlLoc.size()) {
                                    throw e;
                                }
                            }
                        }
                    }
                } else {
                    // Mo types 1 and 2 go to the return-back service, and every other mo type goes
                    // to the trial-produce service.
                    int moType = drBsMo.getInt("mo_type");
                    if (1 == moType || 2 == moType) {
                        result = wmsReturnBackMpSaveService.checkByLpnForThird(mpParams);
                    } else {
                        result = wmsTrialProduceMpSaveService.checkByLpnForThird(mpParams);
                    }
                }
            }
        }
        // Types 7 and 9 pass the document code as wms_aux_code.
        if (7 == waveRefType) {
            mpParams.setString("wms_aux_code", mnCode);
            result = wmsAuxRcvMpSaveService.checkByLpnForThird(mpParams);
        }
        if (9 == waveRefType) {
            mpParams.setString("wms_aux_code", mnCode);
            result = wmsAuxSupplyMpSaveService.checkByLpnForThird(mpParams);
        }
        return result;
    }

    @Override
    protected void savePickAndAllocByPmnWaveRefType(DataRow saveParams, int waveRefType) {
        if (1 == waveRefType) {
            wmsMnProdByLpnService.saveByLpnForThird(saveParams);
        }
        if (2 == waveRefType) {
            wmsMnOtherByLpnService.saveByLpnForThird(saveParams);
        }
        if (3 == waveRefType) {
            wmsMnBadByLpnService.saveByLpnForThird(saveParams);
        }
        if (4 == waveRefType) {
            wmsMnSupSrByLpnService.saveByLpnForThird(saveParams);
        }
        if (5 == waveRefType) {
            wmsMnScrapByLpnService.saveByLpnForThird(saveParams);
        }
        if (6 == waveRefType) {
            wmsMnCustomByLpnService.saveByLpnForThird(saveParams);
        }
        if (11 == waveRefType) {
            wmsMnProdShipByLpnService.saveByLpnForThird(saveParams);
        }
    }

    /**
     * Follows the same routing as checkLpnByMoWaveRefType, but makes a single save call with no
     * per-location retry.
     */
    @Override
    protected void savePickAndAllocByMoWaveRefType(DataRow saveParams, int waveRefType) {
        if (10 == waveRefType) {
            //工单类型
            DataRow drBsMo = new DataRowImpl();
            drBsMo.setString("org_code", saveParams.getString("org_code"));
            drBsMo.setString("mo_code", saveParams.getString("mn_code"));
            drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
            // mo_code is taken from the loaded bs_mo row, and is_update_mo and is_mes are fixed to
            // "y" and "n" for the save services.
            saveParams.setString("mo_code", drBsMo.getString("mo_code"));
            saveParams.setString("phase_code", drBsMo.getString("phase_code"));
            saveParams.setString("is_update_mo", "y");
            saveParams.setString("is_mes", "n");
            int phaseType = drBsMo.getInt("phase_type");
            boolean includePos = 1 == drBsMo.getInt("include_pos");

            if (3 == phaseType) {
                wmsNotImsMpSaveService.saveByLpnForThird(saveParams);
            } else {
                if (includePos) {
                    if (2 == phaseType) {
                        wmsSmtMpSaveService.saveByLpnForThird(saveParams);
                    } else {
                        wmsUniversalMpSaveService.saveByLpnForThird(saveParams);
                    }
                } else {
                    int moType = drBsMo.getInt("mo_type");
                    if (1 == moType || 2 == moType) {
                        wmsReturnBackMpSaveService.saveByLpnForThird(saveParams);
                    } else {
                        wmsTrialProduceMpSaveService.saveByLpnForThird(saveParams);
                    }
                }
            }
        }
        if (7 == waveRefType) {
            wmsAuxRcvMpSaveService.saveByLpnForThird(saveParams);
        }
        if (9 == waveRefType) {
            wmsAuxSupplyMpSaveService.saveByLpnForThird(saveParams);
        }
    }

    /**
     * Works on a new row filled from checkParams, so the keys set below go into the returned row
     * and not into checkParams. The row must contain org_code, wave_code and lpn.
     */
    public DataRow checkByLpnForThird(DataRow checkParams) {
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        checkHelper.checkParams(params, new String[]{"org_code", "wave_code", "lpn"}, 3L);
        checkWaveCode(params);
        // ob_rute defaults to "mtrl_code" when it is absent or empty.
        if (params.notExistsOrIsEmpty("ob_rute")) {
            params.setString("ob_rute", "mtrl_code");
        }
        // The external-LPN check runs only when ext_lpn is supplied.
        if (params.existsAndNotEmpty("ext_lpn")) {
            checkStepScanExtLpn(params);
        }
        // The parser reads lpn_qrcode, so the raw lpn is copied there first.
        params.setString("lpn_qrcode", params.getString("lpn"));
        analysisLpnQrcode(params);
        // A pack LPN also needs lpn_id, select_out_qty and pack_lpn_out_flag, and lpn_id is copied
        // into select_lpn_id.
        if (2 == params.getInt("scan_lpn_type")) {
            checkHelper.checkParams(params, new String[]{"lpn_id", "select_out_qty", "pack_lpn_out_flag"}, 3L);
            params.setString("select_lpn_id", params.getString("lpn_id"));
        }
        // Unlike checkStepScanLpn, this path always runs the common check, even for pack LPNs.
        checkStepScanLpnCommon(params);
        return params;
    }

    /**
     * Runs under the master transaction, requires opt_src_type and evt_code, and hands the whole
     * row to saveByLpnForSeqLpn.
     */
    @MasterTransactional
    public void saveByLpnForThird(DataRow params) {
        checkHelper.checkParams(params, new String[]{"opt_src_type", "evt_code"}, 3L);
        saveByLpnForSeqLpn(params);
    }
}
