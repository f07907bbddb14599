// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database SDK). The
// SDK isn't served here, so this keeps one in-memory tree for the whole process: inner nodes are
// maps sorted in Firebase key order, leaves are Long, Double, String or Boolean. Listeners are kept
// here too and are called back on the main looper whenever what they watch changes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    static final Object LOCK = new Object();
    private static Object tree;
    private static final List<Registration> registrations = new ArrayList<>();

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;

    // Keys that read as 32-bit integers come first, in numeric order; then the others as strings.
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(split(path));
    }

    /**
     * Path segments are not checked here, so ".", "#", "$", "[" or "]" in a path are accepted; the
     * Firebase SDK throws DatabaseException for them.
     */
    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    private static Integer asInt(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Unique keys whose string order is their creation order: 8 chars of time, 12 of randomness
    // that is incremented when two keys fall in the same millisecond.
    static synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        } else {
            lastPushTime = now;
            for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
        }
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(id);
    }

    // Writes every path of the update, then tells the listeners whose view changed.
    static void write(List<String> base, Map<String, Object> update) {
        synchronized (LOCK) {
            for (Map.Entry<String, Object> e : update.entrySet()) {
                List<String> path = new ArrayList<>(base);
                path.addAll(split(e.getKey()));
                tree = put(tree, path, 0, normalize(e.getValue()));
            }
            for (Registration r : registrations) {
                Object now = r.query.result();
                if (r.value != null && !Objects.equals(r.last, now)) {
                    post(r.value, new DataSnapshot(r.query.key(), now));
                } else if (r.child != null) {
                    childEvents(r.child, r.last, now);
                }
                r.last = now;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        if (value == null && !(node instanceof Map)) return node;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>(KEY_ORDER);
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    // Stored as the database returns it: whole numbers as Long, other numbers as Double, maps
    // without their null entries (an empty map is no node), anything else (e.g. Editable) as text.
    private static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Double) return v;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof Map) {
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        // In this stub any other object, including a custom class or a List, is stored as its
        // toString() text. The Firebase SDK instead maps a custom class's public fields and
        // getters into child nodes, stores a List under index keys, and throws DatabaseException
        // for types it can't map.
        return v.toString();
    }

    // A copy of the node at the path; maps become LinkedHashMaps in key order.
    static Object read(List<String> path) {
        synchronized (LOCK) {
            Object node = tree;
            for (String key : path) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
            return copy(node);
        }
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
        return out;
    }

    // Firebase value order: missing, false, true, numbers, strings, then maps.
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }

    static void addListener(Query query, ValueEventListener value, ChildEventListener child, boolean keep) {
        synchronized (LOCK) {
            Object now = query.result();
            if (keep) registrations.add(new Registration(query, value, child, now));
            if (value != null) post(value, new DataSnapshot(query.key(), now));
            else childEvents(child, null, now);
        }
    }

    // The listener hears of no more changes at this path, whichever of its queries it was added to.
    static void removeListener(List<String> path, Object listener) {
        synchronized (LOCK) {
            for (Iterator<Registration> i = registrations.iterator(); i.hasNext(); ) {
                Registration r = i.next();
                // Registrations are matched only by path and listener identity, so this also
                // removes the listener from ordered or limited queries at the same path.
                if (r.query.path.equals(path) && (r.value == listener || r.child == listener)) i.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void childEvents(final ChildEventListener l, Object before, Object after) {
        Map<String, Object> b = before instanceof Map ? (Map<String, Object>) before : Collections.<String, Object>emptyMap();
        Map<String, Object> a = after instanceof Map ? (Map<String, Object>) after : Collections.<String, Object>emptyMap();
        for (Map.Entry<String, Object> e : b.entrySet()) {
            if (!a.containsKey(e.getKey())) {
                final DataSnapshot snap = new DataSnapshot(e.getKey(), e.getValue());
                main().post(new Runnable() {
                    @Override
                    public void run() {
                        l.onChildRemoved(snap);
                    }
                });
            }
        }
        String prev = null;
        for (Map.Entry<String, Object> e : a.entrySet()) {
            final Object old = b.get(e.getKey());
            final DataSnapshot snap = new DataSnapshot(e.getKey(), e.getValue());
            final String previous = prev;
            if (old == null || !old.equals(e.getValue())) {
                main().post(new Runnable() {
                    @Override
                    public void run() {
                        if (old == null) l.onChildAdded(snap, previous);
                        else l.onChildChanged(snap, previous);
                    }
                });
            }
            prev = e.getKey();
        }
    }

    private static void post(final ValueEventListener l, final DataSnapshot snap) {
        main().post(new Runnable() {
            @Override
            public void run() {
                l.onDataChange(snap);
            }
        });
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        Object last;

        Registration(Query query, ValueEventListener value, ChildEventListener child, Object last) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.last = last;
        }
    }
}
