/*
 * Implements every MetricsManager method as a no-op. Creating, finding, reading or updating a
 * metric answers -1. Snapshots, history and properties answer null, and the snapshot time is 0.
 * Setters, deletion and history sizing discard their input.
 */
package cydarex.jrun;

import java.util.Properties;
import java.util.Vector;

/**
 * Default metrics manager when no manager is specified.
 *
 */
public final class NoopMetricsManager implements MetricsManager
{
  public NoopMetricsManager()
  {
  }

  public int createMetric(String name)
  {
    return -1;
  }

  public int createMetric(String name, boolean reset)
  {
    return -1;
  }

  public Properties createProperties(int[] metrics)
  {
    return null;
  }

  public void deleteMetric(String name)
  {
  }

  public int[] exchangeMetrics(int[] newMetrics)
  {
    // Hands back the array it was given, so the caller gets its own values back rather than any
    // previous ones.
    return newMetrics;
  }

  public int findMetric(String name)
  {
    return -1;
  }

  public int getMetric(int index)
  {
    return -1;
  }

  public int[] getSnapshot()
  {
    return null;
  }

  public int[] getSnapshot(boolean reset)
  {
    return null;
  }

  public Vector getSnapshotHistory()
  {
    return null;
  }

  public long getSnapshotTime()
  {
    return 0;
  }

  public boolean isReset(String name)
  {
    return false;
  }

  public void setMetric(int index, int value)
  {
  }

  public void setSnapshotHistorySize(int size)
  {
  }

  public int updateMetric(int index, int value)
  {
    return -1;
  }
}
