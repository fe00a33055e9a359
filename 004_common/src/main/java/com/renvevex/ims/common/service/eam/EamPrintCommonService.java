/*
 * Prepares label print data for PDA callers. It validates the request, lets the label print
 * service check the template and build the result row, and then passes the request and that row to
 * a custom intercept before returning the row.
 */
package com.renvevex.ims.common.service.eam;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.common.util.EamServiceIntercept;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Title : EamPrintCommonService<br>
 * Description : eamPrintCommonService<br>
 */
public class EamPrintCommonService extends BaseService {


    @Autowired
    private BsLabelPrintService bsLabelPrintService;


    @Autowired
    private EamServiceIntercept eamServiceIntercept;


    /**
     * getPdaPrintData: pda调用通用的打印程序<br>
     *
     * @param params
     *        label_temp_code:
     *        print_method:
     *        pda_print_data:
     * @return
     */
    public DataRow getPdaPrintData(DataRow params) {

        // All three keys are required, and pda_print_data is read below as a nested DataRow.
        this.checkHelper.checkParams(params,
                new String[] {"label_temp_code", "print_method", "pda_print_data"},
                3L
        );

        DataRow result = this.bsLabelPrintService.checkLabelTempData(params);

        DataRow pdaPrintParams = params.getObject("pda_print_data", DataRow.class);
        pdaPrintParams.getLong("check_type");


        // The intercept receives the same result row that this method returns afterwards.
        this.checkHelper.checkCustomInterfaceCall(
                () -> this.eamServiceIntercept.eamGetPdaPrintData(params, result)
        );


        return result;
    }
}
