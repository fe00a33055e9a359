/*
 * Checks and clears the link between a label (lot code) and a pallet for a manufacturing order,
 * then writes a business log of the change. checkPackPallet runs the required-field check, makes
 * sure params holds a "row" scratch DataRow, then verifies the order and the label and stores the
 * order header in row.mo_hd. savePackPallet, in one master transaction, repeats the field check,
 * sets pallet_code to null on the matching mes_mo_lb rows, keeps the update values in
 * row.mes_mo_lb_log, and builds the log from row. The log reads prod_code from row.mo_hd, which
 * only checkPackPalletLb fills, so save relies on a params object already passed through
 * checkPackPallet.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasWpScanCommonService extends BaseService {

    @Autowired
    private BsService bsService;

    /**
     * 包栈板码校验
     *
     * @param params
     */
    public void checkPackPallet(DataRow params) {
        // ckPackPallet must run first so that "row" exists before checkPackPalletLb writes mo_hd
        // into it.
        ckPackPallet(params);
        checkPackPalletLb(params);
    }


    /**
     * 包栈板保存
     *
     * @param params
     */
    @MasterTransactional
    public void savePackPallet(DataRow params) {
        // An existing non-empty row, such as one carrying mo_hd from the check step, is kept here
        // rather than replaced.
        ckPackPallet(params);
        upPackPallet(params);
        upPackPalletBsLog(params);
    }

    private void ckPackPallet(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code", "pallet_code"}, 3l);
        // A new empty row is made only when "row" is missing or empty, so values stored by an
        // earlier call survive.
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    private void upPackPalletBsLog(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // This is the order header stored by checkPackPalletLb; its prod_code becomes the log's
        // mtrl_code.
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        BsLogDto logDto = new BsLogDto();
        DataRow body = logDto.getBody();

        body.setObject("org_code", params.getObject("org_code"));
        body.setObject("evt_code", "EVT_MES00037");
        body.setObject("evt_date", masterDaoHelper.getServerDateTime());
        body.setObject("evt_by", requestHelper.getUser().getUserCode());
        body.setObject("lpn", params.getObject("pallet_code"));
        body.setObject("mtrl_code", moHd.getObject("prod_code"));
        // The section added under mes_mo_lb is filled with the update values left by upPackPallet,
        // so upPackPallet has to run before this method.
        DataRow bsMnStockDataRow = logDto.add("mes_mo_lb");

        DataRow mesMoLbLog = row.getObject("mes_mo_lb_log", DataRow.class);
        bsMnStockDataRow.addAll(mesMoLbLog);

        bsService.insertBsLog(logDto);

    }

    private void upPackPallet(DataRow params) {
        DataRow up = new DataRowImpl();
        up.setObject("org_code", params.getObject("org_code"));
        up.setObject("pallet_code", params.getObject("pallet_code"));
        up.setObject("lb_code", params.getObject("lb_code"));
        up.setObject("updated_by", requestHelper.getUser().getUserCode());
        up.setObject("updated_date", masterDaoHelper.getServerDateTime());
        // The label matches on either lb_code or new_lb_code, and only while it is on the given
        // pallet; setting pallet_code to null removes it from that pallet.
        String upSql = "update mes_mo_lb set pallet_code = null,updated_by=:updated_by,updated_date=:updated_date  \n" +
                "where (lb_code =:lb_code or new_lb_code=:lb_code) and pallet_code = :pallet_code and org_code =:org_code ";
        int update = masterDaoHelper.update(upSql, up);
        // When no row matches, for example because the label is on another pallet, the save stops
        // with a business error naming mes_mo_lb instead of passing silently.
        if (update == 0) {
            String msg = messageHelper.getAsFormat("common.zero.row.affected"
                    , new Object[]{"mes_mo_lb"});
            throw new BusinessException(msg);
        }
        // The same values used in the update are kept for the business log step.
        params.getObject("row", DataRow.class).setObject("mes_mo_lb_log", up);
    }

    private void checkPackPalletLb(DataRow params) {
        //1.工单校验
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = this.checkHelper.checkData(in);
        params.getObject("row", DataRow.class).setObject("mo_hd", dataRow);

        //2.批号校验
        in.setString("model_code", "mes_mo_lb");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setString("lb_code", params.getString("lb_code"));
        in.setLong("check_type", 1L);
        this.checkHelper.checkData(in);

    }
}
