/*
 * Declares an empty class with no fields or methods.
 */
package com.renvevex.ims.fa.core.util;

public class CoolectDevDto {
}
