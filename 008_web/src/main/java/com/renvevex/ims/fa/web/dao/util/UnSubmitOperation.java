/*
 * Lets a Spring controller expose POST /unSubmit under its own mapping. The request body is bound
 * to Params, and the returned DataRow is written as the response body.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

public interface UnSubmitOperation {

    @ResponseBody()
    @RequestMapping(value = "/unSubmit", method = RequestMethod.POST)
    DataRow unSubmit(@RequestBody final Params params);
}
