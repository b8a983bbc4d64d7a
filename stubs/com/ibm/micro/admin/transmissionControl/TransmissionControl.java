// Part of the working broker replacement on Apache ActiveMQ: the connection policy of a bridge's pipes.
package com.ibm.micro.admin.transmissionControl;

public class TransmissionControl {
  private volatile ConnectionPolicyDefinition policy = new ConnectionPolicyDefinition();

  /** @return a policy that keeps the pipes connected, retrying a refused or lost connection */
  public ConnectionPolicyDefinition createAlwaysConnectedConnectionPolicyDefinition() {
    return new ConnectionPolicyDefinition();
  }

  public ConnectionPolicyDefinition getConnectionPolicy() {
    return policy;
  }

  public void setConnectionPolicy(ConnectionPolicyDefinition policy) {
    this.policy = policy;
  }
}
