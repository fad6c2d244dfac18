package t4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The row-type registry maps adapter positions to types and data, following its live lists. */
public class TypeAdapterTest {
    static class Header {}
    static class Row {}

    @Test
    public void positionsFollowTheTypesAndTheirLists() {
        List<String> rows = new ArrayList<>(Arrays.asList("a", "c", "d"));
        TypeAdapter adapter = new TypeAdapter.Builder()
                .add(1, Header.class, 0, "head")
                .addAll(6, Row.class, 0, rows)
                .build();

        assertEquals(4, adapter.getItemCount());
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(6, adapter.getItemViewType(3));
        assertEquals("head", adapter.getTypeForHolder(Header.class).getData(0));
        assertEquals("c", adapter.getTypeForHolder(Row.class).getData(2));
        assertEquals(1, adapter.getType(6).getPosition());

        rows.add(1, "b");
        assertEquals(5, adapter.getItemCount());
        assertEquals(2, adapter.getType(6).getPositionOf("b"));
        rows.remove("c");
        // A removed value still reports the row it had in the sorted list.
        assertEquals(3, adapter.getType(6).getPositionOf("c"));

        assertArrayEquals(new int[]{1, 3}, adapter.removeType(6));
        assertFalse(adapter.hasType(6));
        assertFalse(adapter.hasHolderClass(Row.class));
        assertEquals(1, adapter.getItemCount());
    }
}
