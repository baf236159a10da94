/*
 * Tests small helper classes by building their input directly and asserting on the results. The
 * helpers covered are a read-only array collection, the key, value and entry views and iterators
 * of ArrayMap, an enum-backed list, one-call wrappers around Android APIs, and the reply path of
 * ChannelHandler. Two helpers build inputs. map fills an ArrayMap from alternating keys and
 * values. recorder makes a proxy that stores the last call made on it, so a wrapper that only
 * forwards one call can be checked without a real platform object. The tests share no state and
 * can run in any order.
 */
package dev.lormenix.vuln_notify_personal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.media.ImageReader;
import android.view.AttachedSurfaceControl;
import android.view.RoundedCorner;
import android.view.SurfaceControl;
import android.view.View;
import android.view.WindowInsets;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import app.alerts.ApiCompat;
import app.alerts.ChannelHandler;
import app.alerts.CornerCompat;
import app.collections.CollectionView;
import app.collections.ArrayMap;
import app.enums.EnumList;

import host.KeyEventCallback;

import java.lang.reflect.Proxy;
import java.time.DayOfWeek;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class PartsTest extends AppTestBase {
    /**
     * Reads the arguments two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
     * the last key. Pairs are put in argument order, and the view tests depend on that order,
     * since they compare toArray results position by position.
     */
    static ArrayMap map(Object... keysAndValues) {
        ArrayMap map = new ArrayMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** An implementation of the interface that records the method and arguments of the call it gets. */
    static <T> T recorder(Class<T> type, Object[] call) {
        // call[0] gets the method name and the arguments are copied from call[1] on, so call needs
        // one slot more than the argument count. A method with no arguments gets null here and
        // arraycopy would throw NullPointerException. Each call overwrites the last one. Every
        // method answers true: a void method ignores it, but a method returning another type, such
        // as toString, would fail with ClassCastException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, arguments) -> {
            call[0] = method.getName();
            System.arraycopy(arguments, 0, call, 1, arguments.length);
            return true;
        }));
    }

    @Test
    public void readOnlyArrayCollection() {
        String[] source = {"a", null, "b"};
        CollectionView view = new CollectionView(1, source);
        assertEquals(3, view.size());
        assertTrue(view.contains(null) && view.contains("b") && !view.contains("z"));
        assertTrue(view.containsAll(List.of("a", "b")) && !view.containsAll(List.of("a", "z")));
        Iterator<?> iterator = view.iterator();
        assertEquals("a", iterator.next());
        assertNull(iterator.next());
        // The test writes into the copy and then checks source[0], which proves toArray hands back
        // a fresh array rather than the backing one. The exact class must be Object[] even though
        // the source is a String[].
        Object[] copy = view.toArray();
        assertSame(Object[].class, copy.getClass());
        copy[0] = 1;
        assertEquals("a", source[0]);
        assertArrayEquals(source, view.toArray(new String[0]));
        // All six mutators are expected to throw UnsupportedOperationException with the same
        // message, including the bulk ones given a one-element list.
        List<Runnable> changes = List.of(() -> view.add("c"), () -> view.addAll(List.of("c")), view::clear,
                () -> view.remove("a"), () -> view.removeAll(List.of("a")), () -> view.retainAll(List.of("a")));
        for (Runnable change : changes) {
            assertEquals("Operation is not supported for read-only collection",
                    assertThrows(UnsupportedOperationException.class, change::run).getMessage());
        }
    }

    @Test
    public void valuesViewRemovesNeighbouringMatches() {
        // Keys a and b both hold x in neighbouring slots, so removeAll must not skip the entry
        // that moves into a just-emptied slot. d's x checks a later match. After removeAll only
        // c=y and e=z remain. After f=z is added, retainAll(z) drops c, leaving keys e and f in
        // that order.
        ArrayMap map = map("a", "x", "b", "x", "c", "y", "d", "x", "e", "z");
        Collection<?> values = map.values();
        assertTrue(values.contains("y") && !values.contains("q"));
        assertTrue(values.removeAll(List.of("x")));
        assertArrayEquals(new Object[]{"y", "z"}, values.toArray());
        map.put("f", "z");
        assertTrue(values.retainAll(List.of("z")));
        assertArrayEquals(new Object[]{"e", "f"}, map.keySet().toArray());
        // remove takes only the first match, e, and leaves f=z.
        assertTrue(values.remove("z"));
        assertEquals(Map.of("f", "z"), map);
        // A two-slot array for a one-element view expects the slot after the last element to be
        // set to null, as Collection.toArray(T[]) requires, which overwrites the second "q".
        assertArrayEquals(new String[]{"z", null}, values.toArray(new String[]{"q", "q"}));
    }

    @Test
    public void keyAndValueIteratorsRemove() {
        ArrayMap map = map("a", 1, "b", 2, "c", 3);
        Iterator<?> keys = map.keySet().iterator();
        // remove before any next, and a second remove after one next, must both throw
        // IllegalStateException.
        assertEquals("Call next() before removing an element.", assertThrows(IllegalStateException.class, keys::remove).getMessage());
        assertEquals("a", keys.next());
        assertEquals("b", keys.next());
        // After b is removed the iterator must still yield c, so removal may not make it skip the
        // following entry.
        keys.remove();
        assertThrows(IllegalStateException.class, keys::remove);
        assertEquals("c", keys.next());
        assertFalse(keys.hasNext());
        // A fresh values iterator removes a's entry, leaving only c=3.
        Iterator<?> values = map.values().iterator();
        values.next();
        values.remove();
        assertEquals(3, values.next());
        assertEquals(Map.of("c", 3), map);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void entryIteratorReadsWritesAndRemoves() {
        ArrayMap map = map("a", 1, "b", 2, "c", 3);
        Iterator<Map.Entry<Object, Object>> entries = map.entrySet().iterator();
        // The cast works only if the entry iterator is itself the Map.Entry for its current
        // position. The test reads and writes through the iterator object and expects that.
        Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) entries;
        String message = assertThrows(IllegalStateException.class, entry::getKey).getMessage();
        assertEquals("This container does not support retaining Map.Entry objects", message);
        entries.next();
        // setValue returns the old value 1 and writes 10 into the map, which the final map check
        // confirms.
        assertEquals(1, entry.setValue(10));
        assertEquals(new AbstractMap.SimpleEntry<>("a", 10), entry);
        // equals and hashCode must agree with AbstractMap.SimpleEntry, whose hash per the
        // Map.Entry contract is the key's hash XOR the value's hash.
        assertEquals(new AbstractMap.SimpleEntry<>("a", 10).hashCode(), entry.hashCode());
        entries.next();
        entries.remove();
        // After remove there is no current entry until the next call to next, so the entry reads
        // throw again.
        assertThrows(IllegalStateException.class, entry::getValue);
        assertEquals("c", entries.next().getKey());
        // Once next moves to c, the same object reports c's value 3.
        assertEquals(3, entry.getValue());
        assertFalse(entries.hasNext());
        assertEquals(Map.of("a", 10, "c", 3), map);
    }

    @Test
    public void enumEntriesList() {
        EnumList days = new EnumList(DayOfWeek.values());
        assertEquals(7, days.size());
        assertEquals(DayOfWeek.SUNDAY, days.get(6));
        // Index 7 is one past the last of seven days, and the message is expected in the form
        // "index: N, size: M".
        assertEquals("index: 7, size: 7", assertThrows(IndexOutOfBoundsException.class, () -> days.get(7)).getMessage());
        assertEquals(2, days.indexOf(DayOfWeek.WEDNESDAY));
        // The constants are distinct, so lastIndexOf gives the same answer as indexOf.
        assertEquals(2, days.lastIndexOf(DayOfWeek.WEDNESDAY));
        assertTrue(days.contains(DayOfWeek.FRIDAY));
        // Neither a constant of another enum nor a String holding a constant's name counts as a
        // match.
        assertFalse(days.contains(TimeUnit.DAYS));
        assertEquals(-1, days.lastIndexOf(TimeUnit.DAYS));
        assertEquals(-1, days.indexOf("MONDAY"));
        assertEquals(Arrays.asList(DayOfWeek.values()), days);
    }

    @Test
    public void apiCompatWrappers() throws Exception {
        PackageManager packages = app.getPackageManager();
        // Before installChrome no package is present, so the lookup throws NameNotFoundException.
        // After it, the stored versionName comes back.
        assertThrows(PackageManager.NameNotFoundException.class,
                () -> ApiCompat.getChromePackageInfo(packages, ApiCompat.noPackageInfoFlags()));
        installChrome("131.0");
        assertEquals("131.0", ApiCompat.getChromePackageInfo(packages, ApiCompat.noPackageInfoFlags()).versionName);
        assertEquals(0L, ApiCompat.noPackageInfoFlags().getValue());
        assertEquals(0L, ApiCompat.noResolveInfoFlags().getValue());
        // The three configuring calls must run before build(). The expected values are read back
        // from the built reader.
        ImageReader.Builder builder = ApiCompat.newImageReaderBuilder(64, 32);
        ApiCompat.limitMaxImages(builder);
        ApiCompat.setPrivateImageFormat(builder);
        ApiCompat.setGpuSampledUsage(builder);
        ImageReader reader = builder.build();
        assertEquals(7, reader.getMaxImages());
        assertEquals(34, reader.getImageFormat());
        assertEquals(256L, reader.getUsage());
        SurfaceControl.Builder surface = new SurfaceControl.Builder().setName("alerts");
        ApiCompat.showSurface(surface);
        assertTrue(surface.build().isValid());
        View view = new View(app);
        ApiCompat.disableAutoHandwriting(view);
        assertFalse(view.isAutoHandwritingEnabled());
        OnBackInvokedCallback back = () -> { };
        // registered holds the method name plus the two arguments, priority and callback, and the
        // test expects priority 0.
        Object[] registered = new Object[3];
        ApiCompat.registerBackCallback(recorder(OnBackInvokedDispatcher.class, registered), back);
        assertArrayEquals(new Object[]{"registerOnBackInvokedCallback", 0, back}, registered);
    }

    @Test
    public void cornerCompatWrappers() {
        RoundedCorner topLeft = new RoundedCorner(RoundedCorner.POSITION_TOP_LEFT, 16, 16, 16);
        RoundedCorner bottomRight = new RoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT, 24, 1000, 2000);
        // Only two of the four corners are set, so the other two getters are expected to give
        // null, as WindowInsets.getRoundedCorner does for an unset position.
        WindowInsets insets = new WindowInsets.Builder().setRoundedCorner(RoundedCorner.POSITION_TOP_LEFT, topLeft)
                .setRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT, bottomRight).build();
        assertEquals(topLeft, CornerCompat.getTopLeftCorner(insets));
        assertEquals(bottomRight, CornerCompat.getBottomRightCorner(insets));
        assertNull(CornerCompat.getTopRightCorner(insets));
        assertNull(CornerCompat.getBottomLeftCorner(insets));
        // Two slots hold the method name plus the single transaction argument.
        Object[] applied = new Object[2];
        SurfaceControl.Transaction transaction = new SurfaceControl.Transaction();
        CornerCompat.applyDrawTransaction(recorder(AttachedSurfaceControl.class, applied), transaction);
        assertArrayEquals(new Object[]{"applyTransactionOnDraw", transaction}, applied);
    }

    @Test
    public void keyEventReplyReachesTheWaitingCallback() throws Exception {
        Boolean[] handled = new Boolean[1];
        // A ChannelHandler wrapping a KeyEventCallback is itself wrapped in a second
        // ChannelHandler. The test expects a reply sent to the outer one to reach the lambda.
        ChannelHandler reply = new ChannelHandler(new ChannelHandler((KeyEventCallback) result -> handled[0] = result));
        reply.onReply(new JSONObject("{\"handled\":true}"));
        assertTrue(handled[0]);
        for (Object notHandled : new Object[]{null, new JSONObject("{\"handled\":false}"), new JSONObject("{}")}) {
            // The value is reset to null first. If a reply never reaches the callback, assertFalse
            // then unboxes null and fails with NullPointerException instead of passing on a stale
            // false.
            handled[0] = null;
            reply.onReply(notHandled);
            assertFalse(handled[0]);
        }
    }
}
