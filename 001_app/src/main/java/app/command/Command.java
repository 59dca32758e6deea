/*
 * Adds a title, a command string and an argument array to ResultMethod; toString prints all three
 * and lists each element of the array.
 */
package app.command;

import java.util.Arrays;

import zallevia.ResultMethod;

public class Command extends ResultMethod {

	public String title;
	public String command;
	public Object[] arguments;

	@Override
	public String toString() {
		return "Command{" +
				"title='" + title + '\'' +
				", command='" + command + '\'' +
				", arguments=" + Arrays.toString(arguments) +
				'}';
	}
}
