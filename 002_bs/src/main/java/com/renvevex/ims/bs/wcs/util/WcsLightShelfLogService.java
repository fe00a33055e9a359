/*
 * Supplies "LightShelf" as the log directory name to the inherited log service.
 */
package com.renvevex.ims.bs.wcs.util;

import com.renvevex.ims.fa.web.util.AbstractLogService;

public class WcsLightShelfLogService extends AbstractLogService {

    @Override
    protected String getLogDir() {
        return "LightShelf";
    }

}
