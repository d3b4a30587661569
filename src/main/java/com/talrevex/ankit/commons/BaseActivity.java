/*
 * An abstract activity base that asks for portrait orientation (either way up, by the sensor),
 * turns on dark status bar icons from API 23, and logs each lifecycle callback through Timber.
 * Each override calls super first and then logs the concrete subclass's simple name with the
 * callback name, so all subclasses share one log trail. Up navigation and any options menu item
 * are both routed to onBackPressed.
 */
package com.talrevex.ankit.commons;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import timber.log.Timber;

public abstract class BaseActivity extends AppCompatActivity {

   /**
    * One tag for every lifecycle log line, so the callbacks of all subclasses can be filtered
    * together.
    */
   private final String TAG = "Lifecycle";


   @Override
   public boolean onSupportNavigateUp() {
      // The action bar's up arrow behaves exactly like the back key; returning true marks the
      // event as handled.
      this.onBackPressed();
      return true;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // Requested before super.onCreate, ahead of the framework's own creation work.
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      super.onCreate(savedInstanceState);
      // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR only exists from API 23 (M), hence the version check.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         Window window = this.getWindow();
         View decorView = window.getDecorView();
         // Dark status bar icons
         decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      }

      Timber.tag(this.TAG).d(this.getClass().getSimpleName() + " onCreate");
   }

   @Override
   public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
      // This overload only logs; it applies neither the orientation nor the status bar setting of
      // the single-argument onCreate.
      super.onCreate(savedInstanceState, persistentState);
      Timber.tag(this.TAG).d(this.getClass().getSimpleName() + " onCreate");
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      Timber.tag(this.TAG).d(this.getClass().getSimpleName() + " onDestroy");
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Every menu item, not only home, is treated as back, so a subclass that adds real menu
      // items must override this method to handle them.
      this.onBackPressed();
      return true;
   }

   @Override
   protected void onPause() {
      super.onPause();
      Timber.tag(this.TAG).d(this.getClass().getSimpleName() + " onPause");
   }

   @Override
   protected void onResume() {
      super.onResume();
      Timber.tag(this.TAG).d(this.getClass().getSimpleName() + " onResume");
   }

   @Override
   protected void onStart() {
      super.onStart();
      Timber.tag(this.TAG).d(this.getClass().getSimpleName() + " onStart");
   }

   @Override
   protected void onStop() {
      super.onStop();
      Timber.tag(this.TAG).d(this.getClass().getSimpleName() + " onStop");
   }

   @Override
   public void onTrimMemory(int level) {
      // The level is passed on to super but left out of the log text.
      super.onTrimMemory(level);
      Timber.tag(this.TAG).d(this.getClass().getSimpleName() + " onTrimMemory");
   }
}
