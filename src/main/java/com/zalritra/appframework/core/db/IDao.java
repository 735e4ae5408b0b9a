/*
 * Declares the table operations and transaction switch that AbsDao implements for one bean type.
 */
package com.zalritra.appframework.core.db;

import java.util.List;

public interface IDao<Bean> {

    long insert(Bean bean);

    /**
     * 
     * @param busynessKeyToken
     *            能够唯一
     */
    int delete(String busynessKeyToken);

    /**
     * Matches the row by the bean's business-key value and returns the number of rows changed.
     */
    int update(Bean bean);

    List<Bean> findAll();

    List<Bean> findByCondition(String[] columns, String selection, String[] selectionArgs, String limit);
    /**
     * 打开事物,必须设置为true，后续对数据库的操作才会支持事物
     */
    boolean isTransactionOpened();

    /**
     * @param openTransaction
     *            false 关闭
     */
    void setOpenTransaction(boolean openTransaction);
}
