/*
 * A web page activity started through Companion.start, which packs the URL, title and an action
 * bar flag into intent extras. onCreate reads those extras, falls back to defaultUrl, sets up
 * either the layout toolbar or the theme's own action bar with up navigation and the title, and
 * then loads the URL. The WebView is found lazily in the layout on first use. The back key steps
 * through page history first, while up goes straight to BaseActivity's back handling.
 */
package com.talrevex.ankit.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.talrevex.ankit.R;
import com.talrevex.ankit.commons.BaseActivity;

public final class WebviewActivity extends BaseActivity {

   public static final WebviewActivity.Companion Companion = new WebviewActivity.Companion();
   /**
    * Used when the intent is null or carries no url_extra.
    */
   private final String defaultUrl = "https://www.google.com";
   /**
    * The findViewById lookup runs on the first getWebView call, so that call must come after
    * setContentView.
    */
   private final Lazy webViewLazy = LazyKt.lazy(new WebviewActivity.WebviewLookup());


   private final WebView getWebView() {
      return (WebView)this.webViewLazy.getValue();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // A true has_actionbar applies the NoActionBar theme, which lets the layout toolbar be
      // installed as the action bar below; setTheme comes before super.onCreate so it takes
      // effect.
      if(this.getIntent().getBooleanExtra("has_actionbar", false)) {
         this.setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
      }

      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.ankit_activity_webview);
      Intent intent = this.getIntent();
      String url;
      if(intent != null) {
         url = intent.getStringExtra("url_extra");
         if(url == null) {
            url = this.defaultUrl;
         }
      } else {
         url = this.defaultUrl;
      }

      // Null when no title extra was passed.
      String title = this.getIntent().getStringExtra("activity_title");

      try {
         // With has_actionbar false the default theme keeps its own action bar, and
         // setSupportActionBar rejects the toolbar with the IllegalStateException caught below.
         View toolbar = this.findViewById(R.id.toolbar);
         this.setSupportActionBar((Toolbar)toolbar);
      } catch (IllegalStateException e) {
         // The theme already supplies an action bar
         ActionBar actionBar = this.getSupportActionBar();
         if(actionBar != null) {
            actionBar.show();
         }
      }

      // Up taps reach BaseActivity.onSupportNavigateUp, which calls onBackPressed directly, so up
      // leaves the page even when WebView history exists; only the back key walks history.
      ActionBar actionBar = this.getSupportActionBar();
      if(actionBar != null) {
         actionBar.setHomeButtonEnabled(true);
      }

      ActionBar actionBar1 = this.getSupportActionBar();
      if(actionBar1 != null) {
         actionBar1.setDisplayHomeAsUpEnabled(true);
      }

      ActionBar actionBar2 = this.getSupportActionBar();
      if(actionBar2 != null) {
         actionBar2.setTitle(title);
      }

      // The first getWebView call, which resolves the lazy lookup.
      this.getWebView().loadUrl(url);
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back steps through the WebView history first and leaves the activity only when there is
      // none.
      if(keyCode == KeyEvent.KEYCODE_BACK && this.getWebView().canGoBack()) {
         this.getWebView().goBack();
         return true;
      } else {
         return super.onKeyDown(keyCode, event);
      }
   }

   public static final class Companion {

      private Companion() {}

      /**
       * These extra keys must match the ones read in onCreate.
       */
      public final void start(Context context, String url, String title, boolean hasActionBar) {
         Intent intent = new Intent(context, WebviewActivity.class);
         intent.putExtra("url_extra", url);
         intent.putExtra("activity_title", title);
         intent.putExtra("has_actionbar", hasActionBar);
         context.startActivity(intent);
      }
   }

   /**
    * Supplies the value for webViewLazy; as an inner class it reads the view from the enclosing
    * activity's layout when invoked.
    */
   final class WebviewLookup extends Lambda implements Function0 {

      WebviewLookup() {
         super(0);
      }

      public final WebView findWebView() {
         View view = WebviewActivity.this.findViewById(R.id.webview);
         return (WebView)view;
      }

      @Override
      public Object invoke() {
         return this.findWebView();
      }
   }
}
