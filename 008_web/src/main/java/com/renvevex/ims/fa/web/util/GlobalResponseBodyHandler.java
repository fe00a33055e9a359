/*
 * Wraps controller return values in a ResultDto with code 0 before they are serialized. supports()
 * applies the advice to methods annotated @ResponseBody or declared in a @RestController class.
 * beforeBodyWrite then leaves existing ResultDto values and @NativeObject methods untouched, turns
 * a plain DataRow into Params, and wraps everything else.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.annotation.NativeObject;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ResultDto;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 *
 * 请求结果统一返回
 *
 *
 */
@RestControllerAdvice
public class GlobalResponseBodyHandler implements ResponseBodyAdvice<Object> {

    @Override
    public Object beforeBodyWrite(final Object body, MethodParameter returnType, MediaType selectedContentType,
            Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request,
            ServerHttpResponse response) {
        // Exception-handler results are already ResultDto, so they pass through here instead of
        // being wrapped a second time.
        if (body instanceof ResultDto) {
            return body;
        }
        Object object = body;
        // Methods marked @NativeObject send their return value as is, without the ResultDto
        // envelope.
        boolean isRaw = returnType.getMethod() != null && returnType.getMethod().isAnnotationPresent(NativeObject.class);
        if (isRaw) {
            return object;
        }

        // Params instances are left as they are; a null body is not converted and becomes
        // ResultDto(0, null).
        if (body != null && body instanceof DataRow && !(body instanceof Params)) {
            object = new Params((DataRow) body);
        }

        return new ResultDto(0, object);
    }

    @Override
    public boolean supports(final MethodParameter returnType, final Class<? extends HttpMessageConverter<?>> converterType) {
        return returnType.hasMethodAnnotation(ResponseBody.class)
                || (returnType.getMethod() != null
                && returnType.getMethod().getDeclaringClass().isAnnotationPresent(RestController.class));
    }

}
