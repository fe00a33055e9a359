/*
 * Validates and performs taking a label (lb_code) off a pallet (pallet_code) within a work order.
 * checkPackPallet runs the checks: the required keys must be present, the label must not already
 * be an LPN in bs_lpn_stock, and both the order (bs_mo) and the order label (mes_mo_lb) must
 * exist. savePackPallet clears pallet_code on the label row and then writes an event log. The
 * methods share state through the "row" DataRow inside params. The log step reads "mo_hd", which
 * only checkPackPalletLb stores, so savePackPallet depends on an earlier checkPackPallet call on
 * the same params object.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 生产管理-->生产作业
 */

@Service
public class MesWpScanCommonService extends BaseService {
    /**
     * Used only to insert the event log built by upPackPalletBsLog.
     */
    @Autowired
    private BsService bsService;

    /**
     * ckPackPallet must run first because checkPackPalletLb writes into the "row" holder that it
     * creates. The first failed check throws a BusinessException and stops the rest.
     */
    public void checkPackPallet(DataRow params) {
        ckPackPallet(params);
        checkPackPalletLpnScfm(params);
        checkPackPalletLb(params);
    }

    /**
     * The order is validate, update, then log. The log step copies the parameter row that
     * upPackPallet stores, so these two steps cannot be swapped.
     */
    @MasterTransactional
    @SuppressWarnings("checkstyle:SuperDoNotUseDataRowGetString")
    public void savePackPallet(DataRow params) {
        ckPackPallet(params);
        upPackPallet(params);
        upPackPalletBsLog(params);
    }

    private void ckPackPallet(DataRow params) {

        // All four keys are passed to checkHelper.checkParams with flag 3L.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code", "pallet_code"}, 3L);

        // An existing non-empty row is kept, so the "mo_hd" cached by an earlier checkPackPallet
        // call survives into savePackPallet.
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    private void checkPackPalletLpnScfm(DataRow params) {
        DataRow temp = new DataRowImpl();
        // Only org_code and lb_code are copied, and the label code is matched against the lpn
        // column.
        temp.addAll(params, new String[]{"org_code", "lb_code"});

        // 条码已作为LPN在库存中
        String sql = "select 1 from bs_lpn_stock\n"
            + "where org_code =:org_code and lpn  = :lb_code ";
        if (masterDaoHelper.hasData(sql, temp)) {
            String msg = messageHelper.getAsFormat("mes.msg.1793", params.getString("lb_code"));
            throw new BusinessException(msg);
        }
    }

    @SuppressWarnings("checkstyle:SuperDoNotUseDataRowGetString")
    private void upPackPalletBsLog(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        BsLogDto logDto = new BsLogDto();

        // The label is logged as lpn and the pallet as ext_lpn under the fixed event code. The MO
        // header supplies mo_code and prod_code, and prod_code is stored as mtrl_code.
        DataRow body = logDto.getBody();
        body.setObject("org_code", params.getObject("org_code"));
        body.setObject("evt_code", "EVT_MES00037");
        body.setObject("evt_date", masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", requestHelper.getUser().getUserCode());
        body.setObject("lpn", params.getObject("lb_code"));
        body.setObject("ext_lpn", params.getObject("pallet_code"));
        body.setObject("mo_code", moHd.getObject("mo_code"));
        body.setObject("mtrl_code", moHd.getObject("prod_code"));

        // The "mes_mo_lb" detail gets every column of the update parameter row: org, pallet,
        // label, updater and time.
        DataRow bsMnStockDataRow = logDto.add("mes_mo_lb");
        DataRow mesMoLbLog = row.getObject("mes_mo_lb_log", DataRow.class);
        bsMnStockDataRow.addAll(mesMoLbLog);

        bsService.insertBsLog(logDto);
    }

    @SuppressWarnings("checkstyle:SuperDoNotUseDataRowGetString")
    private void upPackPallet(DataRow params) {
        DataRow up = new DataRowImpl();
        up.setObject("org_code", params.getObject("org_code"));
        up.setObject("pallet_code", params.getObject("pallet_code"));
        up.setObject("lb_code", params.getObject("lb_code"));
        up.setObject("updated_by", requestHelper.getUser().getUserCode());
        up.setObject("updated_date", masterDaoHelper.getServerDateTime());

        // The label can match either lb_code or new_lb_code, but only while it still sits on the
        // given pallet. For example, label L1 on pallet P1 scanned against P2 updates 0 rows and
        // throws.
        String upSql = "update mes_mo_lb set pallet_code = null,updated_by=:updated_by,updated_date=:updated_date  \n"
            + "where (lb_code =:lb_code or new_lb_code=:lb_code) and pallet_code = :pallet_code and org_code =:org_code ";
        int update = masterDaoHelper.update(upSql, up);
        if (update == 0) {
            String msg = messageHelper.getAsFormat("common.zero.row.affected", "mes_mo_lb");
            throw new BusinessException(msg);
        }
        // Kept for upPackPalletBsLog.
        params.getObject("row", DataRow.class).setObject("mes_mo_lb_log", up);
    }

    @SuppressWarnings("checkstyle:SuperDoNotUseDataRowGetString")
    private void checkPackPalletLb(DataRow params) {
        // The same "in" row is reused for both checks. The second call overwrites model_code and
        // adds lb_code, so it checks org, order and label together.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        // The order header returned by the first check is cached for the log step.
        params.getObject("row", DataRow.class).setObject("mo_hd", dataRow);

        in.setString("model_code", "mes_mo_lb");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setString("lb_code", params.getString("lb_code"));
        in.setLong("check_type", 1L);
        checkHelper.checkData(in);
    }
}
