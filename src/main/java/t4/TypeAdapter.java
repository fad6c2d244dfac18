package t4;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the row types of a RecyclerView adapter. Types keep the order they were added in,
 * and each type covers one row, or one row per element of its list.
 */
public class TypeAdapter {
    private final Map<Integer, ItemType> types;

    private TypeAdapter(Map<Integer, ItemType> types) {
        this.types = types;
        for (ItemType type : types.values()) {
            type.owner = this;
        }
    }

    public boolean hasType(int typeId) {
        return types.containsKey(typeId);
    }

    public ItemType getType(int typeId) {
        return types.get(typeId);
    }

    /**
     * Removes the type and returns the first and last adapter positions it covered (inclusive).
     */
    public int[] removeType(int typeId) {
        ItemType type = types.get(typeId);
        int first = type.getPosition();
        int[] range = {first, first + type.size() - 1};
        types.remove(typeId);
        type.owner = null;
        return range;
    }

    public int getItemCount() {
        int count = 0;
        for (ItemType type : types.values()) {
            count += type.size();
        }
        return count;
    }

    public int getItemViewType(int position) {
        return typeAt(position).getTypeId();
    }

    public ItemType getTypeForHolder(Class<?> holderClass) {
        for (ItemType type : types.values()) {
            if (type.getHolderClass() == holderClass) {
                return type;
            }
        }
        return null;
    }

    public boolean hasHolderClass(Class<?> holderClass) {
        return getTypeForHolder(holderClass) != null;
    }

    int positionOf(ItemType itemType) {
        int position = 0;
        for (ItemType type : types.values()) {
            if (type == itemType) {
                return position;
            }
            position += type.size();
        }
        return -1;
    }

    private ItemType typeAt(int position) {
        for (ItemType type : types.values()) {
            if (position < type.size()) {
                return type;
            }
            position -= type.size();
        }
        throw new IndexOutOfBoundsException("No row type at position " + position);
    }

    public static class Builder {
        private final Map<Integer, ItemType> types = new LinkedHashMap<>();

        public Builder add(int typeId, Class<?> holderClass, int layoutId, Object data) {
            types.put(typeId, new ItemType(typeId, holderClass, layoutId, data, false));
            return this;
        }

        /**
         * One row per element. The list is kept, not copied, so the rows follow its changes.
         */
        public Builder addAll(int typeId, Class<?> holderClass, int layoutId, List<?> data) {
            types.put(typeId, new ItemType(typeId, holderClass, layoutId, data != null ? data : new ArrayList<>(), true));
            return this;
        }

        public TypeAdapter build() {
            return new TypeAdapter(types);
        }
    }
}
