// Stand-in for Android-PickerView 3.2's com.bigkoo.pickerview.listener.CustomListener: gets the
// picker's custom layout once it is inflated, to wire its own buttons.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {

    void customLayout(View v);
}
