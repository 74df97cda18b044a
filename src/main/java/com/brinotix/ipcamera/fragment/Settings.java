/*
 * An empty subclass of Base that adds no fields or methods.
 */
package com.brinotix.ipcamera.fragment;

public class Settings extends Base {

}
