/*
 * Exposes the PDA borrow endpoints under mas/masBorrowManage for whole-LPN, part-LPN and material
 * borrowing. Each of the three step endpoints passes the request and a newly created empty DataRow
 * to a PDA view service and returns whatever that service returns. The lookup and parameter
 * endpoints pass the request straight to the matching borrow service. The controller keeps no
 * per-request state of its own, so each call works only on its own Params.
 */
package com.renvevex.ims.mas.controller;

import com.renvevex.ims.common.service.mas.borrowmanage.MasMtrlBorrowService;
import com.renvevex.ims.common.service.mas.borrowmanage.MasPartLpnBorrowService;
import com.renvevex.ims.common.service.mas.borrowmanage.MasWholeLpnBorrowService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mas.service.pdaview.MasPdaMtrlBorrowVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaPartLpnBorrowVoService;
import com.renvevex.ims.mas.service.pdaview.MasPdaWholeLpnBorrowVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("mas/masBorrowManage")
public class MasBorrowManageController extends BaseController {

    @Autowired
    private MasPdaWholeLpnBorrowVoService masPdaWholeLpnBorrowVoService;
    @Autowired
    private MasWholeLpnBorrowService masWholeLpnBorrowService;
    @Autowired
    private MasPdaPartLpnBorrowVoService masPdaPartLpnBorrowVoService;
    @Autowired
    private MasPartLpnBorrowService masPartLpnBorrowService;
    @Autowired
    private AuthorityHelper authorityHelper;
    @Autowired
    private MasPdaMtrlBorrowVoService masPdaMtrlBorrowVoService;
    @Autowired
    private MasMtrlBorrowService masMtrlBorrowService;


    /**
     * Step handler for whole-LPN borrowing. The result row starts empty, so the response is
     * exactly what getPdaHtmlVoByStepLpnBorrow fills in and returns.
     */
    @PostMapping("/masWholeLpnBorrow")
    public DataRow masWholeLpnBorrow(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaWholeLpnBorrowVoService.getPdaHtmlVoByStepLpnBorrow(params, result);
    }

    @PostMapping("/getWuCode")
    public DataRow getWuCode(@RequestBody final Params params) {
        return masWholeLpnBorrowService.getWuCode(params);
    }

    @PostMapping("/scanLpnFindWuCode")
    public DataRow scanLpnFindWuCode(@RequestBody final Params params) {
        // When the scan field scan_lpn_find_wu_code_t is present and non-empty, it overwrites
        // lpn_qrcode, so the service receives the scanned code under that key. With no scan, any
        // lpn_qrcode the client already sent is passed on unchanged.
        if(params.existsAndNotEmpty("scan_lpn_find_wu_code_t"))
            params.setString("lpn_qrcode",params.getString("scan_lpn_find_wu_code_t"));
        return masWholeLpnBorrowService.scanLpnFindWuCode(params);
    }

    /**
     * Part-LPN borrowing follows the same pattern as the whole-LPN step, but through the part-LPN
     * view service.
     */
    @PostMapping("/masPartLpnBorrow")
    public DataRow masPartLpnBorrow(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaPartLpnBorrowVoService.getPdaHtmlVoByStepLpnBorrow(params, result);
    }

    @PostMapping("/getBsLocalPrm")
    public DataRow getBsLocalPrm(@RequestBody final Params params) {
        return masPartLpnBorrowService.getBsLocalPrm(params);
    }

    /**
     * Returns void, so the client gets no data back; the stored values are read again through
     * getBsLocalPrm on the same service.
     */
    @PostMapping("/updateBsLocalPrm")
    public void updateBsLocalPrm(@RequestBody final Params params) {
        masPartLpnBorrowService.updateBsLocalPrm(params);
    }

    /**
     * Material borrowing uses the same fresh-result pattern, through the material view service's
     * getPdaHtmlVoByStepMtrlBorrow.
     */
    @PostMapping("/masMtrlBorrow")
    public DataRow masMtrlBorrow(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        return masPdaMtrlBorrowVoService.getPdaHtmlVoByStepMtrlBorrow(params, result);
    }

    @PostMapping("/getBsMnLpnList")
    public DataRow getBsMnLpnList(@RequestBody final Params params) {
        return masMtrlBorrowService.getBsMnLpnList(params);
    }

}
