/*
 * Supplies "panacim" as the log directory name to the shared AbstractLogService.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic;

import com.renvevex.ims.fa.web.util.AbstractLogService;

public class PanaCimLogService extends AbstractLogService { 
    @Override 
    protected String getLogDir() { 
        return "panacim"; 
    } 
}
