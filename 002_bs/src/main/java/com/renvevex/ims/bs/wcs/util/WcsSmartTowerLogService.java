/*
 * Writes smart tower logs under the "SmartTower" directory and records each callback's request and
 * response together as one JSON entry.
 */
package com.renvevex.ims.bs.wcs.util;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.AbstractLogService;

import org.apache.commons.lang3.StringUtils;

public class WcsSmartTowerLogService extends AbstractLogService  {

    @Override
    protected String getLogDir() {
        return "SmartTower";
    }

    /**
     * A blank device code becomes "error", so code "T1" logs as "T1_callback" and a blank code as
     * "error_callback".
     */
    public void writeCallbackLog(String swhDevCode, Object reqApiDto, Object respApiDto) {
        ApiLogDto log = new ApiLogDto(reqApiDto, respApiDto);
        if(StringUtils.isBlank(swhDevCode)) {
            swhDevCode = "error";
        }
        this.writeLog(swhDevCode+"_callback", CoreUtils.objectToJson(log));
    }

}
