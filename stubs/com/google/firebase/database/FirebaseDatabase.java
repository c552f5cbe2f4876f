/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase.database), which no
 * registry serves. It is the server as well: one JSON tree held in memory, read at start from the
 * file that the system property "firebase.database" names and written back to that file after
 * each change. Listeners are told on the main looper, never inside the call that caused them.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    /** Firebase's key order: keys that are 32-bit integers first, by value, then the rest as text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asInt(a), ib = asInt(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private final File file;
    private final Map<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<Query.Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long lastPushTime;
    private int pushCount;

    private FirebaseDatabase(File file) {
        this.file = file;
        if (file != null && file.isFile()) {
            try {
                Object data = fromJson(JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                if (data instanceof Map) root.putAll((Map<String, Object>) data);
            } catch (IOException e) {
                throw new DatabaseException("cannot read " + file + ": " + e);
            }
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            // With no property set, nothing is ever saved and the tree lasts only as long as the
            // process, where the real client syncs with a server.
            String name = System.getProperty("firebase.database");
            instance = new FirebaseDatabase(name == null || name.isEmpty() ? null : new File(name));
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts;
    }

    private static Integer asInt(String key) {
        try {
            return key.matches("-?[0-9]{1,10}") ? Integer.valueOf(key) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A new key, unique and later in key order than every key this process made before. */
    synchronized String newPushKey() {
        // The last twelve characters count the keys made in the same millisecond, starting from
        // zero, where the real client fills them with random characters.
        long now = System.currentTimeMillis();
        pushCount = now == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now >>>= 6) key[i] = PUSH_CHARS.charAt((int) (now & 63));
        long rest = pushCount;
        for (int i = 19; i >= 8; i--, rest >>>= 6) key[i] = PUSH_CHARS.charAt((int) (rest & 63));
        return new String(key);
    }

    /** A copy of the value at the path: a sorted map, a String, Boolean, Long or Double, or null. */
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String part : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(part);
        }
        return copy(node);
    }

    /** Sets each path (relative to base) to its value in one change, then saves and tells listeners. */
    synchronized void write(List<String> base, Map<String, Object> updates) {
        for (Map.Entry<String, Object> update : updates.entrySet()) {
            List<String> path = new ArrayList<>(base);
            path.addAll(split(update.getKey()));
            put(root, path, 0, normalise(update.getValue()));
        }
        save();
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            if (registration.once) continue;
            Object value = registration.query.view(read(registration.query.path));
            if (!Objects.equals(value, registration.delivered)) deliver(registration, value);
        }
    }

    private static void put(Map<String, Object> node, List<String> path, int i, Object value) {
        if (path.isEmpty()) {
            node.clear();
            if (value instanceof Map) node.putAll((Map<String, Object>) value);
            return;
        }
        String key = path.get(i);
        if (i == path.size() - 1) {
            if (value == null) node.remove(key);
            else node.put(key, value);
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (value == null) return;
            child = new TreeMap<String, Object>(KEY_ORDER);
            node.put(key, child);
        }
        put((Map<String, Object>) child, path, i + 1, value);
        if (((Map<?, ?>) child).isEmpty()) node.remove(key);
    }

    /** Maps become sorted maps without empty branches, ints become Longs, floats Doubles. */
    private static Object normalise(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalise(entry.getValue());
                if (child != null) map.put(String.valueOf(entry.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        // Lists and model objects are rejected here, while the real client stores a list as
        // children keyed by index and maps an object through its getters and fields.
        throw new DatabaseException("Unsupported type: " + value.getClass().getName());
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            map.put(entry.getKey(), copy(entry.getValue()));
        }
        return map;
    }

    private static Object fromJson(JsonElement json) {
        if (json.isJsonObject()) {
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), fromJson(entry.getValue()));
            }
            return normalise(map);
        }
        if (!json.isJsonPrimitive()) return null;
        JsonPrimitive value = json.getAsJsonPrimitive();
        if (value.isBoolean()) return value.getAsBoolean();
        if (value.isString()) return value.getAsString();
        String number = value.getAsString();
        return number.matches("-?[0-9]+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }

    private void save() {
        if (file == null) return;
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            Files.write(file.toPath(), gson.toJson(root).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new DatabaseException("cannot write " + file + ": " + e);
        }
    }

    synchronized void add(Query.Registration registration) {
        registrations.add(registration);
        deliver(registration, registration.query.view(read(registration.query.path)));
    }

    synchronized void remove(Query query, ValueEventListener listener) {
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.query.removedBy(query)) {
                registrations.remove(registration);
            }
        }
    }

    private void deliver(Query.Registration registration, Object value) {
        registration.delivered = value;
        DataSnapshot snapshot = registration.query.snapshot(value);
        mainHandler.post(() -> {
            boolean live;
            synchronized (this) {
                live = registrations.contains(registration);
                if (registration.once) registrations.remove(registration);
            }
            if (live) registration.listener.onDataChange(snapshot);
        });
    }
}
