/*
 * Shows a dimmed, dialog-like screen that asks for the dongle to be connected and displays a long,
 * styled pairing guide. It closes with RESULT_OK in two ways: the OK button, or a
 * DcentDongleAttached event from the app's event bus. The screen listens to the bus only between
 * onResume and onPause, so an attach event posted while it is paused does not close it. The guide
 * is a single SpannableStringBuilder made from resource strings, with red, bold and underlined
 * ranges marked by offsets recorded while the text is appended.
 */
package com.zenmebex.dcent.wallet.dongle;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenmebex.dcent.wallet.MbwManager;
import com.zenmebex.dcent.wallet.R;
import com.zenmebex.dcent.wallet.activity.DcentTranslucentPortraitActivity;
import com.zenmebex.dcent.wallet.event.DcentDongleAttached;
import com.squareup.otto.Subscribe;

public class DcentDonglePairingGuideActivity extends DcentTranslucentPortraitActivity {
    @BindView(R.id.tv_dialog_title)
    TextView tvTitle;

    @BindView(R.id.tv_pairing_guide)
    TextView tvPairingGuide;

    /**
     * Both ways of closing set RESULT_OK, so the calling screen cannot tell from the result code
     * whether the user tapped OK or a dongle was attached.
     */
    @OnClick(R.id.btn_ok)
    public void OnOkButtonClick() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The window is dimmed to 0.75 behind the content before the layout is set;
        // ButterKnife.bind must follow setContentView because it looks up the views the layout has
        // just created.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
        setContentView(R.layout.dcent_pairing_guide_activity);
        ButterKnife.bind(this);
        super.onCreate(savedInstanceState);
        tvTitle.setText(getResources().getString(R.string.please_connect_dcent_dongle));
        tvPairingGuide.setText(getPairingGuide());
        // Lets the long guide scroll inside the TextView itself instead of growing the dialog.
        tvPairingGuide.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Every span starts at an offset captured before its text is appended and ends at the current
     * length, and SPAN_EXCLUSIVE_EXCLUSIVE keeps later appends from widening it, so changing the
     * order of appends moves the styling with it.
     */
    private SpannableStringBuilder getPairingGuide() {
        SpannableStringBuilder spbPairingGuide = new SpannableStringBuilder();
        String newLine = System.getProperty("line.separator");

        spbPairingGuide.append(getString(R.string.pairing_guide_row1)).append(newLine).append(newLine);
        spbPairingGuide.append(getString(R.string.pairing_guide_row2)).append(newLine).append(newLine);
        // Both starts capture the same offset: the red span closes after the precondition line,
        // but the first bold span stays open until row4, so it covers the precondition, row3, the
        // bluetooth note and row4.
        int redTextStart = spbPairingGuide.length();
        int boldTextStart;
        boldTextStart = spbPairingGuide.length();
        spbPairingGuide.append(getString(R.string.pairing_guide_precondition)).append(newLine);
        spbPairingGuide.setSpan(new ForegroundColorSpan(Color.RED), redTextStart, spbPairingGuide.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spbPairingGuide.append(getString(R.string.pairing_guide_row3)).append(newLine).append(newLine);
        // The underline covers the bluetooth note together with its two trailing line separators.
        int underlineTextStart = spbPairingGuide.length();
        spbPairingGuide.append(getString(R.string.pairing_guide_using_bluetooth)).append(newLine).append(newLine);
        spbPairingGuide.setSpan(new UnderlineSpan(), underlineTextStart, spbPairingGuide.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spbPairingGuide.append(getString(R.string.pairing_guide_row4)).append(newLine);
        spbPairingGuide.setSpan(new StyleSpan(Typeface.BOLD), boldTextStart, spbPairingGuide.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spbPairingGuide.append(getString(R.string.pairing_guide_row5)).append(newLine);
        spbPairingGuide.append(getString(R.string.pairing_guide_row6)).append(newLine);
        spbPairingGuide.append(getString(R.string.pairing_guide_row7)).append(newLine).append(newLine);
        // The same variable is reused for a second, separate bold span that covers only row8.
        boldTextStart = spbPairingGuide.length();
        spbPairingGuide.append(getString(R.string.pairing_guide_row8)).append(newLine);
        spbPairingGuide.setSpan(new StyleSpan(Typeface.BOLD), boldTextStart, spbPairingGuide.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spbPairingGuide.append(getString(R.string.pairing_guide_row9)).append(newLine);
        spbPairingGuide.append(getString(R.string.pairing_guide_row10)).append(newLine);
        spbPairingGuide.append(getString(R.string.pairing_guide_row11)).append(newLine);
        // The last row has no trailing separator, so the text does not end on a blank line.
        spbPairingGuide.append(getString(R.string.pairing_guide_row12));

        return spbPairingGuide;
    }

    @Override
    protected void onResume() {
        // Registering here and unregistering in onPause keeps each registration matched with one
        // removal across every resume and pause cycle.
        MbwManager.getInstance(this).getEventBus().register(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MbwManager.getInstance(this).getEventBus().unregister(this);
        super.onPause();
    }

    /**
     * Called by the bus on the main thread for any posted DcentDongleAttached event and closes the
     * guide the same way the OK button does.
     */
    @Subscribe
    public void dcentDongleUsbConnected(DcentDongleAttached dcentDongleAttached) {
        setResult(RESULT_OK);
        finish();
    }
}
