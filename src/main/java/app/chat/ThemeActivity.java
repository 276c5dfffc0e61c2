package app.chat;

import android.os.Bundle;

import appbar.AppBar;

import background.IoScheduler;

import base.BaseActivity;

import bus.EventBus;

import events.RecreateEvent;

import mainthread.Schedulers;

public class ThemeActivity extends BaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppBar actionBar = getSupportActionBar();
        // Themes without an action bar return null here.
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Recreates the screen on every RecreateEvent. Delivery happens on the main thread, and
        // the subscription is tied to this activity's lifecycle.
        EventBus.getDefault().observe(RecreateEvent.class)
                .subscribeOn(IoScheduler.get())
                .observeOn(Schedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(event -> recreate());
    }

}
