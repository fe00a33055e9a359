/*
 * Handles the feeding endpoints under mes/mesFeedingManage for PDA screens. These cover feeding by
 * character code scanned by location or by material, loading by LPN or by material, taking
 * material offline, and the simple load flow. Each method binds the JSON body to Params and
 * forwards it. The step-driven endpoints first create an empty DataRow and pass it with params,
 * while detail and list lookups pass params alone. Every method returns the service's value
 * directly, so validation, state changes and the shape of each response are decided in the
 * services.
 */
package com.renvevex.ims.mes.controller;

import com.renvevex.ims.common.service.mes.feedingmanage.MesFeedCharacterConService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesOfflineByMtrlService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedByLpnService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedByMtrlService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.BaseController;
import com.renvevex.ims.mes.service.pdaview.MesPdaFeedCharacterConByMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaFeedCharacterConVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaLpnOfflineVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaOfflineByMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaSimpleLoadMtrlVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaUpperFeedByLpnVoService;
import com.renvevex.ims.mes.service.pdaview.MesPdaUpperFeedByMtrlVoService;

import java.text.ParseException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mes投料
 * 
 */
@RestController
@RequestMapping("mes/mesFeedingManage")
public class MesFeedingManageController extends BaseController {

    /**
     * The field is named mesPdaFeedCharacterCon although its type is
     * MesPdaFeedCharacterConVoService; it serves only the location-scan feed endpoint.
     */
    @Autowired
    private MesPdaFeedCharacterConVoService mesPdaFeedCharacterCon;

    /**
     * Serves three endpoints: the by-material feed, its detail view and getDsLdTable.
     */
    @Autowired
    private MesPdaFeedCharacterConByMtrlVoService mesPdaFeedCharacterConByMtrl;

    @Autowired
    private MesFeedCharacterConService mesFeedCharacterConService;
    
    @Autowired
    private MesPdaLpnOfflineVoService mesPdaLpnOfflineVoService;

    @Autowired
    private MesPdaUpperFeedByLpnVoService mesPdaUpperFeedByLpnVoService;

    @Autowired
    private MesUpperFeedByLpnService mesUpperFeedByLpnService;

    @Autowired
    private MesUpperFeedByMtrlService mesUpperFeedByMtrlService;
    
    @Autowired
    private MesPdaUpperFeedByMtrlVoService mesPdaUpperFeedByMtrlVoService;

    @Autowired
    private MesPdaOfflineByMtrlVoService mesPdaOfflineByMtrlVoService;
    
    @Autowired
    private MesOfflineByMtrlService mesOfflineByMtrlService;
    
    @Autowired
    private MesPdaSimpleLoadMtrlVoService mesPdaSimpleLoadMtrlVoService;

    /**
     * 特征码投料(按位置码扫描)
     * 
     * @param params
     *            参数
     * @return DataRow
     */
    @PostMapping("/mesPdaFeedCharacterCon")
    public DataRow mesPdaFeedCharacterCon(@RequestBody final Params params) {
        // A new empty row is created per request; the view service receives it with params and
        // returns the response.
        DataRow result = DataRowImpl.create();

        return this.mesPdaFeedCharacterCon.mesPdaFeedCharacterCon(params, result);
    }

    /**
     * app设备特征性匹配监控(按位置码扫描)
     * 
     * @param params
     *            参数
     * @return DataRow
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/scanLpnFindMoCode", method = RequestMethod.POST)
    public DataRow scanLpnFindMoCode(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Goes to MesFeedCharacterConService rather than to the view service used by
        // mesPdaFeedCharacterCon.
        return mesFeedCharacterConService.scanLpnFindMoCode(params, result);
    }

    /**
     * （按位置码）查看详情
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @PostMapping("/getCharacterDetailed")
    public DataRow getCharacterDetailed(@RequestBody final Params params) {
        return this.mesFeedCharacterConService.getCharacterDetailed(params);
    }

    /**
     * 特征码投料(按物料扫描)
     * 
     * @param params
     *            参数
     * @return DataRow
     */
    @PostMapping("/mesPdaFeedCharacterConByMtrl")
    public DataRow mesPdaFeedCharacterConByMtrl(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();

        // Calls a method also named mesPdaFeedCharacterCon, but on the by-material service, so the
        // two feed endpoints share a method name on different services.
        return this.mesPdaFeedCharacterConByMtrl.mesPdaFeedCharacterCon(params, result);
    }
    
    /**
     * 特征码投料(按物料扫描)查看详情
     * 
     * @param params
     *            参数
     * @return DataRow
     */
    @PostMapping("/getCharacterDetailedByMtrl")
    @IgnoreAuthorityCheck
    public DataRow getCharacterDetailedByMtrl(@RequestBody final Params params) {
        // Uses the by-material view service's own getCharacterDetailed, not the one on
        // MesFeedCharacterConService used by getCharacterDetailed.
        return this.mesPdaFeedCharacterConByMtrl.getCharacterDetailed(params);
    }
    
    /**
     * 特征码投料(按物料扫描)显示物料对应工单信息
     * 
     * @param params
     *            参数
     * @return DataRow
     */
    @PostMapping("/getDsLdTable")
    @IgnoreAuthorityCheck
    public DataRow getDsLdTable(@RequestBody final Params params) {
        return this.mesPdaFeedCharacterConByMtrl.getDsLdTable(params);
    }

