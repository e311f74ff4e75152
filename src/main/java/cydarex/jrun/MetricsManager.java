package cydarex.jrun;

import java.util.Properties;
import java.util.Vector;

/**
 * Interface for retrieving information about the current metric values
 * for the service. Additional metric information can be configured as well.
 *
 */
public interface MetricsManager
{
  /**
   * Defines a new metric with the given name.
   * The metric gets the default (not reset) attribute.
   *
   * @param name name of the metric
   * @return index for the metric
   */
  public int createMetric(String name);

  /**
   * Defines a new metric with the given name.
   * The reset attribute is passed to define whether the value
   * is reset after a snapshot is taken.
   *
   * @param name name of the metric
   * @param reset true if the metric is reset after a snapshot
   * @return index for the metric
   */
  public int createMetric(String name, boolean reset);

  /**
   * Builds a new Properties object containing the values for the
   * given metrics from the most recent snapshot.
   *
   * @param metrics indices of the metrics to include
   * @return properties containing name/value pairs
   */
  public Properties createProperties(int[] metrics);

  /**
   * Deletes a metric with the given name.
   *
   * @param name name of the metric
   */
  public void deleteMetric(String name);

  /**
   * Exchanges the values of the metrics with the given values,
   * returning the old values.
   *
   * @param newMetrics new values for metrics
   * @return old values for metrics
   */
  public int[] exchangeMetrics(int[] newMetrics);

  /**
   * Finds the metric with the given name.
   * If found, the index of the metric is returned, otherwise -1.
   *
   * @param name name of the metric
   * @return index of the metric, or -1 if not found
   */
  public int findMetric(String name);

  /**
   * Gets the value of the given metric.
   *
   * @param metric index of the metric
   * @return current value of the metric
   */
  public int getMetric(int metric);

  /**
   * Builds an array of all of the metric values.
   *
   * @return all of the current metric values
   */
  public int[] getSnapshot();

  /**
   * Builds an array of all of the metric values.
   * If <code>reset</code> is true, the metrics are reset to 0,
   * except the metrics defined with the not reset flag.
   *
   * @param reset true if the metrics are to be reset
   * @return array of all current metric values
   */
  public int[] getSnapshot(boolean reset);

  /**
   * Gets a vector of snapshots, with the most recent last.
   * The size of the vector is dependent on the number of snapshots
   * in the history.
   *
   * @return vector of metric snapshots
   */
  public Vector getSnapshotHistory();

  /**
   * Gets the time when the snapshot was taken (millis since Jan 1, 1970).
   *
   * @return timestamp of snapshot
   */
  public long getSnapshotTime();

  /**
   * Returns whether the metric is reset after the snapshot is taken.
   *
   * @param name name of the metric
   * @return true if the metric is reset after a snapshot
   */
  public boolean isReset(String name);

  /**
   * Sets the value of the given metric.
   *
   * @param metric index of the metric
   * @param value value for the metric
   */
  public void setMetric(int metric, int value);

  /**
   * Sets the size of the snapshot history.
   * If the size is 0 then no history is kept, if -1 then
   * all history snapshots are kept.
   *
   * @param size size of the history
   */
  public void setSnapshotHistorySize(int size);

  /**
   * Adds the given value to the given metric and returns
   * the previous value. Synchronize on the instance object to keep
   * the updates consistent.
   *
   * @param metric index of the metric
   * @param value increment to add to the current value of the metric
   * @return previous value of the metric
   */
  public int updateMetric(int metric, int value);
}
