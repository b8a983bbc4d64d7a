// Part of the working broker replacement on Apache ActiveMQ: a pipe to one remote broker: its outbound flows and the naming
// context that resolves their targets and connection factories.
package com.ibm.micro.admin.bridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;

import com.ibm.micro.admin.AdminException;

public class PipeDefinition {
  private final String name;
  private final Map<String, FlowDefinition> outboundFlows = new LinkedHashMap<String, FlowDefinition>();
  private Context context;

  PipeDefinition(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Context getContext() {
    return context;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public FlowDefinition createOutboundFlowDefinition(String flowName) {
    return new FlowDefinition(flowName);
  }

  public void addOutboundFlow(FlowDefinition flow) {
    outboundFlows.put(flow.getName(), flow);
  }

  public String[] getOutboundFlowNames() throws AdminException {
    return outboundFlows.keySet().toArray(new String[outboundFlows.size()]);
  }

  Collection<FlowDefinition> getOutboundFlows() {
    return new ArrayList<FlowDefinition>(outboundFlows.values());
  }
}
