package com.talrifen.xpush.service.repository.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflection data of a class for member-by-member marshalling: instance fields (superclasses
 * first, in declaration order) with their getters and setters. One instance per class, cached.
 */
public class ClassInfo {
	private static final Map<Class<?>, ClassInfo> cache = new ConcurrentHashMap<Class<?>, ClassInfo>();

	private final Class<?> clz;
	private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

	private ClassInfo(Class<?> clz) {
		this.clz = clz;
		List<Class<?>> hierarchy = new ArrayList<Class<?>>();
		for (Class<?> c = clz; c != null && c != Object.class; c = c.getSuperclass()) {
			hierarchy.add(0, c);
		}
		for (Class<?> c : hierarchy) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				// A subclass field hides a superclass field of the same name.
				fields.put(field.getName(), field);
			}
		}
	}

	public static ClassInfo getInstance(Class<?> clz) {
		ClassInfo info = cache.get(clz);
		if (info == null) {
			info = new ClassInfo(clz);
			ClassInfo old = cache.putIfAbsent(clz, info);
			if (old != null) {
				info = old;
			}
		}
		return info;
	}

	/**
	 * Instance field names, read-only.
	 */
	public Set<String> getMembers() {
		return Collections.unmodifiableSet(fields.keySet());
	}

	/**
	 * Declared type of the field, or null when there is no such field.
	 */
	public Class<?> getFieldType(String memberName) {
		Field field = fields.get(memberName);
		return field == null ? null : field.getType();
	}

	/**
	 * Public no-argument get+Name method, or null.
	 */
	public Method getGetterMethod(String memberName) {
		try {
			return clz.getMethod("get" + capitalize(memberName));
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * Public set+Name method whose single parameter is the field's type, or null.
	 */
	public Method getSetterMethod(String memberName) {
		Class<?> type = getFieldType(memberName);
		if (type == null) {
			return null;
		}
		try {
			return clz.getMethod("set" + capitalize(memberName), type);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	private static String capitalize(String name) {
		if (name.length() == 0) {
			return name;
		}
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
}
