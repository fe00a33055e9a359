package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 确认数据的业务操作接口.
 */
public interface ConfirmOperation {

    /** 确认数据 */
    @ResponseBody
    @RequestMapping(value="/confirm", method = RequestMethod.POST)
    DataRow confirm(@RequestBody final Params params);
}
