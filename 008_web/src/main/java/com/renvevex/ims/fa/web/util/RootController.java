/*
 * Serves a health-check endpoint that skips the authentication, authority and user checks named by
 * its annotations. It answers with a result whose code is 0 and whose data is the local node
 * descriptor held by ServerMonitorHelper. Both handlers build the same reply, so a caller gets
 * node name, address, port and versions whichever handler Spring picks.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.annotation.NativeObject;
import com.renvevex.ims.fa.core.util.ResultDto;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthentication;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.annotation.IgnoreUserCheck;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RootController {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * The init step of this helper builds the node returned below; if no node name could be
     * resolved at startup, that node stays null.
     */
    @Autowired
    private ServerMonitorHelper serverMonitorHelper;

    /**
     * 健康检查
     *
     * @return 返回健康检查结果
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @IgnoreUserCheck
    @NativeObject
    @RequestMapping(value = "/healthCheck", method = {RequestMethod.GET, RequestMethod.POST})
    public ResultDto getHealthCheck(final HttpServletResponse response) {
        logger.info("healthCheck");
        ResultDto resultDto = new ResultDto(0);
        // The node object itself is returned, not a copy, so any change made to it through this
        // result would change the shared local node.
        resultDto.setData(serverMonitorHelper.getLocalNode());
        return resultDto;
    }

    /**
     * post健康检查
     *
     * @return 返回健康检查结果
     */
    @IgnoreAuthentication
    @IgnoreAuthorityCheck
    @IgnoreUserCheck
    @NativeObject
    @RequestMapping(value = "/healthCheck", method = RequestMethod.POST)
    public ResultDto postHealthCheck(final HttpServletResponse response) {
        logger.info("healthCheck");
        // Same reply as the handler above: code 0 with the local node as data.
        ResultDto resultDto = new ResultDto(0);
        resultDto.setData(serverMonitorHelper.getLocalNode());
        return resultDto;
    }
}
