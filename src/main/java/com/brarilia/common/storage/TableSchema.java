/*
 * Names the table, key column and value column that a settings store reads and writes.
 */
package com.brarilia.common.storage;

public interface TableSchema {
    public String getTableName();

    public String getKeyColumn();

    public String getValueColumn();
}
