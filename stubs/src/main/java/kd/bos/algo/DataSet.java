// Stand-in of the host platform: the rows of a query, read once.
package kd.bos.algo;

public interface DataSet extends AutoCloseable, Iterable<Row> {
    @Override
    default void close() {
    }
}
