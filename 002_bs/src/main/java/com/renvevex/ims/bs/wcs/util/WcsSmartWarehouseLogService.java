/*
 * Writes smart warehouse logs under the "SmartWarehouse" directory. Both methods wrap a request
 * and response into one JSON entry, named by device code plus a suffix for the kind of call.
 */
package com.renvevex.ims.bs.wcs.util;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.AbstractLogService;

import org.apache.commons.lang3.StringUtils;

public class WcsSmartWarehouseLogService extends AbstractLogService  {

    @Override
    protected String getLogDir() {
        return "SmartWarehouse";
    }

    /**
     * A blank device code becomes "error", so code "W1" logs as "W1_putInApply" and a blank code
     * as "error_putInApply".
     */
    public void writePutInApplyLog(String swhDevCode, Object reqApiDto, Object respApiDto) {
        ApiLogDto log = new ApiLogDto(reqApiDto, respApiDto);
        if(StringUtils.isBlank(swhDevCode)) {
            swhDevCode = "error";
        }
        this.writeLog(swhDevCode+"_putInApply", CoreUtils.objectToJson(log));
    }

    /**
     * Same as the put-in log, but with the "_callback" suffix.
     */
    public void writeCallbackLog(String swhDevCode, Object reqApiDto, Object respApiDto) {
        ApiLogDto log = new ApiLogDto(reqApiDto, respApiDto);
        if(StringUtils.isBlank(swhDevCode)) {
            swhDevCode = "error";
        }
        this.writeLog(swhDevCode+"_callback", CoreUtils.objectToJson(log));
    }

}
