/*
 * Post-processes request bodies after Spring deserializes them, for controller parameters of four
 * query and parameter types. supports() admits only parameters whose declared type is assignable
 * to Params, DataTable, SelectParams or DynamicQueryModelDesc. afterBodyRead then runs the
 * matching ConvertHelper conversion and stores the menu code as a request attribute through
 * RequestHelper, so code later in the same request can read it. For Params it also stores the
 * authority code.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.dao.util.DynamicQueryModelDesc;

import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

/**
 *
 * 请全局数据接收
 *
 *
 */
@RestControllerAdvice
public class GlobalRequestBodyHandler extends RequestBodyAdviceAdapter {

    @Autowired
    private ConvertHelper convertHelper;
    @Autowired
    private ModelCacheHelper modelCacheHelper;
    @Autowired
    private RequestHelper requestHelper;

    @Override
    public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
                                Class<? extends HttpMessageConverter<?>> converterType) {
        if (body instanceof Params) {
            Params params = (Params) body;
            convertHelper.convertParams(params);
            // A missing or empty key stores an empty string, so the attribute is set on every
            // Params request rather than left absent.
            requestHelper.setAttribute("_menu_code_", params.existsAndNotEmpty("_menu_code_") ? params.getString("_menu_code_") : "");
            requestHelper.setAttribute("_authority_code_", params.existsAndNotEmpty("_authority_code_") ? params.getString("_authority_code_") : "");
        } else if (body instanceof SelectParams) {
            SelectParams selectParams = (SelectParams) body;
            requestHelper.setAttribute("_menu_code_", StringUtils.isNotEmpty(selectParams.getMenuCode()) ? selectParams.getMenuCode() : "");
            convertHelper.convertSelectParams(selectParams);
        } else if (body instanceof DataTable) {
            DataTable dataTable = (DataTable) body;
            requestHelper.setAttribute("_menu_code_", StringUtils.isNotEmpty(dataTable.getMenuCode()) ? dataTable.getMenuCode() : "");
            convertHelper.convertDataTable(dataTable);
        } else if (body instanceof DynamicQueryModelDesc) {

            DynamicQueryModelDesc modelDesc = (DynamicQueryModelDesc) body;
            // When the nested select params are null, neither the conversion nor the menu-code
            // attribute happens, so "_menu_code_" stays unset for this request.
            if (modelDesc.getSelectParams() != null) {
                convertHelper.convertSelectParams(modelDesc.getSelectParams());
                requestHelper.setAttribute("_menu_code_", StringUtils.isNotEmpty(modelDesc.getSelectParams().getMenuCode()) ? modelDesc.getSelectParams().getMenuCode() : "");
            }
            // Export params are converted but contribute no request attributes.
            if (modelDesc.getExportParams() != null) {
                convertHelper.convertParams(modelDesc.getExportParams());
            }
        }
        // The adapter's default returns the body unchanged, so the converted object itself reaches
        // the controller.
        return super.afterBodyRead(body, inputMessage, parameter, targetType, converterType);
    }

    @Override
    public boolean supports(MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        // The test uses the declared parameter type, so a parameter declared as Object is skipped
        // even if the body it receives is a Params.
        boolean result = parameter != null
                && (Params.class.isAssignableFrom(parameter.getParameterType())
                || DataTable.class.isAssignableFrom(parameter.getParameterType())
                || SelectParams.class.isAssignableFrom(parameter.getParameterType())
                || DynamicQueryModelDesc.class.isAssignableFrom(parameter.getParameterType()));
        return result;
    }

}
