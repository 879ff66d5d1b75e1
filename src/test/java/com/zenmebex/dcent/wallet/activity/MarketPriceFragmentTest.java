/*
 * Opens the market tab from the unlocked main screen and checks its price list, a pull-to-refresh
 * and switching the market through a dialog. Prices and rates come from the servers the app is
 * configured with. The swipe test drives the SwipeRefreshLayout with synthetic touch events and
 * then calls its private listener by reflection. The Coinone test checks the choice is saved in
 * the "wapi_exchange_rates" preferences under "currentMarketName", and that the timestamp label
 * follows Coinone's own ticker time.
 */
package com.zenmebex.dcent.wallet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmebex.dcent.wallet.AppTest;
import com.zenmebex.dcent.wallet.R;

import org.junit.Test;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** The market tab: the price list, its swipe refresh and the choice of market. */
public class MarketPriceFragmentTest extends AppTest {

    /**
     * Each test starts from a freshly unlocked main screen and taps the market tab.
     */
    private DcentMain openMarketTab() {
        DcentMain main = unlockToMain().get();
        main.findViewById(R.id.navi_market_price).performClick();
        // Half a second of idling lets the tab's fragment transaction and first load run.
        idle(500);
        return main;
    }

    @Test
    public void listShowsTheMarketsTickers() {
        DcentMain main = openMarketTab();
        // Korbit is the market shown when no other has been chosen.
        assertEquals("Korbit", ((TextView) main.findViewById(R.id.tv_current_market)).getText().toString());
        String rows = texts(main.findViewById(R.id.rv_list));
        // Korbit's six coins, highest price first; Bitcoin: last 4,300,000 KRW, up 1.18 % from the day's first price
        assertTrue(rows, rows.contains("Bitcoin\nBTC/KRW\n4,300,000\n1.18%"));
        // A lower index in the joined text means Bitcoin's row comes first.
        assertTrue(rows, rows.indexOf("Bitcoin\n") < rows.indexOf("Ethereum\n"));
        assertTrue(rows, rows.contains("Ethereum Classic\nETC/KRW\n5,750\n-0.86%"));
        assertTrue(rows, rows.contains("Bitcoin Cash\nBCH/KRW\n"));
        // The adapter counts one more item than Korbit's six coins.
        assertEquals(7, ((RecyclerView) main.findViewById(R.id.rv_list)).getAdapter().getItemCount());
    }

    @Test
    public void swipeRefreshesThePrices() throws Exception {
        DcentMain main = openMarketTab();
        SwipeRefreshLayout swipe = main.findViewById(R.id.srl_marketprice);
        long now = SystemClock.uptimeMillis();
        // All events share one down time, as a single gesture; the finger lands at x 200, y 100.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
        // Sixteen moves, from y 150 to 900 in steps of 50, drag the finger down 800 pixels in
        // total, far enough for the layout to start a refresh.
        for (int y = 150; y <= 900; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 200, y, 0));
        }
        // Lifting at y 900 one second after the down ends the pull.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 200, 900, 0));
        idle(300);
        assertTrue(swipe.isRefreshing());
        // the layout calls its listener when its spinner animation ends; Robolectric draws no frames to end it
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private, so it is opened with setAccessible before it is read.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // the spinner stops when the fresh rates arrive
        waitUntil("the market rates", 10_000, () -> !swipe.isRefreshing());
        // The time label is shown once a refresh has loaded rates.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_latest_time).getVisibility());
        assertTrue(texts(main.findViewById(R.id.rv_list)).contains("Bitcoin\nBTC/KRW\n4,300,000"));
    }

    @Test
    public void choosingCoinoneListsItsTickers() {
        DcentMain main = openMarketTab();
        tap(main.findViewById(R.id.tv_current_market));
        View list = latestDialog().findViewById(R.id.lv_list);
        // The dialog's list text with its title line removed leaves one line per market.
        assertEquals("Korbit\nCoinone\n", texts(list).replace("Live market price\n", ""));
        tap(rowWith((ViewGroup) list, "Coinone"));
        assertEquals("Coinone", ((TextView) main.findViewById(R.id.tv_current_market)).getText().toString());
        // Coinone's ticker carries its own time (2019-01-01 00:00 UTC), Korbit's is the time of the fetch
        String coinoneTime = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(1546300800000L);
        TextView time = main.findViewById(R.id.tv_latest_time);
        waitUntil("Coinone's tickers", 10_000, () -> time.getText().toString().equals(coinoneTime));
        assertTrue(texts(main.findViewById(R.id.rv_list)).contains("Bitcoin\nBTC/KRW\n4,300,000\n1.18%"));
        // The choice is persisted, so Coinone stays selected after a restart.
        assertEquals("Coinone", app.getSharedPreferences("wapi_exchange_rates", 0).getString("currentMarketName", null));
        // Picking a market also closes the chooser dialog.
        assertFalse(latestDialog().isShowing());
    }

    private static View rowWith(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching the name plus a newline keeps one name from matching a longer row that
            // starts with it.
            if (texts(list.getChildAt(i)).startsWith(text + "\n")) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in\n" + texts(list));
    }
}
