/*
 * Wraps the private preferences file "sugr_ivy" in one process-wide instance that owns a single
 * shared editor. Every write goes through putContent, which picks the typed setter from the
 * value's runtime class. It then calls apply, which writes to disk asynchronously, or commit,
 * which writes synchronously. Reads go straight to the SharedPreferences object, and each getter
 * supplies its own default for absent keys.
 */
package com.quarinex.ivyapp.sugrsmartivy.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存用户基本属性的辅助类
 */
public class SharedPreferencesUtils {
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEdit;

	/**
	 * Built on the first getInstances call; the Context from that call is used for the rest of the
	 * process, and later contexts are ignored.
	 */
	private static SharedPreferencesUtils mInstances = null;

	@SuppressLint("CommitPrefEdits")
	private SharedPreferencesUtils(Context context) {
		mSharedPreferences = context.getSharedPreferences("sugr_ivy", Context.MODE_PRIVATE);
		// The editor is created once and reused, so edits staged by any caller stay pending until
		// the next apply or commit on it.
		mEdit = mSharedPreferences.edit();
	}

	public static SharedPreferencesUtils getInstances(Context context) {
		if (mInstances == null) {// 减少不必要的锁操作
			synchronized (SharedPreferencesUtils.class) {
				// Checked again inside the lock so that two threads that both passed the outer
				// check do not each build an instance.
				if (mInstances == null) {
					mInstances = new SharedPreferencesUtils(context);
				}
			}
		}
		return mInstances;
	}

	/**
	 * 异步保存key-value对
	 * 
	 * @param key
	 *            key 建议使用全大写约定key写法，如:“KEY_INFO_UPDATE”,使用KEY_作为key的前缀
	 * @param value
	 *            值value
	 */
	public void putApply(String key, Object value) {
		putContent(key, value);
		mEdit.apply();
	}

	/**
	 * 立即保存key-value对
	 * 
	 * @param key
	 *            key 建议使用全大写约定key写法，如:“KEY_INFO_UPDATE”,使用KEY_作为key的前缀
	 * @param value
	 *            值value
	 */
	public void put(String key, Object value) {
		putContent(key, value);
		mEdit.commit();
	}

	private void putContent(String key, Object value) {
		if (value instanceof String) {
			mEdit.putString(key, (String) value);
		} else if (value instanceof Integer) {
			mEdit.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			mEdit.putBoolean(key, (Boolean) value);
		} else if (value instanceof Float) {
			mEdit.putFloat(key, (Float) value);
		} else if (value instanceof Long) {
			mEdit.putLong(key, (Long) value);
		} else {
			// Any other type is stored as its toString text and must be read back with getString;
			// for example, a Double 1.5 is stored as "1.5". A null value throws
			// NullPointerException here.
			mEdit.putString(key, value.toString());
		}
	}

	/**
	 * 获取保存的数据
	 * 
	 * @param key
	 *            key 建议使用全大写约定key写法，如:“KEY_INFO_UPDATE”,使用KEY_作为key的前缀
	 * @param defValue
	 *            为空的默认值
	 */
	public String getString(String key, String defValue) {
		return mSharedPreferences.getString(key, defValue);
	}

	/**
	 * 获取保存的数据
	 * 
	 * @param key
	 *            key 建议使用全大写约定key写法，如:“KEY_INFO_UPDATE”,使用KEY_作为key的前缀
	 */
	public String getString(String key) {
		return mSharedPreferences.getString(key, "");
	}

	/**
	 * 获取保存的数据
	 * 
	 * @param key
	 *            key 建议使用全大写约定key写法，如:“KEY_INFO_UPDATE”,使用KEY_作为key的前缀
	 */
	public boolean getBoolean(String key) {
		return mSharedPreferences.getBoolean(key, false);
	}

	/**
	 * 获取保存的数据
	 * 
	 * @param key
	 *            key 建议使用全大写约定key写法，如:“KEY_INFO_UPDATE”,使用KEY_作为key的前缀
	 */
	public int getInt(String key) {
		return mSharedPreferences.getInt(key, 0);
	}

	/**
	 * 获取保存的数据
	 * 
	 * @param key
	 *            key 建议使用全大写约定key写法，如:“KEY_INFO_UPDATE”,使用KEY_作为key的前缀
	 */
	public Long getLong(String key) {
		return mSharedPreferences.getLong(key, 0L);
	}

	/**
	 * 获取保存的数据
	 * 
	 * @param key
	 *            key 建议使用全大写约定key写法，如:“KEY_INFO_UPDATE”,使用KEY_作为key的前缀
	 * @param defValue
	 *            为空的默认值
	 */
	public Object get(String key, Object defValue) {
		// The reader is chosen by defValue's runtime type, so defValue must match the type the key
		// was written with; for example, a key saved with put(key, 3) needs an Integer default.
		if (defValue instanceof String)
			return mSharedPreferences.getString(key, (String) defValue);
		else if (defValue instanceof Integer)
			return mSharedPreferences.getInt(key, (Integer) defValue);
		else if (defValue instanceof Boolean)
			return mSharedPreferences.getBoolean(key, (Boolean) defValue);
		else if (defValue instanceof Float)
			return mSharedPreferences.getFloat(key, (Float) defValue);
		else if (defValue instanceof Long)
			return mSharedPreferences.getLong(key, (Long) defValue);
		else
			return mSharedPreferences.getString(key, defValue.toString());
	}

	/**
	 * 清除本地保存的数据
	 */
	public void clear() {
		mEdit.clear();
		mEdit.commit();
	}

	/**
	 * 清除本地保存的数据
	 * 
	 * @param key
	 *            key 建议使用全大写约定key写法，如:“KEY_INFO_UPDATE”,使用KEY_作为key的前缀
	 */
	public void remove(String key) {
		mEdit.remove(key);
		mEdit.commit();
	}

	/**
	 * 是否包含key
	 * 
	 * @param key
	 *            key 建议使用全大写约定key写法，如:“KEY_INFO_UPDATE”,使用KEY_作为key的前缀
	 */
	public boolean contains(String key) {
		return mSharedPreferences.contains(key);
	}
}
