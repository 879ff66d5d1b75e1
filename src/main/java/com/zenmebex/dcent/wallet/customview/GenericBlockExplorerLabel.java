package com.zenmebex.dcent.wallet.customview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import com.zenmebex.dcent.wallet.util.BlockExplorer;

/**
 * A text that names something a block explorer can show (an address, a transaction). Once a
 * block explorer is set, the text is underlined and a tap opens the explorer's page in a browser.
 */
public abstract class GenericBlockExplorerLabel extends AppCompatTextView {
    private BlockExplorer blockExplorer;

    public GenericBlockExplorerLabel(Context context) {
        super(context);
    }

    public GenericBlockExplorerLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GenericBlockExplorerLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The bare text the link is made for. */
    protected abstract String getLinkText();

    /** The text as shown. */
    protected abstract String getFormattedLinkText();

    /** The explorer's page for the link text. */
    protected abstract String getLinkURL(BlockExplorer blockExplorer);

    protected void update_ui() {
        String text = getFormattedLinkText();
        if (blockExplorer == null || text == null) {
            setText(text);
            return;
        }
        SpannableString underlined = new SpannableString(text);
        underlined.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        setText(underlined);
    }

    protected void setHandler(BlockExplorer blockExplorer) {
        this.blockExplorer = blockExplorer;
        if (blockExplorer == null) {
            setOnClickListener(null);
            setClickable(false);
        } else {
            setOnClickListener(v -> openExplorer());
        }
        update_ui();
    }

    private void openExplorer() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getLinkURL(blockExplorer)));
        if (!(getContext() instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException ignore) {
            // No browser on this device: the label stays a plain text.
        }
    }
}
