/*
 * Reports annotation-processor messages through the javac Log for a compiler Context, counting
 * errors and warnings as it goes. The five-argument printMessage asks the environment's element
 * utilities for the tree and compilation unit of the element. It switches the log to that unit's
 * source file, logs the message by kind and switches back. The two-argument form delegates with
 * null element, annotation and value. hasErrors reads errorCount, and reset rebinds the log to
 * another context.
 */
package app.messager;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.JCDiagnostic;
import com.sun.tools.javac.util.Log;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Pair;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import javax.annotation.processing.Messager;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;

/**
 * Messager that reports through the javac log.
 */
public abstract class JavacMessager implements Messager {

	/**
	 * Incremented only for ERROR messages.
	 */
	public int errorCount = 0;
	/**
	 * Incremented for WARNING and MANDATORY_WARNING messages.
	 */
	public int warningCount = 0;
	public Log log;
  public com.sun.tools.javac.processing.JavacProcessingEnvironment environment;

  public JavacMessager(Context context, com.sun.tools.javac.processing.JavacProcessingEnvironment environment) {
	  this.log = Log.instance(context);
    this.environment = environment;
  }

  @Override
	public void printMessage(Diagnostic.Kind kind, CharSequence msg) {
		printMessage(kind, msg, null, null, null);
	}

	public boolean hasErrors() {
		return errorCount > 0;
	}

	@Override
	public String toString() {
		return "javac Messager";
	}

	/**
	 * Rebinds log to the new context and zeroes errorCount, while warningCount keeps its value.
	 */
	public void reset(Context context) {
		log = Log.instance(context);
		errorCount = 0;
	}
	
	public void printMessage(Diagnostic.Kind kind, CharSequence msg,
			Element e, AnnotationMirror a,
			AnnotationValue v) {
		// With a null locator, or a unit without a source file, wut stays null and the log keeps
		// its current source.
		Pair<JCTree, JCTree.JCCompilationUnit> diagnosticLocator = environment.getElementUtils().getTreeAndTopLevel(e, a, v);
		JCDiagnostic.DiagnosticPosition wut = null;
		JavaFileObject oldSource = null;
		JavaFileObject newSource = null;
		if (diagnosticLocator != null) {
			newSource = diagnosticLocator.snd.sourcefile;
			if (newSource != null) {
				// useSource returns the previously active source, kept so the finally block can
				// switch back.
				oldSource = log.useSource(newSource);
				wut = diagnosticLocator.fst.pos();
			}
		}

		try {
			switch (kind) {
				case ERROR:
					errorCount++;
					// Reported with the API flag, so it is not dropped as a second error at the same
					// position.
					log.error(JCDiagnostic.DiagnosticFlag.API, wut, new JCDiagnostic.Error("compiler", "proc.messager", msg.toString()));
					break;
				case WARNING:
					warningCount++;
					log.warning(wut, new JCDiagnostic.Warning("compiler", "proc.messager", msg.toString()));
					break;
				case MANDATORY_WARNING:
					warningCount++;
					log.mandatoryWarning(wut, new JCDiagnostic.Warning("compiler", "proc.messager", msg.toString()));
					break;
				default:
					// Any other kind is reported as a note without touching either counter.
					log.note(wut, new JCDiagnostic.Note("compiler", "proc.messager", msg.toString()));
			}
		} finally {
			// restore the source that was active before the message
			if (newSource != null)
				log.useSource(oldSource);
		}
	}

}
