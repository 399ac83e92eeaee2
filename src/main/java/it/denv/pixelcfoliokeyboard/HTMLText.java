package it.denv.pixelcfoliokeyboard;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

/**
 * Text turned from HTML, with its links kept as spans that a LinkMovementMethod can follow.
 */
public class HTMLText {
    private final Spanned text;

    public HTMLText(final String html, final Context context) {
        text = Html.fromHtml(html);
    }

    public Spanned getText() {
        return text;
    }
}
