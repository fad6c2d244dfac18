/*
 * Title row that binds the item's title model, which must be present, using the depth-based title
 * colour and size from BaseItemHolder.
 */
package consent.list;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syvano.consentmodule.R;

import java.util.Objects;

import model.ConsentItem;
import util.Tracker;

class TitleHolder extends BaseItemHolder {

    private final TextView title;

    public TitleHolder(@NonNull View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.consent_title);
    }

    @Override
    public void bind(ConsentItem item) {
        bindText(title, Objects.requireNonNull(item.getTitle()), item.getDepth());
        Tracker.track(itemView, 0, item.getDepth());
    }
}
