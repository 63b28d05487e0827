/*
 * Launch activity that runs all of AppBaseActivity's setup and then keeps the screen on while its
 * window is visible.
 */
package com.belsalix.app;

import android.os.Bundle;
import android.view.WindowManager;

import com.belsalix.gameclientlib3.AppBaseActivity;

public class AppActivity extends AppBaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
