/*
 * Declares an activity that adds nothing to the Activity it extends.
 */
package com.brinotix.ipcamera;

import android.app.Activity;

public class HeadPortraitActivity extends Activity {

}
