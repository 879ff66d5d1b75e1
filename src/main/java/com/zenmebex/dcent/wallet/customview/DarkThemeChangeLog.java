/*
 * Shows the changelog with a fixed dark stylesheet: white text on dark gray, light blue links, and
 * tighter spacing for headings and lists.
 */
package com.zenmebex.dcent.wallet.customview;

import android.content.Context;

import de.cketti.library.changelog.ChangeLog;

public class DarkThemeChangeLog extends ChangeLog {

    /**
     * Passed to the ChangeLog constructor as the CSS for the changelog page.
     */
    public static final String DARK_THEME_CSS = "body { color: #ffffff; background-color: #282828; }\n" +
            " h1 { padding-bottom: 2px; margin-bottom:0px; line-height:100%; } \n" +
            " ul{ margin-top:1px; }\n" +
            " a{ color: #5fcbf2; }\n" +
            "h1 { margin-left: 0px; font-size: 1.2em; }\n"+
            "li { margin-left: 0px; }\n" +
            "ul { padding-left: 2em; }";

    public DarkThemeChangeLog(Context context) {
        super(context,DARK_THEME_CSS);
    }
}
