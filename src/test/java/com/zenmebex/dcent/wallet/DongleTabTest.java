/*
 * Drives the dongle tab of the main screen under Robolectric, always reached through
 * openDongleTab. One test reads the label and the firmware row, then renames the dongle through
 * the label's edit dialog and checks both the label view and the dongle object. The other test
 * clicks the list's second row and checks that a view intent is started while the language is
 * English and that nothing is started once it is French.
 */
package com.zenmebex.dcent.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmebex.dcent.host.Dongle;
import com.zenmebex.dcent.wallet.activity.DcentMain;

import org.junit.Test;

/** The dongle tab shows the dongle's label and firmware, renames the dongle and opens the buy page. */
public class DongleTabTest extends AppTest {

    /**
     * Unlocks into the main screen and clicks the tab's navigation item. It then advances the main
     * looper one second so the tab's label and list are filled before any test reads them.
     */
    private DcentMain openDongleTab() {
        DcentMain main = unlockToMain().get();
        main.findViewById(R.id.navi_dcent_manager).performClick();
        idle(1000);
        return main;
    }

    @Test
    public void showsAndRenamesTheDongle() {
        DcentMain main = openDongleTab();
        TextView label = main.findViewById(R.id.tv_current_hardware);
        assertEquals("DCENT", label.getText().toString());
        String rows = texts(main.findViewById(R.id.lv_list));
        assertTrue(rows, rows.contains(Dongle.FIRMWARE));

        // The rename dialog's input has no id to look up, so findEditText walks the dialog's decor
        // view to reach it.
        label.performClick();
        Dialog dialog = latestDialog();
        EditText edit = findEditText(dialog.getWindow().getDecorView());
        // The label takes 10 characters at most.
        edit.setText("Office-Dongle");
        // The cut happens while the text is being set, so the shortened value is already visible
        // before the dialog is confirmed.
        assertEquals("Office-Don", edit.getText().toString());
        // button1 is the dialog's positive button. The new label is not applied at once, so the
        // test polls the view with waitUntil and only then checks that the dongle object holds the
        // same value.
        dialog.findViewById(android.R.id.button1).performClick();
        waitUntil("the new label", () -> "Office-Don".equals(label.getText().toString()));
        assertEquals("Office-Don", dongle.getLabel());
    }

    @Test
    public void buyNewOpensThePageOfTheLanguage() {
        DcentMain main = openDongleTab();
        ListView rows = main.findViewById(R.id.lv_list);
        // The phone's language (English here) chooses the page.
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        // getNextStartedActivity removes the intent it returns, so the null read after the second
        // click can only mean that the second click started nothing.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(app.getString(R.string.dcentmanager_buynew_url_en), page.getDataString());

        // There is no page for other languages.
        mbw().setLanguage("fr");
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Searches depth-first, checking the view itself before its children in index order, and
     * returns the first EditText it finds. It returns null when the tree holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
