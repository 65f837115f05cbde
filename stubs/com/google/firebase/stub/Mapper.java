// Stand-in for the Firebase backend (not Google's code): maps objects to plain values and back.
package com.google.firebase.stub;

import com.google.firebase.Timestamp;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Plain values are String, Long, Double, Boolean, Map<String, Object>, List<Object> and, in
 * Firestore, Timestamp. Beans map through public getters/setters and public fields, honouring the
 * PropertyName, Exclude and ServerTimestamp annotations of either Firebase package.
 */
public final class Mapper {
    private Mapper() {}

    public static Object toPlain(Object o, boolean firestore) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Timestamp) return firestore ? o : ((Timestamp) o).toDate().getTime();
        if (o instanceof Date) return firestore ? new Timestamp((Date) o) : ((Date) o).getTime();
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            if (!firestore && d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) return (long) d;
            return d;
        }
        if (o instanceof Number) return ((Number) o).longValue();
        // Firebase's mapper rejects Character values; here they become one-character strings.
        if (o instanceof Character) return o.toString();
        if (o instanceof Enum) return ((Enum<?>) o).name();
        if (o instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            // Non-string keys become their String.valueOf text, where Firebase rejects maps with
            // non-string keys.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                Object v = toPlain(e.getValue(), firestore);
                if (v != null || firestore) out.put(String.valueOf(e.getKey()), v);
            }
            return out;
        }
        // Any Collection, a Set included, is written as a list, whereas Firebase's mapper accepts
        // only Lists.
        if (o instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object v : (Collection<?>) o) out.add(toPlain(v, firestore));
            return out;
        }
        // Arrays are written as lists here; Firebase's mapper throws on arrays and asks for Lists
        // instead.
        if (o.getClass().isArray()) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(o); i++) out.add(toPlain(java.lang.reflect.Array.get(o, i), firestore));
            return out;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Property p : properties(o.getClass()).values()) {
            if (p.getter == null && p.field == null) continue;
            Object v;
            try {
                v = p.getter != null ? p.getter.invoke(o) : p.field.get(o);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + p.name + " of " + o.getClass(), e);
            }
            // A null server-timestamp property gets this device's clock at mapping time, not the
            // server's commit time as in Firestore.
            if (v == null && p.serverTimestamp && firestore) v = Timestamp.now();
            Object plain = toPlain(v, firestore);
            if (plain != null || firestore) out.put(p.name, plain);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromPlain(Object plain, Type type) {
        return (T) convert(plain, type);
    }

    private static Object convert(Object v, Type type) {
        Class<?> raw = rawClass(type);
        if (v == null) {
            if (raw == int.class || raw == long.class || raw == short.class || raw == byte.class) return convert(0L, raw);
            if (raw == double.class || raw == float.class) return convert(0d, raw);
            if (raw == boolean.class) return false;
            return null;
        }
        if (raw == Object.class) return arrayLike(v);
        if (raw == String.class) return v instanceof String ? v : String.valueOf(v);
        if (raw == Boolean.class || raw == boolean.class) return v instanceof Boolean ? v : Boolean.parseBoolean(String.valueOf(v));
        if (raw == Integer.class || raw == int.class) return number(v).intValue();
        if (raw == Long.class || raw == long.class) return number(v).longValue();
        if (raw == Double.class || raw == double.class) return number(v).doubleValue();
        if (raw == Float.class || raw == float.class) return number(v).floatValue();
        if (raw == Short.class || raw == short.class) return number(v).shortValue();
        if (raw == Number.class) return number(v);
        if (raw == Date.class) return v instanceof Timestamp ? ((Timestamp) v).toDate() : v instanceof Date ? v : new Date(number(v).longValue());
        if (raw == Timestamp.class) return v instanceof Timestamp ? v : v instanceof Date ? new Timestamp((Date) v) : new Timestamp(new Date(number(v).longValue()));
        if (raw.isEnum()) {
            for (Object c : raw.getEnumConstants()) if (((Enum<?>) c).name().equals(v)) return c;
            // An unmatched enum name gives null here; Firebase throws instead.
            return null;
        }
        if (raw.isInstance(v) && !(v instanceof Map) && !(v instanceof List)) return v;
        if (Map.class.isAssignableFrom(raw)) {
            Type valueType = typeArgument(type, 1);
            Map<String, Object> out = raw == TreeMap.class ? new TreeMap<>() : new LinkedHashMap<>();
            Map<?, ?> in = v instanceof List ? indexMap((List<?>) v) : (Map<?, ?>) v;
            for (Map.Entry<?, ?> e : in.entrySet()) out.put(String.valueOf(e.getKey()), convert(e.getValue(), valueType));
            return out;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Type itemType = typeArgument(type, 0);
            Collection<Object> out = Set.class.isAssignableFrom(raw) ? new HashSet<>() : new ArrayList<>();
            Collection<?> in = v instanceof Map ? ((Map<?, ?>) v).values() : (Collection<?>) v;
            for (Object item : in) out.add(convert(item, itemType));
            return out;
        }
        if (!(v instanceof Map)) {
            throw new IllegalArgumentException("Can't convert " + v.getClass().getSimpleName() + " to " + raw.getName());
        }
        try {
            Constructor<?> ctor = raw.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object bean = ctor.newInstance();
            Map<String, Property> props = properties(raw);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Property p = props.get(String.valueOf(e.getKey()));
                // Keys with no matching property are skipped silently; Firebase logs a warning, or
                // throws for classes marked ThrowOnExtraProperties.
                if (p == null) continue;
                if (p.setter != null) p.setter.invoke(bean, convert(e.getValue(), p.setter.getGenericParameterTypes()[0]));
                else if (p.field != null && !Modifier.isFinal(p.field.getModifiers())) p.field.set(bean, convert(e.getValue(), p.field.getGenericType()));
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(raw.getName() + " has no no-argument constructor", e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot map to " + raw.getName(), e.getCause() != null ? e.getCause() : e);
        }
    }

    /** Firebase returns maps whose keys are 0..n-1 as lists. */
    public static Object arrayLike(Object v) {
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            boolean array = !m.isEmpty();
            int i = 0;
            // Only keys that are exactly "0", "1", "2" and so on, in that order, make a list here,
            // so the keys 0, 1, 3 stay a map; the Realtime Database also returns integer-keyed
            // maps as lists with null gaps when more than half the slots up to the largest key are
            // filled.
            for (Object k : m.keySet()) if (!String.valueOf(i++).equals(k)) { array = false; break; }
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), arrayLike(e.getValue()));
            return array ? new ArrayList<>(out.values()) : out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) v) out.add(arrayLike(item));
            return out;
        }
        return v;
    }

    private static Map<String, Object> indexMap(List<?> list) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) out.put(String.valueOf(i), list.get(i));
        return out;
    }

    private static Number number(Object v) {
        if (v instanceof Number) return (Number) v;
        if (v instanceof Timestamp) return ((Timestamp) v).toDate().getTime();
        if (v instanceof Date) return ((Date) v).getTime();
        // Strings are parsed as numbers, so a stored "12" fills an int field and "true" fills a
        // boolean one, where Firebase fails the conversion.
        return Double.parseDouble(String.valueOf(v));
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        if (type instanceof GenericArrayType) return Object[].class;
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (args.length > index) return args[index];
        }
        return Object.class;
    }

    static final class Property {
        String name;
        Method getter, setter;
        Field field;
        boolean serverTimestamp;
    }

    private static final Map<Class<?>, Map<String, Property>> cache = new java.util.concurrent.ConcurrentHashMap<>();

    static Map<String, Property> properties(Class<?> cls) {
        Map<String, Property> cached = cache.get(cls);
        if (cached != null) return cached;
        Map<String, Property> props = new LinkedHashMap<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || !Modifier.isPublic(m) || excluded(f)) continue;
                Property p = props.computeIfAbsent(name(f, f.getName()), Mapper::newProperty);
                if (p.field == null) p.field = f;
                p.serverTimestamp |= has(f, "ServerTimestamp");
            }
        }
        for (Method m : cls.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) continue;
            String n = m.getName();
            String bare = null;
            boolean getter = m.getParameterCount() == 0 && m.getReturnType() != void.class;
            if (getter && n.startsWith("get") && n.length() > 3) bare = n.substring(3);
            else if (getter && n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) bare = n.substring(2);
            else if (m.getParameterCount() == 1 && n.startsWith("set") && n.length() > 3) bare = n.substring(3);
            if (bare == null) continue;
            String name = name(m, decapitalize(bare));
            if (excluded(m)) continue;
            Property p = props.computeIfAbsent(name, Mapper::newProperty);
            p.serverTimestamp |= has(m, "ServerTimestamp");
            if (m.getName().startsWith("set")) { if (p.setter == null) p.setter = m; }
            else if (p.getter == null) p.getter = m;
        }
        cache.put(cls, props);
        return props;
    }

    private static Property newProperty(String name) {
        Property p = new Property();
        p.name = name;
        return p;
    }

    private static String decapitalize(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    private static boolean excluded(AccessibleObject member) {
        return has(member, "Exclude");
    }

    private static boolean has(AccessibleObject member, String simpleName) {
        for (Annotation a : member.getAnnotations()) {
            if (a.annotationType().getSimpleName().equals(simpleName) && a.annotationType().getName().startsWith("com.google.firebase.")) return true;
        }
        return false;
    }

    private static String name(AccessibleObject member, String fallback) {
        for (Annotation a : member.getAnnotations()) {
            if (a.annotationType().getSimpleName().equals("PropertyName") && a.annotationType().getName().startsWith("com.google.firebase.")) {
                try {
                    return (String) a.annotationType().getMethod("value").invoke(a);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return fallback;
    }
}
