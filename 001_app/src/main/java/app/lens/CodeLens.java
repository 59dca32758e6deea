/*
 * Holds a source range, a command and a free-form data object as public fields filled by the
 * constructor; toString prints all three in one line.
 */
package app.lens;

import app.command.Command;
import zallevia.ResultMethod;

import com.zennotor.igneous.jdt.model.Range;

public class CodeLens extends ResultMethod {
    public Range range;
    public Command command;
    public Object data;

    public CodeLens(Range range, Command command, Object data) {
        super();
        this.range = range;
        this.command = command;
        this.data = data;
    }

    @Override
    public String toString() {
        return "CodeLens{" +
                "range=" + range +
                ", command=" + command +
                ", data=" + data +
                '}';
    }
}
