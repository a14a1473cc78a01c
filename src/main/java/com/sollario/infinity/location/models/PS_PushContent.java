/*
 * Plain data holder for the content attached to a push, given as a type, a value and a caption.
 */
package com.sollario.infinity.location.models;

public class PS_PushContent {

    public String type;
    public String value;
    public String caption;

}
