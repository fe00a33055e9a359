/*
 * Context handed to Dml constructors, exposing the default org code provider.
 */
package com.renvevex.ims.fa.core.dbinit.util;

public interface DbMetaContext {
    DefaultOrgCodeProvider getDefaultOrgCodeProvider();
}
