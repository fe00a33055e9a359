/*
 * An empty class with no fields or methods.
 */
package com.renvevex.ims.qc.util;

public class QcColumnType {

}
