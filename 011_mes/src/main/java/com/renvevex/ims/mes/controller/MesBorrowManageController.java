/*
 * Serves the borrow endpoints under mes/mesBorrowManage: the BmMtrlTran handover flow and the
 * whole-LPN, part-LPN and material borrow flows used by PDA screens. Request bodies are bound to
 * Params and passed to the matching service. getLpn and ckBmMtrlTran return the same Params after
 * the service fills it, and the other endpoints return whatever the service builds. saveBmMtrlTran
 * has its own logic: it checks authority for the org, runs the batch save, then turns the counts
 * and errors the service leaves in params into a summary row with a localized message.
 */
package com.renvevex.ims.mes.controller;

import com.renvevex.ims.common.service.mes.borrowmanage.MesBorMoMtrlTranService;
import com.renvevex.ims.common.service.mes.borrowmanage.MesMtrlBorrowService;
import com.renvevex.ims.common.service.mes.borrowmanage.MesPartLpnBorrowService;
import com.renvevex.ims.common.service.mes.borrowmanage.MesWholeLpnBorrowService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mes.service.pdaview.MesPdaMtrlBorrowVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaPartLpnBorrowVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaWholeLpnBorrowVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mes借用退回
 * 
 */
@RestController
@RequestMapping("mes/mesBorrowManage")
public class MesBorrowManageController extends BaseController {

    @Autowired
    private MesBorMoMtrlTranService mesBorMoMtrlTranService;
    
    @Autowired
    private MesPdaWholeLpnBorrowVoService mesPdaWholeLpnBorrowVoService;
    
    @Autowired
    private MesWholeLpnBorrowService mesWholeLpnBorrowService;

    @Autowired
    private MesPdaPartLpnBorrowVoService mesPdaPartLpnBorrowVoService;
    
    @Autowired
    private AuthorityHelper authorityHelper;
    
    @Autowired
    private MesPdaMtrlBorrowVoService mesPdaMtrlBorrowVoService;
    
    @Autowired
    private MesMtrlBorrowService mesMtrlBorrowService;

    @Autowired
    private MesPartLpnBorrowService mesPartLpnBorrowService;
    
    /**
     * 领料区网络设备绑定
     * 
     * @param params
     *            请求参数
     * @return DataRow
     */
    @ResponseBody
    @RequestMapping(value = "/ckBmMtrlTran", method = RequestMethod.POST)
    public DataRow ckBmMtrlTran(@RequestBody final Params params) {
        // The service works on params in place, and the same object is returned so the fields it
        // added reach the caller.
        this.mesBorMoMtrlTranService.ckBmMtrlTran(params);
        return params;
    }
    
    
    /**
     * 获取lpn单信息
     * 
     * @param params
     *            参数
     * @return DataRow
     */
    @ResponseBody
    @RequestMapping(value = "/getLpn", method = RequestMethod.POST)
    public DataRow getLpn(@RequestBody final Params params) {
        // Same in-place pattern as ckBmMtrlTran: the filled request Params is the response.
        mesBorMoMtrlTranService.getLpn(params);
        return params;
    }

