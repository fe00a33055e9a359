/*
 * Serves the smt endpoints that shop-floor equipment and PDAs call, most of them marked to skip
 * both authentication and authority checks. The asm entrance reads the raw request body itself and
 * parses it as JSON into a map. It hands both forms, with the API name from the path, to
 * SmtAsmProcessorService and returns that response object unchanged. The other handlers are thin
 * POST wrappers: each passes the bound Params to one common service and, except for print data,
 * answers with a newly created empty DataRow rather than anything the service produced. Nothing
 * here catches service exceptions, so they reach the caller.
 */
package com.renvevex.ims.smt.controller;

import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.smt.SmtPrintCommonService;
import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmProcessorParam;
import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmResponseMsg;
import com.renvevex.ims.common.service.smt.asmmanage.service.SmtAsmCommonService;
import com.renvevex.ims.common.service.smt.asmmanage.service.SmtAsmProcessorService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.fa.core.annotation.NativeObject;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.util.FormatHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 功能: smt中使用的接口
 *
 */
@RestController
@RequestMapping(value = "smt")
public class SmtController {

    private Logger logger = LoggerFactory.getLogger(SmtController.class);


    /**
     * Receives every asm call after the body has been read and parsed; its SmtAsmResponseMsg
     * becomes the HTTP response as is.
     */
    @Autowired
    private SmtAsmProcessorService smtAsmProcessorService;


    @Autowired
    protected FormatHelper formatHelper;

    /**
     * Used only by asmEntrance, to apply the locale segment taken from the URL path.
     */
    @Autowired
    protected RequestHelper requestHelper;

    @Autowired
    private SmtPrintCommonService smtPrintCommonService;

    @Autowired
    private SmtAsmCommonService smtAsmCommonService;

    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    @Autowired
    private SmtDevDepthDockCommonService smtDevDepthDockCommonService;
    /**
     * 设备端调用的actDataSync接口
     */
    @NativeObject
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/api/asm/{locale}/{apiname}")
    public SmtAsmResponseMsg asmEntrance(@PathVariable String locale,
                          @PathVariable String apiname,
                          HttpServletRequest request){
        // The locale from the path is set before the body is read and the processor runs, so
        // everything done later in this request happens after it is in place.
        this.requestHelper.setLocaleCode(locale);
        // The body is read by hand from the servlet input stream instead of through @RequestBody,
        // so the processor receives the exact text; the stream can be consumed only once, and
        // nothing else in this method reads it.
        String reqBody = this.getBodyString(request);
        SmtAsmProcessorParam asmParam = new SmtAsmProcessorParam();
        asmParam.setApiName(apiname);
        asmParam.setRequestBody(reqBody);
        // Parses the same text into a generic Map through an unchecked cast; the raw string stays
        // in asmParam, so the processor can use either form.
        Map<String, Object> requestMap = (Map<String, Object>)CoreUtils.jsonToObject(asmParam.getRequestBody(), Map.class);
        asmParam.setAsmRequestMap(requestMap);
        // The processor chooses what to do from apiName; this method neither inspects nor wraps
        // its result.
        SmtAsmResponseMsg result = this.smtAsmProcessorService.asmEntrance(asmParam);

        return result;
    }

    /**
     * Reads the body as UTF-8 line by line and concatenates the lines; readLine strips the
     * terminators, so a body of the three lines "{", "\"a\":1", "}" comes back as {"a":1}, which
     * is still valid JSON because whitespace between tokens is optional.
     */
    private String getBodyString(ServletRequest request) {
        StringBuffer strBuf = new StringBuffer();
        // try-with-resources closes the reader, and with it the servlet input stream, even when
        // reading fails.
        try( BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"))) {
            String line = "";
            while ((line = reader.readLine()) != null) {
                strBuf.append(line);
            }
        } catch (IOException e) {
            // An IOException is only printed; the method then returns whatever was appended before
            // the failure, which may be an empty string, and asmEntrance carries on with it.
            e.printStackTrace();
        }
        return strBuf.toString();
    }

    /**
     * 功能: PDA打印打印数据
     */
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/getPdaPrintData", method = RequestMethod.POST)
    public DataRow getPdaPrintData(@RequestBody Params params){
        // Unlike the device endpoints, this one keeps authentication; the service's DataRow is
        // returned unchanged.
        return smtPrintCommonService.getPdaPrintData(params);
    }

    /**
     * 功能: 供PDA、设备端，解绑飞达
     * 入参(org_code, face_code, dev_code,sub_code)
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/smtFeederUnBind", method = RequestMethod.POST)
    public DataRow smtFeederUnBind(@RequestBody Params params){
        // The response is always this empty row; a caller learns of a failure only through an
        // exception from the service.
        DataRow result = DataRowImpl.create();
        smtEquipCommonService.smtFeederUnBindById(params);
        return result;
    }

    /**
     * 功能: 供PDA、设备端，直接将Lpn条码线边库存置为离线状态
     * 无限制，只要条码存在，则将条码调为离线状态
     * 入参(aorg_code, lpn )
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/smtLpnOffline", method = RequestMethod.POST)
    public DataRow smtLpnOffline(@RequestBody Params params){
        DataRow result = DataRowImpl.create();
        DataRow lpnParam = new DataRowImpl();

        // The request carries aorg_code, but the stock lookup reads org_code, so the value is
        // copied under that key.
        lpnParam.setObject("org_code", params.getObject("aorg_code"));
        lpnParam.setObject("lpn", params.getObject("lpn"));

        DataRow lpnRow = smtAsmCommonService.getLpnStockByLpn(lpnParam);

        // An unknown LPN is not treated as an error: nothing is changed and the same empty row is
        // returned.
        if(lpnRow != null){
            // lpnParam is reused for the offline services, now holding org_code and lpn plus
            // aorg_code and alpn_id from the stock row, so both sets of keys are present when the
            // check and the save run.
            lpnParam.setObject("aorg_code", lpnRow.getObject("org_code"));
            lpnParam.setObject("alpn_id", lpnRow.getObject("lpn_id"));

            DataRow lpnOffineDataRow = DataRowImpl.create();
            // The check runs first, and the same lpnOffineDataRow is then passed to
            // saveLpnOffline, so whatever the check puts into it reaches the save; keep the order
            // and the shared row together.
            mesLpnOfflineService.checkLpnOffline(lpnParam, lpnOffineDataRow);
            mesLpnOfflineService.saveLpnOffline(lpnParam,lpnOffineDataRow);
        }

        // Always an empty row, whether or not the LPN was found and taken offline.
        return result;
    }

    /**
     * 功能: 同步飞达扣料状态
     * 入参(org_code, queue_code, config_sub_code)
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @RequestMapping(value = "/smtUpdateSmtDevQueue", method = RequestMethod.POST)
    public DataRow smtUpdateSmtDevQueue(@RequestBody Params params){
        DataRow result = DataRowImpl.create();
        // As with the feeder unbind call, the service outcome is not returned; only the empty row
        // goes back.
        smtDevDepthDockCommonService.updateSmtDevQueueForOut(params);
        return result;
    }
}
