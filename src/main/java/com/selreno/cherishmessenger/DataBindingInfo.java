/*
 * Empty class with no members; nothing here reads or writes state.
 */
package com.selreno.cherishmessenger;

@SuppressWarnings("UnusedDeclaration")
public class DataBindingInfo {
}
