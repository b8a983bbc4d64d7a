// Part of the working broker replacement on Apache ActiveMQ: makes the transformations a bridge flow passes its messages through.
package com.ibm.micro.bridge.transformation;

public abstract class AbstractTransformationFactory {

  public abstract Transformation getTransformation();

  /** @return the name flows use to find this factory in the TransformationRegistry */
  public abstract String getName();
}
