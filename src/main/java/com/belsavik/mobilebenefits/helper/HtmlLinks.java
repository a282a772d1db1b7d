/*
 * Turns server HTML into styled text whose links first open a confirmation dialog, titled with the
 * link's visible text. The browser gets an ACTION_VIEW intent only when the user presses the
 * positive button. Before parsing, list tags are rewritten into bulleted paragraphs, and the
 * compact Html renderer reads the rewritten markup.
 */
package com.belsavik.mobilebenefits.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.dialogs.CustomAlertDialog;

public class HtmlLinks {
    public static CharSequence toClickableLinks(String html, final ScreenActivity screen) {
        Spanned currentText = Html.fromHtml(replaceListTags(html), Html.FROM_HTML_MODE_COMPACT);
        SpannableStringBuilder messageText = new SpannableStringBuilder(currentText);

        // Each URLSpan is replaced by a ClickableSpan over the same range with the same flags, so
        // the link keeps its extent but its click now goes through the dialog.
        for (final URLSpan link : messageText.getSpans(0, currentText.length(), URLSpan.class)) {
            final int start = messageText.getSpanStart(link);
            final int end = messageText.getSpanEnd(link);
            final int flags = messageText.getSpanFlags(link);
            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    CustomAlertDialog dialog = new CustomAlertDialog();
                    Uri uri = Uri.parse(link.getURL());
                    // Read from the builder when the link is clicked, so the dialog title is the
                    // words the user tapped rather than the URL.
                    String linkText = messageText.subSequence(start, end).toString();
                    final Context context = view.getContext();
                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    // The positive action closes the dialog before it starts the browser intent
                    // from the view's context.
                    dialog.configure(linkText, context.getString(R.string.externallink_dialogmessage), (callingDialog, which) -> {
                        callingDialog.dismiss();
                        context.startActivity(browserIntent);
                    }, context.getString(android.R.string.ok), context.getString(android.R.string.cancel));
                    screen.showDialogFragment(dialog);
                }
            };
            // URLSpan is itself a ClickableSpan, so leaving it on the range would keep a second
            // click target that opens the link without the dialog.
            messageText.removeSpan(link);
            messageText.setSpan(clickable, start, end, flags);
        }
        return messageText;
    }

    public static String replaceListTags(String html) {
        // Only exact tag pairs with nothing between them are matched. For example,
        // <ul><li>A</li><li>B</li></ul> becomes <p>, a tab, a bullet and A, then </p>, the same
        // again for B, and a final </p>. Spaces between the tags or attributes on them leave the
        // markup unchanged.
        String bullet = "<p>" + '\t' + '\u2022' + ' ';
        html = html.replace("<ul>" + "<li>", bullet);
        html = html.replace("</li>" + "<li>", "</p>" + bullet);
        html = html.replace("</li>" + "</ul>", "</p>");
        return html;
    }
}
