package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 关闭单据操作
 *
 */
public interface CloseDocOperation
{
    /**
     * 关闭单据
     * 
     * @param params
     *            参数
     * @return 结果
     */
    @ResponseBody
    @RequestMapping(value = "/closeDoc", method = RequestMethod.POST)
    public DataRow closeDoc(@RequestBody final Params params);
}
