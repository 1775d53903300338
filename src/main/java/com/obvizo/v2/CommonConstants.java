/*
 * URI scheme prefix for links that open content inside the app.
 */
package com.obvizo.v2;

public class CommonConstants
{
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "app://";
}
