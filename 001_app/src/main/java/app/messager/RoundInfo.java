package app.messager;

import java.util.Set;

import model.element.Element2;

import processing.ProcessingContext;
import processing.RoundEnvironment;

/**
 * Round information envelope.
 */
public class RoundInfo implements RoundEnvironment {

  /**
   * Fields are set once in the constructor. The set is stored by reference, so later changes to it
   * show through getRootElements.
   */
  public final Set<? extends Element2> rootElements;
  public final boolean errorRaised;
  public final boolean processingOver;
  public final ProcessingContext context;

  public RoundInfo(boolean processingOver, boolean errorRaised, Set<? extends Element2> rootElements,
                      ProcessingContext context) {
    this.processingOver = processingOver;
    this.errorRaised = errorRaised;
    this.rootElements = rootElements;
    this.context = context;
  }

  @Override
  public Set<? extends Element2> getRootElements() {
    return rootElements;
  }

  @Override
  public String toString() {
    // Context is left out of the string form.
    return String.format("[errorRaised=%b, rootElements=%s, processingOver=%b]",
        errorRaised,
        rootElements,
        processingOver);
  }

}
