/*
 * Formats a date as abbreviated month, two-digit day and full year in the first locale of the
 * context's configuration, and returns an empty string when no context is given.
 */
package com.talrevex.ankit.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.os.ConfigurationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateExtensionsKt {

   public static final String formatDate(Date date, Context context) {
      if(context != null) {
         Resources resources = context.getResources();
         Locale locale = ConfigurationCompat.getLocales(resources.getConfiguration()).get(0);
         // The three-letter "yyy" prints the full year, as any year pattern not exactly two
         // letters long does; "dd" zero-pads the day.
         return (new SimpleDateFormat("MMM dd, yyy", locale)).format(date);
      } else {
         return "";
      }
   }
}
