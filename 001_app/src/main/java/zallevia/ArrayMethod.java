/*
 * Carries the results parsed from a RESULT_ARRAY message, and parseResponse fills results after
 * construction.
 */
package zallevia;

import com.zennotor.igneous.jdt.response.MethodType;

import java.util.ArrayList;
import java.util.List;

public class ArrayMethod<T extends ResultMethod> extends ResponseMethod
{
    public final List<T> results;

    public ArrayMethod()
    {
        super(MethodType.RESULT_ARRAY);

        results = new ArrayList<>();
    }

    public String toString()
    {
        return "ArrayMethod{"+results+"}";
    }
}
