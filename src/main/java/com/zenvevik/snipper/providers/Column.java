package com.zenvevik.snipper.providers;

/**
 * One column of a provider table: its name, SQL type and optional constraint (null for none).
 */
public class Column {
    public final String mColName;
    public final String mColType;
    public final String mColConstraint;

    public Column(String colName, String colType, String colConstraint) {
        mColName = colName;
        mColType = colType;
        mColConstraint = colConstraint;
    }
}
