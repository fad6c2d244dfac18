package consent.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.content.ContentLoader;
import app.network.GsonHolder;
import com.syvano.consentmodule.parsers.LinkParser;
import consent.ConditionsModel;
import consent.ConsentModel;
import consent.DetectionModel;
import consent.DetectionsModel;
import consent.FormatModel;
import consent.TextModel;
import consent.TextModelCopy;
import consent.TextModelInternal;
import model.ConsentItem;

/**
 * Reads the consent tree from a raw JSON resource and builds the list items. A node is kept only
 * when all its detectors hold. A detector checks the field its type names ("classnames": one of
 * the classes is present, "permissions": the app requests one of them, "customkey": the flag
 * registered under that key is true) and holds when the result equals its "value" (true if
 * absent). The root node shows open; other nodes with children start as closed headers.
 */
public class ItemProvider {
    private final ContentLoader loader;

    public ItemProvider(ContentLoader loader) {
        this.loader = loader;
    }

    public List<ConsentItem> load(Context context, int rawRes) throws Exception {
        DetectionsModel data;
        try (InputStream in = context.getResources().openRawResource(rawRes)) {
            data = GsonHolder.compactGson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), DetectionsModel.class);
        }

        Map<String, Boolean> results = new HashMap<>();
        if (data.getDetectors() != null) {
            for (DetectionModel detector : data.getDetectors()) {
                results.put(detector.getDefinition(), detect(context, detector));
            }
        }

        List<ConsentItem> items = new ArrayList<>();
        ConsentItem root = build(context, data.getInfo(), 0, results);
        if (root != null) {
            items.add(root);
        }
        return items;
    }

    private boolean detect(Context context, DetectionModel detector) throws PackageManager.NameNotFoundException {
        boolean found = false;
        if ("classnames".equals(detector.getType()) && detector.getClassNames() != null) {
            for (String className : detector.getClassNames()) {
                try {
                    Class.forName(className, false, context.getClassLoader());
                    found = true;
                    break;
                } catch (ClassNotFoundException ignored) {
                }
            }
        } else if ("permissions".equals(detector.getType()) && detector.getPermissions() != null) {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            List<String> requested = info.requestedPermissions != null ? Arrays.asList(info.requestedPermissions) : new ArrayList<>();
            for (String permission : detector.getPermissions()) {
                found |= requested.contains(permission);
            }
        } else if ("customkey".equals(detector.getType())) {
            found = ConsentRegistry.get().isSet(detector.getCustomKey());
        }
        return found == (detector.getValue() == null || detector.getValue());
    }

    /**
     * An unknown detector name counts as not holding.
     */
    private static boolean holds(List<String> detectors, Map<String, Boolean> results) {
        if (detectors != null) {
            for (String name : detectors) {
                if (!Boolean.TRUE.equals(results.get(name))) return false;
            }
        }
        return true;
    }

    private ConsentItem build(Context context, ConsentModel model, int depth, Map<String, Boolean> results) {
        if (model == null || !holds(model.getDetectors(), results)) {
            return null;
        }
        List<ConsentItem> children = new ArrayList<>();
        if (model.getChildren() != null) {
            for (ConsentModel child : model.getChildren()) {
                ConsentItem item = build(context, child, depth + 1, results);
                if (item != null) children.add(item);
            }
        }
        boolean expandable = !model.isRoot() && !children.isEmpty();
        return new ConsentItem(toInternal(context, model.getHeader(), results), toInternal(context, model.getBody(), results),
                children, expandable, !expandable, depth);
    }

    private TextModelInternal toInternal(Context context, TextModel model, Map<String, Boolean> results) {
        if (model == null) {
            return null;
        }
        List<CharSequence> bullets = new ArrayList<>();
        if (model.getBulletList() != null) {
            for (TextModel bullet : model.getBulletList()) {
                bullets.add(parse(context, bullet, bullet.getText(), results));
            }
        }
        return new TextModelInternal(parse(context, model, model.getText(), results),
                parse(context, model, model.getTextSecondary(), results), bullets,
                model.getTextColor(), model.getTextSize());
    }

    /**
     * Fills the format keys, styles the partial texts, then turns the link texts into links.
     */
    private CharSequence parse(Context context, TextModel model, String text, Map<String, Boolean> results) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        if (model.getAdditionalTexts() != null) {
            for (FormatModel format : model.getAdditionalTexts()) {
                text = text.replace(format.getFormatKey(), join(format, results));
            }
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (model.getPartialTexts() != null) {
            for (TextModelCopy part : model.getPartialTexts()) {
                int start = text.indexOf(part.getText());
                if (start == -1) continue;
                int end = start + part.getText().length();
                if (part.isBold()) {
                    builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (part.getTextColor() != 0) {
                    builder.setSpan(new ForegroundColorSpan(part.getTextColor()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (part.getTextSize() != 0) {
                    builder.setSpan(new AbsoluteSizeSpan(part.getTextSize(), true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return new LinkParser(loader.getEventLogger()).parse(context, model, builder);
    }

    /**
     * The texts of the conditions that hold, e.g. "A, B and C" with divider ", " and end prefix
     * " and ".
     */
    private static String join(FormatModel format, Map<String, Boolean> results) {
        List<String> texts = new ArrayList<>();
        if (format.getConditions() != null) {
            for (ConditionsModel condition : format.getConditions()) {
                if (holds(condition.getDetectors(), results)) texts.add(condition.getText());
            }
        }
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < texts.size(); i++) {
            if (i > 0) {
                String separator = i == texts.size() - 1 && format.getEndPrefix() != null ? format.getEndPrefix() : format.getDivider();
                joined.append(separator != null ? separator : "");
            }
            joined.append(texts.get(i));
        }
        return joined.toString();
    }
}
