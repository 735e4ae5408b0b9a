/*
 * Builds the CREATE TABLE statement for a bean class from its annotations: the table name from
 * @TableName, an integer autoincrement primary key, and one varchar column per @Column field. The
 * class's own fields are always considered. Fields of each superclass count only when also marked
 * @FieldExtend with allow true.
 */
package com.zalritra.appframework.core.db;

import android.util.Log;

import java.lang.reflect.Field;

public abstract class SqlHelper {
	private static final String TAG = "DateBaseFactory";

	private static final String COMMON_VARCHAR = " varchar, ";

	private static final String DEFAULT_PRIMARY_KEY = "_id";

	public static <T> String buildTableSql(Class<T> clazz) {
		return buildTableSql(clazz, DEFAULT_PRIMARY_KEY);
	}

	public static <T> String buildTableSql(Class<T> clazz, String primaryKey) {
		TableName tab = clazz.getAnnotation(TableName.class);
		if (tab==null) {
			throw new IllegalStateException("caused by don't have the TableName's value of annotation");
		}
		if (primaryKey == null) {
			throw new IllegalArgumentException("caused by primaryKey==null");
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS " + tab.value() + " ( ");
		// For table user with columns name and age this yields CREATE TABLE IF NOT EXISTS user (
		// _id integer primary key autoincrement, name varchar, age varchar); primaryKey must not
		// also be a @Column name.
		sb.append(primaryKey + " integer primary key autoincrement, ");
		buildColNames(sb, clazz, false);
		Class<?> ancestor = clazz;
		while ((ancestor = ancestor.getSuperclass()) != null) {
			buildColNames(sb, ancestor, true);
		}
		String str = sb.toString();
		// A trailing varchar separator shows at least one column was added; otherwise the text
		// still ends after the primary key.
		if (!str.endsWith(COMMON_VARCHAR)) {
			throw new IllegalStateException("the class="+clazz.getName() + "don't have fields!");
		}
		// 去掉多余的符号
		str = str.substring(0, str.lastIndexOf(", "));
		return str + ")";
	}

	private static void buildColNames(StringBuilder sb, Class<?> clazz,
			boolean superClass) {
		Field[] fields = clazz.getDeclaredFields();
		if (fields == null || fields.length <= 0) {
			Log.d(TAG, "Warn: class="+clazz.getName() +" don't have fields");
			return;
		}
		try {
			int len = fields.length;
			for (int i = 0; i < len; i++) {
				Field field = fields[i];
				field.setAccessible(true);
				if (superClass) {
					FieldExtend fExtend = field
							.getAnnotation(FieldExtend.class);
					if (fExtend == null || !fExtend.allow()) {
						continue;
					}
				}
				Column col = field.getAnnotation(Column.class);
				if (col != null) {
					sb.append(col.name()).append(COMMON_VARCHAR);
				} else {
					Log.v(TAG, "called []：class=" + clazz.getName()
							+ ",fieldName=" + field + "havn't the @" + "ColName of annotation");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
