package uk.co.telrovo.examcountdown;

import java.util.Comparator;

/**
 * Orders String[] rows by one column, comparing as text, so "10" sorts before "9".
 */
class FollowerColumnComparator implements Comparator {
    int columnToSort;

    FollowerColumnComparator(int ctos) {
        columnToSort = ctos;
    }

    public int compare(Object o1, Object o2) {

        // Cast Object to array of String
        String[] s1 = (String[]) o1;
        String[] s2 = (String[]) o2;

        // Sort on the column
        return s1[columnToSort].compareTo(s2[columnToSort]);
    }
}
