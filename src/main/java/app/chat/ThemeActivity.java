/*
 * Activity base that removes the action bar's shadow, shows its up arrow, and recreates itself
 * whenever a RecreateEvent arrives on the event bus.
 */
package app.chat;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import io.reactivex.rxjava3.schedulers.Schedulers;

import base.BaseActivity;

import bus.EventBus;

import event.RecreateEvent;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class ThemeActivity extends BaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Events are observed on the io scheduler but delivered on the Android main thread, so
        // recreate() is called there.
        EventBus.getDefault().observe(RecreateEvent.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(event -> recreate());
    }

}
