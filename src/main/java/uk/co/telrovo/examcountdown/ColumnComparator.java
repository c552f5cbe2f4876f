/*
 * Orders String[] rows lexicographically by the column fixed at construction; a row shorter than
 * that column, or a null cell, throws.
 */
package uk.co.telrovo.examcountdown;

import java.util.Comparator;

class ColumnComparator implements Comparator
{
    int columnToSort;
    ColumnComparator(int columnToSort)
    {
        this.columnToSort = columnToSort;
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        String[] row1 = (String[]) o1;
        String[] row2 = (String[]) o2;

        return row1[columnToSort].compareTo(row2[columnToSort]);

    }
}
