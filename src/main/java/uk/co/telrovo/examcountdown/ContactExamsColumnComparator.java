/*
 * Orders String[] rows by natural String order of one chosen column; ContactExams sorts on column
 * 3, the exam date.
 */
package uk.co.telrovo.examcountdown;

import java.util.Comparator;

class ContactExamsColumnComparator implements Comparator {

    int columnToSort;

    ContactExamsColumnComparator(int columnToSort) {
        this.columnToSort = columnToSort;
    }
    public int compare(Object o1, Object o2) {

        String[] row1 = (String[]) o1;
        String[] row2 = (String[]) o2;
        return row1[columnToSort].compareTo(row2[columnToSort]);
    }
}
