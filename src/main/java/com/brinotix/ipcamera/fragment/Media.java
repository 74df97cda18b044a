/*
 * Media extends Base with no members, so it only has what Base provides.
 */
package com.brinotix.ipcamera.fragment;

public class Media extends Base {

}
