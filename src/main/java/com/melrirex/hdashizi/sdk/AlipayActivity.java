// The screen that the evening reminder opens: a plain stand-in for the Alipay payment screen, a billing
// service that is not rebuilt here.
package com.melrirex.hdashizi.sdk;

import android.app.Activity;

/**
 * Has no body; the reminder's tap intent only needs it to resolve.
 */
public class AlipayActivity extends Activity {
}
