/*
 * Turns each configured link phrase inside consent text into a clickable URL span. A click opens
 * the URL through URLSpan. The link's event is then logged through the EventLogger, when a logger
 * is given.
 */
package com.syvano.consentmodule.parsers;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;

import java.util.List;

import app.content.EventLogger;

import consent.LinkModel;
import consent.TextModel;

import parsing.TextParser;

public class LinkParser extends TextParser {

    private final EventLogger clickHandler;

    public LinkParser(EventLogger clickHandler) {
        this.clickHandler = clickHandler;
    }

    @Override
    public CharSequence parse(Context context, TextModel textModel, CharSequence parsingText) {
        List<LinkModel> links = textModel.getLinks();

        // With no links, the input is returned unchanged rather than wrapped in a spannable.
        if (links == null || links.size() == 0) {
            return parsingText;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(parsingText);
        String textString = parsingText.toString();

        for (LinkModel link : links) {
            String linkText = link.getText();
            String linkUrl = link.getLink();

            // Only the first occurrence gets a span. For example, in "Read our Privacy Policy" the
            // phrase "Privacy Policy" spans 9 to 23.
            int linkStart = textString.indexOf(linkText);

            // Phrases not found in the text and links without a URL are skipped silently.
            if (linkStart == -1 || TextUtils.isEmpty(linkUrl)) continue;

            int linkEnd = linkStart + linkText.length();

            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge outside the link.
            builder.setSpan(
                    new URLSpan(linkUrl) {
                        @Override
                        public void onClick(View widget) {
                            // super opens the URL first. The event is logged afterwards, and only
                            // when the link defines one.
                            super.onClick(widget);
                            if (clickHandler != null && !TextUtils.isEmpty(link.getEvent())) {
                                clickHandler.logEvent(link.getEvent());
                            }
                        }
                    },
                    linkStart,
                    linkEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        return builder;
    }
}
