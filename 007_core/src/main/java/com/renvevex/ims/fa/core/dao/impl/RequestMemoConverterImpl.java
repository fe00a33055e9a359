/*
 * Passes memo values through unchanged, inheriting getValue and reporting only tag "m".
 */
package com.renvevex.ims.fa.core.dao.impl;

public class RequestMemoConverterImpl extends RequestObjectConverterImpl {

    @Override
    public String getType() {
        return "m";
    }
}
