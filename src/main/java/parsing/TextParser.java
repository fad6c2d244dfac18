package parsing;

import android.content.Context;

import consent.TextModel;

/**
 * One step of turning a text model into the shown text: takes the text made so far and returns it
 * with this step applied.
 */
public abstract class TextParser {

    public abstract CharSequence parse(Context context, TextModel textModel, CharSequence parsingText);
}
