package com.lanvavex.shoppingguide.Customer;

import android.support.v7.app.AppCompatActivity;

/**
 * 团队成员（USERTYPE "MyGroup"）页面。Stuff.StuffFragment 只拿它的类比较，没有哪里启动它。
 */
public class Type extends AppCompatActivity {
}
