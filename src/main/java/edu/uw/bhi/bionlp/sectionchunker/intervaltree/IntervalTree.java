package edu.uw.bhi.bionlp.sectionchunker.intervaltree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Holds data over half-open intervals [start, end). Notes hold a few hundred annotations, so the
 * intervals are kept in one list, sorted by start and end, and queries scan it.
 */
public class IntervalTree<T> {

    private final List<Interval<T>> intervalList = new ArrayList<>();
    private boolean builtFlag = true;

    public void addInterval(int start, int end, T data) {
        intervalList.add(new Interval<>(start, end, data));
        builtFlag = false;
    }

    /**
     * Sorts the intervals by start, then end. Queries call it when intervals were added since.
     */
    public void build() {
        intervalList.sort(Comparator.<Interval<T>>comparingInt(interval -> interval.start)
                .thenComparingInt(interval -> interval.end));
        builtFlag = true;
    }

    /**
     * All data in order of start.
     */
    public List<T> getAll() {
        return query(Integer.MIN_VALUE, Integer.MAX_VALUE, null);
    }

    /**
     * With INTERVAL, the data whose interval is exactly [start, end); with null, the data whose
     * interval overlaps [start, end), so an interval ending at start is left out.
     */
    public List<T> query(int start, int end, IntervalQueryTypeEnum queryType) {
        if (!builtFlag) {
            build();
        }
        List<T> resultList = new ArrayList<>();
        for (Interval<T> interval : intervalList) {
            boolean matchFlag = queryType == IntervalQueryTypeEnum.INTERVAL
                    ? interval.start == start && interval.end == end
                    : interval.start < end && interval.end > start;
            if (matchFlag) {
                resultList.add(interval.data);
            }
        }
        return resultList;
    }

    private static class Interval<T> {
        private final int start;
        private final int end;
        private final T data;

        private Interval(int start, int end, T data) {
            this.start = start;
            this.end = end;
            this.data = data;
        }
    }
}
