package parsing;

import android.content.Context;

import consent.TextModel;

/**
 * One step that turns a consent text model's text into styled text.
 */
public abstract class TextParser {

    public abstract CharSequence parse(Context context, TextModel textModel, CharSequence parsingText);
}
