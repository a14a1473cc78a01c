package com.sollario.readersdkv3.components;

import android.support.v4.app.Fragment;

/**
 * Base of the SDK's section fragments.
 */
public class V3_Custom_Fragment extends Fragment {
}
