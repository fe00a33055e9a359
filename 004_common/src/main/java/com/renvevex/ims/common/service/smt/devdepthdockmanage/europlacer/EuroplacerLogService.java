/*
 * Returns europlacer as the log directory name used by the inherited AbstractLogService.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.europlacer;

import com.renvevex.ims.fa.web.util.AbstractLogService;

public class EuroplacerLogService extends AbstractLogService {

    @Override
    protected String getLogDir() {
        return "europlacer";
    }
}
