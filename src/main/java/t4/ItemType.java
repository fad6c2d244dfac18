package t4;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * One row type of a TypeAdapter: its holder class, its layout and its data (one value, or a list
 * giving one row per element).
 */
public class ItemType {
    private final int typeId;
    private final Class<?> holderClass;
    private final int layoutId;
    private final boolean isList;
    private Object data;
    TypeAdapter owner;

    ItemType(int typeId, Class<?> holderClass, int layoutId, Object data, boolean isList) {
        this.typeId = typeId;
        this.holderClass = holderClass;
        this.layoutId = layoutId;
        this.data = data;
        this.isList = isList;
    }

    int getTypeId() {
        return typeId;
    }

    Class<?> getHolderClass() {
        return holderClass;
    }

    int size() {
        return isList ? ((List<?>) data).size() : 1;
    }

    /**
     * Adapter position of the first row of this type.
     */
    public int getPosition() {
        return owner.positionOf(this);
    }

    /**
     * Adapter position of the row showing the value. A value no longer in a sorted list gives the
     * position it had, that is the place it would be sorted into.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int getPositionOf(Object value) {
        if (!isList) {
            return getPosition();
        }
        List<?> list = (List<?>) data;
        int index = list.indexOf(value);
        if (index < 0) {
            index = 0;
            for (Object element : list) {
                if (((Comparable) element).compareTo(value) < 0) {
                    index++;
                }
            }
        }
        return getPosition() + index;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * The value shown at the given adapter position.
     */
    public Object getData(int position) {
        return isList ? ((List<?>) data).get(position - getPosition()) : data;
    }

    public View inflate(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(layoutId, parent, false);
    }

    /**
     * Holders are inner classes of the adapter, built through their (adapter, View) constructor.
     */
    public RecyclerView.ViewHolder createViewHolder(RecyclerView.Adapter<?> adapter, View view) {
        try {
            return (RecyclerView.ViewHolder) holderClass.getConstructor(holderClass.getEnclosingClass(), View.class).newInstance(adapter, view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + holderClass.getName(), e);
        }
    }
}
