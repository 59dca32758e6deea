/*
 * A place in a document: its URI and a range within it.
 */
package protocol;

import com.zennotor.igneous.jdt.model.Range;

import zallevia.ResultMethod;

public class Location extends ResultMethod {

    public String uri;
    public Range range;
}
