// Part of the working broker replacement on Apache ActiveMQ: the bridge of a LocalBroker: its pipes to remote brokers and their
// transmission control.
package com.ibm.micro.admin.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.micro.admin.AdminException;
import com.ibm.micro.admin.LocalBroker;
import com.ibm.micro.admin.ResourceNotFoundException;
import com.ibm.micro.admin.transmissionControl.TransmissionControl;

public class Bridge {
  private final LocalBroker broker;
  private final TransmissionControl transmissionControl = new TransmissionControl();
  private final Map<String, Pipe> pipes = new LinkedHashMap<String, Pipe>();

  public Bridge(LocalBroker broker) {
    this.broker = broker;
  }

  LocalBroker getBroker() {
    return broker;
  }

  /** @return the bridge's one transmission control */
  public TransmissionControl createTransmissionControl() {
    return transmissionControl;
  }

  public synchronized String[] getPipeNames() {
    return pipes.keySet().toArray(new String[pipes.size()]);
  }

  public synchronized Pipe getPipe(String name) throws AdminException {
    Pipe pipe = pipes.get(name);
    if (pipe == null) {
      throw new ResourceNotFoundException("Pipe " + name + " does not exist");
    }
    return pipe;
  }

  public PipeDefinition createPipeDefinition(String name) {
    return new PipeDefinition(name);
  }

  /** @return the new pipe, not started */
  public synchronized Pipe addPipe(PipeDefinition definition) throws AdminException {
    if (pipes.containsKey(definition.getName())) {
      throw new AdminException("Pipe " + definition.getName() + " already exists");
    }
    Pipe pipe = new Pipe(this, definition);
    pipes.put(definition.getName(), pipe);
    return pipe;
  }

  /** Stops the pipe and removes it. */
  public synchronized void removePipe(String name) throws AdminException {
    getPipe(name).stop();
    pipes.remove(name);
  }

  /** Stops every pipe, as the broker stops. */
  public synchronized void stopPipes() {
    for (Pipe pipe : pipes.values()) {
      pipe.stop();
    }
  }
}
