/* Stand-in for the server framework's QueryConstants: the comparators that Criteria takes. */
package com.adventnet.ds.query;

public interface QueryConstants {

    int EQUAL = 0;

    int NOT_EQUAL = 1;
}
