/*
 * Shows the activity_detail_main layout and nothing else; the screen holds no state or logic of
 * its own.
 */
package com.obderel.webrecord;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class detailMain extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_detail_main);
    }
}
