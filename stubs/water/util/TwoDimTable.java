/* Stand-in of the host platform: a table of numbers with row and column headers. */
package water.util;

import water.Iced;

public class TwoDimTable extends Iced<TwoDimTable> {
    private final String _tableHeader;
    private final String[] _rowHeaders;
    private final String[] _colHeaders;
    private final double[][] _cellValues;

    public TwoDimTable(String tableHeader, String[] rowHeaders, String[] colHeaders, double[][] cellValues) {
        _tableHeader = tableHeader;
        _rowHeaders = rowHeaders;
        _colHeaders = colHeaders;
        _cellValues = cellValues;
    }

    public String[] getRowHeaders() { return _rowHeaders; }

    @Override public String toString() { return toJsonString(); }
}
