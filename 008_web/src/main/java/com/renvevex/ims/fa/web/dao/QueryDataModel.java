/*
 * Exposes a POST /downLoadAtt endpoint that passes the request parameters and the servlet response
 * to attHelper, which performs the attachment download. Two empty hook methods wrap that call so
 * subclasses can run code before and after it. The template it reports to AbstractDataModel is the
 * optional query template when present, else the master one.
 */
package com.renvevex.ims.fa.web.dao;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.web.dao.util.AbstractDataModel;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

public class QueryDataModel extends AbstractDataModel {
    @Autowired(required = false)
    @Qualifier("queryJdbcTemplate")
    private NamedParameterJdbcTemplate queryJdbcTemplate;
    @Autowired
    @Qualifier("masterJdbcTemplate")
    private NamedParameterJdbcTemplate maserJdbcTemplate;
    @Autowired
    protected ConfigHelper configHelper;
    @Autowired
    protected AttHelper attHelper;

    @ResponseBody
    @RequestMapping(value = "/downLoadAtt", method = RequestMethod.POST)
    public void downLoadAtt(@RequestBody final Params params, final HttpServletResponse response) {
        // The hook gets the same params and response and runs before attHelper.downLoad is called.
        beforeDownLoadAtt(params, response);

        // 下载附件
        attHelper.downLoad(params, response);

        // Runs only if downLoad returns normally; an exception from it skips this hook.
        afterDownLoadAtt(params, response);
    }

    // downLoadAtt之前触发
    protected void beforeDownLoadAtt(final Params params, final HttpServletResponse response) {
    }

    // downLoadAtt之后触发
    protected void afterDownLoadAtt(final Params params, final HttpServletResponse response) {
    }

    @Override
    protected NamedParameterJdbcTemplate getNamedJdbcTemplate() {
        // queryJdbcTemplate is injected as optional, so it is null when no such bean exists and
        // the master template is used.
        return queryJdbcTemplate != null ? queryJdbcTemplate : maserJdbcTemplate;
    }

    @Override
    protected DatabaseType getDatabaseType() {
        return configHelper.getDatabaseType();
    }
}
