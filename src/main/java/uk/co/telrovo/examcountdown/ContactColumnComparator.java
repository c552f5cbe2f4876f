/*
 * Orders rows stored as String arrays by the single column chosen at construction, using String's
 * case-sensitive lexicographic compareTo.
 */
package uk.co.telrovo.examcountdown;

import java.util.Comparator;

class ContactColumnComparator implements Comparator {
    int columnToSort;
    ContactColumnComparator(int columnToSort) {
        this.columnToSort = columnToSort;
    }
    @Override
    public int compare(Object o1, Object o2) {
        // Rows are String arrays, compared by the chosen column
        String[] rowSort1 = (String[]) o1;
        String[] rowSort2 = (String[]) o2;
        return rowSort1[columnToSort].compareTo(rowSort2[columnToSort]);
    }
}
