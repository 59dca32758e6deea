/*
 * Holds one processing round's state in final fields: whether processing is over, whether an error
 * was raised, the root elements and the processing environment. The class is abstract, so only
 * getRootElements and toString come from here and subclasses supply the remaining RoundEnvironment
 * methods.
 */
package app.messager;

import java.util.Set;

import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;

/**
 * Round information envelope.
 */
public abstract class RoundInfo implements RoundEnvironment {

  public final Set<? extends Element> rootElements;
  public final boolean errorRaised;
  public final boolean processingOver;
  public final ProcessingEnvironment context;

  public RoundInfo(boolean processingOver, boolean errorRaised, Set<? extends Element> rootElements,
                      ProcessingEnvironment context) {
    this.processingOver = processingOver;
    this.errorRaised = errorRaised;
    this.rootElements = rootElements;
    this.context = context;
  }

  @Override
  public Set<? extends Element> getRootElements() {
    return rootElements;
  }

  @Override
  public String toString() {
    // With an empty set this yields [errorRaised=false, rootElements=[], processingOver=true].
    return String.format("[errorRaised=%b, rootElements=%s, processingOver=%b]",
        errorRaised,
        rootElements,
        processingOver);
  }

}
