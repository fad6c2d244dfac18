/*
 * Provides a single footer row inflated from consent_item_footer. getItemCount is fixed at 1, so
 * the footer always appears exactly once. The row has no data, so onBindViewHolder does nothing.
 */
package consent.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syvano.consentmodule.R;

public class FooterAdapter extends RecyclerView.Adapter<FooterAdapter.FooterHolder> {

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public void onBindViewHolder(FooterHolder holder, int position) {
    }

    @NonNull
    @Override
    public FooterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FooterHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.consent_item_footer, parent, false));
    }

    /**
     * Only holds the inflated footer view.
     */
    static class FooterHolder extends RecyclerView.ViewHolder {
        public FooterHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
