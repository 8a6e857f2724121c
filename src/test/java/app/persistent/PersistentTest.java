/*
 * Checks the persistent map and set, and GapList. The map and set tests add to a version and
 * confirm the older one is unchanged, store keys whose hash codes collide, and compare versions
 * built in different orders; the GapList test runs the same steps on an ArrayList and compares the
 * two.
 */
package app.persistent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.calvarex.GapList;
import app.tabs.Key;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class PersistentTest {

  @Test
  void mapKeepsEveryVersionAndCollidingKeys() {
    // Aa and BB have the same String hash code, so every check below also covers two keys sharing
    // one hash.
    assertEquals("Aa".hashCode(), "BB".hashCode());
    PersistentHashMap one = PersistentHashMap.empty().put("Aa", 1);
    PersistentHashMap two = one.put("BB", 2);
    PersistentHashMap changed = two.put("Aa", 3);
    assertNull(one.get("BB"));
    assertEquals(1, two.get("Aa"));
    assertEquals(2, two.get("BB"));
    assertEquals(3, changed.get("Aa"));
    assertTrue(changed.containsKey("BB"));
    // Equality goes by contents: the same two entries put in the other order give an equal map.
    assertEquals(two, PersistentHashMap.empty().put("BB", 2).put("Aa", 1));
    assertNotEquals(two, changed);
  }

  @Test
  void mapWithManyKeysIsTheSameInAnyOrder() {
    PersistentHashMap up = PersistentHashMap.empty(), down = PersistentHashMap.empty();
    for (int i = 0; i < 300; i++) {
      // 300 keys, all multiples of 33, go into up in ascending order and into down in descending
      // order.
      up = up.put(i * 33, i);
      down = down.put((299 - i) * 33, 299 - i);
    }
    assertEquals(up, down);
    for (int i = 0; i < 300; i++) assertEquals(i, down.get(i * 33));
    // 1 is no multiple of 33, so it was never put.
    assertNull(up.get(1));
  }

  @Test
  void setKeepsEveryVersionAndCollidingElements() {
    PersistentHashSet one = PersistentHashSet.empty().add("Aa").add("x");
    PersistentHashSet two = one.add("BB");
    assertFalse(one.contains("BB"));
    assertTrue(two.contains("Aa") && two.contains("BB"));
    assertEquals(two, PersistentHashSet.empty().add("BB").add("x").add("Aa"));
    List<Object> seen = new ArrayList<>();
    two.iterator().forEachRemaining(seen::add);
    assertEquals(3, seen.size());
    assertTrue(seen.containsAll(List.of("Aa", "BB", "x")));
  }

  @Test
  void gapListInsertsSetsAndRemovesAnywhere() {
    GapList list = new GapList();
    List<Object> expected = new ArrayList<>();
    for (int i = 0; i < 20; i++) {
      // Each i goes to index i / 2, so inserts land in the middle of the list; the ArrayList takes
      // the same steps as the reference.
      list.insert(i / 2, i);
      expected.add(i / 2, i);
    }
    list.removeAt(0);
    expected.remove(0);
    list.removeRange(2, 5);
    expected.subList(2, 5).clear();
    list.insert(1, "in");
    expected.add(1, "in");
    // set hands back the element it replaced.
    assertEquals(expected.get(0), list.set(0, Key.NONE));
    expected.set(0, Key.NONE);
    List<Object> actual = new ArrayList<>();
    for (int i = 0; i < list.size(); i++) actual.add(list.get(i));
    assertEquals(expected, actual);
  }
}
