// Part of the working broker replacement on Apache ActiveMQ: how often and how long bridge pipes retry their remote connection.
package com.ibm.micro.admin.transmissionControl;

public class ConnectionPolicyDefinition {
  private int retryDuration = -2;
  private int retryInterval = 30;

  /** @return seconds to go on retrying; -2: without end */
  public int getConnectionRetryDuration() {
    return retryDuration;
  }

  public void setConnectionRetryDuration(int seconds) {
    retryDuration = seconds;
  }

  /** @return seconds between two tries */
  public int getConnectionRetryInterval() {
    return retryInterval;
  }

  public void setConnectionRetryInterval(int seconds) {
    retryInterval = seconds;
  }
}
