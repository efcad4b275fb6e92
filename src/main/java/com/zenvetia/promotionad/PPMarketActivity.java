package com.zenvetia.promotionad;

import android.app.Activity;

/**
 * SKELETON: the promotion work completes the order screen.
 */
public class PPMarketActivity extends Activity {
}
