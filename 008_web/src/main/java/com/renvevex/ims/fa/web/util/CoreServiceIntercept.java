package com.renvevex.ims.fa.web.util;

/**
Core Service拦截器
 */
public interface CoreServiceIntercept {
}
