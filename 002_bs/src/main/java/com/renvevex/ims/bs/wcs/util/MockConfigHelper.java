/*
 * Reads three smart tower simulation settings from Spring properties, each falling back to the
 * default written in its placeholder when the property is not set.
 */
package com.renvevex.ims.bs.wcs.util;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MockConfigHelper {

    /**
     * Held as a String with default "0", so callers compare or parse the text themselves.
     */
    @Value("${mock.smartTower.zku.allStoreloc:0}")
    private String zkuAllStoreloc;
    public String getZkuAllStoreloc() {
        return zkuAllStoreloc;
    }

    @Value("${mock.smartTower.zku.callbackUrl:http://127.0.0.1:80/smartTower/callback/zku/mtCallback}")
    private String zkuCallBackUrl;
    public String getZkuCallBackUrl() {
        return zkuCallBackUrl;
    }

    @Value("${mock.smartTower.zku.manual.model:false}")
    private boolean zkuManualModel;
    public boolean isZkuManualModel() {
        return zkuManualModel;
    }

}