    /**
     * 物料库存信息表下架
     * @param params
     *            参数
     * @return DataRow
     */
    @RequestMapping(value = "/lpnOffline", method = RequestMethod.POST)
    public DataRow lpnOffline(@RequestBody final Params params) throws ParseException {
        DataRow result = DataRowImpl.create();
        // A ParseException from the service is declared on this method and not caught, so it
        // propagates out of the controller.
        return this.mesPdaLpnOfflineVoService.lpnOffline(params, result);
    }

    /**
     * 扫描LPN号 绑定物料
     * 
     * @param params
     *            参数
     * @return DataRow
     */
    @RequestMapping(value = "/mesUpperFeedByLpn", method = RequestMethod.POST)
    public DataRow mesUpperFeedByLpn(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Same empty-row pattern as the character-code feed, handed to the by-LPN load view
        // service.
        return this.mesPdaUpperFeedByLpnVoService.getPdaHtmlVoByStepUpperFeedByLpn(params, result);
    }

    /**
     * 扫码带出条码物料号信息
     * 
     * @param params
     *            参数
     * @return DataRow
     */
    @RequestMapping(value = "/scanLpnFindMoCodeByLpn", method = RequestMethod.POST)
    public DataRow scanLpnFindMoCodeByLpn(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Calls scanLpnFindMoCode on the by-LPN service; the /scanLpnFindMoCode endpoint calls the
        // method of the same name on MesFeedCharacterConService instead.
        return this.mesUpperFeedByLpnService.scanLpnFindMoCode(params, result);
    }

    /**
     * 上料的明细
     * 
     * @param params
     * @return DataRow
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/selectUpperFeedDetail", method = RequestMethod.POST)
    public DataRow selectUpperFeedDetail(@RequestBody final Params params) {
        // selectUpperFeedDetail exists on both load services; this endpoint uses the by-LPN one,
        // and selectUpperFeedDetailByMtrl uses the by-material one.
        DataRow result = this.mesUpperFeedByLpnService.selectUpperFeedDetail(params);
        return result;
    }

    /**
     * 扫描物料号 绑定
     * 
     * @param params
     *            参数
     * @return DataRow
     */
    @RequestMapping(value = "/mesUpperFeedByMtrl", method = RequestMethod.POST)
    public DataRow mesUpperFeedByMtrl(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Same step-driven pattern as the by-LPN load: an empty row and params go to the
        // by-material view service.
        return this.mesPdaUpperFeedByMtrlVoService.getPdaHtmlVoByStepUpperFeedByMtrl(params, result);
    }
   
    /**
     * 扫描物料号 下架
     * 
     * @param params
     *            参数
     * @return DataRow
     */
    @RequestMapping(value = "/mesOfflineByMtrl", method = RequestMethod.POST)
    public DataRow mesOfflineByMtrl(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // The offline flow goes through the Vo service, while getMesMoMtrlIdList reads through the
        // plain offline-by-material service.
        return this.mesPdaOfflineByMtrlVoService.getPdaHtmlVoByStepOfflineByMtrl(params, result);
    }

    /**
     * 点击维物料信息二维码获取相关信息
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getMesMoMtrlIdList", method = RequestMethod.POST)
    public DataRow getMesMoMtrlIdList(@RequestBody final Params params) {
        // Returns the service row directly; no empty row is created for this lookup.
        return this.mesOfflineByMtrlService.getMesMoMtrlIdList(params);
    }

    /**
     * 物料绑定的信息
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/selectUpperFeedDetailByMtrl", method = RequestMethod.POST)
    public DataRow selectUpperFeedDetailByMtrl(@RequestBody final Params params) {
        // Same method name as selectUpperFeedDetail, but called on the by-material load service.
        DataRow result = this.mesUpperFeedByMtrlService.selectUpperFeedDetail(params);
        return result;
    }
    
    /**
     * 物料待刷新的信息
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getWaitFeedList", method = RequestMethod.POST)
    public DataRow getWaitFeedList(@RequestBody final Params params) {
        // Also served by the by-material load service, alongside selectUpperFeedDetailByMtrl.
        DataRow result = this.mesUpperFeedByMtrlService.getWaitFeedList(params);
        return result;
    }

    /**
     * 更新基础本机参数( 切换不同机构和客户号)
     *
     * @param params
     *            参数
     * @return DataRow
     */
    @RequestMapping(value = "/mesPdaSimpleLoadMtrl/saveBsLocalPrmForCltCode", method = RequestMethod.POST)
    public DataRow saveBsLocalPrmForCltCode(@RequestBody final Params params) {

        // Takes no result row, unlike saveLoadMtrl; the service builds and returns its own row.
        return this.mesPdaSimpleLoadMtrlVoService.saveBsLocalPrmForCltCode(params);
    }

    /**
     * 快速上料投料(按物料扫描)
     *
     * @param params
     *            参数
     * @return DataRow
     */
    @RequestMapping(value = "/mesPdaSimpleLoadMtrl/saveLoadMtrl", method = RequestMethod.POST)
    public DataRow saveLoadMtrl(@RequestBody final Params params) {
        DataRow result = DataRowImpl.create();
        // Same service as saveBsLocalPrmForCltCode, but this call is handed an empty row together
        // with params.
        return this.mesPdaSimpleLoadMtrlVoService.saveLoadMtrl(params, result);
    }

    /**
     * 获取线边仓复投物料信息
     * @param params
     * @return
     */
    @PostMapping("/mesPdaSimpleLoadMtrl/getBsCltDt")
    public DataRow getBsCltDt(@RequestBody final Params params) {
        // Returns the service row directly, like the other lookups on this service.
        return this.mesPdaSimpleLoadMtrlVoService.getBsCltDt(params);
    }

}
