/*
 * Implements CoreServiceIntercept with an empty class body.
 */
package com.renvevex.ims.fa.web.impl;

import com.renvevex.ims.fa.web.util.CoreServiceIntercept;

public class CoreServiceInterceptImpl implements CoreServiceIntercept {

}
