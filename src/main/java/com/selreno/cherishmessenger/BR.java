/*
 * Holds the binding-variable id constants; only _all, with id 0, exists.
 */
package com.selreno.cherishmessenger;

public class BR {

    public static final int _all = 0;
}
