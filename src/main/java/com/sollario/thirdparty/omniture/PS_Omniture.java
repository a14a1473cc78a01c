/*
 * Declares an empty public class with no fields or methods.
 */
package com.sollario.thirdparty.omniture;

public class PS_Omniture {
}
