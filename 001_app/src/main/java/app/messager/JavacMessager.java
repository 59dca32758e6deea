package app.messager;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.JCDiagnostic;
import com.sun.tools.javac.util.Log;
import com.sun.tools.javac.util.d_2;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import model.element.Element2;
import model.element.Marker;
import model.element.TypeHolder;

import diagnostics.DiagnosticLocator;

import processing.ProcessingMessager;

/**
 * Messager that reports through the javac log.
 */
public class JavacMessager implements ProcessingMessager {

	/**
	 * Both counters only grow. reset clears errorCount but keeps warningCount.
	 */
	public int errorCount = 0;
	public int warningCount = 0;
	public Log log;
  public com.sun.tools.javac.processing.a_2 environment;

  public JavacMessager(d_2 context, com.sun.tools.javac.processing.a_2 environment) {
	  this.log = Log.O(context);
    this.environment = environment;
  }

  @Override
	public void printMessage(Diagnostic.Kind kind, CharSequence msg) {
		report(kind, msg, null, null, null);
	}

	public boolean hasErrors() {
		return errorCount > 0;
	}

	@Override
	public String toString() {
		return "javac Messager";
	}

	public void reset(d_2 context) {
		log = Log.O(context);
		errorCount = 0;
	}
	
	public void report(Diagnostic.Kind kind, CharSequence msg,
			Element2 e, TypeHolder a,
			Marker v) {
		// The position stays null unless a locator with a source file is found. In that case the
		// log is switched to that file while the message is reported.
		DiagnosticLocator diagnosticLocator = environment.a().s(e, a, v);
		JCDiagnostic.b_2 wut = null;
		JavaFileObject oldSource = null;
		JavaFileObject newSource = null;
		if (diagnosticLocator != null) {
			newSource = ((JCTree.o_2)diagnosticLocator.second).f;
			if (newSource != null) {
				// The previous source returned here is put back in the finally block, even if
				// reporting throws.
				oldSource = log.p(newSource);
				wut = ((JCTree)diagnosticLocator.first).o0();
			}
		}

		try {
			switch (kind) {
				case ERROR:
					// Counters rise before the report, so a report that throws is still counted.
					errorCount++;
					// The flag is forced on for this one error only, and the finally block
					// restores it even if reporting throws.
					boolean prev = log.m;
					log.m = true;
					try {
						log.f(wut, "proc.messager", msg.toString());
					} finally {
						log.m = prev;
					}
					break;
				case WARNING:
					warningCount++;
					log.t(wut, "proc.messager", msg.toString());
					break;
				case MANDATORY_WARNING:
					warningCount++;
					log.k(wut, "proc.messager", msg.toString());
					break;
				default:
					// Any other kind is reported through log.m without touching either counter.
					log.m(wut, "proc.messager", msg.toString());
			}
		} finally {
			// restore the source that was active before the message
			if (newSource != null)
				log.p(oldSource);
		}
	}

}
