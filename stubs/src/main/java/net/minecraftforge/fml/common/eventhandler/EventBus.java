// Stand-in for Forge 1.12.2's EventBus: dispatches posted events to @SubscribeEvent methods.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EventBus {
    private static final class Handler {
        final Object target;      // the instance, or null for a static method
        final Method method;
        final Class<?> eventType;
        final Type genericFilter; // type argument of a GenericEvent parameter, or null
        final EventPriority priority;
        final boolean receiveCanceled;
        final long order;

        Handler(Object target, Method method, Type genericFilter, SubscribeEvent ann, long order) {
            this.target = target;
            this.method = method;
            this.eventType = method.getParameterTypes()[0];
            this.genericFilter = genericFilter;
            this.priority = ann.priority();
            this.receiveCanceled = ann.receiveCanceled();
            this.order = order;
        }

        boolean accepts(Event event) {
            if (!eventType.isInstance(event)) return false;
            if (genericFilter != null && event instanceof GenericEvent) {
                return genericFilter.equals(((GenericEvent<?>) event).getGenericType());
            }
            return true;
        }
    }

    private final Map<Object, List<Handler>> byTarget = new IdentityHashMap<>();
    private final Map<Class<?>, List<Handler>> cache = new ConcurrentHashMap<>();
    private long nextOrder;

    /** Registers an object's instance handlers, or a Class's static handlers. */
    public synchronized void register(Object target) {
        if (target == null || byTarget.containsKey(target)) return;
        boolean statics = target instanceof Class;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        List<Handler> found = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = statics ? null : c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            Arrays.sort(methods, Comparator.comparing(Method::toGenericString));
            for (Method m : methods) {
                SubscribeEvent ann = m.getAnnotation(SubscribeEvent.class);
                if (ann == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
                if (!seen.add(m.getName() + Arrays.toString(m.getParameterTypes()))) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + m
                            + " must take exactly one Event argument");
                }
                m.setAccessible(true);
                found.add(new Handler(statics ? null : target, m, genericFilter(m), ann, nextOrder++));
            }
        }
        byTarget.put(target, found);
        cache.clear();
    }

    public synchronized void unregister(Object target) {
        if (target != null && byTarget.remove(target) != null) cache.clear();
    }

    /** Runs the handlers in priority order; returns true when the event ended up cancelled. */
    public boolean post(Event event) {
        for (Handler h : handlersFor(event.getClass())) {
            if (!h.accepts(event)) continue;
            if (event.isCanceled() && !h.receiveCanceled) continue;
            try {
                // A throwing handler's error goes straight on here, where Forge first passes it to
                // the bus's exception handler.
                h.method.invoke(h.target, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    private List<Handler> handlersFor(Class<?> eventClass) {
        List<Handler> list = cache.get(eventClass);
        if (list != null) return list;
        synchronized (this) {
            list = new ArrayList<>();
            for (List<Handler> hs : byTarget.values()) {
                for (Handler h : hs) {
                    if (h.eventType.isAssignableFrom(eventClass)) list.add(h);
                }
            }
            list.sort(Comparator.comparing((Handler h) -> h.priority).thenComparingLong(h -> h.order));
            cache.put(eventClass, list);
            return list;
        }
    }

    private static Type genericFilter(Method m) {
        if (!GenericEvent.class.isAssignableFrom(m.getParameterTypes()[0])) return null;
        Type t = m.getGenericParameterTypes()[0];
        if (!(t instanceof ParameterizedType)) return null;
        Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
        if (arg instanceof ParameterizedType) return ((ParameterizedType) arg).getRawType();
        return arg instanceof Class ? arg : null;
    }
}