    /**
     * 保存领料区交接
     * @param params lpn_code mo_code lot inv_qty org_code curr_opcode
     * curr_opnum lot_qty line_code qty_loss_reserved eq_code curr_step
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/saveBmMtrlTran", method = RequestMethod.POST)
    public DataRow saveBmMtrlTran(@RequestBody final Params params) {
        // 判断小机界面登录用户是否有权限使用此站点
        this.authorityHelper.checkUrl("confirm",
                params.getString("org_code"));
        // After this call the service is expected to have left success, unsuccess and total as
        // integers and errmsg as a StringBuilder in params; the lines below read them back.
        this.mesBorMoMtrlTranService.saveBmMtrlTran(params);
        int success = params.getInt("success");
        int unSuccess = params.getInt("unsuccess");
        DataRow result = new DataRowImpl();
        result.setString("result", "ok");
        result.setInt("total", params.getInt("total"));
        // errmsg is used only in the error branch below, where it is appended after the formatted
        // message.
        StringBuilder errMsg = params.getObject("errmsg", StringBuilder.class);
        String message = "";
        // The message key depends only on the failure count. With total 10, success 10 and
        // unsuccess 0, the plain batch message is used. With total 10, success 8 and unsuccess 2,
        // the error key is used, followed by a newline and the collected error text.
        if (unSuccess == 0) {
            message = this.messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    new Object[] { params.getInt("total"), success, unSuccess });
        } else {
            message = this.messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    new Object[] { params.getInt("total"), success, unSuccess }) + "\n" + errMsg;
        }
        // The total is written under both total and total_count, next to the success and error
        // counts; result is always "ok", even when some rows failed.
        result.setString("result_message", message);
        result.setInt("total_count", params.getInt("total"));
        result.setInt("total_success_count", success);
        result.setInt("total_error_count", unSuccess);
        return result;
    }

    /**
     * 整包借用
     * @param params
     * @return
     */
    @PostMapping("/mesWholeLpnBorrow")
    public DataRow mesWholeLpnBorrow(@RequestBody final Params params) {
        // A fresh empty row is passed to the view service together with params; the method returns
        // whatever the service returns.
        DataRow result = DataRowImpl.create();
        return this.mesPdaWholeLpnBorrowVoService.getPdaHtmlVoByStepLpnBorrow(params,result);
    }

    /**
     * 进入整包掏空业务逻辑
     * @param params
     * @return
     */
    @PostMapping("/getWuCode")
    public DataRow getWuCode(@RequestBody final Params params) {
        return this.mesWholeLpnBorrowService.getWuCode(params);
    }
    /**
     * 扫码带出位置码
     * @param params
     * @return
     */
    @PostMapping("/scanLpnFindWuCode")
    public DataRow scanLpnFindWuCode(@RequestBody final Params params) {
        // A non-empty scan_lpn_find_wu_code_t overwrites lpn_qrcode, so the scanned value takes
        // precedence over any lpn_qrcode the client also sent; otherwise lpn_qrcode passes through
        // as received.
        if (params.existsAndNotEmpty("scan_lpn_find_wu_code_t")){
            params.setString("lpn_qrcode", params.getString("scan_lpn_find_wu_code_t"));
        }
        return this.mesWholeLpnBorrowService.scanLpnFindWuCode(params);
    }

    /**
     * 拆零借用
     * @param params
     * @return
     */
    @PostMapping("/mesPartLpnBorrow")
    public DataRow mesPartLpnBorrow(@RequestBody final Params params) {
        // Same pattern as the whole-LPN borrow: an empty row plus params go to the part-LPN view
        // service.
        DataRow result = DataRowImpl.create();
        return mesPdaPartLpnBorrowVoService.getPdaHtmlVoByStepLpnBorrow(params,result);
    }

    /**
     * 获取拆零打印机
     * @param params
     * @return
     */
    @PostMapping("/getBsLocalPrm")
    public DataRow getBsLocalPrm(@RequestBody final Params params){
        return this.mesPartLpnBorrowService.getBsLocalPrm(params);
    }

    /**
     * 更新/保存打印机/打印数量
     * @param params
     */
    @PostMapping("/updateBsLocalPrm")
    public void updateBsLocalPrm(@RequestBody final Params params){
        // The method returns nothing, so a successful call answers with an empty response body.
        this.mesPartLpnBorrowService.updateBsLocalPrm(params);
    }

    /**
     * 物料借用
     * @param params
     * @return
     */
    @PostMapping("/mesMtrlBorrow")
    public DataRow mesMtrlBorrow(@RequestBody final Params params) {
        // Same pattern as the other borrow entry points, but it calls the material borrow view
        // service's own step method.
        DataRow result = DataRowImpl.create();
        return mesPdaMtrlBorrowVoService.getPdaHtmlVoByStepMtrlBorrow(params,result);
    }

    /**
     * 根据位置码/LPN带出物料信息
     * @param params
     * @return
     */
    @PostMapping("/getBsMnLpnList")
    public DataRow getBsMnLpnList(@RequestBody final Params params) {
        return mesMtrlBorrowService.getBsMnLpnList(params);
    }
}
