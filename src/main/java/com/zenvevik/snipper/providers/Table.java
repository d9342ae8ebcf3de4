package com.zenvevik.snipper.providers;

import android.provider.BaseColumns;

/**
 * Base for a data table served by the content provider, describing its name and columns.
 */
abstract public class Table implements BaseColumns {
    /**
     *  Returns the name of the table
     */
    abstract public String getName();

    /**
     *  Returns the definition of the table
     */
    abstract public Column[] getTableDefinition();
}
