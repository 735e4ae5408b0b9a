/*
 * Holds the reflection work behind AbsDao: finding a DAO's bean class from its generic superclass,
 * creating beans, locating the business-key field, reading the table name, and copying @Column
 * fields to ContentValues and from cursor rows. getCacheData does the per-class lookups once and
 * stores the result in a static map keyed by the DAO class name, so later DAOs of that class reuse
 * it. Only fields declared on the bean class itself are examined, not inherited ones.
 */
package com.zalritra.appframework.core.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

class DaoHelper {

    /**
     * Filled lazily; entries are never removed.
     */
    private static final HashMap<String, CacheData> sCache = new HashMap<String, CacheData>();

    public static class CacheData {
        public Class<?> actualArgumentType;
        /**
         * An instance made only to read annotations from; it is not written to the database.
         */
        public Object defaultBean;
        /**
         * Null when no field sets businessKey; update then throws in getBusynessValue.
         */
        public Field busynessField;
        public String annoBusynessKey;
        public String tableName;
    }

    public static <Bean> CacheData getCacheData(AbsDao<Bean> dao) {
        Class<? extends AbsDao<Bean>> clazz = (Class<? extends AbsDao<Bean>>) dao.getClass();
        CacheData data = sCache.get(clazz.getName());
        // The entry is cached only once it is filled. Each later step needs the previous one: the
        // class, then an instance, then the key field.
        if (data == null) {
            data = new CacheData();
            data.actualArgumentType = findBeanClass(dao);
            // On failure createBeanInstance returns null, and the next step then throws.
            data.defaultBean = createBeanInstance(dao, data.actualArgumentType);
            data.busynessField = getBusynessField(data.defaultBean);
            data.annoBusynessKey = getAnnoBusynessKey(data.defaultBean, data.busynessField);
            data.tableName = getTableName(data.defaultBean);
            sCache.put(clazz.getName(), data);
        }
        return data;
    }

    public static <Bean> Field getBusynessField(Bean bean) {
        // Takes the first declared field, in reflection order, whose @Column sets businessKey; any
        // later ones are ignored.
        Field[] fields = bean.getClass().getDeclaredFields();

        if (fields == null || fields.length <= 0) {
            throw new RuntimeException("指定需要填充的对象没有字段声明");
        }

        Field busynessField = null;

        try {
            for (Field field : fields) {
                field.setAccessible(true);
                Column column = field.getAnnotation(Column.class);
                if (column != null && column.businessKey()) {
                    busynessField = field;
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return busynessField;
    }

    public static<Bean> String getBusynessValue(Bean bean, Field f) {
        String value = null;
        if (f == null) {
            throw new NullPointerException();
        }
        try {
            f.setAccessible(true);
            // A null field value throws here and is caught, so the method returns null.
            value = f.get(bean).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static<Bean> String getAnnoBusynessKey(Bean bean, Field f) {
        // Searches the bean when no field is given; returns null if there is no key field or it
        // lacks @Column.
        if (f == null) {
            f = getBusynessField(bean);
        }
        String annoBusynessKey = null;
        if (f != null) {
            Column col = f.getAnnotation(Column.class);
            if (col != null) {
                annoBusynessKey = col.name();
            }
        }
        return annoBusynessKey;
    }

    public static<Bean> String getTableName(Bean bean){
        TableName anno = bean.getClass().getAnnotation(TableName.class);
        if (anno == null) {
            throw new RuntimeException(bean.getClass().getName()
                                                + "must have the annotation of TableName");
        }
        return anno.value();
    }

    @SuppressWarnings("unchecked")
    public static <Bean> Bean createBeanInstance(AbsDao<Bean> dao, Class<?> actualArgumentType) {
        Bean bean = null;
        try {
            Class<Bean> clazz;
            if (actualArgumentType != null) {
                clazz = (Class<Bean>) actualArgumentType;
            } else {
                clazz = findBeanClass(dao);
            }
            // Needs an accessible no-argument constructor; any failure is printed and null is
            // returned.
            bean = clazz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    public static <Bean> Class<Bean> findBeanClass(AbsDao<Bean> dao) {
        Type superType = dao.getClass().getGenericSuperclass();
        // The DAO's direct superclass must be parameterized with the bean class as first argument;
        // a raw superclass fails the ParameterizedType cast, and a type variable fails the cast to
        // Class.
        Type type = ((ParameterizedType) superType).getActualTypeArguments()[0];
        return (Class<Bean>) type;
    }


    /**
     * Every value is stored as its toString text, and a null field as NULL. Any exception ends the
     * loop, keeping the values put so far.
     */
    public static <Bean> void fillContentValues(Bean m, ContentValues values) {
        Field[] fields = m.getClass().getDeclaredFields();

        if (fields == null || fields.length <= 0) {
            throw new RuntimeException("指定需要填充的对象没有字段声明");
        }

        try {
            for (Field field : fields) {
                field.setAccessible(true);
                Column anno = field
                        .getAnnotation(Column.class);
                if (anno != null) {
                    String key = anno.name();
                    Object fieldValue = field.get(m);
                    String value = fieldValue == null ? null : fieldValue.toString();
                    ID id = field
                            .getAnnotation(ID.class);
                    // @ID fields default to autoincrement, so they are left out unless marked
                    // autoincrement=false, letting SQLite assign them.
                    if (id == null || !id.autoincrement()) {
                        values.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields must match their token, e.g. an int field needs Token.INT. A NULL column leaves its
     * field at its default. Any exception, including an unknown token or a column missing from the
     * query, stops filling the remaining fields.
     */
    public static <Bean> void fillFiled(Cursor cursor, Bean m) {
        Field[] fields = m.getClass().getDeclaredFields();

        if (fields == null || fields.length <= 0) {
            throw new RuntimeException("指定需要填充的对象没有字段声明");
        }
        try {
            for (Field field : fields) {
                field.setAccessible(true);
                Column anno = field
                        .getAnnotation(Column.class);

                if (anno != null) {

                    String key = anno.name();
                    String value = cursor
                            .getString(cursor.getColumnIndex(key));
                    if (value == null) {
                        continue;
                    }
                    byte token = anno.token();
                    switch (token) {
                    case Token.STRING:
                        field.set(m, value);
                        break;
                    case Token.INT:
                        // The text is parsed, so a column holding 3.5 fails for Token.INT and ends
                        // the filling.
                        field.set(m, Integer.parseInt(value));
                        break;
                    case Token.LONG:
                        field.set(m, Long.parseLong(value));
                        break;
                    case Token.BOOLEAN:
                        // Only the text true, in any case, gives true; a stored 1 reads back as
                        // false.
                        field.set(m, Boolean.parseBoolean(value));
                        break;
                    case Token.FLOAT:
                        field.set(m, Float.parseFloat(value));
                        break;
                    case Token.DOUBLE:
                        field.set(m, Double.parseDouble(value));
                        break;

                    default:
                        throw new IllegalStateException("unsupport token = "
                                + token);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
