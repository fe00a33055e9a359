/*
 * Reports tag "s" and returns values unchanged through the inherited getValue.
 */
package com.renvevex.ims.fa.core.dao.impl;

public class RequestStringConverterImpl extends RequestObjectConverterImpl {

    @Override
    public String getType() {
        return "s";
    }
}
