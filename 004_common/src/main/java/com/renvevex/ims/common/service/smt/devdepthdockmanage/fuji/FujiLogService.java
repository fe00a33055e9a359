/*
 * Log service whose log directory name is fixed to "fuji".
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji;

import com.renvevex.ims.fa.web.util.AbstractLogService;

public class FujiLogService extends AbstractLogService {
    @Override
    protected String getLogDir() {
        return "fuji";
    }
}
